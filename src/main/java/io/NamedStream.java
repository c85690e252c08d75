package io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * A read-only random-access view of the file at a path, holding the stream the caller already
 * opened on it; closing it closes both.
 */
public class NamedStream extends RandomAccessFile {

    private final InputStream source;

    public NamedStream(String name, InputStream source) throws FileNotFoundException {
        super(name, "r");
        this.source = source;
    }

    @Override
    public void close() throws IOException {
        try {
            if (source != null) source.close();
        } finally {
            super.close();
        }
    }
}
