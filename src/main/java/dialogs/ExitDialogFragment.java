/*
 * Shows an exit confirmation dialog whose exit button stays disabled through a ten-second
 * countdown unless the "exit_no_dialog_timer" preference is set. An ExitCountdownTimer calls
 * updateCountdown on each tick, which rewrites the label and lowers the count until it reaches
 * zero, then enables the button and stops the timer. onPause stops the timer and onResume restarts
 * it. The remaining count is saved in the instance state, so a recreated dialog continues the
 * count. Pressing exit records preference flags and asks the host activity to finish the app.
 */
package dialogs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.Objects;

import java.lang.ref.WeakReference;
import java.util.Locale;

import su.zenlebex.client.App;
import su.zenlebex.client.R;
import su.zenlebex.client.foreground.BaseActivity;
import su.zenlebex.client.foreground.BaseDialogFragment;
import timers.CountdownTimer;

public class ExitDialogFragment extends BaseDialogFragment {
    boolean timerDisabled = false;
    private ExitCountdownTimer timer;
    private int timeoutSeconds;

    SharedPreferences prefs;

    public static ExitDialogFragment newInstance() {
        return new ExitDialogFragment();
    }

    private View rootView;

    /**
     * Leaves both widgets untouched unless both the exit button and the checkbox are found. The
     * plain exit text replaces the countdown label.
     */
    public void enableExit() {
        Button exitButton = rootView.findViewById(R.id.exitButton);
        if (exitButton != null) {
            CheckBox checkBox = rootView.findViewById(R.id.noAskAnymoreCheckBox);
            if (checkBox != null) {
                checkBox.setEnabled(true);
                exitButton.setEnabled(true);
                exitButton.setText(requireContext().getString(R.string.exit));
            }
        }
    }

    // Shows the remaining seconds on the exit button; once they run out, the button is enabled
    public void updateCountdown() {
        // Ticks can arrive before onCreateView, because the timer starts in onCreate, so without a
        // view nothing happens and no second is used up. Example: with 10 left the label reads
        // "(10) " plus the exit text and the count drops to 9, and the eleventh call sees 0 and
        // enables the button.
        if (rootView != null) {
            TextView exitButton = rootView.findViewById(R.id.exitButton);
            if (exitButton != null) {
                if (timeoutSeconds != 0) {
                    exitButton.setText(String.format(Locale.ENGLISH, "(%d) %s", timeoutSeconds, requireContext().getString(R.string.exit)));
                    timeoutSeconds--;
                } else {
                    enableExit();
                    if (timer != null) {
                        timer.stop();
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = App.getDefaultPreferences();

        // When set, no countdown is shown: the count starts at 0, no timer is created, and the
        // first updateCountdown call enables exit at once.
        timerDisabled = prefs.getBoolean("exit_no_dialog_timer", false);

        timeoutSeconds = timerDisabled ? 0 : 10;
        timer = timerDisabled ? null : new ExitCountdownTimer(this);

        if (savedInstanceState == null) {
            return;
        }

        timeoutSeconds = savedInstanceState.getInt("timeout", 10);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_exit_dialog, container, false);

        Button exitButton = rootView.findViewById(R.id.exitButton);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExitClicked();
            }
        });

        Button cancelButton = rootView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        TextView busyHint = rootView.findViewById(R.id.busyHint);
        // The hint shows only when the stored string is exactly "1". A missing key falls back to
        // "0" and hides it.
        if (Objects.equals(prefs.getString("changestatus_enable", "0"), "1")) {
            busyHint.setVisibility(View.VISIBLE);
        } else {
            busyHint.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onPause() {
        if (timer != null) {
            timer.stop();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts only while seconds remain. The direct updateCountdown call refreshes the label
        // at once, or enables exit when the count is already 0.
        if (timer != null && timeoutSeconds > 0) {
            timer.start(true);
        }

        updateCountdown();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("timeout", timeoutSeconds);
        super.onSaveInstanceState(outState);
    }

    // Ticks once a second; holds the dialog weakly so it can be collected
    public static class ExitCountdownTimer extends CountdownTimer {
        private WeakReference dialogRef;

        public ExitCountdownTimer(ExitDialogFragment dialog) {
            super(1000L);
            dialogRef = new WeakReference(dialog);

            start(true);
        }

        @Override
        public void onTick() {
            ExitDialogFragment dialog = (ExitDialogFragment) dialogRef.get();
            // Stops itself once the dialog has been collected.
            if (dialog == null) {
                stop();
                return;
            }

            dialog.updateCountdown();
        }
    }

    public void onExitClicked() {
        CheckBox forgetChoice = rootView.findViewById(R.id.noAskAnymoreCheckBox);
        if (forgetChoice == null) {
            return;
        }

        // A first exit with the countdown active sets "exit_no_dialog_timer", so later dialogs
        // skip the countdown. A checked box also sets "exit_no_dialog".
        if (!timerDisabled || forgetChoice.isChecked()) {
            SharedPreferences.Editor editor = prefs.edit();
            if (forgetChoice.isChecked()) {
                editor.putBoolean("exit_no_dialog", true);
            }
            if (!timerDisabled) {

                editor.putBoolean("exit_no_dialog_timer", true);
            }
            editor.apply();
        }

        if (forgetChoice.isChecked()) {
            SharedPreferences.Editor editor1 = prefs.edit();
            editor1.putBoolean("exit_no_dialog", true);
            editor1.apply();
        }

        // With no host activity the dialog just closes. Otherwise the host must be a BaseActivity,
        // or the cast throws.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            dismiss();
            return;
        }

        ((BaseActivity) activity).finishApp();
    }
}
