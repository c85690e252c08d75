/*
 * Opens a file through FileBrowser's progress dialog object and tracks which page, and which file
 * of its folder, is shown. loadPages opens the path with the dialog's quiet, non-interactive flags
 * set, fills the caller's list with one TaggedText per entry for types other than EPUB and text,
 * picks the start page, and writes the outcome back into the caller's FileRecord and the
 * recent-file list. refreshFileIndex caches the parent folder's listing under the trimmed file
 * name, so getResumeIndex and getFileCount reuse it until the name changes or onSettingsClosed
 * clears the key. openAndLoad discards any list given to setPageList.
 */
package com.alvario.easyview.ezview;

import app.viewer.option.SplitMode;

import ui.filelist.ListBinder;

import app.cachesize.ThumbCache;

import app.files.FileUtils;
import app.files.FileType;
import app.files.FileExtensions;
import app.files.FileRecord;

import com.alvario.easyview.MyApp;

import app.doc.Book;
import app.doc.EpubLoader;

import java.util.ArrayList;
import java.util.List;

import app.config.AppUtils;
import app.config.StorageHelper;

import app.viewer.FileBrowser;

import app.reader.settings.MessageCode;

import app.image.BitmapUtils;

public class PageNavigator extends FileOpener {
    /**
     * Path of the image to display: the thumbnail of the chosen pageList entry or
     * getSecondaryPath. It is set near the end of loadPages, read by getCurrentImage, and cleared
     * when the segments of the path change.
     */
    private final TEzViewImage.FileData imageSlot = new TEzViewImage.FileData();
    /**
     * Cleared together with imageSlot when the segments change, and again at the start of each
     * open.
     */
    private final TEzViewImage.FileData prefetchSlot = new TEzViewImage.FileData();
    /**
     * Parent-folder listing of the current image, sorted by FileBrowser.listDefault; it is valid
     * only while cachedKey is non-empty.
     */
    private final List cachedEntries = new ArrayList();
    private String loadedPath;
    /**
     * Trimmed file name that cachedEntries was built for; empty means refreshFileIndex must list
     * the folder again.
     */
    private String cachedKey = "";
    /**
     * Page names set by setPageList and held by reference; when null, counts come from the
     * progress dialog. loadPages may sort this list in place.
     */
    private List pageList = null;
    /**
     * Holds the rotation argument of loadPages when it is non-negative, is reset to 0 on a new
     * path, and becomes the saved record's rotation.
     */
    private int startPage = 0;
    /**
     * These four fields are volatile, so a read on another thread sees the latest write. fileIndex
     * and fileCount give the current image's position in its folder and the folder's size, or
     * mirror the page values when no listing applies.
     */
    private volatile int pageCount = 0;
    private volatile int pageIndex = 0;
    private volatile int fileIndex = 0;
    private volatile int fileCount = 0;
    private boolean loading = false;

    public PageNavigator() {
        this.loadedPath = "";
    }

