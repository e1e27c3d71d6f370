/*
 * Base for screens that share the background service binder, the app's preferences and navigation.
 * On attach it copies the binder from the parent fragment or hosting activity and gives it to a
 * per-fragment EventManager; onPause drops it and onResume takes it again from the activity, with
 * the connect and disconnect hooks firing on those changes. It also loads stored credentials
 * lazily, falling back to the service, and builds the main server and web address from the service
 * or preferences. Helpers navigate without crashing on bad destinations and drive the activity's
 * drawer.
 */
package su.zenlebex.client.foreground;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.fragment.NavHostFragment;

import app.prefs.SettingsReader;
import app.support.CredentialUtil;
import app.support.LocaleUtil;
import app.support.Logger;
import support.StringUtils;

import java.util.Objects;

import java.util.List;

import su.zenlebex.client.App;
import su.zenlebex.client.R;
import su.zenlebex.client.event.EventManager;
import su.zenlebex.client.model.Server;
import su.zenlebex.client.service.SkatServiceBinder2;

public abstract class BaseFragment extends Fragment {

    protected EventManager eventBus;
    public SkatServiceBinder2 service;
    public SharedPreferences preferences;
    protected NavController navController;
    public BaseActivity activity;
    /**
     * Login and password stay null until first requested; null means not yet loaded, while an
     * empty string is a loaded value.
     */
    private String login;
    private String password;

