package app.viewer;

import build.AppMode;

import app.viewer.option.ActionCommand;
import app.viewer.option.AlphaLevel;
import app.viewer.option.BackgroundLayout;
import app.viewer.option.ReadingDirection;
import app.viewer.option.ScrollUnit;
import app.viewer.option.TapZone;
import app.viewer.option.TouchAction2;
import app.viewer.option.TouchGesture;

import app.files.FileRecord;
import app.files.SortOrder;

import app.cachesize.SizeCacheFlag;

import app.config.AppUtils;
import app.config.ConnectionProfile;
import app.config.StorageHelper;
import app.config.TouchEdges;

import app.reader.settings.AppEdition;
import app.reader.settings.BackgroundTheme;
import app.reader.settings.BookFile;
import app.reader.settings.CapitalMode;
import app.reader.settings.ConflictPolicy;
import app.reader.settings.DetailLevel;
import app.reader.settings.DownScrollStep;
import app.reader.settings.InputGesture;
import app.reader.settings.ListMode;
import app.reader.settings.LogFilter;
import app.reader.settings.NotchMode;
import app.reader.settings.PageType;
import app.reader.settings.ReadState;
import app.reader.settings.RefreshMode;
import app.reader.settings.ResetMode;
import app.reader.settings.ShortcutAction;
import app.reader.settings.TabCloseMode;
import app.reader.settings.VerticalAlign;

import effect.ColorAdjuster;
import effect.ContrastMapper;
import effect.HueMapper;

import layout.LayoutMode;

import ui.filelist.ListBinder;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;
import com.alvario.easyview.R;
import com.alvario.easyview.ezview.TEzViewText;
import java.util.List;

/**
 * TextView/ImageView 共用的设定读写。
 */
abstract class BaseViewer implements ViewerConfig {
    private boolean proBuild;
    private boolean dirty;
    private boolean flagT;
    private boolean scrolling;

    public final String title;
    private long bannerDate;
    protected long lastCheckTime;

    private boolean active2;
    private boolean closed;

    public final ContrastMapper contrastMapper;
    public final HueMapper annotationStore;
    public final ColorAdjuster colorFilter;

    private final List bookItems;
    private final BookmarkStore2 bookList;
    private final DisplayOptions historyStore;
    private boolean hideHeader;

    protected enum ViewVisibility {
        SHOW,
        HIDE;

        public boolean isHidden() {
            return this == HIDE;
        }
    }

    public void saveUserDate(final Context context, String title, final boolean proBuild) {
        try {
            if (context == null) {
                return;
            }
            final String prefName = "ezview.data.user.config";
            final SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            if (pref == null) {
                return;
            }
            final SharedPreferences.Editor editor = pref.edit();
            if (editor == null) {
                return;
            }

            // Both prefixes are applied, so title "A" yields key "user.User.A".
            title = "User." + title;
            String userKey = "user." + title;
            // Non-pro builds remove the key and its ".date" companion. Pro builds write only the
            // main key, as a 14-digit yyyyMMddHHmmss string.
            if (!proBuild) {
                editor.remove(userKey);
                editor.remove(userKey + ".date");
            } else {
                final String currentTime = AppUtils.formatDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
                editor.putString(userKey, currentTime);
            }
            // apply() writes asynchronously, and exceptions anywhere above are swallowed, so the
            // caller gets no failure signal.
            editor.apply();
        } catch (Exception ignore) {
        }
    }

    public RefreshMode getAppMode() {
        // Getters of this form use the cached option as the default, then write the parsed result
        // back into it. A missing key therefore keeps the cached value.
        final String raw = getNavigator().getString("App", "App.Mode", getOptions().quality.name());
        getOptions().quality = RefreshMode.parse(raw);
        return getOptions().quality;
    }

    public String getFontFolder() {
        return getEasyviewFile(".font_folder");
    }

    public DetailLevel getFileCountGridMode() {
        final String prefKey = "File.List.Folder.FileCount.Grid";
        final String raw = getNavigator().getString("App", prefKey, DetailLevel.SIMPLE.name());
        return DetailLevel.fromName(raw);
    }

    public int getAutoScrollRepeat2() {
        // Same pattern for ints: the stored value replaces the cached one, and a missing key keeps
        // it.
        getImageSettings().animationSpeed = getNavigator().getInt("ImageView", "AutoScroll.Repeat", getImageSettings().animationSpeed);
        return getImageSettings().animationSpeed;
    }

