package app.text;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A list of strings that hands out copies of itself (the storage paths of StorageHelper). */
public class StringList {
    private final List<String> items = new ArrayList<>();

    public void add(String value) {
        items.add(value);
    }

    public void addAll(Collection<String> values) {
        if (values != null) {
            items.addAll(values);
        }
    }

    public String get(int index) {
        return items.get(index);
    }

    public boolean contains(String value) {
        return items.contains(value);
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void clear() {
        items.clear();
    }

    public List<String> toList() {
        return new ArrayList<>(items);
    }

    public int count() {
        return size();
    }

    /** The strings (paths) as a list. */
    public java.util.List<String> getPaths() {
        return toList();
    }
}
