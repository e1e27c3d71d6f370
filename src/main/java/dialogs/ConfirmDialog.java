/*
 * Builds and shows an AlertDialog straight from the constructor, so creating the object is all a
 * caller has to do. The title is always the confirmation string.
 */
package dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import su.zenlebex.client.R;

/**
 * Yes/no question shown at once; the listener runs only on yes.
 */
public class ConfirmDialog {

    public ConfirmDialog(Context context, int messageId, DialogInterface.OnClickListener onConfirm) {
        // Resolves the string resource and hands over to the text constructor.
        this(context, context.getString(messageId), onConfirm);
    }

    public ConfirmDialog(Context context, String message, DialogInterface.OnClickListener onConfirm) {
        // The no button has no listener, so it only closes the dialog.
        new AlertDialog.Builder(context)
                .setTitle(R.string.confirmation)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, onConfirm)
                .setNegativeButton(android.R.string.no, null)
                .show();
    }
}
