package com.alvario.easyview;

import android.app.Activity;

import app.viewer.AppController;
import app.viewer.BusyCounter;

/**
 * The Application. Every static alias below holds the one AppController that
 * AppController.initApp creates.
 */
public class MyApp extends BusyCounter {
    public static AppController controller, settings, app, instance, config, prefs, appController,
            options, appState, Prefs, viewer, core, global, option;
    public static Activity activity;

    @Override
    public void onCreate() {
        super.onCreate();
        AppController.initApp(this);
    }

    /** Points every alias at the controller; called by its constructor. */
    public static void bind(AppController c) {
        controller = settings = app = instance = config = prefs = appController = options = appState
                = Prefs = viewer = core = global = option = c;
    }

    public static void setActivity(Activity act) {
        activity = act;
    }

    public static void attach(Activity act) {
        setActivity(act);
        AppController.initApp(act);
    }

    public static void setup(Activity act) {
        attach(act);
    }

    public static void init(Activity act) {
        attach(act);
    }
}
