package app.viewer;

import android.content.Context;
import android.os.Handler;
import app.theme.CacheSize;
import app.config.AppUtils;
import app.config.ActivityTracker;
import app.config.ConfigStore;
import app.config.StorageHelper;
import app.files.FileExtensions;
import app.files.FileRecord;
import app.files.FileType;
import app.files.StorageEntry;
import app.reader.settings.BookFile;
import app.reader.settings.HistoryRetention;
import app.reader.settings.PageType;
import app.reader.settings.RefreshMode;
import app.reader.settings.ShortcutAction;
import app.reader.settings.SelectMode;
import app.reader.settings.VerticalAlign;
import app.cachesize.StorageType;
import app.text.AttributeMap;
import app.theme.ThemeStyle;
import app.viewer.option.ActionCommand;
import app.viewer.option.NameSource;
import app.viewer.option.TapZone;
import app.viewer.option.TouchAction2;
import app.viewer.option.TouchGesture;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import textutil.TextUtils2;
import tts.text.DictionaryData;

/**
 * Base for the viewer settings. Most getters read a value from the navigator store, falling back
 * to a field cached in an options object, and write the result back into that field. Setters
 * update the field and persist it under the same section and key.
 */
abstract class BaseViewer implements ViewerConfig {

    /**
     * Pairs a page type with the Handler serving it, so releaseHandlers can quit the looper once
     * that page type is no longer being viewed.
     */
    public static class HandlerEntry {
        public PageType callback;
        public Handler handler;

        public HandlerEntry(PageType callbackView, Handler handler) {
            this.callback = callbackView;
            this.handler = handler;
        }
    }

    protected final CacheManager host;
    public final String filePath;
    private final DictionaryStore dictionary;
    private final BookmarkStore2 bookList;
    protected long elapsedTime;
    private long endTime;
    public long cacheLimit;

    private final ConfigStore config;
    private final ViewerOptions appSettings;
    private final DisplayOptions historyStore;

    private final List bindings;

    static public boolean initializing;



    /**
     * Replaces the stored record matching key/value with the record parsed from value. The old
     * record's first segment is kept. Returns false on empty input, no match, a parse failure or
     * any exception.
     */
    public boolean replaceEntry(Context context, String key, String value) {
        if (key == null || key.isEmpty() || value == null || value.isEmpty())
            return false;
        Lock locked = getEntryStore().readLock();
        try {
            List cacheList = getEntryStore().getItems();
            int index = RecentFiles.indexOfById(context, cacheList, key, value);
            if (index < 0) {
                return false;
            }

            FileRecord entry = FileRecord.parse(value);
            if (entry == null) {
                return false;
            }

            FileRecord bookmark = (FileRecord) cacheList.get(index);
            if (bookmark == null) {
                return false;
            }

            // Keeps the stored first segment, so the replacement stays at the path the list
            // already knew.
            entry.setSegment(0, bookmark.getFirstSegment());
            try {
                cacheList.set(index, entry);
            } catch (Exception ignored) {}

            String title = StorageHelper.trimPath(context, entry.getFirstSegment());
            String name = getDictionaryName(context);
            if (name != null && !name.isEmpty()) {
                FileRecord config2 = FileRecord.parse(name);
                // The entry flag is cleared only when the replaced record points at the same
                // trimmed path as the current dictionary name.
                if (config2 != null && title.equals(StorageHelper.trimPath(context, config2.getFirstSegment()))) {
                    saveEntryFlag(context, entry.toString(), false);
                }
            }

            CacheManager.enqueue(context, entry);

            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (locked != null) {
                getEntryStore().unlock(locked);
            }
        }
    }

    public boolean isBackupToDevice() {
        // The stored value wins. The cached field only serves as the default and is refreshed from
        // the store on every call.
        historyStore.showTags = getNavigator().getBoolean("App", "Config.Backup.Device", historyStore.showTags);
        return historyStore.showTags;
    }

    public StorageType getCacheDownPath() {
        return StorageType.fromName(getNavigator().getString("App", "App.Cache.Down.Path", StorageType.SYSTEM.name()));
    }

    public boolean isShowHiddenFiles() {
        return getNavigator().getBoolean("App", "View.File.Show.Hidden", true);
    }

    public boolean isFileConvertSaveZip() {
        return getNavigator().getBoolean("ImageView", "FileConvert.SaveZip", false);
    }

