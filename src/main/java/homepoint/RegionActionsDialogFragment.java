/*
 * Dialog of actions for one district: manual registration, free orders list, cars list,
 * unregistration and choosing it as the home district. newInstance packs the region fields and
 * flags into the argument Bundle, onCreate reads them back together with the autoreg_activated
 * preference, and onCreateView uses them to show or hide buttons. onClick dismisses the dialog
 * first, then re-reads the auto-registration settings and acts through the inherited service and
 * navController fields. Button visibility reflects settings at creation time, while the click
 * handlers enforce the settings current at click time.
 */
package homepoint;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.prefs.SettingsReader;
import app.support.Logger;

import su.zenlebex.client.App;
import su.zenlebex.client.R;
import su.zenlebex.client.foreground.BaseDialogFragment;
import su.zenlebex.client.foreground.authorized.mainMenu.districts.DistrictsFragment;
import su.zenlebex.client.model.Region;

public class RegionActionsDialogFragment extends BaseDialogFragment implements View.OnClickListener
{
    /**
     * Filled only in onCreate from the arguments; without arguments they keep their defaults
     * (zero, null, false).
     */
    int regionId;
    String regionName;
    int carCount;
    int freeOrderCount;
    boolean registered;
    boolean homeDistrictAvailable;
    // Разрешена ли ручная регистрация на данном районе
    boolean registerAllowed = true;
    // true - если автоматическая регистрация активирована
    boolean autoRegActivated = false;

    /**
     * The Bundle keys written here must match the ones read in onCreate; arguments are kept by the
     * framework when the fragment is recreated.
     */
    public static RegionActionsDialogFragment newInstance(Region region, boolean registered, boolean registerAllowed, boolean homeDistrictAvailable)
    {
        RegionActionsDialogFragment fragment = new RegionActionsDialogFragment();
        Bundle args = new Bundle();
        args.putInt("id", region.id);
        args.putString("name", region.name);
        args.putInt("cars", region.carCount);
        args.putInt("freeOrders", region.freeOrderCount);
        args.putBoolean("isRegistered", registered);
        args.putBoolean("registerAllowed", registerAllowed);
        args.putBoolean("homeDistrictAvailable", homeDistrictAvailable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Read before the arguments check, so the flag is set even when no arguments were given.
        autoRegActivated = App.getPreferencesFor(requireContext()).getBoolean("autoreg_activated", false);

        Bundle args = getArguments();

        if (args == null)
            return;

        regionId = args.getInt("id");
        regionName = args.getString("name");
        carCount = args.getInt("cars");
        freeOrderCount = args.getInt("freeOrders");
        registered = args.getBoolean("isRegistered");
        // These defaults match the field initializers, so a missing key behaves like a missing
        // Bundle.
        registerAllowed = args.getBoolean("registerAllowed", true);
        homeDistrictAvailable = args.getBoolean("homeDistrictAvailable", false);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the dialog framework attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_region_actions_dialog, container, false);

        ((TextView)rootView.findViewById(R.id.regionActionsTitle)).setText(regionName);

        android.widget.Button registerButton = rootView.findViewById(R.id.regionActionsRegister);
        registerButton.setOnClickListener(this);
        // Показываем кнопку ручной регистрации, только если регистрация разрешена и автоматическая регистрация не активирована
        registerButton.setVisibility(registerAllowed && !autoRegActivated? View.VISIBLE : View.GONE);

        rootView.findViewById(R.id.regionActionsOrdersList).setOnClickListener(this);
        rootView.findViewById(R.id.regionActionsCarsList).setOnClickListener(this);

        Button unregisterButton = rootView.findViewById(R.id.regionActionsUnregister);
        unregisterButton.setOnClickListener(this);
        // Unregister visibility ignores auto-registration; the forced auto-registration case is
        // blocked later, at click time, with a toast.
        unregisterButton.setVisibility(registerAllowed? View.VISIBLE : View.GONE);

        Button homeModeButton = rootView.findViewById(R.id.regionActionsHomeMode);
        homeModeButton.setOnClickListener(this);
        // The home-mode button appears only when the caller passed homeDistrictAvailable as true.
        homeModeButton.setVisibility(homeDistrictAvailable? View.VISIBLE : View.GONE);

        return rootView;
    }

