/*
 * Walks the user through the runtime permissions the app needs, one at a time. checkNextPermission
 * runs on every onStart and after each grant. It shows the first permission not yet granted and
 * pops this screen when none is missing. OK requests the shown permission through
 * permissionLauncher or, for background location on API 30 and up, opens the app's settings page;
 * returning from there runs onStart and so checks again. A denial or Cancel finishes the whole
 * activity. currentPermission survives recreation through the saved state.
 */
package su.zenlebex.client.foreground.not_authorized;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import su.zenlebex.client.App;
import su.zenlebex.client.R;
import su.zenlebex.client.foreground.BaseFragment;

public class PermissionsFragment extends BaseFragment {
	/**
	 * Built once in a static initializer, so the list follows the device's API level. For example,
	 * on API 33 it holds fine location, background location, notifications, phone state and the
	 * package query permission, but not external storage.
	 */
	private static final List<String> requiredPermissions = new ArrayList<String>() {{
		add(Manifest.permission.ACCESS_FINE_LOCATION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			add(Manifest.permission.POST_NOTIFICATIONS);
		}
		add(Manifest.permission.READ_PHONE_STATE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			add("android.permission.QUERY_ALL_PACKAGES");
		}
	}};

	private View rootView;

	private ActivityResultLauncher permissionLauncher;

	private String currentPermission;

	/**
	 * Needs no instance because it uses App.getAppContext(). Returns true only when every listed
	 * permission is granted, and true for an empty list.
	 */
	public static boolean hasAllPermissions() {
		for(String permission : requiredPermissions) {
			if (ContextCompat.checkSelfPermission(App.getAppContext(), permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	private void requestPermission() {
		if(currentPermission == null) return;
		if(currentPermission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
			// Fine location is requested together with coarse location. The result handler looks
			// only at the entry for currentPermission, so the coarse location grant does not
			// decide anything.
			permissionLauncher.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
		} else if(currentPermission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// Background location can only be granted from the app's settings screen
			Intent intent = new Intent(
					Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.fromParts("package", requireContext().getPackageName(), null));
			startActivity(intent);
		} else {
			permissionLauncher.launch(new String[]{currentPermission});
		}
	}

	/**
	 * Shows the first missing permission. navController.popBackStack() runs only when every permission is
	 * granted.
	 */
	public void checkNextPermission() {
		for(String permission : requiredPermissions) {
			// Checks in list order, so the earliest missing permission is the one shown, and
			// earlier ones must be granted before later ones appear.
			if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
				showPermission(permission);
				return;
			}
		}
		navController.popBackStack();
	}

	public void showPermission(String permission) {
		int contentLayout = 0;
		switch (permission) {
		case Manifest.permission.ACCESS_FINE_LOCATION:
		case Manifest.permission.ACCESS_BACKGROUND_LOCATION:
			contentLayout = R.layout.fragment_permissions_dialog_location;
			break;
		case Manifest.permission.READ_PHONE_STATE:
			contentLayout = R.layout.fragment_permissions_dialog_calls;
			break;
		case Manifest.permission.READ_EXTERNAL_STORAGE:
			contentLayout = R.layout.fragment_permissions_dialog_disk;
			break;
		case Manifest.permission.POST_NOTIFICATIONS:
			contentLayout = R.layout.fragment_permissions_dialog_notification;
			break;
		}
		// A permission with no case, such as the package query one, leaves the screen and
		// currentPermission unchanged.
		if(contentLayout == 0) return;
		FrameLayout contentLayoutContainer = (FrameLayout)rootView.findViewById(R.id.permissionsContent);
		contentLayoutContainer.removeAllViews();
		View view = LayoutInflater.from(getContext()).inflate(contentLayout, contentLayoutContainer, false);
		contentLayoutContainer.addView(view);

		// Fine and background location share one layout; only fine location swaps in the precise
		// location texts.
		if(permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
			TextView title = (TextView) view.findViewById(R.id.permissionLocationTitle);
			TextView description = (TextView) view.findViewById(R.id.permissionLocationDescription);
			title.setText(R.string.permission_precise_location);
			description.setText(R.string.permission_precise_location_description);
		}

		Button buttonOkay = rootView.findViewById(R.id.okButton);
		// The label matches requestPermission, which sends background location to the settings
		// screen on API 30 and up.
		if(permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			buttonOkay.setText(R.string.settings);
		} else {
			buttonOkay.setText(R.string.ok);
		}

		// Set only after a layout was shown, so requestPermission never targets a permission
		// without a screen.
		currentPermission = permission;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		permissionLauncher = registerForActivityResult(
				new ActivityResultContracts.RequestMultiplePermissions(),
				new ActivityResultCallback() {
					@Override
					public void onActivityResult(Object result) {
						onPermissionsResult((Map<String, Boolean>) result);
					}

					public void onPermissionsResult(Map<String, Boolean> isGranted) {
						// A null currentPermission, or a missing or false entry, counts as a
						// denial: a toast is shown and the activity finishes.
						if (currentPermission != null && Boolean.TRUE.equals(isGranted.get(currentPermission))) {
							checkNextPermission();
						} else {
							Toast.makeText(requireContext(), getString(R.string.insufficient_permissions), Toast.LENGTH_SHORT).show();
							requireActivity().finish();
						}
					}
				});

		// Restored before onCreateView, which shows the saved permission right away; onStart then
		// checks the list again.
		if(savedInstanceState == null) return;
		currentPermission = savedInstanceState.getString("currentPermission", null);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_permissions, container, false);

		((Button) rootView.findViewById(R.id.okButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestPermission();
			}
		});

		((Button) rootView.findViewById(R.id.cancelButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requireActivity().finish();
			}
		});

		if(currentPermission != null) {
			showPermission(currentPermission);
		}

		return rootView;
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		outState.putString("currentPermission", currentPermission);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Running the check on each start lets a grant made in the settings screen move the flow
		// on once the user returns.
		checkNextPermission();
	}
}
