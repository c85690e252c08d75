/*
 * Shows a list of image pages in a full-screen dialog, with a swipeable ViewPager2 for the main
 * view and a horizontal RecyclerView strip of the same pages below it. The list constructor builds
 * pageUrls, picks the start page and sets startPosition; setup then wires the buttons and views.
 * Pager pages load through Glide with filters and effects applied, while strip items load plain.
 * Each page change updates the counter, currentUrl and currentPath, and shows any link found in a
 * QR code on the current image. Effect or filter changes rebind every pager page, and dismissal
 * writes the saved effect settings back.
 */
package com.alvario.easyview.dialog;

import com.bumptech.glide.integration.webp.decoder.WebpDrawable;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.MultiFormatReader;

import app.viewer.option.ActionCommand;
import app.viewer.option.ReaderCallback;

import app.settings.EffectsPanel;
import app.reader.settings.PageType;

import app.files.FileRecord;
import app.files.FileType;
import app.files.FileUtils;

import app.image.AutoCrop;
import app.image.BitmapDecoder;
import app.image.BitmapUtils;
import app.image.Clock;
import app.image.MemoryCheck;

import app.config.AppUtils;
import app.config.StorageHelper;

import app.reader.settings.LogFilter;

import loader.GlideLoader;

import app.theme.ThemeStyle;

import app.viewer.FeatureGate;
import app.viewer.FileBrowser;
import app.viewer.MessageDispatcher;
import app.viewer.SystemBarUtils;
import app.viewer.ThemeUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.ezview.PageAnimation;
import com.alvario.easyview.ezview.TEzViewSimpleImage;
import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.recyclerview.WebtoonRecyclerView;
import com.alvario.easyview.recyclerview.Wrapper_LinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Both adapters, the page counter and the save loop read the same pageUrls list, so a strip index
 * and a pager index always name the same page.
 */
public class ImageViewerDialog extends BaseDialog2 {
    /**
     * Built once in the constructor from the PageType.TEXT style. applySettings reads its fields
     * back when the dialog is dismissed.
     */
    private final PageAnimation settings;
    /**
     * Page URLs in display order, held as a raw List of String. In reverse mode it holds the
     * caller's list back to front. Positions in both adapters index straight into it.
     */
    private final List pageUrls;
    /**
     * May be null. Every use in this class checks for null first, so with no listener, paths
     * resolve to themselves and the bookmark and saved checks never close the dialog.
     */
    private final Listener listener;
    private final int defaultPage;
    /**
     * The constructor path, lower-cased. The list constructor matches it against the page URLs
     * ignoring case. onShown opens the content panel only when this key is empty.
     */
    public final String baseKey;
    /**
     * URL of the page selected in the pager. onPageSelected replaces it on each selection, using
     * getUrlAt, which gives "" for an out-of-range position.
     */
    public String currentUrl;
    /**
     * currentUrl passed through resolvePath. The save, link, bookmark and QR steps use this value,
     * not the URL.
     */
    public String currentPath;
    /**
     * Link text decoded from a QR code on the current image, or "" when there is none. It holds
     * text only when that text contains "://".
     */
    public String qrText;
    /**
     * Set in onShown to the opposite of the full-screen-notch setting.
     */
    public boolean controlsVisible;
    /**
     * When true, pageUrls holds the input list reversed and updatePageCounter counts from the end.
     */
    public boolean reverseOrder;
    /**
     * Crop mode chosen in the filter menu. It starts as NONE and is passed to the transformations
     * only for static, current pager pages.
     */
    private AutoCrop filterMode;
    private EffectsPanel menuHelper;
    private EffectsPanel.AbstractChangeListener menuListener;
    /**
     * Stays -1 after the path-only constructor, and loadPageImage returns at once while it is
     * negative. Only the list constructor sets it to a real index.
     */
    private int startPosition;
    private WebtoonRecyclerView recyclerView;
    private PageAdapter pageAdapter;
    /**
     * Created once in initViews. scrollToPage hands it to the layout manager as the smooth
     * scroller, with the target position set first.
     */
    private com.alvario.easyview.recyclerview.SnapScroller snapHelper;
    private ViewPager2 viewPager;
    private ViewPagerAdapter viewPagerAdapter;
    /**
     * Set by a tap on a strip item just before the pager jumps to that item. The next
     * onPageSelected then skips scrolling the strip and clears the flag.
     */
    private boolean zoomed;

    /**
     * Takes a single path and seeds pageUrls with it. It leaves startPosition at -1 and does not
     * call setup, so on its own it builds the views but loads no image. A null path throws at
     * toLowerCase.
     */
    public ImageViewerDialog(AppCompatActivity activity, String path, Listener listener) {
        super(activity, R.layout.dialog_recyclerview, R.id.action_listview, THEME, false);
        this.settings = new PageAnimation(MyApp.instance.getStyleFor(PageType.TEXT));
        this.pageUrls = new ArrayList();
        this.defaultPage = 0;
        this.currentUrl = "";
        this.currentPath = "";
        this.qrText = "";
        this.controlsVisible = true;
        this.reverseOrder = false;
        this.filterMode = AutoCrop.NONE;
        this.menuHelper = null;
        this.menuListener = null;
        this.pendingPage = 0;
        this.startPosition = -1;
        this.recyclerView = null;
        this.pageAdapter = null;
        this.snapHelper = null;
        this.viewPager = null;
        this.viewPagerAdapter = null;
        this.zoomed = false;
        // Lower-casing is why the list constructor has to match page URLs ignoring case.
        String lowerPath = path.toLowerCase();
        this.listener = listener;
        this.baseKey = lowerPath;
        this.currentUrl = this.baseKey;
        this.currentPath = resolvePath(this.baseKey);
        // An empty path leaves pageUrls empty. The list constructor clears this entry anyway.
        if (!this.currentUrl.isEmpty()) this.pageUrls.add(this.currentUrl);
        this.pendingPage = 0;
        // These four views are final fields, so they must be looked up here, in the constructor
        // that every instance runs.
        this.topBar = (ViewGroup) getRootView().findViewById(R.id.layoutDialogTitle);
        this.bottomPanel = (ViewGroup) getRootView().findViewById(R.id.layoutOverlay);
        this.contentPanel = (ViewGroup) getRootView().findViewById(R.id.layout_problem_view);
        this.pageCounter = (TextView) getRootView().findViewById(R.id.textOverlayPage);
    }