    public boolean isZoomDoubleTap() {
        return getNavigator().getBoolean("ImageView", "Zoom.DoubleTap", true);
    }

    public boolean isShowFilePath() {
        // When nothing is stored, the default follows the file-date flag (showBattery), not a
        // separate default.
        return getNavigator().getBoolean("App", "File.List.FilePath", getOptions().showBattery);
    }

    /**
     * Any doubt counts as excluded: blank titles, titles containing "//", unparsable paths and
     * exceptions all return true.
     */
    public boolean isDictionaryExcluded(Context context, String title) {
        try {
            String title2 = title.trim();
            if (title2.isEmpty())
                return true;

            if (title2.contains("//"))
                return true;

            FileRecord config = FileRecord.parse(StorageHelper.trimPath(context, title2));
            if (config == null)
                return true;

            // Both sides drop the trailing slash and compare ignoring case, so "Dic/" and "dic"
            // match.
            String name = AppUtils.trimTrailingSlash(config.getFirstSegment()).toLowerCase();

            List dList = getDictionaryStore().getEntries();
            for (Iterator iter = dList.iterator(); iter.hasNext(); ) {
                FileRecord entry = (FileRecord) iter.next();
                if (entry == null)
                    continue;

                if (AppUtils.trimTrailingSlash(StorageHelper.trimPath(context, entry.getFirstSegment())).equalsIgnoreCase(name))
                    return true;
            }

            return false;
        } catch (Exception ignored) {
            return true;
        }
    }

    public boolean isEpubAutoScroll() {
        return getNavigator().getBoolean("TextView", "View.Epub.AutoScroll.All", false);
    }

    public boolean isTtsPrevNext() {
        return getNavigator().getBoolean("TextView", "TTS.control.button.PrevNext", true);
    }

    public boolean isTextGrayLow() {
        return isGrayLow(PageType.TEXT);
    }

    public NameSource getSortOrder() {
        getOptions().viewSortBy = NameSource.parse(getNavigator().getString("App", "View.File.Sort", getOptions().viewSortBy.name()));
        return getOptions().viewSortBy;
    }

    public TouchAction2 getRightButtonAction() {
        getOptions().toolbarAction = TouchAction2.parse(getNavigator().getString("App", "Mouse.Button.Right", getOptions().toolbarAction.name()));
        return getOptions().toolbarAction;
    }

    public FileRecord findEntry(Context context, FileRecord entry) {
        return findOrCreateEntry(context, entry, false);
    }

    // True when the entry's path has a non-empty value in the "path=value" list.
    public boolean hasKeyValue(Context context, String value) {
        try {
            FileRecord entry = FileRecord.parse(value);
            if (entry == null) {
                return false;
            }
            String key = StorageHelper.trimPath(context, entry.getFirstSegment()).toLowerCase();
            List lines = getKeyValueList(context);
            int index = indexOfKey(lines, key);
            if (index >= 0) {
                String prefix = key + "=";
                String line = (String) lines.get(index);
                // A line of exactly "key=" or "key=   " counts as having no value.
                return !(line.length() > prefix.length() ? TextUtils2.substringFrom(line, prefix.length()).trim() : "").isEmpty();
            }
        } catch (Exception ignored) {}
        return false;
    }

    public void saveRubyName(Context context, DictionaryData data2) {
        invokeEasyview(context, data2, ".ruby_dic_name");
    }

    public boolean loadFile(Context context, String configName, boolean sources) {
        try {
            // Reads into a fresh DisplayOptions, so the live history settings are not used as
            // input.
            return loadSettingsFile(context, configName, sources, new DisplayOptions(true));
        } catch (Exception e) {
            return false;
        }
    }

    public boolean removeEntry(Context context, String title) {
        // Takes the store's lock rather than its read lock, because removeMatching changes the
        // list.
        Lock lock = getEntryStore().lock();
        try {
            return removeMatching(context, getEntryStore().getItems(), title);
        } finally {
            if (lock != null) {
                getEntryStore().unlock(lock);
            }
        }
    }

    /**
     * Returns false only when the resolved path is known not to exist. Null records, relative
     * aliases and exceptions all count as readable.
     */
    public boolean isReadable(Context context, FileRecord config) {
        if (config == null) {
            return true;
        }

        try {
            if (StorageHelper.isRelativeAlias(context, config.getFirstSegment()))
                return true;

            String title = StorageHelper.resolvePath(context, config.getFirstSegment());
            StorageEntry aFile = new StorageEntry(context, title);
            if (!aFile.exists()) {
                return false;
            }
        } catch (Exception ignored) {}

        return true;
    }

