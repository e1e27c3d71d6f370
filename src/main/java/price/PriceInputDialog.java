package price;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.InputType;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;

import java.util.Locale;

import su.zenlebex.client.R;
import su.zenlebex.client.foreground.BaseDialogFragment;

/**
 * Price entered by the driver when the trip is stopped: it becomes the meter's fixed price and the
 * order is completed with it.
 */
public class PriceInputDialog extends BaseDialogFragment {

    public static void show(FragmentManager manager, int orderId, double price) {
        PriceInputDialog dialog = new PriceInputDialog();
        Bundle args = new Bundle();
        args.putInt("orderId", orderId);
        args.putDouble("price", price);
        dialog.setArguments(args);
        dialog.show(manager, "PriceInputDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText input = new EditText(requireContext());
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(String.format(Locale.ENGLISH, "%d", Math.round(requireArguments().getDouble("price"))));
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.enter_price)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (!checkServiceConnected() || input.getText().length() == 0) return;
                    try {
                        service.setMinFare(Integer.parseInt(input.getText().toString()));
                        service.setRegionId(requireArguments().getInt("orderId"));
                    } catch (RemoteException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
