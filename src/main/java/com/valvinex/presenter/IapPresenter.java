/*
 * Runs Google Play in-app purchases through the bound billing service and reports each consumed
 * purchase to the game server for verification. start binds the service; once connected, any
 * purchases still owned are consumed and posted to the server. pay picks the default account, and
 * payImpl on a worker thread looks up the price and opens the Play purchase screen. The activity
 * must forward its result to onActivityResult, which consumes the purchase and posts it with the
 * pending Data kept in _midData. postToServer sends the signed receipt once and retries once on an
 * I/O error; success or failure reaches the SDK callback from Global.
 */
package com.valvinex.presenter;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.valvinex.Global;
import com.valvinex.config.Config;
import com.valvinex.model.Account;
import com.valvinex.model.DbModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presenter lifecycle is start, then any number of pay calls, then destroy; all billing calls go
 * through _service, so nothing works before the connection callback fires.
 */
public class IapPresenter implements BasePresenter {
    /**
     * Null until the billing service connects and again after it disconnects; pay checks it before
     * starting a purchase.
     */
    private IInAppBillingService _service;
    /**
     * On connection, consumes every purchase Play still lists as owned so it can be bought again,
     * and reports each one to the server under the default account.
     */
    private ServiceConnection _serviceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("Valvinex", "Google Billing connected");
            _service = IInAppBillingService.Stub.asInterface(service);

