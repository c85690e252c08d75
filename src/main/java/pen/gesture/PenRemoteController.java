/*
 * Turns pen remote button and air-motion events into PenGestureListener callbacks. start stores
 * the listener and calls connect, which connects through SpenRemote when the setting is on and a
 * feature is available; on success registerListeners attaches onButtonEvent and onAirMotionEvent
 * for the enabled features and starts a polling timer. A button press arms a deadline in the
 * shared ClickState, and the timer thread later reports a single or double press. A move while the
 * button is held is reported as a horizontal or vertical move and suppresses the click. disconnect
 * unregisters the units, drops the connection and stops the timer.
 */
package pen.gesture;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.samsung.android.sdk.penremote.AirMotionEvent;
import com.samsung.android.sdk.penremote.ButtonEvent;
import com.samsung.android.sdk.penremote.SpenEvent;
import com.samsung.android.sdk.penremote.SpenEventListener;
import com.samsung.android.sdk.penremote.SpenRemote;
import com.samsung.android.sdk.penremote.SpenUnit;
import com.samsung.android.sdk.penremote.SpenUnitManager;

import java.util.Timer;
import java.util.TimerTask;

import app.config.AppUtils;

import app.viewer.MessageDispatcher;

import app.reader.settings.LogFilter;

public class PenRemoteController {
    /**
     * Shared by the SDK event callback and the timer thread; every access to it is inside
     * synchronized (state).
     */
    private final ClickState state = new ClickState();
    /**
     * remote is set before the connect request and unitManager only in onSuccess, so isConnected
     * turns true only after a successful connection.
     */
    private SpenUnitManager unitManager = null;
    private SpenRemote remote = null;
    private PenGestureListener listener = null;
    private boolean enabled = false;
    /**
     * True from a button-down to its button-up, unless an air-motion event clears it first.
     */
    private boolean pressed = false;
    /**
     * Both flags are read once in the constructor and choose which units are registered and
     * unregistered.
     */
    private boolean buttonFeatureEnabled = false;
    private boolean airMotionFeatureEnabled = false;
    private long pressStartTime = 0;
    /**
     * Stamped on each button-down and reset to 0 once the timer reports a click, so the 300 ms
     * double-press window runs from press to press.
     */
    private long lastReleaseTime = 0;
    /**
     * Sum of motion distances since the press; a move is reported only once this reaches 0.5.
     */
    private double accumulatedDistance = 0;
    private Timer timer = null;

    /**
     * If the SDK classes are absent or the probe throws, both feature flags stay false and connect
     * stops before contacting the remote.
     */
    public PenRemoteController() {
        try {
            SpenRemote _remote = SpenRemote.getInstance();
            if (_remote != null) {
                // feature 0: button, feature 1: air motion
                buttonFeatureEnabled = _remote.isFeatureEnabled(0);
                airMotionFeatureEnabled = _remote.isFeatureEnabled(1);
            }
        } catch (NoClassDefFoundError | Exception ignore) {
        }
    }

    private static void showConnectionError(AppCompatActivity activity, int code) {
        // Only codes -1 and -2 show the disconnected message; other state codes are ignored.
        if (code == -1 || code == -2) {
            try {
                MessageDispatcher.showResource(activity.getApplicationContext(), LogFilter.SYSTEM, R.string.lbSystemPenUnitDisconnected);
            } catch (NoClassDefFoundError | Exception ignore) {
            }
        }
    }

    private void onButtonEvent(SpenEvent event) {
        try {
            if (!enabled) return;
            ButtonEvent buttonEvent = new ButtonEvent(event);
            int action = buttonEvent.getAction();
            switch (action) {
                case 0: // button down
                    // A repeated down without an up is ignored, so the first press time stands.
                    if (pressed) return;
                    pressed = true;
                    accumulatedDistance = 0;
                    pressStartTime = System.currentTimeMillis();

                    synchronized (state) {
                        // Clearing clickPending stops a click armed by an earlier press from
                        // firing while this press is held.
                        state.clickPending = false;
                        // Example: a previous press at 1000 and this one at 1200 fall within 300
                        // ms, so doubleClick is set with deadline 1250; at 1400 it would be a
                        // single press with deadline 1750.
                        if (System.currentTimeMillis() - lastReleaseTime <= 300) {
                            state.doubleClick = true;
                            state.deadline = System.currentTimeMillis() + 50;
                        } else {
                            state.doubleClick = false;
                            state.deadline = System.currentTimeMillis() + 350;
                        }
                        lastReleaseTime = System.currentTimeMillis();
                    }
                    break;
                case 1: // button up
                    // An up with no tracked down is ignored, including presses cancelled by an
                    // air-motion event, so those never produce a click.
                    if (!pressed) return;
                    pressed = false;
                    synchronized (state) {
                        // Example: a press at 1000 and release at 1100 leave deadline 1350 armed,
                        // and the first timer tick at or after 1350 reports onShortPress.
                        state.clickPending = state.deadline > 0;
                    }
                    break;
            }
        } catch (NoClassDefFoundError | Exception ignore) {
        }
    }

