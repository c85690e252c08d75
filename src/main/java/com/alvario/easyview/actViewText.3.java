package com.alvario.easyview;

import app.viewer.option.SpacingMode;
import app.viewer.option.ViewMode;

import app.settings.DocumentLoader;
import app.settings.EffectsPanel;
import app.settings.PreviewPanel;
import panels.TextStyleDialog;
import panels.ThumbnailDialog;
import panels.ViewerSettingsPanel;

import app.files.FileExtensions;
import app.files.FileRecord;
import app.files.FileUtils;

import app.image.BitmapConfigs;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import com.alvario.easyview.dialog.MenuDialog;
import com.alvario.easyview.dialog.PdfViewDialog;
import com.alvario.easyview.ezview.ResultPanel;
import com.alvario.easyview.ezview.TEzViewText;

import app.doc.Book;
import java.util.List;

import app.text.AttributeMap;
import app.text.DataBuffer;
import app.text.KeyedList;
import app.text.TextBuffer;
import app.text2.TextDecoder;
import app.text2.TextEncoding;

import download.PausableTaskQueue;

import app.config.AppUtils;
import app.config.IntentLauncher;
import app.config.StorageHelper;

import app.ftp.CacheManager;

import androidx.appcompat.app.AppCompatActivity;
import archive.ArchiveExtractor;

import app.reader.settings.ContentType;
import app.reader.settings.ContextMenuAction;
import app.reader.settings.LogFilter;
import app.reader.settings.MessageCode;
import app.reader.settings.PageType;

import app.viewer.BannerAdManager;
import app.viewer.BluetoothMediaKeys;
import app.viewer.BookmarkManager;
import app.viewer.FileBrowser;
import app.viewer.MessageDispatcher;
import app.viewer.NavigationHistory;

/**
 * Text viewer activity. It applies text style changes to the reader view, searches the open text
 * or archive entries, supplies page thumbnails and hosts the quick menu with TTS and auto-scroll
 * actions.
 */
public class actViewText extends BaseActivity {

	private final ViewMode viewType = ViewMode.TEXT;
	private final PageType viewMode = PageType.TEXT;

	private final boolean autoScroll;
	private final boolean keepScreenOn;
	private final List bookmarks;
	private final BannerAdManager fileInfo;
	private final IntentLauncher bookmarkListState;
	private final IntentLauncher dictionary;
	private final TtsController ttsController;
	private final int defaultFontSize;
	private final int lineCount;
	private final boolean autoScroll2;
	private final int fontSize;
	private final ResultPanel ezView;
	private final NavigationHistory dialogLauncher;
	private final AttributeMap bookInfo2;
	private final PausableTaskQueue bgLoader;
	private final PausableTaskQueue autoScrollTimer2;
	private final BookmarkManager animator;
	
	private final PowerManager.WakeLock screenWakeLock;

	public static long lastActionTime2;
	protected boolean autoPageEnabled = false;
	private int dragOffset;
	private int backgroundColor;
	private PowerManager.WakeLock pageWakeLock;

	private DocumentLoader bookInfo;
	private boolean autoFlip = false;
	private boolean closing = false;
	private boolean isBusy = false;
	private boolean busy = false;
	private ViewerSettingsPanel.Listener colorPicker;
	private EffectsPanel.AbstractChangeListener fileEntry;
	private TextStyleDialog.SettingsListener pageSettings;

	private PreviewPanel pageReader;
	private boolean skipEnabled = false;
	private PdfViewDialog dialog;
	private BluetoothMediaKeys.MediaKeyCallback bookmarkCallback;
	private ThumbnailDialog.Callback layoutState;
	private ViewGroup contentGroup;


