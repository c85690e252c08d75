/*
 * Keeps one shared instance that opens files into the viewer and remembers what was opened.
 * openFile trims and parses the path into a FileRecord and picks the start page from the negative
 * openPage codes, the stored history entry and a change check. It then asks the progress dialog's
 * reopenBook to load the book and reads its page count, index and names back into the record. Once
 * loaded it stores the record text in currentPath, the display file in secondaryPath and the
 * encoded path in lastLocation, and adds it to recentPaths, which drainHistory later empties. The
 * changed flag gates updateLastPath until clearChanged, and checkFileChanged keeps the last
 * checked path, time and size between calls.
 */
package com.alvario.easyview.ezview;

import app.cachesize.ThumbCache;

import app.text2.TextEncoding;

import app.files.CachePolicy;
import app.files.FileCache;
import app.files.FileExtensions;
import app.files.FileRecord;
import app.files.FileType;
import app.files.FileUtils;
import app.files.StorageEntry;

import app.image.ThumbnailCache;

import app.doc.ReaderSession;

import android.content.Context;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.actViewImage;

import java.util.ArrayList;
import java.util.List;

import app.config.AppUtils;
import app.config.ErrorCodeHolder;
import app.config.Protocol;
import app.config.StorageHelper;

import app.text.TextBuffer;

import app.viewer.BookPreloader;
import app.viewer.FileBrowser;
import app.viewer.MessageDispatcher;
import app.viewer.SyncManager;
import app.viewer.TabRefreshHelper;

import app.reader.settings.MenuTab;
import app.reader.settings.MessageCode;
import app.reader.settings.ResetMode;

import archive.ArchiveExtractor;
import archive.PasswordStore;

import download.ThreadUtil;

import androidx.appcompat.app.AppCompatActivity;

import app.config.ToastHelper;

public class FileOpener {
	private	static	FileOpener	instance;
			//	파일 오픈시 마지막 페이지 계산용
	public	int	lastPage = 0;

	/**
	 * The raw openPage of the last openFile call, set to -1 when a -2 or -3 request found no
	 * matching history entry; an original -6 makes the later page choice start again from -6.
	 */
	public	int	openMode = 0;
	/**
	 * Set by openFile from openPage values of -1000 or less, e.g. -3000 gives 3; reset to -1 at
	 * the start of every openFile and by resetIndex.
	 */
	public	int	forcedIndex = -1;
	//	현재 열린 파일이 반영 되어 있으면 TRUE
	private	boolean	changed = false;
	/**
	 * Lower-cased normalized folder path, written by updateLastPath and setLastPath.
	 */
	private	String	lastPath = "";
	/**
	 * Encoded path of the last opened non-image file, empty for none; when a new open differs from
	 * it, openFile sets suppressed.
	 */
	private	String	lastLocation = "";
	/**
	 * Read by isAnimationEnabled; cleared at the start of each openFile.
	 */
	private	boolean	suppressed = false;
	//	확인이 필요한 마지막 경로
	private	String	lastCheckedPath = "";
	//	파일 변경유무 확인용
	private	long	lastSize = 0;
	/**
	 * With lastCheckedPath and lastSize, remembers the file state seen by the previous
	 * checkFileChanged pass so an unchanged file is not hashed again.
	 */
	private	long	lastTime = 0;
	//	현재 실제로 오픈된 파일
	private	String	currentPath = "";
	/**
	 * Display file resolved for the open book; getLocalPath prefers it over currentPath's first
	 * segment.
	 */
	private	String	secondaryPath = "";
	/**
	 * Starred state of the record being opened, replaced by its history entry's when one matches;
	 * exposed by isReadOnly and isStarred.
	 */
	private	boolean	readOnly = false;
	/**
	 * Record text of the last successful open; openFile copies it into previousPath first, so the
	 * earlier file can be synced once the new one opens.
	 */
	private	String	lastOpenedPath	=	"";
	private	String	previousPath	=	"";
	/**
	 * Text encoding taken from the record or its history entry and written back onto the opened
	 * record.
	 */
	private	TextEncoding	titleType = TextEncoding.ttAuto;


	public	static	boolean	canOpenFile(Context context, String pathname, String extension) {
		boolean	openned = true;

		return	openned;
	}


	private static void showErrorDialog(AppCompatActivity activity, String message) {
		// UI 작업은 반드시 메인 스레드에서 수행되어야 합니다.
		ToastHelper.showWithHandler(activity, null, message, true);
	}

