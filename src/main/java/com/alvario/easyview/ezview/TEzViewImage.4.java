package com.alvario.easyview.ezview;
import app.viewer.option.ColorOption;
import app.viewer.option.PageDirection;
import app.viewer.option.PageTurnMethod;
import app.viewer.option.ReadingDirection;
import option.ViewCommand;
import app.viewer.option.ViewLayout;

import app.files.FileExtensions;
import app.files.FileRecord;
import app.files.FileType;
import app.files.FileUtils;
import app.files.StorageEntry;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.actViewImage;
import com.alvario.easyview.dialog.ExportOptionsDialog;
import com.alvario.easyview.imageview.TouchImageView;

import java.util.ArrayList;
import java.util.List;

import download.SerialTaskQueue;

import app.config.AppUtils;
import app.config.Axis;
import app.config.GestureConfig;
import app.config.StorageHelper;

import app.viewer.FileBrowser;
import app.viewer.MessageDispatcher;
import app.viewer.SyncManager;
import app.viewer.TabRefreshHelper;

import app.reader.settings.MessageCode;
import app.reader.settings.PageType;

import app.image.BitmapConfigs;
import app.image.BitmapDecoder;
import image.ImageInfo;

import imaging.ImageOptions;
import imaging.RequestOptionsFactory;

import app.text.TextBuffer;
import app.text2.TextEncoding;
import app.html.CharUtil;

public class TEzViewImage extends BaseEzView {

	/**
	 * Holds a path or text together with its view mode. Calling setText always resets the mode to
	 * Axis.NONE, so set any mode after the text.
	 */
	public static class FileData {
		public Axis mode = Axis.NONE;
		public float scale = 1f;
		private String text = "";
		public PointF anchor;
		public int flags = 0;

		public boolean hasText() {
			return text != null && !text.isEmpty();
		}
		public void clearText() {
			text = "";
		}
		public Axis getMode() {
			return mode;
		}
		public String getText() {
			return text;
		}
		public void setMode(Axis value) {
			mode = value;
		}
		public void setText(String value) {
			text = value;
			setMode(Axis.NONE);
		}

		/**
		 * Returns the raw field, so a cleared instance yields "" rather than null.
		 */
		static String pathOf(FileData data) {
			return data.text;
		}
	}

	private static class FileRange {
		public final String path;
		public int startPage;
		public int endPage;
		public int fileIndex;

		public FileRange(String path) {
			this.startPage = 0;
			this.endPage = 0;
			this.fileIndex = 0;
			this.path = path;
		}
		public void setRange(int startPage, int endPage) {
			this.startPage = startPage;
			this.endPage = endPage;
		}
		public FileRange(String path, int startPage, int endPage) {
			this(path);
			setRange(startPage, endPage);
		}
	}

	private static final PageType viewType = PageType.IMAGE;
	private volatile int currentPage;
	private volatile int fileTextIndex;
	private float savedZoom;
	private boolean busy;
	private boolean fitToScreen;
	private int fileSide;
	private boolean doublePage;
	public String leftPath;
	public String rightPath;

	public int pageIndex2;
	public String currentPath;
	private final FileData pageState = new FileData();

	private final FileData currentSource = new FileData();
	private boolean multiPage;
	private List pageInfoList;
	private final List imageQueue;

	private Bitmap pageBitmap;
	private SerialTaskQueue imageLoader;
	private final int viewFlags;

	static class PendingRequest {
		FileData state;
		boolean consumed;
	}

	/**
	 * String.compareTo is case-sensitive, so "B.jpg" sorts before "a.jpg".
	 */
	private static int compareByName(FileRange a, FileRange b) {
		return a.path.compareTo(b.path);
	}

