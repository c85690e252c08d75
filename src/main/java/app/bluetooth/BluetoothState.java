/*
 * Holds the single active BluetoothConnection in a static field and decides whether to reuse,
 * replace or drop it. connect() reuses the current connection when its address matches and its
 * thread is running. Otherwise it drops it, builds a new one through createConnection() and starts
 * the thread only if a socket was created. Every drop goes through disconnect(), so callbacks from
 * the connection's release() find an empty field.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import com.alvario.easyview.MyApp;

import app.config.ContextUtils;
import app.config.PermissionHelper;
import app.reader.settings.AuthMode;
import app.reader.settings.MessageCode;

public abstract class BluetoothState {

	private static BluetoothConnection currentConnection;

	private static void stopQuietly(BluetoothConnection target) {
		if(target == null) return;
		try {
			target.cancel();
		} catch(Exception ignore) {}
	}

	public static boolean connect(Context context, BluetoothDevice device) {
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !PermissionHelper.hasPermission(ContextUtils.getCurrentActivity(), "android.permission.BLUETOOTH_CONNECT"))
			{
				disconnect();
				return false;
			}

			// existing is null when there is no connection, it is not connected, or its address
			// differs. In that case any current connection is dropped first.
			BluetoothConnection existing = findConnection(device);
			if(existing == null) disconnect();
			currentConnection = existing;

			// A connection whose thread has stopped is dropped here, which nulls the field so a
			// new one is built below.
			if(currentConnection != null && !currentConnection.isRunning()) disconnect();

			if(currentConnection != null) return true;

			BluetoothConnection created = createConnection(context, device);
			currentConnection = created;

			if(created != null && created.isConnected()) {
				currentConnection.start();
				return true;
			}

			disconnect();
			return false;
		} catch(Exception ignore) {
			disconnectDevice(device);
			disconnect();
			return false;
		}
	}

	public static void disconnectIfNotConnected() {
		BluetoothConnection target = currentConnection;
		if(target == null) return;

		try {
			if(!target.isConnected()) disconnect();
		} catch(Exception ignore) {}
	}

	/**
	 * A connection with no remoteDevice is dropped for any device. Otherwise only an address match
	 * drops it, and a null device throws inside the try and is ignored.
	 */
	public static void disconnectDevice(BluetoothDevice device) {
		BluetoothConnection target = currentConnection;
		if(target == null) return;

		try {
			if(target.remoteDevice == null) {
				disconnect();
				return;
			}

			if(target.address.equals(device.getAddress())) disconnect();
		} catch(Exception ignore) {}
	}

	/**
	 * The field is cleared before cancel() because cancel ends in release(), which calls back into
	 * disconnectMatchingDevice and disconnectIfNotConnected. Both return at once on a null field
	 * instead of recursing.
	 */
	public static void disconnect() {
		BluetoothConnection target = currentConnection;
		if(target == null) return;

		try {
			BluetoothConnection released = target;
			currentConnection = null;
			stopQuietly(released);
		} catch(Exception ignore) {}
	}

	/**
	 * Returns null, dropping any current connection, on any failed check: permissions, adapter
	 * enabled, remote-control mode not NONE, and a detected device type equal to that mode. Only
	 * INNOKEY builds a connection, and its listener posts an app message via postNow for each
	 * action.
	 */
	private static BluetoothConnection createConnection(Context context, final BluetoothDevice device)
	{
		if(device == null) return null;

		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !PermissionHelper.hasPermission(ContextUtils.getCurrentActivity(), "android.permission.BLUETOOTH_CONNECT"))
			{
				disconnect();
				return null;
			}

			if(!PermissionHelper.hasPermission(ContextUtils.getCurrentActivity(), "android.permission.BLUETOOTH"))
			{
				disconnect();
				return null;
			}

			if(!PermissionHelper.hasPermission(ContextUtils.getCurrentActivity(), "android.permission.BLUETOOTH_ADMIN"))
			{
				disconnect();
				return null;
			}

			disconnectIfNotConnected();

			if(!MyApp.instance.isBluetoothEnabled()) {
				disconnect();
				return null;
			}

			AuthMode mode = MyApp.instance.getRemoteControlType();
			if(mode == AuthMode.NONE) {
				disconnect();
				return null;
			}

			AuthMode detected = detectConnectionType(device);
			if(detected != mode) {
				disconnect();
				return null;
			}

			if(mode == AuthMode.INNOKEY) {
				currentConnection = new InnokeyConnection(context, device);
			}

			if(currentConnection == null) {
				disconnect();
				return null;
			}

			if(!currentConnection.isConnected()) {
				disconnect();
				return null;
			}

			currentConnection.setListener(new BluetoothConnection.ConnectionListener() {
				@Override
				public void onBrightDown() {
					MyApp.instance.postNow(MessageCode.WM_BRIGHT_DOWN);
				}

				@Override
				public void onBrightUp() {
					MyApp.instance.postNow(MessageCode.WM_BRIGHT_UP);
				}

				@Override
				public void onBrightSystem() {
					MyApp.instance.postNow(MessageCode.WM_BRIGHT_SYSTEM);
				}

				@Override
				public void onPageNext() {
					MyApp.instance.postNow(MessageCode.WM_VIEW_PAGE_NEXT);
				}

				@Override
				public void onPagePrev() {
					MyApp.instance.postNow(MessageCode.WM_VIEW_PAGE_PREV);
				}
			});

			return currentConnection;
		} catch(Exception ignore) {
			disconnect();
			return null;
		}
	}

	/**
	 * A name starting with IWG gives INNOKEY. Any other name, a null name (the exception is
	 * caught) or a null device gives NONE.
	 */
	public static AuthMode detectConnectionType(BluetoothDevice device) {
		if(device == null) return AuthMode.NONE;

		try {
			String deviceName = device.getName();
			if(deviceName.startsWith("IWG")) return AuthMode.INNOKEY;
		} catch(Exception ignore) {}

		return AuthMode.NONE;
	}

	/**
	 * First drops a current connection that is not connected, then returns the current one only
	 * when its address equals the device's. A null device yields null.
	 */
	public static BluetoothConnection findConnection(BluetoothDevice device) {
		disconnectIfNotConnected();

		BluetoothConnection target = currentConnection;
		if(target == null) return null;

		try {
			if(target.remoteDevice == null) {
				disconnect();
				return null;
			}

			if(target.address.equals(device.getAddress())) return currentConnection;
		} catch(Exception ignore) {}

		return null;
	}

	public static void disconnectMatchingDevice(BluetoothDevice device) {
		BluetoothConnection target = currentConnection;
		if(target == null) return;

		try {
			if(target.remoteDevice == null) {
				disconnect();
				return;
			}

			if(target.address.equals(device.getAddress())) disconnect();
		} catch(Exception ignore) {}
	}
}