    private void loadCredentials()
    {
        // With "asklogin" set both start empty, so the user enters them; otherwise the login comes
        // from preferences and the password from CredentialUtil.
        login = preferences.getBoolean("asklogin", false) ? "" : preferences.getString("login", "");
        password = !preferences.getBoolean("asklogin", false) ? CredentialUtil.getPassword(preferences) : "";

        // Fall back to the credentials held by the service
        if (service != null && (StringUtils.isEmpty(login) || StringUtils.isEmpty(password))) {
            // Either value being empty triggers this, and both are then replaced by the first two
            // service entries, the password trimmed; on RemoteException the values read from
            // preferences stay.
            try {
                List<String> credentials = service.getCredentials();
                login = credentials.get(0);
                password = credentials.get(1).trim();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Besides the toast, this asks the activity to bind again through notifyServiceUnavailable.
     */
    public boolean isServiceAvailable() {
        if (service != null) {
            return true;
        }
        try {
            Toast.makeText(requireContext(), R.string.skat_service_not_run, Toast.LENGTH_SHORT).show();
        } catch (IllegalStateException ignored) {
        }
        notifyServiceUnavailable();
        return false;
    }

    /**
     * A destination the controller cannot reach is logged instead of crashing; the two overloads
     * below behave the same way.
     */
    protected void navigateTo(int id) {
        try {
            navController.navigate(id);
        } catch (IllegalArgumentException e) {
            Logger.warn("BaseFragment", e.toString());
            e.printStackTrace();
        }
    }

    protected void navigateTo(int id, Bundle arguments) {
        try {
            navController.navigate(id, arguments);
        } catch (IllegalArgumentException e) {
            Logger.warn("BaseFragment", e.toString());
            e.printStackTrace();
        }
    }

    protected void navigateTo(int id, Bundle arguments, NavOptions options) {
        try {
            navController.navigate(id, arguments, options);
        } catch (IllegalArgumentException e) {
            Logger.warn("BaseFragment", e.toString());
            e.printStackTrace();
        }
    }

    protected void onServiceConnected() {}
    protected void onServiceDisconnected() {}

    /**
     * The task goes to the activity's runWhenConnected and is dropped silently when the fragment
     * is not in a BaseActivity.
     */
    public void runOnActivity(java.lang.Runnable task) {
        if (activity == null) return;
        activity.runWhenConnected(task);
    }

    public void notifyServiceUnavailable() {
        if (activity == null) return;
        activity.bindToService();
    }

    /**
     * The disconnect hook runs while the old binder is still stored; the connect hook runs only
     * after the new one is stored and given to the event manager, and only while the fragment has
     * a context.
     */
    protected void setService(SkatServiceBinder2 service) {
        if (service == null) onServiceDisconnected();
        this.service = service;
        eventBus.setService(service);
        if (service != null && getContext() != null) onServiceConnected();
    }

    public void closeDrawer() {
        Activity activity = getActivity();
        if (activity == null) return;
        // The drawer is the activity view with id window; each drawer helper does nothing when the
        // fragment is detached.
        final DrawerLayout drawerLayout = activity.findViewById(R.id.window);
        drawerLayout.close();
    }

    public void openDrawer() {
        Activity activity = getActivity();
        if (activity == null) return;
        final DrawerLayout drawerLayout = activity.findViewById(R.id.window);
        drawerLayout.open();
    }

    public void toggleDrawer() {
        Activity activity = getActivity();
        if (activity == null) return;
        final DrawerLayout drawerLayout = activity.findViewById(R.id.window);
        if (drawerLayout.isOpen()) drawerLayout.close();
        else drawerLayout.open();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A fresh EventManager is made on each attach, so a reattached fragment never reuses an
        // earlier one.
        eventBus = new EventManager(context);

        Fragment parent = getParentFragment();
        if (parent instanceof BaseFragment) {
            service = ((BaseFragment) parent).service;
            eventBus.setService(service);
        } else if (parent instanceof NavHostFragment) {
            service = ((BaseActivity) parent.requireActivity()).service;
            eventBus.setService(service);
        }

        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            this.activity = (BaseActivity) activity;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The stored locale, or LocaleUtil's default, is applied before super.onCreate so
        // resources loaded from then on use it.
        preferences = App.getPreferencesFor(getContext());
        String locale = preferences.getString("locale", LocaleUtil.getDefaultLocale(requireContext()));
        LocaleUtil.applyLocale(requireContext(), locale);
        super.onCreate(savedInstanceState);
        this.navController = NavHostFragment.findNavController(this);
        // Covers a binder found during onAttach; later changes arrive through setService.
        if (service != null) onServiceConnected();
    }

    @Override
    public void onPause() {
        // The event manager is detached first, then setService(null) runs onServiceDisconnected
        // and passes null on to it.
        eventBus.detachService();
        setService(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the activity's binder is reused; if the activity is not connected yet, the fragment
        // stays without one until setService is called again.
        if (activity != null && activity.service != null) setService(activity.service);
    }

    public void closeActivity() {
        if (activity == null) return;
        activity.finishApp();
    }

    protected String getPassword()
    {
        // Either getter loads both values on first use; a value loaded as empty is not reloaded,
        // since only null triggers loading.
        if (password == null) loadCredentials();
        return password;
    }

    protected String getLogin()
    {
        if (login == null) loadCredentials();
        return login;
    }

    public Server getServer()
    {
        try {
            // With no service this throws NullPointerException, which is caught to fall back on
            // preferences.
            return service.getServer();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            Logger.warn("BaseFragment", "Not connected to service, getting server from preferences");
        }
        // The fallback server has type "main", its host from "mainServer" and its port from
        // "mainPort", which becomes 1050 when the text is not a number (for example, "abc" gives
        // 1050).
        Server server = new Server();
        server.setType("main");
        server.setHost(preferences.getString("mainServer", ""));
        int port = 1050;
        try {
            port = Integer.parseInt(Objects.requireNonNull(preferences.getString("mainPort", "1050")));
        } catch (NumberFormatException ignored) {

        }
        server.setPort(port);
        return server;
    }

    public String getWebUrl()
    {
        boolean useHttps = SettingsReader.readBooleanOrDefault(preferences, "web_use_ssl", false);
        String scheme = useHttps ? "https" : "http";
        Server server = getServer();
        String host = server.getHost();
        String port = preferences.getString("webport", "80");
        // The port is left out when it is the scheme's default
        if ( useHttps && port.equals("443") || !useHttps && port.equals("80") )
            return String.format("%s://%s", scheme, host);
        else
            return String.format("%s://%s:%s", scheme, host, port);
    }
}
