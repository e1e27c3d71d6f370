package navigation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client.R;
import su.zenlebex.client.foreground.BaseDialogFragment;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.Place;

/**
 * Choice of the order's place (pickup, stops, destination) to start the navigator to.
 */
public class NavigationDialog extends BaseDialogFragment {

    private final List<Place> places = new ArrayList<>();

    public static void show(FragmentManager manager, Order order) {
        NavigationDialog dialog = new NavigationDialog();
        Bundle args = new Bundle();
        args.putParcelable("order", order);
        dialog.setArguments(args);
        dialog.show(manager, "NavigationDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Order order = requireArguments().getParcelable("order");
        if (order.hasFrom()) places.add(order.getFrom());
        if (order.hasWaypoints()) places.addAll((List<Place>) order.getWaypoints());
        if (order.hasDestination()) places.add(order.getDestination());

        String[] names = new String[places.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = places.get(i).formatAddress(requireContext());
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.navigator)
                .setItems(names, (dialog, which) -> {
                    try {
                        NavigatorLauncher.launch(requireActivity(), service != null ? service.getLastLocation() : null, places.get(which));
                    } catch (RemoteException e) {
                        NavigatorLauncher.launch(requireActivity(), null, places.get(which));
                    }
                })
                .create();
    }
}
