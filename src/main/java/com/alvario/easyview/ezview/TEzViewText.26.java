package com.alvario.easyview.ezview;

import com.alvario.easyview.imageview.ImageTouchTypes.PointerMode;
import com.alvario.easyview.imageview.ImageTouchTypes.ViewState;
import download.SerialTaskQueue;
import com.alvario.easyview.ezview.FingerCount;
import com.alvario.easyview.ezview.GestureResult;
import com.alvario.easyview.ezview.GestureState;
import app.viewer.option.TapGestureDetector;
import textpage.BookmarkBase;
import textpage.SelectionState;
import tts.text.TextSettings;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class TEzViewText extends BaseEzView {
	private final float[] charWidths;
	final private TextSettings config2;
	public float textScale;
	public int txtCnt;
	public boolean autoScrolling2;
	public boolean vertical;
	private Bitmap pageBitmap;
	public Paint textPaint;
	private GestureListener gestureListener;
	private TapGestureDetector cursorOverlay;
	private ScaleGestureDetector scaleDetector;
	private float halfLinePx;
	private int cursorIndex2;
	private int columnCount;
	private boolean cursorVisible;
	private volatile boolean redrawPending;
	private String highlightText;
	private SerialTaskQueue animator;

	protected class TouchHandler implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// Stays -1 while the view is working or loading, so the finally block only acts on a
			// release that was actually read.
			int action = -1;

			try {
				activeControl = GestureState.NONE;

				if (!isWorking() && !isLoading()) {
					action = motionEvent.getActionMasked();

					// A dragged selection cursor takes the move and the release
					if (isSelectionMode(TEzViewText.this)) {
						if (action == MotionEvent.ACTION_MOVE) {
							// The start handle is checked first, so only one handle follows the
							// finger even if both are enabled.
							if (CursorHandle.isEnabled(getCursorStart())) {
								try {
									getCursorStart().moveTo((int) motionEvent.getX(), (int) motionEvent.getY());
									return true;
								} catch (Exception e) {}
							} else if (CursorHandle.isEnabled(getCursorEnd())) {
								try {
									getCursorEnd().moveTo((int) motionEvent.getX(), (int) motionEvent.getY());
									return true;
								} catch (Exception e) {}
							}
						} else if (action == MotionEvent.ACTION_UP) {
							if (CursorHandle.isEnabled(getCursorStart())) {
								CursorHandle.setEnabled(getCursorStart(), false);
								return true;
							}

							if (CursorHandle.isEnabled(getCursorEnd())) {
								CursorHandle.setEnabled(getCursorEnd(), false);
								return true;
							}
						}
					}

					if (action == MotionEvent.ACTION_DOWN) {
						if (lastControl == GestureState.NONE)
							lastControl = GestureState.DOWN;
						
						cancelTimer();
						dragLocked = true;
						markTouchTime();
						setState(ViewState.NONE);
						moveOrigin.set(motionEvent.getX(), motionEvent.getY());
						
						if (getRetainedPageIndex(TEzViewText.this) != action && onListener != null) {
							onListener.onResumeView();
						}

						// While isLoading3() holds, a one-finger press becomes a FLING and returns
						// before the scale and tap detectors see it.
						if (isLoading3() && motionEvent.getPointerCount() == 1) {
							clearPendingTap();
							resetTouchState();
							
							scrollLocked = false;
							activeControl = lastControl = GestureState.FLING;
							
							return true;
						} else resetTouchState();
					}

					setLoadedPage(TEzViewText.this, action);

					if (action == MotionEvent.ACTION_UP) {
						try {
							cancelTimer();
							performClick();
							resetTouchState();
							
							if (!isLoading3()) autoScrolling2 = false;
							if (getState() == ViewState.ZOOM_END) setState(ViewState.NONE);
						} catch (Exception e) {}
					}
										
					if (isTouchBlocked(view))
						return true;
					
					eventLast.set(motionEvent.getX(), motionEvent.getY());
					
					// Any nonzero touchDownTime consumes the event here, before the detectors and
					// the switch below.
					if (touchDownTime > 0) return true;
					
					if (lastControl != GestureState.BRIGHT_CONTROL) {
						if (isFullScreen())
							return true;
						
						if (isLoading3())
							return true;
					}

					if (getScaleDetector(TEzViewText.this) != null) {
						getScaleDetector(TEzViewText.this).onTouchEvent(motionEvent);
						// Consuming the event during ZOOM and ZOOM_END keeps a pinch from also
						// firing taps or drags.
						if (getState() == ViewState.ZOOM || getState() == ViewState.ZOOM_END)
							return true;
					}

					// Multi-finger gestures are resolved only on release. THREE maps to FINGER_3,
					// and any other non-NONE mode maps to FINGER_2.
					if (pointerMode != PointerMode.NONE && action == MotionEvent.ACTION_UP) {
						FingerCount fingerCount = FingerCount.FINGER_2;
						if (pointerMode == PointerMode.THREE)
							fingerCount = FingerCount.FINGER_3;
						
						final GestureResult gestureResult = resolveTouch(fingerCount, motionEvent);
						
						dragLocked = false;
						cancelTimer();
						
						tapAction = GestureResult.NONE;
						if (gestureResult != GestureResult.NONE) {
							if (onListener.onCommandLongPress(motionEvent, gestureResult))
								commandHandled = true;
							pointerMode = PointerMode.NONE;
							cancelTimer();
							return true;
						}
						
						pointerMode = PointerMode.NONE;
						cancelTimer();
					}

					if (action == MotionEvent.ACTION_UP) {
						cancelTimer();
						longPressStage = 0;
						
						if (pointerMode != PointerMode.NONE) {
							cancelTimer(); 
							longPressStage = 0;
							pointerMode = PointerMode.NONE;
							return false;
						}
						
						pointerMode = PointerMode.NONE;
					}
					
					if (pointerMode != PointerMode.NONE)
						return true;

					final TapGestureDetector tapDetector = getTapDetector(TEzViewText.this);
					
					if (tapDetector != null) {
						final boolean handled = tapDetector.onTouchEvent(motionEvent);
						
						if (handled && action == MotionEvent.ACTION_UP) {
							activeControl = GestureState.NONE;
							handleTapUp();
						}

						if (activeControl == GestureState.SCROLL) {
							// A scroll whose press began on the bottom pixel row releases the drag
							// lock.
							if (moveOrigin.y >= getView().getHeight() - 1)
								dragLocked = false;
							return true;
						}
						
						if (activeControl == GestureState.DOUBLE_TAP || activeControl == GestureState.DOUBLE_TAP_EVENT) {
							dragLocked = false;
							return true;
						}
						
						if (handled && isFullScreen()) {
							if (activeControl != GestureState.SCROLL && activeControl != GestureState.SINGLE_TAP_CONFIRMED) {
								dragLocked = false;
								return true;
							}
						}
					}
					
					final GestureState lastState = lastControl;

					// Once the lock is released, the event is consumed without reaching the
					// switch.
					if (!dragLocked)
						return true;

					switch (action) {
						case MotionEvent.ACTION_UP: 
							touchDownTime = 0;
							tapTracker.setPoints(eventLast, lastDownPoint);
							
							// A short unhandled touch counts as a single tap
							if (dragLocked && !commandHandled && tapTracker.length() < 10.0f && getGestureListener(TEzViewText.this) != null) {
								getGestureListener(TEzViewText.this).onSingleTapUp(motionEvent);
								
								activeControl = lastControl = GestureState.NONE;
								return true;
							}
							
							if (!dragLocked) {
								activeControl = lastControl = GestureState.NONE;
								return true;
							}
							
							dragLocked = false;
							
							// A release with more than two pointers drops the gesture.
							if (motionEvent.getPointerCount() > 2)  {
								lastControl = GestureState.NONE;
								return true;
							}
							
							if (isFullScreen()) {
								lastControl = GestureState.NONE;
								return true;
							}
				
							if (lastState == GestureState.SCROLL) {
								lastControl = GestureState.NONE;
								refreshText(TEzViewText.this);
								return true;
							}
							
							if (lastState == GestureState.NONE)
								return false;
							
							dragStartX = -1;
							dragStartY = -1;

							if (getDragState() == ViewState.DRAG) {
								setDragState(ViewState.NONE);

								if (handleGesture(TEzViewText.this, motionEvent))
									return true;
							}
							
							setDragState(ViewState.NONE);
							return false;
							
						case MotionEvent.ACTION_MOVE: 
							if (lastState == GestureState.SCROLL)
								return false;

							if (lastState == GestureState.NONE)
								return false;

							if (lastState != GestureState.DOWN)
								return false;

							if (!dragLocked)
								return false;

							break;
							
						case MotionEvent.ACTION_POINTER_DOWN:
							// Stores the span between the first two pointers, e.g. offsets of 30
							// and 40 give 50.
							float xx = (motionEvent.getX(0) - motionEvent.getX(1));
							float yy = (motionEvent.getY(0) - motionEvent.getY(1));
							
							dragStartX = (float) Math.sqrt(xx*xx + yy*yy);
							break;
							
						case MotionEvent.ACTION_POINTER_UP:
							// -1 marks that no two-finger span is being tracked.
							dragStartX = -1;
							dragStartY = -1;
							break;
					}
					
					return false;
				}
				
				// Events that arrive while working or loading are not consumed and end any drag.
				dragLocked = false;
				return false;
			} catch (Exception e) {
				return false;
			} finally {
				// Every touch-up ends with the timer and the dialog cleared
				if (action == MotionEvent.ACTION_UP) {
					try {
						cancelTimer();
						if (onListener != null) onListener.onDialogDismiss();
					} catch (Exception e) {}
				}
			}
		}
	}

	private static class Bookmark extends BookmarkBase {
		public Bookmark(String startChapter, String startPage, String preview) {
			super(startChapter, startPage, preview);
		}
	}

	private class PageBitmap extends SelectionState {
		int tileWidth = 1;
		int tileHeight = 1;
		
		@Override
		public Bitmap getBitmap() {
			// A cached bitmap is returned as is, so size changes apply only once the cache is
			// null.
			if (cachedBitmap != null) {
				return cachedBitmap;
			}
			
			updateSize();
			
			return super.createBitmap(tileWidth, tileHeight);
		}

		public void updateSize() {
			// The cast truncates, and the check below rounds up again, e.g. 320.4 becomes 320 and
			// then 321.
			tileWidth  = (int) clientWidth;
			tileHeight = 1;

			// A full line uses the whole text height, and otherwise half of it, e.g. 40 gives 20.
			if (fullLine)
			     tileHeight  = getTextHeight();
			else
			     tileHeight  = getTextHeight() / 2;
			
			if (clientWidth > tileWidth) tileWidth += 1;
			// In vertical mode the tile spans the text width and the full client height, rounded
			// up like the width.
			if (vertical) {
				if (fullLine) 
				     tileWidth = getTextWidth();
				else
				     tileWidth = getTextWidth() / 2;
				
				tileHeight = (int) clientHeight;
				if (clientHeight > tileHeight) tileHeight += 1;
			}		
		}
	}
}