	/**
	 * A fresh instance starts with an empty lastLocation.
	 */
	public static FileOpener getInstance() {
		if (instance == null) {
			instance = new FileOpener();
			instance.clearLastLocation();
		}
		return instance;
	}


	/**
	 * Trimmed first-segment paths collected by addToHistory, skipping exact duplicates, until
	 * drainHistory hands them out and empties the list.
	 */
	protected	final	List	recentPaths = new ArrayList();
	/**
	 * Receives paths from scheduleCache; pauseCacheTask and close purge it.
	 */
	protected	final	FileCache	cacheLoader = new FileCache(0L, 8192);

	//	끝까지 읽은 파일을 완료 상태로 표시한다
	public	boolean	finishPendingFile(Context context, FileRecord record) {
		boolean	result = false;

		try {
			// In RESET mode the whole decision goes to tryAutoResume before any other check.
			if (MyApp.app.getResetMode() == ResetMode.RESET) return MyApp.app.tryAutoResume(context, record);

			if (record == null) return result;
			// fileSize holds the page count openFile stored, so a single-page or unchanged record
			// is never marked.
			if (record.isUnchanged() || record.getFileSize() <= 1) return result; 
			// Only a record on its last page passes: with 10 pages minPage 9 goes on, minPage 8
			// returns false.
			if (record.getMinPage() < record.getFileSize()-1) return result; 

			record.trimFormats();

			FileType	fileType = FileType.typeOf(record.getPathString());

			// TIFF, PDF and ZIP get their segments refreshed from a fresh parse of their own path
			// string before being starred; other types except IMAGE, SVG and JP2 are starred as
			// they are, and those three return false.
			if (fileType == FileType.TIFF || fileType == FileType.PDF) {
				FileRecord	final_record = FileRecord.parse(record.getPathString());

				if (final_record != null) record.setSegments(final_record.getSegments());
				record.setStarred(true);
				result	=	true;
			}
			else if (fileType == FileType.ZIP) {
				FileRecord	final_record = FileRecord.parse(record.getPathString());

				if (final_record != null) record.setSegments(final_record.getSegments());
				record.setStarred(true);
				result	=	true;
			}
			else if (fileType != FileType.IMAGE && fileType != FileType.SVG && fileType != FileType.JP2) {
				record.setStarred(true);
				result	=	true;
			}
		}
		catch (Exception ignored) {}

		return	result;
	}

	public void clearChanged() {
		this.changed = false;
	}

	public void setSuppressed(boolean suppressed) {
		this.suppressed = suppressed;
	}

	public void setCurrentPath(String inpath) {
		this.currentPath = inpath;
	}

	public void markChanged() {
		this.changed = true;
	}

	/**
	 * Records the folder only while changed is false; the first differing path sets changed, so
	 * later calls are ignored until clearChanged. Both sides were lower-cased by normalizePath.
	 */
	public void updateLastPath(Context context, String path) {
		path = normalizePath(context, path);
		if (!this.isChanged() && (this.lastPath.isEmpty() || !this.lastPath.equalsIgnoreCase(path))) {
			this.lastPath = path;
			this.changed = true;
		}
	}

	/**
	 * Null, empty or image paths clear the stored location instead of being kept.
	 */
	public void setLastLocation(String path) {
		if (path != null && !path.isEmpty()) {
			if (FileType.typeOfPath(path) != FileType.IMAGE) {
				this.lastLocation = path;
				return;
			}
		}

		this.clearLastLocation();
	}

	public void setSecondaryPath(String path) {
		this.secondaryPath = path;
	}

