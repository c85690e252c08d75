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


    // ---- network ----


    // ---- read-aloud and devices ----


    // ---- ads and gate ----


    // ---- start ----
}
