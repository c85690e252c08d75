/*
 * Drives the pen remote controller through the SDK's unit manager and checks how button and
 * air-motion events become gesture callbacks. Before start, the settings enable the pen, map both
 * air axes to page moves and map the button to next page. Motion between two button events becomes
 * one move along the larger axis, with that axis's value. Two button events with no motion between
 * them become a click, which arrives later, so the test polls for it.
 */
package com.alvario.easyview.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.actMain;
import com.samsung.android.sdk.penremote.SpenEvent;
import com.samsung.android.sdk.penremote.SpenRemote;
import com.samsung.android.sdk.penremote.SpenUnit;
import com.samsung.android.sdk.penremote.SpenUnitManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pen.gesture.PenGestureAction;
import pen.gesture.PenGestureListener;
import pen.gesture.PenRemoteController;

/** S Pen remote: a button press with air motion turns pages, a press alone is a click. */
@RunWith(RobolectricTestRunner.class)
public class PenRemoteTest {

    @Test
    public void pressWithMotionMovesAndPressAloneClicks() throws Exception {
        actMain main = Robolectric.buildActivity(actMain.class).setup().get();
        // Settings are written after the activity is set up but before pen.start, so the
        // controller starts with them.
        MyApp.settings.setSpenUse(true);
        MyApp.settings.setAirHorizontal(PenGestureAction.PAGE_MOVE);
        MyApp.settings.setAirVertical(PenGestureAction.PAGE_MOVE);
        MyApp.settings.setSpenButton(PenGestureAction.PAGE_NEXT);
        List<String> events = new CopyOnWriteArrayList<>();
        PenRemoteController pen = new PenRemoteController();
        pen.start(main, new PenGestureListener() {
            @Override public void onHorizontalMove(boolean isPress, float dx) { events.add("h " + dx); }
            @Override public void onVerticalMove(boolean isPress, float dy) { events.add("v " + dy); }
            @Override public void onShortPress() { events.add("click"); }
            @Override public void onLongPress() { events.add("double"); }
        });
        // The controller must report connected before any event is dispatched through the unit
        // manager.
        assertTrue(pen.isConnected());
        SpenUnitManager units = SpenRemote.getInstance().getUnitManager();

        units.dispatch(SpenUnit.TYPE_BUTTON, new SpenEvent(0));
        // Motion of 2 along x and 0.1 along y gives only "h 2.0"; the smaller axis produces no
        // callback.
        units.dispatch(SpenUnit.TYPE_AIR_MOTION, new SpenEvent(2f, 0.1f));
        units.dispatch(SpenUnit.TYPE_BUTTON, new SpenEvent(1));
        assertEquals(List.of("h 2.0"), events);

        // Real time passes between gestures, 400 ms each, because the controller runs on the wall
        // clock here.
        Thread.sleep(400);
        units.dispatch(SpenUnit.TYPE_BUTTON, new SpenEvent(0));
        // The axes swap here: 0.1 along x and 3 along y give "v 3.0" alone.
        units.dispatch(SpenUnit.TYPE_AIR_MOTION, new SpenEvent(0.1f, 3f));
        units.dispatch(SpenUnit.TYPE_BUTTON, new SpenEvent(1));
        assertEquals(List.of("h 2.0", "v 3.0"), events);

        Thread.sleep(400);
        units.dispatch(SpenUnit.TYPE_BUTTON, new SpenEvent(0));
        units.dispatch(SpenUnit.TYPE_BUTTON, new SpenEvent(1));
        // The click is not there on release; this polls up to 40 × 25 ms, one second, for a third
        // event. An exact list also means no "double" was reported.
        for (int i = 0; i < 40 && events.size() < 3; i++) Thread.sleep(25);
        assertEquals(List.of("h 2.0", "v 3.0", "click"), events);
        pen.disconnect(main);
    }
}
