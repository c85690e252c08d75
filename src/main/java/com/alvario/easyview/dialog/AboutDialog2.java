/*
 * Shows a dialog with a title, a message and, when the url parses as a FileRecord and the file
 * views exist, the file's name, its folder and a thumbnail that Glide loads asynchronously. The
 * constructor fills the views and wires the click handlers, then creates the dialog; light-theme
 * styling waits for the onShown callback. A tap on the body, the footer or either button closes
 * the dialog and then reports to the ActionListener: the body and footer report the url, and each
 * button reports its own action. A cancel reports the primary action, and every listener exception
 * is caught and dropped.
 */
package com.alvario.easyview.dialog;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import app.files.FileRecord;

import app.image.Clock;
import app.image.ThumbnailCache;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import loader.GlideLoader;

import com.alvario.easyview.MyApp;

import java.util.ArrayList;
import java.util.List;

import app.config.AppUtils;
import app.config.StorageHelper;
import ui.filelist.ListBinder;
import app.theme.ThemeStyle;

public class AboutDialog2 extends BaseDialog2 {

    /**
     * Passed to the superclass by the main constructor; it is static, so every instance gets the
     * same style.
     */
    private static final ThemeStyle theme = ThemeStyle.DARK;
    /**
     * May be null; each handler checks it before calling, so with no listener a tap only closes
     * the dialog.
     */
    private final ActionListener listener;

    /**
     * Shows both buttons, since hideSecondary is passed as false.
     */
    public AboutDialog2(final AppCompatActivity activity, final String title, final String message, final String url, final ActionListener listener) {
        this(activity, title, message, url, false, listener);
    }

    /**
     * Closes first, so the dialog is gone even if the listener throws; that exception is
     * swallowed.
     */
    private void onUrlClicked(final String url, final View view) {
        this.close();
        try {
            if (this.listener != null) {
                this.listener.onUrlAction(this, url);
            }
        }
        catch (final Exception ex) {}
    }
    private void onPrimaryClicked(final View view) {
        this.close();
        try {
            if (this.listener != null) {
                this.listener.onPrimaryAction(this);
            }
        }
        catch (final Exception ex) {}
    }
    private void onSecondaryClicked(final View view) {
        this.close();
        try {
            if (this.listener != null) {
                this.listener.onSecondaryAction(this);
            }
        }
        catch (final Exception ex) {}
    }
    /**
     * Footer tap: same effect as onUrlClicked, closing and then handing the url to onUrlAction.
     */
    private void onTextClicked(final String url, final View view) {
        this.close();
        try {
            if (this.listener != null) {
                this.listener.onUrlAction(this, url);
            }
        }
        catch (final Exception ex) {}
    }
    /**
     * Cancel path: calls onPrimaryAction without calling close, so the listener sees a cancel the
     * same way as the primary button.
     */
    private void onDismissed(final DialogInterface dialog) {
        try {
            if (this.listener != null) {
                this.listener.onPrimaryAction(this);
            }
        }
        catch (final Exception ex) {}
    }

