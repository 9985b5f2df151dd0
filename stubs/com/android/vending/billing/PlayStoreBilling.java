// Stand-in for Google Play's billing service and its purchase screen. It answers unpaid: it sells
// the skus it is given, owns nothing, and its purchase screen comes back cancelled, unless a
// test's own call to pay(sku) makes a purchase paid. A paid purchase is signed, returned by the
// purchase screen and listed by getPurchases until it is consumed.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PlayStoreBilling extends IInAppBillingService.Stub {
    /** The intent that binds the billing service. */
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    private static PlayStoreBilling _current;

    private final Context _context;
    private final Map<String, String> _skuDetails = new LinkedHashMap<String, String>();
    // purchase token -> {sku, purchase data, signature}
    private final Map<String, String[]> _owned = new LinkedHashMap<String, String[]>();
    private int _orders;

    public PlayStoreBilling(Context context) {
        _context = context;
        _current = this;
    }

    public synchronized void addSku(String sku, long priceMicros, String currency) throws JSONException {
        // The price text is the micros over a million plus the code, for example 5900.0 KRW, not
        // Google Play's localized price.
        JSONObject details = new JSONObject()
                .put("productId", sku)
                .put("type", "inapp")
                .put("price", priceMicros / 1000000.0 + " " + currency)
                .put("price_amount_micros", priceMicros)
                .put("price_currency_code", currency)
                .put("title", sku)
                .put("description", sku);
        _skuDetails.put(sku, details.toString());
    }

    /** The user pays for sku: the purchase is owned until it is consumed. */
    public synchronized void pay(String sku) throws JSONException, NoSuchAlgorithmException {
        String token = UUID.randomUUID().toString();
        // No developerPayload is written, unlike Google Play, whose purchase data returns the
        // payload given to getBuyIntent.
        String purchaseData = new JSONObject()
                .put("orderId", "GPA." + (++_orders))
                .put("packageName", _context.getPackageName())
                .put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("purchaseToken", token)
                .toString();
        // The signature is a Base64 SHA-256 digest of the data, not Google Play's RSA signature
        // made with the app's key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(purchaseData.getBytes(StandardCharsets.UTF_8));
        _owned.put(token, new String[]{sku, purchaseData, Base64.encodeToString(digest, Base64.NO_WRAP)});
    }

    private synchronized String[] ownedPurchase(String sku) {
        for (String[] purchase : _owned.values()) {
            if (purchase[0].equals(sku)) {
                return purchase;
            }
        }
        return null;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (_skuDetails.containsKey(sku)) {
                details.add(_skuDetails.get(sku));
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    /** 7 when the sku is owned and not consumed yet, else the purchase screen. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        if (ownedPurchase(sku) != null) {
            bundle.putInt("RESPONSE_CODE", 7);
            return bundle;
        }
        Intent intent = new Intent(_context, PurchaseScreen.class).putExtra("sku", sku);
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(_context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> purchases = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : _owned.values()) {
            skus.add(purchase[0]);
            purchases.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    /** 0 when the purchase was owned, 8 (not owned) otherwise. */
    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return _owned.remove(purchaseToken) != null ? 0 : 8;
    }

    /** The purchase screen: it returns the paid purchase of its sku, else it is cancelled. */
    public static class PurchaseScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String[] purchase = _current.ownedPurchase(getIntent().getStringExtra("sku"));
            Intent data = new Intent();
            if (purchase != null) {
                data.putExtra("RESPONSE_CODE", 0);
                data.putExtra("INAPP_PURCHASE_DATA", purchase[1]);
                data.putExtra("INAPP_DATA_SIGNATURE", purchase[2]);
                setResult(RESULT_OK, data);
            } else {
                data.putExtra("RESPONSE_CODE", 1);
                setResult(RESULT_CANCELED, data);
            }
            finish();
        }
    }
}
