/*
 * Shows a list's empty view as one of two panels: a loading panel while data is awaited, and an
 * empty-list panel afterwards. The flag starts true and setLoading switches the panels. Any
 * adapter change reported after setAdapter turns loading off.
 */
package su.zenlebex.client.ui.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import su.zenlebex.client.R;

public class LoadingListView extends ListView{
    private boolean loading = true;

    public LoadingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Both panels must exist inside the empty view. If either lookup fails nothing changes, so the
     * empty view's own layout decides which panel is visible.
     */
    private void refreshEmptyView() {
        View emptyView = getEmptyView();

        if (emptyView != null) {
            LinearLayout emptyListEmpty = (LinearLayout) emptyView.findViewById(R.id.emptyListEmpty);
            LinearLayout emptyListLoading = (LinearLayout) emptyView.findViewById(R.id.emptyListLoading);

            if (emptyListEmpty != null && emptyListLoading != null){
                emptyListEmpty.setVisibility(loading ? View.GONE : View.VISIBLE);
                emptyListLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
        }
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        refreshEmptyView();
    }

    public void setAdapter(final ListAdapter adapter) {
        super.setAdapter(adapter);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onInvalidated() {
            }

            @Override
            public void onChanged() {
                // The first data change ends loading, even one that leaves the adapter empty. An
                // empty result therefore shows the empty panel rather than the loading panel.
                setLoading(false);
            }
        });
    }
}
