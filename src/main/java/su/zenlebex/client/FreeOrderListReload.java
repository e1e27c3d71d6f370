/*
 * Replaces the free orders adapter's items with a new list of strings while keeping the list's
 * scroll position, then clears the activity's free-orders loading flag.
 */
package su.zenlebex.client;

import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.util.List;

class FreeOrderListReload implements Runnable {
    private final ServiceCallback callback;
    private final List items;

    FreeOrderListReload(ServiceCallback callback, List items) {
        this.callback = callback;
        this.items = items;
    }

    @Override
    public void run() {
        ListView lv = (ListView) callback.activity.findViewById(R.id.freeOrderListView);
        lv.setEmptyView(callback.activity.findViewById(R.id.empty_orders_list));
        int position = lv.getFirstVisiblePosition();
        View listItem = lv.getChildAt(0);
        // The offset is the first visible row's top in pixels, or 0 when no row is laid out;
        // position 5 with offset -30 means row 5 sits 30 px above the top.
        int offset = (listItem == null) ? 0 : listItem.getTop();
        // запоминаем текущий скролл
        Log.d("skat", "Текущая прокрутка " + position + " " + offset);
        // A failure here is only printed, so the scroll restore and the loading flag below still
        // run.
        try {
            callback.activity.freeOrdersAdapter.replaceItems((String[]) items.toArray(new String[items.size()]));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // восстанавливаем скролл
        Log.d("skat", "Возвращаем прокрутку " + position + " " + offset);
        lv.setSelectionFromTop(position, offset);
        callback.activity.setFreeOrdersLoading(false);
    }
}
