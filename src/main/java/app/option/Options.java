/*
 * Stores option-to-value pairs in a map and acts as a Glide cache key. Reads fall back to each
 * option's default when nothing is stored. The disk-cache digest gets every stored pair, and
 * equality and hash come from the map contents. set and remove return this so calls can be
 * chained.
 */
package app.option;

import java.security.MessageDigest;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.util.CachedHashCodeArrayMap;

public final class Options implements Key {
    private static void updateEntry(Option key, Object value, MessageDigest messageDigest) {
        key.update(value, messageDigest);
    }

    private final androidx.collection.ArrayMap values;

    public Options() {
        this.values = new CachedHashCodeArrayMap();
    }

    // Feeds every option together with its value into the digest.
    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        for (int i1 = 0; i1 < this.values.size(); ++i1) {
            updateEntry((Option) this.values.keyAt(i1), this.values.valueAt(i1), messageDigest);
        }

    }

    public Object get(Option option) {
        // containsKey is tested rather than the value, so a stored null comes back as null, while
        // an option never set or removed gives its default.
        return this.values.containsKey(option) ? this.values.get(option) : option.getDefaultValue();
    }

    public void putAll(Options other) {
        this.values.putAll((androidx.collection.SimpleArrayMap) other.values);
    }

    public Options remove(Option option) {
        this.values.remove(option);
        return this;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Options) {
            Options otherOptions = (Options) other;
            // Defaults never stored take no part, so an unset option and one explicitly set to its
            // default make the two unequal.
            return this.values.equals(otherOptions.values);
        }
        return false;
    }

    public Options set(Option option, Object obj) {
        this.values.put(option, obj);
        return this;
    }

    @Override
    public int hashCode() {
        return this.values.hashCode();
    }

    @Override
    public String toString() {
        return "Options{values=" + this.values + '}';
    }
}