    public boolean isBackupSavePw() {
        historyStore.showHidden = getNavigator().getBoolean("App", "Config.Backup.Device.SavePW", historyStore.showHidden);
        return historyStore.showHidden;
    }

    public long getCacheDownMillis() {
        return getCacheDuration(getCacheDownTime());
    }

    public boolean isFileListKeyVolume() {
        getOptions().allowExit = getNavigator().getBoolean("App", "File.List.Key.Volume", getOptions().allowExit);
        return getOptions().allowExit;
    }

    public boolean isStretchView() {
        return getNavigator().getBoolean("ImageView", "View.Stretch", false);
    }

    public boolean isKeepZoom() {
        getImageSettings().hasShadow = getNavigator().getBoolean("ImageView", "Zoom.Keep", getImageSettings().hasShadow);
        return getImageSettings().hasShadow;
    }

    public boolean isShowProgress() {
        getOptions().showTitle = getNavigator().getBoolean("App", "File.List.Progress", getOptions().showTitle);
        return getOptions().showTitle;
    }

    public boolean isEpubTtsAll() {
        return getNavigator().getBoolean("TextView", "View.Epub.TTS.All", true);
    }

    public boolean isTtsTimerButton() {
        return getNavigator().getBoolean("TextView", "TTS.control.button.timer", false);
    }

    public boolean isTextColorLow() {
        return isColorLow(PageType.TEXT);
    }

    public Handler getImageHandler() {
        // Stale handlers are dropped first, so a handler is only created when no live image
        // handler remains.
        releaseHandlers();
        if (!ActivityTracker.isViewingImage()) {
            ensureHandler(PageType.IMAGE);
            setHandler(null);
        }
        return getHandler(PageType.IMAGE);
    }

    public void onLayoutChanged(int configChange) {}

    public TouchAction2 getWheelScrollMode() {
        getOptions().longPressAction = TouchAction2.parse(getNavigator().getString("App", "Mouse.Wheel.Scroll", getOptions().longPressAction.name()));
        return getOptions().longPressAction;
    }

    public FileRecord findOrCreateEntry(Context context, FileRecord rec, boolean flagL) {
        return findEntryInternal(context, rec, flagL, true);
    }

    public boolean isLightTheme(Context context, ThemeStyle theme) {
        // The name is lowercased first, so the startsWith checks only need lowercase prefixes. A
        // "system" theme is resolved to a concrete name before the check.
        String themeName = theme.name().toLowerCase();
        if (themeName.equalsIgnoreCase("system")) {
            themeName = ThemeUtils.resolveThemeName(context, themeName);
        }
        return themeName.startsWith("light") || themeName.startsWith("pink");
    }

    public void saveRubyExclude(Context context, DictionaryData data2) {
        invokeEasyview(context, data2, ".ruby_dic_exclude");
    }

    public void applyConfig(DisplayOptions settings) {
        // Each setter below writes its flag back to the navigator, so applying a config also
        // persists it.
        historyStore.copyFrom(settings);
        setBackupApp(historyStore.showTitle);
        setBackupFlag2(historyStore.showDate);
        setBackupFlag(historyStore.showSize);
        setBackupDir(historyStore.showType);
        setBackupConfig(historyStore.showPath);
        setBackupBookmark(historyStore.showPages);
        setBackupDic(historyStore.showIcon);
        setBackupDevice(historyStore.showTags);
        setBackupDeviceSavePw(historyStore.showHidden);
    }

    public void setBackupApp(boolean flag) {
        historyStore.showTitle = flag;
        getNavigator().putBoolean("App", "Config.Backup.App", historyStore.showTitle);
    }

    public void setAutoScrollButton2(boolean flag) {
        getImageSettings().keepAwake = flag;
        getNavigator().putBoolean("ImageView", "AutoScroll.control.button", getImageSettings().keepAwake);
    }

    public void setImageDisplayFlag(boolean flag) {
        setDisplayFlag(PageType.IMAGE, flag);
    }

    public void setShowEpubInfo(boolean flag) {
        getOptions().showClock = flag;
        getNavigator().putBoolean("App", "File.List.Info.Epub", getOptions().showClock);
    }

