// Stand-in for the jsbridge library (com.github.lzyzsd:jsbridge), which is not served: the members the app calls.
package com.github.lzyzsd.jsbridge;

/** Receives the answer to a bridge call. */
public interface CallBackFunction {
    void onCallBack(String data);
}
