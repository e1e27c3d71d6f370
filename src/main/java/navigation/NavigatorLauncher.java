package navigation;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.widget.Toast;

import java.util.Locale;

import su.zenlebex.client.R;
import su.zenlebex.client.model.Place;

/**
 * Starts an external navigator app on the place by a geo: intent, centred on the driver's position
 * when it is known.
 */
public abstract class NavigatorLauncher {

    public static void launch(Activity activity, Location from, Place to) {
        if (to == null || !to.hasCoordinates()) {
            Toast.makeText(activity, R.string.navigator_no_coordinates, Toast.LENGTH_SHORT).show();
            return;
        }
        String center = from != null
                ? String.format(Locale.US, "%f,%f", from.getLatitude(), from.getLongitude()) : "0,0";
        Uri uri = Uri.parse(String.format(Locale.US, "geo:%s?q=%f,%f", center, to.getLatitude(), to.getLongitude()));
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.navigator_not_found, Toast.LENGTH_SHORT).show();
        }
    }
}
