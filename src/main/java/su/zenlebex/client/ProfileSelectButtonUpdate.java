/*
 * Shows or hides the profile select button; when visible its label becomes the given profile name,
 * and when hidden the old label is left in place.
 */
package su.zenlebex.client;

import android.view.View;
import android.widget.Button;

class ProfileSelectButtonUpdate implements Runnable {
    private final ServiceCallback callback;
    private final boolean visible;
    private final String profileName;

    ProfileSelectButtonUpdate(ServiceCallback callback, boolean visible, String profileName) {
        this.callback = callback;
        this.visible = visible;
        this.profileName = profileName;
    }

    @Override
    public void run() {
        Button b;
        b = (Button) callback.activity.findViewById(R.id.profileSelectButton);
        // GONE rather than INVISIBLE, so the hidden button takes no layout space.
        b.setVisibility((visible ? View.VISIBLE : View.GONE));
        if (visible)
            b.setText(profileName);
    }
}
