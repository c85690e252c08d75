/*
 * Re-exports three ids from the app's generated R class as constants in this package.
 */
package app.resources2;

public abstract class ResourceIds {
	public static final int recentBooksListId = com.alvario.easyview.R.id.lst_recentbooks;
	public static final int bluetoothNavId = com.alvario.easyview.R.id.nav_bluetooth;
	public static final int playVoiceMenuId = com.alvario.easyview.R.id.me_playvoice;
}