	/**
	 * Built once on first use and cached in pageSettings, so every caller shares the same listener
	 * instance.
	 */
	private TextStyleDialog.SettingsListener getSettingsListener() {
	    if (pageSettings == null) {
	        pageSettings = new TextStyleDialog.SettingsListener() {

		        @Override
		        public AppCompatActivity getActivity() {
		            return actViewText.this;
		        }

	            // Each apply step below calls onResumeUi first and always ends with
	            // refreshPageView in finally, so the page is redrawn even when a setter throws.
	            private void applySpaceSize() {
	                try {
	                    actViewText.onResumeUi(actViewText.this);
	                    getReaderView(actViewText.this).setSpaceSize(MyApp.controller.getSpaceSize());
	                } catch (Exception ignored) {
	                } finally { refreshPageView(actViewText.this); }
	            }

	            private void applyRightMargins() {
	                try {
	                    actViewText.onResumeUi(actViewText.this);
	                    getReaderView(actViewText.this).beginLayoutUpdate();
	                    getReaderView(actViewText.this).setMarginRightSame(MyApp.controller.isMarginRightSame());
	                    getReaderView(actViewText.this).setMarginRight(MyApp.controller.getMarginRight());
	                } catch (Exception ignored) {
	                } finally {
	                	// Ending the layout batch in finally keeps begin/end paired even when one
	                	// of the margin setters throws.
	                	getReaderView(actViewText.this).endLayoutUpdate();
	                	refreshPageView(actViewText.this);
	                }
	            }

	            private void applyMarginsWithRight() {
	                try {
	                    actViewText.onResumeUi(actViewText.this);
	                    getReaderView(actViewText.this).beginLayoutUpdate();
	                    getReaderView(actViewText.this).setMarginRightSame(MyApp.controller.isMarginRightSame());
	                    getReaderView(actViewText.this).setMarginLeft(MyApp.controller.getMarginLeft());
	                    getReaderView(actViewText.this).setMarginRight(MyApp.controller.getMarginRight());
	                } catch (Exception ignored) {
	                } finally {
	                	getReaderView(actViewText.this).endLayoutUpdate();
	                	refreshPageView(actViewText.this);
	                }
	            }

	            private void applyMarginWidth() {
	                try {
	                    actViewText.onResumeUi(actViewText.this);
	                    getReaderView(actViewText.this).beginLayoutUpdate();
	                    getReaderView(actViewText.this).setMarginRightSame(MyApp.controller.isMarginRightSame());
	                    getReaderView(actViewText.this).setMarginLeft(MyApp.controller.getMarginLeft());
	                } catch (Exception ignored) {
	                } finally {
	                	getReaderView(actViewText.this).endLayoutUpdate();
	                	refreshPageView(actViewText.this);
	                }
	            }

	            // Pages and both caches are cleared before the new typeface and styles are set.
	            // Bold, italic and shadow are reapplied from the controller after
	            // setTypefaceStyle.
	            private void applyTypeface(Typeface typeface, int styleMode) {
	                try {
	                    actViewText.onResumeUi(actViewText.this);
	                    getReaderView(actViewText.this).beginLayoutUpdate();
	                    getReaderView(actViewText.this).clearPages();
	                    getReaderView(actViewText.this).resetFontCache();
	                    getReaderView(actViewText.this).clearLayoutCache();
	                    getReaderView(actViewText.this).setBaseView(getContentView(actViewText.this));
	                    getReaderView(actViewText.this).setTextView(getTitleView(actViewText.this));
	                    getReaderView(actViewText.this).setTypefaceStyle(typeface, styleMode);
	                    getReaderView(actViewText.this).setFontBold(MyApp.controller.isFontBold());
	                    getReaderView(actViewText.this).setFontItalic(MyApp.controller.isFontItalic());
	                    getReaderView(actViewText.this).setFontShadow(MyApp.controller.isFontShadow());
	                    getReaderView(actViewText.this).endLayoutUpdate();
	                } catch (Exception ignored) {
                    } finally { refreshPageView(actViewText.this); }
	            }

	            private void applyCharSpace() {
	                try {
	                    actViewText.onResumeUi(actViewText.this);
	                    getReaderView(actViewText.this).setCharSpace(MyApp.controller.getCharSpace());
	                } catch (Exception ignored) {
	                } finally { refreshPageView(actViewText.this); }
	            }

	            private void applyFontSize() {
	                try {
	                    actViewText.onResumeUi(actViewText.this);
	                    // When italic is on, italic is applied before the new font size is set.
	                    if (MyApp.controller.isFontItalic()) { getReaderView(actViewText.this).applyItalic(); }
	                    getReaderView(actViewText.this).setFontSizeValue(MyApp.controller.getFontSize());
	                } catch (Exception ignored) {
	                } finally { refreshPageView(actViewText.this); }
	            }

	            private void applyFontScale() {
	                try {
	                    actViewText.onResumeUi(actViewText.this);
	                    getReaderView(actViewText.this).setFontScale(MyApp.controller.getFontScale());
	                } catch (Exception ignored) {
	                } finally { refreshPageView(actViewText.this); }
	            }

	            // Runs on the calling thread, unlike the handlers that go through postOnUiThread.
	            // It applies the controller's line space.
	            @Override
	            public void onBrightnessChanged() {
	                try {
	                    actViewText.onResumeUi(actViewText.this);
	                    getReaderView(actViewText.this).setLineSpace(MyApp.controller.getLineSpace());
	                } catch (Exception ignored) {
	                } finally { refreshPageView(actViewText.this); }
	            }

	            @Override
	            public void onPercentChanged() {
	                // Posted to the UI thread instead of run in place. Several handlers below do
	                // the same.
	                postOnUiThread(actViewText.this, () -> applyCharSpace());
	            }

	            @Override
	            public void onTextOffsetChanged() {
	                postOnUiThread(actViewText.this, () -> applyFontScale());
	            }

	            @Override
	            public void onLineHeightChanged() {
	                postOnUiThread(actViewText.this, () -> applyFontSize());
	            }

	            @Override
	            public void onParagraphSpacingChanged() {
	                try {
	                    actViewText.onResumeUi(actViewText.this);
	                    getReaderView(actViewText.this).setMarginBottom(MyApp.controller.getMarginBottom());
	                } catch (Exception ignored) {
	                } finally { refreshPageView(actViewText.this); }
	            }

	            @Override
	            public void onLineSpacingChanged() {
	                postOnUiThread(actViewText.this, () -> applyMarginWidth());
	            }

	            @Override
	            public void onLineAndLetterChanged() {
	                postOnUiThread(actViewText.this, () -> applyMarginsWithRight());
	            }

	            @Override
	            public void onLetterSpacingChanged() {
	                postOnUiThread(actViewText.this, () -> applyRightMargins());
	            }

	            @Override
	            public void onToggleChanged() {
	                // The margin-same flag is set here at once. The posted applyMarginWidth then
	                // sets it again together with the left margin.
	                try {
	                    if (getReaderView(actViewText.this) != null ) {
	                    	getReaderView(actViewText.this).setMarginRightSame(MyApp.controller.isMarginRightSame());}
	                } catch (Exception ignored) {}
	                this.onLineSpacingChanged();
	            }

	            @Override
	            public void onMarginChanged() {
	                try { 
	                	actViewText.onResumeUi(actViewText.this);
	                	getReaderView(actViewText.this).setMarginTop(MyApp.controller.getMarginTop());
	                } catch (Exception ignored) {
	                } finally { refreshPageView(actViewText.this); }
	            }

	            @Override
	            public void onMarginAndParagraphChanged() {
	                try { 
	                	actViewText.onResumeUi(actViewText.this);
	                	getReaderView(actViewText.this).setMarginTopBottom(MyApp.controller.getMarginTop(), MyApp.controller.getMarginBottom()); 
	                } catch (Exception ignored) {
	                } finally { refreshPageView(actViewText.this); }
	            }

	            @Override
	            public void onTextIndentChanged() {
	                postOnUiThread(actViewText.this, () -> applySpaceSize());
	            }

	            @Override
	            public void onFontPathChanged(String path) {
	                setCurrentPath(actViewText.this, path);
	            }

	            @Override
	            public void onTypefaceApplied(Typeface typeface, int styleMode) {
	                // Without a reader view, nothing is posted.
	                if (getReaderView(actViewText.this) == null) return;
	                postOnUiThread(actViewText.this, () -> applyTypeface(typeface, styleMode));
	            }
            };
        }
        return pageSettings;
    }

