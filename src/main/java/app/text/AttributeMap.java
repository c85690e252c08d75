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

    /** "key=value" of the entry at index. */
    public synchronized String entryAt(int index) {
        String k = keys.get(index);
        return k + "=" + get(k);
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
    }

    /** Every entry as "key=value", in order. */
    public synchronized String[] lines() {
        String[] out = new String[keys.size()];
        for (int i = 0; i < out.length; i++) out[i] = entryAt(i);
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

    @Override
    public synchronized String toString() {
        return String.join("\n", lines());
    }
}
