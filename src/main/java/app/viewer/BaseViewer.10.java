package app.viewer;
import tts.text.DictionaryData;

import app.annotation.AnnotationStore;
import app.theme.CacheSize;

import app.files.StorageEntry;
import app.files.FileExtensions;
import app.files.FileRecord;
import app.files.FileUtils;
import app.text.FindWordStore;
import app.config.AppConfig;
import app.config.AppUtils;
import app.config.ContextUtils;
import app.config.StorageHelper;
import app.html.HtmlParser;
import app.reader.settings.BackKeyAction;
import app.reader.settings.EpubImageSize;
import app.reader.settings.IconSize;
import app.reader.settings.MenuTab;
import app.reader.settings.MessageCode;
import app.reader.settings.PageDirection;
import app.reader.settings.PageType;
import app.reader.settings.PriorityLevel;
import app.reader.settings.ReadDirection;
import app.reader.settings.RefreshMode;
import app.reader.settings.SelectMode;
import app.reader.settings.TextSize;
import app.viewer.option.ReadingDirection;
import app.viewer.option.ScrollMode;
import app.viewer.option.ScrollUnit;
import app.viewer.option.TouchAction2;
import pen.gesture.PenGestureAction;

import com.alvario.easyview.MyApp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.List;

/**
 * Base for the viewer settings and file-open helpers. Most getters read a preference using the
 * cached field as the default, store the result back into that field and return it, so the field
 * tracks the last value read or written.
 */
abstract class BaseViewer implements ItemDecoration {
	
	protected final CacheManager cacheStore;
	protected final AppConfig appConfig;
	private final LockHelper historyStore;
	private final DisplayOptions dictionary;
	public final String filePath;

	public final AnnotationStore annotationStore;
	public long timestamp;
	public final String fileName;
	public MenuTab menuTab;
	protected int pageWidth;
	protected long lastCheckTime;

	protected int delayMs;
	
	private boolean ready;
	private long endTime;
	private String currentPath;

	private boolean dirty;
	private boolean idle;
	
	public boolean refreshIfNeeded() {
		// Re-reads the state at most every two seconds while it is still incomplete
		if( !ready || (delayMs == 0) || (pageWidth == 0) ) {
			// A zero lastCheckTime means no check has happened yet, so the first call retries at
			// once. For example, a check at 10000 blocks retries until the clock passes 12000.
			if( (lastCheckTime == 0) || ((System.currentTimeMillis() - lastCheckTime) > 2000) ) {
				if( ContextUtils.getCurrentAppContext() != null ) {
					// The stamp is set before init, so an init that throws still waits the full
					// two seconds before the next attempt. With no app context the stamp is never
					// set and every call tries again.
					lastCheckTime = System.currentTimeMillis();
					init(ContextUtils.getCurrentAppContext());
				}
			}
		}	
		return ready;
	}

	public void openFile(final Context context, final String path, boolean b0, boolean b1, boolean b2, boolean b3) {
		// Rejects an empty path or one FileRecord cannot parse before anything is opened or
		// recorded.
		if( (path == null) || path.isEmpty() ) {
			return;
		} else if( FileRecord.parse(path) == null ) {
			return;
		}

		openFileWithOptions(context, path, b0, b2, false); 
		// With b3 set, the store is flushed before addPath as well as after it.
		if( b3 ) {
			getEntryStore().flush();
		}
		// Tabs are reloaded only when addPath reports a change.
		if( getEntryStore().addPath(context, path, true, b1, b2, b3, b3) ) {
			getEntryStore().flush();
			TabRefreshHelper.requestReloadForPath(context, path);
		}
	}
	
	public void invokeSafely(Context context, DictionaryData dictionaryData, String path) {
		if( dictionaryData == null ) {
			return;
		}		
		// Failures inside execute are swallowed so callers never see them.
		try {
			dictionaryData.execute(context, path);
		} catch( Exception e ) {
		}		
	}
	
	public void invokeEasyview(Context context, DictionaryData dictionaryData, String path) {
		// The prefix is joined with no separator. For example, "/a" becomes "easyview/a".
		invokeSafely(context, dictionaryData, "easyview" + path);
	}
	
	public void setCallback(CacheSize callback) {}
	
	public void setDefaultTab(int value) {
		saveGridSize("", value);
	}
	