    public boolean hasImageFlag() {
        return isGammaEnabled(PageType.IMAGE);
    }

    public boolean isImageBackBw() {
        return getNavigator().getBoolean("TextView", "Color.Back.Image.BW", false);
    }

    public boolean isSkipBlankLine() {
        return getNavigator().getBoolean("TextView", "Page.Skip.BlankLine", false);
    }

    public BookFile getTitleListPreset() {
        final String raw = getNavigator().getString("App", "View.TitleList.preset", BookFile.DEFAULT.name());
        return BookFile.fromName(raw);
    }

    public String getTitleColor() {
        return getNavigator().getString("ImageView", "View.Title.Color", "@TEXT_COLOR");
    }

    public int getContrastLevel(final PageType type) {
        final String viewName = getViewName(type);
        final int v = getNavigator().getInt(viewName, "View.Effect.Color.Contrast.Level", 0);
        return contrastMapper.toLevel(v);
    }

    public boolean updateColorNormal(final PageType type) {
        getStyleFor(type).colorNormal = getTextArtEnabled(type, "Color", "Normal", getStyleFor(type).colorNormal);
        return getStyleFor(type).colorNormal;
    }

    public boolean isFlagged() {
        return (proBuild || hideHeader);
    }

    public String getFilePath(final Context context) {
        return getDefaultPath(context, false);
    }

    public void setNaviBarColor(final BackgroundTheme themeMode) {
        getOptions().colorMode = themeMode;
        getNavigator().putString("App", "App.NaviBar.Color", getOptions().colorMode.name());
    }

    public void setOpenCheckChanged(final boolean flag) {
        getOptions().showStatusBar = flag;
        getNavigator().putBoolean("App", "File.Open.Check.Changed", getOptions().showStatusBar);
    }

    public void setFullScreenNormal(final boolean flag) {
        getOptions().keepHistory = flag;
        getNavigator().putBoolean("App", "FullScreen.main.normal", getOptions().keepHistory);
    }

    public void setScrollHorz(final ReadingDirection type) {
        getImageSettings().viewDirection = type;
        getNavigator().putString("ImageView", "Page.Move.Scroll.Horz", getImageSettings().viewDirection.name());
    }

    public void setOptionButtonAlpha(final int alpha) {
        getOptions().timeoutSec = alpha;
        getNavigator().putInt("App", "Option.Button.Alpha", getOptions().timeoutSec);
    }

    public void setBackImageAlpha(final AlphaLevel value) {
        getTextSettings().backgroundAlpha = value;
        getNavigator().putString("TextView", "Color.Back.Image.Alpha", getTextSettings().backgroundAlpha.name());
    }

    public void setSkipBlankLine(final boolean flag) {
        getNavigator().putBoolean("TextView", "Page.Skip.BlankLine", flag);
    }

    public void setTouchReverse(final boolean flag) {
        getNavigator().putBoolean("TextView", "Touch.Reverse", flag);
    }

    public void setTitleColor2(final String colorName) {
        // null or empty is stored as "@TEXT_COLOR", the same default the getters use.
        final String value = (colorName == null || colorName.isEmpty()) ? "@TEXT_COLOR" : colorName;
        getNavigator().putString("TextView", "View.Title.Color", value);
    }

    public synchronized boolean saveReadPosition(final TEzViewText view, final FileRecord entry, int pos) {
        if (view == null) {
            return false;
        }
        try {
            // A negative pos means "use the current row's position".
            if (pos < 0) {
                pos = view.getRowPos(view.getRow());
            }

            // A null entry throws here and is reported as false through the catch.
            entry.setFileSize(view.getFileBufLen())
                    .setMinPage(pos)
                    .setCurrentPage(view.getLastPos())
                    .setModifiedAt(System.currentTimeMillis())
                    .setTextType(view.getEncodeType());

            // Shared state is copied from entry after it is updated, so both hold the same minPage
            // and fileSize.
            PageRepository.getState().minPage = entry.getMinPage();
            PageRepository.getState().fileSize = entry.getFileSize();
            view.setFileName(entry.toString());
            return true;
        } catch (final Exception e) {
            return false;
        }

    }

