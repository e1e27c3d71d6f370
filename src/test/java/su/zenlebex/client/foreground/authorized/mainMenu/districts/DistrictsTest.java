/*
 * Drives SkatService through its binder against a DispatchStandIn server and records what comes
 * back on proxy callbacks. setUp points the service at that server, starts it and waits for the
 * district counts, so every test begins from a logged-in session. Each test then registers a
 * recorder, makes a binder call, and waits on a line in the server's log and on a named callback.
 * As these tests read the log, lines starting with "<" are ones the service sent and ">" ones the
 * server answered.
 */
package su.zenlebex.client.foreground.authorized.mainMenu.districts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Binder;


import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import skat.link.DispatchStandIn;
import su.zenlebex.client.App;
import su.zenlebex.client.model.FreeOrder;
import su.zenlebex.client.model.HomeState;
import su.zenlebex.client.service.HomeCallback;
import su.zenlebex.client.service.OrdersCallback;
import su.zenlebex.client.service.RegionCarsCallback;
import su.zenlebex.client.service.RegionsCallback;
import su.zenlebex.client.service.SkatService;
import su.zenlebex.client.service.SkatServiceBinder2;

/**
 * The districts screens' calls through the service's binder, against the stand-in dispatch server, with the
 * screens' callback types (from the launcher the signature check unbinds the screens before they can be used).
 */
@RunWith(RobolectricTestRunner.class)
public class DistrictsTest {
	/**
	 * Binder callbacks append to this list while await reads it, hence the copy-on-write list;
	 * each entry is the method name followed by its arguments.
	 */
	private final List<Object[]> calls = new CopyOnWriteArrayList<>();
	private DispatchStandIn server;
	private ServiceController<SkatService> controller;
	private SkatServiceBinder2 binder;

	@Before
	public void setUp() throws Exception {
		DispatchStandIn.startFirebase(RuntimeEnvironment.getApplication());
		// Each argument pairs a command with the line the server answers it with, covering login,
		// the district list and counts, position, free orders, cars and the home point.
		server = new DispatchStandIn("LGN SID;s1", "RGNS RGNSLST;1,Center;2,North", "RGNS RGN;1;4;2", "REG POS;1;3",
				"NFORDS NFORDS;501|1|350|Lenina 1|Mira 5;502|1|200|Gagarina 3||||||||0|||||||busy|Taken",
				"CARLS CARS;1;A123BC;K777KK", "home_set HOME;{\"active\":true,\"type\":\"point\",\"lat\":55.75,\"lon\":37.62,\"radius\":1500}");
		// commit() writes synchronously, so the server address, port and login are stored before
		// the service is built.
		App.getDefaultPreferences().edit().putString("mainServer", "127.0.0.1").putString("mainPort", String.valueOf(server.port))
				.putString("login", "driver7").putString("password", "secret").commit();
		controller = Robolectric.buildService(SkatService.class).create();
		binder = (SkatServiceBinder2) controller.get().onBind(new Intent());
		controller.startCommand(0, 1);
		// Waits for the district counts answer, so the login has gone through before any test
		// runs.
		server.await("> $RGN;1;4;2", 1);
	}

	@After
	public void tearDown() {
		server.close();
		controller.destroy();
	}

	@Test
	public void districtListComesWithCountsAndRegisteringShowsThePosition() throws Exception {
		binder.addMessageListener(recorder(RegionsCallback.class));
		List regions = (List) await("onRegions")[1];
		assertEquals("Center", ((su.zenlebex.client.model.Region) regions.get(0)).name);
		server.push("RGN;2;1;5");
		// Asks for region 2's update, which skips the region 1 update from setUp; subList drops
		// the method name, leaving the region and its two counts.
		assertEquals(Arrays.asList(2, 1, 5), Arrays.asList(await("onRegionUpdated", 2)).subList(1, 4));
		binder.registerInRegion(1);
		// The server answers $REG with "POS;1;3", which the callback receives as 1 and 3.
		server.await("< $REG;1;", 1);
		assertEquals(Arrays.asList(1, 3), Arrays.asList(await("onStateChanged", 1)).subList(1, 3));
	}

	@Test
	public void freeOrdersOfADistrictComeAndTakingOneSendsIt() throws Exception {
		binder.addProfileListener(recorder(OrdersCallback.class));
		// Sends the raw $NFORDS command for district 1; the two canned orders come back, 501
		// available and 502 not.
		binder.sendSms("$NFORDS;1");
		List orders = (List) await("onFreeOrdersUpdated")[1];
		FreeOrder free = (FreeOrder) orders.get(0);
		assertEquals("Lenina 1", free.getSrc());
		assertTrue(free.isAvailable() && !((FreeOrder) orders.get(1)).isAvailable());
		binder.acceptOrder(free.getId());
		server.await("< $FORD;501", 1);
	}

	@Test
	public void settingAHomePointSendsItAndTheAnswerGivesTheState() throws Exception {
		binder.setHomePoint(55.75, 37.62, 1500, recorder(HomeCallback.class));
		HomeState state = (HomeState) await("onHomeState")[1];
		// The sent JSON carries the point and radius but no "active" field; the state comes from
		// the server's answer, which has it.
		assertTrue(server.lines.stream().anyMatch(l -> l.contains(";home_set;{\"type\":\"point\",\"lat\":55.75,\"lon\":37.62,\"radius\":1500}")));
		assertTrue(state.isActive() && state.isPoint());
		assertEquals(Integer.valueOf(1500), state.getRadius());
	}

	@Test
	public void carsOfADistrictComeFromTheServer() throws Exception {
		binder.addRouteListener(recorder(RegionCarsCallback.class));
		// In this setup dismissOrder(1) is the call that sends $CARLS;1; index 2 of the recorded
		// call is its second argument, the plate list.
		binder.dismissOrder(1);
		server.await("< $CARLS;1", 1);
		assertEquals(Arrays.asList("A123BC", "K777KK"), await("onRegionCars")[2]);
	}

	/** A callback that records each call as {name, args...}. */
	private <T> T recorder(Class<T> type) {
		Binder token = new Binder();
		// asBinder always returns the same Binder, so the service can register the callback and
		// match it later; equals compares identity.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
			if (method.getName().equals("asBinder")) return token;
			if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0] : 1;
			Object[] call = new Object[args == null ? 1 : args.length + 1];
			call[0] = method.getName();
			if (args != null) System.arraycopy(args, 0, call, 1, args.length);
			calls.add(call);
			// Methods returning boolean get false, because a null cannot unbox to a primitive.
			return method.getReturnType() == boolean.class ? false : null;
		}));
	}

	private Object[] await(String name) {
		return await(name, null);
	}

	/** The first recorded call of that name (whose first argument is first, if given), waiting up to 10 s. */
	private Object[] await(String name, Object first) {
		// Polls every 20 ms for up to 10 s. It rescans all calls from the start each time, so the
		// earliest match wins.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; DispatchStandIn.idle(20))
			for (Object[] call : calls)
				if (call[0].equals(name) && (first == null || first.equals(call[1]))) return call;
		throw new AssertionError("no " + name + " in " + calls.size() + " calls");
	}

}
