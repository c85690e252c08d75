package app.viewer;

import app.viewer.option.ViewLayout;

import app.files.StorageEntry;
import app.files.FileRecord;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.recyclerview.ListLayoutType;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import app.config.StorageHelper;
import app.reader.settings.PageType;
import app.reader.settings.FileAction;
import app.reader.settings.ListMode;
import app.reader.settings.UploadMode;
import app.reader.settings.ViewerSetting;
import app.reader.settings.ShortcutAction;
import app.text.AttributeMap;
import app.config.AppUtils;
import app.ftp.RemoteFileCache;
import app.files.FileUtils;
import app.files.SortOrder;
import app.util.FileSystem;
import app.viewer.option.PageDirection;
import app.viewer.option.TouchAction2;
import app.viewer.option.TapZone;
import app.viewer.option.ExitPageMode;
import app.viewer.option.TextParseMode;
import app.viewer.option.ColorOption;
import app.viewer.option.TtsMode;
import app.reader.settings.NotchMode;
import app.reader.settings.StartupView;
import app.reader.settings.MenuTab;
import app.reader.settings.ReadState;
import app.reader.settings.ResetMode;
import textutil.TextUtils2;
import opds.DictionaryItem;

/**
 * Base class holding the viewer's preference accessors and the per-page handler registry.
 */
abstract class BaseViewer implements ItemDecoration {
	/**
	 * Pairs a page type with the Handler that serves it; the entries live in bindings.
	 */
	public static class HandlerEntry {
		public PageType callback;
		public Handler handler;

		public HandlerEntry(PageType callback, Handler handler) {
			this.callback = callback;
			this.handler = handler;
		}
	}

	protected boolean initialized;

	private final ViewerOptions appSettings;
	private final LayoutOptions imageSettings;
	public final FileSystem bookmarkStore;
	private final BookmarkStore2 bookList;
	private final List bookItems;
	/**
	 * Holds DictionaryItem entries that are saved through saveFtpOpds.
	 */
	private final List dictionaries;
	private String currentPath;
	private final AttributeMap coverCache;
	public MenuTab menuTab;
	/**
	 * Holds HandlerEntry items, at most one per page type as kept by registerCallback.
	 */
	private final List bindings;
	private boolean hideHeader;
	private boolean closed;

	/**
	 * Updates the cached option before persisting, so later reads see the new value without
	 * reloading.
	 */
	public void setFileHighlight(boolean enabled) {
		this.getOptions().showPageNumber = enabled;
		this.getNavigator().putBoolean("App", "File.HighLight", this.getOptions().showPageNumber);
	}

	public void setGestureListAppClose(boolean enabled) {
		this.getNavigator().putBoolean("App", "Gesture.List.AppClose", enabled);
	}

	public void setSplitTwoPageMode(boolean enabled) {
		this.getImageSettings().fixedLayout = enabled;
		this.getNavigator().putBoolean("ImageView", "Split.TwoPage.Mode", this.getImageSettings().fixedLayout);
	}

	public void setNetworkDownProgressBar(boolean enabled) {
		this.getNavigator().putBoolean("App", "Network.Down.ProgressBar", enabled);
	}

	/**
	 * A positive resource id clears the background image path. Zero or a negative id leaves the
	 * path as it is.
	 */
	public void setBackImageRes(int resId) {
		this.getNavigator().putInt("TextView", "Color.Back.Image.Res", resId);
		if(resId > 0) {
			this.setBackImagePath("");
		}
	}

	public void setChangeRubyGenerate(boolean enabled) {
		this.getNavigator().putBoolean("TextView", "Change.Ruby.Generate", enabled);
	}

	public void setTextViewRight(PageDirection direction) {
		this.getTextSettings().pageDirection = direction;
		this.getNavigator().putString("TextView", "View.Right", this.getTextSettings().pageDirection.name());
	}

	/**
	 * Kept in 10..90; for example 5 is stored as 10 and 95 as 90.
	 */
	public void setTouchSizeHorzRatio(int ratio) {
		if(ratio < 10) {
			ratio = 10;
		}

		if(ratio > 90) {
			ratio = 90;
		}

		this.getNavigator().putInt("App", "Touch.Size.Horz.Ratio", ratio);
	}

