/*
 * Username and password login form. The presenter loads the saved accounts, and onDataLoad turns
 * their names into suggestions for the username field. The login button sends the typed text to
 * the presenter with channel number 0. The password, registration and back links each start
 * another screen and finish this one.
 */
package com.valvinex.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valvinex.model.Account;
import com.valvinex.presenter.AccountPresenter;
import com.valvinex.utils.ResourceUtil;
import com.valvinex.view.AccountView;

import java.util.List;

public class ValvinexLoginActivity extends BaseActivity implements
        AccountView, View.OnClickListener{
    private AutoCompleteTextView _autoCompleteTextView;
    private EditText _passWord;
    private AccountPresenter _presenter;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(ResourceUtil.getLayoutId(this, "valvinex_login"));

        Button btnLogin = findViewById(ResourceUtil.getId(this, "valvinex_login_button"));
        btnLogin.setOnClickListener(this);

        TextView btnFindPwd = findViewById(ResourceUtil.getId(this, "valvinex_login_findpwd"));
        btnFindPwd.setOnClickListener(this);
        btnFindPwd.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        TextView btnReg = findViewById(ResourceUtil.getId(this, "valvinex_login_regist"));
        btnReg.setOnClickListener(this);
        btnReg.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        // This layout always has head_back; unlike LoginChannelActivity, it has no landscape
        // fallback.
        Button back = findViewById(ResourceUtil.getId(this, "head_back"));
        back.setOnClickListener(this);

        _passWord = findViewById(ResourceUtil.getId(this, "valvinex_login_password"));
        _autoCompleteTextView = findViewById(ResourceUtil.getId(this, "valvinex_login_username"));
        _presenter = new AccountPresenter(this);
        _presenter.start();
    }

    @Override
    public void onBackPressed() {
        // Back returns to the channel picker instead of leaving the login flow.
        Intent intent = new Intent(ValvinexLoginActivity.this, LoginChannelActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ResourceUtil.getId(this, "valvinex_login_findpwd")) {
            Intent intent = new Intent(ValvinexLoginActivity.this, FindPwdActivity.class);
            startActivity(intent);
            finish();
        } else if (view.getId() == ResourceUtil.getId(this, "valvinex_login_regist")) {
            Intent intent = new Intent(ValvinexLoginActivity.this, ValvinexRegistActivity.class);
            startActivity(intent);
            finish();
        } else if (view.getId() == ResourceUtil.getId(this, "valvinex_login_button")) {
            // Both values are sent exactly as typed; this screen does no check for empty fields.
            String username = _autoCompleteTextView.getText().toString();
            String password = _passWord.getText().toString();
            _presenter.doLogin(username, password, 0);
        } else if (view.getId() == ResourceUtil.getId(this, "head_back")) {
            Intent intent = new Intent(ValvinexLoginActivity.this, LoginChannelActivity.class);
            startActivity(intent);
            finish();
        }

    }

    /**
     * A new adapter is built on each call and holds only account names, which become suggestions
     * as the user types.
     */
    @Override
    public void onDataLoad(List<Account> list) {
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this, ResourceUtil.getLayoutId(this, "simple_dropdown_item_1line"));
        for (Account account : list)
            adapter.add(account.getName());
        _autoCompleteTextView.setAdapter(adapter);
    }
}
