/*
 * Static helpers for managing fonts: downloading a font file or zip into a font folder under the
 * download root, unpacking zips while recording each name, and writing those lowercase names to a
 * .ezfontinfo list that removal later reads back to delete the same files. It also parses the
 * bundled font/font.dat catalogue into FontInfo records, scans a folder for font files behind a
 * two-file cache checked against folder modification times, and builds display names from font
 * metadata. Most methods catch their own exceptions and report failure through a callback or a
 * null or false result instead of throwing.
 */
package app.viewer;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.fonts.FontNameInfo;
import app.fonts.FontNameReader;

import app.config.AppUtils;
import app.config.StorageHelper;
import app.files.AssetLoader;
import app.files.FileExtensions;
import app.files.FileRecord;
import app.files.FileScanner;
import app.files.FileType;
import app.files.FileUtils;
import app.reader.settings.LogFilter;
import app.text2.TextEncoding;

import archive.ArchiveExtractor;

import download.DownloadCallback;
import download.FolderDownloader;
import download.ThreadUtil;

public abstract class FontUtils
{
    /**
     * Package-level entry for recording a name; it goes through the lowercasing variant so every
     * list entry has one normalised form.
     */
    static void addEntry( List<String> list, String fullPath )
    {
        addLowercaseEntry( list, fullPath );
    }

    /**
     * Adds the name that AppUtils.getFileName gives for the path, lowercased, and only if it is
     * not already present, so two paths whose names differ only in case produce a single entry. A
     * null list, a null or empty path and any exception are silently ignored.
     */
    static private void addLowercaseEntry( List<String> list, String fullPath )
    {
        try {
            if( list == null ) {
                return;
            }
            if( fullPath == null || fullPath.isEmpty() ) {
                return;
            }
            String name = AppUtils.getFileName(fullPath);
            name = name.toLowerCase();
            if( list.contains(name) == false ) {
                list.add(name);
            }
        }
        catch( Exception e ) {
        }
    }

    public static void confirmRemoveFont(Context context, String title, String fontPath,
                                        boolean removeCompletely, Runnable callback)
    {
        try {
            FileRecord record = FileRecord.parse(fontPath);
            if( record == null ) {
                return;
            }
            String data = record.getFirstSegment();
            String path = StorageHelper.resolvePath(context, data);

            String name = AppUtils.getStringRes(context, R.string.remove_font);
            // The message shows the title in square brackets on its own line, followed by the
            // localized removal prompt.
            String text = "[" + title + "]\n" + name;

            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(context);
            builder.setMessage(text);

            name = AppUtils.getStringRes(context, R.string.delete);
            // The lambda captures the path resolved now, so Delete removes the file that was
            // resolved when the dialog was built.
            builder.setPositiveButton(name, (dialog, button) ->
                    onConfirmRemove(context, path, removeCompletely, callback, dialog, button));

            name = AppUtils.getStringRes(context, R.string.cancel);
            // With a null listener, Cancel only closes the dialog.
            builder.setNegativeButton(name, null);

            builder.setOnDismissListener(dialog -> onDialogDismiss(dialog));

            ThemeUtils.showDialog(context, builder);
        }
        catch( Exception e ) {
        }
    }

