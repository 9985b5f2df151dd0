// Stand-in for Facebook's callback manager: the login stand-in answers at once, so no activity
// result is waited for.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Always false here. Facebook's manager passes matching results on to its
                    // registered callbacks.
                    return false;
                }
            };
        }
    }
}
