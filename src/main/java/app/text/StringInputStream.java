package app.text;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/** A stream of a text's UTF-8 bytes. */
public class StringInputStream extends ByteArrayInputStream {
    public StringInputStream(String text) {
        super((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
    }
}
