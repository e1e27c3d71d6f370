/*
 * Shows a yes/no dialog asking the user to make a photo report. On yes, it navigates from the
 * given fragment to the photo report destination.
 */
package app.support;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import su.zenlebex.client.R;
import support.StringUtils;

public abstract class PhotoReportDialogs {

    public static void showPhotoReport(Fragment fragment, String descr) {
        // A null fragment returns silently. requireContext() below throws if the fragment is not
        // attached.
        if (fragment == null) {
            return;
        }
        Logger.log("PhotoReportDialogUtils", "Запрашиваем фотоотчет " + descr);
        String makePhotoReport = fragment.requireContext().getString(R.string.make_photoreport);
        // A null or blank descr gives only the standard text. For example, "Front door" gives
        // "Front door" plus a newline and then the standard text.
        String message = !StringUtils.isBlank(descr) ? descr + "\n" + makePhotoReport : makePhotoReport;
        new AlertDialog.Builder(fragment.requireContext())
                .setTitle(R.string.photoreport)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The navigation runs through the fragment's own NavController. The "no"
                        // button has a null listener and just closes the dialog.
                        NavHostFragment.findNavController(fragment).navigate(R.id.photoReportFragment);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

}
