/*
 * Asks the user to grant the screen overlay permission. The OK button picks a settings intent from
 * OverlayUtils and launches it through settingsLauncher. If the chosen activity is missing, it
 * retries with the generic overlay intent. Coming back from settings pops this screen, and Cancel
 * stores overlay_do_not_ask before popping. settingsLauncher is registered in onCreate because
 * activity result launchers must be registered before the fragment reaches the created state.
 */
package su.zenlebex.client.foreground.not_authorized;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.support.Logger;
import support.OverlayUtils;


import su.zenlebex.client.R;
import su.zenlebex.client.foreground.BaseFragment;

public class OverlayPermissionFragment extends BaseFragment {
    /**
     * Registered once in onCreate and launched only from the OK button.
     */
    ActivityResultLauncher settingsLauncher;
    View rootView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback() {
                    @Override
                    public void onActivityResult(Object result) {
                        // The contract delivers an ActivityResult; the untyped callback needs this
                        // cast.
                        onSettingsResult((ActivityResult) result);
                    }

                    public void onSettingsResult(ActivityResult result) {
                        // The result code is not checked, so returning from settings by any means
                        // leaves this screen, whether or not the permission was granted.
                        navController.popBackStack();
                    }
                });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_overlay_permission, container, false);

        ((Button) rootView.findViewById(R.id.okButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent overlayIntent = null;
                Context context = requireContext();
                // The MIUI path is taken only while the permission is still missing. Otherwise the
                // overlay settings intent is used when it is non-null.
                if (OverlayUtils.isMiui() && !OverlayUtils.hasOverlayPermission(context)) {
                    Logger.info("OverlayPermissionFragment", "MiUi device: Screen Overlay request");
                    overlayIntent = OverlayUtils.getPermissionIntent(context, context.getPackageName());
                } else if (OverlayUtils.getOverlayPermissionIntent(context) != null) {
                    Logger.info("OverlayPermissionFragment", "SDK_INT > 23: Screen Overlay request");
                    overlayIntent = OverlayUtils.getOverlayPermissionIntent(context);
                }

                // With neither intent available, the click does nothing.
                if(overlayIntent != null) {
                    try {
                        settingsLauncher.launch(overlayIntent);
                    } catch (ActivityNotFoundException e) {
                        // Fall back to the generic overlay settings screen
                        Logger.debug("OverlayPermissionFragment", "ActivityNotFoundException: " + e.toString());
                        Intent settingsIntent = OverlayUtils.getOverlayPermissionIntent(context);
                        if (settingsIntent != null) {
                            // The fallback is skipped when the generic intent is null.
                            settingsLauncher.launch(settingsIntent);
                        }
                    }
                }
            }
        });

        ((Button)rootView.findViewById(R.id.cancelButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit() writes synchronously, so the flag is stored before navController.popBackStack()
                // runs.
                preferences.edit().putBoolean("overlay_do_not_ask", true).commit();
                navController.popBackStack();
            }
        });

        // The androidSdk30 block is hidden on API 29 and below, so it shows only from API 30 up.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            ((LinearLayout)rootView.findViewById(R.id.androidSdk30)).setVisibility(View.GONE);
        }

        return rootView;
    }
}
