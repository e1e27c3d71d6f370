/*
 * Watches every fragment in MainActivity, nested ones included. When a NavHostFragment resumes
 * while the activity holds a pending intent, it navigates that host to the intent's data URI if
 * the host's graph has a matching deep link, then reports the assist action as completed.
 */
package support;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.google.firebase.appindexing.Action;

import su.zenlebex.client.foreground.MainActivity;

/**
 * Hands an order action link (zenlebex://order/...) that MainActivity holds to the first nav host
 * whose graph knows it, once that host is resumed, and reports the assist action as done.
 */
public final class OrderListener extends FragmentManager.FragmentLifecycleCallbacks {

	private final MainActivity activity;

	private OrderListener(MainActivity activity) {
		this.activity = activity;
	}

	public static void attach(MainActivity activity) {
		// Passing true makes the callbacks fire for child fragments too, so a nav host nested
		// inside another fragment is still seen.
		activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new OrderListener(activity), true);
	}

	@Override
	public void onFragmentResumed(@NonNull FragmentManager fm, @NonNull Fragment f) {
		Intent intent = activity.getPendingIntent();
		if (intent == null || !(f instanceof NavHostFragment)) return;
		NavController navController = ((NavHostFragment) f).getNavController();
		if (!navController.getGraph().hasDeepLink(intent.getData())) return;
		navController.navigate(intent.getData());
		activity.finishAssistAction(Action.Builder.STATUS_TYPE_COMPLETED);
	}
}
