package app.text;

/** Builds one line of tab-separated fields (FileRecord's serialised form). */
public class TsvWriter {
    private final StringBuilder builder = new StringBuilder();

    public TsvWriter append(char ch) {
        builder.append(ch);
        return this;
    }

    public TsvWriter appendString(String value) {
        if (value != null) {
            builder.append(value);
        }
        return this;
    }

    public TsvWriter appendLong(long value) {
        builder.append(value);
        return this;
    }

    public TsvWriter appendInt(int value) {
        builder.append(value);
        return this;
    }

    /** "1" for true and "0" for false, as FileRecord reads its flags back. */
    public TsvWriter appendBoolean(boolean value) {
        builder.append(value ? '1' : '0');
        return this;
    }

    public void clear() {
        builder.setLength(0);
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