	public void routeTabSetting(MenuTab tab, int value) {
		// Bookmark values go to setFavoritesEmpty, which does nothing in this class. Tabs not
		// listed fall through to setDefaultTab.
		if( tab == MenuTab.MENU_TAB_FAVOR ) {
			setFavoritesSetting(value);
		} else if( tab == MenuTab.MENU_TAB_BOOKMARK ) {
			setFavoritesEmpty(value);
		} else if( tab == MenuTab.MENU_TAB_HISTORY ) {
			onLayoutChanged(value);
		} else {
			setDefaultTab(value);
		}
	}
	
	public void setAutoCropEnabled(boolean useAutoCrop) {
		getNavigator().setBoolean("ImageView", "Cut.AutoCrop.Use", useAutoCrop);
	}
	
	public void setImageOption(boolean isDarkMode) {
		setDarkMode(PageType.IMAGE, isDarkMode);
	}
	
	public void setImageFlagC(boolean isDarkMore) {
		setPageFlagC(PageType.IMAGE, isDarkMore);
	}
	
	public void setImageFlagD(boolean isDarkMore) {
		setPageOption(PageType.IMAGE, isDarkMore);
	}
	
	public void setImageFlagE(boolean inverted) {
		setInvert(PageType.IMAGE, inverted);
	}
	
	public void setImageGray(boolean gray) {
		setGray(PageType.IMAGE, gray);
	}
	
	public void setImageRotateLevel(PriorityLevel rotationLevel) {
		getNavigator().setString("ImageView", "Image.Rotate.Level", rotationLevel.name());
	}

	public void applyOrientation(Activity activity, PageType pageType) {
		try {
			// The per-type value is stored as index plus one, so 0 means "use the shared
			// orientation". For example, a stored 3 selects index 2.
			int orientation = getOrientation().index(); 
			if( pageType == PageType.TEXT ) {
				if( getScreenOrientation() > 0 ) {
					orientation = getScreenOrientation() - 1;
				}
			} else if( pageType == PageType.IMAGE ) {
				if( getScreenOrientation2() > 0 ) {
					orientation = getScreenOrientation2() - 1;
				}
			}		
			// Clamps stored values outside the PageDirection range to its nearest end before the
			// enum lookup.
			if( orientation < PageDirection.getMinIndex() ) {
				orientation = PageDirection.getMinIndex();
			} else if( orientation > PageDirection.getMaxIndex() ){
				orientation = PageDirection.getMaxIndex();
			}			
			switch( PageDirection.fromIndex(orientation) ) {
			case AUTO:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				break;
			case HORZ:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case HORZ_REVERSE:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;
			case VERT:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case VERT_REVERSE:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				break;
			case AUTO_APP:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				break;
			default:
				break;
			}			
		} catch( Exception e ) {
		}		
	}
	

	public boolean addItemSafely(Context context, String path, boolean removeSource) {
		// Returns false without touching the cache manager when it is empty, and on any exception.
		if( getCacheManager().isEmpty() ) {
			return false;
		}		
		try {
			return getCacheManager().removeEntry(context, path, removeSource);
		} catch(Exception e) {
			return false;
		}
	}

	public boolean isBannerDue(Context context) {
		try {
			// Once refreshIfNeeded reports ready, no banner is ever due.
			if( refreshIfNeeded() ) {
				return false;
			} else if( context == null ) {
				return false;
			}			
			SharedPreferences sharedPreferences = context.getSharedPreferences("ezview.banner.view.date", 0);
			if( sharedPreferences == null ) {
				return false;
			}			
			long date = sharedPreferences.getLong("date", 0);
			// Due when the saved time is more than 60000 ms in the past. A missing key reads as 0,
			// so it is always due.
			if( (date + 60000) < System.currentTimeMillis() ) {
				return true;
			}		
		} catch( Exception e ) {
		}		
		return false;
	}
	
	public void setAutoScrollRepeat2(int value) {
		// Negative values become 1 and values over 99 become 99. The preference is written only
		// when the value changes.
		if( value < 0 ) {
			value = 1;
		}
		if( value > 99 ) {
			value = 99;
		}		
		if( getImageSettings().animationSpeed != value ) {
			getImageSettings().animationSpeed = value;
		} else {
			return;
		}
		getNavigator().setInt("ImageView", "AutoScroll.Repeat", getImageSettings().animationSpeed);
	}
	
