/*
 * Runs each FeatureGate check on a freshly set-up main activity and reads the toast it posts. This
 * is done first in the free state, then under an AppController whose hasPurchase always answers
 * true. Free, one group of gates shows the paid-edition message, another group shows the points
 * message, and charging points fails. Paid, the gates pass with no toast and the ads count as
 * removed. The @After step rebuilds the controller so the paid state does not carry into other
 * tests.
 */
package app.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alvario.easyview.MainLooperRestore;
import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.actMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Predicate;

/**
 * The purchase gate and the points: the free edition refuses every gate with the gate's message and
 * charges points it does not have; a paid state, which only a test can make, opens the gates
 * silently and removes the ads.
 */
@RunWith(RobolectricTestRunner.class)
public class FeatureGateTest {

    @Rule
    public MainLooperRestore looper = new MainLooperRestore();

    /** A device's internal storage is mounted (Robolectric reports it removed): the launcher lists it without the list's error. */
    @Before
    public void mountedStorage() {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    }

    @After
    public void freshController() {
        // The controller is cleared before initApp, so the paid subclass made in one test is
        // replaced by a fresh one.
        MyApp.controller = null;
        AppController.initApp(RuntimeEnvironment.getApplication());
    }

    /**
     * Clears the toasts, runs the gate once and checks its answer. It then idles the main looper
     * up to 100 times with 10 ms pauses (about a second) until a toast shows. It returns the
     * latest toast text, or null if none came, which is how the paid test shows that the gates
     * stayed silent.
     */
    private static String messageOf(actMain main, Predicate<actMain> gate, boolean expected) {
        ShadowToast.reset();
        assertEquals(expected, gate.test(main));
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            MainLooperRestore.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void freeEditionRefusesEveryGateAndChargesNoPointsItLacks() {
        actMain main = Robolectric.buildActivity(actMain.class).setup().get();
        String paid = main.getString(R.string.NOTE_12STR);
        String points = main.getString(R.string.NOTE_13STR);
        // These four gates show the paid-edition message; the three below show the points message.
        assertEquals(paid, messageOf(main, FeatureGate::ensureAccess, false));
        assertEquals(paid, messageOf(main, FeatureGate::ensureAccessNotify, false));
        assertEquals(paid, messageOf(main, FeatureGate::ensureDeviceAccess, false));
        assertEquals(paid, messageOf(main, FeatureGate::isAllowed, false));
        assertEquals(points, messageOf(main, FeatureGate::ensureProAccess, false));
        assertEquals(points, messageOf(main, FeatureGate::ensureExtraAccess, false));
        assertEquals(points, messageOf(main, FeatureGate::isSyncAllowed, false));
        assertFalse(MyApp.settings.isAdsRemoved());

        // Charging 1000 points with none returns -1 and posts the lack message; the next line only
        // collects that toast, with a gate that passes and posts nothing of its own.
        assertEquals(-1L, MyApp.settings.consumePoint(main, 1000));
        assertEquals(main.getString(R.string.point_remain_lack), messageOf(main, m -> true, true));
        assertFalse("no ad-free time without a purchase", MyApp.settings.isTrialEnded(main));
        assertEquals(0L, MyApp.settings.getBannerPoint(main));
    }

    @Test
    public void aPaidStateMadeByTheTestOpensTheGatesSilently() {
        // Built before the activity and not stored by the test, so the paid state comes from
        // constructing it alone.
        new AppController(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean hasPurchase(Context ctx) {
                return true;
            }
        };
        actMain main = Robolectric.buildActivity(actMain.class).setup().get();
        assertNull(messageOf(main, FeatureGate::ensureAccess, true));
        assertNull(messageOf(main, FeatureGate::ensureProAccess, true));
        assertNull(messageOf(main, FeatureGate::ensureDeviceAccess, true));
        assertTrue(FeatureGate.hasPaidAccess(main));
        assertTrue(MyApp.settings.isAdsRemoved());
    }
}
