package com.alvario.easyview.ezview;

import app.viewer.option.PointerButton;

import app.viewer.option.ActionCommand;
import app.viewer.option.Command;
import app.viewer.option.GestureEvent;
import app.viewer.option.ReaderCallback;
import app.viewer.option.ScrollUnit;
import app.viewer.option.TapZone;
import app.viewer.option.TouchAction;
import app.viewer.option.TouchAction2;
import app.viewer.option.TouchGesture;
import app.viewer.option.TtsMode;
import app.viewer.option.ViewState;

import app.text.AttributeMap;
import app.text.KeyedList;

import app.files.FileRecord;
import app.files.FileType;
import app.files.FileUtils;
import app.files.StorageEntry;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.imageview.ImageViewBase;

import androidx.appcompat.app.AppCompatActivity;

import app.doc.Book;
import app.doc.ReaderSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import app.config.ActivityTracker;
import app.config.AppUtils;
import app.config.ArgbColor;
import app.config.Axis;
import app.config.ContextUtils;
import app.config.GestureConfig;
import app.config.InputSource;
import app.config.StorageHelper;
import app.config.StyleCache;
import app.config.ToastHelper;
import app.config.TouchEdges;

import app.viewer.FileBrowser;
import app.viewer.MessageDispatcher;
import app.viewer.PagePrefetcher;

import app.reader.settings.FileOpenMode;
import app.reader.settings.LogFilter;
import app.reader.settings.MessageCode;
import app.reader.settings.PageTurnEffect;
import app.reader.settings.PageType;
import app.reader.settings.RenderSpeed;

import app.image.BitmapDecoder;
import app.image.BitmapUtils;

import app.pageflip.BaseCurlView;
import app.pageflip.PageAnimator;

import textutil.TextUtils2;
import download.PausableTaskQueue;
import config2.ImageSettings;
import layout.LayoutMode;
import app.html.BookContext;

public abstract class BaseEzView extends ImageViewBase {
   public static boolean defaultEnabled = true;
   public static FileType defaultFileType = FileType.IMAGE;
   public static FileType fileType = FileType.IMAGE;
   protected final long animDuration;
   protected final BaseEzView viewSelf;
   protected final List emptyFolderList;
   protected final GestureConfig tapTracker;
   protected final GestureConfig dragTracker;
   protected final PointF eventDown;
   protected final PointF moveOrigin;
   protected final PointF lastDownPoint;
   protected final PointF eventLast;
   protected Canvas drawCanvas;
   protected final AttributeMap section;
   private final int cacheLimit;
   protected boolean thumbEnabled;
   public boolean pageLocked;
   public boolean pdfThreadOpen;
   public boolean working;
   public boolean animating;
   public int openAttempts;
   public ScrollUnit autoScrollState;
   protected View baseView;
   protected PageAnimator pageAnimator;
   protected int updateFlag;
   protected float dragStartX;
   protected float dragStartY;
   protected float turnRatio;
   public float clientWidth;
   public float clientHeight;
   protected float viewMaxWidth;
   protected float viewMaxHeight;
   protected String backColor;
   protected int backColorInt;
   protected ScrollUnit autoScrollType;
   protected int autoScrollTime;
   protected int autoScrollTarget;
   protected int autoScrollCounter;
   protected volatile boolean scrollStopRequested;
   protected volatile int autoScrollInterval;
   protected volatile int autoScrollStartDelay;
   protected volatile long nextAutoScrollTime;
   protected ReaderCallback onListener;
   protected float turboScroll;
   protected boolean dragLocked;
   protected long touchDownTime;
   protected GestureEvent activeControl;
   protected GestureEvent lastControl;
   protected boolean imageOnly;
   protected int imageCount;
   protected String fileName;
   protected String fileNameOld;
   protected boolean loading;
   protected long loadStamp;
   protected Handler rootHandler;
   protected boolean tocReady;
   protected FileOpener appFile;
   protected StyleCache styleCache;
   protected int errorCount;
   private Runnable onceRunnable;
   private final PausableTaskQueue toonThread;
   protected boolean screenOff;
   protected Handler selfHandler;
   protected PrevNextSource prevNextSource;
   protected int edgeWidth;
   private Timer longPressTimer;
   protected ActionCommand tapAction;

   public BaseEzView(Context context) {
      super(context);
      this.animDuration = 350L;
      this.viewSelf = this;
      this.emptyFolderList = new ArrayList();
      this.tapTracker = new GestureConfig(this.getContext());
      this.dragTracker = new GestureConfig(this.getContext());
      this.eventDown = new PointF(0.0F, 0.0F);
      this.moveOrigin = new PointF(0.0F, 0.0F);
      this.lastDownPoint = new PointF(-1.0F, -1.0F);
      this.eventLast = new PointF(-1.0F, -1.0F);
      this.drawCanvas = null;
      this.section = new AttributeMap();
      this.cacheLimit = 8;
      this.thumbEnabled = false;
      this.pageLocked = false;
      this.pdfThreadOpen = false;
      this.working = false;
      this.animating = false;
      this.openAttempts = 0;
      this.autoScrollState = ScrollUnit.NONE;
      this.baseView = this;
      this.pageAnimator = null;
      this.updateFlag = 0;
      this.dragStartX = -1.0F;
      this.dragStartY = -1.0F;
      this.turnRatio = 0.5F;
      this.clientWidth = 0.0F;
      this.clientHeight = 0.0F;
      this.viewMaxWidth = 0.0F;
      this.viewMaxHeight = 0.0F;
      this.backColor = "#FF000000";
      this.backColorInt = 0;
      this.autoScrollType = ScrollUnit.PAGE;
      this.autoScrollTime = 60000;
      this.autoScrollTarget = 0;
      this.autoScrollCounter = 0;
      this.scrollStopRequested = false;
      this.autoScrollInterval = 0;
      this.autoScrollStartDelay = 0;
      this.nextAutoScrollTime = 0L;
      this.onListener = null;
      this.turboScroll = 0.0F;
      this.dragLocked = false;
      this.touchDownTime = 0L;
      this.activeControl = GestureEvent.NONE;
      this.lastControl = GestureEvent.NONE;
      this.imageOnly = false;
      this.imageCount = 0;
      this.fileName = "";
      this.fileNameOld = "";
      this.loading = false;
      this.loadStamp = 0L;
      this.rootHandler = null;
      this.tocReady = false;
      this.appFile = null;
      this.styleCache = null;
      this.errorCount = 0;
      this.onceRunnable = null;
      this.toonThread = new PausableTaskQueue();
      this.screenOff = false;
      this.selfHandler = null;
      this.prevNextSource = null;
      this.edgeWidth = -1;
      this.longPressTimer = null;
      this.tapAction = ActionCommand.NONE;
   }

   public static String applyFileOption(Context context, String path, String entry, int minPage) {
      try {
         if (FileBrowser.getProgressDialog().keepOriginalPath) {
            return path;
         } else {
            FileRecord record = FileRecord.parse(path);
            if (record == null) {
               return path;
            } else {
               List segments = record.getSegments();
               int hashIndex = entry.indexOf(35);
               if (hashIndex > 0) {
                  entry = TextUtils2.substringSafe(entry, 0, hashIndex);
               }

               FileBrowser.getProgressDialog().appendEntry(context, segments, entry);
               record.setMinPage(minPage);
               return record.toString();
            }
         }
      } catch (Exception e) {
         return path;
      }
   }

   public static ActionCommand handleKeyToTapAction(InputSource source, PointerButton direction) {
      try {
         if (!MyApp.options.isMouseUse()) {
            return ActionCommand.NONE;
         } else if (source == InputSource.FINGER) {
            return ActionCommand.NONE;
         } else if (source == InputSource.NONE) {
            return ActionCommand.NONE;
         } else {
            TouchAction2 action = TouchAction2.NONE;
            if (source == InputSource.KEYBOARD) {
               if (direction == PointerButton.FORWARD) {
                  action = MyApp.options.getMouseForwardButton();
               } else if (direction == PointerButton.BACK) {
                  action = MyApp.options.getMouseBackButton();
               }
            } else {
               if (direction == PointerButton.LEFT) {
                  action = MyApp.options.getMouseLeftButton();
               } else if (direction == PointerButton.RIGHT) {
                  action = MyApp.options.getRightButtonAction();
               } else if (direction == PointerButton.MIDDLE) {
                  action = MyApp.options.getMouseMiddleButton();
               } else if (direction == PointerButton.FORWARD) {
                  action = MyApp.options.getMouseForwardButton();
               } else if (direction == PointerButton.BACK) {
                  action = MyApp.options.getMouseBackButton();
               }
            }

            if (action == TouchAction2.NONE) {
               return ActionCommand.NONE;
            } else {
               // both enums share constant names
               String name = action.name();
               for (ActionCommand command : ActionCommand.values()) {
                  if (command.name().equals(name)) {
                     return command;
                  }
               }

               return ActionCommand.NONE;
            }
         }
      } catch (Exception e) {
         return ActionCommand.NONE;
      }
   }

