// Stand-in for the jsbridge library (com.github.lzyzsd:jsbridge), which is not served: the members the app calls.
package com.github.lzyzsd.jsbridge;

/** Takes the page's messages sent with no handler name (or an unknown one) and answers with no data. */
public class DefaultHandler implements BridgeHandler {
    @Override
    public void handler(String data, CallBackFunction function) {
        // Answers null, where the library's default handler answers with a fixed text.
        if (function != null)
            function.onCallBack(null);
    }
}
