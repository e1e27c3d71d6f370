/*
 * Keeps at most one ConnectivityManager callback per Context in a static map, registered for
 * networks with internet capability. register first removes any earlier callback for the same
 * context. It then posts onNetworkChanged to the main looper whenever a network becomes available
 * or is lost. isAvailable is a separate one-shot check of the active network.
 */
package app.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Watches the device's network connectivity and tells each registered listener, on the main
 * thread, when a network comes or goes.
 */
public final class SocketClient {

	public interface Listener {
		void onNetworkChanged();
	}

	/**
	 * Keyed by Context, so unregister must get the same context object, or the callback and its
	 * listener stay registered. The map keeps strong references until then.
	 */
	private static final Map<Context, ConnectivityManager.NetworkCallback> callbacks = new HashMap<>();

	private SocketClient() {
	}

	public static synchronized void register(Context context, final Listener listener) {
		unregister(context);
		final Handler handler = new Handler(Looper.getMainLooper());
		ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(Network network) {
				// Network callbacks arrive off the main thread; posting moves the listener onto
				// it.
				handler.post(listener::onNetworkChanged);
			}

			@Override
			public void onLost(Network network) {
				handler.post(listener::onNetworkChanged);
			}
		};
		NetworkRequest request = new NetworkRequest.Builder()
				.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
		manager(context).registerNetworkCallback(request, callback);
		callbacks.put(context, callback);
	}

	public static synchronized void unregister(Context context) {
		ConnectivityManager.NetworkCallback callback = callbacks.remove(context);
		if (callback != null) {
			manager(context).unregisterNetworkCallback(callback);
		}
	}

	public static boolean isAvailable(Context context) {
		NetworkInfo info = manager(context).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private static ConnectivityManager manager(Context context) {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
