package com.alvario.easyview.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import app.bluetooth.ForegroundServiceStarter;
import app.bluetooth.NotificationChannelFactory;

import com.alvario.easyview.R;

/**
 * The foreground service that keeps read-aloud running behind the screen and shows its
 * notification. Each notification action opens actViewText with the action as the intent's action
 * (TTS_START, TTS_PAUSE, TTS_STOP, TTS_OPTION, TTS_PAGE_PREV, TTS_PAGE_NEXT; a tap on the
 * notification APP_OPEN), which actViewText.handleIntentAction carries out.
 * An instance made with new is the bridge TtsController holds; the service and the bridge share
 * the callback and the reader.
 */
public class ttsService extends Service {

    /** What the viewer tells the service: whether a text is on screen, and the text being read. */
    public interface TtsCallback {
        boolean isAvailable();
        String getText();
    }

    /** The viewer's read-aloud controller the service pauses, resumes and plays. */
    public interface Reader {
        void pause(Context context);
        void resume(Context context);
        void play(Context context);
    }

    public static final String CHANNEL_ID = "ezview.tts";
    public static final int NOTIFICATION_ID = 0x7457;
    public static final String[] ACTIONS = {
        "TTS_PAGE_PREV", "TTS_START", "TTS_PAUSE", "TTS_PAGE_NEXT", "TTS_STOP", "TTS_OPTION"
    };
    private static final String VIEWER = "com.alvario.easyview.actViewText";

    private static TtsCallback callback;
    private static Reader reader;

    public Reader getReader() {
        return reader;
    }

    /** The viewer's controller registers itself here before it reads. */
    public static void setReader(Reader r) {
        reader = r;
    }

    /**
     * Starts the foreground service when the callback reports a text on screen; false (nothing
     * started) when there is no callback or no text view.
     */
    public boolean start(Context ctx, TtsCallback cb) {
        if (ctx == null || cb == null) return false;
        if (!cb.isAvailable()) return false;
        callback = cb;
        ForegroundServiceStarter.startForegroundCompat(ctx, new Intent(ctx, ttsService.class));
        return true;
    }

    /** Takes the new callback and shows its text in the notification again. */
    public void restart(Context ctx, TtsCallback cb) {
        if (cb != null) callback = cb;
        if (!start(ctx, callback)) return;
        if (reader != null) reader.play(ctx);
    }

    public void stop(Context ctx) {
        if (ctx == null) return;
        ctx.stopService(new Intent(ctx, ttsService.class));
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(NOTIFICATION_ID);
    }

    public void release(Context ctx) {
        callback = null;
    }

    public void destroy(Context ctx) {
        stop(ctx);
        callback = null;
        reader = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = buildNotification(this);
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    private static PendingIntent viewerIntent(Context ctx, String action, int requestCode) {
        Intent intent = new Intent(action);
        intent.setClassName(ctx, VIEWER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(ctx, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The read-aloud notification: the text being read, a tap opens the viewer, one action each. */
    public static Notification buildNotification(Context ctx) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(NotificationChannelFactory.createChannel(CHANNEL_ID,
                    ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(ctx, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(ctx);
        }
        String text = "";
        try {
            if (callback != null && callback.getText() != null) text = callback.getText();
        } catch (Exception ignored) {
        }
        builder.setSmallIcon(ctx.getApplicationInfo().icon != 0 ? ctx.getApplicationInfo().icon : android.R.drawable.ic_media_play)
                .setContentTitle(ctx.getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(viewerIntent(ctx, "APP_OPEN", ACTIONS.length));
        for (int i = 0; i < ACTIONS.length; i++) {
            builder.addAction(new Notification.Action.Builder(null, ACTIONS[i], viewerIntent(ctx, ACTIONS[i], i)).build());
        }
        return builder.build();
    }
}