	/**
	 * Builds or reuses the buffer that holds both halves of a two-page spread. A null size counts
	 * as 1x1.
	 */
	private Bitmap createBitmapBuffer(Point loadSize, Point index2Size) {
		Bitmap image;
		float w;
		float h;
		if (loadSize == null) {
			loadSize = new Point(1, 1);
		}
		if (index2Size == null) {
			index2Size = new Point(1, 1);
		}

		// Each page is fitted into half the screen width and the full height. The buffer takes the
		// taller of the two fitted heights.
		Point size1 = fitPointToSize(loadSize, screenWidth / 2f, screenHeight);
		Point size2 = fitPointToSize(index2Size, screenWidth / 2f, screenHeight);

		h = Math.max(size1.y, size2.y);
		// Bitmap.createBitmap throws for a dimension of zero, so the height is kept at 1 or more.
		if (h < 1) h = 1;
		w = screenWidth;
		if (this.isPrefEnabled()) {
			w = screenWidth;
			h = screenHeight;
		}
		BitmapConfigs bitmaps = new BitmapConfigs();
		// Caps the size at the largest bitmap size allowed. A null result keeps the computed size.
		BitmapConfigs.Size result = bitmaps.fitSize((int) w, (int) h, bitmaps.getMaxSize());
		if (result != null) {
			w = result.width;
			h = result.height;
		}
		int width = (int) w;
		int height = (int) h;

		image = pageBitmap;
		// Allocates only when there is no buffer or its size differs. If that allocation throws,
		// the previous buffer is returned at its old size.
		if (image == null || image.getWidth() != width || pageBitmap.getHeight() != height) {
			try {
				image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				if (image != null) pageBitmap = image;
			} catch (Exception ignored) {}
		}
		if (pageBitmap == null) {
			// retry at half size until the allocation succeeds or the size gets too small
			while (pageBitmap == null) {
				try {
					width /= 2;
					height /= 2;
					if (width > 256 && height > 256) {
						image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
						if (image != null) pageBitmap = image;
						continue;
					}
					return image;
				} catch (Exception ignored) {
				}
			}
			return image;
		}
		return image;
	}

	/**
	 * Any queued image loads are reset first. Only PDF, TIFF and ZIP ask for export choices; every
	 * other type opens with text export only.
	 */
	public void openArchiveFile(String path) {
		try {
			if (imageLoader != null) imageLoader.reset();
			FileRecord fileRecord = FileRecord.parse(path);
			if (fileRecord == null) return;

			FileType fileType = FileType.fromName(fileRecord.getHashPath());
			if (fileType == FileType.PDF
					|| fileType == FileType.TIFF
					|| fileType == FileType.ZIP) {

				ExportOptionsDialog dlg = new ExportOptionsDialog(getRootActivity(), fileType, new ExportOptionsDialog.ExportListener() {
					@Override
					public void onConfirmed(ExportOptionsDialog dialog, boolean exportImage, boolean exportText, boolean exportAll, boolean encrypt) {

						try {
							// openDocument takes the encrypt flag before exportAll, which is the
							// reverse of the listener's order.
							TEzViewImage.this.openDocument(path, exportImage, exportText, encrypt, exportAll);
						} catch (Exception ignored) {}
					}
				});
				dlg.dismiss2();

			} else {
				openDocument(path, false, true, false, false);
			}
		} catch (Exception ignored) {}
	}

	private void stopAnimation(Drawable drawable) {
		if (drawable == null) return;
		try {
			if (drawable instanceof Animatable) {
				((Animatable) drawable).stop();
			}
		} catch (Exception ignored) {}
	}

	/**
	 * fileSide is stored in the record as its rotation. Returns true when it moved to another
	 * split part of the same file. At an edge it wraps (forward to 0, backward to 1) and returns
	 * false, so the caller turns the page. With 2 parts, forward from 0 gives 1 and true, and
	 * forward from 1 gives 0 and false.
	 */
	private boolean moveSplitSide(boolean forward) {
		try {
			FileRecord fileRecord = FileRecord.parse(getFileName());
			if (fileRecord == null) return false;
			int splitCount = MyApp.core.getSplitCount();
			// Splitting is ignored when split mode is off or two pages are shown.
			if (getSplitMode_Real() == ViewLayout.NONE || doublePage) splitCount = 1;
			if (splitCount > 1) {
				if (!forward) {
					if (fileSide > 0) {
						fileSide = fileSide - 1;
						fileRecord.setRotation(fileSide);
						setFileName(fileRecord.toString());
						return true;
					}
					fileSide = 1;
				} else {
					if (fileSide < splitCount - 1) {
						fileSide = fileSide + 1;
						fileRecord.setRotation(fileSide);
						setFileName(fileRecord.toString());
						return true;
					}
					fileSide = 0;
				}
			}
		} catch (Exception ignored) {}
		return false;
	}

