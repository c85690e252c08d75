/*
 * Turns MessageCode values into progress, indexing and notice actions on MyApp, and shows text or
 * string resources as toasts through ToastHelper. sendMessage and sendDelayedMessage call init,
 * which keeps one main-looper Handler bound to the ViewMode that created it, and then send the
 * code's number through AppUtils.sendFileMessageNow with the delay as a "time" pair.
 * onHandlerMessage maps the number back through MessageCode.fromCode into dispatchMessageCode. The
 * many show, toast and message methods are aliases that funnel into showResourceOrHide and then
 * showTextMessage, where the message level and errorSuppressed decide whether text is shown or the
 * current toast is dismissed.
 */
package app.viewer;

import app.viewer.option.ViewMode;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.config.ActivityTracker;
import app.config.AppUtils;
import app.config.ToastHelper;
import app.reader.settings.LogFilter;
import app.reader.settings.MessageCode;

public abstract class MessageDispatcher {
    /**
     * When true, showTextMessage shows only ERROR-level text; other levels are dropped without
     * dismissing the current toast.
     */
    public static boolean errorSuppressed = false;

    /**
     * The ViewMode the current handler was created for; NONE when there is no handler.
     */
    private static ViewMode currentSource = ViewMode.NONE;

    /**
     * Single shared handler on the main looper; its lambda keeps the context passed to the init
     * call that built it.
     */
    private static Handler handler = null;

    /**
     * Clears when source is NONE or equals currentSource; a different source leaves the handler in
     * place. Exceptions from quit are swallowed, and the finally still nulls the handler and
     * resets the source.
     */
    public static void resetLooperIfChanged(final ViewMode source) {
        if (source == ViewMode.NONE || source == MessageDispatcher.currentSource) {
            try {
                if (MessageDispatcher.handler != null) {
                    MessageDispatcher.handler.getLooper().quit();
                }
            } catch (Exception ignored) {
            } finally {
                MessageDispatcher.handler = null;
                MessageDispatcher.currentSource = ViewMode.NONE;
            }
        }
    }

    /**
     * Clears only when source differs from currentSource. This lets init rebuild the handler for a
     * new screen while keeping it for repeat calls from the same one.
     */
    public static void releaseLooper(final ViewMode source) {
        if (source == MessageDispatcher.currentSource) {
            return;
        }
        try {
            if (MessageDispatcher.handler != null) {
                MessageDispatcher.handler.getLooper().quit();
            }
        } catch (Exception ignored) {
        } finally {
            MessageDispatcher.handler = null;
            MessageDispatcher.currentSource = ViewMode.NONE;
        }
    }

