/*
 * Robolectric tests of app start. The splash first syncs countries and providers into the local
 * databases, then opens login. Settings or sync replies it cannot use still lead to login, and the
 * lists already stored are kept. When the server offers an update, the splash asks first and opens
 * login only after the user chooses cancel.
 */
package com.norsavio.aerovisionrentacar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import com.norsavio.aerovisionrentacar.db.CountryDbHelper;
import com.norsavio.aerovisionrentacar.db.ProviderDbHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

public class StartTest extends AppTest {
    @Test
    public void splashSyncsCountriesAndProvidersThenOpensLogin() throws Exception {
        // Using the package's launch Intent shows the manifest's launcher is the splash; any other
        // activity would fail the cast to SplashActivity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        SplashActivity splash = Screens.start(launch);

        assertTrue(new CountryDbHelper(splash).getCountries().contains("United States (+1)"));
        assertTrue(new ProviderDbHelper(splash).getProviderLogoByCode("AVS").endsWith("/img/logo-AVS.png"));
        assertEquals(LoginActivity.class.getName(), Screens.next().getComponent().getClassName());
    }

    @Test
    public void unreadableSettingsOrSyncRepliesStillOpenLoginAndKeepTheStoredLists() throws Exception {
        // The first run fills the lists. The next call takes away the login Intent it started, so
        // the later check sees only the second run's.
        Screens.start(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        Screens.next();

        // Each answerNext replaces one reply: settings with an empty body, and a sync with no
        // countries and a provider that has only an id and a code.
        server.answerNext("validate-app-settings", "{\"result\":{\"success\":{\"body\":{}}}}");
        server.answerNext("sync-data", "{\"result\":{\"success\":{\"body\":{\"syncData\":{\"countries\":[],\"providers\":[{\"id\":\"1\",\"code\":\"AVS\"}]}}}}}");
        SplashActivity splash = Screens.start(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        assertEquals(LoginActivity.class.getName(), Screens.next().getComponent().getClassName());
        // The second run had no countries and no logo, so these values can only come from the
        // first run.
        assertTrue(new CountryDbHelper(splash).getCountries().contains("United States (+1)"));
        assertTrue(new ProviderDbHelper(splash).getProviderLogoByCode("AVS").endsWith("/img/logo-AVS.png"));
    }

    @Test
    public void anOfferedUpdateAsksFirstAndCancelGoesOn() throws Exception {
        // The finally block resets the setting even when an assertion fails.
        server.setSetting("updateAvailable", "yes");
        try {
            SplashActivity splash = Screens.start(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
            assertTrue(Screens.texts(splash).containsAll(List.of("New version available", "OK", "CANCEL")));
            // While the dialog waits, no activity has been started yet.
            assertEquals(null, Screens.next());

            // CANCEL is the dialog's negative button; after it, the splash goes on to login.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            Screens.settle();
            assertEquals(LoginActivity.class.getName(), Screens.next().getComponent().getClassName());
        } finally {
            server.setSetting("updateAvailable", "no");
        }
    }
}
