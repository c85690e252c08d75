/*
 * Runs one RFCOMM link to a remote device on its own thread and turns the bytes it reads into page
 * and brightness actions. The constructor only creates the socket. start() runs run(), which
 * connects and then loops: it reads chunks into the shared buffer, a subclass's parseMessages()
 * queues integer codes in pendingMessages, and the loop drains them to the listener or, with no
 * listener, to key injection. run() ends in release() through its finally block, and release()
 * also asks BluetoothState to drop its matching connection.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.config.AppUtils;
import app.config.ContextUtils;
import app.config.PermissionHelper;
import app.text.DataBuffer;

import app.viewer.BluetoothMediaKeys;

public abstract class BluetoothConnection extends Thread {

	/**
	 * Receives decoded remote actions. onIdle is the only callback with a default, which does
	 * nothing.
	 */
	public static abstract class ConnectionListener {
		public abstract void onBrightDown();
		public abstract void onBrightUp();
		public abstract void onBrightSystem();

		public void onIdle() {}

		public abstract void onPageNext();
		public abstract void onPagePrev();
	}

	/**
	 * Standard Serial Port Profile UUID, used to create the RFCOMM socket.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	protected ConnectionListener listener = null;
	public final BluetoothDevice remoteDevice;
	protected boolean connected = false;
	protected BluetoothSocket socket = null;
	protected InputStream inputStream = null;
	protected BluetoothDevice device = null;

	public String address = "";

	protected final DataBuffer buffer = new DataBuffer();
	protected final List<Integer> pendingMessages = new ArrayList<>();

	/**
	 * Exceptions from open() are swallowed, so callers must check isConnected() before start().
	 * BluetoothState does this.
	 */
	public BluetoothConnection(Context context, BluetoothDevice device) {
		this.remoteDevice = device;

		connected = false;
		inputStream = null;

		try {
			open(device);
		} catch(Exception ignore) {}
	}

	private void resetState() {
		connected = false;
		listener = null;

		release();
	}

	/**
	 * Creates the insecure RFCOMM socket without connecting it, so connected here only means a
	 * socket exists. run() sets connected again after socket.connect() succeeds.
	 */
	private void open(BluetoothDevice device) throws IOException {
		connected = false;
		inputStream = null;
		this.device = device;

		address = device.getAddress();
		socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);

		if(socket == null) return;

		connected = true;
	}

	protected void onConnecting() {}

	public void cancel() {
		disconnect();
	}

	/**
	 * With no listener, the brightness and page actions fall back to sending the matching key
	 * event to the current activity through AppUtils.sendKeyToRoot. Idle and system brightness
	 * have no fallback.
	 */
	protected void dispatchBrightDown() {
		if(listener != null) listener.onBrightDown();
		else AppUtils.sendKeyToRoot(ContextUtils.getCurrentActivity(), KeyEvent.KEYCODE_BRIGHTNESS_DOWN);
	}

	protected void dispatchBrightSystem() {
		if(listener != null) listener.onBrightSystem();
	}

	protected void dispatchBrightUp() {
		if(listener != null) listener.onBrightUp();
		else AppUtils.sendKeyToRoot(ContextUtils.getCurrentActivity(), KeyEvent.KEYCODE_BRIGHTNESS_UP);
	}

	protected void dispatchPageNext() {
		if(listener != null) listener.onPageNext();
		else AppUtils.sendKeyToRoot(ContextUtils.getCurrentActivity(), KeyEvent.KEYCODE_PAGE_DOWN);
	}

	protected void dispatchPagePrev() {
		if(listener != null) listener.onPagePrev();
		else AppUtils.sendKeyToRoot(ContextUtils.getCurrentActivity(), KeyEvent.KEYCODE_PAGE_UP);
	}

	protected void dispatchIdle() {
		if(listener != null) listener.onIdle();
	}

	/**
	 * isConnected needs only a socket. isReadable also needs the stream opened in run(), and
	 * isRunning also needs a live, uninterrupted thread.
	 */
	public boolean isConnected() {
		return socket != null && connected;
	}

	public boolean isReadable() {
		return socket != null && inputStream != null && connected;
	}

	public boolean isRunning() {
		return socket != null && connected && isAlive() && !isInterrupted();
	}

	/**
	 * Appends the bytes read to buffer and returns parseMessages()' result when data arrived. A
	 * read error marks the link dead and drops buffered bytes and queued codes. A zero-byte read
	 * sleeps 100 ms, and a negative count returns false.
	 */
	protected boolean readChunk(byte[] temp) {
		if(!connected) return false;

		int readCount;
		try {
			if(inputStream == null) {
				connected = false;
				return false;
			}

			readCount = inputStream.read(temp);
			if(readCount > 0) buffer.append(temp, readCount);
		} catch(Exception ignore) {
			connected = false;
			buffer.clear();
			pendingMessages.clear();
			return false;
		}

		if(readCount > 0) return parseMessages();

		if(readCount == 0) {
			try {
				Thread.sleep(100L);
			} catch(Exception ignore) {}
		}

		return false;
	}

	protected abstract boolean parseMessages();

	public void setListener(ConnectionListener listener) {
		this.listener = listener;
	}

	/**
	 * Closes the socket before the stream, then clears both queues. Because connected is already
	 * false, BluetoothState.disconnectIfNotConnected drops this connection if it is still current.
	 */
	protected void release() {
		connected = false;

		try {
			if(socket != null) socket.close();
		} catch(Exception ignore) {}
		socket = null;

		try {
			if(inputStream != null) inputStream.close();
		} catch(Exception ignore) {}
		inputStream = null;

		buffer.clear();
		pendingMessages.clear();

		BluetoothState.disconnectMatchingDevice(device);
		BluetoothState.disconnectIfNotConnected();
	}

	public void disconnect() {
		resetState();
	}

	@Override
	public void run() {
		buffer.clear();
		pendingMessages.clear();

		boolean isRun = true;

		try {
			// On Android 12 and later, the thread releases and exits before touching the socket if
			// BLUETOOTH_CONNECT is missing.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !PermissionHelper.hasPermission(ContextUtils.getCurrentActivity(), "android.permission.BLUETOOTH_CONNECT")) {
				connected = false;
				release();
				return;
			}

			inputStream = null;

			onConnecting();

			// Blocks until connected. A failure throws to the outer catch, and finally releases.
			socket.connect();

			inputStream = socket.getInputStream();
			if(inputStream == null) {
				connected = false;
				release();
				return;
			}

			connected = true;

			final byte[] temp = new byte[128];
			final List<Integer> worklist = new ArrayList<>();

			// The condition is checked once per read, so a blocking read delays noticing that
			// media content is gone.
			while(isRun && connected && BluetoothMediaKeys.hasMediaContent()) {
				if(!isReadable()) {
					isRun = false;
					break;
				}

				readChunk(temp);

				// Codes are copied to worklist and pendingMessages is cleared before dispatch. For
				// example, InnokeyConnection queues 92 for a PP frame, which is dispatched here as
				// page-previous.
				if(!pendingMessages.isEmpty()) {
					try {
						worklist.clear();
						worklist.addAll(pendingMessages);
						pendingMessages.clear();

						for(Integer workItemObj : worklist) {
							int rc = workItemObj;

							switch(rc) {
								case 92:
									dispatchPagePrev();
									break;
								case 93:
									dispatchPageNext();
									break;
								case 177:
									dispatchIdle();
									break;
								case 178:
									dispatchBrightSystem();
									break;
								case 220:
									dispatchBrightDown();
									break;
								case 221:
									dispatchBrightUp();
									break;
								default:
									break;
							}
						}

						worklist.clear();
					} catch(Exception ignore) {}
				}
			}
		} catch(Exception ignore) {
		} finally {
			connected = false;
			release();
		}
	}
}