            try {
                // If several accounts are default, the loop keeps the last one found; with none,
                // currAccount stays null.
                Account currAccount = null;
                List<Account> accounts = DbModel.getInstance().getAllAccounts();
                for (Account account: accounts) {
                    if (account.isDefaultAccount()) {
                        currAccount = account;
                    }
                }

                // Asks for owned in-app items with billing API version 3 and a null continuation
                // token, so only the first page of results is read.
                Bundle ownedItems = _service.getPurchases(3, Global.getInstance().getRootActivity().getPackageName(), "inapp", null);
                int response = ownedItems.getInt("RESPONSE_CODE");
                Log.d("Valvinex", ownedItems.toString());
                // A RESPONSE_CODE of 0 is the billing API's success value; any other code only
                // logs.
                if (response == 0) {
                    ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    Log.d("Valvinex", "find owned sku");
                    // The three lists from getPurchases are parallel, so index i in each describes
                    // the same purchase.
                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        String purchaseData = purchaseDataList.get(i);
                        String signature = signatureList.get(i);
                        String sku = ownedSkus.get(i);

                        Log.d("Valvinex", purchaseData);

                        try {
                            JSONObject jo = new JSONObject(purchaseData);
                            String purchaseToken = jo.getString("purchaseToken");

                            // Consumes before posting, so the item is removed from the owned list
                            // even if the later server post fails.
                            int rsp = _service.consumePurchase(3, Global.getInstance().getRootActivity().getPackageName(), purchaseToken);
                            if (rsp == 0) {
                                // Without a default account the purchase has still been consumed,
                                // but nothing is sent to the server.
                                if (currAccount != null) {
                                    // post data
                                    Data data = new Data();
                                    data.account = currAccount;
                                    data.role = "leak";
                                    data.currency = "USD";
                                    data.price = 0;
                                    data.serverId = "leak";
                                    data.extra = "leak";
                                    data.signature = signature;
                                    data.purchaseData = purchaseData;

                                    // postToServer makes a blocking HTTP call, which Android
                                    // forbids on the main thread, so each recovered purchase gets
                                    // its own thread.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            postToServer(data);
                                        }
                                    }).start();
                                }
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                } else {
                    Log.i("Valvinex", "not own sku");
                }
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the field makes later pay calls fail at once instead of calling a dead
            // binder.
            Log.e("Valvinex", "Google Billing disconnected");
            _service = null;
        }
    };

    /**
     * Holds one purchase: filled partly by pay, the price and currency by payImpl, the receipt by
     * onActivityResult, then serialized by postToServer.
     */
    private class Data {
        public Account account;
        public String purchaseData;
        public String signature;
        public String sku;
        public String role;
        public String serverId;
        public String extra;

        /**
         * Whole currency units, truncated from the Play micros value in payImpl; 0 for recovered
         * purchases.
         */
        public int price;
        public String currency;
    }

    /**
     * Purchase in flight between pay and onActivityResult; each pay call replaces it, so only one
     * purchase can be pending.
     */
    private Data _midData;
    // presenter interface
    @Override
    public void start() {
        // setPackage makes the bind intent explicit to the Play Store package, which Android
        // requires for binding services since API 21.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        Global.getInstance().getRootActivity().bindService(intent, _serviceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds only when the service is connected.
     */
    public void destroy() {
        if (_service != null) {
            Global.getInstance().getRootActivity().unbindService(_serviceConn);
        }
    }

    /**
     * Must be called from the host activity's onActivityResult; 1001 matches the request code
     * passed to startIntentSenderForResult in payImpl.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            // Missing RESPONSE_CODE reads as 0; the value is only logged and does not decide the
            // outcome.
            int code = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            Log.i("Valvinex", "code: " + code);
            if (dataSignature != null) {
                Log.i("Valvinex", dataSignature);
                Log.i("Valvinex", purchaseData);
            }

            // RESULT_OK from the Play screen means a purchase was made; the receipt JSON and
            // signature are then taken from the intent extras.
            if (resultCode == Activity.RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    String order = jo.getString("orderId");
                    String packageName = jo.getString("packageName");
                    long purchaseTime = jo.getLong("purchaseTime");
                    int purchaseState = jo.getInt("purchaseState");
                    final String purchaseToken = jo.getString("purchaseToken");

                    Log.i("Valvinex", sku);
                    Log.i("Valvinex", order);
                    Log.i("Valvinex", packageName);
                    Log.i("Valvinex", "" + purchaseTime);
                    Log.i("Valvinex", "" + purchaseState);
                    Log.i("Valvinex", purchaseToken);

                    // Attaches the receipt to the Data stored by pay, so the server post carries
                    // the player details given at pay time.
                    _midData.purchaseData = purchaseData;
                    _midData.signature = dataSignature;

                    // consume
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                int response = _service.consumePurchase(3, Global.getInstance().getRootActivity().getPackageName(), purchaseToken);
                                // 0 means the purchase was consumed; codes 1 to 8 only log a
                                // message naming the error, with no failure callback.
                                if (response == 0) {
                                    postToServer(_midData);
                                } else {
                                    if (response == 1) {
                                        Log.e("Valvinex", "用户取消支付");
                                    } else if (response == 2) {
                                        Log.e("Valvinex", "网络链接丢失");
                                    } else if (response == 3) {
                                        Log.e("Valvinex", "Billing API 版本不受所请求类型的支持");
                                    } else if (response == 4) {
                                        Log.e("Valvinex", "请求的商品不可以购买");
                                    } else if (response == 5) {
                                        Log.e("Valvinex", "向 API 提供的参数无效。此错误也可能说明应用未在 Google Play 中针对应用内购买结算正确签署或设置，或者在清单中没有所需的权限");
                                    } else if (response == 6) {
                                        Log.e("Valvinex", "API 操作期间发生致命错误");
                                    } else if (response == 7) {
                                        Log.e("Valvinex", "由于已经拥有该商品，购买失败");
                                    } else if (response == 8) {
                                        Log.e("Valvinex", "由于未拥有该商品，消耗失败");
                                    }
                                }
                            } catch (RemoteException ex) {
                                // A dead or failing binder is reported to the SDK as a failed
                                // payment for the pending sku.
                                ex.printStackTrace();
                                if (Global.getInstance().getSdkCB() != null) {
                                    Global.getInstance().getSdkCB().onPayFailure(_midData.sku);
                                }
                            }
                        }
                    }).start();
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            } else {
                // Any non-OK result, such as the user backing out of the Play screen, is reported
                // as a failure.
                Log.e("valvinex", "pay cancel");
                if (Global.getInstance().getSdkCB() != null) {
                    Global.getInstance().getSdkCB().onPayFailure(_midData.sku);
                }
            }
        }
    }

    // iap interface
    public void pay(final String sku, final String role, final String serverId, final String extra) {
        Data data = new Data();
        List<Account> accounts = DbModel.getInstance().getAllAccounts();
        // As in the connection callback, the last default account in the list wins.
        for (Account account: accounts) {
            if (account.isDefaultAccount()) {
                data.account = account;
            }
        }

        if (data.account != null && _service != null) {
            data.role = role;
            data.serverId = serverId;
            data.extra = extra;
            data.sku = sku;

            // Kept so that onActivityResult, which has no other link to this call, can find the
            // role, server and sku.
            _midData = data;

            // The loading indicator is hidden later by payFail, by the detail loop before the Play
            // screen opens, or by a successful server post.
            Global.getInstance().showLoading();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // payImpl makes blocking binder calls, so it runs off the calling thread.
                    payImpl(data);
                }
            }).start();
        } else {
            Log.e("Valvinex", "have not current account or billing service not install");
            if (Global.getInstance().getSdkCB() != null) {
                Global.getInstance().getSdkCB().onPayFailure(sku);
            }
        }
    }

    /**
     * Looks up the product's price, then asks Play for a buy intent and launches it; every failure
     * path ends in payFail.
     */
    private void payImpl(final Data data) {
        ArrayList<String> skuList = new ArrayList<String>();
        skuList.add(data.sku);
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        try {
            Bundle skuDetails = _service.getSkuDetails(3, Global.getInstance().getRootActivity().getPackageName(), "inapp", querySkus);
            int response = skuDetails.getInt("RESPONSE_CODE");

            Log.d("Valvinex", querySkus.toString());
            Log.d("Valvinex", skuDetails.toString());

            if (response == 0) {
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                // An empty list means Play does not know the sku; the loop below then does
                // nothing, so this is the only report.
                if (responseList.size() == 0) {
                    Log.e("Valvinex", "have not sku in google");
                    payFail(data.sku);
                }
                // Only one sku is queried, so at most one entry is expected here.
                for (String thisResponse : responseList) {
                    // Hidden before the Play purchase screen opens so the indicator does not cover
                    // it.
                    Global.getInstance().hideLoading();

                    JSONObject object = new JSONObject(thisResponse);
                    String productId = object.getString("productId");
                    String type = object.getString("type");
                    String price = object.getString("price");
                    String price_amount_micros = object.getString("price_amount_micros");
                    String price_currency_code = object.getString("price_currency_code");
                    String title = object.getString("title");
                    String description = object.getString("description");

                    Log.i("Valvinex", productId);
                    Log.i("Valvinex", type);
                    Log.i("Valvinex", price);
                    Log.i("Valvinex", price_amount_micros);
                    Log.i("Valvinex", price_currency_code);
                    Log.i("Valvinex", title);
                    Log.i("Valvinex", description);

                    // Prices come in micros. For example, 1990000 becomes 1 after integer
                    // division, dropping the fraction. They are read as a long, since amounts in
                    // won or yen pass Integer.MAX_VALUE micros.
                    data.price = (int) (Long.parseLong(price_amount_micros) / 1000000);
                    // Kept with the price so the server gets the currency the user actually pays
                    // in.
                    data.currency = price_currency_code;

                    // Version 3 buy intent for an in-app item with an empty developer payload
                    // string.
                    Bundle buyIntentBundle = _service.getBuyIntent(3, Global.getInstance().getRootActivity().getPackageName(), data.sku, "inapp", "");
                    response = buyIntentBundle.getInt("RESPONSE_CODE");
                    if (response == 0) {
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        // The result comes back to the root activity with request code 1001 and
                        // must be forwarded to onActivityResult; the zero flag arguments leave the
                        // fill-in intent unchanged.
                        Global.getInstance().getRootActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                    } else {
                        // Each known error code logs its message and reports failure; a code
                        // outside 1 to 8 neither logs nor calls payFail.
                        if (response == 1) {
                            Log.e("Valvinex", "用户取消支付");
                            payFail(data.sku);
                        } else if (response == 2) {
                            Log.e("Valvinex", "网络链接丢失");
                            payFail(data.sku);
                        } else if (response == 3) {
                            Log.e("Valvinex", "Billing API 版本不受所请求类型的支持");
                            payFail(data.sku);
                        } else if (response == 4) {
                            Log.e("Valvinex", "请求的商品不可以购买");
                            payFail(data.sku);
                        } else if (response == 5) {
                            Log.e("Valvinex", "向 API 提供的参数无效。此错误也可能说明应用未在 Google Play 中针对应用内购买结算正确签署或设置，或者在清单中没有所需的权限");
                            payFail(data.sku);
                        } else if (response == 6) {
                            Log.e("Valvinex", "API 操作期间发生致命错误");
                            payFail(data.sku);
                        } else if (response == 7) {
                            Log.e("Valvinex", "由于已经拥有该商品，购买失败");
                            payFail(data.sku);
                        } else if (response == 8) {
                            Log.e("Valvinex", "由于未拥有该商品，消耗失败");
                            payFail(data.sku);
                        }
                    }
                }
            } else {
                // Same handling as the buy-intent errors, here for a failed detail query.
                if (response == 1) {
                    Log.e("Valvinex", "用户取消支付");
                    payFail(data.sku);
                } else if (response == 2) {
                    Log.e("Valvinex", "网络链接丢失");
                    payFail(data.sku);
                } else if (response == 3) {
                    Log.e("Valvinex", "Billing API 版本不受所请求类型的支持");
                    payFail(data.sku);
                } else if (response == 4) {
                    Log.e("Valvinex", "请求的商品不可以购买");
                    payFail(data.sku);
                } else if (response == 5) {
                    Log.e("Valvinex", "向 API 提供的参数无效。此错误也可能说明应用未在 Google Play 中针对应用内购买结算正确签署或设置，或者在清单中没有所需的权限");
                    payFail(data.sku);
                } else if (response == 6) {
                    Log.e("Valvinex", "API 操作期间发生致命错误");
                    payFail(data.sku);
                } else if (response == 7) {
                    Log.e("Valvinex", "由于已经拥有该商品，购买失败");
                    payFail(data.sku);
                } else if (response == 8) {
                    Log.e("Valvinex", "由于未拥有该商品，消耗失败");
                    payFail(data.sku);
                }
            }
        } catch (RemoteException ex) {
            // Binder, JSON and intent-sender errors all end as a failed payment for the requested
            // sku.
            ex.printStackTrace();
            payFail(data.sku);
        } catch (JSONException ex) {
            ex.printStackTrace();
            payFail(data.sku);
        } catch (IntentSender.SendIntentException ex) {
            ex.printStackTrace();
            payFail(data.sku);
        }
    }

    /**
     * Common failure exit: hides the loading indicator and tells the SDK callback, if one is set,
     * which sku failed.
     */
    private void payFail(String sku) {
        Global.getInstance().hideLoading();
        if (Global.getInstance().getSdkCB() != null) {
            Global.getInstance().getSdkCB().onPayFailure(sku);
        }
    }

    /**
     * Sends one receipt to the server with a blocking call, so callers run it on a worker thread.
     */
    private void postToServer(Data data) {
        Global.getInstance().showLoading();
        JSONObject root = new JSONObject();
        try {
            // The receipt JSON is Base64-encoded with NO_WRAP so no line breaks enter the field;
            // the signature is sent as Play returned it.
            root.put("googleOriginalJson", Base64.encodeToString(data.purchaseData.getBytes(), Base64.NO_WRAP));
            root.put("googleSignature", data.signature);
            root.put("gameRoleId", data.role);
            root.put("serverId", data.serverId);
            root.put("cparam", data.extra);
            // Price is sent as a string, so a price of 1 becomes "1".
            root.put("price", "" + data.price);
            root.put("currencyCode", data.currency);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // A new client is built per call, each with 10-second connect, write and read timeouts.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS) // 设置连接超时时间 10s
                .writeTimeout(10, TimeUnit.SECONDS) // 设置写入数据超时时间 10s
                .readTimeout(10, TimeUnit.SECONDS) // 设置读取数据超时时间 10s
                .build();

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), root.toString());
        Request.Builder builder = new Request.Builder();
        builder.url(Config.getInstance().getServerUrl() + "/api/pay/google");
        // The account's token authorises the request, so data.account must be set before this
        // call.
        builder.addHeader("Authorization", "Bearer " + data.account.getToken());
        builder.post(body);

        // Logs the full URL and request body at debug level.
        Log.d("Valvinex", "url: " + Config.getInstance().getServerUrl() + "/api/pay/google" + ", body: " + root.toString());

        Request req = builder.build();
        // try-with-resources closes the response, and with it the body, on every path.
        try (Response rsp = client.newCall(req).execute()) {
            int code = rsp.code();
            ResponseBody rb = rsp.body();
            // With no body, neither the success nor the failure callback runs.
            if (rb != null) {
                String ret = rb.string();
                Log.d("Valvinex", ret);
                // Only status 200 counts as success; the server's reply must hold "sku" and
                // "order" strings for onPaySuccess.
                if (code == 200) {
                    Global.getInstance().hideLoading();
                    try {
                        JSONObject re = new JSONObject(ret);
                        if (Global.getInstance().getSdkCB() != null) {
                            Global.getInstance().getSdkCB().onPaySuccess(re.getString("sku"), re.getString("order"));
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    // Any other status ends as a failed payment without retrying.
                    payFail(data.sku);
                }
            }
        } catch (IOException ex) {
            // An I/O error such as a timeout triggers a single retry with the same serialized
            // body.
            ex.printStackTrace();
            retryPostToServer(root.toString(), data);
        }
    }

    /**
     * Repeats the post once with the already built JSON; an I/O error here is final, so a receipt
     * gets at most two attempts.
     */
    private void retryPostToServer(String content, Data data) {
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS) // 设置连接超时时间 10s
                .writeTimeout(10, TimeUnit.SECONDS) // 设置写入数据超时时间 10s
                .readTimeout(10, TimeUnit.SECONDS) // 设置读取数据超时时间 10s
                .build();

        // The JSON text from the first attempt is reused, so the retried request matches it.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), content);
        Request.Builder builder = new Request.Builder();
        builder.url(Config.getInstance().getServerUrl() + "/api/pay/google");
        // Uses the same account token as the first attempt.
        builder.addHeader("Authorization", "Bearer " + data.account.getToken());
        builder.post(body);

        // Logs the retried URL and body at debug level.
        Log.d("Valvinex", "url: " + Config.getInstance().getServerUrl() + "/api/pay/google" + ", body: " + content);

        Request req = builder.build();
        // Closes the response on every path, as in postToServer.
        try (Response rsp = client.newCall(req).execute()) {
            int code = rsp.code();
            ResponseBody rb = rsp.body();
            if (rb != null) {
                String ret = rb.string();
                Log.d("Valvinex", ret);
                // Success handling matches postToServer: hide loading, then pass the server's sku
                // and order to the callback.
                if (code == 200) {
                    Global.getInstance().hideLoading();
                    try {
                        JSONObject re = new JSONObject(ret);
                        if (Global.getInstance().getSdkCB() != null) {
                            Global.getInstance().getSdkCB().onPaySuccess(re.getString("sku"), re.getString("order"));
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    // A non-200 reply to the retry is reported as a failed payment.
                    payFail(data.sku);
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            // A second I/O error ends the attempt as a failed payment.
            payFail(data.sku);
        }
    }
}
