/*
 * Immutable pair of an int id and a Notification; the constructor sets both final fields.
 */
package app.notifications;

import android.app.Notification;

/**
 * One in-app notification with the id it was posted under.
 */
public class NotificationItem {
	public final int id;
	public final Notification notification;

	public NotificationItem(int id, Notification notification) {
		this.id = id;
		this.notification = notification;
	}
}