	/**
	 * Searches each spine entry of the archive and adds every hit to the popup result list. While
	 * busy is set, it stops at the next check and sends no final result message.
	 */
	private void searchSpines(boolean isSpineSearch, String archiveFile, boolean includePageNumbers, boolean forward, char[] searchString) {
		KeyedList spineList = this.getTextView2().getSpineList();
		String fileName;
		// For a spine search the list is rebuilt from the current book's item paths. The "1"
		// values only mark presence.
		if (isSpineSearch) {
			if (spineList == null) spineList = new KeyedList();
			spineList.clear();

			Book e = FileBrowser.getProgressDialog().getCurrentBook(getBaseContext());
			if (e != null) {
				for (Book book : (List<Book>) e.getItems()) {
					fileName = book.getPath();
					spineList.put(fileName, "1");
				}
			}
		}

		ArchiveExtractor je = new ArchiveExtractor(true);
		je.openArchive(getBaseContext(), archiveFile);

		DataBuffer data = new DataBuffer();
		TextBuffer textBuffer2 = new TextBuffer();
		for (int i = 0; i < spineList.size(); i++) {
			if (busy) return;

			String fileName2 = spineList.keyAt(i);
			// Entries without a text or HTML extension are never searched.
			if (!AppUtils.matchesExtension(fileName2, FileExtensions.getTextAndHtmlExtensions())) {
				continue;
			}

			// The DataBuffer and TextBuffer are reused for every entry, so each one is refilled
			// before it is searched.
			if (je.extractEntryTo(data, fileName2)) {
				if (isSpineSearch) {
					textBuffer2.clear();
					// Only the first 8192 bytes are used to detect the encoding. A 3000-byte entry
					// uses all 3000 bytes.
					int max = 8192;
					if (max > data.length()) max = data.length();
					TextEncoding encoding = TextDecoder.detectEncodingWithHint(getBaseContext(), data.bytes, max, TextEncoding.ttAuto);
					TextDecoder.decodeBytesInto(getBaseContext(), textBuffer2, data.bytes, 0, data.length(), TextEncoding.toCode(encoding));

				} else {
					// Outside a spine search the raw bytes go into the buffer without encoding
					// detection.
					textBuffer2.setBytesLength(data.bytes, data.length());
				}

				// Page numbers are appended before the text is prepared, so they are part of the
				// searched text.
				if (includePageNumbers) {
					getPopupPanel().appendBookText(getBaseContext(), textBuffer2);
				}

				getTextView2().prepareText(textBuffer2);
				// Lines are rearranged only when a forced line type is set. Hit offsets then refer
				// to the rearranged text.
				if (getTextView2().getTextArrange_ForceLineType() != SpacingMode.NONE) {
					getTextView2().arrangeLines(textBuffer2);
				}

				// 결과 위치들
				int dataLength = textBuffer2.size();
				// The position and the 1 MB interval restart at 0 for each entry.
				int searchIndex = 0;
				int minimumInterval = 0;
				boolean foundAny = false;
				while (true) {
					if (busy) return;

					int findIndex = -1;
					if (((searchIndex >= textBuffer2.size()) || (!forward && searchIndex <= 0))) {
						showAlertMessage(MessageCode.WM_VIEW_FIND_LIST_UPDATE);
						break;
					}
					if (forward) {
						findIndex = TEzViewText.findForward(textBuffer2, searchIndex, searchString, true);
					} else {
						// A backward search starts length + 1 before the current index so the last
						// hit is not found again. At index 100 with a 5-char string it searches
						// from 94.
						findIndex = TEzViewText.findBackward(textBuffer2, searchIndex - searchString.length - 1, searchString, true);
					}

					if (findIndex >= 0) {
						int currentInterval = 0;
						if (forward) {
							// Forward example: with minimumInterval 0, a 10-char hit at 1,048,570
							// gives 1,048,580, which is at least 1,048,576, so the list is
							// refreshed.
							currentInterval = findIndex + searchString.length - minimumInterval;
							searchIndex = findIndex + searchString.length;
						} else {
							// A backward interval is measured from the end of the text rather than
							// from the hit.
							currentInterval = dataLength - findIndex - minimumInterval;
							searchIndex = findIndex;
						}

						// Only the first hit of an entry gets a label: "#3" for the third entry
						// with page numbers, the file name in a spine search, otherwise empty.
						fileName = "";
						if (!foundAny) {
							foundAny = true;
							if (includePageNumbers) {
								fileName = "#" + (i + 1);
							} else if (isSpineSearch) {
								fileName = AppUtils.getFileName(fileName2);
							}
						}

						// ListVeiw 추가
						String strResult = ResultPanel.extractSnippet(textBuffer2, findIndex);
						// Results are added under the TEzViewText.class lock, the same lock
						// searchMatches uses.
						synchronized (TEzViewText.class) {
							getPopupPanel().addResult(fileName, fileName2, findIndex, strResult, textBuffer2.size(), false);
						}

						// refresh the result list after every 1 MB of scanned text
						if (currentInterval >= 1024 * 1024) {
							showAlertMessage(MessageCode.WM_VIEW_FIND_LIST_UPDATE);
							minimumInterval = searchIndex;
						}

					} else {
						showAlertMessage(MessageCode.WM_VIEW_FIND_LIST_UPDATE);
						break;
					}
				}
			}
		}

		// Sent once, after all entries are scanned.
		showAlertMessage(MessageCode.WM_VIEW_FIND_RESULT);
	}

