/*
 * Robolectric tests that run the real SkatService against a scripted DispatchStandIn server on the
 * loopback address. Each test logs in through start(), then either drives the service's binder
 * directly or launches MainActivity bound to that same binder. It checks the protocol lines the
 * server logs, the order screens the service reports, and the views that appear. State is shared
 * through the fields, so start() must run before launch(), recordScreens() or startMeter().
 * tearDown() stops the service before it closes the server.
 */
package su.zenlebex.client.foreground.authorized.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;


import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import order.screen.OrderInProcessFragment;
import order.screen.OrderWaitingClientFragment;
import order.screen.OrderWaitingPaymentFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import skat.link.DispatchStandIn;
import su.zenlebex.client.App;
import su.zenlebex.client.R;
import su.zenlebex.client.event.EventManager;
import su.zenlebex.client.foreground.MainActivity;
import su.zenlebex.client.foreground.authorized.orders.actions.AcceptOrderActionFragment;
import su.zenlebex.client.foreground.authorized.RateChooseDialogFragment;
import su.zenlebex.client.model.ChatChannel;
import su.zenlebex.client.model.ChatMessage;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.TaximeterData;
import su.zenlebex.client.service.ChatCallback;
import su.zenlebex.client.service.OrderCallback;
import su.zenlebex.client.service.SkatService;
import su.zenlebex.client.service.SkatServiceBinder2;

