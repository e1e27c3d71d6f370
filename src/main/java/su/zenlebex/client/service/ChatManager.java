/*
 * Keeps the client's chat channels and messages in step with server chat commands and passes the
 * changes to registered ChatListener objects. Incoming commands arrive through onCommand, which
 * picks a private handler by command name. Each handler parses the JSON in the first argument,
 * saves channels and messages through DataStore, sets a message status and notifies the listeners,
 * catching each listener's exceptions so one failure does not stop the rest. Outgoing messages go
 * through deliverMessage, which sends an SMS for the global channel, a CHATINIT when forced or
 * when the stored channel lacks a server id, or a CHATSEND otherwise. loadHistory sends CHATRCV
 * receipts for unread messages and tracks them in pendingReceipts until the matching reply reaches
 * onReceived.
 */
package su.zenlebex.client.service;

import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;

import app.support.CommandCallback;
import support.StringUtils;
import support.TimeUtils;

import data.DataStore;

import records.ChatChannelRecord;
import records.ChatMessageRecord;

import chat.ChatListener;
import chat.ChatNotifier;
import chat.ChatSyncListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client.model.ChatChannel;
import su.zenlebex.client.model.ChatMember;
import su.zenlebex.client.model.ChatMessage;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.SkatCommand;
import su.zenlebex.client.model.User;

/**
 * The constructor registers this class with service.commandCallbacks, so onCommand is invoked for
 * commands the service dispatches. onCommand and loadHistory are synchronized on this instance,
 * which serializes their access to pendingReceipts.
 */
public class ChatManager extends su.zenlebex.client.service.CommandCallback.Stub {

    private final DataStore dataStore;
    /**
     * Listeners are kept in registration order. addListener rejects duplicates by equals, and
     * every notification loop walks this list directly.
     */
    private final List listeners = new ArrayList<>();
    /**
     * Maps a command request id to a locally created ChatMessage. onSent removes the entry, copies
     * the server id onto that message and reports it under its local id.
     */
    private final Map pendingSends = new HashMap<>();
    /**
     * Maps the command id returned by sendCommand to a message id. loadHistory checks the values
     * so it never requests a receipt for the same message twice.
     */
    private final Map pendingReceipts = new HashMap<>();
    private final SkatService service;

    /**
     * The first listener added is a ChatSyncListener built over service.chatListeners, so it
     * receives every notification made here before any listener added later. Registering with
     * commandCallbacks is what lets onCommand receive anything.
     */
    public ChatManager(SkatService service, DataStore dataStore) {
        this.service = service;
        this.dataStore = dataStore;
        this.addListener(new ChatSyncListener(service.chatListeners));
        service.commandCallbacks.register(this);
    }

    /**
     * Shorthand for the two-argument form with no sender, so no member is set on the channel here.
     */
    private ChatChannel channelFromJson(JSONObject json) {
        return this.channelFromJson(json, (JSONObject) null);
    }

    /**
     * Returns the object that dataStore.chats.save hands back, not the one built here, so callers
     * continue with the stored instance.
     */
    private ChatChannel channelFromJson(JSONObject channelJson, JSONObject senderJson) {
        ChatChannel channel = new ChatChannel(channelJson);
        if(senderJson != null) {
            channel.setMember(new ChatMember(senderJson));
        }
        return storeChannel(channel);
    }

    private ChatChannel storeChannel(ChatChannel channel) {
        return dataStore.chats.save(channel);
    }

    /**
     * The channel id is taken from the stored channel and overrides whatever the message JSON
     * carried. The saved message is returned.
     */
    private ChatMessage messageFromJson(ChatChannel channel, JSONObject messageJson, JSONObject senderJson) {
        ChatMessage message = new ChatMessage(messageJson);
        if(senderJson != null) {
            message.setSender(new ChatMember(senderJson));
        }
        message.setChannelId(channel.getId());
        return dataStore.messages.save(message);
    }

