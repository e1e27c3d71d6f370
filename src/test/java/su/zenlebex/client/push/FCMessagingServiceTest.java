/*
 * Tests that FCMessagingService turns data pushes into stored records plus one notification, and
 * that a new token is posted to the address in the push_url preference. The push helper builds a
 * RemoteMessage from key/value pairs, hands it to the service and reads back the text of the first
 * notification from Robolectric's shadow NotificationManager. The service writes to the same
 * DataStore instance that the test gets through DataStore.getInstance, so stored records can be
 * checked after a push.
 */
package su.zenlebex.client.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import data.DataStore;
import skat.link.DispatchStandIn;
import su.zenlebex.client.App;

@RunWith(RobolectricTestRunner.class)
public class FCMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final FCMessagingService service = Robolectric.buildService(FCMessagingService.class).create().get();
    private final DataStore store = DataStore.getInstance(app);

    private String push(String... pairs) {
        Map<String, String> data = new HashMap<>();
        // Arguments are read as key, value, key, value, so push("type", "1", "id", "7") gives the
        // map {type=1, id=7}; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm").setMessageId("m1").setData(data).build());
        // get(0) throws IndexOutOfBoundsException when the service posted nothing, which fails the
        // test before any text is compared.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void articlePushStoresTheArticleAndNotifies() {
        assertEquals("Road works", push("type", "1", "id", "7", "title", "Road works"));
        assertEquals("Road works", store.articles.findById(7).title);
        // The article push carries only a title, so the stored article has no text.
        assertNull(store.articles.findById(7).text);
    }

    @Test
    public void chatPushStoresTheMessageAndNotifies() {
        // Chat fields arrive as JSON strings, and the expected text is the sender's name, ": ",
        // then the message text.
        assertEquals("Operator: Wait at gate 2", push("type", "2",
                "channel", "{\"type\":\"order\",\"targetId\":\"12\"}",
                "sender", "{\"id\":\"op\",\"name\":\"Operator\"}",
                "message", "{\"id\":\"c1\",\"text\":\"Wait at gate 2\"}"));
        // The stored channel id joins the channel's type and targetId with a colon: "order" and
        // "12" give "order:12".
        assertEquals("order:12", store.messages.findRecord("c1").channelId);
    }

    @Test
    public void reservationPushNotifiesItsTime() {
        String text = push("type", "3", "order", "{\"id\":5,\"time\":{\"reservation_human\":\"10:30\"}}");
        // The expected text comes from the app's own reservation_text resource with order id 5 and
        // reservation_human "10:30", so a change to the resource wording does not break the test.
        assertEquals(app.getString(su.zenlebex.client.R.string.reservation_text, 5, "10:30"), text);
    }

    @Test
    public void otherPushShowsItsBody() {
        // Type 9 has no handler of its own, and the notification shows the body, not the title.
        assertEquals("Hello", push("type", "9", "title", "News", "body", "Hello"));
    }

    @Test
    public void newTokenIsPostedToTheConfiguredAddressAndRecorded() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        http.createContext("/devices/add", exchange -> {
            // The method name and the request body go into the same buffer, so the last assertion
            // can check both that it starts with POST and that it holds the multipart field
            // name="token".
            body.write(exchange.getRequestMethod().getBytes());
            exchange.getRequestBody().transferTo(body);
            byte[] answer = "{\"status\":\"ok\"}".getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        http.start();
        try {
            DispatchStandIn.startFirebase(app);
            // commit() writes synchronously, so the URL is in place before onNewToken reads it.
            App.getDefaultPreferences().edit().putString("push_url", "http://127.0.0.1:" + http.getAddress().getPort() + "/devices/add").commit();
            // Firebase keeps the token that Google's servers issue (none here), then calls onNewToken
            FirebaseMessaging.getInstance();
            // This reaches a private static field inside FirebaseMessaging by name, so the test
            // depends on that library's internals.
            Object store = ReflectionHelpers.getStaticField(FirebaseMessaging.class, "store");
            ReflectionHelpers.callInstanceMethod(store, "saveToken", from(String.class, ""), from(String.class, "1"),
                    from(String.class, "tok1"), from(String.class, "1"));
            service.onNewToken("tok1");
            // The post completes asynchronously, so this polls up to 100 times with 50 ms idles
            // (about 5 s) until broadcastDataSent is recorded.
            for (int i = 0; i < 100 && App.getDefaultPreferences().getString("broadcastDataSent", null) == null; i++) DispatchStandIn.idle(50);
            assertTrue(App.getDefaultPreferences().getString("broadcastDataSent", "").contains("tok1"));
            assertTrue(body.toString().startsWith("POST") && body.toString().contains("name=\"token\""));
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            http.stop(0);
        }
    }
}
