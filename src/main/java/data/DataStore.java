/*
 * Keeps the app's records in one SQLite database of five tables that all share the same
 * three-column layout. A typed view per record kind (Orders, Articles, Chats, Messages, Extras)
 * sits on the private put/get/list/remove helpers. Each view turns a record into JSON text through
 * its model class or Gson on the way in and parses it back on the way out, so the tables never see
 * single fields. getInstance hands out one instance per application context. The row helpers are
 * synchronized on that instance, so calls from several threads run one at a time.
 */
package data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import app.orders.OrderStatusChecks;
import entities.OrderRecord;
import records.ArticleRecord;
import records.ChatChannelRecord;
import records.ChatMessageRecord;
import su.zenlebex.client.model.ChatChannel;
import su.zenlebex.client.model.ChatMessage;
import su.zenlebex.client.model.GlobalExtra;
import su.zenlebex.client.model.Order;

/**
 * The app's local store (SQLite): orders, articles, chat channels and messages, global extras.
 * Every table holds rows of id, ref (a second key: a message's channel, an article's push
 * message id) and data, the JSON of the record; rows keep their insertion order.
 */
public class DataStore extends SQLiteOpenHelper {
    /**
     * Every name here gets a table in onCreate, is dropped in onUpgrade and is emptied by clear(),
     * so a new kind of record needs only a new name here. The names are pasted into SQL text, so
     * they must stay plain identifiers.
     */
    private static final String[] TABLES = {"orders", "articles", "channels", "messages", "extras"};

    private static DataStore instance;

    private final Context context;

    private final Gson gson = new Gson();

    public final Orders orders = new Orders();
    public final Articles articles = new Articles();
    public final Chats chats = new Chats();
    public final Messages messages = new Messages();
    public final Extras extras = new Extras();

