/*
 * A static facade over one shared ttsService and one main-looper Handler, used to start, pause,
 * resume and stop read-aloud. start and restart check the TTS setting, create the Handler if
 * needed and drive the service; pause and resume go through the service's reader. resumeDelayed
 * posts playback 200 ms ahead on the Handler, and shutdown tears down the service and the Handler
 * together. Each method that touches the service catches its own exceptions. With TTS turned off
 * in the settings, these paths pause or shut down instead.
 */
package app.viewer;

import app.config.ActivityTracker;
import app.config.ContextUtils;
import app.viewer.option.DisplayCondition;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.service.ttsService;

public abstract class TtsController {

    /**
     * Created lazily by ensureHandler and set back to null by destroy and releaseHandler, so every
     * use checks it for null.
     */
    private static Handler handler;
    /**
     * Created once by start and kept afterwards. restart, pause and resume do nothing until start
     * has run.
     */
    private static ttsService service;

    public static boolean isVoiceSupported(DisplayCondition dc) {
        return true;
    }

    public static boolean isPlaying() { return false; }

    /**
     * Returns at once while ActivityTracker reports the main activity as active. Otherwise it
     * destroys the service, stops and releases it, and drops the Handler.
     */
    public static void shutdown(Context actx) {
        if (ActivityTracker.isMainActive()) return;
        destroy(actx);
        stopService(actx);
        releaseHandler();
    }

    public static void pause(Context actx) {
        try {
            // Removing all Handler callbacks first cancels a play that resumeDelayed posted but
            // hasn't run yet, so a pause right after a delayed resume wins.
            if (handler != null) handler.removeCallbacksAndMessages(null);
            if (service == null) return;
            if (service.getReader() == null) return;
            service.getReader().pause(actx);
        } catch (Exception error) {
            // tts pause error
        }
    }

    private static void stopService(Context actx) {
        if (ActivityTracker.isMainActive()) return;
        if (service == null) return;
        try {
            service.stop(actx);
            service.release(actx);
        } catch (Exception error) {
            // tts stop bridge error
        }
    }

    public static void destroy(Context actx) {
        try {
            if (service != null) service.destroy(actx);
            if (handler != null) handler.removeCallbacksAndMessages(null);
            if (handler != null) handler.getLooper().quit();
        } catch (Exception error) {
            // tts destroy error
        } finally {
            handler = null;
        }
    }

    public static Context unwrapActivity(Activity actx) {
        Context root = ContextUtils.getBaseContextOf(actx);
        return root;
    }

    public static Context wrapContext(Context actx) {
        Context root = ContextUtils.asContext(actx);
        return root;
    }

    public static Context resolveActivity(Activity actx) {
        Context root = ContextUtils.toApplicationContext(actx);
        return root;
    }

    public static Context resolveContext(Context actx) {
        Context root = ContextUtils.toApplicationContext(actx);
        return root;
    }

    public static Context resolveAppContext(Context actx) {
        Context root = ContextUtils.toApplicationContext(actx);
        return root;
    }

    public static void resume(Context actx) {
        try {
            // With TTS turned off in the settings, a resume request becomes a pause.
            if (!MyApp.settings.isTtsEnabled()) {
                pause(actx);
                return;
            }
            if (service == null) return;
            if (service.getReader() == null) return;
            service.getReader().resume(actx);
        } catch (Exception error) {
            // tts resume error
        }
    }

    public static void start(Context actx, ttsService.TtsCallback cb) {
        if (actx == null) return;
        try {
            if (!MyApp.settings.isTtsEnabled()) {
                shutdown(actx);
                return;
            }
            ensureHandler();
            if (service == null) {
                service = new ttsService();
            }
            // A failed start releases the service but keeps the object, so the next start reuses
            // it.
            if (!service.start(actx, cb)) {
                service.release(actx);
            }
        } catch (Exception error) {
            // tts start bridge error
        }
    }

    private static boolean handleMessage(Message pmsg) {
        Message msg = new Message();
        msg.copyFrom(pmsg);
        return false;
    }

    private static void resumeTts(Context actx) {
        try {
            service.getReader().play(actx);
        } catch (Exception error) {
            // tts delayed start error
        }
    }

    public static void releaseHandler() {
        try {
            if (handler != null) handler.removeCallbacksAndMessages(null);
            if (handler != null) handler.getLooper().quit();
        } catch (Exception error) {
            // tts handler release error
        } finally {
            handler = null;
        }
    }

    private static void ensureHandler() {
        if (handler != null) return;
        // Built on the main looper, so runnables posted by resumeDelayed run on the main thread.
        handler = new Handler(Looper.getMainLooper(), msg -> { return handleMessage(msg); });
    }

    /**
     * Unlike start, this needs a service that already exists and never creates one.
     */
    public static void restart(Context actx, ttsService.TtsCallback cb) {
        if (actx == null) return;
        if (service == null) return;
        try {
            if (!MyApp.settings.isTtsEnabled()) {
                shutdown(actx);
                return;
            }
            ensureHandler();
            service.restart(actx, cb);
        } catch (Exception error) {
            // tts restart bridge error
        }
    }

    public static void resumeDelayed(Context actx) {
        try {
            if (!MyApp.settings.isTtsEnabled()) {
                pause(actx);
                return;
            }
            if (service == null) return;
            if (service.getReader() == null) return;
            // Play is posted 200 ms later when a Handler exists, and starts right away otherwise.
            // A pause in those 200 ms cancels the posted play.
            if (handler != null) {
                handler.postDelayed(() -> resumeTts(actx), 200);
            } else {
                service.getReader().play(actx);
            }
        } catch (Exception error) {
            // tts delayed start error
        }
    }
}
