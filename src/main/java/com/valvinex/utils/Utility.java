/*
 * Reads the device's Android id from the system's secure settings.
 */
package com.valvinex.utils;

import android.content.Context;
import android.provider.Settings;

public class Utility {
    /**
     * The device's Android id, which names a guest account.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
