package su.zenlebex.client.foreground;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.support.Logger;
import support.OverlayUtils;
import app.support.NotificationChannels;
import support.StringUtils;


import su.zenlebex.client.R;
import su.zenlebex.client.event.EventReceiver;
import su.zenlebex.client.foreground.not_authorized.PermissionsFragment;
import su.zenlebex.client.push.FCMessagingService;

/**
 * Splash screen that, on every resume, routes to the first unmet step. The order is privacy
 * consent, server settings, permissions, overlay permission, then the status panel.
 */
public class LoaderFragment extends BaseFragment {

	View rootView;

	protected boolean isPrivacyAccepted() {
		return this.preferences.getBoolean("privacyAccepted", false);
	}

	/**
	 * The server, port, login and password must all be non-empty.
	 */
	protected boolean isServerConfigured() {
		if (StringUtils.isEmpty(preferences.getString("mainServer", ""))) return false;
		if (StringUtils.isEmpty(preferences.getString("mainPort", ""))) return false;
		if (StringUtils.isEmpty(preferences.getString("login", ""))) return false;
		if (StringUtils.isEmpty(preferences.getString("password", ""))) return false;
		return true;
	}

	protected void routeToNextScreen() {
		if (!isPrivacyAccepted()) {
			navController.navigate(R.id.action_loaderFragment_to_privacyFragment);
			return;
		}

		// Runs only after privacy is accepted but before the server check, so it also runs on the
		// way to the welcome screen.
		NotificationChannels.createChannels(getContext(), getParentFragmentManager());
		// A NullPointerException from the token refresh is only logged, and routing continues.
		try {
			FCMessagingService.refreshPushToken();
		} catch (NullPointerException ee) {
			Logger.error("LoaderFragment", "Fcm push token is not sent");
		}

		if (!isServerConfigured()) {
			navController.navigate(R.id.action_loaderFragment_to_welcomeFragment);
			return;
		}
		if (!PermissionsFragment.hasAllPermissions()) {
			navController.navigate(R.id.action_loaderFragment_to_permissionsFragment);
			return;
		}

		// When "overlay_do_not_ask" is set, both overlay checks are skipped.
		if (!preferences.getBoolean("overlay_do_not_ask", false)) {
			if (OverlayUtils.isMiui() && !OverlayUtils.hasOverlayPermission(requireContext())) {
				Logger.warn("LoaderFragment", "MiUi device: Screen Overlay Not allowed");
				navController.navigate(R.id.action_loaderFragment_to_overlayPermissionFragment);
				return;
			}

			// This check applies to every device and runs after the isMiui check.
			if (OverlayUtils.getOverlayPermissionIntent(getContext()) != null) {
				Logger.warn("LoaderFragment", "SDK_INT > 23: Screen Overlay Not allowed");
				navController.navigate(R.id.action_loaderFragment_to_overlayPermissionFragment);
				return;
			}
		}


		// Переходим на панель статуса, когда служба сообщит о своем состоянии.
		runOnActivity(new Runnable() {
			@Override
			public void run() {
				// Navigation follows the first result of event 12, whatever its result code. A new
				// subscription is added on each resume that reaches this point.
				eventBus.subscribe("SkatServiceState", 12, new EventReceiver.ResultListener() {
					@Override
					public void onResult(int resultCode, Bundle resultData) {
						navigateTo(R.id.action_loaderFragment_to_statusPanelFragment);
					}
				});
			}
		});
		notifyServiceUnavailable();
	}


	/**
	 * Called to have the fragment instantiate its user interface view.
	 * This is optional, and non-graphical fragments can return null. This will be
	 * called between onCreate(Bundle) and onActivityCreated(Bundle).
	 *
	 * A default View can be returned by calling Fragment(int) in your
	 * constructor. Otherwise, this method returns null.
	 *
	 * It is recommended to only inflate the layout in this method and move
	 * logic that operates on the returned View to onViewCreated(View, Bundle).
	 *
	 * If you return a View from here, you will later be called in
	 * onDestroyView() when the view is being released.
	 *
	 * @param inflater           The LayoutInflater object that can be used to inflate
	 *                           any views in the fragment,
	 * @param container          If non-null, this is the parent view that the fragment's
	 *                           UI should be attached to.  The fragment should not add the view itself,
	 *                           but this can be used to generate the LayoutParams of the view.
	 * @param savedInstanceState If non-null, this fragment is being re-constructed
	 *                           from a previous saved state as given here.
	 *
	 * @return Return the View for the fragment's UI, or null.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_splash, container, false);
		return rootView;
	}

	/**
	 * Called when the Fragment is visible to the user.  This is generally
	 * tied to Activity.onResume of the containing
	 * Activity's lifecycle.
	 */
	@Override
	public void onResume() {
		super.onResume();
		routeToNextScreen();
	}
}
