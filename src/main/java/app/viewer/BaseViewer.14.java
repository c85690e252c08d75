package app.viewer;

import tts.text.DictionaryData;

import app.viewer.option.ActionCommand;
import app.viewer.option.TapZone;
import app.viewer.option.TouchGesture;
import app.viewer.option.VerticalAlign;

import ui.filelist.ListBinder;

import app.files.FileRecord;
import app.files.FileType;
import app.files.FileUtils;
import app.files.SortOrder;

import app.cachesize.CacheSizer;
import app.cachesize.ThumbCache;

import app.config.AppUtils;
import app.config.ConnectionProfile;
import app.config.ContextUtils;
import app.config.DisplayUtils;
import app.config.Protocol;
import app.config.StorageHelper;

import app.image.Clock;

import app.reader.settings.BookFile;
import app.reader.settings.CapitalMode;
import app.reader.settings.DetailLevel;
import app.reader.settings.HistoryRetention;
import app.reader.settings.HomeListType;
import app.reader.settings.LogFilter;
import app.reader.settings.NotchMode;
import app.reader.settings.PageType;
import app.reader.settings.ReadDirection;
import app.reader.settings.ConflictPolicy;
import app.reader.settings.SpeedLevel;
import app.reader.settings.TimerInterval;

import app.text.AttributeMap;
import app.text.KeyedList;

import app.text2.TextEncoding;

import opds.DictionaryItem;

import pen.gesture.PenGestureAction;

import storage.FileSystem;

import textutil.TextUtils2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.ezview.PageAnimation;
import com.alvario.easyview.recyclerview.ListLayoutType;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// Viewer settings accessors backed by the settings store.
abstract class BaseViewer implements ItemDecoration {

    private final List bookItems;
    private final AttributeMap coverCache;
    private final AttributeMap folderFilter;
    private final PageAnimation colorSettings;
    private final DisplayOptions historyStore;

    private boolean dirty;
    private boolean active2;

    protected long elapsedTime;

    public long cacheLimit;

    public final String label;

    public final FileSystem bookmarkStore;

    /* =================================================================================================
     *   Get config
     * ================================================================================================= */

    public boolean isWordWrapHyphen() {
        return getNavigator().getBoolean("TextView", "WordWrap.Hyphen", true);
    }

    public boolean hasPageOption(ReadDirection dir) {
        return isTitleItemEnabled(dir, "Page");
    }

    /**
     * Like most getters here, it reads with the in-memory field as the default and stores the
     * result back. An absent key therefore keeps the current value.
     */
    public PenGestureAction getSpenButton() {
        String a = getNavigator().getString("App", "SPen.Button.double", getOptions().leftSwipeAction.name());
        getOptions().leftSwipeAction = PenGestureAction.fromName(a);

        return getOptions().leftSwipeAction;
    }

    /**
     * This returns "" on an empty store, a null last item, or any exception. Otherwise it returns
     * the parent path of the last item's first segment.
     */
    public String getLastPageText() {
        try {
            if(getEntryStore().isEmpty()) return "";
            FileRecord lastItem = getEntryStore().getItem(getEntryStore().size()-1);
            if(lastItem == null) return "";
            return AppUtils.getParentPath(lastItem.getFirstSegment());
        } catch (Exception e) {
            return "";
        }
    }

    /*
     * 	Load info
     */
    public String readTextFile(Context context, String fileName) {
        try {
            return FileUtils.readUtf8Text(context, getFileLabel(context, fileName));
        } catch (Exception e) {
            return "";
        }
    }

    public void loadTitleList(Context context, BookFile bookFile, DictionaryData dict) {
        dispatchPrefixed(context, ".text_title_list", bookFile, dict);
    }

    /**
     * This returns without writing when refreshIfNeeded() is true or any object is null. Failures
     * are ignored.
     */
    public void saveBannerDate2(Context context) {
        try {
            if(refreshIfNeeded() == true) return;
            if(context == null) return;
            SharedPreferences preferences = context.getSharedPreferences("ezview.banner.view.date", Context.MODE_PRIVATE);
            if(preferences == null) return;
            SharedPreferences.Editor editor = preferences.edit();
            if(editor == null) return;

            editor.putLong("date", System.currentTimeMillis());
            editor.apply();
        } catch (Exception e) {}
    }

    public void setFileCountList(DetailLevel b) {
        getNavigator().setString("App", "File.List.Folder.FileCount.List", b.name());
    }