	public boolean loadFile(String path, int pageIndex, int rotation) {
		// Refuses to start while another load is running.
		if (isLoading()) return false;

		errorCount = -5;
		BaseEzView.lastFileType = defaultFileType = FileType.detect(path);
		multiPage = false;
		pageInfoList = null;
		currentPath = "";
		doublePage = false;
		fitToScreen = true;
		MyApp.core.setStatusBarHeight(1);
		MessageDispatcher.hideMessage();

		getThread_Page().reset();
		getThread_Etc().reset();

		saveZoomState();
		// The side before loading is restored when rotation is -999 or lower.
		int oldSide = fileSide;
		FileRecord fileRecord = FileRecord.parse(StorageHelper.resolvePath(getContext(), path));
		if (fileRecord == null || fileRecord.getSegmentCount() <= 0) {
			return false;
		}


		// A -1 page with open-folder-first reopens the record from its path string and starts at
		// page 0.
		if (pageIndex == -1 && MyApp.core.isOpenFolderFirst()) {
			fileRecord = FileRecord.parse(fileRecord.getPathString());
			if (fileRecord == null || fileRecord.getSegmentCount() <= 0) return false;
			pageIndex = 0;
		}
		String fileName = fileRecord.getFirstSegment();
		if (AppUtils.getFileName(fileName).isEmpty()) {
			// lastTimestamp is pushed 5 seconds ahead on every error close in this method.
			actViewImage.lastTimestamp = System.currentTimeMillis() + 5000;
			FileBrowser.getCache().setErrorCode(-3);
			MyApp.core.showMessageNow(getRootActivity(), MessageCode.MSG_ERROR);
			sendMessage(MessageCode.WM_VIEW_CLOSE);
			return false;
		}
		pageIndex2 = pageIndex;
		if (rotation >= 0) {
			fileSide = rotation;
		}

		String oldFilePath = getFileNameOld();

		if (!oldFilePath.isEmpty()) {
			SyncManager.addToRecent(getContext(), oldFilePath);
			getAppFile().changeFile(getRootActivity(), oldFilePath, path, false);
		}

		FileRecord fileRecordOld = FileRecord.parse(getFileNameOld());
		// A different folder (case-insensitive) starts at side 0 with zoom and split reset.
		if (fileRecordOld == null
				|| !fileRecord.getPathString().equalsIgnoreCase(fileRecordOld.getPathString())) {
			fileSide = 0;
			resetZoom();
			resetSplitMode();
		}
		// Different segments also clear the cached source and page text.
		if (fileRecordOld == null
				|| !fileRecord.getSegments().toString().equalsIgnoreCase(fileRecordOld.getSegments().toString())) {
			currentSource.clearText();
			pageState.clearText();
			MyApp.core.setStatusBarHeight(1);
			resetZoom();
			resetSplitMode();
		}

		String filePathString = fileRecord.getFirstSegment();
		if (filePathString == null || filePathString.isEmpty()) return false;

		// Captured after the resets above, so a new folder restores side 0 here.
		int oldRotation2 = fileSide;
		try {
			setWorking(true);
			redrawDrawable();
			FileBrowser.getCache().setErrorCode(-5);
			fileTextIndex = 0;
			currentPage = 0;
			clearPages();
			setFileName("");
			pageState.clearText();
			if (onListener != null) onListener.onFolderChange(path);
			initAppFile();
			FileRecord openedRecord = fileRecord;
			MyApp.core.runOnUi(() -> this.openExternal(openedRecord));
			sendMessage(MessageCode.WM_MSG_PROGRESS_DELAY);

			try {
				// An exception from open is ignored and loading continues. Only an explicit false
				// aborts.
				boolean success = getAppFile().open(
						getRootActivity(), path, pageIndex, (getOption().pageLayout == ViewLayout.TWO_PAGE), isLastPageOdd());
				if (!success) return false;
			} catch (Exception ignored) {}

			if (!EzViewHelper.canOpenFile(getRootActivity(), path, getFileNameOld())) {
				if (getView() != null) getView().resetView();
				MyApp.core.closeFile(getRootActivity(), getFileNameOld());
			}

			fileRecord.reload(getAppFile().getEntryInfo());
			setFileName(fileRecord.toString());
			this.multiPage = AppUtils.matchesExtension(fileRecord.buildJoinedPath(true, true, "/"), FileExtensions.getTiffExtensions());
			this.pageIndex2 = fileRecord.getMinPage();

			String extractedPath = getAppFile().getCurrentPath();
			FileType type = FileType.fromName(extractedPath);
			// Non-image entries end here: missing files, and files over 11 bytes, close the view.
			// Files over 11 bytes go to the text viewer or error -13. Only files of 11 bytes or
			// less reach the .txt/.ezimg scan.
			if (!FileType.isImageType(type)) {

				try {
					sendMessage(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
				} catch (Exception ignored2) {}

				StorageEntry file = new StorageEntry(getContext(), extractedPath);
				if (!file.exists()) {
					actViewImage.lastTimestamp = System.currentTimeMillis() + 5000;
					FileBrowser.getCache().setErrorCode(-3);
					MyApp.core.showMessageNow(getRootActivity(), MessageCode.MSG_ERROR);
					sendMessage(MessageCode.WM_VIEW_CLOSE);
					return false;
				}

				long size = file.length();
				if (size > 11) {
					actViewImage.lastTimestamp = System.currentTimeMillis() + 5000;
					if (MyApp.core.canOpenAsText()) {
						MyApp.core.cancelLoading();
						MyApp.core.clearViewerCache();
						FileBrowser.getCache().setErrorCode(0);
						MyApp.core.postAt(MessageCode.WM_FILE_OPEN_REQ_TEXT.getCode(), 0L, new String[]{fileRecord.toString()});
					} else {
						FileBrowser.getCache().setErrorCode(-13);
						MyApp.core.showMessageNow(getRootActivity(), MessageCode.MSG_ERROR);
					}
					sendMessage(MessageCode.WM_VIEW_CLOSE);
					return false;
				}

				if (AppUtils.matchesExtension(extractedPath, ".txt;.ezimg")) {
					TextBuffer text = new TextBuffer();
					FileUtils.decodeTextInto(getContext(), text, extractedPath, TextEncoding.ttAuto, 134217728);
					setImageOnly(true);
					clearImages();
					// Line breaks are skipped. Every other position must start an image marker, or
					// the text is not image-only. Each marker takes 40 chars, so two markers split
					// by "\n" span 81 chars.
					for (int i = 0; i < text.length; ) {
						char c = text.chars[i];
						if (c == '\r' || c == '\n') {
							i++;
							continue;
						}
						if (CharUtil.detect(text, i) != CharUtil.IMG) {
							setImageOnly(false);
							break;
						}
						i += 40;
						addImage();
					}
					// Text with no markers is never treated as image-only.
					if (getImageCount() == 0) setImageOnly(false);
				}
			}
			currentPage = FileBrowser.getProgressDialog().getPageIndex();
			fileTextIndex = FileBrowser.getProgressDialog().getPageCount();
			pageIndex2 = currentPage;
			if (rotation > -999) {
				fileSide = oldRotation2;
			} else {
				fileSide = oldSide;
			}
			currentSource.setText(extractedPath);
			currentPath = extractedPath;
			FileBrowser.getCache().setErrorCode(0);
			setLoading(false);
			FileRecord newCurrent = FileBrowser.getProgressDialog().getFileRecord(getContext());

			// The stored record is updated only when the progress dialog reports a changed one.
			if (newCurrent != null && !newCurrent.isUnchanged()) {
				newCurrent
						.setMinPage(pageIndex2)
						.setFileSize(fileTextIndex)
						.setRotation(fileSide)
						.setCreatedAt(System.currentTimeMillis())
						.setStarred(getAppFile().isStarred());
				MyApp.core.needsPassword(getRootActivity(), newCurrent);
				if (getPageInfo_Image() != null) newCurrent.setMinPage(getPage()).setFileSize(getPageMax());
				setFileName(newCurrent.toString());
				setFileNameOld(getFileName());
			}
			MyApp.core.lastFileName = getFileName();
			MyApp.core.resumeFileName = getFileName();
			// The listener may handle the open itself. If it returns false, or there is no
			// listener, the core opens the file.
			if (onListener != null) {
				if (!onListener.onOpenFile(getFileName(), getDisplayPage())) {
					MyApp.core.openFile(getContext(), getFileName(), false, true, true, true);
				}
			} else {
				MyApp.core.openFile(getContext(), getFileName(), false, true, true, true);
			}
			TabRefreshHelper.requestHistoryAndFileReload();
			getPageInfo_Image();
			return true;
		} catch (Exception ignored) {
			return false;
		}
	}


	private void clearPendingList() {
		imageQueue.clear();
	}

	/**
	 * Records which half the page is shown in before drawing.
	 */
	private void loadPageFile(boolean isRight, Bitmap buffer) {
		cachedImage = null;
		int pageNum = currentPage;

		String imagePath = getPageName(pageNum);
		FileRecord fileRecord = FileRecord.parse(imagePath);
		if (fileRecord != null) imagePath = fileRecord.getFirstSegment();

		if (!isRight) {
			leftPath = imagePath;
		} else {
			rightPath = imagePath;
		}
		boolean isFitToWidth = isFitToWidth();

		// Fit-to-width applies only to animated files.
		if (!FileType.isAnimated(imagePath)) isFitToWidth = false;

		applyLoadedBitmap(buffer, ImageOptions.defaults(), isRight);

		// Fit-to-width and two-page layout skip the sized reload and keep the bitmap already
		// applied.
		if (isFitToWidth == true || getOption().pageLayout == ViewLayout.TWO_PAGE) {
			//If fitToWidth or two-page mode, skip.
		} else {
			try {
				List list = new ArrayList();
				Point draw_size = ImageInfo.getSize(getContext(), imagePath);
				buildViewOps(list, isRight, draw_size, isFitToWidth);
				L0.f_2 goptions = RequestOptionsFactory.create(false);
				if (!list.isEmpty()) {
					goptions = goptions.j0(new u0.g_2(list));
				}
				loadBitmapToView(goptions, imagePath, null, isRight);
			} catch (Exception ignored) {}
		}
		// Fit-to-width re-enters the current page so its position is recomputed.
		if (isFitToWidth) goToPage(this.currentPage, false);
	}

	private void openExternal(FileRecord fileRecord) {
		if (fileRecord == null) return;
		try {
			MyApp.core.updateFileNameLabel((Activity) getContext(), formatTitle(fileRecord.toString(), MyApp.core.getTitleMode()));
		} catch (Exception ignored) {}
	}

	private void notifyImageShown() {
		getPageInfo_Image();
		sendPageBundle(ViewCommand.CMD_SHOW_IMAGE_OK);
	}

	private void loadThumbnail(String path, L0.f_2 goptions) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapDecoder.decode(getContext(), path, false, 0);
		} catch (Exception ignored) {}
		loadIntoView(goptions, path, bitmap);
	}

	/**
	 * Draws one page into its half of the spread. A buffer of at most 1x1 is not drawn.
	 */
	private boolean drawPageBitmap(Bitmap canvas, Bitmap buffer, boolean isRight) {
		if (buffer == null) return false;
		try {
			if (buffer.getWidth() <= 1
					&& buffer.getHeight() <= 1) {
				return false;
			}
			if (version <= 1) {
				applyLoadedBitmap(buffer, ImageOptions.defaults(), isRight);
				return true;
			}
			int canvasWidth = canvas.getWidth();
			int canvasHeight = canvas.getHeight();
			float imageWidth = buffer.getWidth();
			float imageHeight = buffer.getHeight();
			if (imageWidth <= 0) imageWidth = 1;
			if (imageHeight <= 0) imageHeight = 1;

			float halfScreenWidth = canvasWidth / 2f;
			float resizeRatio = halfScreenWidth / imageWidth;
			float heightRatio = canvasHeight / imageHeight;
			// The smaller ratio wins, so the page fits both ways. On a 1080x1920 canvas a
			// 1000x2000 page gets min(0.54, 0.96), giving 540x1080.
			if (resizeRatio > heightRatio) resizeRatio = heightRatio;
			float outputWidth = (int) (imageWidth * resizeRatio);
			float outputHeight = (int) (imageHeight * resizeRatio);
			if (this.isPrefEnabled()) {
				outputWidth = halfScreenWidth;
				outputHeight = canvasHeight;
			}

			// The background colour is sampled from the left page, or from any page when the last
			// page is odd.
			boolean reverseMode = (isRight == false);
			if (isLastPageOdd()) reverseMode = true;

			if (reverseMode) {
				String bgColor = backColorFromBitmap(buffer, getBackColorMode() == ColorOption.AUTO_2);
				if (bgColor != null && !bgColor.isEmpty()) {
					if (!bgColor.equals(backColor)) {
						setBackColor3(bgColor, false);
					}
				}
			}

			Rect destRect;
			if (isRight) {
				int half_width = ((int) canvasWidth) / 2;
				destRect = new Rect(half_width, 0, (int) canvasWidth, (int) canvasHeight);
			} else {
				destRect = new Rect(0, 0, ((int) canvasWidth) / 2, (int) canvasHeight);
			}
			float cx = destRect.left + (destRect.width() - outputWidth) / 2f; //centering
			float cy = destRect.top + (destRect.height() - outputHeight) / 2f; //centering
			// Outside two-page mode the pages meet at the centre: the left one hugs the right edge
			// of its half, and the right one hugs the left edge.
			if (!getTwoPageMode()) {
				if (!isRight) {
					cx = destRect.left + destRect.width() - outputWidth; //align to the right edge
				} else {
					cx = destRect.left; //align to the left edge
				}
			}
			float left = cx;
			float top = cy;
			android.graphics.Rect srcRect = new android.graphics.Rect(0, 0, buffer.getWidth(), buffer.getHeight());
			android.graphics.Rect dstRect = new android.graphics.Rect((int) left, (int) top, (int) (left + outputWidth), (int) (top + outputHeight));

			Canvas canvas2 = new Canvas(canvas);
			canvas2.save();
			// Clipping first makes the CLEAR wipe only this half, so the other page stays.
			canvas2.clipRect(destRect);
			canvas2.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			canvas2.drawBitmap(buffer, srcRect, dstRect, getPaint());
			canvas2.restore();
			applyBitmap(canvas);
		} catch (Exception ignored) {
		}
		return false;
	}

	/**
	 * Turns only on a one-finger gesture of at most 400 ms, not while scaling or panning. A zoomed
	 * view turns only when that option is on.
	 */
	private boolean onFlingGesture(MotionEvent e2) {
		try {
			if (getFingerCount() > 1) return false;
			if (e2.getEventTime() - e2.getDownTime() > 400L) return false;
			if (isScaling() || isPanning()) return false;

			if ((this.getCurrentZoom() != getCurZoom()) && !MyApp.core.isPageTurnWhenZoomed()) {
				return false;
			}
			PointUtil.copy(cursorEnd, cursorStart);
			double angle = AppUtils.angle(cursorStart.x - e2.getX(), cursorStart.y - e2.getY());

			float distance = cursorStart.y - e2.getY();
			boolean canTurnHorz = MyApp.core.getHorzPageTurn() != ReadingDirection.NONE;
			boolean canTurnVert = MyApp.core.isVertPageTurn() == true;
			if (!canTurnHorz && !canTurnVert) return false;
			PageTurnMethod scrollType = PageTurnMethod.NONE;
			// At 45 degrees or less the gesture counts as horizontal.
			if (angle <= 45.0) {
				scrollType = PageTurnMethod.DRAG_HORZ;
			} else {
				scrollType = PageTurnMethod.DRAG_VERT;
			}
			if (!canTurnHorz && scrollType == PageTurnMethod.DRAG_HORZ) scrollType = PageTurnMethod.NONE;
			if (!canTurnVert && scrollType == PageTurnMethod.DRAG_VERT) scrollType = PageTurnMethod.NONE;
			if (!canTurnHorz && scrollType == PageTurnMethod.DRAG_HORZ) scrollType = PageTurnMethod.NONE;
			if (!canTurnVert && scrollType == PageTurnMethod.DRAG_VERT) scrollType = PageTurnMethod.NONE;
			if (scrollType == PageTurnMethod.NONE) return false;

			float distance_h = cursorStart.x - e2.getX();
			// The larger of the two displacements decides the distance and its sign.
			if (Math.abs(distance) < Math.abs(distance_h)) distance = distance_h;
			int distance_limit = GestureConfig.MIN_SWIPE_DISTANCE;
			if (Math.abs(distance) < distance_limit) return false;

			boolean isViewRight = false;
			if (scrollType == PageTurnMethod.DRAG_HORZ) {
				ReadingDirection dir = MyApp.core.getHorzPageTurn();
				if (dir == ReadingDirection.NONE) return false;
				if (dir == ReadingDirection.VIEW_DIRECTION) {
					isViewRight = (MyApp.core.getPageDirection() == PageDirection.RIGHT_LEFT);
				} else {
					isViewRight = dir == ReadingDirection.RIGHT_LEFT;
				}
			}

			int action;
			// A negative distance keeps the chosen direction; a positive one flips it.
			if (distance < 0) {
				action = -1;
			} else {
				isViewRight = !isViewRight;
				action = 1;
			}
			stopScrolling();
			abortFling();

			// let the view scroll first; turn the page only when it cannot scroll further
			if (scrollType == PageTurnMethod.DRAG_HORZ) {
				if (canScrollHorizontally(action)) return true;
			} else if (canScrollVertically(action)) {
				return true;
			}

			turnPage(isViewRight);
			return true;

		} catch (Exception ignored) {}
		return false;
	}

	/**
	 * Needs exactly two fingers and an idle view. Uses 30 degrees rather than 45 to separate
	 * horizontal from vertical.
	 */
	private boolean onTwoFingerDrag(android.view.MotionEvent e3) {
		try {
			if (getFingerCount() != 2) return false;
			if (getLastState() != TouchImageView.State.NONE) return false;
		} catch (Exception ignored) {
			return false;
		}
		try {
			double angle = AppUtils.angle(cursorStart.x - e3.getX(0), cursorStart.y - e3.getY(0));
			float distance = cursorStart.y - e3.getY(0);
			PageTurnMethod scrollType2 = PageTurnMethod.NONE;
			if (angle <= 30.0) {
				scrollType2 = PageTurnMethod.DRAG_HORZ;
			}
			if (angle > 30.1f) {
				scrollType2 = PageTurnMethod.DRAG_VERT;
			}

			if (scrollType2 == PageTurnMethod.DRAG_HORZ) distance = cursorStart.x - e3.getX(0);
			int distance_limit = GestureConfig.MIN_SWIPE_DISTANCE;
			// A drag that is too short is still consumed, so nothing else handles it.
			if (Math.abs(distance) < distance_limit) return true;

			boolean isForward = distance > 0 ? true : false;
			// Right-to-left reading reverses horizontal drags only.
			if (scrollType2 == PageTurnMethod.DRAG_HORZ && MyApp.core.getPageDirection() == PageDirection.RIGHT_LEFT) isForward = !isForward;
			stopScrolling();
			turnPage(isForward);
			stopScrolling();
		} catch (Exception ignored) {}
		return true;
	}

}
