// Stand-in for the jsbridge library (com.github.lzyzsd:jsbridge), which is not served: the members the app calls.
// A plain WebView that injects a small bridge into each loaded page. The page sees
// window.WebViewJavascriptBridge with registerHandler(name, fn(data, reply)), callHandler(name, data, fn(answer))
// and send(data, fn(answer)), and gets the document event "WebViewJavascriptBridgeReady" once it is there.
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeWebView extends WebView {
    /**
     * The bridge script is injected from this string, while the library loads its own from an
     * asset file. The library's page bridge also has init(handler), which this object lacks, so a
     * page that calls WebViewJavascriptBridge.init fails here.
     */
    private static final String BRIDGE_JS = "(function(){if(window.WebViewJavascriptBridge)return;"
            + "var handlers={},callbacks={},seq=0;"
            + "function post(m,cb){if(cb){m.callbackId='js_'+(++seq);callbacks[m.callbackId]=cb;}BridgeNative.send(JSON.stringify(m));}"
            + "window.WebViewJavascriptBridge={"
            + "registerHandler:function(n,f){handlers[n]=f;},"
            + "callHandler:function(n,d,cb){post({handlerName:n,data:d},cb);},"
            + "send:function(d,cb){post({data:d},cb);},"
            + "_handleMessageFromNative:function(json){var m=JSON.parse(json);"
            + "if(m.responseId){var cb=callbacks[m.responseId];delete callbacks[m.responseId];if(cb)cb(m.responseData);return;}"
            + "var reply=function(d){if(m.callbackId)BridgeNative.send(JSON.stringify({responseId:m.callbackId,responseData:d}));};"
            + "var h=handlers[m.handlerName];if(h)h(m.data,reply);else reply(null);}};"
            + "document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));})();";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, CallBackFunction> callbacks = new HashMap<>();
    private BridgeHandler defaultHandler = new DefaultHandler();
    /** Messages for the page until its bridge is in place; null while it is. */
    private List<String> queue = new ArrayList<>();
    private long nextId;

    public BridgeWebView(Context context) {
        this(context, null);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void send(final String message) {
                post(() -> receive(message));
            }
        }, "BridgeNative");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                if (queue == null)
                    queue = new ArrayList<>();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                evaluateJavascript(BRIDGE_JS, null);
                List<String> pending = queue;
                queue = null;
                if (pending != null)
                    for (String message : pending)
                        dispatch(message);
            }
        });
    }

    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    public void registerHandler(String name, BridgeHandler handler) {
        if (handler != null)
            handlers.put(name, handler);
    }

    /** Calls the page's handler with the data; the page's answer goes to the callback. */
    public void callHandler(String name, String data, CallBackFunction callback) {
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", name);
            message.put("data", data);
            if (callback != null) {
                String id = "java_" + (++nextId);
                callbacks.put(id, callback);
                message.put("callbackId", id);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (queue != null)
            queue.add(message.toString());
        else
            dispatch(message.toString());
    }

    private void dispatch(String message) {
        evaluateJavascript("WebViewJavascriptBridge._handleMessageFromNative(" + JSONObject.quote(message) + ")", null);
    }

    private void receive(String json) {
        try {
            JSONObject message = new JSONObject(json);
            if (message.has("responseId")) {
                CallBackFunction callback = callbacks.remove(message.getString("responseId"));
                if (callback != null)
                    callback.onCallBack(message.isNull("responseData") ? null : message.optString("responseData"));
                return;
            }
            final String callbackId = message.isNull("callbackId") ? null : message.optString("callbackId");
            BridgeHandler handler = message.isNull("handlerName") ? null : handlers.get(message.optString("handlerName"));
            if (handler == null)
                handler = defaultHandler;
            CallBackFunction reply = answer -> {
                if (callbackId == null)
                    return;
                JSONObject response = new JSONObject();
                try {
                    response.put("responseId", callbackId);
                    response.put("responseData", answer);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                if (queue != null)
                    queue.add(response.toString());
                else
                    dispatch(response.toString());
            };
            if (handler != null)
                handler.handler(message.isNull("data") ? null : message.optString("data"), reply);
        } catch (JSONException e) {
            android.util.Log.w("BridgeWebView", "Bad bridge message: " + json);
        }
    }
}