	public void setMouseButtonLeft(TouchAction2 action) {
		this.getOptions().volumeUpAction = action;
		this.getNavigator().putString("App", "Mouse.Button.Left", this.getOptions().volumeUpAction.name());
	}

	/**
	 * The current path is the default, and the stored value is decoded before it replaces it.
	 */
	public String getDefaultPath() {
		this.currentPath = TextUtils2.decodeEz(this.getNavigator().getString("App", "Path.Def", this.currentPath));
		return this.currentPath;
	}

	/**
	 * Load, change, save. Any failure is ignored, so the change may be lost without notice.
	 */
	public void putFtpSearchEntry(Context context, String key, String value) {
		try {
			AttributeMap map = FileUtils.loadProperties(context, "easyview.ftp_opds_search");
			map.put(key, value);
			this.saveOpdsSearch(context, map);
		} catch(Exception ignored) {}
	}

	public boolean isAppPassCheckAlways() {
		return this.getNavigator().getBoolean("App", "App.Pass.Check.Always", false);
	}

	public String getConfigBackupHost() {
		return this.getNavigator().getString("App", "Config.Backup.Host", "");
	}

	public boolean isFilePosNoSave() {
		return this.getNavigator().getBoolean("App", "File.Pos.NoSave", false);
	}

	public ShortcutAction getButtonPlayPause() {
		return ShortcutAction.parse(this.getNavigator().getString("ImageView", "BT.button.play_pause", ShortcutAction.TTS.name()));
	}

	public boolean isImageSupported() {
		return this.isGrayLow(PageType.IMAGE);
	}

	/**
	 * Never throws. A null current record or any failure gives NONE. Without a second record, the
	 * status comes from the current record's first path segment.
	 */
	public ReadState resolveReadState(Context context, FileRecord currentRecord, FileRecord record, boolean all) {
		try {
			if(currentRecord == null) {
				return ReadState.NONE;
			} else {
				return record != null?this.resolveReadStatus(context, currentRecord, record):this.findFileStatusOrRemote(context, currentRecord.getFirstSegment(), all);
			}
		} catch(Exception ex) {
			return ReadState.NONE;
		}
	}

	public ExitPageMode getKeyBack() {
		this.getTextSettings().onBackAction = ExitPageMode.parse(this.getNavigator().getString("TextView", "Key.Back", this.getTextSettings().onBackAction.name()));
		return this.getTextSettings().onBackAction;
	}

	public String getRubyColorText() {
		return this.getNavigator().getString("TextView", "Ruby.color.text", "@TEXT_COLOR");
	}

	public PageDirection getTextViewRight() {
		this.getTextSettings().pageDirection = PageDirection.fromName(this.getNavigator().getString("TextView", "View.Right", this.getTextSettings().pageDirection.name()));
		return this.getTextSettings().pageDirection;
	}

	/**
	 * The default depends on isVersionOk and applies only until a value is stored.
	 */
	public boolean isTouchAreaShow() {
		boolean versionOk = this.isVersionOk();
		return this.getNavigator().getBoolean("App", "Touch.Area.Show", versionOk);
	}

	/**
	 * Returns false without reading the preference when not busy; otherwise the stored flag is
	 * cached on the style for that page type.
	 */
	public boolean updateSaturationEffect(PageType type) {
		if(!this.isBusy()) {
			return false;
		} else {
			Big5Scorer style = this.getStyleFor(type);
			style.saturation = this.getNavigator().getBoolean(this.getViewName(type), "View.Effect.Color.Saturation", false);
			return style.saturation;
		}
	}

	/**
	 * A pending delay changes only the default to OPEN. A stored value still overrides it.
	 */
	public StartupView getFileOpenZip() {
		StartupView current = this.getOptions().fileOpenMode;
		if(this.hasPendingDelay()) {
			current = StartupView.OPEN;
		}

		this.getOptions().fileOpenMode = StartupView.parse(this.getNavigator().getString("App", "File.Open.Zip", current.name()));
		return this.getOptions().fileOpenMode;
	}

