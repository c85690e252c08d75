package app.viewer;

import android.content.Context;

import app.config.AppUtils;
import app.config.ConfigStore;
import app.config.ConnectionProfile;
import app.config.StorageHelper;
import app.files.FileExtensions;
import app.files.FileRecord;
import app.files.FileUtils;
import app.files.ItemType;
import app.files.SortOrder;
import app.reader.settings.BookFile;
import app.reader.settings.MenuTab;
import app.reader.settings.PageType;
import com.alvario.easyview.MyApp;
import com.alvario.easyview.ezview.PageAnimation;
import java.util.List;
import textutil.TextUtils2;
import tts.text.DictionaryData;
import tts.text.Replacement;

/**
 * Base viewer that applies stored configuration and moves legacy lists, dictionaries and device
 * profiles into their current stores.
 */
abstract class BaseViewer implements ViewerDefaults {
    /**
     * Shared by all instances; while true, a non-import apply skips reloadList, saveSettings,
     * clearCache and resetState.
     */
    public static boolean initializing;
    private final ViewerOptions appSettings;
    private final LayoutOptions imageSettings;
    private final boolean defaultEnabled;
    private final ConfigStore navigator;
    private final List bookmarkSources;
    private final List sourceList;
    private final PageAnimation colorSettings;
    private final DisplayOptions historyStore;
    public long timestamp;
    public MenuTab menuTab;
    protected int historySize;
    protected boolean initialized;
    private final List entryList;
    protected long lastTime;
    private boolean changed;

