/*
 * Robolectric test of the whole sign-up path: splash, login, the registration form, step two, the
 * phone-code popup, and finally the search form. Each press of the form's sign-up button opens a
 * confirm dialog whose positive button sends validate-email. The first attempt gets no answer, the
 * second a taken email, the third goes through. The popup's result is handed back to step two by
 * hand, and at the end the stored user record is checked.
 */
package com.norsavio.aerovisionrentacar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.norsavio.aerovisionrentacar.db.UserDbHelper;
import com.norsavio.aerovisionrentacar.functions.CommonFunctions;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SignUpTest extends AppTest {
    @Test
    public void newUserSignsUpInTwoStepsWithThePhoneCodeAndLandsOnTheSearchForm() throws Exception {
        // The splash is what leads to login; Screens.next gives the Intent it started, and that
        // Intent is then started for real.
        Screens.start(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        LoginActivity login = Screens.start(Screens.next());
        login.findViewById(R.id.btnSignUp).performClick();
        RegisterActivity register = Screens.start(Screens.next());
        ((EditText) register.findViewById(R.id.txtFirstName)).setText("Lucia");
        ((EditText) register.findViewById(R.id.txtLastName)).setText("Mendez");
        ((EditText) register.findViewById(R.id.txtMobile)).setText("7875550199");
        ((EditText) register.findViewById(R.id.txtEmail)).setText("maria.lopez@example.com");
        ((EditText) register.findViewById(R.id.txtPassword)).setText("Lucia2026");
        ((Spinner) register.findViewById(R.id.spinnerProvider)).setSelection(2); // Bluetide Travel Cars

        // no answer: the message, and the form again
        server.answerNext("validate-email", null);
        // The sign-up button only opens a confirm dialog; the request goes out when its positive
        // button is clicked.
        register.findViewById(R.id.btnSignUp).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle();
        // answerNext with null leaves validate-email without an answer, so the app shows its
        // general service error and keeps the form.
        assertEquals(CommonFunctions.getWsErrorMsg(), ShadowToast.getTextOfLatestToast());
        assertTrue(register.findViewById(R.id.btnSignUp).isShown());

        // a used email: the server's message, no second step
        register.findViewById(R.id.btnSignUp).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle();
        assertEquals("Email already used", ShadowToast.getTextOfLatestToast());
        // No activity was started, so step two never opened.
        assertNull(Screens.next());

        ((EditText) register.findViewById(R.id.txtEmail)).setText("lucia.mendez@example.com");
        register.findViewById(R.id.btnSignUp).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle();
        RegisterTwoActivity two = Screens.start(Screens.next());

        two.findViewById(R.id.btnVerifyPhone).performClick();
        // Verify phone starts the popup for a result; the returned record keeps its Intent so the
        // result can be delivered to step two later.
        ShadowActivity.IntentForResult phoneAuth = shadowOf(two).getNextStartedActivityForResult();
        PhoneAuthPopupActivity popup = Screens.start(phoneAuth.intent);
        // a number that cannot be sent to: the message, and the form again
        ((EditText) popup.findViewById(R.id.edtPhone)).setText("78");
        ((CheckBox) popup.findViewById(R.id.authAgreeCheckbox)).setChecked(true);
        // The number 78 is too short to send a code to, so the popup shows the format error and
        // keeps the phone field on screen.
        popup.findViewById(R.id.btnSendOtp).performClick();
        Screens.settle();
        assertEquals("The format of the phone number provided is incorrect.", ShadowToast.getTextOfLatestToast());
        assertTrue(popup.findViewById(R.id.edtPhone).isShown());
        ((EditText) popup.findViewById(R.id.edtPhone)).setText("7875550199");
        popup.findViewById(R.id.btnSendOtp).performClick();
        // With a valid number, the code sent to the phone ends up in the six code fields.
        Screens.settle();

        // a wrong code is refused; the code the stand-in handed over is accepted
        EditText lastDigit = popup.findViewById(R.id.edtOtp6);
        String digit = lastDigit.getText().toString();
        // The last digit is changed so the code is wrong in exactly one place: a "0" becomes "1",
        // any other digit becomes "0".
        lastDigit.setText(digit.equals("0") ? "1" : "0");
        // btnSendOtp also submits the code once one has been sent.
        popup.findViewById(R.id.btnSendOtp).performClick();
        Screens.settle();
        assertEquals("The verification code is invalid.", ShadowToast.getTextOfLatestToast());
        // A refused code keeps the popup open.
        assertFalse(popup.isFinishing());
        assertTrue(popup.findViewById(R.id.btnSendOtp).isShown());
        lastDigit.setText(digit);
        popup.findViewById(R.id.btnSendOtp).performClick();
        Screens.settle();
        assertTrue(popup.isFinishing());

        // Robolectric does not pass results between activities, so the popup's result code and
        // Intent are handed to step two here.
        shadowOf(two).receiveResult(phoneAuth.intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        Screens.settle();
        Intent next = Screens.next();
        while (!next.getComponent().getClassName().equals(SearchFormActivity.class.getName())) next = Screens.next();
        UserDbHelper user = new UserDbHelper(two);
        assertFalse(user.getLoginToken().isEmpty());
        assertEquals("lucia.mendez@example.com", user.getUsername());
        // The provider picked at spinner position 2 is stored as code BT.
        assertEquals("BT", user.getProviderCode());
        assertEquals("US", user.getCountryCode());
        assertEquals("+1", user.getPhoneCode());
        assertEquals("7875550199", user.getPhone());
    }
}
