/*
 * Routes Bluetooth and hardware media keys to the screen that registered most recently. A screen
 * calls startMediaSession with a ViewMode and a MediaKeyCallback. That call posts work to the UI
 * thread, which records an ActiveRequest at the front of pendingRequests, builds or reuses one
 * shared MediaSession, briefly starts the shared AudioTrack and activates the session. Key presses
 * reach the head request's callback either through the session callback or through
 * dispatchKeyEvent. releaseIfIdle drops one screen's request and tears the session and track down
 * once no request is left, while releaseAll drops every request and also disconnects
 * BluetoothState.
 */
package app.viewer;

import app.viewer.option.ViewMode;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;

import com.alvario.easyview.MyApp;

import java.util.ArrayList;
import java.util.List;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.config.ActivityTracker;
import app.config.AppUtils;
import app.config.ContextUtils;
import app.config.PermissionHelper;
import app.reader.settings.AuthMode;
import app.bluetooth.BluetoothState;
import app.bluetooth.DeviceEnvironment;
import download.PausableTaskQueue;
import download.ThreadUtil;
import speech.TtsManager;

public abstract class BluetoothMediaKeys {

    /**
     * Requests are stored newest first: addRequest removes any entry with the same source and then
     * inserts at index 0. Each ViewMode therefore appears at most once, and index 0 is the entry
     * that getActiveCallback and hasPendingRequest read. The list is raw, but every element is an
     * ActiveRequest.
     */
    private static final List pendingRequests = new ArrayList();

    /**
     * One MediaSession is shared by all requests. It is created in startMediaSession, and
     * releaseIfIdle or releaseAll set it to null before releasing it on a background thread.
     */
    private static MediaSession mediaSession = null;

    /**
     * The track is reused between playSilence calls; stopSilence nulls it, so the next playSilence
     * builds a fresh track.
     */
    private static AudioTrack silenceTrack = null;

    /**
     * Built on the first session setup and never cleared by the release methods, so later sessions
     * reuse the same state.
     */
    private static PlaybackState playbackState = null;

    /**
     * Main-looper handler created lazily by startMediaSession; playSilence posts its delayed stop
     * message here, and handleMessage receives it.
     */
    private static Handler handler = null;

    /**
     * Runs playSilence off the calling thread.
     */
    private static final PausableTaskQueue workQueue = new PausableTaskQueue();

    /**
     * Created on the first connectProfile call and reused by every later call.
     */
    private static BluetoothProfile.ServiceListener profileListener = null;

    public static boolean enabled = false;

    private static long lastTimestamp = 0;

    /**
     * Receives media keys for one screen; each key method returns true when it consumed the key,
     * and false lets the session fall back to default handling. The key methods receive isCustom
     * true from dispatchKeyEvent and false from the MediaSession callback, while onKeyUp gets
     * false from both.
     */
    public abstract static class MediaKeyCallback {
        /**
         * Returns false by default, so a play/pause key falls through to default handling unless a
         * subclass overrides this method.
         */
        public boolean onPlayPause(boolean isCustom) {
            return false;
        }

        public abstract boolean onPlay(boolean isCustom);

        public abstract boolean onPause(boolean isCustom);

        public abstract boolean onNext(boolean isCustom);

        public abstract boolean onPrevious(boolean isCustom);

        public abstract boolean onVolumeUp(boolean isCustom);

        public abstract boolean onVolumeDown(boolean isCustom);

        /**
         * Called on key release from the session, and before each dispatchKeyEvent; does nothing
         * by default.
         */
        public void onKeyUp(boolean isCustom) { }
    }

    /**
     * One screen's registration: the ViewMode it came from, its callback, and whether it is
     * active. addRequest only stores entries with active true, and releaseAll sets active to false
     * and nulls the callback before clearing the list.
     */
    public static class ActiveRequest {
        public ViewMode           source;
        public MediaKeyCallback callback;
        public boolean            active;

