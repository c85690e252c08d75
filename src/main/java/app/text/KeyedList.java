package app.text;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of string key/value pairs with unique keys: insertion order, or kept sorted by
 * key when made with sorted = true. Keys compare exactly. load reads the file IndexWriter writes.
 */
public class KeyedList {
    static final char SEPARATOR = '\u001f';

    private final boolean sorted;
    private final List<String> keys = new ArrayList<>();
    private final List<String> values = new ArrayList<>();

    public KeyedList() {
        this(false);
    }

    public KeyedList(boolean sorted) {
        this.sorted = sorted;
    }

    public KeyedList(KeyedList source, boolean sorted) {
        this(sorted);
        if (source != null) {
            for (int i = 0; i < source.size(); i++) {
                put(source.keyAt(i), source.valueAt(i));
            }
        }
    }

    public int size() {
        return keys.size();
    }

    public boolean isEmpty() {
        return keys.isEmpty();
    }

    public void clear() {
        keys.clear();
        values.clear();
    }

    public int indexOfKey(String key) {
        if (!sorted) {
            return keys.indexOf(key);
        }
        int lo = 0;
        int hi = keys.size() - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int cmp = keys.get(mid).compareTo(key);
            if (cmp == 0) {
                return mid;
            } else if (cmp < 0) {
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return -1;
    }

    public int indexOf(String key) {
        return indexOfKey(key);
    }

    /** Sets the value of key, adding the pair when the key is new. */
    public void put(String key, String value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            value = "";
        }
        int index = indexOfKey(key);
        if (index >= 0) {
            values.set(index, value);
            return;
        }
        if (!sorted) {
            keys.add(key);
            values.add(value);
            return;
        }
        int pos = 0;
        while (pos < keys.size() && keys.get(pos).compareTo(key) < 0) {
            pos++;
        }
        keys.add(pos, key);
        values.add(pos, value);
    }

    public void add(String key, String value) {
        put(key, value);
    }

    public void addEntry(String key, String value) {
        put(key, value);
    }

    /** Adds the pair at index (an unsorted list); an existing key is moved there. */
    public void insertAt(int index, String key, String value) {
        int old = indexOfKey(key);
        if (old >= 0) {
            keys.remove(old);
            values.remove(old);
        }
        if (index < 0) {
            index = 0;
        }
        if (index > keys.size()) {
            index = keys.size();
        }
        keys.add(index, key);
        values.add(index, value == null ? "" : value);
    }

    public String keyAt(int index) {
        return keys.get(index);
    }

    public String valueAt(int index) {
        return values.get(index);
    }

    public String get(int index) {
        return keys.get(index);
    }

    public void set(int index, String value) {
        values.set(index, value == null ? "" : value);
    }

    public void setValueAt(int index, String value) {
        set(index, value);
    }

    /** The value of key, or "" when the key is absent. */
    public String valueOf(String key) {
        int index = indexOfKey(key);
        return index >= 0 ? values.get(index) : "";
    }

    public List<String> keys() {
        return new ArrayList<>(keys);
    }

    public List<String> values() {
        return new ArrayList<>(values);
    }

    /** Replaces the pairs by those in the file at path; false when it cannot be read. */
    public boolean load(Context context, String path) {
        clear();
        File file = new File(path);
        if (!file.isFile()) {
            return false;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int sep = line.indexOf(SEPARATOR);
                if (sep < 0) {
                    continue;
                }
                put(line.substring(0, sep), line.substring(sep + 1));
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /** The index of key, -1 when it is not listed. */
    public int findIndex(String key) {
        return indexOfKey(key);
    }
}
