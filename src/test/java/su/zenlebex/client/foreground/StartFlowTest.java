/*
 * Walks MainActivity's navigation on a first start and, with a real dispatch server process, on up
 * to the status panel. screen settles the main looper before it reads the outer nav host's current
 * destination, so each check sees the result of the click before it. startService is shared with
 * StartRun: it brings SkatService up, which Robolectric never does by itself, and waits for its
 * state event so the activity can bind to a service that is already running. setUp locks the
 * keyguard and starts Firebase before any activity exists, and tearDown clears Firebase so the
 * next test can start it again.
 */
package su.zenlebex.client.foreground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.EditText;

import androidx.navigation.fragment.NavHostFragment;

import com.google.firebase.FirebaseApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import su.zenlebex.client.App;
import su.zenlebex.client.R;
import su.zenlebex.client.service.SkatService;
import skat.link.DispatchStandIn;
import su.zenlebex.client.service.SkatServiceBinder2;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = App.getDefaultPreferences();
	private MainActivity activity;

	@Before
	public void setUp() {
		// a locked phone: Robolectric's keyguard takes no null dismiss callback when unlocked
		shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
		// what the Firebase init provider does on a device
		DispatchStandIn.startFirebase(app);
	}

	@After
	public void tearDown() {
		FirebaseApp.clearInstancesForTest();
	}

	private int screen() {
		// Clicks post their navigation to the main looper, which Robolectric keeps paused until it
		// is idled.
		shadowOf(Looper.getMainLooper()).idle();
		NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_initial);
		return host.getNavController().getCurrentDestination().getId();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Robolectric starts no service: the real one, once it has answered the loader's state event. */
	static ServiceController<SkatService> startService() throws Exception {
		ServiceController<SkatService> service = Robolectric.buildService(SkatService.class).create().startCommand(0, 1);
		CountDownLatch state = new CountDownLatch(1);
		((SkatServiceBinder2) service.get().onBind(null)).registerReceiver("SkatServiceState", 12, new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				state.countDown();
			}
		});
		// The result of await is not checked: after ten seconds without the event, the service is
		// returned anyway.
		state.await(10, TimeUnit.SECONDS);
		return service;
	}

	@Test
	public void newInstallGoesPrivacyWelcomeThenPermissions() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(R.id.privacyFragment, screen());
		click(R.id.handlePrivacyChecked);
		click(R.id.handlePrivacyAccepted);
		assertEquals(R.id.welcomeFragment, screen());

		type(R.id.serverEdit, "127.0.0.1");
		type(R.id.portEdit, "1050");
		type(R.id.passwordEdit, "secret");
		click(R.id.okButton);
		// Pressing OK with an empty login keeps the welcome screen and sets an error on the login
		// field; server, port and password alone are not enough.
		assertEquals(R.id.welcomeFragment, screen());
		assertNotNull(((EditText) activity.findViewById(R.id.loginEdit)).getError());

		type(R.id.loginEdit, "driver7");
		click(R.id.okButton);
		assertEquals(R.id.permissionsFragment, screen());
		assertEquals("driver7", prefs.getString("login", null));
		// The port is kept as the string that was typed.
		assertEquals("1050", prefs.getString("mainPort", null));
	}

	@Test
	public void withPermissionsAndTheServerAnsweringTheLoaderReachesTheStatusPanel() throws Exception {
		File data = File.createTempFile("dispatch", ".dat");
		data.deleteOnExit();
		// Each line is one "command reply" pair: LGN is answered with SID;s1 and BLNC with
		// BLNC;100.
		Files.write(data.toPath(), "LGN SID;s1\nBLNC BLNC;100\n".getBytes());
		// This JVM's own java launcher runs the server's source file as a separate process, so it
		// talks to the app over a real socket.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/dispatch-server/DispatchServer.java", "0", data.getPath()).start();
		BufferedReader serverOut = new BufferedReader(new InputStreamReader(server.getInputStream()));
		ServiceController<SkatService> service = null;
		try {
			// The first line the server prints holds its address, and the text after the last
			// colon is the port.
			String listening = serverOut.readLine();
			prefs.edit().putBoolean("privacyAccepted", true).putString("mainServer", "127.0.0.1")
					.putString("mainPort", listening.substring(listening.lastIndexOf(':') + 1))
					.putString("login", "driver7").putString("password", "secret").commit();
			shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
					Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.QUERY_ALL_PACKAGES);
			ShadowSettings.setCanDrawOverlays(true);
			service = startService();
			// Binding to SkatService now hands back this running service's binder instead of
			// starting another.
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SkatService.class), service.get().onBind(null));
			// the binding arrives as it is asked for, before the signature check (which fails here
			// and finishes the activity) posts its result from its thread
			shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);

			activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Waits up to 100 × 50 ms, five seconds, for the panel.
			for (int i = 0; i < 100 && screen() != R.id.statusPanelFragment; i++) Thread.sleep(50);
			assertEquals(R.id.statusPanelFragment, screen());
			String line;
			while (!(line = serverOut.readLine()).startsWith("< $LGN")) ;
			assertTrue(line.startsWith("< $LGN;driver7;secret;"));
		} finally {
			// The service is destroyed first, while the server still runs, and then the process is
			// killed.
			if (service != null) service.destroy();
			server.destroy();
		}
	}
}