	/**
	 * Keeps the previous skip flag in skipEnabled before turning skip off.
	 */
	private void resetSkipState() {
		if (this.getTextView2() == null) return;
		skipEnabled = this.getTextView2().isSkip();
		this.getTextView2().setSkip(false);
	}

	private void showOptionMenu(final View anchor) {
		try {
			AppUtils.showListDialog(anchor, R.array.list_viewtext_shared, new AppUtils.ItemSelectListener() {
				@Override
				public boolean onItemSelected(int i) {
					ContextMenuAction opt = ContextMenuAction.fromCode(i);
					switch (opt) {
						case SEND_TO:
							MyApp.controller.shareFilesVarargs(actViewText.this, new String[]{getCurrentFilePath(actViewText.this)});
							break;
						case APP_SHARE:
							MyApp.controller.showOptionDialog(actViewText.this, null);
							break;
						case ADD_SHORTCUT:
							btnShortcutClick(anchor);
							break;
						case FILE_CONVERT:
							onFileConvert(anchor);
							break;
						case FILE_EDIT:
							handleButtonClick(actViewText.this, anchor);
							break;
						case FILE_SAVE:
							onFileSave(anchor);
							break;
						case SYNC_NOW:
							// SYNC_NOW returns the result of isCurrentFileOpen. Every other item
							// returns true.
							return isCurrentFileOpen(actViewText.this);
						case FOLDER_PREV:
							openFileDialog(false);
							break;
						case FOLDER_NEXT:
							openFileDialog(true);
							break;
						case BOOK_INFO:
							handleViewClick(actViewText.this, anchor);
							break;
						default:
							refreshRows(actViewText.this);
							break;
					}
					return true;
				}
			});
		} catch (Exception ignored) {
		}
	}

