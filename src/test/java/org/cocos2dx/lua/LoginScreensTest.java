/*
 * Walks through each login screen as a player would, starting from SDKTools.SDKLogin, and checks
 * what reaches Lua, the database, toasts and dialogs. The helpers type into fields, find the
 * screen each click opened, and wait for Lua's first entry, which is the account JSON before " @".
 * savedAccounts seeds two accounts before opening, so the list screen appears; the other tests
 * start with none and land on the channel screen. Tips are compared by resource name, so the tests
 * hold whatever the strings say.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.valvinex.Global;
import com.valvinex.model.Account;
import com.valvinex.model.DbModel;
import com.valvinex.ui.AccountListActivity;
import com.valvinex.ui.FindPwdActivity;
import com.valvinex.ui.LoginChannelActivity;
import com.valvinex.ui.ValvinexLoginActivity;
import com.valvinex.ui.ValvinexRegistActivity;
import com.valvinex.utils.ResourceUtil;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The SDK's login screens, opened from SDKTools.SDKLogin as the game opens them. */
public class LoginScreensTest extends SdkTestBase {
    /**
     * Resolves a string resource by name on the game activity, as the screens do for their tips.
     */
    private String tip(String name) {
        return game.get().getString(ResourceUtil.getStringId(game.get(), name));
    }

    private void type(Activity screen, String id, String text) {
        EditText field = view(screen, id);
        field.setText(text);
    }

    /**
     * Waits for the first delivery and parses its JSON part, the text before " @".
     */
    private JSONObject luaAccount() throws Exception {
        waitFor(() -> !lua.isEmpty());
        return JSONObject.parseObject(lua.get(0).split(" @")[0]);
    }

    private ValvinexLoginActivity accountScreen() {
        SDKTools.SDKLogin(funcId);
        LoginChannelActivity channel = opened(game.get(), LoginChannelActivity.class);
        return accountScreen(channel);
    }

    /**
     * Clicks the account-login entry on a given channel screen, so a test can reuse a channel
     * screen reached from the list screen.
     */
    private ValvinexLoginActivity accountScreen(LoginChannelActivity channel) {
        view(channel, "login_channel_valvinex").performClick();
        return opened(channel, ValvinexLoginActivity.class);
    }

    private AccountListActivity savedAccounts() {
        // a guest that logged in before, then alice, who is the current account
        Global.getInstance().setRootActivity(game.get());
        DbModel.getInstance().saveAccount(7, "device42", "t7", 1);
        // Saved second, alice becomes the default and the guest's flag is cleared.
        DbModel.getInstance().saveAccount(8, "alice123", "t8", 0);
        SDKTools.SDKLogin(funcId);
        return opened(game.get(), AccountListActivity.class);
    }

    @Test
    public void theChosenSavedAccountLogsInAndBecomesTheDefault() throws Exception {
        AccountListActivity list = savedAccounts();
        Spinner spinner = view(list, "account_spinner");
        // The spinner's first item shows alice with the head_account image, since type 0 maps to
        // it.
        View first = spinner.getAdapter().getView(0, null, spinner);
        assertEquals("alice123", ((TextView) first.findViewById(ResourceUtil.getId(list, "spinner_text"))).getText().toString());
        assertEquals(ResourceUtil.getDrawableId(list, "head_account"),
                shadowOf(((ImageView) first.findViewById(ResourceUtil.getId(list, "spinner_head_image"))).getDrawable()).getCreatedFromResId());

        // Item 1 is then the guest; logging in with it moves the default flag from 8 to 7 and
        // greets the guest by name.
        spinner.setSelection(1);
        view(list, "account_list_btn_login").performClick();
        JSONObject account = luaAccount();
        assertEquals("7", account.getString("userId"));
        assertEquals("t7", account.getString("sign"));
        assertTrue(DbModel.getInstance().getAccount(7).isDefaultAccount());
        assertFalse(DbModel.getInstance().getAccount(8).isDefaultAccount());
        assertEquals("Welcome, device42", ShadowToast.getTextOfLatestToast());
        // The list screen finishes once the account has been sent.
        assertTrue(list.isFinishing());
    }

