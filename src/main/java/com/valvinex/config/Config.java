/*
 * Reads the server address from the app's string resources on every call, through Global's root
 * activity, so the root activity must be set before any request is built.
 */
package com.valvinex.config;

import android.app.Activity;

import com.valvinex.Global;
import com.valvinex.utils.ResourceUtil;

public class Config {
    private static Config _instance;

    public static synchronized Config getInstance() {
        if (_instance == null) {
            _instance = new Config();
        }
        return _instance;
    }

    /**
     * The account and payment server, from the setting server_url that ships in the app's
     * resources.
     */
    public String getServerUrl() {
        Activity root = Global.getInstance().getRootActivity();
        return root.getString(ResourceUtil.getStringId(root, "server_url"));
    }
}
