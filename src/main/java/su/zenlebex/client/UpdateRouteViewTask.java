/*
 * Redraws the route on taxRoutePointsView from an order and sets the info button's visibility.
 * These are the same steps BindOrderViewTask takes for its own route view, except that any
 * exception here is caught and printed.
 */
package su.zenlebex.client;

import android.view.View;

import su.zenlebex.client.model.Order;
import su.zenlebex.client.ui.RouteToggleView;

    class UpdateRouteViewTask implements Runnable {
        final Order order;
        final ServiceCallback callback;

        UpdateRouteViewTask(ServiceCallback callback, Order order) {
            this.callback = callback;
            this.order = order;
        }

        @Override
        public void run() {
            try {
                RouteToggleView routePointsView = (RouteToggleView) callback.activity.findViewById(R.id.taxRoutePointsView);
                // The route view is reset before src, dst and waypoints are set again.
                routePointsView.reset();
                if (order.hasSrc())
                    routePointsView.setSrc(order.getSrc());
                if (order.hasDst())
                    routePointsView.setDst(order.getDst());

                routePointsView.setWaypoints(order.getWaypoints());
                // Both branches set visibility because the same button serves every order.
                if (order.isInfoHidden()){
                    callback.activity.findViewById(R.id.taxShowInfoButton).setVisibility(View.GONE);
                }
                else{
                    callback.activity.findViewById(R.id.taxShowInfoButton).setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
