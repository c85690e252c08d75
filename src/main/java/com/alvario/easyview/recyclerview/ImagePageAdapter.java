/*
 * Shows the pages of a reader as RecyclerView cells, loading each page's file from a local cache,
 * an archive or PDF book, or a download. A bind resolves the page's TaggedText to a local file,
 * then displayImage either loads it through Glide whole (optionally cut into two halves) or, for
 * tall images, decodes it in strips into the cell's extra image views. Remote files not yet cached
 * go into pendingFiles; loadScheduler runs downloadNext one entry at a time and CacheManager
 * reports back through a main-looper Handler, where handleMessage and then handleMessageRequest
 * restart the queue or refresh the matching row. The item list, the pending queue and the
 * remembered view sizes are shared by all cells, and Glide callbacks may arrive after a cell was
 * rebound, so most steps re-check the holder's adapter position.
 */
package com.alvario.easyview.recyclerview;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import app.cachesize.ThumbCache;
import app.config.AppUtils;
import app.config.StorageHelper;
import app.config.ToastHelper;
import app.viewer.FileBrowser;
import app.viewer.MessageDispatcher;
import app.doc.Book;
import app.doc.EpubLoader;
import download.SerialTaskQueue;
import download.ThreadUtil;
import app.files.FileRecord;
import app.files.FileType;
import app.files.FileUtils;
import app.files.StorageEntry;
import app.ftp.CacheManager;
import app.image.BitmapDecoder;
import app.image.BitmapUtils;
import app.image.BitmapUtils.TaggedText;
import app.image.Clock;
import app.image.ImageDecoder;
import app.image.PdfSupport;
import loader.GlideLoader;
import app.viewer.option.PageDirection;
import app.viewer.option.ReaderCallback;
import app.viewer.option.ViewLayout;
import app.reader.settings.ContentType;
import app.reader.settings.LogFilter;
import app.reader.settings.MessageCode;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.ezview.TEzViewImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ImagePageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * retryDownload bumps holder.retryCount and re-requests the download only while the count is
     * at most 3; bindPosition sets the count back to 0.
     */
    protected final int maxRetryCount = 3;
    /**
     * startDownload resets this queue and posts getLoadTask to it; downloadNext calls kick on it
     * at the start of each step.
     */
    protected final SerialTaskQueue loadScheduler = new SerialTaskQueue(true);
    /**
     * Supplies the host activity, the position mapping used by wrapPosition and the showMessage
     * sink used by cacheFile.
     */
    protected final WebtoonViewController.ViewerEventListener listener;
    /**
     * TaggedText items: text is the source path, extra the resolved local path once known, and
     * code the index assigned by setItems.
     */
    private final List pageItems = new ArrayList();
    /**
     * Local cache paths waiting to be downloaded, index 0 being the next; compound reads and moves
     * lock on the list itself.
     */
    private final List pendingFiles = Collections.synchronizedList(new ArrayList());
    public String currentPath;
    public int selectedIndex;
    /**
     * Read by getLayoutManager; while it is null, the visible-position getters return 0.
     */
    public RecyclerView recyclerView;
    public int pageMode;
    /**
     * Taken once from FileBrowser; starts downloads and supplies the last result and error code
     * read by the message handlers.
     */
    private final CacheManager fileManager;
    /**
     * The main image of the most recently bound cell; handleMessage clears its loading flag when
     * the progress closes.
     */
    private TEzViewImage currentImage;
    private Handler messageHandler;
    private Runnable loadTask;
    /**
     * The item layout onCreateViewHolder inflates; setViewMode switches it between the vertical
     * and horizontal layouts.
     */
    private int layoutResId;
    private final ImageView.ScaleType scaleType;
    /**
     * Chooses layoutVertical or layoutHorizontal in resizeImageView.
     */
    private WebtoonViewController.ScrollDirection viewMode;
    private boolean fitWidth;
    /**
     * The first measured width and height are kept here and then cap later measurements;
     * setViewSize can set them directly.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Set by startDownload, cleared by stopDownload and clearPending.
     */
    private boolean loading;

    public ImagePageAdapter(WebtoonViewController.ViewerEventListener listener) {
        this.selectedIndex = -1;
        this.pageMode = 0;
        this.recyclerView = null;
        this.currentImage = null;
        this.messageHandler = null;
        this.loadTask = null;
        this.currentPath = "";
        this.layoutResId = 2131493222;
        this.scaleType = ImageView.ScaleType.FIT_CENTER;
        this.viewMode = WebtoonViewController.ScrollDirection.VERT;
        this.fitWidth = false;
        this.viewWidth = 0;
        this.viewHeight = 0;
        this.loading = false;
        this.listener = listener;
        this.fileManager = FileBrowser.getCache();
        // The handler must exist before any download or list message is sent, so it is built here
        // rather than on first use.
        this.initHandler();
    }

    /**
     * Cache path for strip i of str; displayImage checks these names to decide whether every strip
     * of a page is already on disk.
     */
    private String splitFileName(Context context, String str, int i) {
        return ThumbCache.buildCachePath(context, ThumbCache.getThumbFilePath(context, str + ".split_" + i + "_ver241118.jpg"), true);
    }

    /**
     * Static accessor so GlideImageTarget and the anonymous target in handleBitmap can read the
     * private scale type.
     */
    static ImageView.ScaleType getScaleType(ImagePageAdapter adapter) {
        return adapter.scaleType;
    }

    private boolean isMainThread() {
        return ThreadUtil.isMainThread();
    }

    /**
     * One page cell: a container, a click target whose visibility marks loading, a main and a
     * split image, and an ordered list of image views where index i holds strip i; its own serial
     * queue runs the cell's background decoding.
     */
    public static class PageViewHolder extends RecyclerView.ViewHolder {
        private final ViewGroup container;
        private final View clickTarget;
        private final TEzViewImage mainImage;
        private final TEzViewImage splitImage;
        private final List imageViews = new ArrayList();
        private final SerialTaskQueue loader = new SerialTaskQueue(true);
        public String loadedPath = "";
        public int lastPosition = 0;
        public int retryCount = 0;

        public PageViewHolder(View view) {
            super(view);
            this.container = view.findViewById(2131297433);
            this.clickTarget = view.findViewById(2131296672);
            this.mainImage = view.findViewById(2131296266);
            this.splitImage = view.findViewById(2131296278);
            if (mainImage != null) {
                mainImage.pdfThreadOpen = true;
            }
            if (splitImage != null) {
                splitImage.pdfThreadOpen = true;
            }
            // Order matters: getImageAt(i) indexes this list, so the main image is strip 0 and the
            // split image strip 1, with thirteen views in all.
            imageViews.clear();
            imageViews.add(mainImage);
            imageViews.add(splitImage);
            imageViews.add(view.findViewById(2131296271));
            imageViews.add(view.findViewById(2131296272));
            imageViews.add(view.findViewById(2131296273));
            imageViews.add(view.findViewById(2131296274));
            imageViews.add(view.findViewById(2131296275));
            imageViews.add(view.findViewById(2131296276));
            imageViews.add(view.findViewById(2131296277));
            imageViews.add(view.findViewById(2131296267));
            imageViews.add(view.findViewById(2131296268));
            imageViews.add(view.findViewById(2131296269));
            imageViews.add(view.findViewById(2131296270));
            // The holder is not bound yet at construction, so this call mainly sets retryCount
            // back to 0.
            bindPosition();
        }

        public ViewGroup getContainer() {
            return this.container;
        }

        public List getImageViews() {
            return this.imageViews;
        }

        /**
         * The run start of the cell's queue, passed along the load chain as requestId or
         * queryTime.
         */
        public long getRequestId() {
            return this.loader.getRunStart();
        }

        public View getClickTarget() {
            return this.clickTarget;
        }

        public TEzViewImage getMainImage() {
            return this.mainImage;
        }

        /**
         * Any index outside the list falls back to the main image, so getImageAt(20) draws onto
         * strip 0's view.
         */
        public TEzViewImage getImageAt(int position) {
            if (position >= 0 && position < this.imageViews.size()) {
                return (TEzViewImage) this.imageViews.get(position);
            } else {
                return this.mainImage;
            }
        }

        public TEzViewImage getSplitImage() {
            return this.splitImage;
        }

        /**
         * With includeMain false the loop starts at index 1, leaving the main image's names and
         * bitmap alone; an exception on one view ends the loop for the rest.
         */
        public void resetImages(boolean includeMain) {
            try {
                for (int index = includeMain ? 0 : 1; index < this.imageViews.size(); index++) {
                    this.getImageAt(index).setFileName("");
                    this.getImageAt(index).setFileNameOld("");
                    AppUtils.hideView(this.getImageAt(index), false);
                    AppUtils.setImageRes(this.getImageAt(index), 2131231016);
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * Returns -1 without touching the main image when the adapter position is negative. Callers read -1 as "do
         * not load".
         */
        public int bindPosition() {
            this.retryCount = 0;
            if (getAdapterPosition() < 0) {
                return -1;
            } else {
                int position = getAdapterPosition();
                this.getMainImage().boundPosition = position;
                return position;
            }
        }

        public void hideLoading() {
            AppUtils.hideView(this.getClickTarget(), false);
        }

        public void showLoading() {
            AppUtils.showView(this.getClickTarget());
        }

        /**
         * A null task is ignored; tasks run one at a time on this cell's queue, so strip decoding
         * for one cell never overlaps.
         */
        public void postLoad(Runnable runnable) {
            if (runnable == null) {
                return;
            }
            try {
                this.loader.post(runnable);
            } catch (Exception ignored) {
            }
        }

        public void postLoadTask(Runnable task) {
            this.postLoad(task);
        }

        public void onRecycled() {
        }

        /**
         * Called at the start of every bind, so tasks queued for the page this cell showed before
         * are dropped before new work is posted.
         */
        public void cancelLoads() {
            try {
                this.loader.clearQueue();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Package-level bridges that let GlideImageTarget reach the adapter's private methods.
     */
    static void hideItemViewFor(ImagePageAdapter adapter, PageViewHolder holder) {
        adapter.hideItemView(holder);
    }

    static void retryItem(ImagePageAdapter adapter, PageViewHolder holder, int position) {
        adapter.retryDownload(holder, position);
    }

    /**
     * Forwards to markItemLoading, which calls AppUtils.hideView on the container with true.
     */
    static void showItemLoading(ImagePageAdapter adapter, PageViewHolder holder) {
        adapter.markItemLoading(holder);
    }

    /**
     * Static bridge used by the lambda in displayImage so the strip decoding runs on the holder's
     * queue.
     */
    public static void loadSplitPages(ImagePageAdapter adapter, Context context, String path, Point size, int count, PageViewHolder holder, int partHeight, int position, long requestId, RequestOptions request, boolean resetZoom) {
        adapter.decodeSplitParts(context, path, size, count, holder, partHeight, position, requestId, request, resetZoom);
    }

    /**
     * Last step for a page shown as one image: reports the file through cacheFile, drops out for
     * an unbound holder or null image, then loads the file with Glide and, in the callback, shows
     * it whole or as two halves. An exception before the request hides the image view.
     */
    private void handleBitmap(Context ctx, PageViewHolder holder, int position, long requestId, TEzViewImage image, RequestOptions request, String fullPath, Bitmap bitmap, boolean b) {
        String fileName = fullPath;
        try {
            this.cacheFile(ctx, fullPath);
            if (holder.getAdapterPosition() < 0) {
                this.hideItemView(holder);
                return;
            } else if (image == null) {
                return;
            } else {
                // Non-temporary files get their half names from the thumbnail cache path of their
                // file name; temporary files keep their own full path as the base.
                if (!ThumbCache.isTempFile(ctx, fullPath)) {
                    fileName = ThumbCache.getThumbFilePath(ctx, AppUtils.getFileName(fullPath));
                }

                String leftFile = fileName + "_webtoon_left_.jpg";
                String rightFile = fileName + "_webtoon_right_.jpg";
                String secondFile;
                String firstFile;
                // The reading direction decides which half-file name goes to the main image and
                // which to the split image.
                if (MyApp.app.getViewDirect() == PageDirection.RIGHT_LEFT) {
                    firstFile = leftFile;
                    secondFile = rightFile;
                } else {
                    secondFile = leftFile;
                    firstFile = rightFile;
                }

                // Read once here so the callback uses the layout that was active when the request
                // started.
                ViewLayout layout = MyApp.app.getViewLayout();
                holder.showLoading();
                // No disk cache and no memory cache, so Glide decodes the file again on each bind
                // instead of reusing an earlier result.
                RequestBuilder loader = (RequestBuilder) GlideLoader.load(ctx, fullPath, bitmap, 0)
                        .apply(request)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .dontAnimate();
                loader.into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        ImagePageAdapter.retryItem(ImagePageAdapter.this, holder, position);
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        this.onBitmapReady(resource, transition);
                    }

                    public void onBitmapReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        try {
                            // Checked again because the callback arrives after the load. A
                            // negative adapter position hides the cell instead of drawing it.
                            if (!ImagePageAdapter.this.isItemValid(holder, position, image)) {
                                return;
                            }
                            else if (holder.getAdapterPosition() < 0) {
                                ImagePageAdapter.hideItemViewFor(ImagePageAdapter.this, holder);
                                return;
                            }
                            holder.hideLoading();
                            ImagePageAdapter.showItemLoading(ImagePageAdapter.this, holder);
                            TEzViewImage imageView = holder.getMainImage();
                            imageView.setFileName(fullPath);
                            imageView.setFileNameOld(fullPath);
                            // Worked example for WEBTOON_AUTO on a narrow screen: a 1600x1000
                            // bitmap gives 100*1000/1600 = 62, below 85, so it is cut in halves; a
                            // 1000x1200 bitmap gives 120 and stays whole. WEBTOON_SPLIT always
                            // cuts and every other layout keeps the page whole.
                            int bitWidth = bitmap.getWidth();
                            int bitHeight = bitmap.getHeight();
                            // 1 = show the page split into two halves
                            int mode = 0;
                            if (layout == ViewLayout.WEBTOON_AUTO) {
                                if (!AppUtils.isWideScreen(ctx)) {
                                    int ratio = (int) (100.0F * (float) bitHeight / (float) bitWidth);
                                    if (ratio < 85) {
                                        mode = 1;
                                    }
                                }
                            } else if (layout == ViewLayout.WEBTOON_SPLIT) {
                                mode = 1;
                            }
                            AppUtils.applyScaleType(imageView, getScaleType(ImagePageAdapter.this));
                            ImagePageAdapter.showItemLoading(ImagePageAdapter.this, holder);
                            // Whole page: the strips are reset, the split image is blanked and
                            // hidden, and the main image shows the full bitmap.
                            if (mode == 0) {
                                holder.resetImages(false);
                                imageView.setCurrentFile(fullPath, false);
                                holder.getSplitImage().setCurrentFile("", false);
                                holder.getSplitImage().setFileName("");
                                AppUtils.hideView(holder.getSplitImage(), false);
                                // b is the zoom-reset flag passed down from displayImage; true
                                // puts the main image back to zoom 1.0.
                                if (b) {
                                    imageView.setZoom(1.0F);
                                }

                                imageView.setSplitMode(ViewLayout.NONE);
                                AppUtils.showView(imageView);
                                imageView.setCurrentFile(fullPath, false);
                                ImagePageAdapter.this.showBitmap(imageView, bitmap);
                                AppUtils.showView(holder.getMainImage());
                                holder.getMainImage().setImageBitmap(bitmap);
                            } else {
                                // Halves use integer division, so for a 1601-pixel width both
                                // halves are 800 wide and the last column is dropped.
                                holder.resetImages(false);
                                Bitmap leftBmp = Bitmap.createBitmap(bitmap, 0, 0, bitWidth / 2, bitHeight);
                                Bitmap rightBmp = Bitmap.createBitmap(bitmap, bitWidth / 2, 0, bitWidth / 2, bitHeight);
                                Bitmap firstBmp;
                                Bitmap secondBmp;
                                firstBmp = leftBmp;
                                secondBmp = rightBmp;
                                // For right-to-left reading the right half goes into the main
                                // image and the left half into the split image.
                                if (MyApp.app.getViewDirect() == PageDirection.RIGHT_LEFT) {
                                    firstBmp = rightBmp;
                                    secondBmp = leftBmp;
                                }

                                holder.getSplitImage().setFileName("");
                                if (b) {
                                    imageView.setZoom(1.0F);
                                }

                                imageView.setCurrentFile(secondFile, false);
                                ImagePageAdapter.this.showBitmap(imageView, firstBmp);
                                if (b) {
                                    holder.getSplitImage().setZoom(1.0F);
                                }

                                holder.getSplitImage().setCurrentFile(firstFile, false);
                                ImagePageAdapter.this.showBitmap(holder.getSplitImage(), secondBmp);
                                // Both halves are saved under their geometric left and right names
                                // whatever the reading direction.
                                BitmapUtils.saveBitmap(ctx, leftFile, leftBmp, false);
                                BitmapUtils.saveBitmap(ctx, rightFile, rightBmp, false);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        } catch (Exception e) {
            AppUtils.hideView(image, false);
        }
    }

    /**
     * Path for one strip or one cached part: the same guards as handleBitmap, but the file goes
     * straight to loadWithGlide with no split decision.
     */
    private void handleMiddleBitmap(Context context, PageViewHolder holder, int position, long requestId, TEzViewImage image, RequestOptions request, String path, Bitmap bitmap, boolean b) {
        try {
            this.cacheFile(context, path);
            if (holder.getAdapterPosition() < 0) {
                this.hideItemView(holder);
                return;
            } else if (image == null) {
                return;
            } else {
                ((Runnable) () -> {
                    // The lambda is run at once on the calling thread, so this is a direct call.
                    this.loadWithGlide(context, path, bitmap, request, holder, position, image, b);
                }).run();
            }
        } catch (Exception e) {
            AppUtils.hideView(image, false);
        }
    }

    private void hideItemView(PageViewHolder holder) {
        AppUtils.hideView(holder.getContainer(), false);
    }

    /**
     * Runs on the holder's queue. Opens the file once, creates a region decoder and walks the
     * strips top to bottom; each strip is decoded only if its cache file is missing, possibly
     * downscaled, saved, and handed to handleMiddleBitmap. All exceptions are swallowed, leaving
     * the strips shown so far.
     */
    private void decodeSplitParts(Context context, String p_path, Point size, int count, PageViewHolder holder, int partHeight, int position, long requestId, RequestOptions request, boolean resetZoom) {
        InputStream inputStream = null;
        try {
            inputStream = FileUtils.openInputStream(context, p_path);
            try (BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream)) {
                BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(bufferedInputStream, true);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Only top and bottom change per strip. right stays at the image width.
                Rect region = new Rect(0, 0, size.x, size.y);
                try {
                // Each strip view gets the item count in columns and pdfThreadOpen set before its
                // region is decoded.
                for (int i = 0; i < count; ++i) {
                    holder.getImageAt(i).columns = this.getItemCount();
                    holder.getImageAt(i).pdfThreadOpen = true;
                    // The last strip stretches to the image bottom, so a short remainder joins it:
                    // with height 4100 and partHeight 2000 the strips are 0..2000 and 2000..4100.
                    region.bottom = region.top + partHeight;
                    if (i == count - 1) {
                        region.bottom = size.y;
                    }
                    // Stops once the top edge passes the image bottom, so a count larger than the
                    // image holds never decodes an empty region.
                    if (region.top >= size.y) {
                        break;
                    }
                    String cacheFilePath = ThumbCache.getCacheFile(context, p_path + ".split_" + i + ".jpg", true);
                    Bitmap partBitmap = null;
                    // When the strip is already cached partBitmap stays null and the Glide load
                    // reads the cached file instead.
                    boolean exist = FileUtils.exists(context, cacheFilePath, 0L);
                    if (!exist) {
                        partBitmap = decoder.decodeRegion(region, options);
                        // Downscaling applies only when the image is at least 1000 wide: width and
                        // height are halved together until the width is below 1280, or below 1000
                        // for strips 8192 or more tall. If either side ends under 500, a single
                        // halving is used instead: 2600x900 goes to 1300x450 then 650x225, and
                        // since 225 is under 500 the result is 1300x450.
                        if (partBitmap != null && size.x >= 1000) {
                            int tValue = partBitmap.getWidth();
                            int oValue = partBitmap.getHeight();
                            int sValue = 1280;
                            if (oValue >= 8192) {
                                sValue = 1000;
                            }
                            while (tValue >= sValue) {
                                tValue /= 2;
                                oValue /= 2;
                            }
                            if (tValue < 500 || oValue < 500) {
                                tValue = partBitmap.getWidth() / 2;
                                oValue = partBitmap.getHeight() / 2;
                            }
                            Bitmap resizeBitmap = BitmapUtils.resize(context, partBitmap, tValue, oValue);
                            if (resizeBitmap != null) {
                                partBitmap = resizeBitmap;
                            }
                        }
                        // The strip is saved even when it was not downscaled, so the next bind
                        // finds it by cacheFilePath.
                        BitmapUtils.saveBitmap(context, cacheFilePath, partBitmap, true);
                    }

                    this.handleMiddleBitmap(context, holder, position, requestId, holder.getImageAt(i), request, cacheFilePath, partBitmap, resetZoom);
                    // Moves the region down by one strip height for the next pass.
                    region.top += partHeight;
                }
                } finally {
                    // Releases the native decoder even when a strip throws.
                    decoder.recycle();
                }
            }
        } catch (Exception ignored) {
        }
        // The buffered stream is closed by try-with-resources; the underlying stream is closed
        // again here in every case.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * One step of the download queue: takes the next remote path from pendingFiles and either
     * reports it as ready, when the cache already holds it, or starts a CacheManager download.
     * Later steps are started by the result messages, several of which call startDownload to post
     * this task again.
     */
    private void downloadNext() {
        try {
            // Kicks the scheduler first, so the queue is told to move on even when nothing is left
            // to download.
            this.loadScheduler.kick();
            String fullName = this.pollDownloadName();
            if (fullName.isEmpty()) {
                return;
            }
            FileRecord record = FileRecord.parse(fullName);
            if (record != null) {
                String fullPath = record.getFirstSegment();
                String localPath = this.getLocalPathOf(fullPath);
                // isFileValid treats an exception as not valid, so a failing check leads to a
                // download.
                boolean exists = this.isFileValid(this.getActivity(), localPath, 0L);
                if (!exists) {
                    try {
                        FileRecord fileRecord = FileRecord.parse(fullPath);
                        String message = "Downloading";
                        if (fileRecord != null) {
                            String name = fileRecord.getFirstSegment();
                            String fitName = AppUtils.getFileName(name);
                            message = message + " " + fitName;
                        }
                        // The toast text goes through the handler, so it is shown on the main
                        // looper.
                        AppUtils.postMessage(this.messageHandler, MessageCode.WM_MSG_TOAST.getValue(), message);
                    } catch (Exception ignored) {
                    }
                    // AdapterCallback ties the download's cancel signal to this adapter; the
                    // result comes back as messages on messageHandler.
                    this.getFileManager().download(this.getActivity(), this.messageHandler, new AdapterCallback(this), fullPath, ContentType.IMAGE, true);
                } else {
                    // A file that is already cached is reported with the same success code a
                    // finished download would send, so the result handling is shared.
                    AppUtils.postMessage(messageHandler, MessageCode.MSG_FILE_OPEN_DOWN_OK.getValue(), fullPath);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Unlike handleBitmap, no cache options are set here, so Glide's default caching applies;
     * GlideImageTarget does the drawing.
     */
    private void loadWithGlide(Context ctx, String p_path, Bitmap bitmap, RequestOptions request, PageViewHolder holder, int position, TEzViewImage image, boolean resetZoom) {
        RequestBuilder loader = (RequestBuilder) GlideLoader.load(ctx, p_path, bitmap, 0)
                .apply(request)
                .dontAnimate();
        loader.into(new GlideImageTarget(this, holder, position, image, p_path, resetZoom));
    }

    /**
     * The tapped cell's position goes through showPage, which re-notifies that item so the cell is
     * bound again.
     */
    private void onItemClick(PageViewHolder holder, View view) {
        int index = holder.getAdapterPosition();
        showPage(index);
    }

    /**
     * Reports a path to the listener only when it is non-empty, lies in the thumbnail cache, has a
     * supported type and a listener exists; failures are ignored.
     */
    private void cacheFile(Context ctx, String p_path) {
        try {
            if (!p_path.isEmpty() && ThumbCache.isCacheFile(ctx, p_path) && FileType.isSupported(p_path) && this.listener != null) {
                this.listener.showMessage(p_path);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on the holder's queue for cached images that canDecode rejects: decodes with
     * BitmapDecoder and displays the result with zoom reset.
     */
    private void loadThumbnail(Context context, String fileName, PageViewHolder holder, int position, TaggedText item, TEzViewImage image) {
        Bitmap bitmap = BitmapDecoder.decode(context, fileName, false, 0);
        this.loadImageSafe(context, holder, position, 0, item.text, image, fileName, bitmap, true);
    }

    /**
     * Rebuilds the download queue from a new item list: each item's cache path is added once, in
     * list order, and only when that path is remote.
     */
    private void updateCacheList(List list) {
        try {
            this.pendingFiles.clear();
            for (TaggedText item : (List<TaggedText>) list) {
                String localPath = this.getLocalPathOf(item.text);
                // contains is an exact match, while addDownloadFile later compares ignoring case.
                if (localPath.isEmpty() || !StorageHelper.isRemotePath(this.getActivity(), localPath) || this.pendingFiles.contains(localPath)) {
                    continue;
                }
                this.pendingFiles.add(localPath);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Used when item.extra is not a cached file: findPageFile resolves the page's file, and the
     * cell is shown only if a local copy exists. The finally hides the cell on every path through
     * the try that did not start a display.
     */
    private void prepareItemImage(PageViewHolder holder, int position, TEzViewImage image, TaggedText item, Context context) {
        try {
            long requestId = holder.getRequestId();
            if (!this.isItemValid(holder, position, image)) {
                return;
            }
            // An empty result means nothing viewable could be resolved, so the cell is hidden.
            String fullPath = this.findPageFile(holder, position, requestId, image, item.text);
            if (fullPath.isEmpty()) {
                this.hideItemView(holder);
                return;
            }
            if (holder.getAdapterPosition() < 0) {
                this.hideItemView(holder);
                return;
            }

            String localPath = this.getLocalPathOf(fullPath);
            // For a remote source the file must already be in the cache; if not, the cell is
            // hidden and waits for the queued download.
            boolean isLocalStorage = StorageHelper.isRemotePath(this.getActivity(), fullPath);
            boolean hideOnFinish = true;
            boolean isExist = false;

            if (isLocalStorage) {
                isExist = this.isFileCached(this.getActivity(), localPath);
                if (!isExist) {
                    this.hideItemView(holder);
                    return;
                }
            } else {
                // A local source with no cache mapping is read from its own path.
                if (localPath.isEmpty()) {
                    localPath = fullPath;
                }
                isExist = this.isFileCached(context, localPath);
            }

            try {
                if (!localPath.isEmpty() && isExist) {
                    this.cacheFile(context, localPath);
                    if (holder.getAdapterPosition() < 0) {
                        // Returning here leaves hideOnFinish true, so an unbound holder is also
                        // hidden by the finally.
                        return;
                    }
                    // Both the holder and the item remember the file that was displayed, so the
                    // next bind can tell whether the page changed.
                    holder.loadedPath = localPath;
                    item.extra = localPath;
                    hideOnFinish = false;
                    this.loadImageSafe(context, holder, position, 0, item.text, image, localPath, null, true);
                    return;
                }
            } finally {
                if (hideOnFinish) {
                    this.hideItemView(holder);
                    holder.loadedPath = localPath;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Downloads requested for a visible cell go to the front of the queue.
     */
    private boolean enqueueDownload(String fullPath) {
        return this.addDownloadFile(fullPath, true);
    }

    /**
     * Fallback for codes handleMessage did not consume. The file name comes from the message's
     * "file" data or the CacheManager result; most branches dismiss the toast and restart the
     * queue. Every code returns true, and only an exception gives false.
     */
    private boolean handleMessageRequest(Message message) {
        try {
            MessageCode code = MessageCode.fromValue(message.what);
            String fileName = "";
            try {
                if (message.getData() != null) {
                    fileName = message.getData().getString("file");
                }
                // Falls back to the last CacheManager result when the message carries no file
                // name.
                if (fileName == null || fileName.isEmpty()) {
                    fileName = AppUtils.getString(this.getFileManager().getResult(), "file_name");
                }
            } catch (Exception ignored) {
            }

            // the numbers are positions in MessageCode's declaration order
            switch (code.ordinal()) {
                case 237:
                    break;
                case 238:
                    MyApp.app.showMessage(this.getActivity(), code);
                    break;
                // Only dismisses the toast and consumes the message.
                case 232:
                    ToastHelper.dismiss();
                    return true;
                case 234:
                    break;
                case 233:
                    MessageDispatcher.showToast(this.getActivity().getApplicationContext(), LogFilter.SYSTEM, 2131821837);
                    break;
                case 262:
                    ToastHelper.dismiss();
                    this.startDownload();
                    return true;
                case 287:
                case 265:
                case 288:
                case 266:
                    return true;
                case 253:
                case 286:
                case 264:
                case 300:
                case 301:
                case 302:
                    ToastHelper.dismiss();
                    this.startDownload();
                    MyApp.app.showMessage(this.getActivity(), code);
                    return true;
                case 261:
                    ToastHelper.dismiss();
                    this.startDownload();
                    return true;
                case 284:
                    ToastHelper.dismiss();
                    this.startDownload();
                    return true;
                // Refreshes the row of fileName before continuing with the next queued download.
                case 282:
                    ToastHelper.dismiss();
                    this.openFile(fileName);
                    this.startDownload();
                    return true;
                case 299:
                    ToastHelper.dismiss();
                    this.startDownload();
                    return true;
                case 251:
                    return true;
                // Unlisted codes are shown to the user through MyApp and consumed.
                default:
                    MyApp.app.showMessage(this.getActivity(), code);
                    return true;
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Queues a download of rawName's cache path and returns true when the queue changed. Empty
     * names, local paths, a missing cache mapping or an already valid cache file give false. A
     * path already at the head is left there and gives false; one found further back is moved, so
     * with [A, B, C] adding C to the front gives [C, A, B].
     */
    private boolean addDownloadFile(String rawName, boolean isFront) {
        try {
            if (rawName == null || rawName.isEmpty()) {
                return false;
            }
            boolean isLocalStorage = !StorageHelper.isRemotePath(this.getActivity(), rawName);
            if (isLocalStorage) {
                return false;
            }

            String cachePath = this.getLocalPathOf(rawName);
            if (!cachePath.isEmpty()) {
                boolean isValid = this.isFileValid(this.getActivity(), cachePath, 0L);
                if (isValid) {
                    return false;
                }
                // The whole search and move runs under the list's lock so pollDownloadName cannot
                // take entries in between.
                synchronized (this.pendingFiles) {
                    if (!this.pendingFiles.isEmpty()) {
                        for (int i = 0; i < this.pendingFiles.size(); i++) {
                            try {
                                if (((String) this.pendingFiles.get(i)).equalsIgnoreCase(cachePath)) {
                                    // Index 0 is the next entry to download, so it is left in
                                    // place.
                                    if (i == 0) {
                                        return false;
                                    }
                                    this.pendingFiles.remove(i);
                                    break;
                                }
                            } catch (Exception ignored) {
                                break;
                            }
                        }
                        // After a matching entry is removed it is added again at the chosen end.
                        if (isFront) {
                            this.pendingFiles.add(0, cachePath);
                        } else {
                            this.pendingFiles.add(cachePath);
                        }

                        return true;
                    } else {
                        // With an empty queue the front and the back are the same place.
                        this.pendingFiles.add(cachePath);
                    }
                }
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Compares a source record with a cached name: the cached name's first segment is resolved to
     * a local path, both are joined with "/" and compared ignoring case. A null source, an empty
     * name or an unparsable name gives false.
     */
    private boolean isSameFile(FileRecord sourceFile, String localCacheFileName) {
        if (sourceFile == null) {
            return false;
        } else if (localCacheFileName != null && !localCacheFileName.isEmpty()) {
            FileRecord cacheFile = FileRecord.parse(localCacheFileName);
            if (cacheFile == null) {
                return false;
            } else {
                String localPath = StorageHelper.resolvePath(this.getActivity(), cacheFile.getFirstSegment());
                cacheFile.setSegment(0, localPath);
                String sourceString = sourceFile.buildJoinedPath(false, false, "/");
                localPath = cacheFile.buildJoinedPath(false, false, "/");
                return sourceString.equalsIgnoreCase(localPath);
            }
        } else {
            return false;
        }
    }

    /**
     * Called when Glide fails to load a page: the cell's strips are reset and the loading mark
     * shown, then the download is requested again while retryCount is at most maxRetryCount.
     * ensureDownloaded does nothing for local files, so a local failure only resets the cell.
     */
    private void retryDownload(PageViewHolder holder, int position) {
        try {
            this.markItemLoading(holder);
            holder.resetImages(false);
            holder.showLoading();
            ++holder.retryCount;
            if (holder.retryCount <= this.maxRetryCount) {
                TaggedText item = (TaggedText) this.pageItems.get(position);
                this.ensureDownloaded(item);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Takes entries from the head until it finds a remote path; non-remote entries are dropped on
     * the way. Returns "" when none is left.
     */
    private String pollDownloadName() {
        synchronized (this.pendingFiles) {
            if (!this.pendingFiles.isEmpty()) {
                while (!this.pendingFiles.isEmpty()) {
                    String next = (String) this.pendingFiles.get(0);
                    this.pendingFiles.remove(0);
                    if (StorageHelper.isRemotePath(this.getActivity(), next)) {
                        return next;
                    }
                }

                return "";
            }
        }
        return "";
    }

    private int getDownloadCount() {
        synchronized (this.pendingFiles) {
            return this.pendingFiles.size();
        }
    }

    /**
     * Calls AppUtils.hideView on the cell's container with true; used when a page starts or
     * restarts loading.
     */
    private void markItemLoading(PageViewHolder holder) {
        AppUtils.hideView(holder.getContainer(), true);
    }

    /**
     * Main-looper callback for every adapter message: handles progress, toasts, list updates and
     * connection codes itself, and passes the rest to handleMessageRequest. It works on a copy of
     * the message, and an exception also falls through to handleMessageRequest.
     */
    private boolean handleMessage(Message message) {
        String dataName = "";
        Message msg = new Message();
        msg.copyFrom(message);
        try {
            // The adapter's handler is registered with MyApp on each message, so app-level
            // messages come back here.
            MyApp.app.setMessageHandler(this.messageHandler);
            MessageCode code = MessageCode.fromValue(msg.what);
            String fullPath = "";
            try {
                if (msg.getData() != null) {
                    fullPath = msg.getData().getString("file");
                }

                if (fullPath == null || fullPath.isEmpty()) {
                    fullPath = AppUtils.getString(this.getFileManager().getResult(), "file_name");
                }
            } catch (Exception ignored) {
            }
            if (fullPath != null && !fullPath.isEmpty()) {
                dataName = fullPath;
            }

            switch (code) {
                case WM_MSG_PROGRESS_DELAY_CLOSE:
                    if (this.getCurrentImage() != null) {
                        this.getCurrentImage().setLoading(false);
                    }
                    MyApp.app.hideProgress();
                    return true;
                case WM_MSG_PROGRESS_SHOW:
                    MyApp.app.setProgressText(this.getActivity(), MyApp.app.progressText);
                    return true;
                case WM_MSG_TOAST:
                    MessageDispatcher.showTextWithFlag(this.getActivity(), LogFilter.SYSTEM, dataName, true);
                    return true;
                // Shows a toast, then falls through to the open-request cases below and is
                // consumed.
                case WM_MSG_FILE_FIRST:
                    MessageDispatcher.showToast(this.getActivity().getApplicationContext(), LogFilter.SYSTEM, 2131821735);
                case WM_FILE_OPEN_PREV_NEXT_SELECT:
                case WM_FILE_OPEN_REQ_TWOPAGE:
                case WM_FILE_OPEN_REQ_TWOPAGE_BLANK:
                case WM_FILE_OPEN_REQ:
                case WM_FILE_OPEN_REQ_TOON_MODE_START:
                case WM_FILE_OPEN_REQ_TOON_MODE:
                case WM_FILE_OPEN_REQ_THREAD:
                case WM_FILE_OPEN_REQ_THREAD_MAIN:
                case WM_FILE_OPEN_REQ_AUTO:
                case WM_FILE_OPEN_REQ_AUTO_THREAD:
                case WM_FILE_OPEN_NEXT:
                    return true;
                case WM_MSG_FILE_LAST:
                    MessageDispatcher.showToast(this.getActivity().getApplicationContext(), LogFilter.SYSTEM, 2131821736);
                    return true;
                // Posted by refreshList from other threads, so the whole list is refreshed on the
                // main looper.
                case CODE_FILELIST_UPDATE:
                    this.notifyDataSetChanged();
                    return true;
                case CODE_FILELIST_UPDATE_ITEM:
                    this.updateItemByFile(dataName);
                    return true;
                // The position arrives as decimal text from sendItemUpdate; text that does not
                // parse is ignored.
                case CODE_FILELIST_UPDATE_ITEM_INDEX:
                    try {
                        int pos = Integer.parseInt(dataName);
                        this.showPageAt(pos);
                    } catch (Exception ignored) {
                    }
                    return true;
                // Only clears the loading flag; the queued paths stay for when the connection
                // returns.
                case MSG_CONNECT_ERROR:
                    this.stopDownload();
                    return true;
                case MSG_DEVICE_LOGIN_REQ:
                    this.getFileManager().requestLogin(this.getActivity());
                    return true;
                case MSG_CONNECT_OK:
                    this.startDownload();
                    return true;
                // A non-zero CacheManager error code is shown as an error; zero is consumed
                // silently.
                case MSG_SHOW:
                    int resultCode = this.getFileManager().getErrorCode();
                    if (resultCode != 0) {
                        MyApp.app.showError(this.getActivity(), MessageCode.MSG_ERROR, resultCode);
                    }
                    return true;
                case WM_TITLE_BAR_UPDATE:
                    return true;
                default:
                    if (MessageDispatcher.handle(this.getActivity(), msg, code)) {
                        return true;
                    }
                    break;
            }
        } catch (Exception ignored) {
        }

        // Reached by the default branch when MessageDispatcher did not consume the code, or after
        // an exception.
        return this.handleMessageRequest(msg);
    }

    /**
     * Returns 0 with no RecyclerView, no layout manager or a non-linear one, whose cast throws and
     * is caught; otherwise the layout manager's own answer, -1 when nothing is visible.
     */
    public int getFirstVisiblePosition() {
        int result = 0;
        try {
            LinearLayoutManager layout = this.getLayoutManager();
            if (layout == null) {
                return 0;
            }
            return layout.findFirstVisibleItemPosition();
        } catch (Exception ignored) {
        }
        return result;
    }

    public RecyclerView getRecyclerView() {
        return this.recyclerView;
    }

    /**
     * Dereferences listener, so the adapter needs a listener for any path that touches the
     * activity.
     */
    public AppCompatActivity getActivity() {
        return this.listener.getHostActivity();
    }

    /**
     * Cache path of the record's first segment; "" for a null or empty record.
     */
    public String getLocalFilePath(FileRecord record) {
        if (record != null && !record.isEmpty()) {
            return StorageHelper.getCachePath(this.getActivity(), record.getFirstSegment());
        }
        return "";
    }

    /**
     * An unparsable path gives a null record and so "" from getLocalFilePath.
     */
    public String getLocalPathOf(String rawPath) {
        if (rawPath.isEmpty()) {
            return "";
        }
        FileRecord record = FileRecord.parse(rawPath);
        return this.getLocalFilePath(record);
    }

    public TEzViewImage getCurrentImage() {
        return this.currentImage;
    }

    /**
     * Width available to a vertically laid out page, after the left and right margins. The view's
     * own size is replaced by the display size when it can be read; only if that throws does the
     * screen size fill dimensions below 200. Example: display 1080x2400 with margins 20 and 20
     * gives 1040x2400.
     */
    public Point getViewSize(TEzViewImage view) {
        Point result = new Point();
        try {
            int leftCut = MyApp.app.getMarginLeft();
            int rightCut = MyApp.app.getMarginRight();
            // With isMarginSame the right margin copies the left one.
            if (MyApp.app.isMarginSame()) {
                rightCut = leftCut;
            }

            Point point = null;
            int width = view.getWidth();
            int height = view.getHeight();
            try {
                point = new Point();
                view.getDisplay().getSize(point);

                if (point.x > 0) {
                    width = point.x;
                    height = point.y;
                }
            } catch (Exception ignored) {
                point = null;
            }

            if (point == null) {
                point = AppUtils.getScreenSize(this.getActivity());
                if (point != null && point.x > 0) {
                    if (width < 200) {
                        width = point.x;
                    }
                    if (height < 200) {
                        height = point.y;
                    }
                }
            }
            // The first width seen is remembered; later widths above a remembered value over 100
            // are cut down to it.
            if (this.viewWidth <= 0) {
                this.viewWidth = width;
            }
            if (this.viewWidth > 100 && width > this.viewWidth) {
                width = this.viewWidth;
            }

            width = width - leftCut - rightCut;
            // Below 10 pixels after margins the decor view's size is used, then its measured size;
            // the result is never smaller than 1x1.
            if (width < 10) {
                View root = this.getActivity().getWindow().getDecorView();
                width = root.getWidth() - leftCut - rightCut;
                height = root.getHeight();
                if (width < 10) {
                    width = root.getMeasuredWidth() - leftCut - rightCut;
                    height = root.getMeasuredHeight();
                }
            }
            if (width <= 1) {
                width = 1;
            }

            if (height <= 1) {
                height = 1;
            }

            result.set(width, height);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Space available to a horizontally laid out page: the remembered view size when both sides
     * are at least 200, else the view's own size, else the display or screen size clamped to the
     * screen. The height is remembered and caps later heights, and margins and the minimum of 1
     * apply as in getViewSize.
     */
    public Point getImageSize(TEzViewImage view) {
        Point result = new Point();
        try {
            int leftCut = MyApp.app.getMarginLeft();
            int rightCut = MyApp.app.getMarginRight();
            if (MyApp.app.isMarginSame()) {
                rightCut = leftCut;
            }

            Point point = null;
            int width = this.viewWidth;
            int height = this.viewHeight;
            // Both remembered sides must be at least 200 to be used as they are.
            if (width < 200 || height < 200) {
                width = view.getWidth();
                height = view.getHeight();
            }

            if (width < 200 || height < 200) {
                try {
                    point = new Point();
                    view.getDisplay().getSize(point);
                    if (point.x > 0) {
                        width = point.x;
                        height = point.y;
                    }
                } catch (Exception ignored) {
                    point = null;
                }

                // Only reached when the display size threw; the screen caps the width and replaces
                // a height that is under 200 or taller than the screen.
                if (point == null) {
                    point = AppUtils.getScreenSize(this.getActivity());
                    if (point != null && point.x > 0) {
                        if (width > point.x) {
                            width = point.x;
                        }
                        if (height < 200 || height > point.y) {
                            height = point.y;
                        }
                    }
                }
            }

            // The first height seen is kept in viewHeight and later caps taller results.
            if (this.viewHeight <= 0) {
                this.viewHeight = height;
            }

            if (this.viewHeight > 100 && height > this.viewHeight) {
                height = this.viewHeight;
            }

            width = width - leftCut - rightCut;
            if (width < 10) {
                View root = this.getActivity().getWindow().getDecorView();
                width = root.getWidth() - leftCut - rightCut;
                height = root.getHeight();
                if (width < 10) {
                    width = root.getMeasuredWidth() - leftCut - rightCut;
                    height = root.getMeasuredHeight();
                }
            }
            if (width <= 1) {
                width = 1;
            }

            if (height <= 1) {
                height = 1;
            }

            result.set(width, height);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Index of the item whose text has the same encoded path as rawPath, ignoring case, or whose
     * extra equals rawPath; -1 if none. Items whose text cannot be parsed are skipped without
     * checking extra.
     */
    public int indexOfFile(String rawPath) {
        try {
            FileRecord source = FileRecord.parse(rawPath);
            if (source == null) {
                return -1;
            }
            String sourcePath = source.getPathEncoded(false);

            for (int index = 0; index < this.pageItems.size(); ++index) {
                FileRecord target = FileRecord.parse(((TaggedText) this.pageItems.get(index)).text);
                if (target != null) {
                    String path = target.getPathEncoded(false);
                    if (path.equalsIgnoreCase(sourcePath)) {
                        return index;
                    } else {
                        if (((TaggedText) this.pageItems.get(index)).extra.equalsIgnoreCase(rawPath)) {
                            return index;
                        }
                    }
                } else {
                    continue;
                }
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

    /**
     * Hooks an image view up to the app: its info messages go to MyApp and its background colour
     * to a root view, then resetImageView applies the current settings. The finally applies
     * options and refreshes the view even when a step throws.
     */
    public void setupImageView(TEzViewImage image) {
        if (image == null)
            return;
        try {
            image.pdfThreadOpen = true;
            image.setRootActivity(getRootActivity());

            image.setOnListener(new ReaderCallback() {
                @Override
                public void onInfoSaved(String str) {
                    // Saved info is also kept in MyApp.lastInfo.
                    MyApp.app.showInfo(ImagePageAdapter.this.getRootActivity(), str);
                    MyApp.app.lastInfo = str;
                }

                @Override
                public void onInfo(String str) {
                    MyApp.app.showInfo(ImagePageAdapter.this.getRootActivity(), str);
                }

                @Override
                public void onBackColorChanged(int nPrevColor, int nCurColor, boolean isDayColor, boolean isSetCurColor) {
                    try {
                        View view = ImagePageAdapter.this.getRootActivity().findViewById(2131297602);
                        if (view != null) {
                            view.setBackgroundColor(nCurColor);
                        }
                    } catch (Exception ignored) {
                    }
                }
            });

            this.resetImageView(image);
        } catch (Exception ignored) {
        } finally {
            image.applyOptions();
            image.refreshView();
        }
    }

    /**
     * Index of the item for p_path, after normalizing its first segment. Local paths in extra are
     * searched before source paths in text, so an extra match at index 5 wins over a text match at
     * index 2; -1 if neither matches or p_path cannot be parsed.
     */
    public int findFileIndex(List items, String p_path) {
        FileRecord path = FileRecord.parse(p_path);
        if (path == null) {
            return -1;
        } else {
            String dataPath = StorageHelper.normalizePath(this.getActivity(), path.getFirstSegment());
            path.setSegment(0, dataPath);
            for (int firstIndex = 0; firstIndex < items.size(); ++firstIndex) {
                if (this.isSameFile(path, ((TaggedText) items.get(firstIndex)).extra)) {
                    return firstIndex;
                }
            }
            for (int secondIndex = 0; secondIndex < items.size(); ++secondIndex) {
                if (this.isSameFile(path, ((TaggedText) items.get(secondIndex)).text)) {
                    return secondIndex;
                }
            }
        }

        return -1;
    }

    /**
     * Resolves the local file to display for a page, trying an archive book, then a PDF book, then
     * loading rawPath through the progress dialog. Returns "" when nothing viewable is found or
     * anything throws.
     */
    public String findPageFile(PageViewHolder holder, int position, long queryTime, TEzViewImage image, String rawPath) {
        try {
            // The mapped page index, used for archive and PDF entries unless the archive lookup
            // below finds the entry by name.
            int pageIndex = this.wrapPosition(position);
            Context context = image.getContext();
            Book book = FileBrowser.getProgressDialog().getBook(context);
            String localPath;
            String localFileName;

            // Archive path: a file already resolved and cached is returned as is.
            if (book != null && book.getArchive() != null && FileType.isArchive(book.getName())) {
                localPath = EpubLoader.resolvePath(context, book, rawPath, Book.getRootPath(context, book, "/", false), true);
                if (this.isFileCached(context, localPath)) {
                    return localPath;
                }
                try {
                    FileRecord record = FileRecord.parse(rawPath);
                    if (record != null) {
                        // The part after the last tab of the joined segments is looked up by name
                        // among the book's entries, and a match overrides the mapped index.
                        String url = record.joinSegmentsBy("\t", true, false);
                        int tabIndex = url.lastIndexOf(9);
                        if (tabIndex >= 0) {
                            url = url.substring(tabIndex + 1);
                            int fileIndex = Book.indexOfName(book.getEntries(), url);
                            if (fileIndex >= 0) {
                                pageIndex = fileIndex;
                            }
                        }
                    }

                    // An index past the end is clamped to the last entry; with no entries the get
                    // throws and the generic path below is tried.
                    if (pageIndex >= book.getEntries().size()) {
                        pageIndex = book.getEntries().size() - 1;
                    }
                    Book item = (Book) book.getEntries().get(pageIndex);
                    localFileName = FileBrowser.getProgressDialog().getEntryPath(context, item);
                    record = FileRecord.parse(localFileName);
                    if (record != null) {
                        localFileName = StorageHelper.getCachePath(context, record.getPathString());
                        if (this.isFileCached(context, localFileName)) {
                            return localFileName;
                        }
                    }

                    // The loading mark is shown before a possibly slow extraction; a closed
                    // archive is reopened first.
                    holder.showLoading();
                    if (!book.getArchive().isValid()) {
                        book.getArchive().openCurrent(context);
                    }

                    // The entry's cache path is returned right after extraction is requested.
                    book.getArchive().extractEntry(context, localFileName, item.getName());
                    return localFileName;
                } catch (Exception ignored) {
                }
            }

            // PDF path: only used when the book's own cache file exists and the index is in range;
            // the page is rendered into its cache file unless already there.
            if (book != null && FileType.fromName(book.getName()) == FileType.PDF) {
                try {
                    localPath = Book.getCacheFile(context, book);
                    if (this.isFileCached(context, localPath)) {
                        List bookList = book.getEntries();
                        if (pageIndex >= 0 && pageIndex < bookList.size()) {
                            localFileName = Book.getCacheFile(context, (Book) bookList.get(pageIndex));
                            if (this.isFileCached(context, localFileName)) {
                                return localFileName;
                            }

                            // A new PdfSupport is opened for each render; a failed render falls
                            // through to the generic path.
                            ImageDecoder decoder = new PdfSupport(false);
                            decoder.open(context, localPath);
                            boolean ok = decoder.renderPage(context, localFileName, pageIndex, Clock.create(false));
                            if (ok) {
                                return localFileName;
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            // Generic path: the progress dialog loads rawPath and its current path is used, or its
            // fallback path when the current one is not cached.
            holder.showLoading();
            boolean loaded = FileBrowser.getProgressDialog().load(context, rawPath, -1);
            if (!loaded) {
                return "";
            }
            localFileName = FileBrowser.getProgressDialog().getCurrentPath(context);
            FileRecord record = FileRecord.parse(localFileName);
            String localPath2 = localFileName;
            if (record != null) {
                String cacheName = StorageHelper.getCachePath(context, record.getPathString());
                if (!this.isFileCached(context, cacheName)) {
                    localPath2 = FileBrowser.getProgressDialog().getFallbackPath(context);
                }
            }

            FileRecord localRecord = FileRecord.parse(localPath2);
            if (localRecord == null) {
                return "";
            }
            localFileName = localRecord.getPathString();
            // Files of a type that cannot be viewed give "".
            if (!FileType.isViewable(FileType.fromPath(localFileName))) {
                return "";
            }
            boolean isValid = this.isItemValid(holder, pageIndex, image);
            return !isValid ? "" : localFileName;
        } catch (Exception err) {
            return "";
        }
    }

    /**
     * Horizontal mode: the view fills the height and its width follows the image. Unless fitWidth is set, the smaller scale wins. With space 1000x2000 and an
     * 800x1200 image, the scales are 1.67 and 1.25, so the width is 1.25*800 = 1000. With fitWidth
     * it is 1.67*800 = 1333.
     */
    public void layoutHorizontal(TEzViewImage imageView, int width, int height) {
        try {
            // The flags are set both before and after the layout change.
            imageView.needsLayout = true;
            imageView.working = false;

            // Sizes are floored at 1 so the scales never divide by zero.
            float baseWidth = (float) (width > 1 ? width : 1);
            float baseHeight = (float) (height > 1 ? height : 1);
            Point viewSize = this.getImageSize(imageView);
            float availableWidth = (float) viewSize.x;
            float heightScale = (float) viewSize.y / baseHeight;
            float widthScale = availableWidth / baseWidth;
            boolean fitMode = this.fitWidth;
            if (!fitMode && heightScale > widthScale) {
                heightScale = widthScale;
            }

            int finalWidth = (int) (heightScale * baseWidth);
            if (fitMode && finalWidth < availableWidth) {
                if (heightScale > widthScale) {
                    heightScale = widthScale;
                }
                finalWidth = (int) (heightScale * baseWidth);
            }

            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            // A new layout is requested only when the size actually changes.
            if (params.width != finalWidth || params.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                params.width = finalWidth;
                imageView.setLayoutParams(params);
                imageView.requestLayout();
                if (imageView.getRootView() != null) {
                    imageView.getRootView().requestLayout();
                }
            }

            // The adapter's scale type is applied after every layout pass, changed or not.
            imageView.setScaleType(this.scaleType);
            imageView.needsLayout = true;
            imageView.working = false;
        } catch (Exception ignored) {
        }
    }

    /**
     * Vertical mode: the view fills the width and its height follows the image's aspect ratio.
     * Example: 1040 wide with an 800x2400 image gives 1040/800*2400 = 3120.
     */
    public void layoutVertical(TEzViewImage imageView, int width, int height) {
        try {
            imageView.needsLayout = true;
            imageView.working = false;

            float baseWidth = width > 1 ? (float) width : 1.0F;
            float baseHeight = height > 1 ? (float) height : 1.0F;
            Point viewSize = this.getViewSize(imageView);

            float screenWidth = (float) viewSize.x;
            int targetHeight = (int) (screenWidth / baseWidth * baseHeight);
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            // Layout is requested only when the height or width mode actually changes, to avoid
            // extra passes.
            if (params.height != targetHeight || params.width != ViewGroup.LayoutParams.MATCH_PARENT) {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = targetHeight;
                imageView.setLayoutParams(params);
                imageView.requestLayout();
                if (imageView.getRootView() != null) {
                    imageView.getRootView().requestLayout();
                }
            }

            imageView.setScaleType(this.scaleType);
            imageView.needsLayout = true;
            imageView.working = false;
        } catch (Exception ignored) {
        }
    }

    /**
     * Main display routine. Without a bitmap it tries to decode images itself; if that fails, it
     * reads the image size and, for images tall enough to split, shows them as strips from the
     * cache or decodes them on the holder's queue. Everything else, including pages with a bitmap,
     * goes to handleBitmap. With resetZoom the view's transforms are built once into the Glide
     * request.
     */
    public void displayImage(Context context, PageViewHolder holder, int position, long queryTime, String rawPath, TEzViewImage image, String p_path, Bitmap bitmap, boolean resetZoom) {
        if (image == null) {
            return;
        } else {
            try {
                AppUtils.applyScaleType(image, this.scaleType);
                if (!this.isItemValid(holder, position, image)) {
                    return;
                } else if (holder.getAdapterPosition() < 0) {
                    return;
                }

                // The file name is set only on a zoom reset.
                if (resetZoom) {
                    image.setFileName(p_path);
                }

                List item = new ArrayList();
                // Every request is limited to 1280 pixels.
                RequestOptions request = GlideLoader.limitSize(GlideLoader.defaultOptions(false), 1280);
                // A failed decode leaves bitmap null and leads to the size-based strip check
                // below.
                if (bitmap == null && FileType.isImage(p_path, true)) {
                    try {
                        bitmap = BitmapDecoder.decode(context, p_path, false, 0);
                    } catch (Exception ignored) {
                    }
                }
                if (bitmap != null) {
                    try {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        Point point = new Point(width, height);
                        if (resetZoom && item.isEmpty()) {
                            image.buildTransforms(item, false, point, false);
                            if (!item.isEmpty()) {
                                request = (RequestOptions) request.transform(new MultiTransformation(item));
                            }
                        }
                    } catch (Exception ignored) {
                    }
                } else {
                    // Reads the size without decoding the image; a null size goes on to
                    // handleBitmap.
                    Point size = BitmapUtils.getImageSize(context, p_path);
                    if (size != null) {
                        if (resetZoom && item.isEmpty()) {
                            image.buildTransforms(item, false, size, false);
                            if (!item.isEmpty()) {
                                request = (RequestOptions) request.transform(new MultiTransformation(item));
                            }
                        }

                        // A strip height of 0 or less means no split.
                        int partHeight = BitmapUtils.getSplitHeight(size);
                        if (partHeight > 0) {
                            // Strip count example: height 5000 with strips of 2000 gives 2 with
                            // remainder 1000; since 1000 >= 256 a third strip is added. A
                            // remainder under 256 is left to the last strip.
                            int partCount = size.y / partHeight;
                            int remain = size.y % partHeight;
                            if (remain >= 256) {
                                ++partCount;
                            }
                            holder.resetImages(false);
                            holder.showLoading();
                            int cacheCount = 0;
                            int partIndex;
                            // Counts the strips already cached so the decoder is skipped when all
                            // are present.
                            for (partIndex = 0; partIndex < partCount; ++partIndex) {
                                String cacheFile = this.splitFileName(context, p_path, partIndex);
                                boolean exist = FileUtils.exists(context, cacheFile, 0L);
                                if (exist) {
                                    ++cacheCount;
                                }
                            }

                            // All strips cached: the strip views are shown and each cached file is
                            // loaded directly on this thread.
                            if (cacheCount == partCount) {
                                holder.hideLoading();
                                for (partIndex = 0; partIndex < partCount; ++partIndex) {
                                    AppUtils.showView(holder.getImageAt(partIndex));
                                }

                                for (partIndex = 0; partIndex < partCount; ++partIndex) {
                                    String cacheFile = this.splitFileName(context, p_path, partIndex);
                                    this.handleMiddleBitmap(context, holder, position, queryTime, holder.getImageAt(partIndex), request, cacheFile, null, resetZoom);
                                }
                            } else {
                                RequestOptions partRequest = request;
                                int totalParts = partCount;
                                // Otherwise the whole decode is posted to the holder's queue, with
                                // the values copied into effectively final locals for the lambda.
                                holder.postLoadTask(() -> loadSplitPages(this, context, p_path, size, totalParts, holder, partHeight, position, queryTime, partRequest, resetZoom));
                            }
                            // The strip path ends here and never reaches handleBitmap.
                            return;
                        }
                    }
                }

                // Without a bitmap or a size the transforms are built with a null size.
                if (resetZoom && item.isEmpty()) {
                    image.buildTransforms(item, false, null, false);
                    if (!item.isEmpty()) {
                        request = (RequestOptions) request.transform(new MultiTransformation(item));
                    }
                }
                this.handleBitmap(context, holder, position, queryTime, image, request, p_path, bitmap, resetZoom);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Exceptions from the notification are swallowed.
     */
    public void refreshRange(int positionStart, int itemCount) {
        try {
            this.notifyItemRangeChanged(positionStart, itemCount);
        } catch (Exception ignored) {
        }
    }

    /**
     * Puts an image view back to the app's current settings: scale, state, padding, background
     * mode, effects, cuts, direction and display option. The finally applies and refreshes even if
     * a step throws.
     */
    public void resetImageView(TEzViewImage image) {
        if (image == null)
            return;
        try {
            AppUtils.applyScaleType(image, this.scaleType);
            image.resetState();
            image.resetView();
            AppUtils.applyPadding(image, 0, 0, 0, 0);
            image.setBackColor("");
            image.setBackColorMode(MyApp.app.getBackColorMode());
            image.setAniGif(false);
            image.resetEffects();
            image.setViewRotateAngle(MyApp.app.getViewRotateAngle());
            image.setCutCenter(MyApp.app.getCutCenter());
            image.setCutLeft(MyApp.app.getCutLeft());
            image.setCutRight(MyApp.app.getCutRight());
            image.setCutTop(MyApp.app.getCutTop());
            image.setCutBottom(MyApp.app.getCutBottom());
            image.setCutOption(MyApp.app.getCutOption());
            image.setViewDirect(MyApp.app.getViewDirect());
            image.setViewEffect_Invert(MyApp.app.getViewEffectInvert());
            image.setViewEffect_Gray(MyApp.app.getViewEffectGray());
            image.setViewEffect_Sepia(MyApp.app.getViewEffectSepia());
            image.setViewEffect_Sharp(MyApp.app.getViewEffectSharp());
            image.setViewEffect_Bold(MyApp.app.getViewEffectBold());
            image.setViewEffect_BoldMore(MyApp.app.getViewEffectBoldMore());
            image.setViewEffect_Dark(MyApp.app.getViewEffectDark());
            image.setViewEffect_DarkMore(MyApp.app.getViewEffectDarkMore());
            image.setViewEffect_Gamma(MyApp.app.getViewEffectGamma());
            image.setDisplayOption(MyApp.app.getDisplayOption());
            image.setSplitMode(ViewLayout.NONE);
            // Each view is told the current item count.
            image.columns = this.getItemCount();
            android.view.ViewGroup.LayoutParams params = image.getLayoutParams();
            // The height is set to a dimension resource here; layoutVertical or layoutHorizontal
            // replace it once a bitmap's size is known.
            params.height = AppUtils.getDimensionPixel(image.getContext(), 2131166267);
        } catch (Exception ignored) {
        } finally {
            image.applyOptions();
            image.refreshView();
        }
    }

    /**
     * Binds a cell to its page. The page index comes from the holder's adapter position, not the
     * position argument; queued tasks are dropped, the views are reset and set up, then
     * loadItemImage starts the load. Unbound holders, missing items and out-of-range indexes end
     * the bind early with retryCount reset.
     */
    public void bindViewHolder(PageViewHolder holder, int position) {
        TEzViewImage image = holder.getMainImage();
        try {
            // currentImage follows the last bound cell, even when its main image is null.
            this.currentImage = image;
            if (image == null) {
                holder.retryCount = 0;
                return;
            }

            int pageIndex = holder.bindPosition();
            if (pageIndex < 0) {
                holder.retryCount = 0;
                return;
            }

            // Dropping the cell's queued tasks first keeps strips of the previous page from
            // landing on this one.
            holder.cancelLoads();
            if (pageIndex >= 0 && pageIndex < this.pageItems.size()) {
                if (holder.getClickTarget() != null) {
                    holder.getClickTarget().setOnClickListener((vi) -> {
                        this.onItemClick(holder, vi);
                    });
                }
                holder.showLoading();
                holder.resetImages(false);
                image.setFileName("");
                image.setFileNameOld("");
                image.setCurrentFile("", false);
                holder.getSplitImage().setCurrentFile("", false);
                // The main image is set up here and again in the loop, since the list also
                // contains it.
                this.setupImageView(image);

                try {
                    Iterator iterator = holder.getImageViews().iterator();

                    while (iterator.hasNext()) {
                        TEzViewImage splitImage = (TEzViewImage) iterator.next();
                        this.setupImageView(splitImage);
                    }
                } catch (Exception ignored) {
                }

                // The fixed image resource is set only when the cell moves to another page, so
                // rebinding the same page does not flash it.
                if (holder.lastPosition != pageIndex) {
                    AppUtils.setImageRes(image, 2131231016);
                }

                holder.lastPosition = pageIndex;
                // getItemAt maps the index through wrapPosition, so the item may sit at a
                // different index than the cell.
                TaggedText item = this.getItemAt(pageIndex);
                if (item == null) {
                    holder.retryCount = 0;
                    holder.loadedPath = "";
                    return;
                }
                boolean valid = this.isItemValid(holder, pageIndex, image);
                if (!valid) {
                    holder.retryCount = 0;
                    holder.onRecycled();
                    return;
                }

                // A different path in extra means a different file, so the retry count and loaded
                // path start over.
                if (holder.loadedPath.isEmpty() || !holder.loadedPath.equalsIgnoreCase(item.extra)) {
                    holder.retryCount = 0;
                    holder.loadedPath = "";
                }

                image.pageCursor = pageIndex;
                this.loadItemImage(holder, pageIndex, image, item);
            } else {
                holder.retryCount = 0;
                this.hideItemView(holder);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses layoutResId as it is now, so setViewMode must run before cells are created; cells
     * already created keep the layout they were inflated with.
     */
    @Override
    public ImagePageAdapter.PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(this.layoutResId, parent, false);
        return new ImagePageAdapter.PageViewHolder(rootView);
    }

    /**
     * Only checks for nulls; position is not read.
     */
    public boolean isItemValid(PageViewHolder holder, int position, TEzViewImage image) {
        return holder != null && image != null;
    }

    /**
     * Starts the load for a bound cell. A pending download stops here with the loading mark shown;
     * a cached file is displayed directly, or decoded on the holder's queue when the image cannot
     * be decoded as is; otherwise prepareItemImage resolves the file on this thread.
     */
    public void loadItemImage(PageViewHolder holder, int position, TEzViewImage image, TaggedText item) {
        try {
            if (item == null) {
                this.hideItemView(holder);
                return;
            }
            holder.showLoading();
            // true means the file is being downloaded; the download's result message refreshes the
            // row later.
            if (this.ensureDownloaded(item)) {
                return;
            }
            // Read after ensureDownloaded, and captured for the lambdas below.
            int boundPosition = holder.getAdapterPosition();
            if (boundPosition < 0) {
                this.hideItemView(holder);
                return;
            }
            Context context = holder.itemView.getContext();
            // extra is mapped through getLocalPathOf and written back, so it holds a cache path
            // from here on.
            String localPath = item.extra;
            if (!localPath.isEmpty()) {
                localPath = this.getLocalPathOf(localPath);
                item.extra = localPath;
            }

            String cachedPath = localPath;
            if (!cachedPath.isEmpty() && this.isFileCached(context, cachedPath)) {
                holder.loadedPath = cachedPath;
                this.cacheFile(context, cachedPath);
                boolean isImage = FileType.isImage(cachedPath, true);
                if (isImage && !BitmapDecoder.canDecode(context, cachedPath, Clock.create(false), 0)) {
                    holder.postLoad(() -> {
                        this.loadThumbnail(context, cachedPath, holder, boundPosition, item, image);
                    });
                } else {
                    this.loadImageSafe(context, holder, boundPosition, 0, item.text, image, cachedPath, null, true);
                }
            } else {
                ((Runnable) () -> {
                    // The lambda is run at once, so this is a direct call on the binding thread.
                    this.prepareItemImage(holder, boundPosition, image, item, context);
                }).run();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts the queue when anything is waiting, otherwise clears the loading flag.
     */
    public void updateDownloadState() {
        try {
            int downloadCount = this.getDownloadCount();
            if (downloadCount <= 0) {
                this.stopDownload();
                return;
            }
            this.startDownload();
        } catch (Exception ignored) {
        }
    }

    public void setTitle(String title) {
    }

    private String bottomText = "";

    /** The line shown under the pages, read back as the subtitle. */
    public void setBottomText(String text) {
        this.bottomText = text == null ? "" : text;
    }

    public String getSubtitle() {
        return bottomText;
    }

    /** Drops the queued page downloads, as the list starts over. */
    public void resetState() {
        clearPending();
    }

    /**
     * Drops the current image, the items and the queue without notifying the RecyclerView; detach
     * adds the notification.
     */
    public void clearItems() {
        this.currentImage = null;
        this.pageItems.clear();
        this.clearPending();
    }

    public void refreshTitle() {
    }

    /**
     * Runs under the queue's lock so a concurrent poll or add sees either the old or the empty
     * queue.
     */
    public void clearPending() {
        synchronized (this.pendingFiles) {
            this.loading = false;
            this.pendingFiles.clear();
        }
    }

    /**
     * Returns true when the caller must wait for a download and false when the file can be read
     * now or cannot be resolved. Local paths, cached files, a missing cache mapping and exceptions
     * give false.
     */
    public boolean ensureDownloaded(TaggedText item) {
        try {
            String fullName = item.text;
            // A path that is not remote needs no download.
            boolean connected = StorageHelper.isRemotePath(this.getActivity(), fullName);
            if (!connected) {
                return false;
            }
            FileRecord fileRecord = FileRecord.parse(fullName);
            String localPath;
            boolean exists;
            if (fileRecord != null) {
                try {
                    fullName = this.getLocalFilePath(fileRecord);
                    // A temporary file is recorded in extra so later binds read it directly.
                    exists = ThumbCache.isTempFile(this.getActivity(), fullName);
                    if (exists) {
                        item.extra = fullName;
                    }
                    exists = this.isFileCached(this.getActivity(), fullName);
                    if (exists)
                        return false;
                } catch (Exception ignored) {
                }
            }

            // An empty extra is filled with the record's cache path; a null record gives "" and so
            // false.
            localPath = item.extra;
            if (localPath.isEmpty()) {
                localPath = this.getLocalFilePath(fileRecord);
                item.extra = localPath;
            }

            if (localPath.isEmpty()) {
                return false;
            }

            exists = this.isFileCached(this.getActivity(), localPath);
            if (exists) {
                return false;
            }

            // Returns true whether or not anything was added, so the cell also waits for a path
            // already at the head; the queue is restarted only when something was added.
            boolean enqueued = this.enqueueDownload(fullName);
            if (enqueued) {
                this.startDownload();
            }

            return true;
        } catch (Exception err) {
            return false;
        }
    }

    /**
     * On the main thread the item is refreshed directly; elsewhere a message is posted so the
     * refresh happens on the main looper.
     */
    public void showPage(int pagePosition) {
        if (this.isMainThread()) {
            this.showPageAt(pagePosition);
        } else {
            this.sendItemUpdate(pagePosition, 0);
        }
    }

    /**
     * Does nothing when the queue is empty; otherwise resets the scheduler and posts one step of
     * the download loop.
     */
    public void startDownload() {
        if (this.getDownloadCount() <= 0) {
            return;
        }
        this.loading = true;
        this.loadScheduler.reset();
        this.loadScheduler.post(this.getLoadTask());
    }

    /**
     * Positions outside 0..getItemCount()-1 are dropped without a message.
     */
    public void sendItemUpdate(final int position, final int value) {
        try {
            if (position >= 0 && position < this.getItemCount()) {
                // The position travels as text with value as the extra argument; handleMessage
                // parses it back.
                this.sendMessageNow(MessageCode.CODE_FILELIST_UPDATE_ITEM_INDEX, value, String.valueOf(position));
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public int getItemCount() {
        return this.pageItems.size();
    }

    /**
     * Only clears the flag; the queue and scheduler are left as they are.
     */
    public void stopDownload() {
        this.loading = false;
    }

    /**
     * Shows the row of fileName: on the main thread through updateItemByFile, elsewhere through
     * findFileIndex and showPage, which posts the refresh. A name not in the list gives -1, which
     * sendItemUpdate drops.
     */
    public void openFile(String fileName) {
        try {
            if (this.isMainThread()) {
                this.updateItemByFile(fileName);
            } else {
                FileRecord record = FileRecord.parse(fileName);
                if (record == null) {
                    return;
                }

                String localFile = StorageHelper.normalizePath(this.getActivity(), record.getFirstSegment());
                if (localFile != null && !localFile.isEmpty()) {
                    int index = this.findFileIndex(this.pageItems, localFile);
                    this.showPage(index);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Same check as isFileValid with no version.
     */
    public boolean isFileCached(Context c, String p_path) {
        return this.isFileValid(c, p_path, 0L);
    }

    public void refreshState() {
    }

    /**
     * True for a non-empty file at the cache path of rawPath's first segment. Files in the
     * thumbnail cache get their modification time set to now on each check. Any exception counts
     * as not valid. minVersion is not read.
     */
    public boolean isFileValid(Context context, String rawPath, long minVersion) {
        try {
            String cachePath = this.getLocalPathOf(rawPath);
            if (cachePath.isEmpty()) {
                return false;
            }
            FileRecord record = FileRecord.parse(cachePath);
            if (record == null) {
                return false;
            }
            String filePath = StorageHelper.getCachePath(context, record.getFirstSegment());
            StorageEntry entry = new StorageEntry(context, filePath);
            if (entry.length() <= 0L) {
                return false;
            } else if (!entry.exists()) {
                return false;
            } else {
                // Touching the file's modification time marks it as recently used in the thumbnail
                // cache.
                boolean isThumb = ThumbCache.isCacheFile(context, filePath);
                if (isThumb) {
                    entry.setLastModified(System.currentTimeMillis());
                }

                return true;
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Goes through getHandler, which creates the handler if it does not exist yet.
     */
    public void sendMessageNow(MessageCode code, final int arg1, final String... data) {
        AppUtils.sendMessage(this.getHandler(), code.getValue(), arg1, data);
    }

    public AppCompatActivity getRootActivity() {
        return this.getActivity();
    }

    public void sendMessage(MessageCode code, String... args) {
        this.sendMessageNow(code, 0, args);
    }

    /**
     * A new list of the same item objects, so changes to an item's fields are seen by the adapter.
     */
    public List getItems() {
        return new ArrayList(this.pageItems);
    }

    /**
     * Replaces the list: clears the queue, copies the items, numbers them 0..n-1 in code, rebuilds
     * the download queue from the remote ones and starts it if anything was queued. The code field
     * is written on the caller's own item objects. With refresh true the RecyclerView is notified.
     */
    public void setItems(List items, boolean refresh) {
        try {
            this.clearPending();
            this.stopDownload();
            try {
                this.clearItems();
                this.pageItems.clear();
                this.pageItems.addAll(new ArrayList(items));
                int index = 0;
                for (Iterator iterator = this.pageItems.iterator(); iterator.hasNext(); ++index) {
                    TaggedText item = (TaggedText) iterator.next();
                    item.code = index;
                }
                // The caller's list is passed, but it holds the same items just copied in.
                this.updateCacheList(items);
                // Stopping first makes updateDownloadState start the queue from a known state.
                this.stopDownload();
                this.updateDownloadState();
            } catch (Exception ignored) {
            }
            if (refresh) {
                this.refreshList();
            }
        } catch (Exception ignored) {
        }
    }

    public CacheManager getFileManager() {
        return this.fileManager;
    }

    public void showText(String message) {
    }

    public void setFitWidth(boolean fitWidth) {
        this.fitWidth = fitWidth;
    }

    /**
     * Built once on the main looper, so every message is handled on the main thread whoever sent
     * it.
     */
    public void initHandler() {
        if (this.messageHandler == null) {
            this.messageHandler = new Handler(Looper.getMainLooper(), (msg) -> this.handleMessage(msg));
        }
    }

    /**
     * The raw position is range-checked and then mapped through wrapPosition, so the item returned
     * may sit at a different index; null outside 0..count-1.
     */
    public TaggedText getItemAt(int position) {
        if (position >= 0 && position < this.getPageCount()) {
            int pageIndex = this.wrapPosition(position);
            return (TaggedText) this.pageItems.get(pageIndex);
        }
        return null;
    }

    /**
     * fitWidth is cleared on every change and set again only for horizontal mode with the
     * WEBTOON_HORZ_FIT layout.
     */
    public void setViewMode(WebtoonViewController.ScrollDirection mode) {
        this.viewMode = mode;
        this.fitWidth = false;
        if (this.viewMode == WebtoonViewController.ScrollDirection.VERT) {
            this.layoutResId = 2131493222;
        } else {
            this.layoutResId = 2131493223;
            if (MyApp.app.getViewLayout() == ViewLayout.WEBTOON_HORZ_FIT) {
                this.fitWidth = true;
            }
        }
    }

    /**
     * getCurrentPosition is already mapped, so getFilePath indexes the list directly.
     */
    public String getCurrentFilePath() {
        int position = this.getCurrentPosition();
        return this.getFilePath(position);
    }

    public void resizeImageView(TEzViewImage imageView, int width, int height) {
        if (this.viewMode == WebtoonViewController.ScrollDirection.VERT) {
            this.layoutVertical(imageView, width, height);
        } else {
            this.layoutHorizontal(imageView, width, height);
        }
    }

    /**
     * Indexes the list without mapping; "" outside 0..count-1.
     */
    public String getFilePath(int position) {
        if (position >= 0 && position < this.getPageCount()) {
            return ((TaggedText) this.pageItems.get(position)).text;
        }
        return "";
    }

    /**
     * A null bitmap leaves the view's size unchanged.
     */
    public void applyBitmapSize(TEzViewImage image, Bitmap bitmap) {
        if (bitmap != null) {
            try {
                this.resizeImageView(image, bitmap.getWidth(), bitmap.getHeight());
            } catch (Exception ignored) {
            }
        }
    }

    public String getFirstFilePath() {
        return this.getFilePath(0);
    }

    /**
     * The sizes set here are what getViewSize and getImageSize keep and cap against; null is
     * ignored.
     */
    public void setViewSize(Point size) {
        if (size != null) {
            this.viewWidth = size.x;
            this.viewHeight = size.y;
        }
    }

    /**
     * With an empty list the current path is used: wrapPosition clamps the listener's offset to -1
     * and then to 0, and getFilePath(0) returns "".
     */
    public String getLastFilePath() {
        try {
            return this.getPageCount() > 0 ? this.getFilePath(this.getPageCount() - 1) : this.getCurrentFilePath();
        } catch (Exception ignored) {
            return this.getCurrentFilePath();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        this.bindViewHolder((ImagePageAdapter.PageViewHolder) viewHolder, position);
    }

    public boolean isFitWidth() {
        return this.fitWidth;
    }

    /**
     * Exceptions from the display are swallowed here as well.
     */
    public void loadImageSafe(Context context, PageViewHolder holder, int position, long queryTime, String rawPath, TEzViewImage image, String p_path, Bitmap bitmap, boolean resetZoom) {
        try {
            this.displayImage(context, holder, position, queryTime, rawPath, image, p_path, bitmap, resetZoom);
        } catch (Exception ignored) {
        }
    }

    /**
     * A layout manager that is not a LinearLayoutManager throws on the cast and gives null.
     */
    public LinearLayoutManager getLayoutManager() {
        try {
            if (this.getRecyclerView() == null) {
                return null;
            } else {
                return (LinearLayoutManager) this.getRecyclerView().getLayoutManager();
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A null bitmap hides the view but is still passed to setBitmap; only a non-null bitmap
     * resizes the view.
     */
    public void showBitmap(TEzViewImage image, Bitmap bitmap) {
        try {
            if (bitmap == null) {
                AppUtils.hideView(image, false);
            } else {
                AppUtils.showView(image);
            }

            image.setBitmap(bitmap);
            this.applyBitmapSize(image, bitmap);
        } catch (Exception ignored) {
        }
    }

    /**
     * Creates the handler on first use if the constructor's call did not.
     */
    public Handler getHandler() {
        initHandler();
        return this.messageHandler;
    }

    /**
     * Off the main thread a list-update message is posted, which handleMessage turns into
     * notifyDataSetChanged on the main looper.
     */
    public void refreshList() {
        if (ThreadUtil.checkMainThread(false)) {
            this.notifyDataSetChanged();
        } else {
            this.sendMessage(MessageCode.CODE_FILELIST_UPDATE);
        }

    }

    /**
     * One runnable is created and reused, so each post runs a single downloadNext step.
     */
    public Runnable getLoadTask() {
        Runnable task = this.loadTask;
        if (task != null) {
            return task;
        } else {
            this.loadTask = () -> {
                this.downloadNext();
            };
            return this.loadTask;
        }
    }

    public void notifyAllChanged() {
        int size = this.getPageCount();
        this.refreshRange(0, size);
    }

    /**
     * Uses the last visible position unless the first visible one is at or past the last page,
     * then maps it. With 10 pages, first 3 and last 4 give 4; first 9 gives 9; with no layout
     * manager both are 0.
     */
    public int getCurrentPosition() {
        int lastPosition = this.getLastVisiblePosition();
        int firstPosition = this.getFirstVisiblePosition();
        if (firstPosition >= this.getPageCount() - 1) {
            lastPosition = firstPosition;
        }
        lastPosition = this.wrapPosition(lastPosition);
        return lastPosition;
    }

    /**
     * Does nothing off the main thread; out-of-range positions such as -1 from findFileIndex are
     * ignored.
     */
    public void showPageAt(int position) {
        if (!this.isMainThread()) {
            return;
        } else {
            try {
                if (position >= 0 && position < this.getItemCount()) {
                    this.notifyItemChanged(position);
                }
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * The listener's offset is clamped to 0..count-1: with 10 pages, 12 becomes 9 and -3 becomes
     * 0.
     */
    public int wrapPosition(int position) {
        int offset = this.listener.computeOffset(position, this.getPageCount());
        if (offset >= this.getPageCount()) {
            offset = this.getPageCount() - 1;
        }
        if (offset < 0) {
            offset = 0;
        }
        return offset;
    }

    public void updateItemByFile(String fileName) {
        if (fileName != null && !fileName.isEmpty()) {
            try {
                FileRecord record = FileRecord.parse(fileName);
                if (record == null) {
                    return;
                }
                String localFile = StorageHelper.normalizePath(this.getActivity(), record.getFirstSegment());
                // The normalized local path is matched against extra first, then text.
                int index = this.findFileIndex(this.pageItems, localFile);
                this.showPageAt(index);
            } catch (Exception ignored) {
            }
        }
    }

    public int getPageCount() {
        return this.pageItems.size();
    }

    /**
     * Same fallbacks as getFirstVisiblePosition.
     */
    public int getLastVisiblePosition() {
        int result = 0;
        try {
            LinearLayoutManager layout = this.getLayoutManager();
            if (layout == null) {
                return 0;
            }
            return layout.findLastVisibleItemPosition();
        } catch (Exception ignored) {
        }
        return result;
    }


    public void stopLoading() {
        stopDownload();
    }

    public void updateAllImages() {
        notifyAllChanged();
    }

    /**
     * A copy of the copy getItems already returns.
     */
    public List getItemsCopy() {
        return new java.util.ArrayList(getItems());
    }

    /** The pages and the queued downloads are dropped. */
    public void clearCache() {
        clearItems();
    }

    /** The adapter lets go of its list: no page shows any more. */
    public void detach() {
        clearItems();
        notifyDataSetChanged();
    }

    /** The webtoon list's last scroll (x, y), kept for the next layout. */
    private final Point scrollOffset = new Point();

    /**
     * A null offset is ignored; the values are copied, so the caller's Point is not kept.
     */
    public void setScrollOffset(Point offset) {
        if (offset != null) scrollOffset.set(offset.x, offset.y);
    }
}
