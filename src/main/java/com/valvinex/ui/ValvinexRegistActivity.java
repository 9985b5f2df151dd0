/*
 * Registration screen: the button sends the name, password and email to AccountPresenter, and back
 * returns to the account login screen. As in FindPwdActivity, the remaining AccountView methods
 * come from BaseActivity.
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

public class ValvinexRegistActivity extends BaseActivity implements
        AccountView, View.OnClickListener {
    private EditText _userName;
    private EditText _passWord;
    private EditText _email;
    private AccountPresenter _presenter;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(ResourceUtil.getLayoutId(this, "valvinex_regist"));

        Button btnRegist = findViewById(ResourceUtil.getId(this, "valvinex_regist_button"));
        btnRegist.setOnClickListener(this);

        Button back = findViewById(ResourceUtil.getId(this, "head_back"));
        back.setOnClickListener(this);

        _userName = findViewById(ResourceUtil.getId(this, "valvinex_regist_username"));
        _passWord = findViewById(ResourceUtil.getId(this, "valvinex_regist_password"));
        _email = findViewById(ResourceUtil.getId(this, "valvinex_regist_email"));
        _presenter = new AccountPresenter(this);
    }

    @Override
    public void onBackPressed() {
        // Back starts a fresh login screen and finishes this one rather than popping the stack.
        Intent intent = new Intent(ValvinexRegistActivity.this, ValvinexLoginActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ResourceUtil.getId(this, "valvinex_regist_button")) {
            // The text is taken exactly as typed, with no trimming or checks here.
            String username = _userName.getText().toString();
            String password = _passWord.getText().toString();
            String email = _email.getText().toString();
            // Type 0 marks an account of the SDK's own, which Account.getHeadImg shows as
            // head_account.
            _presenter.doRegist(username, password, email, 0);
        } else if (view.getId() == ResourceUtil.getId(this, "head_back")) {
            onBackPressed();
        }
    }

    @Override
    public void onDataLoad(List<Account> list) {
    }
}