    /**
     * Negative values are ignored. The write is refused when marginLeft plus the new value exceeds
     * 90: with marginLeft 50, a right of 45 gives 95 and is refused. In that case neither memory
     * nor the store changes.
     */
    public void setCutRight(int right) {
        if(right < 0) return;
        if(getImageSettings().marginLeft+right > 90) return;
        getImageSettings().marginRight = right;
        getNavigator().setInt("ImageView", "Cut.Right", getImageSettings().marginRight);
    }

    public void setMirrorHorz(boolean b) {
        getNavigator().setBoolean("ImageView", "View.Mirror.Horz", b);
    }

    /**
     * On API 34 and later, this returns 0 without updating the bottom bar. applyOrientationNow
     * covers those versions instead.
     */
    public int applyWindowOptions(Activity a, View blockLayout, View progressBar) {
        AppUtils.applySystemBarState(a, progressBar);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return 0;
        return updateBottomBarHeight(a, blockLayout, progressBar, true, false);
    }

    public void setFontShadow(boolean b) {
        getNavigator().setBoolean("TextView", "Font.Shadow", b);
    }

    public void setTtsNotiBar(boolean b) {
        getNavigator().setBoolean("TextView", "TTS.notibar.show", b);
    }

    public void setWordWrapHyphen(boolean b) {
        getNavigator().setBoolean("TextView", "WordWrap.Hyphen", b);
    }

    public void setSplitLevel(SpeedLevel type) {
        getNavigator().setString("App", "Split.Level", type.name());
    }

    public void setDarkMode(PageType type, boolean b) {
        setViewEffect(PageType.TEXT, "Dark", b);
        getStyleFor(type).dark = b;
    }

    public boolean isSourceReady(Context context) {
        return getCacheManager().isSourceReady(context);
    }

    public DictionaryData getEasyviewSetting(Context context, String fileName, BookFile parent, DictionaryData re) {
        return loadDictionary(context, "easyview" + fileName, parent, re);
    }

    public long getCacheSize(Context context, boolean partial) {
        return measureCache(context, partial, -1L);
    }

    public SortOrder getBookmarkSort2() {
        String name = getNavigator().getString("App", "App.Bookmark.Sort.Viewer", SortOrder.NAME.name());
        return SortOrder.fromName(name);
    }

    public boolean isHighlightFile() {
        getOptions().showFileName = getNavigator().getBoolean("App", "File.HighLight", getOptions().showFileName);
        return getOptions().showFileName;
    }

    /*
     * 	Image setting
     */
    public NotchMode getDisplayCutout(Activity a){
        NotchMode notchMode = getFullScreen();
        return adjustNotchMode(a, notchMode);
    }

    public boolean isZoomIgnored() {
        getImageSettings().smoothAnim = getNavigator().getBoolean("ImageView", "Page.Move.Zoom.Ignore", getImageSettings().smoothAnim);
        return getImageSettings().smoothAnim;
    }

    /*
     * 	UI setting
     */
    public boolean isTtsLockScreen2(){
        return getNavigator().getBoolean("App", "TTS.LockScreen", true);
    }

    public String getSyncHost() {
        // When isUnavailable() is false, this returns "" and leaves the shared state untouched.
        if(isUnavailable() == false) return "";
        SyncSettings.SyncState st = SyncSettings.state;
        st.account = getNavigator().getString("App","Sync.Host", st.account);
        return st.account;
    }

    /*
     * 	Text setting
     */
    public float getFontSize() {
        // Reading enforces only the lower bound of -2. A stored value above 48 is returned as it
        // is.
        getTextSettings().fontSize = getNavigator().getFloat("TextView", "Font.Size", getTextSettings().fontSize);
        if(getTextSettings().fontSize < -2){ getTextSettings().fontSize = -2;}
        return getTextSettings().fontSize;
    }

    public boolean isTtsNotiBarShown() {
        // When isBusy() is false, this returns false without reading the stored flag.
        if(isBusy() == false) return false;
        return getNavigator().getBoolean("TextView", "TTS.notibar.show", true);
    }


    /* =====================================================================
   Theme setting
   ===================================================================== */
    public String getDarkColorBack() {
        String value = getNavigator().getString("App", "App.Theme.TextView.Dark.Color.Back", "").trim();
        return value;
    }

    public boolean isPagePerTitle(){
        getOptions().hideOnScroll = getNavigator().getBoolean("App", "View.Title.PagePer", getOptions().hideOnScroll);
        return getOptions().hideOnScroll;
    }

