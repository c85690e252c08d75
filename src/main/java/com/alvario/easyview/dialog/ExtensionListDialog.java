/*
 * Shows the controller's list of denied file extensions and lets the user add a typed entry,
 * remove one entry, or clear them all. The list object fetched in the constructor is shared by the
 * dialog and its inner adapter. Every edit changes that list in place and sets the changed flag.
 * Removals and clears write the list back through setFileExtDeny at once; adds write it back when
 * changed is set. On dismissal a changed list also goes to FileExtensions.addCustomExtensions, and
 * the listener gets the flag. Entries are lowercased, stripped of leading dots, kept unique and
 * re-sorted after each add.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.theme.ThemeStyle;
import app.config.AppUtils;
import app.files.FileExtensions;
import app.viewer.ThemeUtils;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.Wrapper_LinearLayoutManager;

import java.util.List;

public class ExtensionListDialog extends BaseDialog2 {

	private static final ThemeStyle THEME = ThemeStyle.DARK_FULL;

	/**
	 * Receives the dialog and whether the list was modified; the boolean it returns is ignored by
	 * the dismissal callback.
	 */
	public static abstract class SelectListener {

		public boolean onResult(ExtensionListDialog dialog, boolean changed) {
			return false;
		}

	}

	private final EditText inputEdit;
	private final int layoutId = R.layout.viewer14_item_extension;
	private final SelectListener listener;
	/**
	 * Raw list of extension Strings shared with the adapter, whose item count and positions index
	 * straight into it, so every change must be followed by an adapter notification.
	 */
	private final List extensions;

	private RecyclerView recyclerView = null;
	protected LinearLayoutManager layoutManager;
	private ExtensionListAdapter adapter = null;
	private int columns = 1;
	/**
	 * Once true it stays true for the life of the dialog, so later adds save the list even when
	 * they add nothing new.
	 */
	private boolean changed = false;

	/**
	 * Compared with the adapter position in bindItem; getItem returns null for -1 and bindItem
	 * stops there, so every row that binds passes false to setSelected.
	 */
	private final int noneValue = -1;

	// ==========================================================================================

	public ExtensionListDialog(final AppCompatActivity activity, final SelectListener listener) {
		// The base constructor inflates the layout, and every getRootView lookup below depends on
		// that having happened first.
		super(activity, R.layout.dialog_viewer_extensionlist, 2131297455, THEME, true, true);

		this.listener = listener;

		// find input field
		inputEdit = getRootView().findViewById(R.id.viewer14_inp_extension);

		// extension-list
		extensions = MyApp.controller.getDenyExtensions(activity);

		// close button
		final ImageButton closeBtn = getRootView().findViewById(R.id.viewer_btn_close);
		// Each view lookup is null-checked so a layout without that control still builds the
		// dialog.
		if (closeBtn != null)
			closeBtn.setOnClickListener(v -> onCloseClick(v));

		// input-field event
		if (inputEdit != null)
			inputEdit.setOnKeyListener((v, keyCode, event) -> onInputKey(activity, v, keyCode, event));

		// add button
		final Button addBtn = getRootView().findViewById(R.id.viewer14_btn_addextension);
		if (addBtn != null)
			addBtn.setOnClickListener(v -> onAddClick(activity, v));

		// An exception while wiring the clear button is swallowed so the recycler and callbacks
		// are still set up.
		try {
			// clear button
			final ImageButton clearBtn = getRootView().findViewById(R.id.viewer14_btn_clearextension);
			if (clearBtn != null)
				clearBtn.setOnClickListener(v -> onClearClick(activity, v));
		} catch (Exception e) {
		}

		// init recyclerview
		initRecycler(activity);

		// ------------------------------------------------------------------------------------------
		// callbacks
		setCallback(new ThemedDialog.LifecycleCallback() {

			@Override
			public void onDismissed() {
				// Order on dismissal: hide the keyboard, push the extensions only if something
				// changed, then report to the listener; a failure in any step skips the later
				// ones.
				try {
					AppUtils.hideKeyboardForView(inputEdit);
					if (changed) FileExtensions.addCustomExtensions(extensions);
					if (listener != null) listener.onResult(ExtensionListDialog.this, changed);
				} catch (Exception e) {
				}
				// Outside the try, so the base dismissal handling runs even when saving or the
				// listener throws.
				super.onDismissed();
			}

			@Override
			public void onShown() {
				try {
					// resize dialog
					final Window window = getAlertDialog().getWindow();
					// Sizes the root view from the visible display frame: for a frame 1800 px tall
					// the minimum height becomes 900 and the layout height 1800.
					if (window != null) {
						final Rect rect = new Rect();
						window.getDecorView().getWindowVisibleDisplayFrame(rect);
						getRootView().setMinimumHeight((int) (rect.height() * 0.5f));
						getRootView().getLayoutParams().height = rect.height();
					}
				} catch (Exception e) {
				}

				// dialog complete
				AppUtils.showView(recyclerView);
			}

		});

		// build and show dialog
		buildDialog();
		// The lifecycle callback is registered before buildDialog so onShown and onDismissed are
		// in place when the dialog appears.
		setContentView();
	}


	// ------------------------------------------------------------------------------------------

	private boolean onInputKey(final AppCompatActivity activity, final View v, final int keyCode, KeyEvent event) {
		// The key listener sees both the down and up events of Enter, so the add runs twice; the
		// second call finds the entry already present and changes nothing.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			addTypedExtension(activity);
			return true;
		}
		return false;
	}


	private void onAddClick(final AppCompatActivity activity, final View view) {
		addTypedExtension(activity);
	}


	/**
	 * Normalizes the typed text before the adapter strips dots, so " .PDF " becomes ".pdf" and is
	 * stored as "pdf"; the input field is left as typed.
	 */
	private void addTypedExtension(final AppCompatActivity activity) {
		try {
			if (inputEdit.getText() == null) return;

			// get input-text
			String extention = inputEdit.getText().toString().toLowerCase().trim();

			// add to dialog
			adapter.addItem(extention, true);
			// Because changed can already be true from an earlier edit, a duplicate entry can
			// still rewrite the stored list.
			if (changed) MyApp.controller.setFileExtDeny(activity, extensions);
		} catch (Exception e) {
		}
	}


	private void onClearClick(final AppCompatActivity activity, final View view) {
		// confirm?
		confirmClear(activity);
	}


	/**
	 * Clears the shared list rather than replacing it, so the adapter immediately reports zero
	 * items; a full data-set notification is needed because every position is gone.
	 */
	private void onConfirmClear(final AppCompatActivity activity, DialogInterface dialog, int which) {
		// clear all extensions
		changed = true;
		extensions.clear();

		// update extensionlist
		MyApp.controller.setFileExtDeny(activity, extensions);

		// clear-list
		adapter.notifyDataSetChanged();
	}


	private static void onCancelClick(final DialogInterface dialog, final int which) {
		// nothing
	}


	/**
	 * Only the submit button reaches onConfirmClear; cancel does nothing, so the list is untouched
	 * unless the user confirms.
	 */
	private void confirmClear(final AppCompatActivity activity) {
		try {
			ThemeUtils.showDialog(activity,
					ThemeUtils.createDialogBuilder(activity)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.mncontext_title_confirm)
							.setNegativeButton(R.string.button_cancel, (dialog, which) -> onCancelClick(dialog, which))
							.setPositiveButton(R.string.button_submit, (dialog, which) -> onConfirmClear(activity, dialog, which))
			);
		} catch (Exception e) {
		}
	}


	private void onCloseClick(View view) {
		// 'close' button
		close();
	}


	// ==========================================================================================

	private void initRecycler(final AppCompatActivity activity) {
		try {
			recyclerView = getRootView().findViewById(R.id.viewer14_recyclerview);
			layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
			adapter = new ExtensionListAdapter(layoutId);
			recyclerView.setClipToPadding(false);
			recyclerView.setAdapter(adapter);
			setColumns(columns);
		} catch (Exception e) {
		}
	}


	/**
	 * count is passed where LinearLayoutManager expects an orientation, so 1 gives VERTICAL and 0
	 * HORIZONTAL. Orientation changes only when count differs from the stored columns, so the
	 * first call from initRecycler, with columns already 1, leaves it alone.
	 */
	public void setColumns(int count) {
		// recyclerview not ready?
		if (recyclerView == null) return;

		// remember scroll-position
		int scrollPos = ((recyclerView.getLayoutManager() != null) ? ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() : 0);

		// set layoutManager
		layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
		if (layoutManager == null) {
			layoutManager = new Wrapper_LinearLayoutManager(recyclerView.getContext(), count, false);
			recyclerView.setLayoutManager(layoutManager);
		}

		if (columns != count) {
			columns = count;
			layoutManager.setOrientation(count);
		}

		// set previous scroll-position
		recyclerView.scrollToPosition(scrollPos);
	}

	// ==========================================================================================

	public class ExtensionListAdapter extends RecyclerView.Adapter<ExtensionListAdapter.ExtensionViewHolder> {

		private final int layoutId;

		public ExtensionListAdapter(int layoutId) {
			this.layoutId = layoutId;
		}

		@Override
		public ExtensionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			final View itemView = inflater.inflate(layoutId, parent, false);
			return new ExtensionViewHolder(itemView);
		}

		@Override
		public int getItemCount() {
			// The count is read live from the shared list, so it reflects edits made by the dialog
			// as well as by the adapter.
			return extensions.size();
		}

		@Override
		public void onBindViewHolder(ExtensionViewHolder holder, final int position) {
			bindItem(holder, position);
		}

		// --------------------------------------------------------------------------

		public class ExtensionViewHolder extends RecyclerView.ViewHolder {

			private final ViewGroup container;
			private final TextView textView;
			private final ImageView iconView;

			public ExtensionViewHolder(View itemView) {
				super(itemView);
				this.container = itemView.findViewById(R.id.viewer14_item_container);
				this.textView = itemView.findViewById(R.id.viewer14_txt_extension);
				this.iconView = itemView.findViewById(R.id.viewer14_btn_remove);
			}

			public ViewGroup getContainer() {
				return container;
			}

			public TextView getTextView() {
				return textView;
			}

			public ImageView getIconView() {
				return iconView;
			}
		}

		/**
		 * Sets changed and saves the shortened list before notifying; notifyItemRemoved shifts
		 * later rows up without rebinding them.
		 */
		private void onRemoveClick(final int itemPos, final View view) {
			try {
				// remove item
				changed = true;
				extensions.remove(itemPos);
				MyApp.controller.setFileExtDeny(getActivity(), extensions);

				// remove from-list
				adapter.notifyItemRemoved(itemPos);
			} catch (Exception e) {
			}
		}

		/**
		 * Copies the tapped extension into the input field, where it can be edited and added
		 * again.
		 */
		private void onItemClick(final String extension, final View view) {
			try {
				inputEdit.setText(extension);
			} catch (Exception e) {
			}
		}

		/**
		 * Rejects null or empty input, then strips every leading dot: "..jpg" becomes "jpg", while
		 * "..." becomes empty and is rejected.
		 */
		public void addItem(String value, boolean focus) {
			if (value == null || value.isEmpty()) return;

			while (true) {

				// remove '.' prefix
				try {
					if (value.startsWith("."))
						value = value.substring(1);
					else
						break;
				} catch (Exception e) {
				}
			}

			try {
				// not empty / existed?
				if (value.isEmpty()) return;
				// A duplicate returns before changed is set, so re-adding an existing extension
				// does not mark the list as modified.
				if (extensions.contains(value)) return;

				// add to list
				changed = true;
				extensions.add(value);

				// sort list
				AppUtils.sortStrings(extensions, true);

				// The index is looked up after sorting, so the insert notification points at the
				// entry's sorted slot; with focus false no notification is sent.
				if (focus) {
					final int ix = extensions.indexOf(value);
					adapter.notifyItemInserted(ix);
				}
			} catch (Exception e) {
			}
		}


		/**
		 * Returns null for any position outside the list, including -1.
		 */
		public String getItem(int position) {
			try {
				if (position >= 0 && position < extensions.size())
					return (String) extensions.get(position);
			} catch (Exception e) {
			}
			return null;
		}


		/**
		 * Uses the holder's current adapter position rather than the position argument, and skips
		 * rows whose text or remove view is missing from the item layout.
		 */
		public void bindItem(final ExtensionViewHolder holder, final int position) {
			try {
				final TextView textView = holder.getTextView();
				final ImageView iconView = holder.getIconView();
				if (textView == null || iconView == null) return;

				// get extension at-position
				final int itemPos = holder.getAdapterPosition();
				// The remove listener reads the current position again when it is clicked.
				final String extension = getItem(itemPos);
				if (extension == null) return;

				// dialog selection-style
				getDialog().applyBackgroundTo(getActivity(), holder.getContainer());
				holder.getContainer().setSelected(itemPos == noneValue);

				AppUtils.setText(textView, extension);

				// initial bind events
				iconView.setOnClickListener(view -> onRemoveClick(holder.getAdapterPosition(), view));
				// The text listener captures the extension String at bind time, unlike the remove
				// listener, which reads the position again on each click.
				textView.setOnClickListener(view -> onItemClick(extension, view));

			} catch (Exception e) {
			}
		}


	}


}
