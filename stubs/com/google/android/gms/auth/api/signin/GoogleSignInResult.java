// Stand-in for Google's sign-in result.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public class GoogleSignInResult {
    private final GoogleSignInAccount _account;
    private final Status _status;

    GoogleSignInResult(GoogleSignInAccount account, Status status) {
        _account = account;
        _status = status;
    }

    public boolean isSuccess() {
        // Success here rests on the account alone, while the real result asks its status.
        return _account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return _account;
    }

    public Status getStatus() {
        return _status;
    }
}