	public boolean isFullScreenActive(Activity activity, boolean horizonCheck) {
		boolean fullscreen = false;
		NotchMode mode = this.getDisplayCutout(activity);
		// Reduced, this sets fullscreen only for FULL_HIDE and FULL_NOTCH_HIDE. FULL and
		// FULL_NOTCH leave it false.
		if(mode != NotchMode.FULL && (mode == NotchMode.FULL_HIDE || mode != NotchMode.FULL_NOTCH && mode == NotchMode.FULL_NOTCH_HIDE)) {
			fullscreen = true;
		}

		// Landscape always gives false. In portrait the result is true unless the cutout mode
		// hides the bar.
		return AppUtils.isPortraitMode(activity)?!fullscreen:false;
	}

	/**
	 * Same load-change-save pattern as putFtpSearchEntry; failures are ignored.
	 */
	public void addFtpOpdsSearchItem(Context context, String key) {
		try {
			AttributeMap map = FileUtils.loadProperties(context, "easyview.ftp_opds_search");
			map.addKey(key);
			this.saveOpdsSearch(context, map);
		} catch(Exception ignored) {
			;
		}

	}

	public void setFileHighlightDone(boolean enabled) {
		this.getOptions().showProgress = enabled;
		this.getNavigator().putBoolean("App", "File.HighLight.Done", this.getOptions().showProgress);
	}

	public void setGestureTts(TtsMode mode) {
		this.getNavigator().putString("App", "Gesture.TTS", mode.name());
	}

	public void setSplitTwoPageSizeCheck(boolean enabled) {
		this.getImageSettings().useSystemBar = enabled;
		this.getNavigator().putBoolean("ImageView", "Split.TwoPage.SizeCheck", this.getImageSettings().useSystemBar);
	}

	public void setNetworkDownAll(FileAction action) {
		this.getOptions().tapAction = action;
		this.getNavigator().putString("App", "Network.Down.All", this.getOptions().tapAction.name());
	}

	public void setKeyBackValue(ExitPageMode mode) {
		this.getTextSettings().onBackAction = mode;
		this.getNavigator().putString("TextView", "Key.Back", this.getTextSettings().onBackAction.name());
	}

	public void setRubyColorText(String value) {
		if(value == null || value.isEmpty()) {
			value = "@TEXT_COLOR";
		}

		this.getNavigator().putString("TextView", "Ruby.color.text", value);
	}

	public void setTextModeFlag(boolean enabled) {
		this.setBlur(PageType.TEXT, enabled);
	}

	/**
	 * Kept in 10..80, a narrower upper bound than the ratio setters.
	 */
	public void setTouchSizeVertCenter(int ratio) {
		if(ratio < 10) {
			ratio = 10;
		}

		if(ratio > 80) {
			ratio = 80;
		}

		this.getNavigator().putInt("App", "Touch.Size.Vert.Center", ratio);
	}

	public void setMouseButtonMiddle(TouchAction2 action) {
		this.getOptions().ttsAction = action;
		this.getNavigator().putString("App", "Mouse.Button.Middle", this.getOptions().ttsAction.name());
	}

	/**
	 * Entries are matched by key. A match is updated in place, otherwise a copy of the record is
	 * appended. The list is saved in both cases. Returns true only when an entry was replaced and
	 * the save did not throw. A failed save still leaves the in-memory list changed.
	 */
	public boolean addFavorite(Context context, DictionaryItem record) {
		boolean replaced = false;

		try {
			int index = indexOfItemByName(dictionaries, record.getKey());
			if(index >= 0) {
				DictionaryItem existing = (DictionaryItem) dictionaries.get(index);
				existing.update(record);
				dictionaries.set(index, existing);
			} else {
				dictionaries.add(new DictionaryItem(record));
			}

			saveFtpOpds(context, dictionaries);
			if(index >= 0) {
				replaced = true;
			}
		} catch(Exception ignored) {}

		return replaced;
	}

	public boolean loadPopupMode() {
		this.getOptions().verticalText = this.getNavigator().getBoolean("App", "Popup.Mode", this.getOptions().verticalText);
		return this.getOptions().verticalText;
	}

	public UploadMode getConfigBackupUpload() {
		return UploadMode.fromName(this.getNavigator().getString("App", "Config.Backup.Upload.Auto", UploadMode.UPLOAD.name()));
	}

	public boolean isFileSortFirst() {
		return this.getNavigator().getBoolean("App", "File.Sort.First", false);
	}

