package com.alvario.easyview;

import android.os.Looper;

import java.lang.reflect.Field;

import org.junit.rules.ExternalResource;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test support, not a test: MessageDispatcher quits its handler's looper, which is the main
 * looper. Android refuses that (the code swallows the error), but Robolectric 4.18 shuts the main looper's
 * control service first, so every later idle, in this test and in every later test of the JVM, fails.
 * This puts the main looper back into its paused state after each test, and {@link #idleMainLooper()}
 * does so before idling within a test. Use as {@code @Rule public MainLooperRestore looper = new MainLooperRestore();}
 */
public class MainLooperRestore extends ExternalResource {

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void reopen() {
        // a LEGACY looper has no control service to shut
        if (ShadowLooper.looperMode() == org.robolectric.annotation.LooperMode.Mode.LEGACY) return;
        try {
            Object shadow = Shadow.extract(Looper.getMainLooper());
            Field f = shadow.getClass().getDeclaredField("looperControlService");
            f.setAccessible(true);
            Object service = f.get(shadow);
            Field state = service.getClass().getDeclaredField("state");
            state.setAccessible(true);
            if ("SHUTDOWN".equals(String.valueOf(state.get(service)))) {
                state.set(service, Enum.valueOf((Class) state.getType(), "PAUSED"));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("cannot reopen the main looper", e);
        }
    }

    /** ShadowLooper.idleMainLooper() after reopening the main looper. */
    public static void idleMainLooper() {
        idle(ShadowLooper::idleMainLooper);
    }

    /** Runs the idle after reopening the main looper, once more if a program thread quit it in between. */
    public static void idle(Runnable idle) {
        reopen();
        try {
            idle.run();
        } catch (IllegalStateException quit) {
            reopen();
            idle.run();
        }
    }

    @Override
    protected void after() {
        reopen();
    }
}
