/*
 * Runs both as a JUnit test and from main, which runs the test and exits with its result. The test
 * calls initData and SDKLogin as the Lua script would. It then runs the main looper until idle and
 * prints the screen that opened.
 */
package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android launches the game with the account server running, and this plays the Lua
 * script's part: initData, then SDKLogin with a function that prints what it receives.
 */
public class Example extends SdkTestBase {
    public static void main(String[] args) {
        // Robolectric leaves a non-daemon thread behind.
        System.exit(JUnitCore.runClasses(Example.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Sends logs to standard output so the run shows them.
        ShadowLog.stream = System.out;
        SDKTools.initData();
        SDKTools.SDKLogin(Cocos2dxLuaJavaBridge.registerLuaFunction(value -> System.out.println("Lua got: " + value)));
        // Runs everything posted to the main thread, so the started screen is recorded before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Activity screen = opened(AppActivity.instance, com.valvinex.ui.LoginChannelActivity.class);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
    }
}
