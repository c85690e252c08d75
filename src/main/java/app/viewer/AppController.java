package app.viewer;

import android.content.Context;

import com.alvario.easyview.MyApp;

/**
 * The one settings and state object of the app, created by BaseViewer.initApp and reached
 * through MyApp's static fields.
 */
public class AppController {
    public final Context context;

    public AppController(Context context) {
        this.context = context;
        MyApp.bind(this);
    }

    public static void initApp(Context context) {
        try {
            if (MyApp.controller == null) MyApp.controller = new AppController(context.getApplicationContext());
        } catch (Exception e) { }
    }

    // ---- settings core ----


    // ---- main screen and file browser ----


    // ---- text reader ----


    // ---- books ----

    /** Whether the book loaders say more about what they read (a debuggable build). */
    public boolean isVerbose() {
        return app.config.AppUtils.getDebuggable();
    }


    // ---- image viewer ----


    // ---- archives ----


    // ---- dialogs ----


    // ---- settings screens ----

    /** True once the pass check has been passed in this run; a screen that asks again clears it. */
    public boolean passUnlocked = false;

    private static final String PASS_PREFS = "ezview.pass";
    private static final String PASS_KEY = "App.Pass.Code";

    /** The stored pass code, "" when none is set. */
    public String getPassCode(Context ctx) {
        Context c = (ctx != null) ? ctx : context;
        return c.getSharedPreferences(PASS_PREFS, Context.MODE_PRIVATE).getString(PASS_KEY, "");
    }

    public void setPassCode(String pass) {
        context.getSharedPreferences(PASS_PREFS, Context.MODE_PRIVATE).edit().putString(PASS_KEY, pass).apply();
    }

    public void clearPassCode() {
        context.getSharedPreferences(PASS_PREFS, Context.MODE_PRIVATE).edit().remove(PASS_KEY).apply();
    }

    /** Finishes the given screen when it is an activity that is not already finishing. */
    public void finishActivity(Context ctx) {
        if (ctx instanceof android.app.Activity && !((android.app.Activity) ctx).isFinishing()) {
            ((android.app.Activity) ctx).finish();
        }
    }

    /** After a screen is launched over the caller: no transition animation. */
    public void onActivityLaunched(android.app.Activity activity) {
        if (activity != null) activity.overridePendingTransition(0, 0);
    }


    // ---- network ----


    // ---- read-aloud and devices ----


    // ---- ads and gate ----


    // ---- start ----
}
