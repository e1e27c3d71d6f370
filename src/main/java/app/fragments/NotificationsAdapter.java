/*
 * Binds in-app notifications to RecyclerView rows inflated from item_in_app_notification. setItems
 * copies the list and redraws everything. Each bind reads the title and text extras of the stored
 * Notification and sets a click listener that fires its content intent. The owning fragment
 * supplies the context for inflation, so rows can be created only while it is attached.
 */
package app.fragments;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client.R;

import app.notifications.NotificationItem;

/**
 * The in-app notifications: title and text of each; a tap sends the notification's content
 * intent.
 */
public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.Holder> {
	private final InAppNotificationsFragment owner;
	private List<NotificationItem> items = new ArrayList<>();

	/**
	 * Holds the two text views so that each bind skips findViewById.
	 */
	static class Holder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView text;

		Holder(View view) {
			super(view);
			title = view.findViewById(R.id.notificationTitle);
			text = view.findViewById(R.id.notificationText);
		}
	}

	public NotificationsAdapter(InAppNotificationsFragment owner) {
		this.owner = owner;
	}

	public void setItems(List<NotificationItem> items) {
		// The copy means later changes to the caller's list cannot change the count the adapter
		// reports.
		this.items = new ArrayList<>(items);
		notifyDataSetChanged();
	}

	@NonNull
	@Override
	public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return new Holder(LayoutInflater.from(owner.requireContext()).inflate(R.layout.item_in_app_notification, parent, false));
	}

	@Override
	public void onBindViewHolder(@NonNull Holder holder, int position) {
		Notification notification = items.get(position).notification;
		Bundle extras = notification.extras;
		holder.title.setText(extras.getCharSequence(Notification.EXTRA_TITLE));
		holder.text.setText(extras.getCharSequence(Notification.EXTRA_TEXT));
		holder.itemView.setOnClickListener(v -> {
			// Without a content intent, a tap on the row does nothing.
			if (notification.contentIntent == null) return;
			try {
				// If the intent has been cancelled, the exception is swallowed and the tap has no
				// effect.
				notification.contentIntent.send();
			} catch (PendingIntent.CanceledException ignored) {
			}
		});
	}

	@Override
	public int getItemCount() {
		return items.size();
	}
}