    /**
     * Downloads downloadUrl to savePath. When the download completes, a zip is unpacked, then the
     * .ezfontinfo list of received names is written, and only after that is completion reported.
     * Every stage reports failure through callback.onError, with a fixed message when no other
     * text is available.
     */
    public static void downloadFont(AppCompatActivity activity, String downloadUrl, String savePath,
                                   int defaultFontIndex, DownloadCallback callback) {
        try {
            // When downloads are refused, the failure goes both to the callback and to a
            // user-facing error message, and nothing is written.
            if( !isDownloadAllowed() ) {
                if( callback != null ) {
                    String text = MyApp.instance.getStringSafe(activity, R.string.download_failed);
                    callback.onError(text);
                }
                MessageDispatcher.showResource(activity.getApplicationContext(), LogFilter.ERROR, R.string.download_failed);
                return;
            }
            // An empty savePath picks the default <download root>/font/<url file name>; for
            // example, a URL ending in Sample.zip is saved as Sample.zip in that font folder. A
            // null savePath throws here, and the outer catch turns that into onError.
            final boolean autoSavePath = savePath.isEmpty();
            String fontFolder;
            if( autoSavePath ) {
                String downRoot = StorageHelper.getVolumeRootPath(activity, "#DOWN");
                fontFolder = AppUtils.joinPath(downRoot, "font/");

                String fileName = AppUtils.getFileName(downloadUrl);
                savePath = AppUtils.joinPath(fontFolder, fileName);
            } else {
                fontFolder = AppUtils.getParentPath(savePath);
            }
            FileUtils.isPathAccessible(activity, fontFolder);
            // Copied to a final local because savePath is reassigned above, and the anonymous
            // callback can only capture effectively final variables.
            final String savePathFinal = savePath;

            FolderDownloader downloader = new FolderDownloader();
            downloader.downloadFile(downloadUrl, savePath, new DownloadCallback() {
                @Override
                public void onError(String errorMessage) {
                    // A failed download removes whatever was written at the target path before the
                    // error is passed on.
                    boolean done = FileUtils.deleteFile(activity, savePathFinal);

                    // Null or empty messages are replaced, so the caller's onError always receives
                    // text.
                    if (errorMessage == null || errorMessage.isEmpty()) {
                        errorMessage = "file download error";
                    }

                    if (callback != null) {
                        callback.onError(errorMessage);
                    }
                }

                // Progress, speed and retry notices pass straight through to the caller's callback
                // when there is one.
                @Override
                public void onProgress(long count, long total) {
                    if (callback != null) {
                        callback.onProgress(count, total);
                    }
                }

                @Override
                public void onSpeed(long bytesPerSecond, long totalBytes) {
                    if (callback != null) {
                        callback.onSpeed(bytesPerSecond, totalBytes);
                    }
                }

                @Override
                public void onRetry(long attempt, long delayMillis) {
                    if (callback != null) {
                        callback.onRetry(attempt, delayMillis);
                    }
                }

                @Override
                public void onComplete()
                {
                    super.onComplete();
                    // download completed; in case of zip archive, unpack the fonts
                    try {
                        // The list starts with the downloaded file's own lowercase name, so a
                        // later removal also deletes the archive or font file itself.
                        FileType kind = FileType.fromPath(savePathFinal);
                        List<String> fileList = new ArrayList<>();
                        addEntry( fileList, savePathFinal );
                        if (kind == FileType.ZIP) {
                            // A one-element array lets the anonymous callback set a flag that this
                            // method reads once unpackZip returns; this works because unpackZip
                            // calls its callback before returning.
                            final boolean[] failed = { false };
                            unpackZip(activity, fileList, savePathFinal, defaultFontIndex, new DownloadCallback() {
                                @Override
                                public void onError(String errorMessage) {
                                    failed[0] = true;
                                    if (callback != null) {
                                        callback.onError(errorMessage);
                                    }
                                }

                                @Override
                                public void onProgress(long count, long total) {
                                }

                                @Override
                                public void onSpeed(long bytesPerSecond, long totalBytes) {
                                }

                                @Override
                                public void onRetry(long attempt, long delayMillis) {
                                }

                                @Override
                                public void onComplete() {
                                }
                            });
                            // The unpack error has already been sent to the caller, so no info
                            // file is written and onComplete is not sent.
                            if (failed[0]) {
                                return;
                            }
                        }
                        // Reuses an existing .ezfontinfo that already lists this file's name, or
                        // otherwise uses <download root>/font/<name>.ezfontinfo, and overwrites it
                        // with the collected names.
                        String path = findFontInfoFile(activity, savePathFinal);
                        FileUtils.hasPathAccess(activity, path);
                        FileUtils.writeLinesFile(path, fileList);

                        if (callback != null) {
                            callback.onComplete();
                        }
                    }
                    catch( Exception e ) {
                        // A failure while unpacking, locating or writing the info file is reported
                        // as a generic download error instead of completion.
                        if (callback != null) {
                            String errorMessage = "file download error";
                            callback.onError(errorMessage);
                        }
                    }
                }
            });
        }
        catch( Exception e ) {
            // Covers failures during setup, before the download starts, such as a null savePath or
            // a failing path lookup.
            if( callback != null ) {
                String errorMessage = "file download error";
                callback.onError(errorMessage);
            }
        }
    }

