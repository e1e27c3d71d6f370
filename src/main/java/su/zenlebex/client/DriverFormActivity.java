/*
 * Shows the driver registration form in a WebView. loadDriverForm builds the form address from a
 * branding string, the registrationId extra and the device's ANDROID_ID, then configures the
 * WebView and loads it. When the page asks for a file, the chrome client starts the camera with a
 * pre-created temporary file, and onActivityResult hands that file's URI back to the page. Page
 * scripts call JsBridge through the Android object to reload the page or pass settings JSON to
 * SettingsActivity; settings are accepted only while the current page has the form's scheme, host
 * and port. pageUrl, filePathCallback and fileUris are the state shared between the WebView
 * callbacks, the bridge and the activity.
 */
package su.zenlebex.client;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

public class DriverFormActivity extends BaseActivity {
	private static String[] storagePermissions = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
	};
	private static String[] cameraPermissions = {Manifest.permission.CAMERA};
	
	public ValueCallback<Uri[]> filePathCallback;
	public Uri[] fileUris = new Uri[1];

	/**
	 * Written in onPageStarted and read by JsBridge.applySettings. Bridge methods are called on a
	 * WebView thread rather than the main one, which is why the field is volatile.
	 */
	private volatile String pageUrl;

	private boolean isFormOrigin(String url) {
		if (url == null) return false;
		Uri page = Uri.parse(url);
		Uri form = Uri.parse(getString(R.string.branding_new_driver_url));
		// Uri.getPort returns -1 when no port is written, so the page and the form address must
		// agree on whether a port appears and which one.
		return form.getScheme() != null && form.getScheme().equalsIgnoreCase(page.getScheme())
				&& form.getHost() != null && form.getHost().equalsIgnoreCase(page.getHost())
				&& form.getPort() == page.getPort();
	}

	public static void requestMediaPermissions(Activity activity) {
		// If storage write permission is missing, storage and camera are requested together.
		// Otherwise only camera is requested if it is missing, and nothing is requested when both
		// are present.
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity, new String[]{
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.CAMERA}, 1);
		} else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity, cameraPermissions, 1);
		}
	}


	public void loadDriverForm() {
		Log.d("skat","open new driver form");

		String url = getString(R.string.branding_new_driver_url);


		// An empty branding URL means no form address is configured, so a toast is shown and
		// nothing is loaded.
		if (url.equals("")) {
			Toast.makeText(this, this.getString(R.string.setup_server_first), Toast.LENGTH_SHORT).show();
			return;
		}

		String android_id = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);

		if (registrationId != null)
		{
			// For registrationId "ab c" and a base address base this yields
			// base?registrationId=ab+c#<android id>. Without a registration ID only the fragment
			// is added.
			url = url + "?registrationId=" + URLEncoder.encode(registrationId) + "#" + android_id;
		}
		else
		{
			url = url + "#" + android_id;
		}
		
		WebView myWebView = (WebView) findViewById(R.id.browser_driver_form);
		DriverFormActivity.requestMediaPermissions(this);

        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);

		myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setDomStorageEnabled(true);
		myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		myWebView.getSettings().setLoadWithOverviewMode(true);
		myWebView.getSettings().setUseWideViewPort(true);

		final WebView webView = this.findViewById(R.id.browser_driver_form);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Every page start records the address that applySettings later checks.
				pageUrl = url;
				super.onPageStarted(view, url, favicon);
			}
		});
		webView.getSettings().setSupportMultipleWindows(true);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

				// Double check that we don't have any existing callbacks
				if (DriverFormActivity.this.filePathCallback != null) {
					// A still-pending callback is answered with null before being replaced, since
					// WebView expects each chooser callback to receive a value.
					DriverFormActivity.this.filePathCallback.onReceiveValue(null);
					DriverFormActivity.this.filePathCallback = null;
				}
				DriverFormActivity.this.filePathCallback = filePathCallback;

				File imagePath;
				try {
					// The photo goes to a temporary file in the external cache. If that file
					// cannot be created, the method returns false and the page gets no chooser.
					imagePath = File.createTempFile("foto-webview-", ".jpg", getExternalCacheDir());
				} catch (IOException ex) {
					return false;
				}
				// The authority string must match the FileProvider declared for the app, or
				// getUriForFile throws.
				Uri capturedImageUri = FileProvider.getUriForFile(getApplicationContext(),
						"su.zenlebex.client.fileProvider", imagePath);
				fileUris[0] = capturedImageUri;

				Intent captureImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera app needs the read grant and EXTRA_OUTPUT to write the picture into
				// the content URI.
				captureImage.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				captureImage.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);
				captureImage.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 50485760L);

				try {
					startActivityForResult(captureImage, 100);
				} catch (ActivityNotFoundException ignored) {
					DriverFormActivity.this.filePathCallback = null;
					fileUris = new Uri[1];
					Toast.makeText(DriverFormActivity.this, "Cannot open file chooser", Toast.LENGTH_LONG).show();
					return false;
				}
				// Returning true means this activity will answer the callback, which
				// onActivityResult does under request code 100.
				return true;
			}
		});

		webView.loadUrl(url);
		webView.reload();

		final WebView driverFormWebView = (WebView)findViewById(R.id.browser_driver_form);
		// The bridge is registered under the name Android, which is how page scripts reach
		// applySettings and reload.
		driverFormWebView.addJavascriptInterface(new JsBridge(this, driverFormWebView), "Android");


	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the pre-created photo URI to the page when the capture succeeded (null otherwise), then resets the state
		// so the next chooser starts empty.
		if (requestCode == 100) {
			if (filePathCallback == null) return;
			filePathCallback.onReceiveValue(resultCode == Activity.RESULT_OK ? fileUris : null);
			filePathCallback = null;
			fileUris = new Uri[1];
		}
	}
	public class JsBridge {

		Context context;
		WebView webView;

		JsBridge(Context context, WebView view) {
			this.context = context;
			this.webView = view;
		}

		@JavascriptInterface
		public void applySettings(String json) {
			// Calls from any page whose address does not share the form's scheme, host and port
			// are dropped.
			if (!isFormOrigin(pageUrl)) {
				Log.w("skat", "applySettings ignored for page outside driver form");
				return;
			}
			Intent intent = new Intent(this.context, SettingsActivity.class);
			intent.putExtra("driver_form_settings", json);

			DriverFormActivity.this.startActivity(intent);
			// The settings JSON goes to SettingsActivity as the driver_form_settings extra, and
			// this activity closes.
			DriverFormActivity.this.finish();
		}

		@JavascriptInterface
		public void reload() {
			// WebView methods must run on the thread that owns the view, so the reload is posted
			// there from the bridge thread.
			webView.post(new Runnable() {
				@Override
				public void run() {
					webView.reload();
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_form);


		Intent intent = getIntent();
		// registrationId must be read before loadDriverForm runs, because that method appends it
		// to the address.
		registrationId = intent.getStringExtra("REGISTRATION_ID");

		loadDriverForm();
	}
	
	private String registrationId = null;


	
}
