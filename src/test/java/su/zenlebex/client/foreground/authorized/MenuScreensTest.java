/*
 * Checks the service side of the order lists, news and print screens against an in-process
 * DispatchStandIn. start gives the server its "command reply" pairs, stores accepted privacy and
 * the credentials, starts SkatService and waits for its state event, so the binder talks to a
 * logged-in service. Listeners registered on the binder push what they get into received, and
 * awaitReceived takes the entries out in arrival order. Waits on the server's side use its log,
 * where "<" lines came from the client and ">" lines went back. tearDown destroys the service
 * before it closes the server.
 */
package su.zenlebex.client.foreground.authorized;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;


import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import skat.link.DispatchStandIn;
import su.zenlebex.client.App;
import su.zenlebex.client.R;
import su.zenlebex.client.foreground.MainActivity;
import su.zenlebex.client.model.Article;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.service.ArticlesCallback;
import su.zenlebex.client.service.OrderCallback;
import su.zenlebex.client.service.OrdersCallback;
import su.zenlebex.client.service.SkatService;
import su.zenlebex.client.service.SkatServiceBinder2;

/**
 * The order lists, news and print screens on the stand-in dispatch server. MainActivity's signing
 * check fails under Robolectric and stops the service right after start-up, so the lists and news
 * are checked through the binder calls their screens make.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Binder callbacks write to this list off the test thread, hence copy-on-write.
     */
    private final List<Object> received = new CopyOnWriteArrayList<>();
    private DispatchStandIn server;
    private ServiceController<SkatService> service;
    private SkatServiceBinder2 binder;

    /**
     * Each argument is one "command reply" pair; for example, "LGN SID;s1" answers a login with a
     * session.
     */
    private void start(String... data) throws Exception {
        server = new DispatchStandIn(data);
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        DispatchStandIn.startFirebase(app);
        App.getDefaultPreferences().edit().putBoolean("privacyAccepted", true).putString("mainServer", "127.0.0.1")
                .putString("mainPort", String.valueOf(server.port)).putString("login", "driver7").putString("password", "secret").commit();
        service = Robolectric.buildService(SkatService.class).create().startCommand(0, 1);
        binder = (SkatServiceBinder2) service.get().onBind(null);
        CountDownLatch ready = new CountDownLatch(1);
        // This is the same state event that StartFlowTest.startService waits on. The
        // ResultReceiver has no Handler, so the event is delivered on the sending thread.
        binder.registerReceiver("SkatServiceState", 12, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                ready.countDown();
            }
        });
        ready.await(10, TimeUnit.SECONDS);
    }

    @After
    public void tearDown() {
        service.destroy();
        server.close();
    }

    /**
     * Polls up to 200 × 50 ms, ten seconds; on failure the assertion message lists the server's
     * log.
     */
    private Object awaitReceived() {
        for (int i = 0; i < 200 && received.isEmpty(); i++) DispatchStandIn.idle(50);
        assertTrue(server.lines.toString(), !received.isEmpty());
        // Removes the oldest entry, so consecutive calls see the items in the order they arrived.
        return received.remove(0);
    }

    @Test
    public void reservedOrdersShowAndTakingOneSendsItsCommand() throws Exception {
        // SERVERINFO advertises the "rq.reservlists" feature, GETFREERES answers the list request
        // with order 101, and RESORD answers the request to take it.
        start("LGN SID;s1", "BLNC BLNC;100", "GETSETTINGS SERVERINFO;{\"version\":\"1\",\"features\":[\"rq.reservlists\"]}",
                "GETFREERES GETFREERES;[{\"id\":101,\"attributes\":{\"from\":{\"street\":\"Lenina\"}}}]", "RESORD RESORD;101");
        // Waits until the server has sent SERVERINFO, so the service holds the features before
        // clearFilters runs.
        server.await("> $SERVERINFO", 1);
        binder.addChatListener(new OrderCallback.Stub() {
            // Only status 51 is recorded; the order as it comes from the free list has status 50.
            public void onOrderUpdate(Order order) { if (order.getStatus() == 51) received.add(order); }
            public void onOrderStatus(int orderId, int status) { }
        });
        binder.addOrdersListener(new OrdersCallback.Stub() {
            // Only the first free order is recorded, and empty lists are ignored.
            public void onFreeOrdersUpdated(List orders) { if (!orders.isEmpty()) received.add(orders.get(0)); }
            public void onOrdersUpdated(List orders) { }
            public void onOrdersClosed(List ids) { }
        });
        binder.clearFilters();
        Order order = (Order) awaitReceived();
        assertEquals(101, (int) order.getId());
        assertEquals(50, (int) order.getStatus());
        // unsubscribe is the call that sends the take request here: a numbered RESORD for order
        // 101.
        binder.unsubscribe(101);
        // The pattern accepts any request number and any sum after "*"; the loop waits up to ten
        // seconds.
        for (int i = 0; i < 200 && server.lines.stream().noneMatch(l -> l.matches("< \\$;\\d+;RESORD;101\\*.*")); i++) DispatchStandIn.idle(50);
        assertTrue(server.lines.toString(), server.lines.stream().anyMatch(l -> l.matches("< \\$;\\d+;RESORD;101\\*.*")));
        // Both listeners feed received, so this next entry is checked only by its id.
        assertEquals(101, (int) ((Order) awaitReceived()).getId());
    }

    @Test
    public void exchangeOfferIsAnsweredAsOneAndAnOrdinaryOfferAfterIt() throws Exception {
        start("LGN SID;s1", "BLNC BLNC;100", "GETSETTINGS SERVERINFO;{\"version\":\"1\",\"features\":[\"rq.reservlists\"]}",
                "GETFREERES GETFREERES;[{\"id\":101,\"attributes\":{\"from\":{\"street\":\"Lenina\"}}}]");
        server.await("> $SERVERINFO", 1);
        binder.clearFilters();
        // Waits for the first numbered reply the server sends, then lets the service handle it
        // before the offer is pushed.
        server.await("> $;", 1);
        DispatchStandIn.idle(200);
        // An exchange offer for order 101 is pushed unasked; getCurrentOrder turns non-null once
        // the service holds it.
        server.push("EXCHANGEORDERDETAILS;{\"orderId\":101}");
        for (int i = 0; i < 100 && binder.getCurrentOrder() == null; i++) DispatchStandIn.idle(50);
        binder.cancelOrder(5);
        // While an exchange offer is current, cancelOrder(5) answers it with EXCHANGEORDERCFRM and
        // the order id, and markOrderDone then answers with EXCHANGEORDERRJCT.
        server.await("< $EXCHANGEORDERCFRM;101;5", 1);
        binder.markOrderDone(101);
        server.await("< $EXCHANGEORDERRJCT;101", 1);
        server.push("ORDJSON;{\"id\":77,\"attributes\":{\"from\":{\"street\":\"Lenina\"}}}");
        // An ordinary order is acknowledged on arrival with RCV and its id, and the same
        // cancelOrder(5) now sends CFRM;77;5. The answer therefore depends on which kind of offer
        // is current.
        server.await("< $RCV;77", 1);
        binder.cancelOrder(5);
        server.await("< $CFRM;77;5", 1);
    }

    @Test
    public void articleListAndBodyArrive() throws Exception {
        start("LGN SID;s1", "BLNC BLNC;100", "ADSLIST ADSLIST;[{\"id\":3,\"title\":\"Road works\",\"create_date\":\"1700000000\"}]",
                "ADSITEM ADSITEM;{\"id\":3,\"title\":\"Road works\",\"content\":\"Lane **closed**\"}");
        binder.addStateListener(new ArticlesCallback.Stub() {
            // Empty article lists are skipped, so the first recorded list carries the item.
            public void onArticles(List articles) { if (!articles.isEmpty()) received.add(articles); }
            public void onArticle(Article article) { received.add(article); }
        });
        binder.connect();
        // After connect, the ADSLIST reply reaches onArticles as a list of Article, and the first
        // one carries the title.
        assertEquals("Road works", ((Article) ((List) awaitReceived()).get(0)).getTitle());
        binder.getArticle(3);
        // getArticle sends ADSITEM with the article's id, which the server answers with the body.
        server.await("< $ADSITEM;3", 1);
        Object item;
        do {
            item = awaitReceived(); // the list may be sent again before the article
        } while (!(item instanceof Article));
        // The body arrives exactly as the server sent it, asterisks included.
        assertEquals("Lane **closed**", ((Article) item).getText());
    }

    @Test
    public void printScreenShowsTheOrdersReceipt() throws Exception {
        start("LGN SID;s1", "BLNC BLNC;100");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.QUERY_ALL_PACKAGES);
        ShadowSettings.setCanDrawOverlays(true);
        // Binding hands the activity this binder, so the screen talks to the service started
        // above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SkatService.class), binder.asBinder());
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_initial)
                .getChildFragmentManager().getPrimaryNavigationFragment();
        Bundle args = new Bundle();
        // orderId becomes the receipt's "Order #42" heading.
        args.putInt("orderId", 42);
        args.putString("data", "Fare 350.00\nA line longer than thirty-two characters");
        ((NavHostFragment) panel.getChildFragmentManager().findFragmentById(R.id.nav_host_fragment)).getNavController()
                .navigate(R.id.printOrderFragment, args);
        DispatchStandIn.idle(0);
        // Receipt lines wrap at 32 characters: "A line longer than thirty-two ch" is exactly 32
        // characters long, and "aracters" moves to the next line. "Fare 350.00" is shorter and
        // stays whole.
        assertEquals("Order #42\nFare 350.00\nA line longer than thirty-two ch\naracters",
                ((TextView) activity.findViewById(R.id.receiptText)).getText().toString());
    }
}