    private void onAirMotionEvent(SpenEvent event) {
        try {
            if (pressed && pressStartTime > 0) {
                // A hold longer than 300 ms abandons the gesture, and clearing pressed means the
                // coming button-up reports no click.
                if (System.currentTimeMillis() - pressStartTime > 300) {
                    pressed = false;
                    accumulatedDistance = 0;
                    pressStartTime = 0;
                    return;
                }

                if (!enabled) return;
                AirMotionEvent motionEvent = new AirMotionEvent(event);
                float deltaX = motionEvent.getDeltaX();
                float deltaY = motionEvent.getDeltaY();
                double distance = AppUtils.hypotenuse(deltaX, deltaY);
                double angle = AppUtils.absoluteAngleDegrees(deltaX, deltaY);
                // Distances add up across events; below 0.5 nothing is reported and the press
                // stays armed, so small jitter does not cancel a click.
                accumulatedDistance += distance;
                if (accumulatedDistance < 0.5) return;
                try {
                    // Up to 30 counts as horizontal and from 30.1 as vertical; an angle between
                    // the two reports nothing but still resets the press below.
                    if (angle <= 30.0f) {
                        if (MyApp.settings.getSPenAirHorz() == PenGestureAction.NONE) return;
                        // Only this event's delta is passed, not the accumulated distance, and
                        // pressed is still true at this point.
                        if (listener != null) listener.onHorizontalMove(pressed, deltaX);
                    } else if (angle >= 30.1f) {
                        if (MyApp.settings.getSPenAirVert() == PenGestureAction.NONE) return;
                        if (listener != null) listener.onVerticalMove(pressed, deltaY);
                    }
                } finally {
                    // Resetting in finally ends the gesture after one report or skip, so each
                    // press yields at most one move and no click.
                    pressed = false;
                    accumulatedDistance = 0;
                    pressStartTime = 0;
                }
            } else {
                pressed = false;
                accumulatedDistance = 0;
                pressStartTime = 0;
            }
        } catch (NoClassDefFoundError | Exception ignore) {
        }
    }

    private void startClickTimer() {
        try {
            // Cancelling first keeps a single polling thread when registerListeners runs again.
            cancelClickTimer();
            timer = new Timer();
            TimerTask task = new TimerTask() {
                public void run() {
                    try {
                        boolean doubleGesture;
                        long deadline;
                        synchronized (state) {
                            // A tick acts only once the button has been released and an armed
                            // deadline has passed; otherwise it waits for the next tick.
                            if (!(state.deadline > 0 && state.clickPending && System.currentTimeMillis() >= state.deadline)) return;
                            doubleGesture = state.doubleClick;
                            deadline = state.deadline;
                            // Clearing under the lock reports each armed press once, and zeroing
                            // lastReleaseTime keeps the next press from counting as a double.
                            state.deadline = 0;
                            state.doubleClick = false;
                            state.clickPending = false;
                            lastReleaseTime = 0;
                        }
                        if (deadline <= 0) return;
                        if (listener == null) return;
                        // These checks run after the state is consumed, so a click dropped here is
                        // not retried.
                        if (!isConnected()) return;
                        if (!enabled) return;

                        // A double press is delivered as onLongPress gated by getSpenButton, a
                        // single one as onShortPress gated by getSPenButton.
                        if (doubleGesture) {
                            if (MyApp.settings.getSpenButton() == PenGestureAction.NONE) return;
                            listener.onLongPress();
                        } else {
                            if (MyApp.settings.getSPenButton() == PenGestureAction.NONE) return;
                            listener.onShortPress();
                        }
                    } catch (Exception ignore) {
                    }
                }
            };
            // First tick after 100 ms, then every 50 ms, so a report lands up to one period after
            // its deadline.
            timer.schedule(task, 100, 50);
        } catch (Exception ignore) {
        }
    }

    private void cancelClickTimer() {
        if (timer != null) {
            try {
                timer.cancel();
            } catch (Exception ignore) {
            }
            timer = null;
        }
    }

