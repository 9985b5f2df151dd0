// Stand-in for Google sign-in's result reader: the sign-in succeeds only for a user that a test or
// the example set with GoogleSignIn.setSignedInUser; otherwise it fails as cancelled.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    /**
     * The intent argument is ignored, unlike the real API, which reads the result from it.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String userId = GoogleSignIn.getSignedInUser();
        if (userId == null) {
            return new GoogleSignInResult(null, new Status(null));
        }
        return new GoogleSignInResult(new GoogleSignInAccount(userId), new Status(null));
    }
}