	public void setAutoScrollTime2(int value) {
		// Clamped to 100..600000 before the comparison, so out-of-range input that clamps to the
		// current value writes nothing.
		if( value < 100 ) {
			value = 100;
		}
		if( value > 600000 ) {
			value = 600000;
		}			
		if( getImageSettings().idleTimeoutMs != value ) {
			getImageSettings().idleTimeoutMs = value;
		} else {
			return;
		}
		getNavigator().setInt("ImageView", "AutoScroll.Time", getImageSettings().idleTimeoutMs);
	}

	public void setAutoScrollType2(ScrollUnit scrollUnit) {
		if( getImageSettings().scrollUnit != scrollUnit ) {
			getImageSettings().scrollUnit = scrollUnit;
		} else {
			return;
		}
		getNavigator().setString("ImageView", "AutoScroll.Type", getImageSettings().scrollUnit.name());
	}

	public void setBrightnessAuto(Activity activity, PageType pageType, boolean useAutoBrightness) {
		getOptions().autoBookmark = useAutoBrightness;
		getNavigator().setBoolean("App", "Screen.Bright.Control.Auto", getOptions().autoBookmark);
		applyBrightness(activity, pageType);
	}

	public void setBrightnessApplyAll(Activity activity, PageType pageType, boolean applyAll) {
		getNavigator().setBoolean("App", "Screen.Bright.Control.ApplyAll", applyAll);
		applyBrightness(activity, pageType);
	}

	public void adjustBrightness(Activity activity, PageType pageType, boolean darker) {
		if( activity == null ) {
			return;
		}			
		// Each call moves brightness by 3 in either direction.
		int step = 3;
		if( darker ) {
			step *= -1;
		}			
		try {
			// Auto brightness is switched off first so the manual level set below is the one
			// applied.
			if( MyApp.settings.isBrightnessAuto() ) {
				MyApp.settings.setBrightnessAuto(activity, pageType, false);
			}				
			int brightness = MyApp.settings.getBrightness(activity) + step;
			// Keeps the result within 0..100. For example, 98 + 3 gives 100 and 2 - 3 gives 0.
			if( brightness > 100 ) {
				brightness = 100;
			}			
			if( brightness < 0 ) {
				brightness = 0;
			}			
			MyApp.settings.setBrightness(activity, pageType, brightness);
			MyApp.settings.updateBrightness(activity);
			// Notifies the view for this page type only after the new level has been applied.
			AppUtils.sendFileMessageNow(getHandler(pageType), MessageCode.WM_VIEW_CHANGE_BRIGHT.getCode());
		} catch( Exception e ) {
		}	
	}

	public BackKeyAction getBackKey2() {
		getOptions().exitConfirmType = BackKeyAction.parse(getNavigator().getString("App", "Key.Back", getOptions().exitConfirmType.name()));
		return getOptions().exitConfirmType;
	}
	
	public void setBackKey(BackKeyAction backKeyAction) {
		getOptions().exitConfirmType = backKeyAction;
		getNavigator().setString("App", "Key.Back", getOptions().exitConfirmType.name());
	}
	
	public String getCurrentDir() {
		return currentPath;
	}
	
	public LockHelper getLockHelper() {
		return historyStore;
	}
	
	public boolean isTextExtFilterEnabled() {
		return getNavigator().getBoolean("App", "View.File.Filter.Ext.Text", true);
	}
	
	public void setEpubImageSize(EpubImageSize value) {
		getNavigator().setString("TextView", "View.Epub.Image.Size", value.name());
	}
	
	public EpubImageSize getEpubImageSize() {
		return EpubImageSize.parse(getNavigator().getString("TextView", "View.Epub.Image.Size", EpubImageSize.LARGE.name()));
	}
	
	public boolean isCutSpaceEnabled() {
		return getNavigator().getBoolean("ImageView", "Cut.Space", false);
	}
	
	public boolean isMirrorHorzEnabled() {
		return getNavigator().getBoolean("ImageView", "View.Mirror.Horz", false);
	}

	public boolean isFileListInfoEnabled() {
		boolean info = getOptions().showClock;
		// With the small style the default is false; otherwise the default is the last value read.
		if( getOptions().backgroundStyle == TextSize.SMALL ) {
			info = false;
		}
		getOptions().showClock = getNavigator().getBoolean("App", "File.List.Info.Epub", info);
		return getOptions().showClock;
	}
	