    /**
     * Package-level entry that stores a scanned font list in the two cache files checked by
     * readCachedFontList.
     */
    static void saveFontList(Context context, List<String> list) {
        writeFontLists(context, list);
    }

    static public String findFontInfoFile(Context context, String url) {
        String downRoot = StorageHelper.getVolumeRootPath(context, "#DOWN");
        String fontFolder = AppUtils.joinPath(downRoot, "font/");

        String fileName = AppUtils.getFileName(url);
        String path = AppUtils.joinPath(fontFolder, fileName + ".ezfontinfo");
        try {
            File[] files = new File(fontFolder).listFiles();
            // File.listFiles returns null when the folder is missing or cannot be read, so the
            // default path is returned in that case.
            if (files != null) {
                String name = fileName.toLowerCase();
                for (File file : files) {
                    String filePath = file.getAbsolutePath();
                    if (AppUtils.matchesExtension(filePath, ".ezfontinfo")) {
                        List<String> list = FileUtils.readLinesWithEncoding(context, filePath, TextEncoding.ttUTF8);
                        if (list != null) {
                            // The exact comparison against the lowercased name matches the form
                            // addLowercaseEntry used when the list was written.
                            if (list.contains(name)) {
                                return filePath;
                            }
                        }
                    }
                }
            }
        }
        catch( Exception e ) {
        }
        return path;
    }

    /**
     * Deletes a font together with the files recorded alongside it. With no list (the info file is
     * missing or empty), only url and the info path are deleted. Otherwise every listed name in
     * url's folder and the info file are deleted, but only when isFontInstalled agrees: in
     * complete mode when at least one listed file still exists, and otherwise only when none
     * remain.
     */
    static public void removeFont(Context context, String url, boolean completely) {
        String path = findFontInfoFile(context, url);
        List<String> list = FileUtils.readLinesWithEncoding(context, path, TextEncoding.ttUTF8);

        if( list == null || list.isEmpty() ) {
            FileUtils.deleteFile(context, url);
            FileUtils.deleteFile(context, path);
            return;
        }
        if( isFontInstalled(context, list, url, completely) ) {
            // Each listed name is joined to url's parent folder and deleted there.
            String fontFolder = AppUtils.getParentPath(url);
            for( String name : list ) {
                FileUtils.deleteFile(context, AppUtils.joinPath(fontFolder, name));
            }
            FileUtils.deleteFile(context, path);
        }
    }

    /**
     * Chooses the check by mode. Example: for the list [pack.zip, a.ttf] with a.ttf still present
     * and neither name a skipped type, complete mode returns true and normal mode returns false. A
     * null or empty list returns false in both modes.
     */
    static private boolean isFontInstalled(Context context, List<String> list, String url, boolean completely) {
        if( list == null || list.isEmpty() ) {
            return false;
        }
        if( completely ) {
            return hasInstalledFont(context, list, url);
        }
        return noFontInstalled(context, list, url);
    }

    /**
     * Returns true at the first listed name that is not a skipped type and resolves to a valid
     * file in url's folder; it returns false for an empty list, when nothing is found, or on any
     * exception.
     */
    static private boolean hasInstalledFont(Context context, List<String> list, String url) {
        try {
            if( list != null && list.isEmpty() == false ) {
                String fontFolder = AppUtils.getParentPath(url);
                for (String name : list) {
                    if( FileType.isSkippedType(name) ) {
                        continue;
                    }
                    String path = AppUtils.joinPath(fontFolder, name);
                    if( FileUtils.isValidFile(context, path) ) {
                        return true;
                    }
                }
            }
        }
        catch( Exception e ) {
        }
        return false;
    }