	//	파일 변경이 있으면 캐시를 지우고 TRUE
	public	boolean	checkFileChanged(Context context, FileRecord record) {
		boolean	result	=	false;

		if (record == null) return false;

		try {
			// Returns false at once when isOpenCheckChanged is off.
			if (!MyApp.app.isOpenCheckChanged()) return false;

			String	path = StorageHelper.resolvePath(context, record.getFirstSegment());
			//	파일 변경을 확인할 필요가 없는 경우 그냥 넘어 간다
			if (!AppUtils.matchesExtension(path, FileExtensions.getEmptyExtensions()))	return false;

			StorageEntry	file = new StorageEntry(context, path);
			// Missing files and directories count as unchanged.
			if (!file.exists() || file.isDirectory())	return false;

			long	file_time	=	file.lastModified();
			long	file_size	=	file.length();
			//	지난번 확인한 항목과 동일하면 넘어 간다
			if (path.equals(this.lastCheckedPath) && this.lastTime == file_time && this.lastSize == file_size)	return false;

			// The memo is stored before the size and hash tests, so a second call with the same
			// path, time and size returns false even when the first call returned true.
			lastCheckedPath = path;
			lastTime = file_time;
			lastSize = file_size;
			//	파일 사이즈 비교하여 다르면 변경 된것으로 판단
			long	file_old_size = record.getOriginalSize();
			// A stored size of 0 or less skips this test; stored 1000 against a current 1200
			// clears the cache through getFileSize and reports a change.
			if (file_old_size > 0 && file_old_size != file_size) {
				getFileSize(context, path);
				return true;
			}

			// 해시값 확인 (실제 내용 변경 여부)
			String	hash	=	record.getEzfsKeyOrEmpty();

			// With no stored key, one is computed from the file; it is then compared with a second
			// key computed from the file below.
			if (hash == null || hash.isEmpty()) hash = AppUtils.computeCacheKey(context, path);

			if (hash != null && !hash.isEmpty()) {
				String	hash2 = AppUtils.computeCacheKey(context, path);	//	실제 파일로 부터 해시값 추출 해 본다

				if (hash2 != null && !hash2.isEmpty()) {
					// Different keys mean changed content, handled like a size change; an empty
					// second key skips the comparison.
					if (!hash.equals(hash2)) {
						getFileSize(context, path);
						return true;
					}
				}
			}
		}
		catch (Exception ignored) {}

		return	result;
	}

	public	String	normalizePath(Context context, String path) {
		// Lower-casing makes paths that differ only in case normalize to the same string.
		return	AppUtils.withTrailingSlash(StorageHelper.trimPath(context, path)).toLowerCase();
	}

	public boolean openImage(AppCompatActivity activity, String path, int openPage, boolean doubles, boolean isRTL) {
		// openFile with FileType.IMAGE; open delegates here too.
		return openFile(activity, FileType.IMAGE, path, openPage, doubles, isRTL);
	}

	//	파일의 캐시를 지우고 캐시 폴더의 크기를 얻는다
	private static long getFileSize(Context context, String path) {
		try {
			// Besides measuring, this resets the progress dialog and drops the file's thumbnail
			// first.
			FileBrowser.getProgressDialog().reset();
			ThumbnailCache.remove(context, path);

			String	cachePath = ThumbCache.getDirFor(context, Protocol.FILE);

			// The cache folder is narrowed to a subfolder named by the first two characters of the
			// resolved file name when it has more than two, e.g. "abc.zip" gives "ab"; shorter
			// names keep the whole folder.
			FileRecord	record = FileRecord.parse(path);
			if (record != null) {
				String	name = AppUtils.getFileName(StorageHelper.resolvePath(context, record.getFirstSegment()));
				if (!name.isEmpty()) {
					if (name.length() > 2) {
						try {
							cachePath = AppUtils.joinPath(cachePath, name.substring(0, 2));
						}
						catch (Exception ignored) {}
					}
				}
			}

			// Both callers in this class ignore the size; any exception yields 0.
			return	MyApp.app.getCacheSize(context, cachePath, true);
		}
		catch (Exception ignored) {}

		return	0;
	}


	public boolean openText(AppCompatActivity activity, String path, int openPage, boolean doubles, boolean isRTL) {
		// openFile with FileType.TEXT.
		return openFile(activity, FileType.TEXT, path, openPage, doubles, isRTL);
	}

