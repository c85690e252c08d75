/*
 * Connects a preview panel's buttons to callbacks on the inherited listener and sets each button's
 * tooltip from a string resource. Buttons are looked up by id in the first container, and the
 * attach and detach buttons in the second. Any lookup that yields null is skipped, so a layout may
 * leave out any of them. The focus and deselect buttons are shown or hidden according to the
 * app-wide tool setting. Both colour methods pass the colour string on to setTintHex unchanged.
 */
package app.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;

import app.config.AppUtils;

/**
 * Wires the preview panel's buttons to its ViewActions listener across two optional containers. Either
 * container may be null.
 */
public class PreviewPanel extends ViewAlphaHelper {

    /**
     * init reads the inherited firstContainer, secondContainer and listener fields, not these
     * parameters directly.
     */
    public PreviewPanel(
            AppCompatActivity activity, ViewGroup container, ViewGroup container2, ViewActions viewActions) {
        super(activity, container, container2, viewActions);
    }

    /**
     * Returns null both when there is no first container and when the lookup throws, so the caller
     * only has to check for null.
     */
    private ImageView findPreviewImage() {
        if (firstContainer == null) return null;
        try {
            return firstContainer.findViewById(2131296443);
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    protected void init(Context context) {
        // The base init runs even when both containers are null, because the early return comes
        // after it.
        super.init(context); 

        if (firstContainer == null && secondContainer == null) return;

        // An exception anywhere in this block ends the remaining wiring without notice; buttons
        // bound before it keep their listeners.
        try {
            if (firstContainer != null) {

                // Main control buttons
                View btnFirst = firstContainer.findViewById(2131296436);
                if (btnFirst != null) {
                    btnFirst.setOnClickListener(listener::onShowView);
                    AppUtils.setTooltipFromResource(btnFirst, 2131821524);
                }
                View btnSecond = firstContainer.findViewById(2131296438);
                if (btnSecond != null) {
                    btnSecond.setOnClickListener(listener::onUpdateView);
                    AppUtils.setTooltipFromResource(btnSecond, 2131821528);
                }
                View btnThird = firstContainer.findViewById(2131296437);
                if (btnThird != null) {
                    btnThird.setOnClickListener(listener::onHideView);
                    // A long press goes to isEnabledFor, and its boolean result tells Android
                    // whether the long click was consumed.
                    btnThird.setOnLongClickListener(listener::isEnabledFor);
                    AppUtils.setTooltipFromResource(btnThird, 2131822715);
                }
                View btnFourth = firstContainer.findViewById(2131296442);
                if (btnFourth != null) {
                    btnFourth.setOnClickListener(listener::onBlurView);
                    AppUtils.setTooltipFromResource(btnFourth, 2131821527);
                }
                
                View btnSelect = firstContainer.findViewById(2131296439);
                if (btnSelect != null) {
                    btnSelect.setOnClickListener(listener::onSelectView);
                    AppUtils.setTooltipFromResource(btnSelect, 2131821534);
                }
                View btnFocus = firstContainer.findViewById(2131296441);
                if (btnFocus != null) {
                    btnFocus.setOnClickListener(listener::onFocusView);
                    AppUtils.setTooltipFromResource(btnFocus, 2131821532);
                }
                View btnDeselect = firstContainer.findViewById(2131296440);
                if (btnDeselect != null) {
                    btnDeselect.setOnClickListener(listener::onDeselectView);
                    AppUtils.setTooltipFromResource(btnDeselect, 2131821530);
                }
                
                // Visibility of the focus/deselect buttons
                boolean isToolEnabled = MyApp.settings.isToolEnabled();
                AppUtils.toggleGone(btnFocus, isToolEnabled);
                AppUtils.toggleGone(btnDeselect, isToolEnabled);


                // Preview image
                View resetBtn = findPreviewImage(); 
                if (resetBtn != null) {
                    resetBtn.setOnClickListener(listener::onResetView);
                    AppUtils.setTooltipFromResource(resetBtn, 2131821543);
                }
            }
            
            // Attach/detach buttons of the second container
            if (secondContainer != null) {
                View btnAttach = secondContainer.findViewById(2131296434);
                if (btnAttach != null) {
                    btnAttach.setOnClickListener(listener::onAttach);
                }
                View btnDetach = secondContainer.findViewById(2131296435);
                if (btnDetach != null) {
                    btnDetach.setOnClickListener(listener::onDetach);
                    // As with the third button, the long press result decides whether Android
                    // treats the long click as handled.
                    btnDetach.setOnLongClickListener(listener::isEnabledFor);
                }
            }
        } catch (Exception ignored) {}
    }

    /** The panel's buttons take the page's back colour (a "#rrggbb" string). */
    public void applyBackColor(Context context, String color) {
        setTintHex(context, color);
    }

    /**
     * Has the same effect as applyBackColor: both hand the string to setTintHex.
     */
    public void applyBackground(Context context, String color) {
        setTintHex(context, color);
    }

}
