/*
 * Shows the saved accounts in a spinner and lets the user log in with the selected one, open the
 * channel picker, or delete entries. onCreate wires the views and the adapter, then starts an
 * AccountPresenter, which calls back onDataLoad with the accounts; they are reordered so default
 * accounts come first and added to the inner adapter. The login button passes the selected row's
 * user id to the presenter. Deleting the last row clears the global back flag and switches to
 * LoginChannelActivity. A back press reports login failure to the presenter instead of closing the
 * screen.
 */
package com.valvinex.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valvinex.Global;
import com.valvinex.model.Account;
import com.valvinex.presenter.AccountPresenter;
import com.valvinex.utils.ResourceUtil;
import com.valvinex.view.AccountView;

import java.util.ArrayList;
import java.util.List;

public class AccountListActivity extends BaseActivity implements AccountView,
        View.OnClickListener, Spinner.OnItemSelectedListener {
    private AccountPresenter _presenter;
    private Spinner _spinner;
    /**
     * Holds the rows in spinner position order, so onClick can map the selected position straight
     * to an AccountListItem.
     */
    private AccountListAdapter _adapter;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Every layout, view and drawable here is looked up by its string name through
        // ResourceUtil, so these names must match the resource files.
        setContentView(ResourceUtil.getLayoutId(this, "account_list"));

        _spinner = findViewById(ResourceUtil.getId(this, "account_spinner"));
        _spinner.setOnItemSelectedListener(this);
        // The adapter is attached before the presenter starts at the end of onCreate, because
        // onDataLoad adds rows into it.
        _adapter = new AccountListAdapter(this,
                ResourceUtil.getLayoutId(this, "spinner_item"));
        _spinner.setAdapter(_adapter);

        Button back = findViewById(ResourceUtil.getId(this, "head_back"));
        // This screen is the entry point of the flow, so its header back button is hidden and back
        // presses go through onBackPressed.
        back.setVisibility(View.INVISIBLE);

        Button login = findViewById(ResourceUtil.getId(this, "account_list_btn_login"));
        login.setOnClickListener(this);

        TextView otherLogin = findViewById(ResourceUtil.getId(this, "account_list_text"));
        // Underlines the text so it reads as a link to the other login channels.
        otherLogin.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        otherLogin.setOnClickListener(this);

        _presenter = new AccountPresenter(this);
        _presenter.start();
    }

    /**
     * Selection changes need no handling, because the login click reads the spinner's current
     * position directly.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ResourceUtil.getId(this, "account_list_text")) {
            Intent intent = new Intent(this, LoginChannelActivity.class);
            startActivity(intent);
            finish();
        } else if (view.getId() == ResourceUtil.getId(this, "account_list_btn_login")) {
            // The spinner reports -1 when nothing is selected, for example while the adapter is
            // still empty.
            if (_spinner.getSelectedItemPosition() == -1) {
                return;
            }
            AccountListItem item = _adapter.getItem(_spinner.getSelectedItemPosition());
            if (item != null) {
                _presenter.doLoginSuccess(item.getUserId());
            }
        }
    }

    /**
     * The two passes keep the original order within each group: [A, B(default), C] becomes [B, A,
     * C]. Rows are appended without clearing the adapter, so every call adds to what is already
     * shown.
     */
    @Override
    public void onDataLoad(List<Account> accounts) {
        List<Account> showAccounts = new ArrayList<Account>();

        // show default accounts first
        for (Account account : accounts) {
            if (account.isDefaultAccount()) {
                showAccounts.add(account);
            }
        }

        // then show normal accounts
        for (Account account : accounts) {
            if (!account.isDefaultAccount()) {
                showAccounts.add(account);
            }
        }

        for (Account account : showAccounts) {
            // An account's head image is stored as a drawable name and resolved to a resource id
            // for the row.
            _adapter.add(
                    new AccountListItem(ResourceUtil.getDrawableId(this,
                            account.getHeadImg()),
                            account.getName(), account.getId()));
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not finish this activity itself; the presenter decides what a failed login
        // does.
        _presenter.doLoginFailure();
    }

    /**
     * Row data for the spinner: the drawable id to show, the display name, and the id sent to the
     * presenter on login or delete.
     */
    class AccountListItem {
        private int headImageId;
        private String username;
        private long userId;

        AccountListItem(int headImageId, String username, long userId) {
            this.headImageId = headImageId;
            this.username = username;
            this.userId = userId;
        }

        public int getHeadImageId() {
            return headImageId;
        }

        public String getUsername() {
            return username;
        }

        public long getUserId() {
            return userId;
        }
    }

    class AccountListAdapter extends ArrayAdapter<AccountListItem> {
        AccountListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        /**
         * Binds one row for both the closed spinner and its dropdown. hide is true for the closed
         * view, so the delete icon appears only in the open list. A recycled convertView is
         * reused; it is inflated only when none is given.
         */
        View getCustomView(final int position, View convertView,
                           ViewGroup parent, boolean hide) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater
                        .from(getContext());
                convertView = inflater
                        .inflate(ResourceUtil.getLayoutId(AccountListActivity.this, "spinner_item"), parent, false);
            }

            // When item is null, the image and text are left as they were, so a recycled view
            // keeps its previous content.
            final AccountListItem item = getItem(position);
            ImageView headImage = convertView
                    .findViewById(ResourceUtil.getId(AccountListActivity.this, "spinner_head_image"));
            if (item != null) {
                headImage.setImageResource(item.getHeadImageId());
            }

            TextView text = convertView
                    .findViewById(ResourceUtil.getId(AccountListActivity.this, "spinner_text"));
            if (item != null) {
                text.setText(item.getUsername());
            }

            ImageView deleteImage = convertView
                    .findViewById(ResourceUtil.getId(AccountListActivity.this, "spinner_delete_image"));
            deleteImage.setImageResource(ResourceUtil.getDrawableId(AccountListActivity.this, "delete"));
            deleteImage.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
            // A new listener is set on every bind and captures this row's item, so a recycled view
            // never deletes an earlier row.
            deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item != null) {
                        _presenter.deleteAccount(item.getUserId());
                    }

                    // Once the list is empty, showBack is cleared so LoginChannelActivity hides
                    // its back button and treats back as a login failure rather than returning
                    // here.
                    _adapter.remove(item);
                    if (_adapter.isEmpty()) {
                        Global.getInstance().setShowBack(false);
                        Intent intent = new Intent(AccountListActivity.this,
                                LoginChannelActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            });
            return convertView;
        }

        @Override
        @NonNull
        public View getView(int position, View convertView,
                            @NonNull ViewGroup parent) {
            // The closed spinner shows the row without the delete icon.
            return getCustomView(position, convertView, parent, true);
        }

        @Override
        @NonNull
        public View getDropDownView(int position,
                                    @Nullable View convertView, @NonNull ViewGroup parent) {
            // Dropdown rows show the delete icon so accounts can be removed from the open list.
            return getCustomView(position, convertView, parent, false);
        }
    }
}