	//	openPage 의 음수 값은 이력에서 위치를 가져오는 방식 등을 지정한다
	public	boolean	openFile(AppCompatActivity activity, FileType fileType, String path, int openPage, boolean doubles, boolean isRTL) {
		// Stays empty unless the load fails; its final value goes to ReaderSession.pendingPath for
		// the caller.
		String	pendingPath = "";
		// Captured before lastPage can change; negative codes other than -1, -2 and -3 fall back
		// to it.
		int		prevPage = lastPage;

		// Reset first so a failed open does not keep the previous file's star state or encoding.
		readOnly = false;
		titleType = TextEncoding.ttAuto;

		try {
			forcedIndex	=	-1;
			ReaderSession.pendingPath = "";

			MessageDispatcher.hideMessage();

			// History lookup skips the file cache when isUnavailable and isSyncUse are both true;
			// -6 and the -1000 forms turn that skip off.
			boolean		notFileCache = MyApp.app.isUnavailable() && MyApp.app.isSyncUse();

			if (openPage == -6) notFileCache	=	false;
			// Integer division truncates: -3000 gives 3, -2500 gives 2.
			if (openPage <= -1000) {
				//	-1000 단위 값은 강제 탭 인덱스
				forcedIndex = openPage / -1000;

				notFileCache = false;
			}

			ToastHelper.dismiss();

			openMode = openPage;
			ZoomPanel.resetPanelState();
			setSuppressed(false);

				//	파일을 열때 미리읽기를 취소 시킨다
			BookPreloader.shutdown();
			CachePolicy.applyExpiry(MyApp.app.getCacheDownMillis());
			FileBrowser.getCache().setProgress(-5);

			// These checks come after the shared reset, so a null activity or empty path still
			// cancels preloading.
			if (activity == null) return false;
			if (path == null || path.isEmpty())	return false;

			FileBrowser.getCache().setProgress(-4);
			String		trimmedPath	=	StorageHelper.trimPath(activity.getBaseContext(), path);
			FileRecord	record	=	FileRecord.parse(trimmedPath);
			if (record == null) return false;

			//	ezview 동기화 파일이 열리려고 할 때는 막아버린다
			if (AppUtils.getFileName(record.getFirstSegment()).equalsIgnoreCase("ezview_sync.db")) {
				FileBrowser.getCache().setProgress(-5);

				return false;
			}

			// Defaults from the parsed record; a matching history entry may override both.
			readOnly = record.isStarred();
			titleType = record.getTextType();

			String	filePath = record.getFirstSegment();

			if (filePath != null && !filePath.isEmpty()) {
				// Both the dictionary name and the opened path go into recentPaths.
				FileOpener.getInstance().addToHistory(activity, MyApp.app.getDictionaryName(activity));
				FileOpener.getInstance().addToHistory(activity, trimmedPath);
				//	해시값이 없으면 이 시점에서 계산해 놓는다
				if (record.getEzfsKey().isEmpty()) {
					String	realPath	=	StorageHelper.resolvePath(activity.getBaseContext(), record.getFirstSegment());
					record.setEzfsKey(AppUtils.computeCacheKey(activity.getBaseContext(), realPath));
				}

				FileBrowser.getCache().setProgress(-5);

				// Taken before currentPath and secondaryPath are cleared, so the old record text
				// survives for syncing.
				previousPath = lastOpenedPath;
				this.setCurrentPath("");
				this.setSecondaryPath("");

				// Codes -1, -2 and -3 consult the stored history; any other negative value reuses
				// prevPage, e.g. -2000 with lastPage 12 gives 12. Zero and positive pages pass
				// through.
				if (openPage != -1 && openPage != -2 && openPage != -3) {
					if (openPage < 0) openPage = prevPage;
				}
				else {
					String	ezfsKey = record.getEzfsKey();
					if (ezfsKey == null || ezfsKey.isEmpty()) {
						String	realPath2 = AppUtils.computeCacheKey(activity.getBaseContext(), StorageHelper.resolvePath(activity.getBaseContext(), record.getFirstSegment()));
						record.setEzfsKey(realPath2 == null || realPath2.isEmpty() ? "" : realPath2);
					}
					//	기존 동일 파일을 DB 에서 찾는다
					FileRecord	lastRecord = MyApp.app.findEntryInternal(activity.getBaseContext(), record, false, notFileCache);
					if (lastRecord != null) {
						// The found entry gets the current first segment.
						lastRecord.setSegment(0, record.getFirstSegment());
						titleType = lastRecord.getTextType();
					}
					// On a match the entry's page and star state win; the record takes the entry's
					// data and timestamps but keeps its own first segment.
					if (lastRecord != null && isSameFile(record, lastRecord)) {
						//	DB 이력에 동일 파일이 있으니 마지막 페이지 기준으로 오픈해 준다
						String	firstSegment = record.getFirstSegment();
						openPage	=	lastRecord.getMinPage();
						readOnly	=	lastRecord.isStarred();
						record.clearExtra();
						record.copyFrom(lastRecord);
						record.setSegment(0, firstSegment);
						record.createdAt = lastRecord.createdAt;
						record.modifiedAt = lastRecord.modifiedAt;
						record.accessedAt = lastRecord.accessedAt;
						// With isFilePosNoSave set, the record is re-parsed from its own path
						// string, dropping the copied history data but keeping the star state.
						if (MyApp.app.isFilePosNoSave()) {
							record.reload(record.getPathString());
							record.setStarred(readOnly);
						}
					}
					else if (openPage == -2) {
						openMode = -1;
						openPage = 0;
					}
					else if (openPage == -3) {
						openMode = -1;
						openPage = 1999999999;
					}
				}

				int	mode = openMode;
				// Only an original -6 request gets here: openPage becomes -6 again, so below it
				// takes the active image id for images or page 0 otherwise, unless the file
				// changed.
				if (mode == -6) openPage = mode;

				//	파일이 외부에서 변경 되었으면 처음 위치부터 연다
				if (isFileChanged(activity.getBaseContext(), record)) {
					// The key is filled in if it is still empty.
					if (record.getEzfsKey().isEmpty()) {
						String	realPath	=	StorageHelper.resolvePath(activity.getBaseContext(), record.getFirstSegment());
						record.setEzfsKey(AppUtils.computeCacheKey(activity.getBaseContext(), realPath));
					}
					openPage = 0;
				}
				else {
						//	열려는 종류가 이미지 일때만 사용 한다
					if (fileType == FileType.IMAGE) {
						// A negative page on an image takes actViewImage.activeImageId, which is
						// then reset to -1 for every image open.
						if (openPage < 0) openPage = actViewImage.activeImageId;
						actViewImage.activeImageId = -1;
					}

					// Still negative, e.g. -1 without history on a text file, means page 0.
					if (openPage < 0) openPage = 0;
				}
					//	좌우 페이지 적용 시킨다
				if (doubles) {
					// Two-page layout: left-to-right rounds down to even (5 gives 4),
					// right-to-left up to odd (4 gives 5, 5 stays 5); page 0 stays 0 in
					// right-to-left.
					if (!isRTL) openPage = openPage / 2 * 2;
					else if (openPage > 0) openPage = openPage / 2 * 2 + 1;
				}

				record.setMinPage(openPage);
				// The first segment is resolved to a real path before the record text goes to
				// reopenBook.
				record.setSegment(0, StorageHelper.resolvePath(activity.getBaseContext(), record.getSegment(0)));

				// Saved because reload below replaces the record's fields; restored right after
				// it.
				long	createdAt	=	record.createdAt;
				long	modifiedAt	=	record.modifiedAt;
				long	accessedAt	=	record.accessedAt;

				// On failure the message is chosen: busy gives a string resource; a session error
				// containing "pass" sets progress -20, posts MSG_ERROR after 200 ms and leaves the
				// message empty; "invalid file" sets -15 and keeps the error text, as does any
				// other session error; no error gives another string resource.
				if (!FileBrowser.getProgressDialog().reopenBook(activity.getBaseContext(), record.toString(), openPage)) {
					if (FileBrowser.getProgressDialog().busy) {
						pendingPath	=	AppUtils.getStringRes(activity.getBaseContext(), 2131821787);
					}
					else if (!ReaderSession.pendingPath.isEmpty()) {
						String	lastError = ReaderSession.pendingPath;
						FileBrowser.getCache().setProgress(-5);
						if (ReaderSession.pendingPath.contains("pass")) {
							FileBrowser.getCache().setProgress(-20);
							MyApp.app.postAt(MessageCode.MSG_ERROR.getCode(), 200L, new String[0]);
						}
						else {
							if (ReaderSession.pendingPath.contains("invalid file")) FileBrowser.getCache().setProgress(-15);
							pendingPath	=	lastError;
						}
					}
					else {
						pendingPath	=	AppUtils.getStringRes(activity.getBaseContext(), 2131821734);
					}

					ReaderSession.pendingPath = pendingPath;
					return false;
				}

				if (!FileBrowser.getProgressDialog().busy) {
					try
					{
							//	압축을 열수 없다면 에러 내용을 남기고 열기 실패로 처리한다
						ArchiveExtractor	extractor	=	FileBrowser.getProgressDialog().getEntryCount();
						// The extractor's path goes to ReaderSession.pendingText before busy is
						// set.
						if (extractor != null && extractor.hasPasswordError()) {
							ReaderSession.pendingText = extractor.getExtractedPath();
							FileBrowser.getProgressDialog().busy = true;
						}
					}
					catch (Exception ignored) {}
				}

				// Busy: the message goes into ReaderSession.pendingPath; single-page mode stops
				// here, otherwise the view is closed, the current info is sent with a password
				// request after 300 ms and the toast runs on the UI thread.
				if (FileBrowser.getProgressDialog().busy) {
					final	String	message = ReaderSession.pendingPath = AppUtils.getStringRes(activity.getBaseContext(), 2131821787);
					if (FileBrowser.getProgressDialog().singlePage)
					{
						return false;
					}

					MyApp.app.postDataMessage(MessageCode.WM_VIEW_CLOSE.getCode(), 0L, new String[0]);
					MyApp.app.sendDataMessage(MessageCode.WM_VIEW_CLOSE.getCode(), null, 0L, new String[0]);
					String[]	text = new String[] { FileBrowser.getProgressDialog().getCurrentInfo(activity.getBaseContext()) };
					FileBrowser.getProgressDialog().reset();
					//	비밀번호 입력을 요청한다
					MyApp.app.postWithDelay(MessageCode.WM_FILE_OPEN_ZIP_PASS_REQ, 300L, text);
					ThreadUtil.runOnUi(activity, () -> {
						showErrorDialog(activity, message);
					});

					return false;
				}

				// The record is rebuilt from what the dialog loaded; fileSize becomes the page
				// count that finishPendingFile compares with minPage.
				record.reload(FileBrowser.getProgressDialog().getCurrentInfo(activity.getBaseContext()));
				record.createdAt = createdAt;
				record.modifiedAt = modifiedAt;
				record.accessedAt = accessedAt;
				record.currentPage = 0;
				// For images, a requested page at or past the page count falls back to the
				// dialog's current index.
				if (fileType == FileType.IMAGE && openPage >= FileBrowser.getProgressDialog().totalCount) openPage = FileBrowser.getProgressDialog().currentIndex;
				record.setMinPage(FileBrowser.getProgressDialog().currentIndex);
				record.setFileSize(FileBrowser.getProgressDialog().totalCount);

				// Page, time, encoding and star state are chained onto the record, whose text
				// becomes currentPath even if a later check fails.
				record.setMinPage(openPage).setLastModified(System.currentTimeMillis()).setTextType(titleType).setStarred(readOnly);
				setCurrentPath(record.toString());

				String	fileName	=	FileBrowser.getProgressDialog().getCurrentName(activity.getBaseContext());
				String	filePath2 = record.getPathEncoded(true);
				// ISS-extension documents use the cached text file named after the entry; other
				// documents use the dialog's display name.
				if (FileType.isDocument(record.getFirstSegment()) && AppUtils.matchesExtension(filePath2, FileExtensions.getIssExtensions())) {
					String	matchName = ThumbCache.getThumbFilePath(activity.getBaseContext(), fileName + ".txt");
					fileName = ThumbCache.getCachedPath(activity.getBaseContext(), matchName);
				}
				else if (FileType.isDocument(fileName)) fileName = FileBrowser.getProgressDialog().getDisplayName(activity);

				FileBrowser.getCache().setProgress(-5);
				// If the chosen name parses but its resolved path fails isValidFileAge with 0, the
				// dialog's display name is used instead.
				FileRecord	checkRecord	=	FileRecord.parse(fileName);
				if (checkRecord != null) {
					String	checkPath = StorageHelper.resolvePath(activity.getBaseContext(), checkRecord.getPathString());
					if (!FileUtils.isValidFileAge(activity.getBaseContext(), checkPath, 0L)) {
						fileName = FileBrowser.getProgressDialog().getDisplayName(activity.getBaseContext());
					}
				}

				FileRecord	record2	=	FileRecord.parse(fileName);
				if (record2 == null) return false;
				fileName = record2.getPathString();
				// Pending files clear the stored error texts and the saved password for that name,
				// set error code -5 and post a download error after 300 ms.
				if (FileType.isPending(fileName)) {
					ReaderSession.pendingText = "";
					ArchiveExtractor.lastError = "";
					PasswordStore.clearPassword(fileName);
					ErrorCodeHolder.setErrorCode(-5);
					FileBrowser.getCache().setProgress(-5);
					MyApp.app.postWithDelay(MessageCode.MSG_FILE_OPEN_DOWN_ERROR, 300L, new String[0]);
					return false;
				}
				if (!FileUtils.isValidFileAge(activity.getBaseContext(), fileName, 0L)) {
					FileBrowser.getProgressDialog().getCurrentName(activity.getBaseContext());
					return false;
				}

				// lastPage changes only here, past every check.
				lastPage = openPage;
				String	lastFile = record.getPathEncoded(true);
				// Opening a different encoded path than the last one, case ignored, sets
				// suppressed, which turns off isAnimationEnabled.
				if (!lastLocation.isEmpty() && !lastFile.equalsIgnoreCase(lastLocation)) setSuppressed(true);
				setLastLocation(lastFile);

				FileRecord	sessionRecord = FileBrowser.getProgressDialog().getCurrentRecord();
				// A changed session record replaces the current record text; only this branch sets
				// secondaryPath, tracks the cache and updates the last folder.
				if (sessionRecord != null && !sessionRecord.isUnchanged()) {
						//	파일의 변경시간을 읽어와서 정확하게 함
					StorageEntry	file = new StorageEntry(activity, sessionRecord.getFirstSegment());
					if (file.exists()) sessionRecord.setLastModified(file.lastModified());

					sessionRecord.createdAt = createdAt;
					sessionRecord.modifiedAt = modifiedAt;
					sessionRecord.accessedAt = accessedAt;
					sessionRecord.setMinPage(openPage).setFileSize(FileBrowser.getProgressDialog().totalCount)
						.setLastModified(System.currentTimeMillis()).setTextType(titleType).setStarred(readOnly);
					setCurrentPath(sessionRecord.toString());
					setSecondaryPath(fileName);
					scheduleCache(activity, fileName);
					updateLastPath(activity.getBaseContext(), AppUtils.getParentPath(sessionRecord.getFirstSegment()));
				}
				// Both fields get the same text.
				MyApp.app.lastOpenedFile	=	getCurrentPath();
				MyApp.app.lastOpenedFile2	=	getCurrentPath();
				addToHistory(activity, getCurrentPath());

				//	이전 파일과 다른 파일이 열렸으면 이전 파일 정보를 동기화 한다
				if (!previousPath.isEmpty() && MyApp.app.isUnavailable() && MyApp.app.isSyncUse()) {
					try
					{
						FileRecord	record3 = FileRecord.parse(previousPath);
						FileRecord	record4 = FileRecord.parse(getCurrentPath());
						if (record3 != null && record4 != null) {
							// Sync runs only when the first segments differ, case ignored, so
							// reopening the same file is not synced.
							if (!record3.getFirstSegment().equalsIgnoreCase(record4.getFirstSegment()))
								SyncManager.syncIfActive(activity, record3, -1L, true);
						}
					}
					catch (Exception ignored) {}
				}
				// Becomes previousPath on the next openFile.
				lastOpenedPath = getCurrentPath();

				MyApp.app.markInitialized();
				FileBrowser.getCache().setProgress(0);
				TabRefreshHelper.refreshTab(MenuTab.MENU_TAB_HISTORY);
				TabRefreshHelper.updateTabPath(MenuTab.MENU_TAB_FILE, getCurrentPath());
				TabRefreshHelper.updateTabPath(MenuTab.MENU_TAB_BOOKMARK, getCurrentPath());
				return true;
			}

			return false;
		}
		catch (OutOfMemoryError e) {
			// Out of memory sets progress -2; other exceptions return false without a message.
			FileBrowser.getCache().setProgress(-2);
		}
		catch (Exception ignored) {}
		return false;
	}

