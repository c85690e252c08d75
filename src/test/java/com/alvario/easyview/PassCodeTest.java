package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.biometrics.BiometricManager;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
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
import org.robolectric.shadows.ShadowLooper;

import app.config.IntentLauncher;
import app.reader.settings.MessageCode;
import app.viewer.AppController;
import app.viewer.PassCodeManager;

/**
 * D3: the pass code asked by the settings screen (its check when it comes back), set, repeated and
 * removed through the pass code screen the program opens.
 */
@RunWith(RobolectricTestRunner.class)
public class PassCodeTest {
    private static final int[] DIGITS = { R.id.no0, R.id.no1, R.id.no2, R.id.no3, R.id.no4,
            R.id.no5, R.id.no6, R.id.no7, R.id.no8, R.id.no9 };

    @Before
    public void freshController() {
        MyApp.controller = null;
        AppController.initApp(RuntimeEnvironment.getApplication());
    }

    private static void type(Activity pass, String digits) {
        View room = pass.findViewById(R.id.roomPass);
        for (char c : digits.toCharArray()) room.findViewById(DIGITS[c - '0']).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The pass code screen the host just started, shown. */
    private static ActivityController<actPassDialog> passScreenOf(Activity host, Intent[] started) {
        ShadowActivity.IntentForResult next = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(actPassDialog.class.getName(), next.intent.getComponent().getClassName());
        started[0] = next.intent;
        return Robolectric.buildActivity(actPassDialog.class, next.intent).setup();
    }

    /** Hands the pass screen's result back to the screen that opened it. */
    private static void answer(Activity host, Intent started, Activity pass) {
        shadowOf(host).receiveResult(started, shadowOf(pass).getResultCode(), null);
        ShadowLooper.idleMainLooper();
    }

    private static actOption settingsAskingForCode(Intent[] started, ActivityController<actPassDialog>[] pass) {
        ActivityController<actOption> option = Robolectric.buildActivity(actOption.class).setup();
        ShadowLooper.idleMainLooper();
        option.get().sendMessage(MessageCode.WM_AUTH_FINGER_REQ);
        ShadowLooper.idleMainLooper();
        if (ShadowBiometricPrompt.getCurrentPrompt() != null) {
            // the system prompt's answer on a device without a sensor
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT, "no sensor");
            ShadowLooper.idleMainLooper();
        }
        pass[0] = passScreenOf(option.get(), started);
        return option.get();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void rightCodeOpensTheSettingsAndThreeWrongOnesCloseThem() {
        MyApp.instance.setPassCode("1234");
        Intent[] started = new Intent[1];
        ActivityController<actPassDialog>[] pass = new ActivityController[1];

        actOption option = settingsAskingForCode(started, pass);
        type(pass[0].get(), "1234");
        assertTrue(pass[0].get().isFinishing());
        assertEquals(MessageCode.WM_PASS_CHECK_OK.getCode(), shadowOf(pass[0].get()).getResultCode());
        answer(option, started[0], pass[0].get());
        assertFalse(option.isFinishing());
        assertEquals(View.VISIBLE, option.findViewById(R.id.settings_container).getVisibility());

        option = settingsAskingForCode(started, pass);
        type(pass[0].get(), "1111");
        type(pass[0].get(), "4321");
        assertFalse("two wrong tries still ask", pass[0].get().isFinishing());
        type(pass[0].get(), "0000");
        assertTrue(pass[0].get().isFinishing());
        assertEquals(MessageCode.WM_PASS_CHECK_ERROR.getCode(), shadowOf(pass[0].get()).getResultCode());
        answer(option, started[0], pass[0].get());
        assertTrue("the third wrong try closes out", option.isFinishing());
    }

    @Test
    public void aNewCodeIsKeptAfterItsRepeatAndGoesWhenRemoved() {
        ActivityController<actOption> host = Robolectric.buildActivity(actOption.class);
        IntentLauncher launcher = new IntentLauncher(host.get());
        host.setup();
        Intent[] started = new Intent[1];

        PassCodeManager.openPassScreen(host.get(), launcher, PassCodeManager.PassState.NEW);
        ActivityController<actPassDialog> pass = passScreenOf(host.get(), started);
        type(pass.get(), "2580");
        type(pass.get(), "1111");
        assertFalse("a repeat that differs asks again", pass.get().isFinishing());
        type(pass.get(), "2580");
        assertEquals(MessageCode.WM_PASS_NEW_OK.getCode(), shadowOf(pass.get()).getResultCode());
        answer(host.get(), started[0], pass.get());
        assertEquals("2580", MyApp.instance.getPassCode(host.get()));

        PassCodeManager.openPassScreen(host.get(), launcher, PassCodeManager.PassState.DEL);
        pass = passScreenOf(host.get(), started);
        type(pass.get(), "2580");
        answer(host.get(), started[0], pass.get());
        assertEquals("", MyApp.instance.getPassCode(host.get()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void fingerprintUnlockOnADeviceWithoutASensorAsksForTheCode() {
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
        ShadowLooper.idleMainLooper();
        SwitchCompat finger = ShadowDialog.getLatestDialog().findViewById(R.id.settings_secondoption_switch);
        assertFalse(finger.isChecked());
        finger.performClick();
        ShadowLooper.idleMainLooper();

        // the next start: a new controller reads the stored switch, the launcher shows the system prompt
        MyApp.controller = null;
        ((ShadowBiometricManager) org.robolectric.shadow.api.Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        actMain main = Robolectric.buildActivity(actMain.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(MyApp.instance.isPassFingerPrint());
        assertEquals("hidden until unlocked", View.GONE, main.findViewById(R.id.main_pager).getVisibility());
        assertTrue("the prompt is shown", ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_pager).getVisibility());
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertFalse("no pass code screen is asked", actPassDialog.class.getName().equals(i.getComponent().getClassName()));
        }
        assertFalse(main.isFinishing());
    }
}
