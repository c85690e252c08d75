/*
 * Captures a controller, an activity and an integer level in final fields, so the controller's
 * update can be scheduled as a Runnable and later run with exactly those values.
 */
package app.viewer;

import android.app.Activity;

/**
 * Runs {@link AppController#updateBatteryLabel(Activity, int)} with the given activity and level.
 */
class DelayedOpenTask implements Runnable {
    final AppController controller;
    final Activity activity;
    final int level;

    DelayedOpenTask(AppController controller, Activity activity, int level) {
        this.controller = controller;
        this.activity = activity;
        this.level = level;
    }

    @Override
    public void run() {
        controller.updateBatteryLabel(activity, level);
    }
}
