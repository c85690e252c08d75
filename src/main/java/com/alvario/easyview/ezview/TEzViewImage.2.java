package com.alvario.easyview.ezview;
import app.viewer.option.ActionCommand;
import app.viewer.option.PageTurnMethod;
import control.ReadDirection;
import app.viewer.option.TapZone;
import app.viewer.option.TouchGesture;

import app.files.FileExtensions;
import app.files.FileRecord;
import app.files.FileType;
import app.files.FileUtils;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.alvario.easyview.MyApp;

import app.doc.Book;
import app.doc.ReaderSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import download.SerialTaskQueue;

import app.config.AppUtils;
import app.config.Axis;
import app.config.GestureConfig;
import app.config.StorageHelper;

import app.reader.settings.MessageCode;
import app.reader.settings.PageType;

import app.image.BitmapDecoder;
import app.image.Clock;
import app.image.DecodeTarget;
import render.ImageDecoder;

import imaging.GlideLoader;
import imaging.GlideSettings;

import app.cachesize.ThumbCache;

public class TEzViewImage extends BaseEzView {
	
	private static class FileRange {
		public int offsetX = 0;
		public int offsetY = 0;
		public int count = 0;
		public final String name;
		public FileRange(String path) {
			name = path;
		}
		public void setOffset(int x, int y) {
			offsetX = x;
			offsetY = y;
		}
		public FileRange(String path, int x, int y) {
			this(path);
			setOffset(x, y);
		}
	}
	
	public static class FileData {
		private String text = "";
		public PointF anchor;
		
		public Axis mode = Axis.NONE;
		public float scale = 1f;
		public int flags = 0;
		
		public boolean hasText() {
			// Null and empty text both count as having no text.
			return !(text == null || text.isEmpty());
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
		public void setMode(Axis v) {
			mode = v;
		}
		/**
		 * Setting text always resets the mode to NONE.
		 */
		public void setText(String v) {
			text = v;
			setMode(Axis.NONE);
		}
	}
	
	public boolean loading2;
	public String leftPath;
	public String rightPath;
	private boolean doublePage;
	

	private static final PageType viewType = PageType.IMAGE;
	private final SerialTaskQueue bufferA, bufferB;
	
	private final List entries;
	
	private Bitmap pageBitmap;
	private float savedZoom;
	private float prevZoom, prevZoomV;
	
