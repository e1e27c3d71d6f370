/*
 * Inflates the settings screen from R.xml.preferences after pointing the preference manager at
 * App.prefsName, so every widget reads and writes that named file.
 */
package su.zenlebex.client.foreground.authorized.mainMenu.preferences;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import su.zenlebex.client.App;
import su.zenlebex.client.R;

/**
 * The driver's settings, kept in the app's named preferences where the rest of the code reads
 * them; the service reconnects when the server or the credentials change.
 */
public class PreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // This has to come before setPreferencesFromResource, which builds the preferences against
        // whichever file is set at that moment.
        getPreferenceManager().setSharedPreferencesName(App.prefsName);
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }
}