    @Test
    public void deletingTheLastSavedAccountOpensTheChannelWithoutBack() {
        AccountListActivity list = savedAccounts();
        Spinner spinner = view(list, "account_spinner");
        // Deleting item 0 twice removes both accounts, since the list shifts after each removal.
        for (int i = 0; i < 2; i++) {
            View item = spinner.getAdapter().getDropDownView(0, null, spinner);
            item.findViewById(ResourceUtil.getId(list, "spinner_delete_image")).performClick();
        }
        assertTrue(DbModel.getInstance().getAllAccounts().isEmpty());
        LoginChannelActivity channel = opened(list, LoginChannelActivity.class);
        // With nothing saved, the channel screen hides its back button, as there is no list to go
        // back to.
        assertEquals(View.INVISIBLE, view(channel, "head_back").getVisibility());
    }

    @Test
    public void savedAccountsLinkAndBackKey() throws Exception {
        AccountListActivity list = savedAccounts();
        view(list, "account_list_text").performClick();
        LoginChannelActivity channel = opened(list, LoginChannelActivity.class);
        // Reached from the list, the channel screen offers back. Back from it returns to the list,
        // and back from the list quits.
        assertEquals(View.VISIBLE, view(channel, "head_back").getVisibility());
        channel.onBackPressed();
        opened(channel, AccountListActivity.class).onBackPressed();
        waitFor(() -> !lua.isEmpty());
        assertTrue(lua.get(0).startsWith("quit @"));
    }

    @Test
    public void channelLogsInWithFacebook() throws Exception {
        // With an access token already current, the Facebook button logs in, saving the token's
        // text as the name with type 4.
        AccessToken.setCurrentAccessToken(new AccessToken("fb1001"));
        SDKTools.SDKLogin(funcId);
        view(opened(game.get(), LoginChannelActivity.class), "login_channel_facebook").performClick();
        luaAccount();
        Account account = DbModel.getInstance().getAllAccounts().get(0);
        assertEquals("fb1001", account.getName());
        assertEquals(4, account.getType());
    }