    /**
     * Returns true when the code was handled here. WM_MSG_PROGRESS_SHOW stops indexing yet returns
     * false, so a caller going through handle() still treats it as unhandled; codes without a case
     * also return false.
     */
    public static boolean dispatchMessageCode(Context context, Message message, MessageCode code) {
        switch (code) {
            case WM_MSG_PROGRESS_SHOW:
                MyApp.app.stopIndexing();
                return false;
            case WM_MSG_PROGRESS_DELAY_NOW:
                MyApp.app.startIndexingDefault(context, 500L);
                return true;
            case WM_MSG_PROGRESS_DELAY:
                // Example: "time" = "1500" starts default indexing with 1500. A missing key, "0",
                // a negative number or unparsable text leaves 0 and starts long indexing instead.
                int delayTime = 0;
                try {
                    delayTime = Integer.parseInt(message.getData().getString("time", "0"));
                } catch (Exception ignored) {
                }
                if (delayTime > 0) {
                    MyApp.app.startIndexingDefault(context, delayTime);
                } else {
                    MyApp.app.startLongIndexing(context);
                }
                return true;
            case WM_MSG_PROGRESS_DELAY_THUMB:
                MyApp.app.startIndexingShort(context);
                return true;
            case WM_MSG_PROGRESS_DELAY_CLOSE:
                MyApp.app.clearNotice();
                return true;
            case WM_MSG_PROGRESS_DELAY_NETWORK:
                MyApp.app.updateProgressWithResId(context, R.string.cowork_loading, 200L);
                return true;
            case WM_MSG_USER_MSG:
                // Both user-message codes read the text stored under "file" and show it as a
                // SYSTEM popup; a null or empty text dismisses the current toast instead.
                String msgText = "";
                try {
                    if (message.getData() != null) {
                        msgText = message.getData().getString("file");
                    }
                } catch (Exception ignored) {
                }
                try {
                    showText(context, LogFilter.SYSTEM, msgText);
                } catch (Exception ignored) {
                }
                return true;
            case WM_MSG_USER_MSG_DATA:
                String msgText2 = "";
                try {
                    if (message.getData() != null) {
                        msgText2 = message.getData().getString("file");
                    }
                } catch (Exception ignored) {
                }
                try {
                    showText(context, LogFilter.SYSTEM, msgText2);
                } catch (Exception ignored) {
                }
                return true;
            case MSG_WAIT_DOWNLOAD:
                MyApp.app.updateProgressWithResId(context, R.string.web_downloader_wait, 1700L);
                return true;
            case MSG_WAIT_CONNECT:
                showSystemResource(context, R.string.download_standby);
                return true;
            case MSG_ERROR_NETWORK_SCAN:
                showErrorResourceFlag(context, R.string.download_thumbnail_network_error, false);
                return true;
            case MSG_CONNECT_ERROR:
                MyApp.app.showMessageNow(context, MessageCode.MSG_CONNECT_ERROR);
                MyApp.app.checkWindow(context);
                return true;
            case MSG_HIDE:
                hideMessage();
                return true;
            default:
                return false;
        }
    }

    /** Other names the screens call the message calls by. */
    public static void showToast(Context context, LogFilter level, int resId) {
        showResource(context, level, resId);
    }

    /** A system notice (NoticeType.SYSTEM is the one kind) shown as a SYSTEM message. */
    public static void showToast(Context context, app.reader.settings.NoticeType type, int resId, boolean popup) {
        showResourceMessage(context, LogFilter.SYSTEM, resId, popup);
    }

    public static void toast(Context context, LogFilter level, int resId) {
        showResource(context, level, resId);
    }

    public static void showMessage(Context context, LogFilter level, int resId) {
        showResource(context, level, resId);
    }

    public static void showMessage(Context context, LogFilter level, int resId, boolean popup) {
        showResourceMessage(context, level, resId, popup);
    }

    /** A message code the screen hands on: true when it was handled here. */
    public static boolean handle(Context context, Message message, MessageCode code) {
        return dispatchMessageCode(context, message, code);
    }

    public static void showMessage(Context context, LogFilter level, String text, boolean popup) {
        showTextWithFlag(context, level, text, popup);
    }

    public static void show(Context context, LogFilter level, int resId, boolean popup) {
        showResourceMessage(context, level, resId, popup);
    }

    public static void hideWaiting() {
        hideMessage();
    }

    public static void clear() {
        hideMessage();
    }

    public static void hideMessage() {
        ToastHelper.dismiss();
    }

    /**
     * Drops a handler built for a different source, then builds one on the main looper for this
     * source if none exists. Example: with a handler for TEXT, init(IMAGE) rebuilds it for IMAGE,
     * and a second init(IMAGE) keeps it.
     */
    public static void init(Context context, ViewMode source) {
        try {
            releaseLooper(source);
            if (MessageDispatcher.handler == null) {
                MessageDispatcher.handler = new Handler(Looper.getMainLooper(), message -> onHandlerMessage(context, message));
                MessageDispatcher.currentSource = source;
            }
        } catch (Exception ignored) {
        }
    }

    public static void sendMessage(Context context, ViewMode source, MessageCode code) {
        sendDelayedMessage(context, source, code, 0);
    }