    public void acquireWakeLock(final android.os.PowerManager.WakeLock wakeLock, final long timeoutMs) {
        // When markV0Enabled() is false, the wake lock is released rather than left held.
        if (markV0Enabled()) {
            AppUtils.acquireWakeLock(wakeLock, timeoutMs);
        } else {
            releaseWakeLock(wakeLock);
        }
    }

    public String getFontPath(final Context context, final String fontName) {
        return AppUtils.joinPath(StorageHelper.getAppFilesDir(context), AppUtils.getFileName(fontName));
    }

    public void setKeyFlag(final VerticalAlign align, final String average, final boolean flag) {
        final String key = titleItemKey(align, average);
        getNavigator().putBoolean("App", key, flag);
    }

    public LogFilter getMsgLevel() {
        final String raw = getNavigator().getString("App", "App.Msg.Level", LogFilter.ALL.name());
        return LogFilter.parse(raw);
    }

    public String getFontListPath() {
        return getEasyviewFile(".font_list");
    }

    public DetailLevel getFileCountListMode() {
        final String prefKey = "File.List.Folder.FileCount.List";
        final String raw = getNavigator().getString("App", prefKey, DetailLevel.DETAIL.name());
        return DetailLevel.fromName(raw);
    }

    public int getAutoScrollTime2() {
        getImageSettings().idleTimeoutMs = getNavigator().getInt("ImageView", "AutoScroll.Time", getImageSettings().idleTimeoutMs);
        return getImageSettings().idleTimeoutMs;
    }

    public boolean hasImageGlobal() {
        return isGrayEnabled(PageType.IMAGE);
    }


    public ListMode getQuickPath() {
        final String prefKey = "Option.QuickPath";
        final String raw = getNavigator().getString("App", prefKey, getOptions().navMode.name());
        getOptions().navMode = ListMode.fromName(raw);
        return getOptions().navMode;
    }

    public String getBackImagePath() {
        // The stored value is ignored while isBusy() is false.
        if (!isBusy()) {
            return "";
        }
        return getNavigator().getString("TextView", "Color.Back.Image", "");
    }

    public boolean isTextEnabled() {
        return isImageMoire(PageType.TEXT);
    }

    public boolean isTouchReverse2() {
        return getNavigator().getBoolean("TextView", "Touch.Reverse", false);
    }

    public String getTitleColorText() {
        return getNavigator().getString("TextView", "View.Title.Color", "@TEXT_COLOR");
    }

    public float getContrastFloat(final PageType type) {
        return contrastMapper.toFloat(getContrastLevel(type));
    }

    public boolean updateGrayUltra(final PageType type) {
        getStyleFor(type).grayUltra = getTextArtEnabled(type, "Gray", "Ultra", getStyleFor(type).grayUltra);
        return getStyleFor(type).grayUltra;
    }

    public boolean isReadLocked() {
        return (proBuild || closed);
    }

    public String getDefaultPath(final Context context, final boolean allowParentTraverse) {
        return getEntryStore().syncCurrent(context, allowParentTraverse);
    }

    public void setPassProtect(final boolean flag) {
        getNavigator().putBoolean("App", "App.Pass.Protect", flag);
    }

    public void setKeyBackFile(final TabCloseMode type) {
        getOptions().exitAction = type;
        getNavigator().putString("App", "Key.Back.File", getOptions().exitAction.name());
    }

    public void setGestureAutoScroll(final boolean flag) {
        getNavigator().putBoolean("App", "Gesture.AutoScroll", flag);
    }

    public void setPageMoveScroll(final boolean flag) {
        getImageSettings().showSplit = flag;
        getNavigator().putBoolean("ImageView", "Page.Move.Scroll", getImageSettings().showSplit);
    }

    public void setRunType(final InputGesture type) {
        getOptions().inputMode = type;
        getNavigator().putString("App", "Option.View.RunType", getOptions().inputMode.name());
    }

    public void setBackImageBw(final boolean flag) {
        getNavigator().putBoolean("TextView", "Color.Back.Image.BW", flag);
    }

    public void setTextVisible(final boolean flag) {
        setMoireQuality(PageType.TEXT, flag);
    }

    public void setTrimLeft(final boolean flag) {
        getNavigator().putBoolean("TextView", "Trim.Left", flag);
    }

