package com.alvario.easyview.ezview;

import archive.ArchiveExtractor;
import app.viewer.FileBrowser;
import app.doc.ReaderSession;
import download.SerialTaskQueue;
import app.text2.TextDecoder;
import app.text2.TextEncoding;
import app.files.FileRecord;
import app.files.FileUtils;
import com.alvario.easyview.ezview.FingerCount;
import com.alvario.easyview.ezview.GestureListener;
import com.alvario.easyview.ezview.GestureResult;
import app.viewer.option.PageTurnMethod;
import app.viewer.option.TapZone;
import app.viewer.option.Visibility;
import app.html.CharUtil;
import app.html.HtmlParser;
import app.text.TextBuffer;
import textlayout.GalleryOpener;
import tts.text.HighlightType;
import tts.text.LineInfo;
import tts.text.TextSettings;
import tts.text.TextSplitMode;
import app.config.AppUtils;
import app.reader.settings.FileOpenMode;
import app.reader.settings.MessageCode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.alvario.easyview.MyApp;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

public class TEzViewText extends BaseEzView {

    public boolean isCursorVisible;

    private final List loadedMarks;

    public TextBuffer textBuffer;
    public String encodeName;
    private final TextSettings canvasState;

    public int cursorIndex2;

    private final Rect bitmapSrc;
    private final Rect clipRect;

    private final List lineList;


    public boolean directDraw;

    private boolean autoScrolling3;
    private int animationStep;
    private float baselinePx;
    private boolean autoScroll2;

    private Timer autoScrollTimer;
    private Timer flingTimer;
    private long animStartTime;
    private int currentPage;
    private String backColorHex;
    private int arrangeMode;
    private boolean autoSize;

    private final int paddingLeft;
    private final char[] charBuffer;
    private final DashPathEffect dashEffect;
    private SerialTaskQueue animator;


