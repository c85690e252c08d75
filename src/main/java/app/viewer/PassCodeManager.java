/*
 * Runs a four-digit pass code lock: it checks the code at start-up, trying biometrics first when
 * they are switched on, and it sets, changes or deletes the code through a keypad panel. All state
 * is static and shared by the launching side and the keypad side: the digits typed so far, the
 * current PassState, the new code waiting to be confirmed, the failure count and a single
 * callback, so a second launch overwrites the state and callback of the first. openPassScreenWith
 * records the state and callback and launches actPassDialog. bindKeypad wires a panel's keys to
 * onDigitClick, which steps through the states and finishes the keypad's activity with a
 * MessageCode result. onPassResult receives that result and stores or clears the code, calls the
 * callback or broadcasts through MyApp, while the start-up check reports WM_PASS_CHECK_OK or
 * WM_PASS_CHECK_ERROR to a Handler.
 */
package app.viewer;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;

import app.config.AppUtils;
import app.config.IntentLauncher;
import app.reader.settings.LogFilter;
import app.reader.settings.MessageCode;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.actPassDialog;

import java.util.ArrayList;
import java.util.List;

import textutil.TextUtils2;

public abstract class PassCodeManager {

    /**
     * Digits typed so far, one single-character string per key press; onDigitClick stops adding at
     * four, and updateDots draws one dot per entry.
     */
    private static final List<String> entered = new ArrayList<>();
    /**
     * Receives the outcome of the current dialog launch; openPassScreenWith replaces it on every
     * launch and onPassResult calls onSucceeded or onFailed on it.
     */
    public static PassCallback callback = null;

    /**
     * Holds the first entry of a new code during PASS_RE so the repeat can be compared with it;
     * updateTitle empties it in every other state.
     */
    private static String confirmedPass = "";
    /**
     * The new code that onPassResult stores on WM_PASS_NEW_OK; it is set together with
     * confirmedPass when PASS_NEW ends.
     */
    private static String pendingPass = "";
    /**
     * Current step of the keypad flow; openPassScreenWith and bindKeypad both overwrite it, and
     * updateTitle can move NEW on to PASS_NEW.
     */
    private static PassState state = PassState.CHECK;

    /**
     * Wrong entries since the last bindKeypad; the third ends the dialog with WM_PASS_CHECK_ERROR,
     * and entries in DEL are never counted.
     */
    private static int failCount = 0;

    /**
     * NEW verifies the current code before a change, PASS_NEW takes the new code, PASS_RE takes
     * its repeat, DEL verifies before the code is cleared, CHECK verifies, and CHECK_EXIT verifies
     * and makes the app exit when the dialog ends without success.
     */
    public enum PassState { NEW, PASS_NEW, PASS_RE, DEL, CHECK, CHECK_EXIT }

    /**
     * onSucceeded runs after a matched check outside DEL or after a new code has been stored;
     * onFailed runs only in CHECK_EXIT, when the dialog ends without success.
     */
    public abstract static class PassCallback {
        public abstract void onFailed();
        public abstract void onSucceeded();
    }

    // =====================================================
    // Check password / biometric check
    // =====================================================


    static void recheck(AppCompatActivity activity, Handler handler,
                        IntentLauncher launcher, View mainView) {
        // Goes straight to the pass screen check with no biometric attempt; the biometric onHelp
        // path uses it.
        checkPassword(activity, handler, launcher, mainView);
    }

    public static void startCheck(AppCompatActivity activity, Handler handler,
                                  IntentLauncher launcher, View mainView) {
        // Entry point for the start-up check; the biometric prompt is tried first when it is
        // switched on and a code exists.
        checkWithFallback(activity, handler, launcher, mainView);
    }