	public void setScrollDirection(ReadingDirection scrollDirection) {
		getTextSettings().animation = scrollDirection;
		getNavigator().setString("TextView", "Page.Move.Scroll.Horz", getTextSettings().animation.name());
	}
	
	public void setNarrowTitleFont(boolean narrowTitleFont) {
		getNavigator().setBoolean("App", "View.Title.FontNarrow", narrowTitleFont);
	}
	
	public void setTitleFontSize(IconSize titleFontSize) {
		getOptions().titleFontSize = titleFontSize;
		getNavigator().setString("App", "View.Title.FontSize", getOptions().titleFontSize.name());
	}
	
	public ScrollMode getPageMoveScroll2() {
		getTextSettings().pageTurnMode = ScrollMode.parse(getNavigator().getString("TextView", "Page.Move.Scroll", getTextSettings().pageTurnMode.name()));
		return getTextSettings().pageTurnMode;
	}	
	
	public boolean isTextFlagSet() {
		return isGrayEnabled(PageType.TEXT);
	}
	
	public long getBannerPoint(Context context) {
		long point = 0;
		try {
			// Reports 0 once ready, with no context, or on any read failure.
			if( refreshIfNeeded() ) {
				return 0;
			} else if( context == null ) {
				return 0;
			}			
			SharedPreferences sharedPreferences = context.getSharedPreferences("ezview.banner.user.reward", 0);
			if( sharedPreferences == null ) {
				return 0;
			}			
			point = sharedPreferences.getLong("point", 0);
		} catch( Exception e ) {
		}
		return point;
	}
	
	public void setAirHorizontal(PenGestureAction penGestureAction) {
		getOptions().centerTapAction = penGestureAction;
		getNavigator().setString("App", "SPen.Air.Horz", getOptions().centerTapAction.name());
	}
	
	public TouchAction2 getMouseBackButton() {
		getOptions().swipeDownAction = TouchAction2.parse(getNavigator().getString("App", "Mouse.Button.Back", getOptions().swipeDownAction.name()));
		return getOptions().swipeDownAction;
	}
	
	public TouchAction2 getMouseForwardButton() {
		getOptions().swipeUpAction = TouchAction2.parse(getNavigator().getString("App", "Mouse.Button.Forward", getOptions().swipeUpAction.name()));
		return getOptions().swipeUpAction;
	}
	
	public void setTextOption(boolean gray) {
		setSepia(PageType.TEXT, gray);
	}
	
	public TouchAction2 getMouseMiddleButton() {
		getOptions().ttsAction = TouchAction2.parse(getNavigator().getString("App", "Mouse.Button.Middle", getOptions().ttsAction.name()));
		return getOptions().ttsAction;
	}
	
	public TouchAction2 getMouseLeftButton() {
		getOptions().volumeUpAction = TouchAction2.parse(getNavigator().getString("App", "Mouse.Button.Left", getOptions().volumeUpAction.name()));
		return getOptions().volumeUpAction;
	}
	
	public boolean isReaderMode(Context context) {
		// The context is not used; only the app mode decides.
		if( getAppMode() != RefreshMode.READER ) {
			return false;
		}
		return true;
	}
	
	public void setThemeImageView(boolean theme) {
		getNavigator().setBoolean("App", "App.Theme.ImageView", theme);
	}
	
	public void setThemeTextView(boolean theme) {
		getNavigator().setBoolean("App", "App.Theme.TextView", theme);
	}
	
	public int getCutTop() {
		getImageSettings().marginTop = getNavigator().getInt("ImageView", "Cut.Top", getImageSettings().marginTop);
		return getImageSettings().marginTop;
	}
	
	public boolean isMirrorVertEnabled() {
		return getNavigator().getBoolean("ImageView", "View.Mirror.Vert", false);
	}
	
	public SelectMode getFileListToolbar() {
		getOptions().selectMode = SelectMode.fromName(getNavigator().getString("App","File.List.Toolbar", getOptions().selectMode.name()));
		return getOptions().selectMode;
	}
	
	public boolean isEpubTableImageEnabled() {
		HtmlParser.convertTables = getNavigator().getBoolean("TextView", "View.Epub.Table.Image", HtmlParser.convertTables);
		return HtmlParser.convertTables;
	}
	
