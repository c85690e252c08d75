package app.viewer;

import tts.text.DictionaryData;
import tts.text.Replacement;

import app.viewer.option.ExitPageMode;
import app.viewer.option.FontFamily;
import app.viewer.option.PageTurnMethod;
import app.viewer.option.SelectionUnit;
import app.files.FileExtensions;
import app.files.FileRecord;
import app.files.FileType;
import app.files.FileUtils;
import app.files.ItemType;
import app.files.SortOrder;
import app.browser.FavoriteFilter;
import app.cachesize.CacheSizer;
import app.text.AttributeMap;
import app.text.TextBuffer;
import app.config.AppUtils;
import app.config.ConfigStore;
import app.config.StorageHelper;
import app.reader.settings.BookFile;
import app.reader.settings.DetailLevel;
import app.reader.settings.ExitAction;
import app.reader.settings.NotchMode;
import app.reader.settings.PageType;
import app.reader.settings.PageTurnEffect;
import app.reader.settings.ReadState;
import app.reader.settings.ResetMode;
import app.reader.settings.TabCloseMode;
import app.reader.settings.TargetScope;
import app.reader.settings.VerticalAlign;
import pen.gesture.PenGestureAction;
import textutil.TextUtils2;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import com.alvario.easyview.ezview.PageAnimation;
import com.alvario.easyview.ezview.PageMargin;
import com.alvario.easyview.recyclerview.ListLayoutType;
import com.alvario.easyview.recyclerview.SplitMode;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import storage.FileSystem;
import cache.FileCache;

abstract class BaseViewer implements ViewerDefaults {
    public final String title;
    private final ConfigStore config;
    private final List bookItems;
    private final List dictionaries;
    private final PageAnimation leftView;
    private final DisplayOptions historyStore;
    protected long lastModified;
    private FileCache currentFile;
    private long bannerDate;
    private long expireAt;
    private boolean dirty;
    public final FileSystem bookmarkStore;

    public List filterList(Context context, FavoriteFilter filter, boolean checkReadable, boolean reverse) {
        PendingMessageHolder.initLibrary(context);
        getFilePath(context);
        List list = reverseList(context, getEntryStore().copyItems(), reverse);
        try {
            AttributeMap seen = new AttributeMap();
            for (int index = list.size() - 1; index >= 0; index--) {
                FileRecord record = (FileRecord) list.get(index);
                if (record == null) {
                    list.remove(index);
                } else {
                    String key = StorageHelper.trimPath(context, record.getFirstSegment()).toLowerCase();
                    if (seen.contains(key)) {
                        list.remove(index);
                    } else if (checkReadable && !isReadable(context, record)) {
                        list.remove(index);
                        getEntryStore().markDirty();
                    } else {
                        if (filter == FavoriteFilter.favReadNow) {
                            if (record.isStarred()) {
                                list.remove(index);
                                continue;
                            }
                        } else if (filter == FavoriteFilter.favReadDone && !record.isStarred()) {
                            list.remove(index);
                            continue;
                        }
                        seen.put(key, true);
                    }
                }
            }
        } catch (Exception e) {
        }
        return list;
    }

    public DictionaryData reloadFrom(Context context, DictionaryData dictionaryData, String sourcePath) {
        try {
            dictionaryData.clear();
            dictionaryData.load(context, sourcePath);
        } catch (Exception unused) {
        }
        return dictionaryData;
    }

    public void setFileList(Context context, List list) {
        this.dictionaries.clear();
        this.dictionaries.addAll(new ArrayList(list));
        saveFtpOpds(context, this.dictionaries);
    }

    public void setBackupConfig(boolean backupConfig) {
        historyStore.showPath = backupConfig;
        getNavigator().putBoolean("App", "Config.Backup.Favorites", historyStore.showPath);
    }

    public void setShowUnsupportedFiles(boolean show) {
        FileExtensions.restricted = show;
        getNavigator().putBoolean("App", "File.List.Show.Unsupport", show);
    }

    public void setBackKey(ExitPageMode mode) {
        getImageSettings().backAction = mode;
        getNavigator().putString("ImageView", "Key.Back", getImageSettings().backAction.name());
    }

