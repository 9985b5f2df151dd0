/*
 * Screen where a player enters an account name to have its password sent. The button hands the
 * text to AccountPresenter, and the back button or back key returns to the account login screen.
 * Only onDataLoad is written here, so the other AccountView methods the presenter calls must be
 * inherited from BaseActivity.
 */
package com.valvinex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.valvinex.model.Account;
import com.valvinex.presenter.AccountPresenter;
import com.valvinex.utils.ResourceUtil;
import com.valvinex.view.AccountView;

import java.util.List;

public class FindPwdActivity extends BaseActivity implements
        AccountView, View.OnClickListener {
    private EditText _userName;
    private AccountPresenter _presenter;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(ResourceUtil.getLayoutId(this, "find_pwd"));

        Button btnFind = findViewById(ResourceUtil.getId(this, "find_pwd_button"));
        btnFind.setOnClickListener(this);

        Button back = findViewById(ResourceUtil.getId(this, "head_back"));
        back.setOnClickListener(this);

        _userName = findViewById(ResourceUtil.getId(this, "find_pwd_username"));
        _presenter = new AccountPresenter(this);
    }

    @Override
    public void onBackPressed() {
        // Back opens a fresh login screen and finishes this one instead of returning through the
        // activity stack.
        Intent intent = new Intent(FindPwdActivity.this, ValvinexLoginActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View view) {
        // Clicks are told apart by looking each id up by name, the same lookup that found the
        // views.
        if (view.getId() == ResourceUtil.getId(this, "find_pwd_button")) {
            _presenter.findPwd(_userName.getText().toString());
        } else if (view.getId() == ResourceUtil.getId(this, "head_back")) {
            onBackPressed();
        }
    }

    @Override
    public void onDataLoad(List<Account> list) {
    }
}
