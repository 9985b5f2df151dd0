/*
 * Drives SDKTools as Lua would and checks what reaches Lua, the database and the logs. Each test
 * uses the game activity and Lua function from SdkTestBase. Each entry in lua is the value Lua
 * got, then " @" and the name of the thread it arrived on.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.valvinex.model.Account;
import com.valvinex.model.DbModel;
import com.valvinex.ui.AccountListActivity;
import com.valvinex.ui.LoginChannelActivity;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What Lua calls on SDKTools. */
public class GameTest extends SdkTestBase {
    /**
     * Joins the messages logged under a tag, one per line, so a test can search them with
     * contains.
     */
    private String logs(String tag) {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    /**
     * Opens the channel screen, picks guest and waits until Lua has received something; callers
     * then read lua.
     */
    private LoginChannelActivity guestLogin(int luaFunction) throws Exception {
        SDKTools.SDKLogin(luaFunction);
        LoginChannelActivity channel = opened(game.get(), LoginChannelActivity.class);
        view(channel, "login_channel_guest").performClick();
        waitFor(() -> !lua.isEmpty());
        return channel;
    }

    @Test
    public void theLauncherStartsTheGameAndLuaInitLogs() {
        assertSame(game.get(), AppActivity.instance);
        SDKTools.initData();
        assertTrue(logs("cmge").contains("init"));
    }

    @Test
    public void loginSendsTheAccountToLuaOnTheGlThreadOnce() throws Exception {
        guestLogin(funcId);

        // For example, an entry like {"userId":"7","sign":"t7"} @GLThread splits into the JSON and
        // the thread name.
        String[] got = lua.get(0).split(" @");
        assertEquals("GLThread", got[1]);
        JSONObject account = JSONObject.parseObject(got[0]);
        // The guest is the only saved account, so it is the first row.
        Account guest = DbModel.getInstance().getAllAccounts().get(0);
        assertEquals(String.valueOf(guest.getId()), account.getString("userId"));
        assertEquals(guest.getToken(), account.getString("sign"));
        assertEquals("the device id names a guest", "device42", guest.getName());
        assertEquals(1, guest.getType());
        assertTrue(logs("AppEventsLogger").contains("event login"));
        // A second call on funcId returning 0 shows the function was released after its one use.
        assertEquals("the function is released", 0, Cocos2dxLuaJavaBridge.callLuaFunctionWithString(funcId, "again"));
    }

    @Test
    public void backOnTheFirstScreenSendsQuit() throws Exception {
        SDKTools.SDKLogin(funcId);
        opened(game.get(), LoginChannelActivity.class).onBackPressed();
        waitFor(() -> !lua.isEmpty());
        // Back on the first screen reports "quit" to Lua instead of an account.
        assertTrue(lua.get(0).startsWith("quit @"));
    }

    @Test
    public void switchAccountOpensTheSavedAccountsAndSendsTheNewOne() throws Exception {
        // The guest login saves an account, so switching opens the saved-accounts screen.
        guestLogin(funcId);
        List<String> switched = new ArrayList<String>();
        SDKTools.switchAccount(Cocos2dxLuaJavaBridge.registerLuaFunction(switched::add));
        AccountListActivity list = opened(game.get(), AccountListActivity.class);
        view(list, "account_list_btn_login").performClick();
        waitFor(() -> !switched.isEmpty());
        assertTrue(switched.get(0).contains("\"sign\""));
    }

    @Test
    public void facebookAnalyticsReachTheLogger() {
        SDKTools.facebookLogEvent("level_up");
        SDKTools.facebookLogPurchase("4.99", "USD");
        // Both calls land under one tag, in call order, one per line.
        assertTrue(logs("AppEventsLogger").contains("event level_up\npurchase 4.99 USD"));
    }
}
