/*
 * Base for dialogs that take the service binder from their parent when attached, call
 * onServiceReady during creation if one was found, and show their dialog without a title bar,
 * stretched to full width and wrapped in height on each resume.
 */
package su.zenlebex.client.foreground;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import java.util.Objects;

import su.zenlebex.client.R;
import su.zenlebex.client.service.SkatServiceBinder2;

public abstract class BaseDialogFragment extends DialogFragment {

    public SkatServiceBinder2 service;

    protected NavController navController;

    /**
     * Returns true when a binder is held; otherwise it shows a short toast, skipped when the
     * fragment has no context, and returns false.
     */
    public boolean checkServiceConnected() {
        if (service != null) return true;
        try {
            Toast.makeText(requireContext(), R.string.skat_service_not_run, Toast.LENGTH_SHORT).show();
        } catch (IllegalStateException e) {
            // ignore
        }
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Nested dialogs copy the binder from the parent BaseFragment, while those placed directly
        // under a NavHostFragment take it from the hosting BaseActivity; any other parent leaves
        // the field as it was.
        Fragment parent = getParentFragment();
            if (parent instanceof BaseFragment) {
                service = ((BaseFragment) parent).service;
            } else if (parent instanceof NavHostFragment) {
                service = ((BaseActivity) parent.requireActivity()).service;
            }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach runs before this, so the binder it copied is already in place when this check
        // is made.
        if (service != null) onServiceReady();
        this.navController = NavHostFragment.findNavController(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature must be requested before the dialog's content is set, so it is done
        // right after the dialog is built.
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied on every resume, when the dialog and its window exist; requireNonNull throws if
        // either is missing.
        setDialogLayout();
    }

    /**
     * Hook for subclasses, called from onCreate only when a binder was found at attach time.
     */
    protected void onServiceReady() {}

    protected void setDialogLayout() {
        Window window = Objects.requireNonNull(getDialog()).getWindow();
        Objects.requireNonNull(window).setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }
}
