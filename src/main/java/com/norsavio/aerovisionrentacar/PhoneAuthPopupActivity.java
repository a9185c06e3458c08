/*
 * Runs a two-step phone sign-in popup with Firebase: the user picks a country and number, Firebase
 * sends an SMS code, and the user enters it in six boxes. The field verificationId decides which
 * step the single button performs, and setDataToView redraws the form for whichever step is
 * current. Firebase's callback object supplies the verification id, an auto-detected code or an
 * error, and signInWithCredential finishes the flow. On success the activity returns the full
 * number and the code to its caller as a RESULT_OK result and closes itself.
 */
package com.norsavio.aerovisionrentacar;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.norsavio.aerovisionrentacar.db.CountryDbHelper;
import com.norsavio.aerovisionrentacar.functions.CommonFunctions;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class PhoneAuthPopupActivity extends AppActivity {

    private View mainView;
    private View progressBarView;

    private ImageView btnCloseDialog;

    private EditText edtPhone;

    private Spinner spinnerCountry;

    private CheckBox authAgreeCheckbox;

    private Button btnSendOtp;

    private CountryDbHelper countryDb = null;

    private ArrayList<String> countries = new ArrayList<>();

    /**
     * Stays empty during the phone step and is set only in onCodeSent; once it is non-empty, the
     * button and setDataToView switch to the code step.
     */
    private String verificationId = "";

    /**
     * countryText and phoneNo are captured by validateCountryPhone; setDataToView reads them back
     * to refill and lock the form after the code is sent.
     */
    private String countryText;
    private String phoneNo;
    /**
     * The dial code followed by the typed number, built in the button handler and returned to the
     * caller on success.
     */
    private String countryPhoneText;

    private FirebaseAuth mAuth;

    private LinearLayout layoutOtpCode;
    private EditText edtOtp1, edtOtp2, edtOtp3, edtOtp4, edtOtp5, edtOtp6;

    /**
     * Starts true, so sending a code fails validation until the checkbox has been ticked at least
     * once.
     */
    private boolean notAgreed = true;

    /**
     * Filled only by validateFormOTP. It is returned in the result bundle, so it holds whatever
     * the boxes held at the last Continue press.
     */
    private String otpCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android needs window features requested before any content is added, so this must
        // precede setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_phone_auth_popup);

        // Half-dims the screen behind the window and makes it full width but only as tall as its
        // content, so it shows as a popup.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.dimAmount = 0.5f;
        getWindow().setAttributes(params);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        mAuth = FirebaseAuth.getInstance();

        countryDb = new CountryDbHelper(PhoneAuthPopupActivity.this);

        // Views must be looked up before listeners are attached, and setDataToView needs both the
        // views and the database helper.
        findViewsById();
        initializeListeners();
        setDataToView();
    }

    private void findViewsById() {
        mainView = findViewById(R.id.mainView);
        progressBarView = findViewById(R.id.progressBarView);

        layoutOtpCode = findViewById(R.id.layoutOtpCode);

        btnCloseDialog = findViewById(R.id.btnCloseDialog);

        spinnerCountry = findViewById(R.id.spinnerCountry);

        edtPhone = findViewById(R.id.edtPhone);

        authAgreeCheckbox = findViewById(R.id.authAgreeCheckbox);

        edtOtp1 = findViewById(R.id.edtOtp1);
        edtOtp2 = findViewById(R.id.edtOtp2);
        edtOtp3 = findViewById(R.id.edtOtp3);
        edtOtp4 = findViewById(R.id.edtOtp4);
        edtOtp5 = findViewById(R.id.edtOtp5);
        edtOtp6 = findViewById(R.id.edtOtp6);

        btnSendOtp = findViewById(R.id.btnSendOtp);
    }

    private void initializeListeners() {
        btnSendOtp.setBackgroundColor(CommonFunctions.primaryColor(PhoneAuthPopupActivity.this));

        btnSendOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One button serves both steps: with a verification id it checks the six boxes and
                // verifies the code; without one it validates the phone form and asks for an SMS.
                if (!verificationId.equals("")) {
                    if (validateFormOTP()) {
                        verifyCode(otpCode);
                    }
                } else {
                    if (validateCountryPhone()) {
                        // Takes the text between the brackets of the spinner entry, e.g. "United
                        // States (+1)" gives "+1", so a typed "5550100" becomes "+15550100".
                        String ccCode = countryText.substring(countryText.indexOf("(") + 1, countryText.indexOf(")"));

                        countryPhoneText = ccCode + phoneNo;
                        sendOTP();
                    }
                }
            }
        });

        btnCloseDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        authAgreeCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Mirrors the checkbox into notAgreed, which validateCountryPhone checks before
                // any code is sent.
                if (isChecked) {
                    notAgreed = false;
                } else {
                    notAgreed = true;
                }
            }
        });
    }

    /**
     * Called from onCreate and again from onCodeSent. It reloads the country list each time, so
     * the earlier selection is restored by looking up countryText in the new adapter.
     */
    private void setDataToView() {
        countries = countryDb.getCountries();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, countries);
        spinnerCountry.setAdapter(adapter);

        // Code step: the number that was sent is shown but locked, the code boxes appear, and the
        // button becomes Continue.
        if (!verificationId.equals("")) {
            int spinnerPosition = adapter.getPosition(countryText);
            spinnerCountry.setSelection(spinnerPosition);
            spinnerCountry.setEnabled(false);

            edtPhone.setText(phoneNo);
            edtPhone.setEnabled(false);

            layoutOtpCode.setVisibility(View.VISIBLE);
            btnSendOtp.setText("Continue");

            // Each watcher moves focus ahead when its box holds one character and back when it is
            // emptied, so the six boxes behave like one field; the first box has no earlier box to
            // go back to.
            edtOtp1.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() == 1) {
                        edtOtp2.requestFocus();
                    }
                }
            });

            edtOtp2.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() == 1) {
                        edtOtp3.requestFocus();
                    } else {
                        edtOtp1.requestFocus();
                    }
                }
            });

            edtOtp3.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() == 1) {
                        edtOtp4.requestFocus();
                    } else {
                        edtOtp2.requestFocus();
                    }
                }
            });

            edtOtp4.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() == 1) {
                        edtOtp5.requestFocus();
                    } else {
                        edtOtp3.requestFocus();
                    }
                }
            });

            edtOtp5.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() == 1) {
                        edtOtp6.requestFocus();
                    } else {
                        edtOtp4.requestFocus();
                    }
                }
            });

            edtOtp6.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The last box has no next box, so it only moves focus back when it is
                    // cleared.
                    if (s.length() != 1) {
                        edtOtp5.requestFocus();
                    }
                }
            });
        } else {
            // Phone step: the spinner is preset to the US entry, and the code boxes stay hidden.
            int spinnerPosition = adapter.getPosition("United States (+1)");
            spinnerCountry.setSelection(spinnerPosition);

            layoutOtpCode.setVisibility(View.GONE);
        }
    }

    /**
     * Checks country, then number, then agreement, and reports only the first failure with a toast
     * and focus on that field. It also stores the spinner text and typed number for later use.
     */
    private boolean validateCountryPhone() {
        String message = "";
        View focusView = null;

        boolean cancel = false;

        countryText = spinnerCountry.getSelectedItem().toString();
        phoneNo = edtPhone.getText().toString();

        if (TextUtils.isEmpty(countryText)) {
            message = getString(R.string.error_country_required);
            focusView = spinnerCountry;
            cancel = true;
        } else if (TextUtils.isEmpty(phoneNo)) {
            message = getString(R.string.error_phone_required);
            focusView = edtPhone;
            cancel = true;
        } else if (notAgreed) {
            message = getString(R.string.error_auth_agreed_checkbox_required);
            focusView = authAgreeCheckbox;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
            Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
        }

        return !cancel;
    }

    /**
     * Joins the six boxes into otpCode and rejects anything shorter than six characters, e.g. five
     * filled boxes give a length of 5 and a toast.
     */
    private boolean validateFormOTP() {
        String message = "";
        View focusView = null;

        boolean cancel = false;

        otpCode = edtOtp1.getText().toString() + edtOtp2.getText().toString() + edtOtp3.getText().toString() +
                edtOtp4.getText().toString() + edtOtp5.getText().toString() + edtOtp6.getText().toString();

        if (otpCode.isEmpty() || otpCode.length() < 6) {
            message = getString(R.string.error_otp_required);
            focusView = edtOtp1;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
            Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
        }

        return !cancel;
    }

    /**
     * Shows the progress view before the request; onCodeSent or onVerificationFailed hides it
     * again.
     */
    private void sendOTP() {
        CommonFunctions.showProgress(true, progressBarView, mainView);

        sendVerificationCode(countryPhoneText);
    }

    private void sendVerificationCode(String phoneNumber) {
        // Firebase sends the SMS to the full number, binds the request to this activity, waits up
        // to 60 seconds to detect the code automatically, and reports back through mCallBack.
        PhoneAuthOptions options =
                PhoneAuthOptions.newBuilder(mAuth)
                        .setPhoneNumber(phoneNumber)
                        .setTimeout(60L, TimeUnit.SECONDS)
                        .setActivity(this)
                        .setCallbacks(mCallBack)
                        .build();
        PhoneAuthProvider.verifyPhoneNumber(options);
    }

    /**
     * Firebase's callbacks for the request started in sendVerificationCode.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallBack = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        @Override
        public void onCodeSent(String newVerificationId, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
            super.onCodeSent(newVerificationId, forceResendingToken);

            // Storing the id switches the button to the code step, and setDataToView redraws the
            // form for that step.
            verificationId = newVerificationId;

            CommonFunctions.showProgress(false, progressBarView, mainView);

            setDataToView();
        }

        @Override
        public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
            // The SMS code is null when the number is verified without an SMS: that credential
            // signs in at once. Otherwise its first six characters are spread over the boxes,
            // which fires the focus watchers, and signing in waits for the user to press Continue.
            String code = phoneAuthCredential.getSmsCode();
            if (code != null) {
                edtOtp1.setText(code.charAt(0) + "");
                edtOtp2.setText(code.charAt(1) + "");
                edtOtp3.setText(code.charAt(2) + "");
                edtOtp4.setText(code.charAt(3) + "");
                edtOtp5.setText(code.charAt(4) + "");
                edtOtp6.setText(code.charAt(5) + "");
            } else {
                signInWithCredential(phoneAuthCredential);
            }
        }

        @Override
        public void onVerificationFailed(FirebaseException e) {
            // Hides the progress view and shows Firebase's message; verificationId is left as it
            // was, so the button repeats the same step.
            CommonFunctions.showProgress(false, progressBarView, mainView);
            Toast.makeText(PhoneAuthPopupActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Builds a credential from the id given by onCodeSent and the typed code; Firebase checks the
     * pair only when signing in.
     */
    private void verifyCode(String code) {
        CommonFunctions.showProgress(true, progressBarView, mainView);

        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
        signInWithCredential(credential);
    }

    /**
     * Sign-in is asynchronous, and the result arrives in onComplete.
     */
    private void signInWithCredential(PhoneAuthCredential credential) {
        mAuth.signInWithCredential(credential).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                // Only a successful sign-in closes the popup and hands back the full number and
                // code. A failure shows the form again with the message, so another code can be typed.
                if (task.isSuccessful()) {
                    CommonFunctions.showProgress(false, progressBarView, mainView);

                    Bundle bundle = new Bundle();
                    // The caller reads these two keys from the result intent.
                    bundle.putString("authPhoneNo", countryPhoneText);
                    bundle.putString("authOtpCode", otpCode);

                    Intent returnIntent = new Intent();
                    returnIntent.putExtras(bundle);
                    setResult(RESULT_OK, returnIntent);

                    finish();
                } else {
                    CommonFunctions.showProgress(false, progressBarView, mainView);
                    Toast.makeText(PhoneAuthPopupActivity.this, task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