    /**
     * Calls init first so that a handler exists for this source. delayMs is not used as a send
     * delay; it travels only as the "time" string, which the WM_MSG_PROGRESS_DELAY case parses.
     */
    public static void sendDelayedMessage(Context context, ViewMode source, final MessageCode code, int delayMs) {
        try {
            init(context, source);
            String[] payload = { "time", String.valueOf(delayMs) };
            AppUtils.sendFileMessageNow(MessageDispatcher.handler, code.getCode(), payload);
        } catch (Exception ignored) {
        }
    }

    public static void showTextWithFlag(Context context, LogFilter level, String text, boolean popup) {
        showTextMessage(context, level, text, popup);
    }

    public static void showText(Context context, LogFilter level, String text) {
        showTextMessage(context, level, text, true);
    }

    public static void showResourceMessage(Context context, LogFilter level, int resId, boolean popup) {
        showResourceOrHide(context, level, resId, popup);
    }

    public static void showResource(Context context, LogFilter level, int resId) {
        showResourceOrHide(context, level, resId, true);
    }

    /**
     * A resId of 0 or below dismisses the current toast instead of showing text; otherwise the
     * string is fetched through getStringSafe.
     */
    private static void showResourceOrHide(Context context, LogFilter level, int resId, boolean popup) {
        try {
            if (resId <= 0) {
                ToastHelper.dismiss();
            } else {
                showTextMessage(context, level, MyApp.app.getStringSafe(context, resId), popup);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The ERROR, NORMAL and SYSTEM variants differ only in the level they pass, and the versions
     * without a flag show as a popup.
     */
    public static void showErrorResource(Context context, int resId) {
        showErrorResourceFlag(context, resId, true);
    }

    public static void showErrorResourceFlag(Context context, int resId, boolean popup) {
        showResourceOrHide(context, LogFilter.ERROR, resId, popup);
    }

    public static void showNormalResource(Context context, int resId) {
        showNormalResourceFlag(context, resId, true);
    }

    public static void showNormalResourceFlag(Context context, int resId, boolean popup) {
        showResourceOrHide(context, LogFilter.NORMAL, resId, popup);
    }

    public static void showSystemResource(Context context, int resId) {
        showSystemResourceFlag(context, resId, true);
    }

    public static void showSystemResourceFlag(Context context, int resId, boolean popup) {
        showResourceOrHide(context, LogFilter.SYSTEM, resId, popup);
    }

    /**
     * Dispatches a copy of the message; any exception, including one from mapping the code, yields
     * false.
     */
    private static boolean onHandlerMessage(Context context, Message message) {
        try {
            Message copy = new Message();
            copy.copyFrom(message);
            return dispatchMessageCode(context, copy, MessageCode.fromCode(copy.what));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Null or empty text dismisses the toast. With the user's level at ERROR, only ERROR and
     * SYSTEM text gets through and anything else dismisses. Otherwise, when errorSuppressed is
     * set, non-ERROR text is dropped and nothing is dismissed. Example: user level ERROR,
     * errorSuppressed true: SYSTEM text passes the first test but is dropped by the second.
     */
    private static void showTextMessage(Context context, LogFilter level, String text, boolean popup) {
        try {
            if (text != null) {
                if (!text.isEmpty()) {
                    if (MyApp.app.getMsgLevel() == LogFilter.ERROR && level != LogFilter.ERROR &&
                            level != LogFilter.SYSTEM) {
                        ToastHelper.dismiss();
                    } else if (!MessageDispatcher.errorSuppressed || level == LogFilter.ERROR) {
                        // Placeholders are expanded first. The text handler is used while a text
                        // or image is on screen, and the main handler otherwise.
                        String msg = MyApp.app.expandPlaceholders(context, text);
                        Handler useHandler = MyApp.app.getMainHandler();
                        if (ActivityTracker.isViewingText()) {
                            useHandler = MyApp.app.getTextHandler();
                        } else if (ActivityTracker.isViewingImage()) {
                            useHandler = MyApp.app.getTextHandler();
                        }
                        ToastHelper.showWithHandler(context, useHandler, msg, popup);
                    }
                    return;
                }
            }
            ToastHelper.dismiss();
        } catch (Exception ignored) {
        }
    }
}