    private static void checkPassword(AppCompatActivity activity, Handler handler,
                                      IntentLauncher launcher, View mainView) {
        try {
            String storedPass = MyApp.instance.getPassCode(activity);

            // An already unlocked session or an empty stored code reports success at once, without
            // showing anything.
            if (MyApp.instance.passUnlocked || storedPass.isEmpty()) {
                actPassDialog.keyHandled = false;
                AppUtils.sendFileMessageNow(handler, MessageCode.WM_PASS_CHECK_OK.getCode());
                return;
            }

            // Hidden before the dialog opens; nothing in this class shows it again.
            AppUtils.hideView(mainView);

            // With CHECK_EXIT, a failed or abandoned entry also runs onPassResult's exit path:
            // onFailed first, then the app exit messages and finishing the activity.
            openPassScreenWith(activity, launcher, PassState.CHECK_EXIT, new PassCallback() {
                @Override
                public void onSucceeded() {
                    actPassDialog.keyHandled = false;
                    // Marks the session unlocked so later checks go straight to WM_PASS_CHECK_OK.
                    MyApp.instance.passUnlocked = true;
                    AppUtils.sendFileMessageNow(handler, MessageCode.WM_PASS_CHECK_OK.getCode());
                }

                @Override
                public void onFailed() {
                    try {
                        actPassDialog.keyHandled = false;
                        // The whole window is hidden, not just the main view, before onPassResult
                        // goes on to the exit messages.
                        AppUtils.hideView(activity.getWindow().getDecorView());
                    } catch (Exception ignored) {}
                    AppUtils.sendFileMessageNow(handler, MessageCode.WM_PASS_CHECK_ERROR.getCode());
                }
            });
        } catch (Exception e) {
            // An exception while reading the code or hiding the view reports a failed check.
            actPassDialog.keyHandled = false;
            AppUtils.sendFileMessageNow(handler, MessageCode.WM_PASS_CHECK_ERROR.getCode());
        }
    }

    private static void checkWithFallback(AppCompatActivity activity, Handler handler,
                                          IntentLauncher launcher, View mainView) {
        try {
            String storedPass = MyApp.instance.getPassCode(activity);

            // Biometrics are tried only when switched on and a code exists; otherwise the normal
            // check runs, and it also handles the case of no code.
            if (!MyApp.instance.isPassFingerPrint() || storedPass.isEmpty()) {
                checkPassword(activity, handler, launcher, mainView);
                return;
            }

            // keyHandled is cleared because this path opens no pass dialog, and openPassScreenWith
            // is what sets it.
            actPassDialog.keyHandled = false;
            AppUtils.hideView(mainView);

            BiometricAuth biometricAuth = new BiometricAuth();
            biometricAuth.authenticate(activity, new BiometricAuth.AuthCallback() {
                @Override
                public void onSuccess() {
                    // Same effect as a correct pass code: the session is unlocked and the handler
                    // is told.
                    MyApp.instance.passUnlocked = true;
                    AppUtils.sendFileMessageNow(handler, MessageCode.WM_PASS_CHECK_OK.getCode());
                }

                @Override
                public void onError(int errorCode, String errString) {
                    try {
                        // A biometric error ends the check as failed, with no pass screen
                        // fallback; only onHelp falls back.
                        AppUtils.hideView(activity.getWindow().getDecorView());
                    } catch (Exception ignored) {}
                    AppUtils.sendFileMessageNow(handler, MessageCode.WM_PASS_CHECK_ERROR.getCode());
                }

                @Override
                public void onHelp(int errorCode, String errString) {
                    // fall back to the pass code screen
                    recheck(activity, handler, launcher, mainView);
                }
            });
        } catch (Exception e) {
            actPassDialog.keyHandled = false;
            // fall back to the pass code screen
            checkPassword(activity, handler, launcher, mainView);
        }
    }

    // =====================================================
    // State helpers
    // =====================================================