    public static synchronized DataStore getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A call with a different application context builds a new helper; otherwise the same
        // helper is returned to every caller.
        if (instance == null || instance.context != app) {
            instance = new DataStore(app);
        }
        return instance;
    }

    private DataStore(Context context) {
        // Database file skat.db at schema version 1. Raising the version runs onUpgrade, which
        // drops every table together with its data.
        super(context, "skat.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : TABLES) {
            // id is the primary key, so put can find an existing row by it. The implicit rowid
            // gives list its insertion order.
            db.execSQL("CREATE TABLE " + table + " (id TEXT PRIMARY KEY, ref TEXT, data TEXT)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is no migration: all local records are lost on a version change and the tables are
        // rebuilt empty.
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    /**
     * Empties every table.
     */
    public synchronized void clear() {
        for (String table : TABLES) {
            clear(table);
        }
    }

    private synchronized void clear(String table) {
        getWritableDatabase().delete(table, null, null);
    }

    /**
     * Works as an upsert: it updates the row with this id and inserts only when no row matched.
     * Saving twice therefore keeps one row and its rowid, and with it the record's place in list
     * order. The id is turned to text with String.valueOf, so the Integer 5 and the String "5"
     * address the same row.
     */
    private synchronized void put(String table, Object id, String ref, String data) {
        ContentValues values = new ContentValues();
        values.put("id", String.valueOf(id));
        values.put("ref", ref);
        values.put("data", data);
        SQLiteDatabase db = getWritableDatabase();
        if (db.update(table, values, "id = ?", new String[]{String.valueOf(id)}) == 0) {
            db.insert(table, null, values);
        }
    }

    private synchronized String get(String table, Object id) {
        try (Cursor c = getReadableDatabase().query(table, new String[]{"data"}, "id = ?",
                new String[]{String.valueOf(id)}, null, null, null)) {
            // Returns null when no row has this id. The cursor is closed by the try-with-resources
            // block either way.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * The data of the rows with the given ref, or of all rows when ref is null, oldest first.
     */
    private synchronized List<String> list(String table, String ref) {
        List<String> result = new ArrayList<>();
        // Ordering by rowid keeps insertion order because put updates rows in place instead of
        // re-inserting them. A record that was deleted and then saved again moves to the end.
        try (Cursor c = getReadableDatabase().query(table, new String[]{"data"}, ref == null ? null : "ref = ?",
                ref == null ? null : new String[]{ref}, null, null, "rowid")) {
            while (c.moveToNext()) {
                result.add(c.getString(0));
            }
        }
        return result;
    }

    private synchronized void remove(String table, Object id) {
        getWritableDatabase().delete(table, "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Orders, stored as Order JSON. Open orders are those without a cancel or closing status;
     * the queue is the open orders other than the active one.
     */
    public class Orders {
        /**
         * Parses the stored JSON through the Order model and returns null when no row has this id.
         */
        public Order findOrder(Integer id) {
            String data = get("orders", id);
            return data == null ? null : new Order(data);
        }

        public OrderRecord getRecord(Integer id) {
            Order order = findOrder(id);
            return order == null ? null : order.entity;
        }

        public List<OrderRecord> listAll() {
            List<OrderRecord> result = new ArrayList<>();
            for (String data : list("orders", null)) {
                result.add(new Order(data).entity);
            }
            return result;
        }

        public List<OrderRecord> listActive() {
            return byStatus(false);
        }

        public List<OrderRecord> listCompleted() {
            return byStatus(true);
        }

        /**
         * Splits listAll by whether OrderStatusChecks.isCancelStatus holds for the record's
         * status. listActive gets the records where it is false and listCompleted those where it
         * is true, so every order lands in exactly one of the two lists.
         */
        private List<OrderRecord> byStatus(boolean closed) {
            List<OrderRecord> result = new ArrayList<>();
            for (OrderRecord record : listAll()) {
                if (OrderStatusChecks.isCancelStatus(record.status) == closed) {
                    result.add(record);
                }
            }
            return result;
        }

        /**
         * Keeps only the open orders whose active flag is not TRUE, in insertion order. A null
         * active counts as not active.
         */
        public List<OrderRecord> getQueue() {
            List<OrderRecord> result = new ArrayList<>();
            for (OrderRecord record : listActive()) {
                if (!Boolean.TRUE.equals(record.active)) {
                    result.add(record);
                }
            }
            return result;
        }

        public Order findNextOrder() {
            List<OrderRecord> queue = getQueue();
            // Returns the oldest queued order wrapped in a new Order, or null when the queue is
            // empty.
            return queue.isEmpty() ? null : new Order(queue.get(0));
        }

        /**
         * The order marked active, or null.
         */
        public Order loadOrder() {
            // Scans in insertion order and returns on the first record flagged TRUE, so a later
            // order that is also flagged is never returned.
            for (OrderRecord record : listAll()) {
                if (Boolean.TRUE.equals(record.active)) {
                    return new Order(record);
                }
            }
            return null;
        }

        /**
         * Direct (driver-made) orders the server has not registered yet.
         */
        public List<OrderRecord> getUnregistered() {
            List<OrderRecord> result = new ArrayList<>();
            for (OrderRecord record : listAll()) {
                // A null direct or synced counts as false, so a direct order stays listed until
                // synced is set to true.
                if (Boolean.TRUE.equals(record.direct) && !Boolean.TRUE.equals(record.synced)) {
                    result.add(record);
                }
            }
            return result;
        }

        /**
         * Marks every order that getUnregistered returns at the time of this call, not a set the
         * caller passes in. An order saved after the caller's own query is therefore marked as
         * well.
         */
        public void markRegistered() {
            for (OrderRecord record : getUnregistered()) {
                record.synced = true;
                saveRecord(record);
            }
        }

        /**
         * Returns the order as stored.
         */
        public Order save(Order order) {
            // Writes through saveRecord and reads the order back, so the caller gets it as parsed
            // from its stored JSON.
            saveRecord(order.entity);
            return findOrder(order.getId());
        }

        public void saveRecord(OrderRecord record) {
            // Order rows carry no ref. The JSON comes from the Order model built around the
            // record.
            put("orders", record.id, null, new Order(record).toJson().toString());
        }

        public void delete(Integer id) {
            remove("orders", id);
        }

        /**
         * Moves the stored order to the new id; null when no order has the old one.
         */
        public Order replaceOrder(Integer oldId, int newId) {
            // The old row is deleted before the save, so the order comes back as a new row at the
            // end of the list order. Example: moving order 12 to 40 leaves no row 12 and one row
            // 40.
            Order order = findOrder(oldId);
            if (order == null) {
                return null;
            }
            delete(oldId);
            order.setId(newId);
            return save(order);
        }

        public void clear() {
            DataStore.this.clear("orders");
        }
    }

    /**
     * Articles; findByCode looks an article up by the id of the push message that brought it.
     */
    public class Articles {
        public ArticleRecord findById(Integer id) {
            String data = get("articles", id);
            return data == null ? null : gson.fromJson(data, ArticleRecord.class);
        }

        public ArticleRecord findByCode(String code) {
            // Queries the ref column, which save fills with the record's messageId, and returns
            // the first article saved for that code, or null when there is none.
            List<String> found = list("articles", code);
            return found.isEmpty() ? null : gson.fromJson(found.get(0), ArticleRecord.class);
        }

        public List<ArticleRecord> listAll() {
            List<ArticleRecord> result = new ArrayList<>();
            for (String data : list("articles", null)) {
                result.add(gson.fromJson(data, ArticleRecord.class));
            }
            return result;
        }

        public void save(ArticleRecord record) {
            // messageId goes into ref so that findByCode can query it.
            put("articles", record.id, record.messageId, gson.toJson(record));
        }

        public void setRead(Integer id, boolean read) {
            // An unknown id changes nothing.
            ArticleRecord record = findById(id);
            if (record != null) {
                record.read = read;
                save(record);
            }
        }

        public void delete(Integer id) {
            remove("articles", id);
        }

        public void clear() {
            DataStore.this.clear("articles");
        }
    }

    /**
     * Chat channels by id.
     */
    public class Chats {
        public ChatChannelRecord findRecord(String id) {
            String data = get("channels", id);
            if (data == null) {
                return null;
            }
            ChatChannelRecord record = new ChatChannelRecord();
            record.id = id;
            record.data = data;
            // serverId is read from the channel's own JSON (toJson(true), field "id") and is null
            // when that field is missing. The record's id stays the key it was looked up by.
            record.serverId = new ChatChannel(data).toJson(true).optString("id", null);
            return record;
        }

        public ChatChannel find(String id) {
            ChatChannelRecord record = findRecord(id);
            return record == null ? null : new ChatChannel(record.data);
        }

        /**
         * A channel saved without a member keeps the stored one. Returns the channel as stored.
         */
        public ChatChannel save(ChatChannel channel) {
            ChatChannel stored = find(channel.getId());
            // This changes the channel object the caller passed in: after the call its member is
            // the stored one.
            if (channel.getMember() == null && stored != null) {
                channel.setMember(stored.getMember());
            }
            put("channels", channel.getId(), null, channel.toJson().toString());
            return find(channel.getId());
        }
    }

    /**
     * Chat messages, kept per channel in arrival order. Unread: not yet delivered (status below 2).
     */
    public class Messages {
        public ChatMessageRecord findRecord(String id) {
            String data = get("messages", id);
            return data == null ? null : record(data);
        }

        public List<ChatMessageRecord> listAll() {
            List<ChatMessageRecord> result = new ArrayList<>();
            for (String data : list("messages", null)) {
                result.add(record(data));
            }
            return result;
        }

        /**
         * Builds the record from the parsed message's id and channel id and keeps the raw JSON as
         * its data.
         */
        private ChatMessageRecord record(String data) {
            ChatMessage message = new ChatMessage(data);
            ChatMessageRecord record = new ChatMessageRecord();
            record.id = message.getId();
            record.channelId = message.getChannelId();
            record.data = data;
            return record;
        }

        public ChatMessage save(ChatMessage message) {
            // The channel id becomes the ref, which getMessages and findLastMessage query. The
            // message is then read back so the caller gets what is stored.
            put("messages", message.getId(), message.getChannelId(), message.toJson().toString());
            return new ChatMessage(get("messages", message.getId()));
        }

        public List<ChatMessage> getMessages(ChatChannel channel) {
            List<ChatMessage> result = new ArrayList<>();
            for (String data : list("messages", channel.getId())) {
                result.add(new ChatMessage(data));
            }
            return result;
        }

        public List<ChatMessage> getUnread(ChatChannel channel) {
            List<ChatMessage> result = new ArrayList<>();
            for (ChatMessage message : getMessages(channel)) {
                // optInt gives 0 when the status is missing, so a message without a status counts
                // as unread.
                if (message.toJson().optInt("status") < 2) {
                    result.add(message);
                }
            }
            return result;
        }

        public ChatMessage findLastMessage(String channelId) {
            // Returns the channel's last row by rowid, or null for a channel with no messages. A
            // resaved message keeps its place, so this is the last message first saved, not the
            // one updated last.
            List<String> found = list("messages", channelId);
            return found.isEmpty() ? null : new ChatMessage(found.get(found.size() - 1));
        }
    }

    /**
     * Global extras, stored as GlobalExtra JSON.
     */
    public class Extras {
        public ExtraData find(Integer id) {
            String data = get("extras", id);
            return data == null ? null : extra(data);
        }

        public List<ExtraData> listAll() {
            List<ExtraData> result = new ArrayList<>();
            for (String data : list("extras", null)) {
                result.add(extra(data));
            }
            return result;
        }

        public void add(ExtraData data) {
            // Serialised through a GlobalExtra built from the entity; extras rows carry no ref.
            put("extras", data.id, null, new GlobalExtra(data).toJson().toString());
        }

        public void clear() {
            DataStore.this.clear("extras");
        }

        /**
         * Parses the text through a GlobalExtra and hands back its entity.
         */
        private ExtraData extra(String data) {
            GlobalExtra extra = new GlobalExtra();
            extra.fromJsonString(data);
            return extra.entity;
        }
    }
}
