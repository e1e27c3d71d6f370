/*
 * Prompts to start the taximeter when the reported speed exceeds a threshold while the active
 * order is still in a waiting status. It subscribes to three "SkatServiceState" channels: active
 * order (code 4), order updates (10) and speed (7). All handlers run on the service's main looper,
 * so the order, asking and disabled fields are shared without locking. The ask dialog is shown or
 * hidden by broadcasting code 11 with "showAskDialog".
 */
package su.zenlebex.client.service;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import broadcast.StateBroadcaster;
import sound.SoundPlayer;
import app.orders.OrderStatusChecks;

import su.zenlebex.client.App;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.Rate;

public class TaximeterNotStartedNotificator {
  /**
   * Set by disable() to suppress asking. It is cleared once speed drops to the threshold or below,
   * so the prompt can return on the next movement.
   */
  boolean        disabled = false;
  /**
   * True while the dialog has been requested. It stops every speed update from replaying the
   * sound, and lets hideDialog skip the broadcast when nothing is shown.
   */
  boolean        asking   = false;
  StateBroadcaster stateClient;
  SoundPlayer      notifier;
  SharedPreferences     preferences;

  ResultReceiver orderReceiver;
  long           orderSubscription;
  Order          order;

  ResultReceiver speedReceiver;
  long           speedSubscription;

  ResultReceiver orderUpdateReceiver;
  long           orderUpdateSubscription;

  public TaximeterNotStartedNotificator(SkatService service, StateBroadcaster stateClient, SoundPlayer notifier) {
    this.stateClient = stateClient;
    this.notifier = notifier;
    preferences = App.getPreferencesFor(service);

    speedReceiver = new ResultReceiver(new Handler(service.getMainLooper())) {
      @Override
      protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Speed updates are ignored unless there is an order in a waiting status.
        if (order != null && OrderStatusChecks.isWaitingStatus(order.getStatus())) {
          double   speed = resultData.getDouble("speed");
          Rate rate  = order.getTariff();

          // Without a tariff the threshold is 10: speed 12 asks to start, while speed 10 counts as
          // not above and hides the dialog.
          double requiredSpeedThreshold = rate == null ? 10 : rate.getSpeedThreshold();
          if (speed > requiredSpeedThreshold) {
            askToStart();
          } else {
            disabled = false;
            hideDialog();
          }
        }
      }
    };
    speedSubscription = stateClient.subscribe(
      "SkatServiceState",
      7,
      speedReceiver
    );

    orderReceiver = new ActiveOrderReceiver(new Handler(service.getMainLooper()));
    orderSubscription = stateClient.subscribe("SkatServiceState", 4, orderReceiver);

    orderUpdateReceiver = new ResultReceiver(new Handler(service.getMainLooper())) {
      @Override
      public void onReceiveResult(int resultCode, Bundle resultData) {
        if (order == null) return;

        resultData.setClassLoader(Order.class.getClassLoader());

        int id = resultData.getInt("orderId");
        // Updates for other orders are ignored. A matching update replaces the order and hides the
        // dialog, and the next speed update re-checks its status.
        if (id != order.getId().intValue()) return;

        order = resultData.getParcelable("order");
        hideDialog();
      }
    };
    orderUpdateSubscription = stateClient.subscribe(
      "SkatServiceState",
      10,
      orderUpdateReceiver
    );
  }

  private void askToStart() {
    // The "cfrmNotStartedTaximeter" preference defaults to true.
    if (preferences.getBoolean("cfrmNotStartedTaximeter", true)
      && !disabled
      && !asking) {
      asking = true;
      notifier.play("sound:taximeter:start_ask");
      Bundle extra = new Bundle();
      extra.putBoolean("showAskDialog", true);
      stateClient.broadcast(
        "SkatServiceState",
        11,
        extra);
    }
  }

  private void hideDialog() {
    setDialogVisible(false);
  }

  private void setDialogVisible(boolean visible) {
    // Both callers end up broadcasting showAskDialog false. Passing true only forces that
    // broadcast even when no dialog was requested, which stop relies on.
    if (visible || asking) {
      asking = false;
      notifier.stop();
      Bundle extra = new Bundle();
      extra.putBoolean("showAskDialog", false);
      stateClient.broadcast(
        "SkatServiceState",
        11,
        extra);
    }
  }

  public void disable() {
    disabled = true;
    hideDialog();
  }

  public void stop() {
    setDialogVisible(true);

    stateClient.unsubscribe("SkatServiceState", 7, speedSubscription);
    stateClient.unsubscribe("SkatServiceState", 4, orderSubscription);
    stateClient.unsubscribe("SkatServiceState", 10, orderUpdateSubscription);
  }

  class ActiveOrderReceiver extends ResultReceiver {
    ActiveOrderReceiver(Handler handler) {
      super(handler);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
      resultData.setClassLoader(Order.class.getClassLoader());
      // An empty bundle means there is no active order; any change of active order hides the
      // dialog.
      order = resultData.isEmpty() ? null : resultData.getParcelable("activeOrder");
      hideDialog();
    }
  }
}
