/*
 * Game activity that forwards its result and destroy events to the SDK.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;

import com.valvinex.ValvinexSdk;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's start activity: the engine runs the Lua scripts on it, and Lua reaches it through
 * SDKTools.
 */
public class AppActivity extends Cocos2dxActivity {
    /**
     * Set on each onCreate and left set after destroy, so it always names the latest game
     * activity.
     */
    public static AppActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results such as billing's go on to the SDK after the engine has seen them.
        ValvinexSdk.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Billing is released before the engine tears the activity down.
        ValvinexSdk.getInstance().destroy();
        super.onDestroy();
    }
}
