/*
 * Main menu screen whose buttons open the districts, articles and cabinet destinations, toggle the
 * break state and ask to exit. The break button's label and visibility and the articles count are
 * drawn by updateButtons from fields that the SkatServiceState subscriptions made in onResume keep
 * current. Toggling a break only asks the service through setAutoAccept; onBreak itself changes
 * only when the service's event reports isBusy, so the label follows the server's answer rather
 * than the tap.
 */
package su.zenlebex.client.foreground.authorized;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import app.support.NavOptionsHelper;
import dialogs.BreakDialogFragment;
import dialogs.ExitDialogFragment;

import java.util.Objects;

import su.zenlebex.client.App;
import su.zenlebex.client.R;
import su.zenlebex.client.foreground.BaseActivity;
import su.zenlebex.client.foreground.BaseFragment;

/**
 * The main menu: districts, news, the cabinet, a break (busy state) and exit.
 */
public class MainMenuFragment extends BaseFragment {
    private View rootView;
    /**
     * Mirrors isBusy from the service event; false until the first event arrives.
     */
    private boolean onBreak;
    private int adsCount;

    /**
     * Exits at once when the driver chose not to be asked, else asks with ExitDialogFragment.
     */
    public static void confirmExit(Fragment fragment) {
        // Without the exit_no_dialog setting the driver is always asked; with it, the app finishes
        // only when the activity is a BaseActivity, otherwise nothing happens.
        if (App.getDefaultPreferences().getBoolean("exit_no_dialog", false)) {
            if (fragment.getActivity() instanceof BaseActivity)
                ((BaseActivity) fragment.getActivity()).finishApp();
            return;
        }
        ExitDialogFragment.newInstance().show(fragment.getChildFragmentManager(), "exit");
    }

    /**
     * Asks the server for the busy state (on a break) or back to work.
     */
    public void setOnBreak(boolean onBreak) {
        // Without a bound service the request is silently dropped; a RemoteException is only
        // printed.
        if (!isServiceAvailable()) return;
        try {
            service.setAutoAccept(onBreak);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void onBreakClick() {
        // Ending a break never asks; starting one asks unless break_no_dialog is set, and the
        // dialog handles the rest.
        if (onBreak)
            setOnBreak(false);
        else if (preferences.getBoolean("break_no_dialog", false))
            setOnBreak(true);
        else
            BreakDialogFragment.newInstance().show(getChildFragmentManager(), "break");
    }

    private void open(int destination) {
        navigateTo(destination, null, NavOptionsHelper.getDefaultNavOptions());
    }

    private void updateButtons() {
        // Events can arrive before the view exists or after it is gone, so there is nothing to
        // draw then.
        if (rootView == null) return;
        Button breakButton = rootView.findViewById(R.id.mainMenuBreakButton);
        breakButton.setText(onBreak ? R.string.end_break : R.string.take_break);
        // The driver may change the busy state only where the server allows it.
        SharedPreferences prefs = App.getDefaultPreferences();
        // The value must be exactly "1"; when the key is absent its default "0" hides the button.
        breakButton.setVisibility(Objects.equals(prefs.getString("changestatus_enable", "0"), "1") ? View.VISIBLE : View.GONE);
        Button articlesButton = rootView.findViewById(R.id.mainMenuArticlesButton);
        // With adsCount 3 the label is menu_articles_count formatted with 3; with 0 it is the
        // plain menu_articles label.
        articlesButton.setText(adsCount > 0 ? getString(R.string.menu_articles_count, adsCount) : getString(R.string.menu_articles));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main_menu, container, false);
        rootView.findViewById(R.id.mainMenuDistrictsButton).setOnClickListener(view -> open(R.id.districtsFragment));
        rootView.findViewById(R.id.mainMenuArticlesButton).setOnClickListener(view -> open(R.id.articlesListFragment));
        rootView.findViewById(R.id.mainMenuCabinetButton).setOnClickListener(view -> open(R.id.cabinetFragment));
        rootView.findViewById(R.id.mainMenuBreakButton).setOnClickListener(view -> onBreakClick());
        rootView.findViewById(R.id.mainMenuExitButton).setOnClickListener(view -> confirmExit(this));
        // First draw uses the field values as they stand: not on a break and no articles count
        // until the events come.
        updateButtons();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        runOnActivity(() -> {
            // Code 1 of the event carries the busy flag and code 2 the articles count, each
            // redrawing the buttons.
            eventBus.subscribe("SkatServiceState", 1, (code, data) -> {
                onBreak = data.getBoolean("isBusy");
                updateButtons();
            });
            eventBus.subscribe("SkatServiceState", 2, (code, data) -> {
                adsCount = data.getInt("adsCount");
                updateButtons();
            });
        });
    }
}