	public	void	setLastPath(Context context, String path) {
		// Unlike updateLastPath, this writes regardless of changed.
		this.lastPath = normalizePath(context, path);
	}

	public	void	addToHistory(Context context, String other) {
		if (other == null || other.isEmpty()) return;
		try {
			FileRecord	record = FileRecord.parse(other);
			if (record == null) return;
			// Only the trimmed first segment is kept; exact duplicates are skipped, case variants
			// are not.
			String	path = StorageHelper.trimPath(context, record.getFirstSegment());

			if (!recentPaths.contains(path)) {
				this.recentPaths.add(path);
			}

		}
		catch (Exception ignored) {}
	}

	public	void	scheduleCache(Context context, String path) {
		// Tracked only when the resolved type is cacheable and ThumbCache.isExcludedPath rejects
		// nothing.
		if (FileType.isCacheable(FileType.resolveType(path), true, true) && !ThumbCache.isExcludedPath(context, path)) {
			cacheLoader.track(path);
		}
	}

	public	boolean	isFileChanged(Context context, FileRecord record) {
		if (record == null) return false;

		try {
			// Any exception reads as unchanged; the checker's memo is shared with other callers.
			return checkFileChanged(context, record);
		}
		catch (Exception ignored) {}

		return false;
	}

	public	boolean	isSameFile(FileRecord srcFile, FileRecord dstFile) {
		//	같으면 TRUE 다르면 FALSE
		boolean	result	=	false;

		try {
			if (srcFile == null || dstFile == null) return result;

			String	developFile	=	srcFile.getPathString();
			String	sourceFile	= dstFile.getPathString();
			TextBuffer	textBuffer = new TextBuffer(developFile);

			// A zero result from comparing over the first path's whole length counts as the same
			// file; null records or exceptions give false.
			int	found_point = textBuffer.compareStringAt(0, sourceFile, textBuffer.getLength(), true);
			if (found_point == 0) result	=	true;
		}
		catch (Exception ignored) {}

		return result;
	}

