/*
 * Shows a one-column list of notch mode labels read from a string array, with a switch for a
 * separate notch on or off setting. The saved NotchMode index marks the starting selection.
 * Tapping a row stores its position, rebinds the list so that only that row shows as selected,
 * reports NotchMode.fromIndex(position) through onItemChosen, and closes the dialog. Toggling the
 * switch saves the setting at once and reports it through onSwitchChanged. Row positions are used
 * directly as NotchMode indexes.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.recyclerview.Wrapper_LinearLayoutManager;

import app.config.AppUtils;
import app.reader.settings.NotchMode;
import app.theme.ThemeStyle;

import java.util.ArrayList;
import java.util.List;

public class ChoiceDialog4 extends BaseDialog2 {

    private static final ThemeStyle theme = ThemeStyle.DARK;
    /**
     * Same object as this; the lambdas and onConfirm reach the dialog through it.
     */
    private final ChoiceDialog4 self;
    private final SelectionListener listener;
    /**
     * Row labels in array order; a row's position is also the index given to NotchMode.fromIndex.
     */
    private final List<String> items;
    private final int columns;

    private RecyclerView recyclerView;
    private OptionAdapter adapter;
    /**
     * Row shown as selected. The -1 matches no row and is replaced in the constructor by the saved
     * index.
     */
    private int selectedPosition;

    public ChoiceDialog4(final AppCompatActivity activity, final boolean vertical, final SelectionListener listener) {
        super(activity, 2131493056, 0, theme, true);
        this.self = this;
        this.items = new ArrayList<String>();
        this.columns = 1;
        this.recyclerView = null;
        this.adapter = null;
        this.selectedPosition = -1;
        this.listener = listener;
        this.items.addAll(AppUtils.getStringList(activity, 2130903076));
        // A saved index outside 0 to items.size()-1 selects no row, because bindItem compares it
        // only with in-range positions.
        this.selectedPosition = MyApp.settings.getNotchMode().getIndex();
        final SwitchCompat switchView = (SwitchCompat) getContentView().findViewById(2131296842);
        if (switchView != null) {
            switchView.setChecked(MyApp.settings.isNotchSwitchOn());
            // The switch saves its own state on every click, whatever the list selection is.
            switchView.setOnClickListener(view -> self.onToggleClicked(switchView, activity, view));
        }
        this.recyclerView = (RecyclerView) getContentView().findViewById(2131297726);
        // Without the list, the constructor stops here: no adapter or positive button is set, and
        // createDialog and setContentView are not called.
        if (this.recyclerView == null) {
            return;
        }
        this.adapter = new OptionAdapter();
        this.recyclerView.setAdapter(this.adapter);
        // 1 is passed as columnCount, and setupLayoutManager also uses that value as the
        // orientation.
        this.setupLayoutManager(this.recyclerView, 1);
        // onSelected is reported from the cancel listener. The positive button only dismisses.
        setPositiveButton(2131820763, (dialog, which) -> dismissDialog(dialog, which)).setOnCancelListener(dialog -> self.onConfirm(dialog)).createDialog();
        setContentView();
    }

    private void onToggleClicked(final SwitchCompat switchView, final AppCompatActivity activity, final View v) {
        try {
            // The setting is written and saved before the listener runs, and the listener gets the
            // value read back from settings.
            MyApp.settings.setNotchSwitchOn(switchView.isChecked());
            MyApp.settings.save(activity);
            if (this.listener != null) {
                this.listener.onSwitchChanged(MyApp.settings.isNotchSwitchOn());
            }
        } catch (final Exception ex) {}
    }

    private static void dismissDialog(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }

    /**
     * Reports through self, the same dialog as this; exceptions from the listener are dropped.
     */
    private void onConfirm(final DialogInterface dialog) {
        try {
            if (self.listener != null) {
                self.listener.onSelected(self);
            }
        } catch (final Exception ex) {}
    }

    /**
     * columnCount goes to the constructor of a new wrapper and to setOrientation on either manager. An
     * exception leaves the list with whatever manager it already had.
     */
    private void setupLayoutManager(final ViewGroup parent, final int columnCount) {
        try {
            // Reuse the existing layout manager if one is set, otherwise create one
            LinearLayoutManager llm = (LinearLayoutManager) this.recyclerView.getLayoutManager();
            if (llm == null) {
                llm = new Wrapper_LinearLayoutManager(this.recyclerView.getContext(), columnCount, false);
            }
            // Also applied to a reused manager, so each call resets the orientation.
            llm.setOrientation(columnCount);
            this.recyclerView.setLayoutManager(llm);
        } catch (final Exception ex) {}
    }

    public abstract static class SelectionListener
    {
        /**
         * The returned boolean is not read anywhere in this dialog.
         */
        public abstract boolean onItemChosen(final NotchMode notchMode);
        /**
         * Returns false unless overridden; this dialog ignores the result.
         */
        public boolean onSwitchChanged(final boolean checked) {
            return false;
        }
        public void onSelected(final ChoiceDialog4 dialog) {
        }
    }

    public class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.OptionViewHolder>
    {
        @Override
        public OptionAdapter.OptionViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(2131493184, parent, false);
            return new OptionAdapter.OptionViewHolder(view);
        }
        @Override
        public void onBindViewHolder(final OptionAdapter.OptionViewHolder holder, final int position) {
            this.bindItem(holder, position);
        }
        @Override
        public int getItemCount() {
            // Follows items, which the constructor fills once.
            return ChoiceDialog4.this.items.size();
        }
        private void onItemClicked(final OptionViewHolder holder, final View view) {
            try {
                // The position is read from the holder when the click fires, not from bind time;
                // RecyclerView can report NO_POSITION, which is stored and passed on unchanged.
                ChoiceDialog4.this.selectedPosition = holder.getAdapterPosition();
                if (holder.getContainer() != null) {
                    try {
                        holder.getContainer().setSelected(true);
                    } catch (final Exception ex) {}
                }
                final int selected = ChoiceDialog4.this.selectedPosition;
                // A full rebind makes bindItem clear the selected state on the previously selected
                // row.
                ChoiceDialog4.this.adapter.notifyDataSetChanged();
                if (ChoiceDialog4.this.listener != null) {
                    ChoiceDialog4.this.listener.onItemChosen(NotchMode.fromIndex(selected));
                }
            }
            catch (final Exception ex2) {}
            // Outside the try, so the dialog closes even if the listener or the rebind throws.
            ChoiceDialog4.this.close();
        }
        public void bindItem(final OptionViewHolder holder, final int position) {
            try {
                // Uses the holder's adapter position instead of the position argument. A value
                // outside the list binds nothing, and the row keeps its old content.
                final int i = holder.getAdapterPosition();
                if (i >= 0 && i < ChoiceDialog4.this.items.size()) {
                    ChoiceDialog4.this.applyBackgroundTo(ChoiceDialog4.this.getActivity(), holder.getContainer());
                    if (holder.getContainer() != null) {
                        try {
                            // Set on every bind because rows are recycled, so a reused row would
                            // otherwise keep another row's selected state.
                            holder.getContainer().setSelected(ChoiceDialog4.this.selectedPosition == i);
                        } catch (final Exception ex3) {}
                    }
                    // Replaced on every bind; the handler reads the position from the holder when
                    // it runs.
                    holder.itemView.setOnClickListener(view -> ChoiceDialog4.OptionAdapter.this.onItemClicked(holder, view));
                    // Rows show no icon: the bitmap is cleared and toggleGone is called with
                    // false.
                    holder.getIcon().setImageBitmap(null);
                    AppUtils.toggleGone(holder.getIcon(), false);
                    AppUtils.setText(holder.getLabel(), ChoiceDialog4.this.items.get(i));
                    // Light theme only: dark label text and a different row background. The dark
                    // theme keeps what the row layout defines.
                    if (MyApp.settings.isLightTheme(ChoiceDialog4.this.getActivity())) {
                        AppUtils.setTextColorCompat(holder.getLabel(), -16777216);
                        AppUtils.setBackgroundResTagged(holder.getContainer(), 2131230961);
                    }
                }
            }
            catch (final Exception ex4) {}
        }
        public class OptionViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView icon;
            private final TextView label;
            private final ViewGroup container;
            /**
             * Looks up the row's three child views once, so bindItem does no lookups of its own.
             */
            public OptionViewHolder(final View view) {
                super(view);
                this.container = (ViewGroup) view.findViewById(2131297367);
                this.icon = (ImageView) view.findViewById(2131297209);
                this.label = (TextView) view.findViewById(2131298501);
            }
            public ViewGroup getContainer() {
                return this.container;
            }
            public ImageView getIcon() {
                return this.icon;
            }
            public TextView getLabel() {
                return this.label;
            }
        }
    }
}
