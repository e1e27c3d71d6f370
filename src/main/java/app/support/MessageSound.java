/*
 * Passes sound cues to a SoundPlayer and lazily creates one TextToSpeech engine. The engine starts
 * asynchronously: text given to speak before onInit is kept as pending and spoken once the engine
 * reports success. All state is guarded by this object's lock, and release lets a later call build
 * a new engine.
 */
package app.support;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import app.prefs.AppPrefs;
import sound.SoundPlayer;
import su.zenlebex.client.App;

/**
 * Speaks order texts with TextToSpeech, after the sound that announces them.
 */
public class MessageSound {

	private final Context context;
	private final SoundPlayer soundPlayer;
	private TextToSpeech tts;
	private boolean ready;
	private String pending;

	public MessageSound(Context context, SoundPlayer soundPlayer) {
		// The application context is kept, so the long-lived engine holds no reference to the
		// caller's context.
		this.context = context.getApplicationContext();
		this.soundPlayer = soundPlayer;
	}

	public void play(String soundKey) {
		soundPlayer.play(soundKey);
	}

	public void playThen(String soundKey, Runnable then) {
		soundPlayer.playThen(soundKey, then);
	}

	/** Starts the speech engine early, so the text can be spoken as soon as the sound ends. */
	public synchronized void prepare(String text) {
		if (tts == null && enabled()) {
			tts = new TextToSpeech(context, this::onInit);
		}
	}

	/** Speaks the text unless speech for incoming orders is off in the settings. */
	public synchronized void speak(String text) {
		if (!enabled()) {
			return;
		}
		if (!ready) {
			// Only the latest text waits; a second call before init replaces the first.
			pending = text;
			prepare(text);
			return;
		}
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "message");
	}

	public synchronized void release() {
		if (tts != null) {
			tts.shutdown();
			tts = null;
		}
		ready = false;
		pending = null;
	}

	private synchronized void onInit(int status) {
		// A failed init leaves ready false and drops the pending text. Because tts stays non-null,
		// prepare does not retry until release.
		ready = status == TextToSpeech.SUCCESS && tts != null;
		if (ready && pending != null) {
			tts.speak(pending, TextToSpeech.QUEUE_FLUSH, null, "message");
		}
		pending = null;
	}

	private boolean enabled() {
		return AppPrefs.readBooleanWithDefault(App.getPreferencesFor(context), "speechIncomingOrder");
	}
}
