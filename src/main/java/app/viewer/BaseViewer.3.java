package app.viewer;

import tts.text.DictionaryData;

import app.viewer.option.PauseMark;
import app.viewer.option.ReadingDirection;
import app.viewer.option.TouchGesture;

import app.text2.TextEncoding;
import app.files.FileRecord;
import app.files.FileUtils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.ViewGroup;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.ezview.PageAnimation;
import com.alvario.easyview.recyclerview.ListLayoutType;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import app.config.AppUtils;
import app.config.ConfigStore;
import app.config.ConnectionProfile;
import app.config.LockHelper;
import app.config.StorageHelper;
import app.reader.settings.BookFile;
import app.reader.settings.MenuTab;
import app.reader.settings.MessageCode;
import app.reader.settings.PageType;
import app.reader.settings.SaveMode;
import app.reader.settings.ScanScope;
import app.reader.settings.TextSize;
import app.reader.settings.VerticalAlign;
import app.reader.settings.ViewMode;
import app.text.AttributeMap;
import app.io.BrightnessMapper;
import app.io.ColorFilter;
import app.io.ContrastMapper;
import app.io.FileSystem;
import app.cache.FileCache;
import app.browser.FileBrowserBase;
import opds.DictionaryItem;
import textutil.TextUtils2;

abstract class BaseViewer implements ViewerDefaults {
	public static class HandlerEntry {
		public PageType callback;
		public Handler handler;

		public HandlerEntry(PageType type, Handler handler) {
			this.callback = type;
			this.handler = handler;
		}
	}

	protected enum ShowMode {
		SHOW,
		HIDE;

		public boolean isHidden() {
			return this == HIDE;
		}
	}

	/**
	 * An empty key2 returns key1 alone. For example, ("a", "") gives "a" and ("a", "b") gives
	 * "a.b".
	 */
	public static String joinKey(String key1, String key2) {
		return key2.isEmpty() ? key1 : key1 + "." + key2;
	}

	protected final CacheManager host;
	protected final LockHelper cacheStore;
	private final ViewerOptions appSettings;
	private final boolean initialized;
	private final ConfigStore config;
	private final List bookItems;
	private final List dictionaries;
	private final PageAnimation textPage;
	private final PageAnimation imagePage;
	private final AttributeMap coverCache;
	private final AttributeMap folderFilter;
	private final SessionState session;
	public long timestamp;
	public MenuTab menuTab;

	protected int delayMs;

	protected int historySize;

	protected int pageWidth;

	protected boolean active;
	private final List bindings;

	protected long elapsedTime;

	protected boolean scrolling;

	protected long lastModified;
	private FileCache currentFile;
	private long expiry;

	private boolean hudPinned;

	private boolean dirty;

	private boolean hudEnabled;

	private boolean active2;

	private boolean autoSave2;

	private boolean autoSave;

	private boolean closed;

	private long lastAccess;
	public final BrightnessMapper brightnessMapper;
	public final ContrastMapper contrastMapper;
	public final ColorFilter colorFilter;
	public final FileSystem bookmarkStore;

	/**
	 * The checks run in order, so getDecorView is reached only after the window is known to be
	 * non-null.
	 */
	private boolean isActivityAlive(Activity activity) {
		if (activity == null) {
			return false;
		} else if (activity.isFinishing()) {
			return false;
		} else if (activity.getWindow() == null) {
			return false;
		} else if (activity.getWindow().getDecorView() == null) {
			return false;
		} else {
			return AppUtils.isScreenInteractive(activity);
		}
	}

