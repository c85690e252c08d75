package com.alvario.easyview;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import com.alvario.easyview.ezview.TEzViewImage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** C7: an SVG handed to the launcher is drawn in the image viewer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.LEGACY)
public class DocumentPagesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void svgIsDrawn() throws Exception {
        File svg = tmp.newFile("shape.svg");
        Files.write(svg.toPath(), ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"40\" height=\"60\">"
                + "<rect width=\"40\" height=\"60\" fill=\"#00ff00\"/></svg>").getBytes(StandardCharsets.UTF_8));
        actViewImage viewer = ImageFolderTest.open(svg);
        TEzViewImage view = actViewImage.accessCurrentView(viewer);
        assertEquals(Color.GREEN, ImageFolderTest.centre(view));
    }
}
