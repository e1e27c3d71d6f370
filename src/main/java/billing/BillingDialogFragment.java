/*
 * The text is stored in the fragment's arguments, so newInstance is the way to build it. The
 * system restores arguments, so the text survives recreation after a configuration change.
 */
package billing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import su.zenlebex.client.R;

/**
 * The order's bill: the taximeter's breakdown by tariff counter and extra.
 */
public class BillingDialogFragment extends DialogFragment {

    public static BillingDialogFragment newInstance(String billingData) {
        BillingDialogFragment dialog = new BillingDialogFragment();
        Bundle args = new Bundle();
        args.putString("data", billingData);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.order_bill)
                .setMessage(requireArguments().getString("data"))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
