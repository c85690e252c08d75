/*
 * Clears the tracked toast in ToastHelper once the toast is hidden.
 */
package app.config;

import android.widget.Toast;

class ToastHiddenCallback extends Toast.Callback {
	@Override
	public void onToastHidden() {
		ToastHelper.setCurrentToast(null);
		super.onToastHidden();
	}
}
