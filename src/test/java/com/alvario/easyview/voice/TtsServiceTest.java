/*
 * Checks that starting the read-aloud service with a callback that has text starts the service.
 * Once created and given a start command, the service posts a foreground notification showing the
 * callback's text. The notification carries six actions aimed at the text viewer in a fixed order,
 * and its content intent has APP_OPEN. A callback reporting no text makes start return false, and
 * no service is started.
 */
package com.alvario.easyview.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.alvario.easyview.service.ttsService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

/** The read-aloud service runs in the foreground with a notification whose actions reach the text viewer. */
@RunWith(RobolectricTestRunner.class)
public class TtsServiceTest {

    /**
     * Availability is chosen per test; the text is fixed and expected back as the notification's
     * text.
     */
    private static ttsService.TtsCallback callback(boolean available) {
        return new ttsService.TtsCallback() {
            @Override public boolean isAvailable() { return available; }
            @Override public String getText() { return "Chapter one"; }
        };
    }

    @Test
    public void startPostsTheNotificationWithTheViewerActions() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(new ttsService().start(app, callback(true)));
        // Robolectric records the start intent instead of running the service, so the service is
        // built from that recorded intent.
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(ttsService.class.getName(), started.getComponent().getClassName());

        // The service is driven as the system would drive it for the recorded intent: created,
        // then given a start command with start id 1, before its notification is read.
        ServiceController<ttsService> sc = Robolectric.buildService(ttsService.class, started).create().startCommand(0, 1);
        Notification n = Shadows.shadowOf(sc.get()).getLastForegroundNotification();
        assertNotNull(n);
        assertEquals("Chapter one", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        List<String> actions = new ArrayList<>();
        for (Notification.Action a : n.actions) {
            // The intent saved inside each action's PendingIntent must name the text viewer class.
            Intent i = Shadows.shadowOf(a.actionIntent).getSavedIntent();
            assertEquals("com.alvario.easyview.actViewText", i.getComponent().getClassName());
            actions.add(i.getAction());
        }
        // The list is compared as a whole, so both the order of the actions and their count
        // matter.
        assertEquals(List.of("TTS_PAGE_PREV", "TTS_START", "TTS_PAUSE", "TTS_PAGE_NEXT", "TTS_STOP", "TTS_OPTION"), actions);
        assertEquals("APP_OPEN", Shadows.shadowOf(n.contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void noTextOnScreenStartsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(new ttsService().start(app, callback(false)));
        // Null means no start intent was recorded at all.
        assertNull(Shadows.shadowOf(app).getNextStartedService());
    }
}
