/*
 * Shows a dialog with a list of option labels, a keep-screen-on switch, a collapsible group and
 * three action rows. The labels come from R.array.settings_driving_options, and the row at
 * MyApp.controller.getKeepScreen() starts highlighted. Tapping a row records its index, refreshes
 * the highlight, reports the index to SelectionListener.onSelect and closes the dialog. The switch
 * writes straight to the controller. The three action rows all share one handler that shows the
 * controller's error message. If the layout has no recycler view, the constructor stops before the
 * list, buttons and content view are set up.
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
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.Wrapper_LinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import app.theme.ThemeStyle;
import app.config.AppUtils;

public class SelectionDialog extends BaseDialog2 {

    private static final ThemeStyle DEFAULT_THEME = ThemeStyle.DARK;
	/**
	 * A named reference to the dialog, passed to the listener and used for the cancel method
	 * reference.
	 */
	private final SelectionDialog self = this;
	private final SelectionListener listener;
	/**
	 * Holds the label strings in array order, so a row's adapter position is the index given to
	 * onSelect.
	 */
	private final List items = new ArrayList<>();
	private final int selectionMode = RecyclerView.VERTICAL;
	private RecyclerView recyclerView = null;
	private SelectionAdapter adapter = null;
	/**
	 * -1 means no row is highlighted. The constructor overwrites it with the controller's stored
	 * index, and a tap updates it.
	 */
	private int selectedIndex = -1;

    public SelectionDialog(AppCompatActivity activity, boolean isFullScreen, SelectionListener listener) {
		super(activity, R.layout.layout_dialog_view7, 0, DEFAULT_THEME, true);
		this.listener = listener;
		this.items.addAll(AppUtils.getStringList(activity, R.array.settings_driving_options));
		this.selectedIndex = MyApp.controller.getKeepScreen();
		final ViewGroup selection_switch = getRootView().findViewById(R.id.selection_switch);
		final ViewGroup selection_item_container = getRootView().findViewById(R.id.selection_item_container);
		final ImageView selection_arrow = getRootView().findViewById(R.id.selection_arrow);
		if (selection_switch != null)
		{
			// Sets the group's arrow and container to the state rotateArrow gives for false. Each
			// tap on the header then flips it through toggleExpandArrow.
			AppUtils.rotateArrow(selection_item_container, selection_arrow, false);
			selection_switch.setOnClickListener(v -> toggleGroupVisibility(selection_item_container, selection_arrow, v));
		}
		final SwitchCompat keep_screen = getRootView().findViewById(R.id.keep_screen);
		if (keep_screen != null)
		{
			// The switch starts from the controller's locked value.
			keep_screen.setChecked(MyApp.controller.isKeepScreenOnLocked());
			keep_screen.setOnClickListener(v -> onSwitchToggled(keep_screen, activity, v));
		}
		final View backupOption = (TextView) getRootView().findViewById(R.id.nav_backup);
		final View restoreOption = (TextView) getRootView().findViewById(R.id.nav_restore);
		final View helpUserGuide = (TextView) getRootView().findViewById(R.id.help_user_guide);
		// One listener serves backup, restore and the help guide alike, and ignores which view was
		// clicked.
		final View.OnClickListener buttonListener = v -> onActionClicked(activity, v);
		if (backupOption != null)
		{
			backupOption.setOnClickListener(buttonListener);
		}
		if (restoreOption != null)
		{
			restoreOption.setOnClickListener(buttonListener);
		}
		if (helpUserGuide != null)
		{
			helpUserGuide.setOnClickListener(buttonListener);
		}
		this.recyclerView = (RecyclerView) getRootView().findViewById(R.id.recycler_view);
		// Without a recycler view the constructor returns here, before the buttons are set and
		// before createDialog and setContentView run.
		if (this.recyclerView == null) return;
		this.adapter = new SelectionAdapter();
		this.recyclerView.setAdapter(adapter);
		setupLayoutManager(recyclerView, selectionMode);
		// The single button is labelled cancel and only dismisses. Closing this way never calls
		// onSelect, only onDismissed through the cancel listener.
		setPositiveButton(R.string.cancel, SelectionDialog::dismissDialog)
				.setOnCancelListener(self::onDismissed)
				.createDialog();
		setContentView();
	}

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * By the time the click listener runs, a tap has already flipped the switch, so isChecked is
     * the new value. It is written first and then refreshSettings is called. Any failure leaves
     * the switch flipped, whatever the setting ends up as.
     */
    private static void onSwitchToggled(SwitchCompat switchCompat, AppCompatActivity activity, View v) {
        try {
            MyApp.controller.setKeepScreenOnLocked(((SwitchCompat) switchCompat).isChecked());
            MyApp.controller.refreshSettings(activity);
        } catch (Exception ex) {
        }
    }

    private static void onActionClicked(AppCompatActivity activity, View v) {
        MyApp.controller.showErrorMessage(activity);
    }

    private static void toggleGroupVisibility(ViewGroup target, ImageView arrow, View v) {
        AppUtils.toggleExpandArrow(target, arrow);
    }

    private void onDismissed(DialogInterface dialog) {
        try {
            if (listener != null)
            {
                listener.onDismissed(self);
            }
        }
        catch (Exception ex) { }
    }

    /**
     * Reuses a LinearLayoutManager the layout already set, or makes a Wrapper_LinearLayoutManager,
     * then applies the orientation. The container argument is not used; the field recyclerView is.
     * If the existing manager is not a LinearLayoutManager, the cast fails inside the try and the
     * list keeps its manager.
     */
    private void setupLayoutManager (ViewGroup container, final int selectionMode)
	{
		try {
			LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
			if (layoutManager == null) {
				layoutManager = new Wrapper_LinearLayoutManager(recyclerView.getContext(), selectionMode, false);
			}
			layoutManager.setOrientation(selectionMode);
			recyclerView.setLayoutManager(layoutManager);
		}
		catch (Exception ex) { }
	}

	/**
	 * Inner class, so it reads and writes the dialog's items, selectedIndex, listener and adapter
	 * directly.
	 */
	public class SelectionAdapter extends RecyclerView.Adapter {

		private void onItemClicked(SelectionViewHolder holder, View v) {
			try {
				// getAdapterPosition can be -1 while a rebind is pending. That value would be
				// stored and reported as is.
				selectedIndex = holder.getAdapterPosition();
				if (holder.getContainer() != null)
				{
					try {
						holder.getContainer().setSelected(true);
					}
					catch (Exception ex) { }
				}
				final int position = selectedIndex;
				// Rebinding every row makes bindItem clear the highlight on the old row, so only
				// the tapped row stays selected.
				adapter.notifyDataSetChanged();
				if (listener != null)
				{
					listener.onSelect(position);
				}
			}
			catch (Exception ex) { }
			// Outside the try, so the dialog closes even when the listener throws.
			close();
		}

		public void bindItem(SelectionViewHolder holder, final int position) {
			try {
				// Uses the holder's current adapter position, not the position argument, and skips
				// binding when it falls outside the list, for example -1.
				final int position2 = holder.getAdapterPosition();
				if (position2 < 0 || position2 >= items.size())
				{
					return;
				}
				applyBackgroundTo(getActivity(), holder.getContainer());
				if (holder.getContainer() != null)
				{
					try {
						// The highlight comes only from selectedIndex, which is what removes a
						// stale highlight from recycled rows.
						holder.getContainer().setSelected((selectedIndex == position2));
					}
					catch (Exception ex) { }
				}
				holder.itemView.setOnClickListener(v -> onItemClicked(holder, v));
				// Rows show text only: the icon bitmap is cleared before the label is set.
				holder.getIconView().setImageBitmap(null);
				AppUtils.toggleGone(holder.getIconView(), false);
				AppUtils.setText(holder.getLabelView(), (String) items.get(position2));
				// In reader mode the labels are black and the rows get the pressed-state panel
				// background.
				if (MyApp.controller.isReaderMode(getActivity()))
				{
					AppUtils.setTextColorCompat(holder.getLabelView(), Color.BLACK);
					AppUtils.setBackgroundResTagged(holder.getContainer(), R.drawable.panel_pressed_state);
				}
			}
			catch (Exception ex) { }
		}

		@Override
		public SelectionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			// Inflated with the parent for layout parameters but not attached, as RecyclerView
			// requires.
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_file_icon_row1, viewGroup, false);
			return new SelectionViewHolder(view);
		}

		/**
		 * Looks up the icon, label and container once per row view.
		 */
		public class SelectionViewHolder extends RecyclerView.ViewHolder {

			private final ImageView iconView;
			private final TextView labelView;
			private final ViewGroup container;

			public SelectionViewHolder(View itemView) {
				super(itemView);
				this.iconView = (ImageView) itemView.findViewById(R.id.file_image);
				this.labelView = (TextView) itemView.findViewById(R.id.file_label);
				this.container = (ViewGroup) itemView.findViewById(R.id.file_view_item);
			}

			public ViewGroup getContainer() {
				return container;
			}

			public ImageView getIconView() {
				return iconView;
			}

			public TextView getLabelView() {
				return labelView;
			}
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
			// Every holder comes from onCreateViewHolder above, so the cast always matches.
			this.bindItem((SelectionViewHolder) viewHolder, i);
		}
	}

	/**
	 * onSelect gets the tapped row index, and its return value is ignored. onDismissed is an
	 * optional hook for cancelling.
	 */
	public static abstract class SelectionListener {
		public void onDismissed(SelectionDialog dialog) {
		}

		public abstract boolean onSelect(int index);
	}
}
