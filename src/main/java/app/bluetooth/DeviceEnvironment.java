/*
 * Reacts to Bluetooth broadcast intents when detection is enabled and keeps a short suppression
 * window. Adapter off, turning off, turning on and on clear the window, and off also resets
 * ConnectCounter. An ACL connection opens the window and asks BluetoothState to connect the
 * device, while an ACL disconnection clears it. handleIntent returns true for the cases it handles
 * and false otherwise, including after any exception.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.alvario.easyview.MyApp;

import app.viewer.ConnectCounter;

public abstract class DeviceEnvironment {
	private static long suppressUntil = 0L;

	/**
	 * suppressUntil is a wall-clock time in milliseconds, and 0 means no window.
	 */
	public static boolean isSuppressed() {
		return suppressUntil > 0L && suppressUntil > System.currentTimeMillis();
	}

	public static void clearSuppression() {
		suppressUntil = 0L;
	}

	public static boolean handleIntent(Context context, Intent intent) {
		if(intent == null) return false;

		try {
			if(!MyApp.instance.isBtDetect()) return false;

			String action = intent.getAction();
			int actionType = -1;

			// A null action makes the string switch throw, which is caught below, so false is
			// returned.
			switch(action) {
			case "android.bluetooth.adapter.action.STATE_CHANGED":
				actionType = 0;
				break;
			case "android.bluetooth.device.action.BOND_STATE_CHANGED":
				actionType = 3;
				break;
			case "android.bluetooth.device.action.PAIRING_REQUEST":
				actionType = 4;
				break;
			case "android.bluetooth.device.action.ACL_CONNECTED":
				actionType = 1;
				break;
			case "android.bluetooth.device.action.ACL_DISCONNECTED":
				actionType = 2;
				break;
			default:
				break;
			}

			if(actionType == 0) {
				int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1);
				if(state == BluetoothAdapter.STATE_OFF) {
					clearSuppression();

					ConnectCounter.set(0);

					return true;
				}

				if(state == BluetoothAdapter.STATE_TURNING_OFF) {
					clearSuppression();
					return true;
				}

				if(state == BluetoothAdapter.STATE_TURNING_ON) {
					clearSuppression();

					return true;
				}

				if(state == BluetoothAdapter.STATE_ON) {
					clearSuppression();

					return true;
				}

				if(state == BluetoothAdapter.STATE_DISCONNECTED) {
					BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");

					return true;
				}

				// Any adapter state not handled above returns false.
				if(state != BluetoothAdapter.STATE_CONNECTED) return false;

				try {
					BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
					if(device != null) BluetoothState.connect(context, device);
				} catch(Exception ignore) {}
				return true;
			}

			if(actionType == 1) {
				startSuppression();

				try {
					BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
					if(device != null) BluetoothState.connect(context, device);
				} catch(Exception ignore) {}
				return true;
			}

			if(actionType == 2) {
				clearSuppression();

				BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");

				return true;
			}

			if(actionType == 3) {
				return true;
			}

			if(actionType == 4) {
				return true;
			}
		} catch(Exception ignore) {}

		return false;
	}

	/**
	 * With the wait setting on, starting at time T makes isSuppressed true until T+8000. With it
	 * off, the window is cleared instead.
	 */
	public static void startSuppression() {
		if(MyApp.instance.isBtWait()) suppressUntil = System.currentTimeMillis() + 8000L;
		else suppressUntil = 0L;
	}
}
