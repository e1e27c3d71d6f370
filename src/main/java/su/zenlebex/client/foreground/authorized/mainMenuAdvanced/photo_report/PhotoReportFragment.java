/*
 * Shows the web cabinet's photo report page by POSTing a login form with the driver's credentials,
 * with JavaScript and DOM storage enabled. A file field in the page calls onShowFileChooser, which
 * keeps the page's callback in a field and launches the chooser intent; the activity result is
 * parsed into URIs and handed back through that callback. Only one callback is waiting at a time.
 */
package su.zenlebex.client.foreground.authorized.mainMenuAdvanced.photo_report;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.support.DialogWebChromeClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import su.zenlebex.client.R;
import su.zenlebex.client.foreground.BaseFragment;

/**
 * The photo report page of the server's web cabinet, logged in with the driver's credentials; the
 * page's file fields open the camera or the gallery.
 */
public class PhotoReportFragment extends BaseFragment {

    View rootView;
    ValueCallback<Uri[]> filePathCallback;
    /**
     * Registered as a field initializer, so it exists before the fragment starts, as the Activity
     * Result API requires.
     */
    final ActivityResultLauncher<Intent> chooser = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // A result can arrive after the callback was dropped, so it is checked; clearing
                // it afterwards answers each callback only once.
                if (filePathCallback != null)
                    filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), result.getData()));
                filePathCallback = null;
            });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_cabinet, container, false);
        WebView webView = rootView.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps links the page follows inside this view.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new DialogWebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // An earlier chooser that never got a result is answered with null so it is not
                // left waiting.
                if (filePathCallback != null) filePathCallback.onReceiveValue(null);
                filePathCallback = callback;
                chooser.launch(params.createIntent());
                // True tells the WebView the chooser is handled here and a value will follow.
                return true;
            }
        });
        try {
            // URL-encoding keeps characters such as '&' or '=' in the credentials from splitting
            // fields: "a&b" is sent as "a%26b".
            String postData = String.format("username=%s&password=%s&this_is_the_login_form=1",
                    URLEncoder.encode(getLogin(), "UTF-8"), URLEncoder.encode(getPassword(), "UTF-8"));
            // After encoding the form is plain ASCII, so the default charset of getBytes does not
            // change it.
            webView.postUrl(getWebUrl() + "/mobile/photoreport/", postData.getBytes());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return rootView;
    }
}
