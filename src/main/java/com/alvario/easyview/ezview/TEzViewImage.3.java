package com.alvario.easyview.ezview;

import app.viewer.option.ColorOption;
import app.viewer.option.PageDirection;
import app.viewer.option.ViewLayout;
import app.files.FileRecord;
import app.files.FileType;
import app.files.FileUtils;
import app.files.StorageEntry;
import app.image.BitmapConfigs;
import app.image.BitmapDecoder;
import app.image.BitmapUtils;
import app.image.Clock;
import app.image.DecodeTarget;
import app.image.MemoryCheck;
import app.doc.ReaderSession;
import doc.SelectionState;
import app.config.AppUtils;
import app.config.Axis;
import app.config.StorageHelper;
import app.reader.settings.MessageCode;
import app.reader.settings.PriorityLevel;
import app.viewer.FileBrowser;
import archive.ArchiveExtractor;
import download.ThreadUtil;
import loader.GlideLoader;
import loader.GlideSettings;
import t0.p_2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.RequestBuilder;
import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

public class TEzViewImage extends BaseEzView {
    private final int fingerLimit;
    public String currentPath;
    private Timer autoScrollTimer;
    public String leftPath;
    public String rightPath;
    private float savedZoom;
    private PointF savedFocusPoint;
    private boolean hasSavedFocus;
    private Bitmap pageBitmap;
    private boolean smoothZoom;
    private boolean doublePage;
    private float prevZoom;
    private final List loadQueue;

    public static class FileData {
        public Axis mode = Axis.NONE;
        private String text = "";
        public int flags = 0;
        public PointF anchor;
        public float scale = 1.0F;

        /**
         * Null or empty text counts as no file.
         */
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

        public void setMode(Axis mode) {
            this.mode = mode;
        }

        /**
         * Setting text always resets mode to NONE, so any other mode has to be set after the text.
         */
        public void setText(String text) {
            this.text = text;
            setMode(Axis.NONE);
        }

        static String pathOf(FileData data) {
            return data.text;
        }
    }

    static class PendingRequest {
        boolean consumed;

        FileData state;
    }

    /**
     * 還原儲存的縮放比與位置.
     */
    private void restoreZoom() {
        float zoom = getCurrentZoom();
        // Saved zoom and focus are used only when hasSavedFocus is set and a point exists;
        // otherwise the current zoom is kept and the view aligns to x 1 for right-to-left, x 0
        // otherwise, with y 0 in both.
        if (hasSavedFocus && savedFocusPoint != null) {
            // 還原儲存的縮放比與位置.
            ivh_zoomTo(savedZoom, savedFocusPoint.x, savedFocusPoint.y);
        } else {
            // 以目前縮放比, 依閱讀方向對齊.
            if (getOption().direction == PageDirection.RIGHT_LEFT) {
                ivh_zoomTo(zoom, 1, 0);
            } else {
                ivh_zoomTo(zoom, 0, 0);
            }
        }
    }

    /**
     * 轉存單一檔案, 可選擇加入zip.
     *
     * @param pdf 檔案結構.
     * @param zip zip壓縮.
     * @param book 檔案路徑.
     * @param pdf_password 檔案密碼.
     */
    private void convertPair(ReaderSession pdf, boolean zip, String book, String pdf_password) {
        boolean bShowed = false;
        // 儲存當前節點.
        SelectionState curNode = pdf.getCurrentNode();
        BitmapConfigs.defaultQuality();
        try {
            // 正在轉檔...
            sendMessage(MessageCode.WM_MSG_PROGRESS_DELAY_NOW);

            String _path;
            if (zip) {
                // 開啟zip.
                _path = buildZipPath(book, pdf_password, false);
                FileUtils.deleteFile(getContext(), _path);
                if (ArchiveExtractor.openZipFile(_path, false) == false) {
                    sendMessage(MessageCode.WM_MSG_CONVERT_ERROR);
                    return;
                }
            }

            String path;

            // Without zip the file from makeThumbnail is the result and is kept.
            path = makeThumbnail(pdf, book, pdf_password);
            if (path.isEmpty()) {
                sendMessage(MessageCode.WM_MSG_CONVERT_ERROR);
                return;
            }

            if (zip) {
                // 加入zip.
                if (!ArchiveExtractor.addToZipFile(path)) {
                    FileUtils.deleteFile(getContext(), path);
                    sendMessage(MessageCode.WM_MSG_CONVERT_ERROR);
                    return;
                }
                // 刪除快取檔案.
                FileUtils.deleteFile(getContext(), path);
            }

            // bShowed marks that the close message is already queued, so finally only sends it
            // after an error or early return.
            bShowed = true;
            sendMessageDelayed(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE, 0);
            sendMessageDelayed(MessageCode.WM_MSG_CONVERT_OK, 0);
        } catch (Exception e) {
            sendMessage(MessageCode.WM_MSG_CONVERT_ERROR);
        } finally {
            // 還原當前節點到原本的位置.
            if (curNode != null)
                pdf.setRootNodeGroup(curNode);
            if (bShowed == false) {
                sendMessageDelayed(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE, 0);
            }
        }
    }

