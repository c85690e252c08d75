/*
 * Sound effect choice converted from an ordinal or a name matched without regard to case, with
 * NONE returned for out-of-range indexes and unmatched names.
 */
package app.reader.settings;

public enum SoundEffect {
    NONE,// 0
    SOUND_1,// 1
    SOUND_2,// 2
    SOUND_3,// 3
    SOUND_4,// 4
    SOUND_5,// 5
    SOUND_6,// 6
    ;

    public static SoundEffect fromIndex(int index) {
        for (SoundEffect item : values()) {
            if (index == item.getIndex()) return item;
        }
        return NONE;
    }

    public int getIndex() {
        return this.ordinal();
    }

    public static SoundEffect fromName(String keyValue) {
        if(keyValue == null || keyValue.isEmpty()) return NONE;

        for (SoundEffect item : values()) {
            // "sound_3" matches SOUND_3 because case is ignored, but a bare digit such as "3" does
            // not match and gives NONE.
            if (keyValue.equalsIgnoreCase(item.name())) return item;
        }

        return NONE;
    }
}
