// Stand-in for Firebase Auth (not served by any registry): signs in a phone credential only when
// its code is the one PhoneAuthProvider made for that number.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /**
     * Keeps no signed-in user, unlike Firebase Auth.
     */
    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String code = PhoneAuthProvider.codes.get(credential.verificationId);
        if (code == null || !code.equals(credential.getSmsCode())) {
            return Task.forException(new FirebaseException("The verification code is invalid."));
        }
        return Task.forResult(new AuthResult());
    }
}