    /**
     * 逐頁轉存檔案, 可選擇加入zip.
     *
     * @param pdf 檔案結構.
     * @param b2x2 使用超高轉檔品質.
     * @param b2x4 轉檔時壓縮.
     * @param pdf_path 檔案路徑
     * @param pdf_password 檔案密碼.
     * @param nPageFrom 起始頁.
     * @param nPageTo 結束頁 (不含).
     */
    private void convertPages(ReaderSession pdf, boolean b2x2, boolean b2x4, String pdf_path, String pdf_password,
                              int nPageFrom, int nPageTo) {
        // 儲存當前節點.
        SelectionState curNode = pdf.getCurrentNode();
        Clock quality_level = BitmapConfigs.defaultQuality();
        boolean bShowed = false;
        try {
            String path;

            // b2x2 forces ULTRA; otherwise AUTO becomes MID and anything above MID is lowered to
            // MID. A default of AUTO gives MID without b2x2 and ULTRA with it.
            if (b2x2) quality_level = Clock.ULTRA;
            if (quality_level == Clock.AUTO) quality_level = Clock.MID;
            // 未要求超高品質時, 最高為中等品質.
            if (b2x2 == false) {
                if (quality_level.index() > Clock.MID.index())
                    quality_level = Clock.MID;
            }

            // 正在轉檔...
            sendMessage(MessageCode.WM_MSG_PROGRESS_DELAY_NOW);
            String _path;
            if (b2x4) {
                // 開啟zip.
                _path = buildZipPath(pdf_path, pdf_password, true);
                FileUtils.deleteFile(getContext(), _path);
                if (ArchiveExtractor.openZipFile(_path, false) == false) {
                    sendMessage(MessageCode.WM_MSG_CONVERT_ERROR);
                    return;
                }
            }

            // pageOfZip counts converted pages from 1 and is shown over nPageTo in the progress
            // text.
            for (int i = nPageFrom, pageOfZip = 0; i < nPageTo; i++) {

                final int currentPage = ++pageOfZip;
                path = prepareCachedPage(pdf, pdf_path, pdf_password, i, quality_level);
                // The first failing page stops the whole run; finally still restores the node and
                // closes the progress.
                if (path.isEmpty()) {
                    sendMessage(MessageCode.WM_MSG_CONVERT_ERROR);
                    return;
                }

                if (b2x4) {
                    // 加入zip.
                    if (ArchiveExtractor.addToZipFile(path) == false) {
                        // The cache file is removed whether or not it was added; without zip it is
                        // kept as the output.
                        FileUtils.deleteFile(getContext(), path);
                        sendMessage(MessageCode.WM_MSG_CONVERT_ERROR);
                        return;
                    }
                    // 刪除快取檔案.
                    FileUtils.deleteFile(getContext(), path);
                }

                MyApp.option.progressMessage = String.format(Locale.getDefault(), "%s (%d/%d)",
                        AppUtils.getStringRes(getContext(), R.string.dialog_message_converting), currentPage, nPageTo);
                sendMessage(MessageCode.WM_MSG_PROGRESS_SHOW);
            }

            // bShowed marks that the close message is already queued, so finally only sends it
            // after an error or early return.
            bShowed = true;
            sendMessageDelayed(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE, 0);
            sendMessageDelayed(MessageCode.WM_MSG_CONVERT_OK, 0);
        } catch (Exception e) {
            sendMessage(MessageCode.WM_MSG_CONVERT_ERROR);
        } finally {
            // 還原當前節點到原本的位置.
            if (curNode != null)
                pdf.setRootNodeGroup(curNode);
            if (bShowed == false) {
                sendMessageDelayed(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE, 0);
            }
        }
    }

