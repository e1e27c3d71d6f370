/*
 * One MediaPlayer at a time drains a FIFO queue of sounds; each entry names a preference key,
 * whose URI resolveSoundUri works out, and an optional action for afterwards. play, playThen and
 * playQueue clear the queue and cut off what is playing, while enqueue appends without
 * interrupting. next opens entries until one starts; its completion callback releases it and calls
 * next again, so the chain runs until the queue is empty. Queue and player change only under the
 * instance lock.
 */
package sound;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.prefs.AppPrefs;
import app.support.Logger;
import su.zenlebex.client.App;

/**
 * Plays the app's notification sounds, each chosen by a preference key.
 */
public class SoundPlayer {

	/** The preference keys that hold a sound: those whose default is a raw sound resource. */
	public static final List<String> soundKeys = new ArrayList<>();

	static {
		// A default that is an Integer is a raw resource id, which marks the key as a sound
		// setting.
		for (Object e : AppPrefs.getDefaults().entrySet()) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) e;
			if (entry.getValue() instanceof Integer) {
				soundKeys.add((String) entry.getKey());
			}
		}
	}

	/**
	 * The URI of the sound the setting under key names: "default" is the system notification
	 * sound, an unset key its raw resource default.
	 */
	public static String resolveSoundUri(Context context, String key) {
		SharedPreferences prefs = App.getPreferencesFor(context);
		String value = prefs == null ? null : prefs.getString(key, null);
		if ("default".equals(value)) {
			return Settings.System.DEFAULT_NOTIFICATION_URI.toString();
		}
		if (value != null && !value.isEmpty()) {
			return value;
		}
		// Builds an android.resource URI from the package name and the default's resource id.
		return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + AppPrefs.getDefaults().get(key);
	}

	private static final class Sound {
		final String key;
		final Runnable then;

		Sound(String key, Runnable then) {
			this.key = key;
			this.then = then;
		}
	}

	private final Context context;
	private final ArrayDeque<Sound> queue = new ArrayDeque<>();
	private MediaPlayer player;

	public SoundPlayer(Context context) {
		// The application context outlives any activity that created the player.
		this.context = context.getApplicationContext();
	}

	/** Stops what is playing and plays the key's sound. */
	public void play(String key) {
		playThen(key, null);
	}

	public void play(String key, boolean vibrate) {
		play(key);
		if (vibrate) {
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null) {
				// The vibration runs whether or not the sound could be played.
				vibrator.vibrate(500L);
			}
		}
	}

	/** Like play, then runs the action once the sound ends or cannot be played. */
	public synchronized void playThen(String key, Runnable then) {
		// Stopping first drops sounds queued earlier, so only this one and its action remain.
		stop();
		queue.add(new Sound(key, then));
		next();
	}

	/** Plays the key's sound after those already playing or queued. */
	public synchronized void enqueue(String key) {
		queue.add(new Sound(key, null));
		// While something plays, finished will reach the new entry; calling next then would do
		// nothing anyway.
		if (player == null) {
			next();
		}
	}

	public synchronized void playQueue(List keys) {
		stop();
		for (Object key : keys) {
			queue.add(new Sound((String) key, null));
		}
		next();
	}

	public synchronized void stop() {
		queue.clear();
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private synchronized void next() {
		// A sound that cannot be opened runs its action at once and the loop tries the next, so
		// one bad URI does not stall the queue.
		while (player == null && !queue.isEmpty()) {
			final Sound sound = queue.poll();
			player = open(sound.key);
			if (player == null) {
				if (sound.then != null) {
					sound.then.run();
				}
				continue;
			}
			// The completion handler holds this exact player, so finished can tell whether it is
			// still current.
			final MediaPlayer current = player;
			current.setOnCompletionListener(mp -> finished(current, sound));
			current.start();
		}
	}

	private void finished(MediaPlayer mp, Sound sound) {
		synchronized (this) {
			// A player already released by stop or replaced by a newer sound is ignored here.
			if (player != mp) {
				return;
			}
			mp.release();
			player = null;
		}
		// The action runs outside the lock, and next is called after it, so a sound enqueued by
		// the action joins the chain.
		if (sound.then != null) {
			sound.then.run();
		}
		next();
	}

	private MediaPlayer open(String key) {
		String uri = resolveSoundUri(context, key);
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setAudioAttributes(new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
			mp.setDataSource(context, Uri.parse(uri));
			// Prepared synchronously; any failure from attributes, source or prepare releases the
			// player and returns null.
			mp.prepare();
			return mp;
		} catch (Exception e) {
			Logger.warn("SoundPlayer", "Cannot play " + key + ": " + e);
			mp.release();
			return null;
		}
	}
}
