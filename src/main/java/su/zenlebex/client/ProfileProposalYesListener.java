/*
 * On the Yes click, asks the activity's service to confirm the proposal's profileId, reading both
 * through the ProfileProposalDialog it was built with.
 */
package su.zenlebex.client;

import android.content.DialogInterface;
import android.os.RemoteException;

class ProfileProposalYesListener implements DialogInterface.OnClickListener {
    private final ProfileProposalDialog proposal;

    ProfileProposalYesListener(ProfileProposalDialog proposal) {
        this.proposal = proposal;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int id) {
        // A RemoteException is only printed.
        try {
            proposal.callback.activity.service.confirmProfile(proposal.profileId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
