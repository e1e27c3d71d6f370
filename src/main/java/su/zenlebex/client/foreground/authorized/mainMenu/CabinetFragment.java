/*
 * Shows the user's account web page inside a WebView and signs in by posting stored credentials as
 * a form body. loadPage runs when the view is created and again when the service connects. It
 * reads the username and password from the service, or from preferences if the remote call fails.
 * A preference flag then chooses between the cabinet page and the mobile login page. setupWebView
 * runs before the first load, so every request uses the configured client and settings.
 */
package su.zenlebex.client.foreground.authorized.mainMenu;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.support.CredentialUtil;
import app.support.DialogWebChromeClient;
import app.support.LocaleUtil;
import app.support.Logger;
import support.StringUtils;

import java.util.Objects;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import su.zenlebex.client.R;
import su.zenlebex.client.foreground.BaseFragment;

public class CabinetFragment extends BaseFragment {

    /**
     * Set in onCreateView; both loaders return early while it is still null, e.g. when the service
     * connects before the view exists.
     */
    View rootView;

    private void loadCabinet(String username, String password) {
        if (rootView == null) return;
        WebView webView = rootView.findViewById(R.id.webView);
        webView.setBackgroundColor(getResources().getColor(R.color.mainBackground));
        String webUrl = getWebUrl();
        // The stored locale is preferred; without one, the device default from LocaleUtil goes
        // into the lang parameter.
        String locale = preferences.getString("locale", LocaleUtil.getDefaultLocale(requireContext()));
        try {
            // The credentials go in the request body, so they stay out of the page's address
            String url = String.format("%s/cabinet/?lang=%s", webUrl, locale);
            String postData = String.format("username=%s&password=%s",
                    URLEncoder.encode(username, "UTF-8"),
                    URLEncoder.encode(password, "UTF-8"));
            Logger.debug("CabinetFragment", webUrl + "/cabinet/");
            webView.postUrl(url, postData.getBytes());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void loadMobileLogin(String username, String password) {
        if (rootView == null) return;
        String webUrl = getWebUrl();
        if (StringUtils.isEmpty(webUrl)) {
            Toast.makeText(requireContext(), R.string.setup_server_first, Toast.LENGTH_SHORT).show();
            return;
        }
        WebView webView = rootView.findViewById(R.id.webView);
        // Unlike loadCabinet, this path checks for an empty base address first and asks the user
        // to set up the server instead.
        webUrl += "/mobile/";
        try {
            String postData = String.format("username=%s&password=%s&this_is_the_login_form=1",
                    URLEncoder.encode(username, "UTF-8"),
                    URLEncoder.encode(password, "UTF-8"));
            Logger.debug("CabinetFragment", webUrl);
            webView.postUrl(webUrl, postData.getBytes());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void setupWebView() {
        WebView webView = rootView.findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load ordinary web links itself.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    return false;
                }
                // Other schemes are handed over to an app that can open them
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Clearing the component and selector means the intent resolves only by its
                    // data and category, not to a component the page named.
                    intent.setComponent(null);
                    intent.setSelector(null);
                    startActivity(intent);
                } catch (Exception e) {
                }
                // Returning true stops the WebView from loading the scheme; if parsing or
                // launching fails, the link is silently dropped.
                return true;
            }
        });
        webView.setWebChromeClient(new DialogWebChromeClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        loadPage();
    }

    protected void loadPage() {
        // Called from both onCreateView and onServiceConnected, so the page loads once the service
        // and view are both available.
        if (service == null) return;
        String username;
        String password;
        try {
            // The list holds the username at index 0 and a value at index 1 that CredentialUtil
            // turns into the password.
            List values = service.getCredentials();
            username = (String) values.get(0);
            password = CredentialUtil.resolvePassword(preferences, (String) values.get(1));
        } catch (RemoteException e) {
            e.printStackTrace();
            username = preferences.getString("login", "");
            password = CredentialUtil.getPassword(preferences);
        }
        // Only the exact value "1" selects the cabinet; a missing preference defaults to "0",
        // which means the mobile login.
        String cca = preferences.getString("cabinet_enabled", "0");
        if (Objects.equals(cca, "1")) {
            loadCabinet(username, password);
        } else {
            loadMobileLogin(username, password);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_cabinet, container, false);
        setupWebView();
        loadPage();
        return rootView;
    }
}
