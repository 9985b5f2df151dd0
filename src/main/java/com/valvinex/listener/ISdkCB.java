/*
 * Callbacks the game hands to ValvinexSdk.init, reporting login and pay outcomes.
 */
package com.valvinex.listener;

public interface ISdkCB {
    void onLoginSuccess(long userId, String sign);

    void onLoginFailure();

    void onPaySuccess(String sku, String orderId);

    void onPayFailure(String sku);
}
