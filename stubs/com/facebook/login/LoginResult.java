// Stand-in for Facebook's login result; the SDK reads the current access token instead.
package com.facebook.login;

public class LoginResult {
}
