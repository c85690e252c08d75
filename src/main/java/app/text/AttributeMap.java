package app.text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An ordered map of string keys to string values (attributes, settings, table rows). A missing
 * key reads as "", entries keep the order they were first put in, and can be read by index.
 */
public class AttributeMap {
    private final ArrayList<String> keys = new ArrayList<>();
    private final HashMap<String, String> values = new HashMap<>();
    private boolean loaded = false;

    public AttributeMap() {
    }

    public synchronized void put(String key, String value) {
        if (key == null) return;
        if (!values.containsKey(key)) keys.add(key);
        values.put(key, value == null ? "" : value);
    }

    public void put(String key, int value) {
        put(key, String.valueOf(value));
    }

    public void putInt(String key, int value) {
        put(key, String.valueOf(value));
    }

    public void putBoolean(String key, boolean value) {
        put(key, value ? "1" : "0");
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    public synchronized void putAll(AttributeMap other) {
        if (other == null || other == this) return;
        for (int i = 0; i < other.size(); i++) put(other.keyAt(i), other.valueAt(i));
    }

    /** The value, or "" when the key is absent. */
    public synchronized String get(String key) {
        String v = key == null ? null : values.get(key);
        return v == null ? "" : v;
    }

    public String getString(String key) {
        return get(key);
    }

    public String getString(String key, String def) {
        return containsKey(key) ? get(key) : def;
    }

    public String getValue(String key) {
        return get(key);
    }

    /** The number stored under key; 0 when absent or not a number. */
    public int getInt(String key) {
        return getInt(key, 0);
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public int getInt(String key, int def) {
        try {
            String v = get(key).trim();
            return v.isEmpty() ? def : Integer.parseInt(v);
        } catch (Exception e) {
            return def;
        }
    }

    public long getLong(String key, long def) {
        try {
            String v = get(key).trim();
            return v.isEmpty() ? def : Long.parseLong(v);
        } catch (Exception e) {
            return def;
        }
    }

    /** "1" and "true" are true; an absent or empty value gives def. */
    public boolean getBoolean(String key, boolean def) {
        String v = get(key).trim();
        if (v.isEmpty()) return def;
        return v.equals("1") || v.equalsIgnoreCase("true");
    }

    public synchronized boolean containsKey(String key) {
        return key != null && values.containsKey(key);
    }

    public boolean contains(String key) {
        return containsKey(key);
    }

    public synchronized int indexOf(String key) {
        return keys.indexOf(key);
    }

    public synchronized int size() {
        return keys.size();
    }

    public int count() {
        return size();
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public synchronized String keyAt(int index) {
        return keys.get(index);
    }

    public synchronized String valueAt(int index) {
        return get(keys.get(index));
    }

    public String getValueAt(int index) {
        return valueAt(index);
    }

    /** The name of the entry at index (the config store reads entries by name). */
    public synchronized String entryAt(int index) {
        return keys.get(index);
    }

    public synchronized void removeAt(int index) {
        values.remove(keys.remove(index));
    }

    public synchronized void remove(String key) {
        int i = keys.indexOf(key);
        if (i >= 0) removeAt(i);
    }

    public synchronized void clear() {
        keys.clear();
        values.clear();
        loaded = false;
    }

    /** Every entry as "key=value", in order. */
    public synchronized String[] lines() {
        String[] out = new String[keys.size()];
        for (int i = 0; i < out.length; i++) out[i] = keys.get(i) + "=" + valueAt(i);
        return out;
    }

    public synchronized List<String> values() {
        List<String> out = new ArrayList<>();
        for (String k : keys) out.add(values.get(k));
        return out;
    }

    public synchronized AttributeMap copy() {
        AttributeMap m = new AttributeMap();
        m.putAll(this);
        return m;
    }

    /** The value of the first key equal to key in any case, "" when none is. */
    public synchronized String findValue(String key) {
        if (key == null) return "";
        for (String k : keys) {
            if (k.equalsIgnoreCase(key)) return get(k);
        }
        return "";
    }

    public boolean hasAttr(String key) {
        return containsKey(key);
    }

    /** True once load has read a file. */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Replaces the entries by those of the file at path, one "key=value" line each (as save
     * writes them); false when it cannot be read.
     */
    public synchronized boolean load(android.content.Context context, String path) {
        clear();
        loaded = false;
        java.io.File file = new java.io.File(path);
        if (!file.isFile()) return false;
        try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(
                new java.io.FileInputStream(file), java.nio.charset.StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int eq = line.indexOf('=');
                if (eq > 0) put(unescape(line.substring(0, eq)), unescape(line.substring(eq + 1)));
            }
            loaded = true;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Writes the entries to path, one "key=value" line each; false when it cannot be written. */
    public synchronized boolean save(android.content.Context context, String path) {
        try {
            java.io.File file = new java.io.File(path);
            java.io.File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory()) dir.mkdirs();
            try (java.io.Writer writer = new java.io.OutputStreamWriter(new java.io.FileOutputStream(file),
                    java.nio.charset.StandardCharsets.UTF_8)) {
                for (String k : keys) {
                    writer.write(escape(k).replace("=", "\\e"));
                    writer.write('=');
                    writer.write(escape(get(k)));
                    writer.write('\n');
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Replaces the entries by the "key=value" lines of text, as toString writes them. */
    public synchronized boolean parse(char[] text) {
        clear();
        for (String line : new String(text).split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) put(line.substring(0, eq), line.substring(eq + 1));
        }
        return true;
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String unescape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\\' && i + 1 < text.length()) {
                char next = text.charAt(++i);
                out.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next == 'e' ? '=' : next);
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }

    @Override
    public synchronized String toString() {
        return String.join("\n", lines());
    }

    public boolean loadFile(android.content.Context context, String path) {
        return load(context, path);
    }

    public void put(String key, boolean value) {
        putBoolean(key, value);
    }

    public void putBool(String key, boolean value) {
        putBoolean(key, value);
    }

    /** An anchor of the text: its name and the character position it stands at. */
    public void addAnchor(String name, int position) {
        put(name, position);
    }

    /** The position stored under key; -1 when absent. */
    public int getPosition(String key) {
        return getInt(key, -1);
    }

    /** The value at index (a section's path); "" outside the map. */
    public synchronized String getPath(int index) {
        return index >= 0 && index < size() ? valueAt(index) : "";
    }

    public void putLong(String key, long value) {
        put(key, String.valueOf(value));
    }

    public void put(String key, long value) {
        putLong(key, value);
    }

    public void addAll(AttributeMap other) {
        putAll(other);
    }

    /** The value of key in any letter case, "" when none. */
    public String lookup(String key) {
        return findValue(key);
    }

    /** How many images a book's image map holds (one entry each). */
    public int getImageCount() {
        return size();
    }

    /** Loads a copy of another map's entries. */
    public synchronized boolean load(AttributeMap other) {
        clear();
        if (other != null) putAll(other);
        return true;
    }

    /** The value at index (the favourites' sorted list reads its records so). */
    public String itemAt(int index) {
        return valueAt(index);
    }

    /** What was kept is dropped, so it is worked out again when next asked for. */
    public void refresh() {
        clear();
    }
}
