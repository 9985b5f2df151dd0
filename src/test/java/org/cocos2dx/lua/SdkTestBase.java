/*
 * Gives each test a fresh device: the account server on the port of the app's server_url, a
 * PlayStoreBilling that answers the Play Store bind intent, a fixed Android ID and no Facebook or
 * Google user. It then starts the game from its launch intent and registers a Lua function that
 * records its calls. Subclasses drive the SDK and call waitFor, which pumps the main looper until
 * their condition holds.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import accountserver.AccountServer;

import com.android.vending.billing.PlayStoreBilling;
import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.valvinex.utils.ResourceUtil;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Starts what a device would have: the account server at the app's server_url, the Play Store's
 * billing service, and the game, launched from the manifest. A Lua function records what it gets.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * These fields are not final, so a test can replace the server or rebuild the game, and
     * stopGame tears down whichever is current.
     */
    protected AccountServer server;
    protected PlayStoreBilling billing;
    protected ActivityController<AppActivity> game;
    /** What the Lua function got, each with the name of the thread it ran on. */
    protected final List<String> lua = new CopyOnWriteArrayList<String>();
    protected int funcId;

    @Before
    public void startGame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = startServer();
        billing = new PlayStoreBilling(app);
        Intent bind = new Intent(PlayStoreBilling.BIND_ACTION).setPackage("com.android.vending");
        // Robolectric answers bindService for this intent with billing itself, an in-process
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device42");
        // Both hold the signed-in user in static fields, so each test clears what an earlier one
        // set.
        AccessToken.setCurrentAccessToken(null);
        GoogleSignIn.setSignedInUser(null);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        game = Robolectric.buildActivity(AppActivity.class, launch).setup();
        // Entries read "value @thread", for example "ok @main", so a test can check which thread
        // the call came on.
        funcId = Cocos2dxLuaJavaBridge.registerLuaFunction(value -> lua.add(value + " @" + Thread.currentThread().getName()));
    }

    /** The account server, at the app's server_url, with no accounts yet. */
    protected static AccountServer startServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A server_url without a port gives -1 from getPort, which InetSocketAddress rejects.
        return new AccountServer(URI.create(app.getString(ResourceUtil.getStringId(app, "server_url"))).getPort());
    }

    @After
    public void stopGame() {
        game.pause().stop().destroy();
        server.stop();
    }

    /** Runs the main looper until the condition holds, as the background calls come back. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs the callbacks that background work posted to the main thread, so
            // the condition sees them.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition met on the last pass
            // still counts. fail throws and ends the loop.
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** The screen that the activity opened, created as Android would. */
    protected static <T extends Activity> T opened(Activity from, Class<T> screen) {
        // Idling first records a startActivity that is still queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("a screen opens", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup takes the screen through create, start and resume.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected static <T extends View> T view(Activity screen, String id) {
        return screen.findViewById(ResourceUtil.getId(screen, id));
    }
}
