/*
 * Shows an image in a borderless dialog. show() first checks the path with FileUtils, and only
 * then builds and displays the dialog. The constructor starts an asynchronous Glide load into the
 * layout's ImageView and registers a listener that adjusts the content's top inset once the dialog
 * is shown. Exceptions are caught and dropped, so a failed check gives no dialog and a failed load
 * setup leaves the image empty.
 */
package com.alvario.easyview.dialog;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import app.files.FileUtils;
import loader.GlideLoader;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import app.theme.ThemeStyle;
import com.bumptech.glide.request.transition.Transition;

public class ImageDialog extends BaseDialog {

    private static final ThemeStyle THEME = ThemeStyle.DARK_FULL;

    /**
     * Lets the anonymous listener below reach this dialog, because inside that listener this
     * refers to the listener itself.
     */
    private final ImageDialog self = this;

    public static void show(AppCompatActivity activity, String url)
    {
        try {
            // Validate the file
            if (FileUtils.isValidFile(activity, url))
            {
                // Create a new ImageView dialog
                ImageDialog d = new ImageDialog(activity, url);
                d.showDialog();
            }
        } catch (Exception ex) { }
    }

    public ImageDialog(AppCompatActivity activity, String imageUrl)
    {
        super(activity, R.layout.dlg_borderless, 2131297455, THEME, true);

        try {
            ImageView v = (ImageView) this.contentView.findViewById(R.id.borderless_view);

            RequestOptions options = GlideLoader.createOptions(false);
            // The resource arrives asynchronously and is cast to Bitmap, so the load must produce
            // a bitmap for this target.
            GlideLoader.load(activity, imageUrl).apply(options).into(new CustomTarget() {
                @Override
                public void onResourceReady(Object resource, Transition transition) { showBitmap((Bitmap)resource, transition); }
                public void showBitmap(Bitmap resource, Transition transition) {
                    v.setImageBitmap(resource);
                }
                // Nothing is released when the load is cleared.
                @Override
                public void onLoadCleared(Drawable placeholder) { }
            });
        }
        catch (Exception ex) { }

        // Adjust the content view once shown
        this.setDialogListener(new DialogListener() {
            @Override
            public void onShown() {
                // The base listener behaviour runs before the inset is adjusted.
                super.onShown();
                WindowUtils.adjustTopInset(self.getActivity(), self.contentView);
            }
        });
    }

}
