/*
 * Drives the SDK's Google Play payment flow against the billing service and account server that
 * SdkTestBase starts. Each test runs loginAndSell, so a sku is for sale and the server holds a
 * guest token. It then pays and waits on the lists that the ISdkCB callbacks fill. The cases
 * differ in when billing.pay runs, whether the server still knows the token, and whether the game
 * restarts.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBilling;
import com.valvinex.ValvinexSdk;
import com.valvinex.listener.ISdkCB;
import com.valvinex.ui.LoginChannelActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Google Play purchases, verified by the account server. */
public class PaymentTest extends SdkTestBase {
    /**
     * Filled by the ISdkCB given to init, as "sku orderId" and "sku". Copy-on-write lists let
     * waitFor read them while a callback adds.
     */
    private final List<String> paid = new CopyOnWriteArrayList<String>();
    private final List<String> failed = new CopyOnWriteArrayList<String>();

    /** The game inits the SDK and a guest logs in; 5,900 won is above 2^31 micros. */
    private void loginAndSell() throws Exception {
        // 2^31 is 2,147,483,648, so 5,900,000,000 micros needs a long, and a price held in an int
        // would overflow.
        billing.addSku("gems", 5_900_000_000L, "KRW");
        // onLoginSuccess puts the sign into lua, the list the base class's Lua function also
        // fills, so either path ends the wait below.
        ValvinexSdk.getInstance().init(game.get(), new ISdkCB() {
            public void onLoginSuccess(long userId, String sign) { lua.add(sign); }
            public void onLoginFailure() {}
            public void onPaySuccess(String sku, String orderId) { paid.add(sku + " " + orderId); }
            public void onPayFailure(String sku) { failed.add(sku); }
        });
        ValvinexSdk.getInstance().login();
        // opened asserts that login() started LoginChannelActivity and creates it. Clicking the
        // guest button starts the guest login.
        view(opened(game.get(), LoginChannelActivity.class), "login_channel_guest").performClick();
        waitFor(() -> !lua.isEmpty());
    }

    /** Pays through the purchase screen and hands its result to the game, as Android would. */
    private void buy(boolean userPays) throws Exception {
        ValvinexSdk.getInstance().pay("gems", "role1", "s1", "extra");
        Application app = RuntimeEnvironment.getApplication();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        if (userPays) {
            // Paying only after the buy intent's screen was started means getBuyIntent found
            // nothing owned, and lets PurchaseScreen find the purchase and return RESULT_OK.
            billing.pay("gems");
        }
        // setup runs onCreate, which sets the result from the owned purchase, if any, and finishes
        // at once.
        Activity screen = Robolectric.buildActivity(PlayStoreBilling.PurchaseScreen.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        Intent result = shadowOf(screen).getResultIntent();
        shadowOf(game.get()).callOnActivityResult(1001, shadowOf(screen).getResultCode(), result);
    }

    @Test
    public void aPaidPurchaseIsConsumedAndVerified() throws Exception {
        loginAndSell();
        buy(true);
        waitFor(() -> !paid.isEmpty());
        // The order id is GPA.1 because each test's new PlayStoreBilling counts orders from zero
        // and pay ran once.
        assertEquals(List.of("gems GPA.1"), paid);
        // An empty owned list means the SDK consumed the purchase after the server verified it.
        assertTrue(billing.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }

    @Test
    public void afterLuaLogsOutAPaymentFailsAtOnce() throws Exception {
        loginAndSell();
        SDKTools.SDKLoginOut();
        ValvinexSdk.getInstance().pay("gems", "role1", "s1", "extra");
        // There is no waitFor here, so the failure must be reported before pay returns.
        assertEquals(List.of("gems"), failed);
    }

    @Test
    public void aCancelledPurchaseScreenFails() throws Exception {
        loginAndSell();
        buy(false);
        waitFor(() -> !failed.isEmpty());
        assertEquals(List.of("gems"), failed);
    }

    @Test
    public void aBillingErrorCodeFails() throws Exception {
        loginAndSell();
        // Owning gems before the SDK's pay makes getBuyIntent answer 7, so no purchase screen
        // opens.
        billing.pay("gems");
        ValvinexSdk.getInstance().pay("gems", "role1", "s1", "extra");
        waitFor(() -> !failed.isEmpty());
        assertEquals(List.of("gems"), failed);
    }

    @Test
    public void theServerRefusingAnUnknownTokenFails() throws Exception {
        loginAndSell();
        // the server starts anew and knows no account's token
        server.stop();
        // A new AccountServer on the same port has no accounts, so payGoogle answers 401 for the
        // token the guest login got.
        server = startServer();
        buy(true);
        waitFor(() -> !failed.isEmpty());
        assertEquals(List.of("gems"), failed);
        assertTrue(paid.isEmpty());
    }

    @Test
    public void anOwnedPurchaseIsRecoveredWhenBillingConnects() throws Exception {
        loginAndSell();
        billing.pay("gems");
        // the game is started again, and Lua logs in
        game.pause().stop().destroy();
        game = Robolectric.buildActivity(AppActivity.class, game.getIntent()).setup();
        SDKTools.SDKLogin(funcId);
        waitFor(() -> ShadowLog.getLogsForTag("cmge").stream().anyMatch(log -> log.msg.equals("onPaySuccess gems GPA.1")));
        assertTrue(billing.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }

    @Test
    public void billingIsBoundOnceAndUnboundOnDestroy() {
        SDKTools.SDKLogin(funcId);
        SDKTools.SDKLogin(funcId);
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        game.pause().stop().destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // A fresh game lets stopGame tear down a live activity instead of this destroyed one.
        game = Robolectric.buildActivity(AppActivity.class, game.getIntent()).setup();
    }
}