	public	void	syncFileState(Context context, String path, String anchor, boolean forced) {
		try {
			// Nothing happens without an anchor.
			if (anchor == null || anchor.isEmpty())	return;

			FileRecord	record1 = null;
			FileRecord	record2	=	null;
			if (path != null && !path.isEmpty()) {
				path	=	StorageHelper.trimPath(context, path);
				record1	=	FileRecord.parse(path);
			}

			if (!anchor.isEmpty()) {
				anchor	=	StorageHelper.trimPath(context, anchor);
				record2	=	FileRecord.parse(anchor);
			}

			if (record2 == null) return;

			String	path1	=	"";
			if (record1 != null) path1	=	record1.getNameFormatted(false);
			String	path2 = record2.getNameFormatted(false);
			if (path2.isEmpty()) return;
			// When the formatted names differ, case ignored, or path gave no name: a named path
			// record is finished and reopened; otherwise, only when forced, the anchor record is.
			if (path1.isEmpty() || !path2.equalsIgnoreCase(path1)) {
				if (record1 != null && !path1.isEmpty()) {
					// Reopening happens only when finishPendingFile starred the record.
					if (finishPendingFile(context, record1)) {
						boolean	isImage	=	AppUtils.matchesExtension(record1.getFirstSegment(), FileExtensions.getImageExtensions());

						MyApp.app.openFile(context, record1.toString(), false, (isImage), true, false);
					}
				}
				else if (forced) {
					if (finishPendingFile(context, record2)) {
						boolean	isImage	=	AppUtils.matchesExtension(record2.getFirstSegment(), FileExtensions.getImageExtensions());

						MyApp.app.openFile(context, record2.toString(), false, (isImage), true, false);
					}
				}
			}
		}
		catch (Exception ignored) {}
	}

