/*
 * Wraps one shared Android TextToSpeech engine together with the reading state, chunk-length
 * settings, audio focus handling and audio-device watching around it. The engine, its state and
 * the length, volume, delay and text-size settings are static and so shared by every instance,
 * while each instance keeps its own text buffers, focus objects, listener and utterance id. The
 * constructor calls init, which either reuses an existing engine or creates one whose init
 * callback reports back. Engine callbacks, locale changes and focus changes become EventType codes
 * posted to a main-looper Handler, and handleEvent maps them onto the SpeechListener. speak cleans
 * and trims the text, picks a chunk limit from its last character and speaks it with QUEUE_FLUSH.
 */
package speech;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;

import app.bluetooth.DeviceEnvironment;
import app.config.ActivityTracker;
import app.config.AppUtils;
import app.config.ErrorCodeHolder;
import app.reader.settings.MessageCode;
import app.text.TextBuffer;
import app.viewer.ConnectCounter;
import app.viewer.TtsController;
import com.alvario.easyview.MyApp;
import com.alvario.easyview.actOption;

import download.PausableTaskQueue;

import java.util.Locale;

import textutil.TextUtils2;

/**
 * Instances share the static engine, so creating a second one reuses the engine of the first
 * instead of opening another.
 */
public class TtsManager {

	/**
	 * Shared by all instances; setState skips writes of the same value, and handleEvent and the
	 * utterance listener move it between NONE, ENABLED, PLAY and PAUSE.
	 */
	public static SpeechState state = SpeechState.NONE;
	/**
	 * Null until init creates it, and set back to null by releaseEngine in a finally block even
	 * when shutdown throws.
	 */
	public static TextToSpeech engine = null;
	/**
	 * Filled from getDefaultEngine after a successful init or a reuse; it stays as it was if that
	 * call throws.
	 */
	public static String engineName = "";
	public static boolean ready = false;

	/**
	 * 한 번에 나눠 읽되, 한번에 재생되는 문자길이를 정한다.
	 **/
	private static int maxLength = 150 * 2;
	/**
	 * Kept in 0..50 by setVolume.
	 */
	private static int volume = 0;
	private static boolean available = false;
	private static boolean paused = false;
	/**
	 * 한 번에 나눠 읽되, 한번에 재생되는 문자길이를 정한다.
	 **/
	private int chunkLimit = 300;

	/**
	 * Chooses which viewer isFeatureEnabled checks: the image viewer when true, the text viewer
	 * otherwise.
	 */
	private final boolean legacy;
	private final boolean strict = false;
	/**
	 * One id per instance, made from the context's hash and package name, for example hash 12345
	 * and package "a.b" give "12345-a.b"; it is used both in params and as the speak argument.
	 */
	private final String utteranceId;

	/**
	 * Both hold percent values where 100 maps to the engine's 1.0; -1 means no value has been
	 * accepted yet.
	 */
	public int pitch = -1;
	public int speechRate = -1;
	/**
	 * True once a focus request has been sent; abandonAudioFocus clears it, and acquireFocus and
	 * restartIfNeeded test it before asking again.
	 */
	public boolean focusRequested = false;

	/**
	 * textQueue holds the latest text and pendingQueue is handed with it to collapseSpaces; stop,
	 * release and destroy clear both.
	 */
	private final TextBuffer textQueue = new TextBuffer();
	private final TextBuffer pendingQueue = new TextBuffer();
	private SpeechListener callback = null;
	private AudioManager audioManager = null;
	private AudioFocusRequest focusRequest = null;
	private AudioManager.OnAudioFocusChangeListener focusListener = null;
	private AudioDeviceCallback deviceCallback = null;
	/**
	 * Can only be true while the engine exists; hasEngine re-checks this on each call.
	 */
	private boolean isReady = false;
	private boolean speaking = false;
	/**
	 * Reported back with chunkLimit when ON_DONE is handled, so the listener sees the text of the
	 * latest speak call.
	 */
	private String lastText = "";
	private char lastChar = '\0';
	/**
	 * Created by setupListener; until then speakText passes null params to the engine.
	 */
	private Bundle params = null;
	/**
	 * Set by setupListener and cleared by release and destroy; the focus listener ignores focus
	 * changes while it is false.
	 */
	private boolean started = false;