    public void connect(AppCompatActivity activity) {
        if (activity == null) return;
        try {
            // The setting is re-read on every call, so calling connect with it turned off tears
            // the connection down.
            enabled = MyApp.settings.isSpenUsed();
            if (!enabled) {
                disconnect(activity);
                return;
            }
            // An existing connection is kept; listeners and the timer are not set up again.
            if (isConnected()) return;
            pressed = false;
            accumulatedDistance = 0;
            pressStartTime = 0;
            lastReleaseTime = 0;

            // Without either feature the remote is never contacted and isConnected stays false.
            if (!buttonFeatureEnabled && !airMotionFeatureEnabled) return;
            remote = SpenRemote.getInstance();
            if (remote == null) {
                disconnect(activity);
                return;
            }
            if (remote.isConnected()) return;
            remote.setConnectionStateChangeListener(code -> showConnectionError(activity, code));
            remote.connect(activity, new SpenRemote.ConnectionResultCallback() {
                @Override
                public void onSuccess(SpenUnitManager spenUnitManager) {
                    try {
                        // Setting unitManager here makes isConnected true, which registerListeners
                        // requires.
                        unitManager = spenUnitManager;
                        registerListeners();
                        MessageDispatcher.showResource(activity.getApplicationContext(), LogFilter.SYSTEM, R.string.lbSystemPenUnitConnected);
                    } catch (NoClassDefFoundError | Exception ignore) {
                    }
                }

                @Override
                public void onFailure(int errorCode) {
                    try {
                        unitManager = null;
                        MessageDispatcher.showResource(activity.getApplicationContext(), LogFilter.ERROR, R.string.lbErrorPenUnitConnectionFailed);
                    } catch (NoClassDefFoundError | Exception ignore) {
                    }
                }
            });
        } catch (NoClassDefFoundError | Exception ignore) {
        }
    }

    public void disconnect(AppCompatActivity activity) {
        // Gesture state and the timer are cleared even when nothing is connected, so no pending
        // click is reported afterwards.
        pressed = false;
        accumulatedDistance = 0;
        pressStartTime = 0;
        lastReleaseTime = 0;
        cancelClickTimer();
        if (!isConnected()) return;
        if (activity == null) return;

        // Units are unregistered per feature flag, as registerListeners registered them; a failure
        // on one unit still lets the other run.
        if (buttonFeatureEnabled) {
            try {
                SpenUnit unit = unitManager.getUnit(0);
                if (unit != null) unitManager.unregisterSpenEventListener(unit);
            } catch (NoClassDefFoundError | Exception ignore) {
            }
        }

        if (airMotionFeatureEnabled) {
            try {
                SpenUnit unit = unitManager.getUnit(1);
                if (unit != null) unitManager.unregisterSpenEventListener(unit);
            } catch (NoClassDefFoundError | Exception ignore) {
            }
        }

        try {
            if (remote == null) remote = SpenRemote.getInstance();
            if (remote != null && remote.isConnected()) remote.disconnect(activity);
        } catch (NoClassDefFoundError | Exception ignore) {
        }
        // Clearing both fields makes isConnected false, so a later connect starts over.
        unitManager = null;
        remote = null;
        pressed = false;
        accumulatedDistance = 0;
        pressStartTime = 0;
        lastReleaseTime = 0;
    }

    public void start(AppCompatActivity activity, PenGestureListener gestureListener) {
        // The listener is stored before connecting, so it is in place when onSuccess registers the
        // event callbacks.
        listener = gestureListener;
        connect(activity);
    }

    public boolean isConnected() {
        return (this.unitManager != null && this.remote != null);
    }

    public void registerListeners() {
        if (!isConnected()) return;

        try {
            if (buttonFeatureEnabled) {
                SpenUnit unit = unitManager.getUnit(0);
                SpenEventListener spenEventListener = this::onButtonEvent;
                unitManager.registerSpenEventListener(spenEventListener, unit);
            }

            if (airMotionFeatureEnabled) {
                SpenUnit unit = unitManager.getUnit(1);
                SpenEventListener spenEventListener = this::onAirMotionEvent;
                unitManager.registerSpenEventListener(spenEventListener, unit);
            }
            // The timer starts only after registration succeeds; an exception above skips it, and
            // then no press is reported.
            startClickTimer();
        } catch (NoClassDefFoundError | Exception ignore) {
        }
    }

    /**
     * Press state handed from the event callback to the timer thread, used only while holding its
     * monitor.
     */
    private static class ClickState {
        // set on button release, reported by the timer once the deadline passes
        public boolean clickPending = false;
        // press came within 300 ms of the previous one
        public boolean doubleClick = false;
        /**
         * Absolute time in milliseconds after which the press may be reported; 0 means nothing is
         * armed.
         */
        public long deadline = 0;
    }
}
