/*
 * Checks that GpsController posts a message notification on an existing channel, with a delete
 * intent that carries the action "notify.hide" and the notification id. Passing that id back to
 * hideNotification cancels the notification. Once the controller is disabled it posts nothing.
 */
package gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import app.support.NotificationChannels;
import broadcast.StateBroadcaster;
import sound.SoundPlayer;

@RunWith(RobolectricTestRunner.class)
public class GpsControllerTest {

	/**
	 * A bare Service that Robolectric can create, which gives the controller a real Service
	 * context.
	 */
	public static class HostService extends Service {
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	}

	@Test
	public void messageIsPostedOnAlertChannelAndHiddenByItsAction() {
		Service service = Robolectric.setupService(HostService.class);
		GpsController controller = new GpsController(service, new StateBroadcaster(), new SoundPlayer(service));
		controller.applyMode(1);
		NotificationManager manager = service.getSystemService(NotificationManager.class);
		ShadowNotificationManager notifications = shadowOf(manager);
		// The channels are created before anything is posted, so the channel id of the posted
		// notification must name one of them.
		NotificationChannels.createChannels(service, null);

		// 102 is used both as the notification id and as the id in the hide intent.
		controller.showError(102, "Order 7 was cancelled");

		Notification posted = notifications.getNotification(102);
		assertNotNull(manager.getNotificationChannel(posted.getChannelId()));
		assertEquals("Order 7 was cancelled", shadowOf(posted).getContentText());
		// The delete intent fires when the notification is dismissed, and its saved Intent is
		// checked here.
		Intent hide = shadowOf(posted.deleteIntent).getSavedIntent();
		assertEquals("notify.hide", hide.getAction());
		assertEquals(102, hide.getIntExtra("notify.id", -1));

		// Handing back the id from the intent removes notification 102.
		controller.hideNotification(hide.getIntExtra("notify.id", -1));
		assertNull(notifications.getNotification(102));

		// once disabled (service shutdown) nothing more is shown
		controller.setEnabled(false);
		controller.showError(100, "late");
		// With the controller disabled, showError posts nothing at all.
		assertEquals(0, notifications.size());
	}
}
