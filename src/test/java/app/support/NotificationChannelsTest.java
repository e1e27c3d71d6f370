/*
 * Checks NotificationChannels.createChannels under Robolectric. A stale channel from an older
 * naming scheme is created first and a "default" push sound is stored in preferences. The test
 * then confirms that the stale channel is gone and the expected number of channels exists. It also
 * checks that each sound comes from the app's raw resource or the system default, as chosen.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import su.zenlebex.client.App;
import su.zenlebex.client.R;

@RunWith(RobolectricTestRunner.class)
public class NotificationChannelsTest {

	@Test
	public void createsChannelsWithTheChosenSounds() {
		Context context = RuntimeEnvironment.getApplication();
		// A stored "default" for the push channel sound is what the assertion on the PUSH channel
		// later expects to become the system default notification URI.
		App.getPreferencesFor(context).edit().putString("sound:channel:push", "default").commit();
		NotificationManager nm = context.getSystemService(NotificationManager.class);
		// a channel of the old notice types goes away
		nm.createNotificationChannel(new NotificationChannel("CHAT_ORDER", "old", NotificationManager.IMPORTANCE_HIGH));

		// The second argument is passed as null here.
		NotificationChannels.createChannels(context, null);

		assertNull(nm.getNotificationChannel("CHAT_ORDER"));
		// Eight channels remain: the stale "CHAT_ORDER" channel is removed and none of the old ids
		// come back.
		assertEquals(8, nm.getNotificationChannels().size());
		// The chat channel's sound is an android.resource URI naming the app package and the raw
		// resource id.
		assertEquals("android.resource://su.zenlebex.client/" + R.raw.notify_chat_message,
				nm.getNotificationChannel("IMPORTANT.CHAT_ORDER").getSound().toString());
		assertTrue(nm.getNotificationChannel("IMPORTANT.CHAT_ORDER").shouldVibrate());
		assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, nm.getNotificationChannel("PUSH").getSound());
	}
}
