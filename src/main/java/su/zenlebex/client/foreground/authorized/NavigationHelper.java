package su.zenlebex.client.foreground.authorized;

import android.content.Intent;

import androidx.navigation.NavController;

import app.support.Logger;

import su.zenlebex.client.foreground.MainActivity;
import su.zenlebex.client.service.SkatServiceBinder2;

/**
 * Joins the activity's held VIEW intent (a voice-assistant order action) to the nested
 * navigation once the service is bound: the intent's deep link opens its screen there, and the
 * assistant is told whether it could.
 */
class NavigationHelper {
    private final MainActivity activity;
    private NavController connected;

    NavigationHelper(MainActivity activity) {
        this.activity = activity;
    }

    boolean isConnected(NavController navController) {
        return navController == null || navController == connected && activity.getPendingIntent() == null;
    }

    void connect(SkatServiceBinder2 service, NavController navController) {
        connected = navController;
        Intent intent = activity.getPendingIntent();
        if (intent == null || service == null) return;
        String status = "http://schema.org/CompletedActionStatus";
        try {
            navController.navigate(intent.getData());
        } catch (IllegalArgumentException e) {
            Logger.warn("NavigationHelper", e.toString());
            status = "http://schema.org/FailedActionStatus";
        }
        activity.finishAssistAction(status);
    }
}