    public static String joinEntered() {
        // Joins the typed digits and skips empty entries; an empty list gives an empty string,
        // which onResetClick relies on to clear pendingPass.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < entered.size(); i++) {
            String s = entered.get(i);
            if (!s.isEmpty()) sb.append(s);
        }
        return sb.toString();
    }

    public static String getPendingPass() { return pendingPass; }

    public static PassState getState() { return state; }

    // =====================================================
    // Listeners
    // =====================================================

    private static void onBackgroundClick(View v) {
    }

    private static void onResetClick(View findView, View v) {
        // The pressed reset button gets the same false toggle that updateTitle gives it in every
        // state except PASS_RE.
        AppUtils.toggleInvisible(v, false);
        entered.clear();
        pendingPass = joinEntered();
        // Restarts from NEW, so when a code is stored it must be entered again before a new one;
        // for example, a reset during PASS_RE with 1234 stored needs 1234 again. updateTitle turns
        // NEW into PASS_NEW when no code is stored.
        state = PassState.NEW;
        updateTitle(findView);
        updateDots(findView);
    }

    private static void onDigitClick(View findView, AppCompatActivity activity, View view) {
        // Only Button clicks count, because the digit is read from the button's text.
        if (!(view instanceof Button)) return;

        String digit = ((Button) view).getText().toString();
        // A full entry ignores further digits, and nothing is evaluated until the fourth digit
        // arrives.
        if (entered.size() >= 4) return;

        entered.add(digit);
        updateDots(findView);

        if (entered.size() != 4) return;

        if (state == PassState.NEW) {
            String entry = joinEntered();
            // NEW checks the current code before a change is allowed; for example, with 1234
            // stored, typing 1234 moves on to PASS_NEW, while typing 1243 shows the error and
            // clears the dots.
            String currentPass = MyApp.instance.getPassCode(findView.getContext());
            if (entry.equals(currentPass)) {
                entered.clear();
                pendingPass = "";
                confirmedPass = "";
                state = PassState.PASS_NEW;
                updateTitle(findView);
            } else {
                MessageDispatcher.showResource(activity.getApplicationContext(), LogFilter.ERROR, R.string.PASSVR_P);
                entered.clear();
                pendingPass = "";
                confirmedPass = "";
                updateDots(findView);
            }
            return;
        }

        if (state == PassState.PASS_NEW) {
            // The first entry of the new code is kept in both fields: confirmedPass for the repeat
            // check and pendingPass for onPassResult to store.
            confirmedPass = pendingPass = joinEntered();
            entered.clear();
            state = PassState.PASS_RE;
            // This step relies on updateTitle's PASS_RE branch leaving confirmedPass as it is.
            updateTitle(findView);
            return;
        }

        if (state == PassState.PASS_RE) {
            String entry = joinEntered();
            // A match finishes with WM_PASS_NEW_OK. On a mismatch the state stays PASS_RE and
            // confirmedPass and pendingPass are kept, so the next four digits are compared with
            // the first entry again and a later match stores that entry.
            if (entry.equals(confirmedPass)) {
                // The code is not saved here; onPassResult stores pendingPass when this result
                // arrives.
                activity.setResult(MessageCode.WM_PASS_NEW_OK.getCode());
                if (!activity.isFinishing()) activity.finish();
            } else {
                MessageDispatcher.showResource(activity.getApplicationContext(), LogFilter.ERROR, R.string.PASSVR_P);
                entered.clear();
                updateDots(findView);
            }
            return;
        }

        // CHECK / CHECK_EXIT / DEL
        if (state != PassState.CHECK && state != PassState.CHECK_EXIT && state != PassState.DEL) return;

        String entry = joinEntered();
        String storedPass = MyApp.instance.getPassCode(findView.getContext());

        // A match with the stored code clears all entry state before finishing with
        // WM_PASS_CHECK_OK; for DEL, onPassResult then clears the stored code.
        if (entry.equals(storedPass)) {
            entered.clear();
            pendingPass = "";
            confirmedPass = "";
            activity.setResult(MessageCode.WM_PASS_CHECK_OK.getCode());
            if (!activity.isFinishing()) activity.finish();
            return;
        }

        MessageDispatcher.showResource(activity.getApplicationContext(), LogFilter.ERROR, R.string.PASSVR_P);
        entered.clear();
        pendingPass = "";
        confirmedPass = "";

        // outside delete mode, give up after the third wrong entry
        if (state != PassState.DEL && ++failCount >= 3) {
            // The && short-circuits, so failCount rises only outside DEL; for example, three wrong
            // codes in CHECK give counts 1, 2 and 3, and the third finishes the dialog.
            activity.setResult(MessageCode.WM_PASS_CHECK_ERROR.getCode());
            if (!activity.isFinishing()) activity.finish();
            return;
        }

        // Below the limit the dots are cleared for another try.
        updateDots(findView);
    }

    private static void onDeleteClick(View findView, View v) {
        // Delete empties the whole entry, not just the last digit.
        entered.clear();
        updateDots(findView);
    }

    // =====================================================
    // Result dispatch
    // =====================================================

    private static void onPassResult(AppCompatActivity activity, ActivityResult result) {
        try {
            // keyHandled is reset first, whatever the result, once the dialog has returned.
            actPassDialog.keyHandled = false;

            if (result.getResultCode() == MessageCode.WM_PASS_CHECK_OK.getCode()) {
                // After a matched DEL the code is cleared and the callback is not called.
                if (state == PassState.DEL) {
                    MyApp.instance.clearPassCode();
                    MessageDispatcher.showResource(activity.getApplicationContext(), LogFilter.SYSTEM, R.string.PASSVR_Z);
                } else if (callback != null) {
                    callback.onSucceeded();
                } else {
                    // With no callback, the success is broadcast through MyApp instead.
                    MyApp.instance.sendMessage(MessageCode.WM_PASS_CHECK_OK.getCode());
                }
                return;
            }

            if (result.getResultCode() == MessageCode.WM_PASS_CHECK_ERROR.getCode()) {
                // Only CHECK_EXIT reacts to a failed check; in any other state the error result is
                // dropped.
                if (state == PassState.CHECK_EXIT) {
                    if (callback != null) callback.onFailed();
                    MyApp.instance.sendMessage(MessageCode.WM_APP_EXIT.getCode());
                    MyApp.instance.sendMessage(MessageCode.WM_TOUCH_APP_EXIT.getCode());
                    MyApp.instance.finishActivity(activity);
                }
                return;
            }

            if (result.getResultCode() == MessageCode.WM_PASS_NEW_OK.getCode()) {
                // The match in PASS_RE leaves pendingPass set, so the first entry of the new code
                // is what gets stored.
                String pass = getPendingPass();
                MyApp.instance.setPassCode(pass);
                MessageDispatcher.showResource(activity.getApplicationContext(), LogFilter.SYSTEM, R.string.PASSVR_S);
                if (callback != null) callback.onSucceeded();
                return;
            }

            // Any other result code counts as a failure for CHECK_EXIT, and the app exits the same
            // way.
            if (state == PassState.CHECK_EXIT) {
                if (callback != null) callback.onFailed();
                MyApp.instance.sendMessage(MessageCode.WM_APP_EXIT.getCode());
                MyApp.instance.sendMessage(MessageCode.WM_TOUCH_APP_EXIT.getCode());
                MyApp.instance.finishActivity(activity);
            }
        } catch (Exception e) {
            // ignored
        }
    }

    // =====================================================
    // PIN restore
    // =====================================================

    public static void setEnteredText(String pin) {
        // The PIN is accepted only when extractNumber returns it unchanged; anything else, or an
        // empty string, leaves no digits entered.
        String pinVal = TextUtils2.extractNumber(pin, false);
        if (pin.isEmpty() || pinVal.isEmpty() || !pin.equals(pinVal)) {
            entered.clear();
            return;
        }

        entered.clear();
        // Each character becomes one entry, as if typed, so 1234 gives 1, 2, 3 and 4. No length
        // cap applies here, but updateDots shows at most four dots and onDigitClick adds nothing
        // once four or more are held.
        for (int i = 0; i < pin.length(); i++) {
            try {
                entered.add(TextUtils2.substringSafe(pin, i, i + 1));
            } catch (Exception e) {
                // ignored
            }
        }
    }

    // =====================================================
    // Keypad / open
    // =====================================================

    public static void bindKeypad(AppCompatActivity activity, View passPanel, PassState passState) {
        if (activity == null) return;
        if (passPanel == null) return;

        AppUtils.showView(passPanel);
        // These are reset before the reset button is looked up, so they are cleared even if
        // binding stops there.
        entered.clear();
        pendingPass = "";
        failCount = 0;

        Button resetButton = passPanel.findViewById(R.id.reset_button);
        // Without a reset button the panel stays shown, but the state is not set and no key is
        // bound.
        if (resetButton == null) return;

        // Replaces the state that openPassScreenWith stored with the one passed here.
        state = passState;
        updateTitle(passPanel);

        // An empty listener still makes the panel clickable, so taps on its background are
        // consumed by the panel instead of reaching the views behind it.
        passPanel.setOnClickListener(v -> onBackgroundClick(v));

        resetButton.setOnClickListener(v -> onResetClick(passPanel, v));

        View.OnClickListener digitClickListener = v -> onDigitClick(passPanel, activity, v);
        View.OnClickListener deleteClickListener = v -> onDeleteClick(passPanel, v);

        Button[] numbers = {
                passPanel.findViewById(R.id.no0),
                passPanel.findViewById(R.id.no1),
                passPanel.findViewById(R.id.no2),
                passPanel.findViewById(R.id.no3),
                passPanel.findViewById(R.id.no4),
                passPanel.findViewById(R.id.no5),
                passPanel.findViewById(R.id.no6),
                passPanel.findViewById(R.id.no7),
                passPanel.findViewById(R.id.no8),
                passPanel.findViewById(R.id.no9),
        };

        for (int i = 0; i < 10; i++) {
            // A missing digit button stops binding: earlier digits keep their listener, while
            // later digits and the delete button get none.
            if (numbers[i] == null) return;
            numbers[i].setOnClickListener(digitClickListener);
        }

        Button deleteButton = passPanel.findViewById(R.id.delete_button);
        if (deleteButton != null) deleteButton.setOnClickListener(deleteClickListener);
    }

    public static void openPassScreen(AppCompatActivity activity, IntentLauncher launcher, PassState passState) {
        // Launches with no callback, so outcomes reach the rest of the app only through
        // onPassResult's MyApp messages.
        openPassScreenWith(activity, launcher, passState, null);
    }

    public static void openPassScreenWith(AppCompatActivity activity, IntentLauncher launcher,
                                          PassState passState, PassCallback passCallback) {
        try {
            // Cleared first, so an early return below leaves no callback from an earlier launch
            // behind.
            callback = null;
            if (activity == null) return;

            String storedPass = MyApp.instance.getPassCode(activity);
            // With no stored code there is nothing to verify or delete, so the check states return
            // without opening anything or calling the callback; NEW and the PASS states still open
            // the screen.
            if (storedPass.isEmpty() && (passState == PassState.CHECK || passState == PassState.CHECK_EXIT || passState == PassState.DEL)) {
                return;
            }

            // Stays true while the dialog is out; onPassResult or a failed launch sets it back to
            // false.
            actPassDialog.keyHandled = true;
            state = passState;
            callback = passCallback;

            Intent dialogIntent = new Intent(activity, actPassDialog.class);
            // If a dialog instance is already in the task, the activities above it are cleared and
            // that instance receives the intent instead of a new one starting.
            dialogIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);

            try {
                IntentLauncher passLauncher = launcher;
                // When the caller passes no launcher, one is built for the activity.
                if (passLauncher == null) passLauncher = new IntentLauncher(activity);
                passLauncher.launch(dialogIntent, result -> onPassResult(activity, result));
            } catch (Exception e) {
                actPassDialog.keyHandled = false;
            }

            // Runs even when the launch threw, because that exception is caught just above.
            MyApp.instance.onActivityLaunched(activity);
        } catch (Exception e) {
            actPassDialog.keyHandled = false;
        }
    }

    // =====================================================
    // UI updates
    // =====================================================

    private static void updateTitle(View passScreen) {
        if (passScreen == null) return;
        // The dots are refreshed before any of the early returns below.
        updateDots(passScreen);

        String storedPass = MyApp.instance.getPassCode(passScreen.getContext());

        switch (state) {
            case NEW:
                // nothing to verify yet, go straight to entering a new code
                if (storedPass.isEmpty()) state = PassState.PASS_NEW;
                break;
            case DEL:
                // For DEL with no stored code, the title texts are left unchanged.
                if (storedPass.isEmpty()) return;
                break;
        }

        Button resetButton = passScreen.findViewById(R.id.reset_button);
        if (resetButton == null) return;
        // The reset button gets false here in every state; only PASS_RE sets it to true below.
        AppUtils.toggleInvisible(resetButton, false);

        if (state == PassState.CHECK || state == PassState.CHECK_EXIT) {
            // confirmedPass is emptied in every state except PASS_RE, where it holds the first
            // entry to compare with.
            confirmedPass = "";
            AppUtils.setTextFromResource(passScreen.findViewById(R.id.title_text_view), R.string.PASSVR_H);
            AppUtils.setTextFromResource(passScreen.findViewById(R.id.explain_text_view), R.string.PASSVR_I);
            return;
        }

        if (state == PassState.DEL) {
            confirmedPass = "";
            AppUtils.setTextFromResource(passScreen.findViewById(R.id.title_text_view), R.string.PASSVR_Y);
            AppUtils.setTextFromResource(passScreen.findViewById(R.id.explain_text_view), R.string.PASSVR_0);
            return;
        }

        if (state == PassState.NEW) {
            confirmedPass = "";
            AppUtils.setTextFromResource(passScreen.findViewById(R.id.title_text_view), R.string.PASSVR_H);
            AppUtils.setTextFromResource(passScreen.findViewById(R.id.explain_text_view), R.string.PASSVR_0);
            return;
        }

        if (state == PassState.PASS_NEW) {
            confirmedPass = "";
            AppUtils.setTextFromResource(passScreen.findViewById(R.id.title_text_view), R.string.PASSVR_D);
            AppUtils.setTextFromResource(passScreen.findViewById(R.id.explain_text_view), R.string.PASSVR_1);
            return;
        }

        // confirmedPass is left alone here, because clearing it would make every repeat a
        // mismatch.
        if (state == PassState.PASS_RE) {
            AppUtils.setTextFromResource(passScreen.findViewById(R.id.title_text_view), R.string.PASSVR_D);
            AppUtils.setTextFromResource(passScreen.findViewById(R.id.explain_text_view), R.string.PASSVR_2);
            AppUtils.toggleInvisible(resetButton, true);
        }
    }

    public static void updateDots(View passScreen) {
        if (passScreen == null) return;
        TextView pin1TextView = passScreen.findViewById(R.id.pin1_text_view);
        TextView pin2TextView = passScreen.findViewById(R.id.pin2_text_view);
        TextView pin3TextView = passScreen.findViewById(R.id.pin3_text_view);
        TextView pin4TextView = passScreen.findViewById(R.id.pin4_text_view);
        // All four dot views must exist, otherwise nothing is updated.
        if (pin1TextView == null || pin2TextView == null || pin3TextView == null || pin4TextView == null) return;

        TextView[] pinViews = { pin1TextView, pin2TextView, pin3TextView, pin4TextView };

        int dotIndex = 0;
        // For example, three digits show three stars and an empty fourth view, and more than four
        // entries still show four stars.
        while (dotIndex < entered.size() && dotIndex < 4) {
            pinViews[dotIndex].setText("*");
            dotIndex++;
        }

        while (dotIndex < 4) {
            pinViews[dotIndex].setText("");
            dotIndex++;
        }
    }

    public static void requestFingerprint(AppCompatActivity activity, Handler handler, IntentLauncher launcher, View mainView) {
        // Same path as startCheck, so biometrics are used only when switched on and a code exists;
        // otherwise the pass screen check runs.
        startCheck(activity, handler, launcher, mainView);
    }
}
