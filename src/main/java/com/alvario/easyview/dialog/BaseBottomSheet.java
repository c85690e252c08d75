/*
 * Builds a Material bottom-sheet dialog from a layout resource and sizes its behavior from
 * dimension resources and the screen. onCreate sets the content view, inflating it if none was
 * set, then sets the peek height to 60% of the real display height, then applies the window flags.
 * setupBottomSheet is a separate step that callers run to cap the sheet width and set its state.
 * Every sizing step catches and drops its exceptions, so a failure leaves the behavior's earlier
 * values in place.
 */
package com.alvario.easyview.dialog;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.config.AppUtils;

public class BaseBottomSheet extends BottomSheetDialog {
    protected final Activity activity;
    protected ViewGroup contentView = null;
    private int layoutRes = 0;
    /**
     * Static, so one value is shared by every sheet; while it is false, each sheet resets its
     * window dim through WindowUtils before the system UI flags are applied.
     */
    public static boolean sFullscreen;
    public boolean dismissOnTouch = true;

    public BaseBottomSheet(Activity activity, int layoutRes, int themeResId) {
        super(activity, themeResId);
        this.activity = activity;
        // onAttach runs from the constructor before layoutRes is stored, so an override sees
        // layoutRes still 0, and it runs before a subclass's own field initializers.
        this.onAttach(activity);
        this.layoutRes = layoutRes;
    }

    private void applyWindowFlags() {
        if (!sFullscreen) {
            WindowUtils.resetDim(getWindow());
        }
        WindowUtils.applySystemUiFlags(getWindow());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A view already placed in contentView before onCreate is used as is; otherwise
            // layoutRes is inflated with no parent.
            if (contentView == null) {
                contentView = (ViewGroup) getLayoutInflater().inflate(layoutRes, null, false);
            }
            setContentView(contentView);
            int peekHeight = getContext().getResources().getDimensionPixelSize(2131166152);
            // Only a positive dimension changes the behavior; 0 leaves its current value.
            if (peekHeight > 0) {
                getBehavior().setMaxWidth(peekHeight);
            }

            applyMaxHeight();
            ((Runnable) () -> {
                this.applyWindowFlags();
            }).run();
        } catch (Exception ex) {
        }
    }

    public void applyMaxHeight() {
        try {
            DisplayMetrics metrics = AppUtils.getRealDisplayMetrics(getActivity());
            if (metrics != null) {
                // Example: a 2000-pixel-high real display gives 1200; any result of 10 or less
                // leaves the peek height unchanged.
                int maxHeight = (int) (metrics.heightPixels * 0.6F);
                if (maxHeight > 10) {
                    getBehavior().setPeekHeight(maxHeight);
                }
            }
        } catch (Exception ex) {
        }
    }

    public Activity getActivity() {
        return this.activity;
    }

    public void onAttach(Activity activity) {
    }

    /**
     * The width starts from a dimension resource, is lowered to the display width and then to the
     * visible frame width, so the smallest of the three is used; for example 900, 1080 and 720
     * give 720. Each clamp has its own try, so one failing lookup does not skip the other.
     */
    protected void setupBottomSheet(final AppCompatActivity activity) {
        try {
            // Find max width by dimen resource
            int maxWidth = AppUtils.getDimensionPixel(activity, 2131165382);
            // Find max width by real screen width
            try {
                WindowManager wm = getWindow().getWindowManager();
                DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);
                if (maxWidth > metrics.widthPixels) {
                    maxWidth = metrics.widthPixels;
                }
            } catch (Exception ex) {
            }
            // Find max width by real visible area
            try {
                Rect r = new Rect();
                View view = getWindow().getDecorView();
                view.getWindowVisibleDisplayFrame(r);
                if (maxWidth > r.width()) {
                    maxWidth = r.width();
                }
            } catch (Exception ex) {
            }
            BottomSheetBehavior behavior = getBehavior();
            behavior.setMaxWidth(maxWidth);
            behavior.setState(3);
        } catch (Exception ex) {
        }
    }

}
