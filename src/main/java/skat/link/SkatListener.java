/*
 * Read failures reach onConnectionError on each of the connection's listeners.
 */
package skat.link;

/**
 * Told when a connection to the dispatch server is set up and when it fails or drops.
 */
public interface SkatListener {

    void onConnectionCreated();

    void onConnectionError(Exception e);
}