    /**
     * Order matters: views are filled first, then createDialog, then setContentView, and only then
     * is getDialog() read to attach the lifecycle callback. hideSecondary hides the secondary
     * button, and url is handed back unchanged to onUrlAction.
     */
    public AboutDialog2(final AppCompatActivity activity, String title, final String message, final String url, final boolean hideSecondary, final ActionListener listener) {
        super(activity, 2131492961, 2131297455, theme, false, false);
        this.listener = listener;
        // Without a title, show the app name followed by its version
        if (title == null || title.isEmpty()) {
            try {
                // The new title is the app name, a space and pi.versionName; if the lookup throws
                // NameNotFoundException, title keeps its null or empty value.
                final PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                title = MyApp.settings.getString(activity, com.alvario.easyview.R.string.app_name) + " " + pi.versionName;
            }
            catch (final PackageManager.NameNotFoundException ex3) {}
        }
        final TextView titleView = (TextView) getContentView().findViewById(2131298798);
        AppUtils.setText(titleView, title);
        AppUtils.setText((TextView) getContentView().findViewById(2131298497), message);
        // The title text color is picked from isCancelable().
        if (this.isCancelable()) {
            AppUtils.setTextColorCompat(titleView, -16777216);
        }
        else {
            AppUtils.setTextColorCompat(titleView, -1);
        }
        // The file section is filled only when parse returns a record and all three views exist;
        // otherwise the else branch hides the container.
        final FileRecord record = FileRecord.parse(url);
        final View thumbnailContainer = getContentView().findViewById(2131297308);
        final TextView fileName = (TextView) getContentView().findViewById(2131298295);
        final TextView pathView = (TextView) getContentView().findViewById(2131298303);
        final ImageView thumbnailView = (ImageView) getContentView().findViewById(2131297199);
        // The thumbnail and its companion view start hidden, and only a successful Glide load
        // shows them, so a skipped or failed load leaves no empty frame.
        AppUtils.hideView(thumbnailView);
        AppUtils.hideView(getContentView().findViewById(2131298667));
        if (record != null && thumbnailContainer != null && fileName != null && pathView != null) {
            AppUtils.showView(thumbnailContainer);
            // Name: the first segment made relative to the storage root, URL-decoded, then passed
            // through ListBinder.displayName. Path: the parent of the same segment, converted to a
            // display path.
            AppUtils.setText(fileName, ListBinder.displayName(textutil.TextUtils2.decodeUrl(StorageHelper.getRelativeFromRoot(activity, record.getFirstSegment()))));
            AppUtils.setText(pathView, StorageHelper.toDisplayPath(activity, AppUtils.getParentPath(record.getFirstSegment())));
            if (thumbnailView != null) {
                String bitmapPath = StorageHelper.resolvePath(activity, record.getFirstSegment());
                // A cached thumbnail takes precedence over the file itself
                final String midStoragePath = ThumbnailCache.create(activity).forItem(record).getThumbFilePath();
                // An empty cache path keeps the resolved file path; if both are empty, no load
                // starts and the thumbnail stays hidden.
                if (!midStoragePath.isEmpty()) {
                    bitmapPath = midStoragePath;
                }
                if (!bitmapPath.isEmpty()) {
                    // The target runs after the load completes, which can be after the constructor
                    // has returned and the dialog is showing.
                    GlideLoader.load(activity, thumbnailView, bitmapPath, (Bitmap) null).apply(GlideLoader.buildOptions(Clock.THUMB_MODE, false)).into(new CustomTarget() {
                        @Override
                        public void onLoadCleared(final Drawable placeholder) {
                        }

                        @Override
                        public void onResourceReady(final Object resource, final Transition transition) {
                            // CustomTarget is used raw here, so the resource arrives as Object and
                            // is cast to the Bitmap this request was built for.
                            this.applyBitmap((Bitmap) resource, transition);
                        }

                        public void applyBitmap(final Bitmap bitmap, final Transition transition) {
                            try {
                                // After the image is set, the hidden views are shown and the name
                                // and path are widened and centered; an exception partway leaves
                                // only the earlier steps applied.
                                ListBinder.applyScaledBitmap(activity, thumbnailView, bitmap, true);
                                AppUtils.showView(thumbnailView);
                                AppUtils.showView(AboutDialog2.this.getContentView().findViewById(2131298667));
                                AppUtils.setLayoutWidth(fileName, -1);
                                AppUtils.setLayoutWidth(pathView, -1);
                                AppUtils.setTextAlignCenter(fileName);
                                AppUtils.setTextAlignCenter(pathView);
                            }
                            catch (final Exception ex) {}
                        }
                    });
                }
            }
        }
        else {
            AppUtils.hideView(thumbnailContainer);
        }
        final AboutDialog2 self = this;
        // A tap on the content view that no child handles reports the url.
        getContentView().setOnClickListener(view -> self.onUrlClicked(url, view));
        final View primaryButton = getContentView().findViewById(2131296422);
        if (primaryButton != null) {
            primaryButton.setOnClickListener(view -> self.onPrimaryClicked(view));
        }
        final View secondaryButton = getContentView().findViewById(2131296758);
        if (secondaryButton != null) {
            secondaryButton.setOnClickListener(view -> self.onSecondaryClicked(view));
        }
        // Called even when the button lookup returned null.
        AppUtils.toggleGone(secondaryButton, hideSecondary);
        final View footerText = getContentView().findViewById(2131296588);
        if (footerText != null) {
            footerText.setOnClickListener(view -> self.onTextClicked(url, view));
        }
        setCancelListener(dialog -> self.onDismissed(dialog)).createDialog();
        setContentView();
        // Theme styling is applied from onShown, after setContentView.
        getDialog().setLifecycleCallback(new ThemedDialog.LifecycleCallback() {
            @Override
            public void onShown() {
                try {
                    // Light theme: a colored title bar and tagged backgrounds are set, then the
                    // same text color goes to each view that collectAllViews gathers under the
                    // content view.
                    if (MyApp.settings.isLightTheme(activity)) {
                        final int blueColor = AppUtils.getColor(activity, 2131100577);
                        AppUtils.setBackgroundColorValue(titleView, blueColor);
                        AppUtils.setBackgroundColorValue(AboutDialog2.this.getContentView().findViewById(2131297322), -1);
                        AppUtils.setBackgroundResTagged(footerText, 2131230964);
                        AppUtils.setBackgroundResTagged(primaryButton, 2131230956);
                        AppUtils.setBackgroundResTagged(secondaryButton, 2131230956);
                        final List<View> viewList = new ArrayList<View>();
                        AppUtils.collectAllViews(viewList, AboutDialog2.this.getContentView());
                        for (final View view : viewList) {
                            AppUtils.setTextColorCompat(view, -16777216);
                        }
                    }
                    else {
                        // The dark theme changes only the footer: a different background and a
                        // text color.
                        AppUtils.setBackgroundResTagged(footerText, 2131230963);
                        if (footerText != null) {
                            AppUtils.setTextColorCompat(footerText, -16777216);
                        }
                    }
                }
                catch (final Exception ex) {}
            }
        });
    }

    /**
     * Only onUrlAction must be implemented; the primary and secondary callbacks do nothing by
     * default.
     */
    public abstract static class ActionListener
    {
        public abstract void onUrlAction(final AboutDialog2 dialog, final String url);
        public void onPrimaryAction(final AboutDialog2 dialog) {
        }
        public void onSecondaryAction(final AboutDialog2 dialog) {
        }
    }
}