    /**
     * Name plus two ints that showSpread uses as width and height; blank pages use 1x1.
     */
    private static class FileRange {
        public int count = 0;
        public final String name;
        public int offsetX = 0;
        public int offsetY = 0;

        public FileRange(String fileName) {
            name = fileName;
        }

        public FileRange(String fileName, int x, int y) {
            this(fileName);
            setOffset(x, y);
        }

        public void setOffset(int x, int y) {
            offsetX = x;
            offsetY = y;
        }
    }

    /**
     * Both pending values take autoScrollTime; with reset false pendingArg is set back to 0.
     */
    private void resetAutoPlay(boolean reset) {
        pendingArg = autoScrollTime;
        pendingCommand = autoScrollTime;
        if (reset == false) {
            pendingArg = 0;
        }

        /*
         * 更新上次執行動作時間.
         */
        if (isAutoPlayOn()) {
            // The timestamp is pushed one interval ahead: an autoScrollTime of 3000 puts it 3000
            // ms past now.
            touchStamp = System.currentTimeMillis() + pendingCommand;
        }
    }

    /**
     * 取消計時器.
     */
    private void cancelTimer2() {
        // Can be called repeatedly: the field is nulled after cancel and exceptions are ignored.
        try {
            if (autoScrollTimer != null)
                autoScrollTimer.cancel();
            autoScrollTimer = null;
        } catch (Exception e) {
        }
    }

