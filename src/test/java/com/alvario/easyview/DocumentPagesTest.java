package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.alvario.easyview.ezview.TEzViewImage;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * An SVG, a PSD, a PDF and a TIFF handed to the launcher are drawn in the image viewer (the PDF's
 * and TIFF's pages one by one); a corrupt image gives the program's load-error picture. PAUSED looper
 * as in ImageFolderTest (the LEGACY one loses the page loads other threads post to the main thread).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class DocumentPagesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public MainLooperRestore looper = new MainLooperRestore();

    @Test
    public void svgIsDrawn() throws Exception {
        File svg = tmp.newFile("shape.svg");
        Files.write(svg.toPath(), ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"40\" height=\"60\">"
                + "<rect width=\"40\" height=\"60\" fill=\"#00ff00\"/></svg>").getBytes(StandardCharsets.UTF_8));
        actViewImage viewer = ImageFolderTest.open(svg);
        TEzViewImage view = actViewImage.accessCurrentView(viewer);
        assertEquals(Color.GREEN, ImageFolderTest.centre(view));
    }

    /** A 4x2 RGB PSD (PackBits rows), all blue. */
    @Test
    public void psdIsDrawn() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("8BPS");
        out.writeShort(1);
        out.write(new byte[6]);
        out.writeShort(3);
        out.writeInt(2);
        out.writeInt(4);
        out.writeShort(8);
        out.writeShort(3);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeShort(1);
        for (int c = 0; c < 3; c++) for (int y = 0; y < 2; y++) out.writeShort(2);
        for (int c = 0; c < 3; c++) {
            for (int y = 0; y < 2; y++) {
                out.writeByte(-3);
                out.writeByte(c == 2 ? 255 : 0);
            }
        }
        File psd = new File(tmp.getRoot(), "blue.psd");
        Files.write(psd.toPath(), bytes.toByteArray());

        actViewImage viewer = ImageFolderTest.open(psd);
        TEzViewImage view = actViewImage.accessCurrentView(viewer);
        assertEquals(Color.BLUE, ImageFolderTest.centre(view));
    }

    /** A file named .png holding no image: the viewer stays up and shows the program's load-error picture. */
    @Test
    public void corruptImageShowsTheProgramsPicture() throws Exception {
        File bad = new File(tmp.getRoot(), "broken.png");
        Files.write(bad.toPath(), "not an image at all".getBytes(StandardCharsets.US_ASCII));
        actViewImage viewer = ImageFolderTest.open(bad);
        TEzViewImage view = actViewImage.accessCurrentView(viewer);
        assertFalse(viewer.isFinishing());
        Bitmap loadError = BitmapFactory.decodeResource(viewer.getResources(), R.drawable.tez_view_image_set_image_resource_01c7);
        assertEquals(loadError.getPixel(loadError.getWidth() / 2, loadError.getHeight() / 2), ImageFolderTest.centre(view));
    }

    /** A broken .jp2 (a JP2 signature and nothing else) shows the load-error picture, and the page key goes on to the next file. */
    @Test
    public void brokenJp2ShowsTheProgramsPictureAndPagesOn() throws Exception {
        File bad = new File(tmp.getRoot(), "a1.jp2");
        Files.write(bad.toPath(), new byte[] {0, 0, 0, 12, 'j', 'P', ' ', ' ', 13, 10, (byte) 0x87, 10, 0, 0, 0, 0});
        File next = ImageFolderTest.png(tmp.getRoot(), "a2.png", 20, 40, Color.RED);
        actViewImage viewer = ImageFolderTest.open(bad);
        TEzViewImage view = actViewImage.accessCurrentView(viewer);
        Bitmap loadError = BitmapFactory.decodeResource(viewer.getResources(), R.drawable.tez_view_image_set_image_resource_01c7);
        assertEquals(loadError.getPixel(loadError.getWidth() / 2, loadError.getHeight() / 2), ImageFolderTest.centre(view));
        ImageFolderTest.press(viewer, KeyEvent.KEYCODE_PAGE_DOWN);
        assertTrue(ImageFolderTest.await(() -> next.getPath().equals(ImageFolderTest.shownFile(view)) && ImageFolderTest.centre(view) == Color.RED));
    }

    /** The colour c within JPEG's error of the colour expected (document pages are drawn into JPEG files). */
    private static boolean near(int c, int expected) {
        return Math.abs(Color.red(c) - Color.red(expected)) < 24 && Math.abs(Color.green(c) - Color.green(expected)) < 24
                && Math.abs(Color.blue(c) - Color.blue(expected)) < 24;
    }

    /** A PDF of two pages (red, then blue) written with PdfBox-Android: the first page shows, the page key shows the second. */
    @Test
    public void pdfPagesAreDrawnOneByOne() throws Exception {
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        File pdf = new File(tmp.getRoot(), "two.pdf");
        try (PDDocument document = new PDDocument()) {
            for (int[] rgb : new int[][] {{255, 0, 0}, {0, 0, 255}}) {
                PDPage page = new PDPage(new PDRectangle(60, 150));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.setNonStrokingColor(rgb[0], rgb[1], rgb[2]);
                    content.addRect(0, 0, 60, 150);
                    content.fill();
                }
            }
            document.save(pdf);
        }
        actViewImage viewer = ImageFolderTest.open(pdf);
        TEzViewImage view = actViewImage.accessCurrentView(viewer);
        assertEquals(2, view.getPageMax());
        assertTrue(near(ImageFolderTest.centre(view), Color.RED));

        // A turn asked for while the page still loads is refused: asked again then.
        for (int i = 0; i < 3 && !near(ImageFolderTest.centre(view), Color.BLUE); i++) {
            ImageFolderTest.await(() -> !view.isWorking() && !view.isLoading());
            ImageFolderTest.press(viewer, KeyEvent.KEYCODE_PAGE_DOWN);
            ImageFolderTest.await(() -> near(ImageFolderTest.centre(view), Color.BLUE));
        }
        assertTrue(near(ImageFolderTest.centre(view), Color.BLUE));
        assertEquals(1, view.getPage());
    }

    /** A TIFF of two pages (green, then magenta) written with the JDK's TIFF writer: its page list and first page show. */
    @Test
    public void tiffPagesAreDrawn() throws Exception {
        File tiff = new File(tmp.getRoot(), "two.tif");
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(tiff)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int rgb : new int[] {0x00ff00, 0xff00ff}) {
                BufferedImage page = new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < 30; x++) for (int y = 0; y < 40; y++) page.setRGB(x, y, rgb);
                writer.writeToSequence(new IIOImage(page, null, null), null);
            }
            writer.endWriteSequence();
        }
        actViewImage viewer = ImageFolderTest.open(tiff);
        TEzViewImage view = actViewImage.accessCurrentView(viewer);
        assertEquals(2, view.getPageMax());
        assertTrue(near(ImageFolderTest.centre(view), Color.GREEN));
    }

    /** A JPEG 2000 image (made with jj2000's own encoder): its row in the file list shows it as its thumbnail, a tap opens it with its pixels, the page key goes on to the next file. */
    @Test
    public void jp2ShowsInListAndViewerAndPagesOn() throws Exception {
        File jp2 = jp2(tmp.getRoot(), "j1.jp2", 0x20A0F0);
        File next = ImageFolderTest.png(tmp.getRoot(), "j2.png", 20, 40, Color.RED);
        app.browser.BrowserScreen files = new app.browser.BrowserScreen(tmp.getRoot());
        try {
            View row = files.row("j1.jp2");
            ImageView icon = row.findViewById(R.id.iconImage);
            assertTrue(app.browser.BrowserScreen.await(() -> icon.getDrawable() instanceof BitmapDrawable
                    && near(centre(((BitmapDrawable) icon.getDrawable()).getBitmap()), 0xFF20A0F0)));

            row.performClick();
            Intent[] started = {null};
            assertTrue(app.browser.BrowserScreen.await(() -> (started[0] = shadowOf(files.main).getNextStartedActivity()) != null));
            actViewImage viewer = ImageFolderTest.show(started[0]);
            TEzViewImage view = actViewImage.accessCurrentView(viewer);
            assertEquals(jp2.getPath(), ImageFolderTest.shownFile(view));
            assertTrue(near(ImageFolderTest.centre(view), 0xFF20A0F0));
            ImageFolderTest.press(viewer, KeyEvent.KEYCODE_PAGE_DOWN);
            assertTrue(ImageFolderTest.await(() -> next.getPath().equals(ImageFolderTest.shownFile(view)) && ImageFolderTest.centre(view) == Color.RED));
        } finally {
            MyApp.prefs.setStartupPath(RuntimeEnvironment.getApplication(), "");
        }
    }

    private static int centre(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** A 24x40 JP2 file of one colour, encoded by jj2000 from a PPM the test writes. */
    private static File jp2(File dir, String name, int rgb) throws Exception {
        File ppm = new File(dir, name + ".ppm");
        try (java.io.OutputStream out = new java.io.FileOutputStream(ppm)) {
            out.write("P6\n24 40\n255\n".getBytes(StandardCharsets.US_ASCII));
            for (int i = 0; i < 24 * 40; i++) out.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        }
        File jp2 = new File(dir, name);
        jj2000.j2k.util.ParameterList defaults = new jj2000.j2k.util.ParameterList();
        for (String[] option : jj2000.j2k.encoder.Encoder.getAllParameters()) {
            if (option[3] != null) defaults.put(option[0], option[3]);
        }
        jj2000.j2k.util.ParameterList options = new jj2000.j2k.util.ParameterList(defaults);
        options.put("i", ppm.getPath());
        options.put("o", jp2.getPath());
        options.put("file_format", "on");
        options.put("lossless", "on");
        jj2000.j2k.encoder.Encoder encoder = new jj2000.j2k.encoder.Encoder(options);
        encoder.run();
        assertEquals(0, encoder.getExitCode());
        assertTrue(ppm.delete());
        return jp2;
    }
}