	private boolean fitToScreen;
	private SerialTaskQueue getThread_Page() {
		return bufferA;
	}
	private SerialTaskQueue getThread_Etc() {
		return bufferB;
	}
	private boolean isRightToLeft() {
		// Both the config switch and right-to-left reading are required.
		return (MyApp.config.isReverseOnRightLeft() && getViewDirect() == ReadDirection.RIGHT_LEFT);
	}
	private int findPageIndex(String path) {
		return indexOfEntry(path);
	}
	private boolean isSupportedFile(String path) {
		return AppUtils.matchesExtension(path, FileExtensions.getImageNoPdfNoTiff());
	}
	private void setDrawable(Drawable drawable) {
		applyImage(null, drawable);
	}
	
	
	private boolean handleTouch(MotionEvent event, int touchCount) {
		try {
			if (pdfThreadOpen) {
				return false;
			}
			// With more than one touch, the pointer, action and zone checks are all skipped.
			if (touchCount > 1) {
			} else {
				if (event.getPointerCount() != 1) {
					return false;
				}
				final ActionCommand action = motionToAction(event);
				if (handleAction(action)) {
					return true;
				}
				// When the two zoom readings differ, zone taps go on only if zoom touch is
				// enabled.
				if (getCurrentZoom() != getCurZoom()) {
					if (!MyApp.config.isZoomTouchEnabled()) {
						return false;
					}
				}
				TapZone tapZone = getTouchZone(event);
				// A zone hit ends handling here. The result comes from the listener, or is false
				// when there is no listener.
				if (tapZone != TapZone.NONE) {
					if (onListener != null) {
						return onListener.onZoneTouch(event, tapZone);
					} else {
						return false;
					}
				}
			}
			PageTurnMethod turnMethod = MyApp.config.getPageTurnMethod();
			// Right-to-left reading mirrors each tap-based turn method, so the same tap turns the
			// opposite way. NEXT_PAGE and USER_TOUCH are not changed here.
			if (isRightToLeft()) {
				if (turnMethod == PageTurnMethod.TOP_BOTTOM) {
					turnMethod = PageTurnMethod.TOP_BOTTOM_REVERSE;
				} else if (turnMethod == PageTurnMethod.TOP_BOTTOM_REVERSE) {
					turnMethod = PageTurnMethod.TOP_BOTTOM;
				} else if (turnMethod == PageTurnMethod.LEFT_RIGHT) {
					turnMethod = PageTurnMethod.LEFT_RIGHT_REVERSE;
				} else if (turnMethod == PageTurnMethod.LEFT_RIGHT_REVERSE) {
					turnMethod = PageTurnMethod.LEFT_RIGHT;
				}
			}
			// Only a touch count of exactly 2 forces the change.
			final boolean isForceChange = (touchCount == 2);
			if (turnMethod == PageTurnMethod.TOP_BOTTOM) {
				// A touch counts as a tap only if it moved less than tapSlop. A drag returns false
				// so it can be handled elsewhere.
				if (tapTracker.getMoveDistance() < GestureConfig.tapSlop) {
					if (isTouchTop(event)) {
						this.navigatePage(false, isForceChange);
					} else if (isTouchBottom(event)) {
						this.navigatePage(true, isForceChange);
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else if (turnMethod == PageTurnMethod.TOP_BOTTOM_REVERSE) {
				if (tapTracker.getMoveDistance() < GestureConfig.tapSlop) {
					if (isTouchTop(event)) {
						this.navigatePage(true, isForceChange);
					} else if (isTouchBottom(event)) {
						this.navigatePage(false, isForceChange);
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else if (turnMethod == PageTurnMethod.LEFT_RIGHT) {
				if (tapTracker.getMoveDistance() < GestureConfig.tapSlop) {
					if (isTouchRight(event)) {
						this.navigatePage(false, isForceChange);
					} else if (isTouchLeft(event)) {
						this.navigatePage(true, isForceChange);
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else if (turnMethod == PageTurnMethod.LEFT_RIGHT_REVERSE) {
				if (tapTracker.getMoveDistance() < GestureConfig.tapSlop) {
					if (isTouchRight(event)) {
						this.navigatePage(true, isForceChange);
					} else if (isTouchLeft(event)) {
						this.navigatePage(false, isForceChange);
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else if (turnMethod == PageTurnMethod.NEXT_PAGE) {
				if (touchCount >= 2) {
					return false;
				}
				this.navigateFile(true);
			} else if (turnMethod == PageTurnMethod.USER_TOUCH) {
				if (touchCount >= 2) {
					return false;
				}
				ActionCommand action = resolveTouch(TouchGesture.SINGLE_TAP, event);
				// USER_TOUCH is mirrored at the action level, because the turn-method swap above
				// does not cover it.
				if (isRightToLeft()) {
					if (action == ActionCommand.PAGE_PREV) {
						action = ActionCommand.PAGE_NEXT;
					} else if (action == ActionCommand.PAGE_NEXT) {
						action = ActionCommand.PAGE_PREV;
					}
				}
				if (onListener != null) {
					return onListener.onCommandTouch(event, action);
				} else {
					return false;
				}
			}
		} catch (Exception e) {
		}
		// Branches that did not return, and any exception, end here and report the event as
		// consumed.
		return true;
	}

	/**
	 * Returns the cached JPG path, or "" on any failure; it never returns null.
	 */
	private String prepareCachedPage(ReaderSession session, String cacheDir, String sourcePath, int pageId, Clock deadline) {
		if (session == null || sourcePath == null) {
			return "";
		}
		try {
			FileRecord record = FileRecord.parse(sourcePath);
			if (record == null) {
				return "";
			}
			String sourcePathNoTime = record.getPathString();
			FileType sourceKind = FileType.detectKind(sourcePathNoTime);
			FileType sourceSubtype = FileType.detectSubtype(sourcePathNoTime);
			// Points the record at pageId and resolves its first segment to a storage path before
			// the book is reopened.
			record.setMinPage(pageId);
			record.replaceLastSegment(String.valueOf(pageId));
			record.setSegment(0, StorageHelper.resolvePath(getContext(), record.getSegment(0)));
			if (session.reopenBook(getContext(), record.toString(), pageId) == false) {
				return "";
			}
			String resultPath = session.getCurrentName(getContext());
			// Falls back to the display name when the current name is not a valid file.
			if (FileUtils.isValidFileAge(getContext(), resultPath, 0L) == false) {
				resultPath = session.getDisplayName(getContext());
			}
			// For these kinds, a missing file is replaced by copying the source into the thumbnail
			// cache path.
			if (FileType.matchesKind(sourceKind, true, true) || sourceKind == FileType.TEXT) {
				if (FileUtils.isValidFileAge(getContext(), resultPath, 0L) == false) {
					resultPath = ThumbCache.getThumbFilePath(getContext(), cacheDir + sourcePathNoTime);
					FileUtils.copyFile(getContext(), resultPath, sourcePathNoTime);
				}
			}
			if (FileUtils.isValidFileAge(getContext(), resultPath, 0L) == false) {
				return "";
			}
			String outPath = buildJpgPath(cacheDir, getFileName(), pageId);
			// SVG, JP2 and plain images are decoded to JPG within the deadline; other subtypes are
			// copied as they are.
			if (sourceSubtype == FileType.SVG || sourceSubtype == FileType.JP2 || sourceSubtype == FileType.IMAGE) {
				BitmapDecoder decoder = new BitmapDecoder();
				decoder.setSource(getContext(), resultPath);
				// On failure, both the input and the partial output are deleted so nothing
				// half-written stays in the cache.
				if (decoder.decodeTo(getContext(), outPath, 0, deadline) == false) {
					FileUtils.deleteFile(getContext(), resultPath);
					FileUtils.deleteFile(getContext(), outPath);
					return "";
				}
			} else {
				if (FileUtils.copyFile(getContext(), outPath, resultPath) == false) {
					FileUtils.deleteFile(getContext(), resultPath);
					FileUtils.deleteFile(getContext(), outPath);
					return "";
				}
			}
			// The intermediate file is removed once the output exists.
			FileUtils.deleteFile(getContext(), resultPath);
			loadBitmapWithFilters(outPath);
			return outPath;
		} catch (Exception e) {
			return "";
		}
	}
	/**
	 * Always reopens page 0. It writes the preview path as text to a .txt file and returns that
	 * file's path, or "".
	 */
	private String makeThumbnail(ReaderSession session, String cacheDir, String sourcePath) {
		if (session != null && sourcePath != null) {
			try {
				FileRecord record = FileRecord.parse(sourcePath);
				if (record == null) {
					return "";
				} else {
					record.setMinPage(0);
					record.replaceLastSegment(String.valueOf(0));
					record.setSegment(0, StorageHelper.resolvePath(getContext(), record.getSegment(0)));
					if (!session.reopenBook(getContext(), record.toString(), 0)) {
						return "";
					} else {
						Book book = session.getTiffNode(getContext());
						if (book == null) {
							return "";
						} else {
							String bookPath = Book.getFilePath(getContext(), book);
							if (!FileUtils.isValidFileAge(getContext(), bookPath, 0L)) {
								return "";
							} else {
								String outPath = buildTxtPath(cacheDir, getFileName());
								String previewPath = ImageDecoder.getPreviewPath(getContext(), bookPath);
								return previewPath != null && !previewPath.isEmpty() && FileUtils.writeTextToPath(getContext(), outPath, previewPath) ? outPath : "";
							}
						}
					}
				}
			} catch (Exception e) {
				return "";
			}
		} else {
			return "";
		}
	}

	/**
	 * If both arguments are null, the placeholder is shown. The finally block below still resets
	 * and refreshes the view.
	 */
	private void applyImage(Bitmap bitmap, Drawable drawable) {
		try {
			try {
				redrawDrawable();

				int decodeFlag = 0;
				if (bitmap == null && drawable == null) {
					showPlaceholderImage();
					return;
				}

				// The bitmap is taken from the drawable, trying the known types before
				// BitmapDrawable; decodeFlag comes only from the first two types.
				if (drawable != null) {
					decodeFlag = 0;
					bitmap = null;
					try {
						if (drawable instanceof H0.c_2) {
							bitmap = ((H0.c_2) drawable).e();
							decodeFlag = ((H0.c_2) drawable).f();
						}
					} catch (Exception ignored) {
					}
					try {
						if (bitmap == null) {
							if (drawable instanceof t0.m_2) {
								bitmap = ((t0.m_2) drawable).e();
								decodeFlag = ((t0.m_2) drawable).f();
							}
						}
					} catch (Exception ignored) {
					}
					try {
						if (bitmap == null) {
							if (drawable instanceof BitmapDrawable) {
								bitmap = ((BitmapDrawable) drawable).getBitmap();
							}
						}
					} catch (Exception ignored) {
					}
					if (bitmap == null) {
						showPlaceholderImage();
						return;
					}
					// A decodeFlag of 1 or less turns off double-page mode.
					if (decodeFlag <= 1) {
						doublePage = false;
						redrawDrawable();
					}
					applyDrawable(drawable);

				}

				ImageView.ScaleType scale = ImageView.ScaleType.FIT_CENTER;
				DecodeTarget target = GlideSettings.currentTarget();
				// While pdfThreadOpen, the page size is taken from the bitmap before any zoom
				// math.
				if (pdfThreadOpen) {
					try {
						setPageSize(bitmap.getWidth(), bitmap.getHeight(), false);
					} catch (Exception ignored) {
					}
				}
				int width = bitmap.getWidth();          //이미지 크기
				int height = bitmap.getHeight();
				getCurrentZoom();
				if (target == DecodeTarget.FIT_WIDTH || target == DecodeTarget.FIT_HEIGHT || target == DecodeTarget.SPLIT_SCROLL) {
					int screenWidth = MyApp.config.getScreenWidth();
					int screenHeight = MyApp.config.getScreenHeight();
					Point displaySize = AppUtils.getDisplaySize(this.getRootActivity());
					// The display size replaces the configured size only when both sides are
					// positive.
					if (displaySize != null && displaySize.x > 0 && displaySize.y > 0) {
						screenWidth = displaySize.x;
						screenHeight = displaySize.y;
					}

					// With no screen width, the ratio scaling is skipped and the plain zoom of 1
					// is used.
					if (screenWidth > 0) {
						// 화면 크기 대비 이미지 배율
						float canvasWidth = ((float) screenWidth * 980.0F / (float) width) / 1000.0F;
						float canvasHeight = ((float) screenHeight * 999.0F / (float) height) / 1000.0F;
						// Every target except FIT_WIDTH scales by the height ratio.
						if (target != DecodeTarget.FIT_WIDTH)
							canvasWidth = canvasHeight;

						float normalZoom = 2.0F;
						if (target == DecodeTarget.SPLIT_SCROLL) {
							//분할 스크롤은 2배 배율
							canvasWidth = 2.0F;
						}

						// Scaled image size. With a width factor of 0.5292, the 2000 x 3000 image
						// becomes 1058.4 x 1587.6.
						this.prevZoom = (float) width * canvasWidth;
						this.prevZoomV = (float) height * canvasWidth;
						if (!pdfThreadOpen) {
							if (target == DecodeTarget.FIT_WIDTH) {
								// mod counts whole view heights the scaled image spans, with 5 px
								// of slack, so FIT_START applies once mod is 1 or more. Example:
								// view height 1600 and prevZoomV 1587.6 give (1587.6 + 5) / 1600 =
								// 0, so the image stays centred.
								int mod = (int) ((prevZoomV + 5.0F) / (float) getViewMaxHeight());
								if (mod * getViewMaxHeight() >= getViewMaxHeight())
									scale = ImageView.ScaleType.FIT_START;
								normalZoom = 1.0F;
							} else {
								// Same test as above, but against the view width.
								int mod = (int) ((prevZoom + 5.0F) / (float) getViewMaxWidth());
								if (mod * getViewMaxWidth() >= getViewMaxWidth())
									scale = ImageView.ScaleType.FIT_START;
								// SPLIT_SCROLL stays centred and keeps a normal zoom of 2; the
								// other targets reset it to 1.
								if (target == DecodeTarget.SPLIT_SCROLL)
									scale = ImageView.ScaleType.FIT_CENTER;
								else
									normalZoom = 1.0F;
							}
							// isPrefEnabled overrides any earlier choice with FIT_XY.
							if (isPrefEnabled())
								scale = ImageView.ScaleType.FIT_XY;
						} else
							normalZoom = 1f;

						this.setNormalZoom(normalZoom);
						if (getScaleType() != scale)
							setScaleType(scale);
						try {
							if (drawable != null)
								setImageDrawable(drawable);
							else
								setImageBitmap(bitmap);
						} catch (Exception ignored) {

						}
						imageReady = true;

						if (!pdfThreadOpen && target == DecodeTarget.FIT_WIDTH) {
							this.zoomTo(1.0F, 0.5F, 0.5F);// -> PointF(0.5f, 0.5f) 화면 중앙 zoom
						} else if (target == DecodeTarget.SPLIT_SCROLL) {
							this.zoomTo(normalZoom, 0.5F, 0.5F);// -> PointF(0.5f, 0.5f) 화면 중앙 zoom
						} else {

							this.zoomTo(1.0F, 0.5F, 0.5F);// -> PointF(0.5f, 0.5f) 화면 중앙 zoom
						}

						// The minimum zoom equals the normal zoom and the maximum is ten times it.
						this.setMinZoom(normalZoom);
						if (fitToScreen) {
							this.setMaxZoom(normalZoom * 10.0F);
						} else {
							this.setMaxZoom(normalZoom * 10.0F);
						}

						// Right-to-left FIT_HEIGHT and SPLIT_SCROLL views start panned to x = 1, y
						// = 0.
						if ((target == DecodeTarget.FIT_HEIGHT || target == DecodeTarget.SPLIT_SCROLL)
								&& getOption().direction == ReadDirection.RIGHT_LEFT) {
							this.panTo(1.0F, 0.0F);
						}
						if (target != DecodeTarget.SPLIT_SCROLL)
							MyApp.config.onImageFitted();
						// The zoom is restored only after the min and max bounds are set.
						restoreZoom();
					} else {
						if (!pdfThreadOpen && isPrefEnabled()) {
							scale = ImageView.ScaleType.FIT_XY;
						}

						this.setNormalZoom(1.0F);
						if (getScaleType() != scale)
							setScaleType(scale);
						try {
							if (drawable != null)
								setImageDrawable(drawable);
							else
								setImageBitmap(bitmap);
						} catch (Exception ignored) {

						}
						imageReady = true;

						this.zoomTo(1.0F, 0.5F, 0.5F);// -> PointF(0.5f, 0.5f) 화면 중앙 zoom

						this.setMinZoom(1.0F);
						if (fitToScreen) {
							this.setMaxZoom(10.0F);
						} else {
							this.setMaxZoom(10.0F);
						}
						restoreZoom();
					}
				} else {

					if (!pdfThreadOpen) {
						if (isPrefEnabled()) {
							scale = ImageView.ScaleType.FIT_XY;
						}
					}

					//화면 비율에 자동으로 맞춤 - 이미지뷰의 기본 행동
					if (getScaleType() != scale)
						setScaleType(scale);
					try {
						if (drawable != null)
							setImageDrawable(drawable);
						else
							setImageBitmap(bitmap);
					} catch (Exception ignored) {

					}
					imageReady = true;

					this.zoomTo(1.0F, 0.5F, 0.5F);// -> PointF(0.5f, 0.5f) 화면 중앙 zoom

					this.setMinZoom(1.0f);
					if (fitToScreen) {
						this.setMaxZoom(10.0F);
					} else {
						this.setMaxZoom(10.0F);
					}

					restoreZoom();
				}
			} finally {
				onViewReset();
				refreshView();
			}
		} catch (Exception e) {
			// Any exception leaves the placeholder showing.
			showPlaceholderImage();
		}
	}
	
	private void loadBitmapToView(final L0.f_2 requestOptions, final String path, final Bitmap firstBitmap, final boolean isTarget) {
		try {
			GlideLoader.loadPlaceholder(getContext(), path, firstBitmap, 2131231174).b(requestOptions).v0(new M0.c_2() {
				@Override
				public void c(Object resource, N0.b_2 transition) {
					showLoaded((Bitmap) resource, transition);
				}
				@Override
				public void d(Drawable errorDrawable) {
					super.d(errorDrawable);
					resetImageView(TEzViewImage.this);
				}
				@Override
				public void e(Drawable placeholder) {
					super.e(placeholder);
				}
				@Override
				public void g(Drawable placeholder) {
				}
				public void showLoaded(Bitmap resource, N0.b_2 transition) {
					try {
						sendMessage(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
					} catch (Exception ignored) {
					}

					try {
						// isTarget picks which side's path is recorded: false records leftPath,
						// true records rightPath.
						if (!isTarget) {
							leftPath = path;
						} else {
							rightPath = path;
						}
						showBitmapOnImage(TEzViewImage.this, resource, GlideSettings.currentTarget(), isTarget);
					} catch (Exception ignored) {
					}
				}
			});
		} catch (Exception ignored) {
		}
	}

	private void loadIntoView(final L0.f_2 requestOptions, final String filePath, final Bitmap currentBitmap) {
		try {
			GlideLoader.loadPlaceholder(getRootActivity(), filePath, currentBitmap, 2131231174).b(requestOptions).v0(new M0.c_2() {
				@Override
				public void c(Object resource, N0.b_2 transition) {
					showLoaded((Bitmap) resource, transition);
				}
				@Override
				public void d(Drawable errorDrawable) {
					super.d(errorDrawable);
					try {
						// On a load error, loading2 is cleared and the error drawable is shown.
						loading2 = false;
						viewSelf.setImageDrawable(errorDrawable);
						if (MyApp.config.isProgressShowing()) {
							sendMessage(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
						}
					} catch (Exception ignored) {
					}
				}
				@Override
				public void g(Drawable placeholder) {
				}
				public void showLoaded(Bitmap resource, N0.b_2 transition) {
					try {
						if (MyApp.config.isProgressShowing()) {
							sendMessage(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
						}
					} catch (Exception ignored) {
					}
					try {
						leftPath = filePath;
						FileUtils.touchFile(getContext(), filePath);
						applyImageSize(resource.getWidth(), resource.getHeight(), false);
						setPreviewBitmap(resource);
					} catch (Exception ignored) {
					}
				}
			});
		} catch (Exception ignored) {
		}
	}

	private boolean loadPageFromPath(Bitmap currentBitmap, final String filePath, final boolean isRight) {

		try {
			if (filePath == null || filePath.isEmpty()) {
				return false;
			}
			final String realPath = StorageHelper.resolvePath(getContext(), filePath);
			// A null currentBitmap throws here and ends as false.
			Point size = new Point(currentBitmap.getWidth(), currentBitmap.getHeight());
			List userOptions = new ArrayList<>();
			buildViewOps(userOptions, false, size, false);
			L0.a_2 builder = GlideLoader.createBuilder(false);
			L0.a_2 options = builder;
			// The transform is applied only when buildViewOps added options.
			if (!userOptions.isEmpty())
				options = (L0.f_2) options.j0(new u0.g_2(userOptions));

			final Bitmap firstBitmap = currentBitmap;
			GlideLoader.loadFile(getRootActivity(), realPath).b(options).v0(new M0.c_2() {
				@Override
				public void c(Object resource, N0.b_2 transition) {
					showLoaded((Bitmap) resource, transition);
				}
				@Override
				public void d(Drawable errorDrawable) {
					super.d(errorDrawable);
				}
				@Override
				public void g(Drawable placeholder) {
				}
				public void showLoaded(Bitmap bitmap, N0.b_2 transition) {
					try {
						if (MyApp.config.isProgressShowing()) {
							sendMessage(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
						}
					} catch (Exception ignored) {
					}
					try {
						// The resolved path is stored, not the one passed in.
						if (isRight)
							rightPath = realPath;
						else
							leftPath = realPath;
						FileUtils.touchFile(getContext(), realPath);
						compareBitmapPair(TEzViewImage.this, firstBitmap, bitmap, isRight);
					} catch (Exception ignored) {
					}
				}
			});
			// True means the request was started, not that the image has loaded.
			return true;
		} catch (Exception e) {
		}
		return false;
	}
	
	private void sortEntries() {
		try {
			Comparator<FileRange> comparator = (first, second) -> compareByName(first, second);
			// List.sort needs API 24; older releases use Collections.sort.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				entries.sort(comparator);
			} else {
				Collections.sort(entries, comparator);
			}
		} catch (Exception ignored) {
		}
	}
	private int indexOfEntry(final String path) {
		if (entries.isEmpty()) {
			return -1;
		}
		final FileRecord record = FileRecord.parse(path);
		if (record == null) {
			return -1;
		}
		final String name = StorageHelper.resolvePath(getContext(), record.getFirstSegment());
		int high = entries.size() - 1;
		int low = 0;
		// 이름순으로 정렬된 목록에서 이진 탐색
		while (low <= high) {
			int mid = (low + high) / 2;
			int cmp = name.compareTo(((FileRange) entries.get(mid)).name);
			if (cmp == 0) {
				return mid;
			}
			if (cmp < 0) {
				high = mid - 1;
			} else {
				low = mid + 1;
			}
		}
		return -1;
	}
	private FileRange putEntry(final String path, final int x, final int y) {
		try {
			final FileRecord record = FileRecord.parse(path);
			if (record == null) {
				return null;
			}
			final String newPath = StorageHelper.resolvePath(getContext(), record.getFirstSegment());
			// Only the first entry is checked. A path from another parent folder (compared
			// case-insensitively) calls clearPendingList before it is added.
			if (!entries.isEmpty()) {
				final FileRange fr = (FileRange) entries.get(0);
				if (!AppUtils.getParentPath(newPath).equalsIgnoreCase(AppUtils.getParentPath(fr.name))) {
					this.clearPendingList();
				}
			}
			FileRange item = findFileEntry(path);
			if (item == null) {
				item = new FileRange(newPath, x, y);
				entries.add(item);
				this.sortEntries();
			} else {
				// An existing entry keeps its name and only takes the new offset.
				item.setOffset(x, y);
			}
			return item;
		} catch (final Exception ex) {
			return null;
		}
	}
}