    /**
     * Returns true only when no listed, non-skipped name resolves to a valid file; an exception
     * gives false, the same result as finding a file.
     */
    static private boolean noFontInstalled(Context context, List<String> list, String url) {
        try {
            if( list == null || list.isEmpty() ) {
                return false;
            }
            String fontFolder = AppUtils.getParentPath(url);
            for( String name : list ) {
                if( FileType.isSkippedType(name) ) {
                    continue;
                }
                String path = AppUtils.joinPath(fontFolder, name);
                if( FileUtils.isValidFile(context, path) ) {
                    return false;
                }
            }
            return true;
        }
        catch( Exception e ) {
        }
        return false;
    }


    /**
     * Opens zipPath through ArchiveExtractor, selecting font extensions plus .zip, and extracts
     * each selected entry into the zip's own folder under its base name, adding each name to list.
     * Entries whose base name contains _wght, italic, extra or thin in any case are skipped, so
     * Roboto-Italic.ttf is dropped while Roboto-Regular.ttf is kept. A path that is not a zip
     * extracts nothing and goes straight to onComplete.
     */
    static public void unpackZip(AppCompatActivity activity, List<String> list, String zipPath,
                                final int defaultFontIndex, final DownloadCallback callback)
    {
        try {
            FileType kind = FileType.fromPath(zipPath);
            if (kind == FileType.ZIP) try {
                ArchiveExtractor zip = new ArchiveExtractor(true);

                String filter = FileExtensions.getFontExtensions() + ";.zip;";
                // If opening or selecting fails, a download error is reported and nothing is
                // extracted.
                if (zip.openAndSelect(activity, zipPath, filter, -1) == false) {
                    if (callback != null) {
                        String error = "file download error";
                        callback.onError(error);
                    }
                    return;
                }

                List<String> files = zip.getEntries();
                String fontFolder = AppUtils.getParentPath(zipPath);
                for (String name : files) {
                    String ext = AppUtils.getExtension(name);
                    ext = ext.toLowerCase();
                    if (ext.equalsIgnoreCase(".zip")) {
                        // nested archive: extract to a temporary file and unpack it recursively
                        String path = "_temp_" + AppUtils.getFileName(name);
                        String temp = AppUtils.joinPath(fontFolder, path);
                        boolean success = zip.extractEntry(activity, temp, name);
                        if (success) {
                            // The nested archive's own name is recorded before its contents.
                            addEntry(list, name);
                            // Nested unpacking passes no callback, so its errors never reach the
                            // outer caller, and the loop goes on with the next entry.
                            unpackZip(activity, list, temp, -1, null);
                        }
                        // The temporary copy is deleted whether or not its extraction succeeded.
                        FileUtils.deleteFile(activity, temp);
                        continue;
                    }
                    String fileName = AppUtils.getFileName(name);
                    String lower = fileName.toLowerCase();
                    if (lower.contains("_wght") || lower.contains("italic")
                            || lower.contains("extra") || lower.contains("thin"))
                    {
                        continue;
                    }
                    // Entries go into the zip's folder under their base name only, so the
                    // archive's directory structure is not recreated.
                    String path = AppUtils.joinPath(fontFolder, fileName);
                    // The name is added to the list whatever extractEntry returns.
                    zip.extractEntry(activity, path, name);
                    addEntry(list, name);
                }
            } catch (Exception e) {
                // Any exception during unpacking deletes the zip itself before the error is
                // reported, and onComplete is then skipped.
                boolean success = FileUtils.deleteFile(activity, zipPath);
                if (callback != null) {
                    String error = "file download error";
                    callback.onError(error);
                }
                return;
            }

            if (callback != null) {
                callback.onComplete();
            }
        }
        catch( Exception e ) {
            if( callback != null ) {
                String error = "file download error";
                callback.onError(error);
            }
        }
    }

