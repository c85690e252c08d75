/*
 * Shows a dialog for picking two settings, a ViewLayout kept as style and a PageDirection kept as
 * color, both seeded from the bookmark found for uid. Each one is chosen from a list dialog opened
 * from its button or its label, and a choice updates the working value and its label. OK hands
 * both values to Listener.onConfirm, while Cancel and a back-cancel call onDismiss. Nothing is
 * written back to the bookmark here.
 */
package com.alvario.easyview.dialog;

import app.viewer.option.PageDirection;
import app.viewer.option.ViewLayout;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.viewer.SystemBarUtils;

import app.reader.settings.ViewerSetting;

import app.config.AppUtils;

import app.theme.ThemeStyle;

public class TextStyleDialog extends BaseDialog2 {
	
	/**
	 * onDismiss does nothing by default, so a listener has to supply only onConfirm.
	 */
	public static abstract class Listener {
		public void onDismiss(DialogInterface dialog) {};
		public abstract void onConfirm(DialogInterface dialog, ViewLayout style, PageDirection color);
	}

	private final static ThemeStyle THEME = ThemeStyle.DARK;
	private final Listener listener;
	/**
	 * Working selections; only the pickers change them, and only OK hands them out.
	 */
	private ViewLayout style;
	private PageDirection color;
	private final TextView styleLabel;
	private final TextView colorLabel;
	
	public TextStyleDialog(AppCompatActivity activity, String uid, Listener listener) {
		super(activity, 2131492987, 0, THEME, true);
		this.getDialog().softInputVisible = true;
		this.listener = listener;
		
		ViewerSetting setting = MyApp.config.findBookmark(activity, uid);
		this.style = setting.getFilter();
		this.color = setting.getAlign();

		TextView pickStyle = this.getRootView().findViewById(R.id.pick_style);
		if(pickStyle != null) pickStyle.setOnClickListener(this::pickStyle);

		styleLabel = (TextView) this.getRootView().findViewById(R.id.style_label);
		if(styleLabel != null) styleLabel.setOnClickListener(this::pickStyle);

		TextView pickColor = this.getRootView().findViewById(R.id.pick_color);
		if(pickColor != null) pickColor.setOnClickListener(this::pickColor);

		colorLabel = (TextView) this.getRootView().findViewById(R.id.color_label);
		if(colorLabel != null) colorLabel.setOnClickListener(this::pickColor);

		// Each label shows the entry of its array at the current value's index.
		AppUtils.setTextFromArray(this.getActivity(), styleLabel,  2130903083, style.index());
		AppUtils.setTextFromArray(this.getActivity(), colorLabel,  2130903148, color.getIndex());
		
		// 버튼 이벤트 처리자를 설정한다.
		this.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            TextStyleDialog.this.onPositiveClick(dialog, which); }
        ).setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            TextStyleDialog.this.onNegativeClick(dialog, which); }
        ).setOnCancelListener(dialog -> {
			TextStyleDialog.this.onDialogCancel(dialog); }
		).createDialog();
		// Its view is set only after every listener is wired.
		this.setContentView();
	}
	
	private void onPositiveClick(DialogInterface dialog, int which) {
		try {
			// Hands over getAlertDialog(), not the dialog argument, with the values picked so far.
			if(this.listener != null) this.listener.onConfirm(this.getAlertDialog(), style, color);
		} catch (Exception unused) {
		}
	}
	private void onNegativeClick(DialogInterface dialog, int which) {
		try {
			// Cancel and a back-cancel both report onDismiss, and the picked values are not sent
			// anywhere.
			if(this.listener != null) this.listener.onDismiss(this.getAlertDialog());
		} catch (Exception unused) {
		}
	}

	private void onDialogCancel(DialogInterface dialog) {
		try {
			if(this.listener != null) this.listener.onDismiss(this.getAlertDialog());
		} catch (Exception unused) {
		}
	}

	public void pickColor(View view) {
		try {
			// The list opens at the current index; pos is mapped through PageDirection.fromValue
			// and the label is redrawn from the mapped value's index, with true returned on
			// success and false when mapping or redrawing throws.
			SystemBarUtils.showListDialog(view, 2130903148, color.getIndex(), new AppUtils.ItemSelectListener() {
				@Override
				public boolean onItemSelected(int pos) {
					try {
						color = PageDirection.fromValue(pos);
						AppUtils.setTextFromArray(TextStyleDialog.this.getActivity(), colorLabel,2130903148, color.getIndex());
						return true;
					} catch (Exception e) { }
					return false;
				}
			});
		} catch (Exception e) { }
	}

	public void pickStyle(View view) {
		try {
			// Works like pickColor, mapping pos with ViewLayout.fromIndex and redrawing
			// styleLabel.
			SystemBarUtils.showListDialog(view, 2130903083, style.index(), new AppUtils.ItemSelectListener() {
				@Override
				public boolean onItemSelected(int pos) {
					try {
						style = ViewLayout.fromIndex(pos);
						AppUtils.setTextFromArray(TextStyleDialog.this.getActivity(), styleLabel,2130903083, style.index());
						return true;
					} catch (Exception e) { }
					return false;
				}
			});
		} catch (Exception e) { }
	}

}
