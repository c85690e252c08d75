/*
 * Shows and cancels toasts through two handlers created on first use: work is posted to a
 * background HandlerThread, and the actual show happens on the main thread. showWithHandler posts
 * showToast to the background thread. showToast cancels any tracked toast, builds a new one from
 * the application context, stores it in currentToast, then sends an empty message to uiHandler,
 * which shows whatever currentToast holds. The static fields are shared state: cancel clears
 * currentToast, and on API R and later the hidden callback clears it too.
 */
package app.config;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

/**
 * Display toast messages safely from any context using a shared handler
 * thread.
 */
public abstract class ToastHelper {

    /**
     * Runs showToast and posted cancellations in the order they were posted.
     */
    private static Handler threadHandler;
    /**
     * Each message, whatever it holds, shows the toast in currentToast at the moment the message
     * is handled.
     */
    private static Handler uiHandler;
    private static HandlerThread handlerThread;
    private static Toast currentToast;
	
    static Toast getCurrentToast() {
        return currentToast;
    }

    static void setCurrentToast(Toast t) {
        currentToast = t;
    }

    private static void cancelQuietly(Toast toast) {
        try {
            if (toast != null) toast.cancel();
        } catch (Exception ignored) {}
    }

    /**
     * Cancel any currently visible toast. Safe to call even when no toast is
     * showing.
     */
    public static void cancel() {
        // The toast is copied and the field cleared before posting, so the posted cancellation
        // still targets this toast while later calls see none.
        final Toast t = currentToast;
        if (t == null) return;
        currentToast = null;
        threadHandler.post(() -> cancelToast(t));
    }

    /** Cancel any visible toast. Alias for {@link #cancel()}. */
    public static void dismiss() {
        cancel();
    }

    public static void hideAll() {
        cancel();
    }

    public static void hide() {
        cancel();
    }

    private static void cancelToast(Toast toast) {
        cancelQuietly(toast);
    }

    private static void ensureHandlers(Context context) {
        try {
            // The thread name is built from the package name, with a fixed fallback if reading the
            // name throws.
            if (handlerThread == null) {
                Context base = context != null ? context : ContextUtils.getCurrentAppContext();
                String pkg;
                try {
                    pkg = base.getPackageName();
                } catch (Exception ignored) {
                    pkg = "ezview";
                }
                String threadName = pkg + "_HandlerThread";
                handlerThread = new HandlerThread(threadName);
                handlerThread.start();
            }
            if (threadHandler == null) {
                threadHandler = new Handler(handlerThread.getLooper());
            }
            if (uiHandler == null) {
                // The message carries no data, so if currentToast is replaced or cleared before
                // handling, the newer toast or nothing is shown.
                uiHandler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        try {
                            if (ToastHelper.getCurrentToast() != null)
                                ToastHelper.getCurrentToast().show();
                        } catch (Exception ignored) {}
                    }
                };
            }
        } catch (Exception ignored) {}
    }
    
    public static void show(Context activity, String msg, boolean shortcut) {
        showWithHandler(activity, null,msg, shortcut);
    }



    private static void showToast(Context activity, String msg, boolean shortcut) {
        try {
            // Clearing and cancelling the previous toast first keeps at most one toast tracked at
            // a time.
            final Toast old = currentToast;
            currentToast = null;
            if (old != null) {
                cancelQuietly(old);
            }
            final Toast t = makeToast(activity, msg, shortcut);
            if (t == null) return;

            currentToast = t;
            Message mm = new Message();
            uiHandler.sendMessage(mm);
            // Toast callbacks exist only from API 30; on older versions currentToast stays set
            // until the next show or cancel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                t.addCallback(new ToastHiddenCallback());
            }
        } catch (Exception ignored) {}
    }
	
	private static Toast makeToast(Context activity,  String msg, boolean shortcut) {
		try {
			if (msg == null || msg.isEmpty()) return null;
			Context app = ContextUtils.toApplicationContext(activity);
			if (app == null) return null;
			if (app.isRestricted()) return null;
			// shortcut true selects LENGTH_LONG, false LENGTH_SHORT.
			return Toast.makeText(app, msg, shortcut ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		}catch(Exception e){
			return null;
		}
	}

    /**
     * Show a toast on the shared handler thread. Any existing toast is
     * cancelled first. The handler argument is not used.
     */
    public static void showWithHandler(Context context, Handler handler, String msg, boolean shortcut) {
        try {
            // The handlers are created before the empty-message check, so even an empty call
            // starts the thread.
            ensureHandlers(context);
            if (msg == null || msg.isEmpty()) return;
            final Context uiContext = context != null ? context : ContextUtils.getCurrentAppContext();
			Runnable r = () -> showToast(uiContext, msg, shortcut);

            threadHandler.post(r);
        } catch (Exception ignored) {}
    }
}
