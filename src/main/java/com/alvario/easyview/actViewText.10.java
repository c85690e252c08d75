package com.alvario.easyview;

import app.viewer.option.ActionCommand;
import app.viewer.option.BackgroundLayout;
import app.viewer.option.FontFamily;
import app.viewer.option.ReaderCallback;
import app.viewer.option.TapZone;
import app.viewer.option.TouchAction2;
import app.viewer.option.TouchGesture;
import app.viewer.option.TtsAction;
import app.viewer.option.ViewMode;

import app.reader.settings.MessageCode;
import app.reader.settings.PageType;
import app.reader.settings.ReaderState;

import app.settings.EffectsPanel;
import app.settings.FileListView;
import settings.OptionsPanel;
import app.settings.PreviewPanel;
import app.settings.ToolbarPanel;
import app.settings.ViewerSettingsPanel2;

import app.files.FileRecord;

import app.image.BitmapUtils;
import effects.ImageFilters;
import android.content.BroadcastReceiver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.alvario.easyview.dialog.ConfirmDialog;
import com.alvario.easyview.dialog.PdfViewDialog;
import com.alvario.easyview.ezview.ResultPanel;

import java.util.List;
import java.util.Locale;

import download.PausableTaskQueue;
import download.ThreadUtil;

import app.config.AppUtils;
import app.config.ClickDirection;
import app.config.ContextUtils;
import app.config.InputSource;
import app.config.IntentLauncher;

import speech.TtsManager;

import app.text.AttributeMap;
import app.text.DataBuffer;
import app.text.TextBuffer;
import textutil.TextUtils2;
import archive.ArchiveExtractor;

import app.viewer.CallStateMonitor;
import app.viewer.ConnectCounter;
import app.viewer.FileBrowser;
import app.viewer.KeyBindings;
import app.viewer.NavigationHistory;