    public void setImageVisible(boolean enabled) {
        setNormalColor(PageType.IMAGE, enabled);
    }

    public void setReadDateShown(boolean toRecently) {
        getOptions().readDateShown = toRecently;
        getNavigator().putBoolean("App", "File.List.Date.Read", getOptions().readDateShown);
    }

    public void setTextColor(String textColor) {
        if (textColor.isEmpty()) {
            return;
        }
        getTextSettings().textColor = textColor;
        getNavigator().putString("TextView", "Color.Text", getTextSettings().textColor);
    }

    public void setTtsDicUse(boolean use) {
        getNavigator().putBoolean("App", "TTS.dic.use", use);
    }

    public void setTextEnabled2(boolean hidden) {
        setUltraColor(PageType.TEXT, hidden);
    }

    public void setTitleShown(boolean shown) {
        getNavigator().putBoolean("App", "View.Title.Show", shown);
    }

    public void setBlurMore(PageType mode, boolean enabled) {
        setViewEffect(PageType.TEXT, "Blur.More", enabled);
        getStyleFor(mode).blur = enabled;
    }

    public boolean reloadCache(Context context) {
        return reloadCachedList(context, true);
    }

    public ReadState getHistoryReadState(Context context, String path, boolean includeOther) {
        String trimmed = path.trim();
        if (trimmed.isEmpty()) {
            return ReadState.NONE;
        }
        try {
            String target = AppUtils.normalizePath(trimmed).toLowerCase();
            String lastPath = AppUtils.normalizePath(StorageHelper.trimPath(context, getLastPageText())).toLowerCase();
            if (!lastPath.isEmpty() && target.equalsIgnoreCase(lastPath)) {
                return ReadState.READ_LAST;
            }
            long now = System.currentTimeMillis();
            // the newest history entry is skipped; it is the last page checked above
            for (int index = getEntryStore().getItems().size() - 2; index >= 0; index--) {
                FileRecord record = (FileRecord) getEntryStore().getItems().get(index);
                if (record == null || !StorageHelper.trimPath(context, record.getFirstSegment()).toLowerCase().startsWith(target)) {
                    continue;
                }
                if (now - record.getModifiedAt() < 604800000L) {
                    return ReadState.READ;
                }
                return ReadState.READ_OLD;
            }
        } catch (Exception e) {
        }
        return ReadState.NONE;
    }

    // Text of the form "header\u0003body" becomes "<header>\nbody".
    public String formatWithHeader(String text) {
        String header = "";
        if (text != null) {
            try {
                if (text.isEmpty()) {
                    return "";
                }
                TextBuffer buffer = new TextBuffer(text);
                int separator = buffer.indexOf(0, '\u0003', false);
                String body;
                if (separator >= 0) {
                    if (separator > 0) {
                        header = buffer.extract(0, separator).trim();
                    }
                    body = buffer.extract(separator + 1, buffer.length() - separator - 1).trim();
                } else {
                    body = text;
                }
                if (!header.isEmpty()) {
                    text = "<" + header + ">\n" + body;
                }
            } catch (Exception e) {
            }
            return text;
        }
        return "";
    }

    public TabCloseMode getBackKeyFile() {
        getOptions().exitAction = TabCloseMode.parse(getNavigator().getString("App", "Key.Back.File", getOptions().exitAction.name()));
        return getOptions().exitAction;
    }

    public ItemType getFolderSort() {
        return ItemType.fromName(getNavigator().getString("App", "File.Sort.Folder", ItemType.FILE.name()));
    }

    public PageTurnEffect getPageAnimation2() {
        getImageSettings().overlayType = PageTurnEffect.parse(getNavigator().getString("ImageView", "Page.Ani", getImageSettings().overlayType.name()));
        return getImageSettings().overlayType;
    }

    public boolean markNeedsRestart() {
        getOptions().needsRestart = true;
        return getOptions().needsRestart;
    }

    public long updateSyncTime() {
        return SyncSettings.state.lastSync = getSyncAutoSave().toMillis();
    }

    public boolean isFontItalic() {
        return getNavigator().getBoolean("TextView", "Font.Italic", false);
    }

