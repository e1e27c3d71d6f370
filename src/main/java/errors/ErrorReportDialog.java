/*
 * A DialogFragment with one text field. On send, the text is recorded in Crashlytics as a
 * non-fatal exception whose message starts with "Error report: ", unsent reports are pushed at
 * once, and a toast confirms. Cancel does nothing.
 */
package errors;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import su.zenlebex.client.R;

/**
 * Asks the driver to describe a problem and sends it with the crash reports, which carry the
 * driver's code and server as their keys.
 */
public class ErrorReportDialog extends DialogFragment {

	public static void show(FragmentManager fragmentManager) {
		// The tag "errorReport" names the fragment in the manager.
		new ErrorReportDialog().show(fragmentManager, "errorReport");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The field exists only inside this dialog; the send lambda captures it to read the text
		// when the button is pressed.
		EditText text = new EditText(requireContext());
		text.setHint(R.string.error_report_hint);
		return new AlertDialog.Builder(requireContext())
				.setTitle(R.string.error_report)
				.setView(text)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.send, (dialog, which) -> {
					FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
					// The exception is created here and never thrown, so its stack trace points at
					// this handler rather than at a failure.
					crashlytics.recordException(new Exception("Error report: " + text.getText()));
					crashlytics.sendUnsentReports();
					Toast.makeText(requireContext(), R.string.error_report_sent, Toast.LENGTH_SHORT).show();
				})
				.create();
	}
}