public class actViewText extends BaseActivity
{
    private ViewGroup contentLayout;
    private final ViewMode viewMode                = ViewMode.TEXT;
    private final PageType  pageType               = PageType.TEXT;
    private final boolean primaryOption;
    private final boolean secondaryOption;
    private final List itemList;
    private final CallStateMonitor callStateMonitor;
    private final IntentLauncher primaryLauncher;
    private final IntentLauncher secondaryLauncher;
    private final TextSettings textSettings;
    private final int firstLimit;
    private final int secondLimit;
    private final boolean optionFlag;
    private final int modeValue;
    private final ResultPanel resultPanel;
    private final KeyBindings keyBindings;
    private final int stateValue;
    private final TextBuffer textBuffer;
    private final List entryList;
    private final AttributeMap attributeMap;
    private final String baseName;
    private final int countValue;
    private final PausableTaskQueue backgroundQueue;
    private final PausableTaskQueue autoPageQueue;
    private final PausableTaskQueue taskQueue;
    protected boolean autoPageEnabled;
    private PreviewPanel previewPanel;
    private final PowerManager.WakeLock wakeLock;
    private PowerManager.WakeLock screenWakeLock;
    private ViewGroup    rootLayout;
    private int currentState;
    private String currentPath;
    private boolean paused;
    private final BroadcastReceiver screenReceiver;
    private String backgroundColor2;
    private long lastUpdateTime;
    private String lastTitle;
    private String lastKey;
    private EffectsPanel.Listener effectsListener;
    private ToolbarPanel.Listener toolbarListener;
    private OptionsPanel.Listener optionsListener;
    private FileListView.Callback fileInfoListener;
    private boolean ready;
    private TouchAction2 wheelMode;
    private int lastIndex;
    private NavigationHistory navigationHistory;
    private String pendingText;
    private ImageView imageView;
    private PdfViewDialog pdfViewDialog;
    private final PowerManager.WakeLock dimWakeLock;
    private boolean busy;
    private ConnectCounter connectCounter;
    private ReaderState readerState;
    private long startTime;
    private boolean closing;

/**
 * Wires the reader callbacks, pushes every controller setting into the text view, then applies
 * them. An exception anywhere skips the remaining settings silently, but the finally block still
 * calls finishLayout.
 */
private void applyReaderSettings() {
    try {
        TtsManager.setAvailable(MyApp.controller.isBtPlayDisabled());
        TtsManager.setPaused(MyApp.controller.isResumeButtonDisabled());
        initFileManager();
        // Enabled only when TTS auto start and the TTS control button are both on.
        autoPageEnabled = MyApp.controller.isTtsAutoStart() && MyApp.controller.isTtsControlButton();

        getPopupPanel().setTarget(getTextView2());
        getPopupPanel().setOwner(this);

        getTextView2().setRootHandler(getHandler());
        getTextView2().setRootActivity(this);

        getTextView2().setBaseView(rootLayout);
        getTextView2().setTextView(getTitleView());

        getTextView2().setCursorStart(R.id.start_cursor);
        getTextView2().setCursorEnd  (R.id.end_cursor);
        // Any selection left from before is cleared after the cursor ids are assigned.
        getTextView2().clearSelection();

        FileBrowser.getProgressDialog().setSyncEnabled(MyApp.controller.isEpubFontOn());

        backgroundColor2 = MyApp.controller.getBackColor();
        MyApp.controller.getFileInfoType();

        getTextView2().setOnListener(new ReaderCallback() {

            // Stops speech, clears the stored TTS position, then refreshes the panels, page and
            // scroll. An exception skips the remaining steps.
            private void resetAfterLoad() {
                try {
                    MyApp.controller.hasTtsTemp(getBaseContext());
                    MyApp.controller.clearTtsOldPos(getBaseContext());

                    sendTtsAction(MessageCode.TTS_SPEAK_STOP);
                    if(!getRecentList(actViewText.this).dirty) getRecentList(actViewText.this).reload();
                    refreshPanels(actViewText.this);
                    refreshPageView3(actViewText.this);
                    updateScroll(actViewText.this);
                } catch(Exception e) {
                }
            }

            private void onMenuClosed(PopupMenu m) {
                getReaderView(actViewText.this).setMenuOpen(false);
                getReaderView(actViewText.this).hideMenu();
            }

            // The item id is the menu index i assigned in onTextTap, and TtsAction.fromIndex maps
            // it back. The order of R.array.txt_select_menus must therefore follow TtsAction's
            // index order. Every branch returns true, so a click is always reported as consumed.
            private boolean menu2Handle(View finalV, String w, int x, int y, MenuItem item) {
                TtsAction t=TtsAction.fromIndex(item.getItemId());
                switch(t) {
                    case TTS_PLAY_CUR: {
                        // read aloud from the touched text position
                        int cur=getReaderView(actViewText.this).getTouchTextPos();

                        try {
                            getReaderView(actViewText.this).stop();
                            updateViewState(actViewText.this);
                        }catch (Exception e) {}

                        getSettings(actViewText.this).currentIndex = cur;
                        getSettings(actViewText.this).applyPosition(getBaseContext(), getSettings(actViewText.this).currentIndex);

                        setTtsActive(actViewText.this, true);
                        setLastProgress(actViewText.this, getSettings(actViewText.this).currentIndex);
                        try {
                            getReaderView(actViewText.this).setSelectable(false);
                            getReaderView(actViewText.this).refreshState();
                        } catch (Exception e) {}
                        // The play request is posted with a 200 delay, after selection has been
                        // switched off and the view refreshed.
                        sendMessage(actViewText.this, MessageCode.WM_TOUCH_TTS_PLAY_CUR_TEXT_SELECT, 200, new String[0]);

                        return true;
                    }
                    case EDIT:
                       showEditDialog(finalV, w, x, y);
                        return true;
                    case REPLACE:
                    showReplaceDialog(finalV, "");
                        return true;
                    default:
                        return true;
                }
            }

            @Override
            public boolean onZoneTouch(MotionEvent e, TapZone zone) {    // Touch zone
                try {
                    // NONE is not consumed and no command is looked up. Any exception also reports
                    // the touch as not consumed.
                    if(zone==TapZone.NONE) return false;

                    ActionCommand cmd = MyApp.controller.getCommandFor(getReaderView(actViewText.this).getViewType(), zone);
                    // In the top-left zone with no bound command, a tap falls back to system
                    // brightness, but only when system brightness is allowed and auto brightness
                    // is off.
                    if(zone==TapZone.TOP_LEFT && cmd==ActionCommand.NONE && MyApp.controller.isSystemBrightnessAllowed() && !MyApp.controller.isBrightnessAuto()) {
                        sendEvent(actViewText.this, MessageCode.WM_BRIGHT_SYSTEM, new String[0]);
                        return true;
                    }
                    return handleTouch(actViewText.this, e, cmd, true);
                } catch(Exception ignored) {
                    return false;
                }
            }

            @Override
            public void onFinish() {
                try {
                    // Saving runs in its own try so the release below still happens if it fails.
                    // getAlertDialog returns this activity, so the activity is what gets released.
                    MyApp.controller.saveLastPosition(getBaseContext(), getFilePath(actViewText.this), true);
                } catch (Exception e) {}
                ContextUtils.release(getAlertDialog());
            }

            @Override
            public void onFrameRedraw() {}

            @Override
            public boolean onCommandTouch(MotionEvent e, ActionCommand cmd) { return handleTouch(actViewText.this, e, cmd, false); }   // Touch buttons

            // The wheel scroll mode sets the step: a page, half a page, or 3 or 5 lines. enabled
            // is passed through to each move unchanged. Any other mode, or an exception, falls
            // through to the default handling.
            @Override
            public boolean onBrightnessToggle(boolean enabled) {
                try {
                    TouchAction2 animationType2 = MyApp.controller.getWheelScrollMode();
                    switch (animationType2) {
                        case WHEEL_PAGE:       movePage(actViewText.this, enabled, true); return true;
                        case WHEEL_PAGE_HALF:  moveHalfPage(actViewText.this, enabled, true); return true;
                        case WHEEL_LINE_3:     moveLines(actViewText.this, enabled, 3, true); return true;
                        case WHEEL_LINE_5:     moveLines(actViewText.this, enabled, 5, true); return true;
                        default:               break;
                    }
                } catch (Exception exception) {}

                return super.onBrightnessToggle(enabled);
            }

            @Override
            public Locale getLocale() {
                try {
                    // The locale comes from the settings' locale source when one exists.
                    // Otherwise, or on an exception, the default locale is used.
                    if(TextSettings.getLocaleSource(getSettings(actViewText.this))!=null) return TextSettings.getLocaleSource(getSettings(actViewText.this)).getLocale();
                } catch (Exception e) {}

                return super.getLocale();
            }

            @Override
            public int getTextSize() {
                return super.getTextSize();
            }

            @Override
            public int getRotation() {
                return super.getRotation();
            }

            @Override
            public boolean isReading() {
                // True only while TTS is on and also playing.
                return getSettings(actViewText.this).isTtsOn() && getSettings(actViewText.this).isPlaying();
            }

            @Override
            public void onColorChanged(int start, int end, boolean first, boolean second) {
                try {
                    String color = getReaderView(actViewText.this).getBackColorValue();
                    // With useRealBackColor on, the real back colour replaces the configured one
                    // for every step below.
                    if(MyApp.controller.useRealBackColor()) color = getReaderView(actViewText.this).getBackColor_Real();
                    int parsed = Color.parseColor(color);
                    applyBackColor(actViewText.this, parsed);
                    applyBarColor(actViewText.this, parsed);
                    View view = actViewText.this.findViewById(2131297604);
                    if(view!=null) {
                        view.setBackgroundColor(parsed);
                        updateBackImage();
                        updateSystemBars(actViewText.this);
                    }
                    getThemeController(actViewText.this).setBackColor(getBaseContext(), color);
                } catch (Exception e) {}
            }

            @Override
            public void updateBackImage() {
                try {
                    View view = actViewText.this.findViewById(2131297604);
                    if(view!=null) {
                        Bitmap bitmap = getReaderView(actViewText.this).createBackImage(view.getWidth(), view.getHeight());
                        Bitmap shown = getReaderView(actViewText.this).getBackImageBW()
                                ? ImageFilters.toBlackWhite(getBaseContext(), bitmap, true) : bitmap;
                        Drawable drawable = BitmapUtils.toDrawable(getBaseContext(), shown);
                        if(drawable!=null) view.setBackground(drawable);
                    }
                } catch (Exception e) {}
            }

            @Override
            public boolean onSingleTap(MotionEvent e) {
                // True means the event was taken for editing text. The selection and its menu are
                // then shown; otherwise the selection is cleared. The result is returned as the
                // tap's consumed flag.
                boolean editTextBusy = handleMotionEvent(e);
                if(editTextBusy) {
                    getReaderView(actViewText.this).showSelection();
                    getReaderView(actViewText.this).showSelectionMenu();
                } else getReaderView(actViewText.this).clearSelection();

                return editTextBusy;
            }

            @Override
            public boolean onEditText(String txt, int s, int f) {
                showEditDialog(getReaderView(actViewText.this), txt, s, f);
                return true;
            }

            @Override
            public void onSaveState() {
                        ViewerSettingsPanel2.saveStateTo(actViewText.this, getPageSettings(actViewText.this));
            }

            @Override
            public void onMessage(String msg) {
              try {
                  ViewerSettingsPanel2.setFontOf(actViewText.this, FontFamily.FONT_USER, msg, getPageSettings(actViewText.this));
              } catch (Exception e) {}
            }

            @Override
            public androidx.appcompat.app.AppCompatActivity getAlertDialog() {
                return actViewText.this;
            }

            // Key down and key up both store the flag and post WM_VIEW_GO_PAGE. They always return
            // true, so the key is consumed.
            @Override        public boolean onKeyDown(final boolean flag) { TextSettings.setFlag(getSettings(actViewText.this), flag);  sendEvent(actViewText.this, MessageCode.WM_VIEW_GO_PAGE, new String[0]); return true; }
            @Override        public boolean onKeyUp(final boolean flag) {        TextSettings.setFlag(getSettings(actViewText.this), flag);  sendEvent(actViewText.this, MessageCode.WM_VIEW_GO_PAGE, new String[0]); return true; }

            // Returns false even after the file has been opened.
            @Override        public boolean onOpenFile(final String path, final int index) {                openFileRecord(actViewText.this, FileRecord.parse(path), index); return false; }
            @Override        public void    onClose() {                getTextPager(actViewText.this).dismiss(actViewText.this); }
            // Handles a link tap. ntr is parsed as a FileRecord, and its name is split at the
            // first '#' into the book path and the entry inside that book. For example,
            // "book.epub#ch2" gives bookPath "book.epub" and bookSub "ch2". Returns false only
            // when the reader view is missing or an exception escapes.
            @Override        public boolean onBookmarkSave(final String ntr, final String nt4, final boolean flag) {
                    if(getReaderView(actViewText.this)==null) return false;

                    String rootPath="";
                    String bookName = "";
                    String bookPath = "";
                    String bookSub="";
                    String currentFile;
                    FileRecord nowEntry;

                    try {
                        currentFile = getFilePath(actViewText.this);
                        nowEntry = FileRecord.parse(ntr);
                        if(nowEntry!=null) {
                            try {
                                rootPath = FileBrowser.getProgressDialog().getRootPath(getBaseContext());
                                bookName = nowEntry.getName();
                                // the part after '#' names the entry inside the book
                                final int sp = bookName.indexOf('#');
                                // The split needs sp > 0, so a name that starts with '#' counts as
                                // having no separator. In that case, and when there is no '#' at
                                // all, the sub part comes from nt4 after its first '#', and the
                                // whole name becomes the book path.
                                if (sp > 0) {
                                    bookSub    = TextUtils2.substringFrom(bookName, sp+1);
                                    bookPath   = TextUtils2.substringSafe(bookName, 0, sp);
                                } else {
                                    final int sp2 = nt4.indexOf('#');
                                    if(sp2>0)   bookSub = TextUtils2.substringFrom(nt4, sp2+1);
                                    else        bookSub = "";
                                    bookPath  = bookName;
                                }
                            } catch (Exception exception) {
                                // If the split fails, the whole name is the book path, and bookSub
                                // keeps whatever it already held.
                                bookPath = bookName;
                            }

                            List strs = nowEntry.getSegments();
                            for(int i=0;i<strs.size() && !nowEntry.getSegment(i).isEmpty();i++) {}
                        }
                    } catch (Exception exception) {
                        return false;
                    }

                    String mainScanned;
                    try {
                        // rootPath stays "" when ntr did not parse, so such links also land here
                        // and are resolved inside the current book. When isTtsAppCloseEnabled is
                        // set, the reader jumps to the position keyed by "^^" plus bookSub, and
                        // only if that key is found (a result of 0 or more). Otherwise it follows
                        // ntr.
                        if (  nt4.isEmpty() ||
                              rootPath.isEmpty()
                        ) {
                            showMessage(actViewText.this, currentFile);

                            if(getReaderView(actViewText.this).isTtsAppCloseEnabled()) {
                                String key01 = FileBrowser.getProgressDialog().getSettingsStore().getFile().createKey("^^" + bookSub);
                                int key=getReaderView(actViewText.this).getSection().findPosition(key01);
                                if(key>=0) {
                                    getReaderView(actViewText.this).setPos(key);
                                }
                                return true;
                            }
                            getReaderView(actViewText.this).followLink(ntr);
                            return true;
                        }

                        if(nowEntry!=null) {
                            nowEntry = new FileRecord();
                        }

                        nowEntry.reload(currentFile);
                        nowEntry.getName();

                        ArchiveExtractor ax1 = new ArchiveExtractor(false);

                        // If the archive at rootPath cannot be opened, or bookPath cannot be
                        // extracted, the method returns true without showing a dialog.
                        if(!ax1.openAndSelect(getBaseContext(), rootPath, "", -1))
                            return true;

                        DataBuffer bb=new DataBuffer();

                        ax1.setAltNamesEnabled(true);
                        if(!ax1.extractEntryTo(bb, bookPath)) return true;

                        TextBuffer obj=new TextBuffer(bb.data, bb.size());

                        // The extracted bytes are wrapped in a TextBuffer, and resolveLink turns
                        // them into the text shown in the confirm dialog.
                        mainScanned=resolveLink(actViewText.this, obj, bookName, nt4);
                    } catch(Exception ex) {
                        return false;
                    }

                    try {
                        String caption     = getReaderView(actViewText.this).getLinkText();
                        Typeface typeFace = getReaderView(actViewText.this).getTextView().getTypeface();
                        // bookSub is reassigned above, so the anonymous listener and the lambda
                        // need this final copy.
                        final String linkSub = bookSub;
                        new ConfirmDialog(actViewText.this, caption, mainScanned, typeFace, new ConfirmDialog.ConfirmListener() {

                            private void openLink(String arg) {
                                isTextOpen(actViewText.this, arg);
                            }

                            @Override
                            public void onCancelled(ConfirmDialog dialog2) {
                                super.onCancelled(dialog2);
                            }

                            @Override
                            public void onConfirmed(ConfirmDialog dialog2) {
                                try {
                                    showMessage(actViewText.this, currentFile);
                                    if(getReaderView(actViewText.this).isTtsAppCloseEnabled()) {
                                        isTextOpen(actViewText.this, linkSub);
                                    } else {
                                        if(!linkSub.isEmpty()) {
                                            getReaderView(actViewText.this).setOnRunOnce(() -> openLink(linkSub));
                                        }
                                        getReaderView(actViewText.this).followLink(ntr);
                                    }
                                } catch(Exception ex) {
                                }
                            }
                        }).dismiss2();
                        // Returns true whatever the user picks in the dialog, and also when
                        // building the dialog throws.
                        return true;
                    } catch (Exception ex) {
                        return true;
                    }
            }

            @Override
            public boolean onCommandLongPress(MotionEvent e, ActionCommand cmd) { return handleTouch(actViewText.this, e, cmd, false); }  // Long touch

            @Override
            public void onFileOpened(String path) {
                try {
                    getReaderView(actViewText.this).getTextInfo();
                } catch (Exception e) {}
                try {
                    MyApp.controller.setCurrentFile(actViewText.this, path);
                    MyApp.controller.lastFileName = path;
                    MyApp.controller.hasTtsTemp(getBaseContext());
                    MyApp.controller.clearTtsOldPos(getBaseContext());
                    View view = getToolbarView(actViewText.this);
                    if(view!=null) {
                        AppUtils.setText(view.findViewById(2131298278), "");
                    }
                    getSettings(actViewText.this).reset(getBaseContext());
                    try {
                        if(getProgressBar(actViewText.this)!=null) getProgressBar(actViewText.this).reset();
                    } catch (Exception e) {}
                    sendEvent(actViewText.this, MessageCode.CODE_UPDATE_SEEK_BAR, new String[0]);
                    updateTitle(actViewText.this, path);
                    refreshBookmarks(actViewText.this);
                    refreshInfo(actViewText.this);
                    setFileChanged(actViewText.this, true);
                    setNeedRedraw(actViewText.this, true);
                    updateProgress(actViewText.this);
                    updateButtons(actViewText.this);
                    // start reading aloud right after opening, when enabled
                    if(!isTtsRunning(actViewText.this) && getReaderView(actViewText.this)!=null && MyApp.controller.isAutoTtsOnOpen()) {
                        setTtsActive(actViewText.this, true);
                        setLastProgress(actViewText.this, -1);
                        getReaderView(actViewText.this).getTTS().start();
                        sendMessage(actViewText.this, MessageCode.WM_TOUCH_TTS_PLAY_CUR_TEXT_SELECT, 200, new String[0]);
                    }
                } catch (Exception e) {}
            }

            @Override
            public void onFileReset(String path) {
                try {
                    MyApp.controller.setCurrentFile(actViewText.this, path);
                    setFileChanged(actViewText.this, true);
                    setSearchText(actViewText.this, "");
                    setSearchKey(actViewText.this, "");
                    actViewText.setStatusMessage("");
                    try {
                        getReaderView(actViewText.this).clearFile();
                    } catch (Exception e) {}
                    ThreadUtil.runOnUiThread(actViewText.this, () -> resetAfterLoad());
                } catch (Exception e) {}
            }

            @Override public boolean onTouchAction(final MotionEvent e, final InputSource src, final ClickDirection dir, final TouchGesture gesture, final boolean flag) {
                return handleViewTouch(getReaderView(actViewText.this), e, src, dir, gesture, flag);
            }

            @Override
            public boolean onLinkTap(MotionEvent e, String call) {
                // A non-null, non-empty call is posted as a show-image message with a 100 delay.
                // The tap is never reported as consumed.
                if(call!=null && !call.isEmpty()) {
    try {
                    sendMessage(actViewText.this, MessageCode.WM_MSG_SHOW_IMAGE, 100, new String[]{call});
}catch (Exception ignored) {
}
                }
                return false;
            }

            @Override
            public boolean onTextTap(MotionEvent e, String txt, int s, int f) {
                try {
                    getReaderView(actViewText.this).getCharHeight();
                    int hs=(int) getReaderView(actViewText.this).getCharHeight();
                    List<String> menuList = AppUtils.getStringList(getBaseContext(),R.array.txt_select_menus);
                    View decorView = getWindow().getDecorView();
                    ViewGroup contentView= decorView.findViewById(android.R.id.content);
                    View v = new View(getBaseContext());

                    // invisible anchor for the popup at the touched text
                    v.setLayoutParams(new ViewGroup.LayoutParams(1, hs));
                    v.setBackgroundColor(0);
                    contentView.addView(v);

                    v.setX(e.getX());
                    v.setY(e.getY());

                    PopupMenu menu = new PopupMenu(getBaseContext(), v, Gravity.CENTER);
                    Menu menu2 = menu.getMenu();
                    for(int i=0;i< menuList.size();i++) {
                        // Each entry is a format string with the tapped text filled in. An entry
                        // of the form "Copy %s" with txt "word" shows "Copy word". Entries without
                        // a specifier show as they are, because String.format ignores extra
                        // arguments.
                        menu2.add(11, i, 0, String.format(Locale.getDefault(), (String)menuList.get(i), txt));
                    }
                    menu.setOnDismissListener(mm -> onMenuClosed(mm));
                    menu.setOnMenuItemClickListener(m -> menu2Handle(v, txt, s, f, m));

                    menu.show();
                } catch (Exception exception) {
                }
                // Always returns false, even after the popup was shown.
                return false;
            }
    });

                getTextView2().setup();
                getTextView2().prepare();
                // These repeat the handler, base view and title view assignments from above. Keep
                // them after setup() and prepare().
                getTextView2().setRootHandler(getHandler());
                getTextView2().setBaseView(rootLayout);
                getTextView2().setTextView(getTitleView());


                boolean readerMode = MyApp.controller.isReaderMode(this);
                getTextView2().setReaderMode(readerMode);
                // Reader mode is set and refreshed before the individual layout and font settings
                // below.
                refreshReader(false);

                getTextView2().setLineSpace(MyApp.controller.getLineSpacing());
                getTextView2().setCharSpace(MyApp.controller.getCharSpace());
                getTextView2().setSpaceSize(MyApp.controller.getSpaceSize());
                getTextView2().setMarginRightSame(MyApp.controller.isMarginWidthSame());
                getTextView2().setMargins(MyApp.controller.getMarginWidth(), MyApp.controller.getMarginRight());
                getTextView2().setMarginTop   (MyApp.controller.getMarginTop   ());
                getTextView2().setMarginBottom(MyApp.controller.getMarginBottom());
                getTextView2().setMarginSplit(MyApp.controller.getMarginSplit());
                getTextView2().setFontSize(MyApp.controller.getFontSize());
                getTextView2().setFontScale(MyApp.controller.getFontScale());
                // The user font path is applied only when the font family is FONT_USER.
                if(MyApp.controller.getFontName()==FontFamily.FONT_USER)
                    ViewerSettingsPanel2.applyFontSettings(this, MyApp.controller.getUserFontPath(), getSettingsListener());
                applyFontAndBackColor(MyApp.controller.getTextColor(), MyApp.controller.getBackColor());
                getTextView2().setFontBold(MyApp.controller.isFontBold());
                getTextView2().setFontItalic(MyApp.controller.isFontItalic());
                getTextView2().setFontShadow(MyApp.controller.isFontShadow());
                getTextView2().setPagePrevLine(MyApp.controller.isPagePrevLine());
                getTextView2().setPageLastCheck(MyApp.controller.isPageLastFill());
                getTextView2().setTrimLeft(MyApp.controller.isTrimLeft());
                getTextView2().setTrimRight(MyApp.controller.isTrimRight());
                getTextView2().setPageSkipBlankLine(MyApp.controller.isSkipBlankLine());
                getTextView2().setWordWrapType(MyApp.controller.getWordWrapType());
                getTextView2().setWordWrapNatural(MyApp.controller.isWordWrapNatural());
                getTextView2().setIndentSize(MyApp.controller.getIndentSize());
                getTextView2().setViewDirect(MyApp.controller.getTextViewRight());
                getTextView2().setSplitMode(MyApp.controller.getSplitType());
                getTextView2().setSplitLine(MyApp.controller.isSplitLineOn());

                getTextView2().setVerticalMode(MyApp.controller.getVerticalMode());

                getTextView2().setChangeHanja(MyApp.controller.isChangeHanja());
                getTextView2().setChangeJapan(MyApp.controller.isChangeJapan());
                getTextView2().setTextArrange_LineType(MyApp.controller.getArrangeType());
                getTextView2().setTextArrange_ForceLineType(MyApp.controller.getArrangeForceTypeValue());
                getTextView2().setTextArrange_Gal_Use(MyApp.controller.isGalmuriArrange());
                getTextView2().setTextArrange_TextReplace_Use(MyApp.controller.isArrangeReplace());
                getTextView2().setTextArrange_HtmlTag_Del(MyApp.controller.isHtmlTagArranged());
                getTextView2().setTextArrange_Space_Del(MyApp.controller.isArrangeSpaceOn());
                getTextView2().setTextArrange_LangDelete(MyApp.controller.getDeleteLang());
                getTextView2().setTextAlign(MyApp.controller.getTextAlign());
                getTextView2().setTextProcessingType(MyApp.controller.getTextProcessingType());
                getTextView2().setRubyType(MyApp.controller.getRubyType());
                getTextView2().setRubyUse(MyApp.controller.isChangeRuby());
                getTextView2().setRubyTextColor(MyApp.controller.getRubyColorText());
                getTextView2().setGenFuri(MyApp.controller.isRubyGenerate());

                getTextView2().setImageShowType(MyApp.controller.getEpubImageShow());
                getTextView2().setAutoCropType(MyApp.controller.getAutoCropType());
                getTextView2().setEpubImageSize(MyApp.controller.getEpubImageSize());
                getTextView2().setEpubImagePageCut(MyApp.controller.isEpubImageCutOn());
                getTextView2().setStretch(MyApp.controller.isViewStretch());
                getTextView2().setEpubFontStyle(MyApp.controller.isEpubFontStyleOn());
                getTextView2().setEpubFontColor(MyApp.controller.isEpubFontColorOn());
                getTextView2().setEpubTextAlign(MyApp.controller.isEpubTextAlign());

                getTextView2().setTTS_TextColor(MyApp.controller.getTtsTextColor());

                getTextView2().setAutoScrollType(MyApp.controller.getAutoScrollType());
                getTextView2().setAutoScrollTime(MyApp.controller.getAutoScrollTime());

                getTextView2().setBackImageAlpha(MyApp.controller.getBackImageAlpha().getValue());

                BackgroundLayout backImageType2 = MyApp.controller.getBackImageMode();
                getTextView2().setBackImageMode(backImageType2);

                getTextView2().setBackImageBW(MyApp.controller.isImageBackBw());

                getTextView2().setBackImageRes(MyApp.controller.getBackImageRes());
                getTextView2().setBackImageFile(MyApp.controller.getBackImagePath());

                // applyAll and applyColors have their own try, so a failure there still lets the
                // state be saved and the layout refreshed.
                try {
                getTextView2().applyAll();
                applyColors();
                } catch (Exception e) {}

                // Saved after all the setters above, so the stored state reflects them.
                ViewerSettingsPanel2.saveStateTo(this, getSettingsListener());
                getTextView2().refreshLayout();
        } catch(Exception ex) {
        } finally {
            // Runs even when any step above throws, so the layout is always finished.
            getTextView2().finishLayout();
        }

    }
}