	static void syncPosition(actViewText activity) { activity.restartPlayback(); }

	static void handleViewClick3(actViewText activity, View view) {
		activity.showEncodingDialog(view);
	}

	/**
	 * Returns false on an empty path, an unparsable path, a missing non-alias file or any
	 * exception.
	 */
	private boolean openFile(String currentItemFullPath, ContentType typeEx, boolean openFolder) {
		if (TextUtils.isEmpty(currentItemFullPath)) return false;

		try {
			MyApp.controller.applyScreenSettings(this, MyApp.controller.getScreenSettings(), true);
			
			FileRecord linkType = FileRecord.parse(currentItemFullPath);
			if (linkType == null) return false;

			if (!FileUtils.isValidFile(getBaseContext(), currentItemFullPath)) {

				// A relative alias is opened remotely through the cache. This returns true before
				// that open completes.
				if (StorageHelper.isRelativeAlias(getBaseContext(), currentItemFullPath)) {

					CacheManager.CancelSignal cancelObj = new CacheManager.CancelSignal() {
					};

					FileBrowser.getCache().openRemote(this, this.getHandler(), cancelObj, currentItemFullPath, typeEx, false);

					return true;
				} else {
					MessageDispatcher.showResource(getBaseContext(), LogFilter.ERROR, R.string.file_not_exist);
					return false;
				}
			}
			// With openFolder and a loaded view, the view moves to the link instead of reopening
			// the file.
			if (openFolder && this.getTextView2() != null) {
				this.getTextView2().moveToLink(linkType.toString(), linkType.getMinPage());
				return true;
			} else {
				openLink(currentItemFullPath, typeEx);
				return true;
			}

		} catch (Exception e) {
			return false;
		}
	}

