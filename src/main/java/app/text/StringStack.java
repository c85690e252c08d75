package app.text;

import java.util.ArrayList;
import java.util.List;

/**
 * A stack of key/value string pairs; HtmlParser keeps the open tag names (keys) and their class
 * selectors (values) on it. Index 0 is the bottom.
 */
public class StringStack {
    private final List<String> keys = new ArrayList<>();
    private final List<String> values = new ArrayList<>();

    public void add(String key, String value) {
        keys.add(key == null ? "" : key);
        values.add(value == null ? "" : value);
    }

    public String getKey(int index) {
        return keys.get(index);
    }

    public String getValue(int index) {
        return values.get(index);
    }

    public void setValue(int index, String value) {
        values.set(index, value == null ? "" : value);
    }

    public void removeAt(int index) {
        keys.remove(index);
        values.remove(index);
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
}
