/*
 * Shows a dialog listing downloadable fonts, optionally narrowed to one fileName group picked from
 * a filter menu. The constructor loads every FontInfo into allFonts, caches one label per distinct
 * fileName in fontCache, fills filteredFonts, and wires a FileListView whose rows bind to
 * filteredFonts by adapter position. A main-looper handler carries the list work: MSG_LIST_UPDATE
 * rebuilds the rows from filteredFonts, MSG_LIST_SHOW only redraws them, and MSG_CLOSE dismisses.
 * Downloads and removals set loaded, which the Callback receives as isChanged when the dialog is
 * dismissed.
 */
package com.alvario.easyview.dialog;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import tree.TreeAdapter.AdapterCallback;
import tree.TreeNode;

import app.text.AttributeMap;

import app.files.FileRecord;
import app.files.FileUtils;

import app.viewer.BannerAdManager;
import app.viewer.FontUtils;
import app.viewer.FontUtils.FontInfo;
import app.viewer.MessageDispatcher;
import app.viewer.ThemeUtils;

import app.reader.settings.LogFilter;
import app.reader.settings.MessageCode;

import app.config.AppUtils;
import app.config.StorageHelper;

import app.cachesize.ThumbCache;

import app.image.BitmapUtils;

import app.theme.ThemeStyle;

import ui.filelist.ListBinder;

import download.DownloadCallback;

import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.DetailListAdapter;
import com.alvario.easyview.recyclerview.FileListView;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import loader.GlideLoader;