    public boolean isTtsIgnoreBracketHanja() {
        return getNavigator().getBoolean("TextView", "TTS.spec.ignore.bracket.hanja", false);
    }

    public boolean isTextEnabled3() {
        return updateColorUltra(PageType.TEXT);
    }

    public int getActionBarHeight(Activity activity) {
        try {
            if (isTitleOverlay()) {
                return 0;
            }
            View statusSize = activity.findViewById(2131297606);
            if (statusSize == null) {
                return 0;
            }
            if (AppUtils.isVisible(statusSize)) {
                return statusSize.getHeight();
            }
        } catch (Exception e) {
        }
        return 0;
    }

    public PenGestureAction getSPenAirHorz() {
        getOptions().centerTapAction = PenGestureAction.fromName(getNavigator().getString("App", "SPen.Air.Horz", getOptions().centerTapAction.name()));
        return getOptions().centerTapAction;
    }

    public List getAllFavorites(Context context, boolean reverse) {
        return filterList(context, FavoriteFilter.favAll, false, reverse);
    }

    public DictionaryData loadDictionary(Context context, String indexPath) {
        return reloadFrom(context, new DictionaryData(), indexPath);
    }

    public void saveSplitList(Context context, List list) {
        try {
            String tempPath = getEasyviewPath(context, ".image_split_mode");
            if (list == null || list.isEmpty()) {
                FileUtils.deleteFile(context, tempPath);
                return;
            }
            while (list.size() > 100) {
                list.remove(0);
            }
            FileUtils.writeLinesFile(tempPath, list);
        } catch (Exception unused) {
        }
    }

    public void setBackupDir(boolean backupDir) {
        historyStore.showType = backupDir;
        getNavigator().putBoolean("App", "Config.Backup.History", historyStore.showType);
    }

    public void setFileListSplit(SplitMode mode) {
        getOptions().gridOrientation = mode;
        getNavigator().putString("App", "File.List.Split", getOptions().gridOrientation.name());
    }

    public void setCutBottom(int cutPx) {
        if (cutPx >= 0 && getImageSettings().marginLeft + cutPx <= 90) {
            getImageSettings().marginBottom = cutPx;
            getNavigator().putInt("ImageView", "Cut.Bottom", getImageSettings().marginBottom);
        }
    }

    public void setImageEnabled2(boolean grayed) {
        setGrayNormal(PageType.IMAGE, grayed);
    }

    public void setTileMode(TargetScope value) {
        getOptions().doubleTapAction = value;
        getNavigator().putString("App", "File.List.TileMode.ThumbOnly", getOptions().doubleTapAction.name());
    }

    public void setFontItalic(boolean fontItalic) {
        getNavigator().putBoolean("TextView", "Font.Italic", fontItalic);
    }

    public void setTtsHanjaIgnore(boolean enabled) {
        getNavigator().putBoolean("TextView", "TTS.spec.ignore.bracket.hanja", enabled);
    }

    public void setTextOption3(boolean enabled) {
        setToonEnabled(PageType.TEXT, enabled);
    }

    public void setTitleTime24(boolean enabled) {
        getNavigator().putBoolean("App", "View.Title.Time24", enabled);
    }

    public void setBoldText(PageType mode, boolean enabled) {
        setViewEffect(PageType.TEXT, "Bold", enabled);
        getStyleFor(mode).bold = enabled;
    }

    public void reloadList(Context context) {
        try {
            List temp = loadBookList(context);
            if (temp == null) {
                return;
            }
            this.dictionaries.clear();
            this.dictionaries.addAll(temp);
        } catch (Exception unused) {
        }
    }

