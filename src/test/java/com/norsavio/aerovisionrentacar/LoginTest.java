/*
 * Tests login, logout, agency login, password reset, the provider choice and the language switch
 * under Robolectric. `loginScreen` reaches the login screen through the splash, `type` fills a
 * field, `nextScreen` names the next started screen, and `storedUsername` reads the user database
 * to tell whether someone is logged in. Each test follows a chain of screens by starting the
 * intent the previous screen started.
 */
package com.norsavio.aerovisionrentacar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.norsavio.aerovisionrentacar.db.UserDbHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class LoginTest extends AppTest {
    /** The login screen as the start leaves it, with countries and providers synced. */
    private static LoginActivity loginScreen() throws Exception {
        // The splash is started first, and the login screen is whatever intent the splash starts
        // next.
        Screens.start(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        return Screens.start(Screens.next());
    }

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String nextScreen() {
        Intent next = Screens.next();
        // Gives null when no activity was started, or otherwise a short class name such as
        // ".SearchFormActivity".
        return next == null ? null : next.getComponent().getShortClassName();
    }

    private static String storedUsername() {
        UserDbHelper user = new UserDbHelper(RuntimeEnvironment.getApplication());
        // An empty login token counts as logged out, so a username is returned only while a token
        // is stored.
        return user.getLoginToken().isEmpty() ? null : user.getUsername();
    }

    @Test
    public void logsInAfterAnEmptyFieldAndAWrongPassword() throws Exception {
        LoginActivity login = loginScreen();
        type(login, R.id.edtUsername, "maria.lopez@example.com");
        // The password is still empty, so the tap only shows the required-password toast.
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(login.getString(R.string.error_password_required), ShadowToast.getTextOfLatestToast());

        // Maria2025 is the wrong password: the server's message is toasted, nothing is stored and
        // no screen opens.
        type(login, R.id.edtPassword, "Maria2025");
        login.findViewById(R.id.btnLogin).performClick();
        Screens.settle();
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
        assertNull(storedUsername());
        assertNull(Screens.next());

        type(login, R.id.edtPassword, "Maria2026");
        login.findViewById(R.id.btnLogin).performClick();
        Screens.settle();
        assertEquals(".SearchFormActivity", nextScreen());
        // An email was typed, yet the stored username is the account's "maria.lopez".
        assertEquals("maria.lopez", storedUsername());
    }

    @Test
    public void logOutForgetsTheUserAndOpensLogin() throws Exception {
        logIn("maria.lopez", "Maria2026");
        // Just starting the logout screen clears the stored token and opens the login screen.
        Screens.start(new Intent(RuntimeEnvironment.getApplication(), LogoutActivity.class));
        assertNull(storedUsername());
        assertEquals(".LoginActivity", nextScreen());
    }

    @Test
    public void agencyLoginLogsIn() throws Exception {
        loginScreen().findViewById(R.id.btnAgencyLogin).performClick();
        AgencyLoginActivity agency = Screens.start(Screens.next());
        type(agency, R.id.edtEmail, "tomas.rivera@sunsettravel.example");
        type(agency, R.id.edtPassword, "Agent2026");
        ((Spinner) agency.findViewById(R.id.spinnerProvider)).setSelection(1);
        agency.findViewById(R.id.btnLogin).performClick();
        Screens.settle();
        assertEquals(".SearchFormActivity", nextScreen());
        // The agency email logs in as the user "tomas.agent".
        assertEquals("tomas.agent", storedUsername());
    }

    @Test
    public void forgotPasswordShowsItsAlert() throws Exception {
        loginScreen().findViewById(R.id.btnForgotPassword).performClick();
        ForgotPasswordPopupActivity popup = Screens.start(Screens.next());
        type(popup, R.id.edtEmail, "maria.lopez@example.com");
        type(popup, R.id.edtLastName, "Lopez");
        popup.findViewById(R.id.btnSubmit).performClick();
        Screens.settle();
        assertEquals(popup.getString(R.string.forgot_password_email_sent),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        List<java.util.Map<String, String>> mails = server.mails();
        // The reset mail is the most recent one the server recorded, and it goes to the address
        // typed.
        assertEquals("maria.lopez@example.com", mails.get(mails.size() - 1).get("to"));
    }

    @Test
    public void choosingAProviderWhileLoggedOutOpensLoginInItsColours() throws Exception {
        loginScreen().findViewById(R.id.btnChangeProvider).performClick();
        ProviderActivity providers = Screens.start(Screens.next());
        RecyclerView list = providers.findViewById(R.id.recyclerView);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.layoutTextImg).performClick(); // BT

        LoginActivity login = Screens.start(Screens.next());
        // The header is the parent of the language icon layout; its background must be the chosen
        // provider's primary colour.
        View header = (View) login.findViewById(R.id.languageIconLayout).getParent();
        assertEquals(login.getColor(R.color.colorPrimaryBT), ((ColorDrawable) header.getBackground()).getColor());
    }

    @Test
    public void languageSwitchShowsTheScreensInSpanishAndBack() throws Exception {
        // Tapping the language icon starts a new LoginActivity, now in Spanish.
        loginScreen().findViewById(R.id.languageIconLayout).performClick();
        LoginActivity login = Screens.start(Screens.next());
        assertTrue(Screens.texts(login).contains("Iniciar sesión"));

        login.findViewById(R.id.btnAgencyLogin).performClick();
        AgencyLoginActivity agency = Screens.start(Screens.next());
        // The agency screen in Spanish shows "EN", the language the switch would change to.
        assertTrue(Screens.texts(agency).containsAll(List.of("Acceso de agencias", "EN")));

        agency.findViewById(R.id.languageIconLayout).performClick();
        // Switching back starts a new agency screen in English, whose switch now shows "ES".
        agency = Screens.start(Screens.next());
        assertTrue(Screens.texts(agency).containsAll(List.of("Agency login", "ES")));
    }
}