   public static String pageCountText(Context context, int count) {
      if (count <= 0) {
         return AppUtils.getStringRes(context, R.string.page_scanning);
      } else {
         String format = AppUtils.getStringRes(context, R.string.page_single);
         return String.format(Locale.getDefault(), format, Integer.valueOf(count));
      }
   }

   public static boolean isImageOrArchive(String path) {
      try {
         FileRecord record = FileRecord.parse(path);
         if (record == null) {
            return false;
         } else {
            FileType type = FileType.fromPathString(record.getPathString());
            return type == FileType.ZIP || type == FileType.IMAGE || type == FileType.PDF || type == FileType.TIFF;
         }
      } catch (Exception e) {
         return false;
      }
   }

   public static boolean isTextFile(String path) {
      try {
         FileRecord record = FileRecord.parse(path);
         if (record == null) {
            return false;
         } else {
            return FileType.fromPathString(record.getPathString()) == FileType.ZIP ? true : !isImageOrArchive(path);
         }
      } catch (Exception e) {
         return false;
      }
   }

   private void postDelayedRun(Runnable runnable, long delay) {
      this.postDelayed(runnable, delay);
   }

   private static void noOp() {
   }

   private boolean handleCommand(Message message) {
      try {
         Message copy = new Message();
         copy.copyFrom(message);
         String file = "";
         int position = -1;
         boolean shuffle = false;
         boolean redraw = false;
         boolean invalidate = false;
         boolean fromUser = false;

         try {
            if (copy.getData() != null) {
               file = copy.getData().getString("file", "");
               position = copy.getData().getInt("pos", -1);
               copy.getData().getInt("split_page", -1);
               shuffle = copy.getData().getBoolean("option.shuffle", true);
               redraw = copy.getData().getBoolean("option.redraw", true);
               invalidate = copy.getData().getBoolean("option.invalidate", true);
               fromUser = copy.getData().getBoolean("option.fromuser", true);
            }
         } catch (Exception e) {
         }

         switch(Command.fromIndex(copy.what)) {
         case CMD_SET_ROW:
            this.onRowSet(position, redraw, invalidate, fromUser);
            break;
         case CMD_SET_PAGE:
            this.onPageChanged(position, shuffle, invalidate, fromUser);
            break;
         case CMD_SET_PAGE_TIFF:
            this.onTocPage(position, shuffle);
            break;
         case CMD_FILE_SEED_UPDATE:
            this.applyFileSeed(file);
            return true;
         case CMD_PAGE_PREV:
            this.turnPage(false, shuffle);
            return true;
         case CMD_PAGE_NEXT:
            this.turnPage(true, shuffle);
            return true;
         default:
            break;
         }

         return this.handleMessageDefault(copy);
      } catch (Exception e) {
         return false;
      }
   }

   private void openFileNow(String path) {
      this.openFileMain(path);
   }

   private void updateFileSeed(String path) {
      try {
         FileRecord record = FileRecord.parse(path);
         if (record == null) {
            return;
         }

         String localPath = StorageHelper.toLocalPath(this.getContext(), record.getFirstSegment());
         String key;
         synchronized(BaseEzView.class) {
            key = AppUtils.computeCacheKey(this.getContext(), localPath);
         }

         if (key != null && !key.isEmpty()) {
            record.setEzfsKey(key);
            this.postCommandNow(Command.CMD_FILE_SEED_UPDATE, record.toString());
         }
      } catch (Exception e) {
      }

   }

   public static FileType getDefaultFileType() {
      return defaultFileType;
   }

   public static KeyedList loadSpineList(Context context) {
      try {
         KeyedList spine = FileBrowser.getProgressDialog().loadSpine(context);
         if (spine != null && !spine.isEmpty()) {
            return spine;
         }
      } catch (Exception e) {
      }

      return new KeyedList(false);
   }

   public static String buildPagePath(String path, int chapter) {
      String joined = FileRecord.joinWithHash(path);
      if (FileType.fromFilePath(joined) == FileType.EPUB) {
         if (chapter < 0) {
            chapter = FileBrowser.getProgressDialog().getNodeIndex() + 1;
         }

         return chapter >= 0 ? joined + "#" + chapter : joined;
      }

      FileRecord record = FileRecord.parse(path);
      return record != null ? record.buildJoinedPath(false, false, "/") : joined;
   }

   public static KeyedList loadTocList(Context context) {
      try {
         KeyedList toc = FileBrowser.getProgressDialog().getContentList(context);
         if (toc != null && !toc.isEmpty()) {
            for(int i = 0; i < toc.size(); ++i) {
            }

            return toc;
         }
      } catch (Exception e) {
      }

      return new KeyedList(false);
   }

   public static List loadZipList(Context context) {
      try {
         List entries = FileBrowser.getProgressDialog().listZipEntries(context);
         if (entries == null) {
            return new ArrayList();
         } else {
            return !entries.isEmpty() && ((String) entries.get(0)).isEmpty() ? new ArrayList() : entries;
         }
      } catch (Exception e) {
         return new ArrayList();
      }
   }

   public static List loadZipListLast(Context context) {
      try {
         List entries = FileBrowser.getProgressDialog().listZipEntries(context);
         if (entries == null) {
            return new ArrayList();
         } else {
            return !entries.isEmpty() && ((String) entries.get(0)).isEmpty() ? new ArrayList() : entries;
         }
      } catch (Exception e) {
         return new ArrayList();
      }
   }

   public static int findSpinePage(KeyedList spine, String fileName, String entry) {
      try {
         if (spine != null && !spine.isEmpty() && fileName != null && !fileName.isEmpty() && entry != null && !entry.isEmpty()) {
            FileRecord record = FileRecord.parse(fileName);
            if (record == null) {
               return 0;
            }

            if (FileType.fromSegments(record.joinSegmentsBy("/", true, true)) != FileType.EPUB) {
               return 0;
            }

            for(int i = 0; i < spine.size(); ++i) {
               try {
                  if (entry.equalsIgnoreCase(spine.keyAt(i))) {
                     return i + 1;
                  }
               } catch (Exception e) {
               }
            }
         }
      } catch (Exception e) {
      }

      return 0;
   }

   public void onPreload() {
   }

   public void onScaleChanged(int index, float scale) {
   }

   public void applyAnimation(PageTurnEffect type, boolean forward) {
   }

   public String readFileName(boolean reload) {
      if (reload) {
         String current = this.fileName;
         if (current == null || current.isEmpty()) {
            try {
               this.fileName = MyApp.options.loadLastFileName(this.getContext());
            } catch (Exception e) {
            }
         }
      }

      if (this.fileName == null) {
         this.fileName = "";
      }

      return this.fileName;
   }

   protected void markTouchTime() {
      this.touchDownTime = System.currentTimeMillis();
   }

   @Override
   protected boolean handleTapAction(MotionEvent event, ActionCommand action) {
      if (this.touchState != ImageViewBase.State.NONE) {
         this.dragLocked = false;
         this.cancelTimer();
         if ((this.tapAction = ActionCommand.NONE) != action) {
            if (this.onListener.onCommandLongPress(event, action)) {
               this.touchHandled = true;
            }

            this.cancelTimer();
            this.cancelPendingGesture();
            return true;
         }

         this.touchState = ImageViewBase.State.NONE;
         this.cancelTimer();
      }

      return false;
   }

   public void startTransition(PageTurnEffect type, boolean forward) {
      try {
         if (type == PageTurnEffect.NONE) {
            return;
         }

         int animId = 0;
         if (type == PageTurnEffect.ROTATE) {
            animId = R.anim.anim_rotate_crash;
         } else if (type == PageTurnEffect.SLIDE_FADE) {
            if (!forward) {
               animId = R.anim.anim_right_to_left2;
            } else {
               animId = R.anim.anim_left_to_right2;
            }
         }

         if (animId == 0) {
            return;
         }

         MyApp.options.startViewAnimation(this, animId);
      } catch (Exception e) {
      }

   }

   public FileRecord getNextFileInfo(boolean next) {
      return this.findAdjacentFile(next);
   }

   public void stopAutoScroll() {
      this.stopAutoScrollAndNotify(true);
   }