	public ShortcutAction getButtonPrev() {
		return ShortcutAction.parse(this.getNavigator().getString("ImageView", "BT.button.prev", ShortcutAction.PAGE_PREV.name()));
	}

	public boolean isImageDisplayOn() {
		return this.isColorLow(PageType.IMAGE);
	}

	/**
	 * Checks run in a fixed order, and the first match wins: starred gives READ_DONE, then the
	 * last-opened folder gives READ_LAST, then the same folder touched within seven days gives
	 * READ. currentRecord must not be null here; resolveReadState guards that case.
	 */
	public ReadState resolveReadStatus(Context context, FileRecord currentRecord, FileRecord record) {
		ReadState status = ReadState.NONE;
		if(record == null) {
			status = ReadState.NONE;
		} else if(record.isStarred()) {
			status = ReadState.READ_DONE;
		} else {
			String currentPath = StorageHelper.trimPath(context, currentRecord.getFirstSegment());
			// Reduces a file to its parent folder, ending in a slash, so files and folders compare
			// alike. For example "/books/a.zip" becomes "/books/". The comparison ignores case.
			currentPath = AppUtils.withTrailingSlash(currentRecord.isFile()?AppUtils.getParentPath(AppUtils.trimTrailingSlash(currentPath)):currentPath);
			String lastPath = MyApp.app.getLastPageText();
			if(!lastPath.isEmpty() && currentPath.equalsIgnoreCase(AppUtils.withTrailingSlash(StorageHelper.trimPath(context, lastPath)))) {
				status = ReadState.READ_LAST;
			} else {
				String compareDate = StorageHelper.trimPath(context, record.getFirstSegment());
				compareDate = AppUtils.withTrailingSlash(record.isFile()?AppUtils.getParentPath(AppUtils.trimTrailingSlash(compareDate)):compareDate);
				if(currentPath.equalsIgnoreCase(compareDate)) {
					long date1 = System.currentTimeMillis();
					long date2 = record.getModifiedAt();
					// read within the last seven days
					if(date1 - date2 < 604800000L) {
						status = ReadState.READ;
					}
				}
			}
		}

		return status;
	}

	public boolean isChangeHanja() {
		return this.getNavigator().getBoolean("TextView", "Change.Hanja", false);
	}

	public TextParseMode getRubyType() {
		this.getTextSettings().scrollMode = TextParseMode.parse(this.getNavigator().getString("TextView", "Ruby.Type", this.getTextSettings().scrollMode.name()));
		return this.getTextSettings().scrollMode;
	}

	public boolean isTextOptionEnabled() {
		return this.isBlur(PageType.TEXT);
	}

	/**
	 * Any zone other than the four corners maps to the default key.
	 */
	public String getViewKey(TapZone zone) {
		return zone == TapZone.TOP_LEFT ? "Touch.Corner.top_left" : (zone == TapZone.TOP_RIGHT ? "Touch.Corner.top_right" : (zone == TapZone.BOTTOM_LEFT ? "Touch.Corner.bottom_left" : (zone == TapZone.BOTTOM_RIGHT ? "Touch.Corner.bottom_right" : "Touch.Corner.default")));
	}

	/**
	 * The default level is 100, and the stored value is normalised before use.
	 */
	public int getEffectSaturationLevel(PageType type) {
		int level = this.getNavigator().getInt(this.getViewName(type), "View.Effect.Color.Saturation.Level", 100);
		level = this.bookmarkStore.normalizeLevel(level);
		return level;
	}

	public void addGroupView(ViewGroup target, int count) {
		this.updateGroupVisibility(target, count, false);
	}

	public boolean isReady() {
		return this.isBusy();
	}

	/**
	 * The trailing slash is trimmed so the lookup matches stored keys. A path that becomes empty
	 * skips the save. A path that is not found still rewrites the saved list.
	 */
	public void removeFavorite(Context context, String path) {
		if (path == null) return;
		try {
			String purePath = AppUtils.trimTrailingSlash(path);
			if(!purePath.isEmpty()) {
				int index = indexOfItemByName(dictionaries, purePath);
				if(index >= 0) {
					dictionaries.remove(index);
				}

				saveFtpOpds(context, dictionaries);
			}
		} catch(Exception e) {}
	}

