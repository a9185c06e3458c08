// Stand-in for Firebase Auth's phone sign-in (not served by any registry): no SMS can be sent, so
// it makes a six-digit code per number and hands it back through the callbacks, as an SMS read
// automatically would be; FirebaseAuth signs in only with that code.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class PhoneAuthProvider {
    static final Map<String, String> codes = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    public static void verifyPhoneNumber(final PhoneAuthOptions options) {
        final OnVerificationStateChangedCallbacks callbacks = options.callbacks;
        Handler handler = new Handler(Looper.getMainLooper());

        if (options.phoneNumber == null || !options.phoneNumber.matches("\\+[1-9][0-9]{6,14}")) {
            handler.post(new Runnable() {
                @Override public void run() {
                    callbacks.onVerificationFailed(new FirebaseException("The format of the phone number provided is incorrect."));
                }
            });
            return;
        }

        // The verification id is the number itself, so a new request replaces its earlier code;
        // Firebase issues an opaque id.
        final String verificationId = options.phoneNumber;
        final String code = String.format("%06d", random.nextInt(1000000));
        codes.put(verificationId, code);
        handler.post(new Runnable() {
            @Override public void run() {
                callbacks.onCodeSent(verificationId, new ForceResendingToken());
                callbacks.onVerificationCompleted(new PhoneAuthCredential(verificationId, code));
            }
        });
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        return new PhoneAuthCredential(verificationId, code);
    }

    public static class ForceResendingToken {
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);
    }
}