    public boolean isSpenUsed() {
        return getNavigator().getBoolean("App", "SPen.Use", false);
    }

    /**
     * This returns null when the store is empty or reading fails.
     */
    public FileRecord getLastPage() {
        try {
            if(getEntryStore().isEmpty()) return null;
            return getEntryStore().getItem(getEntryStore().size()-1);
        } catch (Exception e) {
            return null;
        }
    }

    /*
     * 	Load info
     */
    public String readEasyviewText(Context context, String fileName) {
        return readTextFile(context, "easyview" + fileName);
    }

    public boolean openBook(Context context, FileRecord record, boolean openFolder, boolean useLocation, boolean saveHistory) {
        return getEntryStore().saveLastFile(context, record, openFolder, useLocation, saveHistory);
    }

    public void setDirectBookmark(boolean b){
        getNavigator().setBoolean("App", "App.Bookmark.Add.Direct", b);
    }

    public void setOverwriteMode(ConflictPolicy type) {
        getOptions().saveMode = type;
        getNavigator().setString("App", "File.Overwrite", getOptions().saveMode.name());
    }

    public void setCutSpace(boolean b) {
        getNavigator().setBoolean("ImageView", "Cut.Space", b);
    }

    public void setMirrorVert(boolean b) {
        getNavigator().setBoolean("ImageView", "View.Mirror.Vert", b);
    }

    public void applyOrientation(Activity a, View blockLayout, View progressBar) {
        applyOrientationNow(a, blockLayout,progressBar, false);
    }

    /**
     * The size is clamped to [-2, 48], so 60 becomes 48 and -5 becomes -2. An unchanged value is
     * not written to the store.
     */
    public void setFontSize(float size) {
        if(size < -2){ size = -2;}
        if(size > 48){ size = 48;}
        if(getTextSettings().fontSize == size) return;
        getTextSettings().fontSize = size;
        getNavigator().setFloat("TextView", "Font.Size", getTextSettings().fontSize);
    }

    /**
     * Turning scroll on also turns on the control button. Turning it off leaves the button as it
     * is.
     */
    public void setTtsScroll(boolean b) {
        if(b) setTtsControlButton2(true);
        getNavigator().setBoolean("TextView", "TTS.page.scroll", b);
    }

    public void setDarkColorBack(String color) {
        getNavigator().setString("App", "App.Theme.TextView.Dark.Color.Back", color.trim());
    }


    public void setBtDetect(boolean b) {
        getOptions().allowZoom = b;
        getNavigator().setBoolean("App", "BT.connection.detect", getOptions().allowZoom);
    }

    public void setDarkMoreFlag(PageType type, boolean b) {
        setViewEffect(PageType.TEXT, "Dark.More", b);
        getStyleFor(type).darkMore = b;
    }

    public boolean saveSettings(Context context) {
        return saveIfNeeded(context, true);
    }

    /**
     * The returned size comes only from CacheSizer.measureAll. The Glide photo cache folder is
     * then passed to getPageProgress, and its result is not added to the returned size. Any
     * failure in that step is ignored.
     */
    public long measureCache(Context activity, boolean isImageFile, long id) {

        long cacheSize = CacheSizer.measureAll(activity, cacheDurationMs(), getCacheDownMillis(), getCacheThumbDuration(),
                isImageFile, id);

        try {
            java.io.File cacheDir = com.bumptech.glide.Glide.getPhotoCacheDir(activity);
            if(cacheDir != null) {
                String cacheThumbDir = cacheDir.getAbsolutePath();
                // Both sides get a trailing slash, so "a/b" and "a/b/" compare equal. The
                // comparison also ignores case.
                cacheThumbDir = AppUtils.withTrailingSlash(cacheThumbDir);
                String defaultThumDir = AppUtils.withTrailingSlash(ThumbCache.getDirFor(activity, Protocol.CACHE));
                String footnoteThumbDir = AppUtils.withTrailingSlash(ThumbCache.getDirFor(activity, Protocol.FTP));
                // If the Glide folder is one of the two thumbnail folders, it is skipped here.
                if(cacheThumbDir.equalsIgnoreCase(defaultThumDir) ||
                        cacheThumbDir.equalsIgnoreCase(footnoteThumbDir))
                    ;
                else
                    getPageProgress(activity, cacheThumbDir, true);

            }
        } catch (Exception ignore) {
        }

        return cacheSize;
    }