    // Applies a saved configuration: copies the allowed entries, migrates dictionaries and
    // restores devices, favorites, history and bookmarks.
    private void applyNavigator(final Context context, final ConfigStore navigator, final boolean isInitialized, DisplayOptions displayOptions) {
        // bl is true only when importing with getShowType() set; it is passed as the last flag to
        // every addSimple call for history. If getShowType() throws here, the whole method returns
        // before anything is applied.
        boolean bl = false;
        if (isInitialized && displayOptions != null) {
            try {
                if (displayOptions.getShowType()) {
                    bl = true;
                }
            }
            catch (Exception ex) {
                return;
            }
        }
        if (isInitialized) {
            try {
                final ConfigStore config = new ConfigStore();
                config.copyFrom(navigator);
                final int count = config.getCount();
                final boolean showTitle = displayOptions.getShowTitle();
                final boolean showDate = displayOptions.getShowDate();
                final boolean showSize = displayOptions.getShowSize();
                // Walks backwards because removeAt shifts the later entries down; going forwards
                // would skip the entry after each removal.
                for (int n = count - 1; n >= 0; --n) {
                    // An entry starting with "App" is dropped unless showTitle is set, but the
                    // full names App.App.History, App.App.Favorites, App.App.Bookmark,
                    // App.App.Device and App.App.Dic.* survive when their own flag is on. Entries
                    // starting with "TextView" need showDate and "ImageView" need showSize; all
                    // other entries are kept.
                    if (!showTitle && config.getEntryAt(n).startsWith("App")) {
                        if (displayOptions.getShowType() && config.getEntryAt(n).equalsIgnoreCase("App.App.History")) {
                            continue;
                        }
                        if (displayOptions.getShowPath() && config.getEntryAt(n).equalsIgnoreCase("App.App.Favorites")) {
                            continue;
                        }
                        if (displayOptions.getShowPages() && config.getEntryAt(n).equalsIgnoreCase("App.App.Bookmark")) {
                            continue;
                        }
                        if (displayOptions.getShowTags() && config.getEntryAt(n).equalsIgnoreCase("App.App.Device")) {
                            continue;
                        }
                        if (displayOptions.getShowIcon() && config.getEntryAt(n).startsWith("App.App.Dic.")) {
                            continue;
                        }
                        config.removeAt(n);
                    }
                    else if (!showDate && config.getEntryAt(n).startsWith("TextView")) {
                        config.removeAt(n);
                    }
                    else {
                        if (showSize || !config.getEntryAt(n).startsWith("ImageView")) {
                            continue;
                        }
                        config.removeAt(n);
                    }
                }
                // Blanks each category the options did not select, so the copy below overwrites
                // any existing value in getNavigator() with an empty one. Unselected data is then
                // not imported again by the steps further down.
                if (!displayOptions.getShowType()) {
                    config.putBlock("@History", "");
                    config.putString("App", "App.History", "");
                }
                if (!displayOptions.getShowPath()) {
                    config.putBlock("@Favorites", "");
                    config.putString("App", "App.Favorites", "");
                }
                if (!displayOptions.getShowPages()) {
                    config.putBlock("@Bookmark", "");
                    config.putString("App", "App.Bookmark", "");
                }
                if (!displayOptions.getShowIcon()) {
                    config.putString("App", "App.Dic.Galmuri", "");
                    config.putString("App", "App.Dic.TTS", "");
                    config.putString("App", "App.Dic.TextReplace", "");
                    config.putString("App", "App.Dic.TitleList", "");
                    try {
                        for (final BookFile bookFile : BookFile.values()) {
                            config.putString("App", joinKey("App.Dic.Galmuri", bookFile.name().toLowerCase()), "");
                            config.putString("App", joinKey("App.Dic.TTS", bookFile.name().toLowerCase()), "");
                            config.putString("App", joinKey("App.Dic.TextReplace", bookFile.name().toLowerCase()), "");
                            config.putString("App", joinKey("App.Dic.TitleList", bookFile.name().toLowerCase()), "");
                        }
                    }
                    catch (Exception ex2) {}
                }
                if (!displayOptions.getShowTags()) {
                    config.putString("App", "App.Device", "");
                }
                final int count2 = config.getCount();
                for (int i = 0; i < count2; ++i) {
                    final String entryAt = config.getEntryAt(i);
                    final String keyAt = config.getKeyAt(i);
                    // Entries whose name is empty are not copied; values are copied even when
                    // empty, which is how the blanking above takes effect.
                    if (!entryAt.isEmpty()) {
                        getNavigator().putRaw(entryAt, keyAt);
                    }
                }
            }
            catch (Exception ex) {
                return;
            }
        }
        try {
            this.setScreenOrientation(this.getOrientation());
            this.setFullScreenMode(context, this.getFullScreen());
            this.setKeepScreen(context, this.getKeepScreen());
            this.setShowHiddenFiles(getNavigator().getBoolean("App", "File.Sys", isShowHiddenFiles()));
            this.getFileNameType();
            this.historySize = this.getHistorySize();
            // Each key code value is written through writeKeyImage and then set to "" so it is
            // migrated only once. For example, PageType.TEXT reads and clears "App.KeyCode.text".
            if (isInitialized) {
                final String string = PageType.TEXT.name().toLowerCase();
                final String string2 = "App.KeyCode." + string;
                this.writeKeyImage(context, PageType.TEXT, getNavigator().getString("App", string2, ""));
                getNavigator().putString("App", string2, "");
                final String string3 = PageType.IMAGE.name().toLowerCase();
                final String string4 = "App.KeyCode." + string3;
                this.writeKeyImage(context, PageType.IMAGE, getNavigator().getString("App", string4, ""));
                getNavigator().putString("App", string4, "");
                if (displayOptions.getShowIcon()) {
                    // One try covers every book file, so a failure stops the remaining books while
                    // those already written stay cleared. The key is joinKey(base, lowercase enum
                    // name), and each value is blanked right after it is written.
                    try {
                        for (final BookFile bookFile2 : BookFile.values()) {
                            final String joinKey = joinKey("App.Dic.Galmuri", bookFile2.name().toLowerCase());
                            this.writeEasyviewValue(context, ".text_galmuri", bookFile2, getNavigator().getString("App", joinKey, ""));
                            getNavigator().putString("App", joinKey, "");
                            final String joinKey2 = joinKey("App.Dic.TTS", bookFile2.name().toLowerCase());
                            this.writeEasyviewValue(context, ".tts_dic_ver2", bookFile2, getNavigator().getString("App", joinKey2, ""));
                            getNavigator().putString("App", joinKey2, "");
                            final String joinKey3 = joinKey("App.Dic.TextReplace", bookFile2.name().toLowerCase());
                            this.writeEasyviewValue(context, ".text_replace", bookFile2, getNavigator().getString("App", joinKey3, ""));
                            getNavigator().putString("App", joinKey3, "");
                            final String joinKey4 = joinKey("App.Dic.TitleList", bookFile2.name().toLowerCase());
                            this.writeEasyviewValue(context, ".text_title_list", bookFile2, getNavigator().getString("App", joinKey4, ""));
                            getNavigator().putString("App", joinKey4, "");
                        }
                    }
                    catch (Exception ex30) {}
                    try {
                        // Migrates the single TTS dictionary into BookFile.DEFAULT. Imported items
                        // come first and the current items are appended after them. The key is
                        // cleared even when it was empty or loaded nothing, but an exception
                        // before the clear leaves it in place for the next run.
                        final String trim = TextUtils2.decodeEz(getNavigator().getString("App", "App.Dic.TTS", "")).trim();
                        if (!trim.isEmpty()) {
                            final DictionaryData loadNew = this.loadNew(context, trim);
                            if (loadNew != null && !loadNew.isEmpty()) {
                                final DictionaryData ttsDictionary = this.getTtsDictionary(context);
                                if (ttsDictionary != null && !ttsDictionary.isEmpty()) {
                                    for (final Replacement item : (List<Replacement>) ttsDictionary.getItems()) {
                                        loadNew.add(item);
                                    }
                                }
                                this.loadTtsDictionary(context, BookFile.DEFAULT, loadNew);
                            }
                        }
                        getNavigator().putString("App", "App.Dic.TTS", "");
                    }
                    catch (Exception ex3) {}
                    try {
                        // Same merge order as TTS: decoded imported items first, current plain
                        // items appended, then saved for BookFile.DEFAULT.
                        final String trim2 = TextUtils2.decodeEz(getNavigator().getString("App", "App.Dic.Galmuri", "")).trim();
                        if (!trim2.isEmpty()) {
                            final DictionaryData loadDictionary = this.loadDictionary(context, BookFile.DEFAULT, trim2);
                            if (loadDictionary != null && !loadDictionary.isEmpty()) {
                                final DictionaryData loadDictionaryPlain = this.loadDictionaryPlain(context, BookFile.DEFAULT);
                                if (loadDictionaryPlain != null && !loadDictionaryPlain.isEmpty()) {
                                    for (final Replacement item : (List<Replacement>) loadDictionaryPlain.getItems()) {
                                        loadDictionary.add(item);
                                    }
                                }
                                this.saveGalmuriText(context, BookFile.DEFAULT, loadDictionary);
                            }
                        }
                        getNavigator().putString("App", "App.Dic.Galmuri", "");
                    }
                    catch (Exception ex4) {}
                    try {
                        // Same pattern for the title list: imported entries first, the current
                        // default entries appended.
                        final String trim3 = TextUtils2.decodeEz(getNavigator().getString("App", "App.Dic.TitleList", "")).trim();
                        if (!trim3.isEmpty()) {
                            final DictionaryData loadEntry = this.loadEntry(context, BookFile.DEFAULT, trim3);
                            if (loadEntry != null && !loadEntry.isEmpty()) {
                                final DictionaryData loadDefaultEntry = this.loadDefaultEntry(context, BookFile.DEFAULT);
                                if (loadDefaultEntry != null && !loadDefaultEntry.isEmpty()) {
                                    for (final Replacement item : (List<Replacement>) loadDefaultEntry.getItems()) {
                                        loadEntry.add(item);
                                    }
                                }
                                this.loadTitleList(context, BookFile.DEFAULT, loadEntry);
                            }
                        }
                        getNavigator().putString("App", "App.Dic.TitleList", "");
                    }
                    catch (Exception ex5) {}
                    try {
                        // Same pattern for text replacements, loaded through the flagged loader.
                        final String trim4 = TextUtils2.decodeEz(getNavigator().getString("App", "App.Dic.TextReplace", "")).trim();
                        if (!trim4.isEmpty()) {
                            final DictionaryData loadEntryWithFlag = this.loadEntryWithFlag(context, BookFile.DEFAULT, trim4);
                            if (loadEntryWithFlag != null && !loadEntryWithFlag.isEmpty()) {
                                final DictionaryData loadEntryDefault = this.loadEntryDefault(context, BookFile.DEFAULT);
                                if (loadEntryDefault != null && !loadEntryDefault.isEmpty()) {
                                    for (final Replacement item : (List<Replacement>) loadEntryDefault.getItems()) {
                                        loadEntryWithFlag.add(item);
                                    }
                                }
                                this.saveTextReplace(context, BookFile.DEFAULT, loadEntryWithFlag);
                            }
                        }
                        getNavigator().putString("App", "App.Dic.TextReplace", "");
                    }
                    catch (Exception ex6) {}
                }
            }
        }
        catch (Exception ex7) {
            return;
        }
        // b records whether any device profile was added; only then is refreshDevices called at
        // the end.
        boolean b = false;
        try {
            String readFtpConfig = this.readFtpConfig(context);
            // While importing without getShowTags(), neither stored device source is read.
            if (isInitialized && !displayOptions.getShowTags()) {
                readFtpConfig = "";
            }
            if (!readFtpConfig.isEmpty()) {
                // Input is one profile per line. Blank lines and lines that
                // ConnectionProfile.parse rejects with null are skipped.
                for (final String s : readFtpConfig.split("\\n")) {
                    final String trim5 = s.trim();
                    if (!trim5.isEmpty()) {
                        final ConnectionProfile parse = ConnectionProfile.parse(trim5);
                        if (parse == null) {
                            continue;
                        }
                        this.addBookmark(context, parse, false);
                        b = true;
                    }
                }
            }
        }
        catch (Exception ex8) {}
        try {
            String trim6 = TextUtils2.decodeEz(getNavigator().getString("App", "App.Device", "")).trim();
            if (isInitialized && !displayOptions.getShowTags()) {
                trim6 = "";
            }
            if (!trim6.isEmpty()) {
                for (final String s2 : trim6.split("\\n")) {
                    final String trim7 = s2.trim();
                    if (!trim7.isEmpty()) {
                        final ConnectionProfile parse2 = ConnectionProfile.parse(trim7);
                        if (parse2 == null) {
                            continue;
                        }
                        this.addBookmark(context, parse2, false);
                        b = true;
                    }
                }
            }
            // Cleared after reading so the same devices are not added on the next load; an
            // exception before this line leaves the value in place.
            getNavigator().putString("App", "App.Device", "");
        }
        catch (Exception ex9) {}
        boolean b2 = false;
        try {
            final String[] lines = getNavigator().getLines("@Favorites");
            if (lines != null && lines.length > 0) {
                final List entryStore = this.getDictionaryStore().loadList();
                for (final String trim8 : lines) {
                    final String trim9 = trim8.trim();
                    if (!trim9.isEmpty()) {
                        final String trimPath = StorageHelper.trimPath(context, trim9);
                        // A path not starting with "/" is kept only if resolveEntry or findEntry
                        // knows it. Absolute paths skip that check, and every path still has to
                        // pass FileRecord.parse.
                        if (!trimPath.startsWith("/")) {
                            final ConnectionProfile resolveEntry = this.resolveEntry(context, trimPath);
                            if (resolveEntry == null) {
                                if (this.findEntry(context, trimPath) == null) {
                                    continue;
                                }
                            }
                        }
                        final FileRecord parse3 = FileRecord.parse(trimPath);
                        if (parse3 == null) {
                            continue;
                        }
                        this.getDictionaryStore().addEntry(context, entryStore, trimPath, parse3.isFile(), false);
                        b2 = true;
                    }
                }
                // Saved once after the loop; an exception inside the loop skips this save, so
                // nothing from this block is kept.
                this.getDictionaryStore().saveList(entryStore);
            }
        }
        catch (Exception ex10) {}
        boolean b3 = false;
        try {
            final String[] lines2 = getNavigator().getLines("@History");
            if (lines2 != null && lines2.length > 0) {
                try {
                    // refreshDisplay runs before the list is loaded, and flushCache in the finally
                    // runs even if the import fails partway.
                    this.refreshDisplay();
                    final List entryStore2 = this.getEntryStore().loadList();
                    for (final String trim10 : lines2) {
                        final String trim11 = trim10.trim();
                        if (!trim11.isEmpty()) {
                            final String trimPath2 = StorageHelper.trimPath(context, trim11);
                            if (!trimPath2.startsWith("/")) {
                                final ConnectionProfile resolveEntry2 = this.resolveEntry(context, trimPath2);
                                if (resolveEntry2 == null) {
                                    if (this.findEntry(context, trimPath2) == null) {
                                        continue;
                                    }
                                }
                            }
                            this.getEntryStore().addSimple(context, entryStore2, trimPath2, bl);
                            b3 = true;
                        }
                    }
                    // The list is trimmed with getTimeout() before saving, so old entries may be
                    // dropped once the new ones are added.
                    this.getEntryStore().trimList(entryStore2, this.getTimeout());
                    this.getEntryStore().saveList(entryStore2);
                }
                finally {
                    try {
                        this.flushCache();
                    }
                    catch (Exception ex11) {}
                }
            }
        }
        catch (Exception ex12) {}
        boolean b4 = false;
        try {
            final String[] lines3 = getNavigator().getLines("@Bookmark");
            if (lines3 != null && lines3.length > 0) {
                final List cache = this.getCacheManager().loadList();
                for (final String trim12 : lines3) {
                    final String trim13 = trim12.trim();
                    if (!trim13.isEmpty()) {
                        final String trimPath3 = StorageHelper.trimPath(context, trim13);
                        if (!trimPath3.startsWith("/")) {
                            final ConnectionProfile resolveEntry3 = this.resolveEntry(context, trimPath3);
                            if (resolveEntry3 == null) {
                                if (this.findEntry(context, trimPath3) == null) {
                                    continue;
                                }
                            }
                        }
                        final FileRecord parse4 = FileRecord.parse(trimPath3);
                        if (parse4 == null) {
                            continue;
                        }
                        try {
                            // A failing addToList is ignored for that line only. b4 is still set
                            // for it, so the source follow-up runs even if every add failed.
                            this.getCacheManager().addToList(context, cache, parse4.toString(), parse4.getTitle(), false);
                        }
                        catch (Exception ex13) {}
                        b4 = true;
                    }
                }
                this.getCacheManager().saveList(cache);
            }
        }
        catch (Exception ex14) {}
        try {
            // The App.* keys hold decodeEz-encoded text, one path per line, unlike the @ blocks,
            // which are read as raw lines. Both sources feed the same favorites list, block first.
            final String trim14 = this.getNavigator().getString("App", "App.Favorites", "").trim();
            if (!trim14.isEmpty()) {
                final String[] split2 = TextUtils2.decodeEz(trim14).split("\\n");
                if (split2.length > 0) {
                    final List entryStore3 = this.getDictionaryStore().loadList();
                    final String[] array2 = split2;
                    for (int length3 = split2.length, j = 0; j < length3; ++j) {
                        final String trim15 = array2[j].trim();
                        if (!trim15.isEmpty()) {
                            final String trimPath4 = StorageHelper.trimPath(context, trim15);
                            if (!trimPath4.startsWith("/")) {
                                final ConnectionProfile resolveEntry4 = this.resolveEntry(context, trimPath4);
                                if (resolveEntry4 == null) {
                                    if (this.findEntry(context, trimPath4) == null) {
                                        continue;
                                    }
                                }
                            }
                            final FileRecord parse5 = FileRecord.parse(trimPath4);
                            if (parse5 == null) {
                                continue;
                            }
                            this.getDictionaryStore().addEntry(context, entryStore3, trimPath4, parse5.isFile(), false);
                            b2 = true;
                        }
                    }
                    this.getDictionaryStore().saveList(entryStore3);
                }
            }
        }
        catch (Exception ex15) {}
        try {
            final String trim16 = this.getNavigator().getString("App", "App.History", "").trim();
            if (!trim16.isEmpty()) {
                final String[] split3 = TextUtils2.decodeEz(trim16).split("\\n");
                if (split3.length > 0) {
                    try {
                        final List entryStore4 = this.getEntryStore().loadList();
                        this.refreshDisplay();
                        final String[] array4 = split3;
                        for (int length5 = split3.length, k = 0; k < length5; ++k) {
                            final String trim17 = array4[k].trim();
                            if (!trim17.isEmpty()) {
                                final String trimPath5 = StorageHelper.trimPath(context, trim17);
                                if (!trimPath5.startsWith("/")) {
                                    final ConnectionProfile resolveEntry5 = this.resolveEntry(context, trimPath5);
                                    if (resolveEntry5 == null) {
                                        if (this.findEntry(context, trimPath5) == null) {
                                            continue;
                                        }
                                    }
                                }
                                this.getEntryStore().addSimple(context, entryStore4, trimPath5, bl);
                                b3 = true;
                            }
                        }
                        // Only on import is the merged history re-sorted by modification date
                        // before trimming.
                        if (isInitialized) {
                            AppUtils.sortAndArrangeEntries(entryStore4, ItemType.FILE, false, SortOrder.MODIFY_DATE, true, false);
                        }
                        this.getEntryStore().trimList(entryStore4, this.getTimeout());
                        this.getEntryStore().saveList(entryStore4);
                    }
                    finally {
                        try {
                            this.flushCache();
                        }
                        catch (Exception ex16) {}
                    }
                }
            }
        }
        catch (Exception ex17) {}
        try {
            final String trim18 = this.getNavigator().getString("App", "App.Bookmark", "").trim();
            if (!trim18.isEmpty()) {
                final String[] split4 = TextUtils2.decodeEz(trim18).split("\\n");
                if (split4.length > 0) {
                    final List cache2 = this.getCacheManager().loadList();
                    for (int length6 = split4.length, l = 0; l < length6; ++l) {
                        final String trim19 = split4[l].trim();
                        if (!trim19.isEmpty()) {
                            final String trimPath6 = StorageHelper.trimPath(context, trim19);
                            if (!trimPath6.startsWith("/")) {
                                final ConnectionProfile resolveEntry6 = this.resolveEntry(context, trimPath6);
                                if (resolveEntry6 == null) {
                                    if (this.findEntry(context, trimPath6) == null) {
                                        continue;
                                    }
                                }
                            }
                            final FileRecord parse6 = FileRecord.parse(trimPath6);
                            if (parse6 == null) {
                                continue;
                            }
                            try {
                                // Unlike the @Bookmark block above, b4 is set here only when
                                // addToList succeeds.
                                this.getCacheManager().addToList(context, cache2, parse6.toString(), parse6.getTitle(), false);
                                b4 = true;
                            }
                            catch (Exception ex18) {}
                        }
                    }
                    this.getCacheManager().saveList(cache2);
                }
            }
        }
        catch (Exception ex19) {}
        // Without an import, the legacy history, favorites, bookmark and dictionary values are
        // cleared on the navigator argument so they are processed only once. A failure clearing
        // the lists returns before the remaining setup.
        if (!isInitialized) {
            try {
                navigator.putBlock("@History", "");
                navigator.putString("App", "App.History", "");
                navigator.putBlock("@Favorites", "");
                navigator.putString("App", "App.Favorites", "");
                navigator.putBlock("@Bookmark", "");
                navigator.putString("App", "App.Bookmark", "");
            }
            catch (Exception ex20) {
                return;
            }
            try {
                navigator.putString("App", "App.Dic.Galmuri", "");
                navigator.putString("App", "App.Dic.TTS", "");
                navigator.putString("App", "App.Dic.TextReplace", "");
                navigator.putString("App", "App.Dic.TitleList", "");
                for (final BookFile bookFile3 : BookFile.values()) {
                    navigator.putString("App", joinKey("App.Dic.Galmuri", bookFile3.name().toLowerCase()), "");
                    navigator.putString("App", joinKey("App.Dic.TTS", bookFile3.name().toLowerCase()), "");
                    navigator.putString("App", joinKey("App.Dic.TextReplace", bookFile3.name().toLowerCase()), "");
                    navigator.putString("App", joinKey("App.Dic.TitleList", bookFile3.name().toLowerCase()), "");
                }
            }
            catch (Exception ex29) {}
            try {
                this.importFavorites(context);
                // The static initializing flag skips reloading, saving and cache clearing;
                // reloadState and the option copies below still run.
                if (!BaseViewer.initializing) {
                    this.reloadList(context);
                    // A readable result counts as a history change, so the entry store is
                    // refreshed below.
                    if (this.isReadable(context)) {
                        b3 = true;
                    }
                    this.saveSettings(context);
                    this.clearCache(context);
                }
                this.reloadState(context);
                SyncManager.touchPrefs();
                this.getOptions().enableSwipe = this.isTextThumbEnabled();
                this.getOptions().enableZoom = this.isThumbImageEnabled();
                this.getOptions().enableDoubleTap = this.isZipThumbEnabled();
                this.getOptions().enableLongPress = this.isEpubThumbnailEnabled();
                this.getOptions().enableVolumeKey = this.isPdfThumbEnabled();
                this.getOptions().keepScreenOn = this.isFileIconDark();
            }
            catch (Exception ex21) {
                return;
            }
            try {
                FileExtensions.addCustomExtensions(this.collectExtensions(context));
            }
            catch (Exception ex22) {}
            try {
                this.isShowUnsupported();
            }
            catch (Exception ex23) {
                return;
            }
        }
        // Each follow-up runs only when its category actually gained entries. An exception returns
        // at once, skipping the later follow-ups and notifyLoaded.
        if (b3) {
            try {
                this.getEntryStore().refresh();
                this.isTtsAvailable(context);
            }
            catch (Exception ex24) {
                return;
            }
        }
        if (b2) {
            try {
                this.isTtsReady(context);
            }
            catch (Exception ex25) {
                return;
            }
        }
        if (b4) {
            try {
                this.isSourceReady(context);
            }
            catch (Exception ex26) {
                return;
            }
        }
        if (b) {
            try {
                this.refreshDevices(context);
            }
            catch (Exception ex27) {
                return;
            }
        }
        try {
            this.notifyLoaded(context);
            // resetState runs only on a normal load, never on import and never while initializing
            // is set.
            if (!isInitialized && !BaseViewer.initializing) {
                this.resetState();
            }
        }
        catch (Exception ex28) {}
    }
    private String readConfigFile(final Context context, final String s, final BookFile bookFile) {
        // The name passed on is "easyview" plus the suffix, combined with the book file by
        // buildEasyviewKey. For example, ".tts_dic_ver2" becomes "easyview.tts_dic_ver2".
        return FileUtils.readFileAsText(context, MyApp.instance.getFileLabel(context, this.buildEasyviewKey("easyview" + s, bookFile)));
    }
    private String getBackupSuffix() {
        return "easyview.ezvcfg";
    }
}
