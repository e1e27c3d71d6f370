/*
 * Updates the queued and assigned preorder counters on the main screen. Each count is written to
 * its TextView, and the view and its Icon indicator are enabled when the count is positive and
 * disabled at zero or below. A positive queued count also makes flipperHelper show the
 * queued-orders panel with the given label; otherwise the panel is hidden.
 */
package su.zenlebex.client;

import android.widget.TextView;

import su.zenlebex.client.ui.icons.Icon;

class QueuedOrdersCountRunnable implements Runnable {
    final ServiceCallback callback;
    final int queued;
    final int assigned;
    final String label;

    QueuedOrdersCountRunnable(final ServiceCallback callback, final int queued, final int assigned, final String label) {
        this.callback = callback;
        this.queued = queued;
        this.assigned = assigned;
        this.label = label;
    }

    @Override
    public void run() {
        final TextView queuedOrdersView = (TextView) callback.activity.findViewById(R.id.queuedOrdersCount);
        final TextView assignedOrdersView = (TextView) callback.activity.findViewById(R.id.assignedPreordersCount);
        final Icon queuedOrdersIndicator = (Icon) callback.activity.findViewById(R.id.queuedOrdersIndicator);
        final Icon assignedOrdersIndicator = (Icon) callback.activity.findViewById(R.id.assignedPreordersIndicator);
        queuedOrdersView.setText(String.format("%d", queued));
        assignedOrdersView.setText(String.format("%d", assigned));
        // The label is used only when queued is above zero; for 0 or a negative value it is
        // ignored and hideQueuedOrders runs instead.
        if (queued > 0) {
            queuedOrdersView.setEnabled(true);
            queuedOrdersIndicator.setEnabled(true);
            callback.activity.flipperHelper.showQueuedOrders(label);
        } else {
            queuedOrdersView.setEnabled(false);
            queuedOrdersIndicator.setEnabled(false);
            callback.activity.flipperHelper.hideQueuedOrders();
        }
        if (assigned > 0) {
            assignedOrdersView.setEnabled(true);
            assignedOrdersIndicator.setEnabled(true);
        } else {
            assignedOrdersView.setEnabled(false);
            assignedOrdersIndicator.setEnabled(false);
        }
    }
}