	public boolean isTtsAppCloseEnabled() {
		return getNavigator().getBoolean("TextView", "TTS.AppClose", false);
	}
	
	public void setAirVertical(PenGestureAction penGestureAction) {
		getOptions().leftTapAction = penGestureAction;
		getNavigator().setString("App", "SPen.Air.Vert", getOptions().leftTapAction.name());
	}
	
	public boolean isTextSettingOn() {
		return isInverted(PageType.TEXT);
	}
	
	public boolean isOpdsCacheCurrent() {
		return getNavigator().getString("App", "Cache.Ver.OPDS", "").equals("20240902");
	}
	
	public boolean openAndRecord(Context context, String path) {
		return openFileInternal(context, path, true, false);
	}
	
	public void setFileExtDeny(Context context, List items) {
		if( items == null ) {
			return;
		}		
		try {
			FileUtils.writeLinesFile(getEasyviewPath(context, ".file_ext_deny"), items);
		} catch( Exception e ) {
		}		
	}
	
	public boolean openFileWithFlag(Context context, String path, boolean not) {
		return openFileInternal(context, path, not, false);
	}
	
	public boolean isReaderLayout() {
		return getOptions().quality == RefreshMode.READER;
	}
	
	public void setFileExtText(Context context, List items) {
		if( items == null ) {
			return;
		}		
		try {
			FileUtils.writeLinesFile(getEasyviewPath(context, ".file_ext_text"), items);
		} catch( Exception e ) {
		}		
	}
	
	public void trimToLimit(List list, int limit) {
		if( list == null ) {
			return;
		}
		// Keeps between 10 and 3000 entries; a limit of 0 means 3000. For example, a limit of 5
		// keeps 10 and a limit of 5000 keeps 3000. Negative limits become 10.
		int maxSize = 3000;
		if( limit == 0 ) {
			limit = 3000;
		}
		if( limit <= 10 ) {
			limit = 10;
		}
		if( limit <= 3000 ) {
			maxSize = limit;
		}
		try {
			// Drops the oldest entries first
			while( list.size() > maxSize ) {
				// Index 0 is treated as the oldest entry.
				list.remove(0);
			}
		} catch( Exception e ) {
		}
	}
	
	public void setAlbumSetting(int value) {
		saveGridSize(".Album", value);
	}
	
	public void setFavoritesSetting(int value) {
		saveGridSize(".Favorites", value);
	}
	
	public void setEpubContentsAll(boolean contentsAll) {
		getNavigator().setBoolean("TextView", "View.Epub.Contents.All", contentsAll);
	}		
	
	public void setTtsAutoStop(int value) {
		// The preference is written only when the value changes.
		if( getTextSettings().historyLimit == value ) {
			return;
		} else {
			getTextSettings().historyLimit = value;
		}		
		getNavigator().setInt("TextView", "TTS.AutoStop", getTextSettings().historyLimit);
	}	
	
	public void setTextFlagC(boolean isDarkMore) {
		setSharp(PageType.TEXT, isDarkMore);
	}
	
	public void setTextFlagD(boolean gray) {
		setPageFlagD(PageType.TEXT, gray);
	}
	
	public void setTextFlagE(boolean inverted) {
		setGray(PageType.TEXT, inverted);
	}		
	
	public void setTextVertical(boolean inverted) {
		setInvert(PageType.TEXT, inverted);
	}
	
	public void setFavoritesEmpty(int value) {}
	
	public void setTtsControlButton2(boolean button) {
		getTextSettings().confirmExit = button;
		getNavigator().setBoolean("TextView", "TTS.control.button", getTextSettings().confirmExit);
	}
	
	public void setSpenUse(boolean use) {
		getNavigator().setBoolean("App", "SPen.Use", use);
	}
	
	public void setSpenButton(PenGestureAction penGestureAction) {
		getOptions().rightTapAction = penGestureAction;
		getNavigator().setString("App", "SPen.Button", getOptions().rightTapAction.name());
	}
	
	public void setSpenDoubleButton(PenGestureAction penGestureAction) {
		getOptions().leftSwipeAction = penGestureAction;
		getNavigator().setString("App", "SPen.Button.double", getOptions().leftSwipeAction.name());
	}
	
	public void setFileOption(ReadDirection readDirection, boolean value) {
		setKeyFlag(readDirection, "File", value);
	}
	
