/*
 * Drives the pass code flow across the settings screen, the launcher and the pass code screen
 * under Robolectric. Each flow opens a host and takes the actPassDialog intent that host started
 * for a result. It builds that screen, taps digit buttons by id and hands the screen's result code
 * back to the host with receiveResult. A new start is simulated by nulling the static controller
 * before actMain is built, and every idle goes through MainLooperRestore so that a main looper
 * quit by the program does not break later idles.
 */
package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.biometrics.BiometricManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import app.reader.settings.MessageCode;
import app.viewer.AppController;

/**
 * A pass code set, repeated and removed on the settings screen's lock dialog, asked at the next
 * start (three wrong tries close out) and by the settings screen's check; fingerprint unlock turned on
 * there and used at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class PassCodeTest {
    /**
     * Reopens the main looper after each test; the helpers below idle through it within a test for
     * the same reason.
     */
    @Rule public MainLooperRestore looper = new MainLooperRestore();
    /**
     * Indexed by digit value: '7' - '0' is 7, so the character 7 clicks R.id.no7.
     */
    private static final int[] DIGITS = { R.id.no0, R.id.no1, R.id.no2, R.id.no3, R.id.no4,
            R.id.no5, R.id.no6, R.id.no7, R.id.no8, R.id.no9 };

    @Before
    public void freshController() {
        // Drops the controller an earlier test left in the static field before initApp runs, so
        // each test starts from one made now.
        MyApp.controller = null;
        AppController.initApp(RuntimeEnvironment.getApplication());
    }

    private static void type(Activity pass, String digits) {
        View room = pass.findViewById(R.id.roomPass);
        // Only the characters 0 to 9 are allowed, since any other makes c - '0' fall outside
        // DIGITS and throw; the buttons are looked up inside roomPass.
        for (char c : digits.toCharArray()) room.findViewById(DIGITS[c - '0']).performClick();
        // One idle after the whole code, so the screen's reaction to the last digit has run before
        // the caller asserts.
        MainLooperRestore.idleMainLooper();
    }

    /** The pass code screen the host just started, shown. */
    private static ActivityController<actPassDialog> passScreenOf(Activity host, Intent[] started) {
        // Fails unless the host's next for-result start is the pass code screen.
        ShadowActivity.IntentForResult next = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(actPassDialog.class.getName(), next.intent.getComponent().getClassName());
        // Kept in the caller's one-slot array because the method already returns the controller,
        // and answer needs this intent to match the request.
        started[0] = next.intent;
        return Robolectric.buildActivity(actPassDialog.class, next.intent).setup();
    }

    /** Hands the pass screen's result back to the screen that opened it. */
    private static void answer(Activity host, Intent started, Activity pass) {
        // Only the result code is handed back, with null data, matched to the host's request by
        // the started intent.
        shadowOf(host).receiveResult(started, shadowOf(pass).getResultCode(), null);
        MainLooperRestore.idleMainLooper();
    }

    private static actOption settingsAskingForCode(Intent[] started, ActivityController<actPassDialog>[] pass) {
        ActivityController<actOption> option = Robolectric.buildActivity(actOption.class).setup();
        MainLooperRestore.idleMainLooper();
        // Sends the fingerprint-request message to the settings screen, which starts its unlock
        // check.
        option.get().sendMessage(MessageCode.WM_AUTH_FINGER_REQ);
        MainLooperRestore.idleMainLooper();
        // If the system prompt is up, answering it with a hardware-not-present error must still
        // lead to the pass code screen, which passScreenOf then asserts.
        if (ShadowBiometricPrompt.getCurrentPrompt() != null) {
            // the system prompt's answer on a device without a sensor
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT, "no sensor");
            MainLooperRestore.idleMainLooper();
        }
        pass[0] = passScreenOf(option.get(), started);
        return option.get();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void rightCodeOpensTheSettings() {
        MyApp.instance.setPassCode("1234");
        Intent[] started = new Intent[1];
        ActivityController<actPassDialog>[] pass = new ActivityController[1];

        actOption option = settingsAskingForCode(started, pass);
        type(pass[0].get(), "1234");
        // The right code closes the pass screen by itself, with WM_PASS_CHECK_OK as its result.
        assertTrue(pass[0].get().isFinishing());
        assertEquals(MessageCode.WM_PASS_CHECK_OK.getCode(), shadowOf(pass[0].get()).getResultCode());
        answer(option, started[0], pass[0].get());
        assertFalse(option.isFinishing());
        // Once the OK result reaches it, the settings screen stays open and shows its content.
        assertEquals(View.VISIBLE, option.findViewById(R.id.settings_container).getVisibility());
    }

    private static void assertNoPassScreen(Activity host) {
        // Drains every started intent, not just the next one; a host that started nothing passes.
        for (Intent i; (i = shadowOf(host).getNextStartedActivity()) != null; ) {
            assertFalse("no pass code screen is asked", actPassDialog.class.getName().equals(i.getComponent().getClassName()));
        }
    }

    /** The launcher started again: a new controller reads the stored code and asks for it. */
    private static ActivityController<actMain> nextStart(Intent[] started, ActivityController<actPassDialog>[] pass) {
        MyApp.controller = null;
        ActivityController<actMain> main = Robolectric.buildActivity(actMain.class).setup();
        MainLooperRestore.idleMainLooper();
        assertEquals("hidden until unlocked", View.GONE, main.get().findViewById(R.id.main_pager).getVisibility());
        pass[0] = passScreenOf(main.get(), started);
        return main;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aCodeSetInTheSettingsIsAskedAtTheNextStartAndGoesWhenRemoved() {
        Intent[] started = new Intent[1];
        ActivityController<actPassDialog>[] pass = new ActivityController[1];
        actOption option = SettingsRestartTest.openSettingsPage(R.id.settings_page_app);
        // The lock dialog opens from the view with id brightness on the app page of the settings.
        option.findViewById(R.id.brightness).performClick();
        MainLooperRestore.idleMainLooper();
        Dialog lock = ShadowDialog.getLatestDialog();
        // The first switch turns protection on; the second, used in the last test, turns
        // fingerprint unlock on.
        SwitchCompat protect = lock.findViewById(R.id.settings_firstoption_switch);
        protect.performClick();
        MainLooperRestore.idleMainLooper();
        // no code yet: the warning's OK opens the pass screen for a new one
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooperRestore.idleMainLooper();
        pass[0] = passScreenOf(option, started);
        // A new code, then a repeat that differs: the screen stays open, and the next entry, 2580
        // again, ends it with WM_PASS_NEW_OK.
        type(pass[0].get(), "2580");
        type(pass[0].get(), "1111");
        assertFalse("a repeat that differs asks again", pass[0].get().isFinishing());
        type(pass[0].get(), "2580");
        assertEquals(MessageCode.WM_PASS_NEW_OK.getCode(), shadowOf(pass[0].get()).getResultCode());
        answer(option, started[0], pass[0].get());
        // Once the new-code result reaches the settings, the protect switch reads checked.
        assertTrue(protect.isChecked());

        ActivityController<actMain> main = nextStart(started, pass);
        type(pass[0].get(), "1111");
        type(pass[0].get(), "4321");
        assertFalse("two wrong tries still ask", pass[0].get().isFinishing());
        // On the third wrong entry the screen gives WM_PASS_CHECK_ERROR, and the launcher closes
        // on receiving it.
        type(pass[0].get(), "0000");
        assertEquals(MessageCode.WM_PASS_CHECK_ERROR.getCode(), shadowOf(pass[0].get()).getResultCode());
        answer(main.get(), started[0], pass[0].get());
        assertTrue("the third wrong try closes out", main.get().isFinishing());

        main = nextStart(started, pass);
        type(pass[0].get(), "2580");
        answer(main.get(), started[0], pass[0].get());
        assertFalse(main.get().isFinishing());
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.main_pager).getVisibility());

        // unlocked in this run: the settings opened again are not locked; their delete button removes the code
        MainLooperRestore.reopen();
        shadowOf(main.get()).clearNextStartedActivities();
        option = SettingsRestartTest.openSettingsPage(R.id.settings_page_app);
        assertNoPassScreen(option);
        option.findViewById(R.id.brightness).performClick();
        MainLooperRestore.idleMainLooper();
        // Removing the code asks for the current one first: a pass screen opens, and 2580 is typed
        // before the stored code reads back empty.
        ShadowDialog.getLatestDialog().findViewById(R.id.settingsswitch_delete).performClick();
        MainLooperRestore.idleMainLooper();
        pass[0] = passScreenOf(option, started);
        type(pass[0].get(), "2580");
        answer(option, started[0], pass[0].get());
        assertEquals("", MyApp.instance.getPassCode(option));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void fingerprintUnlockOnADeviceWithoutASensorAsksForTheCode() {
        // Fingerprint unlock is on, but settingsAskingForCode fails any system prompt for lack of
        // hardware, so the typed code still has to open the settings.
        MyApp.instance.setPassCode("1234");
        MyApp.instance.setPassFingerPrint(true);
        Intent[] started = new Intent[1];
        ActivityController<actPassDialog>[] pass = new ActivityController[1];

        actOption option = settingsAskingForCode(started, pass);
        type(pass[0].get(), "1234");
        answer(option, started[0], pass[0].get());
        assertFalse(option.isFinishing());
    }

    @Test
    public void fingerprintTurnedOnInTheSettingsIsKeptAndUnlocksTheNextStart() {
        actOption option = SettingsRestartTest.openSettingsPage(R.id.settings_page_app);
        MyApp.instance.setPassCode("1234");
        option.findViewById(R.id.brightness).performClick();
        MainLooperRestore.idleMainLooper();
        SwitchCompat finger = ShadowDialog.getLatestDialog().findViewById(R.id.settings_secondoption_switch);
        assertFalse(finger.isChecked());
        // Turning the switch on is stored; the next start checks it through isPassFingerPrint.
        finger.performClick();
        MainLooperRestore.idleMainLooper();

        // the next start: a new controller reads the stored switch, the launcher shows the system prompt
        MyApp.controller = null;
        ((ShadowBiometricManager) org.robolectric.shadow.api.Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        // With the sensor reported as able to authenticate, the new launcher shows the system
        // prompt, and a successful answer reveals the pager without a pass code screen.
        actMain main = Robolectric.buildActivity(actMain.class).setup().get();
        MainLooperRestore.idleMainLooper();
        assertTrue(MyApp.instance.isPassFingerPrint());
        assertEquals("hidden until unlocked", View.GONE, main.findViewById(R.id.main_pager).getVisibility());
        assertTrue("the prompt is shown", ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        MainLooperRestore.idleMainLooper();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_pager).getVisibility());
        assertNoPassScreen(main);
        assertFalse(main.isFinishing());
    }
}