	public	void	pauseCacheTask() {
		this.cacheLoader.purge(5000L);
	}

	public	void	clearLastLocation() {
		this.lastLocation = "";
	}

	public	TextEncoding	getTitleType() { return this.titleType; }

	public	String	getCurrentPath() {
		return this.currentPath;
	}

	public	String	getLastLocation() { return this.lastLocation; }

	public	String	getSecondaryPath() { return this.secondaryPath; }

	public	List	drainHistory() {
		// A copy is returned, so the clear does not empty the caller's list.
		List	elements = new ArrayList(recentPaths);
		recentPaths.clear();
		return elements;
	}

	public	boolean	isSuppressed() { return this.suppressed; }

	public	boolean	isChanged() { return this.changed; }

	public	boolean	isReadOnly() { return this.readOnly; }


	public	boolean	open(AppCompatActivity activity, String path, int openPage, boolean doubles, boolean isRTL) {
		return	openImage(activity, path, openPage, doubles, isRTL);
	}

	/** The viewer moves from oldPath to path: the old one is kept as the previous file, the new one as the last path. */
	public	void	changeFile(AppCompatActivity activity, String oldPath, String path, boolean notify) {
		previousPath	=	oldPath;
		// The new path is kept only while changed is false, as updateLastPath requires.
		updateLastPath(activity, path);
	}

