package app.viewer;

import app.config.ActivityTracker;
import app.config.AppUtils;
import app.config.ConnectionProfile;
import app.config.Protocol;
import app.config.StorageHelper;
import app.files.FileRecord;
import app.files.TitleMode;
import app.image.Clock;
import app.reader.settings.AuthMode;
import app.reader.settings.CornerPosition;
import app.reader.settings.InfoDisplayMode;
import app.reader.settings.InputGesture;
import app.reader.settings.PageTurnEffect;
import app.reader.settings.PageType;
import app.reader.settings.ShortcutAction;
import app.reader.settings.SleepTimer;
import app.reader.settings.SortOrder;
import app.reader.settings.SourceKind;
import app.reader.settings.StartupView;
import app.reader.settings.TestBuildType;
import app.reader.settings.TextSize;
import app.reader.settings.UploadMode;
import app.text.FileStore;
import app.text2.TextDecoder;
import app.viewer.option.ArrangeMode;
import app.viewer.option.PageDirection;
import app.viewer.option.PageTurnMethod;
import app.viewer.option.ScrollUnit;
import app.viewer.option.SearchMode;
import build.AppMode;
import download.ThreadUtil;
import graphics.ColorFilter;
import graphics.ValueMapper;
import listing.ListResult;
import textutil.TextUtils2;
import app.theme.CacheSize;
import com.alvario.easyview.ezview.PageAnimation;
import com.alvario.easyview.ezview.R;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.WindowManager;
import java.util.List;

/**
 * Base for the viewers' settings. Getters reload each value from the navigator, using the current
 * in-memory field as the fallback, and cache the result back in that field. Setters update the
 * field and then persist it. Because of this, a getter's result follows stored changes rather than
 * only the last setter call.
 */
abstract class BaseViewer implements ViewerDefaults {

    /**
     * HIDE sets the header, active2, autoSave and closed flags all to true. SHOW sets them all to
     * false.
     */
    protected enum ShowMode {
        SHOW, HIDE;

        public boolean isHidden() {
            return this == HIDE;
        }
    }
    private long expiry;

    // Boolean settings
    private boolean hideHeader;
    private boolean active2;
    private boolean autoSave;
    private boolean closed;
    private boolean flagT;

    private long lastAccess;
    private long bannerDate;

    private boolean autoScrollFlag;

    public final ColorFilter colorFilter;
    public final ValueMapper brightnessMapper;

    protected final CacheManager host;
    public final String filePath;
    protected boolean initialized;
    protected boolean active;

    private final LayoutOptions imageSettings;
    protected long lastModified;

    private final PageAnimation colorSettings;

    public long timestamp;
    private String currentPath;

    /**
     * Sets hue effect.
     *
     * @param type   the type
     * @param enable the enable
     */
    public void setHueEffect(PageType type, boolean enable) {
        getStyleFor(type).hue = enable;
        getNavigator().putBoolean(getViewName(type), "View.Effect.Color.Hue", enable);
    }

    /**
     * Sets ultra color.
     *
     * @param type   the type
     * @param enable the enable
     */
    public void setUltraColor(PageType type, boolean enable) {
        setTextArtEffect(type, "Color", "Ultra", enable);
        getStyleFor(type).ultra = enable;
    }

    public boolean isAvailable(Context ctx) {
        return reloadCachedList(ctx, false);
    }


    protected void applyShowMode(ShowMode mode) {
        // All four flags take the same value from the mode.
        this.hideHeader = mode.isHidden();
        this.active2 = mode.isHidden();
        this.autoSave = mode.isHidden();
        this.closed = mode.isHidden();
    }

    public int layoutMode() {
        return 0;
    }