	/**
	 * This runs only when isUnavailable is true. folderFilter gets the reverse mapping, value to
	 * key. An exception returns false, and pairs already put stay in folderFilter.
	 */
	private boolean copyPrefs(Context context) {
		if (!this.isUnavailable()) {
			return false;
		} else {
			try {
				this.coverCache.load(context, this.getSyncPath());

				for (int i = 0; i < this.coverCache.size(); i++) {
					this.folderFilter.put(this.coverCache.valueAt(i), this.coverCache.keyAt(i));
				}

				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}

	private DictionaryData loadGalmuri(Context context, BookFile position, DictionaryData galmuriData) {
		return this.getEasyviewSetting(context, ".text_galmuri", position, galmuriData);
	}

	private ListLayoutType getListType(String bookPath) {
		String key = "File.List.Type" + bookPath;
		ListLayoutType listType = this.getOptions().listOrientation;
		return ListLayoutType.fromName(
			this.getNavigator().getString("App", key, listType.name())
		);
	}

	/**
	 * The reset happens before the load, so a failed load returns the same object reset or partly
	 * filled, never null.
	 */
	private DictionaryData loadInto(Context context, DictionaryData data, String configKey) {
		try {
			data.reset();
			data.load(context, configKey);
		} catch (Exception e) {
		}


		return data;
	}

	private DictionaryData loadNew(Context context, String configKey) {
		DictionaryData data = new DictionaryData();
		return this.loadInto(context, data, configKey);
	}

	private DictionaryData loadTextReplace(Context context, BookFile position, DictionaryData data) {
		return this.getEasyviewSetting(context, ".text_replace", position, data);
	}

	private DictionaryData loadTitleList2(Context context, BookFile position, DictionaryData data) {
		return this.getEasyviewSetting(context, ".text_title_list", position, data);
	}

	private String loadKeyImage(Context context, PageType mode) {
		String keyCodePath = MyApp.app.getKeyCodePath(mode);
		return FileUtils.readFileAsText(context, keyCodePath);
	}

	private String getFtpFile() {
		return this.getEasyviewFile(".ftp");
	}

	/**
	 * The file is decoded only in non-debuggable builds, matching writeFtpFile, which encodes only
	 * then. A file written by one kind of build is read back unchanged only by the same kind.
	 * Null, empty or unreadable content gives "".
	 */
	private String readFtpConfig(Context context) {
		try {
			String content = FileUtils.readTextWithCharset(context, this.getFtpFile(), TextEncoding.ttUTF8);
			if (content != null && !content.isEmpty()) {
				boolean debuggable = AppUtils.checkDebuggable(context);
				return !debuggable ? TextUtils2.decodeEz(content) : content;
			}
		} catch (Exception e) {
		}


		return "";
	}

	private boolean writeFtpFile(Context context, String content) {
		String encoded = content;
		if (!AppUtils.checkDebuggable(context)) {
			encoded = TextUtils2.encodeEz(content);
		}

		return FileUtils.writeTextFileOverwrite(context, this.getFtpFile(), encoded);
	}

	/**
	 * When not busy, the stored flag is not read and the result is always true.
	 */
	private boolean readFlag(String bookPath) {
		if (this.isBusy()) {
			return this.getNavigator().getBoolean("App", bookPath, true);
		} else {
			return true;
		}
	}

	private boolean saveSource(Context context) {
		if (!this.isUnavailable()) {
			return false;
		} else {
			try {
				this.coverCache.save(context, this.getSyncPath());
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}

	private void saveListType(String bookPath, ListLayoutType listType) {
		String key = "File.List.Type" + bookPath;
		this.getNavigator().putString("App", key, listType.name());
	}

	/**
	 * Any exception ends the method silently, which can leave store partly written.
	 */
	private void writeBackup(Context context, ConfigStore store, boolean backup) {
		try {
			if (backup) {
				StringBuilder items = new StringBuilder();
				List favorites = this.getDictionaryStore().getItems();

				for (int i = 0; i < favorites.size(); i++) {
					items.append(StorageHelper.trimPath(context, ((FileRecord) favorites.get(i)).toString()));
					items.append('\n');
				}

				store.putBlock("@Favorites", "");
				store.putString("App", "App.Favorites", TextUtils2.encodeEz(items.toString()));
				StringBuilder historyPaths = new StringBuilder();
				List historyItems = this.getEntryStore().getItems();

				for (int i = 0; i < historyItems.size(); i++) {
					historyPaths.append(StorageHelper.trimPath(context, ((FileRecord) historyItems.get(i)).toString()));
					historyPaths.append('\n');
				}

				store.putBlock("@History", "");
				store.putString("App", "App.History", TextUtils2.encodeEz(historyPaths.toString()));
				StringBuilder bookmarkPaths = new StringBuilder();
				List bookmarkItems = this.getBookmarks().getItems();

				for (int i = 0; i < bookmarkItems.size(); i++) {
					bookmarkPaths.append(StorageHelper.trimPath(context, ((FileRecord) bookmarkItems.get(i)).toString()));
					bookmarkPaths.append('\n');
				}

				store.putBlock("@Bookmark", "");
				store.putString("App", "App.Bookmark", TextUtils2.encodeEz(bookmarkPaths.toString()));
				StringBuilder deviceData = new StringBuilder();

				ConnectionProfile profile;
				// Each profile is copied before the account user is blanked, so the objects in
				// bookItems keep their values.
				for (int i = 0; i < this.bookItems.size(); i++) {
					profile = new ConnectionProfile();
					profile.copyFrom((ConnectionProfile) this.bookItems.get(i), true);
					if (backup && !this.isBackupSavePw()) {
						profile.setAccountUser("");
					}

					deviceData.append(profile.toString());
					deviceData.append('\n');
				}

				store.putString("App", "App.Device", TextUtils2.encodeEz(deviceData.toString()));
				int count = store.getCount();
				boolean backupApp = this.isBackupAppSettings();
				boolean backupText = this.isBackupText();
				boolean backupImage = this.isBackupImage();

				// Walk from the last entry down because removeAt shifts later entries; counting
				// upward would skip the entry that moves into the removed slot. Entries are
				// matched by section plus key, so the key "App.History" written under "App" is
				// tested as "App.App.History".
				for (int i = count - 1; i >= 0; i--) {
					if (!backupApp && store.getEntryAt(i).startsWith("App")) {
						if (this.isBackupHistory() && store.getEntryAt(i).equalsIgnoreCase("App.App.History")) {
							continue;
						}

						if (this.isBackupFavorites() && store.getEntryAt(i).equalsIgnoreCase("App.App.Favorites")) {
							continue;
						}

						if (this.isBackupBookmarkEnabled() && store.getEntryAt(i).equalsIgnoreCase("App.App.Bookmark")) {
							continue;
						}

						if (this.isBackupToDevice() && store.getEntryAt(i).equalsIgnoreCase("App.App.Device")) {
							continue;
						}

						if (this.isBackupDic() && store.getEntryAt(i).startsWith("App.App.Dic.")) {
							continue;
						}

						store.removeAt(i);
						continue;
					}

					if (!backupText && store.getEntryAt(i).startsWith("TextView")) {
						store.removeAt(i);
						continue;
					}

					if (!backupImage && store.getEntryAt(i).startsWith("ImageView")) {
						store.removeAt(i);
					}
				}

				// A list left out of the backup is written back with an empty value rather than
				// dropped, so the saved file still has the key but no content. This runs after the
				// filter loop, so these blanks survive it.
				if (!this.isBackupHistory()) {
					store.putBlock("@History", "");
					store.putString("App", "App.History", "");
				}

				if (!this.isBackupFavorites()) {
					store.putBlock("@Favorites", "");
					store.putString("App", "App.Favorites", "");
				}

				if (!this.isBackupBookmarkEnabled()) {
					store.putBlock("@Bookmark", "");
					store.putString("App", "App.Bookmark", "");
				}

				if (this.isBackupDic()) {
					store.putString("App", "App.Dic.Galmuri", TextUtils2.encodeEz(this.readEasyviewText(context, ".text_galmuri")));
					store.putString("App", "App.Dic.TTS", TextUtils2.encodeEz(this.readEasyviewText(context, ".tts_dic_ver2")));
					store.putString("App", "App.Dic.TextReplace", TextUtils2.encodeEz(this.readEasyviewText(context, ".text_replace")));
					store.putString("App", "App.Dic.TitleList", TextUtils2.encodeEz(this.readEasyviewText(context, ".text_title_list")));
					BookFile[] values = BookFile.values();
					int i = 0;

					// Each BookFile value adds four keys through joinKey. A value named "ABC"
					// gives keys such as "App.Dic.Galmuri.abc", and its content comes from
					// readConfigFile.
					for (int length = values.length; i < length; i++) {
						BookFile item = values[i];
						store.putString(
							"App", joinKey("App.Dic.Galmuri", item.name().toLowerCase()), this.readConfigFile(context, ".text_galmuri", item)
						);
						store.putString(
							"App", joinKey("App.Dic.TTS", item.name().toLowerCase()), this.readConfigFile(context, ".tts_dic_ver2", item)
						);
						store.putString(
							"App", joinKey("App.Dic.TextReplace", item.name().toLowerCase()), this.readConfigFile(context, ".text_replace", item)
						);
						store.putString(
							"App", joinKey("App.Dic.TitleList", item.name().toLowerCase()), this.readConfigFile(context, ".text_title_list", item)
						);
					}
				} else {
					store.putString("App", "App.Dic.Galmuri", "");
					store.putString("App", "App.Dic.TTS", "");
					store.putString("App", "App.Dic.TextReplace", "");
					store.putString("App", "App.Dic.TitleList", "");
					BookFile[] values = BookFile.values();
					int i = 0;

					for (int length = values.length; i < length; i++) {
						BookFile type = values[i];
						store.putString("App", joinKey("App.Dic.Galmuri", type.name().toLowerCase()), "");
						store.putString("App", joinKey("App.Dic.TTS", type.name().toLowerCase()), "");
						store.putString("App", joinKey("App.Dic.TextReplace", type.name().toLowerCase()), "");
						store.putString("App", joinKey("App.Dic.TitleList", type.name().toLowerCase()), "");
					}
				}

				String textKeyCode = "App.KeyCode." + PageType.TEXT.name().toLowerCase();
				String textImageKeyCode = this.loadKeyImage(context, PageType.TEXT);
				store.putString("App", textKeyCode, textImageKeyCode);
				String iKeyCode = "App.KeyCode." + PageType.IMAGE.name().toLowerCase();
				String iImageKeyCode = this.loadKeyImage(context, PageType.IMAGE);
				store.putString("App", iKeyCode, iImageKeyCode);
				if (!this.isBackupToDevice()) {
					store.putString("App", "App.Device", "");
				}
			} else {
				store.putBlock("@History", "");
				store.putString("App", "App.History", "");
				store.putBlock("@Favorites", "");
				store.putString("App", "App.Favorites", "");
				store.putBlock("@Bookmark", "");
				store.putString("App", "App.Bookmark", "");
				String textKeyCode = "App.KeyCode." + PageType.TEXT.name().toLowerCase();
				String iKeyCode = "App.KeyCode." + PageType.IMAGE.name().toLowerCase();
				this.getNavigator().putString("App", textKeyCode, "");
				this.getNavigator().putString("App", iKeyCode, "");

				// A failure while blanking the dictionary keys is swallowed here so that the
				// reload calls below still run.
				try {
					store.putString("App", "App.Dic.Galmuri", "");
					store.putString("App", "App.Dic.TTS", "");
					store.putString("App", "App.Dic.TextReplace", "");
					store.putString("App", "App.Dic.TitleList", "");
					BookFile[] values = BookFile.values();
					int i = 0;

					for (int length = values.length; i < length; i++) {
						BookFile item = values[i];
						store.putString("App", joinKey("App.Dic.Galmuri", item.name().toLowerCase()), "");
						store.putString("App", joinKey("App.Dic.TTS", item.name().toLowerCase()), "");
						store.putString("App", joinKey("App.Dic.TextReplace", item.name().toLowerCase()), "");
						store.putString("App", joinKey("App.Dic.TitleList", item.name().toLowerCase()), "");
					}
				} catch (Exception e) {
				}

				this.reloadHistory(context);
				this.reloadFavorites(context);
				this.reloadBookmarks(context);
				this.reloadDictionaries(context);
				this.reloadKeyCodes(context);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * For example, "easyview.text_galmuri" with a value named "ABC" gives
	 * "easyview.text_galmuri.abc_v2". The replace collapses the doubled dot when name ends with
	 * '.'.
	 */
	private String buildEasyviewKey(String name, BookFile type) {
		return (name + "." + type.name().toLowerCase() + "_v2").replace("..", ".");
	}

	private void writeEasyviewValue(Context context, String suffix, BookFile position, String value) {
		String key = this.buildEasyviewKey("easyview" + suffix, position);
		String settingFile = MyApp.app.getSettingFile(context, key);
		FileUtils.writeTextFile(context, settingFile, value);
	}

	private void writeKeyImage(Context context, PageType mode, String keyCode) {
		String keyCodePath = MyApp.app.getKeyCodePath(mode);
		FileUtils.writeTextFile(context, keyCodePath, keyCode);
	}

	private void setTextArtEffect(PageType type, String group, String level, boolean enabled) {
		String viewName = this.getViewName(type);
		if (enabled) {
			// Only one text-art effect can be active: reset all others first.
			String prefix = viewName + ".View.Effect.TextArt.";
			for (int i = 0; i < this.getNavigator().getCount(); i++) {
				if (this.getNavigator().getEntryAt(i).startsWith(prefix)) {
					this.getNavigator().putRaw(this.getNavigator().getEntryAt(i), "0");
				}
			}
		}
		String key = "View.Effect.TextArt." + group + "." + level;
		this.getNavigator().putBoolean(viewName, key, enabled);
	}

	private boolean getTextArtEnabled(PageType type, String group, String level, boolean defaultValue) {
		String key = "View.Effect.TextArt." + group + "." + level;
		String viewName = this.getViewName(type);
		return this.getNavigator().getBoolean(viewName, key, defaultValue);
	}

	/**
	 * Any size of 10 or less, including the default, is stored and returned as 0. For example, 10
	 * becomes 0 and 11 stays 11.
	 */
	private int getGridSize(String bookPath) {
		int gridSize = this.getOptions().displayIndex;
		String key = "File.Grid.Size" + bookPath;
		gridSize = this.getNavigator().getInt("App", key, gridSize);
		if (gridSize <= 10) {
			gridSize = 0;
		}

		return gridSize;
	}

	private TextSize getIconSize(String bookPath) {
		String key = "File.Icon.Size" + bookPath;
		TextSize itemSize = ViewerDefaults.defaultViewMode;
		return TextSize.parse(this.getNavigator().getString("App", key, itemSize.name()));
	}

	private boolean isTitleItemShown(VerticalAlign position, String item) {
		String key = this.getTitleItemKey(position, item);
		return this.getNavigator().getBoolean("App", key, true);
	}

	private String getTitleItemKey(VerticalAlign position, String item) {
		return "View.Title.Item." + position.name() + "." + item;
	}

	/**
	 * Any gesture not listed maps to the plain "Touch" key.
	 */
	private String getTouchKey(TouchGesture gesture) {
		return gesture == TouchGesture.DOUBLE_TAP ? "Touch.Double"
			: gesture == TouchGesture.LONG_PRESS ? "Touch.Long"
			: gesture == TouchGesture.FINGER_2 ? "Touch.Finger2" : gesture == TouchGesture.FINGER_3 ? "Touch.Finger3" : "Touch";
	}

	/**
	 * This is strictly above 34, so API level 34 itself returns false.
	 */
	private boolean isSdkAbove34() {
		return Build.VERSION.SDK_INT > 34;
	}

	/**
	 * Versions are compared as strings, not numbers. "10.0" compares below "9.0" because '1' sorts
	 * before '9'. An empty last version counts as new enough, and any exception gives false.
	 */
	private boolean isVersionAtLeast(String version) {
		try {
			String lastVersion = this.getLastVersion();
			if (lastVersion.isEmpty()) {
				return true;
			}

			if (lastVersion.compareTo(version) >= 0) {
				return true;
			}
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * cleanHandlers runs before the search. Searching from the end means the most recently added
	 * entry for a type wins. Returns -1 when none match.
	 */
	private int findHandlerIndex(PageType type) {
		this.cleanHandlers();
		for (int i = this.bindings.size() - 1; i >= 0; i--) {
			HandlerEntry entry = (HandlerEntry) this.bindings.get(i);
			try {
				if (entry.callback == type) {
					return i;
				}
			} catch (Exception e) {
			}

			try {
				if (entry.callback == type) {
					return i;
				}
			} catch (Exception e) {
			}
		}

		return -1;
	}

	private void showHud() {
		this.hudPinned = false;
		this.dirty = false;
		this.hudEnabled = true;
		this.applyShowMode(ShowMode.SHOW);
	}

	private void hideHud() {
		this.hudPinned = false;
		this.dirty = false;
		this.hudEnabled = false;
		this.applyShowMode(ShowMode.HIDE);
	}

	/**
	 * Unlike showHud and hideHud, this leaves hudPinned and dirty set while hiding.
	 */
	private void initHud() {
		this.delayMs = 500;
		this.historySize = 2000;
		this.hudPinned = true;
		this.dirty = true;
		this.hudEnabled = true;
		this.applyShowMode(ShowMode.HIDE);
	}

	/**
	 * forceShow shows the group and its divider. A positive flag shows the group without the
	 * divider. Zero or below hides the group.
	 */
	private void updateGroupVisibility(ViewGroup viewGroup, int visibilityFlag, boolean forceShow) {
		try {
			if (forceShow) {
				AppUtils.showView(viewGroup.findViewById(R.id.divider));
				AppUtils.showView(viewGroup);
			} else if (visibilityFlag > 0) {
				AppUtils.hideView(viewGroup.findViewById(R.id.divider));
				AppUtils.showView(viewGroup);
			} else {
				AppUtils.hideView(viewGroup);
			}
		} catch (Exception e) {
		}
	}

	private boolean importSettings(Context context, String bookPath, boolean flag) {
		try {
			String configName = this.getNavigator().getConfigName();
			// An empty path falls back to the config name. If that is empty too, nothing is saved.
			if (bookPath.isEmpty()) {
				bookPath = configName;
			}

			if (bookPath.isEmpty()) {
				return false;
			}

			// The export works on a copy of config, so the filtering in writeBackup never removes
			// entries from the live settings.
			if (flag) {
				ConfigStore copy = new ConfigStore();
				copy.copyFrom(this.config);
				this.writeBackup(context, copy, flag);
				return copy.save(context, bookPath);
			}

			// The import rewrites the live config, so it runs under the read lock. The finally
			// block releases that lock on every path, including an early return.
			this.elapsedTime = 0L;
			Lock lock = this.cacheStore.readLock();
			try {
				this.writeBackup(context, this.config, flag);
				this.reloadHistory(context);
				this.reloadFavorites(context);
				this.reloadBookmarks(context);
				return this.getNavigator().save(context, bookPath);
			} finally {
				this.cacheStore.release(lock);
			}
		} catch (OutOfMemoryError | Exception e) {
			return false;
		}
	}

	private void saveIconSize(String bookPath, TextSize itemSize) {
		String key = "File.Icon.Size" + bookPath;
		this.getNavigator().putString("App", key, itemSize.name());
	}

	private void saveGridSize(String bookPath, int gridSize) {
		String key = "File.Grid.Size" + bookPath;
		if (gridSize <= 10) {
			gridSize = 0;
		}

		this.getNavigator().putInt("App", key, gridSize);
	}

	private void saveBoolean(String bookPath, boolean value) {
		this.getNavigator().putBoolean("App", bookPath, value);
	}

	private boolean reloadCachedList(Context context, boolean flag) {
		// Skip reloading if the list was refreshed less than 5 seconds ago and already has entries.
		if (this.lastAccess <= 0L || System.currentTimeMillis() - this.lastAccess >= 5000L || this.getEntryStore().size() <= 5) {
			boolean refreshed = this.getEntryStore().refreshWith(context, flag);
			this.lastAccess = System.currentTimeMillis();
			return refreshed;
		} else {
			return true;
		}
	}

	/**
	 * Returns ".Album" only for the file tab with the LIST filter. Any exception leaves "".
	 */
	private String albumSuffix() {
		String alpha = "";
		try {
			FileBrowserBase browser = TabRefreshHelper.getBrowser();
			if (browser != null
				&& browser.getCurrentTab() == MenuTab.MENU_TAB_FILE
				&& browser.getDefaultFilter() == ViewMode.LIST) {
				alpha = ".Album";
			}

		} catch (Exception e) {
		}
		return alpha;
	}

	public boolean isSyncPending() {
		long pending = this.timestamp;
		boolean result = false;
		// A pending timestamp is dropped when settings are not loaded or fewer than five entries
		// exist. Later calls then return false until timestamp is set again.
		if (pending > 0L && this.getNavigator().isLoaded()) {
			if (this.getEntryStore().size() < 5) {
				this.timestamp = 0L;
				return false;
			}

			return this.timestamp > 0L ? true : result;
		}

		this.timestamp = 0L;
		return false;
	}

	public ViewerOptions getOptions() {
		return this.appSettings;
	}

	public int getGridSizeDefault() {
		return this.getGridSize("");
	}

	/**
	 * Writes only when the mode changes.
	 */
	public void setSyncType(SaveMode type) {
		SaveMode mode = SyncManager.settings.cacheMode;
		if (mode == type) {
			return;
		} else {
			SyncManager.settings.cacheMode = type;
			this.getNavigator().putString("App", "Sync.Type", SyncManager.settings.cacheMode.name());
		}
	}

	public void setTtsSplit(PauseMark type) {
		this.getNavigator().putString("TextView", "TTS.text.split", type.name());
	}

	public void setFolderIcon(ScanScope scope) {
		this.getOptions().folderMode = scope;
		this.getNavigator().putString("App", "File.Icon.Folder", scope.name());
	}

	/**
	 * The value is clamped to -50..200, so 250 becomes 200 and -80 becomes -50. An unchanged value
	 * is not written.
	 */
	public void setLineSpacing(int value) {
		if (value > 200) {
			value = 200;
		}

		if (value < -50) {
			value = -50;
		}

		if (this.getTextSettings().scrollStep == value) {
			return;
		} else {
			this.getTextSettings().scrollStep = value;
			this.getNavigator().putInt("TextView", "LineSpace", this.getTextSettings().scrollStep);
		}
	}

	public void setHexMode(boolean value) {
		this.getNavigator().putBoolean("App", "Color.HexMode", value);
	}

	public void setRightMargin(int value) {
		if (value < 0) {
			value = 0;
		}

		this.getNavigator().putInt("ImageView", "Margin.Right", value);
	}

	public void setEpubFilter(boolean enabled) {
		this.getNavigator().putBoolean("App", "View.File.Filter.Ext.Epub", enabled);
	}

	/**
	 * The stored value is clamped on read, but the clamped value is not written back.
	 */
	public int getLineSpacing() {
		this.getTextSettings().scrollStep = this.getNavigator().getInt("TextView", "LineSpace", this.getTextSettings().scrollStep);
		if (this.getTextSettings().scrollStep > 200) {
			this.getTextSettings().scrollStep = 200;
		}

		if (this.getTextSettings().scrollStep < -50) {
			this.getTextSettings().scrollStep = -50;
		}

		return this.getTextSettings().scrollStep;
	}

	public int getTtsTextSize() {
		this.getTextSettings().popupOffset = this.getNavigator().getInt("TextView", "TTS.Text.Size", this.getTextSettings().popupOffset);
		return this.getTextSettings().popupOffset;
	}

	public boolean isAutoDelete() {
		this.getOptions().fullscreen = this.getNavigator().getBoolean("App", "History.Del.Auto", this.getOptions().fullscreen);
		return this.getOptions().fullscreen;
	}

	public boolean isPageScrollEnabled() {
		this.getImageSettings().showSplit = this.getNavigator().getBoolean("ImageView", "Page.Move.Scroll", this.getImageSettings().showSplit);
		return this.getImageSettings().showSplit;
	}

	public boolean isAlbumMode() {
		return this.getNavigator().getBoolean("App", "File.List.AlbumMode", false);
	}

	public boolean showFileExtension() {
		return this.getNavigator().getBoolean("App", "File.Icon.FileExt", true);
	}

	public ReadingDirection getScrollMode() {
		String string = this.getNavigator().getString("ImageView", "Page.Move.Scroll.Horz", this.getImageSettings().viewDirection.name());
		this.getImageSettings().viewDirection = ReadingDirection.parse(string);
		return this.getImageSettings().viewDirection;
	}

	/**
	 * A path that is empty after trimming gives null. A record is created only when create is true
	 * and none is found.
	 */
	public FileRecord resolveRecord(Context context, String path, boolean create) {
		String trimmed = path.trim();
		if (trimmed.isEmpty()) {
			return null;
		}

		FileRecord record = this.findRecord(context, trimmed);
		return create && record == null ? this.createRecord(context, trimmed) : record;
	}

	/**
	 * A null or empty name, no match, or an exception all give null.
	 */
	public DictionaryItem getDictionary(Context context, String name) {
		try {
			if (name != null && !name.isEmpty()) {
				int index = this.findIndex(this.dictionaries, name);
				if (index >= 0) {
					return (DictionaryItem) this.dictionaries.get(index);
				}
			}
		} catch (Exception e) {
		}

		return null;
	}

	public PageAnimation getTextPage() {
		return this.textPage;
	}

	public void refreshDisplay() {
		try {
			if (this.getHost() == null) {
				return;
			}

			this.getHost().getTimer().stop();
		} catch (Exception e) {
		}
	}

	public boolean matchesAny(MessageCode code, String... args) {
		return this.postMessage(code, 0L, args);
	}

	/**
	 * A new list is returned, so callers can add or remove entries without changing dictionaries.
	 * The items themselves are shared.
	 */
	public List copyPages(Context context) {
		return new ArrayList(this.dictionaries);
	}

	public boolean isTitleShown(VerticalAlign position) {
		// Only the TOP title is shown by default.
		boolean defaultShow = position == VerticalAlign.TOP;
		String key = "View.Title.Show." + position.name();
		return this.getNavigator().getBoolean("App", key, defaultShow);
	}

	public boolean toggleBold(PageType type) {
		this.getStyleFor(type).bold = this.getEffectEnabled(PageType.TEXT, "Bold", this.getStyleFor(type).bold, true);
		return this.getStyleFor(type).bold;
	}

	public void setGrayHigh(PageType type, boolean value) {
		this.setTextArtEffect(type, "Gray", "High", value);
		this.getStyleFor(type).grayHigh = value;
	}

	/**
	 * Entries are copied in their order. Only the key matching bookName is replaced by bookPath,
	 * and its value is kept.
	 */
	public void replaceBookmarkPath(Context context, String bookName, String bookPath) {
		AttributeMap replaced = new AttributeMap();
		AttributeMap current = new AttributeMap();
		String filePath = MyApp.app.getReplaceFilePath();
		current.load(context, filePath);

		for (int i = 0; i < current.size(); i++) {
			String key = current.keyAt(i);
			String value = current.valueAt(i);
			if (TextUtils2.equalsNullable(key, bookName, true)) {
				replaced.put(bookPath, value);
			} else {
				replaced.put(key, value);
			}
		}

		replaced.save(context, filePath);
		MyApp.app.getDictionaryStore().updateEntry(context, bookName, bookPath);
	}

	public boolean moveHistoryItem(Context context, FileRecord source, FileRecord target) {
		return this.getEntryStore().isSameFile(context, source, target);
	}

	public boolean refreshIfStale(Context context, boolean forceRefresh) {
		try {
			// Returns true when the caller forced it or when this call had to start the library.
			// initLibrary runs only if the caller had not already forced a refresh.
			if (this.lastAccess == 0L || this.getEntryStore().size() <= 5) {
				if (!forceRefresh) {
					PendingMessageHolder.initLibrary(context);
					forceRefresh = true;
				}

				// Clearing lastAccess makes the next reloadCachedList refresh regardless of the 5
				// second window.
				this.lastAccess = 0L;
				this.isAvailable(context);
			}
		} catch (Exception e) {
			return false;
		}

		return forceRefresh;
	}

	public boolean flushIfPending(Context context, boolean x) {
		try {
			// Same pattern as refreshIfStale, but it triggers on an empty dictionary store and
			// saves settings instead.
			if (this.getDictionaryStore().isEmpty()) {
				if (!x) {
					PendingMessageHolder.initLibrary(context);
					x = true;
				}

				this.saveSettings(context);
			}
		} catch (Exception e) {
			return false;
		}

		return x;
	}

	public void applyStatusBar(Activity activity, boolean keepOn) {
		if (activity == null) {
			return;
		}

		try {
			AppUtils.setKeepScreenOn(activity, null, keepOn, this.isKeepScreenOnLocked());
		} catch (Exception e) {
		}
	}

	public CacheManager getHost() {
		return this.host;
	}

	protected void saveHistory(Context context) {
		this.getEntryStore().clearLastFile(context);
	}

}
