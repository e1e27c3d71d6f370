/*
 * Hands out the registered remote callbacks one broadcast at a time by guarding an Android
 * RemoteCallbackList with a lock. getBroadcastItems takes the lock and begins the broadcast. The
 * lock stays held until finishBroadcast ends the broadcast, so each getBroadcastItems call must be
 * paired with finishBroadcast on the same thread.
 */
package su.zenlebex.client.service;

import android.os.RemoteCallbackList;

import app.support.Logger;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SkatBroadcaster {

    public RemoteCallbackList callbacks = new RemoteCallbackList();
    /**
     * Only the thread that locked it can release it. An unlock by any other thread, or by that
     * thread once its hold is gone, raises IllegalMonitorStateException, which unlockBroadcast
     * ignores.
     */
    private final Lock lock = new ReentrantLock();

    private int startBroadcast() {
        // Waiting more than one second or being interrupted yields 0 listeners, so
        // getBroadcastItems returns an empty list.
        if (!tryLockBroadcast()) {
            Logger.debug("SkatBroadcast", "Ignoring locked broadcast");
            return 0;
        }

        try {
            return callbacks.beginBroadcast();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("SkatBroadcast", "Broadcast already active");
            finishBroadcast();
            unlockBroadcast();
            return 0;
        }
    }

    private boolean tryLockBroadcast() {
	boolean result = false;
	try {
	    result = lock.tryLock(1, TimeUnit.SECONDS);
	} catch (InterruptedException e) {
	}

	if (!result) {
	    Exception eclone = new Exception("Can not lock broadcast");
	    eclone.printStackTrace();
	}

	return result;
    }

    private void unlockBroadcast() {
	try {
	    lock.unlock();
	} catch (IllegalMonitorStateException ime) {
	} catch (Exception e){
	    Logger.error("SkatBroadcast", "Unlock broadcast failed");
	}

    }

    public void finishBroadcast() {
        try {
            callbacks.finishBroadcast();
        } catch (IllegalStateException ise) {
	    Logger.error("SkatBroadcast", "Broadcast finish failed");
            ise.printStackTrace();
        } finally {
            unlockBroadcast();
        }
    }

    public ArrayList getBroadcastItems() {
        int listenersCount = startBroadcast();
        ArrayList list = new ArrayList();

        for (int i = 0; i < listenersCount; i++) {
            try {
                // An item that throws NullPointerException is skipped, so the list can be shorter
                // than the listener count.
                list.add(callbacks.getBroadcastItem(i));
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
