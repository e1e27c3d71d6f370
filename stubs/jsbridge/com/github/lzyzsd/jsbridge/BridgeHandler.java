// Stand-in for the jsbridge library (com.github.lzyzsd:jsbridge), which is not served: the members the app calls.
package com.github.lzyzsd.jsbridge;

/** Handles a message the page sends to a handler name; answers through the function. */
public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
