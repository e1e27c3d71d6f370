/*
 * Builds and shows a yes/no dialog proposing the named profile; Yes hands off to
 * ProfileProposalYesListener, and No only cancels the dialog.
 */
package su.zenlebex.client;

import android.app.AlertDialog;
import android.content.DialogInterface;

class ProfileProposalDialog implements Runnable {
    /**
     * Package-private, like profileId, because ProfileProposalYesListener reads both through this
     * object.
     */
    final ServiceCallback callback;
    private final String profileName;
    final int profileId;

    ProfileProposalDialog(ServiceCallback callback, String profileName, int profileId) {
        this.callback = callback;
        this.profileName = profileName;
        this.profileId = profileId;
    }

    @Override
    public void run() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(callback.activity);
        // With setCancelable(false), the back key cannot dismiss the dialog, so one of the two
        // buttons must be chosen.
        builder.setMessage(
                String.format(callback.activity.getString(R.string.profile_proposal), profileName))
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new ProfileProposalYesListener(this))
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        // The dialog is registered with the activity through trackDialog before it is shown.
        callback.activity.trackDialog(alert);
        alert.show();
    }
}
