/*
 * Shows a list of refresh-mode choices and saves the tapped mode to preferences. Each row has a
 * label from a string array and an icon at the same index. The constructor loads the labels, the
 * saved mode code and the icon ids, then attaches IconAdapter and a close button. A row's adapter
 * position doubles as the RefreshMode code, so the order of the labels array must follow the
 * codes. A tap stores the mode, rebinds every row so only the matching row is selected, and tells
 * the SelectionListener; any dismissal of the dialog calls the listener's onClosed.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.reader.settings.RefreshMode;
import app.theme.ThemeStyle;
import app.config.AppUtils;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.Wrapper_LinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class IconPickerDialog extends BaseDialog2 {

    static private final ThemeStyle THEME = ThemeStyle.DARK;

    /**
     * Reference to this instance, used inside the lambdas and callbacks.
     */
    private final IconPickerDialog self = this;
    private final SelectionListener listener;
    /**
     * Passed to setLayoutColumns as the orientation; 1 is LinearLayoutManager.VERTICAL, so the
     * list is a single vertical column.
     */
    private final int spanCount = 1;
    /**
     * Row labels; the row count comes from this list, and iconIds is matched to it by index.
     */
    private final List labels = new ArrayList();
    private final List iconIds = new ArrayList();
    private RecyclerView recyclerView = null;
    private IconAdapter adapter = null;
    /**
     * Position of the highlighted row, equal to a RefreshMode code; -1 means no row until the
     * constructor loads the saved mode.
     */
    private int selectedIndex = -1;

    public IconPickerDialog(final AppCompatActivity activity, boolean showTitle, final SelectionListener listener) {
        super(activity, R.layout.dlg_iconpicker, 0, THEME, true);
        this.listener = listener;
        labels.addAll(AppUtils.getStringList(activity, R.array.categories_list));
        // Row positions and mode codes are the same numbers, so the saved code picks the row to
        // highlight.
        selectedIndex = MyApp.prefs.getRefreshMode().getCode();
        // Icons for rows 0, 1 and 2 in that order; rows beyond the third get no image.
        iconIds.add(Integer.valueOf(2131231011));
        iconIds.add(Integer.valueOf(2131231012));
        iconIds.add(Integer.valueOf(2131231010));
        recyclerView = getRootView().findViewById(R.id.icon_list);
        // Without the list view the constructor returns here, before the adapter, close button,
        // dismiss listener and content view are set up.
        if (recyclerView == null) {
            return;
        }
        adapter = new IconAdapter();
        recyclerView.setAdapter(adapter);
        setLayoutColumns(recyclerView, spanCount);
        // The button only dismisses; the dismiss listener then runs onConfirmClick, so onClosed
        // fires whether the dialog closes from this button or any other dismissal.
        setPositiveButton(R.string.close, (dialog, which) -> onCancelClick(dialog, which))
                .setOnDismissListener(dialog -> self.onConfirmClick(dialog))
                .createDialog();
        setContentView();
    }

    private static void onCancelClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Notifies the listener once the dialog is dismissed; any exception the listener throws is
     * swallowed so dismissal completes.
     */
    private void onConfirmClick(DialogInterface dialog) {
        try {
            if (self.listener != null) {
                self.listener.onClosed(self);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Both callbacks default to doing nothing, and subclasses override the ones they need. This
     * dialog does not read the boolean from onIconSelected.
     */
    public abstract static class SelectionListener {
        public void onClosed(IconPickerDialog dialog) { }
        public boolean onIconSelected(RefreshMode mode) { return false; }
    }

    public class IconAdapter extends RecyclerView.Adapter {

        public class IconHolder extends RecyclerView.ViewHolder {
            private final ImageView icon;
            private final TextView label;

            private final ViewGroup container;

            public IconHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.category_icon);
                label = itemView.findViewById(R.id.category_name);
                container = itemView.findViewById(R.id.root_view_icon);
            }

            public ViewGroup getContainer() {
                return container;
            }
            public ImageView getIcon() {
                return icon;
            }
            public TextView getLabel() {
                return label;
            }
        }

        /**
         * Converts the clicked row position into a RefreshMode and stores its code, so a tap on
         * position 2 selects the mode with code 2 and row 2 is highlighted after the full refresh.
         * The mode is saved before the listener is told; any exception stops the remaining steps
         * without notice.
         */
        private void onIconClick(final IconHolder holder, View v) {
            try {
                RefreshMode rm = RefreshMode.fromCode(holder.getAdapterPosition());
                int index2 = rm.getCode();
                selectedIndex = index2;
                if (holder.getContainer() != null) {
                    try {
                        holder.getContainer().setSelected(true);
                    } catch (Exception ignored) { }
                }
                MyApp.prefs.setAppMode(rm);
                // Rebinding every row clears the highlight on the previously selected row, which
                // the setSelected call above does not touch.
                adapter.notifyDataSetChanged();
                if (listener != null) {
                    listener.onIconSelected(rm);
                }
            } catch (Exception ignored) { }
        }

        /**
         * Reads the holder's current adapter position instead of the position argument, and skips
         * rows outside the labels list.
         */
        public void bindItem(final IconHolder holder, final int position) {
            try {
                final int index = holder.getAdapterPosition();
                if (index < 0 || index >= labels.size()) return;
                IconPickerDialog.this.getDialog().applyBackgroundTo(getActivity(), holder.getContainer());
                if (holder.getContainer() != null) {
                    try {
                        holder.getContainer().setSelected(selectedIndex == index);
                    } catch (Exception ignored) { }
                }
                // With three icon ids and, say, four labels, index 3 yields -1 and the row shows
                // no image below.
                int iconRes = (index >= 0 && index < iconIds.size()) ? (int) iconIds.get(index) : -1;
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onIconClick(holder, v);
                    }
                });
                if (iconRes > 0) {
                    holder.getIcon().setImageResource(iconRes);
                } else {
                    holder.getIcon().setImageBitmap(null);
                }
                // Icons are tinted when the dialog is cancelable or in light mode.
                boolean tint = isCancelable() || isLightMode();
                AppUtils.applyIconTint(holder.getIcon(), tint);
                AppUtils.toggleGone(holder.getIcon(), !iconIds.isEmpty());
                AppUtils.setText(holder.getLabel(), (String) labels.get(index));
                // In light theme the label color is set to black and the light rounded background
                // is swapped in; dark theme keeps the background applied earlier.
                if (MyApp.prefs.isLightTheme(IconPickerDialog.this.getDialog().getActivity())) {
                    AppUtils.setTextColorCompat(holder.getLabel(), Color.BLACK);
                    AppUtils.setBackgroundResTagged(holder.getContainer(), R.drawable.shape_rounded_rectangle_lite);
                }
            } catch (Exception ignored) { }
        }

        @Override
        public IconHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            View iconholder = inflater.inflate(R.layout.inookmrk_grid_icon, parent, false);

            return new IconHolder(iconholder);
        }

        @Override
        public int getItemCount() {
            return labels.size();
        }
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            bindItem((IconHolder) holder, position);
        }

    }

    /**
     * Reuses the list's existing LinearLayoutManager or creates one, then sets spanCount as its
     * orientation. The cast throws for any other manager type, and the caught exception leaves the
     * manager as it was.
     */
    private void setLayoutColumns(ViewGroup root_, int spanCount) {
        try {
            LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (llm == null) {
                llm = new Wrapper_LinearLayoutManager(recyclerView.getContext(), spanCount, false);
            }
            llm.setOrientation(spanCount);
            recyclerView.setLayoutManager(llm);
        } catch (Exception ignored) { }
    }

}
