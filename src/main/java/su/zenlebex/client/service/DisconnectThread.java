/*
 * Disconnects a session away from the caller: it first waits for the previous thread to end, then
 * disconnects and posts a DisconnectPostTask. If interrupted while waiting, it neither disconnects
 * nor posts.
 */
package su.zenlebex.client.service;

import skat.link.SkatSession;

class DisconnectThread extends Thread {
  final SkatService service;
  final Thread      previousThread;
  final SkatSession session;

  DisconnectThread(SkatService service, Thread thread, SkatSession session) {
    this.service = service;
    previousThread = thread;
    this.session = session;
  }

  @Override
  public void run() {
    try {
      if (previousThread != null) previousThread.join();
    } catch (InterruptedException e) {
      return;
    }

    session.disconnect();

    service.handler.post(new DisconnectPostTask(this));
  }
}
