package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A Bluetooth page-turn remote's frames 0x02 code 0x03 become key codes; a cut frame waits for its rest. */
@RunWith(RobolectricTestRunner.class)
public class InnokeyFrameTest {

    private static byte[] frames(String... codes) {
        StringBuilder sb = new StringBuilder();
        for (String c : codes) sb.append('\u0002').append(c).append('\u0003');
        return sb.toString().getBytes();
    }

    @Test
    public void framesTurnIntoPageAndBrightnessCodes() {
        Context ctx = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        InnokeyConnection con = new InnokeyConnection(ctx, adapter.getRemoteDevice("00:11:22:33:44:55"));

        byte[] all = frames("PN", "PP", "B+", "B-", "RF", "RE", "XX");
        con.buffer.append(all, all.length);
        byte[] cut = {0x02, 'P'};
        con.buffer.append(cut, cut.length);
        assertTrue(con.parseMessages());
        assertEquals(List.of(93, 92, 221, 220, 177, 178), con.pendingMessages);
        assertEquals(2, con.buffer.size());

        con.pendingMessages.clear();
        byte[] rest = {'N', 0x03};
        con.buffer.append(rest, rest.length);
        assertTrue(con.parseMessages());
        assertEquals(List.of(93), con.pendingMessages);

        con.pendingMessages.clear();
        byte[] noise = {'a', 'b', 'c', 'd'};
        con.buffer.append(noise, noise.length);
        assertFalse(con.parseMessages());
    }
}
