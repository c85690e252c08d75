package com.alvario.easyview;

import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.rules.ExternalResource;
import org.robolectric.shadow.api.Shadow;

/**
 * Test support, not a test: MessageDispatcher and SyncManager quit their handler's looper, which is the main
 * looper. Android refuses that (the code swallows the error), but Robolectric 4.18 shuts the main looper's
 * control service first, and every later test in the JVM fails in its setup. After each test this puts the
 * main looper back into its paused state. Use as {@code @Rule public MainLooperRestore looper = new MainLooperRestore();}
 */
public class MainLooperRestore extends ExternalResource {

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> type, String name) {
        return Enum.valueOf((Class) type, name);
    }

    @Override
    protected void after() {
        try {
            Object shadow = Shadow.extract(Looper.getMainLooper());
            Field f = shadow.getClass().getDeclaredField("looperControlService");
            f.setAccessible(true);
            Object service = f.get(shadow);
            Field state = service.getClass().getDeclaredField("state");
            state.setAccessible(true);
            state.set(service, enumValue(state.getType(), "PAUSED"));
            Method reset = service.getClass().getMethod("reset");
            reset.setAccessible(true);
            reset.invoke(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("cannot restore the main looper", e);
        }
    }
}
