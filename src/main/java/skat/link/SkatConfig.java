/*
 * A snapshot of connection settings taken from SharedPreferences by load, which the constructor
 * calls and which can be called again to refresh; the public fields hold their values until then.
 * isValid requires a host and a positive port. getInt reads the kept preferences live, so the
 * timing settings follow changes without a reload and accept numbers saved as strings.
 */
package skat.link;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import su.zenlebex.client.App;

/**
 * The dispatch server's address and the driver's credentials, read from the preferences
 * (mainServer, mainPort, login, password), and the link's timing settings.
 */
public class SkatConfig {

    public String login = "";
    public String password = "";
    public boolean encryptPassword;
    public boolean secondary;
    private String host = "";
    private int port;
    private long lastActivity;
    /**
     * Kept from the last load for the later getInt lookups.
     */
    private SharedPreferences preferences;

    public SkatConfig(SharedPreferences preferences) {
        load(preferences);
    }

    public void load(SharedPreferences preferences) {
        this.preferences = preferences;
        host = preferences.getString("mainServer", "");
        // The port is stored as text; an empty or non-numeric value such as "abc" becomes 0, which
        // isValid rejects.
        try {
            port = Integer.parseInt(preferences.getString("mainPort", ""));
        } catch (NumberFormatException e) {
            port = 0;
        }
        login = preferences.getString("login", "");
        password = preferences.getString("password", "");
        encryptPassword = preferences.getBoolean("encryptPassword", false);
    }

    public boolean isValid() {
        // A negative port such as "-1" parses but fails here too.
        return !host.isEmpty() && port > 0;
    }

    public String getHost() {
        return host;
    }

    public String getAddress() {
        return host;
    }

    /**
     * Boxed from the int field, so it is never null; 0 when no valid port was stored.
     */
    public Integer getPort() {
        return port;
    }

    public int getConnectTimeout() {
        // Stored in seconds; the default 15 gives 15000 ms.
        return getInt("connect_timeout", 15) * 1000;
    }

    /** A setting kept as a number or as a string of digits; the default when absent or bad. */
    public int getInt(String key, int defValue) {
        try {
            // getInt throws ClassCastException when the value was saved as a string.
            return preferences.getInt(key, defValue);
        } catch (ClassCastException e) {
            try {
                // "20" gives 20; an empty or non-numeric string, or a value of yet another type,
                // falls back to defValue through the RuntimeException catch.
                return Integer.parseInt(preferences.getString(key, ""));
            } catch (RuntimeException e2) {
                return defValue;
            }
        }
    }

    public String getClientVersion() {
        try {
            // The installed package's versionName; empty when the package is not found or no app
            // context is available.
            return App.getAppContext().getPackageManager()
                    .getPackageInfo(App.getAppContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            return "";
        }
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void touch() {
        lastActivity = System.currentTimeMillis();
    }
}
