package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.reader.settings.MessageCode;
import app.viewer.option.FontFamily;

/**
 * In the text reader's font settings the user picks a font file of their own from the download
 * folder; the font list download needs the network, which is absent. LEGACY looper as in TextOpenTest.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.LEGACY)
public class SettingsFontTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A font file holding only a name table with one family name. */
    private static void writeFont(File file, String family) throws Exception {
        byte[] text = family.getBytes(StandardCharsets.UTF_16BE);
        file.getParentFile().mkdirs();
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(file))) {
            o.writeInt(0x00010000); o.writeShort(1); o.writeShort(16); o.writeShort(0); o.writeShort(0);
            o.writeInt(0x6E616D65); o.writeInt(0); o.writeInt(12 + 16); o.writeInt(6 + 12 + text.length);
            o.writeShort(0); o.writeShort(1); o.writeShort(6 + 12);
            o.writeShort(3); o.writeShort(1); o.writeShort(0x409); o.writeShort(1); o.writeShort(text.length); o.writeShort(0);
            o.write(text);
        }
    }

    private static void idle() throws Exception {
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    @Test
    public void aFontFileOfTheUsersOwnIsListedAndPicked() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File font = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "font/MySerif.ttf");
        writeFont(font, "My Serif");
        File book = tmp.newFile("book.txt");
        Files.write(book.toPath(), "The first line\nand a second one\n".getBytes(StandardCharsets.UTF_8));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), actMain.class);
        intent.putExtra(actMain.EXTRA_OPEN_PATH, book.getPath());
        actMain main = Robolectric.buildActivity(actMain.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(main).getNextStartedActivity();
        ShadowLooper.pauseMainLooper();
        actViewText reader = Robolectric.buildActivity(actViewText.class, started).setup().get();
        ShadowLooper.unPauseMainLooper();
        idle();

        // the reader's font menu, then the font settings' "choose a font file" button
        MyApp.app.sendMessageAlt(MessageCode.WM_VIEW_OPTION_TEXT_FONT.getCode());
        idle();
        Dialog settings = ShadowDialog.getLatestDialog();
        assertNotNull(settings);
        settings.findViewById(R.id.font_RBS_popup_T1_6).performClick();
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView rows = picker.findViewById(R.id.fontpicker_listv);
        assertNotNull(rows);
        rows.measure(0, 0);
        rows.layout(0, 0, 720, 2000);
        assertEquals(1, rows.getAdapter().getItemCount());
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        // the picked file is kept as the user's font; using a font of the user's own is a paid
        // feature: unpaid, the reader keeps its font family
        assertFalse(MyApp.settings.getNavigator().getString("TextView", "Font.User", "").isEmpty());
        assertNotEquals(FontFamily.FONT_USER, MyApp.settings.getFontName());

        // the font list to download from: no network here, it opens and the reader goes on
        picker.findViewById(R.id.fontpicker_button).performClick();
        idle();
        assertNotSame(picker, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(reader.isFinishing());
    }
}
