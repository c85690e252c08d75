/*
 * Decodes an IWG-named remote's byte stream into action codes for BluetoothConnection's dispatch
 * loop.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class InnokeyConnection extends BluetoothConnection {

	public InnokeyConnection(Context context, BluetoothDevice device) {
		super(context, device);
	}

	/**
	 * Drops the first consumedBytes bytes by shifting the rest to the front and returns false once
	 * nothing remains. For example, with 10 bytes and consumed 6, bytes 6..9 move to 0..3 and
	 * length becomes 4.
	 */
	private boolean discardBytes(int consumedBytes) {
		if(consumedBytes < 0) {
			buffer.clear();
			return false;
		}

		int remain = buffer.size() - consumedBytes;
		if(remain <= 0) {
			buffer.clear();
			return false;
		}

		System.arraycopy(buffer.data, consumedBytes, buffer.data, 0, remain);
		buffer.length = remain;
		return true;
	}

	// Frames are 0x02, a two-character code, 0x03
	@Override
	protected boolean parseMessages() {
		// Fewer than 4 bytes cannot hold a whole frame, so they wait for the next read.
		if(buffer.size() < 4) return false;

		while(true) {
			int startIdx = buffer.indexOf(0, (byte)0x02, false);
			if(startIdx < 0) break;

			int endIdx = buffer.indexOf(startIdx + 1, (byte)0x03, false);
			if(endIdx < 0) break;

			int payloadLength = endIdx - (startIdx + 1);
			int consumed = endIdx + 1;

			// Frames with another payload length or an unknown code are consumed and skipped, as
			// are any bytes before the start marker. For example, in "XX", 0x02, "PN", 0x03,
			// startIdx is 2 and endIdx is 5, so consumed is 6.
			if(payloadLength == 2) {
				try {
					String code = new String(buffer.data, startIdx + 1, payloadLength);
					switch(code) {
					case "PP":
						pendingMessages.add(92);
						break;
					case "PN":
						pendingMessages.add(93);
						break;
					case "B+":
						pendingMessages.add(221);
						break;
					case "B-":
						pendingMessages.add(220);
						break;
					case "RF":
						pendingMessages.add(177);
						break;
					case "RE":
						pendingMessages.add(178);
						break;
					default:
						break;
					}
				} catch(Exception ignore) {}
			}

			if(!discardBytes(consumed)) break;
		}

		// Also returns true for codes left from earlier calls.
		return !pendingMessages.isEmpty();
	}
}
