/*
 * Builds NavOptions carrying the app's standard enter, exit, pop-enter and pop-exit animations.
 * forDestination also pops the back stack up to the current destination, keeping that destination,
 * so anything stacked above it is dropped. With no current back stack entry it falls back to the
 * plain animated options.
 */
package app.support;

import androidx.navigation.NavBackStackEntry;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;

import su.zenlebex.client.R;

public abstract class NavOptionsHelper {

    public static NavOptions getDefaultNavOptions() {
        return defaultNavOptionsBuilder().build();
    }

    /**
     * Returns the builder unbuilt so callers can add more options on top of the animations.
     */
    public static NavOptions.Builder defaultNavOptionsBuilder() {
        return new NavOptions.Builder()
                .setEnterAnim(R.anim.default_enter_anim)
                .setExitAnim(R.anim.default_exit_anim)
                .setPopEnterAnim(R.anim.default_pop_enter_anim)
                .setPopExitAnim(R.anim.default_pop_exit_anim);
    }

    public static NavOptions forDestination(NavController navController) {
        NavBackStackEntry backStackEntry = navController.getCurrentBackStackEntry();
        if (backStackEntry == null) {
            return getDefaultNavOptions();
        }
        return defaultNavOptionsBuilder()
                .setPopUpTo(backStackEntry.getDestination().getId(), false)
                .build();
    }
}
