/*
 * Posts or removes one notification per chat channel, tagged with the channel id under the fixed
 * ID, so each channel replaces only its own notification. show builds an inbox of lines prefixed
 * with the sender, a Reply action whose typed text arrives under "chat.input.reply", and a tap
 * that opens the launch activity. A null or empty message list cancels the notification instead.
 */
package chat;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import java.util.List;

import su.zenlebex.client.R;
import su.zenlebex.client.model.ChatChannel;
import su.zenlebex.client.model.ChatMember;
import su.zenlebex.client.model.ChatMessage;

/**
 * One notification per chat channel on the "IMPORTANT.CHAT_ORDER" channel, listing its unread
 * messages, with a Reply action that the service handles as "chat.reply".
 */
public final class ChatNotifier {

	private static final int ID = 3;

	private ChatNotifier() {
	}

	public static void show(Context context, ChatChannel channel, List messages) {
		show(context, channel, messages, null);
	}

	/** Shows the messages (ChatMessage); subText, if given, says which order the chat is about. */
	public static void show(Context context, ChatChannel channel, List messages, String subText) {
		if (messages == null || messages.isEmpty()) {
			markRead(context, channel);
			return;
		}
		NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
		String last = null;
		for (Object item : messages) {
			// Every element must be a ChatMessage; anything else throws ClassCastException.
			ChatMessage message = (ChatMessage) item;
			ChatMember sender = message.getSender();
			// The last line also becomes the collapsed text. A message without a sender shows only
			// its text.
			last = sender == null ? message.getText() : sender.getDisplayName() + ": " + message.getText();
			style.addLine(last);
		}
		Intent reply = new Intent("chat.reply")
				.setClassName(context, "su.zenlebex.client.service.SkatService")
				.putExtra("chat.id", channel.getId());
		// Using the channel id's hash as the request code gives each channel its own
		// PendingIntent, so FLAG_UPDATE_CURRENT rewrites only that channel's "chat.id".
		PendingIntent replyIntent = PendingIntent.getService(context, channel.getId().hashCode(), reply,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(0,
				context.getString(R.string.chat_reply), replyIntent)
				.addRemoteInput(new RemoteInput.Builder("chat.input.reply")
						.setLabel(context.getString(R.string.chat_reply)).build())
				.build();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "IMPORTANT.CHAT_ORDER")
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(last)
				.setSubText(subText)
				.setStyle(style)
				.setNumber(messages.size())
				.setAutoCancel(true)
				.addAction(replyAction);
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launch != null) {
			// If the package has no launch intent, the notification has no tap action and only
			// Reply responds.
			builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
		}
		NotificationManagerCompat.from(context).notify(channel.getId(), ID, builder.build());
	}

	/** Removes the channel's notification once its messages are read. */
	public static void markRead(Context context, ChatChannel channel) {
		NotificationManagerCompat.from(context).cancel(channel.getId(), ID);
	}
}
