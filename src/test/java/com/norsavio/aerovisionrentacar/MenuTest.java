/*
 * Checks the navigation menu, the offers list and popup, and the no-internet screen under
 * Robolectric. `assertOpens` taps one menu entry and checks which activity is started next, so a
 * test can walk every entry of a single menu. Some tests log in and others stay guests, and looper
 * time is advanced to test the timed offers popup.
 */
package com.norsavio.aerovisionrentacar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.List;

/**
 * Native graphics mode gives views real drawing under Robolectric.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest extends AppTest {
    /**
     * The application context is used to build every intent here.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private void assertOpens(NavigationActivity menu, int entry, Class<?> screen) {
        menu.findViewById(entry).performClick();
        assertEquals(screen.getName(), Screens.next().getComponent().getClassName());
    }

    @Test
    public void theLoggedInMenuShowsTheUserEntriesEachOpeningItsScreen() throws Exception {
        logIn("maria.lopez", "Maria2026");
        NavigationActivity menu = Screens.start(new Intent(app, NavigationActivity.class));
        Screens.save(menu, "menu");
        // A logged-in menu shows the user's email together with the profile, reservations and
        // logout entries.
        assertTrue(Screens.texts(menu).containsAll(List.of("maria.lopez@example.com",
                menu.getString(R.string.nav_edit_profile), menu.getString(R.string.nav_reservations), menu.getString(R.string.nav_logout))));
        assertOpens(menu, R.id.layoutEditProfile, UpdateProfileActivity.class);
        assertOpens(menu, R.id.layoutChangePassword, ChangePasswordActivity.class);
        // Logged in, "see reservations" opens the dashboard; for a guest the same entry opens
        // login.
        assertOpens(menu, R.id.layoutSeeReservation, DashboardActivity.class);
        assertOpens(menu, R.id.layoutSearchLocation, LocationActivity.class);
        assertOpens(menu, R.id.layoutBookCar, SearchFormActivity.class);
        assertOpens(menu, R.id.layoutOffer, OffersActivity.class);
        assertOpens(menu, R.id.layoutChat, ChatWebViewActivity.class);
        assertOpens(menu, R.id.layoutLogout, LogoutActivity.class);
    }

    @Test
    public void theGuestMenuHidesTheUserEntriesAndOffersALogin() throws Exception {
        NavigationActivity menu = Screens.start(new Intent(app, NavigationActivity.class));
        // Each user-only entry is GONE for a guest, not merely invisible.
        for (int entry : new int[]{R.id.layoutLoggedUser, R.id.layoutEditProfile, R.id.layoutChangePassword, R.id.layoutLogout}) {
            assertEquals(View.GONE, menu.findViewById(entry).getVisibility());
        }
        assertTrue(Screens.texts(menu).contains(menu.getString(R.string.nav_login)));
        assertOpens(menu, R.id.layoutSeeReservation, LoginActivity.class);
        assertOpens(menu, R.id.layoutOffer, OffersActivity.class);
    }

    @Test
    public void theOffersListShowsTheServersImages() throws Exception {
        logIn("maria.lopez", "Maria2026");
        OffersActivity offers = Screens.start(new Intent(app, OffersActivity.class));
        RecyclerView list = offers.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        // The list's children are ImageViews; waiting until the first holds a BitmapDrawable means
        // the server's image has been loaded into it.
        assertTrue(Screens.waitFor(() -> list.getChildCount() > 0
                && ((ImageView) list.getChildAt(0)).getDrawable() instanceof BitmapDrawable));
        Screens.save(offers, "offers");
    }

    @Test
    public void theOffersPopupOpensOnceADayAfterAMinute() throws Exception {
        logIn("maria.lopez", "Maria2026");
        Screens.start(new Intent(app, NavigationActivity.class));
        // At 45 seconds no popup has opened yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertNull(Screens.next());
        // At 60 seconds in total the offers popup opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Intent popup = Screens.next();
        assertEquals(OffersPopupActivity.class.getName(), popup.getComponent().getClassName());
        OffersPopupActivity offers = Screens.start(popup);
        assertEquals(3, ((RecyclerView) offers.findViewById(R.id.recycler)).getAdapter().getItemCount());
        Screens.save(offers, "offers-popup");

        // A second menu in the same test, idled for two minutes, opens no popup, so it is shown
        // only once a day.
        Screens.start(new Intent(app, NavigationActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertNull(Screens.next());
    }

    @Test
    public void theOffersPopupClosesWhenItsOffersCannotBeHad() throws Exception {
        logIn("maria.lopez", "Maria2026");
        // A null offers reply makes the popup finish itself straight away.
        server.answerNext("offers", null);
        assertTrue(((OffersPopupActivity) Screens.start(new Intent(app, OffersPopupActivity.class))).isFinishing());
    }

    @Test
    public void aRequestWithoutConnectionOpensTheNoInternetScreen() throws Exception {
        logIn("maria.lopez", "Maria2026");
        // A null active network means no connection, so the offers request opens the no-internet
        // screen instead.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Screens.start(new Intent(app, OffersActivity.class));
        Intent next = Screens.next();
        assertEquals(InternetNotAvailActivity.class.getName(), next.getComponent().getClassName());
        Screens.save(Screens.start(next), "no-internet");
    }
}
