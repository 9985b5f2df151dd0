/*
 * Entry point the game calls, through its only instance. init must come first: it records the
 * activity and callback in Global, which login, Config and DbModel read. It also creates the
 * billing presenter that pay and onActivityResult use. destroy drops the presenter, so a later
 * init starts a fresh one.
 */
package com.valvinex;

import android.app.Activity;
import android.content.Intent;

import com.valvinex.listener.ISdkCB;
import com.valvinex.model.DbModel;
import com.valvinex.presenter.IapPresenter;
import com.valvinex.ui.AccountListActivity;
import com.valvinex.ui.LoginChannelActivity;

/**
 * What the game calls: init, login, logout and pay, and the activity events that billing needs.
 */
public class ValvinexSdk {
    private static ValvinexSdk _instance;

    private IapPresenter _iapPresenter;

    public static synchronized ValvinexSdk getInstance() {
        if (_instance == null) {
            _instance = new ValvinexSdk();
        }
        return _instance;
    }

    /**
     * Keeps the game's activity and callback; billing is bound on the first call only.
     */
    public void init(Activity activity, ISdkCB cb) {
        Global.getInstance().setRootActivity(activity);
        Global.getInstance().setSdkCB(cb);
        if (_iapPresenter == null) {
            _iapPresenter = new IapPresenter();
            _iapPresenter.start();
        }
    }

    /**
     * Opens the saved-accounts screen when accounts are saved, else the channel screen.
     */
    public void login() {
        // Saved accounts decide the first screen: one or more opens the list, and none opens the
        // channel screen. The same answer is stored as Global's back flag for later screens to
        // read.
        boolean hasAccounts = !DbModel.getInstance().getAllAccounts().isEmpty();
        Global.getInstance().setShowBack(hasAccounts);
        Activity root = Global.getInstance().getRootActivity();
        root.startActivity(new Intent(root, hasAccounts ? AccountListActivity.class : LoginChannelActivity.class));
    }

    public void logout() {
        // Only the default flag is cleared and the saved accounts stay, so the next login still
        // opens the saved-accounts screen.
        DbModel.getInstance().clearDefaultAccount();
    }

    public void pay(String sku, String role, String serverId, String extra) {
        _iapPresenter.pay(sku, role, serverId, extra);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (_iapPresenter != null) {
            _iapPresenter.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void destroy() {
        if (_iapPresenter != null) {
            _iapPresenter.destroy();
            _iapPresenter = null;
        }
    }
}
