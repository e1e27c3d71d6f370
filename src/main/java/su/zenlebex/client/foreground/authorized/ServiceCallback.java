/*
 * Relays callbacks from the remote status service to a StatusPanelFragment. Each callback method
 * posts its work to the fragment's mainHandler, so navigation, dialogs and panel updates run on
 * the main thread rather than on the thread that delivered the call. Session-related callbacks
 * first ask the service to open the chat and then hand a prompt to one of the fragment's ask/show
 * methods. Status callbacks pass their values straight to the top, bottom or notification child
 * panels.
 */
package su.zenlebex.client.foreground.authorized;

import android.os.Bundle;
import android.os.RemoteException;

import androidx.appcompat.app.AlertDialog;

import app.support.NavOptionsHelper;

import org.joda.time.DateTime;

import su.zenlebex.client.R;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.service.StatusCallback;

class ServiceCallback extends StatusCallback.Stub {
    /**
     * Kept for the callback's whole life; the code reads the fragment's package-private
     * mainHandler, service and child panels through it.
     */
    final StatusPanelFragment fragment;
    ServiceCallback(StatusPanelFragment fragment){
        this.fragment = fragment;
    }
    @Override
    public void onDisconnected() {
        // On disconnect the nested navigation moves to the permissions screen.
        fragment.mainHandler.post(() -> fragment.getNavController().navigate(R.id.permissionsFragment, null, NavOptionsHelper.getDefaultNavOptions()));
    }

    @Override
    public void onMessage(final String session) {
        fragment.mainHandler.post(() -> {
            // The availability check runs inside the posted task, when it actually executes, not
            // when the callback arrived.
            if (fragment.isServiceAvailable()) {
                try {
                    // A failed openChat is ignored, so the session prompt below is shown anyway.
                    fragment.service.openChat();
                } catch (RemoteException ignored) {

                }
                fragment.showSessionInit(session);
            }
        });
    }

    @Override
    public void onEvent(final String profileTitle, final int id) {
        fragment.mainHandler.post(() -> {
            // requireContext throws IllegalStateException if the fragment is no longer attached
            // when this task runs.
            final AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext());
            // The dialog cannot be dismissed by back or outside touch, so the user must press yes,
            // which selects profile id through the service, or no, which only closes it.
            builder
                    .setMessage(String.format(fragment.getString(R.string.profile_proposal), profileTitle))
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        if(fragment.isServiceAvailable()) {
                            try {
                                fragment.service.selectProfile(id);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton(R.string.no, (dialog, which) -> dialog.cancel());
            final AlertDialog alert = builder.create();
            alert.show();
        });
    }

    @Override
    public void onBalanceChanged(final String name, final double price) {
        fragment.mainHandler.post(() -> {
            if(fragment.isServiceAvailable()) {
                try {
                    fragment.service.openChat();
                } catch (RemoteException ignored) {

                }
                fragment.askStartSession(name, price);
            }
        });
    }

    @Override
    public void onTransactionDone(final String name, final double price, final String billingDate) {
        fragment.mainHandler.post(() -> {
            if(fragment.isServiceAvailable()) {
                try {
                    fragment.service.openChat();
                } catch (RemoteException ignored) {

                }
                // The billing date string is parsed by Joda's DateTime string constructor, which
                // takes ISO-8601 text and throws IllegalArgumentException on other input.
                fragment.askSessionWithBillingDate(name, price, new DateTime(billingDate).toDate());
            }
        });
    }

    @Override
    public void onProgressChanged(final int progress) {
        // The progress value is shown as the pre-orders count.
        fragment.mainHandler.post(() -> fragment.topStatusPanel.setPreOrdersCount(progress));
    }

    @Override
    public void onOrderAccepted(final Order order, final int orderTypeId, final long timeoutTimestamp) {
        fragment.mainHandler.post(() -> {
            final Bundle args = new Bundle();
            // These three keys are the argument names the order ask screen must read.
            args.putInt("mode", orderTypeId);
            args.putParcelable("order", order);
            args.putLong("timeoutTimestamp", timeoutTimestamp);
            try{
                // If the order ask screen is already current, nothing happens and the new
                // arguments are not delivered, so a second copy is never stacked; an
                // IllegalStateException from the navigation lookup is dropped and the prompt is
                // skipped.
                if(!(fragment.getNavController().getCurrentDestination() != null
                        && fragment.getNavController().getCurrentDestination().getId() == R.id.orderAskFragment))
                    fragment.getNavController().navigate(R.id.orderAskFragment, args, NavOptionsHelper.getDefaultNavOptions());
            }
            catch (IllegalStateException ignored){

            }
        });
    }

    @Override
    public void onStatusChanged(final int status) {
        fragment.mainHandler.post(() -> fragment.topStatusPanel.setConnectionState(status));
    }

    @Override
    public void onOrderUpdated(final Order order, final long timeoutTimestamp) {
        // Updates carry their own timeout and go to the in-app notification panel, not to a new
        // screen.
        fragment.mainHandler.post(() -> fragment.inAppNotifications.setNextOrder(order,timeoutTimestamp) );
    }

    @Override
    public void onStateFlags(final boolean gpsEnabled, final int gpsSignal, final int gpsAccuracy) {
        fragment.mainHandler.post(() -> fragment.topStatusPanel.setGpsStatus(gpsEnabled, gpsSignal, gpsAccuracy));
    }

    @Override
    public void onCodeReceived(final int freeOrdersDdl) {
        // The single received value is shown as the prepaid-until value.
        fragment.mainHandler.post(() -> fragment.topStatusPanel.setPrepaidUntil(freeOrdersDdl));
    }

    @Override
    public void onDetailsReceived(final int bonusesDdl,
			                      final int prepaidDdl,
			                      final boolean isGpsFactor,
			                      final String carPlate) {
        // The bottom panel receives the two deadlines and the car plate.
        fragment.mainHandler.post(() -> fragment.bottomStatusPanel.setDetails(bonusesDdl, prepaidDdl, carPlate));
    }

    @Override
    public void onStarted() {
        fragment.mainHandler.post(() -> {});
    }

    @Override
    public void onStopped() {
        // A stopped service brings up the full-screen login dialog.
        fragment.mainHandler.post(() -> fragment.showLoginDialog());
    }

    @Override
    public void onPriceChanged(final String name, final double price, final int duration) {
        fragment.mainHandler.post(() -> {
            if(fragment.isServiceAvailable()) {
                try {
                    fragment.service.openChat();
                } catch (RemoteException e) {

                }
                // The duration is passed on unchanged; the fragment formats it.
                fragment.askSessionWithDuration(name, price, duration);
            }
        });
    }
};
