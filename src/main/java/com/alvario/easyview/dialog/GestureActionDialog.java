/*
 * Lets the user bind a reader action to each of nine screen zones for one page type and gesture,
 * and choose the long-paging render speed. The constructor reads each zone's current action from
 * MyApp.settings into a ButtonHolder grid, labels its button and wires clicks to showActionPopup,
 * which writes the choice back to settings, saves and relabels the button. Render speed follows
 * the same save-then-redisplay pattern through showChoicePopup. Once the dialog is built, the show
 * listener applies gray backgrounds and the lifecycle callback stretches the content to the
 * visible display frame; Done notifies DoneListener and closes.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.config.AppUtils;
import app.reader.settings.PageType;
import app.reader.settings.RenderSpeed;
import app.viewer.option.ActionCommand;
import app.viewer.option.TouchGesture;

import app.theme.ThemeStyle;

/**
 * Themed dialog for assigning actions to touch gestures in the reader view.
 * Shows a 3x3 grid of buttons; each button opens a list of actions and stores
 * the chosen one for the given page type and gesture. Also shows the render
 * speed option.
 */
public class GestureActionDialog extends BaseDialog2 {
    /**
     * Fixed theme handed to BaseDialog2 for every instance of this dialog.
     */
    private static final ThemeStyle THEME = ThemeStyle.AUTO_FULL;
    /**
     * May be null; Done then just closes.
     */
    private final DoneListener listener;


