/*
 * Routes a bottom-navigation selection to its screen. handleBottomNavigation matches the menu item
 * id against three destinations and starts the matching activity through a private helper, unless
 * the calling activity is already that screen.
 */
package com.norsavio.aerovisionrentacar.functions;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

import com.norsavio.aerovisionrentacar.DashboardActivity;
import com.norsavio.aerovisionrentacar.LocationActivity;
import com.norsavio.aerovisionrentacar.LoginActivity;
import com.norsavio.aerovisionrentacar.R;
import com.norsavio.aerovisionrentacar.SearchFormActivity;

public class BottomNavFunctions {
    /**
     * Compares the caller's simple class name, so choosing the tab of the current screen does
     * nothing. An item id that matches none of the three ids also does nothing.
     */
    public static void handleBottomNavigation(Activity activity, MenuItem item) {
        String activityName = activity.getClass().getSimpleName();
        int id = item.getItemId();

        if (id == R.id.nav_reservations && !activityName.equals("DashboardActivity")) {
            startDashboardActivity(activity);
        }

        if (id == R.id.nav_booking && !activityName.equals("SearchFormActivity")) {
            startSearchFormActivity(activity);
        }

        if (id == R.id.nav_locations && !activityName.equals("LocationActivity")) {
            startLocationActivity(activity);
        }
    }

    /**
     * The helpers start their target with a plain Intent and set no flags, so how the back stack
     * changes depends on the target's declared launch mode.
     */
    private static void startDashboardActivity(Activity activity) {
        Intent intent = new Intent(activity, DashboardActivity.class);
        activity.startActivity(intent);
    }

    private static void startLoginActivity(Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
    }

    private static void startSearchFormActivity(Activity activity) {
        Intent intent = new Intent(activity, SearchFormActivity.class);
        activity.startActivity(intent);
    }

    private static void startLocationActivity(Activity activity) {
        Intent intent = new Intent(activity, LocationActivity.class);
        activity.startActivity(intent);
    }
}
