/*
 * Runs on the service's handler after a DisconnectThread finishes: it clears the worker and
 * reconnects only if the same session is still current and a connection is still required.
 */
package su.zenlebex.client.service;

import android.os.RemoteException;

class DisconnectPostTask implements Runnable {
  final DisconnectThread owner;

  DisconnectPostTask(DisconnectThread owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    owner.service.setWorker(null);

    if (owner.service.session == owner.session && owner.service.connectionRequired.get()) {
      try {
        owner.service.connect();
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
  }
}
