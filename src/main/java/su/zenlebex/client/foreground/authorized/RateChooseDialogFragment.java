/*
 * Lets the user pick a rate from a list shown in a dialog. showRateDialog fetches the rates from
 * the bound service, adds the current order's rate, and opens the dialog only if at least one rate
 * remains. newInstance packs the list into the fragment arguments, onCreate unpacks it into the
 * adapter, and onCreateView binds that adapter to the list view. A tap hands the chosen Rate to
 * the parent fragment when it implements RateChooseListener. The dialog is added to that parent's
 * child fragment manager, which is how getParentFragment finds the listener later.
 */
package su.zenlebex.client.foreground.authorized;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import su.zenlebex.client.R;
import su.zenlebex.client.foreground.BaseDialogFragment;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.Rate;
import su.zenlebex.client.service.SkatServiceBinder2;

public class RateChooseDialogFragment extends BaseDialogFragment
        implements AdapterView.OnItemClickListener {

    ArrayList rates;
    ArrayAdapter rateAdapter;

    /**
     * A failed getRates call aborts with a toast. A failure reading the current order is only
     * logged, so the dialog still opens with whatever rates were fetched.
     */
    public static void showRateDialog(Fragment parent, SkatServiceBinder2 service) {
        ArrayList filter = null;
        try {
            filter = (ArrayList) service.getRates();
        } catch (RemoteException e) {
            e.printStackTrace();
            Toast.makeText(parent.getContext(), R.string.there_is_no_rates_for_taximeter, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            Order currentOrder = service.getCurrentOrder();
            if(currentOrder != null) {
                Rate rate = currentOrder.getTariff();
                // The current order's rate is offered as well, if it is usable
                if(rate != null && !rate.isDisabled()) {
                    // getRates may return null, so a list is created here and holds only the
                    // order's rate.
                    if(filter == null) filter = new ArrayList();
                    // Rate equality decides the contains check, so a rate equal to one already
                    // fetched is not listed twice.
                    if (!filter.contains(rate.copy()))
                        filter.add(rate.copy());
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Example: getRates returns an empty list and there is no current order, so the user gets
        // a toast and no dialog is added.
        if (filter == null || filter.size() == 0) {
            Toast.makeText(parent.getContext(), R.string.there_is_no_avialable_rates, Toast.LENGTH_SHORT).show();
            return;
        }

        RateChooseDialogFragment f = RateChooseDialogFragment
                .newInstance(filter);

        FragmentTransaction ft = parent.getChildFragmentManager().beginTransaction();
        // The fragment is added with a tag and no container view, and it belongs to the parent's
        // child manager, so onItemClick can reach the parent through getParentFragment.
        ft.add(f, "RateChooseDialogFragment");
        ft.commit();
    }

    public static RateChooseDialogFragment newInstance(ArrayList rates) {
        RateChooseDialogFragment f = new RateChooseDialogFragment();
        Bundle args = new Bundle();
        // Keeping the rates in the arguments lets the fragment rebuild its list when it is
        // recreated; this requires the elements to be Parcelable.
        args.putParcelableArrayList("rates", rates);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created before the arguments check, so onCreateView always has one to
        // bind. With no arguments the list stays empty and the emptyList view is shown instead.
        rateAdapter = new ArrayAdapter(requireContext(), R.layout.item_list_string);

        Bundle arguments = getArguments();
        if (arguments == null) {
            return;
        }

        this.rates = arguments.getParcelableArrayList("rates");
        rateAdapter.addAll(rates);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_start_taximeter_dialog, container, false);

        ListView ratesList = view.findViewById(R.id.ratesList);
        ratesList.setEmptyView(view.findViewById(R.id.emptyList));
        ratesList.setOnItemClickListener(this);
        ratesList.setAdapter(rateAdapter);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Fragment parentFragment = getParentFragment();

        // If the parent is not a listener, the selection is dropped, but the dialog is still
        // dismissed.
        if (parentFragment instanceof RateChooseListener) {
            ((RateChooseListener) parentFragment)
                    .onRateChosen((Rate) rateAdapter.getItem(position));
        }
        dismiss();
    }

    public interface RateChooseListener {
        void onRateChosen(Rate rate);
    }
}