    /**
     * pageType and touchGesture select which set of nine bindings is read and written; all views
     * are wired here before buildDialog.
     */
    public GestureActionDialog(AppCompatActivity activity, boolean bTranslation, PageType pageType, TouchGesture touchGesture, DoneListener l) {
        super(activity, R.layout.dialog_gesture_settings, R.id.gesture_dialog_content, THEME, true, false);

        this.listener = l;

        // Long-press hint is only shown for LONG_PRESS gesture
        View viewStyleHint = getRootView().findViewById(R.id.id_style_hint);
        TextView txtTitle = getRootView().findViewById(R.id.txt_image_box);

        if(txtTitle!=null) {
			// The style hint shows only for long press; this step and the title change run only if
			// the title view exists.
			AppUtils.toggleGone(viewStyleHint, touchGesture == TouchGesture.LONG_PRESS);

            // Single tap keeps the layout's default title; any gesture not matched below falls
            // through to the long-press title.
            if(touchGesture != TouchGesture.SINGLE_TAP) {
                int iTitleRes;
                if(touchGesture == TouchGesture.DOUBLE_TAP)
                    iTitleRes = R.string.TEXT_GESTURE_DOUBLE_TAP;
                else if(touchGesture == TouchGesture.FINGER_2)
                    iTitleRes = R.string.TEXT_GESTURE_TWO_FINGERS;
                else if(touchGesture == TouchGesture.FINGER_3)
                    iTitleRes = R.string.TEXT_GESTURE_THREE_FINGER;
                else
                    iTitleRes = R.string.TEXT_GESTURE_LONG_PRESS;

                AppUtils.setTextFromResource(txtTitle, iTitleRes);
            }
		}

        // Create a 3x3 grid of button holders, indexed by row and column
        ButtonHolder vaButtons[][]=
                {{new ButtonHolder(R.id.button_arrow_up_left), new ButtonHolder(R.id.button_arrow_up), new ButtonHolder(R.id.button_arrow_up_right)},
                 {new ButtonHolder(R.id.button_arrow_left), new ButtonHolder(R.id.button_center), new ButtonHolder(R.id.button_arrow_right)},
                 {new ButtonHolder(R.id.button_arrow_down_left), new ButtonHolder(R.id.button_arrow_down), new ButtonHolder(R.id.button_arrow_down_right)}};

        // The row index is iPosY and the column index is iPosX, so vaButtons[2][0] (down-left) is
        // bound to x=0, y=2.
        for(int iPosY=0; iPosY<3; iPosY++) {
            for(int iPosX=0; iPosX<3; iPosX++) {
                // Final copies let each click lambda keep its own cell coordinates.
                final int iPosX1=iPosX;
                final int iPosY1=iPosY;
                final Button button = getRootView().findViewById(vaButtons[iPosY1][iPosX1].id);
                // Buttons missing from the layout are skipped, and their holder action stays null.
                if(button==null)
                    continue;
                vaButtons[iPosY1][iPosX1].action = MyApp.settings.resolveClickAction(pageType, touchGesture, iPosX1, iPosY1);

                setButtonLabel(button, vaButtons[iPosY1][iPosX1].action);
                button.setEnabled(true);
                button.setOnClickListener(v -> showActionPopup(pageType, touchGesture, iPosX1, iPosY1, activity, vaButtons, button, v));
            }
        }

        // Configure render speed label and selection list
        View     txt_render_label = (TextView) getRootView().findViewById(R.id.render_speed_label);
        TextView txt_render_value = getRootView().findViewById(R.id.render_speed_value);
        // The value label shows the render_speed array entry at the current speed's code.
        AppUtils.setTextFromArray(activity, txt_render_value, R.array.render_speed, MyApp.settings.getLongPagingSpeed().getCode());
        if(txt_render_label!=null) {
            // The label and the value both open the same popup, anchored on the value view.
            txt_render_label.setOnClickListener(v -> onFirstLabelClicked(txt_render_value, v));
        }
        if(txt_render_value!=null) {
            txt_render_value.setOnClickListener(v -> onSecondLabelClicked(txt_render_value, v));
        }

        // Done button notifies the listener and closes the dialog
        View btnClose = getRootView().findViewById(R.id.button_done);
        if(btnClose!=null) {
            btnClose.setOnClickListener(v -> onDoneClicked(v));
        }

		// Show line settings
        Button btn_font = getRootView().findViewById(R.id.button_action_line);
        if(btn_font!=null) {
            btn_font.setOnClickListener(v -> openSubDialog(activity, v));
        }

        if(MyApp.settings.isGrayDialogStyle(activity)) {
            try {
                // A fixed color value is set on the action area, in gray style only; failures are
                // ignored.
                AppUtils.setBackgroundColorValue((ViewGroup) getRootView().findViewById(R.id.dialog_horizontal_action), -3355444);
            } catch(Exception e) {}
        }

        buildDialog();
        setContentView();
        // The show listener is attached only after the dialog is built and its content set.
        getAlertDialog().setOnShowListener(dialog -> applyDarkBackground(activity, dialog));

        // Size the dialog to the visible display frame
        this.setCallback(new ThemedDialog.LifecycleCallback() {
            @Override
            public void onShown() {
                try {
                    // Reads the window's visible frame and applies it as the minimum size of the
                    // root and the scroll view; if the window is null, nothing is resized.
                    Window w = GestureActionDialog.this.getAlertDialog().getWindow();
                    if (w == null)
                        return;
                    Rect rect = new Rect();
                    w.getDecorView().getWindowVisibleDisplayFrame(rect);
                    GestureActionDialog.this.getRootView().setMinimumWidth(rect.width());
                    GestureActionDialog.this.getRootView().setMinimumHeight(rect.height());

                    ViewGroup scroll_view = (ViewGroup) GestureActionDialog.this.getRootView().findViewById(R.id.scroll_view);
                    if (scroll_view != null) {
                        scroll_view.setMinimumWidth(rect.width());
                        scroll_view.setMinimumHeight(rect.height());
                    }
                } catch (Exception e) {
                }

            }
        });
    }

    /** Show a popup with the list of available gesture actions for the tapped button. */
    void showActionPopup(PageType pageType, TouchGesture touchGesture, int iPosX, int iPosY, AppCompatActivity activity, ButtonHolder vaButtons[][], Button button, View v) {
        // The list index is mapped to an ActionCommand, stored for this page type, gesture and
        // cell, saved at once, and then mirrored into the holder and the button label.
        AppUtils.showListDialog(v, R.array.action_text, new AppUtils.ItemSelectListener() {
            @Override
            public boolean onItemSelected(int iRes) {
                try {
                    ActionCommand action = ActionCommand.fromValue(iRes);
                    MyApp.settings.setBoundAction(pageType, touchGesture, iPosX, iPosY, action);
                    MyApp.settings.save(activity);
                    vaButtons[iPosY][iPosX].action = action;
                    setButtonLabel(button, action);
                } catch (Exception e) {
                }
                return true;
            }
        });
    }

