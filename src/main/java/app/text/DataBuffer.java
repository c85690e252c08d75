package app.text;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable byte buffer: data holds the bytes, length how many are used, capacity the size of
 * data. Archive readers fill it with an entry's bytes (copyEntryTo).
 */
public class DataBuffer {
    public byte[] data;
    public int length = 0;
    public int capacity;

    public DataBuffer() {
        this(1024);
    }

    public DataBuffer(int capacity) {
        if (capacity < 0) {
            capacity = 0;
        }
        this.data = new byte[capacity];
        this.capacity = capacity;
    }

    public int length() {
        return length;
    }

    public int size() {
        return length;
    }

    public int getLength() {
        return length;
    }

    /** Makes room for at least size bytes, keeping the bytes already held. */
    public void ensureCapacity(int size) {
        if (data == null) {
            data = new byte[Math.max(size, 0)];
            capacity = data.length;
        } else if (size > data.length) {
            data = Arrays.copyOf(data, Math.max(size, data.length * 2));
            capacity = data.length;
        }
    }

    /** Empties the buffer and gives it room for size bytes. */
    public void allocate(int size) {
        length = 0;
        if (data == null || data.length < size) {
            data = new byte[Math.max(size, 0)];
            capacity = data.length;
        }
    }

    public void append(byte[] bytes, int count) {
        if (bytes == null || count <= 0) {
            return;
        }
        ensureCapacity(length + count);
        System.arraycopy(bytes, 0, data, length, count);
        length += count;
    }

    public void appendByte(byte value) {
        ensureCapacity(length + 1);
        data[length++] = value;
    }

    public void clear() {
        length = 0;
    }

    public void reset() {
        length = 0;
    }

    /** The bytes as UTF-8 text. */
    public String getText() {
        if (data == null || length <= 0) {
            return "";
        }
        return new String(data, 0, length, StandardCharsets.UTF_8);
    }

    /** Where value next stands from index from on (backward: from from down to 0), -1 if nowhere. */
    public int indexOf(int from, byte value, boolean backward) {
        if (backward) {
            for (int i = Math.min(from, length - 1); i >= 0; i--) if (data[i] == value) return i;
        } else {
            for (int i = Math.max(from, 0); i < length; i++) if (data[i] == value) return i;
        }
        return -1;
    }
}
