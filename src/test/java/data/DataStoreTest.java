/*
 * Exercises the DataStore repositories (orders, articles, chat messages) on the Robolectric
 * application. For orders it checks listing by state, the queue of next orders, moving an order to
 * a new id, and deletion. For articles and messages it checks lookups by code and by channel and
 * the read and unread status. Finally it shows that only the app's own package-replaced broadcast
 * empties the store.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import entities.OrderRecord;
import records.ArticleRecord;
import su.zenlebex.client.database.UpgradeReceiver;
import su.zenlebex.client.model.ChatChannel;
import su.zenlebex.client.model.ChatMessage;
import su.zenlebex.client.model.Order;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
    /**
     * The store is the instance that getInstance returns for the test application.
     */
    private final DataStore store = DataStore.getInstance(RuntimeEnvironment.getApplication());

    /**
     * Builds an order with just the fields these assertions read: id, status and the active flag.
     */
    private Order order(int id, Integer status, boolean active) {
        Order order = new Order();
        order.setId(id);
        order.setStatus(status);
        order.setActive(active);
        return order;
    }

    @Test
    public void orderIsSavedListedReplacedAndDeleted() {
        // Order 7 is active with status 4, order 8 is inactive with status 2, and order 9 is
        // inactive with status 100.
        store.orders.save(order(7, 4, true));
        store.orders.save(order(8, 2, false));
        store.orders.save(order(9, 100, false));

        assertEquals(Integer.valueOf(4), store.orders.findOrder(7).getStatus());
        assertTrue(store.orders.loadOrder().isActive());
        List<OrderRecord> active = store.orders.listActive();
        // Orders 7 and 8 are listed as active, with 7 first, while order 9 with status 100 shows
        // up in listCompleted instead.
        assertEquals(2, active.size());
        assertEquals(Integer.valueOf(7), active.get(0).id);
        assertEquals(Integer.valueOf(9), store.orders.listCompleted().get(0).id);
        // the queue is the open orders besides the active one
        assertEquals(Integer.valueOf(8), store.orders.findNextOrder().getId());

        // replaceOrder moves order 7 to id 70: the old record is gone and the active flag comes
        // across.
        Order replaced = store.orders.replaceOrder(7, 70);
        assertEquals(Integer.valueOf(70), replaced.getId());
        assertNull(store.orders.getRecord(7));
        assertTrue(store.orders.findOrder(70).isActive());

        store.orders.delete(70);
        assertNull(store.orders.findOrder(70));
        // After deleting 70, orders 8 and 9 are what remains.
        assertEquals(2, store.orders.listAll().size());
    }

    @Test
    public void articleIsMarkedRead() {
        ArticleRecord article = new ArticleRecord();
        article.id = 3;
        article.title = "News";
        article.messageId = "m-3";
        store.articles.save(article);

        // The read flag is set by article id, and findByCode looks the same article up by its
        // messageId.
        store.articles.setRead(3, true);

        assertTrue(store.articles.findById(3).read);
        assertEquals("News", store.articles.findByCode("m-3").title);
    }

    @Test
    public void messagesAreKeptPerChannelAndUnreadFound() {
        ChatChannel order = new ChatChannel("5", "order");
        ChatChannel operator = ChatChannel.operator();
        ChatMessage read = new ChatMessage(order, "first");
        // Status 2 is what counts this message as read; the one saved without a status counts as
        // unread.
        read.setStatus(2);
        store.messages.save(read);
        store.messages.save(new ChatMessage(order, "second"));
        store.messages.save(new ChatMessage(operator, "other"));

        // The operator channel's message is kept apart, so the order channel holds two messages
        // and one of them is unread.
        assertEquals(2, store.messages.getMessages(order).size());
        List<ChatMessage> unread = store.messages.getUnread(order);
        assertEquals(1, unread.size());
        assertEquals("second", unread.get(0).getText());
        // findLastMessage takes the channel id and returns the message saved last on that channel.
        assertEquals("second", store.messages.findLastMessage(order.getId()).getText());
        assertEquals(read.getChannelId(), store.messages.findRecord(read.getId()).channelId);
    }

    @Test
    public void upgradeOfThisPackageClearsTheStore() {
        store.orders.save(order(1, 2, false));
        ArticleRecord article = new ArticleRecord();
        article.id = 4;
        store.articles.save(article);

        // A replace broadcast for another package leaves the saved order in place.
        new UpgradeReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:other.app")));
        assertEquals(1, store.orders.listAll().size());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // The app's own replace broadcast reaches the receiver only once the main looper is idled,
        // and after that the orders and articles are empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(store.orders.listAll().isEmpty());
        assertNull(store.articles.findById(4));
    }
}
