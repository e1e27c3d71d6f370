package su.zenlebex.client.database;

import data.DataStore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.support.Logger;

public class UpgradeReceiver extends BroadcastReceiver {
	/**
	 * This method is called when the BroadcastReceiver is receiving
	 * an Intent broadcast.  During this time you can use the other
	 * methods on BroadcastReceiver to view/modify the current result
	 * values.  This method is always called within the main thread
	 * of its process, unless you explicitly asked for it to be
	 * scheduled on a different thread using
	 * Context#registerReceiver(BroadcastReceiver,
	 * IntentFilter, String, Handler). When it runs on the main
	 * thread you should
	 * never perform long-running operations in it (there is a timeout
	 * of 10 seconds that the system allows before considering the
	 * receiver to be blocked and a candidate to be killed). You cannot
	 * launch a popup dialog in your implementation of onReceive().
	 *
	 * <p><b>If this BroadcastReceiver was launched through a &lt;receiver&gt; tag,
	 * 		  then the object is no longer alive after returning from this
	 * method.</b> This means that any asynchronous operations (such as a
	 * ContentProvider call, or binding to a service) can not be executed
	 * in this method. It should instead schedule a job in the system via
	 * Context.startService or JobScheduler.
	 *
	 * @param context The Context in which the receiver is running.
	 * @param intent  The Intent being received.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Reacts to MY_PACKAGE_REPLACED (it carries no data), or when the intent data is "package:"
		// followed by this app's own package name. Broadcasts about other packages are ignored.
		if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())
				|| intent.getData().toString().equals("package:" + context.getPackageName())) {
			Logger.info("skat", "Приложение обновилось. Очищаем базу");
			// All stored data is cleared on every matching broadcast. The application context is
			// passed instead of the receiver's short-lived one.
			DataStore.getInstance(context.getApplicationContext()).clear();
		}
	}
}
