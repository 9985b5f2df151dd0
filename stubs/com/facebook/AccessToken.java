// Stand-in for Facebook's access token: only a user that a test or the example sets as signed in
// has one.
package com.facebook;

public class AccessToken {
    private static AccessToken _current;

    private final String _userId;

    public AccessToken(String userId) {
        _userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return _current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        _current = accessToken;
    }

    public String getUserId() {
        return _userId;
    }

    public boolean isExpired() {
        // Never expired in this stub, unlike Facebook's token, which compares its expiry time.
        return false;
    }
}
