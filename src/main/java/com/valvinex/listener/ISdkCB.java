package com.valvinex.listener;

public interface ISdkCB {
    void onLoginSuccess(long userId, String sign);

    void onLoginFailure();

    void onPaySuccess(String orderId, String cporderId);

    void onPayFailure(String sdkOrderId);
}