	public void setFileHighlightOld(boolean enabled) {
		this.getOptions().showFileName = enabled;
		this.getNavigator().putBoolean("App", "File.HighLight.Old", this.getOptions().showFileName);
	}
	/**
	 * Existing handlers are released before every registration. A null handler is not stored;
	 * ensureHandler is called for the type instead. A known type has its entry overwritten in
	 * place rather than duplicated. Failures are swallowed.
	 */
	public void registerCallback(PageType type, Handler handler) {
		try {
			this.releaseHandlers();
			if(handler == null) {
				this.ensureHandler(type);
			} else {
				int index = indexOfTarget(type);
				if(index < 0) {
					HandlerEntry entry = new HandlerEntry(type, handler);
					bindings.add(entry);
				} else {
					HandlerEntry entry = (HandlerEntry) bindings.get(index);
					entry.callback = type;
					entry.handler = handler;
					bindings.set(index, entry);
				}
			}
		} catch(Exception e) {}
	}

	public void setSplitTwoPageSkip(boolean enabled) {
		this.getImageSettings().wrapText = enabled;
		this.getNavigator().putBoolean("ImageView", "Split.TwoPage.Skip", this.getImageSettings().wrapText);
	}

	public void setOptionQuickPath(ListMode mode) {
		this.getOptions().navMode = mode;
		this.getNavigator().putString("App", "Option.QuickPath", this.getOptions().navMode.name());
	}

	public void setChangeHanja(boolean enabled) {
		this.getNavigator().putBoolean("TextView", "Change.Hanja", enabled);
	}

	public void setRubyTypeValue(TextParseMode mode) {
		this.getTextSettings().scrollMode = mode;
		this.getNavigator().putString("TextView", "Ruby.Type", this.getTextSettings().scrollMode.name());
	}

	public void setTextNpFlag(boolean enabled) {
		this.setBlurMore(PageType.TEXT, enabled);
	}

	/**
	 * Kept in 10..90.
	 */
	public void setTouchSizeVertRatio(int ratio) {
		if(ratio < 10) {
			ratio = 10;
		}

		if(ratio > 90) {
			ratio = 90;
		}

		this.getNavigator().putInt("App", "Touch.Size.Vert.Ratio", ratio);
	}

	public void setMouseButtonRight(TouchAction2 action) {
		this.getOptions().toolbarAction = action;
		this.getNavigator().putString("App", "Mouse.Button.Right", this.getOptions().toolbarAction.name());
	}

	public void addEntryWithView(Context context, String entry, ViewLayout viewMode, PageDirection textMode) {
		try {
			ViewerSetting setting = new ViewerSetting(viewMode, textMode);
			this.addEntryData(context, entry, setting);
		} catch(Exception ignored) {
			;
		}

	}

	public String getAppFirstDate() {
		String value = "";

		try {
			value = this.getNavigator().getString("App", "App.First.Date", "");
		} catch(Exception ignored) {
			;
		}

		return value;
	}

	public boolean isFileSortReverse() {
		return this.getNavigator().getBoolean("App", "File.Sort.Reverse", false);
	}

	/**
	 * An empty stored value also falls back to opaque black.
	 */
	public String getColorBack() {
		String res = this.getNavigator().getString("ImageView", "Color.Back", "#FF000000");
		if(res == null || res.isEmpty()) {
			res = "#FF000000";
		}

		return res;
	}

	public boolean isImageAllowed() {
		return this.isGrayHigh(PageType.IMAGE);
	}

	public Handler getMainHandler() {
		return this.getHandler(PageType.MAIN);
	}

	public boolean isChangeJapan() {
		return this.getNavigator().getBoolean("TextView", "Change.Japan", false);
	}

	public boolean isChangeRuby() {
		return this.getNavigator().getBoolean("TextView", "Change.Ruby", true);
	}

	public boolean isTextOptionAllowed() {
		return this.isBlurMore(PageType.TEXT);
	}

	/**
	 * Column 0 is left and row 0 is top; any other value counts as right or bottom.
	 */
	public TapZone cornerOf(int column, int row) {
		TapZone zone;
		if(column == 0) {
			if(row == 0) {
				zone = TapZone.TOP_LEFT;
			} else {
				zone = TapZone.BOTTOM_LEFT;
			}
		} else if(row == 0) {
			zone = TapZone.TOP_RIGHT;
		} else {
			zone = TapZone.BOTTOM_RIGHT;
		}

		return zone;
	}

