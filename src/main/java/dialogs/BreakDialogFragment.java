/*
 * Shows a confirmation dialog for taking a break, hosted as a child of another fragment. onCreate
 * loads the default preferences, and onCreateView inflates the layout and wires both buttons, so
 * confirmBreak depends on both having run first. Confirming can store a flag so the dialog is not
 * asked again, tells a MainMenuFragment parent to go on break, then dismisses. Cancelling only
 * dismisses.
 */
package dialogs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import su.zenlebex.client.App;
import su.zenlebex.client.R;
import su.zenlebex.client.foreground.BaseDialogFragment;
import su.zenlebex.client.foreground.authorized.MainMenuFragment;

public class BreakDialogFragment extends BaseDialogFragment {
    SharedPreferences prefs;

    public static BreakDialogFragment newInstance() {
        return new BreakDialogFragment();
    }

    private View rootView;

    /**
     * Reads rootView, so it must only run after onCreateView. If the parent is not a
     * MainMenuFragment, or there is no parent, that step is skipped and the dialog still closes.
     */
    public void confirmBreak() {
        CheckBox checkBox = rootView.findViewById(R.id.noAskAnymoreCheckBox);
        if (checkBox != null && checkBox.isChecked()) {
            prefs.edit().putBoolean("break_no_dialog", true).apply();
        }

        Fragment parent = getParentFragment();
        if (parent instanceof MainMenuFragment) {
            ((MainMenuFragment) parent).setOnBreak(true);
        }

        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = App.getDefaultPreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_break_dialog, container, false);

        Button breakButton = rootView.findViewById(R.id.breakButton);
        breakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmBreak();
            }
        });

        Button cancelButton = rootView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return rootView;
    }

}
