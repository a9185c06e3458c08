/*
 * Tests the profile and password screens against the replacement web service, with each test
 * starting logged in. The server is one static instance shared by every test, so a test that
 * changes the account changes it back at its end; later logins with the same password and later
 * profile checks depend on this. The helpers fill a form, press its button and call Screens.settle
 * before the assertions read the result.
 */
package com.norsavio.aerovisionrentacar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.norsavio.aerovisionrentacar.db.UserDbHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest extends AppTest {
    /**
     * Runs before each test, so every test starts with the server's user stored locally.
     */
    @Before
    public void logInMaria() throws Exception {
        logIn("maria.lopez", "Maria2026");
    }

    /**
     * Fills only the first name and the country; the other fields keep what the screen loaded.
     */
    private UpdateProfileActivity editProfile(String firstName, String country) throws Exception {
        UpdateProfileActivity screen = Screens.start(new Intent(RuntimeEnvironment.getApplication(), UpdateProfileActivity.class));
        ((EditText) screen.findViewById(R.id.edtFirstName)).setText(firstName);
        Spinner countries = screen.findViewById(R.id.spinnerCountry);
        // The country is picked by its label's position in the spinner's adapter, so the label
        // must match an adapter entry exactly.
        countries.setSelection(((ArrayAdapter<String>) countries.getAdapter()).getPosition(country));
        screen.findViewById(R.id.btnUpdate).performClick();
        // Update asks for confirmation first; the positive button is what sends the request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle();
        return screen;
    }

    @Test
    public void aProfileEditShowsOnTheNextOpen() throws Exception {
        editProfile("Mariela", "Mexico");
        // the form has no language: it stays, and the screen opens again
        assertEquals("English", new UserDbHelper(RuntimeEnvironment.getApplication()).getLanguage());
        assertEquals(UpdateProfileActivity.class.getName(), Screens.next().getComponent().getClassName());
        // A fresh screen loads the profile again, which proves the edit was stored and did not
        // just stay in the old form.
        UpdateProfileActivity again = Screens.start(new Intent(RuntimeEnvironment.getApplication(), UpdateProfileActivity.class));
        Screens.save(again, "update-profile");
        assertEquals("Mariela", ((EditText) again.findViewById(R.id.edtFirstName)).getText().toString());
        assertEquals("Mexico", ((Spinner) again.findViewById(R.id.spinnerCountry)).getSelectedItem());
        // Puts the original first name and country back for the tests that follow.
        editProfile("Maria", "Puerto Rico");
    }

    @Test
    public void withoutTheCountryListAnUpdateAsksForTheCountry() throws Exception {
        // The next countries request is answered with null, so the screen opens with no country
        // list to choose from.
        server.answerNext("countries", null);
        UpdateProfileActivity screen = Screens.start(new Intent(RuntimeEnvironment.getApplication(), UpdateProfileActivity.class));
        screen.findViewById(R.id.btnUpdate).performClick();
        assertEquals(screen.getString(R.string.error_country_required), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Leaves any dialog alone, so a mismatch has to be stopped on the phone before a request goes
     * out.
     */
    private ChangePasswordActivity changePassword(String password, String confirmation) throws Exception {
        ChangePasswordActivity screen = Screens.start(new Intent(RuntimeEnvironment.getApplication(), ChangePasswordActivity.class));
        ((EditText) screen.findViewById(R.id.edtNewPassword)).setText(password);
        ((EditText) screen.findViewById(R.id.edtConfirmPassword)).setText(confirmation);
        screen.findViewById(R.id.btnUpdate).performClick();
        Screens.settle();
        return screen;
    }

    @Test
    public void aChangedPasswordLogsIn() throws Exception {
        ChangePasswordActivity screen = changePassword("Nueva2027", "Nueva2027");
        Screens.save(screen, "change-password");
        // After a successful change the screen shows a dialog; the test only checks that it is
        // open.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Logging in with the new password proves the server took it, because logIn throws when
        // the answer holds no login body.
        logIn("maria.lopez", "Nueva2027");
        // Restores the original password, which the @Before login in later tests relies on.
        changePassword("Maria2026", "Maria2026");
    }

    @Test
    public void passwordsThatDoNotMatchAreRefused() throws Exception {
        // Counting the server's recorded actions before and after shows the refusal happens on the
        // phone and sends no request.
        int requests = server.actions().size();
        ChangePasswordActivity screen = changePassword("Nueva2027", "Nueva2028");
        assertEquals(screen.getString(R.string.error_password_not_match_required), ShadowToast.getTextOfLatestToast());
        assertEquals(requests, server.actions().size());
    }
}