	public float getEffectSaturation(PageType type) {
		return this.bookmarkStore.toFactor(this.getEffectSaturationLevel(type));
	}

	public List listBooks(Context context, SortOrder order) {
		return this.listFilteredBooks(context, (String)null, order);
	}

	public boolean canOpen(Context context) {
		return this.isBusy() || this.checkBannerDate(context);
	}

	public void removeFavoriteFile(Context context, String pathName) {
		try {
			FileRecord record = FileRecord.parse(pathName);
			if(record == null) {
				return;
			}

			// Must normalise the path exactly as addEntryData does, or the stored line is not
			// found.
			pathName = StorageHelper.trimPath(context, record.getFirstSegment());
			pathName = pathName.toLowerCase();

			List<String> savedList = this.getSavedList(context);
			int index = indexOfItemByPrefix(savedList, pathName);
			if(index >= 0) {
				savedList.remove(index);
			}

			this.saveSplitList(context, savedList);
		} catch(Exception ignored) {
			;
		}

	}

	public void openDefaultMenu(ListLayoutType layoutType) {
		this.saveListType("", layoutType);
	}

	public void setHistoryDelAuto(boolean enabled) {
		this.getOptions().fullscreen = enabled;
		this.getNavigator().putBoolean("App", "History.Del.Auto", this.getOptions().fullscreen);
	}

	public void setImageViewRight(PageDirection direction) {
		this.getImageSettings().scrollDirection = direction;
		this.getNavigator().putString("ImageView", "View.Right", this.getImageSettings().scrollDirection.name());
	}

	/**
	 * Looks the path up, changes it and saves it while holding the entry-store lock; the finally
	 * block unlocks even when a lookup throws. Returns the store index, a negative index when the
	 * path is not stored, or -1 when the path cannot be parsed or anything throws.
	 */
	public int updateBookmark(Context context, String path, boolean starred) {
		try {
			FileRecord record = null;
			Lock lock = this.getEntryStore().lock();

			int index;
			try {
				index = this.getEntryStore().indexOfPath(context, path);
				if(index >= 0) {
					record = this.getEntryStore().getItem(index);
					record.setStarred(starred);
					this.getEntryStore().replaceItem(index, record);
					// Saves the entry flag only when the changed record is the last item in the
					// store.
					if(index >= this.getEntryStore().size() - 1) {
						this.saveEntryFlag(context, record.toString(), true);
					}

					this.isTtsAvailable(context);
					this.refreshState(context);
				}

				// The path is not in the store, so starring falls back to the parsed record, or to
				// the matching entry found by findEntry.
				if(record == null) {
					record = FileRecord.parse(path);
					if(record == null) {
						return -1;
					}

					FileRecord existing = this.findEntry(context, record);
					if(existing != null) {
						record = existing;
					}
				}

				record.setStarred(starred);
			} finally {
				if(lock != null) {
					this.getEntryStore().unlock(lock);
				}

			}

			// Runs after the lock is released, so the cache queue is never fed while the store is
			// locked.
			CacheManager.enqueue(context, record);
			return index;
		} catch(Exception e) {
			return -1;
		}
	}

	public void setChangeJapanFlag(boolean enabled) {
		this.getNavigator().putBoolean("TextView", "Change.Japan", enabled);
	}

	public void setChangeRubyFlag(boolean enabled) {
		this.getNavigator().putBoolean("TextView", "Change.Ruby", enabled);
	}

	public void setTextOpFlag(boolean enabled) {
		this.setBoldText(PageType.TEXT, enabled);
	}

	/**
	 * Null or empty data deletes the file rather than writing an empty one. Otherwise FileWriter
	 * replaces the whole file. The file name embeds the caller's name unchanged, and I/O errors
	 * are ignored.
	 */
	public void writeUserData(Context context, String name, String data) {
		if(context == null) {
			return;
		}

		try {
			String fileName = "ezview.temp.user.data_" + name + ".ucfg";
			fileName = this.translatePath(fileName);
			if(data != null && !data.isEmpty()) {
				try(BufferedWriter writer = new BufferedWriter(new FileWriter(fileName))) {
					writer.write(data);
				}
			} else {
				StorageEntry storage = new StorageEntry(context, fileName);
				if(storage.exists()) {
					storage.delete();
				}
			}
		} catch(Exception ignored) {
			;
		}

	}

