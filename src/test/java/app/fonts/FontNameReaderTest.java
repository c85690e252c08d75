/*
 * Builds minimal font files in a temporary folder, each holding only a name table, and checks the
 * family and localized names that FontNameReader.read returns for them. The helper fills the name
 * table into its own buffer first, because the table directory that precedes it must state its
 * length. It then writes an optional collection header and a one-entry table directory in front of
 * it. The test reads a plain font, a one-font collection and a text file that is not a font.
 */
package app.fonts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** The names a folder of the user's own font files shows, read from each file's name table. */
public class FontNameReaderTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    /** A font file holding only a name table with the given (platform, language, text) family names. */
    private File font(String file, boolean collection, Object[]... names) throws IOException {
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        ByteArrayOutputStream name = new ByteArrayOutputStream();
        DataOutputStream n = new DataOutputStream(name);
        n.writeShort(0);
        n.writeShort(names.length);
        // String storage starts after the 6-byte header and the 12-byte records, e.g. 6 + 12 * 3 =
        // 42 for three names.
        n.writeShort(6 + 12 * names.length);
        for (Object[] r : names) {
            int platform = (Integer) r[0];
            // Platform 3 text is stored as UTF-16BE and any other platform as one byte per
            // character, so lengths differ: "Gothic" takes 12 bytes or 6.
            byte[] text = ((String) r[2]).getBytes(platform == 3 ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1);
            n.writeShort(platform);
            n.writeShort(platform == 3 ? 1 : 0);
            n.writeShort((Integer) r[1]);
            n.writeShort(1);
            n.writeShort(text.length);
            // Each offset is the count of text bytes already stored, so records point into the
            // texts in the order they were given.
            n.writeShort(strings.size());
            strings.write(text);
        }
        strings.writeTo(n);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        int start = 0;
        if (collection) {
            o.writeInt(0x74746366);
            o.writeInt(0x00010000);
            o.writeInt(1);
            // The collection's one font offset, 16, points just past this 16-byte header; start
            // moves the name table offset by the same amount.
            o.writeInt(16);
            start = 16;
        }
        o.writeInt(0x00010000);
        o.writeShort(1);
        o.writeShort(16);
        o.writeShort(0);
        o.writeShort(0);
        o.writeInt(0x6E616D65);
        o.writeInt(0);
        // Table data follows the 12-byte font header and its single 16-byte directory record: 28
        // in a plain font, 44 in a collection.
        o.writeInt(start + 12 + 16);
        o.writeInt(name.size());
        name.writeTo(o);
        File f = new File(dir.getRoot(), file);
        try (FileOutputStream fo = new FileOutputStream(f)) { out.writeTo(fo); }
        return f;
    }

    @Test
    public void familyNamesOfAFolderOfFonts() throws IOException {
        File gothic = font("gothic.ttf", false, new Object[]{1, 0, "Gothic Mac"},
                new Object[]{3, 0x0412, "\uace0\ub515"}, new Object[]{3, 0x0409, "Gothic"});
        FontNameInfo info = FontNameReader.read(gothic.getPath());
        // Of the Mac, Korean and US-English Windows names, the family name must be the English
        // Windows one.
        assertEquals("the English Windows name wins", "Gothic", info.getFamilyName());
        assertEquals("\uace0\ub515", info.getLocalizedName());

        info = FontNameReader.read(font("serif.ttc", true, new Object[]{1, 0, "Serif"}).getPath());
        assertEquals("a collection gives its first font's name", "Serif", info.getFamilyName());
        assertNull(info.getLocalizedName());

        File notes = new File(dir.getRoot(), "readme.ttf");
        try (FileOutputStream fo = new FileOutputStream(notes)) { fo.write("not a font".getBytes(StandardCharsets.US_ASCII)); }
        try {
            // A file without a font header must raise IOException, not return an empty result.
            FontNameReader.read(notes.getPath());
            fail("a file that is no font has no name");
        } catch (IOException expected) {
        }
    }
}
