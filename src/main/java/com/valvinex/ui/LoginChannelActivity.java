/*
 * Offers the login channels: Facebook, Google, guest and the Valvinex account form. Facebook
 * logins report back to this class as its FacebookCallback, through a CallbackManager that
 * receives every activity result. Google results arrive in onActivityResult, matched on
 * RC_SIGN_IN. Guest login uses the device id, and the Valvinex option opens its own form. Each
 * completed channel calls AccountPresenter.doLogin with an id twice and a channel number. The
 * global showBack flag decides whether back returns to AccountListActivity or reports a login
 * failure.
 */
package com.valvinex.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.valvinex.Global;
import com.valvinex.model.Account;
import com.valvinex.presenter.AccountPresenter;
import com.valvinex.utils.ResourceUtil;
import com.valvinex.utils.Utility;
import com.valvinex.view.AccountView;

import java.util.Arrays;
import java.util.List;

public class LoginChannelActivity extends BaseActivity implements AccountView,
        View.OnClickListener, FacebookCallback<LoginResult> {
    private AccountPresenter _presenter;
    private CallbackManager _callbackManager;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(ResourceUtil.getLayoutId(this, "login_channel"));

        Button btnFb = findViewById(ResourceUtil.getId(this, "login_channel_facebook"));
        btnFb.setOnClickListener(this);

        Button btnGoogle = findViewById(ResourceUtil.getId(this, "login_channel_google"));
        btnGoogle.setOnClickListener(this);

        Button btnGuest = findViewById(ResourceUtil.getId(this, "login_channel_guest"));
        btnGuest.setOnClickListener(this);

        Button btnValvinex = findViewById(ResourceUtil.getId(this, "login_channel_valvinex"));
        btnValvinex.setOnClickListener(this);

        // Each channel has both a button and a text label, and onClick sends both to the same
        // branch.
        TextView Guesttxt = findViewById(ResourceUtil.getId(this, "login_channel_guest_txt"));
        Guesttxt.setOnClickListener(this);

        TextView Seastartxt = findViewById(ResourceUtil.getId(this, "login_channel_valvinex_txt"));
        Seastartxt.setOnClickListener(this);

        TextView Facebooktxt = findViewById(ResourceUtil.getId(this, "login_channel_facebook_txt"));
        Facebooktxt.setOnClickListener(this);

        TextView Googletxt = findViewById(ResourceUtil.getId(this, "login_channel_google_txt"));
        Googletxt.setOnClickListener(this);


        // The landscape header id is tried first, with head_back as the fallback. If neither view
        // exists, the back button is simply not wired.
        Button back = findViewById(ResourceUtil.getId(this, "head_landscape_back"));
        if (back == null) {
            back = findViewById(ResourceUtil.getId(this, "head_back"));
        }
        if (back != null) {
            back.setVisibility(Global.getInstance().getShowBack() ?
                    View.VISIBLE : View.INVISIBLE);
            back.setOnClickListener(this);
        }

        _presenter = new AccountPresenter(this);
        _presenter.start();

        // init facebook
        _callbackManager = CallbackManager.Factory.create();
        // The callback set here fires only because onActivityResult forwards every result to
        // _callbackManager.
        LoginManager.getInstance().registerCallback(_callbackManager, this);
    }

    @Override
    public void onBackPressed() {
        // Mirrors the header button: go back to the saved-account list when showBack is set,
        // otherwise report failure to the presenter.
        if (Global.getInstance().getShowBack()) {
            Intent intent = new Intent(LoginChannelActivity.this, AccountListActivity.class);
            startActivity(intent);
            finish();
        } else {
            _presenter.doLoginFailure();
        }
    }

    /**
     * Request code that ties startActivityForResult in onClick to the Google branch in
     * onActivityResult.
     */
    private static final int RC_SIGN_IN = 9001;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the Facebook manager first; the Google request code check
        // then runs separately.
        _callbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                GoogleSignInAccount signedInAccount = result.getSignInAccount();
                // The Google account id is passed as both of the first two arguments, with channel
                // number 2.
                _presenter.doLogin(signedInAccount.getId(), signedInAccount.getId(), 2);
            }
            else {
                String message = result.getStatus().getStatusMessage();
                // Falls back to a fixed message when the status carries no text, so the dialog is
                // never blank.
                if (message == null || message.isEmpty()) {
                    message = "There was an issue with sign in. Please try again later.";
                }

                // show error
                new AlertDialog.Builder(this).setMessage(message)
                        .setNeutralButton(android.R.string.ok, null).show();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ResourceUtil.getId(this, "login_channel_facebook")
                || view.getId() == ResourceUtil.getId(this, "login_channel_facebook_txt")) {
            LoginManager.getInstance()
                    .logInWithReadPermissions(this, Arrays.asList("public_profile"));
        } else if (view.getId() == ResourceUtil.getId(this, "login_channel_google")
                || view.getId() == ResourceUtil.getId(this, "login_channel_google_txt")) {
            // Uses the games sign-in options and returns its result through onActivityResult.
            GoogleSignInClient signInClient = GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
            Intent intent = signInClient.getSignInIntent();
            startActivityForResult(intent, RC_SIGN_IN);
        } else if (view.getId() == ResourceUtil.getId(this, "login_channel_guest")
                || view.getId() == ResourceUtil.getId(this, "login_channel_guest_txt")) {
            // Guest login sends the device id as both of the first two arguments, with channel
            // number 1.
            _presenter.doLogin(Utility.getDeviceId(this),
                    Utility.getDeviceId(this),
                    1);
        } else if (view.getId() == ResourceUtil.getId(this, "login_channel_valvinex")
                || view.getId() == ResourceUtil.getId(this, "login_channel_valvinex_txt")) {
            Intent intent = new Intent(LoginChannelActivity.this, ValvinexLoginActivity.class);
            startActivity(intent);
            finish();
        } else if (view.getId() == ResourceUtil.getId(this, "head_back")
                || view.getId() == ResourceUtil.getId(this, "head_landscape_back")) {
            Intent intent = new Intent(LoginChannelActivity.this, AccountListActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * The presenter is started here only for its login calls, so the loaded accounts are ignored.
     */
    @Override
    public void onDataLoad(List<Account> accounts) {

    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Reads the current global token rather than loginResult, and logs in only when that token
        // exists and has not expired.
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
        if (isLoggedIn) {
            _presenter.doLogin(accessToken.getUserId(), accessToken.getUserId(), 4);
        }
    }

    /**
     * A cancelled login leaves the screen unchanged.
     */
    @Override
    public void onCancel() {
        // no operation
    }

    /**
     * Errors are also ignored, and the user stays on the channel list.
     */
    @Override
    public void onError(FacebookException error) {
        // no operation
    }
}