    /**
     * AUTO maps to a fixed 2 * 60 * 60 * 1000 = 7,200,000 ms. Other retention values are converted
     * by getCacheDuration.
     */
    public long cacheDurationMs(){
        if (getHistoryRetention() == HistoryRetention.AUTO) {
            return 2L * 60 * 60 * 1000;  // 2시간
        }
        return getCacheDuration(getHistoryRetention());
    }

    public boolean isHighlightDone() {
        getOptions().showProgress = getNavigator().getBoolean("App", "File.HighLight.Done", getOptions().showProgress);
        return getOptions().showProgress;
    }

    /**
     * On a notched display, a saved FULL_NOTCH becomes FULL_HIDE. Without a notch, multi-window
     * mode forces NORMAL. Otherwise the saved mode is returned unchanged.
     */
    public NotchMode adjustNotchMode(Activity a, NotchMode saved) {
        if (DisplayUtils.hasNotch(a)) {
            if (saved == NotchMode.FULL_NOTCH) {
                return NotchMode.FULL_HIDE;
            }
        } else if (AppUtils.isInMultiWindow(a)) {
            return NotchMode.NORMAL;
        }
        return saved;
    }

    public boolean isPagePreviewEnabled() {
            return getNavigator().getBoolean("ImageView", "Page.Move.Preview", false);
    }

    public boolean isMenuTabEnabled() { return getNavigator().getBoolean("App", "MenuTab.OnOff", false); }

    public boolean isSyncMsgHidden() {
        SyncSettings.SyncState st = SyncSettings.state;
        st.verbose = getNavigator().getBoolean("App","Sync.Msg.Hide", st.verbose);
        return st.verbose;
    }

    public boolean isFontUnitType() {
        getTextSettings().fontUnitType = getNavigator().getBoolean("TextView", "Font.Size.UnitType", getTextSettings().fontUnitType);
        return getTextSettings().fontUnitType;
    }

    public boolean isTtsPageScroll() {
        return getNavigator().getBoolean("TextView", "TTS.page.scroll", false);
    }

    public String getDarkColorText() {
        String value = getNavigator().getString("App", "App.Theme.TextView.Dark.Color.Text", "").trim();
        return value;
    }

    public boolean isTimeItemEnabled(ReadDirection dir) {
        return isTitleItemEnabled(dir, "Time");
    }

    public ReadDirection getTtsMenuPos() {
        getOptions().barPosition = ReadDirection.fromName(getNavigator().getString("App", "TTS.menubar.pos", getOptions().barPosition.name()));
        return getOptions().barPosition;
    }


    public void prepareContext(Context context) {
    }

