/*
 * Builds a small PSD in memory byte by byte and writes all of it, or only its first bytes, to a
 * temporary file. PsdThumbnailProvider then reads it through getImageSize, and through setSource
 * followed by decodeSampled. A whole file gives the 4x2 size and a red-and-blue bitmap. A cut
 * header gives no size, cut pixel rows give a size but no bitmap, and a file of another kind gives
 * neither.
 */
package app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/** A PSD the test writes (RGB, PackBits rows) decoded to its thumbnail; a broken one gives null. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PsdThumbnailProviderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** 4x2 RGB: left half red, right half blue; each row one run per half. */
    private File writePsd(String name, int keep) throws Exception {
        // keep is how many leading bytes reach the file; 0 or less writes all 76 bytes: the
        // 26-byte header, three 4-byte section lengths (all zero), the 2-byte compression value,
        // six 2-byte row lengths and 24 bytes of rows.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("8BPS");
        out.writeShort(1);
        out.write(new byte[6]);
        out.writeShort(3);
        // Height comes before width in the PSD header, so the file is 4 wide and 2 high, the
        // Point(4, 2) the tests expect.
        out.writeInt(2);
        out.writeInt(4);
        out.writeShort(8);
        out.writeShort(3);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeShort(1);
        // One entry per channel (red, green, blue), each holding the left half's value and then
        // the right half's.
        int[][] halves = {{255, 0}, {0, 0}, {0, 255}};
        // Every compressed row is 4 bytes: two PackBits runs, each one header byte and one value
        // byte.
        for (int c = 0; c < 3; c++) for (int y = 0; y < 2; y++) out.writeShort(4);
        for (int c = 0; c < 3; c++) {
            for (int y = 0; y < 2; y++) {
                // A PackBits header of -1 repeats the next byte 1 - (-1) = 2 times, so two runs
                // fill the 4-pixel row.
                out.writeByte(-1);
                out.writeByte(halves[c][0]);
                out.writeByte(-1);
                out.writeByte(halves[c][1]);
            }
        }
        byte[] data = bytes.toByteArray();
        File file = tmp.newFile(name);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(data, 0, keep > 0 ? keep : data.length);
        }
        return file;
    }

    @Test
    public void decodesCompositeToThumbnail() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String path = writePsd("page.psd", 0).getAbsolutePath();
        assertEquals(new Point(4, 2), PsdThumbnailProvider.getImageSize(context, path));

        PsdThumbnailProvider provider = new PsdThumbnailProvider();
        assertTrue(provider.setSource(context, path));
        Bitmap bitmap = provider.decodeSampled(context, 0, 1000, 1000, Clock.MID);
        assertNotNull(bitmap);
        assertEquals(256, bitmap.getWidth());
        assertEquals(128, bitmap.getHeight());
        // The 4x2 image comes back 256x128, so x = 10 falls in the left (red) half and x = 245 in
        // the right (blue) half.
        assertEquals(0xFFFF0000, bitmap.getPixel(10, 64));
        assertEquals(0xFF0000FF, bitmap.getPixel(245, 64));
        // Bounds over 100 shrink the thumbnail to fit them.
        Bitmap small = provider.decodeSampled(context, 0, 128, 128, Clock.MID);
        assertEquals(128, small.getWidth());
        assertEquals(64, small.getHeight());
    }

    @Test
    public void brokenOrForeignFilesGiveNoImage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // 20 bytes end inside the width field (bytes 18 to 21), so not even the size can be read.
        assertNull(PsdThumbnailProvider.getImageSize(context, writePsd("header.psd", 20).getAbsolutePath()));
        // A whole header with its pixel rows cut off: the size is known, the image is not.
        String broken = writePsd("rows.psd", 60).getAbsolutePath();
        assertEquals(new Point(4, 2), PsdThumbnailProvider.getImageSize(context, broken));
        PsdThumbnailProvider provider = new PsdThumbnailProvider();
        assertTrue(provider.setSource(context, broken));
        assertNull(provider.decodeSampled(context, 0, 1000, 1000, Clock.MID));

        // An empty file with a .png name: it has no size, and the same provider refuses it as a
        // source.
        File png = tmp.newFile("page.png");
        assertNull(PsdThumbnailProvider.getImageSize(context, png.getAbsolutePath()));
        assertFalse(provider.setSource(context, png.getAbsolutePath()));
    }
}
