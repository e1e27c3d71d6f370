/*
 * Runs the whole start by hand and prints each step. It launches the dispatch server process with
 * its example data and echoes its output, then clicks through the first-start screens as a user
 * would. It then reopens MainActivity with the service already running and saves a 720 × 1280
 * picture of the result. show and collect turn each screen into one line of fragment name and
 * visible texts, and show prints that line only when it differs from lastShown, so the waiting
 * loop prints just the changes. Native graphics mode makes the final draw produce real pixels.
 */
package su.zenlebex.client.foreground;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;


import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import su.zenlebex.client.App;
import su.zenlebex.client.R;
import skat.link.DispatchStandIn;
import su.zenlebex.client.service.SkatService;

/**
 * The README's start (mvn -q -B test -Dtest=StartRun): the stand-in dispatch server on a loopback
 * port with its example data, and the app from its launcher through privacy, welcome and
 * permissions to the status panel. Prints what each screen shows and saves target/start-screen.png.
 * Asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {
	private MainActivity activity;
	/**
	 * Starts empty so that the first screen is always printed.
	 */
	private String lastShown = "";

	@Test
	public void run() throws Exception {
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/dispatch-server/DispatchServer.java", "0", "stubs/dispatch-server/example.dat")
				.redirectErrorStream(true).start();
		BufferedReader serverOut = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// This first line must be read here, before the echo thread takes over the stream, because
		// its port goes into the preferences.
		String listening = serverOut.readLine();
		System.out.println("server: " + listening);
		Thread echo = new Thread(() -> serverOut.lines().forEach(line -> System.out.println("server: " + line)));
		// The thread is a daemon, so the echo never keeps the JVM alive after the run; it ends
		// when the destroyed process closes its output.
		echo.setDaemon(true);
		echo.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			// a locked phone: Robolectric's keyguard takes no null dismiss callback when unlocked
			shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
			// what the Firebase init provider does on a device
			DispatchStandIn.startFirebase(app);
			// Only the address is set here; the login and password are typed on the welcome
			// screen.
			App.getDefaultPreferences().edit().putString("mainServer", "127.0.0.1")
					.putString("mainPort", listening.substring(listening.lastIndexOf(':') + 1)).commit();

			activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			show();
			click(R.id.handlePrivacyChecked);
			click(R.id.handlePrivacyAccepted);
			show();
			((EditText) activity.findViewById(R.id.loginEdit)).setText("demo");
			((EditText) activity.findViewById(R.id.passwordEdit)).setText("demo");
			click(R.id.okButton);
			show();
			shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.QUERY_ALL_PACKAGES);
			ShadowSettings.setCanDrawOverlays(true);
			// The permissions screen's OK now finds every permission granted and overlay drawing
			// allowed.
			click(R.id.okButton);
			show();

			// The signature check fails here and has finished the activity: the app is opened again,
			// with the service running (see StartFlowTest.startService and its binding).
			System.out.println("launcher again");
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SkatService.class), StartFlowTest.startService().get().onBind(null));
			shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
			activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Takes fifty snapshots 100 ms apart, five seconds in which the service logs in;
			// screen changes are printed as they come.
			for (int i = 0; i < 50; i++) {
				show();
				Thread.sleep(100);
			}
			File png = new File("target/start-screen.png");
			// mkdirs creates target in case it does not exist yet.
			png.getParentFile().mkdirs();
			View decor = activity.getWindow().getDecorView();
			// The view is measured and laid out at exactly 720 × 1280 before drawing, because no
			// real screen sizes the window.
			decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, 720, 1280);
			Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: " + png.getAbsolutePath());
		} finally {
			server.destroy();
		}
	}

	private void click(int id) {
		View view = activity.findViewById(id);
		// A missing view is skipped rather than failing, since the run asserts nothing and should
		// go on to the next screen.
		if (view != null) view.performClick();
	}

	/** Prints the current screen and its texts when they changed. */
	private void show() {
		// Runs pending main-looper work so the printed screen reflects the last click.
		shadowOf(Looper.getMainLooper()).idle();
		Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_initial);
		// The current screen is the nav host's primary navigation fragment; "-" is printed when
		// there is no host or no fragment yet.
		Fragment current = host == null ? null : host.getChildFragmentManager().getPrimaryNavigationFragment();
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		String shown = (current == null ? "-" : current.getClass().getSimpleName()) + (activity.isFinishing() ? " (finishing)" : "") + ": " + String.join(" | ", texts);
		if (!shown.equals(lastShown)) System.out.println("screen: " + shown);
		lastShown = shown;
	}

	private static void collect(View view, List<String> texts) {
		// An invisible or gone view hides its whole subtree, so its children are not visited.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty field falls back to its hint, so an empty EditText still prints what it
			// asks for.
			CharSequence s = text.getText().length() > 0 ? text.getText() : text.getHint();
			String t = s == null ? "" : s.toString().replaceAll("\\s+", " ").trim();
			// Runs of whitespace collapse to one space, and a text of 75 characters prints as its
			// first 60 followed by "...".
			if (!t.isEmpty()) texts.add(t.length() > 60 ? t.substring(0, 60) + "..." : t);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}
}