   public void startTransitionForFile(boolean forward) {
      try {
         PageTurnEffect type = MyApp.options.getFileAnimation();
         this.startTransition(!this.getAppFile().isAnimationEnabled() ? PageTurnEffect.NONE : type, forward);
      } catch (Exception e) {
      }

   }

   protected FileRecord findAdjacentFile(boolean next) {
      try {
         return this.resolveAdjacentFile(next, false);
      } catch (Exception e) {
         return null;
      }
   }

   public void stopAutoScrollAndNotify(boolean notify) {
      if (this.autoScrollState != ScrollUnit.NONE) {
         try {
            this.scrollStopRequested = true;
            this.autoScrollState = ScrollUnit.NONE;
            if (notify) {
               this.onAutoScrollStart();
            }

            this.sendMessage(MessageCode.WM_AUTO_SCROLL_STOP);
         } catch (Exception e) {
         }
      }

   }

   public void startPageTransition(PageTurnEffect effect, boolean forward, boolean option, Bitmap fromBitmap, Bitmap toBitmap, Runnable onDone) {
      Runnable afterAnimation = onDone;

      try {
         if (effect == PageTurnEffect.NONE) {
            if (onDone != null) {
               onDone.run();
            }

            return;
         }

         int animId = 0;
         if (effect == PageTurnEffect.ROTATE) {
            animId = R.anim.anim_rotate_crash;
         }

         this.cancelTransition();
         BaseCurlView.setDefaultBackColor(this.getBackColor());
         if (animId > 0) {
            this.pageAnimator = null;
            MyApp.options.startViewAnimation(this, animId);
            if (onDone != null) {
               onDone.run();
            }
         } else {
            PageTurnEffect slideFade = PageTurnEffect.SLIDE_FADE;
            long delay = effect == slideFade ? 0L : 200L;
            final long postDelay = this.getViewType() == PageType.IMAGE && delay > 0L ? 100L : delay;
            this.pageAnimator = new PageAnimator(effect, this.getRootActivity(), this.viewSelf, fromBitmap, toBitmap, effect == slideFade);
            if (postDelay > 0L) {
               afterAnimation = () -> this.postDelayedRun(onDone, postDelay);
            }

            Runnable callback = onDone == null ? (() -> noOp()) : afterAnimation;
            this.pageAnimator.start(forward, option, callback);
         }
      } catch (Exception e) {
      }

   }

   protected String getSafeImagePath(int index) {
      try {
         if (index >= this.getImageCount()) {
            index = this.getImageCount() - 1;
         }

         if (index < 0) {
            index = 0;
         }

         AttributeMap pageSection = this.getPageSource().getSection();
         if (pageSection == null) {
            return "";
         }

         String path = pageSection.getPath(index);
         if (path.isEmpty()) {
            return "";
         } else if (!(new StorageEntry(this.getContext(), path)).exists()) {
            return "";
         } else {
            FileUtils.touchFile(this.getContext(), path);
            return path;
         }
      } catch (Exception e) {
         return "";
      }
   }

   public boolean showMenu() {
      FileBrowser.getCache().getToolbar().show();
      return true;
   }

   public void cancelTransition() {
      try {
         PageAnimator animator = this.pageAnimator;
         if (animator != null) {
            animator.cancel();
         }

         this.pageAnimator = null;
      } catch (Exception e) {
      }

   }

   public ActionCommand keyToAction(int keyCode, KeyEvent event) {
      try {
         if (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_UP) {
            this.getMouse().toolType = InputSource.NONE;
            this.getMouse().button = PointerButton.NONE;
            if (event.getDevice().getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC) {
               return ActionCommand.NONE;
            }

            this.getMouse().toolType = InputSource.KEYBOARD;
            if (keyCode == KeyEvent.KEYCODE_BACK) {
               this.getMouse().button = PointerButton.BACK;
            } else if (keyCode == KeyEvent.KEYCODE_FORWARD) {
               this.getMouse().button = PointerButton.FORWARD;
            }
         }
      } catch (Exception e) {
      }

      return handleKeyToTapAction(this.getMouse().toolType, this.getMouse().button);
   }

   public boolean turnPage(boolean next, boolean shuffle) {
      return false;
   }

   protected ActionCommand motionToAction(MotionEvent event) {
      return handleKeyToTapAction(this.getMouse().toolType, this.getMouse().button);
   }

   public void increaseSpeed() {
      this.changeAutoScrollSpeed(1);
   }

   public void decreaseSpeed() {
      this.changeAutoScrollSpeed(-1);
   }

   protected boolean changeAutoScrollSpeed(int direction) {
      try {
         // faster means a shorter interval, rounded to 100 ms
         int time = (this.getAutoScrollTime() + (direction > 0 ? -500 : 500)) / 100 * 100;
         if (time < 2000) {
            return true;
         } else if (time > 3600000) {
            return true;
         } else {
            this.cancelPendingGesture();
            if (this.isAutoScrollAllowed(time)) {
               if (this.getViewType() == PageType.TEXT) {
                  MyApp.options.setAutoScrollTime(time);
               } else {
                  MyApp.options.setImageAutoScrollTime(time);
               }

               MyApp.options.save(this.getContext());
               String seconds = String.format(Locale.getDefault(), "%.1f", Float.valueOf(time / 1000.0F));
               ToastHelper.show(this.getRootActivity().getApplicationContext(), "speed: " + seconds + " sec", false);
            }
         }
      } catch (Exception e) {
      }

      return false;
   }

   public String getTocTitleFor(String path) {
      if (this.getViewType() != PageType.TEXT) {
         return "";
      } else {
         try {
            if (!this.isTextFileOf(path)) {
               return "";
            }

            String currentName = this.getFileName();
            if (currentName != null && !currentName.isEmpty()) {
               FileRecord record = FileRecord.parse(path);
               if (record == null) {
                  return "";
               }

               String name = record.getName();
               KeyedList toc = this.getTocList();
               if (toc != null && !toc.isEmpty()) {
                  for(int i = 0; i < toc.size(); ++i) {
                     if (toc.keyAt(i).equalsIgnoreCase(name)) {
                        String title = toc.valueAt(i);
                        // titles carry a 5 character marker prefix
                        return title.length() > 5 && title.startsWith("_$_") ? title.substring(5) : "";
                     }
                  }
               }
            }
         } catch (Exception e) {
         }

         return "";
      }
   }

   @Override
   protected ActionCommand resolveTouch(TouchGesture gesture, MotionEvent event) {
      return this.resolveTouchAction(this.getViewType(), gesture, event);
   }

   protected boolean handleTtsSwipe(int steps) {
      TtsMode mode = MyApp.options.getTtsSwipeMode();
      if (mode == TtsMode.NONE) {
         return false;
      } else {
         return mode == TtsMode.TTS_PREV_NEXT ? this.ttsPlayOnSwipe(steps) : this.ttsSpeedOnSwipe(steps);
      }
   }

   protected ActionCommand resolveTouchAction(PageType pageType, TouchGesture gesture, MotionEvent event) {
      return MyApp.options.resolveClickAction(pageType, gesture, Math.min(2, (int) (event.getX() * 3 / Math.max(1.0F, this.getClientWidth()))), Math.min(2, (int) (event.getY() * 3 / Math.max(1.0F, this.getClientHeight()))));
   }

   protected boolean ttsPlayOnSwipe(int steps) {
      if (steps == 0) {
         return false;
      } else {
         try {
            if (steps < 0) {
               this.sendMessage(MessageCode.WM_TOUCH_TTS_PLAY_NEXT);
            } else {
               this.sendMessage(MessageCode.WM_TOUCH_TTS_PLAY_PREV);
            }

            return true;
         } catch (Exception e) {
            return false;
         }
      }
   }

   public boolean hasNavigationLists() {
      return !this.getSpineList().isEmpty() || !this.getTocList().isEmpty();
   }

   protected boolean ttsSpeedOnSwipe(int steps) {
      try {
         if (steps < 0) {
            this.sendMessage(MessageCode.WM_TOUCH_TTS_SPEED_DOWN);
         } else {
            this.sendMessage(MessageCode.WM_TOUCH_TTS_SPEED_UP);
         }
      } catch (Exception e) {
      }

      return false;
   }

   protected void resetScrollState() {
      this.resetTurboSpeed();
      this.scrollStep = 1;
   }

   public boolean countScrollSteps(int target, boolean stop) {
      int count = ++this.autoScrollCounter;
      this.autoScrollTarget = target;
      if (target != 0 && (target == 1 || count >= target)) {
         if (stop) {
            this.postCommandNow(Command.CMD_AUTO_SCROLL_STOP);
         }

         return true;
      }

      return false;
   }

