/*
 * Creates the han and font folders under the output root, which is the first argument or
 * src/main/assets. It then builds each table in an in-memory buffer and writes it whole with
 * Files.write, which replaces any file already there. A table entry is kept only when the JDK maps
 * a code to exactly one char. Type lines are sorted by MIME name through a TreeMap, so the same
 * JDK gives the same bytes on every run.
 */
import java.io.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.text.Normalizer;
import java.util.*;

/**
 * Writes the assets that TextDecoder and MimeUtils load, from the JDK's own tables:
 *   han/cakssm.ezx   KSSM (Johab) code -> Unicode, from the JDK's x-Johab charset
 *   han/cahanja.ezx  CJK compatibility ideographs -> their unified ideographs (Unicode NFC)
 *   han/type.eza     "mime=.ext" lines, from the JDK's content-types.properties
 *   font/font.dat    the list of downloadable fonts: none
 * A .ezx table is a run of big-endian 16-bit pairs: code, then the char it maps to.
 * Usage: java tools/TextAssets.java src/main/assets
 */
public class TextAssets {
    public static void main(String[] args) throws Exception {
        Path out = Paths.get(args.length > 0 ? args[0] : "src/main/assets");
        Files.createDirectories(out.resolve("han"));
        Files.createDirectories(out.resolve("font"));

        Charset johab = Charset.forName("x-Johab");
        ByteArrayOutputStream kssm = new ByteArrayOutputStream();
        DataOutputStream k = new DataOutputStream(kssm);
        for (int lead = 0x84; lead <= 0xF9; lead++) {
            for (int trail = 0x31; trail <= 0xFE; trail++) {
                // REPORT makes an unmapped or malformed pair throw, so it is skipped below instead
                // of being stored as a replacement char.
                CharsetDecoder decoder = johab.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
                try {
                    String s = decoder.decode(java.nio.ByteBuffer.wrap(new byte[]{(byte) lead, (byte) trail})).toString();
                    if (s.length() == 1) {
                        // The key puts the lead byte in the high half: lead 0x88 with trail 0x61
                        // gives 0x8861, and writeChar stores it big-endian.
                        k.writeChar(lead << 8 | trail);
                        k.writeChar(s.charAt(0));
                    }
                } catch (CharacterCodingException e) {
                }
            }
        }
        Files.write(out.resolve("han/cakssm.ezx"), kssm.toByteArray());

        ByteArrayOutputStream hanja = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(hanja);
        // The loop bound stays below 0xFFFF, so the char counter cannot wrap. Ideographs whose NFC
        // form is themselves are left out of the table.
        for (char c = '\uF900'; c <= '\uFA0B'; c++) {
            String n = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFC);
            if (n.length() == 1 && n.charAt(0) != c) {
                h.writeChar(c);
                h.writeChar(n.charAt(0));
            }
        }
        Files.write(out.resolve("han/cahanja.ezx"), hanja.toByteArray());

        Properties types = new Properties();
        // The jrt: scheme reads the table from inside the running JDK's java.base module, so no
        // file on disk is needed.
        try (InputStream in = new URL("jrt:/java.base/sun/net/www/content-types.properties").openStream()) {
            types.load(in);
        }
        TreeMap<String, String> lines = new TreeMap<>();
        for (String mime : types.stringPropertyNames()) {
            for (String field : types.getProperty(mime).split(";")) {
                field = field.trim();
                if (field.startsWith("file_extensions=")) {
                    // Only the first listed extension is kept: a field such as
                    // "file_extensions=.abc,.abd" gives ".abc". Values without a leading dot, and
                    // names with no slash, are dropped.
                    String ext = field.substring("file_extensions=".length()).split(",")[0].trim();
                    if (ext.startsWith(".") && mime.contains("/")) lines.put(mime, ext);
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : lines.entrySet()) sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        Files.write(out.resolve("han/type.eza"), sb.toString().getBytes(StandardCharsets.UTF_8));

        Files.write(out.resolve("font/font.dat"),
                "# file,index,name,localized name,url: downloadable fonts, one a line (none)\n".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * java.net is not imported, so the name URL here resolves to this nested class, which opens
     * the resource through URI.toURL.
     */
    static class URL {
        private final java.net.URI uri;
        URL(String s) { uri = java.net.URI.create(s); }
        InputStream openStream() throws IOException { return uri.toURL().openStream(); }
    }
}