    @Override
    public void onClick(View v)
    {
        // Запоминаем родительский фрагмент до закрытия диалога

        final Fragment parentFragment = getParentFragment();

        // If dismissing throws IllegalStateException the whole click is dropped and no action
        // runs.
        try {
            dismiss();
        } catch (IllegalStateException ignored) {
            return;
        }

        // Home mode only acts when the parent is a DistrictsFragment; with any other parent the
        // click just closes the dialog.
        if (v.getId() == R.id.regionActionsHomeMode) {

            if (parentFragment instanceof DistrictsFragment)
                ((DistrictsFragment)parentFragment).confirmDistrictChoice(regionId, regionName);

        } else {

            // Settings are read fresh on each click, so changes made while the dialog was open
            // still apply.
            SharedPreferences preferences = App.getDefaultPreferences();
            boolean autoRegRequired = SettingsReader.readBooleanPref(preferences, "autoreg_required");
            boolean autoRegEnabled = SettingsReader.readBooleanPref(preferences, "autoreg_enable");

            // Проверяем флаг в настройках, активировал ли пользователь автоматическую регистрацию
            final boolean autoRegActivated = preferences.getBoolean("autoreg_activated", false);

            // Обработка нажатий на кнопки диалогового окна районных действий

            final int viewId = v.getId();

            if (viewId == R.id.regionActionsRegister) {

                // Manual registration is refused when auto-registration is forced, or enabled and
                // activated; for example required false, enabled true, activated false falls
                // through to the service call.
                if (autoRegRequired || (autoRegEnabled && autoRegActivated)) {
                    // Если включена автоматическая регистрация, то ручную регистрацию на районах не даем
                    Logger.log("RegionActionsDialogFragment", "Игнорируем кнопку регистрации на районе, т.к. включена авторегистрация");
                    Toast.makeText(requireContext(), R.string.auto_register_enabled, Toast.LENGTH_SHORT).show();

                } else if (checkServiceConnected())
                    try {
                        // Регистрируемся на данном районе
                        service.registerInRegion(regionId);
                    } catch (RemoteException e) {
                        // A failed remote call is only printed; the user gets no feedback.
                        e.printStackTrace();
                    }

            } else if (viewId == R.id.regionActionsOrdersList) { // Показать список свободных заказов для данного района

                // The destination reads the district from the regionId key.
                Bundle args = new Bundle();
                args.putInt("regionId", regionId);

                try {

                    // navigate throws IllegalArgumentException when the action is not valid from
                    // the current destination; the click is then ignored.
                    navController.navigate(R.id.action_districtsFragment_to_freeOrdersFragment, args);

                } catch (IllegalArgumentException ignored) {
                }

            } else if (viewId == R.id.regionActionsCarsList) { // Показать список машин находящихся на данном районе

                Bundle args = new Bundle();
                args.putInt("regionId", regionId);

                try {
                    navController.navigate(R.id.action_districtsFragment_to_districtCarsFragment, args);
                } catch (IllegalArgumentException ignored) {
                }

            } else if (viewId == R.id.regionActionsUnregister) {

                // Only forced auto-registration blocks unregistering; enabled-and-activated
                // auto-registration is allowed but gets switched off on confirmation.
                if (autoRegRequired) {
                    // Если включена принудительная автоматическая регистрация, то ручное снятие с регистрации на районах запрещается
                    Logger.log("RegionActionsDialogFragment", "Игнорируем кнопку снятия регистрации на районе, т.к. включена принудительная авторегистрация");
                    Toast.makeText(requireContext(), R.string.auto_register_enabled, Toast.LENGTH_SHORT).show();

                } else if (checkServiceConnected())
                    new AlertDialog.Builder(requireContext())
                            .setTitle(R.string.confirmation)
                            .setMessage(R.string.unreg_confirm)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    // Uses the flag values captured when the button was clicked,
                                    // not when the confirmation is answered.
                                    if (autoRegEnabled && autoRegActivated) {
                                        // В настройках включена автоматическая регистрация,
                                        // но пользователь сам нажал снятие с регистрации
                                        Logger.log("RegionActionsDialogFragment", "Снимаем автоматическую регистрацию (пользователь нажал 'Сняться с регистрации')");
                                        // Clears the activation in the default preferences before
                                        // the unregister command is sent.
                                        preferences.edit().putBoolean("autoreg_activated", false).apply();
                                    }
                                    // Checked again because the user may answer the confirmation
                                    // long after the first check.
                                    if (checkServiceConnected()) {
                                        try {
                                            service.sendCommand("$UNREG");
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .show();
            }
        }
    }
}