   public boolean isAutoScrolling() {
      return this.autoScrollState != ScrollUnit.NONE;
   }

   public boolean isTextFileOf(String path) {
      if (this.getViewType() != PageType.TEXT) {
         return false;
      } else {
         try {
            return FileType.isDocument(path);
         } catch (Exception e) {
            return false;
         }
      }
   }

   protected boolean hasAdjacentFile(boolean next) {
      try {
         if (MyApp.options.getFileOpenMode() == FileOpenMode.NONE) {
            Book current = FileBrowser.getProgressDialog().getCurrentBook();
            Book folder = FileBrowser.getProgressDialog().getFolderBook(this.getContext());
            // a pdf or tiff is itself the container of its pages
            if (folder != null && AppUtils.matchesExtension(folder.getPath(), ".pdf;.tif;.tiff")) {
               Book parent = folder.getParent();
               current = folder;
               folder = parent;
            }

            if (current != null && folder != null) {
               List children = folder.getChildren();
               if (children != null) {
                  int index = Book.indexOf(children, current.getPath());
                  if (index >= 0) {
                     if (!next) {
                        if (index > 0) {
                           return true;
                        }
                     } else if (index < children.size() - 1) {
                        return true;
                     }
                  }
               }
            }
         }
      } catch (Exception e) {
      }

      return false;
   }

   protected boolean isBottomEdge(MotionEvent event) {
      return TouchEdges.isBottomEdge(event, this.getClientHeight());
   }

   public boolean isEpubWithImages() {
      if (this.fileType != FileType.EPUB && this.fileType != FileType.CHM) {
         return false;
      } else {
         return this.imageOnly && this.getImageCount() > 0;
      }
   }

   protected boolean isRightEdge(MotionEvent event) {
      return TouchEdges.isRightEdge(event, this.getClientWidth());
   }

   public boolean isLoading() {
      return this.loading;
   }

   protected boolean isLeftEdge(MotionEvent event) {
      return TouchEdges.isLeftEdge(event, this.getClientWidth());
   }

   public boolean hasFilePath() {
      boolean result = false;
      try {
         FileRecord record = FileRecord.parse(this.getFileName());
         if (record == null) {
            return false;
         }

         result = !record.getFirstSegment().isEmpty();
      } catch (Exception e) {
      }

      return result;
   }

   protected boolean isTopEdge(MotionEvent event) {
      return TouchEdges.isTopEdge(event, this.getClientHeight());
   }

   public boolean isScreenOff() {
      return this.screenOff;
   }

   @Override
   public boolean isZoomable() {
      if (this.getViewType() == PageType.TEXT) {
         return false;
      }

      return super.isZoomable();
   }

   protected TapZone getTapZone(MotionEvent event) {
      if (this.edgeWidth < 0) {
         this.edgeWidth = AppUtils.getDimensionPixel(this.getContext(), 2131166245);
      }

      int zoneSize = this.edgeWidth;
      Point screen = AppUtils.getScreenSize(this.getContext());
      int maxWidth = screen.x / 10;
      int zone = screen.y / 10;
      if (zoneSize > maxWidth) {
         zoneSize = maxWidth;
      }

      if (zoneSize <= zone) {
         zone = zoneSize;
      }

      int contentTop = 0;
      int contentBottom = 0;
      if (this.onListener != null) {
         try {
            contentTop = this.onListener.getContentTop();
            contentBottom = this.onListener.getContentBottom();
         } catch (Exception e) {
         }
      }

      int height = this.getHeight();
      int top = contentTop > 0 ? contentTop : 0;
      int bottom = contentBottom <= 0 ? height : contentBottom;
      if (event.getY() >= top && event.getY() <= top + zone) {
         if (event.getX() >= 0.0F && event.getX() <= zone) {
            return TapZone.TOP_LEFT;
         }

         if (event.getX() >= this.getWidth() - zone && event.getX() <= this.getWidth()) {
            return TapZone.TOP_RIGHT;
         }
      } else if (event.getY() >= bottom - zone && event.getY() <= bottom) {
         if (event.getX() >= 0.0F && event.getX() <= zone) {
            return TapZone.BOTTOM_LEFT;
         }

         if (event.getX() >= this.getWidth() - zone && event.getX() <= this.getWidth()) {
            return TapZone.BOTTOM_RIGHT;
         }
      }

      return TapZone.NONE;
   }

   public boolean isTocReady() {
      return this.tocReady;
   }

   protected int handleBrightSwipe(TouchAction action, MotionEvent event, float dx, float dy) {
      try {
         int steps = this.computeSwipeSteps(action, event, dx, dy);
         if (steps == 0) {
            return 0;
         }

         // -99999 means the swipe is still below one step
         if (steps != -99999) {
            if (action == TouchAction.BRIGHT_CONTROL) {
               this.activeControl = GestureEvent.BRIGHT_CONTROL;
               this.cancelPendingGesture();
               if (steps != 0) {
                  if (MyApp.options.isBrightnessAuto()) {
                     MyApp.options.setBrightnessAuto(this.getRootActivity(), this.getViewType(), false);
                  }

                  int brightness = MyApp.options.getScreenBright(this.getRootActivity()) + steps;
                  if (brightness > 100) {
                     brightness = 100;
                  }

                  if (brightness < 0) {
                     brightness = 0;
                  }

                  this.dragLocked = false;
                  MyApp.options.setBrightness(this.getRootActivity(), this.getViewType(), brightness);
                  MyApp.options.save(this.getContext());
                  this.sendMessage(MessageCode.WM_VIEW_CHANGE_BRIGHT);
               }
            }

            return steps;
         }
      } catch (Exception e) {
      }

      return 0;
   }

   public boolean isWorking() {
      return this.working;
   }

   protected int computeSwipeSteps(TouchAction action, MotionEvent event, float dx, float dy) {
      try {
         if (action == TouchAction.NONE) {
            return 0;
         }

         int stepSize = this.getResources().getDimensionPixelSize(R.dimen.py_dp_100);
         if (stepSize > 0 && this.getFingerCount() == 1 && event.getPointerCount() == 1) {
            if (AppUtils.getAngle(dx, dy) < 50.0D) {
               return 0;
            }

            this.cancelPendingGesture();
            this.dragTracker.track(this.eventLast, this.lastDownPoint);
            float step = (float)stepSize;
            if (this.dragTracker.exceeds(Axis.VERT, step)) {
               int steps = (int)((this.lastDownPoint.y - this.eventLast.y) / step);
               this.lastDownPoint.x = this.eventLast.x;
               this.lastDownPoint.y = this.eventLast.y;
               return action == TouchAction.BRIGHT_CONTROL && steps != 0 ? steps * 3 : steps;
            }

            return -99999;
         }
      } catch (Exception e) {
      }

      return 0;
   }

   protected boolean isTouchBlocked(View view) {
      return false;
   }

   public void saveFileNameOld() {
      this.fileNameOld = this.fileName;
      this.fileName = "";
   }

   public void requestRedraw() {
      this.onBeforeRedraw(true);
   }

   public void onBeforeRedraw(boolean force) {
   }

   public void clearCanvas() {
      try {
         Canvas canvas = this.drawCanvas;
         if (canvas != null) {
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
         }
      } catch (Exception e) {
      }

   }

   public void invalidateSafely() {
      try {
         this.postInvalidate();
      } catch (Exception e) {
      }

   }

   protected void onPageError() {
   }