    /**
     * Theme passed to the base dialog in the constructor.
     */
    private static final ThemeStyle THEME = ThemeStyle.BLACK_FULL;
    /**
     * Only hides the content panel through hideProgress. The overlay click and the title click
     * both end here.
     */
    private void dismissOverlay(AppCompatActivity activity) {
        hideProgress();
    }

    /**
     * Closes the dialog when the listener reports the current path as bookmarked. It does nothing
     * when the path is null or empty, when the listener is null or returns false, or when the
     * listener throws.
     */
    private void toggleBookmark(AppCompatActivity activity) {
        if (this.currentPath != null && !this.currentPath.isEmpty())
            try {
                if (this.listener != null && this.listener.isBookmarked(this.currentPath))
                    close();
            } catch (Exception ignored) {
            }
    }

    /**
     * Works as a toggle. If the content panel is visible, or there are no pages, the panel is
     * hidden; otherwise showPanel makes it visible. Any exception also hides the panel.
     */
    private void refreshPanel(AppCompatActivity activity) {
        try {
            if (AppUtils.isVisible(this.contentPanel) || this.pageUrls.isEmpty()) {
                hideProgress();
                return;
            }
            showPanel();
        } catch (Exception ignored) {
            hideProgress();
        }
    }

    /**
     * Opens the options dialog. The callback reads currentPath when the user confirms, not when
     * the dialog opens, so it saves the page shown at that moment. Only optVisible changes what
     * saveImages does.
     */
    private void showShareDialog(AppCompatActivity activity) {
        try {
            new SettingsDialog4(getActivity(), new SettingsDialog4.SettingsListener() {
                @Override
                public void onConfirmed(SettingsDialog4 dialog, boolean optVisible, boolean optSingle, boolean optExt) {
                    try {
                        saveImages(activity, currentPath, optVisible, optExt, optSingle);
                    } catch (Exception ignored) {
                    }
                }
            }).open();
        } catch (Exception ignored) {
        }
    }

    /**
     * Both opening the menu and choosing an item go through FeatureGate.ensureAccess. A choice
     * stores the new mode, updates the selection display and the button's selected state, then
     * rebinds every pager page so the new crop mode is used.
     */
    private void showFilterMenu(AppCompatActivity activity) {
        try {
            if (!FeatureGate.ensureAccess(activity)) return;
            View anchor = getRootView().findViewById(R.id.layoutImageViewer);
            ImageButton filterButton = getRootView().findViewById(R.id.btnMaskSetting);
            if (filterButton == null) return;
            SystemBarUtils.showListDialog(filterButton, R.array.menu_filter, this.filterMode.getIndex(),
                    new AppUtils.ItemSelectListener() {
                        @Override
                        public boolean onItemSelected(int index) {
                            try {
                                if (!FeatureGate.ensureAccess(activity)) return false;
                                // The index comes from the menu_filter array, and
                                // AutoCrop.fromIndex turns it back into a mode. getIndex gives the
                                // same index when the menu reopens.
                                AutoCrop mode = AutoCrop.fromIndex(index);
                                try {
                                    filterMode = mode;
                                    AppUtils.showSelection(activity, anchor, R.array.menu_filter, filterMode.getIndex());
                                    updateFilterIcon(filterButton);
                                } catch (Exception ignored) {
                                }
                                // This sits outside the inner try, so pages still rebind if the
                                // icon update throws. If the pager adapter was never created, the
                                // exception is caught and the item is reported as not handled.
                                viewPagerAdapter.refreshAll();
                                return true;
                            } catch (Exception e) {
                                return false;
                            }
                        }
                    });
        } catch (Exception ignored) {
        }
    }

    /**
     * Makes sure the effects panel exists and is bound to the controller layout before the text
     * dialog uses the same shared change listener.
     */
    private void showExportDialog(AppCompatActivity activity) {
        try {
            getMenuHelper(activity);
            TextDialog dialog = new TextDialog(activity, false, getMenuListener(activity));
            dialog.showDialog();
        } catch (Exception ignored) {
        }
    }