	private void initStorage() {
		try {
			// The TTS stop is reported only when nothing is playing. The button is refreshed
			// either way.
			if (!ttsController.isPlaying()) {
				MyApp.controller.onTtsStopped(getBaseContext());
			}
			refreshTtsButton();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Built once and cached in layoutState.
	 */
	private ThumbnailDialog.Callback getFindCallback() {
	    if (layoutState == null) {
	        layoutState = new ThumbnailDialog.Callback() {
		        @Override
		        public AppCompatActivity getActivity() {
		            return actViewText.this;
		        }

	            @Override
	            public boolean isEnabled() {
	            	// Thumbnails need the list option on, a page index above 1 and a non-empty
	            	// path that is not a relative alias.
	            	if (!MyApp.controller.isThumbnailListEnabled()) return false;
	            	if (getPageIndex(actViewText.this) <= 1) return false;
	            	String currentPath = getCurrentFilePath(actViewText.this);
	            	if (TextUtils.isEmpty(currentPath)) return false;
	            	if (StorageHelper.isRelativeAlias(getBaseContext(), currentPath)) return false;
	                return true;
	            }

	            @Override
	            public boolean isReversed() {
	                try {
	                    if (getReaderView(actViewText.this) != null) {
	                    	// Reversed means the reader is not in forward direction. A missing
	                    	// view or an exception yields false.
	                    	return !(getReaderView(actViewText.this).isForwardDirection(true));
	                    }
	                } catch (Exception ignored) {
	                }
	                return false;
	            }

	            @Override
	            public Bitmap getPlaceholder() {
	                try {
	                    // A 100x150 bitmap filled with the reader's background color. Returns null
	                    // on failure.
	                    Bitmap bmp = Bitmap.createBitmap(100, 150, BitmapConfigs.getDefaultConfig());
	                    Canvas cvs = new Canvas(bmp);
	                    cvs.drawColor(getReaderView(actViewText.this).getBackColorInt());
	                    return bmp;
	                } catch (Exception ignored) {
	                    return null;
	                }
	            }

	            @Override
	            public Bitmap renderTextPage(TEzViewText ez_target, int nPageIndex) {
	            	if (getReaderView(actViewText.this) == null) return null;
	                if (ez_target == null) return null;
	                // Returns null unless TTS is playing and split mode is active.
	                if (!isPlayingTts(actViewText.this) ) return null;
	                if (!isSplitActive(actViewText.this)) return null;

	                try {
	                	ez_target.setFontSizeValue(MyApp.controller.getFontSize());
	                	// Settings are copied from the reader before the colors. The text color is
	                	// then set from ez_target's own option, so that color wins over the copied
	                	// paint color.
	                	ez_target.copySettingsFrom(getReaderView(actViewText.this));
	                	ez_target.setTextView(getReaderView(actViewText.this).getTextView());
	                	ez_target.prepareLayout();
	                	ez_target.getTextPaint().setColor(getReaderView(actViewText.this).getTextPaint().getColor());
	                	ez_target.setFontColor(getReaderView(actViewText.this).getFontColor());
	                	ez_target.setBackColor(getReaderView(actViewText.this).getBackColor());
	                	ez_target.setTextColor(ez_target.getOption().getTextColor());
	                	ez_target.getTextPaint().setColor(ez_target.getOption().getTextColor());
	                	
	                    Bitmap bmp = getReaderView(actViewText.this).createPageBitmap(false);
	                    Canvas cvs = new Canvas(bmp);
	                    cvs.drawColor(getReaderView(actViewText.this).getBackColorInt());
	                    ez_target.drawPage(cvs, nPageIndex);
	                    return bmp;
	                } catch (Exception ignored) {
	                    return null;
	                }
	            }

	            @Override
	            public int getCount() { if(!isEnabled()) return 0;
	                return getPageIndex(actViewText.this);
	            }

	            @Override
	            public void onPageSelected(final int nPageNum) {
	                try {
	                    showMessage(actViewText.this, getCurrentFilePath(actViewText.this)); 
	                    refreshPanels(actViewText.this);
	                    applyPageIndex(actViewText.this, nPageNum);
	                } catch (Exception ignored) {}
	            }

	            @Override
	            public boolean bindExtra(ThumbnailDialog.Adapter.ThumbnailHolder ezViewHolder, int position) {
	                try {
	                    if (MyApp.controller.isShowPagePercent()) {
	                        // Returns true only when a percent label was written, so the holder
	                        // keeps its default label otherwise.
	                        String str = MyApp.controller.formatPercent(position, getPageIndex(actViewText.this), "%");
	                        AppUtils.setText(ezViewHolder.getLabel(), str);
	                        return true;
	                    }
	                } catch (Exception ignored) {}
	                return false;
	            }
            };
        }
        return layoutState;
    }

	/**
	 * Collects every hit in the loaded text, resuming from dragOffset so repeated calls continue
	 * after the last hit.
	 */
	private void searchMatches(boolean forward, char[] searchString, int dataLength) {
		boolean ignoreCase = true;
		TextBuffer textBuffer = this.getTextView2().textData;
		int lastPosition = 0;
		int minimumInterval = 0;

		try {
			lastPosition = dragOffset;
			// The 1 MB refresh interval counts from the resume point, not from 0.
			minimumInterval = lastPosition;
			while (true) {
				if (busy) return;
				int findIndex = -1;
				if (((lastPosition >= textBuffer.size()) || (!forward && lastPosition <= 0))) {
					showAlertMessage(MessageCode.WM_VIEW_FIND_RESULT);
					break;
				}
				if (forward) {
					findIndex = TEzViewText.findForwardInView(textBuffer, lastPosition, searchString, ignoreCase, getTextView2().getFindOptions());
				} else {
					// Starts length + 1 before lastPosition so the hit found last is skipped.
					findIndex = TEzViewText.findBackwardInView(textBuffer, lastPosition - searchString.length - 1, searchString, ignoreCase, getTextView2().getFindOptions());
				}

				int currentInterval = 0;
				if (findIndex >= 0) {
					if (forward) {
						currentInterval = findIndex + searchString.length - minimumInterval;
						lastPosition = findIndex + searchString.length;
					} else {
						currentInterval = dataLength - findIndex - minimumInterval;
						lastPosition = findIndex;
					}
					String fileName = "";
					synchronized (TEzViewText.class) {
						getPopupPanel().addResult(fileName, null, findIndex, null, textBuffer.size(), false);
					}

					// refresh the result list after every 1 MB of scanned text
					if (currentInterval >= 1024 * 1024) {
						showAlertMessage(MessageCode.WM_VIEW_FIND_LIST_UPDATE);
						minimumInterval = lastPosition;
					}
				} else {
					showAlertMessage(MessageCode.WM_VIEW_FIND_RESULT);
					break;
				}
			}
		} finally {
			// Runs on a busy return or an exception too, so the next call resumes where this one
			// stopped.
			dragOffset = lastPosition;
			
		}
	}

	private void updatePageState() {
		if (this.getTextView2() == null) return;
		try {
			if (!getTextView2().isLoaded()) return;

			// The position is saved only when the text has more lines than one page and a page
			// holds over 10 lines. For example 500 lines with 30 per page.
			if (getTextView2().getCount() > getTextView2().getPageLine() && getTextView2().getPageLine() > 10) {
				getTextView2().updatePageInfo();
				// +1 so the page can be compared with getInfo_PageMax. Page 9 with a max of 10
				// gives 10 == 10, the last page.
				int value = getTextView2().getInfo_Page() + 1;
				int pageCount = getTextView2().getInfo_PageMax();
				int number = getTextView2().getPos_byFileName();
				// On the last page the full text size is saved instead of the file position.
				if (value == pageCount && pageCount > 1 && this.getTextView2().getPageLine() > 3 ) {
					number = getTextView2().textData.size();
				}

				// The recent list is updated only when saveReadPosition reports a save.
				if (MyApp.controller.saveReadPosition(getTextView2(), number)) {
					MyApp.controller.updateRecentList(getBaseContext(), this.getCurrentFileName(), true);
				}
			}
		} catch (Exception ignored) {
		}
	}

	private void showQuickMenu() {
		try {
			handleBackKey2();

			// The dialog is created once and reused for later menus.
			if (dialog == null) {
				dialog = new PdfViewDialog(this, new MenuDialog.DialogCallbacks() {
					
	                @Override
					public void onClosing() {
	                	super.onClosing();
	                    // The menu dialog reference is cleared as closing starts.
	                    setMenuDialog(actViewText.this , null);
	                    updateNavIcon(actViewText.this,true);
	                }

	                @Override
					public void onClosed() {
	                	super.onClosed();

	                    updateNavIcon(actViewText.this,false);
	                    applyFlag2(actViewText.this, actViewText.this.isReaderLoading());
	                    refreshStatus(actViewText.this);
	                }
	                
	                @Override
	                public void onViewUpdated(View view) {
	                	super.onViewUpdated(view);
	                	btnQuickMenu_TTS_OptionClick(view);
	                }
	                
	                @Override
	                public void onViewBound(View view) {
	                	super.onViewBound(view);
	                	// lastSpeakTime is reset to 0 before TTS is stopped.
	                	getSettings(actViewText.this).lastSpeakTime = 0L;
	                	stopTtsPlayback(actViewText.this);
	                	btnQuickMenu_TTSClick(view);
	                }
	                
	                @Override
	                public void onViewReset(View view) {
	                	super.onViewReset(view);
	                	try {
	                		// When TTS is idle, it either shows the TTS dialog or stops scrolling
	                		// while loading, resets the layout and starts the engine. When
	                		// playing, or on any exception, it pauses.
	                		if (!getSettings(actViewText.this).isPlaying()) {
	                            if (MyApp.controller.isTtsDialogRequired()) {
		                            handleView(actViewText.this, view);        	
	        			    		return;
	    			    		}
	    			    		initHandlerFrom(actViewText.this);
	    			    		
	    			    		if (isReaderLoading()){
			                		getReaderView(actViewText.this).stopScroll();
			                	}
	    			    		resetLayout(actViewText.this);
	    			    		getSettings(actViewText.this).startEngine(getBaseContext(),MyApp.controller.getTtsEngine());
	    			    		return;
	                		} else
	                		{
	                			btnQuickMenu_TTS_PauseClick(view);
	                		}
	                		
						} catch (Exception e) {
							btnQuickMenu_TTS_PauseClick(view);
						}                	                	
	                }

					@Override
					public void onItemSelected(View view) {
						super.onItemSelected(view);
						btnOptionClick(view);
					}

	                @Override
					public void onViewHidden(View view) {
	                	btnControl_TTS_PlayPrevClick(view);
	                }
	                
	                @Override
					public void onViewFocused(View view) {
	                	btnControl_TTS_PosRestoreClick(view);
	                }
	                
	                @Override
					public void onViewShown(View view) {
	                	btnControl_TTS_PlayNextClick(view);
	                }
	                
	                @Override
					public void onViewCleared(View view) {
	                	handleView(actViewText.this,view);
	                }

	                @Override
					public void onViewDetached(View view) {
						super.onViewDetached(view);
	                	btnQuickMenu_AutoScroll_OptionClick(view);
					}
					
	                @Override
					public void onViewAttached(View view) {
						super.onViewAttached(view);
	                	btnQuickMenu_AutoScrollClick(view);
					}
					
					
	            });
			}
        	dialog.showMenu();

		} catch (Exception ignored) {
		}
	}

	static void stopTtsPlayback(actViewText activity) {
		activity.stopTts();
	}

	static void dispatchViewAction(actViewText activity, View view) {
		activity.handleViewAction(view);
	}
}