    /**
     * Returns true unconditionally; downloadFont checks it before each download.
     */
    static public boolean isDownloadAllowed() {
        return true;
    }

    /**
     * One catalogue entry. The family, style and subfamily text is trimmed, with null becoming
     * empty, and normalizedFamily is the family passed through AppUtils.getFileName.
     */
    public static class FontInfo
    {
        public String fileName;
        /**
         * loadFontList stores the chosen display name here, not a file path.
         */
        public String filePath;
        public int index = 0;
        public String family = "";
        public String style = "";
        public String subfamily = "";

        public String normalizedFamily = "";

        public FontInfo(String name, String path, int fontIndex, String fontFamily, String fontStyle,
                        String fontSubfamily)
        {
            fileName = name;
            filePath = path;
            index = fontIndex;
            family = trimOrEmpty(fontFamily);
            style = trimOrEmpty(fontStyle);
            subfamily = trimOrEmpty(fontSubfamily);
            normalizedFamily = AppUtils.getFileName(family);
        }

        private String trimOrEmpty(String value)
        {
            if( value == null ) {
                return "";
            }
            return value.trim();
        }
    }

    /**
     * Both hooks default to no-ops, so a subclass overrides only what it needs. fetchFontList
     * calls onLoaded with a sorted list and onError with an empty message.
     */
    public static abstract class FontListCallback
    {
        public void onLoaded(List<String> list) {}
        public void onError(String message) {}
    }

    /**
     * Parses the bundled asset font/font.dat into FontInfo records and never returns null; a
     * missing asset or an outer failure gives the list built so far. Each non-blank line that does
     * not start with ';' or '#' needs at least five fields: file name, index, name used for the ko
     * language, name used otherwise, and family, then an optional style and subfamily. Example:
     * a.ttf,0,Na,Nb,Fam under a non-ko language gives the display name Nb with index 0.
     */
    public static List<FontInfo> loadFontList(Context context) {
        List<FontInfo> list = new ArrayList<>();

        List<String> lines = null;

        try {
            lines = AssetLoader.loadLines(context, "font/font.dat");
            if (lines == null) {
                return list;
            }

            final boolean korean = MyApp.instance.getLanguage().equalsIgnoreCase("ko");

            for (String line : lines) {
                // A line that fails to parse, such as one with a non-numeric index, is skipped by
                // this per-line catch instead of ending the whole load.
                try {
                line = line.trim();
                if (line == null || line.isEmpty() || line.startsWith(";") || line.startsWith("#")) {
                    continue;
                }

                String separator = ",";
                // A tab anywhere switches the separator for the whole line, so commas inside
                // tab-separated names are kept.
                if (line.contains("\t")) {
                    separator = "\t";
                }

                // String.split drops trailing empty strings, so a,0,x,y,F,, yields five parts, and
                // its style and subfamily stay empty.
                String[] parts = line.split(separator);
                if (parts == null || parts.length < 5) {
                    continue;
                }

                String fileName = parts[0];
                if (fileName.isEmpty()) {
                    continue;
                }

                int index = Integer.parseInt(parts[1]);

                String name = parts[2].trim();
                String localizedName = parts[3].trim();
                if (name.isEmpty() && localizedName.isEmpty()) {
                    continue;
                }

                // Under a non-ko language an empty field 3 skips the line even when field 2 is
                // filled.
                if (korean == false) {
                    name = localizedName;
                }
                if (name.isEmpty()) {
                    continue;
                }

                String family = parts[4].trim();
                if (family.isEmpty()) {
                    continue;
                }

                String style = "";
                if (parts.length > 5) {
                    style = parts[5].trim();
                }

                String subfamily = "";
                if (parts.length > 6) {
                    subfamily = parts[6].trim();
                }

                // The display name goes into the second constructor slot, and the file name stays
                // in fileName.
                FontInfo item = new FontInfo(fileName, name, index, family, style, subfamily);
                list.add(item);
                }
                catch( Exception e ) {
                }
            }
        }
        catch( Exception e ) {
        }
        return list;
    }