	public void setMouseWheelScroll(TouchAction2 action) {
		this.getOptions().longPressAction = action;
		this.getNavigator().putString("App", "Mouse.Wheel.Scroll", this.getOptions().longPressAction.name());
	}

	/**
	 * entry must not be null; it is trimmed before use. The parent folder is mapped through the
	 * cache database. When no key comes back the result is null; otherwise the parsed record is
	 * cleared and reloaded from that key.
	 */
	public FileRecord findEntry2(Context context, String entry) {
		entry = entry.trim();
		if(entry.isEmpty()) {
			return null;
		} else {
			try {
				FileRecord record = FileRecord.parse(entry);
				if(record == null) {
					return null;
				}

				entry = AppUtils.getParentPath(record.getFirstSegment());
				entry = AppUtils.withTrailingSlash(RemoteFileCache.resolvePathWithEncoding(context, entry, false));
				entry = CacheManager.getManager().getCacheDatabase().getKeyForPath(context, entry);
				if(entry != null && !entry.isEmpty()) {
					entry = StorageHelper.trimPath(context, entry);
					record.clearAll();
					record.reload(entry);
					return record;
				}
			} catch(Exception ignored) {
				;
			}

			return null;
		}
	}

	/**
	 * Each saved line is "<lower-cased trimmed path>=<setting>". The first entry matching the path
	 * prefix is removed before appending, so re-adding a path moves it to the end. Lower-casing
	 * makes the match ignore case.
	 */
	public void addEntryData(Context context, String pathName, ViewerSetting setting) {
		if (setting == null) return;
		try {
			FileRecord record = FileRecord.parse(pathName);
			if(record == null) {
				return;
			}
			pathName = StorageHelper.trimPath(context, record.getFirstSegment());
			pathName = pathName.toLowerCase();

			List<String> newList = getSavedList(context);
			int index = indexOfItemByPrefix(newList, pathName);
			if(index >= 0) {
				newList.remove(index);
			}

			newList.add(pathName + "=" + setting.toString());
			this.saveSplitList(context, newList);
		} catch(Exception e) {}
	}

	/**
	 * Only a non-empty path is trimmed; an empty one is returned as is.
	 */
	public String getStartupPath(Context context) {
		this.getOptions().lastPath = this.getNavigator().getString("App", "App.Startup.Path", this.getOptions().lastPath);
		if(!this.getOptions().lastPath.isEmpty()) {
			this.getOptions().lastPath = StorageHelper.trimPath(context, this.getOptions().lastPath);
		}

		return this.getOptions().lastPath;
	}

	public String getTodayDate() {
		String value = AppUtils.formatDate(System.currentTimeMillis(), "yyyyMMdd");
		return value;
	}

	public SortOrder getFileSortType() {
		this.getOptions().sortBy = SortOrder.fromName(this.getNavigator().getString("App", "File.Sort.Type", this.getOptions().sortBy.name()));
		return this.getOptions().sortBy;
	}

	public ColorOption getColorBackMode() {
		this.getImageSettings().backgroundColor = ColorOption.parse(this.getNavigator().getString("ImageView", "Color.Back.Mode", this.getImageSettings().backgroundColor.name()));
		return this.getImageSettings().backgroundColor;
	}

	public boolean isImageNcEnabled() {
		return this.isColorHigh(PageType.IMAGE);
	}

	/**
	 * A stored negative value means "not set", and the current brightness is then read from the
	 * context. Without a context the negative value is returned.
	 */
	public int getScreenBright(Context context) {
		this.getOptions().savedPage = this.getNavigator().getInt("App", "Screen.Bright", this.getOptions().savedPage);
		if(this.getOptions().savedPage < 0 && context != null) {
			try {
				this.getOptions().savedPage = this.readBrightness(context);
			} catch(Exception ignored) {
				;
			}
		}

		return this.getOptions().savedPage;
	}