    @Test
    public void channelLogsInWithGoogleAndShowsItsFailure() throws Exception {
        SDKTools.SDKLogin(funcId);
        LoginChannelActivity channel = opened(game.get(), LoginChannelActivity.class);
        view(channel, "login_channel_google").performClick();
        // The Google button starts a sign-in activity for a result, and a cancelled result shows
        // an error dialog.
        Intent signIn = shadowOf(channel).getNextStartedActivityForResult().intent;
        shadowOf(channel).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("There was an issue with sign in. Please try again later.",
                shadowOf(alert).getMessage().toString());

        // Once a user is signed in, the label also starts sign-in, and an OK result saves that
        // user with type 2.
        GoogleSignIn.setSignedInUser("g2002");
        view(channel, "login_channel_google_txt").performClick();
        shadowOf(channel).receiveResult(shadowOf(channel).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        luaAccount();
        Account account = DbModel.getInstance().getAllAccounts().get(0);
        assertEquals("g2002", account.getName());
        assertEquals(2, account.getType());
    }

    @Test
    public void accountScreenChecksTheRulesAndRegistersAnUnknownName() throws Exception {
        ValvinexLoginActivity login = accountScreen();
        // "1abcde" is refused as a username and "abc1234" as a password, each with its own tip.
        type(login, "valvinex_login_username", "1abcde");
        type(login, "valvinex_login_password", "abc12345");
        view(login, "valvinex_login_button").performClick();
        assertEquals(tip("tip_username_err"), ShadowToast.getTextOfLatestToast());
        type(login, "valvinex_login_username", "bob12345");
        type(login, "valvinex_login_password", "abc1234");
        view(login, "valvinex_login_button").performClick();
        assertEquals(tip("tip_password_err"), ShadowToast.getTextOfLatestToast());

        // The name is not registered yet, so the screen registers it and then sends the account to
        // Lua.
        type(login, "valvinex_login_password", "abc12345");
        view(login, "valvinex_login_button").performClick();
        JSONObject account = luaAccount();
        assertEquals("bob12345", DbModel.getInstance().getAccount(account.getLongValue("userId")).getName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void accountScreenSuggestsSavedNamesAndKeepsAWrongPassword() throws Exception {
        ValvinexLoginActivity login = accountScreen();
        type(login, "valvinex_login_username", "bob12345");
        type(login, "valvinex_login_password", "abc12345");
        view(login, "valvinex_login_button").performClick();
        luaAccount();

        // Clearing lua and registering a fresh function lets the second login be read from index 0
        // again.
        lua.clear();
        SDKTools.SDKLogin(Cocos2dxLuaJavaBridge.registerLuaFunction(lua::add));
        AccountListActivity list = opened(game.get(), AccountListActivity.class);
        view(list, "account_list_text").performClick();
        login = accountScreen(opened(list, LoginChannelActivity.class));
        AutoCompleteTextView name = view(login, "valvinex_login_username");
        // The name saved by the first login is offered as a suggestion.
        assertEquals("bob12345", name.getAdapter().getItem(0));
        name.setText("bob12345");
        type(login, "valvinex_login_password", "wrong12345");
        view(login, "valvinex_login_button").performClick();
        // The loading spinner closing marks the end of the failed request; the screen stays open
        // and Lua gets nothing.
        Dialog spinner = ShadowDialog.getLatestDialog();
        waitFor(() -> !spinner.isShowing());
        assertFalse(login.isFinishing());
        assertTrue(lua.isEmpty());

        type(login, "valvinex_login_password", "abc12345");
        view(login, "valvinex_login_button").performClick();
        luaAccount();
        assertTrue(login.isFinishing());
    }

    @Test
    public void accountScreenLinksAndBack() {
        ValvinexLoginActivity login = accountScreen();
        // Register, find-password and their back paths each lead to a new login screen, and back
        // from it leads to the channel screen.
        view(login, "valvinex_login_regist").performClick();
        ValvinexRegistActivity regist = opened(login, ValvinexRegistActivity.class);
        regist.onBackPressed();
        login = opened(regist, ValvinexLoginActivity.class);
        view(login, "valvinex_login_findpwd").performClick();
        FindPwdActivity find = opened(login, FindPwdActivity.class);
        view(find, "head_back").performClick();
        login = opened(find, ValvinexLoginActivity.class);
        login.onBackPressed();
        opened(login, LoginChannelActivity.class);
    }

    @Test
    public void registerChecksTheEmailRefusesATakenNameAndLogsIn() throws Exception {
        ValvinexLoginActivity login = accountScreen();
        view(login, "valvinex_login_regist").performClick();
        ValvinexRegistActivity regist = opened(login, ValvinexRegistActivity.class);
        type(regist, "valvinex_regist_username", "carol123");
        type(regist, "valvinex_regist_password", "abc12345");
        // An email with nothing after the at sign is refused with tip_email_err.
        type(regist, "valvinex_regist_email", "carol@");
        view(regist, "valvinex_regist_button").performClick();
        assertEquals(tip("tip_email_err"), ShadowToast.getTextOfLatestToast());

        type(regist, "valvinex_regist_email", "carol@example.com");
        view(regist, "valvinex_regist_button").performClick();
        JSONObject account = luaAccount();
        assertEquals("carol123", DbModel.getInstance().getAccount(account.getLongValue("userId")).getName());

        // Registering the same name again ends in tip_regist_fail, which arrives only after the
        // server replies, hence the wait.
        view(regist, "valvinex_regist_button").performClick();
        waitFor(() -> tip("tip_regist_fail").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void findPasswordChecksTheNameAndAsksTheServer() throws Exception {
        ValvinexLoginActivity login = accountScreen();
        view(login, "valvinex_login_findpwd").performClick();
        FindPwdActivity find = opened(login, FindPwdActivity.class);
        // An empty name is refused with the username tip.
        view(find, "find_pwd_button").performClick();
        assertEquals(tip("tip_username_err"), ShadowToast.getTextOfLatestToast());

        type(find, "find_pwd_username", "dave1234");
        view(find, "find_pwd_button").performClick();
        assertEquals(tip("tip_findpwd_success"), ShadowToast.getTextOfLatestToast());
        // The success tip shows at once, while the request reaches the server later, so the test
        // waits for it.
        waitFor(() -> server.getFindPwdRequests().equals(List.of("dave1234")));
    }
}
