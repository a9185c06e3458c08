package com.norsavio.aerovisionrentacar;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the app as a phone would: launches the manifest's launcher intent and creates each activity
 * the app starts, printing what every screen shows and saving it under target/screens/. The web
 * service is the one the "aerovision.server" setting names (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    @Test
    public void run() throws Exception {
        // Unlike AppTest, no replacement service is started here, so the app talks to whatever
        // server the setting names.
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Stops when a screen starts nothing or after 20 screens, so screens that keep starting
        // each other still end.
        for (int n = 1; intent != null && n <= 20; n++) {
            Activity activity = Screens.start(intent);
            // n = 3 gives the prefix "03-", so the saved files sort in the order they were
            // visited.
            String name = String.format("%02d-%s", n, activity.getClass().getSimpleName());
            Screens.save(activity, name);
            System.out.println("== " + activity.getClass().getSimpleName() + " (target/screens/" + name + ".png)");
            for (String text : Screens.texts(activity)) System.out.println("   " + text);
            intent = Screens.next();
        }
    }
}