    public void setEpubTtsAll(boolean flag) {
        getNavigator().putBoolean("TextView", "View.Epub.TTS.All", flag);
    }

    public void setTtsPrevNextButton(boolean flag) {
        getNavigator().putBoolean("TextView", "TTS.control.button.PrevNext", flag);
    }

    public void setTextColor(boolean flag) {
        setColor(PageType.TEXT, flag);
    }

    public void setPageBehavior(VerticalAlign actioncom, boolean flag) {
        setKeyFlag(actioncom, "Page", flag);
    }

    public void setTtsMenubarPos(VerticalAlign edgepos) {
        getOptions().barPosition = edgepos;
        getNavigator().putString("App", "TTS.menubar.pos", edgepos.name());
    }

    /**
     * Removes every record whose trimmed path equals the target, ignoring case, along with records
     * with a null or blank path. Returns whether anything was removed.
     */
    public boolean removeMatching(Context context, List cacheList, String rawPath) {
        if (context == null || cacheList == null)
            return false;

        boolean removed = false;
        FileRecord targetConfig;
        try {
            String target = StorageHelper.trimPath(context, rawPath).trim();
            if (target.isEmpty())
                return false;

            boolean all = false;
            targetConfig = FileRecord.parse(target);
            if (targetConfig != null) {
                String key = targetConfig.getFirstSegment();
                int last = cacheList.size() - 1;
                // Walks backwards so removing index i does not shift items not yet visited.
                for (int i = cacheList.size() - 1; i >= 0; i--) {
                    FileRecord item = (FileRecord) cacheList.get(i);
                    String title = "";
                    if (item != null) {
                        title = StorageHelper.trimPath(context, item.getFirstSegment()).trim();
                    }
                    if ((title == null || title.isEmpty()) || title.equalsIgnoreCase(key)) {
                        // reflects the lowest-index match, so it is set only when the last item alone matched
                        all = i == last;
                        cacheList.remove(i);
                        removed = true;
                    }
                }
            }

            if (removed) {
                getEntryStore().markDirty();
            }

            // When "all" is set, history is saved and moveHistoryItem is skipped.
            if (all) {
                saveHistory(context);
                return removed;
            }
        } catch (Exception ignored) {
            return false;
        }

        try {
            String targetBook = getDictionaryName(context);
            FileRecord targetBook2 = FileRecord.parse(targetBook);
            moveHistoryItem(context, targetBook2, targetConfig);
        } catch (Exception ignored) {}
        return removed;
    }

    public void setShowFileDate(boolean flag) {
        getOptions().showBattery = flag;
        getNavigator().putBoolean("App", "File.List.Date.File", getOptions().showBattery);
    }

    public void setFileConvertAsOption(boolean flag) {
        getNavigator().putBoolean("TextView", "FileConvert.AsOption", flag);
    }

    /**
     * Clamps to 0..2000, so -5 is stored as 0 and 2500 as 2000. An unchanged value is not written
     * again.
     */
    public void setTtsDelayTime(int value) {
        if (value < 0)
            value = 0;
        if (value > 2000)
            value = 2000;
        if (getTextSettings().popupWidth == value)
            return;
        getTextSettings().popupWidth = value;
        getNavigator().putInt("TextView", "TTS.Delay.Time", getTextSettings().popupWidth);
    }

    public void setTextHighColor(boolean flag) {
        setHighColor(PageType.TEXT, flag);
    }

    public void setTimeBehavior(VerticalAlign actioncom, boolean flag) {
        setKeyFlag(actioncom, "Time", flag);
    }

