package com.norsavio.aerovisionrentacar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.norsavio.aerovisionrentacar.db.CountryDbHelper;
import com.norsavio.aerovisionrentacar.db.ProviderDbHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {
    @Test
    public void splashSyncsCountriesAndProvidersThenOpensLogin() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        SplashActivity splash = Screens.start(launch);

        assertTrue(new CountryDbHelper(splash).getCountries().contains("United States (+1)"));
        assertTrue(new ProviderDbHelper(splash).getProviderLogoByCode("AVS").endsWith("/img/logo-AVS.png"));
        assertEquals(LoginActivity.class.getName(), Screens.next().getComponent().getClassName());
    }
}