	/** The record of the file opened last, as text. */
	public	String	getEntryInfo() {
		return	getCurrentPath();
	}

	/** Whether the file opened last is starred (read-only). */
	public	boolean	isStarred() {
		return	readOnly;
	}

	/** Starts the step count over for the folder being opened (its path kept as the last location). */
	public	void	resetSteps(AppCompatActivity activity, String path) {
		// An image path clears lastLocation instead.
		setLastLocation(path);
		lastPage	=	0;
	}

	/** Drops the page index a forced open asked for. */
	public	void	resetIndex() {
		forcedIndex	=	-1;
	}

	/** Whether moving to another file is animated (not while opening is suppressed). */
	public	boolean	isAnimationEnabled() {
		return	!suppressed;
	}

	/** The viewer let the file go: pending cache work stops and no file is current. */
	public void close() {
		// The open file is dropped, but lastLocation, lastPage and history stay.
		pauseCacheTask();
		setCurrentPath("");
		setSecondaryPath("");
	}

	/** The kind of the open file (its FileType's name). */
	public String getTypeName() {
		// Typed from the whole record text in currentPath.
		return FileType.typeOfPath(getCurrentPath()).name();
	}

	/** The file on this device that holds the open file's text: the one the session made of it (an EPUB chapter's text), else its record's first segment. */
	public String getLocalPath() {
		if (!secondaryPath.isEmpty()) return secondaryPath;
		app.files.FileRecord record = app.files.FileRecord.parse(getCurrentPath());
		// Without a secondary path, current text that does not parse is returned unchanged.
		return record == null ? getCurrentPath() : record.getFirstSegment();
	}
}