    /**
     * 設定要開啟的檔案.
     *
     * @param index - the page.
     */
    private void openFileAt(int index, boolean first) {
        // Returns without opening when listing fails or the current file is unchanged; exceptions
        // are swallowed.
        try {
            // 送出開啟檔案需要的紀錄.
            if (FileBrowser.getProgressDialog().listEntriesWithFallback(getContext(), index, first) == false) {
                // 找不到檔案.
                return;
            }

            FileRecord fileData = FileBrowser.getProgressDialog().getCurrentFile(getContext());
            if (fileData != null && fileData.isUnchanged() == false) {
                fileData.setMinPage(index);
                setFileName(fileData.toString());
                // Both calls get the same path and page with -1 as third argument; which one runs
                // depends on ThreadUtil.checkMainThread(false).
                if (!ThreadUtil.checkMainThread(false)) {
                    openFileInternal(fileData.toString(), index, -1);
                } else {
                    openPath(fileData.toString(), index, -1);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 顯示前後頁面 (_showPage).
     *
     * @param next 向前或向後.
     * @return {@code true} 已經嘗試開啟, false 未開啟.
     */
    private boolean showPage(FileData file, boolean next) {
        boolean blank_page = false;

        // While pdfThreadOpen is set, the request goes to loadFile before any size or text check.
        if (pdfThreadOpen) {
            return loadFile(file);
        }

        // 尚未初始化.
        if (viewMaxWidth == 0 || viewMaxHeight == 0)
            return false;

        // Going backward always ends the double-page state; going forward while it is set returns
        // false.
        if (next == false) {
            doublePage = false;
        }

        if (file == null || file.hasText() == false)
            return false;
        if (doublePage && next)
            return false;

        try {
            openAttempts = 0;
            redrawDrawable();

            if (next == false) {
                doublePage = false;
            }

            // This marker is the path showSpread gives to a missing page.
            blank_page = file.getText().equals("_$#_blank_#$_");

            String fileName = StorageHelper.resolvePath(getContext(), file.getText());
            if (isEpubWithImages())
                fileName = getSafeImagePath(next ? getPage() + 1 : getPage());

            List imageTrans = new ArrayList();

            Point imageSize = BitmapUtils.getImageSize(getContext(), fileName);
            boolean fitToWidth = isFitToWidth();
            // Cropping is only considered for archive entries shown fit-to-width; this value goes
            // to buildViewOps and is recomputed right after.
            boolean crop = !FileType.isArchive(fileName) ? false : fitToWidth;

            // 建立影像轉換清單.
            boolean rotate = buildViewOps(imageTrans, next, imageSize, crop);

            // 僅在非空白頁, 符合寬度且為壓縮檔時保留.
            if (blank_page || !isFitToWidth() || !FileType.isArchive(fileName)) {
                rotate = false;
                crop = false;
            } else {
                // In that case crop takes the value buildViewOps returned.
                crop = rotate;
            }

            // GIF never crops and WebP never rotates, whatever buildViewOps returned.
            if (AppUtils.hasExtension(fileName, ".gif")) {
                crop = false;
            }

            if (AppUtils.hasExtension(fileName, ".webp")) {
                rotate = false;
            }

            // doublePage is set from rotate here; a missing file clears only rotate, while a
            // failed memory check clears both.
            doublePage = rotate;
            if (rotate) {
                StorageEntry fi = new StorageEntry(getContext(), fileName);
                if (fi.exists() == false) rotate = false;

                if (smoothZoom) smoothZoom = false;

                if (rotate) getOption().splitMode = ViewLayout.NONE;
            }

            if (rotate && !MemoryCheck.fitsInMemory(getRootActivity(), fileName)) {
                doublePage = false;
                rotate = false;
            }

            L0.f_2 thumbnailRequest = GlideLoader.defaultThumb(rotate || crop);

            // 套用影像轉換.
            if (!imageTrans.isEmpty()) {
                thumbnailRequest = (L0.f_2) thumbnailRequest.j0(new u0.g_2(imageTrans));
            }
            if (crop && !imageTrans.isEmpty()) {
                thumbnailRequest = (L0.f_2) thumbnailRequest.U(t0.m_2.class, new p_2(new u0.g_2(imageTrans)));
            }

            // Without crop or rotate there are three routes: the blank marker draws a 20x20 fill,
            // files that need no decoder load directly, and the rest are decoded later on the
            // display buffer's queue.
            if (crop == false && rotate == false) {
                if (blank_page) {
                    leftPath = "";
                    rightPath = "";

                    final int IMG_SIZE = 20;
                    final Bitmap bitmap = Bitmap.createBitmap(IMG_SIZE, IMG_SIZE, BitmapConfigs.defaultConfig());
                    final Canvas canvas = new Canvas(bitmap);
                    // The fill is white only for the WHITE background option and black for every
                    // other value.
                    final int colorBg = MyApp.option.getBackgroundColor() == ColorOption.WHITE ? Color.WHITE : Color.BLACK;
                    canvas.drawColor(colorBg);
                    applyLoadedBitmap(bitmap, DecodeTarget.NONE, next);
                } else {
                    if (!FileType.needsDecoder(fileName, true)) {
                        loadBitmapToView(thumbnailRequest, fileName, null, next);
                    } else {
                        // Progress is shown before the posted decode; decodeAndShow closes it.
                        sendMessage(MessageCode.WM_MSG_PROGRESS_DELAY);
                        final L0.f_2 __glide_request = thumbnailRequest;
                        final String __glide_text = fileName;
                        getDisplayBuffer(next).post(() -> decodeAndShow(__glide_text, __glide_request, next));
                    }
                }
            } else {
                final String glide_path = fileName;
                ((RequestBuilder) GlideLoader.load(getRootActivity(), fileName, R.drawable.bg_empty_novel)
                        .j(R.drawable.bg_imgnotfound))
                        .b(thumbnailRequest)
                        .A0(new L0.e_2() {
                            @Override
                            public boolean a(w0.q_2 e, Object model, M0.h_2 target, boolean isFirstResource) {
                                resetImageView(TEzViewImage.this);
                                return true;
                            }

                            @Override
                            public boolean b(Object resource, Object model, M0.h_2 target, u0.a_2 dataSource, boolean isFirstResource) {
                                return handleReady((Drawable) resource, model, target, dataSource, isFirstResource);
                            }

                            public boolean handleReady(Drawable resource, Object model, M0.h_2 target, u0.a_2 dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .v0(new M0.c_2() {
                            @Override
                            public void c(Object resource, N0.b_2 transition) {
                                showDrawable((Drawable) resource, transition);
                            }

                            @Override
                            public void g(Drawable placeholder) {
                                // do nothing.
                            }

                            @Override
                            public void d(Drawable errorDrawable) {
                                super.d(errorDrawable);

                                // On error both paths are cleared so no page is recorded as shown.
                                leftPath = "";
                                rightPath = "";
                                try {
                                    if (MyApp.option.useLoadingProgress())
                                        sendMessage(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
                                } catch (Exception ex) {
                                }
                                resetImageView(TEzViewImage.this);
                            }

                            public void showDrawable(Drawable drawable, N0.b_2 transition) {
                                try {
                                    if (MyApp.option.useLoadingProgress())
                                        sendMessage(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
                                } catch (Exception ex) {
                                }
                                try {
                                    // A crop or rotate load shows a single file, so only leftPath
                                    // is set.
                                    leftPath = glide_path;
                                    rightPath = "";
                                    onImageLoaded(drawable, GlideSettings.defaultSettings(), next);
                                } catch (Exception ex) {
                                }
                            }
                        });
            }
        } catch (Exception e) {
            // false means no load was started; true only means a load was started, not that it
            // finished.
            return false;
        }

        return true;
    }

    private void decodeAndShow(String fileName, L0.f_2 glide, boolean gotoNext) {
        Bitmap bitmap = null;

        try {
            bitmap = BitmapDecoder.decode(getContext(), fileName, false, 0);
        } catch (Exception e) {
        } finally {
            // Progress is closed whether or not decoding succeeded.
            sendMessage(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
        }

        // Called even when decoding failed, with a null bitmap.
        loadBitmapToView(glide, fileName, bitmap, gotoNext);
    }

    /**
     * 顯示單頁或雙頁圖片.
     *
     * @param nextAction 向前或向後.
     * @return {@code true} 已經嘗試開啟, false 未開啟.
     */
    private boolean showSpread(FileData file, boolean nextAction) {
        // Unlike showPage, an open PDF thread makes this return false without loading anything.
        if (pdfThreadOpen)
            return false;

        openAttempts = 0;

        // 尚未初始化.
        if (viewMaxWidth == 0 || viewMaxHeight == 0)
            return false;

        if (nextAction == false) {
            doublePage = false;
        }

        // no files...
        if (file == null || file.hasText() == false)
            return false;
        // 已經是雙頁了.
        if (doublePage && nextAction)
            return false;

        try {
            // Both work buffers, the load queue and the auto-scroll timer are reset before a new
            // spread is laid out.
            getWorkBuffer(false).reset();
            getWorkBuffer(true).reset();
            loadQueue.clear();
            cancelTimer2();

            boolean hasFront = isLastPageOdd();

            // 雙頁時左頁從偶數頁開始.
            int leftIndex = ((getPage() / 2) * 2);
            int rightIndex;

            int pageCount = getPageMax();
            if (pageCount < 1) pageCount = 1;
            if (hasFront)
                leftIndex++;
            rightIndex = leftIndex + 1;

            // 以目前頁面為左頁.
            if (MyApp.option.isSmartSpread()) {
                // Smart spread drops the even pairing: page 5 gives left 5 and right 6.
                leftIndex = getPage();
                pageCount = getPageMax();
                if (pageCount < 1) pageCount = 1;
                rightIndex = leftIndex + 1;
            }

            // 最後一頁.
            if (rightIndex < 0 || rightIndex >= pageCount) rightIndex = -1;
            // Without smart spread leftIndex is at least 1 here, so this only applies in smart
            // spread on page 0, which is then shown alone.
            if (hasFront) {
                if (leftIndex == 0) rightIndex = -1;
            }

            // An index of -1 gives an empty path, which becomes the blank marker below; with 7
            // pages and page 6, the right index 7 is out of range and that side is blank.
            String pathOfLeft = (leftIndex >= 0) ? getPagePath(leftIndex) : "";
            String pathOfRight = (rightIndex >= 0) ? getPagePath(rightIndex) : "";

            boolean leftBlank = pathOfLeft.isEmpty();
            boolean rightBlank = pathOfRight.isEmpty();
            if (leftBlank) pathOfLeft = "_$#_blank_#$_";
            if (rightBlank) pathOfRight = "_$#_blank_#$_";

            // setText resets mode anyway, so only the text matters for these entries.
            FileData leftFile = new FileData();
            leftFile.setMode(Axis.NONE);
            leftFile.setText(pathOfLeft);
            FileData rightFile = new FileData();
            rightFile.setMode(Axis.NONE);
            rightFile.setText(pathOfRight);

            // For right-to-left reading the flag is inverted, which also swaps the flag each half
            // gets when loaded below.
            if (getViewDirect() == PageDirection.RIGHT_LEFT) {
                nextAction = !nextAction;
            }

            Point leftSize;
            Point rightSize;

            // Blank halves use a fixed 1x1 size and are never looked up or cached.
            FileRange leftEntry = leftBlank
                    ? new FileRange("_$#_blank_#$_", 1, 1)
                    : findFileEntry(FileData.pathOf(leftFile));
            FileRange rightEntry = rightBlank
                    ? new FileRange("_$#_blank_#$_", 1, 1)
                    : findFileEntry(FileData.pathOf(rightFile));

            // A cached entry's offsetX and offsetY hold the width and height given to putEntry. A
            // file that cannot be measured counts as 1x1 and that size is cached too, so it is not
            // measured again.
            if (leftEntry != null) {
                leftSize = new Point(leftEntry.offsetX, leftEntry.offsetY);
            } else {
                leftSize = BitmapUtils.getImageSize(getContext(), FileData.pathOf(leftFile));
                if (leftSize == null) leftSize = new Point(1, 1);
                putEntry(FileData.pathOf(leftFile), leftSize.x, leftSize.y);
            }
            if (rightEntry != null) {
                rightSize = new Point(rightEntry.offsetX, rightEntry.offsetY);
            } else {
                rightSize = BitmapUtils.getImageSize(getContext(), FileData.pathOf(rightFile));
                if (rightSize == null) rightSize = new Point(1, 1);
                putEntry(FileData.pathOf(rightFile), rightSize.x, rightSize.y);
            }

            // set page size.
            try {
                // If no new buffer is made, pageBitmap is cleared instead; any failure here is
                // ignored and loading goes on.
                Bitmap _bitmap = createBitmapBuffer(leftSize, rightSize);
                if (_bitmap == null) _bitmap = pageBitmap;

                final Canvas canvas = new Canvas(_bitmap);
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            } catch (Exception _ignored) {
            }

            if (MyApp.option.isSmartSpread()) {
                openAttempts = 0;
                if (nextAction) {
                    Point swap = leftSize;
                    leftSize = rightSize;
                    rightSize = swap;
                }

                final float RATIO_BALANCE;

                if (MyApp.option.getSpreadLevel() != PriorityLevel.NORMAL) {
                    RATIO_BALANCE = 0.85F;
                } else {
                    RATIO_BALANCE = 0.75F;
                }

                // 任一頁空白或比例不合時只顯示單頁.
                if ((leftBlank || rightBlank)
                        || BitmapUtils.isSuitableRatio(leftSize, RATIO_BALANCE)
                        || BitmapUtils.isSuitableRatio(rightSize, RATIO_BALANCE)
                        || rightIndex < 0) {
                    // openAttempts holds how many pages are being loaded: 1 here, 2 for a spread.
                    // When the left page is blank, the right page is loaded with the inverted flag
                    // instead.
                    openAttempts = 1;
                    if (!leftBlank) {
                        loadPageFromPath(pageBitmap, FileData.pathOf(leftFile), nextAction);
                    } else {
                        loadPageFromPath(pageBitmap, FileData.pathOf(rightFile), !nextAction);
                    }
                } else {
                    openAttempts = 2;
                    loadPageFromPath(pageBitmap, FileData.pathOf(leftFile), nextAction);
                    loadPageFromPath(pageBitmap, FileData.pathOf(rightFile), !nextAction);
                }
            } else {
                // Without smart spread both halves are always loaded, a missing page as the blank
                // marker.
                openAttempts = 2;

                loadPageFromPath(pageBitmap, FileData.pathOf(leftFile), nextAction);
                loadPageFromPath(pageBitmap, FileData.pathOf(rightFile), !nextAction);
            }

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    private void relayout(boolean restore, boolean skip) {
        tryShowPage(restore, skip);
    }
}