    /**
     * Writes the current text to i_new_path as UTF-8 lines, with blank lines reduced according to
     * the line-arrangement setting. Every path must put HtmlParser.convertTables and the text-link
     * and convert-tables settings back to their saved values, because they are shared state.
     */
    private void exportTextFile(String i_new_path, boolean ctt_archive, String new_cut, String aName) {
        MyApp.config.loadSettings();
        final Visibility old_speech = Visibility.SHOW;

        final boolean old_textlink = MyApp.config.isTextLink();
        final boolean old_convert_tables = MyApp.config.isConvertTables();

        boolean is_tags = isTagEnabled();

        boolean progress_closed = false;
        try {
            sendMessage(MessageCode.WM_MSG_PROGRESS_DELAY_NOW);
            final TextBuffer new_text;
            // With tags on, the file is opened again in export mode with text links on and table
            // conversion off. This is skipped when those two settings already hold, and the
            // on-screen buffer is used instead.
            if (is_tags && (!old_textlink || old_convert_tables)) {
                ReaderSession a_text = new ReaderSession();
                a_text.setExportMode(true);

                HtmlParser.convertTables = false;
                MyApp.config.setTextLink(true);
                MyApp.config.setConvertTables(false);

                // The settings are restored here as well as in finally, so later code never runs
                // with the temporary values.
                if (!a_text.open(getContext(), getFileName(), -1)) {
                    HtmlParser.convertTables = old_convert_tables;
                    MyApp.config.setTextLink(old_textlink);
                    MyApp.config.setConvertTables(old_convert_tables);
                    sendMessage(MessageCode.WM_MSG_CONVERT_ERROR);
                    return;
                }

                String text_file = a_text.getTextFilePath(getContext());

                HtmlParser.convertTables = old_convert_tables;
                MyApp.config.setTextLink(old_textlink);
                MyApp.config.setConvertTables(old_convert_tables);

                if (!FileUtils.isFileValid(getContext(), text_file, 0L)) {
                    sendMessage(MessageCode.WM_MSG_CONVERT_ERROR);
                    return;
                }

                // 128MB 제한
                if (!AppUtils.checkFileSize(getContext(), text_file, 134217728L)) {
                    FileBrowser.getInstance().setErrorCode(-6);
                    sendMessage(MessageCode.WM_MSG_CONVERT_ERROR);
                    return;
                }

                String charset = encodeName;

                TextBuffer e_text = new TextBuffer();
                // An empty encoding name falls back to UTF-8.
                if (charset.isEmpty()) charset = TextEncoding.getName(TextEncoding.ttUTF8);
                //텍스트 화면과 동일한 디코딩이어야 함.

                String decode_result = TextDecoder.decodeFile(getContext(), e_text, text_file, charset);
                // An empty decode result counts as a failure, and the buffer is released before
                // returning.
                if (decode_result.isEmpty()) {
                    e_text.release();
                    sendMessage(MessageCode.WM_MSG_CONVERT_ERROR);
                    return;
                }
                setTextData_Buffer(e_text);
                new_text = e_text;
            } else {
                FileBrowser.getViewInstance().prepareExport(getContext());
                new_text = this.textBuffer;
            }

            if (new_text == null) {
                sendMessage(MessageCode.WM_MSG_CONVERT_ERROR);
                return;
            }
            final TextBuffer split_text = new TextBuffer();
            if (is_tags) {
                int index = 0;
                while (index < new_text.length()) {
                    // Each tag marker takes 40 chars and is dropped as a block; all other chars
                    // are copied one at a time.
                    if (is_tags && isCharMarked(new_text, index, is_tags)) {
                        // 태그 표식 건너뜀
                        index += 40;
                        continue;
                    }
                    split_text.append(new_text.chars[index]);
                    index += 1;
                }
            } else{
                split_text.appendBuffer(new_text);
            }

            final List li = AppUtils.splitCharBuffer(split_text, '\n');
            // The split lines are separate strings, so the joined buffer can be released here.
            split_text.release();

            final int min_new_line = getTextArrange_LineCount();

            boolean create_ok = false;

            try (OutputStream os = FileUtils.openOutputStream(getContext(), i_new_path); final BufferedOutputStream os2 = new BufferedOutputStream(os)) {
                // The UTF-8 BOM is written only when there is at least one line, so an empty
                // result stays a zero-byte file.
                if (!li.isEmpty()) {
                    os2.write(TextDecoder.utf8Bom);
                }

                int new_line = 0;
                for (Iterator iterator = li.iterator(); iterator.hasNext(); ) {
                    String s = (String) iterator.next();
                    // Lines are trimmed, so a line of only spaces counts as blank. getBytes() uses
                    // the platform default, which is UTF-8 on Android and matches the BOM.
                    String line_text = s.trim();
                    boolean is_empty = line_text.isEmpty();

                    // A setting of 0 keeps every line, blank ones included, one per output line.
                    if (min_new_line == 0) {
                        //줄이기 작게   줄있는거 그대로...
                        os2.write(line_text.getBytes());
                        os2.write('\n');
                        new_line = 0;
                        continue;
                    }
                    // Blank lines are only counted here. Trailing blank lines at the end of the
                    // file are never written.
                    if (is_empty) {
                        new_line++;
                        continue;
                    }
                    // A setting of 1 drops all blank lines and ends each text line with a single
                    // newline.
                    if (min_new_line <= 1) {
                        os2.write(line_text.getBytes());
                        os2.write('\n');
                        continue;
                    }
                    // 빈 줄 수에 따라 추가할 줄바꿈 수
                    int line_count = new_line + 1;
                    int add_count = 2;
                    if (line_count < 2) line_count = 1;
                    if (line_count > 3) line_count = 3;
                    if (min_new_line <= 1) line_count = 1;
                    if (min_new_line == 2) {
                        if (line_count > 3) add_count = 3;
                    } else {
                        add_count = line_count;
                    }
                    os2.write(line_text.getBytes());
                    os2.write('\n');
                    for (int i = 1; i < add_count; i++) {
                        os2.write('\n');
                    }
                    new_line = 0;
                }

                os2.flush();
                // The close message is sent here, so finally must not send it again.
                progress_closed = true;
                sendMessageDelayed(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE, 0);
                sendMessageDelayed(MessageCode.WM_MSG_CONVERT_OK, 0);
                create_ok = true;

            } catch (Exception e) {
                // The return still runs finally, which restores the settings and closes the
                // progress display.
                sendMessage(MessageCode.WM_MSG_CONVERT_ERROR);
                return;
            }

            if (create_ok) {
                FileBrowser.getInstance().setErrorCode(0);
                // For archive output, the media refresh targets the extracted file if it exists,
                // otherwise the zip.
                if (ctt_archive) {
                    try {
                        String zip_file = AppUtils.joinPath(new_cut, aName + ".zip");
                        if (ArchiveExtractor.checkArchive(zip_file, false)) {
                            if (ArchiveExtractor.isExtracted(i_new_path)) {
                                FileUtils.refreshFile(getContext(), i_new_path);
                            } else {
                                FileUtils.refreshFile(getContext(), zip_file);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e2) {
            sendMessage(MessageCode.WM_MSG_CONVERT_ERROR);
        } finally {
            // This covers exceptions thrown between changing and restoring the settings.
            HtmlParser.convertTables = old_convert_tables;
            MyApp.config.setTextLink(old_textlink);
            MyApp.config.setConvertTables(old_convert_tables);
            if (!progress_closed) {
                sendMessageDelayed(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE, 0);
            }
            // The archive cache is cleared on every exit, success or failure.
            ArchiveExtractor.clearCache();
        }

    }


    static boolean startAutoScrollOf(TEzViewText text) {
        return text.tryStartAutoScroll();
    }

    private void clearPendingRunnables() {
        try {
            loadedMarks.clear();
        } catch (Exception e) {
        }
    }

    private Bitmap identityBitmap(Bitmap e) {
        return e;
    }

    /**
     * Returns early only when no reopen is needed, new_open is false and the duplicate-open mode
     * is NONE. An adjacent file record takes priority over reopening the current file.
     */
    private void refreshTextIfNeeded(boolean reset_cursor, boolean new_open) {
        try {
            boolean is_open = false;
            FileOpenMode dup_open = MyApp.config.getDupOpenMode();
            if (isReopenNeeded(reset_cursor)) is_open = true;
            if (!is_open) is_open = new_open;
            if (!is_open && dup_open == FileOpenMode.NONE) return;

            getFileName();
            FileRecord a_record = resolveAdjacentFile(reset_cursor, false);

            if (a_record != null) {
                openFileOrRequest(false, a_record.toString(), a_record.getMinPage());
            } else {
                openFile(reset_cursor, is_open, true);
            }
        } catch (Exception e) {
            return;
        }
    }

    private void openTextPage(String new_path, int a_idx, String aTitle, String aTag, TextSplitMode line_s) {
        addPageEntry(new_path, a_idx, null, aTitle, aTag, line_s.styleFlag);
        loadPageImage(new_path, a_idx);
    }


    private void applyFontScale() {
        try {
            // The scale grows with the margin size, for example a size of 10 gives (10 + 10) * 0.6
            // = 12.0.
            float new_scale = (getOption().margins.size + 10.0f) * 0.60f;
            setScaleChanged(1, new_scale);
        } catch (Exception e) {
        }
    }

    /**
     * Returns -1 when a_index is negative or is the last char. Only the first char that is not a
     * tag marker decides the result: a newline yields the index after it, otherwise the word-break
     * result is used.
     */
    private int findNextLineStart(TextBuffer e_, int a_index, int end_index, boolean sans_image) {

        if (a_index < 0 || (a_index + 1) >= e_.length()) return -1;

        CharUtil render_type = CharUtil.NONE;
        int index = a_index;

        while (index < e_.length()) {

            if (sans_image) {
                render_type = CharUtil.detect(e_.chars, index, e_.length());

                if (render_type != CharUtil.NONE) {
                    // An image marker ends the search with -1 rather than being skipped.
                    if (render_type == CharUtil.IMG)
                        return -1;    //이미지는 라인처리용이 아님
                    // 태그 표식 건너뜀
                    index += 40;
                    continue;
                }
            }

            if (e_.chars[index] == '\n') {
                index++;
                return index;
            }

            int point = findWordBreak(e_, index);
            if (point >= 0) return point;

            return -1;
        }

        return -1;
    }

    private void openTextPageNoLayout(String new_path, int a_idx, String aTitle, String aTag, TextSplitMode line_s) {
        addPageEntry(new_path, a_idx, null, aTitle, aTag, line_s.styleFlag);
        loadPageImage(new_path, a_idx);
    }


    /**
     * Returns false while loading so the event is not consumed. Gesture actions take priority over
     * tap zones, and tap zones over edge page turns.
     */
    private boolean handleTouchEvent(MotionEvent event) {
        if (isLoading()) {
            return false;
        }

        GestureResult add_result = motionToAction(event);
        if (add_result != GestureResult.NONE) {
            GestureResult new_pos = add_result;
            if (new_pos == GestureResult.PAGE_PREV) {
                navigateFile(false);
            } else if (new_pos == GestureResult.PAGE_NEXT) {
                navigateFile(true);
            } else if (new_pos == GestureResult.TTS_PLAY_PAUSE) {
                sendMessage(MessageCode.WM_TOUCH_TTS_PLAY_PAUSE);
            } else if (new_pos == GestureResult.TTS_PLAY_STOP) {
                sendMessage(MessageCode.WM_TOUCH_TTS_PLAY_STOP);
            } else if (new_pos == GestureResult.VIEW_OPTION) {
                sendMessage(MessageCode.WM_TOUCH_VIEW_OPTION_AUTO);
            } else if (new_pos == GestureResult.AUTO_SCROLL) {
                sendMessage(MessageCode.WM_TOUCH_AUTO_SCROLL);
            } else if (new_pos == GestureResult.VIEW_CLOSE) {
                sendMessage(MessageCode.WM_VIEW_CLOSE);
            }
            return true;
        }

        TapZone changed = getTouchZone(event);
        if (changed != TapZone.NONE) {
            GestureListener handler = onListener;
            return handler != null && handler.onZoneTouch(event, changed);
        }

        PageTurnMethod change_options = MyApp.config.getPageTurnMethod();

        // 방향이 뒤집힌 경우 넘김 방향을 반대로
        boolean new_rotate_state = isVerticalRtl();
        if (new_rotate_state) {
            if (change_options == PageTurnMethod.TOP_BOTTOM) {
                change_options = PageTurnMethod.TOP_BOTTOM_REVERSE;
            } else if (change_options == PageTurnMethod.TOP_BOTTOM_REVERSE) {
                change_options = PageTurnMethod.TOP_BOTTOM;
            } else if (change_options == PageTurnMethod.LEFT_RIGHT) {
                change_options = PageTurnMethod.LEFT_RIGHT_REVERSE;
            } else if (change_options == PageTurnMethod.LEFT_RIGHT_REVERSE) {
                change_options = PageTurnMethod.LEFT_RIGHT;
            }
        }

        if (change_options == PageTurnMethod.TOP_BOTTOM) {
            if (isTopEdge(event)) {
                navigatePage(false, false);
            } else if (isBottomEdge(event)) {
                navigatePage(true, false);
            } else {
                return false;
            }
        }
        //아래에서 위로
        else if (change_options == PageTurnMethod.TOP_BOTTOM_REVERSE) {
            if (isTopEdge(event)) {
                navigatePage(true, false);
            } else if (isBottomEdge(event)) {
                navigatePage(false, false);
            } else {
                return false;
            }
        }
        //좌에서 우로
        else if (change_options == PageTurnMethod.LEFT_RIGHT) {
            // In LEFT_RIGHT mode the right edge goes back a page and the left edge goes forward.
            if (isRightEdge(event)) {
                navigatePage(false, false);
            } else if (isLeftEdge(event)) {
                navigatePage(true, false);
            } else {
                return false;
            }
        }
        //우에서 좌
        else if (change_options == PageTurnMethod.LEFT_RIGHT_REVERSE) {
            if (isRightEdge(event)) {
                navigatePage(true, false);
            } else if (isLeftEdge(event)) {
                navigatePage(false, false);
            } else {
                return false;
            }
        } else if (change_options == PageTurnMethod.NEXT_PAGE) {
            navigateFile(true);
        }
        else if (change_options == PageTurnMethod.USER_TOUCH) {
            GestureResult new_pos = resolveTouch(FingerCount.SINGLE_TAP, event);

            boolean new_rotate = isVerticalRtl();
            // Custom touch results get the same previous/next swap in vertical right-to-left
            // layout.
            if (new_rotate) {
                if (new_pos == GestureResult.PAGE_PREV) {
                    new_pos = GestureResult.PAGE_NEXT;
                } else if (new_pos == GestureResult.PAGE_NEXT) {
                    new_pos = GestureResult.PAGE_PREV;
                }
            }

            GestureListener handler = onListener;
            if (handler != null) {
                return handler.onTouchAction(event, new_pos);
            }
            return false;
        } else {
            // An unrecognised turn method still consumes the event.
            return true;
        }

        return true;
    }


    private void postRunnableDefault(Runnable r) {
        postRunnable(r, true);
    }

    private void stopPageTimer() {
        // The field is cleared before cancel, so a cancel that throws still leaves no timer
        // behind. Pending marks are cleared even when there is no timer.
        Timer t = flingTimer;
        flingTimer = null;
        clearPendingRunnables();
        if (t == null) return;
        try {
            t.cancel();
        } catch (Exception e) {
        }
    }

    private LineInfo getPageAt(int a_pos) {
        try {
            if (lineList == null) return null;
            // An out-of-range position yields null instead of throwing.
            if (a_pos < 0 || a_pos > lineList.size() - 1) return null;
            return (LineInfo) lineList.get(a_pos);
        } catch (Exception e) {
        }
        return null;
    }

    private void resetTextView() {

        this.pageAnimator = null;
        this.directDraw = false;
        isCompact();
        onAutoScrollStart();
        sendMessageDelayed(MessageCode.WM_VIEW_CHANGE, 0);
    }


    /**
     * Returns false for null or empty text, when the gallery arrangement is off, or on any
     * exception.
     */
    private boolean tryOpenInGallery(TextBuffer o_text) {

        if (o_text == null || o_text.isEmpty()) {
            return false;
        }
        if (!getTextArrange_Gal_Use()) return false;
        try {
            GalleryOpener a_open = new GalleryOpener(MyApp.config.getGalleryOption(), isTagEnabled());
            return a_open.open(getContext(), o_text);
        } catch (Exception e) {
        }

        return false;
    }


    private void openFileInApp(FileRecord f) {
        try {
            // The cursor is hidden even when f is null.
            setCursorVisible(false);
            if (f != null) {
                MyApp.config.openViewer((Activity) getContext(), buildOpenRequest(f.toString(), MyApp.config.getViewType()));
            }
        } catch (Exception e) {
        }
    }


    private void drawChar(Canvas canvas, char ch, float f1, float f3, float f4, HighlightType a_, Paint paint, boolean draw_limit, TextSplitMode a_type) {
        // charBuffer is shared one-char storage that each call overwrites, so calls must not
        // overlap.
        charBuffer[0] = ch;
        drawCharRun(canvas, charBuffer, 0, 1, f1, f3, f4, a_, paint, draw_limit, a_type);
    }

    private void postRunnableDeferred(Runnable r) {
        postRunnable(r, false);
    }

    private int getPageOffset(int a_pos) {
        try {
            LineInfo page = getPageAt(a_pos);
            // A missing page gives 0, the same as a page that starts at offset 0.
            if (page == null) return 0;
            return page.start;
        } catch (Exception e) {
        }
        return 0;
    }


}