    /**
     * Deletes the font file first. If that succeeded, or complete removal was requested,
     * removeFont then handles the listed companions and the info file, and the callback runs last.
     * A failed delete outside complete mode does nothing more and skips the callback.
     */
    private static void onConfirmRemove(Context context, String path, boolean removeCompletely,
                                       Runnable callback, DialogInterface dialog, int button)
    {
        boolean done = FileUtils.deleteFile(context, path);
        if( removeCompletely || done ) {
            removeFont(context, path, removeCompletely);
            if( callback != null ) {
                callback.run();
            }
        }
    }

    private static void onDialogDismiss(DialogInterface dialog)
    {
    }

    /**
     * Delivers the font file paths under fontFolder to callback. It returns true only when a valid
     * cache answered before returning. On a cache miss it starts a scan and returns false; when
     * the scan finishes, the sorted results are saved to the cache and onLoaded is posted to the
     * UI thread. A null callback returns false without doing any work.
     */
    public static boolean fetchFontList(AppCompatActivity activity, String fontFolder, FontListCallback callback)
    {
        if( callback == null ) {
            return false;
        }

        List<String> cached;
        try {
            // Cancels any earlier scan, then clears the flag so that this call's scan does not see
            // itself as cancelled when it finishes.
            FileScanner.cancel();
            FileScanner.clearCancelled();

            cached = readCachedFontList(activity, fontFolder);
            if( cached == null || cached.isEmpty() ) {
                MyApp.instance.startIndexingDefault(activity, 800L);

                FileScanner scanner = new FileScanner();
                // Batches from onBatch collect in this final list, which the anonymous listener
                // can capture.
                final List<String> foundFonts = new ArrayList<>();
                scanner.startScan(activity, fontFolder, FileExtensions.getFontExtensions(), true, new FileScanner.Listener() {
                    @Override
                    public void onBatch(FileScanner finder, List files) {
                        foundFonts.addAll(files);
                    }

                    @Override
                    public void onFinished(FileScanner finder) {
                        try {
                            MyApp.instance.clearNotice();
                            // If the scan was cancelled, its results are neither cached nor
                            // delivered.
                            if (FileScanner.isCancelled()) {
                                return;
                            }

                            List<String> sorted = foundFonts;
                            // The list is sorted in place before caching, so the cache file and
                            // the delivered list share one order.
                            AppUtils.sortStrings(sorted, true);
                            saveFontList(activity, sorted);

                            // onLoaded is posted to the UI thread, and any exception it throws is
                            // swallowed in deliver.
                            ThreadUtil.runOnUi(activity, () -> deliver(callback, sorted));
                        }
                        catch( Exception e ) {
                        }
                    }

                    private static void deliver(FontListCallback callback, List<String> sorted)
                    {
                        try {
                            callback.onLoaded(sorted);
                        }
                        catch( Exception e ) {
                        }
                    }

                    public void onError(FileScanner finder, String message) {
                    }
                });
                // Returning false tells the caller that the answer will come later through the
                // callback.
                return false;
            }
        }
        catch( Exception e ) {
            // Errors while checking the cache or starting the scan reach onError with an empty
            // message.
            MyApp.instance.clearNotice();
            String errorMessage = "";
            callback.onError(errorMessage);
            return false;
        }

        try {
            MyApp.instance.clearNotice();
            // Cached entries are sorted again and delivered directly on the calling thread.
            List<String> result = cached;
            AppUtils.sortStrings(result, true);
            callback.onLoaded(result);
        }
        catch( Exception e ) {
        }
        return true;
    }

