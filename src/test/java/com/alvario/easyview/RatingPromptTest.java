/*
 * Tests the rating prompt the launcher shows on back press, driven by the time stored under the
 * app.cancel key and by the stored answer flags. Each leave builds the launcher, idles, clears
 * earlier dialogs, presses back and idles again, so the latest dialog afterwards belongs to that
 * exit. The neutral, negative and positive buttons are then checked for the time or flag they
 * store.
 */
package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.viewer.AppController;
import org.robolectric.shadows.ShadowDialog;

/** Leaving the main screen asks for a rating once the stored put-off time has passed; the answers are kept. */
@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {

    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Rule
    public MainLooperRestore looper = new MainLooperRestore();

    @Before
    public void freshController() {
        // Resets the static controller and initialises it again so that a controller from an
        // earlier test is not reused.
        MyApp.controller = null;
        AppController.initApp(RuntimeEnvironment.getApplication());
    }

    private static actMain leave() {
        actMain main = Robolectric.buildActivity(actMain.class).setup().get();
        MainLooperRestore.idleMainLooper();
        // Cleared so that a dialog from an earlier leave cannot be taken for this one's prompt.
        ShadowDialog.reset();
        main.onBackPressed();
        MainLooperRestore.idleMainLooper();
        return main;
    }

    private static AlertDialog prompt() {
        // Null when there is no latest dialog or it is not an AlertDialog, which means no prompt
        // was shown.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    @Test
    public void promptFollowsTheStoredDatesAndKeepsTheAnswer() {
        long now = System.currentTimeMillis();
        MyApp.settings.putLong(null, "app.cancel", now + DAY);
        actMain main = leave();
        // With a put-off time one day ahead there is no prompt, and back closes the screen.
        assertNull("put off until tomorrow", prompt());
        assertTrue(main.isFinishing());

        MyApp.settings.putLong(null, "app.cancel", now - 1000);
        main = leave();
        AlertDialog later = prompt();
        assertNotNull(later);
        assertTrue(later.isShowing());
        // With a put-off time in the past the prompt shows, and the screen stays open for the
        // answer.
        assertFalse(main.isFinishing());
        later.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        MainLooperRestore.idleMainLooper();
        assertTrue("the screen closes after the answer", main.isFinishing());
        long next = MyApp.settings.getLong(null, "app.cancel") - System.currentTimeMillis();
        // 155,520,000 ms is 1.8 days; the check allows one minute below that and up to one DAY
        // above, so 2.8 days is the top.
        assertTrue("asked again in 1.8 to 2.8 days, was " + next, next > 155520000L - 60000 && next <= 155520000L + DAY);
        leave();
        assertNull(prompt());

        MyApp.settings.putLong(null, "app.cancel", now - 1000);
        main = leave();
        prompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MainLooperRestore.idleMainLooper();
        // The negative answer stores suppression, so the next leave shows nothing even though the
        // stored time is still in the past.
        assertTrue(MyApp.settings.isRatingSuppressed());
        leave();
        assertNull("never asked again", prompt());
    }

    @Test
    public void rateNowOpensTheStorePageAndEndsTheAsking() {
        MyApp.settings.putLong(null, "app.cancel", System.currentTimeMillis() - 1000);
        actMain main = leave();
        prompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooperRestore.idleMainLooper();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
        assertTrue(MyApp.settings.isRatingDone());
        leave();
        assertNull(prompt());
    }
}