    // Restores the image settings captured when the dialog was created.
    private void applySettings(AppCompatActivity activity) {
        try {
            // Every value goes back under PageType.TEXT, the type the snapshot was read from. An
            // exception in any setter skips the rest, including saveSettings.
            MyApp.instance.setBlur(PageType.TEXT, this.settings.blur);
            MyApp.instance.setBlurMore(PageType.TEXT, this.settings.blurMore);
            MyApp.instance.setBoldText(PageType.TEXT, this.settings.bold);
            MyApp.instance.setBoldMore(PageType.TEXT, this.settings.boldMore);
            MyApp.instance.setContrast(PageType.TEXT, this.settings.contrast);
            MyApp.instance.setDarkMode(PageType.TEXT, this.settings.dark);
            MyApp.instance.setDarkMoreFlag(PageType.TEXT, this.settings.darkMore);
            MyApp.instance.setGammaMode(PageType.TEXT, this.settings.gamma);
            MyApp.instance.setGrayMode(PageType.TEXT, this.settings.gray);
            MyApp.instance.setInvert(PageType.TEXT, this.settings.invert);
            MyApp.instance.setSepia(PageType.TEXT, this.settings.sepia);
            MyApp.instance.setSharp(PageType.TEXT, this.settings.sharp);
            MyApp.instance.setGrayLow(PageType.TEXT, this.settings.grayLow);
            MyApp.instance.setColorLow(PageType.TEXT, this.settings.colorLow);
            MyApp.instance.setGrayHigh(PageType.TEXT, this.settings.grayHigh);
            MyApp.instance.setHighColor(PageType.TEXT, this.settings.colorHigh);
            MyApp.instance.setGrayNormal(PageType.TEXT, this.settings.grayNormal);
            MyApp.instance.setColorNormal(PageType.TEXT, this.settings.colorNormal);
            MyApp.instance.setGrayUltra(PageType.TEXT, this.settings.grayUltra);
            MyApp.instance.setUltraColor(PageType.TEXT, this.settings.colorUltra);
            // Persists the values written above.
            MyApp.instance.saveSettings(activity);
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens the link in a QR code found in the image at mixedPath. A null or empty path returns
     * without a message; an image with no code, or with text lacking "://", shows the no-result
     * message instead.
     */
    public static void openQrLink(AppCompatActivity activity, final String mixedPath) {
        if (mixedPath == null || mixedPath.isEmpty()) return;
        try {
            String qrUrl = decodeUrlFromImage(activity, mixedPath);
            if (qrUrl.isEmpty()) {
                MessageDispatcher.showSystemResource(activity, R.string.message_no_explains);
                return;
            }
            AppUtils.openUrl(activity, qrUrl);
        } catch (Exception ignored) {
        }
    }

    /**
     * Never returns null: every failure, including a missing bitmap or no code found, gives "".
     * The image is decoded with 1024 by 1024 size arguments, and its ARGB pixels go to ZXing's
     * luminance source and hybrid binarizer before MultiFormatReader tries the supported barcode
     * formats.
     */
    public static String decodeQrCode(AppCompatActivity activity, String mixedPath) {
        String result = "";
        if (mixedPath == null || mixedPath.isEmpty()) return result;
        try {
            Bitmap src = BitmapDecoder.decode(activity, mixedPath, 1024, 1024, Clock.MID, 0);
            if (src == null) return result;
            {
                // One int per pixel, with row stride equal to the width. For example, an 800 by
                // 600 bitmap fills 480,000 entries.
                int[] pixels = new int[src.getWidth() * src.getHeight()];
                src.getPixels(pixels, 0, src.getWidth(), 0, 0, src.getWidth(),
                        src.getHeight());
                RGBLuminanceSource source = new RGBLuminanceSource(src.getWidth(), src.getHeight(),
                        pixels);
                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                // ZXing throws when it finds no code; the catch below turns that into "".
                result = new MultiFormatReader().decode(bitmap).getText();
                if (result == null) result = "";
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    public static String decodeUrlFromImage(AppCompatActivity activity, String mixedPath) {
        String result = decodeQrCode(activity, mixedPath);
        if (result.contains("://")) return result;
        return "";
    }

    /**
     * Scrolls the thumbnail strip, not the pager. With a layout manager and the snap scroller it
     * starts the scroller's smooth scroll; without the snap scroller it uses the view's own smooth
     * scroll; with no layout manager it jumps straight there. Any exception, including a failed
     * cast, leaves the strip where it is.
     */
    private void scrollToPage(int index) {
        try {
            RecyclerView.LayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (lm != null) {
                if (this.snapHelper != null) {
                    this.snapHelper.setTargetPosition(index);
                    lm.startSmoothScroll(this.snapHelper);
                } else {
                    recyclerView.smoothScrollToPosition(index);
                }
            } else {
                recyclerView.scrollToPosition(index);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the filter button as selected whenever a crop mode other than NONE is active.
     */
    private void updateFilterIcon(ImageView button) {
        if (button == null) return;
        try {
            AppUtils.setSelectedState(button,
                    filterMode != AutoCrop.NONE);
        } catch (Exception ignored) {
        }
    }

    /**
     * Installs a non-reversed Wrapper_LinearLayoutManager on the strip with the given orientation.
     * The first argument is not read.
     */
    private void setupLayoutManager(ViewGroup layout_top, int orientation) {
        try {
            Wrapper_LinearLayoutManager wrapLayout = new Wrapper_LinearLayoutManager(recyclerView.getContext(),
                    orientation, false);
            wrapLayout.setOrientation(orientation);
            recyclerView.setLayoutManager(wrapLayout);
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the content panel, or hides it when there are no pages.
     */
    private void showPanel() {
        try {
            if (pageUrls.isEmpty()) {
                hideProgress();
                return;
            }
            AppUtils.showView(contentPanel);
        } catch (Exception ignored) {
            hideProgress();
        }
    }

    /**
     * Formats the counter as number/total. For example, with 5 pages at position 0 it shows "1/5"
     * normally and "5/5" in reverse mode, because total - position counts from the end of the
     * reversed list. Position 4 in reverse shows "1/5".
     */
    private void updatePageCounter(int position) {
        try {
            int total = this.pageUrls.size();
            int actual = reverseOrder ? total - position : position + 1;
            AppUtils.setText(pageCounter, actual + "/" + total);
        } catch (Exception ignored) {
        }
    }

    /**
     * Must run after the list is built, since the final setCurrentItem uses startPosition. It sets
     * up the strip first (snap scroller, adapter, horizontal layout, touch and zoom turned off),
     * then the pager. A missing strip or pager view makes it return early, leaving the later
     * fields null.
     */
    private void initViews(AppCompatActivity activity) {
        try {
            // In light theme the content panel gets a light grey background. When swiping is
            // turned off, the panel is disabled.
            if (contentPanel != null) {
                if (MyApp.instance.isLightTheme(activity))
                    contentPanel.setBackgroundColor(Color.parseColor("#EFEFEF"));
                if (!MyApp.instance.isSwipeEnabled())
                    contentPanel.setEnabled(false);
            }
            this.recyclerView = (WebtoonRecyclerView) getRootView().findViewById(R.id.webRecycler);
            if (this.recyclerView == null) return;
            {
                if (this.snapHelper == null)
                    this.snapHelper = new com.alvario.easyview.recyclerview.SnapScroller(this.recyclerView.getContext());
                this.pageAdapter = new PageAdapter();
                this.recyclerView.setAdapter(this.pageAdapter);
                setupLayoutManager(this.recyclerView,
                        RecyclerView.HORIZONTAL);
                // The strip ignores direct touch and zoom. Its items react only through their own
                // double-tap listeners.
                this.recyclerView.setDisableUserTouch(true);
                this.recyclerView.setZoomEnabled(false);
                this.viewPager = (ViewPager2) getRootView().findViewById(R.id.problem_view_pager);
                if (this.viewPager == null) return;
                this.viewPagerAdapter = new ViewPagerAdapter();
                // ViewPager2 keeps one page on each side of the current one created and bound, so
                // neighbouring pages are loaded before the user swipes to them.
                this.viewPager.setOffscreenPageLimit(1);
                // The swipe setting is read once here. Later, onMove, navigateByStep and strip
                // taps set pager input again.
                if (!MyApp.instance.isSwipeEnabled()) {
                    if (this.contentPanel != null) this.contentPanel.setEnabled(false);
                    this.viewPager.setUserInputEnabled(false);
                }
                this.viewPager.setAdapter(this.viewPagerAdapter);
                this.viewPager.setOrientation(
                        ViewPager2.ORIENTATION_HORIZONTAL);
                ViewPager2.OnPageChangeCallback pageChangeCallback =
                        new ViewPager2.OnPageChangeCallback() {
                            // Opens the decoded link only while the label is visible and the link
                            // text is non-empty.
                            private void onQrTap(TextView textQrTop,
                                                 AppCompatActivity activity, View v) {
                                if (!qrText.isEmpty() && AppUtils.isVisible(textQrTop))
                                    AppUtils.openUrl(activity, qrText);
                            }

                            // Called on each pager page change, including the programmatic jumps
                            // from setup and the strip. The steps run in order: counter, then URL
                            // and path, then the strip scroll, then the QR decode, which runs
                            // inside this callback.
                            @Override
                            public void onPageSelected(int position) {
                                super.onPageSelected(position);
                                updatePageCounter(position);
                                currentUrl = getUrlAt(position);
                                currentPath = resolvePath(currentUrl);
                                // Cleared before decoding so that a failing step cannot leave the
                                // previous page's link on the new page.
                                qrText = "";
                                // A strip tap already has its item on screen, so the strip is
                                // scrolled only for swipes and key navigation.
                                if (!zoomed) scrollToPage(position);
                                zoomed = false;
                                try {
                                    final TextView textQrTop = getRootView().findViewById(R.id.textQRCodeTop);
                                    qrText = decodeUrlFromImage(activity,
                                            currentPath);
                                    AppUtils.setVisible(textQrTop, !qrText.isEmpty());
                                    AppUtils.setText(textQrTop, qrText);
                                    // Visibility and text are set before this null check, so the
                                    // listener is attached only when the label view exists.
                                    if (textQrTop == null) return;
                                    {
                                        textQrTop.setOnClickListener(v -> onQrTap(textQrTop,
                                                activity, v));
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        };
                this.viewPager.registerOnPageChangeCallback(pageChangeCallback);
                // Shows the start page without animation. onShown repeats this once the dialog is
                // visible.
                this.viewPager.setCurrentItem(this.startPosition, false);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Called once for each pager holder. It limits zoom to the range 1 to 5 and routes reader key
     * events to one-page steps. A long press closes the dialog when the current path is
     * bookmarked. While an image is zoomed in, swiping between pages is locked.
     */
    private void setupImageListeners(AppCompatActivity activity,
                                     TEzViewSimpleImage imageView) {
        if (imageView == null) return;
        try {
            {
                imageView.setMinZoom(1.0F);
                imageView.setMaxZoom(5.0F);
                imageView.setOnListener(new ReaderCallback() {
                    @Override
                    public void onDialogDismiss() {
                    }

                    @Override
                    public boolean isAutoScrollEnabled() {
                        // Answering this query also toggles the content panel through
                        // refreshPanel. It always reports true.
                        refreshPanel(activity);
                        return true;
                    }

                    @Override
                    public boolean onKeyDown(boolean isSpace) {
                        // Key down moves forward one page and key up moves back one. The isSpace
                        // flag is not read.
                        return navigateByStep(true);
                    }

                    @Override
                    public boolean onKeyUp(boolean isSpace) {
                        return navigateByStep(false);
                    }

                    @Override
                    public boolean onCommandLongPress(MotionEvent ev,
                                                      ActionCommand command) {
                        if (currentPath != null && !currentPath.isEmpty()) {
                            if (listener != null && listener.isBookmarked(currentPath))
                                close();
                        }
                        return false;
                    }
                });
                imageView.setOnTouchImageViewListener(new com.alvario.easyview.imageview.ImageViewBase.ZoomListener() {
                    @Override
                    public void onMove() {
                        // For example, at zoom 2.0 swiping is off so dragging pans the image; back
                        // at 1.0 swiping follows the app setting again.
                        viewPager.setUserInputEnabled(MyApp.instance.isSwipeEnabled()
                                && imageView.getCurrentZoom() <= 1.0f);
                    }
                });
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Each button is wired only if its view exists, and each gets a tooltip and a click handler
     * that forwards to the matching show or toggle method. Exceptions stop the remaining wiring
     * without being reported.
     */
    private void setupButtons(AppCompatActivity activity) {
        try {
            if (this.bottomPanel != null)
                this.bottomPanel.setOnClickListener(v -> onOverlayClicked(activity, v));
            {
                View btn = (ImageButton) getRootView().findViewById(R.id.btnBack);
                if (btn != null) {
                    AppUtils.setTooltip(btn, R.string.settings_menu);
                    btn.setOnClickListener(v -> onBackClicked(v));
                }
            }
            {
                View btn = (ImageButton) getRootView().findViewById(R.id.btnOpen);
                if (btn != null) {
                    AppUtils.setTooltip(btn,
                            R.string.menu_indivisual);
                    btn.setOnClickListener(v -> onPanelClicked(activity, v));
                }
            }
            {
                View btn = (ImageButton) getRootView().findViewById(R.id.btnMaskSetting);
                if (btn != null)
                    btn.setOnClickListener(v -> onFilterClicked(activity, v));
                AppUtils.setTooltip(btn, R.string.title_category_filter);
                // Sets the button's starting selected state from filterMode, which is NONE at this
                // point.
                updateFilterIcon((ImageView) btn);
            }
            {
                View btn = (ImageButton) getRootView().findViewById(R.id.btnExport);
                if (btn != null) {
                    AppUtils.setTooltip(btn,
                            R.string.title_category_settings);
                    btn.setOnClickListener(v -> onExportClicked(activity, v));
                }
            }
            {
                View btn = (ImageButton) getRootView().findViewById(R.id.btnWebLink);
                if (btn != null) {
                    AppUtils.setTooltip(btn,
                            R.string.preference_web_source);
                    btn.setOnClickListener(v -> onLinkClicked(activity, v));
                }
            }
            {
                View btn = (ImageButton) getRootView().findViewById(R.id.btnSaveImage);
                if (btn != null) {
                    AppUtils.setTooltip(btn,
                            R.string.text_image_write_file);
                    btn.setOnClickListener(v -> onSaveClicked(activity, v));
                }
            }
            {
                ImageButton btn = getRootView().findViewById(R.id.btnIndivisual);
                if (btn != null) {
                    AppUtils.setTooltip(btn, R.string.message_select_action);
                    btn.setOnClickListener(v -> onBookmarkClicked(activity, v));
                    // The bookmark button is visible only when the app setting allows it.
                    AppUtils.setVisible(btn, MyApp.instance.isBookmarkShown());
                }
            }
            // Light theme restyles the bottom panel and gives the QR label a rounded background.
            if (MyApp.instance.isLightTheme(activity)) {
                applyTheme(activity, this.bottomPanel, null);
                AppUtils.setBackgroundResource(getRootView().findViewById(R.id.textQRCodeTop), R.drawable.rounded_top_right);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Creates the effects panel on first use and reuses it afterwards. It is bound to the
     * controller layout and the shared change listener.
     */
    private EffectsPanel getMenuHelper(AppCompatActivity activity) {
        if (this.menuHelper == null)
            this.menuHelper = new EffectsPanel(activity, isLightMode(),
                    (ViewGroup) getRootView().findViewById(R.id.layout_controller),
                    getMenuListener(activity));
        return this.menuHelper;
    }

    /**
     * Null or empty input gives "". Without a listener the value is returned unchanged; otherwise
     * the listener maps it.
     */
    private String resolvePath(String value) {
        if (value == null || value.isEmpty()) return "";
        return this.listener != null ? this.listener.resolvePath(value) : value;
    }

    /**
     * Created once and shared by the effects panel and the text dialog. The activity captured on
     * the first call is the one getActivity returns. Every change callback rebinds all pager
     * pages, so each page reloads with the new settings.
     */
    private EffectsPanel.AbstractChangeListener getMenuListener(AppCompatActivity activity) {
        if (this.menuListener == null)
            this.menuListener = new EffectsPanel.AbstractChangeListener() {
                @Override
                public void onAutoCropChanged(AutoCrop filterMode) {
                    // The filterMode parameter shadows the field and is not stored, so the
                    // dialog's own crop mode stays as the filter menu set it.
                    viewPagerAdapter.refreshAll();
                }

                @Override
                public void onBlurChanged(boolean enabled) {
                    viewPagerAdapter.refreshAll();
                }

                @Override
                public void onBlurMoreChanged(boolean enabled) {
                    viewPagerAdapter.refreshAll();
                }

                @Override
                public void onBoldChanged(boolean enabled) {
                    viewPagerAdapter.refreshAll();
                }

                @Override
                public void onBoldMoreChanged(boolean enabled) {
                    viewPagerAdapter.refreshAll();
                }

                @Override
                public void onContrastChanged(boolean enabled) {
                    viewPagerAdapter.refreshAll();
                }

                @Override
                public void onDarkChanged(boolean enabled) {
                    viewPagerAdapter.refreshAll();
                }

                @Override
                public void onDarkMoreChanged(boolean enabled) {
                    viewPagerAdapter.refreshAll();
                }

                @Override
                public void onGammaChanged(boolean enabled) {
                    viewPagerAdapter.refreshAll();
                }

                @Override
                public void onGrayChanged(boolean enabled) {
                    viewPagerAdapter.refreshAll();
                }

                @Override
                public void onInvertChanged(boolean enabled) {
                    viewPagerAdapter.refreshAll();
                }

                @Override
                public void onSepiaChanged(boolean enabled) {
                    viewPagerAdapter.refreshAll();
                }

                @Override
                public void onSharpChanged(boolean enabled) {
                    viewPagerAdapter.refreshAll();
                }

                @Override
                public void onTextArtLowChanged(boolean enabled) {
                    viewPagerAdapter.refreshAll();
                }

                @Override
                public void onTextArtLowColorChanged(boolean enabled) {
                    viewPagerAdapter.refreshAll();
                }

                @Override
                public void onTextArtMoreChanged(boolean enabled) {
                    viewPagerAdapter.refreshAll();
                }

                @Override
                public void onTextArtMoreColorChanged(boolean enabled) {
                    viewPagerAdapter.refreshAll();
                }

                @Override
                public void onTextArtNormalChanged(boolean enabled) {
                    viewPagerAdapter.refreshAll();
                }

                @Override
                public void onTextArtNormalColorChanged(boolean enabled) {
                    viewPagerAdapter.refreshAll();
                }

                @Override
                public void onTextArtUltraChanged(boolean enabled) {
                    viewPagerAdapter.refreshAll();
                }

                @Override
                public void onTextArtUltraColorChanged(boolean enabled) {
                    viewPagerAdapter.refreshAll();
                }

                @Override
                public AppCompatActivity getActivity() {
                    return activity;
                }
            };
        return this.menuListener;
    }

    /**
     * Bounds-checked lookup. RecyclerView's NO_POSITION (-1), or any index past the end, gives "".
     */
    public String getUrlAt(int position) {
        return position >= 0 && position < this.pageUrls.size() ? (String) this.pageUrls.get(position) : "";
    }

    /**
     * Returns true only when the pager moved. When swiping is turned off it also locks the panel
     * and pager, then returns false. For example, with 3 pages at position 2, a forward step fails
     * because 2 < 2 is false, and the method returns false.
     */
    private boolean navigateByStep(boolean forward) {
        try {
            if (!MyApp.instance.isSwipeEnabled()) {
                this.contentPanel.setEnabled(false);
                this.viewPager.setUserInputEnabled(false);
                return false;
            }
            int position = this.viewPager.getCurrentItem();
            // Records the position before the move.
            this.pendingPage = position;
            if (!forward) {
                if (position > 0) {
                    this.viewPager.setCurrentItem(position - 1, false);
                    return true;
                }
            } else if (position < this.viewPagerAdapter.getItemCount() - 1) {
                // pendingPage still equals position here, so this is position + 1.
                this.viewPager.setCurrentItem(this.pendingPage + 1, false);
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Hides the content panel.
     */
    private void hideProgress() {
        AppUtils.hideView(this.contentPanel);
    }

    /**
     * Overlay taps hide the content panel.
     */
    private void onOverlayClicked(AppCompatActivity activity, View v) {
        dismissOverlay(activity);
    }

    private void onBackClicked(View v) {
        try {
            close();
        } catch (Exception ignored) {
        }
    }

    private void onPanelClicked(AppCompatActivity activity, View v) {
        refreshPanel(activity);
    }

    private void onFilterClicked(AppCompatActivity activity, View v) {
        showFilterMenu(activity);
    }

    private void onExportClicked(AppCompatActivity activity, View v) {
        showExportDialog(activity);
    }

    /**
     * Opens the current page's file, not its URL.
     */
    private void onLinkClicked(AppCompatActivity activity, View v) {
        openLink(activity, this.currentPath);
    }

    private void onSaveClicked(AppCompatActivity activity, View v) {
        showShareDialog(activity);
    }

    private void onBookmarkClicked(AppCompatActivity activity, View v) {
        toggleBookmark(activity);
    }

    /**
     * Title taps do the same as overlay taps.
     */
    private void onTitleClicked(AppCompatActivity activity, View v) {
        dismissOverlay(activity);
    }

    /**
     * onImageSized has an empty body in this class, so the size goes nowhere unless a subclass
     * overrides it.
     */
    public void loadImageSize(TEzViewSimpleImage imageView, int width, int height,
                              boolean isCurrent) {
        onImageSized(imageView, width, height, isCurrent);
    }

    /**
     * A null bitmap throws here and is caught, so showBitmap is still reached by the caller.
     */
    public void loadBitmap(TEzViewSimpleImage imageView, Bitmap bitmap, boolean isCurrent) {
        try {
            loadImageSize(imageView, bitmap.getWidth(), bitmap.getHeight(), isCurrent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses the intrinsic size. Android reports -1 for drawables that have no intrinsic size.
     */
    public void loadDrawable(TEzViewSimpleImage imageView, Drawable drawable,
                             boolean isCurrent) {
        try {
            loadImageSize(imageView, drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), isCurrent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Parses path as a FileRecord and uses its path when parsing succeeds. StorageHelper then maps
     * it, falling back to the unmapped path when the result is null or empty, and the result is
     * opened externally.
     */
    public void openLink(AppCompatActivity activity, String path) {
        try {
            if (path == null || path.isEmpty()) return;
            FileRecord file = FileRecord.parse(path);
            if (file != null) path = file.getPath();
            String normalized = StorageHelper.resolvePath(activity, path);
            if (normalized == null || normalized.isEmpty()) normalized = path;
            AppUtils.openExternal(activity, normalized);
        } catch (Exception ignored) {
        }
    }

    /**
     * Adapter for the thumbnail strip. Its items load static and untransformed images, and a tap
     * on one moves the pager.
     */
    public class PageAdapter extends RecyclerView.Adapter {
        @Override
        public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.list_photo_saver_item, parent, false);
            return new PageViewHolder(v);
        }

        /**
         * Uses the holder's current adapter position, not the position argument, and returns for
         * any out-of-range index. The URL and position are captured at bind time for the listener
         * below.
         */
        public void bindPage(PageViewHolder holder, int position) {
            try {
                final int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition < 0 || adapterPosition >= pageUrls.size()) return;
                final String url = getUrlAt(adapterPosition);
                // isCurrent false makes loadPageImage reset the height and zoom, skip the
                // transformations and never animate.
                loadPageImage(getActivity(), holder.getImageView(), url, false);
                holder.getImageView().setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                    @Override
                    public boolean onDoubleTapEvent(MotionEvent e) {
                        try {
                            if (listener != null && listener.isSaved(url)) {
                                close();
                                return true;
                            }
                            // Android reports each event inside a double-tap gesture here, so this
                            // branch may run more than once per gesture. A saved URL closes the
                            // dialog; otherwise the gesture acts as a single tap.
                            return onSingleTapConfirmed(e);
                        } catch (Exception ignored) {
                        }
                        return false;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        return false;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        try {
                            // A denied feature check also locks pager swiping.
                            if (!FeatureGate.ensureAccess(getActivity())) {
                                viewPager.setUserInputEnabled(false);
                                return false;
                            }
                            // Set before the jump so that onPageSelected skips scrolling the
                            // strip, which already shows this item.
                            zoomed = true;
                            viewPager.setUserInputEnabled(MyApp.instance.isSwipeEnabled());
                            viewPager.setCurrentItem(adapterPosition,
                                    false);
                            return true;
                        } catch (Exception e1) {
                        }
                        return false;
                    }
                });
            } catch (Exception ignored) {
            }
        }

        /**
         * Same count as the pager adapter, so the strip and pager always have matching item
         * counts.
         */
        @Override
        public int getItemCount() {
            return pageUrls.size();
        }

        public class PageViewHolder extends RecyclerView.ViewHolder {
            private final TEzViewSimpleImage imageView;

            public PageViewHolder(View itemView) {
                super(itemView);
                this.imageView = (TEzViewSimpleImage) itemView.findViewById(R.id.imagePhotoSaver);
            }

            public TEzViewSimpleImage getImageView() {
                return imageView;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPage((PageViewHolder) holder, position);
        }
    }

    /**
     * Adapter for the main pager. Each bind reloads the page as current, with transformations and
     * possible animation.
     */
    public class ViewPagerAdapter extends RecyclerView.Adapter {
        ViewPagerAdapter() {
        }

        @Override
        public ViewPagerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.problem_image_item, parent, false);
            return new ViewPagerHolder(v);
        }

        public void bindPageHolder(ViewPagerHolder holder, int position) {
            // Only a null holder fails this test. The holder's adapter position is used, not the
            // position argument.
            if (holder instanceof ViewPagerHolder) {
                final ViewPagerHolder vh = (ViewPagerHolder) holder;
                vh.bindImage(vh.getAdapterPosition());
            }
        }

        /**
         * Marks every index from 0 to the item count minus 1 as changed, so each bound page
         * rebinds and reloads with the current filter and effects.
         */
        public void refreshAll() {
            try {
                for (int i = 0; i < getItemCount(); i++)
                    notifyItemChanged(i);
            } catch (Exception ignored) {
            }
        }

        @Override
        public int getItemCount() {
            return pageUrls.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPageHolder((ViewPagerHolder) holder, position);
        }
    }

    /**
     * Loads one page image into imageView. It returns at once until startPosition is set, or when
     * the view is null. Current pages, which come from the pager, get the transformations and may
     * animate; other pages, from the strip, get a wrap-content height, zoom 1 and a static image.
     * Any exception leaves the view unchanged.
     */
    public void loadPageImage(final AppCompatActivity activity, TEzViewSimpleImage imageView,
                              final String url, boolean isCurrent) {
        if (this.startPosition < 0) return;
        if (imageView == null) return;
        try {
            final String resolvedPath = resolvePath(url);
            if (isCurrent) {
                url.equalsIgnoreCase(getUrlAt(this.viewPager.getCurrentItem()));
                // Tags the view with the page URL.
                imageView.fileName2 = url;
            }
            // The dialog window's decor view supplies the width and height passed to the
            // transformations.
            final Window window = getAlertDialog().getWindow();
            final View b_top = window.getDecorView();
            if (!isCurrent) {
                try {
                    imageView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    imageView.setZoom(1.0F);
                } catch (Exception ignored) {
                }
            }
            // Animated only if the file type is animated and the memory check allows decoding.
            // Strip items are forced static on the next line.
            boolean isAnimatedImage =
                    FileType.isAnimated(resolvedPath) && MemoryCheck.canDecode(activity, resolvedPath);
            if (!isCurrent) isAnimatedImage = false;
            BaseRequestOptions requestOptions =
                    GlideLoader.buildOptions(
                            Clock.AUTO, isAnimatedImage);
            List transformations = new ArrayList<>();
            // The crop mode is forced to NONE for animated images. Transformations are built only
            // for the current page.
            if (isCurrent)
                transformations = TEzViewText.buildTransformations(activity, resolvedPath,
                        b_top.getWidth(), b_top.getHeight(),
                        isAnimatedImage ?
                                AutoCrop.NONE : this.filterMode,
                        MyApp.instance.getTransformOption());
            // An empty list leaves the request options unchanged.
            if (!transformations.isEmpty())
                requestOptions = (RequestOptions) requestOptions.transform(new MultiTransformation(transformations));
            // The animated branch delivers a Drawable and the static branch a Bitmap, because each
            // target casts the resource it receives to that type.
            if (isAnimatedImage) {
                GlideLoader.loadAnimated(activity, imageView, resolvedPath, R.drawable.glide_image_brown).apply(requestOptions).into(
                        new CustomTarget() {
                            @Override
                            public void onResourceReady(Object resource, Transition transition) {
                                onDrawableReady((Drawable) resource, transition);
                            }

                            @Override
                            public void onLoadCleared(Drawable errorDrawable) {
                            }

                            @Override
                            public void onLoadFailed(Drawable placeholder) {
                                super.onLoadFailed(placeholder);
                            }

                            // Records the URL again, then reports the size before showing the
                            // drawable.
                            public void onDrawableReady(Drawable resource, Transition transition) {
                                try {
                                    imageView.fileName2 = url;
                                    loadDrawable(imageView, resource, isCurrent);
                                    showDrawable(imageView, resource);
                                } catch (Exception ignored) {
                                }
                            }
                        });
            } else {
                ((com.bumptech.glide.RequestBuilder) GlideLoader.load(activity, imageView, resolvedPath, R.drawable.glide_image_brown).apply(requestOptions).dontAnimate()).into(
                        new CustomTarget() {
                            @Override
                            public void onResourceReady(Object resource, Transition transition) {
                                onBitmapReady((Bitmap) resource, transition);
                            }

                            @Override
                            public void onLoadCleared(Drawable errorDrawable) {
                            }

                            @Override
                            public void onLoadFailed(Drawable placeholder) {
                                super.onLoadFailed(placeholder);
                            }

                            // Reports the size, then shows the bitmap.
                            public void onBitmapReady(Bitmap resource, Transition transition) {
                                try {
                                    loadBitmap(imageView, resource, isCurrent);
                                    showBitmap(imageView, resource);
                                } catch (Exception ignored) {
                                }
                            }
                        });
            }
        } catch (Exception ignored) {
        }
    }

    public void showBitmap(TEzViewSimpleImage imageView, Bitmap bitmap) {
        try {
            imageView.setImageBitmap(bitmap);
        } catch (Exception ignored) {
        }
    }

    /**
     * Chooses between a still bitmap and a running animation. GIF and WebP drawables give their
     * first frame and frame count; other drawables are rendered to a bitmap. For example, a
     * 12-frame GIF starts animating as a drawable, while a 1-frame GIF, or a plain bitmap whose
     * count stays 0, is shown as a bitmap.
     */
    public void showDrawable(TEzViewSimpleImage imageView, Drawable drawable) {
        try {
            Bitmap animatedBitmap = null;
            int animatedFrameCount = 0;
            try {
                if (drawable instanceof GifDrawable) {
                    animatedBitmap = ((GifDrawable) drawable).getFirstFrame();
                    animatedFrameCount = ((GifDrawable) drawable).getFrameCount();
                }
            } catch (Exception ignored) {
            }
            try {
                if (animatedBitmap == null && drawable instanceof WebpDrawable) {
                    animatedBitmap = ((WebpDrawable) drawable).getFirstFrame();
                    animatedFrameCount = ((WebpDrawable) drawable).getFrameCount();
                }
            } catch (Exception ignored) {
            }
            if (animatedBitmap == null) {
                try {
                    // The plain conversion only checks that a bitmap can be made. The bitmap kept
                    // is drawn over black.
                    animatedBitmap = BitmapUtils.toBitmap(drawable);
                    if (animatedBitmap != null)
                        animatedBitmap = BitmapUtils.toBitmapOnColor(getActivity(), drawable,
                                Color.BLACK);
                } catch (Exception ignored) {
                }
            }
            try {
                // Last fallback when nothing else gave a bitmap.
                if (animatedBitmap == null && drawable instanceof BitmapDrawable)
                    animatedBitmap = ((BitmapDrawable) drawable).getBitmap();
            } catch (Exception ignored) {
            }
            // Single-frame images are shown as a bitmap; animations keep their drawable.
            if (animatedBitmap != null && animatedFrameCount <= 1) {
                try {
                    showBitmap(imageView, animatedBitmap);
                } catch (Exception ignored) {
                }
            } else {
                try {
                    // Only animated drawables, or cases with no bitmap, reach this branch.
                    if (drawable instanceof Animatable)
                        ((Animatable) drawable).start();
                } catch (Exception ignored) {
                }
                try {
                    imageView.setImageDrawable(drawable);
                } catch (Exception e) {
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Exits when the feature check fails or path does not parse as a FileRecord; beyond that
     * check, path is not used. With optVisible, the file at currentPath is copied to the save
     * folder. Otherwise every page is copied to its own numbered file, and one message is shown if
     * any copy succeeds.
     */
    public void saveImages(Context activity, String path, boolean optVisible,
                           boolean optSingle, boolean optExt) {
        try {
            if (!FeatureGate.ensureAccess(getActivity()))
                return;
            FileRecord file = FileRecord.parse(path);
            if (file == null) return;
            if (optVisible) {
                String targetPath = FileBrowser.getSavePath(activity, true);
                // A true result counts as success, both here and in the loop below.
                boolean no = FileUtils.copyFileContent(activity, targetPath, this.currentPath, true);
                if (no)
                    MessageDispatcher.showText(activity.getApplicationContext(), LogFilter.SYSTEM, MyApp.instance.getString(activity, R.string.message_saved_page_count));
            } else {
                int successCount = 0;
                int totalPages = pageUrls.size();
                for (int i = 0; i < totalPages; i++) {
                    String url_mangaPage = getUrlAt(i);
                    String resolved = resolvePath(url_mangaPage);
                    // Formatted with the pattern yyyyMMdd_HHmmss at each iteration. It is passed
                    // with a trailing underscore, together with the 1-based page number, so index
                    // 0 gets number 1.
                    String timestamp = AppUtils.formatDate(System.currentTimeMillis(),
                            "yyyyMMdd_HHmmss");
                    String targetPath = FileBrowser.getPagedSavePath(activity,
                            timestamp + "_", i + 1);
                    boolean no = FileUtils.copyFileContent(activity, targetPath, resolved, true);
                    if (no) successCount++;
                }
                if (successCount > 0)
                    MessageDispatcher.showText(activity.getApplicationContext(), LogFilter.SYSTEM, MyApp.instance.getString(activity, R.string.message_saved_page_count));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Pager page holder. Its listeners are attached once in the constructor and stay with the
     * holder when it is rebound.
     */
    public class ViewPagerHolder extends RecyclerView.ViewHolder {
        private final TEzViewSimpleImage imageView;

        ViewPagerHolder(View itemView) {
            super(itemView);
            this.imageView = (TEzViewSimpleImage) itemView.findViewById(R.id.imagePhotoSaver);
            setupImageListeners(getActivity(), this.imageView);
        }

        public TEzViewSimpleImage getImageView() {
            return imageView;
        }

        /**
         * Uses the adapter position, not the argument. A recycled or refreshed page is loaded as
         * current, and a zoomed view is reset to zoom 1.
         */
        public void bindImage(int position) {
            final int adapterPosition = getAdapterPosition();
            String url_mangaPage = getUrlAt(adapterPosition);
            if (getImageView() == null) return;
            {
                loadPageImage(getActivity(), getImageView(),
                        url_mangaPage, true);
                if (getImageView().isZoomed()) {
                    getImageView().setZoom(1.0F);
                }
            }
        }
    }

    /**
     * Has an empty body here. All size reports from loadImageSize end in this method.
     */
    public void onImageSized(TEzViewSimpleImage imageView, int width, int height,
                             boolean isCurrent) {
    }

    /**
     * The buttons and title are wired first, then initViews creates the adapters, then the base
     * dialog is built and its content set. The show callback sizes the root view and jumps to the
     * start page; the dismiss callback writes back the effect settings and then notifies the
     * listener.
     */
    public void setup(AppCompatActivity activity) {
        try {
            // Android does not dismiss a non-cancelable dialog on back press or outside touch, so
            // it closes only through close.
            getDialog().setCancelable(false);
            if (this.topBar != null)
                this.topBar.setOnClickListener(v -> onTitleClicked(activity, v));
            setupButtons(activity);
            initViews(activity);
            buildDialog();
            setContentView();
            setCallback(new ThemedDialog.LifecycleCallback() {
                @Override
                public void onShown() {
                    try {
                        controlsVisible = !MyApp.instance.isFullScreenNotch(activity);
                        Window window = getAlertDialog().getWindow();
                        if (window != null) {
                            Rect r = new Rect();
                            window.getDecorView().getWindowVisibleDisplayFrame(r);
                            // Uses the window's visible frame. For example, a frame 1920 pixels
                            // high gives a minimum height of 960 and a layout height of 1920.
                            getRootView().setMinimumHeight(
                                    (int) ((float) r.height() * 0.5f));
                            getRootView().getLayoutParams().height = r.height();
                        }
                    } catch (Exception ignored) {
                    }
                    if (listener != null) listener.onStateChanged();
                    // With an empty base key, the content panel opens on show.
                    if (baseKey == null || baseKey.isEmpty()) showPanel();
                    pendingPage = startPosition;
                    // Repeats the start-page jump after the dialog is shown, without animation.
                    viewPager.setCurrentItem(startPosition, false);
                }

                @Override
                public void onDismissed() {
                    super.onDismissed();
                    // Effect settings are restored before refreshState, so the listener sees the
                    // restored values.
                    applySettings(activity);
                    if (listener != null) listener.refreshState();
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Title area. setup gives it a click handler that hides the content panel.
     */
    public final ViewGroup topBar;
    private final ViewGroup bottomPanel;
    private final ViewGroup contentPanel;
    private final TextView pageCounter;
    /**
     * Page index saved before a move or at the start. Only navigateByStep reads it.
     */
    private int pendingPage;

    /**
     * Main entry point. It builds the page list, finds the start page, then calls setup. The
     * delegated constructor's lower-cased path is matched against the list here.
     */
    public ImageViewerDialog(AppCompatActivity activity, boolean optRtl,
                             List<String> listUrl, String path, Listener listener) {
        this(activity, path, listener);
        this.reverseOrder = optRtl;
        // Removes the entry the delegated constructor added, so the base key appears only as the
        // comments below describe.
        this.pageUrls.clear();
        if (this.reverseOrder) {
            // Inserting each item at index 0 reverses the order: for example, [a, b, c] becomes
            // [c, b, a].
            for (String url_mangaPage : listUrl)
                this.pageUrls.add(0, url_mangaPage);
        } else {
            this.pageUrls.addAll(listUrl);
        }
        this.currentUrl = this.baseKey;
        this.pendingPage = 0;
        if (!this.currentUrl.isEmpty()) {
            // baseKey is lower-cased, so entries are matched ignoring case. baseKey is added at
            // index 0 only when no entry matches.
            int found = -1;
            // Stops at the first match. For example, key "p2.jpg" against ["P1.jpg", "P2.JPG"]
            // finds index 1, and currentUrl becomes "P2.JPG" with its original case.
            for (int i = 0; i < this.pageUrls.size() && found < 0; i++)
                if (this.currentUrl.equalsIgnoreCase((String) this.pageUrls.get(i))) found = i;
            if (found < 0) {
                this.pageUrls.add(0, this.currentUrl);
                found = 0;
            }
            this.currentUrl = (String) this.pageUrls.get(found);
            this.pendingPage = found;
        }
        // With an empty base key and a non-empty list, the first page becomes the start.
        if (this.currentUrl.isEmpty() && !this.pageUrls.isEmpty()) {
            this.pendingPage = 0;
            this.currentUrl = (String) this.pageUrls.get(0);
        }
        // Setting a non-negative start position here is what lets loadPageImage load images.
        this.startPosition = this.pendingPage;
        this.currentPath = resolvePath(this.currentUrl);
        // Called last, so both adapters see the finished list and initViews can jump to
        // startPosition.
        setup(activity);
    }

    /**
     * Callbacks supplied by the caller. Every one of them is optional, because each call site
     * checks the listener for null.
     */
    public static abstract class Listener {
        /**
         * Maps a page URL to the path used for loading, QR decoding, saving and opening.
         */
        public abstract String resolvePath(String value);

        /**
         * A true result closes the dialog, from the bookmark button or a long press.
         */
        public abstract boolean isBookmarked(String value);

        /**
         * A true result for a strip item's URL closes the dialog on double tap.
         */
        public abstract boolean isSaved(String value);

        /**
         * Called each time the dialog is shown, after the root view is sized.
         */
        public abstract void onStateChanged();

        /**
         * Called after dismissal, once the effect settings have been written back.
         */
        public abstract void refreshState();
    }
}