    /**
     * Returns the cached font list, or null to force a rescan. It returns null when either cache
     * file has no lines, when a listed folder is outside fontFolder, missing or newer than the
     * list file, or on any exception. Thanks to the trailing slashes, /fonts/ab/ is not taken as
     * lying under /fonts/a/. Adding a file to a cached folder after time T normally moves that
     * folder's modification time past T, which rejects the cache.
     */
    private static List<String> readCachedFontList(Context context, String fontFolder)
    {
        try {
            String folderPath = MyApp.instance.getFontFolder();
            String listPath = MyApp.instance.getFontListPath();

            List<String> folders = FileUtils.readLines(context, folderPath);
            if( folders == null || folders.isEmpty() ) {
                return null;
            }

            List<String> cached = FileUtils.readLines(context, listPath);
            if( cached == null || cached.isEmpty() ) {
                return null;
            }

            // the cache is valid only while every listed folder lies below the requested one
            // and has not changed since the list was written
            String expected = AppUtils.withTrailingSlash(fontFolder);
            long cacheTime = new File(listPath).lastModified();
            for( String line : folders ) {
                String folder = AppUtils.withTrailingSlash(line);
                if( folder.startsWith(expected) == false ) {
                    return null;
                }
                File dir = new File(folder);
                if( dir.exists() == false || dir.lastModified() > cacheTime ) {
                    return null;
                }
            }
            return cached;
        }
        catch( Exception e ) {
            return null;
        }
    }

    /**
     * The localized name is used only when the app language is ko.
     */
    public static String getFontDisplayName(Context context, String path) {
        String language = MyApp.instance.getLanguage();
        final boolean korean = language.equalsIgnoreCase("ko");
        return buildDisplayName(context, path, korean);
    }

    /**
     * Builds a label from font metadata: the family name, or the localized name instead when
     * useKorean is set and that name is non-empty, followed by " (OTF)" for .otf files only. If
     * reading fails or gives no name, it falls back to the file name with the same suffix.
     * Example: Foo.otf with family Foo Sans gives "Foo Sans (OTF)", while Foo.ttf gives "Foo
     * Sans".
     */
    public static String buildDisplayName(Context context, String path, boolean useKorean)
    {
        String type = AppUtils.getExtension(path).replace(".", "").toUpperCase();
        String suffix = " (" + type + ")";
        try {
            if( type.equals("OTF") == false ) {
                suffix = "";
            }

            FontNameInfo info = FontNameReader.read(path);
            String name = info.getFamilyName();
            if( useKorean ) {
                String localized = info.getLocalizedName();
                if( localized != null && localized.isEmpty() == false ) {
                    name = localized;
                }
            }
            if( name != null && name.isEmpty() == false ) {
                return name + suffix;
            }
        }
        catch( Exception e ) {
        }
        return AppUtils.getFileName(path) + suffix;
    }

    /**
     * Writes the cache that readCachedFontList checks. The distinct parent folders, each with a
     * trailing slash and in first-seen order, go to the folder file, and the fonts themselves go
     * to the list file. A null or empty list deletes both files, so the next fetch rescans.
     */
    private static void writeFontLists(Context context, List<String> fonts)
    {
        try {
            String folderPath = MyApp.instance.getFontFolder();
            String listPath = MyApp.instance.getFontListPath();

            if( fonts == null || fonts.isEmpty() ) {
                FileUtils.deleteFile(context, folderPath);
                FileUtils.deleteFile(context, listPath);
                return;
            }

            List<String> folders = new ArrayList<>();
            for( String font : fonts ) {
                // Fonts that share a folder collapse to one entry, so /f/a/x.ttf and /f/a/y.ttf
                // both give /f/a/.
                String folder = AppUtils.withTrailingSlash(AppUtils.getParentPath(font));
                if( folders.contains(folder) == false ) {
                    folders.add(folder);
                }
            }
            if( folders.isEmpty() == false ) {
                FileUtils.writeLinesFile(folderPath, folders);
                FileUtils.writeLinesFile(listPath, fonts);
            }
        }
        catch( Exception e ) {
        }
    }
}
