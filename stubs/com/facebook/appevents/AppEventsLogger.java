// Stand-in for Facebook's analytics: it writes each event and purchase to the log, under the tag
// AppEventsLogger, instead of sending them.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        Log.i("AppEventsLogger", "event " + eventName);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Log.i("AppEventsLogger", "purchase " + purchaseAmount + " " + currency.getCurrencyCode());
    }
}
