/*
 * Startup gate that runs before the main screen. It creates the notification channels and makes
 * the user accept the privacy policy once. It then checks that every permission in
 * PermissionDialog.PERMISSIONS is granted and opens WelcomeActivity or MainActivity, depending on
 * whether a login and a server are stored. onResume drives this sequence each time the activity
 * comes to the front, and onActivityResult sets the flags that decide whether it finishes instead.
 * Privacy acceptance is kept in this activity's own private preferences, while login and server
 * are read from the default shared preferences.
 */
package su.zenlebex.client;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Locale;

import app.support.NotificationChannelFactory;
import support.StringUtils;

/**
 * "Пристыковочная" активность, разбирающаяся с необходимыми разрешениями
 * и прочим в самом начале запуска приложения.
 */
public class BootstrapActivity extends BaseActivity {
	
	/**
	 * Set once all permissions were found granted, so later resumes go straight to
	 * startNextActivity without checking again.
	 */
	public boolean permissionsGranted = false;
	
	/**
	 * Set when MainActivity, started with request 100, returns RESULT_OK; the next onResume then
	 * finishes this activity.
	 */
	private boolean returnedFromMain = false;
	
	private void checkPermissions() {
		// A single missing permission is enough to show PermissionDialog instead of moving on.
		boolean permissionsGranted = true;
		for (String permission: PermissionDialog.PERMISSIONS) {
			int permissionState = ContextCompat.checkSelfPermission(this, permission);
			if (permissionState != PackageManager.PERMISSION_GRANTED) {
				permissionsGranted = false;
			}
		}
		if (permissionsGranted) {
			this.permissionsGranted = true;
			startNextActivity();
		} else {
			new PermissionDialog(this).show();
		}
	}
	
	protected boolean ensurePrivacyAccepted() {		
		// getPreferences is private to this activity, so this flag lives apart from the default
		// shared preferences used for login and server.
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (!preferences.getBoolean("privacyAccepted", false)) {
			setContentView(R.layout.bootstrap);
			// The suffix is the device language code, so a Russian locale resolves to
			// privacy-policy.ru.
			String selectedLicensePath = 
					String.format("assets/templates/documents/privacy-policy.%s", Locale.getDefault().getLanguage());
			// if selected language not available, use "en" as default
			String PrivacyText = StringUtils.loadTemplate(selectedLicensePath, new HashMap<String, String>());
			if (PrivacyText == null) {
				PrivacyText = StringUtils.loadTemplate("assets/templates/documents/privacy-policy.en",
						new HashMap<String, String>());
			}
			final TextView textView = (TextView)findViewById(R.id.license_agree_textview);
			final Button acceptButton = (Button) findViewById(R.id.license_agree_accept);
			
			acceptButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// apply writes in the background, but the in-memory preferences already report
					// true, so the next onResume skips this screen.
					preferences.edit().putBoolean("privacyAccepted", true).apply();
					// check permissions after license agreement
					checkPermissions();
				}
			});
			Button rejectButton = (Button) findViewById(R.id.license_agree_reject);
			rejectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
			// The template is rendered as HTML, so markup in the document shows up as formatting.
			textView.setText(Html.fromHtml(PrivacyText));
			final CheckBox licenseIAgreeCheckBox = (CheckBox)findViewById(R.id.license_agree_check);
			// The accept button follows the checkbox state, so the box must be ticked before
			// acceptance can be clicked.
			licenseIAgreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						acceptButton.setEnabled(true);
					} else {
						acceptButton.setEnabled(false);
					}
				}
			});
			
			// Returning false stops onResume at this point; the accept handler then continues the
			// flow by calling checkPermissions directly.
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// When this activity returns to the front, onActivityResult runs before onResume, so the
		// flag is already set when onResume checks it.
		if (requestCode == 100) {
			if (resultCode == RESULT_OK) {
				// Returning from main activity
				returnedFromMain = true;
			}
		}
		// If WelcomeActivity returns anything other than RESULT_OK, the following onResume runs
		// the sequence again and reopens WelcomeActivity while login or server are still empty.
		if (requestCode == 101) {
			if (resultCode == RESULT_OK) {
				// Returning from welcome activity
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Make notification channels
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Channels exist only from Android O onward, and each ID gets its own name,
			// description and importance. CHAT_ORDER also plays the bundled on_new_order sound
			// through an android.resource URI built from the package name and raw resource ID.
			NotificationChannelFactory.create(this, 
					"SKAT", getString(R.string.channel_skat_name),
					getString(R.string.channel_skat_description), NotificationManager.IMPORTANCE_LOW);
			NotificationChannelFactory.create(this, 
					"ADS", getString(R.string.channel_ads_name),
					getString(R.string.channel_ads_description), NotificationManager.IMPORTANCE_DEFAULT);
			NotificationChannelFactory.createWithSoundAndFlag(this, 
					"CHAT_ORDER", getString(R.string.channel_chat_order_name),
					getString(R.string.channel_chat_order_description), NotificationManager.IMPORTANCE_HIGH,
					Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
					"://" + getPackageName() + "/" + R.raw.on_new_order), true);	
			NotificationChannelFactory.create(this, 
					"PUSH", getString(R.string.channel_push),
					getString(R.string.channel_push_description), NotificationManager.IMPORTANCE_HIGH);
			NotificationChannelFactory.create(this, 
					"PRE_ORDER", getString(R.string.channel_pre_order),
					getString(R.string.channel_pre_order_description), NotificationManager.IMPORTANCE_HIGH);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (returnedFromMain) {
			// Finish activity
			finish();
		} else {
			if (ensurePrivacyAccepted()) {
				if (permissionsGranted) {
					startNextActivity();
				} else {
					checkPermissions();
				}
			}		
		}
	}	
	
	public void startNextActivity() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String login = preferences.getString("login", "");
		String server = preferences.getString("mainServer", "");
		// Both values are checked, so an empty login or an empty mainServer sends the user to
		// WelcomeActivity; for example, login "" with a server set still goes there.
		if (login.equals("") | server.equals("")) {
			startActivityForResult(new Intent(this, WelcomeActivity.class), 101);			
		} else {
			startActivityForResult(new Intent(this, MainActivity.class), 100);
		}
	}



}