import com.alvario.easyview.MyApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class FontListDialog extends BaseDialog {

    /**
     * Receives the dialog and whether any font was downloaded, stopped or removed while it was
     * open; onDismissed ignores the returned value.
     */
    public static abstract class Callback {
        public abstract boolean onChanged(FontListDialog dialog, boolean isChanged);
    }

    //////////////////////////////////
    // Object Variables
    //////////////////////////////////
    private final Callback callback;
    /**
     * Null until the end of the constructor; list rebuilds and redraws are posted to it, so they
     * run on the main thread in the order posted.
     */
    android.os.Handler handler;
    /**
     * Lets the anonymous DialogListener reach this dialog, since inside it this means the
     * listener.
     */
    private final FontListDialog self = this;

    //////////////////////////////////
    // UI Variables
    //////////////////////////////////
    private final static ThemeStyle THEME = ThemeStyle.DARK_FULL;
    /**
     * Filled once in the constructor and only read afterwards; applyFilter copies from it.
     */
    private final List allFonts = new ArrayList<FontUtils.FontInfo>();
    /**
     * The fonts currently listed; row positions index straight into it, so it must match the
     * adapter's file list entry for entry, and MSG_LIST_UPDATE drops any font it cannot build a
     * record for.
     */
    private final List filteredFonts = new ArrayList<FontUtils.FontInfo>();
    private FileListView fontAdapter = null;
    /**
     * Set when a download stops or completes or a font is removed; handed to the Callback on
     * dismiss.
     */
    private boolean loaded = false;
    /**
     * Maps each distinct fileName to its display label; its key order defines the filter menu,
     * whose entry i + 1 is key i.
     */
    final AttributeMap fontCache = new AttributeMap();
    /**
     * filterKey names the saved preference; allValue is stored in place of an empty filter, and
     * loadSavedFilter turns it back into no filter.
     */
    private final String filterKey = "font.filter", allValue = "@all";

    //////////////////////////////////
    // Create
    //////////////////////////////////
    public FontListDialog(final AppCompatActivity activity, boolean isFitScreen, final Callback callback) {
        super(activity, 2131492992, 2131297455, THEME, true);
        this.callback = callback;
        this.handler = null;

        // allFonts is filled first because the label cache and both applyFilter calls below read
        // it.
        allFonts.clear();
        allFonts.addAll(FontUtils.loadFontList(activity));

        for (FontUtils.FontInfo info : (List<FontUtils.FontInfo>) allFonts) {
            // Only a non-empty fileName without a cached label is looked up, so a fileName shared
            // by many fonts is labelled once, and one whose label is empty never gets a filter
            // menu entry.
            if ((info.fileName != null) && !info.fileName.isEmpty() && fontCache.get(info.fileName).isEmpty()) {
                String languageLabel = AppUtils.getLanguageLabel(activity, info.fileName, 0);
                if ((languageLabel != null) && !languageLabel.isEmpty()) {
                    fontCache.put(info.fileName, languageLabel);
                }
            }
        }

        // Starts from the app language; when the filter view exists this is replaced below by the
        // saved filter.
        applyFilter(MyApp.config.getLanguage());

        final ImageView clickView = (ImageView) contentView.findViewById(R.id.f_title_icon);
        TextView view2 = (TextView) contentView.findViewById(R.id.f_title);
        if (view2 != null) AppUtils.setTextRes(view2, 2131821649);
        AppUtils.setTooltipFromResource(clickView, 2131821056);
        AppUtils.setTooltipFromResource(view2, 2131821056);

        ImageButton close = (ImageButton) contentView.findViewById(R.id.f_close);
        if (close != null) {
            close.setOnClickListener(v -> FontListDialog.this.onCloseClicked(v));
        }

        TextView help = (TextView) contentView.findViewById(R.id.f_help);
        if (help != null) {
            help.setOnClickListener(v -> FontListDialog.showHelp(activity, v));
        }

        TextView filter = (TextView) contentView.findViewById(R.id.f_filter);
        if (filter != null) {
            // The saved preference wins over the language filter set above; an empty result shows
            // the fallback label and lists all fonts.
            String filterText = loadSavedFilter(activity);
            AppUtils.setText(filter, getDisplayName(activity, filterText));
            // With no labels there is nothing to choose, so the filter control is hidden.
            if (fontCache.isEmpty()) {
                AppUtils.toggleInvisible(filter, false);
            }
            applyFilter(filterText);

            filter.setOnClickListener(v -> {
                FontListDialog.this.showFilterMenu(activity, filter, v);
            });
        }

        // Binds each row and handles its download, remove, style-link and thumbnail actions.
        final AdapterCallback adapterCallback = new AdapterCallback() {
            @Override
            public AppCompatActivity getActivity() {
                return activity;
            }

            @Override
            public void onExpandChanged(boolean positive, RecyclerView.ViewHolder holder) {
                // Turns the row's action icon upside down while expanded; a holder of another type
                // is ignored.
                try {
                    DetailListAdapter.DetailItemHolder holderEx = (DetailListAdapter.DetailItemHolder) holder;
                    holderEx.getActionIcon().setRotation(positive ? 180 : 0);
                } catch (Exception e) {
                }
            }

            @Override
            public void onBindView(RecyclerView.ViewHolder holder, final int pos, TreeNode node) {
                if (holder == null) return;

                try {
                    final DetailListAdapter.DetailItemHolder detailHolder = (DetailListAdapter.DetailItemHolder) holder;
                    applyStyleFromConfig(getActivity(), (ViewGroup) holder.itemView);

                    // The adapter position picks the font, which holds only while filteredFonts
                    // lines up with the rows built by MSG_LIST_UPDATE.
                    final int absPos = detailHolder.getAdapterPosition();
                    final FontInfo font = (FontInfo) filteredFonts.get(absPos);
                    final String family = font.family;
                    final String style = font.subfamily;

                    detailHolder.getTitleView().setMaxLine(1);
                    detailHolder.getTitleView().setFileType(false);
                    detailHolder.getTitleView().setText(font.filePath);

                    final TextView icon = (TextView) detailHolder.itemView.findViewById(R.id.f_expand);
                    applyFontIcon(icon);

                    final TextView font2 = (TextView) detailHolder.itemView.findViewById(R.id.f_info);
                    final TextView delete = (TextView) detailHolder.itemView.findViewById(R.id.f_delete);

                    // The info button is shown only when the font has a style link, and a click
                    // opens that link.
                    AppUtils.toggleInvisible(font2, !font.style.isEmpty());
                    if ((font2 != null) && !font.style.isEmpty()) {
                        try {
                            font2.setOnClickListener(v -> openFontStyle(activity, font, v));
                        } catch (Exception e) {}
                    }

                    // Downloads go into a font folder under the volume root resolved for #DOWN,
                    // and the local file takes the name AppUtils.getFileName gives for family.
                    final String downloadPath = AppUtils.joinPath(StorageHelper.getVolumeRootPath(activity, "#DOWN"), "font/");
                    final String filePath = AppUtils.joinPath(downloadPath, AppUtils.getFileName(family));

                    final TextView success = (TextView) detailHolder.itemView.findViewById(R.id.f_success);
                    // A valid local file means the font is already present, so the download button
                    // is swapped for a delete button.
                    boolean isValidFile = FileUtils.isValidFile(activity, filePath);
                    AppUtils.toggleInvisible(success, isValidFile);

                    if (isValidFile) {
                        AppUtils.hideView(icon);
                        AppUtils.showView(delete);
                        applyFavoriteIcon(delete);
                        if (delete != null) {
                            delete.setOnClickListener(v -> {
                                confirmRemove(activity, detailHolder, filePath, v);
                            });
                        }
                    } else {
                        AppUtils.showView(icon);
                        AppUtils.hideView(delete);
                    }

                    // A thumbnail is loaded only when subfamily is set: from the cached image at
                    // imagePath when that file exists, otherwise from subfamily itself.
                    if ((style != null) && !style.isEmpty()) {
                        try {
                            final String imagePath = getImagePath(activity, family);
                            boolean isImage = FileUtils.isValidFile(activity, imagePath);
                            AppUtils.toggleGone(detailHolder.getThumbnail(), isImage);
                            detailHolder.getThumbnail().setOnClickListener(v -> showImage(activity, imagePath, v));

                            (isImage ? GlideLoader.load(activity, imagePath) :
                                    GlideLoader.load(activity, style)
                            ).apply(GlideLoader.getOptions(false)).into(new CustomTarget() {
                                @Override
                                public void onResourceReady(Object resource, Transition transition) {
                                    setThumbnail((Bitmap) resource, transition);
                                }

                                @Override
                                public void onLoadCleared(Drawable placeholder) { }

                                @Override
                                public void onLoadFailed(Drawable errorDrawable) { super.onLoadFailed(errorDrawable); }

                                public void setThumbnail(final Bitmap resource, Transition transition) {
                                    try {
                                        // 뷰 홀더가 다른 항목에 재사용된 경우 무시한다.
                                        if (absPos != detailHolder.getAdapterPosition()) return;
                                        // Also compares filePath, since a filter change and
                                        // rebuild can put another font at the same position.
                                        final FontInfo current = (FontInfo) filteredFonts.get(detailHolder.getAdapterPosition());
                                        if (!font.filePath.equalsIgnoreCase(current.filePath)) return;

                                        detailHolder.getThumbnail().setImageBitmap(resource);
                                        AppUtils.showView(detailHolder.getThumbnail());

                                        // Only a bitmap fetched from subfamily is written to
                                        // imagePath, so later binds read it from the cache; one
                                        // already read from the cache is not saved again.
                                        if (!isImage) {
                                            BitmapUtils.saveBitmap(activity, imagePath, resource, true);
                                        }
                                    } catch (Exception e) { }
                                }
                            });
                        } catch (Exception e) { }                    } else {
                            AppUtils.hideView(detailHolder.getThumbnail());
                        }

                    // The download icon goes through confirmDownload, so the ad or confirmation
                    // step comes before downloadFont.
                    icon.setOnClickListener(v -> {startDownload(activity, downloadPath, family, filePath, font, v); });

                    ListBinder.setPathIcon(activity,detailHolder.getIconView(), family, true, FontListDialog.this.isStatusBarLight());
                } catch (Exception e) { }
            }

            // The click's view is not used; family is passed on as the download url.
            private void startDownload(AppCompatActivity activity, String folderPath, String url, String filePath, FontInfo font, View view) {
                confirmDownload(activity, folderPath, url, filePath, font);
            }

            private void confirmRemove(final AppCompatActivity activity, final DetailListAdapter.DetailItemHolder holder, final String filePath, final View view) {
                try {
                    // The row title, which is font.filePath, names the font in the confirmation;
                    // after removal refreshList rebuilds the rows.
                    FontUtils.confirmRemoveFont(activity, holder.getTitleView().getText().toString(), filePath, true, () -> refreshList());
                } catch (Exception e) { }
            }

            private static void showImage(AppCompatActivity activity, final String imagePath, final View view) {
                ImageDialog.show(activity, imagePath);
            }

            private void refreshList() {
                // Marks a change for the Callback and posts MSG_LIST_UPDATE 50 ms later, so the
                // rebuild runs from the handler and not inside the removal callback.
                loaded = true;
                AppUtils.sendFileMessageDelayed(handler, MessageCode.MSG_LIST_UPDATE.getCode(), 50);
            }

            private static void openFontStyle(AppCompatActivity activity, final FontInfo font, final View view) {
                try {
                    AppUtils.openUrl(activity, font.style);
                } catch (Exception e) {}
            }
        };

        // 폰트 설정: 리스트 어댑터를 설정한다.
        RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.f_list);
        // A single DetailListAdapter row type serves every item; selection, scrolling and search
        // filtering are turned off below.
        List list = Collections.singletonList(new DetailListAdapter(2131493207));
        fontAdapter = new FileListView(null, recyclerView, list, adapterCallback);
        fontAdapter.setSingleSelect(false);
        fontAdapter.setScrollable(false);
        fontAdapter.setSearchFilter(false);

        // 대화상자 리스너 설정
        this.setDialogListener(new DialogListener() {
            @Override
            public void onDismissed() {
                super.onDismissed();
                try {
                    // Runs after the base dismissal; loaded tells the Callback whether any font
                    // changed.
                    if (self.callback != null) self.callback.onChanged(self, loaded);
                } catch (Exception e) { }
            }

            @Override
            public void onShown() {
                super.onShown();
                try {
                    WindowUtils.adjustTopInset(self.getActivity(), contentView);
                } catch (Exception e) { }

                // Builds the items through MSG_LIST_UPDATE, which also refreshes the adapter.
                AppUtils.sendFileMessageNow(handler, MessageCode.MSG_LIST_UPDATE.getCode());
            }
        });

        try {
            // Created last; the listeners above read the handler field only when they run, so they
            // post to this main-looper handler.
            handler = new Handler(Looper.getMainLooper(), msg -> FontListDialog.this.handleMessage(msg));
        } catch (Exception e) { }
    }

    //////////////////////////////////
    // Sub functions
    //////////////////////////////////

    // 확인 대화상자 표시
    private void confirmDownload(AppCompatActivity activity, final String folderPath, final String url, final String filePath, final FontInfo font) {
        try {

            final Runnable onConfirm = new Runnable() {
                @Override
                public void run() {
                    downloadFont(activity, folderPath, url, filePath, font);
                }
            };

            // Ad-free users download at once; others get a confirmation whose positive button
            // passes onConfirm to the rewarded ad call.
            if (MyApp.config.isAdFree()) {
                onConfirm.run();
            } else {
                final AlertDialog.Builder builder = ThemeUtils.createDialogBuilderWithMode(activity, ThemeStyle.DARK, false);
                builder.setTitle(2131821649).setMessage(2131820839)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton(AppUtils.getStringRes(activity, 2131820720), (dialog, which) -> { FontListDialog.confirmRun(activity, onConfirm, dialog, which); });
                ThemeUtils.showDialog(activity, builder);
            }

        } catch (Exception e) { }
    }

    /**
     * The dialog and which arguments are not used; only the activity and onConfirm are passed on.
     */
    private static void confirmRun(AppCompatActivity activity, final Runnable onConfirm, DialogInterface dialog, int which) {
        BannerAdManager.showRewardedAd(activity, onConfirm);
    }

    // 폰트 파일을 다운로드한다.
    private void downloadFont(final AppCompatActivity activity, final String folderPath, final String url, final String filePath, final FontInfo font) {
        try {
            FileUtils.isPathAccessible(activity, folderPath);

            MyApp.config.showToast(activity, font.filePath, 0);
            FontUtils.downloadFont(activity, url, filePath, font.index, new DownloadCallback() {
                @Override
                public void onProgress(long downloadedSize, long totalSize) {
                    // Percent is computed only when the total is known: 512 of 2048 bytes shows
                    // the name, an arrow and 25.00%; a zero or negative total shows just the name,
                    // so nothing is divided by zero.
                    if (totalSize > 0) {
                        float per = downloadedSize * 100.0F / totalSize;
                        String message = font.filePath + " ⇒ " + String.format(Locale.getDefault(), "%.2f%%", per);
                        MyApp.config.showToast(activity, message, 0);
                    } else {
                        MyApp.config.showToast(activity, font.filePath, 0);
                    }
                }

                @Override
                public void onStart(long downloadedSize, long totalSize) {
                    // The start of a download is reported like a progress tick.
                    onProgress(downloadedSize, totalSize);
                }

                @Override
                public void onStop(long downloadedSize, long totalSize) {
                    try {
                        // A stopped download still counts as a change for the Callback.
                        loaded = true;
                        MyApp.config.closeToast();
                    } catch (Exception e) { }
                }

                @Override
                public void onError(String message) {
                    // An error only closes the toast; loaded is left as it was and the rows are
                    // not rebuilt.
                    MyApp.config.closeToast();
                }

                @Override
                public void onComplete() {
                    try {
                        loaded = true;
                        MyApp.config.closeToast();
                        // The rows are rebuilt 50 ms later, and binding then finds the new local
                        // file and shows the delete button.
                        AppUtils.sendFileMessageDelayed(handler, MessageCode.MSG_LIST_UPDATE.getCode(), 50);

                        MessageDispatcher.showResourceMessage(activity.getApplicationContext(), LogFilter.SYSTEM, 2131821764, false);
                    } catch (Exception e) { }
                }
            });

        } catch (Exception e) { }
    }

    /**
     * Returns the cached label for fileName, or the same resource string as the first filter menu
     * entry when none is cached.
     */
    String getDisplayName(Context context, String fileName) {
        String label = fontCache.get(fileName);
        if ((label == null) || label.isEmpty()) {
            label = AppUtils.getStringRes(context, 2131821048);
        }
        return label;
    }

    private FileListView getFontAdapter() {
        return fontAdapter;
    }

    static private void showHelp(AppCompatActivity activity, View view) {
        try {
            ThemeUtils.showMessageDialog(activity, AppUtils.getStringRes(activity, 2131821649), AppUtils.getStringRes(activity, 2131821051));
        } catch (Exception e) { }
    }

    // 메시지를 처리한다.
    private boolean handleMessage(Message msg) {
        // Reads what from a copy of the message; a failure while copying or mapping, or an unknown
        // code, returns false so the message stays unhandled.
        MessageCode code = null;
        try {
            Message message = new Message();
            message.copyFrom(msg);
            code = MessageCode.fromCode(message.what);
        } catch (Exception e) {
            return false;
        }
        if (code == null) return false;

        switch (code) {
            // Rebuilds the rows from filteredFonts, then selects and scrolls to the first row.
            case MSG_LIST_UPDATE:
                try {
                    List fileList = new ArrayList();
                    for (Iterator<FontInfo> it = ((List<FontInfo>) filteredFonts).iterator(); it.hasNext(); ) {
                        FontInfo font = it.next();
                        // Records are built from each font's family; fonts whose record cannot be
                        // made are left out of both lists, so rows keep matching filteredFonts.
                        FileRecord record = FileRecord.fromFileChecked(new File(font.family), true);
                        if (record == null) {
                            it.remove();
                            continue;
                        }
                        fileList.add(record);
                    }

                    getFontAdapter().setFiles(fileList, true, false);
                    getFontAdapter().refresh();
                    getFontAdapter().setSelectedIndex(0);
                    getFontAdapter().scrollTo(getFontAdapter().getSelectedIndex());
                    getFontAdapter().requestRefresh();

                } catch (Exception e) { }
                return true;
            // Only redraws the existing rows; the file list set by the last MSG_LIST_UPDATE is
            // kept.
            case MSG_LIST_SHOW:
                try {
                    getFontAdapter().requestRefresh();
                } catch (Exception e) { }
                return true;
            case MSG_CLOSE:
                try {
                    dismissDialog();
                } catch (Exception e) { }
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Names the thumbnail after the lowercased file name of urlString plus .jpg; if
     * AppUtils.getFileName returns Sample.TTF, the thumbnail name is sample.ttf.jpg.
     */
    private String getImagePath(Context context, String urlString) {
        String filePath = ThumbCache.getThumbFilePath(context, AppUtils.getFileName(urlString).toLowerCase() + ".jpg");
        return ThumbCache.buildCachePath(context, filePath, true);
    }

    private String loadSavedFilter(Context context) {
        String filter = "";
        try {
            String saved = MyApp.config.getPrefString(context, filterKey);
            if (saved == null) saved = MyApp.config.getLanguage();
            if (saved == null) saved = "";
            if (!saved.equalsIgnoreCase(allValue)) filter = saved;
        } catch (Exception e) { }
        return filter;
    }

    private void onCloseClicked(View v) {
        try {
            dismissDialog();
        } catch (Exception e) { }
    }

    /**
     * Uses the same full-screen background as applyFontIcon; only the windowed resource differs.
     */
    private void applyFavoriteIcon(TextView view) {
        if (isFullScreen()) {
            AppUtils.setBackgroundResTagged(view, 2131230957);
        } else {
            AppUtils.setBackgroundResTagged(view, 2131230901);
        }
    }

    private void applyFontIcon(TextView view) {
        if (isFullScreen()) {
            AppUtils.setBackgroundResTagged(view, 2131230957);
        } else {
            AppUtils.setBackgroundResTagged(view, 2131230900);
        }
    }

    /**
     * Entry 0 is the all-fonts label and entries 1 to n are the fontCache values in index order,
     * which FilterPicker maps back with keyAt(index - 1).
     */
    private void showFilterMenu(AppCompatActivity activity, TextView filter, View view) {
        try {
            List<String> menus = new ArrayList<>();
            menus.add(AppUtils.getStringRes(activity, 2131821048));
            for (int i = 0; i < fontCache.size(); i++) {
                menus.add(fontCache.valueAt(i));
            }
            AppUtils.showDialogList(filter, menus, new FilterPicker(this,activity,filter));
        } catch (Exception e) { }
    }

    /**
     * A null or empty name restores every font; otherwise only fonts whose fileName equals it
     * exactly, with case, are kept, so an unknown name empties the list. The rows themselves are
     * not rebuilt here.
     */
    void applyFilter(final String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            filteredFonts.clear();
            filteredFonts.addAll(allFonts);
        } else {
            filteredFonts.clear();

            for (FontInfo info : (List<FontInfo>) allFonts) {
                if (fileName.equals(info.fileName)) {
                    filteredFonts.add(info);
                }
            }
        }
    }

    /**
     * Stores allValue for a null or empty name, so a cleared filter is read back as no filter
     * instead of falling back to the app language.
     */
    void saveFilter(Context context, String fileName) {
        try {
            if ((fileName == null) || fileName.isEmpty()) {
                fileName = allValue;
            }
            MyApp.config.putPrefString(context, filterKey, fileName);
        } catch (Exception e) { }
    }
}
