/*
 * Shows one order's fields as text rows of a layout and hides every row whose text is empty. The
 * order arrives as a Parcelable argument and can later be replaced through setOrder. bindViews
 * fills the rows and does nothing until both the view and an order exist. Calling setOrder before
 * the view exists, or onCreateView after an order is set, therefore still ends with the rows
 * filled, and every later setOrder refills them.
 */
package details;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import money.MoneyFormat;
import support.StringUtils;
import su.zenlebex.client.R;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.Place;

/**
 * The order's details: pickup, route, price, extras, payment flags and the note. Mode 1 (the
 * running taximeter shows the price itself) leaves the price out.
 */
public class OrderDetailsFragment extends Fragment {

    private Order order;
    private int mode;
    private View rootView;

    public static OrderDetailsFragment newInstance(Order order) {
        return newInstance(order, 0);
    }

    public static OrderDetailsFragment newInstance(Order order, int mode) {
        OrderDetailsFragment fragment = new OrderDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable("order", order);
        args.putInt("mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An order set through setOrder before onCreate wins over the one in the arguments.
        if (order == null) {
            order = requireArguments().getParcelable("order");
        }
        // mode is always read from the arguments and is 0 when the one-argument newInstance was
        // used.
        mode = requireArguments().getInt("mode");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_details, container, false);
        bindViews();
        return rootView;
    }

    public void setOrder(Order order) {
        this.order = order;
        bindViews();
    }

    private void setText(int viewId, CharSequence text) {
        TextView view = rootView.findViewById(viewId);
        view.setText(text);
        // Visibility follows StringUtils.isEmpty, so a null text hides the row as well.
        view.setVisibility(StringUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private void bindViews() {
        if (rootView == null || order == null) return;

        setText(R.id.detailsFrom, order.describe(requireContext()));

        List<String> route = new ArrayList<>();
        // Waypoints come first and the destination last, one address per line. With neither, the
        // joined text is empty and the route row is hidden.
        if (order.hasWaypoints()) {
            for (Place place : (List<Place>) order.getWaypoints()) {
                route.add(place.formatAddress(requireContext()));
            }
        }
        if (order.hasDestination()) {
            route.add(order.getDestination().formatAddress(requireContext()));
        }
        setText(R.id.detailsRoute, TextUtils.join("\n", route));

        String price = null;
        // A fare of zero or below shows no amount, and mode 1 shows nothing at all. Example: with
        // a tariff named Economy and a fare of 350, the row reads "Economy, " followed by the
        // formatted 350. Without a fare it shows just the tariff name.
        if (mode != 1 && order.getTotalFare() != null && order.getTotalFare().signum() > 0) {
            price = MoneyFormat.format(requireContext(), order.getTotalFare(), true);
        }
        if (mode != 1 && order.hasRate()) {
            price = price != null ? order.getTariff().getName() + ", " + price : order.getTariff().getName();
        }
        setText(R.id.detailsPrice, price);
        setText(R.id.detailsExtras, order.getExtrasText());
        setText(R.id.detailsFlags, order.getFlagsText(requireContext()));
        setText(R.id.detailsNote, order.getNote());
    }
}