        public ActiveRequest(ViewMode src, boolean isActive, MediaKeyCallback cb) {
            ViewMode defaultSource = ViewMode.AUTO;
            source   = src;
            active   = isActive;
            callback = cb;
        }
    }

    /**
     * Returns true unconditionally, so every isFeatureEnabled() guard in this class lets execution
     * continue.
     */
    public static boolean isFeatureEnabled() {
        return true;
    }

    static PlaybackState getPlaybackState() {
        return playbackState;
    }

    static void setPlaybackState(PlaybackState state) {
        playbackState = state;
    }

    static MediaSession getMediaSession() {
        return mediaSession;
    }

    static void setMediaSession(MediaSession session) {
        mediaSession = session;
    }

    /**
     * Prefers the adapter from BluetoothManager and falls back to
     * BluetoothAdapter.getDefaultAdapter(). Either way it returns the adapter only when it is
     * enabled, and returns null on any exception, so callers can read null as Bluetooth off or
     * unavailable.
     */
    public static BluetoothAdapter getAdapter(@NonNull Activity activity) {
        try {
            BluetoothAdapter adapter = findAdapter(activity);
            if (adapter == null) {
                try {
                    adapter = BluetoothAdapter.getDefaultAdapter();
                } catch (Exception unused) {
                }
            }
            if (adapter != null && adapter.isEnabled()) {
                return adapter;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Returns null when there is no manager (including the missing-permission case in
     * getBluetoothManager), when there is no adapter, or when the adapter is disabled.
     */
    private static BluetoothAdapter findAdapter(@NonNull Activity activity) {
        try {
            BluetoothManager manager = getBluetoothManager(activity);
            if (manager != null) {
                BluetoothAdapter adapter = manager.getAdapter();
                if (adapter != null) {
                    if (adapter.isEnabled()) {
                        return adapter;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * On Android S and later this returns null unless BLUETOOTH_CONNECT is granted. The permission
     * check and the service lookup both use ContextUtils.getCurrentActivity() rather than the
     * activity argument, and an exception there also yields null.
     */
    public static BluetoothManager getBluetoothManager(@NonNull Activity activity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !PermissionHelper.hasPermission(ContextUtils.getCurrentActivity(), Manifest.permission.BLUETOOTH_CONNECT)) {
                return null;
            }
            return (BluetoothManager) ContextUtils.getCurrentActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Called from the UI runnable in startMediaSession; returns false without storing anything
     * when active is false.
     */
    static boolean register(ViewMode src, boolean active, MediaKeyCallback callback) {
        return addRequest(src, active, callback);
    }

    static void startSilence(final Context context) {
        playSilenceAsync(context);
    }

    /**
     * Removes the request for src and returns it only when it was active, had a callback, and a
     * session already existed.
     */
    @Nullable
    static ActiveRequest takeRequest(ViewMode src) {
        return removeRequest(src);
    }

    /**
     * Asks for profile proxy type 1; devices found connected on that profile are handed to
     * BluetoothState.connect.
     */
    public static boolean connect(final Context context) {
        return connectProfile(context, 1);
    }

    /**
     * Returns the result of getProfileProxy, or false when no enabled adapter exists or something
     * throws. Connected devices are only seen later, asynchronously, in onServiceConnected.
     */
    public static boolean connectProfile(Context context, int type) {
        try {
            BluetoothAdapter adapter = getAdapter(ContextUtils.getCurrentActivity());
            if (adapter != null && adapter.isEnabled()) {
                // The listener is built once and then reused, so it keeps the context and adapter
                // captured on the first call even when later calls pass different ones.
                if (profileListener == null) {
                    profileListener = new BluetoothProfile.ServiceListener() {
                        @Override
                        public void onServiceConnected(int profile, BluetoothProfile proxy) {
                            try {
                                List<BluetoothDevice> devices = proxy.getConnectedDevices();
                                if (!devices.isEmpty()) {
                                    for (BluetoothDevice device : devices) {
                                        BluetoothState.connect(context, device);
                                    }
                                }
                            } catch (Exception e) {
                            }
                            // Closing the proxy right after the device scan makes each
                            // getProfileProxy call a one-shot lookup.
                            try {
                                adapter.closeProfileProxy(profile, proxy);
                            } catch (Exception ignored) {
                            }
                        }

                        @Override
                        public void onServiceDisconnected(int profile) {
                        }
                    };
                }
                return adapter.getProfileProxy(context, profileListener, type);
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * True only when an enabled adapter exists and the head request is active. With Bluetooth off
     * this is false even if requests are stored, which makes startMediaSession release rather than
     * build the session.
     */
    public static boolean hasPendingRequest() {
        if (!isFeatureEnabled()) {
            return false;
        }
        try {
            BluetoothAdapter adapter = getAdapter(ContextUtils.getCurrentActivity());
            if (adapter != null && adapter.isEnabled() && !pendingRequests.isEmpty()) {
                return (   (ActiveRequest) pendingRequests.get(0)).active;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Removing first keeps one entry per source and moves a re-registering screen to the front.
     * Example: with [TEXT, IMAGE], addRequest(IMAGE, true, cb) gives [IMAGE, TEXT]; then
     * addRequest(TEXT, false, cb) removes TEXT and returns false, leaving [IMAGE].
     */
    private static boolean addRequest(ViewMode src, boolean active, MediaKeyCallback callback) {
        if (!isFeatureEnabled()) {
            return false;
        }
        try {
            removeRequest(src);
            if (!active) {
                return false;
            }
            pendingRequests.add(0, new ActiveRequest(src, active, callback));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static int queryStatus(Context context) {
        return 0;
    }

    /**
     * Without BLUETOOTH and BLUETOOTH_ADMIN, every request and the session are dropped. Otherwise
     * the work runs later on the UI thread, so returning from this call does not mean the session
     * is up.
     */
    public static void startMediaSession(@NonNull final Activity activity, final ViewMode src, final boolean active, final MediaKeyCallback callback) {
        if (!isFeatureEnabled()) {
            return;
        }
        if (!hasBluetoothPermissions()) {
            releaseAll();
            return;
        }
        try {
            // Created once on the main looper so that the delayed stop message from playSilence is
            // handled on the main thread.
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message m) {
                        return BluetoothMediaKeys.handleMessage(m);
                    }
                });
            }
            // The session and the silence track are built from the application context rather than
            // from the activity.
            final Context appContext = activity.getApplicationContext();
            ThreadUtil.runOnUi(activity, new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!BluetoothMediaKeys.isFeatureEnabled()) {
                            return;
                        }
                        BluetoothMediaKeys.getMediaSession();
                        // An existing live session for src: re-registering moves src to the front,
                        // then the silence track is restarted and the session reactivated without
                        // rebuilding it.
                        if (BluetoothMediaKeys.takeRequest(src) != null) {
                            if (!BluetoothMediaKeys.register(src, active, callback)) {
                                // While another screen still holds a request the session is kept;
                                // it is released only when none is left.
                                if (!BluetoothMediaKeys.hasPendingRequest()) {
                                    BluetoothMediaKeys.releaseIfIdle(src);
                                }
                                return;
                            }
                            if (BluetoothMediaKeys.getMediaSession() != null) {
                                BluetoothMediaKeys.startSilence(appContext);
                                BluetoothMediaKeys.getMediaSession().setActive(true);
                            }
                            return;
                        }
                        // No live session for src: register it, then build the session below only
                        // if Bluetooth is usable.
                        if (!BluetoothMediaKeys.register(src, active, callback)) {
                            if (!BluetoothMediaKeys.hasPendingRequest()) {
                                BluetoothMediaKeys.releaseIfIdle(src);
                            }
                            return;
                        }
                        if (BluetoothMediaKeys.hasPendingRequest()) {
                            if (BluetoothMediaKeys.getMediaSession() == null) {
                                // Tagged with the package name and reused across screens until
                                // releaseIfIdle or releaseAll nulls it.
                                BluetoothMediaKeys.setMediaSession(new MediaSession(appContext, appContext.getPackageName()));
                            }
                            if (BluetoothMediaKeys.getPlaybackState() == null) {
                                // The actions mask and state are fixed here; the state reports
                                // playing at position 0 and speed 1.0.
                                BluetoothMediaKeys.setPlaybackState(new PlaybackState.Builder().setActions(639).setState(PlaybackState.STATE_PLAYING, 0, 1.0f).build());
                            }
                            BluetoothMediaKeys.getMediaSession().setPlaybackState(BluetoothMediaKeys.getPlaybackState());
                            if (BluetoothMediaKeys.isFeatureEnabled()) {
                                // Every setup replaces the callback. Each callback method calls
                                // getActiveCallback() on every event, so keys go to whichever
                                // request is at the head at that moment.
                                getMediaSession().setCallback(new MediaSession.Callback() {
                                    public boolean onMediaButtonEvent(@NonNull Intent mediaEvent) {
                                        KeyEvent keyEvent;
                                        // Only MEDIA_BUTTON intents that carry a KeyEvent are
                                        // examined; anything else goes to the default handler at
                                        // the end.
                                        if ("android.intent.action.MEDIA_BUTTON".equals(mediaEvent.getAction()) && (keyEvent = (KeyEvent) mediaEvent.getParcelableExtra("android.intent.extra.KEY_EVENT")) != null) {
                                            int keyCode = keyEvent.getKeyCode();
                                            int action = keyEvent.getAction();
                                            // Action 0 goes on to the key-code switch, action 1
                                            // only notifies onKeyUp, and any other action is left
                                            // to default handling. A press and release therefore
                                            // trigger one key callback, not two.
                                            if (action != 0) {
                                                if (action != 1) {
                                                    return super.onMediaButtonEvent(mediaEvent);
                                                }
                                                if (BluetoothMediaKeys.getActiveCallback() != null) {
                                                    BluetoothMediaKeys.getActiveCallback().onKeyUp(false);
                                                    return super.onMediaButtonEvent(mediaEvent);
                                                }
                                                return super.onMediaButtonEvent(mediaEvent);
                                            }
                                            // Each case returns true only when the head callback
                                            // consumed the key; otherwise break reaches the super
                                            // call at the end.
                                            switch (keyCode) {
                                                case 24:
                                                    if (BluetoothMediaKeys.getActiveCallback() != null && BluetoothMediaKeys.getActiveCallback().onVolumeUp(false)) {
                                                        return true;
                                                    }
                                                    break;
                                                case 25:
                                                    if (BluetoothMediaKeys.getActiveCallback() != null && BluetoothMediaKeys.getActiveCallback().onVolumeDown(false)) {
                                                        return true;
                                                    }
                                                    break;
                                                default:
                                                    switch (keyCode) {
                                                        // 85 is swallowed while TtsManager.isAvailableInBackground()
                                                        // is true, and left to default handling when
                                                        // DeviceEnvironment.isSuppressed().
                                                        case 85:
                                                            if (DeviceEnvironment.isSuppressed()) {
                                                                return super.onMediaButtonEvent(mediaEvent);
                                                            }
                                                            if (TtsManager.isAvailableInBackground()) {
                                                                return true;
                                                            }
                                                            if (BluetoothMediaKeys.getActiveCallback() != null && BluetoothMediaKeys.getActiveCallback().onPlayPause(false)) {
                                                                return true;
                                                            }
                                                            break;
                                                        // 87 and 88 go straight to onNext and onPrevious,
                                                        // with no suppression or TTS check.
                                                        case 87:
                                                            if (BluetoothMediaKeys.getActiveCallback() != null && BluetoothMediaKeys.getActiveCallback().onNext(false)) {
                                                                return true;
                                                            }
                                                            break;
                                                        case 88:
                                                            if (BluetoothMediaKeys.getActiveCallback() != null && BluetoothMediaKeys.getActiveCallback().onPrevious(false)) {
                                                                return true;
                                                            }
                                                            break;
                                                        default:
                                                            switch (keyCode) {
                                                                case 126:
                                                                    if (DeviceEnvironment.isSuppressed()) {
                                                                        return super.onMediaButtonEvent(mediaEvent);
                                                                    }
                                                                    // Whether the play toggle is on or off, 126 is
                                                                    // swallowed while TTS is ready and otherwise goes to
                                                                    // onPlay.
                                                                    if (!MyApp.app.isPlayToggleEnabled()) {
                                                                        if (TtsManager.isAvailableInBackground()) {
                                                                            return true;
                                                                        }
                                                                        if (BluetoothMediaKeys.getActiveCallback() != null && BluetoothMediaKeys.getActiveCallback().onPlay(false)) {
                                                                            return true;
                                                                        }
                                                                        break;
                                                                    } else if (TtsManager.isAvailableInBackground()) {
                                                                        return true;
                                                                    } else if (BluetoothMediaKeys.getActiveCallback() != null && BluetoothMediaKeys.getActiveCallback().onPlay(false)) {
                                                                        return true;
                                                                    }
                                                                    break;
                                                                case 127:
                                                                    if (DeviceEnvironment.isSuppressed()) {
                                                                        return super.onMediaButtonEvent(mediaEvent);
                                                                    }
                                                                    // With the play toggle off, 127 goes to onPause
                                                                    // without the TTS check. With it on, 127 is handled
                                                                    // like 126 and calls onPlay.
                                                                    if (!MyApp.app.isPlayToggleEnabled()) {
                                                                        if (BluetoothMediaKeys.getActiveCallback() != null && BluetoothMediaKeys.getActiveCallback().onPause(false)) {
                                                                            return true;
                                                                        }
                                                                        break;
                                                                    } else if (TtsManager.isAvailableInBackground()) {
                                                                        return true;
                                                                    } else if (BluetoothMediaKeys.getActiveCallback() != null && BluetoothMediaKeys.getActiveCallback().onPlay(false)) {
                                                                        return true;
                                                                    }
                                                                    break;
                                                                // Key codes without a case fall out of the switches
                                                                // to the super call.
                                                                default:
                                                                    break;
                                                            }
                                                    }
                                            }
                                        }
                                        return super.onMediaButtonEvent(mediaEvent);
                                    }

                                    // Transport commands reaching the session call these methods.
                                    // Each one defers to super only when there is no head callback
                                    // or the callback returns false.
                                    public void onPause() {
                                        if (BluetoothMediaKeys.getActiveCallback() == null || !BluetoothMediaKeys.getActiveCallback().onPause(false)) {
                                            super.onPause();
                                        }
                                    }

                                    // Stop, fast forward and rewind are never passed to the
                                    // callback.
                                    public void onStop() {
                                        super.onStop();
                                    }

                                    // As with key 126, a play command is dropped while TTS is
                                    // available in the background.
                                    public void onPlay() {
                                        if (TtsManager.isAvailableInBackground()) {
                                            return;
                                        }
                                        if (BluetoothMediaKeys.getActiveCallback() == null || !BluetoothMediaKeys.getActiveCallback().onPlay(false)) {
                                            super.onPlay();
                                        }
                                    }

                                    public void onSkipToNext() {
                                        if (BluetoothMediaKeys.getActiveCallback() == null || !BluetoothMediaKeys.getActiveCallback().onNext(false)) {
                                            super.onSkipToNext();
                                        }
                                    }

                                    public void onSkipToPrevious() {
                                        if (BluetoothMediaKeys.getActiveCallback() == null || !BluetoothMediaKeys.getActiveCallback().onPrevious(false)) {
                                            super.onSkipToPrevious();
                                        }
                                    }

                                    public void onFastForward() {
                                        super.onFastForward();
                                    }

                                    public void onRewind() {
                                        super.onRewind();
                                    }
                                });
                            }
                            BluetoothMediaKeys.startSilence(appContext);
                            BluetoothMediaKeys.getMediaSession().setActive(true);
                            // a page-turn remote already paired on the headset profile gets its connection
                            BluetoothMediaKeys.connect(appContext);
                        } else {
                            // An adapter that is off or missing makes hasPendingRequest false. The
                            // request just stored for src is then removed again and, if none
                            // remain, the session is torn down.
                            BluetoothMediaKeys.releaseIfIdle(src);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads what from a copy of the message. Returning false lets the Handler's own handleMessage
     * run as well.
     */
    private static boolean handleMessage(Message message) {
        Message copy = new Message();
        copy.copyFrom(message);
        // 38317 is the delayed request posted by playSilence
        if (copy.what == 38317) {
            stopSilence();
        }
        return false;
    }

    @Nullable
    private static ActiveRequest removeRequest(ViewMode src) {
        if (!isFeatureEnabled()) {
            return null;
        }
        try {
            int index = indexOfRequest(src);
            if (index >= 0) {
                ActiveRequest request = (ActiveRequest) pendingRequests.get(index);
                pendingRequests.remove(index);
                if (request != null && request.active && mediaSession != null && request.callback != null) {
                    return request;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Exceptions from release are swallowed; releaseIfIdle calls this on a worker thread.
     */
    private static void releaseSession(MediaSession session) {
        if (session != null) {
            try {
                session.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * stop and release are tried separately, so a failing stop still lets release run.
     */
    private static void releaseTrack(AudioTrack track) {
        try {
            track.stop();
        } catch (Exception ignored) {
        }
        try {
            track.release();
        } catch (Exception ignored) {
        }
    }

    // Starts the (re)used AudioTrack and asks for it to be stopped 100 ms later
    private static void playSilence(final Context context) {
        try {
            if (silenceTrack == null) {
                // The buffer size is the minimum the platform reports for the same rate, channel
                // and format values that the constructor uses.
                int bufferSize = AudioTrack.getMinBufferSize(44100, 12, 2);
                silenceTrack = new AudioTrack(3, 44100, 12, 2, bufferSize, 1);
            } else {
                // A reused track is stopped before play() so that it restarts.
                try {
                    silenceTrack.stop();
                } catch (Exception ignored) {
                }
            }
            silenceTrack.play();
            queryStatus(context);
        } catch (Exception ignored) {
        } finally {
            // Posted from finally, so the stop message is queued even when building or starting
            // the track throws.
            AppUtils.sendFileMessageDelayed(BluetoothMediaKeys.handler, 38317, 100L);
        }
    }

    /**
     * With no live request, the old track is released first and stopSilence nulls the field, so
     * the queued playSilence creates a new track. Otherwise the current track is reused.
     */
    private static void playSilenceAsync(@NonNull final Context context) {
        if (!isFeatureEnabled()) {
            return;
        }
        if (!hasPendingRequest()) {
            stopSilence();
        }
        try {
            workQueue.execute(new Runnable() {
                public void run() {
                    BluetoothMediaKeys.playSilence(context);
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Ignores the activity. When checkPermission is set it requests the Bluetooth permissions, and
     * it returns true in every path.
     */
    public static boolean handlePermissionResult(AppCompatActivity activity, boolean checkPermission) {
        if (!checkPermission) {
            return true;
        }
        if (!isFeatureEnabled()) {
            return true;
        }
        requestBluetoothPermissions();
        return true;
    }

    /**
     * Requests BLUETOOTH_CONNECT only when isBtWait() is on and the device runs Android S or
     * later; returns false only if that request throws.
     */
    public static boolean ensureConnectPermission(final AppCompatActivity activity, boolean checkPermission) {
        if (!checkPermission) {
            return true;
        }
        if (!isFeatureEnabled()) {
            return true;
        }
        try {
            if (!MyApp.app.isBtWait() || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                return true;
            }
            PermissionHelper.requestPermission(activity, Manifest.permission.BLUETOOTH_CONNECT, true);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Linear scan comparing source by reference; returns -1 when src is absent or on an exception.
     */
    private static int indexOfRequest(ViewMode src) {
        if (!isFeatureEnabled()) {
            return -1;
        }
        try {
            for (int i = 0; i < pendingRequests.size(); i++) {
                if (((ActiveRequest) pendingRequests.get(i)).source == src) {
                    return i;
                }
            }
            return -1;
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * True while the tracked activity shows an image or a text.
     */
    public static boolean hasMediaContent() {
        return ActivityTracker.isViewingImage() || ActivityTracker.isViewingText();
    }

    /**
     * Checks BLUETOOTH and BLUETOOTH_ADMIN but not BLUETOOTH_CONNECT; an exception during the
     * check counts as granted.
     */
    public static boolean hasBluetoothPermissions() {
        try {
            if (!PermissionHelper.hasPermission(ContextUtils.getCurrentActivity(), Manifest.permission.BLUETOOTH)) {
                return false;
            }
            if (!PermissionHelper.hasPermission(ContextUtils.getCurrentActivity(), Manifest.permission.BLUETOOTH_ADMIN)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Nothing is requested before the app is initialized. After that, BLUETOOTH and
     * BLUETOOTH_ADMIN are always requested, and BLUETOOTH_CONNECT is added on Android S and later
     * when isBtWait() is on or a remote-control type other than NONE is set.
     */
    public static void requestBluetoothPermissions() {
        try {
            List<String> permissions = new ArrayList<>();
            if (MyApp.app.isAppInitialized()) {
                permissions.add(Manifest.permission.BLUETOOTH);
                permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
                if ((MyApp.app.isBtWait() || MyApp.app.getRemoteControlType() != AuthMode.NONE) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
                }
            }
            if (!permissions.isEmpty()) {
                new PermissionHelper().requestPermissions(ContextUtils.getCurrentActivity(), true, permissions.toArray(new String[0]));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * When MyApp reports Bluetooth disabled, this disconnects and releases the request of the
     * screen being viewed, checked in the order text, image, main. A remote-control type of NONE
     * disconnects as well, so when both conditions hold, disconnect runs twice.
     */
    public static void refreshSession() {
        try {
            if (!MyApp.app.isBluetoothEnabled()) {
                resetBluetoothState();
                if (ActivityTracker.isViewingText()) {
                    BluetoothMediaKeys.releaseIfIdle(ViewMode.TEXT);
                } else if (ActivityTracker.isViewingImage()) {
                    BluetoothMediaKeys.releaseIfIdle(ViewMode.IMAGE);
                } else {
                    BluetoothMediaKeys.releaseIfIdle(ViewMode.MAIN);
                }
            }
            if (MyApp.app.getRemoteControlType() == AuthMode.NONE) {
                resetBluetoothState();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes the request for src; only when the list is then empty are the session and silence
     * track released. Example: with [TEXT, MAIN], releaseIfIdle(TEXT) leaves [MAIN] and the
     * session untouched.
     */
    public static void releaseIfIdle(ViewMode src) {
        if (!isFeatureEnabled()) {
            return;
        }
        try {
            removeRequest(src);
            if (pendingRequests.isEmpty()) {
                if (isFeatureEnabled()) {
                    try {
                        if (mediaSession != null) {
                            try {
                                // The callback is cleared and the session deactivated before the
                                // field is nulled, so no key reaches a departing callback; the
                                // release itself runs on a new thread.
                                mediaSession.setCallback(null);
                                mediaSession.setActive(false);
                            } catch (Exception ignored) {
                            }
                            final MediaSession oldSession = mediaSession;
                            mediaSession = null;
                            new Thread(new Runnable() {
                                public void run() {
                                    BluetoothMediaKeys.releaseSession(oldSession);
                                }
                            }).start();
                        }
                    } catch (Exception ignored) {
                    }
                }
                mediaSession = null;
                stopSilence();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Marks each request inactive with no callback before clearing, so code still holding one of
     * these objects sees it as inactive. It then releases the session and track and disconnects
     * BluetoothState.
     */
    public static void releaseAll() {
        if (!isFeatureEnabled()) {
            return;
        }
        try {
            for (ActiveRequest request : (List<ActiveRequest>)pendingRequests) {
                request.active   = false;
                request.callback = null;
            }
            pendingRequests.clear();
            try {
                if (mediaSession != null) {
                    try {
                        mediaSession.setCallback(null);
                        mediaSession.setActive(false);
                    } catch (Exception ignored) {
                    }
                    final MediaSession oldSession = mediaSession;
                    mediaSession = null;
                    new Thread(new Runnable() {
                        public void run() {
                            BluetoothMediaKeys.releaseSessionInBackground(oldSession);
                        }
                    }).start();
                }
            } catch (Exception ignored) {
            }
            mediaSession = null;
            stopSilence();
            resetBluetoothState();
        } catch (Exception ignored) {
        }
    }

    private static void releaseSessionInBackground(MediaSession session) {
        if (session != null) {
            try {
                session.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Swaps the field to null first, then stops and releases the old track on a new thread, so
     * callers on the main thread do not wait on AudioTrack.
     */
    private static void stopSilence() {
        if (!isFeatureEnabled()) {
            return;
        }
        try {
            final AudioTrack track = silenceTrack;
            if (track == null) {
                return;
            }
            silenceTrack = null;
            new Thread(new Runnable() {
                public void run() {
                    BluetoothMediaKeys.releaseTrack(track);
                }
            }).start();
        } catch (Exception ignored) {
        } finally {
            silenceTrack = null;
        }
    }

    public static void resetBluetoothState() {
        BluetoothState.disconnect();
    }

    /**
     * Entry point for key events from activities. onKeyUp(false) is sent first whenever a head
     * callback exists, and the key callbacks then get isCustom true. Unlike the session path there
     * is no case for 85, and 127 calls onPause with no toggle or TTS check; 272 and 273 map to
     * onNext and onPrevious like 87 and 88.
     */
    public static boolean dispatchKeyEvent(int keyCode, @NonNull KeyEvent event) {
        if (!isFeatureEnabled()) {
            return false;
        }
        if (getActiveCallback() == null) {
            return false;
        }
        try {
            getActiveCallback().onKeyUp(false);
            // First pass uses the given key code, second pass the event's own key code
            for (int i = 0; i < 2; i++) {
                if (i > 0) {
                    // Example: dispatchKeyEvent(0, event with key code 87) matches nothing on the
                    // first pass and calls onNext(true) on the second; a code with no case in
                    // either pass returns false.
                    keyCode = event.getKeyCode();
                }
                switch (keyCode) {
                    case 24:
                        return getActiveCallback().onVolumeUp(true);
                    case 25:
                        return getActiveCallback().onVolumeDown(true);
                    default:
                        switch (keyCode) {
                            case 87:
                                return getActiveCallback().onNext(true);
                            case 88:
                                return getActiveCallback().onPrevious(true);
                            default:
                                switch (keyCode) {
                                    case 126:
                                        if (DeviceEnvironment.isSuppressed()) {
                                            return false;
                                        }
                                        if (TtsManager.isAvailableInBackground()) {
                                            return true;
                                        }
                                        return getActiveCallback().onPlay(true);
                                    case 127:
                                        if (DeviceEnvironment.isSuppressed()) {
                                            return false;
                                        }
                                        return getActiveCallback().onPause(true);
                                    default:
                                        switch (keyCode) {
                                            case 272:
                                                return getActiveCallback().onNext(true);
                                            case 273:
                                                return getActiveCallback().onPrevious(true);
                                        }
                                }
                        }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    @Nullable
    public static MediaKeyCallback getActiveCallback() {
        if (!isFeatureEnabled()) {
            return null;
        }
        try {
            if (pendingRequests.isEmpty()) {
                return null;
            }
            if (!((ActiveRequest) pendingRequests.get(0)).active) {
                return null;
            }
            return ((ActiveRequest) pendingRequests.get(0)).callback;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** A media key is held past the long-press time; cleared when it is released. */
    public static boolean longPressed = false;

}