    /**
     * Resolves the image path to start from. When a book with a source is open and the book's
     * cached copy of filePath passes isValidFileAge, that copy is used. Otherwise the dialog opens
     * filePath and its last file path is used, replaced by the fallback path when the resolved
     * record path fails the same check. The result is returned only if its type is an image; a
     * failed open, an unparsable record, a non-image or any exception gives an empty string.
     */
    public static String findStartPath(androidx.appcompat.app.AppCompatActivity activity, String filePath) {
        try {
            Book book = FileBrowser.getProgressDialog().getBook(activity);
            String pathIfExists = book != null && book.getSource() != null ? EpubLoader.cachePathForEntry(activity, book, filePath, Book.getBasePath(activity, book, "/", false), true) : "";
            if (FileUtils.isValidFileAge(activity, pathIfExists, 0L)) {
                return pathIfExists;
            }
            if (!FileBrowser.getProgressDialog().openFile(activity, filePath, -1)) {
                return "";
            }
            String returnFile = FileBrowser.getProgressDialog().getLastFilePath(activity);
            FileRecord record = FileRecord.parse(returnFile);
            if (record != null && !FileUtils.isValidFileAge(activity, StorageHelper.resolvePath(activity, record.getPathString()), 0L)) {
                returnFile = FileBrowser.getProgressDialog().getFallbackFilePath(activity);
            }
            FileRecord record2 = FileRecord.parse(returnFile);
            if (record2 == null) {
                return "";
            }
            String path = record2.getPathString();
            return FileType.isImage(FileType.fromPath(path), true) ? path : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Handed to runInBackground by loadPages; an exception from the recent-file update is
     * swallowed so it does not reach the loader.
     */
    private static void reportRecent(FileRecord record, androidx.appcompat.app.AppCompatActivity activity) {
        if (record != null) {
            try {
                MyApp.instance.addRecentFile(activity, record.getPathKey(), true, true, false);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Empty here; loadPages calls it when the path or its segments change, so a subclass can hook
     * that reset.
     */
    public void onReset() {
    }

    /**
     * Empty here; called from finalize.
     */
    public void onRelease() {
    }

    /**
     * Passing true makes loadPages drop any list set by setPageList, so positions and counts come
     * from the progress dialog and the entries it lists.
     */
    public boolean openAndLoad(androidx.appcompat.app.AppCompatActivity activity, List pages, FileRecord record, String rawPath, int priority, int rotation) {
        return loadPages(true, activity, pages, record, rawPath, priority, rotation);
    }

    /**
     * Returns true once the file is open and the caller's pages list and record are filled.
     * priority is the requested page (-1 for the default), and rotation is stored in startPage. It
     * returns false for null arguments, a path without segments, an empty file name or a failed
     * open. An Exception during the open clears pages and record before returning false, while an
     * Error from openImage propagates after the dialog flags are restored.
     */
    public boolean loadPages(boolean calledFromOpenAndLoad, androidx.appcompat.app.AppCompatActivity activity, List pages, FileRecord record, String rawPath, int priority, int rotation) {
        this.loading = false;
        MyApp.instance.setLoadStatus(1);
        if (pages != null && record != null) {
            // Outputs are cleared first, so any later early false leaves them empty.
            pages.clear();
            record.clearAll();
            // Value of startPage before this call. It is the rotation saved with the record unless
            // rotation is above -999; in that case it is replaced by the restored startPage.
            int origStartPage = this.startPage;
            FileRecord record3 = FileRecord.parse(StorageHelper.resolvePath(activity, rawPath));
            if (record3 != null && record3.getSegmentCount() > 0) {
                String formatted = record3.getNameFormatted(false);
                // Kept only when the name is an image; later matched by substring against the
                // listed entries to pick the start page.
                String formatted2 = !FileType.isImage(FileType.fromPath(formatted), true) ? "" : formatted;
                // For a default open with open-at-first-page set, the record is re-parsed from its
                // path string alone and page 0 is requested.
                if (priority == -1 && MyApp.instance.isOpenAtFirstPage()) {
                    record3 = FileRecord.parse(record3.getPathString());
                    if (record3 == null || record3.getSegmentCount() <= 0) {
                        return false;
                    }
                    priority = 0;
                }
                // Status -3 and an error message mark a path whose file name part is empty.
                if (AppUtils.getFileName(record3.getFileName()).isEmpty()) {
                    FileBrowser.getCache().setStatus(-3);
                    MyApp.instance.showMessage(activity, MessageCode.MSG_ERROR);
                    return false;
                }
                this.lastPage = priority;
                if (rotation >= 0) {
                    this.startPage = rotation;
                }
                // Compared with the last loaded path, case-insensitively. A different path resets
                // startPage to 0 even if rotation was given; for example, rotation 90 on a new
                // file leaves startPage at 0.
                FileRecord record6 = FileRecord.parse(getLoadedPath());
                if (record6 == null || !record3.getPathString().equalsIgnoreCase(record6.getPathString())) {
                    this.startPage = 0;
                    onReset();
                }
                // Changed segments also clear both image slots; when both checks fire, onReset
                // runs twice.
                if (record6 == null || !record3.getSegments().toString().equalsIgnoreCase(record6.getSegments().toString())) {
                    this.imageSlot.clearText();
                    this.prefetchSlot.clearText();
                    MyApp.instance.setLoadStatus(1);
                    onReset();
                }
                String zipName = record3.getFileName();
                if (zipName != null && !zipName.isEmpty()) {
                    // Saved so startPage can be restored once the open has finished.
                    int savedStartPage = this.startPage;
                    try {
                        // During the open the status is -5, the counters are zero and there is no
                        // current path.
                        FileBrowser.getCache().setStatus(-5);
                        this.pageCount = 0;
                        this.pageIndex = 0;
                        setCurrentPath("");
                        this.prefetchSlot.clearText();
                        FileRecord record5 = record3;
                        // record5 is an effectively final copy for the lambda, so the recent-file
                        // report can be handed to runInBackground while the open proceeds.
                        MyApp.instance.runInBackground(() -> reportRecent(record5, activity));
                        // When the same ZIP or PDF is reopened, the record's saved minimum page
                        // replaces the requested priority.
                        if (record6 != null && record6.getPathEncoded(true).equalsIgnoreCase(record5.getPathEncoded(true))) {
                            FileType imgTypeLocal = FileType.fromPath(record5.getPathEncoded(true));
                            if (imgTypeLocal == FileType.ZIP || imgTypeLocal == FileType.PDF) {
                                priority = record5.getMinPage();
                            }
                        }
                        // The dialog's two flags are saved, forced to quiet and non-interactive
                        // for openImage, and restored on each exit: success, failed open and
                        // thrown error.
                        boolean n1 = FileBrowser.getProgressDialog().openQuietly;
                        boolean n2 = FileBrowser.getProgressDialog().openInteractive;
                        boolean opened;
                        try {
                            FileBrowser.getProgressDialog().openQuietly = true;
                            FileBrowser.getProgressDialog().openInteractive = false;
                            opened = openImage(activity, rawPath, priority, false, false);
                        } catch (Throwable t4) {
                            FileBrowser.getProgressDialog().openQuietly = n1;
                            FileBrowser.getProgressDialog().openInteractive = n2;
                            throw t4;
                        }
                        if (!opened) {
                            FileBrowser.getProgressDialog().openQuietly = n1;
                            FileBrowser.getProgressDialog().openInteractive = n2;
                            return false;
                        }
                        FileBrowser.getProgressDialog().openQuietly = n1;
                        FileBrowser.getProgressDialog().openInteractive = n2;
                        // The record is reloaded from the path openImage set, and its minimum page
                        // becomes the start page.
                        record5.reload(getCurrentPath());
                        setCurrentPath(record5.toString());
                        int page = record5.getMinPage();
                        this.lastPage = page;
                        // Default image for imageSlot; it is replaced below by a thumbnail path
                        // when pageList has an entry for the page.
                        String file = getSecondaryPath();
                        if (!FileBrowser.getProgressDialog().getInnerPath(activity).isEmpty()) {
                            Book book = FileBrowser.getProgressDialog().getBook(activity);
                            if (book != null && book.getSource() != null) {
                                Book.getBasePath(activity, book, "/", false);
                            }
                        }
                        if (calledFromOpenAndLoad) {
                            this.pageList = null;
                        }
                        List currentList = this.pageList;
                        // The page is clamped into pageList. With 10 names, page 12 becomes 9 and
                        // -1 becomes 0. An empty list gives -1 and then 0, the bounds check fails,
                        // and file keeps the default path.
                        if (currentList != null) {
                            if (page >= currentList.size()) {
                                page = this.pageList.size() - 1;
                            }
                            if (page < 0) {
                                page = 0;
                            }
                            if (page >= 0 && page < this.pageList.size()) {
                                // The two replace passes collapse runs of up to three slashes:
                                // "a//" + "/" + "b" is "a///b"; the first pass gives "a//b" and
                                // the second gives "a/b".
                                file = ThumbCache.getThumbFilePath(activity, (FileBrowser.getProgressDialog().getEntryDirectory(activity, FileBrowser.getProgressDialog().getCurrentBook(), "/", false) + "/" + ((String) this.pageList.get(page))).replace("//", "/").replace("//", "/"));
                            }
                        }
                        if (this.pageList != null) {
                            this.pageIndex = page;
                            this.pageCount = this.pageList.size();
                        } else {
                            // Without pageList, a negative page falls back to the dialog's current
                            // index, and the count comes from the dialog.
                            if (page < 0) {
                                page = FileBrowser.getProgressDialog().getCurrentIndex();
                            }
                            this.pageIndex = page;
                            this.pageCount = FileBrowser.getProgressDialog().getPageCount();
                        }
                        this.lastPage = page;
                        // With rotation above -999, the saved record rotation becomes this
                        // restored value. For example, with a new path and startPage 45
                        // beforehand, rotation -1 saves 0 while rotation -1000 saves 45.
                        this.startPage = savedStartPage;
                        if (rotation > -999) {
                            origStartPage = savedStartPage;
                        }
                        this.imageSlot.setText(file);
                        pages.clear();
                        FileType tt = FileBrowser.getProgressDialog().getFileType(true);
                        // EPUB and text skip the entry list, so pages stays empty and pageCount
                        // keeps the value set above.
                        if (tt != FileType.EPUB && tt != FileType.TEXT) {
                            // Entry names are filtered with the extension string from
                            // getExtensionsFor.
                            String fileDir = FileExtensions.getExtensionsFor(false, false, true);
                            SplitMode splitMode = MyApp.instance.getFileOptions(activity, record5.toString()).getSplitMode();
                            List imageList = FileBrowser.getProgressDialog().getEntryNames(activity, fileDir, true);
                            this.loading = false;
                            // For non-PDF files with split mode on, both the entry names and
                            // pageList are sorted, pageList in place.
                            if (tt != FileType.PDF && splitMode.isEnabled()) {
                                List sortedPages = this.pageList;
                                if (sortedPages != null) {
                                    ListBinder.sortListByModeAlt(sortedPages, true);
                                }
                                ListBinder.sortListByModeAlt(imageList, true);
                            }
                            // An empty listing falls back to pageList, so a caller-supplied list
                            // still fills pages.
                            if (imageList == null || imageList.isEmpty()) {
                                imageList = this.pageList;
                            }
                            Book currentBook = FileBrowser.getProgressDialog().getCurrentBook();
                            if (imageList != null) {
                                for (String name : (List<String>) imageList) {
                                    pages.add(new BitmapUtils.TaggedText(name, 0, ""));
                                }
                            }
                            // From here on, the count is the number of listed entries.
                            this.pageCount = pages.size();
                            FileBrowser.getProgressDialog().setCurrentBook(currentBook);
                            try {
                                // An opened image is located by case-insensitive file name:
                                // "b.jpg" among entries a, b and c gives index 1 for lastPage,
                                // pageIndex and page. Otherwise the first entry containing
                                // formatted2 sets lastPage and page but not pageIndex.
                                if (FileType.isImage(FileType.fromFileName(FileBrowser.getProgressDialog().getCurrentRecord().getFileName()), true)) {
                                    // Locate the opened image among the listed entries by file name
                                    FileRecord entryRecord = new FileRecord();
                                    String fileName = record5.getFileName();
                                    for (int index = 0; index < pages.size(); index++) {
                                        entryRecord.reload(((BitmapUtils.TaggedText) pages.get(index)).text);
                                        if (fileName.equalsIgnoreCase(entryRecord.getFileName())) {
                                            this.lastPage = index;
                                            this.pageIndex = index;
                                            page = index;
                                            break;
                                        }
                                    }
                                } else if (!formatted2.isEmpty()) {
                                    int foundIdx = -1;
                                    for (int index = 0; index < pages.size(); index++) {
                                        if (((BitmapUtils.TaggedText) pages.get(index)).text.contains(formatted2)) {
                                            foundIdx = index;
                                            break;
                                        }
                                    }
                                    if (foundIdx >= 0) {
                                        this.lastPage = foundIdx;
                                        page = foundIdx;
                                    }
                                }
                            } catch (Exception e2) {
                            }
                        }
                        // Status 0 marks a successful load.
                        FileBrowser.getCache().setStatus(0);
                        FileRecord record2 = FileBrowser.getProgressDialog().getOpenedRecord(activity);
                        // Only an opened record that reports a change is written back. It is
                        // copied into record with the page, the page count as size, the rotation
                        // and the current time, then saved as recent. When refreshFileIndex finds
                        // the image in its folder, the folder position and size replace the page
                        // and count.
                        if (record2 != null && !record2.isUnchanged()) {
                            record.copyFrom(record2);
                            record.setMinPage(page).setFileSize(this.pageCount).setRotation(origStartPage).setCreatedAt(System.currentTimeMillis());
                            MyApp.instance.saveRecentFile(activity, record.toString(), true);
                            if (refreshFileIndex(activity)) {
                                record.setMinPage(getResumeIndex(activity)).setFileSize(getFileCount(activity));
                            }
                            setCurrentPath(record.toString());
                            setLoadedPath(getCurrentPath());
                        }
                        // Both app paths are set and true is returned even when the record was not
                        // written back.
                        MyApp.instance.lastOpenedPath = getCurrentPath();
                        MyApp.instance.lastShownPath = getCurrentPath();
                        return true;
                    } catch (Exception e3) {
                        // An Exception anywhere in the open clears the outputs and falls through
                        // to false.
                        pages.clear();
                        record.clearAll();
                    }
                }
            }
        }
        return false;
    }

    public String getLoadedPath() {
        return this.loadedPath;
    }

    public String getCurrentImage() {
        return this.imageSlot.getText();
    }

    /**
     * Position of the current image in its folder when refreshFileIndex succeeds, otherwise the
     * page index.
     */
    public int getResumeIndex(androidx.appcompat.app.AppCompatActivity activity) {
        return refreshFileIndex(activity) ? this.fileIndex : getPageIndex();
    }

    /**
     * Returns true when the current path names an image whose extension is in getImageNoPdfNoTiff
     * and which is found in its parent folder's listing. fileIndex and fileCount then hold its
     * position and the folder size; b.jpg in a listing sorted as [a.jpg, b.jpg, c.jpg] gives 1 and
     * 3. A wrong extension or a name not found returns false without the reset below. A null
     * record, an empty listing or an early exception reaches that reset, where the index and count
     * mirror the page values and the cache is dropped.
     */
    protected boolean refreshFileIndex(androidx.appcompat.app.AppCompatActivity activity) {
        // Cleared once the index is settled, so a late failure keeps the cached state
        boolean resetOnError = true;
        try {
            FileRecord record = FileRecord.parse(getCurrentPath());
            if (record != null) {
                String fileNameTrimmed = StorageHelper.trimPath(activity, record.getFileName());
                String parentPath = AppUtils.getParentPath(fileNameTrimmed);
                if (!AppUtils.matchesExtension(fileNameTrimmed, FileExtensions.getImageNoPdfNoTiff())) {
                    return false;
                }
                // On a cache hit, the listing and fileIndex from the earlier lookup are reused;
                // only fileCount is refreshed.
                if (!this.cachedKey.isEmpty() && this.cachedKey.equals(fileNameTrimmed)) {
                    resetOnError = false;
                    this.fileCount = this.cachedEntries.size();
                    return true;
                }
                // The cache is dropped before listing, so a failed lookup never keeps a stale key.
                this.cachedKey = "";
                this.cachedEntries.clear();
                List entries = MyApp.instance.listFolderFiles(activity, parentPath, false);
                if (entries != null && !entries.isEmpty()) {
                    this.cachedEntries.addAll(entries);
                    FileBrowser.listDefault(this.cachedEntries, FileBrowser.EntryType.FILE);
                    int idx = AppUtils.findEntryIndex(this.cachedEntries, fileNameTrimmed, true, true);
                    // A miss by trimmed name is retried with the resolved path of the record's
                    // file name.
                    if (idx < 0) {
                        String resolved = StorageHelper.resolvePath(activity, record.getFileName());
                        idx = AppUtils.findEntryIndex(this.cachedEntries, resolved, true, true);
                    }
                    if (idx < 0) {
                        return false;
                    }
                    resetOnError = false;
                    this.fileIndex = idx;
                    this.cachedKey = fileNameTrimmed;
                    this.fileCount = this.cachedEntries.size();
                    return true;
                }
            }
        } catch (Exception e) {
            // Once the index is settled, a later exception returns false and keeps the cache.
            if (!resetOnError) {
                return false;
            }
        }
        try {
            this.fileIndex = getPageIndex();
            this.fileCount = getPageCount();
            this.cachedKey = "";
            this.cachedEntries.clear();
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Folder size when refreshFileIndex succeeds, otherwise the page count.
     */
    public int getFileCount(androidx.appcompat.app.AppCompatActivity activity) {
        return refreshFileIndex(activity) ? this.fileCount : getPageCount();
    }

    public int getPageCount() {
        return this.pageList != null ? this.pageList.size() : FileBrowser.getProgressDialog().getPageCount();
    }

    public int getPageIndex() {
        return this.pageIndex;
    }

    /**
     * Read back through getLoadedPath, which loadPages compares against to detect a new path or
     * segments.
     */
    public void setLoadedPath(String filePath) {
        this.loadedPath = filePath;
    }

    /**
     * Stored by reference: loadPages may sort this list in place, and openAndLoad drops it.
     */
    public void setPageList(List list) {
        this.pageList = list;
    }

    @Override
    protected void finalize() {
        onRelease();
    }

    /** A short notice on screen. */
    public void showToast(android.content.Context context, String text) {
        android.widget.Toast.makeText(context, text, android.widget.Toast.LENGTH_SHORT).show();
    }

    /** After the settings closed, the file list is read again (its order or filter may have changed). */
    public void onSettingsClosed(androidx.appcompat.app.AppCompatActivity activity) {
        // Emptying the key forces refreshFileIndex to list the folder again instead of reusing the
        // cache.
        this.cachedKey = "";
        refreshFileIndex(activity);
    }

    /**
     * setPosition below writes the same field.
     */
    public void setPageIndex(int index) {
        this.pageIndex = index;
    }

    /** The page the webtoon list selected; -1 before a book's pages are loaded. */
    public int selectedIndex = -1;

    /** The title of the book whose pages were loaded: its file name. */
    public String getTitle() {
        return app.config.AppUtils.getFileName(getCurrentPath());
    }

    /** The page the list stands at (read back by getPageIndex). */
    public void setPosition(int position) {
        this.pageIndex = position;
    }
}