    private void onFirstLabelClicked(TextView txt_value_render_speed, View v) {
        // Label clicks and value clicks share the same popup.
        showChoicePopup(txt_value_render_speed);
    }

    private void onSecondLabelClicked(TextView txt_value_render_speed, View v) {
        showChoicePopup(txt_value_render_speed);
    }

    /** Done button: notify the listener and close the dialog. */
    private void onDoneClicked(View v) {
        // finally closes the dialog even if onDone throws.
        try {
            if(listener!=null) {
                listener.onDone(this);
            }
        } catch(Exception e) {
        } finally {
            close();
        }
    }

    /** Show the line settings sub-dialog. */
    private void openSubDialog(AppCompatActivity activity, View v) {
        try {
            // The line settings dialog runs the default dismiss handling, then closes itself.
            new LineSettingsDialog(activity, new LineSettingsDialog.DismissListener() {
                @Override
                public void onDismissed(LineSettingsDialog dialog) {
                    super.onDismissed(dialog);
                    dialog.close();
                }
            }).showDialog();
        } catch (Exception e) {
        }
    }

    private void applyDarkBackground(AppCompatActivity activity, DialogInterface dialog) {
        // In gray style only, backgrounds are applied across the whole window decor tree.
        if(MyApp.settings.isGrayDialogStyle(activity)) {
            try {
                ViewGroup vg = (ViewGroup) getAlertDialog().getWindow().getDecorView().getRootView();
                applyBackgroundTo(activity, vg);
            } catch(Exception ee) {}
        }
    }

    /** Set a button's label from the action_text string array at the action's index. */
    private void setButtonLabel(Button button, ActionCommand action) {
        try {
            // The label is the action_text entry at getIndex with " (" broken onto a new line,
            // e.g. "Zoom (fit)" becomes "Zoom" over "(fit)"; a null action throws and leaves the
            // text unchanged.
            AppUtils.setText(button, AppUtils.getStringAt(button.getContext(), R.array.action_text, action.getIndex()).replace(" (", "\n("));
        }catch (Exception e) {}
    }

    /** Show the render speed choice popup; update the displayed label on selection. */
    public void showChoicePopup(View anchor) {
        try {
            AppUtils.showDialogList(anchor, AppUtils.getStringList(getActivity(), R.array.render_speed), new AppUtils.ItemSelectListener() {
                @Override
                public boolean onItemSelected(int idx) {
                    try {
                        // The chosen index is taken as a speed code and saved, and the label is
                        // redrawn from the stored speed's code rather than from idx.
                        MyApp.settings.setLongPagingSpeed(RenderSpeed.fromCode(idx));
                        MyApp.settings.save(getActivity());
                        TextView txt_value_render_speed = getRootView().findViewById(R.id.render_speed_value);
                        AppUtils.setTextFromArray(getActivity(), txt_value_render_speed, R.array.render_speed, MyApp.settings.getLongPagingSpeed().getCode());
                    } catch (Exception e) {}
                    return true;
                }
            });
        } catch(Exception e) {}
    }

    // -----------------------------------------------------------------------
    // Inner classes
    // -----------------------------------------------------------------------

    public abstract static class DoneListener {
        /**
         * Optional hook, called before the dialog closes on Done; empty by default.
         */
        public void onDone(GestureActionDialog dialog) {}
    }


    /** Associates a button resource ID with the action it currently represents. */
    static class ButtonHolder {
        /**
         * Layout id of the grid button this holder stands for.
         */
        final int id;
        /**
         * Null until resolveClickAction fills it; stays null for buttons missing from the layout.
         */
        ActionCommand action=null;
        ButtonHolder(int resId) {
            this.id = resId;
        }
    }

}