    /**
     * The result is never null. A missing file or a failure both give an empty list.
     */
    public List getDenyExtensions(Context context) {
        try {
            List items = FileUtils.readLinesTrimmed(context, getEasyviewPath(context,".file_ext_deny"), TextEncoding.ttUTF8, true);
            return items == null ? new ArrayList<>() : items;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public boolean openFileFlag(Context context, String name, boolean saveHistory) {
        return openFileWithOptions(context, name, saveHistory, true, false);
    }

    /**
     * This fills in page indices for cached items of the same EPUB. It returns early on an empty
     * name, an empty map, an empty cache, a record that fails to parse, or a non-EPUB container.
     * Exceptions are swallowed.
     */
    public void updateEpubBookmarks( Context context, String easyview_book_name, KeyedList map) {
        if(easyview_book_name == null || easyview_book_name.isEmpty()) return;
        if(map == null || map.isEmpty()) return;
        if(getCacheManager().isEmpty()) return;
        try{
            String fileName = StorageHelper.trimPath(context, easyview_book_name);

            FileRecord findItem = FileRecord.parse(fileName);
            if(findItem == null) return;

            boolean same = false;
            String zipName = findItem.joinWithTab(false, true, false);
            if(FileType.fromName(zipName) != FileType.EPUB) return;

            List items = getCacheManager().getItems();
            for (Object webdav2Entity : items) {
                FileRecord item = (FileRecord) webdav2Entity;
                String name = item.joinWithTab(false, true, false);
                if(name.equals(zipName) == false) continue;
                // A positive rating already holds a page index, so those items are left unchanged.
                // findSpinePage only runs for items whose rating is 0 or less.
                if(item.getRating() > 0) continue;
                same = true;
                String compName = item.getName();
                int pageIndex = com.alvario.easyview.ezview.BaseEzView.findSpinePage(map, fileName, compName);
                item.setRating(pageIndex);
            }

            // Nothing is written unless at least one item matched. On a match, the list is saved
            // to storage first and then set back as the in-memory list.
            if(same == false) return;
            getCacheManager().save(context, items);
            getCacheManager().setItems(items);
        } catch (Exception ignore) {}

    }

    /**
     * ListBinder.decodeNames is static, so this setting affects every binder. shortcutType is
     * assigned before isCapitalMode() is consulted.
     */
    public void setCapitalMode(CapitalMode type) {
        getOptions().shortcutType = type;
        if(isCapitalMode()) ListBinder.decodeNames = true;
        else ListBinder.decodeNames = false;
        getNavigator().setString("App", "File.Name.Type", getOptions().shortcutType.name());
    }

    public void setCutTop(int top) {
        // Negative values are ignored. The write is refused when marginLeft plus top exceeds 90.
        if(top < 0) return;
        if(getImageSettings().marginLeft+top > 90) return;
        getImageSettings().marginTop = top;
        getNavigator().setInt("ImageView", "Cut.Top", getImageSettings().marginTop);
    }

    public void setRotation(int a) {
        // Java's % keeps the sign of the dividend. So 450 becomes 90, 720 becomes 0, and -90 stays
        // -90.
        getImageSettings().padding = (a % 360);
        getNavigator().setInt("ImageView", "View.Rotate", getImageSettings().padding);
    }

    public void applyOrientationNow(Activity a, View blockLayout, View progressBar, boolean forceRecalc) {
        // This only acts on API 34 and later, which is the range that applyWindowOptions skips.
        if (android.os.Build.VERSION.SDK_INT < 34) return;
        updateTopPadding(a,blockLayout, progressBar, forceRecalc);
    }

    public void setFontUnitType(boolean b) {
        getTextSettings().fontUnitType = b;
        getNavigator().setBoolean("TextView", "Font.Size.UnitType", getTextSettings().fontUnitType);
    }

    /**
     * The pitch is clamped to [50, 200], so 30 becomes 50 and 250 becomes 200. It is kept in
     * getTextSettings().thumbnailHeight. An unchanged value is not written.
     */
    public void setTtsPitch(int pitch) {
        if(pitch < 50) pitch = 50;
        if(pitch > 200) pitch = 200;
        if(getTextSettings().thumbnailHeight == pitch) return;
        getTextSettings().thumbnailHeight = pitch;
        getNavigator().setInt("TextView", "TTS.Pitch", getTextSettings().thumbnailHeight);
    }

    public void setDarkColorText(String color) {
        getNavigator().setString("App", "App.Theme.TextView.Dark.Color.Text", color.trim());
    }

    public void setBtWait(boolean b) {
        getOptions().allowPrint = b;
        getNavigator().setBoolean("App", "BT.connection.wait", getOptions().allowPrint);
    }

    public void setGammaMode(PageType type, boolean b) {
        setViewEffect(PageType.TEXT, "Gamma", b);
        getStyleFor(type).gamma = b;
    }

    /**
     * elapsedTime is reset to 0 even when the store is not ready and nothing is saved. With force,
     * markInitialized() runs before the save.
     */
    public boolean saveIfNeeded(Context context, boolean force) {
        elapsedTime = 0;
        if (!getNavigator().isReady()) return false;
        if (force) markInitialized();
        return getNavigator().save(context, getConfigPath());
    }


    /**
     * Each line of ".ftp_opds" is parsed into a profile. Lines that fail to parse and hosts
     * already seen are skipped. The list is capped at 200, and any read failure returns an empty
     * list, never null.
     */
    public List loadFtpList(Context context) {
        List out = new ArrayList<>();
        try {
            List results = FileUtils.readLinesWithEncoding(context, getEasyviewPath(context,".ftp_opds"), TextEncoding.ttUTF8);
            if (results == null || results.isEmpty()) return out;

            for (Object n1 : results) {
                String encoded = (String) n1;
                ConnectionProfile api = DictionaryItem.fromLine(encoded);
                if (api == null) continue;

                // Duplicates are matched by host, and the first occurrence wins.
                if (indexOfItemByName(out, api.getHost()) >= 0) continue;
                out.add(api);
            }

            // Excess entries are dropped from the front, so the last 200 accepted entries remain.
            // For example, 230 entries lose the first 30.
            int maximum = 200;
            while (out.size() > maximum) {
                out.remove(0);
            }
        } catch (Exception ignore) {
        }
        return out;
    }

    /**
     * This returns true only when the saved source parses and resolves to a non-empty path. The
     * file cache is reset before the entry is flushed. Any exception returns false.
     */
    public boolean restoreSavedPath(Context context, String savedSource, boolean isParent) {
        try {
            FileRecord saveItem= FileRecord.parse(savedSource);
            if(saveItem == null) return false;

            String srcPath = AppUtils.trimTrailingSlash(saveItem.getFirstSegment());
            String finalPath = isParent ? AppUtils.getParentPath(srcPath) : srcPath;
            String trimmed = AppUtils.trimTrailingSlash(StorageHelper.trimPath(context, finalPath));
            if(trimmed == null || trimmed.isEmpty()) return false;

            MyApp.instance.resetFileCache();
            String fileName = StorageHelper.trimPath(context, trimmed);
            PageRepository.getCache().flushEntry(context, fileName);
        } catch (Exception ignore) {
            return false;
        }
        return true;
    }

    public HistoryRetention getHistoryRetention() {
        getOptions().scrollMode = HistoryRetention.parse(getNavigator().getString("App", "App.Cache.Time", getOptions().scrollMode.name()));
        return getOptions().scrollMode;
    }

    public boolean isHighlightOld() {
        getOptions().highlightOld = getNavigator().getBoolean("App", "File.HighLight.Old", getOptions().highlightOld);
        return getOptions().highlightOld;
    }

    public boolean isAutoScrollGesture() {
        return getNavigator().getBoolean("App", "Gesture.AutoScroll", true);
    }

    public Clock getImageQuality() {
        getImageSettings().colorScheme = Clock.fromName(getNavigator().getString("ImageView", "Image.Quality", getImageSettings().colorScheme.name()));

        return getImageSettings().colorScheme;
    }

    /**
     * The value of the old "Swipe.MenuTab" key never affects the result; it is only read so it can
     * be blanked.
     */
    public boolean isSwipeMenuTab() {
        boolean a = getNavigator().getBoolean("App", "Swipe.MenuTab", true);
        if(a == false) { // clear the old key once it has been turned off
            getNavigator().setString("App", "Swipe.MenuTab", "");
        }

        // The returned setting comes only from "MenuTab.Swipe".
        return getNavigator().getBoolean("App", "MenuTab.Swipe", true);
    }

    public boolean isSyncOptionDate() {
        SyncSettings.SyncState st = SyncSettings.state;
        st.autoPrompt = getNavigator().getBoolean("App","Sync.Option.Date", st.autoPrompt);
        return st.autoPrompt;
    }

    public String getFontName() {
        // When isBusy() is false, this returns "" without reading the store. The stored name goes
        // through decodeEz, matching encodeEz in setFontName.
        if(isBusy() == false) return "";
        getTextSettings().fontName = TextUtils2.decodeEz(getNavigator().getString("TextView", "Font.User", getTextSettings().fontName)).trim();
        return getTextSettings().fontName;
    }

    public int getTtsPitch() {
        getTextSettings().thumbnailHeight = getNavigator().getInt("TextView", "TTS.Pitch", getTextSettings().thumbnailHeight);
        return getTextSettings().thumbnailHeight;
    }

    public String getLightColorBack() {
        String value = getNavigator().getString("App", "App.Theme.TextView.Light.Color.Back", "").trim();
        return value;
    }


    /**
     * Both views must be found, or the result is null. The R.id.block_layer view is checked first,
     * and the first visible one is returned; null means neither is visible.
     */
    public ViewGroup findContainerView(Activity a){
        if(a == null) return null;
        try {
            ViewGroup progressBar = (ViewGroup)a.findViewById(R.id.block_layer);
            ViewGroup blockLayout = (ViewGroup) a.findViewById(R.id.progress_bar);
            if(progressBar == null) return null;
            if(blockLayout == null) return null;

            if(AppUtils.isVisible(progressBar)) return progressBar;
            if(AppUtils.isVisible(blockLayout)) return blockLayout;
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * The tap area is a 3x3 grid with x and y from 0 to 2. Each cell has a built-in default
     * action, and a value saved under the section and cell key replaces it. If nothing is saved,
     * the default name is passed to ActionCommand.fromName.
     */
    public ActionCommand resolveClickAction(PageType type, TouchGesture gesture, int x, int y) {

        String keyPrefix = keyFromPosition(gesture);


        ActionCommand fixedAction = ActionCommand.NONE;

        // Rows are checked first. The top row defaults to previous page and the bottom row to next
        // page. Columns only matter in the middle row: left gives view option and right gives
        // option. For text, the centre cell (1,1) keeps NONE.
        if (y == 0) {
            fixedAction = ActionCommand.PAGE_PREV;
        } else if (y == 2) {
            fixedAction = ActionCommand.PAGE_NEXT;
        } else if (y == 1) {

            if (x == 0) {
                fixedAction = ActionCommand.VIEW_OPTION;
            } else if (x == 2) {
                fixedAction = ActionCommand.OPTION;
            }
        }

        String section = "TextView";

        // Image pages read from the "ImageView" section, so a cell saved for text never applies to
        // images. The centre cell defaults to zoom only here.
        if (type == PageType.IMAGE) {
            section = "ImageView";
            if (x == 1 && y == 1) {
                fixedAction = ActionCommand.ZOOM;
            }
        }

        // Only a single tap keeps the built-in defaults. Every other gesture starts from NONE and
        // gets an action only from a saved entry.
        if(gesture == TouchGesture.SINGLE_TAP) {
        } else {
            fixedAction  = ActionCommand.NONE;
        }

        // The key is built from the gesture prefix and the cell. For example, x=0, y=2 gives
        // "<prefix>.0_2".
        String key = String.format(Locale.getDefault(), "%s.%d_%d", keyPrefix, x, y);

        String fixedName = fixedAction.name();

        String saved = getNavigator().getString(section, key, fixedName);

        return ActionCommand.fromName(saved);
    }

    /**
     * A readable but empty list falls back to ["txt"]. A failure returns an empty list instead.
     */
    public List getTextExtensions(Context context) {
        try {
            List items = FileUtils.readLinesTrimmed(context, getEasyviewPath(context,".file_ext_text"), TextEncoding.ttUTF8, true);
            if (items == null) items = new ArrayList<>();
            if (items.isEmpty()) items.add("txt");
            return items;
        } catch (Exception ignore) {
            return new ArrayList<>();
        }
    }

    public boolean openFileWithOptions(Context context, String name, boolean saveHistory, boolean openFolder, boolean useLocation) {
        if(context == null) return false;
        try {
            if(name == null || name.isEmpty()) return false;
            FileRecord record = FileRecord.parse(name);
            return openBook(context, record, saveHistory, openFolder, useLocation);
        } catch (Exception ignore) {
        }
        return false;
    }

    public void setBookmarkShow(boolean b){
        getNavigator().setBoolean("App", "App.Bookmark.Show", b);
    }

    public void setOpenFolder(boolean b){
        getNavigator().setBoolean("App", "File.Open.Folder", b);
    }

    public void setFileConvertCur(boolean b){
        getNavigator().setBoolean("ImageView", "FileConvert.Page.Cur", b);
    }

    public void setWebToonScroll(boolean b) {
        getNavigator().setBoolean("ImageView", "Page.WebToon.Scroll", b);
    }

    /**
     * SyncSettings.state is shared through a static field. An unchanged interval is not written.
     */
    public void setSyncAutoSave(TimerInterval type){
        SyncSettings.SyncState st = SyncSettings.state;
        if(st.networkMode == type) return;
        st.networkMode = type;
        getNavigator().setString("App", "Sync.AutoSave", st.networkMode.name());
    }

    public void setFontName(String name) {
        getTextSettings().fontName = name;
        getNavigator().setString("TextView", "Font.User", TextUtils2.encodeEz(getTextSettings().fontName));
    }

    public void setTtsScrollType(VerticalAlign type) {
        if(getTextSettings().toolbarMode == type) return;
        getTextSettings().toolbarMode = type;
        getNavigator().setString("TextView", "TTS.Scroll.Type", getTextSettings().toolbarMode.name());
    }

    public void setLightColorBack(String color) {
        getNavigator().setString("App", "App.Theme.TextView.Light.Color.Back", color.trim());
    }

    public void setBtKeep(boolean b) {
        getOptions().allowRotate = b;
        getNavigator().setBoolean("App", "BT.connection.keep", getOptions().allowRotate);
    }

    public void setGrayMode(PageType type, boolean b) {
        setViewEffect(type, "Gray", b);
        getStyleFor(type).gray = b;
    }

    public boolean exportBookItems(Context context) {
        try {
            return exportEntries(context, bookItems);
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Only paths accepted by StorageHelper.isRelativeAlias are processed. CacheSizer.skipPath is
     * set for the duration of the call, and the finally block resets it to "" on every exit,
     * including early returns. Exceptions are not caught here and propagate after that reset.
     */
    public void deleteCacheFiles(AppCompatActivity appCompatActivity, String setItem, String cacheDir) {
        try {
            if (StorageHelper.isRelativeAlias(appCompatActivity, setItem) == false) return;

            CacheSizer.skipPath = cacheDir;
            FileRecord saveItem = FileRecord.parse(setItem);
            if (saveItem == null) return;
            String fileName = StorageHelper.resolvePath(appCompatActivity, setItem);
            long size = getPageProgress(appCompatActivity, fileName, true);

            String sizeStr = AppUtils.formatFileSize(size) + " of cache files deleted.";
            DialogUtil.showText(ContextUtils.getAppContextViaActivity(appCompatActivity), LogFilter.SYSTEM, sizeStr);

        } finally {
            CacheSizer.skipPath = "";
        }
    }

    /**
     * 	App setting
     */
    public HomeListType getFavoriteOpenType() {
        return HomeListType.parse(getNavigator().getString("App", "App.Favorites.Cate.Open.Type", HomeListType.FAVOR_LIST.name()));
    }

    public ListLayoutType getListLayoutType() {
        return getListType("");
    }

    public boolean isBrightSwipe() {
        getOptions().debugMode = getNavigator().getBoolean("App", "Gesture.Bright.Swipe", getOptions().debugMode);
        return getOptions().debugMode;
    }

    public boolean isImageMoireOn() {
        return isImageMoire(PageType.IMAGE);
    }

    public boolean isTouchSoundMuted() {
        getOptions().useCustomFont = getNavigator().getBoolean("App", "Touch.Sound.Mute", getOptions().useCustomFont);
        return getOptions().useCustomFont;
    }

    public boolean isSyncReadPos() {
        SyncSettings.SyncState st = SyncSettings.state;
        st.paused = getNavigator().getBoolean("App","Sync.Option.ReadPos", st.paused);
        return st.paused;
    }

    public boolean isZoomHorz() {
        getTextSettings().doubleTapZoom = getNavigator().getBoolean("TextView", "Zoom.Horz", getTextSettings().doubleTapZoom);
        return getTextSettings().doubleTapZoom;
    }

    public VerticalAlign getTtsScrollType() {
        getTextSettings().toolbarMode = VerticalAlign.parse(getNavigator().getString("TextView", "TTS.Scroll.Type", getTextSettings().toolbarMode.name()));
        return getTextSettings().toolbarMode;
    }

    public String getLightColorText() {
        String value = getNavigator().getString("App", "App.Theme.TextView.Light.Color.Text", "").trim();
        return value;
    }

    public boolean isTitleMargin(){
        getOptions().ttsAutoPlay = getNavigator().getBoolean("App", "View.Title.Margin", getOptions().ttsAutoPlay);
        return getOptions().ttsAutoPlay;
    }

    public ActionCommand getTapActionFor(PageType type, TapZone zone) {
        if (zone == TapZone.NONE) {
            return ActionCommand.NONE;
        }
        String section = getViewName(type);
        String key = getViewKey(zone);

        String value = getNavigator().getString(section, key, ActionCommand.NONE.name());
        ActionCommand action = ActionCommand.fromName(value);
        return action;
    }

    /**
     * This returns -1 for a null or empty name, when no profile matches, or on any failure such as
     * a null list or a non-profile element. Matching is exact and case-sensitive.
     */
    public int indexOfProfileId(List list, String searchName) {
        try {

            if (searchName == null || searchName.isEmpty()) return -1;
            for (int i = 0; i < list.size(); i++) {
                ConnectionProfile e = (ConnectionProfile) list.get(i);
                if (e.getProfileId().equals(searchName)) return i;
            }
        } catch (Exception ignore) {
        }
        return -1;
    }

    public DictionaryData getRubyExcludeDict(Context context) {
        return loadEasyviewDefault(context, ".ruby_dic_exclude");
    }

    public boolean restoreFile(Context context, String easyviewBookName) {
        return getEntryStore().restoreLastFile(context, easyviewBookName);
    }

    public void setBookmarkSort(SortOrder type){
        getNavigator().setString("App", "App.Bookmark.Sort", type.name());
    }

    public void setNoSavePos(boolean b){
        getNavigator().setBoolean("App", "File.Pos.NoSave", b);
    }

}
