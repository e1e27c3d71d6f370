/*
 * Checks that an OrdersCallback added through the binder returned by onBind hears
 * notifyOrdersUpdated, and stops hearing it once it is removed.
 */
package su.zenlebex.client.service;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SkatServiceBinderTest {

    @Test
    public void orderListScreensHearUpdatesUntilTheyLeave() throws Exception {
        SkatService service = Robolectric.buildService(SkatService.class).create().get();
        SkatServiceBinder2 binder = (SkatServiceBinder2) service.onBind(new Intent());
        List<List> updates = new ArrayList<>();
        // Only onOrdersUpdated records anything; the other two callbacks are empty because this
        // test does not use them.
        OrdersCallback screen = new OrdersCallback.Stub() {
            @Override
            public void onOrdersUpdated(List orders) {
                updates.add(orders);
            }

            @Override
            public void onOrdersClosed(List orders) {
            }

            @Override
            public void onFreeOrdersUpdated(List orders) {
            }
        };

        binder.addOrdersListener(screen);
        service.notifyOrdersUpdated();
        binder.removeOrdersListener(screen);
        service.notifyOrdersUpdated();

        // Of the two notifyOrdersUpdated calls, only the first is heard. No looper is idled, so
        // the count depends on listeners being called before notifyOrdersUpdated returns.
        assertEquals(1, updates.size());
    }
}
