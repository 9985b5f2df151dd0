/*
 * Holds the state the SDK's screens share: the game's root activity, the game's callback, the back
 * flag and one loading dialog. ValvinexSdk.init stores the activity and callback, and later code
 * reads them through the single instance. Every method that touches _rootActivity therefore needs
 * init to have run first. The welcome and loading methods may be called from any thread, and they
 * move onto the root activity's UI thread before touching views.
 */
package com.valvinex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.valvinex.listener.ISdkCB;
import com.valvinex.utils.ResourceUtil;

public class Global {
    private static Global _instance;

    /**
     * Dialogs, toasts, resource lookups and the account database all hang off this activity.
     */
    private Activity _rootActivity;
    private ISdkCB _sdkCB;
    private boolean _showBack;
    private ProgressDialog _progressDialog;

    public static synchronized Global getInstance() {
        if (_instance == null) {
            _instance = new Global();
        }
        return _instance;
    }

    public Activity getRootActivity() {
        return _rootActivity;
    }

    public void setRootActivity(Activity rootActivity) {
        // A dialog belongs to the activity it was built on, so a new root activity drops the old
        // dialog and the next showLoading builds a fresh one. Setting the same activity again
        // keeps the existing dialog.
        if (_rootActivity != rootActivity) {
            _progressDialog = null;
        }
        _rootActivity = rootActivity;
    }

    public ISdkCB getSdkCB() {
        return _sdkCB;
    }

    public void setSdkCB(ISdkCB sdkCB) {
        _sdkCB = sdkCB;
    }

    public boolean getShowBack() {
        return _showBack;
    }

    public void setShowBack(boolean showBack) {
        _showBack = showBack;
    }

    public void showWelcome(final String name, int type) {
        _rootActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String welcome = _rootActivity.getString(
                        ResourceUtil.getStringId(_rootActivity, "welcome"), name);
                Toast.makeText(_rootActivity, welcome, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Called from worker threads too: the dialog is always shown on the root activity's UI thread.
     */
    public void showLoading() {
        _rootActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_progressDialog == null) {
                    _progressDialog = new ProgressDialog(_rootActivity);
                    _progressDialog.setCancelable(false);
                    _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                }
                _progressDialog.show();
            }
        });
    }

    public void hideLoading() {
        _rootActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_progressDialog != null) {
                    _progressDialog.dismiss();
                }
            }
        });
    }
}
