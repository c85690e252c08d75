package app.text;

/**
 * A string map kept in a file (load/save as AttributeMap writes them) whose entries are also read
 * by index: storage volumes and their keys, path labels, profiles, cached page texts. Made with
 * ignoreCase = true, keys match in any case.
 */
public class FileStore extends AttributeMap {
    private final boolean ignoreCase;

    public FileStore() {
        this(false);
    }

    public FileStore(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    private String findKey(String key) {
        if (!ignoreCase || key == null || super.containsKey(key)) {
            return key;
        }
        for (int i = 0; i < size(); i++) {
            if (keyAt(i).equalsIgnoreCase(key)) {
                return keyAt(i);
            }
        }
        return key;
    }

    @Override
    public synchronized void put(String key, String value) {
        super.put(findKey(key), value);
    }

    @Override
    public synchronized String get(String key) {
        return super.get(findKey(key));
    }

    @Override
    public synchronized boolean containsKey(String key) {
        if (super.containsKey(key)) {
            return true;
        }
        if (!ignoreCase || key == null) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (keyAt(i).equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }

    /** The value of key, "" when absent. */
    public String lookup(String key) {
        return get(key);
    }

    public String getValue(int index) {
        return valueAt(index);
    }

    public String getAt(int index) {
        return valueAt(index);
    }

    public void reset() {
        clear();
    }
}
