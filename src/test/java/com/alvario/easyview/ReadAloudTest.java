package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.alvario.easyview.ezview.TEzViewText;

import speech.SpeechState;
import speech.TtsManager;

/**
 * A text opened from the main screen is read aloud from the reader's read-aloud button: the
 * engine receives the text's sentences in order, through the first page into the next, and
 * reading stops at the end of the text.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    @Rule public MainLooperRestore looper = new MainLooperRestore();

    /** The speech engine is process-wide (static): each test starts with none, as a fresh process does. */
    @Before
    public void noEngineYet() {
        TtsManager.engine = null;
        TtsManager.setState(SpeechState.NONE);
    }

    /** The readers a test opened are ended after it, so none of them reads or draws into the next test; so are the launchers that started them. */
    private final List<ActivityController<actViewText>> readers = new ArrayList<>();
    private final List<ActivityController<actMain>> launchers = new ArrayList<>();

    @After
    public void closeReaders() throws Exception {
        for (ActivityController<actViewText> r : readers) TextReaderScreen.close(r);
        readers.clear();
        for (ActivityController<actMain> launcher : launchers) {
            launcher.get().finish();
            MainLooperRestore.reopen();
            launcher.pause().stop().destroy();
        }
        launchers.clear();
    }

    /** A text of its own: "Sentence number i ends here." for i = 1..count, one a line. */
    private File sentences(String name, int count) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= count; i++) text.append("Sentence number ").append(i).append(" ends here.\n");
        File file = tmp.newFile(name);
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static void pump(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            MainLooperRestore.idle(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)));
            Thread.sleep(20);
        }
    }

    private actViewText open(File file) throws Exception {
        // the settings a test made, saved as the settings screens save them: the screens read the file as they start
        MyApp.settings.save(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), actMain.class);
        intent.putExtra(actMain.EXTRA_OPEN_PATH, file.getPath());
        ActivityController<actMain> launcher = Robolectric.buildActivity(actMain.class, intent).setup();
        launchers.add(launcher);
        actMain main = launcher.get();
        pump(1);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        ActivityController<actViewText> screen = Robolectric.buildActivity(actViewText.class, started).setup();
        readers.add(screen);
        actViewText reader = screen.get();
        for (int i = 0; i < 300 && (actViewText.textViewOf(reader) == null || actViewText.textViewOf(reader).getCount() == 0 || actViewText.textViewOf(reader).isLoading()); i++) pump(1);
        pump(5);
        return reader;
    }

    @Test
    public void readAloudButtonReadsThroughThePagesInOrder() throws Exception {
        File file = sentences("story.txt", 60);
        // the read-aloud options dialog's auto-start switch off: the button starts reading at once
        MyApp.settings.setTtsAutoStart(false);
        actViewText reader = open(file);
        assertTrue(actViewText.textViewOf(reader).getCount() > actViewText.textViewOf(reader).getPageLine());

        reader.btnQuickMenu_TTSClick(null);
        TextToSpeech tts = TtsManager.engine;
        assertNotNull(tts);
        ShadowTextToSpeech engine = Shadow.extract(tts);
        // the device's speech engine reports that it is up
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        for (int i = 0; i < 400 && !String.join(" ", engine.getSpokenTextList()).contains("number 60 "); i++) pump(1);
        pump(10);

        String said = String.join(" ", engine.getSpokenTextList());
        int last = -1;
        for (int i = 1; i <= 60; i++) {
            int at = said.indexOf("Sentence number " + i + " ends here.");
            assertTrue("sentence " + i + " in " + said, at > last);
            last = at;
        }
        // each sentence once: the reading ended at the text's end
        assertEquals(said, 60, said.split("Sentence number").length - 1);
    }

    /**
     * A paying user who allows the phone state: starting read-aloud sets up the call monitor, a
     * ringing call pauses the reading and the call's end resumes it where it stood.
     */
    @Test
    public void aRingingCallPausesReadingAndItsEndResumesIt() throws Exception {
        File file = sentences("call.txt", 300);
        new app.viewer.AppController(RuntimeEnvironment.getApplication()) {
            @Override public boolean hasPurchase(Context ctx) { return true; }
        };
        MyApp.settings.setTtsAutoStart(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        actViewText reader = open(file);
        reader.btnQuickMenu_TTSClick(null);
        ShadowTextToSpeech engine = Shadow.extract(TtsManager.engine);
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        for (int i = 0; i < 100 && engine.getSpokenTextList().isEmpty(); i++) pump(1);
        assertEquals(SpeechState.PLAY, TtsManager.getState());

        ShadowTelephonyManager phone = shadowOf((TelephonyManager) reader.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        for (int i = 0; i < 100 && TtsManager.getState() != SpeechState.PAUSE; i++) pump(1);
        assertEquals(SpeechState.PAUSE, TtsManager.getState());
        // a sentence already handed on when the call rang may still land: count once the list holds
        int spoken = -1;
        for (int i = 0; i < 30 && spoken != engine.getSpokenTextList().size(); i++) {
            spoken = engine.getSpokenTextList().size();
            pump(5);
        }
        pump(10);
        assertEquals("nothing read during the call", spoken, engine.getSpokenTextList().size());
        assertFalse(String.join(" ", engine.getSpokenTextList()).contains("number 300 "));

        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, "5550100");
        for (int i = 0; i < 400 && !String.join(" ", engine.getSpokenTextList()).contains("number 300 "); i++) pump(1);
        assertTrue("reading went on to the end after the call", String.join(" ", engine.getSpokenTextList()).contains("number 300 "));
    }

    /** The speech engine the reader made last reports that it is up, as a device's does, once for each engine. */
    private Object engineUp;

    private void engineUp() {
        if (TtsManager.engine != null && TtsManager.engine != engineUp) {
            engineUp = TtsManager.engine;
            Shadow.<ShadowTextToSpeech>extract(TtsManager.engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
    }

    /**
     * The sleep timer from the quick menu's read-aloud (with the timer asked for at the start of
     * reading, the default): the dialog's minutes and its start button start reading; it reads on
     * while the clock is short of them and stops once they have passed. The reader reads the wall
     * clock (System.currentTimeMillis): its package is instrumented here so that this is
     * Robolectric's clock, which the test moves on.
     */
    @Test
    @Config(instrumentedPackages = "com.alvario.easyview")
    public void theSleepTimerStopsReadingWhenItsMinutesHavePassed() throws Exception {
        File file = sentences("sleep.txt", 3000);
        // the text opens with no reading started by it (the quick menu would pause that one);
        // then the timer is asked for at the start of reading, the default
        MyApp.settings.setTtsAutoStart(false);
        actViewText reader = open(file);
        MyApp.settings.setTtsAutoStart(true);

        // the quick menu, its read-aloud: the timer's dialog, 20 minutes, start
        reader.findViewById(R.id.title_back_image).performClick();
        pump(2);
        ShadowDialog.getLatestDialog().findViewById(R.id.quick_menu_tts).performClick();
        pump(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.findViewById(R.id.buttonTextLargeUp).performClick();
        dialog.findViewById(R.id.buttonTextLargeUp).performClick();
        assertEquals(20, MyApp.viewer.getTtsAutoStop());
        dialog.findViewById(R.id.secondButton).performClick();
        engineUp();
        ShadowTextToSpeech engine = Shadow.extract(TtsManager.engine);
        int before = engine.getSpokenTextList().size();
        for (int i = 0; i < 100 && engine.getSpokenTextList().size() <= before; i++) pump(1);
        assertEquals(SpeechState.PLAY, TtsManager.getState());

        // nineteen minutes on: still reading
        ShadowSystemClock.advanceBy(Duration.ofMinutes(19));
        pump(30);
        assertEquals(SpeechState.PLAY, TtsManager.getState());
        // past twenty minutes: the timer's next tick stops the reading
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        for (int i = 0; i < 100 && TtsManager.getState() == SpeechState.PLAY; i++) pump(1);
        assertEquals(SpeechState.ENABLED, TtsManager.getState());
        int spoken = engine.getSpokenTextList().size();
        pump(10);
        assertEquals(spoken, engine.getSpokenTextList().size());
        assertFalse(String.join(" ", engine.getSpokenTextList()).contains("number 3000 "));
    }

    /**
     * A tap on the read-aloud panel's timer button cancels a running
     * sleep timer: the saved end is cleared and the timer's periodic check stops.
     */
    @Test
    @Config(instrumentedPackages = "com.alvario.easyview")
    public void theTimerButtonCancelsARunningSleepTimer() throws Exception {
        File file = sentences("cancel.txt", 3000);
        MyApp.settings.setTtsAutoStart(false);
        actViewText reader = open(file);
        MyApp.settings.setTtsAutoStart(true);
        reader.findViewById(R.id.title_back_image).performClick();
        pump(2);
        ShadowDialog.getLatestDialog().findViewById(R.id.quick_menu_tts).performClick();
        pump(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.buttonTextLargeUp).performClick();
        dialog.findViewById(R.id.secondButton).performClick();
        engineUp();
        pump(5);
        assertNotNull(actViewText.getAutoTimer(reader));

        reader.findViewById(R.id.preview_panel_find_view_by_id_00bb).performClick();
        pump(5);
        assertEquals("0", MyApp.settings.getNavigator().getString("App", "SleepTimer.End", ""));
        assertEquals(null, actViewText.getAutoTimer(reader));
    }

    /**
     * The read-aloud notification's actions, delivered to the reader as the notification sends
     * them: pause holds the reading, the page actions turn the page, start goes on reading, stop
     * ends it, and a tap on the notification shows the reader's screen.
     */
    @Test
    public void theNotificationActionsDriveTheReader() throws Exception {
        File file = sentences("notice.txt", 300);
        MyApp.settings.setTtsAutoStart(false);
        actViewText reader = open(file);
        reader.btnQuickMenu_TTSClick(null);
        ShadowTextToSpeech engine = Shadow.extract(TtsManager.engine);
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        for (int i = 0; i < 100 && engine.getSpokenTextList().isEmpty(); i++) pump(1);
        assertEquals(SpeechState.PLAY, TtsManager.getState());

        java.util.Map<String, Intent> sent = new java.util.HashMap<>();
        android.app.Notification n = com.alvario.easyview.service.ttsService.buildNotification(reader);
        for (android.app.Notification.Action a : n.actions) {
            Intent i = shadowOf(a.actionIntent).getSavedIntent();
            sent.put(i.getAction(), i);
        }
        sent.put("APP_OPEN", shadowOf(n.contentIntent).getSavedIntent());

        reader.onNewIntent(sent.get("TTS_PAUSE"));
        pump(5);
        assertEquals(SpeechState.PAUSE, TtsManager.getState());
        int spoken = engine.getSpokenTextList().size();

        TEzViewText view = actViewText.textViewOf(reader);
        int row = view.getRow();
        reader.onNewIntent(sent.get("TTS_PAGE_NEXT"));
        pump(5);
        assertTrue(view.getRow() > row);
        int next = view.getRow();
        reader.onNewIntent(sent.get("TTS_PAGE_PREV"));
        pump(5);
        assertTrue(view.getRow() < next);
        assertEquals("nothing read while paused", spoken, engine.getSpokenTextList().size());

        reader.onNewIntent(sent.get("TTS_START"));
        for (int i = 0; i < 50 && engine.getSpokenTextList().size() == spoken; i++) pump(1);
        assertTrue("reading goes on", engine.getSpokenTextList().size() > spoken);

        reader.onNewIntent(sent.get("TTS_STOP"));
        pump(5);
        assertEquals(SpeechState.ENABLED, TtsManager.getState());
        spoken = engine.getSpokenTextList().size();
        pump(10);
        assertEquals("nothing read after the stop", spoken, engine.getSpokenTextList().size());

        View screen = reader.findViewById(R.id.Layout_View);
        screen.setVisibility(View.GONE);
        reader.onNewIntent(sent.get("APP_OPEN"));
        assertEquals(View.VISIBLE, screen.getVisibility());
    }

    private static void press(actViewText reader, int keyCode) throws InterruptedException {
        reader.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        reader.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        pump(5);
    }

    /**
     * Media keys: with the remote turned on in the settings and the phone's Bluetooth on, the
     * opened reader holds the media keys: next and previous turn its pages, play starts reading aloud.
     */
    @Test
    public void mediaKeysTurnPagesAndStartReading() throws Exception {
        File file = sentences("keys.txt", 300);
        MyApp.settings.setBtUse(true);
        MyApp.settings.setTtsAutoStart(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        actViewText reader = open(file);

        TEzViewText view = actViewText.textViewOf(reader);
        int row = view.getRow();
        press(reader, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertTrue(view.getRow() > row);
        int next = view.getRow();
        press(reader, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertTrue(view.getRow() < next);

        press(reader, KeyEvent.KEYCODE_MEDIA_PLAY);
        ShadowTextToSpeech engine = Shadow.extract(TtsManager.engine);
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        for (int i = 0; i < 100 && engine.getSpokenTextList().isEmpty(); i++) pump(1);
        assertTrue(engine.getSpokenTextList().get(0).startsWith("Sentence number 1 "));
    }

    /**
     * Page-turn remote: an Innokey remote paired on the headset profile is connected when the
     * reader opened from the main screen takes the media keys; its "PN" frame read from the socket
     * turns the reader's page, "PP" turns it back.
     */
    @Test
    public void innokeyRemoteFramesTurnPages() throws Exception {
        File file = sentences("remote.txt", 300);
        MyApp.settings.setBtUse(true);
        MyApp.settings.setRemoteControlType(app.reader.settings.AuthMode.INNOKEY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT);
        android.bluetooth.BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        android.bluetooth.BluetoothDevice remote = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(remote).setName("IWG-remote");
        android.bluetooth.BluetoothHeadset headset = Shadow.newInstanceOf(android.bluetooth.BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(remote);
        shadowOf(adapter).setProfileProxy(android.bluetooth.BluetoothProfile.HEADSET, headset);
        actViewText reader = open(file);

        Object connection = null;
        for (int i = 0; i < 100 && connection == null; i++) {
            pump(1);
            connection = org.robolectric.util.ReflectionHelpers.getStaticField(app.bluetooth.BluetoothState.class, "currentConnection");
        }
        assertNotNull(connection);
        android.bluetooth.BluetoothSocket socket = org.robolectric.util.ReflectionHelpers.getField(connection, "socket");
        TEzViewText view = actViewText.textViewOf(reader);
        int row = view.getRow();
        shadowOf(socket).getInputStreamFeeder().write(new byte[]{0x02, 'P', 'N', 0x03});
        shadowOf(socket).getInputStreamFeeder().flush();
        for (int i = 0; i < 300 && view.getRow() == row; i++) pump(1);
        assertTrue(view.getRow() > row);
        int next = view.getRow();
        shadowOf(socket).getInputStreamFeeder().write(new byte[]{0x02, 'P', 'P', 0x03});
        shadowOf(socket).getInputStreamFeeder().flush();
        for (int i = 0; i < 300 && view.getRow() == next; i++) pump(1);
        assertTrue(view.getRow() < next);
        app.bluetooth.BluetoothState.disconnect();
    }

    /**
     * S Pen remote: with the pen turned on in the settings, the reader opened from the main
     * screen connects to the pen; a button click turns the page by the button's action.
     */
    @Test
    public void penButtonClickTurnsThePage() throws Exception {
        File file = sentences("pen.txt", 300);
        MyApp.settings.setSpenUse(true);
        MyApp.settings.setSpenButton(pen.gesture.PenGestureAction.PAGE_NEXT);
        actViewText reader = open(file);

        TEzViewText view = actViewText.textViewOf(reader);
        int row = view.getRow();
        com.samsung.android.sdk.penremote.SpenUnitManager units = com.samsung.android.sdk.penremote.SpenRemote.getInstance().getUnitManager();
        units.dispatch(com.samsung.android.sdk.penremote.SpenUnit.TYPE_BUTTON, new com.samsung.android.sdk.penremote.SpenEvent(0));
        units.dispatch(com.samsung.android.sdk.penremote.SpenUnit.TYPE_BUTTON, new com.samsung.android.sdk.penremote.SpenEvent(1));
        for (int i = 0; i < 300 && view.getRow() == row; i++) pump(1);
        assertTrue(view.getRow() > row);
    }

    /**
     * Speed and pitch from the reader's speech settings while it reads: the speed's + button and
     * a pitch picked from its list reach the speech engine (as its rate and pitch parameters).
     */
    @Test
    public void speedAndPitchFromTheSpeechSettingsReachTheEngine() throws Exception {
        File file = sentences("voice.txt", 300);
        MyApp.settings.setTtsAutoStart(false);
        MyApp.controller.setTtsSpeed(100);
        actViewText reader = open(file);
        reader.btnQuickMenu_TTSClick(null);
        TextToSpeech tts = TtsManager.engine;
        Shadow.<ShadowTextToSpeech>extract(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        for (int i = 0; i < 100 && Shadow.<ShadowTextToSpeech>extract(tts).getSpokenTextList().isEmpty(); i++) pump(1);

        reader.btnQuickMenu_TTS_OptionClick(null);
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.tvSpeedInc).performClick();
        pump(2);
        android.os.Bundle params = org.robolectric.util.ReflectionHelpers.getField(tts, "mParams");
        assertEquals(110, MyApp.controller.getTtsSpeed());
        assertEquals(110, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));

        settings.findViewById(R.id.pitch).performClick();
        pump(2);
        androidx.appcompat.app.AlertDialog list = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListView items = list.getListView();
        items.performItemClick(null, 5, items.getItemIdAtPosition(5));   // "150%"
        pump(2);
        assertEquals(150, MyApp.controller.getTtsPitch());
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
    }

    /**
     * With the reading swipe set to the speed: a swipe up along the page's left edge while it
     * reads speeds the reading up one step (the engine's rate and the stored speed).
     */
    @Test
    public void swipeUpAtTheLeftEdgeWhileReadingSpeedsUp() throws Exception {
        File file = sentences("swipe.txt", 300);
        // the settings as a fresh process reads them, the reading swipe set to the speed
        new app.viewer.AppController(RuntimeEnvironment.getApplication());
        MyApp.settings.setTtsAutoStart(false);
        MyApp.controller.setTtsSpeed(100);
        MyApp.controller.setGestureTts(app.viewer.option.TtsMode.TTS_SPEED);
        actViewText reader = open(file);
        reader.btnQuickMenu_TTSClick(null);
        TextToSpeech tts = TtsManager.engine;
        Shadow.<ShadowTextToSpeech>extract(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        for (int i = 0; i < 100 && Shadow.<ShadowTextToSpeech>extract(tts).getSpokenTextList().isEmpty(); i++) pump(1);

        // one finger down near the left edge, up by one and a half steps (a step is 100 dp), lifted
        View page = actViewText.textViewOf(reader);
        float x = 10, y = page.getHeight() * 0.9f, step = reader.getResources().getDimensionPixelSize(R.dimen.py_dp_100);
        long t = android.os.SystemClock.uptimeMillis();
        page.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 15; i++) {
            page.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * i, android.view.MotionEvent.ACTION_MOVE, x, y - step * i / 10f, 0));
        }
        page.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 400, android.view.MotionEvent.ACTION_UP, x, y - step * 1.5f, 0));
        pump(5);

        android.os.Bundle params = org.robolectric.util.ReflectionHelpers.getField(tts, "mParams");
        assertEquals(110, MyApp.controller.getTtsSpeed());
        assertEquals(110, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
    }

    /** The speech settings opened from the reader shut their own speech engine down when closed, each time they are opened. */
    @Test
    public void speechSettingsShutTheirEngineDownWhenClosed() throws Exception {
        MyApp.settings.setTtsAutoStart(false);
        actViewText reader = open(sentences("settings.txt", 3));
        for (int round = 0; round < 2; round++) {
            reader.btnQuickMenu_TTS_OptionClick(null);
            Dialog settings = ShadowDialog.getLatestDialog();
            ShadowTextToSpeech engine = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
            assertFalse(engine.isShutdown());
            settings.findViewById(R.id.closeButton).performClick();
            pump(2);
            assertTrue(engine.isShutdown());
        }
    }

    /** A device's speech engine with Italian installed: like an engine it lists its languages only once it is up. */
    @Implements(TextToSpeech.class)
    public static class ItalianEngine extends ShadowTextToSpeech {
        static boolean up;

        @Implementation
        protected java.util.Set<java.util.Locale> getAvailableLanguages() {
            return up ? java.util.Collections.singleton(java.util.Locale.ITALY) : null;
        }
    }

    /** The speech settings' language list offers the languages the engine has installed, which it names once it is up. */
    @Test
    @Config(shadows = ItalianEngine.class)
    public void speechSettingsOfferTheEnginesLanguages() throws Exception {
        MyApp.settings.setTtsAutoStart(false);
        actViewText reader = open(sentences("languages.txt", 3));
        reader.btnQuickMenu_TTS_OptionClick(null);
        Dialog settings = ShadowDialog.getLatestDialog();
        ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.ITALY);
        ItalianEngine.up = true;
        Shadow.<ShadowTextToSpeech>extract(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        settings.findViewById(R.id.tttLanguageChoice).performClick();
        pump(2);
        android.widget.ListAdapter items = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) shown.add(items.getItem(i));
        assertTrue(shown.toString(), shown.contains(java.util.Locale.ITALIAN.getDisplayName()));
    }

    /** In the TTS filter dialog (opened again after an entry was added) a tap on the entry's row leaves the fields; a long press copies the entry into them. */
    @Test
    public void filterEntryLongPressCopiesItIntoTheFields() throws Exception {
        actMain act = Robolectric.buildActivity(actMain.class).setup().get();
        com.alvario.easyview.dialog.TtsFilterDialog filter = new com.alvario.easyview.dialog.TtsFilterDialog(act, false, null);
        filter.open();
        pump(1);
        ((android.widget.EditText) filter.getRootView().findViewById(R.id.ed1)).setText("colour");
        ((android.widget.EditText) filter.getRootView().findViewById(R.id.ed2)).setText("color");
        filter.getRootView().findViewById(R.id.btnAdd).performClick();
        filter.close();
        pump(1);
        filter = new com.alvario.easyview.dialog.TtsFilterDialog(act, false, null);
        filter.open();
        pump(1);
        android.widget.EditText source = filter.getRootView().findViewById(R.id.ed1), target = filter.getRootView().findViewById(R.id.ed2);
        androidx.recyclerview.widget.RecyclerView list = filter.getRootView().findViewById(R.id.recycler_TTS);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.TextView title = list.getChildAt(i).findViewById(R.id.titleView);
            if ("colour".contentEquals(title.getText())) row = title;
        }
        row.performClick();
        assertEquals("", source.getText().toString());
        row.performLongClick();
        assertEquals("colour", source.getText().toString());
        assertEquals("color", target.getText().toString());
    }

    /**
     * With no speech engine on the device (its start fails), read-aloud shows the program's error message; opening the
     * text alone shows no read-aloud message.
     */
    @Test
    public void withNoEngineReadAloudShowsTheProgramsMessage() throws Exception {
        File file = tmp.newFile("none.txt");
        Files.write(file.toPath(), "Just one line here.\n".getBytes(StandardCharsets.UTF_8));
        MyApp.settings.setTtsAutoStart(false);
        actViewText reader = open(file);
        assertFalse(org.robolectric.shadows.ShadowToast.showedToast(reader.getString(R.string.message_error_tts)));
        org.robolectric.shadows.ShadowToast.reset();
        reader.btnQuickMenu_TTSClick(null);
        ShadowTextToSpeech engine = Shadow.extract(TtsManager.engine);
        engine.getOnInitListener().onInit(TextToSpeech.ERROR);
        String message = reader.getString(R.string.error_text);
        for (int i = 0; i < 50 && !org.robolectric.shadows.ShadowToast.showedToast(message); i++) pump(1);
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast(message));
        assertTrue(engine.getSpokenTextList().isEmpty());
    }
}