/** The order screens against the stand-in dispatch server, from the launcher where they show and through the binder calls they make. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    /**
     * Order 77 as the server pushes it: its pickup street, house and coordinates, and a tariff
     * with basePrice 50. The tests match these values against screen text, GPS fixes and the
     * meter's price.
     */
    private static final String OFFER = "ORDJSON;{\"id\":77,\"attributes\":{\"from\":{\"street\":\"Lenina\",\"house\":\"5\",\"latitude\":55.75,\"longitude\":37.6},"
            + "\"tariff\":{\"id\":1,\"name\":\"City\",\"basePrice\":50,\"distancePrice\":20}}}";
    private final Application app = RuntimeEnvironment.getApplication();
    private DispatchStandIn server;
    private ServiceController<SkatService> service;
    private SkatServiceBinder2 binder;
    private MainActivity activity;

    /** The stand-in and the service, logged in. */
    private void start(String... data) throws Exception {
        // The login and balance replies always take the first two slots, and the caller's scripted
        // entries are copied in after them.
        String[] all = new String[data.length + 2];
        all[0] = "LGN SID;s1";
        all[1] = "BLNC BLNC;100";
        System.arraycopy(data, 0, all, 2, data.length);
        server = new DispatchStandIn(all);
        // The keyguard is reported as locked before the service starts.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        DispatchStandIn.startFirebase(app);
        App.getDefaultPreferences().edit().putBoolean("privacyAccepted", true).putString("mainServer", "127.0.0.1")
                .putString("mainPort", String.valueOf(server.port)).putString("login", "driver7").putString("password", "secret").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.QUERY_ALL_PACKAGES);
        ShadowSettings.setCanDrawOverlays(true);
        service = Robolectric.buildService(SkatService.class).create().startCommand(0, 1);
        binder = (SkatServiceBinder2) service.get().onBind(null);
        // Returns only after the balance exchange is logged, so each test starts with the service
        // logged in.
        server.await("> $BLNC", 1);
    }

    /** The app from its launcher, up to the status panel (the signature check then finishes the activity). */
    private ActivityController<MainActivity> launch() {
        // Any bind to SkatService from the activity gets the binder the tests already hold. The
        // connection callback is delivered at once rather than posted.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SkatService.class), binder.asBinder());
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Waits until the status fragment exists, because await() treats null as not ready.
        await(this::screen);
        return controller;
    }

    /** The order screen each order update calls for, in turn. */
    private List<Class> recordScreens() throws RemoteException {
        // Callbacks can come from threads other than the test thread, which reads the list while
        // it grows, so a copy-on-write list is used.
        List<Class> screens = new CopyOnWriteArrayList<>();
        binder.addChatListener(new OrderCallback.Stub() {
            @Override
            public void onOrderUpdate(Order order) {
                screens.add(OrderFragment.getFragmentClass(order));
            }

            @Override
            public void onOrderStatus(int orderId, int status) {
            }
        });
        return screens;
    }

    /** The offer accepted, the driver at the client and the meter started with the order's tariff. */
    private void startMeter() throws Exception {
        // Accepts the offer with 10, as the status test shows by the CFRM;77;10 it expects. It
        // then moves the order to status 3 and waits until the service's active order shows it.
        // Only then does it set the tariff, which is expected to send status 4.
        server.push(OFFER);
        server.await("< $RCV;77", 1);
        binder.cancelOrder(10);
        server.push("ORDST;77;3");
        await(() -> service.get().getActiveOrder().getStatus() == 3);
        binder.setTariff(77);
        server.await("< $ORDST;77;4", 1);
    }

    @After
    public void tearDown() {
        // Both checks are needed because start() may fail before either field is assigned.
        if (service != null) service.destroy();
        if (server != null) server.close();
    }

    private <T> T await(Supplier<T> value) {
        // Polls up to 200 times with 50 ms idles, so it gives up after about 10 seconds. A
        // non-null result that is not Boolean.FALSE ends the wait and is returned. This lets the
        // same helper wait for both conditions and objects. On timeout, the server's log is put
        // into the error message.
        for (int i = 0; i < 200; i++) {
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            DispatchStandIn.idle(50);
        }
        throw new AssertionError("timed out; server: " + server.lines);
    }

    private Fragment screen() {
        return activity.findNestedStatusFragment();
    }

    private String text(int id) {
        TextView view = activity.findViewById(id);
        // Returns null for a view that is missing or not visible, so await() keeps polling until
        // the text is shown.
        return view == null || view.getVisibility() != View.VISIBLE ? null : view.getText().toString();
    }


    @Test
    public void offerShowsAndClosesWhenItTimesOut() throws Exception {
        start();
        // The offer timeout is stored before launch so the screen that shows the offer reads 3.
        App.getDefaultPreferences().edit().putString("timeselect_timeout", "3").commit();
        launch();
        server.push(OFFER);
        await(() -> screen() instanceof OrderAskFragment);
        assertEquals("Lenina, house 5", await(() -> text(R.id.detailsFrom)));
        // Each poll advances the main looper by 500 ms, so delayed callbacks, such as the offer
        // timeout, run on the looper's clock.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return !(screen() instanceof OrderAskFragment);
        });
    }

    @Test
    public void rejectingTheOfferSendsTheReject() throws Exception {
        start();
        server.push(OFFER);
        server.await("< $RCV;77", 1);
        // markOrderDone on an offered order is expected to send a manual reject for 77.
        binder.markOrderDone(77);
        server.await("< $RJCT;77;MANUAL", 1);
    }

    @Test
    public void statusesPushedInTurnSwapTheOrderScreenAndCashAcceptedSendsPaid() throws Exception {
        start();
        List<Class> screens = recordScreens();
        server.push(OFFER);
        server.await("< $RCV;77", 1);
        binder.cancelOrder(10);
        server.await("< $CFRM;77;10", 1);
        // Statuses 3, 4 and 87 map in turn to the waiting-client, in-process and waiting-payment
        // screens through OrderFragment.getFragmentClass.
        server.push("ORDST;77;3");
        await(() -> screens.contains(OrderWaitingClientFragment.class));
        server.push("ORDST;77;4");
        await(() -> screens.contains(OrderInProcessFragment.class));
        server.push("ORDST;77;87");
        // Checks the last entry rather than contains(), because a screen class can be recorded
        // more than once.
        await(() -> screens.get(screens.size() - 1) == OrderWaitingPaymentFragment.class);
        try {
            // Either outcome of this call is accepted. The test only requires that status 100 for
            // order 77 is sent afterwards.
            binder.getOrderState(77);
        } catch (RemoteException orderStillOpen) {
            // the screen goes on to the districts; the order closes when the server says so
        }
        server.await("< $ORDST;77;100", 1);
    }

    @Test
    public void tariffsAndZonesAskedForTheRunningOrderReachTheChooser() throws Exception {
        // Scripted answers for the rates request, with City then Night, and an empty rate-regions
        // reply.
        start("GETRTS RTS;k1;{\"id\":1,\"name\":\"City\"};{\"id\":2,\"name\":\"Night\"}", "GETRATEREGIONS RATEREGIONS;");
        // the calls the running order's meter screen makes when it gets the service (the signature check unbinds it
        // before an order screen opened later gets one), then its rate button's chooser
        binder.saveState();
        binder.pause();
        server.await("> $RATEREGIONS", 1);
        // The Supplier cannot throw a checked exception, so a binder failure becomes an assertion
        // error.
        await(() -> {
            try {
                return binder.getRates().size() == 2;
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
        });
        launch();
        RateChooseDialogFragment.showRateDialog(screen(), binder);
        // Polls until the dialog is attached under its tag in the status screen's child fragment
        // manager.
        Fragment chooser = await(() -> screen().getChildFragmentManager().findFragmentByTag("RateChooseDialogFragment"));
        ListView rates = chooser.requireView().findViewById(R.id.ratesList);
        // Index 1 is the second rate in the scripted reply, so the list keeps the server's order.
        assertEquals("Night", rates.getAdapter().getItem(1).toString());
    }

    @Test
    public void onPlaceIsSentWithTheLocationAndTheWaitingScreenFollows() throws Exception {
        start();
        List<Class> screens = recordScreens();
        server.push(OFFER);
        server.await("< $RCV;77", 1);
        binder.cancelOrder(10);
        server.await("< $CFRM;77;10", 1);
        // The stop() call is expected to send this fix with longitude first and then latitude, to
        // six decimals. Here 37.6 and 55.75 become 37.600000;55.750000.
        fix(55.75);
        // the on-place button of the accepted order's screen (its service is gone after the signature check)
        binder.stop();
        server.await("< $ONPLACE;77;37.600000;55.750000", 1);
        server.push("ORDST;77;3");
        await(() -> screens.get(screens.size() - 1) == OrderWaitingClientFragment.class);
    }

    @Test
    public void priceTypedAtTheEndIsTheOneCompleted() throws Exception {
        start();
        startMeter();
        fix(55.75);
        // what the price dialog sends on OK
        binder.setMinFare(777);
        binder.setRegionId(77);
        server.await("< $CMPLT;77;777", 1);
    }

    @Test
    public void minuteChoicesAreNoneUntilTheServerSendsThem() throws Exception {
        start();
        server.await("< $GETORDERTIMES", 1);
        // Before ORDERTIMES arrives, the array is empty, not null. After "5,10,15" it holds three
        // entries, and index 2 is 15.
        assertEquals(0, binder.getOrderIds().length);
        server.push("ORDERTIMES;5,10,15");
        await(() -> binder.getOrderIds().length == 3);
        assertEquals(15, binder.getOrderIds()[2]);
    }

    @Test
    public void orderLinkWhileTheAppIsOpenOpensItsAction() throws Exception {
        start();
        // The link comes in through newIntent between pause and resume, as it would for an
        // activity that is already open.
        launch().pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zenlebex://order/accept?time=10:00:00"))).resume();
        await(() -> screen() instanceof AcceptOrderActionFragment);
    }

    @Test
    public void taximeterFareGrowsAsLocationsCome() throws Exception {
        start();
        List<TaximeterData> data = new CopyOnWriteArrayList<>();
        EventManager events = new EventManager(app);
        events.setService(binder);
        // Event code 5 on "SkatServiceState" carries the meter's TaximeterData.
        events.subscribe("SkatServiceState", 5, (code, bundle) -> {
            // The bundle needs the app's class loader to unparcel TaximeterData.
            bundle.setClassLoader(TaximeterData.class.getClassLoader());
            data.add(bundle.getParcelable("data"));
        });
        startMeter();
        fix(55.75);
        long boarding = data.get(data.size() - 1).getPrice();
        // Latitude steps of 0.009 degrees are about 1 km each, since one degree of latitude is
        // about 111 km. Each fix() also moves the clock 10 seconds, so only strict growth is
        // asserted.
        fix(55.759);
        long oneKm = data.get(data.size() - 1).getPrice();
        fix(55.768);
        // 5000 is asserted for the first fix, against the offer tariff's basePrice of 50.
        assertEquals(5000, boarding);
        assertTrue(oneKm > boarding && data.get(data.size() - 1).getPrice() > oneKm);
    }

    @Test
    public void locationSwitchStopsAndResumesTheTrackAndTheUpdates() throws Exception {
        // The GPS interval is set before start() so the service picks it up when it is created.
        App.getDefaultPreferences().edit().putString("gps_interval", "1").commit();
        start();
        startMeter();
        fix(55.75);
        server.await("< $TRACK;77", 1);
        LocationManager manager = app.getSystemService(LocationManager.class);
        binder.setLocationEnabled(false);
        assertTrue(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // The first idle lets any track already in flight arrive before counting. The second idle
        // checks that no new TRACK lines come while location is off.
        DispatchStandIn.idle(1200);
        int tracks = server.count("< $TRACK");
        DispatchStandIn.idle(2500);
        assertEquals(tracks, server.count("< $TRACK"));
        binder.setLocationEnabled(true);
        // Turning location back on must register exactly one GPS request, and then one more TRACK
        // than the count taken while it was off.
        assertEquals(1, shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        server.await("< $TRACK", tracks + 1);
    }

    /** A GPS fix, then ten seconds of the meter's clock. */
    private void fix(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(37.6);
        // A nonzero speed and current wall-clock and elapsed times give the fix a fresh timestamp.
        // simulateLocation then hands it to the registered listeners.
        location.setSpeed(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    @Test
    public void chatMessageSentReachesTheServerAndOneReceivedIsListedAndAnsweredFromItsNotification() throws Exception {
        String channelJson = "{\"id\":\"c1\",\"type\":\"order\",\"targetId\":\"77\"}";
        // Scripted replies for chat subscription and for a send, which acknowledges with server id
        // m1.
        start("CHATINIT CHATSUBSCR;{\"channel\":" + channelJson + ",\"sender\":{\"id\":\"d7\",\"role\":\"driver\"}}",
                "CHATSEND CHATSEND;{\"message\":{\"serverId\":\"m1\"}}");
        List<ChatMessage> heard = new CopyOnWriteArrayList<>();
        binder.addOrderListener(new ChatCallback.Stub() {
            @Override
            public void onChannel(ChatChannel channel) {
            }

            @Override
            public void onChatMessage(ChatMessage message) {
                heard.add(message);
            }

            @Override
            public void onTextMessage(String from, String text) {
            }
        });
        // the order chat screen's channel and send
        ChatChannel channel = new ChatChannel("77", "order");
        binder.sendMessage(channel, new ChatMessage(channel, "On my way"), false);
        await(() -> sent("CHATSEND", "On my way"));

        server.push("CHATMSG;{\"channel\":" + channelJson + ",\"message\":{\"id\":\"m2\",\"text\":\"Coming out\"},"
                + "\"sender\":{\"id\":\"op\",\"role\":\"operator\"}}");
        ChatMessage received = await(() -> heard.stream().filter(m -> "Coming out".equals(m.getText())).findFirst().orElse(null));
        assertEquals(channel.getId(), received.getChannelId());
        List<String> listed = new ArrayList<>();
        for (ChatMessage message : binder.getChannelMessages(channel)) listed.add(message.getText());
        // The channel's history holds the sent message and then the received one, in arrival
        // order.
        assertEquals(Arrays.asList("On my way", "Coming out"), listed);

        // The first notification with actions is taken as the chat notification, and its first
        // action as the reply.
        Notification.Action action = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> n.actions != null).findFirst().get().actions[0];
        Intent reply = shadowOf(action.actionIntent).getSavedIntent();
        Bundle answer = new Bundle();
        answer.putCharSequence("chat.input.reply", "Ok");
        // The typed answer goes into the action's saved intent under the reply key. The service is
        // then started with it as a second command.
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), reply, answer);
        service.withIntent(reply).startCommand(0, 2);
        // The reply is expected in the sent line as a quoted string, "Ok".
        await(() -> sent("CHATSEND", "\"Ok\""));
    }

    private boolean sent(String command, String text) {
        // Matches a logged outgoing line starting with "< $;" that names the command between
        // semicolons and contains the text.
        return server.lines.stream().anyMatch(l -> l.startsWith("< $;") && l.contains(";" + command + ";") && l.contains(text));
    }

}
