/*
 * Schedules repeating wake-up alarms that start this service's own class again, and checks whether
 * the app's process is in the foreground. Both public switches go through schedule and differ only
 * in request code and interval. Because the PendingIntent for a code is rebuilt the same way each
 * time, enabling replaces the earlier alarm and disabling cancels it.
 */
package alarm;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;

import java.util.List;

/**
 * Wake-up alarms that start the service again if the system stopped it, and whether the app's
 * screen is in front.
 */
public class AlarmController {

	private final Service service;

	public AlarmController(Service service) {
		this.service = service;
	}

	/** A wake-up every minute while enabled. */
	public void enableAlarm(boolean enabled) {
		schedule(1, enabled, 60000L);
	}

	/** A wake-up every quarter hour while enabled. */
	public void enableReminder(boolean enabled) {
		schedule(2, enabled, AlarmManager.INTERVAL_FIFTEEN_MINUTES);
	}

	public boolean isActivityVisible() {
		ActivityManager manager = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				if (info.pid == Process.myPid()) {
					// Only this process's entry counts; a null list or a missing entry gives
					// false.
					return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return false;
	}

	private void schedule(int requestCode, boolean enabled, long interval) {
		AlarmManager alarms = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
		// Request codes 1 and 2 keep the two alarms as separate PendingIntents, so cancelling one
		// leaves the other.
		PendingIntent intent = PendingIntent.getService(service, requestCode, new Intent(service, service.getClass()),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		if (!enabled) {
			alarms.cancel(intent);
		} else {
			// The system may batch inexact alarms. The first one is due one interval from now, for
			// example 60000 ms after enableAlarm(true).
			alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, intent);
		}
	}
}