	public void setBatteryOption(ReadDirection readDirection, boolean value) {
		setKeyFlag(readDirection, "Battery", value);
	}	
	
	public void setScreenOrientation(PageDirection pageDirection) {
		try {
			getOptions().layoutMode = pageDirection;
			getNavigator().setString("App", "Screen.Orientation", getOptions().layoutMode.name());
		} catch( Exception e ) {
		}
	}
	
	public void setEpubAutoScrollAll(boolean epubAutoScrollAll) {
		getNavigator().setBoolean("TextView", "View.Epub.AutoScroll.All", epubAutoScrollAll);
	}
	
	public void setEpubTextAlign(boolean epubTextAlign) {
		getNavigator().setBoolean("TextView", "View.Epub.Text.Align", epubTextAlign);
	}
	
	public void setEpubTableImage(boolean epubTableImage) {
		getNavigator().setBoolean("TextView", "View.Epub.Table.Image", epubTableImage);
	}
	
	public void setTtsAppClose(boolean ttsAppClose) {
		getNavigator().setBoolean("TextView", "TTS.AppClose", ttsAppClose);
	}
	
	public void setPageMoveScrollMode(ScrollMode scrollMode) {
		getTextSettings().pageTurnMode = scrollMode;
		getNavigator().setString("TextView", "Page.Move.Scroll", getTextSettings().pageTurnMode.name());
	}
	
	public int getPageSpacing() {
		return getOptions().columnCount;
	}
	
	public void resetAllViews(Context context) {
		try {	
			// Pending entries are flushed before the list is cleared, and history is saved after.
			// The file tab is only invalidated while the other tabs are fully reloaded.
			getEntryStore().flush();
			getEntryStore().clearItems();
			saveHistory(context);
			isTtsAvailable(context);
			TabRefreshHelper.setReloadState(MenuTab.MENU_TAB_FILE, app.browser.RefreshMode.INVALIDATE);
			TabRefreshHelper.setReloadState(MenuTab.MENU_TAB_HISTORY, app.browser.RefreshMode.RELOAD);
			TabRefreshHelper.setReloadState(MenuTab.MENU_TAB_FAVOR, app.browser.RefreshMode.RELOAD);
			TabRefreshHelper.setReloadState(MenuTab.MENU_TAB_BOOKMARK, app.browser.RefreshMode.RELOAD);
		} catch( Exception e ) {
		}
	}
	
	public boolean isCacheBusy() {
		// Busy only when more than 8000 ms have passed since timestamp and the store holds more
		// than five entries.
		if( (System.currentTimeMillis() - timestamp) > 8000 ) {
			if( getEntryStore().size() > 5 ) {
				return true;
			}
		}		
		return false;
	}
	
	public boolean isUnavailable() {
		// A ready state counts as unavailable here and as busy in isNotBusy. Only an unready state
		// falls through to the flags.
		if( refreshIfNeeded() ) {
			return true ;
		}	
		if( isSuspended() ) {
			return true;
		}
		return dirty;
	}
	
	public boolean isNotBusy() {
		if( refreshIfNeeded() ) {
			return false;
		}
		if( isBusy() ) {
			return false;
		}
		return idle;
	}
	
	public boolean openFileInternal(Context context, String path, boolean reload, boolean scan) {
		String trimmed;
		try {
			// A path that trims to nothing is rejected. A negative result from updatePath means
			// the path was not recorded.
			trimmed = StorageHelper.trimPath(context, path).trim();
			if( trimmed.isEmpty() ) {
				return false;
			}
			if( getEntryStore().updatePath(context, trimmed) < 0 ) {
				return false;
			}
			getEntryStore().flush();
			TabRefreshHelper.requestReloadForPath(context, trimmed);
			// A failing change listener is ignored so that it cannot undo an open that was already
			// recorded.
			try {
				onFileChanged(context, FileRecord.parse(getLastOpenedPath(context)), FileRecord.parse(trimmed));
			} catch( Exception e ) {
			}
			if( reload ) {
				isTtsAvailable(context);
			}
			if( !scan ) {
				return true;
			}
			// Virtual paths are never scanned. Scanning runs outside the main try, so a scan
			// failure still returns true.
			if( StorageHelper.isVirtualPath(context, trimmed) ) {
				return true;
			}
		} catch( Exception e ) {
			return false;
		}
		try {
			FileRecord record = FileRecord.parse(trimmed);
			if( record != null ) {
				// Only the folder named by the record's first segment is scanned, not the whole
				// storage.
				String folder = StorageHelper.getFolderPath(context, record.getFirstSegment());
				new StorageEntry(context, folder).scan();
			}
		} catch( Exception e ) {
		}
		return true;
	}
		