    public ConnectionProfile resolveEntry(Context ctx, String fileId) {
        try {
            String mapped = StorageHelper.trimPath(ctx, fileId);
            // Only relative paths are looked up. A path starting with "/" falls through to null.
            if (!mapped.startsWith("/")) {
                int idx = mapped.indexOf("/");
                // idx is -1 when there is no slash, and then the whole string is the tag. It
                // cannot be 0 here, because a leading "/" was excluded above.
                if (idx <= 0) {
                    return findEntry(mapped);
                } else {
                    // The tag is the first path segment. For example, "nas/books/a.zip" gives
                    // "nas".
                    return findEntry(TextUtils2.substringSafe(mapped, 0, idx));
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

     /**
     * Is split two page skip boolean.
     *
     * @return the boolean
     */
    public boolean isSplitTwoPageSkip() {
        // The stored value wins. The in-memory field is only the fallback, and it is overwritten
        // with whatever is read.
        getImageSettings().wrapText = getNavigator().getBoolean("ImageView", "Split.TwoPage.Skip", getImageSettings().wrapText);
        return getImageSettings().wrapText;
    }

    /**
     * Read theme name string.
     *
     * @param ctx the ctx
     * @return the string
     */
    public String readThemeName(Context ctx) {
        String theme = "system";
        try {
            theme = CacheSize.fromName(getNavigator().getString("App", "App.Theme", "system"))
                    .getName().toLowerCase();
        } catch (Exception ignored) {
        }
        return theme;
    }

    /**
     * Gets auto scroll type.
     *
     * @return the auto scroll type
     */
    public ScrollUnit getAutoScrollType() {
        getTextSettings().unitType = ScrollUnit.fromName(getNavigator().getString("TextView", "AutoScroll.Type", getTextSettings().unitType.name()));
        return getTextSettings().unitType;
    }

    /**
     * Is margin width same boolean.
     *
     * @return the boolean
     */
    public boolean isMarginWidthSame() {
        getTextSettings().keepScreenOn = getNavigator().getBoolean("TextView", "Margin.Width.Same", getTextSettings().keepScreenOn);
        return getTextSettings().keepScreenOn;
    }

    /**
     * Is galmuri arrange boolean.
     *
     * @return the boolean
     */
    public boolean isGalmuriArrange() {
        boolean b = false;
        // Returns false unless the viewer is busy, whatever is stored.
        if (this.isBusy()) {
            b = getNavigator().getBoolean("App", "Change.Arrange.Galmuri", false);
        }
        return b;
    }

    /**
     * Favorites icon size.
     *
     * @return the icon size
     */
    public TextSize favoritesFolder() {
        return getIconSize(".Favorites");
    }

    /**
     * Is resume button disable boolean.
     *
     * @return the boolean
     */
    public boolean isResumeButtonDisabled() {
        getOptions().resumeButtonDisabled = getNavigator().getBoolean("App", "BT.button.resume.disable", getOptions().resumeButtonDisabled);
        return getOptions().resumeButtonDisabled;
    }

    /**
     * Is gray boolean.
     *
     * @param type the type
     * @return the boolean
     */
    public boolean isGrayEnabled(PageType type) {
        getStyleFor(type).gray = getViewEffect(type, "Gray", getStyleFor(type).gray, false);
        return getStyleFor(type).gray;
    }

    /**
     * Is the stored version date at least 20240501.
     *
     * @return the boolean
     */
    public boolean hasSeenNotice() {
        return isAtLeastVersion("20240501");
    }

    /**
     * Loads an entry list.
     *
     * @param ctx  the ctx
     * @param vfs  the vfs
     * @param path the path
     * @return the entry list
     */
    public ListResult loadEntry(Context ctx, SourceKind vfs, String path) {
        return loadTitleList2(ctx, vfs, loadNew(ctx, path));
    }

    /**
     * Post data message.
     *
     * @param what  the what
     * @param extra the extra
     * @param delay the delay
     * @param datas the datas
     * @return the boolean
     */
    public boolean sendDataMessage(int what, Bundle extra, long delay, String... datas) {
        // Returns false without sending when there is no image handler.
        if (getImageHandler() == null) {
            return false;
        }
        // OutOfMemoryError is caught alongside exceptions, so a failed send only returns false.
        try {
            return AppUtils.sendFileMessageDelayed(getImageHandler(), what, delay, datas);
        } catch (OutOfMemoryError | Exception e) {
            return false;
        }
    }


    /**
     * Sets backup host.
     *
     * @param ip the ip
     */
    public void setBackupHost(String ip) {
        getNavigator().putString("App", "Config.Backup.Host", ip);
    }

    /**
     * Sets show hidden files.
     *
     * @param show the show
     */
    public void setShowHiddenFiles(boolean show) {
        getNavigator().putBoolean("App", "View.File.Show.Hidden", show);
    }

    /**
     * Sets page move mode.
     *
     * @param mode the mode
     */
    public void setPageMoveMode(PageTurnMethod mode) {
        getImageSettings().splitOrientation = mode;
        getNavigator().putString("ImageView", "Page.Move", getImageSettings().splitOrientation.name());
    }

    /**
     * Set menu tab enabled.
     *
     * @param en the en
     */
    public void setMenuTabEnabled(boolean en) {
        getNavigator().putBoolean("App", "MenuTab.OnOff", en);
    }

    /**
     * Sets auto scroll time.
     *
     * @param time the time
     */
    public void setAutoScrollTime(int time) {
        // Clamps to 2000..3600000 ms, that is, 2 seconds to 1 hour. For example, 500 becomes 2000.
        if (time < 2000) {
            time = 2000;
        }
        if (time > 3600000) {
            time = 3600000;
        }
        // An unchanged value is not written back to storage.
        if (getTextSettings().idleTimeoutMs == time) {
            return;
        }
        getTextSettings().idleTimeoutMs = time;
        getNavigator().putInt("TextView", "AutoScroll.Time", getTextSettings().idleTimeoutMs);
    }

    /**
     * Sets margin width same.
     *
     * @param en the en
     */
    public void setMarginWidthSame(boolean en) {
        getTextSettings().keepScreenOn = en;
        getNavigator().putBoolean("TextView", "Margin.Width.Same", getTextSettings().keepScreenOn);
    }

    /**
     * Sets html tag arrange.
     *
     * @param en the en
     */
    public void setHtmlTagArrange(boolean en) {
        getNavigator().putBoolean("App", "Change.Arrange.HtmlTag", en);
    }

    /**
     * Sets history entry.
     *
     * @param iconSize the icon size
     */
    public void setHistoryEntry(TextSize iconSize) {
        saveIconSize(".History", iconSize);
    }

    /**
     * Sets hue level.
     *
     * @param type  the type
     * @param level the level
     */
    public void setHueLevel(PageType type, int level) {
        getNavigator().putInt(getViewName(type), "View.Effect.Color.Hue.Level", level);
    }

    /**
     * Sets toon enabled.
     *
     * @param type   the type
     * @param enable the enable
     */
    public void setToonEnabled(PageType type, boolean enable) {
        setViewEffect(PageType.TEXT, "Toon", enable);
        getStyleFor(type).toon = enable;
    }


    /**
     * Gets album list version.
     *
     * @return the album list version
     */
    public String getAlbumListVersion() {
        return getDataFile(".album_list_ver20250301");
    }

    /**
     * Is page navigation enabled boolean.
     *
     * @return the boolean
     */
    public boolean isPageNavigationEnabled() {
        return getNavigator().getBoolean("App", "File.List.Page.Navigation", false);
    }

    /**
     * Find entry keep connection profile.
     *
     * @param tag the tag
     * @return the connection profile
     */
    public ConnectionProfile findEntry(String tag) {
        try {
            // A null or empty tag returns null without reading the store. Parse failures also
            // return null.
            if (tag != null && !tag.isEmpty()) {
                return ConnectionProfile.parse(StorageHelper.getProfileStore().getValue(tag));
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Gets view right.
     *
     * @return the view right
     */
    public PageDirection getViewRight() {
        getImageSettings().scrollDirection = PageDirection.fromName(getNavigator().getString("ImageView", "View.Right",
                getImageSettings().scrollDirection.name()));
        return getImageSettings().scrollDirection;
    }

    /**
     * Gets theme label.
     *
     * @param ctx the ctx
     * @return the theme label
     */
    public String getThemeLabel(Context ctx) {
        return captureBrightnessLabel(ctx).getName();
    }

    /**
     * Is auto scroll button on boolean.
     *
     * @return the boolean
     */
    public boolean isAutoScrollButtonOn() {
        boolean en = this.getTextSettings().rememberPosition;
        // Before the notice date is reached, the fallback is false, whatever the in-memory value
        // is.
        if (!hasSeenNotice()) {
            en = false;
        }
        getTextSettings().rememberPosition = getNavigator().getBoolean("TextView", "AutoScroll.control.button", en);
        return getTextSettings().rememberPosition;
    }

    /**
     * Gets margin split.
     *
     * @return the margin split
     */
    public int getMarginSplit() {
        getTextSettings().paddingSize = getNavigator().getInt("TextView", "Margin.Split", getTextSettings().paddingSize);
        return getTextSettings().paddingSize;
    }

    /**
     * Is html tag arranged boolean.
     *
     * @return the boolean
     */
    public boolean isHtmlTagArranged() {
        boolean b = false;
        // Returns false unless the viewer is busy, whatever is stored.
        if (this.isBusy()) {
            b = getNavigator().getBoolean("App", "Change.Arrange.HtmlTag", false);
        }
        return b;
    }

    /**
     * History icon size.
     *
     * @return the icon size
     */
    public TextSize historyFolder() {
        return getIconSize(".History");
    }

    /**
     * Gets remote control type.
     *
     * @return the remote control type
     */
    public AuthMode getRemoteControlType() {
        return AuthMode.fromName(getNavigator().getString("App", "BT.RemoteControl.Type", AuthMode.NONE.name()));
    }

    public boolean isInverted(PageType type) {
        getStyleFor(type).invert = getViewEffect(type, "Invert", getStyleFor(type).invert, true);
        return getStyleFor(type).invert;
    }


    /**
     * Has timer boolean.
     *
     * @return the boolean
     */
    public boolean hasPendingDelay() {
        // A timestamp of 0 or less means no delay is pending.
        return timestamp > 0;
    }

    /**
     * Loads the default entry list.
     *
     * @param ctx the ctx
     * @param vfs the vfs
     * @return the entry list
     */
    public ListResult loadDefaultEntry(Context ctx, SourceKind vfs) {
        return loadTitleList2(ctx, vfs, null);
    }

    /**
     * Post message.
     *
     * @param what  the what
     * @param datas the datas
     * @return the boolean
     */
    public boolean sendMessage(int what, String... datas) {
        return AppUtils.sendFileMessageNow(getImageHandler(), what, datas);
    }

    /**
     * Sets backup upload auto.
     *
     * @param step the step
     */
    public void setBackupUploadAuto(UploadMode step) {
        getNavigator().putString("App", "Config.Backup.Upload.Auto", step.name());
    }

    /**
     * Sets volume key enabled.
     *
     * @param en the en
     */
    public void setVolumeKeyEnabled(boolean en) {
        getOptions().volumeKeyEnabled = en;
        getNavigator().putBoolean("App", "File.List.Key.Volume", getOptions().volumeKeyEnabled);
    }

    /**
     * Sets zoom ignored on move.
     *
     * @param en the en
     */
    public void setZoomIgnoredOnMove(boolean en) {
        getImageSettings().smoothAnim = en;
        getNavigator().putBoolean("ImageView", "Page.Move.Zoom.Ignore", getImageSettings().smoothAnim);
    }

    /**
     * Sets menu tab swipe.
     *
     * @param en the en
     */
    public void setMenuTabSwipe(boolean en) {
        getNavigator().putBoolean("App", "MenuTab.Swipe", en);
        // Turning swipe on or off also clears the "Swipe.MenuTab" value to an empty string.
        getNavigator().putString("App", "Swipe.MenuTab", "");
    }

    /**
     * Sets auto scroll type.
     *
     * @param type the type
     */
    public void setAutoScrollType(ScrollUnit type) {
        if (getTextSettings().unitType == type) {
            return;
        }
        getTextSettings().unitType = type;
        getNavigator().putString("TextView", "AutoScroll.Type", getTextSettings().unitType.name());
    }

    /**
     * Sets margin split.
     *
     * @param size the size
     */
    public void setMarginSplit(int size) {
        // Clamps to 0..300. For example, -5 becomes 0 and 450 becomes 300.
        if (size < 0) {
            size = 0;
        }
        if (size > 300) {
            size = 300;
        }
        if (getTextSettings().paddingSize == size) {
            return;
        }
        getTextSettings().paddingSize = size;
        getNavigator().putInt("TextView", "Margin.Split", getTextSettings().paddingSize);
    }

    /**
     * Sets delete lang.
     *
     * @param lang the lang
     */
    public void setDeleteLang(String lang) {
        getNavigator().putString("TextView", "Change.Delete.Lang", lang);
    }

    /**
     * Sets icon sort.
     *
     * @param order the order
     */
    public void setIconSort(SortOrder order) {
        getNavigator().putString("App", "File.Icon.Sort", order.name());
    }


    /**
     * Sets saturation effect.
     *
     * @param type   the type
     * @param enable the enable
     */
    public void setSaturationEffect(PageType type, boolean enable) {
        getStyleFor(type).saturation = enable;
        getNavigator().putBoolean(getViewName(type), "View.Effect.Color.Saturation", enable);
    }

    /**
     * Sets zip open mode.
     *
     * @param startType the start type
     */
    public void setZipOpenMode(StartupView startType) {
        getOptions().zipOpenMode = startType;
        getNavigator().putString("App", "File.Open.Zip", getOptions().zipOpenMode.name());
    }

    /**
     * Gets handler.
     *
     * @return the handler
     */
    public Handler getActiveHandler() {
        // Runs before any handler is looked up.
        releaseHandlers();
        Handler handler = getMainHandler();
        // When both are active, the text viewer takes precedence over the image viewer. The main
        // handler is used when neither is active.
        if (ActivityTracker.isTextViewerActive()) {
            handler = getTextHandler();
        } else if (ActivityTracker.isImageViewerActive()) {
            handler = getImageHandler();
        }
        // If the chosen viewer's handler is null, this falls back to the main handler.
        return handler == null ? getMainHandler() : handler;
    }

    /**
     * Gets album list path.
     *
     * @return the album list path
     */
    public String getAlbumListPath() {
        return getDataFile(".album_list");
    }

    /**
     * Is folder info shown boolean.
     *
     * @return the boolean
     */
    public boolean isFolderInfoShown() {
        return getNavigator().getBoolean("App", "File.List.Folder.Info", true);
    }

    /**
     * Finds a stored entry by protocol, host and port.
     *
     * @param ctx      the ctx
     * @param protocol the protocol enum type
     * @param host     the host domain ip
     * @param port     the port
     * @return the matching entry
     */
    public ConnectionProfile findEntryByName(Context ctx, Protocol protocol, String host, int port) {
        if (host == null || host.isEmpty()) {
            return null;
        }
        try {
            FileStore list = StorageHelper.getProfileStore();
            for (int k = 0; k < list.size(); k++) {
                ConnectionProfile item = ConnectionProfile.parse(list.getAt(k));
                // Entries that do not parse are skipped instead of ending the search.
                if (item == null) {
                    continue;
                }
                if (item.getProtocol() != protocol) {
                    continue;
                }
                if (!TextUtils2.equalsNullable(item.getHost(), host, true)) {
                    continue;
                }
                // A port of 0 or less acts as a wildcard. Entries are scanned in store order, so
                // the first one with the same protocol and host wins.
                if (port <= 0 || item.getPort() == port) {
                    return item;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Has blur boolean.
     *
     * @return the boolean
     */
    public boolean hasImageFilter() {
        return isBlur(PageType.IMAGE);
    }

    public CornerPosition getOptionButtonPosition() {
        getOptions().optionButtonPosition = CornerPosition.parse(getNavigator().getString("App", "Option.Button.Position", getOptions().optionButtonPosition.name()));
        return getOptions().optionButtonPosition;
    }

    /**
     * Is tts auto start boolean.
     *
     * @return the boolean
     */
    public boolean isTtsAutoStart() {
        return getNavigator().getBoolean("TextView", "TTS.AutoStart.timer", true);
    }

    /**
     * Gets margin top.
     *
     * @return the margin top
     */
    public int getMarginTop() {
        getTextSettings().marginRight = getNavigator().getInt("TextView", "Margin.Top", getTextSettings().marginRight);
        return getTextSettings().marginRight;
    }

    /**
     * Gets delete lang.
     *
     * @return the delete lang
     */
    public String getDeleteLang() {
        return getNavigator().getString("TextView", "Change.Delete.Lang", "");
    }

    /**
     * Gets icon sort.
     *
     * @return the icon sort
     */
    public SortOrder getIconSort() {
        return SortOrder.parse(getNavigator().getString("App", "File.Icon.Sort", SortOrder.NAME_ASC.name()));
    }


    /**
     * Is play toggle enable boolean.
     *
     * @return the boolean
     */
    public boolean isPlayToggleEnabled() {
        getOptions().playToggleEnabled = getNavigator().getBoolean("App", "BT.button.play.toggle", getOptions().playToggleEnabled);
        return getOptions().playToggleEnabled;
    }

    /**
     * Is sepia boolean.
     *
     * @param type the type
     * @return the boolean
     */
    public boolean isSepiaEnabled(PageType type) {
        getStyleFor(type).sepia = getViewEffect(type, "Sepia", getStyleFor(type).sepia, false);
        return getStyleFor(type).sepia;
    }

    /**
     * Is initialized boolean.
     *
     * @return the boolean
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Loads an entry list with text replacement.
     *
     * @param ctx the ctx
     * @param vfs the vfs
     * @param raw the raw
     * @return the entry list
     */
    public ListResult loadEntryWithFlag(Context ctx, SourceKind vfs, String raw) {
        return loadTextReplace(ctx, vfs, loadNew(ctx, raw));
    }

    /**
     * Post data message.
     *
     * @param what  the what
     * @param delay the delay
     * @param datas the datas
     * @return the boolean
     */
    public boolean postDataMessage(int what, long delay, String... datas) {
        // Returns false without sending when there is no text handler.
        if (getTextHandler() == null) {
            return false;
        }
        try {
            return AppUtils.sendFileMessageDelayed(getTextHandler(), what, delay, datas);
        } catch (OutOfMemoryError | Exception e) {
            return false;
        }
    }

    /**
     * Sets backup to sd.
     *
     * @param en the en
     */
    public void setBackupToSd(boolean en) {
        getNavigator().putBoolean("App", "Config.Backup.SD", en);
    }

    /**
     * Sets search path.
     *
     * @param en the en
     */
    public void setSearchPath(boolean en) {
        if (getOptions().searchPath == en) {
            return;
        }
        getOptions().searchPath = en;
        getNavigator().putBoolean("App", "Search.Path", getOptions().searchPath);
    }

    /**
     * Sets page preview.
     *
     * @param en the en
     */
    public void setPagePreview(boolean en) {
        getNavigator().putBoolean("ImageView", "Page.Move.Preview", en);
    }

    /**
     * Sets download on wifi.
     *
     * @param en the en
     */
    public void setDownloadOnWifi(boolean en) {
        getOptions().downloadOnWifi = en;
        getNavigator().putBoolean("App", "Network.Down.Wifi", getOptions().downloadOnWifi);
    }

    /**
     * Sets auto scroll button.
     *
     * @param en the en
     */
    public void setAutoScrollButton(boolean en) {
        getTextSettings().rememberPosition = en;
        getNavigator().putBoolean("TextView", "AutoScroll.control.button", getTextSettings().rememberPosition);
    }

    /**
     * Sets margin top.
     *
     * @param top the top
     */
    public void setMarginTop2(int top) {
        // Clamps to 0..500. The value is kept in marginRight and stored under "Margin.Top".
        if (top < 0) {
            top = 0;
        }
        if (top > 500) {
            top = 500;
        }
        if (getTextSettings().marginRight == top) {
            return;
        }
        getTextSettings().marginRight = top;
        getNavigator().putInt("TextView", "Margin.Top", getTextSettings().marginRight);
    }

    /**
     * Sets arrange type.
     *
     * @param type the type
     */
    public void setArrangeType(ArrangeMode type) {
        getTextSettings().textArrangement = type;
        getNavigator().putString("TextView", "Change.Arrange.Type", getTextSettings().textArrangement.name());
    }

    /**
     * Sets icon type.
     *
     * @param type the type
     */
    public void setIconType(InfoDisplayMode type) {
        getOptions().filterType = type;
        getNavigator().putString("App", "File.Icon.Type", getOptions().filterType.name());
    }


    /**
     * Sets saturation level.
     *
     * @param type  the type
     * @param level the level
     */
    public void setSaturationLevel(PageType type, int level) {
        getNavigator().putInt(getViewName(type), "View.Effect.Color.Saturation.Level", level);
    }


    /**
     * Updates the visibility of a view group.
     *
     * @param vg      the vg
     * @param visible the visible
     */
    public void layoutGroup(ViewGroup vg, int visible) {
        updateGroupVisibility(vg, visible, true);
    }

    /**
     * Stores the given entries and writes them out.
     *
     * @param context the context
     * @param list    the list
     * @return the boolean
     */
    public boolean exportEntries(Context context, List list) {
        try {
            StringBuilder txt = new StringBuilder();
            // Every element must be a ConnectionProfile. Any other type throws, and the method
            // returns false.
            for (int k = 0; k < list.size(); k++) {
                ConnectionProfile item = (ConnectionProfile) list.get(k);
                String str = item.toString();
                // Writes each entry into the profile store before the file is written. The store
                // is therefore updated even when writeFtpFile later fails.
                StorageHelper.getProfileStore().put(item.getKey(), item.toString());
                // One entry per line, with a trailing newline. An empty list writes an empty
                // string.
                txt.append(str).append('\n');
            }
            StorageHelper.registerAllVolumes(context);
            return writeFtpFile(context, txt.toString());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sets theme name.
     *
     * @param theme the theme
     */
    public void setThemeName(String theme) {
        getNavigator().putString("App", "App.Theme", theme);
    }

    /**
     * Gets build type.
     *
     * @param context the context
     * @return the build type
     */
    public AppMode getBuildType(Context context) {
        AppMode buildType = AppMode.AAB;
        try {
            if (AppUtils.checkDebuggable(context)) {
                buildType = AppMode.DEBUG;
            } else {
                // A debuggable build is always reported as DEBUG, and the resource checks below
                // are skipped.
                if (!Boolean.parseBoolean(AppUtils.getStringRes(context, R.string.config_isApk))) {
                    buildType = AppMode.APK;
                }
                TestBuildType apkType = TestBuildType.parse(AppUtils.getStringRes(context, R.string.config_appTestApk));
                if (apkType == TestBuildType.APP_TEST_GKO || apkType == TestBuildType.APP_TEST_GKO_N) {
                    buildType = AppMode.APK;
                }
            }
        } catch (Exception e) {
        }
        return buildType;
    }

    /**
     * Gets album folder deny.
     *
     * @return the album folder deny
     */
    public String getAlbumFolderDeny() {
        return getDataFile(".album_folder_deny");
    }

    /**
     * Is pinch zoom enable boolean.
     *
     * @return the boolean
     */
    public boolean isPinchZoomEnabled() {
        return getNavigator().getBoolean("App", "File.List.PinchZoom", true);
    }


    /**
     * Gets color settings.
     *
     * @return the color settings
     */
    public PageAnimation getColorSettings() {
        return colorSettings;
    }


    /**
     * Is image zoom enabled boolean.
     *
     * @return the boolean
     */
    public boolean hasImageZoom() {
        return isZoomable(PageType.IMAGE);
    }

    /**
     * Gets icon button alpha.
     *
     * @return the icon button alpha
     */
    public int getOptionButtonAlpha() {
        getOptions().optionButtonAlpha = getNavigator().getInt("App", "Option.Button.Alpha", getOptions().optionButtonAlpha);
        // Clamps to 0..90 on every read. The clamped value is kept in memory but is not written
        // back to storage.
        if (getOptions().optionButtonAlpha > 90) {
            getOptions().optionButtonAlpha = 90;
        }
        if (getOptions().optionButtonAlpha < 0) {
            getOptions().optionButtonAlpha = 0;
        }
        return getOptions().optionButtonAlpha;
    }

    /**
     * Gets next button mode.
     *
     * @return the next button mode
     */
    public ShortcutAction getNextButtonMode() {
        getTextSettings().nextPageAction = ShortcutAction.parse(
                getNavigator().getString("TextView", "BT.button.next", getTextSettings().nextPageAction.name()));
        return getTextSettings().nextPageAction;
    }

    /**
     * Gets page animation 2.
     *
     * @return the page animation 2
     */
    public PageTurnEffect getPageAnimation() {
        getTextSettings().shadowStyle = PageTurnEffect.parse(getNavigator().getString("TextView", "Page.Ani", getTextSettings().shadowStyle.name()));
        return getTextSettings().shadowStyle;
    }

    /**
     * Gets arrange type.
     *
     * @return the arrange type
     */
    public ArrangeMode getArrangeType() {
        getTextSettings().textArrangement = ArrangeMode.fromName(getNavigator().getString("TextView", "Change.Arrange.Type", getTextSettings().textArrangement.name()));
        return getTextSettings().textArrangement;
    }

    /**
     * Gets icon type.
     *
     * @return the icon type
     */
    public InfoDisplayMode getIconType() {
        getOptions().filterType = InfoDisplayMode.parse(getNavigator().getString("App", "File.Icon.Type", getOptions().filterType.name()));
        return getOptions().filterType;
    }

    /**
     * Is button enable boolean.
     *
     * @return the boolean
     */
    public boolean isBluetoothEnabled() {
        getOptions().bluetoothEnabled = getNavigator().getBoolean("App", "BT.use", getOptions().bluetoothEnabled);
        return getOptions().bluetoothEnabled;
    }

    /**
     * Is sharp boolean.
     *
     * @param type the type
     * @return the boolean
     */
    public boolean isSharpEnabled(PageType type) {
        getStyleFor(type).sharp = getViewEffect(PageType.TEXT, "Sharp", getStyleFor(type).sharp, true);
        return getStyleFor(type).sharp;
    }

    /**
     * Is backup auto boolean.
     *
     * @return the boolean
     */
    public boolean isBackupAuto() {
        return getNavigator().getBoolean("App", "Config.Backup.Auto", true);
    }


    /**
     * Loads the default entry list with text replacement.
     *
     * @param ctx the ctx
     * @param vfs the vfs
     * @return the entry list
     */
    public ListResult loadEntryDefault(Context ctx, SourceKind vfs) {
        return loadTextReplace(ctx, vfs, null);
    }

    /**
     * Post message alt.
     *
     * @param what  the what
     * @param datas the datas
     * @return the boolean
     */
    public boolean sendMessageAlt(int what, String... datas) {
        return AppUtils.sendFileMessageNow(getTextHandler(), what, datas);
    }


    /**
     * Sets default path.
     *
     * @param ctx  the ctx
     * @param path the path
     */
    public void setDefaultPath(Context ctx, String path) {
        // null is treated as an empty path. An empty path clears the stored default.
        if (path == null) {
            path = "";
        }
        String str = "";
        if (!path.isEmpty()) {
            FileRecord u = FileRecord.parse(StorageHelper.trimPath(ctx, path));
            // When the path cannot be parsed, the method returns without changing either
            // currentPath or the stored value.
            if (u == null) {
                return;
            }
            String idx = u.getRootPart();
            // The root part is converted only when the record asks for it. The rebuilt record is
            // then trimmed again before it is stored.
            if (u.needsConversion()) {
                idx = AppUtils.convertPart(idx);
            }
            u.setPart(0, idx);
            str = StorageHelper.trimPath(ctx, u.toString());
            currentPath = str;
        } else {
            currentPath = "";
        }
        // The stored value is normalized, but currentPath keeps the unnormalized form.
        getNavigator().putString("App", "Path.Def", TextUtils2.normalizePath(str));
    }

    /**
     * Sets search type.
     *
     * @param type the type
     */
    public void setSearchType(TitleMode type) {
        if (getOptions().searchType == type) {
            return;
        }
        getOptions().searchType = type;
        getNavigator().putString("App", "Search.Type", getOptions().searchType.name());
    }


    /**
     * Sets image quality.
     *
     * @param quality the quality
     */
    public void setImageQuality(Clock quality) {
        getImageSettings().colorScheme = quality;
        getNavigator().putString("ImageView", "Image.Quality", getImageSettings().colorScheme.name());
    }

    /**
     * Sets list on wifi.
     *
     * @param en the en
     */
    public void setListOnWifi(boolean en) {
        getOptions().listOnWifi = en;
        getNavigator().putBoolean("App", "Network.List.Wifi", getOptions().listOnWifi);
    }

    /**
     * Sets tts auto start.
     *
     * @param autoStart the auto start
     */
    public void setTtsAutoStart(boolean autoStart) {
        getNavigator().putBoolean("TextView", "TTS.AutoStart.timer", autoStart);
    }

    /**
     * Sets page animation 2.
     *
     * @param type the type
     */
    public void setPageAnimation2(PageTurnEffect type) {
        getTextSettings().shadowStyle = type;
        getNavigator().putString("TextView", "Page.Ani", getTextSettings().shadowStyle.name());
    }

    /**
     * Sets arrange space.
     *
     * @param en the en
     */
    public void setArrangeSpace(boolean en) {
        getNavigator().putBoolean("App", "Change.Arrange.Space", en);
    }

    /**
     * Sets epub thumbnail enable.
     *
     * @param en the en
     */
    public void setEpubThumbnail(boolean en) {
        saveBoolean("File.Icon.Thumb.epub", en);
    }

    /**
     * Sets sharp effect.
     *
     * @param type   the type
     * @param enable the enable
     */
    public void setSharpEffect(PageType type, boolean enable) {
        getStyleFor(type).sharpEffect = enable;
        getNavigator().putBoolean(getViewName(type), "View.Effect.Color.Sharp", enable);
    }


    /**
     * Refresh.
     */
    public void refreshState() {
        // Resets lastModified and the activity and sync state on every call, including calls that
        // the one-second guard below then cuts short. The catch lets a failure in either static
        // helper leave the rest of the refresh running.
        try {
            lastModified = 0L;

            try {
                ActivityTracker.clear();
                SyncManager.markSyncTime();
            } catch (Exception e) {
            }

            // ignore repeated refreshes within one second
            if (expiry > 0 && System.currentTimeMillis() - expiry < 1000L) {
                return;
            }
            expiry = System.currentTimeMillis();
            // Opens a ten-second window measured from now. A refresh at time T sets refreshUntil
            // to T + 10000 ms.
            getOptions().refreshUntil = System.currentTimeMillis() + 10000L;
            int autoOff = getEffectiveTimeoutLevel();
            // The return value is discarded and only the call itself happens here. Keep the order:
            // it runs after getEffectiveTimeoutLevel and before setBusy.
            getAutoSleepMillis();
            // Busy is cleared only when the effective timeout level is 0. Any other level leaves
            // the busy state as it was.
            if (autoOff == 0) {
                setBusy(false);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Apply brightness.
     *
     * @param ctx the ctx
     * @param app the app
     */
    public void applyBrightness(Activity ctx, boolean app) {
        if (ctx == null) {
            return;
        }
        try {
            // Runs before the window check, so the capture happens even for an activity without a
            // window.
            captureBrightness(ctx);
            if (ctx.getWindow() == null) {
                return;
            }
            int brightness = getScreenBright(ctx);
            WindowManager.LayoutParams params = ctx.getWindow().getAttributes();
            if (!app) {
                // Maps the 0..100 brightness setting onto the window's 0.0..1.0 scale. For
                // example, 40 gives 0.4f.
                params.screenBrightness = brightness / 100.0f;
                ctx.getWindow().setAttributes(params);
            } else if (getOptions().hasSavedBrightness) {
                params.screenBrightness = getOptions().savedBrightness;
                ctx.getWindow().setAttributes(params);
                // -1 is the window setting that hands brightness back to the system. It is written
                // as a second setAttributes call, right after the saved value.
                params.screenBrightness = -1; // reset
                ctx.getWindow().setAttributes(params);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Gets app close mode.
     *
     * @return the app close mode
     */
    public SleepTimer getAppCloseMode() {
        return SleepTimer.parse(getNavigator().getString("App", "App.Close.Auto", SleepTimer.NONE.name()));
    }


    /**
     * Gets album folder.
     *
     * @return the album folder
     */
    public String getAlbumFolder() {
        return getDataFile(".album_folder");
    }

    /**
     * Is net button on boolean.
     *
     * @return the boolean
     */
    public boolean isNetworkButtonShown() {
        return getNavigator().getBoolean("App", "File.List.Button.Network", true);
    }


    /**
     * Is view animated boolean.
     *
     * @return the boolean
     */
    public boolean isViewAnimated() {
        return getNavigator().getBoolean("ImageView", "View.Ani", false);
    }

    /**
     * Is image enable boolean.
     *
     * @return the boolean
     */
    public boolean isImageEnabled() {
        return toggleBold(PageType.IMAGE);
    }

    /**
     * Gets run type.
     *
     * @return the run type
     */
    public InputGesture getRunType() {
        InputGesture old_runType = getOptions().runType;
        // The current in-memory value is the fallback when nothing is stored.
        getOptions().runType = InputGesture.parse(getNavigator().getString("App", "Option.View.RunType", old_runType.name()));

        // A stored value that differs from the in-memory one is passed through setRunType, so
        // anything that reacts to a run-type change also runs when the change comes from storage.
        if (getOptions().runType != old_runType) {
            setRunType(getOptions().runType);
        }

        return getOptions().runType;
    }

    /**
     * Gets page line count.
     *
     * @return the page line count
     */
    public int getPageLineCount() {
        getTextSettings().marginBottom = getNavigator().getInt("TextView", "BT.button.page.line", getTextSettings().marginBottom);
        return getTextSettings().marginBottom;
    }

    /**
     * Is clip split en boolean.
     *
     * @return the boolean
     */
    public boolean isClipTextEnabled() {
        return getNavigator().getBoolean("TextView", "Page.ClipText", false);
    }

    /**
     * Is arrange space on boolean.
     *
     * @return the boolean
     */
    public boolean isArrangeSpaceOn() {
        boolean b = false;
        // Returns false unless the viewer is busy, whatever is stored.
        if (this.isBusy()) {
            b = getNavigator().getBoolean("App", "Change.Arrange.Space", false);
        }
        return b;
    }


    /**
     * Is epub thumbnail en enable boolean.
     *
     * @return the boolean
     */
    public boolean isEpubThumbnailEnabled() {
        return loadBoolean("File.Icon.Thumb.epub");
    }

    /**
     * Is hex color boolean.
     *
     * @return the boolean
     */
    public boolean isHexColorMode() {
        return getNavigator().getBoolean("App", "Color.HexMode", true);
    }


    /**
     * Is gray low boolean.
     *
     * @param type the type
     * @return the boolean
     */
    public boolean isGrayLow(PageType type) {
        getStyleFor(type).grayLow = getTextArtEffect(type, "Gray", "Low", getStyleFor(type).grayLow);
        return getStyleFor(type).grayLow;
    }

    /**
     * Is backup to sd boolean.
     *
     * @return the boolean
     */
    public boolean isBackupToSd() {
        return getNavigator().getBoolean("App", "Config.Backup.SD", false);
    }

    /**
     * Runs the runnable on the ui thread.
     *
     * @param r the r
     */
    public void runOnUi(Runnable r) {
        // With no image handler the runnable is dropped, even when the call comes from the main
        // thread.
        if (getImageHandler() == null || r == null) {
            return;
        }
        try {
            // On the main thread the runnable runs inline, and any exception it throws is
            // swallowed. From other threads it is posted to the image handler.
            if (ThreadUtil.checkMainThread(false)) {
                r.run();
            } else {
                getImageHandler().post(r);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sets close auto mode.
     *
     * @param mode the mode
     */
    public void setAppCloseMode(SleepTimer mode) {
        getNavigator().putString("App", "App.Close.Auto", mode.name());
    }


    /**
     * Sets device show.
     *
     * @param en the en
     */
    public void setDeviceShown(boolean en) {
        getOptions().deviceShown = en;
        getNavigator().putBoolean("App", "Device.Show", getOptions().deviceShown);
    }

    /**
     * Sets search zip.
     *
     * @param en the enable
     */
    public void setSearchZip(boolean en) {
        getOptions().searchZip = en;
        getNavigator().putBoolean("App", "Search.Zip", getOptions().searchZip);
    }


    /**
     * Sets image view enabled.
     *
     * @param en the en
     */
    public void setImageShown(boolean en) {
        setViewEnabled(PageType.IMAGE, en);
    }


    /**
     * Stores the banner date, 16 hours from now.
     *
     * @param ctx the ctx
     * @return the stored banner date, or 0
     */
    public long saveBannerDate(Context ctx) {
        try {
            // When refreshIfNeeded reports true, nothing is stored and 0 is returned. The callers
            // treat 0 as "no date stored".
            if (refreshIfNeeded()) {
                return 0L;
            }
            if (ctx == null) {
                return 0L;
            }
            SharedPreferences pref = ctx.getSharedPreferences("ezview.banner.user.date", 0);
            if (pref == null) {
                return 0L;
            }
            SharedPreferences.Editor en = pref.edit();
            if (en == null) {
                return 0L;
            }
            // 16 h × 60 × 60 × 1000 = 57,600,000 ms from now. The long factor makes the whole
            // product a long.
            this.bannerDate = System.currentTimeMillis() + 16 * 60 * 60 * 1000L;
            en.putLong("banner.date", this.bannerDate);
            // apply() writes asynchronously, but the in-memory bannerDate is already updated when
            // this returns.
            en.apply();
            return this.bannerDate;
        } catch (Exception ignored) {
        }
        return 0L;
    }


    /**
     * Sets next button mode.
     *
     * @param mode the mode enable
     */
    public void setNextButtonMode(ShortcutAction mode) {
        getTextSettings().nextPageAction = mode;
        getNavigator().putString("TextView", "BT.button.next", getTextSettings().nextPageAction.name());
    }

    /**
     * Sets clip split en.
     *
     * @param en the en
     */
    public void setClipText(boolean en) {
        getNavigator().putBoolean("TextView", "Page.ClipText", en);
    }

    /**
     * Sets text processing.
     *
     * @param type the type
     */
    public void setTextProcessing(SearchMode type) {
        getTextSettings().matchMode = type;
        // Sets a static flag, so the choice affects every TextDecoder and not just this viewer. It
        // is true only for FAST.
        TextDecoder.preferSingleByte = getTextSettings().matchMode == SearchMode.FAST;
        getNavigator().putString("TextView", "Text.Processing.Type", getTextSettings().matchMode.name());
    }

    /**
     * Sets image thumbnail enable.
     *
     * @param on the on
     */
    public void setImageThumbnail(boolean on) {
        saveBoolean("File.Icon.Thumb.image", on);
    }


    /**
     * Sets sharp level.
     *
     * @param type  the type
     * @param level the level
     */
    public void setSharpLevel(PageType type, int level) {
        getNavigator().putInt(getViewName(type), "View.Effect.Color.Sharp.Level", level);
    }

}
