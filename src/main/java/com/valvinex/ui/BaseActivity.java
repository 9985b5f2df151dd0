/*
 * Shared base for the login screens. onCreate builds one spinner-style progress dialog that cannot
 * be dismissed by the user, and subclasses get helpers for loading state, short tips and closing.
 * showLoading and hideLoading post their work to the UI thread, so they may be called from any
 * thread, but only after onCreate has created the dialog.
 */
package com.valvinex.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.valvinex.utils.ResourceUtil;

public abstract class BaseActivity extends Activity {
    private ProgressDialog _progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops a touch outside the window from finishing the activity when it is shown as a
        // dialog.
        setFinishOnTouchOutside(false);
        _progressDialog = new ProgressDialog(this);
        _progressDialog.setCancelable(false);
        _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        _progressDialog.setCanceledOnTouchOutside(false);
    }

    public void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _progressDialog.show();
            }
        });
    }

    public void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _progressDialog.dismiss();
            }
        });
    }

    public void showTip(String msgId) {
        // msgId is a string resource name, resolved to its id before the toast is shown.
        Toast.makeText(this, ResourceUtil.getStringId(this, msgId), Toast.LENGTH_SHORT).show();
    }

    public void close() {
        finish();
    }
}
