/*
 * Shows the adapter's global extras as a multiple-choice list, ticks those the order already has,
 * and on OK hands the ticked set to the service. The caller fills the adapter through setItems
 * before calling show. An extra already on the order is sent as that same OrderExtra object. A
 * newly ticked extra is made by toOrderExtra.
 */
package extras;

import android.app.AlertDialog;
import android.content.Context;
import android.os.RemoteException;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client.R;
import su.zenlebex.client.model.GlobalExtra;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.OrderExtra;
import su.zenlebex.client.service.SkatServiceBinder2;

/**
 * The order's extras to tick; on OK the ticked ones are sent to the service ($SETEXTRAS).
 */
public class OrderExtrasDialog {

    public final ExtrasAdapter adapter;
    private final Context context;
    private final SkatServiceBinder2 service;
    private final Order order;

    public OrderExtrasDialog(Context context, SkatServiceBinder2 service, Order order) {
        this.context = context;
        this.service = service;
        this.order = order;
        adapter = new ExtrasAdapter(context);
    }

    public static class ExtrasAdapter extends ArrayAdapter<GlobalExtra> {
        ExtrasAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_multiple_choice);
        }

        public void setItems(List<GlobalExtra> items) {
            clear();
            addAll(items);
        }
    }

    private OrderExtra findOrderExtra(GlobalExtra extra) {
        if (order.hasExtras()) {
            for (OrderExtra orderExtra : (List<OrderExtra>) order.getExtras()) {
                // Matches by the global extra's entity id, cast to Integer and unboxed to compare
                // with the int extra id. An extra with no entity id never matches.
                if (extra.getEntityId() != null && orderExtra.getExtraId() == (Integer) extra.getEntityId()) {
                    return orderExtra;
                }
            }
        }
        return null;
    }

    public void show() {
        final ListView list = new ListView(context);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(adapter);
        // Ticks follow the adapter's order, so position i means adapter item i both here and in
        // apply.
        for (int i = 0; i < adapter.getCount(); i++) {
            list.setItemChecked(i, findOrderExtra(adapter.getItem(i)) != null);
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.extras)
                .setView(list)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> apply(list.getCheckedItemPositions()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The list sent holds only the ticked extras, in adapter order. It is empty when nothing is
     * ticked, and unticked extras are simply left out.
     */
    private void apply(SparseBooleanArray checked) {
        List<OrderExtra> extras = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (checked.get(i)) {
                OrderExtra extra = findOrderExtra(adapter.getItem(i));
                extras.add(extra != null ? extra : adapter.getItem(i).toOrderExtra());
            }
        }
        try {
            service.filterOrderExtras(extras);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
