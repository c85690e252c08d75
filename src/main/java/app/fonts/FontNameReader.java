package app.fonts;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * In app.fonts, not the package "fonts" the import named: a top-level fonts/ folder on the class
 * path hides the fonts Robolectric's native runtime loads from its own fonts/ resource.
 *
 * Reads the family name (name id 1) from the 'name' table of a TrueType/OpenType font (.ttf,
 * .otf; the first font of a .ttc collection). The English Windows name is preferred, then any
 * Windows name, then a Macintosh one; the Korean Windows name is the localized name.
 */
public final class FontNameReader {
    private static final int NAME_FAMILY = 1;
    private static final int PLATFORM_MAC = 1;
    private static final int PLATFORM_WINDOWS = 3;
    private static final int LANG_EN_US = 0x0409;
    private static final int LANG_KO_KR = 0x0412;

    private FontNameReader() {
    }

    public static FontNameInfo read(String path) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            long fontStart = 0;
            int tag = f.readInt();
            if (tag == 0x74746366) { // 'ttcf': a collection, the first font's offset table
                f.readInt();                       // version
                int count = f.readInt();
                if (count < 1) throw new IOException("empty font collection");
                fontStart = f.readInt() & 0xFFFFFFFFL;
                f.seek(fontStart);
                tag = f.readInt();
            }
            if (tag != 0x00010000 && tag != 0x4F54544F && tag != 0x74727565) { // 1.0, 'OTTO', 'true'
                throw new IOException("not a TrueType/OpenType font");
            }
            int numTables = f.readUnsignedShort();
            f.skipBytes(6);
            long nameOffset = -1;
            for (int i = 0; i < numTables; i++) {
                int t = f.readInt();
                f.readInt();                       // checksum
                long offset = f.readInt() & 0xFFFFFFFFL;
                f.readInt();                       // length
                if (t == 0x6E616D65) {             // 'name'
                    nameOffset = offset;
                }
            }
            if (nameOffset < 0) throw new IOException("font has no name table");

            f.seek(nameOffset);
            f.readUnsignedShort();                 // format
            int count = f.readUnsignedShort();
            long storage = nameOffset + f.readUnsignedShort();

            String english = null, windows = null, mac = null, korean = null;
            for (int i = 0; i < count; i++) {
                f.seek(nameOffset + 6 + i * 12L);
                int platform = f.readUnsignedShort();
                int encoding = f.readUnsignedShort();
                int language = f.readUnsignedShort();
                int nameId = f.readUnsignedShort();
                int length = f.readUnsignedShort();
                int offset = f.readUnsignedShort();
                if (nameId != NAME_FAMILY || length == 0) continue;

                byte[] data = new byte[length];
                f.seek(storage + offset);
                f.readFully(data);
                if (platform == PLATFORM_WINDOWS) {
                    String s = new String(data, StandardCharsets.UTF_16BE).trim();
                    if (language == LANG_EN_US && english == null) english = s;
                    else if (language == LANG_KO_KR && korean == null) korean = s;
                    if (windows == null) windows = s;
                } else if (platform == PLATFORM_MAC && encoding == 0 && language == 0 && mac == null) {
                    mac = new String(data, StandardCharsets.ISO_8859_1).trim();
                }
            }
            String family = (english != null) ? english : (windows != null) ? windows : mac;
            return new FontNameInfo(family, korean);
        }
    }
}
