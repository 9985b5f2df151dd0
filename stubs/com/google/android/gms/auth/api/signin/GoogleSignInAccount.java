// Stand-in for a signed-in Google account.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String _id;

    GoogleSignInAccount(String id) {
        _id = id;
    }

    public String getId() {
        return _id;
    }
}