   public void finishOpen() {
      try {
         this.setLoading(false);

         try {
            this.sendMessage(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
         } catch (Exception e) {
         }

         ReaderCallback listener = this.onListener;
         if (listener != null) {
            listener.onFileOpened(this.getFileName());
         }

         Runnable runOnce = this.onceRunnable;
         if (runOnce != null) {
            try {
               runOnce.run();
            } catch (Exception e) {
            } finally {
               this.onceRunnable = null;
            }
         }

         if (this.errorCount == 0) {
            MyApp.app.addHistory(this.getRootActivity(), this.getFileName(), true, true, false);
            this.postCommand(Command.CMD_REDRAW_OPEN, 0);
            this.startTransitionForFile(true);
         } else {
            this.onPageError();
            this.sendMessage(MessageCode.MSG_SHOW);
            this.sendMessageDelayed(MessageCode.WM_VIEW_CLOSE_ERROR, 10L);
         }
      } finally {
         this.onceRunnable = null;
         this.setLoading(false);
         this.setWorking(false);
         FileBrowser.getCache().getToolbar().refresh();
         if (this.getViewType() == PageType.IMAGE) {
            if (PagePrefetcher.getQueueSize() > 0) {
               PagePrefetcher.prefetch(this.getContext(), this.getPage());
            } else {
               PagePrefetcher.startPrefetch(this.getContext(), this.getPage());
            }
         }

      }

   }

   protected void resetImageCount() {
      this.imageCount = 0;
   }

   public void notifyFileOpen(String path) {
      FileRecord record = FileRecord.parse(path);
      if (record == null) {
         return;
      }

      this.onFileOpenRequested(record.toString(), record.getMinPage(), record.getRotation());
   }

   public void stopAllScroll() {
      this.stopAutoScroll();
      this.stopSelfHandler();
   }

   public void onFileOpenRequested(String path, int page, int rotation) {
   }

   public void stopSelfHandler() {
      try {
         Handler handler = this.selfHandler;
         if (handler != null) {
            handler.removeCallbacksAndMessages(null);
         }
      } catch (Exception e) {
      } finally {
         this.selfHandler = null;
      }

   }

   public boolean openFile(String path) {
      return this.openFileInternal(path, -1, 0);
   }

   public void initAppFile() {
      if (this.appFile == null) {
         this.appFile = FileOpener.getInstance();
         this.appFile.clearLastLocation();
      }

   }

   public boolean openFileAt(String path, int page) {
      return this.openFileInternal(path, page, 0);
   }

   public FileOpener getAppFile() {
      this.initAppFile();
      return this.appFile;
   }

   public int getAutoScrollTime() {
      return this.autoScrollTime;
   }

   public ScrollUnit getAutoScrollType() {
      return this.autoScrollType;
   }

   public String getBackColor() {
      return this.backColor;
   }

   public int getBackColorInt() {
      return this.backColorInt;
   }

   public int getBackColorInt_Real() {
      if (this.getViewType() == PageType.TEXT && MyApp.options.isTextThemeBackground()
            || this.getViewType() == PageType.IMAGE && MyApp.options.isImageThemeBackground()) {
         if (!MyApp.options.isDarkTheme(this.getContext())) {
            return Color.WHITE;
         }

         return Color.BLACK;
      }

      return this.backColorInt;
   }

   public String getBackColor_Real() {
      if (this.getViewType() == PageType.TEXT && MyApp.options.isTextThemeBackground()
            || this.getViewType() == PageType.IMAGE && MyApp.options.isImageThemeBackground()) {
         return ArgbColor.toHex(this.getBackColorInt_Real(), false);
      }

      return this.backColor;
   }

   public Bitmap getBaseBitmap() {
      return this.captureBitmap(true);
   }

   public View getBaseView() {
      return this.baseView;
   }

   public int getBrightControlSize() {
      if (this.getTouchSwipeMode() == TouchAction.NONE) {
         return 0;
      }

      int size = 0;
      try {
         int dimension = this.getResources().getDimensionPixelSize(R.dimen.py_dp_100);
         if (dimension > 0) {
            size = dimension;
         }
      } catch (Exception e) {
      }

      return size;
   }

   public int getChapterNo() {
      int chapter = 0;
      try {
         String name = this.getView().getFileName();
         if (name != null && !name.isEmpty()) {
            FileRecord record = FileRecord.parse(name);
            if (record == null) {
               return 0;
            }

            if (FileType.fromSegments(record.joinSegmentsBy("/", true, true)) != FileType.EPUB) {
               return 0;
            }

            String entry = record.getName();
            if (entry != null && !entry.isEmpty()) {
               chapter = this.getChapterIndex(entry);
            }
         }
      } catch (Exception e) {
      }

      return chapter;
   }

   public float getClientHeight() {
      return this.clientHeight;
   }

   public float getClientWidth() {
      return this.clientWidth;
   }

   public View getDecorView() {
      View view = null;
      try {
         Activity activity = this.getRootActivity();
         if (activity == null) {
            return null;
         }

         Window window = activity.getWindow();
         if (window == null) {
            return null;
         }

         view = window.getDecorView();
      } catch (Exception e) {
      }

      return view;
   }

   public String getDisplayName() {
      return this.formatDisplayName(1);
   }

   public PointF getEventDown() {
      return this.eventDown;
   }

   public PointF getEventLast() {
      return this.eventLast;
   }

   public String getFileName() {
      return this.readFileName(false);
   }

   public String getFileNameOld() {
      return this.fileNameOld;
   }

   public FileType getFileType() {
      return this.fileType;
   }

   public FileType getFileTypeLast() {
      return FileBrowser.getProgressDialog().getFileKind();
   }

   public List<String> getFolderListAll() {
      try {
         List folders = FileBrowser.getProgressDialog().loadFolderListAll(this.getContext());
         if (folders == null) {
            return this.emptyFolderList;
         }

         return !folders.isEmpty() && ((String) folders.get(0)).isEmpty() ? this.emptyFolderList : folders;
      } catch (Exception e) {
         return this.emptyFolderList;
      }
   }

   public List<String> getFolderListLast() {
      try {
         List folders = FileBrowser.getProgressDialog().loadFolderListLast(this.getContext());
         if (folders == null) {
            return this.emptyFolderList;
         }

         return !folders.isEmpty() && ((String) folders.get(0)).isEmpty() ? this.emptyFolderList : folders;
      } catch (Exception e) {
         return this.emptyFolderList;
      }
   }

   public int getImageCount() {
      return this.imageCount;
   }

   public ReaderCallback getOnListener() {
      return this.onListener;
   }

   @Override
   public AppCompatActivity getRootActivity() {
      ReaderCallback listener = this.onListener;
      if (listener != null) {
         try {
            AppCompatActivity activity = listener.getActivity();
            if (activity != null) {
               this.rootActivity = activity;
            }
         } catch (Exception e) {
         }
      }

      return this.rootActivity;
   }

   public FileType getRootFileType() {
      Book root = FileBrowser.getProgressDialog().getRootNode();
      if (root != null) {
         return FileType.fromFilePath(root.getPath());
      }

      return this.getFileType();
   }

   public Handler getRootHandler() {
      return this.rootHandler;
   }

   public int getScreenHeight() {
      try {
         return ((Activity) this.getContext()).getWindow().getDecorView().getHeight();
      } catch (Exception e) {
         return (int) this.getClientHeight();
      }
   }

   public int getScreenWidth() {
      try {
         return ((Activity) this.getContext()).getWindow().getDecorView().getWidth();
      } catch (Exception e) {
         return (int) this.getClientWidth();
      }
   }

   public AttributeMap getSection() {
      return this.section;
   }

   protected Handler getSelfHandler() {
      if (this.selfHandler == null) {
         this.selfHandler = new Handler(Looper.getMainLooper(), message -> this.handleCommand(message));
      }

      return this.selfHandler;
   }

   public KeyedList getSpineList() {
      return loadSpineList(this.getContext());
   }

   public List<String> getSpineList_String() {
      return this.buildSpineStrings(this.getSpineList());
   }

   public String getTTS_TextColor() {
      return "#000000";
   }

   protected PausableTaskQueue getThread_Toon() {
      return this.toonThread;
   }

   public KeyedList getTocList() {
      return loadTocList(this.getContext());
   }

   public List<String> getTocList_String() {
      return this.buildTocStrings(this.getTocList());
   }

   public String getTocTitle() {
      return this.getTocTitleFor(this.getFileName());
   }

   protected long getTouchDown() {
      if (this.touchDownTime <= 0L) {
         return 0L;
      }

      return System.currentTimeMillis() - this.touchDownTime;
   }

   protected TouchAction getTouchSwipeMode() {
      ReaderCallback listener = this.onListener;
      if (listener != null && listener.isTtsActive() && MyApp.options.getTtsSwipeMode() != TtsMode.NONE) {
         return TouchAction.TTS;
      }

      if (this.isAutoScrolling()) {
         if (!MyApp.options.isAutoScrollGesture()) {
            return TouchAction.NONE;
         }

         return TouchAction.AUTO_SCROLL;
      }

      if (MyApp.options.isBrightSwipe()) {
         return TouchAction.BRIGHT_CONTROL;
      }

      return TouchAction.NONE;
   }

   public int getTurboScroll() {
      return (int) this.turboScroll;
   }

   public float getViewMaxHeight() {
      return this.viewMaxHeight;
   }

   public float getViewMaxWidth() {
      return this.viewMaxWidth;
   }

   public PageType getViewType() {
      return this.pageType;
   }

   public List<String> getZipList() {
      return loadZipList(this.getContext());
   }

   public List<String> getZipListLast() {
      return loadZipListLast(this.getContext());
   }

   protected void startLongPressTimer() {
      this.cancelTimer();
      if (this.touchState != ImageViewBase.State.NONE) {
         return;
      }

      try {
         int period;
         if (MyApp.options.getLongPagingSpeed() == RenderSpeed.FAST) {
            period = 200;
         } else if (MyApp.options.getLongPagingSpeed() == RenderSpeed.FASTEST) {
            period = 100;
         } else {
            period = 300;
         }

         this.longPressTimer = new Timer();
         this.longPressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
               if (BaseEzView.this.longPressTimer == null) {
                  return;
               }

               BaseEzView view = BaseEzView.this;
               ActionCommand action = view.tapAction;
               if (action == ActionCommand.PAGE_NEXT) {
                  view.sendMessage(MessageCode.WM_VIEW_PAGE_NEXT_LONG);
               } else if (action == ActionCommand.PAGE_PREV) {
                  view.sendMessage(MessageCode.WM_VIEW_PAGE_PREV_LONG);
               } else {
                  try {
                     view.cancelTimer();
                  } catch (Exception e) {
                  }
               }
            }
         }, 800L, (long)period);
      } catch (Exception e) {
      }

   }

   public boolean openFileInternal(String path, int page, int row) {
      try {
         TextUtils2.initialize(this.getContext());
         this.openAttempts = 0;
         if (this.getViewType() == PageType.TEXT) {
            if (!isTextFile(path)) {
               MyApp.options.postMessage(MessageCode.WM_FILE_OPEN_REQ, 0, path);
               return true;
            }
         } else if (!isImageOrArchive(path)) {
            MyApp.options.postMessage(MessageCode.WM_FILE_OPEN_REQ, 0, path);
            return true;
         }

         if (this.pdfThreadOpen) {
            FileRecord record = FileRecord.parse(path);
            if (record != null && FileType.fromExtension(record.getPathString()) == FileType.PDF) {
               this.getThread_Toon().post(() -> this.openFileNow(path));
               return false;
            }

            return this.openFileMain(path);
         }

         ViewState.lastPath = path;
         ViewState.lastPage = page;
         ViewState.lastRow = row;
         this.sendMessage(MessageCode.WM_FILE_OPEN_REQ_THREAD_MAIN);
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   protected boolean handleTouchEvent(MotionEvent event, InputSource source, PointerButton direction, TouchGesture gesture, boolean longPress) {
      if (gesture == TouchGesture.SINGLE_TAP || gesture == TouchGesture.LONG_PRESS) {
         this.tapTracker.track(this.eventLast, this.lastDownPoint);
         if (this.tapTracker.getDistance() >= GestureConfig.tapSlop) {
            return false;
         }
      }

      if (this.onListener.onTouchAction(event, source, direction, gesture, longPress)) {
         this.dragLocked = false;
         this.touchHandled = true;
         this.cancelPendingGesture();
         return true;
      }

      return false;
   }

   public boolean openFileMain(String path) {
      return false;
   }

   @Override
   public void invalidate() {
      super.invalidate();
   }

   public void navigatePage(boolean next, boolean jump) {
      if (jump) {
         int page = this.getPage();
         int pageMax = this.getPageMax();
         int offset = next ? 10 : -10;
         if (pageMax > 1) {
            int target = next ? pageMax - 1 : 0;
            if (next ? page < target : page > target) {
               int moved = page + offset;
               if (next ? moved < pageMax : moved > 0) {
                  target = moved;
               }

               this.goToPage(target < 0 ? 0 : target);
               return;
            }
         }

         this.navigateFile(next);
      } else {
         this.navigateFile(next);
      }

   }

   public void onAutoScrollStart() {
   }

   public void initOptions() {
      ImageSettings.apply(this.getContext(), MyApp.options.getImageSettings());
      this.styleCache = StyleCache.create(this.getContext(), MyApp.options.getStyleSettings());
      StyleCache.apply(this.getContext(), this.styleCache);
   }

   public void resetTurboSpeed() {
      this.turboScroll = 0.0F;
   }

   public boolean drawTo(Canvas canvas) {
      return this.drawPage(canvas, false);
   }

   protected boolean handleMessageDefault(Message message) {
      return false;
   }

   public boolean drawPage(Canvas canvas, boolean force) {
      return false;
   }

   public void sendMessageDelayed(MessageCode code, long delay, String... args) {
      AppUtils.sendFileMessageDelayed(this.getRootHandler(), code.getCode(), delay, args);
   }

   public void saveAndReload() {
      try {
         if (this.getAppFile() != null) {
            this.getAppFile().syncFileState(this.getRootActivity(), "", this.getFileName(), true);
         }

         this.cancelTimer();
      } catch (Exception e) {
      }

   }

   public void sendMessage(MessageCode code, String... args) {
      this.sendMessageDelayed(code, 0L, args);
   }

   public void postCommand(Command command, long delay, String... args) {
      if (this.getSelfHandler() == null) {
         return;
      }

      AppUtils.sendFileMessageDelayed(this.getSelfHandler(), command.index(), delay, args);
   }

   public BookContext getPageSource() {
      return FileBrowser.getProgressDialog().getStore();
   }

   public void postCommandNow(Command command, String... args) {
      this.postCommand(command, 0L, args);
   }

   @Override
   public void postInvalidate() {
      super.postInvalidate();
   }

   public void navigateFile(boolean next) {
      this.sendPageCommand(next, false);
   }

   protected FileRecord resolveAdjacentFile(boolean next, boolean sameFolder) {
      try {
         if (this.prevNextSource == null) {
            this.prevNextSource = this.getOnFilePrevNextInfo();
         }

         PrevNextSource source = this.prevNextSource;
         if (source == null) {
            return null;
         }

         String name = this.getFileName();
         if (name.isEmpty()) {
            return null;
         }

         if (!source.isAcceptable(name, sameFolder)) {
            return null;
         }

         if (FileRecord.parse(name) == null) {
            return null;
         }

         Book start = source.findNeighbour(FileBrowser.getProgressDialog().getCurrentBook(), sameFolder);
         Book target = null;
         if (start != null) {
            target = next ? FileBrowser.getProgressDialog().getNext(start) : FileBrowser.getProgressDialog().getPrevious(start);
         }

         if (target == null) {
            return null;
         }

         if (FileBrowser.getProgressDialog().getRootNode() != null) {
            source.copySeed(FileBrowser.getProgressDialog().getRootNode(), target);
         }

         if (source.pickEntry(FileBrowser.getProgressDialog(), target, next) == null) {
            return null;
         }

         FileRecord record = FileBrowser.getProgressDialog().toFileRecord(this.getContext(), target);
         if (record != null && !record.getPathString().isEmpty()) {
            record.setMinPage(source.computePageIndex(record, next ? -2 : -3));
            return record;
         }
      } catch (Exception e) {
      }

      return null;
   }

   public void sendPageCommand(boolean next, boolean shuffle) {
      this.sendPageBundle(next, shuffle, true);
   }

   public List buildSpineStrings(KeyedList spine) {
      ArrayList result = new ArrayList();

      try {
         if (this.getView() == null) {
            return result;
         }

         String name = this.getView().getFileName();
         if (name != null && !name.isEmpty() && spine != null && !spine.isEmpty()) {
            FileRecord record = FileRecord.parse(this.getView().getFileName());
            if (record == null) {
               return result;
            }

            String basePath = record.buildBasePath(false, false, true);
            // path and title are joined with a \u0005 separator
            String separator = String.format(Locale.getDefault(), "%c", Integer.valueOf(5));

            for(int i = 0; i < spine.size(); ++i) {
               try {
                  FileRecord entry = FileRecord.parse(basePath);
                  if (entry != null) {
                     if (entry.getSegments() != null) {
                        entry.getSegments().add(spine.keyAt(i));
                     }

                     result.add(entry.toString() + separator + spine.valueAt(i));
                  }
               } catch (Exception e) {
               }
            }
         }
      } catch (Exception e) {
      }

      return result;
   }

   public void sendPageBundle(boolean next, boolean shuffle, boolean fromUser) {
      if (this.getSelfHandler() == null) {
         return;
      }

      Bundle bundle = new Bundle();
      Command command = next ? Command.CMD_PAGE_NEXT : Command.CMD_PAGE_PREV;
      bundle.putBoolean("option.shuffle", shuffle);
      bundle.putBoolean("option.fromuser", fromUser);
      AppUtils.sendMessage(this.getSelfHandler(), command.index(), bundle);
   }

   public void setAutoScrollType(ScrollUnit type) {
      this.stopAutoScroll();
      if (this.autoScrollType == type) {
         return;
      }

      this.autoScrollType = type;
   }

   public void setBaseView(View view) {
      this.baseView = view;
   }

   public void setClientHeight(float height) {
      this.clientHeight = height;
   }

   public void setClientWidth(float width) {
      this.clientWidth = width;
   }

   public void setFileName(String fileName) {
      try {
         FileRecord record = FileRecord.parse(fileName);
         if (record != null) {
            record.setChapterNo(this.getChapterNo());
            if (record.getEzfsKeyOrEmpty().isEmpty()) {
               String path = record.toString();
               new Thread(() -> this.updateFileSeed(path)).start();
            }

            MyApp.options.applyFileSettings(this.getContext(), record);
            fileName = record.toString();
         }
      } catch (Exception e) {
      }

      this.fileName = fileName;
      if (!fileName.isEmpty() && this.getAppFile() != null) {
         this.getAppFile().setCurrentPath(this.fileName);
      }
   }

   public void setFileNameOld(String fileNameOld) {
      this.fileNameOld = fileNameOld;
   }

   public void setFileType(FileType fileType) {
      this.fileType = fileType;
      defaultFileType = fileType;
   }

   protected void setImageCount(int count) {
      this.imageCount = count;
      if (count <= 0) {
         this.imageOnly = false;
      }

   }

   public boolean isImageOnly() {
      return this.imageOnly;
   }

   protected void setImageOnly(boolean imageOnly) {
      this.imageOnly = imageOnly;
      if (!imageOnly) {
         this.resetImageCount();
      }

   }

   public void setLoading(boolean loading) {
      this.loading = loading;
   }

   public void setOnListener(ReaderCallback listener) {
      this.onListener = listener;
   }

   public void setOnRunOnce(Runnable runnable) {
      this.onceRunnable = runnable;
   }

   @Override
   public void setRootActivity(AppCompatActivity activity) {
      this.rootActivity = activity;
      this.initAppFile();
   }

   public void setRootHandler(Handler handler) {
      this.rootHandler = handler;
   }

   public void setScreenOff(boolean screenOff) {
      this.screenOff = screenOff;
   }

   public void setUpdateFlag(int flag) {
      this.updateFlag = flag;
   }

   public void setViewMaxHeight(float height) {
      this.viewMaxHeight = height;
   }

   public void setViewMaxWidth(float width) {
      this.viewMaxWidth = width;
   }

   public void setWorking(boolean working) {
      this.working = working;
   }

   public List buildTocStrings(KeyedList toc) {
      List result = new ArrayList();

      try {
         if (this.getView() == null) {
            return result;
         }

         String name = this.getView().getFileName();
         if (name != null && !name.isEmpty() && toc != null && !toc.isEmpty()) {
            FileRecord record = FileRecord.parse(this.getView().getFileName());
            String entryName = "";
            if (record != null) {
               entryName = record.getName();
            }

            FileType type = FileType.fromExtension(entryName);
            // path and title are joined with a \u0005 separator
            String separator = String.format(Locale.getDefault(), "%c", Integer.valueOf(5));

            for(int i = 0; i < toc.size(); ++i) {
               try {
                  String title = toc.valueAt(i);
                  if (!title.isEmpty()) {
                     FileRecord entry = FileRecord.parse(this.getView().getFileName());
                     if (entry != null) {
                        List segments = entry.getSegments();
                        String path = toc.keyAt(i);
                        int hashIndex = path.indexOf(35);
                        int position = -1;
                        if (hashIndex > 0) {
                           String anchor = TextUtils2.substringFrom(path, hashIndex + 1);
                           path = TextUtils2.substringSafe(path, 0, hashIndex);

                           try {
                              // anchors without a known section get a negative placeholder position
                              position = Integer.parseInt(anchor) * -1000;
                              if (!entryName.isEmpty() && path.equalsIgnoreCase(entryName)) {
                                 String key = AppUtils.toPaddedHex(Integer.parseInt(anchor));
                                 if (!this.getView().getSection().getValue(key).isEmpty()) {
                                    position = this.getView().getSection().getPosition(key);
                                 }
                              }
                           } catch (Exception e) {
                           }
                        }

                        if (!FileBrowser.getProgressDialog().keepOriginalPath || type != FileType.EPUB && type != FileType.CHM) {
                           FileBrowser.getProgressDialog().appendEntry(this.getContext(), segments, path);
                        }

                        entry.setMinPage(position);
                        result.add(entry + separator + title);
                     }
                  }
               } catch (Exception e) {
               }
            }
         }
      } catch (Exception e) {
      }

      return result;
   }

   public boolean computeDirection(boolean value, boolean flag, boolean vertical, LayoutMode mode, boolean reverse) {
      boolean invert = false;
      if (vertical) {
         if (mode != LayoutMode.VERT_LTR) {
            invert = true;
         }
      } else {
         invert = reverse;
      }

      return invert ? !value : value;
   }

   public void goToPage(int page) {
      this.goToPageInternal(page, false);
   }

   protected void openFilePicker(String initialPath, final boolean prev, final boolean select, boolean option, boolean showAll) {
      try {
         boolean imageFilter = this.getViewType() == PageType.IMAGE ? MyApp.options.isImageFilterOn() : false;
         MyApp.options.showFileSelector(this.getRootActivity(), prev, initialPath, imageFilter, showAll, new FileBrowser.ListingListener() {
            @Override
            public void onSelected(String selected) {
               try {
                  if (selected.isEmpty()) {
                     if (!prev) {
                        MessageDispatcher.showResourceMessage(ContextUtils.getAppContextViaActivity(BaseEzView.this.getRootActivity()),
                              LogFilter.SYSTEM, R.string.no_next_file, false);
                     } else {
                        MessageDispatcher.showResourceMessage(ContextUtils.getAppContextViaActivity(BaseEzView.this.getRootActivity()),
                              LogFilter.SYSTEM, R.string.no_prev_file, false);
                     }

                     return;
                  }

                  FileRecord record = FileRecord.parse(selected);
                  if (record == null) {
                     return;
                  }

                  record.setMinPage(-1);
                  if (select) {
                     BaseEzView.this.sendMessage(MessageCode.WM_FILE_OPEN_PREV_NEXT_SELECT, new String[]{record.toString()});
                  } else {
                     BaseEzView.this.onFileOpenRequested(record.toString(), record.getMinPage(), -1);
                  }
               } catch (Exception e) {
               }

            }
         });
      } catch (Exception e) {
      }

   }

   public Bitmap captureBitmap(boolean fromView) {
      int width = this.getWidth();
      int height = this.getHeight();
      int topInset;
      if (this.getViewType() == PageType.TEXT) {
         topInset = MyApp.options.getTopInset(this.getRootActivity());
      } else {
         topInset = 0;
      }

      if (fromView) {
         Bitmap source = BitmapUtils.captureView(this.getBaseView(), Color.parseColor(this.getBackColor()));
         if (topInset <= 0) {
            topInset = 0;
         }

         int bottom = height - topInset;
         if (bottom < 1) {
            return null;
         }

         Bitmap result = Bitmap.createBitmap(width, bottom, Bitmap.Config.ARGB_8888);
         (new Canvas(result)).drawBitmap(source, new Rect(0, topInset, width, height), new Rect(0, 0, width, bottom), this.getPaint());
         return result;
      }

      if (topInset > 0) {
         height -= topInset;
      }

      return Bitmap.createBitmap(width < 1 ? 1 : width, height >= 1 ? height : 1, Bitmap.Config.ARGB_8888);
   }

   public void goToPageInternal(int page, boolean shuffle) {
      this.setPageAll(page, shuffle, true, true, false);
   }

   protected void applyFileSeed(String path) {
      try {
         if (path != null && !path.isEmpty()) {
            String current = this.fileName;
            if (current != null && !current.isEmpty()) {
               FileRecord seeded = FileRecord.parse(path);
               if (seeded == null) {
                  return;
               }

               String key = seeded.getEzfsKeyOrEmpty();
               if (key != null && !key.isEmpty()) {
                  FileRecord record = FileRecord.parse(this.fileName);
                  if (record == null) {
                     return;
                  }

                  String seededPath = StorageHelper.normalizePath(this.getContext(), seeded.getFirstSegment());
                  if (!TextUtils2.equalsPath(StorageHelper.normalizePath(this.getContext(), record.getFirstSegment()), seededPath, true)) {
                     return;
                  }

                  record.setEzfsKey(key);
                  if (!(this.fileName = record.toString()).isEmpty() && this.getAppFile() != null) {
                     this.getAppFile().setCurrentPath(this.fileName);
                  }
               }
            }
         }
      } catch (Exception e) {
      }

   }

   public Bitmap loadThumbnail(String path, int size) {
      return BitmapDecoder.decode(this.getContext(), path, this.thumbEnabled, size);
   }

   public void setPageAll(int page, boolean shuffle, boolean redraw, boolean invalidate, boolean fromUser) {
      this.onPageChanged(page, shuffle, invalidate, fromUser);
   }

   public void onPageChanged(int page, boolean shuffle, boolean invalidate, boolean fromUser) {
   }

   public void goToSpinePage(int page, boolean shuffle) {
      this.onTocPage(page, shuffle);
   }

   protected void onTocPage(int page, boolean shuffle) {
   }

   public int getChapterIndex(String entry) {
      try {
         if (entry != null && !entry.isEmpty()) {
            KeyedList spine = this.getSpineList();
            if (spine != null && !spine.isEmpty()) {
               return findSpinePage(spine, this.getView().getFileName(), entry);
            }
         }
      } catch (Exception e) {
      }

      return 0;
   }

   public void setRowAll(int row, boolean redraw, boolean invalidate, boolean fromUser) {
      this.onRowSet(row, redraw, invalidate, fromUser);
   }

   public boolean onRowSet(int row, boolean redraw, boolean invalidate, boolean fromUser) {
      return true;
   }

   public String formatDisplayName(int detail) {
      return this.buildPathLabel(this.getFileName(), detail);
   }

   public boolean isAutoScrollAllowed(int time) {
      return false;
   }

   @Override
   protected void cancelTimer() {
      this.pressTime = 0L;
      Timer timer = this.longPressTimer;
      if (timer != null) {
         try {
            this.longPressTimer = null;
            timer.cancel();
         } catch (Exception e) {
         }
      }
   }

   protected void incrementImageCount() {
      ++this.imageCount;
   }

   public String buildPathLabel(String path, int detail) {
      String label = FileRecord.joinWithHash(path);
      if (this.getPageInfo_Image() != null) {
         FileRecord record = FileRecord.parse(path);
         if (record != null) {
            String folder = AppUtils.getFileName(AppUtils.trimTrailingSlash(AppUtils.getParentPath(StorageHelper.resolvePath(this.getContext(), record.getFirstSegment()))));
            return !folder.isEmpty() ? AppUtils.joinPath(folder, label) : label;
         }
      } else if (FileType.fromFilePath(label) == FileType.EPUB) {
         int chapter = FileBrowser.getProgressDialog().getNodeIndex();
         if (chapter >= 0) {
            label = label + "#" + (chapter + 1);
         }

         String title = this.getTocTitleFor(path);
         if (!title.isEmpty()) {
            return label + "\n" + title;
         }

         return label;
      }

      if (detail >= 1) {
         FileRecord record = FileRecord.parse(path);
         if (record != null) {
            label = record.buildJoinedPath(false, false, "/");
         }
      }

      return label;
   }

   public void setShadowLayer(float scale, float focusX, float focusY, int mode) {
   }

   public void setScreenOff(Activity activity) {
      android.os.PowerManager power = (android.os.PowerManager) activity.getSystemService(Context.POWER_SERVICE);
      android.app.KeyguardManager keyguard = (android.app.KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
      this.screenOff = power != null && !power.isInteractive() || keyguard != null && keyguard.isKeyguardLocked();
   }

   public BaseEzView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.animDuration = 350L;
      this.viewSelf = this;
      this.emptyFolderList = new ArrayList();
      this.tapTracker = new GestureConfig(this.getContext());
      this.dragTracker = new GestureConfig(this.getContext());
      this.eventDown = new PointF(0.0F, 0.0F);
      this.moveOrigin = new PointF(0.0F, 0.0F);
      this.lastDownPoint = new PointF(-1.0F, -1.0F);
      this.eventLast = new PointF(-1.0F, -1.0F);
      this.drawCanvas = null;
      this.section = new AttributeMap();
      this.cacheLimit = 8;
      this.thumbEnabled = false;
      this.pageLocked = false;
      this.pdfThreadOpen = false;
      this.working = false;
      this.animating = false;
      this.openAttempts = 0;
      this.autoScrollState = ScrollUnit.NONE;
      this.baseView = this;
      this.pageAnimator = null;
      this.updateFlag = 0;
      this.dragStartX = -1.0F;
      this.dragStartY = -1.0F;
      this.turnRatio = 0.5F;
      this.clientWidth = 0.0F;
      this.clientHeight = 0.0F;
      this.viewMaxWidth = 0.0F;
      this.viewMaxHeight = 0.0F;
      this.backColor = "#FF000000";
      this.backColorInt = 0;
      this.autoScrollType = ScrollUnit.PAGE;
      this.autoScrollTime = 60000;
      this.autoScrollTarget = 0;
      this.autoScrollCounter = 0;
      this.scrollStopRequested = false;
      this.autoScrollInterval = 0;
      this.autoScrollStartDelay = 0;
      this.nextAutoScrollTime = 0L;
      this.onListener = null;
      this.turboScroll = 0.0F;
      this.dragLocked = false;
      this.touchDownTime = 0L;
      this.activeControl = GestureEvent.NONE;
      this.lastControl = GestureEvent.NONE;
      this.imageOnly = false;
      this.imageCount = 0;
      this.fileName = "";
      this.fileNameOld = "";
      this.loading = false;
      this.loadStamp = 0L;
      this.rootHandler = null;
      this.tocReady = false;
      this.appFile = null;
      this.styleCache = null;
      this.errorCount = 0;
      this.onceRunnable = null;
      this.toonThread = new PausableTaskQueue();
      this.screenOff = false;
      this.selfHandler = null;
      this.prevNextSource = null;
      this.edgeWidth = -1;
      this.longPressTimer = null;
      this.tapAction = ActionCommand.NONE;
   }

   public Canvas getCanvas() {
      return null;
   }

   public int getLineHeight() {
      return 1;
   }

   protected PrevNextSource getOnFilePrevNextInfo() {
      return null;
   }

   public int getPage() {
      return 0;
   }

   protected List<FileRecord> getPageInfo_Image() {
      return null;
   }

   public int getPageMax() {
      return 0;
   }

   public Paint getPaint() {
      return null;
   }

   public ColorStateList getTextColors() {
      return null;
   }

   public void updateTextInfo() {
   }

   public float getTextSize() {
      return 1.0F;
   }

   public TextView getTextView() {
      return null;
   }

   public BaseEzView getView() {
      return this;
   }

   public void setSkip(boolean skip) {
   }

   public void setTTS_TextColor(String color) {
   }

   public void setTextColor(int color) {
   }

   public void setTextScaleX(float scaleX) {
   }

   /** A followed link opens in the view showing it (not in a new one). */
   public static boolean openInCurrent = true;

   /** Gives up what the view holds for its file: auto-scroll stops. */
   public void release() {
      this.stopAutoScroll();
   }

   /** Closes what the view shows before another file takes its place. */
   public void closeView() {
      this.release();
   }

   /** A file is shown (named and not loading). */
   public boolean isLoaded() {
      return !this.getFileName().isEmpty() && !this.isLoading();
   }

   /** The size of the view's own text paint, in the given unit. */
   public void setTextSize(int unit, float size) {
      Paint paint = this.getPaint();
      if (paint != null) paint.setTextSize(android.util.TypedValue.applyDimension(unit, size, this.getResources().getDisplayMetrics()));
   }

   public interface PrevNextSource {
      Book findNeighbour(Book current, boolean sameFolder);

      boolean isAcceptable(String fileName, boolean sameFolder);

      Book pickEntry(ReaderSession session, Book target, boolean next);

      int computePageIndex(FileRecord record, int defaultPage);

      void copySeed(Book root, Book target);
   }

   /** The type of the file the image viewer opened last. */
   public static FileType lastFileType = FileType.NONE;

   /** Drops the touch and scroll state of the page shown (the view starts over). */
   public void resetView() {
      this.resetTouchState();
      this.resetScrollState();
   }

   /**
    * Scrolls a zoomed page by most of a screen: down (up when not forward), else sideways in the
    * reading direction; false when the page is already at that edge.
    */
   public boolean scrollByDirection(boolean forward, app.viewer.option.PageDirection direction) {
      int sign = forward ? 1 : -1;
      if (this.canScrollVertically(sign)) {
         this.dragBy(0.0F, -sign * this.getHeight() * 0.9F);
         return true;
      }
      int side = direction == app.viewer.option.PageDirection.RIGHT_LEFT ? -sign : sign;
      if (this.canScrollHorizontally(side)) {
         this.dragBy(-side * this.getWidth() * 0.9F, 0.0F);
         return true;
      }
      return false;
   }

    public static ActionCommand keyToTapAction(InputSource inputType, PointerButton keyCode) {
        return TEzViewSimpleImage.keyToTapAction(inputType, keyCode);
    }
}