	public boolean openWithDefaults(Context context, String path) {
		return loadFile(context, path, false);
	}
	
	public void initSafely(Context context) {
		// Each step runs in order, and an exception in one skips the rest.
		try {
			openWithDefaults(context, getConfigPath());
			checkAppTest(context);
			isReaderMode(context);
		} catch( Exception e ) {
		}		
	}
	
	public boolean isBackupAppEnabled() {
		historyStore.showTitle = getNavigator().getBoolean("App", "Config.Backup.App", historyStore.showTitle);
		return historyStore.showTitle;
	}
	
	public boolean isBackupBookmarkEnabled() {
		historyStore.showPages = getNavigator().getBoolean("App", "Config.Backup.Bookmark", historyStore.showPages);
		return historyStore.showPages;
	}
		
	public boolean isDeviceShown() {		
		try {
			getOptions().showDevice = getNavigator().getBoolean("App", "Device.Show", getOptions().showDevice);
		} catch(Exception e) {
		}		
		return (getOptions().showDevice);
	}
	
	public boolean isZipFilterEnabled() {
		return getNavigator().getBoolean("App", "View.File.Filter.Ext.Zip",true);
	}
	
	public String getExtensionList(Context context) {
		try {
			// The list is built only while the cached string is empty. Each extension is trimmed
			// and blanks are skipped. For example, ["epub", " txt ", ""] gives ";epub;txt;".
			if( FileExtensions.customExtensions.isEmpty() ) {
				List list = getExtensionNames(context);
				if( list != null ) {
					if( !list.isEmpty() ) {
						StringBuilder builder = new StringBuilder();
						builder.append(';');
						for( Object o1 : list ) {
							String ext = ((String)o1).trim();
							if( !ext.isEmpty() ) {
								builder.append(ext);
								builder.append(';');
							}
						}		
						// A list holding only blanks still stores ";", which is non-empty, so it
						// is never rebuilt.
						FileExtensions.customExtensions = builder.toString();
					}
				}
			}
		} catch( Exception e ) {
		}		
		return FileExtensions.customExtensions;
	}
	
	public boolean isFileConvertSaveHD() {
		return getNavigator().getBoolean("ImageView", "FileConvert.SaveHD",  false);
	}
	
	public boolean isFileConvertPageCur() {
		return getNavigator().getBoolean("ImageView", "FileConvert.Page.Cur",  false);
	}
	
	public boolean isWebtoonScroll() {
		return getNavigator().getBoolean("ImageView", "Page.WebToon.Scroll",  true);
	}
	
	public boolean isOpenRecentButton() {
		return getNavigator().getBoolean("App", "File.List.Button_OpenRecent",  true);
	}
	
	public int getRotation() {
		getImageSettings().padding = getNavigator().getInt("ImageView", "View.Rotate", getImageSettings().padding);
		// Keeps the angle below one turn. For example, 450 becomes 90. Java's remainder keeps the
		// sign, so -90 stays -90.
		getImageSettings().padding %= 360;
		return getImageSettings().padding;
	}
	
	public boolean isFileListDateFile() {
		getOptions().showBattery = getNavigator().getBoolean("App", "File.List.Date.File", getOptions().showBattery);
		return (getOptions().showBattery);
	}
	
	public boolean isEpubTextAlign() {
		return getNavigator().getBoolean("TextView", "View.Epub.Text.Align", true);
	}
	
	public boolean isEpubContentsAll() {
		return getNavigator().getBoolean("TextView", "View.Epub.Contents.All", false);
	}
	
	public int getTtsAutoStop() {
		getTextSettings().historyLimit = getNavigator().getInt("TextView", "TTS.AutoStop", getTextSettings().historyLimit);
		// Values read back are capped at 120; setTtsAutoStop itself stores any value.
		if( getTextSettings().historyLimit >= 120 ) {
			getTextSettings().historyLimit = 120;
		}
		return getTextSettings().historyLimit;
	}
	
