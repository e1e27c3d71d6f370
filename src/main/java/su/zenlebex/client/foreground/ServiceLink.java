package su.zenlebex.client.foreground;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.support.Logger;

import su.zenlebex.client.service.SkatServiceBinder2;

/**
 * Connection callbacks for one BaseActivity. They write its service, binding and event state
 * directly.
 */
class ServiceLink implements ServiceConnection {
	final BaseActivity host;

	ServiceLink(BaseActivity host) {
		this.host = host;
	}

	/**
	 * Called when a connection to the Service has been established, with
	 * the android.os.IBinder of the communication channel to the
	 * Service.
	 *
	 * @param name The concrete component name of the service that has
	 *             been connected.
	 *
	 * @param service The IBinder of the Service's communication channel,
	 *                which you can now make calls on.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Logger.debug("BaseActivity", "Connected to service");
		// Stored before the closing check so that stopSkatService can call shutdown on it.
		host.service = SkatServiceBinder2.SkatServiceStub.asInterface(service);
		// Если активити уже закрывается, сразу останавливаем службу
		if (host.closing) {
			host.stopSkatService();
			return;
		}
		host.eventManager.setService(host.service);
		host.runPendingTasks();
		// Cleared only after the queued tasks have run.
		host.binding = false;
	}

	/**
	 * Called when a connection to the Service has been lost.  This typically
	 * happens when the process hosting the service has crashed or been killed.
	 * This does <em>not</em> remove the ServiceConnection itself --
	 * this binding to the service will remain active, and you will receive a call
	 * to {@link #onServiceConnected} when the Service restarts.
	 *
	 * <p class="note">Note: this does not get called when the app unbinds from
	 * the service by calling Context.unbindService(), only if the system
	 * unexpectedly disconnects from the service.
	 *
	 * @param name The concrete component name of the service whose
	 *             connection has been lost.
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
		Logger.debug("BaseActivity", "Disconnected from service");
		host.service = null;
		host.binding = false;
		// A rebind is retried 5000 ms later unless the unbind was deliberate. bindToService still
		// returns early when closing, already bound or binding.
		host.clearService();

		// Ждем 5 секунд и пытаемся повторно подключиться, но только если отключение не было намеренным
		if (!host.intentionalUnbind)
			BaseActivity.getHandler(host).postDelayed(host::bindToService, 5000);
	}
}