    public void applyMarginsToViews(final Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            final ViewGroup topView = findTopView(activity);
            final ViewGroup naviView = findNaviBar(activity);
            if (topView != null && naviView != null) {
                // When margins are disabled, padding is set to 0 so a previous margin is cleared.
                // Nothing changes unless both views exist.
                final int margin = isMarginEnabled() ? AppUtils.getDimensionPixel(activity, R.dimen.rd_margin_x) : 0;
                AppUtils.applyPadding(topView.findViewById(R.id.id_view_margin), margin, 0, margin, 0);
                AppUtils.applyPadding(naviView.findViewById(R.id.id_view_margin), margin, 0, margin, 0);
            }
        } catch (final Exception ignore) {
        }
    }

    public void applyTextScale(final TextView title, final TextView file) {
        try {
            // Narrow title font shrinks both title and file name to 90%.
            final float targetSize = isTitleFontNarrow() ? 0.90f : 1.0f;
            AppUtils.setTextScale(title, targetSize);
            AppUtils.setTextScale(file, targetSize);
        } catch (final Exception ignore) {
        }
    }

    public String getInternalPath(final String fileName) {
        return AppUtils.joinPath(StorageHelper.getInternalRootOrDefault(), AppUtils.getFileName(fileName));
    }

    public BackgroundTheme getNaviBarColor() {
        final String raw = getNavigator().getString("App", "App.NaviBar.Color", getOptions().colorMode.name());
        getOptions().colorMode = BackgroundTheme.parse(raw);
        return getOptions().colorMode;
    }

    public String getHistoryPath() {
        return getEasyviewFile(".his");
    }

    public ConflictPolicy getOverwriteMode() {
        final String key = "File.Overwrite";
        final String raw = getNavigator().getString("App", key, getOptions().saveMode.name());
        getOptions().saveMode = ConflictPolicy.fromName(raw);
        return getOptions().saveMode;
    }

    public ScrollUnit getAutoScrollType2() {
        final String prefKey = "AutoScroll.Type";
        final String raw = getNavigator().getString("ImageView", prefKey, getImageSettings().scrollUnit.name());
        getImageSettings().scrollUnit = ScrollUnit.fromName(raw);
        return getImageSettings().scrollUnit;
    }

    public boolean hasImageHc() {
        return isInverted(PageType.IMAGE);
    }

    public ResetMode getFinishAction() {
        final String key = "File.Finish";
        final String raw = getNavigator().getString("App", key, getOptions().duplicateAction.name());
        getOptions().duplicateAction = ResetMode.fromName(raw);
        return getOptions().duplicateAction;
    }

    /**
     * 取得背景图的备份路径：备份为空则回传目前路径。
     */
    public String getBackImageBackup() {
        if (!isBusy()) {
            return "";
        }
        final String current = getNavigator().getString("TextView", "Color.Back.Image.bkup", "");
        // An empty backup falls back to the current path. When isBusy() is false both paths return
        // "".
        return current.isEmpty() ? getBackImagePath() : current;
    }

    public boolean canShowTitle() {
        return true;
    }

    public boolean isTrimLeft() {
        return getNavigator().getBoolean("TextView", "Trim.Left", true);
    }

    public ViewGroup findNaviBar(final Activity activity) {
        if (activity == null) {
            return null;
        }
        try {
            return activity.findViewById(R.id.id_navi_bar_view);
        } catch (final Exception ignore) {
            return null;
        }
    }

    public boolean updateHueFlag(final PageType type) {
        if (!isBusy()) {
            return false;
        }
        // The cached hue flag is updated only when isBusy() is true; otherwise false is returned
        // and the cache is left unchanged.
        return getStyleFor(type).hue = getNavigator().getBoolean(getViewName(type), "View.Effect.Color.Hue", false);
    }


    public boolean updateColorUltra(final PageType type) {
        getStyleFor(type).colorUltra = getTextArtEnabled(type, "Color", "Ultra", getStyleFor(type).colorUltra);
        return getStyleFor(type).colorUltra;
    }

    public boolean isFlaggedV() {
        return (proBuild || active2);
    }

    public int getTempTtsPath(final Context context, final String fileName, final long lastModified) {
        final String prefName = "ezview.temp.tts";
        return loadTtsPosition(context, prefName, fileName, lastModified);
    }

    public void setPassFingerPrint(final boolean flag) {
        getNavigator().putBoolean("App", "App.Pass.FingerPrint", flag);
    }

    public void setDeleteConfirm(final boolean flag) {
        getNavigator().putBoolean("App", "File.Delete.Confirm", flag);
    }

    public void setBrightSwipe(final boolean flag) {
        getOptions().debugMode = flag;
        getNavigator().putBoolean("App", "Gesture.Bright.Swipe", getOptions().debugMode);
    }

    public void setTtsControlButton(final boolean flag) {
        getImageSettings().hapticFeedback = flag;
        getNavigator().putBoolean("ImageView", "TTS.control.button", getImageSettings().hapticFeedback);
    }

    public void setPageMoveLink(final boolean flag) {
        getNavigator().putBoolean("App", "Page.Move.Link", flag);
    }

    /**
     * 设定/清除背景图路径。
     * - 空字串：清除 Color.Back.Image，但保留 backup
     * - 非空：同时写入 backup 与 image，并把资源 id 归零（使用档案）
     */
    public void setBackImagePath(final String fileName) {
        // null is treated the same as an empty string.
        final String newName = (fileName == null) ? "" : fileName;

        // 备份：每次写入非空路径都更新 backup（空字串不清 backup）
        if (!newName.isEmpty()) {
            getNavigator().putString("TextView", "Color.Back.Image.bkup", newName);
        }

        getNavigator().putString("TextView", "Color.Back.Image", newName);
        // Only a non-empty path zeroes the resource id. Clearing the path leaves the resource id
        // as it was.
        if (!newName.isEmpty()) {
            setBackImageRes(0);
        }
    }

    public void noOp(final boolean flag) {
    }

    public void setTrimRight(final boolean flag) {
        getNavigator().putBoolean("TextView", "Trim.Right", flag);
    }

    public void setTouchAreaShow(final boolean flag) {
        getNavigator().putBoolean("App", "Touch.Area.Show", flag);
    }

    public void setMouseBackButton(final TouchAction2 type) {
        getOptions().swipeDownAction = type;
        getNavigator().putString("App", "Mouse.Button.Back", getOptions().swipeDownAction.name());
    }

    public String getEasyviewPath(final Context context, final String ext) {
        return AppUtils.joinPath(StorageHelper.getAppFilesDir(context), "easyview" + ext);
    }

    public void loadBookmarks(final Context context, final List out, final SortOrder order) {
        bookList.sortEntries(context, out, order);
    }

    public boolean isPassProtect() {
        return getNavigator().getBoolean("App", "App.Pass.Protect", false);
    }

    public String getKeyCodePath(final PageType type) {
        // PageType.TEXT gives file name "easyview.key_code.text".
        final String ext = ".key_code." + type.name().toLowerCase();
        return getEasyviewFile(ext);
    }

    public CapitalMode getFileNameType() {
        final String key = "File.Name.Type";
        final String raw = getNavigator().getString("App", key, getOptions().shortcutType.name());
        getOptions().shortcutType = CapitalMode.fromName(raw);
        // Each read also updates the static ListBinder.decodeNames, so reading this setting has a
        // global effect.
        ListBinder.decodeNames = isCapitalMode();
        return getOptions().shortcutType;
    }

    public boolean getAutoScrollButton() {
        final String prefKey = "AutoScroll.control.button";
        // With no stored value, the default is on only if the notice was seen and the cached flag
        // was already on.
        final boolean defValue = (hasSeenNotice() && getImageSettings().keepAwake);
        getImageSettings().keepAwake = getNavigator().getBoolean("ImageView", prefKey, defValue);
        return getImageSettings().keepAwake;
    }

    public boolean hasImageIc() {
        return isSepiaEnabled(PageType.IMAGE);
    }

    public ReadState getReadState(final Context context, final FileRecord entry, final FileRecord latest, boolean readable) {
        if (entry == null) {
            return ReadState.NONE;
        }
        try {
            if (readable) {
                // 最新のものか調べる
                return (latest != null) ? getReadStatus(context, latest) : ReadState.NONE;
            }
            // 読み込み済みのファイルか詳しく調べる
            return resolveReadState(context, entry, latest, false);
        } catch (final Exception ignore) {
            return ReadState.NONE;
        }
    }

    public BackgroundLayout getBackImageMode() {
        final String raw = getNavigator().getString("TextView", "Color.Back.Image.Mode", getTextSettings().alignment.name());
        getTextSettings().alignment = BackgroundLayout.parse(raw);
        return getTextSettings().alignment;
    }

    public boolean isSupported() {
        return true;
    }

    public boolean isTrimRight() {
        return getNavigator().getBoolean("TextView", "Trim.Right", true);
    }

    public ViewGroup findTopView(final Activity activity) {
        if (activity == null) {
            return null;
        }
        try {
            return activity.findViewById(R.id.id_top_view);
        } catch (final Exception ignore) {
            return null;
        }
    }

    public int getHueLevel(final PageType type) {
        final String viewName = getViewName(type);
        final int v = getNavigator().getInt(viewName, "View.Effect.Color.Hue.Level", 0);
        return annotationStore.toLevel(v);
    }


    public boolean updateToon(final PageType type) {
        getStyleFor(type).toon = getEffectEnabled(PageType.TEXT, "Toon", getStyleFor(type).toon, false);
        return getStyleFor(type).toon;
    }

    public boolean checkBannerDate(final Context context) {
        // 读取使用者的广告结束日期；未到期则记住日期并回传 true
        try {
            bannerDate = 0L;
            if (refreshIfNeeded() == true) {
                return false;
            }

            if (context == null) {
                return false;
            }

            final String prefName = "ezview.banner.user.date";
            final SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            if (pref == null) {
                return false;
            }

            final long dueDate = pref.getLong("banner.date", 0L);
            // A stored 0 means no banner date. The date must be strictly later than the current
            // time in epoch ms to count.
            if (dueDate > 0 && System.currentTimeMillis() < dueDate) {
                bannerDate = dueDate;
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public int getTempTtsOldPos(final Context context, final String fileName, final long lastModified) {
        final String prefName = "ezview.temp.tts.old_pos";
        return loadTtsPosition(context, prefName, fileName, lastModified);
    }

    public void setPassCheckAlways(final boolean flag) {
        getNavigator().putBoolean("App", "App.Pass.Check.Always", flag);
    }

    public void setDeleteHide(final boolean flag) {
        getNavigator().putBoolean("App", "File.Delete.Hide", flag);
    }

    public void setGestureList(final boolean flag) {
        getOptions().vibrateOnTurn = flag;
        getNavigator().putBoolean("App", "Gesture.List", getOptions().vibrateOnTurn);
    }

    public void setTextTouchReverse(final boolean flag) {
        getNavigator().putBoolean("ImageView", "Touch.Reverse", flag);
    }

    public void setNetworkDownLimit(final DownScrollStep type) {
        getNavigator().putString("App", "Network.Down.Limit", type.name());
    }

    public void setBackImageMode(final BackgroundLayout type) {
        getTextSettings().alignment = type;
        getNavigator().putString("TextView", "Color.Back.Image.Mode", getTextSettings().alignment.name());
    }

    public void noOpSl(final boolean flag) {
    }

    public void setVerticalView(final LayoutMode type) {
        getTextSettings().themeMode = type;
        getNavigator().putString("TextView", "View.Vertical", getTextSettings().themeMode.name());
    }

    public void setTouchSizeCenter(final int size) {
        final int min = 10;
        final int max = 80;

        // Clamped to 10..80 before storing: 5 becomes 10, 95 becomes 80, 40 is stored as is.
        int size2 = size;
        if (size2 < min) {
            size2 = min;
        }
        if (size2 > max) {
            size2 = max;
        }

        final String key = "Touch.Size.Horz.Center";
        getNavigator().putInt("App", key, size2);
    }

    public void setMouseForwardButton(final TouchAction2 type) {
        getOptions().swipeUpAction = type;
        getNavigator().putString("App", "Mouse.Button.Forward", getOptions().swipeUpAction.name());
    }

    /**
     * 取得内部根目录下 easyview{ext} 的路径
     */
    public String getEasyviewFile(final String ext) {
        // ext is appended directly, so ".his" gives "easyview.his" under the internal root.
        return AppUtils.joinPath(StorageHelper.getInternalRootOrDefault(), "easyview" + ext);
    }

    public boolean addBookmark(final Context context, final ConnectionProfile p, final boolean canSet) {
        if (p == null) {
            return false;
        }
        try {
            // Any stored volume that parses and reports isDifferentFrom(p) rejects the whole add
            // before the list is touched.
            for (int i = 0; i < StorageHelper.getInternalVolumes().size(); i++) {
                final ConnectionProfile p2 = ConnectionProfile.parse(StorageHelper.getInternalVolumes().get(i));
                if (p2 != null && p2.isDifferentFrom(p)) {
                    return false;
                }
            }

            int index = -1;
            // The scan runs backwards so remove(i) cannot shift entries not yet visited. Null
            // entries are pruned only up to the first id match.
            for (int i = bookItems.size() - 1; i >= 0; i--) {
                ConnectionProfile p2 = (ConnectionProfile) bookItems.get(i);
                if (p2 == null) {
                    bookItems.remove(i);
                    continue;
                }
                if (p2.getProfileId().equals(p.getProfileId())) {
                    index = i;
                    break;
                }
            }

            // A matching id is replaced in place, keeping its position; otherwise p is appended at
            // the end.
            if (index >= 0) {
                bookItems.set(index, p);
            } else {
                bookItems.add(p);
            }
            // The volume map is updated whatever canSet is. canSet only decides whether
            // saveBookmarks persists the change now.
            StorageHelper.getInternalVolumes().put(p.getProfileId(), p.toString());

            if (canSet) {
                saveBookmarks(context);
            }
            return true;
        } catch (final Exception ignore) {
        }
        return false;
    }

    public boolean isPassFingerPrint() {
        return getNavigator().getBoolean("App", "App.Pass.FingerPrint", false);
    }

    public boolean isOpenFolder() {
        return getNavigator().getBoolean("App", "File.Open.Folder", true);
    }

    public ShortcutAction getButtonNext() {
        final String raw = getNavigator().getString("ImageView", "BT.button.next", ShortcutAction.PAGE_NEXT.name());
        return ShortcutAction.parse(raw);
    }

    public boolean hasImageJc() {
        return isSharpEnabled(PageType.IMAGE);
    }

    public ReadState getReadStatus(final Context context, final FileRecord entry) {
        if (entry == null) {
            return ReadState.NONE;
        }

        // 有前一次阅读的档案
        final String lastName = getEntryStore().store.isEmpty() ? "" : StorageHelper.trimPath(context, getEntryStore().store.getLastFile()).toLowerCase();

        // 上一次阅读的档案
        final String current = StorageHelper.trimPath(context, entry.getFirstSegment()).toLowerCase();
        // Priority is last-read file, then starred, then read within 7 days, then READ_OLD; the
        // first match wins.
        if (current.equalsIgnoreCase(lastName)) {
            return ReadState.READ_LAST;
        }

        if (entry.isStarred()) {
            return ReadState.READ_DONE;
        }

        // 一个星期内阅读过的档案
        final long dayCheck = 1000 * 60 * 60 * 24 * 7;  // 7 days
        // A modifiedAt later than now gives a negative difference, so it also counts as READ.
        if (System.currentTimeMillis() - entry.getModifiedAt() < dayCheck) {
            return ReadState.READ;
        }

        // 较早阅读的档案
        return ReadState.READ_OLD;
    }

    public int getBackImageRes() {
        return getNavigator().getInt("TextView", "Color.Back.Image.Res", 0);
    }

    public boolean isRubyGenerate() {
        if (!isBusy()) {
            return false;
        }

        return getNavigator().getBoolean("TextView", "Change.Ruby.Generate", false);
    }

    public LayoutMode getVerticalMode() {
        final String raw = getNavigator().getString("TextView", "View.Vertical", getTextSettings().themeMode.name());
        getTextSettings().themeMode = LayoutMode.fromName(raw);
        return getTextSettings().themeMode;
    }

    public ActionCommand getTouchTarget(PageType pageType, TouchGesture group, int rows, int columns, MotionEvent event) {
        // 將事件座標換算成區塊的 col / row
        final int col = TouchEdges.horizontalZoneAt(event, rows);
        final int row = TouchEdges.verticalZoneAt(event, columns);
        return getTouchAction(pageType, group, col, row);
    }

    public float getHueLevelFloat(final PageType type) {
        return annotationStore.toFloat(getHueLevel(type));
    }

    public boolean hasAnyCorner(final PageType type) {
        // 四角任一有動作就回 true
        if (getZoneAction(type, TapZone.TOP_LEFT) != ActionCommand.NONE) return true;
        if (getZoneAction(type, TapZone.TOP_RIGHT) != ActionCommand.NONE) return true;
        if (getZoneAction(type, TapZone.BOTTOM_LEFT) != ActionCommand.NONE) return true;
        if (getZoneAction(type, TapZone.BOTTOM_RIGHT) != ActionCommand.NONE) return true;
        return false;
    }

    public boolean isNotchFullScreen(final Activity activity, final boolean forceFullscreen) {
        // The cutout mode and fullscreen flag are read before the result is decided, so the
        // fullscreen adjustment runs in every mode.
        final NotchMode notchMode = getDisplayCutout(activity);

        boolean fullscreen = AppUtils.adjustFullscreenFlag(activity, forceFullscreen);

        // Android 9 (API 28) 以前不视为全萤幕
        if (fullscreen && Build.VERSION.SDK_INT < 28) fullscreen = false;

        // 只有缺口全萤幕模式才回传 fullscreen
        return (notchMode != NotchMode.FULL && notchMode != NotchMode.FULL_HIDE)
                && (notchMode == NotchMode.FULL_NOTCH
                || notchMode == NotchMode.FULL_NOTCH_HIDE) && fullscreen;
    }

    /**
     * Order matters: once any step reports true, every later step receives stale=true, even if its
     * own check would have passed.
     */
    public void refreshFlags(final Context context) {
        try {
            boolean stale = refreshIfStale(context, false);
            if (flushIfPending(context, stale)) {
                stale = true;
            }
            if (ensureSyncReady(context, stale)) {
                stale = true;
            }
            if (ensureMenuCached(context, stale)) {
                stale = true;
            }
            ensureLoaded(context, stale);
        } catch (Exception ignore) {

        }
    }

    public void init(final Context context) {
        if (context == null) {
            return;
        }
        // Calls within 2000 ms of the last run return at once. For example, a run at t=1000 ms
        // means a call at 2500 is skipped and one at 3100 runs. lastCheckTime starts at 0, so the
        // first call always runs.
        if (lastCheckTime > 0L && System.currentTimeMillis() - lastCheckTime < 2000) {
            return;
        }
        try {
            // The time is stamped before any resource read, so a run that throws still blocks
            // repeat calls for 2000 ms.
            lastCheckTime = System.currentTimeMillis();
            // Pro is set when the resource flag is on or the package name ends with ".pro".
            proBuild = context.getResources().getBoolean(R.bool.isPro);
            if (!proBuild) {
                final String packageName = context.getPackageName();
                proBuild = packageName.endsWith(".pro");
            } // true = Pro

            dirty = context.getResources().getBoolean(R.bool.isLicense);
            flagT = context.getResources().getBoolean(R.bool.isNoAd);
            boolean debugMode = context.getResources().getBoolean(R.bool.isDebug);

            // Pro 版都放行
            if (proBuild) {
                dirty = true;
                flagT = true;
                debugMode = false;
            }
            setHeaderVisibility((debugMode == true) ? ViewVisibility.SHOW : ViewVisibility.HIDE);
        } catch (final Exception ignore) {
        }

       {
        try {
            // The test editions set proBuild only here. By then dirty and flagT were already
            // decided from the resources, but isFlagged, isReadLocked and isFlaggedV see the new
            // value.
            final AppEdition edition = AppEdition.fromCode(AppUtils.getStringRes(context, R.string.cls_edition));
            switch (edition) {
                case APP_PRO:
                    showHud();
                    break;
                case APP_TEST_GKO:
                    SizeCacheFlag.markDirty();
                    showHud();
                    proBuild = true;
                    break;
                case APP_TEST_GKO_N:
                    showHud();
                    proBuild = true;
                    break;
                case APP_NO_ADS:
                    hideHud();
                    break;
                default:
                    initHud();
                    // For the default edition, initHud runs first and APK builds then hide the HUD
                    // again.
                    if (getBuildType(context) == AppMode.APK) {
                        hideHud();
                    }
                    break;
            }

            // scrolling is true only when isBusy() is false and the build is not APK.
            scrolling = false;
            if (!isBusy()) {
                scrolling = true;
                if (getBuildType(context) == AppMode.APK) {
                    scrolling = false;
                }
            }
            // Disabled ads hide the header even when the debug flag asked to show it.
            if (!BannerAdManager.isAdsEnabled()) {
                setHeaderVisibility(ViewVisibility.HIDE);
            }

            // Called last for its side effect on bannerDate; the result is not used.
            checkBannerDate(context);
        } catch (final Exception e) {
        }
      }
    }
}