	private final Handler mainHandler;

	/**
	 * Codes are the ordinals, so reordering the constants changes the numbers carried in the
	 * posted messages.
	 */
	private enum EventType {
		ON_ERROR,
		ON_CREATE,
		ON_INIT,
		ON_START,
		ON_DONE,
		ON_STOP,
		ON_RESUME,
		ON_PAUSE;

		public int getCode() {
			return this.ordinal();
		}

		/**
		 * A code with no matching constant, such as 42, falls back to ON_ERROR.
		 */
		public static EventType fromCode(int code) {
			for (EventType type : values()) {
				if (code == type.getCode()) {
					return type;
				}
			}
			return ON_ERROR;
		}

	}

	/**
	 * The handler is created before init because init can already post ON_CREATE when an engine
	 * exists.
	 */
	public TtsManager(Context context, boolean legacy, SpeechListener listener) {
		this.legacy = legacy;
		utteranceId = context.hashCode() + "-" + context.getPackageName();
		setCallback(listener);
		mainHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				// Any exception from the listener is swallowed here, so one failing callback does
				// not stop later messages.
				try {
					// work on a copy, the original is recycled after dispatch
					Message copy = new Message();
					copy.copyFrom(message);
					handleEvent(copy);
				} catch (Exception ignored) {
				}
			}
		};
		try {
			lastText = "";
			lastChar = '\0';
			// state is static, so constructing an instance also resets the state seen by every
			// other instance.
			state = SpeechState.NONE;
			started = false;
			init(context);
		} catch (Exception unused) {
			state = SpeechState.NONE;
		}
	}

	public static SpeechState getState() {
		return state;
	}

	public static int getVolume() {
		return volume;
	}

	private boolean isAudioFocusSettingOn() {
		return MyApp.instance.isTtsAudioFocusEnabled();
	}

	/**
	 * Speaking needs the viewer feature enabled and at least one of the two focus settings on;
	 * with both off this returns false.
	 */
	private boolean isAllowedToSpeak() {
		if (!isFeatureEnabled()) {
			return false;
		}
		return isFocusPauseSettingOn() || isAudioFocusSettingOn();
	}

	public static boolean isAvailable() {
		return available;
	}

	private boolean isFocusPauseSettingOn() {
		return MyApp.instance.isTtsFocusPauseEnabled();
	}

	/**
	 * Called by TextToSpeech with its init status; success marks the engine ENABLED and ready and
	 * posts ON_CREATE, any other status sets error code -90 and posts ON_ERROR.
	 */
	private void handleInit(int status) {
		try {
			if (status == TextToSpeech.SUCCESS) {
				setState(SpeechState.ENABLED);
				setReady(true);
				try {
					engineName = engine.getDefaultEngine();
				} catch (Exception unused) {
				}
				sendEvent(EventType.ON_CREATE);
			} else {
				setState(SpeechState.NONE);
				setReady(false);
				ErrorCodeHolder.setCode(-90);
				sendEvent(EventType.ON_ERROR);
			}
		} catch (Exception unused) {
			setState(SpeechState.NONE);
		}
	}

	/**
	 * Run from pause through PausableTaskQueue; a null engine throws inside and is ignored.
	 */
	private static void stopEngine() {
		try {
			engine.stop();
		} catch (Exception unused) {
		}
	}

	public static void shutdown() {
		releaseEngine(true);
	}

	/**
	 * With checkActive true nothing is released while the main activity is active; shutdown passes
	 * true.
	 */
	public static void releaseEngine(boolean checkActive) {
		if (checkActive && ActivityTracker.isMainActive()) {
			return;
		}
		try {
			if (engine != null) {
				try {
					engine.stop();
				} catch (Exception unused2) {
				}
				engine.shutdown();
			}
		} catch (Exception unused3) {
		} finally {
			engine = null;
		}
	}

	/**
	 * 초기화, 상태 전송, 엔진 상태 전환 같은 동작을 전부 이 메시지 이벤트로 전달한다.
	 **/
	private void sendEvent(EventType eventType, String... args) {
		final int what = eventType.getCode();
		AppUtils.sendFileMessageNow(mainHandler, what, args);
	}

	/**
	 * Equal values return early; others are clamped to 0..2000, so 2500 becomes 2000 and -3
	 * becomes 0.
	 */
	public static void setMaxLength(int value) {
		if (maxLength == value) {
			return;
		}
		if (value < 0) {
			value = 0;
		}
		if (value > 2000) {
			value = 2000;
		}
		maxLength = value;


	}

	public static void setAvailable(boolean value) {
		available = value;
	}

	public static void setPaused(boolean value) {
		paused = value;
	}

	public static void setState(SpeechState newState) {
		if (state == newState) {
			return;
		}
		state = newState;
	}

	/**
	 * Clamped to 0..50, so 70 becomes 50.
	 */
	public static void setVolume(int value) {
		if (volume == value) {
			return;
		}

		if (value < 0) {
			value = 0;
		}
		if (value > 50) {
			value = 50;
		}
		volume = value;
	}

	private void speakInternal(String text, int limit) {

		try {
			// Text given before the engine is ready is dropped without any event.
			if (!hasEngine())
				return;

			// Each call starts from the shared maxLength and may narrow it below.
			chunkLimit = getMaxLength();

			lastText = text;

			textQueue.setString(text);
			String string = TextUtils2.collapseSpaces(pendingQueue, textQueue);
			text = string.trim();
			// A maxLength of 5 or less turns chunking off by setting chunkLimit to 0.
			if (maxLength <= 5) {
				chunkLimit = 0;
				lastChar = '\0';
			} else {
				lastChar = AppUtils.getLastChar2(text);
				int nextLimit;
				if (TextUtils2.keepComma(lastChar) > '\0') {
					// Integer math: maxLength 2000 gives 2100/5-100 = 320; the default 300 gives
					// 80-100 = -20, which the check below turns into 0. Any maxLength under 430
					// ends at 0 here.
					nextLimit = (int) (((maxLength + 100) / 5) - 100);
					chunkLimit = nextLimit <= maxLength ? nextLimit : maxLength;
					if (chunkLimit <= 5) chunkLimit = 0;
				} else if (TextUtils2.keepWordOrSymbol(lastChar) <= '\0') {
					try {
						if (!TextUtils2.isTextChar(lastChar, this.strict) && TextUtils2.countTrailingSymbolGroups(textQueue) <= 0) {
							chunkLimit = 0;
						}
					} catch (Exception ignored) {
					}
				}
				lastChar = AppUtils.getLastChar2(text);
			}


			speakText(text, limit);


		} catch (Exception unused) {

		}

	}

	/**
	 * Empty or null text becomes a single space before reaching the engine.
	 */
	private void speakText(String text, int unused) {
		try {
			speaking = true;
			setReady(true);

			String emptyText = text;
			if (TextUtils.isEmpty(emptyText)) emptyText = " ";

			// QUEUE_FLUSH drops whatever the engine still has queued, so each call replaces the
			// previous utterance.
			unused = engine.speak(emptyText, TextToSpeech.QUEUE_FLUSH, params, utteranceId);
		} catch (Exception unused2) {
			speaking = false;
		}

	}

	private void onPausedChanged(boolean value) {


	}

	public static boolean hasAudioDevice(Context context, AudioDeviceInfo[] deviceInfos) {
		// True when the context is non-null and any device in the array has type 8.
		return checkDevices(context, deviceInfos, 8);
	}

	/**
	 * Null context or array gives false, as does an empty array; null entries are skipped.
	 */
	private static boolean checkDevices(Context context, AudioDeviceInfo[] deviceInfos, int parseDevice) {
		if (context == null) return false;
		if (deviceInfos == null) return false;
		for (AudioDeviceInfo info : deviceInfos) {
			if (info != null && info.getType() == parseDevice) return true;
		}
		return false;
	}

	/**
	 * True only while the app is in the background and the available flag is set.
	 */
	public static boolean isAvailableInBackground() {
		if (!ActivityTracker.isInBackground()) return false;
		return isAvailable();
	}



	/**
	 * Runs on the main looper; with no callback set, as after destroy, queued events are dropped
	 * here.
	 */
	private void handleEvent(Message message) {
		if (callback == null) return;

		EventType eventType = EventType.fromCode(message.what);
		boolean resumeAfterFocus = false;
		try {
			try {
				// Any non-empty value other than "0" counts as resume, so "1" gives true while "0"
				// or no value gives false.
				String resume = "";
				if (message.getData() != null) resume = message.getData().getString("file");
				if (!TextUtils.isEmpty(resume) && !resume.equals("0")) {
					resume = "1";
				} else {
					resume = "0";
				}
				resumeAfterFocus = resume.equals("1");
			} catch (Exception ignored) {
			}


			// ON_START and ON_PAUSE update state before notifying; ON_DONE hands over lastText and
			// chunkLimit from the latest speak.
			switch (eventType) {
				case ON_CREATE:
					callback.onStart();
					break;
				case ON_INIT:
					callback.onReady(resumeAfterFocus);
					break;
				case ON_START:
					setState(SpeechState.PLAY);
					callback.onStarted();
					break;
				case ON_DONE:
					callback.onDone(lastText, chunkLimit);
					break;
				case ON_STOP:
					callback.onStop();
					break;
				case ON_RESUME:
					callback.onResume();
					break;
				case ON_PAUSE:
					setState(SpeechState.PAUSE);
					callback.onPause();
					break;
				case ON_ERROR:
				default:

					// After an error the state falls back to ENABLED if an engine still exists,
					// otherwise to NONE.
					SpeechState nextState;
					if (engine != null) {
						nextState = SpeechState.ENABLED;
					} else {
						nextState = SpeechState.NONE;
					}
					setState(nextState);
					callback.onError();
					break;
			}
		} catch (Exception ignored) {
		}

	}

	public static int getMaxLength() {
		return maxLength;
	}

	/**
	 * A three-letter "kor" is mapped to "ko"; no engine or any exception gives "en".
	 */
	public String getLanguageCode() {
		try {
			if (engine != null) {
				Locale locale = getLocale();
				String language = locale.getLanguage();
				if (language.equalsIgnoreCase("kor")) {
					language = "ko";
				}
				return language;
			}
		} catch (Exception unused) {
		}
		return "en";
	}

	/**
	 * Above Lollipop the locale comes from the current voice, otherwise from getLanguage; any
	 * exception falls back to Locale.ENGLISH.
	 */
	@SuppressLint("NewApi")
	public Locale getLocale() {
		try {
			if (engine != null) {
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
					return engine.getVoice().getLocale();
				} else {
					return engine.getLanguage();
				}


			}
		} catch (Exception unused) {
		}
		return Locale.ENGLISH;
	}

	public SpeechListener getCallback() {
		return callback;
	}

	public int getSpeechRate() {
		return speechRate;
	}

	/**
	 * Needs an existing engine, otherwise it returns before creating params or setting started;
	 * the listener's callbacks reach the main thread only through sendEvent.
	 */
	public void setupListener(Context context) {
		try {
			if (engine == null) return;
			context = TtsController.resolveAppContext(context);
			lastText = "";
			lastChar = '\0';
			params = new Bundle();
			params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
			started = true;

			engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {

				@Override
				public void onDone(String s) {
					try {
						onPausedChanged(false);
						sendEvent(EventType.ON_DONE);
					} catch (Exception unused) {
					}

				}

				@Override
				public void onError(String s) {
					try {
						onPausedChanged(false);
						sendEvent(EventType.ON_ERROR);
					} catch (Exception unused) {
					}
				}

				@Override
				public void onStart(String s) {
					try {
						speaking = true;
						setReady(true);
						onPausedChanged(true);
						setState(SpeechState.PLAY);


					} catch (Exception unused) {
					}
				}

				// A stop returns the state to ENABLED without posting any event.
				@Override
				public void onStop(String p1, boolean p2) {
					try {
						setState(SpeechState.ENABLED);
						onPausedChanged(false);
						super.onStop(p1, p2);
					} catch (Exception unused) {
					}
				}

				// The platform's default onError(String, int) calls onError(String), so this path
				// also posts ON_ERROR after resetting the state.
				@Override
				public void onError(String utteranceId, int errorCode) {
					try {
						setState(SpeechState.ENABLED);
						onPausedChanged(false);
						super.onError(utteranceId, errorCode);
					} catch (Exception unused) {
					}
				}
			});

		} catch (Exception ignored) {
		}
	}

	public boolean isFeatureEnabled() {
		if (legacy)
			return ActivityTracker.isViewingImage();
		else
			return ActivityTracker.isViewingText();
	}

	public boolean isKorean() {
		try {
			String code = getLanguageCode();
			if (code.equalsIgnoreCase("ko")) return true;
		} catch (Exception unused) {
		}
		return false;
	}

	public boolean isPlaying() {
		return state.isActive();
	}

	public boolean isSpeaking() {
		if (engine == null) {
			speaking = false;
			return false;
		}
		return speaking;
	}

	public int requestFocus(Context context) {
		return requestFocusWithType(context, 1);
	}

	@SuppressLint("NewApi")
	public int requestFocusWithType(Context context, int res) {
		if (!isAllowedToSpeak() && focusRequested) return 0;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
					.build();
				focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(audioAttributes)
					.setAcceptsDelayedFocusGain(true)
					.setOnAudioFocusChangeListener(focusListener)
					.build();

				focusRequested = true;
				res = audioManager.requestAudioFocus(focusRequest);

			} else {


				int streamType = AudioManager.USE_DEFAULT_STREAM_TYPE;
				focusRequested = true;
				res = audioManager.requestAudioFocus(focusListener, streamType, AudioManager.AUDIOFOCUS_GAIN);
			}
			return res;
		} catch (Exception unused) {
		}
		return 0;
	}

	public void pauseOnFocusLoss(boolean pause) {

	}

	/**
	 * Without an engine ready is forced false, and losing readiness also clears speaking and
	 * lastChar.
	 */
	public void setReady(boolean ready) {
		if (engine == null) {
			ready = false;
		}
		isReady = ready && engine != null;
		if (!isReady) {
			speaking = false;
			lastChar = '\0';
		}
	}

	/**
	 * Lowercased first; empty means the device default, known codes map to Locale constants and
	 * anything else goes through forLanguageTag, so "pt-br" gives Portuguese (Brazil). A null
	 * string throws inside and ends as the default locale.
	 */
	public boolean setLanguage(Context context, String s, boolean resumeAfterFocus) {

		Locale locale = null;
		try {
			s = s.toLowerCase();
			if (s.isEmpty()) {
				locale = Locale.getDefault();
			} else {
				switch (s) {
					case "ko":
						locale = Locale.KOREAN;
						break;
					case "en":
						locale = Locale.ENGLISH;
						break;
					case "de":
						locale = Locale.GERMAN;
						break;
					case "fr":
						locale = Locale.FRENCH;
						break;
					case "it":
						locale = Locale.ITALIAN;
						break;
					case "ja":
						locale = Locale.JAPANESE;
						break;
					case "zh":
						locale = Locale.SIMPLIFIED_CHINESE;
						break;
					default:
						locale = Locale.forLanguageTag(s);
						break;
				}
			}

		} catch (Exception unused) {
		}
		if (locale == null) locale = Locale.getDefault();

		return applyLocale(context, locale, resumeAfterFocus);

	}

	/**
	 * LANG_MISSING_DATA posts the data error and fails; LANG_NOT_SUPPORTED posts the language
	 * error but still counts as success, marks ready and posts ON_INIT with the resume flag.
	 */
	public boolean applyLocale(Context context, Locale locale, boolean resumeAfterFocus) {
		try {
			// Set first so that an exception, such as a null engine, leaves the failure code in
			// place.
			ErrorCodeHolder.setCode(-90);
			if (locale == null) locale = Locale.getDefault();
			int result = engine.setLanguage(locale);
			if (result == TextToSpeech.LANG_MISSING_DATA) {
				MyApp.instance.postWithDelay(MessageCode.MSG_TTS_ERROR_DATA, 200L);
			} else if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
				MyApp.instance.postWithDelay(MessageCode.MSG_TTS_ERROR_LANG, 200L);
			}
			if (result != TextToSpeech.LANG_MISSING_DATA) {
				ErrorCodeHolder.setCode(TextToSpeech.SUCCESS);
				setReady(true);
				String resume;
				resume = resumeAfterFocus ? "1" : "0";
				sendEvent(EventType.ON_INIT, resume);
				return true;
			} else {
				ErrorCodeHolder.setCode(-90);
			}
		} catch (Exception ignore) {
		}


		// Reached on missing data or any exception: readiness is dropped and ON_ERROR is posted.
		try {
			setReady(false);
			if (engine != null) {
				onPausedChanged(false);
			}
			sendEvent(EventType.ON_ERROR);
		} catch (Exception ignore) {
		}
		return false;

	}

	public void setCallback(SpeechListener speechListener) {
		callback = speechListener;
	}

	/**
	 * Accepts 50..200 only, so 150 sets the engine pitch to 1.5f; out-of-range values leave both
	 * the field and the engine unchanged.
	 */
	public void setPitch(int value) {
		if (!hasEngine() || engine == null) return;
		if (value < 50) return;
		if (value > 200) return;
		pitch = value;
		float pitch2;
		float rawValue = 100;
		pitch2 = value / rawValue;

		try {
			engine.setPitch(pitch2);
		} catch (Exception unused) {
		}
	}

	/**
	 * Accepts 50..500 only, so 250 sets an engine rate of 2.5f.
	 */
	public void setSpeechRate(int value) {
		if (!hasEngine() || engine == null) return;
		if (value < 50) return;
		if (value > 500) return;
		speechRate = value;
		float speechRate2;
		float rawValue = 100;
		speechRate2 = value / rawValue;

		try {
			engine.setSpeechRate(speechRate2);
		} catch (Exception unused) {
		}
	}

	public void onDuckChanged(boolean value) {

	}

	@SuppressLint("NewApi")
	public void abandonAudioFocus(Context context) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				if (audioManager != null && focusRequest != null) {
					audioManager.abandonAudioFocusRequest(focusRequest);
				}
			} else {
				if (focusListener != null) {
					audioManager.abandonAudioFocus(focusListener);
				}
			}
		} catch (Exception unused) {
		}

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && audioManager != null && deviceCallback != null) {
				audioManager.unregisterAudioDeviceCallback(deviceCallback);
			}
		} catch (Exception unused) {
		}
		deviceCallback = null;
		focusRequested = false;
		audioManager = null;
		focusRequest = null;
		focusListener = null;
	}

	public void speak(String s) {
		speakInternal(s, 1);
	}

	/**
	 * Unlike destroy this keeps the callback, so the same listener still receives events after a
	 * later setupListener and speak.
	 */
	public void release(Context context) {
		started = false;
		speaking = false;
		pendingQueue.clear();
		textQueue.clear();
		stop(context);
		abandonAudioFocus(context);
		try {
			if (params != null) {
				params.clear();
			}
		} catch (Exception unused) {
		}

		params = null;
	}

	/**
	 * The engine is stopped but kept, so speaking can resume without a new init.
	 */
	public void stop(Context context) {
		try {
			if (engine != null) {
				try {
					engine.stop();
				} catch (Exception unused) {
				}
			}
			abandonAudioFocus(context);
			pendingQueue.clear();
			textQueue.clear();
		} catch (Exception unused) {
		}
	}

	/**
	 * The flags are cleared even without an engine; the engine stop runs through
	 * PausableTaskQueue, and the state becomes PAUSE even if nothing was speaking.
	 */
	public void pause(Context context) {
		speaking = false;
		lastChar = '\0';
		if (engine == null) return;
		try {
			context = TtsController.resolveAppContext(context);
			if (engine.isSpeaking()) {
				try {
					(new PausableTaskQueue()).execute(() -> stopEngine());
				} catch (Exception unused) {
				}
			}
			onPausedChanged(false);
			setState(SpeechState.PAUSE);
		} catch (Exception unused) {
		}
	}

	/**
	 * Fails and drops focus when speaking is not allowed; returns true at once when manager and
	 * request already exist. buildFocusRequest sets up the device callback and focus listener and
	 * returns the current request object, while the AudioFocusRequest itself is built in
	 * requestFocusWithType.
	 */
	public boolean acquireFocus(Context context) {

		try {

			context = TtsController.resolveAppContext(context);

			if (!isAllowedToSpeak()) {
				abandonAudioFocus(context);
				return false;
			}

			if (context == null) {
				return false;
			}

			if (audioManager != null && focusRequest != null)
				return true;

			if (audioManager == null) {
				audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			}
			focusRequest = buildFocusRequest(context);

			if (!focusRequested) {
				int res = requestFocus(context);
				if (res != 0) {
					focusRequested = true;
				}
			}

		} catch (Exception unused) {
		}
		return true;
	}

	@SuppressLint("NewApi")
	public boolean restartIfNeeded(Context context) {
		try {
			boolean missing = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				missing = !focusRequested || audioManager == null || focusRequest == null || focusListener == null;
			} else {
				missing = !focusRequested || audioManager == null || focusListener == null;
			}
			if (missing) {
				releaseAudioFocus(context);
				acquireFocus(context);
				speaking = false;
				return true;
			}
		} catch (Exception unused) {
		}
		return false;
	}

	/**
	 * The callback is detached first, so events still queued in the handler are dropped by
	 * handleEvent.
	 */
	public void destroy(Context context) {
		started = false;
		speaking = false;
		setCallback(null);
		pendingQueue.clear();
		textQueue.clear();
		stop(context);
		abandonAudioFocus(context);
		try {
			if (params != null) {
				params.clear();
			}
		} catch (Exception unused) {
		}

		params = null;
	}

	public void releaseAudioFocus(Context context) {
		abandonAudioFocus(context);
	}

	/**
	 * pause runs first to stop any current speech. An existing engine is reused and ON_CREATE
	 * posted at once; otherwise a new engine is created and the state stays NONE until handleInit
	 * reports. A failure destroys this instance.
	 */
	public boolean init(Context context) {
		context = TtsController.resolveAppContext(context);
		isFeatureEnabled();

		try {
			pause(context);
			if (engine != null) {
				setState(SpeechState.ENABLED);
				setReady(true);
				try {
					engineName = engine.getDefaultEngine();
				} catch (Exception unused) {
				}
				sendEvent(EventType.ON_CREATE);
				return true;
			}
			setState(SpeechState.NONE);

			engine = new TextToSpeech(context, status -> handleInit(status));
			return true;
		} catch (Exception unused) {

		}
		setState(SpeechState.NONE);
		destroy(context);
		return false;
	}

	/**
	 * With the viewer feature off, focus is abandoned and null returned.
	 */
	public AudioFocusRequest buildFocusRequest(Context context) {
		final Context appContext = TtsController.resolveAppContext(context);

		if (!isFeatureEnabled()) {
			abandonAudioFocus(appContext);
			return null;
		}

		try {
			if (audioManager == null) {
				audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
			}

			// Registered once per focus setup with a null handler; abandonAudioFocus unregisters
			// and nulls it, so the next call registers a new one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && deviceCallback == null) {
				deviceCallback = new AudioDeviceCallback() {

					@Override
					public void onAudioDevicesAdded(AudioDeviceInfo[] deviceInfos) {
						super.onAudioDevicesAdded(deviceInfos);

						try {
							if (hasAudioDevice(appContext, deviceInfos)) {
								// Adding a device that matches the type check sets the counter to
								// 2; removing one clears suppression and sets it to 0.
								ConnectCounter.set(2);
							}
						} catch (Exception unused) {
						}
					}

					@Override
					public void onAudioDevicesRemoved(AudioDeviceInfo[] deviceInfos) {
						super.onAudioDevicesRemoved(deviceInfos);

						try {
							if (hasAudioDevice(appContext, deviceInfos)) {
								DeviceEnvironment.clearSuppression();
								ConnectCounter.set(0);
							}
						} catch (Exception unused) {
						}
					}
				};
				audioManager.registerAudioDeviceCallback(deviceCallback, null);
			}

			if (focusListener == null) {
				focusListener = new AudioManager.OnAudioFocusChangeListener() {
					// Remembers whether a focus loss paused speech, so a later gain posts
					// ON_RESUME only in that case.
					private boolean pausedByFocus = false;

					@Override
					public void onAudioFocusChange(int focusChange) {

						if (actOption.isOpen) return;
						if (!isFeatureEnabled()) return;

						// If the request object has been dropped, focus is set up and asked for
						// again before the change is handled.
						if (focusRequest == null) {
							buildFocusRequest(appContext);
							int unused = requestFocus(appContext);

						}

						// Without the focus-pause setting, or before setupListener, nothing is
						// paused or resumed.
						if (!isFocusPauseSettingOn()) {
							pausedByFocus = false;
							return;
						}

						if (!started) {
							pausedByFocus = false;
							return;
						}

						switch (focusChange) {

							case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:

							case AudioManager.AUDIOFOCUS_GAIN:

								try {
									// Resumes only when the state is active and a loss paused it;
									// both branches then call restartIfNeeded and clear speaking.
									if (isPlaying() && pausedByFocus) {
										try {
											pausedByFocus = false;
											if (audioManager != null) {

												pauseOnFocusLoss(false);
												sendEvent(EventType.ON_RESUME);

											}
										} catch (Exception unused) {
										} finally {
											restartIfNeeded(appContext);
											pausedByFocus = false;
											speaking = false;
										}

									} else {

										restartIfNeeded(appContext);
										pausedByFocus = false;
										speaking = false;

									}
								} catch (Exception ignore) {
									pausedByFocus = false;
								}

								break;

							// Acts only while the engine is ready and speaking: posts ON_PAUSE,
							// whose handler sets PAUSE and calls callback.onPause, and marks the
							// pause so a later gain resumes.
							case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
							case AudioManager.AUDIOFOCUS_LOSS:
								try {
									pausedByFocus = false;
									if (audioManager != null) {
										if (hasEngine() && isSpeaking()) {
											try {
												pausedByFocus = true;
												speaking = true;
												if (engine != null) {
													pauseOnFocusLoss(true);
													sendEvent(EventType.ON_PAUSE);

													pausedByFocus = true;
													speaking = true;
												} else {
													init(appContext);
												}
											} catch (Exception unused) {
											}
											pausedByFocus = true;
											speaking = true;
											if (focusRequest == null) {
												buildFocusRequest(appContext);
												int res = requestFocus(appContext);
											}

										}
									} else {
										pausedByFocus = false;
										speaking = false;
									}
								} catch (Exception unused) {
								}
								break;

							// Other changes, such as AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, only
							// clear the pause mark.
							default:
								pausedByFocus = false;
								break;
						}
					}
				};

			}

			// On O and later a missing request object also clears focusRequested, so acquireFocus
			// will ask again.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				if (focusRequest == null) {
					focusRequested = false;
				}
			}


			return focusRequest;
		} catch (Exception unused) {

		}
		return null;
	}

	/**
	 * True only after setReady(true) with an engine present; a null engine clears the flag.
	 */
	public boolean hasEngine() {
		if (engine == null) {
			isReady = false;
		}
		return isReady;
	}

	/** The pause between read pieces, in ms, and the text size the reading shows, from the settings. */
	private static int delayTime = 0;
	private static int textSize = 0;

	/**
	 * Negative values clamp to 0, so -5 becomes 0.
	 */
	public static void setDelayTime(int value) {
		delayTime = Math.max(0, value);
	}

	public static int getDelayTime() {
		return delayTime;
	}

	/**
	 * Negative sizes clamp to 0.
	 */
	public static void setTextSize(int value) {
		textSize = Math.max(0, value);
	}

	public static int getTextSize() {
		return textSize;
	}

	/** Whether creating the engine also asks for audio focus. */
	public boolean takeFocus = true;

	/** The reading language of the engine. */
	public void setLocale(Locale locale) {
		// Unlike applyLocale, the engine's result is ignored and no event or error message is
		// posted; null means the device default.
		if (!hasEngine() || engine == null) return;
		engine.setLanguage(locale == null ? Locale.getDefault() : locale);
	}

	/** The engine's voice of that name; an empty name keeps the language's default voice. */
	public void setVoice(Locale locale, String name, boolean resume) {
		if (!hasEngine() || engine == null) return;
		if (name == null || name.isEmpty()) {
			setLocale(locale);
			return;
		}
		// The voice is matched by exact name; no match leaves the current voice unchanged.
		if (engine.getVoices() == null) return;
		for (android.speech.tts.Voice voice : engine.getVoices()) {
			if (name.equals(voice.getName())) {
				engine.setVoice(voice);
				return;
			}
		}
	}

	public void setSpeechPitch(int value) {
		setPitch(value);
	}

	/** Creates (or reuses) the engine for the activity; focus is asked for only with takeFocus. */
	public boolean createTextToSpeech(android.app.Activity activity) {
		// ok can be true while a new engine is still initializing, since init returns before
		// handleInit runs.
		boolean ok = init(activity);
		if (ok && takeFocus) acquireFocus(activity);
		return ok;
	}
}
