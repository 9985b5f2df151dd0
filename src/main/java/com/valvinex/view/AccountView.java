/*
 * What a screen passed to AccountPresenter must provide: loaded accounts, tips, the loading state
 * and closing.
 */
package com.valvinex.view;

import com.valvinex.model.Account;

import java.util.List;

public interface AccountView {
    void onDataLoad(List<Account> accounts);

    void showTip(String msgId);

    void showLoading();

    void hideLoading();

    void close();
}
