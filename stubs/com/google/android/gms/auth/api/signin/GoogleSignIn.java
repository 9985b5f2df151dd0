// Stand-in for Google sign-in: no Google screen; it holds the user that a test or the example
// set as signed in on the device.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;

public class GoogleSignIn {
    private static String _signedInUser;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static void setSignedInUser(String userId) {
        _signedInUser = userId;
    }

    static String getSignedInUser() {
        return _signedInUser;
    }
}
