package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import android.content.Intent;

/**
 * The program's start as its host runs it: MyApp as the Application, actMain launched. Run alone
 * with -Dstart.file=PATH it opens that file the way a tap does; either way it writes
 * target/start/screen.png and target/start/views.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreenTest {

    @Test
    public void launcherShowsTabs() throws Exception {
        assertSame(MyApp.class, RuntimeEnvironment.getApplication().getClass());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), actMain.class);
        String path = System.getProperty("start.file");
        if (path != null && !path.isEmpty()) intent.putExtra(actMain.EXTRA_OPEN_PATH, path);
        ActivityController<actMain> controller = Robolectric.buildActivity(actMain.class, intent).setup();
        ShadowLooper.idleMainLooper();
        actMain main = controller.get();
        assertNotNull(MyApp.controller);
        assertSame(MyApp.controller, MyApp.settings);

        TabLayout tabs = main.getTabLayout();
        assertEquals(6, tabs.getTabCount());
        assertEquals("Files", tabs.getTabAt(0).getText().toString());
        capture(main.getWindow().getDecorView().getRootView());
    }

    /** Writes the screen's pixels and the texts of its visible views under target/start. */
    static void capture(View root) throws Exception {
        File dir = new File("target/start");
        dir.mkdirs();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter(new File(dir, "views.txt"), "UTF-8")) {
            writeTexts(root, out);
            if (ShadowToast.getTextOfLatestToast() != null) out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void writeTexts(View view, PrintWriter out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) writeTexts(group.getChildAt(i), out);
        }
    }
}