	/**
	 * Clamped to -10..10 on read as well as write, so an out-of-range stored value is never
	 * returned.
	 */
	public int getCharSpace() {
		this.getTextSettings().startPage = this.getNavigator().getInt("TextView", "CharSpace", this.getTextSettings().startPage);
		if(this.getTextSettings().startPage > 10) {
			this.getTextSettings().startPage = 10;
		}

		if(this.getTextSettings().startPage < -10) {
			this.getTextSettings().startPage = -10;
		}

		return this.getTextSettings().startPage;
	}

	public int getScreenOrientation() {
		this.getTextSettings().retryCount = this.getNavigator().getInt("TextView", "Screen.Orientation", this.getTextSettings().retryCount);
		return this.getTextSettings().retryCount;
	}

	public boolean isTextAcEnabled() {
		return this.toggleBold(PageType.TEXT);
	}

	/**
	 * Same busy gate as updateSaturationEffect.
	 */
	public boolean updateSharpEffect(PageType type) {
		if(!this.isBusy()) {
			return false;
		} else {
			Big5Scorer style = this.getStyleFor(type);
			style.sharp = this.getNavigator().getBoolean(this.getViewName(type), "View.Effect.Color.Sharp", false);
			return style.sharp;
		}
	}

	/**
	 * Never returns null. A list still stale after clearCache, or any failure, gives an empty
	 * list. Each backing list is loaded only while it is empty.
	 */
	public List listFilteredBooks(Context context, String keyword, SortOrder order) {
		try {
			PendingMessageHolder.initLibrary(context);
			if(this.bookList.isStale()) {
				this.clearCache(context);
			}

			if(this.bookItems.isEmpty()) {
				this.importFavorites(context);
			}

			if(this.dictionaries.isEmpty()) {
				this.reloadList(context);
			}

			return this.bookList.isStale()?new ArrayList():this.bookList.listEntries(context, keyword, order);
		} catch(Exception ignored) {
			return new ArrayList();
		}
	}

	public boolean isAppInitialized() {
		return MyApp.app.isBluetoothEnabled();
	}

	public void resetLoading() {
		this.initialized = false;
	}

	public void setPopupMode(boolean enabled) {
		this.getOptions().verticalText = enabled;
		this.getNavigator().putBoolean("App", "Popup.Mode", this.getOptions().verticalText);
	}

	/**
	 * A null or unknown tab falls back to the default menu.
	 */
	public void openMenuTab(MenuTab menuTab, ListLayoutType layoutType) {
		if(menuTab == MenuTab.MENU_TAB_FAVOR) {
			this.loadFavorites(layoutType);
		} else if(menuTab == MenuTab.MENU_TAB_HISTORY) {
			this.detachRecycler(layoutType);
		} else if(menuTab == MenuTab.MENU_TAB_BOOKMARK) {
			this.attachRecycler(layoutType);
		} else {
			this.openDefaultMenu(layoutType);
		}

	}

	public void setHistoryHide(boolean enabled) {
		this.getNavigator().putBoolean("App", "History.Hide", enabled);
	}

	public void setImageOpFlag(boolean enabled) {
		this.setBlur(PageType.IMAGE, enabled);
	}

	public void setFileFinish(ResetMode mode) {
		this.getOptions().duplicateAction = mode;
		this.getNavigator().putString("App", "File.Finish", this.getOptions().duplicateAction.name());
	}

	public void setCharSpace(int value) {
		if(value > 10) {
			value = 10;
		}

		if(value < -10) {
			value = -10;
		}

		// Writes only when the clamped value differs from the cached one.
		if(this.getTextSettings().startPage != value) {
			this.getTextSettings().startPage = value;
			this.getNavigator().putInt("TextView", "CharSpace", this.getTextSettings().startPage);
		}
	}

	public void setScreenOrientation2(int value) {
		this.getTextSettings().retryCount = value;
		this.getNavigator().putInt("TextView", "Screen.Orientation", this.getTextSettings().retryCount);
	}

	public void setTextPpFlag(boolean enabled) {
		this.setBoldMore(PageType.TEXT, enabled);
	}

	public void writeUserDataTime(Context context, String key, long time) {
		try {
			this.writeUserData(context, key, String.valueOf(time));
		} catch(Exception ignored) {
			;
		}

	}

	public void setMouseUse(boolean enabled) {
		this.getOptions().hasFooter = enabled;
		this.getNavigator().putBoolean("App", "Mouse.Use", this.getOptions().hasFooter);
	}
}
