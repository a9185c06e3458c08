/*
 * Shared setup for the app's Robolectric tests: one replacement web service started when the class
 * loads, and the system property the app reads for its server address. logIn puts the app in a
 * logged-in state without driving the login screen: it calls the service's login action directly
 * and stores the answer as the app keeps its user.
 */
package com.norsavio.aerovisionrentacar;

import android.content.Context;

import com.norsavio.aerovisionrentacar.db.UserDbHelper;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Iterator;

import webservice.WebService;

/** Base of the app's tests: the replacement web service on a free local port, the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Port 0 lets the system choose a free port; port() gives the one in use for every URL built
     * below.
     */
    protected static final WebService server = WebService.start(0);

    static {
        // Set in a static block so it is in place before any test in a subclass starts the app.
        System.setProperty("aerovision.server", "http://localhost:" + server.port());
    }

    /** Leaves the app as a login with provider AVS would: the server's user stored as the only user. */
    protected static void logIn(String username, String password) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the provider code is stored before the request below.
        app.getSharedPreferences("AEROVISIONRENTACAR", Context.MODE_PRIVATE).edit().putString("PROVIDERCODE", "AVS").commit();

        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + server.port() + "/api").openConnection();
        // setDoOutput makes HttpURLConnection send the form as a POST.
        connection.setDoOutput(true);
        String form = "action=login&providerCode=AVS&username=" + URLEncoder.encode(username, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        String answer;
        try (InputStream in = connection.getInputStream()) {
            answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Any missing level throws JSONException, so a refused login fails the test here.
        JSONObject login = new JSONObject(answer).getJSONObject("result").getJSONObject("success").getJSONObject("body").getJSONObject("login");

        Hashtable<String, String> user = new Hashtable<>();
        JSONObject me = login.getJSONObject("me");
        for (Iterator<String> keys = me.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // getString turns non-string values such as numbers into text, matching the String
            // table.
            user.put(key, me.getString(key));
        }
        user.put("loginToken", login.getString("loginToken"));
        UserDbHelper users = new UserDbHelper(app);
        // Deleting first keeps exactly one user row.
        users.deleteAll();
        users.insert(user);
    }
}
