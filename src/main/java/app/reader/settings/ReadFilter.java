/*
 * Read filter setting converted from an ordinal or from its key, which is the constant name.
 */
package app.reader.settings;

public enum ReadFilter {
    NONE,//0
    ALL,//1
    READ,//2
    ;

    public static ReadFilter fromIndex(int index) {
        for (ReadFilter item : values()) {
            if (index == item.getIndex()) return item;
        }
        return NONE;
    }

    public int getIndex() {
        return this.ordinal();
    }

    public static ReadFilter fromName(String keyValue) {
        if(keyValue == null || keyValue.isEmpty()) return NONE;

        for (ReadFilter item : values()) {
            if (keyValue.equals(item.getKey())) return item;
        }

        // "1" is the only digit recognised and gives ALL; "2" and everything else fall to NONE,
        // not READ.
        if(keyValue.equals("1")) return ALL;

        return NONE;
    }

    public String getKey() {
        return this.name();
    }
}
