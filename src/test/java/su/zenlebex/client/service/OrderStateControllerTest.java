/*
 * Tests the OrderStateController owned by a created SkatService. It covers a status change, the
 * waiting timer, paid waiting that starts on its own, and saving then reading back state. setUp
 * makes order 5 with status 3 the current order for every test. The timer runs on main-looper
 * time, which tick advances.
 */
package su.zenlebex.client.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import su.zenlebex.client.model.Order;

@RunWith(RobolectricTestRunner.class)
public class OrderStateControllerTest {

    private SkatService service;
    private OrderStateController holder;
    private Order order;

    @Before
    public void setUp() {
        service = Robolectric.buildService(SkatService.class).create().get();
        holder = service.orderHolder;
        order = new Order();
        order.setId(5);
        order.setStatus(3);
        holder.setOrder(order);
    }

    private void tick(int seconds) {
        // idleFor moves Robolectric's main-looper clock forward and runs every task that falls due
        // in that span, such as each timer step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void statusFourReactivatesTheOrderAndSavesIt() {
        order.setActive(false);
        holder.setOrderStatus(4);

        assertTrue(order.isActive());
        // The copy saved in dataStore.orders carries the new status too, not just the order object
        // in memory.
        assertEquals(Integer.valueOf(4), service.dataStore.orders.findOrder(5).getStatus());
    }

    @Test
    public void freeWaitingOnPlaceCountsDownAndExpires() {
        holder.startTimerWith(2, true);
        assertEquals(Integer.valueOf(2), holder.getTimerValue());

        holder.startCountdown();
        tick(1);
        // Once counting, the value reads as minus the remaining seconds: 2 s free time minus 1 s
        // elapsed gives -1.
        assertEquals(Integer.valueOf(-1), holder.getTimerValue());
        assertFalse(holder.timerExpired);
        tick(1);
        // At 2 s the remaining time reaches zero and the timer is marked expired.
        assertTrue(holder.timerExpired);
    }

    @Test
    public void withWaitAutostartPaidWaitingStartsWhenFreeTimeEnds() {
        // commit() writes synchronously, so the service sees "wait_autostart" = "1" when the free
        // time ends.
        service.prefs.edit().putString("wait_autostart", "1").commit();
        service.applyOrderStatus(11);
        holder.startTimerWith(1, true);
        holder.startCountdown();
        tick(1);

        // With autostart on, the end of the 1 s free time moves the order to status 7 instead of
        // marking the timer expired.
        assertEquals(Integer.valueOf(7), order.getStatus());
        assertFalse(holder.timerExpired);
    }

    @Test
    public void savedStateIsReadBackOnRestart() {
        holder.currentPage = 3;
        holder.startTimerWith(120, true);
        holder.startCountdown();
        holder.saveStateToFile();
        // saveStateToFile posts the write to writeHandler's looper, and idling that looper
        // finishes the write before a new controller reads the file.
        shadowOf(holder.writeHandler.getLooper()).idle();

        // The new controller reads the saved file while it is built; 120 s counted down with no
        // time passing reads back as -120.
        OrderStateController restored = new OrderStateController(service, service.dataStore);
        assertEquals(3, restored.currentPage);
        assertEquals(Integer.valueOf(-120), restored.getTimerValue());
        assertEquals(Integer.valueOf(5), restored.currentOrder.getId());
    }
}
