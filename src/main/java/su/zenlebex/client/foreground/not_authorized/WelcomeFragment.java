/*
 * Fills four fields from the preferences and, on OK, writes them back under the same keys,
 * checking only that the login is not empty.
 */
package su.zenlebex.client.foreground.not_authorized;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import support.StringUtils;

import su.zenlebex.client.R;
import su.zenlebex.client.foreground.BaseFragment;

/**
 * Server, port, login and password, stored under the keys LoaderFragment checks; then back to the
 * loader. An empty login is refused.
 */
public class WelcomeFragment extends BaseFragment {
	private EditText server, port, login, password;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_welcome, container, false);
		server = rootView.findViewById(R.id.serverEdit);
		port = rootView.findViewById(R.id.portEdit);
		login = rootView.findViewById(R.id.loginEdit);
		password = rootView.findViewById(R.id.passwordEdit);
		server.setText(preferences.getString("mainServer", ""));
		port.setText(preferences.getString("mainPort", ""));
		login.setText(preferences.getString("login", ""));
		password.setText(preferences.getString("password", ""));
		rootView.findViewById(R.id.okButton).setOnClickListener(v -> save());
		return rootView;
	}

	private void save() {
		// The login, server and port are trimmed; the password is kept exactly as typed, spaces
		// included.
		String loginText = login.getText().toString().trim();
		if (StringUtils.isEmpty(loginText)) {
			login.setError(getString(R.string.welcome_login_empty));
			return;
		}
		// The port is stored as text without any check; SkatConfig turns a non-numeric value into
		// 0 later. commit writes synchronously, so the values are saved before the screen is left.
		preferences.edit()
				.putString("mainServer", server.getText().toString().trim())
				.putString("mainPort", port.getText().toString().trim())
				.putString("login", loginText)
				.putString("password", password.getText().toString())
				.commit();
		// Returns to the screen below, which then reads the saved values.
		navController.popBackStack();
	}
}