    public FileRecord pickNewerVersion(Context context, String refPath) {
        try {
            FileRecord refRecord = FileRecord.parse(refPath);
            FileRecord baseRecord = FileRecord.parse(getDictionaryName(context));
            if (refRecord == null) {
                refRecord = baseRecord;
            }
            if (baseRecord == null) {
                return refRecord;
            }
            if (!refRecord.getFirstSegment().equalsIgnoreCase(baseRecord.getFirstSegment())) {
                return null;
            }
            if (refRecord.getModifiedAt() < baseRecord.getModifiedAt() && refRecord.getMinPage() < baseRecord.getMinPage()) {
                return baseRecord;
            }
            return refRecord;
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isBookmarkAddDirect() {
        return getNavigator().getBoolean("App", "App.Bookmark.Add.Direct", false);
    }

    public boolean isDeleteConfirm() {
        return getNavigator().getBoolean("App", "File.Delete.Confirm", false);
    }

    public NotchMode getFullScreen() {
        getOptions().displayMode = NotchMode.fromName(getNavigator().getString("App", "FullScreen", getOptions().displayMode.name()));
        return getOptions().displayMode;
    }

    public int getPageMoveMargin() {
        getImageSettings().progressStep = getNavigator().getInt("ImageView", "Page.Move.Margin", getImageSettings().progressStep);
        if (getImageSettings().progressStep < 0) {
            getImageSettings().progressStep = 0;
        }
        if (getPageMoveMarginType() == PageMargin.SizeUnit.PERCENT && getImageSettings().progressStep > 50) {
            getImageSettings().progressStep = 50;
        }
        return getImageSettings().progressStep;
    }

    public String getCurrentPath(Context context) {
        try {
            FileRecord lastPage = getLastPage(context);
            String firstSegment;
            if (lastPage != null) {
                FileRecord record = new FileRecord(lastPage);
                firstSegment = record.getFirstSegment();
                if (record.isFile()) {
                    firstSegment = AppUtils.getParentPath(firstSegment);
                }
            } else {
                firstSegment = "";
            }
            if (firstSegment.isEmpty()) {
                firstSegment = getCurrentDir();
            }
            return firstSegment.isEmpty() ? AppUtils.trimTrailingSlash(StorageHelper.getVolumeRootPath(context, "#SD")) : firstSegment;
        } catch (Exception e) {
            return "";
        }
    }

    public ExitAction getAutoSaveAfter() {
        SyncSettings.SyncState syncState = SyncSettings.state;
        return syncState.autoSaveAfter = ExitAction.fromName(getNavigator().getString("App", "Sync.AutoSave.After", syncState.autoSaveAfter.name()));
    }

    public FontFamily getFontName() {
        getTextSettings().fontSource = FontFamily.parse(getNavigator().getString("TextView", "Font.Name", getTextSettings().fontSource.name()));
        if (!isBusy() && getTextSettings().fontSource == FontFamily.FONT_USER) {
            getTextSettings().fontSource = FontFamily.SYSTEM;
        }
        return getTextSettings().fontSource;
    }

    // Older settings stored the language as an index into this list.
    public String getTtsLang() {
        String lang = "";
        String value = getNavigator().getString("TextView", "TTS.Lang", getTextSettings().filterText);
        boolean numeric;
        try {
            numeric = !value.isEmpty() && TextUtils2.isDigitsOnly(value);
        } catch (Exception e) {
            getTextSettings().filterText = value;
            return getTextSettings().filterText;
        }
        if (!numeric) {
            lang = value;
        } else {
            try {
                String[] langs = {"", "ko", "en", "ja", "zh", "fr", "it", "es", "ru", "ar", "hi", "vi"};
                int index = Integer.parseInt(value);
                if (index >= 0 && index < langs.length) {
                    lang = langs[index];
                }
            } catch (Exception e) {
            }
        }
        getTextSettings().filterText = lang;
        return getTextSettings().filterText;
    }

    public boolean isWordWrapNatural() {
        return getNavigator().getBoolean("TextView", "WordWrap.Natural", true);
    }

    public boolean isBatteryFlagged(VerticalAlign align) {
        return isTitleItemEnabled(align, "Battery");
    }

    public PenGestureAction getSPenAirVert() {
        getOptions().leftTapAction = PenGestureAction.fromName(getNavigator().getString("App", "SPen.Air.Vert", getOptions().leftTapAction.name()));
        return getOptions().leftTapAction;
    }

    public ReadState resolveReadState(Context context, String path, boolean checkOther) {
        String trimmed = path.trim();
        if (trimmed.isEmpty()) {
            return ReadState.NONE;
        }
        ReadState state = getHistoryReadState(context, trimmed, false);
        return checkOther && state == ReadState.NONE ? getReadState(context, trimmed) : state;
    }

    public DictionaryData loadEasyview(Context context, DictionaryData dictionaryData, String indexPath) {
        return reloadFrom(context, dictionaryData, "easyview" + indexPath);
    }

    public void setBackupFlag(boolean backupSorted) {
        historyStore.showSize = backupSorted;
        getNavigator().putBoolean("App", "Config.Backup.ImageView", historyStore.showSize);
    }

    public void setViewMode(ListLayoutType listLayoutType, DetailLevel detailLevel) {
        if (listLayoutType == ListLayoutType.GRID) {
            setFolderGridFileCount(detailLevel);
        } else {
            setFileCountList(detailLevel);
        }
    }

    public void setCutCenter(int cutPx) {
        if (cutPx >= 0 && cutPx <= 90) {
            getImageSettings().brightness = cutPx;
            getNavigator().putInt("ImageView", "Cut.Center", getImageSettings().brightness);
        }
    }

    public void setImageOther(boolean enabled) {
        setGrayUltra(PageType.IMAGE, enabled);
    }

    public void setZipInfo(boolean isInfo) {
        getNavigator().putBoolean("App", "File.List.Info.Zip", isInfo);
    }

    public void setFontName(FontFamily fontName) {
        getTextSettings().fontSource = fontName;
        getNavigator().putString("TextView", "Font.Name", getTextSettings().fontSource.name());
    }

    public void setTtsLang(String lang) {
        if (getTextSettings().filterText.equals(lang)) {
            return;
        }
        getTextSettings().filterText = lang;
        getNavigator().putString("TextView", "TTS.Lang", getTextSettings().filterText);
    }

    public void setWordWrapNatural(boolean natural) {
        getNavigator().putBoolean("TextView", "WordWrap.Natural", natural);
    }

    public void setTitleTimeUsed(boolean timeUsed) {
        getOptions().useVolumeScroll = timeUsed;
        getNavigator().putBoolean("App", "View.Title.TimeUsed", getOptions().useVolumeScroll);
    }

    public void setBoldMore(PageType mode, boolean enabled) {
        setViewEffect(PageType.TEXT, "Bold.More", enabled);
        getStyleFor(mode).boldMore = enabled;
    }

    public void reloadState(final Context context) {
        copyPrefs(context);
    }

    public boolean isBeforeExpiry() {
        return expireAt > 0L && System.currentTimeMillis() < expireAt;
    }

    public boolean tryAutoResume(Context context, FileRecord entry) {
        if (entry == null) {
            return false;
        }
        if (getFinishAction() != ResetMode.RESET) {
            return false;
        }
        try {
            boolean finished = entry.isStarred();
            FileType fileType = FileType.detect(entry.joinWithTab(false, true, true));
            if (!finished && fileType == FileType.PDF && entry.getMinPage() >= entry.getPageCount() - 1L) {
                finished = true;
            }
            if (!finished && fileType == FileType.IMAGE && entry.getMinPage() >= entry.getPageCount() - 1L) {
                finished = true;
            }
            if (!finished && fileType == FileType.ZIP && entry.getMinPage() >= entry.getPageCount() - 1L) {
                finished = true;
            }
            if (finished) {
                resetFileItem(context, entry);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public boolean isBookmarkShown() {
        return getNavigator().getBoolean("App", "App.Bookmark.Show", true);
    }

    public boolean isDeleteHidden() {
        return getNavigator().getBoolean("App", "File.Delete.Hide", false);
    }

    public boolean isFullScreenNormal() {
        getOptions().keepHistory = getNavigator().getBoolean("App", "FullScreen.main.normal", getOptions().keepHistory);
        return getOptions().keepHistory;
    }

    public PageMargin.SizeUnit getPageMoveMarginType() {
        getImageSettings().progressUnit = PageMargin.SizeUnit.fromCode(getNavigator().getInt("ImageView", "Page.Move.Margin.Type", getImageSettings().progressUnit.toCode()));
        return getImageSettings().progressUnit;
    }

    // Folder of the newest history entry that is not a relative alias.
    public String findFirstFileName(Context context) {
        Lock lock = getEntryStore().readLock();
        try {
            String firstSegment = "";
            for (int size = getEntryStore().getItems().size() - 1; size >= 0; size--) {
                FileRecord fileRecord = (FileRecord) getEntryStore().getItems().get(size);
                if (fileRecord == null) {
                    continue;
                }
                FileRecord record = new FileRecord(fileRecord);
                String candidate = record.getFirstSegment();
                if (record.isFile()) {
                    candidate = AppUtils.getParentPath(candidate);
                }
                if (!StorageHelper.isRelativeAlias(context, candidate)) {
                    firstSegment = candidate;
                    break;
                }
            }
            if (firstSegment.isEmpty()) {
                firstSegment = getCurrentDir();
            }
            if (firstSegment.isEmpty()) {
                firstSegment = AppUtils.trimTrailingSlash(StorageHelper.getVolumeRootPath(context, "#SD"));
            }
            return firstSegment;
        } catch (Exception unused) {
            return "";
        } finally {
            if (lock != null) {
                getEntryStore().unlock(lock);
            }
        }
    }

    public long getSyncDate() {
        if (!isUnavailable()) {
            return 0L;
        }
        SyncSettings.SyncState syncState = SyncSettings.state;
        if ((syncState.lastRun = getNavigator().getLong("App", "Sync.Date", syncState.lastRun)) == 0L) {
            syncState.lastRun = System.currentTimeMillis() - 604800000L;
        }
        return syncState.lastRun;
    }

    public int getFontScale() {
        getTextSettings().brightness = getNavigator().getInt("TextView", "Font.Scale", getTextSettings().brightness);
        return getTextSettings().brightness;
    }

    public String getTtsLangRead() {
        getTextSettings().ttsLangRead = getNavigator().getString("TextView", "TTS.lang.read", getTextSettings().ttsLangRead);
        return getTextSettings().ttsLangRead;
    }

    public SelectionUnit getWordWrapType() {
        return SelectionUnit.fromName(getNavigator().getString("TextView", "WordWrap.Type", SelectionUnit.CHAR.name()));
    }

    public boolean isFileFlagged(VerticalAlign align) {
        return isTitleItemEnabled(align, "File");
    }

    public PenGestureAction getSPenButton() {
        getOptions().rightTapAction = PenGestureAction.fromName(getNavigator().getString("App", "SPen.Button", getOptions().rightTapAction.name()));
        return getOptions().rightTapAction;
    }

    public void onSettingsLoaded() {
    }

    public DictionaryData loadEasyviewDefault(Context context, String indexPath) {
        return reloadFrom(context, new DictionaryData(), "easyview" + indexPath);
    }

    public void loadTtsDictionary(Context context, BookFile file, DictionaryData result) {
        dispatchPrefixed(context, ".tts_dic_ver2", file, result);
    }

    public void setBackupFlag2(boolean backupSorted) {
        historyStore.showDate = backupSorted;
        getNavigator().putBoolean("App", "Config.Backup.TextView", historyStore.showDate);
    }

    public void setFolderGridFileCount(DetailLevel detailLevel) {
        getNavigator().putString("App", "File.List.Folder.FileCount.Grid", detailLevel.name());
    }

    public void setCutLeft(int cutPx) {
        if (cutPx >= 0 && getImageSettings().marginRight + cutPx <= 90) {
            getImageSettings().marginLeft = cutPx;
            getNavigator().putInt("ImageView", "Cut.Left", getImageSettings().marginLeft);
        }
    }

    public void setImageFlag(boolean enabled) {
        setUltraColor(PageType.IMAGE, enabled);
    }

    public int refreshBottomBarHeight(Activity activity, View navView, View texts, boolean keepIcon) {
        return updateBottomBarHeight(activity, navView, texts, false, true);
    }

    public void setFontScale(int fontScale) {
        if (fontScale < 50) {
            fontScale = 50;
        }
        if (fontScale > 200) {
            fontScale = 200;
        }
        if (getTextSettings().brightness == fontScale) {
            return;
        }
        getTextSettings().brightness = fontScale;
        getNavigator().putInt("TextView", "Font.Scale", getTextSettings().brightness);
    }

    public void setTtsLangRead(String ttsLangRead) {
        getTextSettings().ttsLangRead = ttsLangRead;
        getNavigator().putString("TextView", "TTS.lang.read", getTextSettings().ttsLangRead);
    }

    public void setWordWrapType(SelectionUnit type) {
        getNavigator().putString("TextView", "WordWrap.Type", type.name());
    }

    public void setTitleShowFor(VerticalAlign align, boolean enabled) {
        String key = "View.Title.Show." + align.name();
        getNavigator().putBoolean("App", key, enabled);
    }

    public void setContrast(PageType mode, boolean enabled) {
        setViewEffect(PageType.TEXT, "Contrast", enabled);
        getStyleFor(mode).contrast = enabled;
    }

    public boolean isUnsupported(Context context, String path) {
        return importSettings(context, path, true);
    }

    // Loads the book's own dictionary, adds the given entries and, when still empty,
    // falls back to the shared and default dictionaries with their entries disabled.
    public DictionaryData loadMergedDictionary(Context context, String path, BookFile file, DictionaryData extra) {
        DictionaryData result = new DictionaryData();
        try {
            reloadFrom(context, result, buildEasyviewKey(path, file));
            if (extra != null && !extra.isEmpty()) {
                for (Replacement item : (List<Replacement>) extra.getItems()) {
                    try {
                        result.add(item);
                    } catch (Exception e) {
                    }
                }
            }
            if (result.isEmpty()) {
                reloadFrom(context, result, path);
                if (result.isEmpty()) {
                    reloadFrom(context, result, buildEasyviewKey(path, BookFile.DEFAULT));
                }
                for (Object item : result.getItems()) {
                    ((Replacement) item).enabled = false;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    public long getCacheSize(Context context, String path, boolean flag) {
        return CacheSizer.calculate(context, path, getCacheDownMillis(), getCacheUpMillis(), getCacheThumbDuration(), flag, -1L);
    }

    public SortOrder getBookmarkSort() {
        return SortOrder.fromName(getNavigator().getString("App", "App.Bookmark.Sort", SortOrder.NAME.name()));
    }

    public String buildExtensionFilter(Context context) {
        try {
            List extensions = getFilterExtensions(context);
            if (extensions.isEmpty()) {
                return "";
            }
            StringBuilder builder = new StringBuilder();
            for (String extension : (List<String>) extensions) {
                String key = extension.toLowerCase().trim();
                if (key.isEmpty()) {
                    continue;
                }
                builder.append(";.");
                builder.append(key);
            }
            return builder.append(";").toString();
        } catch (Exception e) {
            return "";
        }
    }

    public NotchMode getEffectiveFullScreen(Activity activity, boolean fullNormal) {
        NotchMode mode = getDisplayCutout(activity);
        NotchMode normal = NotchMode.NORMAL;
        if (mode != normal) {
            if (fullNormal) {
                if (Build.VERSION.SDK_INT >= 34 || isFullScreenNormal()) {
                    mode = normal;
                }
            } else if (Build.VERSION.SDK_INT < 28) {
                if (mode == NotchMode.FULL_NOTCH) {
                    mode = NotchMode.FULL;
                } else if (mode == NotchMode.FULL_NOTCH_HIDE) {
                    mode = NotchMode.FULL_HIDE;
                }
            }
        }
        return mode;
    }

    public PageTurnMethod getPageMove2() {
        getImageSettings().splitOrientation = PageTurnMethod.parse(getNavigator().getString("ImageView", "Page.Move", getImageSettings().splitOrientation.name()));
        return getImageSettings().splitOrientation;
    }

    public boolean isTtsLockScreen() {
        return getNavigator().getBoolean("App", "TTS.LockScreen.Alpha", true);
    }

    public String getSyncFolder() {
        if (!isUnavailable()) {
            return "";
        }
        SyncSettings.SyncState syncState = SyncSettings.state;
        return syncState.folder = getNavigator().getString("App", "Sync.Folder", syncState.folder);
    }

    public boolean isFontShadow() {
        return getNavigator().getBoolean("TextView", "Font.Shadow", false);
    }

    public boolean isTtsLangSelect() {
        getTextSettings().volumeKeyTurn = getNavigator().getBoolean("TextView", "TTS.lang.select", getTextSettings().volumeKeyTurn);
        return getTextSettings().volumeKeyTurn;
    }
}
