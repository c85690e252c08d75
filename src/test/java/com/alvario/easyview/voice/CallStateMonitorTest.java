/*
 * Checks that the call-state monitor reports a ringing call and the idle that follows it, ignores
 * an idle that no ring came before, stops reporting once stopped, and is never created without the
 * phone-state permission. The shadow telephony manager drives the state changes. The Recorder
 * listener turns each callback into a string, so a whole sequence is compared as one list.
 */
package com.alvario.easyview.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowTelephonyManager;

import app.bluetooth.CallEventListener;
import app.reader.settings.PageType;
import app.viewer.CallStateMonitor;

/** Read-aloud pauses on a ringing call and resumes when that call is over. */
@RunWith(RobolectricTestRunner.class)
public class CallStateMonitorTest {

    /**
     * Keeps callbacks as strings in arrival order; only the ring keeps its number, so an idle
     * always records as the bare word.
     */
    private static class Recorder extends CallEventListener {
        final List<String> events = new ArrayList<>();
        @Override public void onCallRinging(String number) { events.add("ring " + number); }
        @Override public void onCallIdle(String number) { events.add("idle"); }
    }

    /**
     * The activity is only constructed and is not run through its lifecycle before being handed to
     * the monitor.
     */
    private AppCompatActivity activity() {
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).get();
        a.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        return a;
    }

    @Test
    public void ringThenIdleReportsTheCallEndOnlyAfterARing() {
        AppCompatActivity activity = activity();
        // Granted before start, because start returns null when the permission is denied, as the
        // second test shows.
        Shadows.shadowOf(activity.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
        Recorder rec = new Recorder();
        CallStateMonitor monitor = CallStateMonitor.start(activity, PageType.TEXT, rec);
        ShadowTelephonyManager tm = Shadows.shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));

        // An idle with no earlier ring must give no callback, so the list stays empty.
        tm.setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        assertEquals(new ArrayList<String>(), rec.events);

        // Ring then idle for the same number gives exactly two entries, "ring 5551234" followed by
        // "idle".
        tm.setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        tm.setCallState(TelephonyManager.CALL_STATE_IDLE, "5551234");
        assertEquals(List.of("ring 5551234", "idle"), rec.events);

        // Stop returns null; a ring after it leaves the count at the two entries from before.
        assertNull(CallStateMonitor.stop(activity, monitor));
        tm.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550000");
        assertEquals(2, rec.events.size());
    }

    @Test
    public void withoutThePhonePermissionNothingListens() {
        AppCompatActivity activity = activity();
        Shadows.shadowOf(activity.getApplication()).denyPermissions("android.permission.READ_PHONE_STATE");
        // With the permission denied, start gives no monitor, so there is nothing to stop
        // afterwards.
        assertNull(CallStateMonitor.start(activity, PageType.TEXT, new Recorder()));
    }
}
