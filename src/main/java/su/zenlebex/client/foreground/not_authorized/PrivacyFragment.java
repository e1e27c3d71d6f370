/*
 * Shows the privacy policy and records the user's consent. The HTML policy is loaded from a
 * template on a background thread and posted to the text view. Ticking the checkbox enables the
 * accept button to match its checked state. Accepting stores privacyAccepted and pops this screen,
 * and rejecting finishes the activity.
 */
package su.zenlebex.client.foreground.not_authorized;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.support.LocaleUtil;
import support.StringUtils;

import java.util.HashMap;

import su.zenlebex.client.R;
import su.zenlebex.client.foreground.BaseFragment;

public class PrivacyFragment extends BaseFragment {
	View rootView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_privacy, container, false);

		// The text is loaded on a new thread and posted back to privacyText, because a TextView
		// may be changed only on the main thread.
		TextView privacyText = (TextView) rootView.findViewById(R.id.privacyText);
		// Load the policy in the device language, falling back to English
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap params = new HashMap();
				// The device language code picks the file, for example privacy-policy.de for
				// German. A null result falls back to the English file.
				String text = StringUtils.loadTemplate(String.format("assets/templates/documents/privacy-policy.%s", LocaleUtil.getLocale().getLanguage()), params);
				if(text == null) {
					text = StringUtils.loadTemplate("assets/templates/documents/privacy-policy.en", params);
				}
				final Spanned spannedText1 = Html.fromHtml(text);
				privacyText.post(new Runnable() {
					@Override
					public void run() {
						privacyText.setText(spannedText1);
					}
				});
			}
		}).start();

		((Button)rootView.findViewById(R.id.handlePrivacyRejected)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requireActivity().finish();
			}
		});

		((Button)rootView.findViewById(R.id.handlePrivacyAccepted)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// commit() writes synchronously, so the flag is stored before navController.popBackStack()
				// runs.
				preferences.edit().putBoolean("privacyAccepted",true).commit();
				navController.popBackStack();
			}
		});

		((Button)rootView.findViewById(R.id.handlePrivacyChecked)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener sits on the checkbox itself, so its state after the click decides
				// whether accepting is allowed.
				CheckBox checkBox = (CheckBox)rootView.findViewById(R.id.handlePrivacyChecked);
				Button okButton = (Button)rootView.findViewById(R.id.handlePrivacyAccepted);
				okButton.setEnabled(checkBox.isChecked());
			}
		});

        return rootView;
    }
}