    /**
     * Expects args[0] to be a JSON object with channel, message and sender objects. getJSONObject
     * throws JSONException when any of them is missing, and onCommand catches and prints it.
     * Status 2 is set on the message after it has been saved, and then every listener is told.
     */
    private void onDelivered(SkatCommand cmd) throws JSONException {
        JSONObject report = new JSONObject((String) cmd.getArgs().get(0));
        ChatChannel channel = channelFromJson(report.getJSONObject("channel"));
        ChatMessage message = messageFromJson(channel, report.getJSONObject("message"), report.getJSONObject("sender"));
        message.setStatus(2);
        for(Iterator iterator = listeners.iterator(); iterator.hasNext();) {
            ChatListener listener = (ChatListener) iterator.next();
            try {
                listener.onMessage((String) message.getId(), message);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The arguments are the channel type, the target id and a JSON array string whose items hold
     * message and sender objects. The channel is stored, but the messages are only handed to
     * listeners and are not saved here. showNotification runs once after the loop, even when the
     * array is empty.
     */
    private void onHistory(SkatCommand cmd) throws JSONException {
        ChatChannel channel = new ChatChannel();
        channel.setType((String) cmd.getArgs().get(0));
        channel.setTargetId((String) cmd.getArgs().get(1));
        channel = storeChannel(channel);

        JSONArray messages = new JSONArray((String) cmd.getArgs().get(2));
        for(int index = 0; index < messages.length(); index++) {
            JSONObject info = messages.getJSONObject(index);
            ChatMessage message = new ChatMessage(info.getJSONObject("message"));
            message.setSender(new ChatMember(info.getJSONObject("sender")));
            message.setChannelId(channel.getId());

            for(Iterator iterator = listeners.iterator(); iterator.hasNext();) {
                ChatListener listener = (ChatListener) iterator.next();
                try {
                    listener.onMessage((String) message.getId(), message);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        showNotification(channel);
    }

    /**
     * CHATINIT commands are routed here and cause no action.
     */
    private void onInit(SkatCommand command) {
    }

    /**
     * args[0] holds channel, message and sender objects plus an optional recipient. The saved
     * message gets status 1 before listeners are told.
     */
    private void onMessage(SkatCommand cmd) throws JSONException {
        JSONObject message = new JSONObject((String) cmd.getArgs().get(0));
        ChatChannel channel = channelFromJson(message.getJSONObject("channel"));

        // A non-null recipient whose id differs from the channel's current member replaces that
        // member, and the channel is saved again.
        if(message.has("recipient") && !message.isNull("recipient")) {
            ChatMember member = new ChatMember(message.getJSONObject("recipient"));
            if(!channel.getMember().getId().equals(member.getId())) {
                channel.setMember(member);
                dataStore.chats.save(channel);
            }
        }

        ChatMessage info = messageFromJson(channel, message.getJSONObject("message"), message.getJSONObject("sender"));
        info.setStatus(1);

        for(Iterator iter2 = listeners.iterator(); iter2.hasNext();) {
            ChatListener listener = (ChatListener) iter2.next();
            try {
                listener.onMessage((String) info.getId(), info);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // A notification is shown only when the message sender does not equal the channel member,
        // compared with equals.
        if(!info.getSender().equals(channel.getMember())) {
            showNotification(channel);
        }
    }

    /**
     * Completes a receipt requested by loadHistory. The reply's request id is looked up and
     * removed, so a second reply with the same id is ignored. The message is rebuilt from the
     * stored record's data and reported with status 2. An unknown id or a missing record produces
     * no notification, and the record itself is not updated here.
     */
    private void onReceived(SkatCommand command) {
        if(pendingReceipts.containsKey(command.getRequestId())) {
            String messageId = (String) pendingReceipts.remove(command.getRequestId());
            if(messageId != null) {
                ChatMessageRecord record = (ChatMessageRecord) dataStore.messages.findRecord(messageId);
                if(record != null) {
                    ChatMessage info = new ChatMessage(record.data);
                    info.setStatus(2);
                    for(Iterator iter = listeners.iterator(); iter.hasNext();) {
                        ChatListener listener = (ChatListener) iter.next();
                        try {
                            listener.onMessage((String) info.getId(), info);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * The server reply in args[0] is parsed before the pending lookup, so malformed JSON throws
     * even when no send is pending. A match gets the server id and status 1 and is reported under
     * its local id, which lets listeners update the entry they already hold.
     */
    private void onSent(SkatCommand command) throws JSONException {
        JSONObject serverMessage = new JSONObject((String) command.getArgs().get(0));
        ChatMessage serverMessageInfo = new ChatMessage(serverMessage.getJSONObject("message"));
        if(pendingSends.containsKey(command.getRequestId())) {
            ChatMessage pendingMessage = (ChatMessage) pendingSends.remove(command.getRequestId());
            if(pendingMessage != null) {
                String id = (String) pendingMessage.getId();
                pendingMessage.setServerId(serverMessageInfo.getServerId());
                pendingMessage.setStatus(1);
                for(Iterator iter = listeners.iterator(); iter.hasNext();) {
                    ChatListener listener = (ChatListener) iter.next();
                    try {
                        listener.onMessage(id, pendingMessage);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * args[0] holds channel and message objects plus an optional error. An error of type
     * ChannelDoesNotExist first marks the channel unsubscribed and reports it through onChannel.
     * The message is then saved without a sender and reported with status 3, the same value
     * deliverMessage's CHATSEND callback sets for a failed send.
     */
    private void onSendFailed(SkatCommand command) throws JSONException {
        JSONObject error = new JSONObject((String) command.getArgs().get(0));
        ChatChannel channel = channelFromJson(error.getJSONObject("channel"));
        if(error.has("error") && error.getJSONObject("error").getString("type").equals("ChannelDoesNotExist")) {
            channel.setSubscribed(false);
            for(Iterator iter = listeners.iterator(); iter.hasNext();) {
                ChatListener listener = (ChatListener) iter.next();
                try {
                    listener.onChannel(channel);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        ChatMessage message = messageFromJson(channel, error.getJSONObject("message"), null);
        message.setStatus(3);
        for(Iterator iter2 = listeners.iterator(); iter2.hasNext();) {
            ChatListener listener = (ChatListener) iter2.next();
            try {
                listener.onMessage((String) message.getId(), message);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Unlike onUnsubscribe, this handler requires the sender. Only a stored channel with a
     * non-null id is reported. Its last stored message, if any, is then passed to sendMessage,
     * which runs deliverMessage again and restamps the message's creation time and sender.
     */
    private void onSubscribe(SkatCommand cmd) throws JSONException {
        JSONObject data = new JSONObject((String) cmd.getArgs().get(0));
        ChatChannel channel = channelFromJson(data.getJSONObject("channel"), data.getJSONObject("sender"));
        channel.setSubscribed(true);
        if(channel.getId() != null) {
            for(Iterator iter = listeners.iterator(); iter.hasNext();) {
                ChatListener listener = (ChatListener) iter.next();
                try {
                    listener.onChannel(channel);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            String channelId = (String) channel.getId();
            ChatMessage message = dataStore.messages.findLastMessage(channelId);
            if(message != null) {
                sendMessage(channel, message);
            }
        }
    }

    /**
     * Marks the channel unsubscribed and reports it through onChannel. The sender object is
     * optional here and is applied as the channel member only when present.
     */
    private void onUnsubscribe(SkatCommand cmd) throws JSONException {
        JSONObject data = new JSONObject((String) cmd.getArgs().get(0));
        JSONObject sender = null;
        if(data.has("sender")) {
            sender = data.getJSONObject("sender");
        }

        ChatChannel channel = channelFromJson(data.getJSONObject("channel"), sender);
        channel.setSubscribed(false);
        for(Iterator iter = listeners.iterator(); iter.hasNext();) {
            ChatListener listener = (ChatListener) iter.next();
            try {
                listener.onChannel(channel);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Non-forced delivery: CHATINIT is sent only when the stored channel record is missing or has
     * no server id.
     */
    public void sendMessage(ChatChannel channel, ChatMessage message) {
        this.deliverMessage(channel, message, false);
    }

    /**
     * Stamps the message with TimeUtils.toIso of the current time in milliseconds, the channel id
     * and the channel member as sender, then takes one of three routes. The global route and the
     * init route do not contact the CHATSEND path.
     */
    public void deliverMessage(ChatChannel channel, ChatMessage message, boolean force) {
        message.setCreatedAt(TimeUtils.toIso((new Date()).getTime()));
        message.setChannelId(channel.getId());
        message.setSender(channel.getMember());

        ChatChannelRecord channelRecord;
        if(channel.getType().equals("global")) {
            // Messages in the global channel are sent as SMS
            String number = channel.getTargetId();
            // Both the channel and the message get a freshly generated id, and this also changes
            // the caller's channel object.
            channel.setId(ChatChannel.generateId());
            message.setChannelId(channel.getId());

            // The sender is rebuilt from the current user with role driver. A missing user leaves
            // the name null.
            User user = service.getCurrentUser();
            ChatMember sender = new ChatMember();
            if(user != null) {
                sender.setName(user.getName());
            } else {
                sender.setName(null);
            }
            sender.setRole("driver");
            sender.setTitle(sender.getDefaultTitle());

            message.setSender(sender);

            // Status 2 is set and listeners are told before the SMS is sent. With no session the
            // listeners are still notified, but no command goes out.
            message.setStatus(2);
            notifyMessage((String) message.getId(), message);

            if(service.session != null) {
                service.session.sendCommand("SMS", number, message.getText());
            }
        } else {
            // The stored record, not the passed channel, decides whether the channel already has a
            // server id.
            channelRecord = (ChatChannelRecord) dataStore.chats.findRecord(channel.getId());
            if(force || channelRecord == null || channelRecord.serverId == null) {
                // Channel is not initialized yet: request init and queue the message
                JSONObject request = new JSONObject();
                try {
                    request.put("channel", channel.toJson(true));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                // The message is only saved here, not sent. onSubscribe later passes the channel's
                // last stored message to sendMessage. If building the JSON failed, the exception
                // was printed and CHATINIT is still sent.
                service.sendCommand("CHATINIT", request.toString(), false);
                dataStore.messages.save(message);
            } else {
                try {
                    JSONObject request = new JSONObject();
                    request.put("channel", channel.toJson(true));
                    request.put("message", message.toJson(true));
                    final String messageId = (String) message.getId();

                    // The callback reports the outcome under the original message id. On success
                    // it copies the server id and sets status 1. An error, or a response that
                    // cannot be parsed, sets status 3.
                    service.sendCommand("CHATSEND", request, new CommandCallback() {

                        @Override
                        public void onResult(String response, String error, List args) {
                            if(error == null) {
                                try {
                                    JSONObject info = new JSONObject(response);
                                    ChatMessage serverMessageInfo = new ChatMessage(info.getJSONObject("message"));
                                    message.setServerId(serverMessageInfo.getServerId());
                                    message.setStatus(1);
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                    message.setStatus(3);
                                }
                            } else {
                                message.setStatus(3);
                            }

                            for(Iterator iterator = ChatManager.this.listeners.iterator(); iterator.hasNext();) {
                                ChatListener listener = (ChatListener) iterator.next();
                                try {
                                    listener.onMessage(messageId, message);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    });

                    // Listeners are told about the message here with the status it already had,
                    // and again once the callback runs.
                    for(Iterator iterator = listeners.iterator(); iterator.hasNext();) {
                        ChatListener listener = (ChatListener) iterator.next();
                        try {
                            listener.onMessage(messageId, message);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * For order channels the target id must parse as an int, or Integer.parseInt throws
     * NumberFormatException. When the order is found, its toString becomes the reply value passed
     * to ChatNotifier along with the channel's unread messages. Other channel types pass a null
     * reply.
     */
    public void showNotification(ChatChannel channel) {
        String reply = null;
        if("order".equals(channel.getType())) {
            Order order = dataStore.orders.findOrder(Integer.parseInt(channel.getTargetId()));
            if(order != null) {
                reply = order.toString();
            }
        }
        ChatNotifier.show(service.getApplicationContext(), channel, dataStore.messages.getUnread(channel), reply);
    }

    @Override
    public synchronized void onCommand(SkatCommand command) {
        try {
            if(command.isCommand("CHATSENDFAIL")) {
                onSendFailed(command);
            }
            if(command.isCommand("CHATRCV")) {
                onReceived(command);
            }
            if(command.isCommand("CHATSEND")) {
                onSent(command);
            }
            if(command.isCommand("CHATDELIVERED")) {
                onDelivered(command);
            }
            if(command.isCommand("CHATMSG")) {
                onMessage(command);
            }
            if(command.isCommand("CHATINIT")) {
                onInit(command);
            }
            if(command.isCommand("CHATUNSUBSCR")) {
                onUnsubscribe(command);
            }
            if(command.isCommand("CHATSUBSCR")) {
                onSubscribe(command);
            }
            if(command.isCommand("CHATHISTORY")) {
                onHistory(command);
            }
        } catch(JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Refreshes the stored channel from the passed channel's JSON and marks it read in the
     * notifier before doing anything else. Stored messages of the global channel are replayed to
     * listeners with status 2 and no receipts. For any other channel, each unread message not
     * already awaiting a receipt gets one CHATRCV request.
     */
    public synchronized void loadHistory(ChatChannel channel) {
        if(channel == null) {
            return;
        }

        channel = channelFromJson(channel.toJson());
        ChatNotifier.markRead(service, channel);

        if(ChatChannel.global().getId().equals(channel.getId())) {
            List history = dataStore.messages.getMessages(channel);
            if(history == null || history.size() == 0) {
                return;
            }

            for(Iterator iterator = history.iterator(); iterator.hasNext();) {
                final ChatMessage message = (ChatMessage) iterator.next();
                message.setStatus(2);
                for(Iterator iterator2 = this.listeners.iterator(); iterator2.hasNext();) {
                    ChatListener listener = (ChatListener) iterator2.next();
                    try {
                        listener.onMessage((String) message.getId(), message);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            return;
        }

        List unread = dataStore.messages.getUnread(channel);
        if(unread == null || unread.size() == 0) {
            return;
        }

        for(Iterator iterator = unread.iterator(); iterator.hasNext();) {
            final ChatMessage message = (ChatMessage) iterator.next();
            // Skips messages whose id is already a value in pendingReceipts. Example: with unread
            // messages m1 and m2, where m1 was requested earlier under command id c1, only m2 is
            // sent, and it is recorded as c2 mapped to m2.
            if(pendingReceipts.containsValue((String) message.getId())) {
                continue;
            }

            JSONObject request = new JSONObject();
            try {
                request.put("channel", channel.toJson(true));
                request.put("message", message.toJson(true));
                // org.json's put with a null value stores no key, so a message without a sender
                // yields a request without a sender field.
                request.put("sender", message.getSender() != null ? message.getSender().toJson(true) : null);
            } catch(JSONException ex) {
                ex.printStackTrace();
            }

            // The id returned by sendCommand is the key in pendingReceipts, and onReceived uses it
            // to match the reply to this message.
            final String commandId = service.sendCommand("CHATRCV", request.toString(), true);
            pendingReceipts.put(commandId, (String) message.getId());
        }
    }

    /**
     * Duplicates are detected with List.contains, that is by equals, so adding the same listener
     * twice has no effect.
     */
    public void addListener(ChatListener listener) {
        if(listeners.contains(listener)) {
            return;
        }

        listeners.add(listener);
    }

    /**
     * Forwards a channel status string to every listener. A throwing listener is logged and the
     * remaining listeners still run.
     */
    public void notifyStatus(String channelId, String status) {
        for(Iterator iterator = listeners.iterator(); iterator.hasNext();) {
            ChatListener listener = (ChatListener) iterator.next();
            try {
                listener.onStatus(channelId, status);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reports a message under an id the caller chooses, as deliverMessage does for the global SMS
     * route.
     */
    public void notifyMessage(String customId, ChatMessage message) {
        for(Iterator iterator = listeners.iterator(); iterator.hasNext();) {
            ChatListener listener = (ChatListener) iterator.next();
            try {
                listener.onMessage(customId, message);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Handles a reply typed into a chat notification. The intent needs RemoteInput results, a
     * non-empty chat.id extra and non-empty chat.input.reply text, and a missing piece makes the
     * method return silently. An unknown chat id also does nothing. loadHistory runs first,
     * marking the channel read and requesting receipts, and then the reply is delivered without
     * forcing a CHATINIT.
     */
    public void handleReply(Intent intent) {
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        if(results == null) {
            return;
        }

        String chatId = intent.getStringExtra("chat.id");
        if(StringUtils.isEmpty(chatId)) {
            return;
        }

        CharSequence charInput = results.getCharSequence("chat.input.reply");
        if(charInput == null) {
            return;
        }

        final String reply = charInput.toString();
        if(StringUtils.isEmpty(reply)) {
            return;
        }

        final ChatChannel channel = dataStore.chats.find(chatId);
        if(channel != null) {
            loadHistory(channel);
            deliverMessage(channel, new ChatMessage(channel, reply), false);
        }
    }
}