    public void releaseHandlers() {
        try {
            // Iterates from the end because matching entries are removed in place. Entries for
            // other page types are left untouched.
            for (int i = bindings.size() - 1; i >= 0; i--) {
                HandlerEntry info = (HandlerEntry) bindings.get(i);
                try {
                    if (info.callback == PageType.TEXT) {
                        if (!ActivityTracker.isViewingText()) {
                            try {
                                info.handler.getLooper().quit();
                            } catch (Exception ignored) {}
                            info.handler = null;
                            bindings.remove(i);
                        }
                    } else if (info.callback == PageType.IMAGE) {
                        if (!ActivityTracker.isViewingImage()) {
                            try {
                                info.handler.getLooper().quit();
                            } catch (Exception ignored) {}
                            info.handler = null;
                            bindings.remove(i);
                        }
                    }
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
    }

    public boolean isBackupDic() {
        historyStore.showIcon = getNavigator().getBoolean("App", "Config.Backup.Dic", historyStore.showIcon);
        return historyStore.showIcon;
    }

    public HistoryRetention getCacheDownTime() {
        getOptions().historyKeep = HistoryRetention.parse(getNavigator().getString("App", "App.Cache.Down.Time", getOptions().historyKeep.name()));
        return getOptions().historyKeep;
    }

    public AttributeMap createFindWordDict(Context context) {
        AttributeMap list = new AttributeMap();
        try {
            // A missing or unreadable file yields an empty map rather than an exception.
            list.load(context, AppUtils.joinPath(StorageHelper.getAppFilesDir(context), "easyview.find_word"));
        } catch (Exception ignored) {}
        return list;
    }

    public int getMarginBottom2() {
        return getNavigator().getInt("ImageView", "Margin.Bottom", 0);
    }

    public int getKeepScreen() {
        getOptions().pageOffset = getNavigator().getInt("App", "KeepScreen", getOptions().pageOffset);
        return getOptions().pageOffset;
    }

    public boolean isShowReadDate() {
        getOptions().showReadDate = getNavigator().getBoolean("App", "File.List.Date.Read", getOptions().showReadDate);
        return getOptions().showReadDate;
    }

    public boolean isEpubTtsAutoPlay() {
        return getNavigator().getBoolean("TextView", "View.Epub.TTS.AutoPlay", false);
    }

    public int getTtsDelayTime() {
        getTextSettings().popupWidth = getNavigator().getInt("TextView", "TTS.Delay.Time", getTextSettings().popupWidth);
        return getTextSettings().popupWidth;
    }

    public boolean isTextGrayHigh() {
        return isGrayHigh(PageType.TEXT);
    }

    protected String getViewName(PageType view) {
        // Every page type other than TEXT maps to the image section.
        return view == PageType.TEXT ? "TextView" : "ImageView";
    }

    public boolean isMouseUse() {
        getOptions().hasFooter = getNavigator().getBoolean("App", "Mouse.Use", getOptions().hasFooter);
        return getOptions().hasFooter;
    }

    /**
     * Returns null for a null entry or when file positions are not saved. The entry's first
     * segment is normalized in place, which changes the caller's record.
     */
    public FileRecord findEntryInternal(Context context, FileRecord entry, boolean flagL, boolean flagR) {
        FileRecord book = null;
        if (entry == null) {
            return null;
        }

        if (isFilePosNoSave()) {
            return null;
        }

        String current = StorageHelper.trimPath(context, entry.getFirstSegment());
        entry.setSegment(0, current);

        String title = entry.getInnerPath(false);
        // With flagL the whole encoded path is checked instead of only the inner path.
        if (flagL)
            title = entry.getPathEncoded(true);
        Lock locked = getEntryStore().readLock();
        try {
            if (title == null || title.isEmpty() || FileType.fromPath(title) != FileType.IMAGE) {
                if (AppUtils.matchesExtension(entry.getPathEncoded(true), FileExtensions.getEbookAndChmExtensions())) {
                    // An ebook or CHM container whose inner path is not itself an ebook has no
                    // stored position here.
                    if (title != null && !title.isEmpty() && !AppUtils.matchesExtension(title, FileExtensions.getEbookAndChmExtensions())) {
                        return null;
                    }
                }
                String first = entry.getFirstSegment();
                int index = getEntryStore().indexOfEntry(context, entry.getFirstSegment());
                if (index >= 0) {
                    FileRecord item = getEntryAt(index);
                    if (item != null) {
                        // -310000 + 1 = -309999. Only records with modifiedAt above that value are
                        // returned.
                        if (item.modifiedAt > (-310000 + 1))
                            book = item;
                    }
                }
            } else {
                // Image paths are only looked up with flagL, where the stored record must share
                // the entry's path prefix.
                if (flagL) {
                    int index = getEntryStore().indexOfEntry(context, entry.getFirstSegment());
                    if (index >= 0) {
                        FileRecord item = getEntryAt(index);
                        if (item != null) {
                            item.setSegment(0, current);
                            return matchEntryPrefix(context, entry, item, flagL);
                        }
                    }
                }
                return null;
            }
        } finally {
            if (locked != null) {
                getEntryStore().unlock(locked);
            }
        }
        // The fallbacks run only for flagR, and only after the lock is released: first the config
        // file, then CacheManager.loadEntry.
        if (flagR && book == null) {
            book = FileRecord.parse(CacheManager.readConfigFile(context, entry.getFirstSegment()));
        }
        if (flagR && book == null) {
            book = CacheManager.loadEntry(context, entry);
        }
        if (book != null) {
            // Whatever is returned carries the normalized first segment, not the one stored.
            book.setSegment(0, current);
            return book;
        }
        return null;
    }

    public boolean loadSettingsFile(Context context, String path, boolean sources, DisplayOptions settings) {
        try {
            // A non-source load while the cache is busy returns true without loading anything.
            if (!sources && isCacheBusy())
                return true;

            ConfigStore config1 = config;
            // A source load reads into a separate store. The live navigator only takes it over
            // through copyFrom after applyNavigator succeeds.
            if (sources) {
                config1 = new ConfigStore();
            }
            config1.setEnabled(AppUtils.checkDebuggable(context));

            if (path.isEmpty())
                path = config1.getConfigName();
            boolean ok = config1.loadFile(context, path);
            if (!ok) {
                if (path.isEmpty())
                    path = config1.getConfigName();
                if (path.isEmpty())
                    return false;
                // Falls back to the backup file in the same directory. For example, "/a/b/conf"
                // becomes "/a/b/" plus the backup suffix.
                String path2 = AppUtils.withTrailingSlash(AppUtils.getParentPath(path)) + getBackupSuffix();
                ok = config1.loadFile(context, path2);
            }

            if (settings == null)
                settings = new DisplayOptions(true);

            applyNavigator(context, config1, sources, settings);

            if (sources) {
                getNavigator().copyFrom(config1);
            } else {
                resetState();

                checkAppTest(context);

                getExtensionList(context);

                FileExtensions.addCustomExtensions(null);
            }

            // Reports only whether a file was loaded. Settings are applied even when both loads
            // failed.
            return ok;
        } catch (Exception ignored) {}
        return false;
    }

    public boolean isLightReader(Context context) {
        CacheSize theme = CacheSize.fromName(getThemeLabel(context));
        if (theme == CacheSize.LIGHT)
            return true;
        if (getAppMode() == RefreshMode.READER)
            return true;
        return false;
    }

    public void saveGalmuriText(Context context, BookFile file, DictionaryData data2) {
        dispatchPrefixed(context, ".text_galmuri", file, data2);
    }

    public void setBackupBookmark(boolean flag) {
        historyStore.showPages = flag;
        getNavigator().putBoolean("App", "Config.Backup.Bookmark", historyStore.showPages);
    }

    public void setShowFolderInfo(boolean flag) {
        getNavigator().putBoolean("App", "File.List.Folder.Info", flag);
    }

    public void setPageNavigation(boolean flag) {
        getNavigator().putBoolean("App", "File.List.Page.Navigation", flag);
    }

    public void setPlayPauseButton2(ShortcutAction actioncom) {
        getNavigator().putString("ImageView", "BT.button.play_pause", actioncom.name());
    }

    public void setImageGray(boolean flag) {
        setGray(PageType.IMAGE, flag);
    }

    public void setNextButtonAction(ShortcutAction actioncom) {
        getNavigator().putString("ImageView", "BT.button.next", actioncom.name());
    }

    public void setImageDisplayMode(boolean flag) {
        setDisplayMode(PageType.IMAGE, flag);
    }

    public void setListToolbar(SelectMode selecttype) {
        getOptions().selectMode = selecttype;
        getNavigator().putString("App", "File.List.Toolbar", getOptions().selectMode.name());
    }

    public void setEpubTtsAutoPlay(boolean flag) {
        getNavigator().putBoolean("TextView", "View.Epub.TTS.AutoPlay", flag);
    }

    public void setTtsTimerButtonFlag(boolean flag) {
        getNavigator().putBoolean("TextView", "TTS.control.button.timer", flag);
    }

    public void setTextGrayHigh(boolean flag) {
        setGrayHigh(PageType.TEXT, flag);
    }

    public void setShowPagePercent(boolean flag) {
        getOptions().hideOnScroll = flag;
        getNavigator().putBoolean("App", "View.Title.PagePer", getOptions().hideOnScroll);
    }

    public void setBoundAction(PageType callbackView, TouchGesture gesture, int dimx, int dimy, ActionCommand actioncom) {
        String key = keyFromPosition(gesture);
        String name = callbackView == PageType.IMAGE ? "ImageView" : "TextView";
        // For example, dimx 3 and dimy 2 give the key "<gesture key>.3_2".
        String prefix = String.format(Locale.getDefault(), "%s.%d_%d", key, dimx, dimy);
        getNavigator().putString(name, prefix, actioncom.name());
    }

    public void setTapAction(PageType callbackView, TapZone zone, ActionCommand actioncom) {
        String name = getViewName(callbackView);
        String key = keyFromZone(zone);
        getNavigator().putString(name, key, actioncom.name());
    }

    public void clearCache(Context context) {
        getCacheManager().reloadFromFile(context);
    }

    /**
     * Matches when the bookmark's path begins with the entry's path segments, ignoring case.
     * Returns the original aBookmark, not the working copy.
     */
    public FileRecord matchEntryPrefix(Context context, FileRecord cacheEntry, FileRecord aBookmark, boolean removed) {
        if (cacheEntry == null)
            return null;
        if (aBookmark == null)
            return null;

        // Works on a copy, so trimming the bookmark's segments leaves aBookmark intact.
        FileRecord bookmark = new FileRecord(aBookmark);

        List segments = cacheEntry.getSegments();
        List segments2 = bookmark.getSegments();

        if (segments.size() >= 2) {
            FileType e1 = FileType.fromExtension((String) segments.get(segments.size() - 2));
            FileType i1 = FileType.fromExtension((String) segments.get(segments.size() - 1));
            // Drops a trailing image segment inside a ZIP or EPUB container. After a PDF or TIFF,
            // the last segment is always dropped. A page inside an archive thus matches the
            // archive itself.
            if ((e1 == FileType.ZIP || e1 == FileType.EPUB || e1 == FileType.PDF || e1 == FileType.TIFF) && (i1 == FileType.IMAGE || e1 == FileType.PDF || e1 == FileType.TIFF)) {
                segments.remove(segments.size() - 1);
            }
        }

        if (segments2.size() >= 2) {
            FileType e2 = FileType.fromExtension((String) segments2.get(segments2.size() - 2));
            FileType i2 = FileType.fromExtension((String) segments2.get(segments2.size() - 1));
            if ((e2 == FileType.ZIP || e2 == FileType.EPUB || e2 == FileType.PDF || e2 == FileType.TIFF) && (i2 == FileType.IMAGE || e2 == FileType.PDF || e2 == FileType.TIFF)) {
                segments2.remove(segments2.size() - 1);
            }
        }

        // An entry with more segments than the bookmark can never be its prefix.
        if (segments.size() <= segments2.size()) {
            StringBuilder sb = new StringBuilder();
            StringBuilder sb2 = new StringBuilder();
            for (int i = 0; i < segments.size(); i++) {
                sb.append((String) segments.get(i));
                sb.append('\t');
            }
            for (int i = 0; i < segments2.size(); i++) {
                sb2.append((String) segments2.get(i));
                sb2.append('\t');
            }

            if (sb.length() <= sb2.length()) {
                // The count is the tab-joined length of the entry's segments, capped by both list
                // strings. For ["a.zip"], the count is 6, so "[a.zip" is compared with the first 6
                // characters of the bookmark's list string.
                int count = sb.length();
                try {
                    String str1 = segments.toString();
                    String str2 = segments2.toString();

                    if (count > str1.length())
                        count = str1.length();
                    if (count > str2.length())
                        count = str2.length();
                    sb = new StringBuilder(TextUtils2.substringSafe(str1, 0, count));
                    sb2 = new StringBuilder(TextUtils2.substringSafe(str2, 0, count));

                    if (sb.toString().equalsIgnoreCase(sb2.toString()))
                        return aBookmark;
                } catch (Exception ignored) {}
            }
        }
        return null;
    }

    /**
     * Returns a new FileRecord built from the stored one, or null when absent or on error.
     */
    public FileRecord getCachedEntry(Context context, FileRecord entry) {
        if (entry == null)
            return null;
        Lock locked = getEntryStore().readLock();
        try {
            int index;
            try {
                index = getEntryStore().indexOfEntry(context, entry.getFirstSegment());
            } catch (Exception ignored) {
                return null;
            }
            if (index >= 0) {
                try {
                    return new FileRecord(getEntryStore().getItem(index));
                } catch (Exception ignored) {}
            }
            return null;
        } finally {
            if (locked != null) {
                getEntryStore().unlock(locked);
            }
        }
    }
}