	public boolean isTtsControlButton() {
		getTextSettings().confirmExit = getNavigator().getBoolean("TextView", "TTS.control.button", getTextSettings().confirmExit);
		return getTextSettings().confirmExit;
	}
	
	public boolean isTextScrollOn() {
		return (isSharpEnabled(PageType.TEXT));
	}
	
	public boolean isTextLayoutOn() {
		return (isSepiaEnabled(PageType.TEXT));	
	}
	
	public boolean isOpenConfirm() {
		return getNavigator().getBoolean("App", "File.Open.Confirm",  true);
	}		
	
	public void replaceBookmark(Context err, String existItem, boolean start) {
		if( getCacheManager().isEmpty() ) {
			return;
		}
		FileRecord item = FileRecord.parse(existItem);
		if( item == null ) {
			return;
		}
		try {
			List items = getCacheManager().getItems();
			// The match comes from indexOfPath, and the slot is replaced by a freshly parsed
			// record of the same path. An index outside the list changes nothing.
			int size = getCacheManager().indexOfPath(items, existItem, true);
			if( (size >= 0) && (size < items.size()) ) {
				items.set(size, item); 
				getCacheManager().setItems(items);
				// Saves, then marks the bookmark tab for reload, only after a replacement has been
				// made.
				getCacheManager().saveCurrent(err);	
				TabRefreshHelper.setReloadState(MenuTab.MENU_TAB_BOOKMARK, app.browser.RefreshMode.RELOAD);
			}			
		} catch( Exception e ) {
		}		
	}
	
	public boolean saveFileOption(Context context, String title, boolean flag) {
		try {
			if( getCacheManager().isEmpty() ) {
				return false;
			}	
			return getCacheManager().removeByTitle(context, title, flag);
		} catch(Exception e) {
			return false;
		}
	}
	
	public boolean isDuplicateBookmark(Context context, FileRecord item) {
		if( item == null ) {
			return false;
		}		
		try {
			// An empty first segment, or one containing "//", is never reported as a duplicate.
			String title = item.getFirstSegment().trim();
			if( title.isEmpty() ) {
				return false;
			}			
			if( title.contains("//") ) {
				return false;
			}			
			// The comparison ignores case and a trailing slash. For example, "/Books/A/" matches
			// "/books/a". Null entries in the snapshot are skipped.
			title = AppUtils.trimTrailingSlash(StorageHelper.trimPath(context, title));
			List snapshot = getDictionaryStore().getItems();
			for( Object o1 : snapshot ) {
				FileRecord i2 = (FileRecord)o1;
				if( i2 == null ) {
					continue; 
				}				
				String t2 = AppUtils.trimTrailingSlash(StorageHelper.trimPath(context, i2.getFirstSegment()));
				if( t2.equalsIgnoreCase(title) ) {
					return true;
				}
			}			
		} catch( Exception e ) {
		}	
		return false;
	}
	
	public void setFindWordFile(Context context, FindWordStore findWordStore) {
		try {
			findWordStore.setFile(context, AppUtils.joinPath(StorageHelper.getAppDataDir(context), "easyview.find_word"));
		} catch( Exception e ) {
		}
	}
	
	/**
	 * Returns the trimmed first line of the file. A missing file, a read error or an empty file
	 * all give null.
	 */
	public String readUserDataFile(Context context, String fileNo) {
		if( context == null ) {
			return null;
		}		
		String uid = null;
		try {
			String path = translatePath("ezview.temp.user.data_" + fileNo + ".ucfg");			
			try( BufferedReader reader = new BufferedReader(new FileReader(path)) ) {
				uid = reader.readLine().trim();
			}		
		} catch( Exception e ) {
		}		
		return uid;
	}
	
	/**
	 * Gives 0 when the file is missing, blank or not a valid long.
	 */
	public long readUserDataLong(Context context, String fileNo) {
		long result = 0;
		String value = readUserDataFile(context, fileNo);
		if( (value != null) && !value.isEmpty() ) {
			try {				
				result = Long.parseLong(value); 
			} catch(Exception e1) {
			}	
		}		
		return result;
	}
	
	public String getFileLabel(Context context, String path) {
		return getFontPath(context, path);
	}
	
	public boolean isFolderFilterEnabled() {
		return getNavigator().getBoolean("App", "View.File.Filter.Folder", false);
	}

}
