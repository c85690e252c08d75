package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.alvario.easyview.MainLooperRestore;
import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;

import app.reader.settings.MenuId;

/** File operations through the file tab's item menu and its selection bar. */
public class FileOperationsTest extends BrowserScreen.Case {
    /** The item menu renames a file (its extension kept) and deletes it after the confirm; folders show their names. */
    @Test
    public void itemMenuRenamesAndDeletes() throws Exception {
        Files.write(tmp.newFile("a.txt").toPath(), "a".getBytes());
        tmp.newFolder("docs");
        tmp.newFile("docs/d.txt");
        BrowserScreen screen = new BrowserScreen(tmp.getRoot());
        // a folder holding a file is listed by its name, its files' count beside it
        assertTrue(screen.rowShows("docs", "1 files"));

        BrowserScreen.choose(screen.itemMenu("a.txt"), MenuId.MENU_ID_FILE_RENAME);
        Dialog rename = BrowserScreen.latestDialog();
        EditText name = rename.findViewById(R.id.editor);
        assertEquals("a", name.getText().toString());
        name.setText("b");
        BrowserScreen.ok(rename);
        File renamed = new File(tmp.getRoot(), "b.txt");
        assertTrue(BrowserScreen.await(renamed::exists));
        assertFalse(new File(tmp.getRoot(), "a.txt").exists());
        assertNotNull(screen.row("b.txt"));

        BrowserScreen.choose(screen.itemMenu("b.txt"), MenuId.MENU_ID_FILE_DEL);
        BrowserScreen.ok(BrowserScreen.latestDialog());
        assertTrue(BrowserScreen.await(() -> !renamed.exists()));
    }

    /**
     * The selection bar's more menu makes a folder, shown in the tab after an item menu chose a file (the
     * tab kept its folder); copy and move take the checked file there.
     */
    @Test
    public void selectionBarMakesFolderCopiesAndMoves() throws Exception {
        Files.write(tmp.newFile("a.txt").toPath(), "a".getBytes());
        Files.write(tmp.newFile("c.txt").toPath(), "c".getBytes());
        BrowserScreen screen = new BrowserScreen(tmp.getRoot());
        BrowserScreen.choose(screen.itemMenu("a.txt"), MenuId.MENU_ID_SEND_TO);
        screen.row("a.txt").performLongClick();
        MainLooperRestore.idleMainLooper();

        screen.tap(R.id.buttonMore);
        PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
        Shadows.shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().getItem(1));
        MainLooperRestore.idleMainLooper();
        Dialog newFolder = BrowserScreen.latestDialog();
        EditText field = (EditText) BrowserScreen.firstEditText(newFolder.getWindow().getDecorView());
        field.setText("dst");
        BrowserScreen.ok(newFolder);
        File dst = new File(tmp.getRoot(), "dst");
        assertTrue(BrowserScreen.await(dst::isDirectory));
        assertNotNull(screen.row("dst"));

        screen.select("a.txt");
        screen.tap(R.id.buttonCopy);
        Object listed = screen.firstRow();
        BrowserScreen.chooseFirstFolder(BrowserScreen.latestDialog());
        assertTrue(BrowserScreen.await(() -> new File(dst, "a.txt").isFile()));
        // the tab lists its folder again after the copy, which drops a check made before it lands
        assertTrue(BrowserScreen.await(() -> screen.firstRow() != listed));
        assertTrue(new File(tmp.getRoot(), "a.txt").isFile());
        assertFalse(new File(dst, "c.txt").exists());

        screen.select("c.txt");
        screen.tap(R.id.buttonRooad);
        BrowserScreen.chooseFirstFolder(BrowserScreen.latestDialog());
        assertTrue(BrowserScreen.await(() -> new File(dst, "c.txt").isFile()));
        assertFalse(new File(tmp.getRoot(), "c.txt").exists());
    }

    /** The copy chooser's folder rows show the folder icon (icon marker style), as the file tab's rows do. */
    @Test
    public void copyChooserRowShowsFolderIcon() throws Exception {
        Files.write(tmp.newFile("a.txt").toPath(), "a".getBytes());
        assertTrue(tmp.newFolder("dst").isDirectory());
        BrowserScreen screen = new BrowserScreen(tmp.getRoot());
        MyApp.controller.getOptions().folderIconType = app.reader.settings.MarkerStyle.ICON;
        screen.select("a.txt");
        screen.tap(R.id.buttonCopy);
        Dialog chooser = BrowserScreen.latestDialog();
        androidx.recyclerview.widget.RecyclerView folders = chooser.findViewById(R.id.output_list_view);
        assertTrue(BrowserScreen.await(() -> {
            BrowserScreen.layout(chooser.getWindow().getDecorView());
            return folders.getChildCount() > 0;
        }));
        android.widget.ImageView marker = folders.getChildAt(0).findViewById(R.id.folderMarkImage);
        assertEquals(android.view.View.VISIBLE, marker.getVisibility());
        assertNotNull(marker.getDrawable());
    }

    /** The item menu's "send to" hands the file to another app through the share chooser. */
    @Test
    public void itemMenuSendsFileToAnotherApp() throws Exception {
        File a = tmp.newFile("a.txt");
        BrowserScreen screen = new BrowserScreen(tmp.getRoot());
        BrowserScreen.choose(screen.itemMenu("a.txt"), MenuId.MENU_ID_SEND_TO);
        android.content.Intent chooser = Shadows.shadowOf(screen.main).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.getAction());
        android.content.Intent send = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(android.content.Intent.ACTION_SEND, send.getAction());
        android.net.Uri stream = send.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        assertTrue(stream.toString().endsWith("/" + a.getName()));
    }

    /** A folder scan started while another runs ends that one first: no batch of the earlier scan comes after the new scan's. */
    @Test
    public void newFolderScanEndsTheRunningOne() throws Exception {
        for (int i = 0; i < 8; i++) tmp.newFolder("a" + i).toPath().resolve("x.txt").toFile().createNewFile();
        tmp.newFolder("b").toPath().resolve("b.txt").toFile().createNewFile();
        java.util.List<String> events = new java.util.concurrent.CopyOnWriteArrayList<>();
        java.util.concurrent.CountDownLatch firstA = new java.util.concurrent.CountDownLatch(1), doneA = new java.util.concurrent.CountDownLatch(1), doneB = new java.util.concurrent.CountDownLatch(1);
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        new app.files.FileScanner().startScan(context, tmp.getRoot().getPath(), ".txt", true, new app.files.FileScanner.Listener() {
            @Override public void onBatch(app.files.FileScanner scan, java.util.List batch) {
                events.add("a");
                firstA.countDown();
                try { Thread.sleep(100); } catch (InterruptedException e) { }
            }
            @Override public void onFinished(app.files.FileScanner scan) { doneA.countDown(); }
        });
        assertTrue(firstA.await(10, java.util.concurrent.TimeUnit.SECONDS));
        new app.files.FileScanner().startScan(context, new File(tmp.getRoot(), "b").getPath(), ".txt", true, new app.files.FileScanner.Listener() {
            @Override public void onBatch(app.files.FileScanner scan, java.util.List batch) { events.add("b"); }
            @Override public void onFinished(app.files.FileScanner scan) { doneB.countDown(); }
        });
        assertTrue(doneA.await(10, java.util.concurrent.TimeUnit.SECONDS) && doneB.await(10, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(events.size() - 1, events.indexOf("b"));
    }
}
