/*
 * Timer interval setting: the lookups convert from an ordinal, the name key or an ordinal digit
 * string, and toMillis turns the minute count written in the constant name into milliseconds.
 */
package app.reader.settings;

import textutil.TextUtils2;

public enum TimerInterval {
    NONE,// 0
    MIN_1,// 1
    MIN_5,// 2
    MIN_10,// 3
    MIN_20,// 4
    MIN_30,// 5
    MIN_60,// 6
    ;

    public static TimerInterval fromIndex(int index) {
        for (TimerInterval item : values()) {
            if (index == item.getIndex()) return item;
        }
        return NONE;
    }

    public int getIndex() {
        return this.ordinal();
    }

    public String getKey() {
        return this.name();
    }

    public static TimerInterval fromName(String keyValue) {
        if(keyValue == null || keyValue.isEmpty()) return NONE;

        for (TimerInterval item : values()) {
            if (keyValue.equals(item.getKey())) return item;
        }

        // Digits are ordinals, not minutes: "3" gives MIN_10 and "6" gives MIN_60, and other text
        // gives NONE.
        switch (keyValue) {
            default:
            case "0":
                return NONE;
            case "1":
                return MIN_1;
            case "2":
                return MIN_5;
            case "3":
                return MIN_10;
            case "4":
                return MIN_20;
            case "5":
                return MIN_30;
            case "6":
                return MIN_60;
        }
    }

    /**
     * Reads the minutes from the text after the last underscore, so renaming a constant changes
     * its duration; a suffix of 5 gives 5 * 60 * 1000 = 300000. NONE has no underscore, so pos is
     * -1 and the result is 0, the same as for any parse failure.
     */
    public long toMillis() {
        try{
            String key = this.getKey();
            
            int pos = key.lastIndexOf('_');
            
            if(pos > 0) {
                String min = TextUtils2.substringFrom(key, pos+1);
                return Long.parseLong(min) * 60 * 1000;
            }
        }
        catch (Exception ignored) { }
        
        return 0;
    }
}
