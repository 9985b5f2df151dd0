/*
 * Connects an account view to the account model and the local account database. start fills the
 * view with saved accounts. The login, register and password-recovery actions check their input,
 * call the model, and report back through the view and the optional global SDK callback. A login
 * answered with "not registered" falls through to registration and a second login, and a
 * successful registration is followed by a login. Each login success closes the view and, only
 * when an SDK callback is set, passes on id and token and shows a welcome.
 */
package com.valvinex.presenter;

import com.valvinex.Global;
import com.valvinex.model.Account;
import com.valvinex.model.AccountModel;
import com.valvinex.model.DbModel;
import com.valvinex.view.AccountView;

import java.util.List;

public class AccountPresenter implements BasePresenter {


    /**
     * Receives every tip, loading state and close request, so it must be set before any action
     * method runs.
     */
    private AccountView             _view;
    private AccountModel            _model;

    public AccountPresenter(AccountView view){
        _model = new AccountModel();
        _view = view;
    }

    @Override
    public void start() {

        // Saved accounts come from the DbModel singleton, not from _model.
        List<Account> accountList = DbModel.getInstance().getAllAccounts();

        _view.onDataLoad(accountList);

    }

    /**
     * The view is closed before the callback is told, and nothing is reported when no callback is
     * set.
     */
    public void doLoginFailure(){
        _view.close();

        if(Global.getInstance().getSdkCB() != null){
            Global.getInstance().getSdkCB().onLoginFailure();
        }
    }

    /**
     * Handles a saved account picked from the list. It marks the account as default first, then
     * reads the record whose id, token, name and type are passed on.
     */
    public void doLoginSuccess(long id){
        _view.close();

        DbModel.getInstance().updateDefaultAccount(id);

        Account account = DbModel.getInstance().getAccount(id);

        if(Global.getInstance().getSdkCB() != null){
            Global.getInstance().getSdkCB().onLoginSuccess(account.getId(), account.getToken());

            Global.getInstance().showWelcome(account.getName(), account.getType());
        }
    }

    /**
     * Removes the record from the database only; the view's list is not reloaded here.
     */
    public void deleteAccount(long id){
        DbModel.getInstance().deleteAccount(id);
    }


    public void doLogin(final String username, final String password, final int type) {
        // Only type 0 accounts are checked against the name and password rules
        if(type == 0){
            // The pattern needs a letter followed by 5 to 60 letters or digits, so 6 to 61
            // characters in all. For example, "ab1234" passes and "ab123" fails.
            if(username.isEmpty() || !username.matches("[a-zA-Z][a-zA-Z0-9]{5,60}")){
                _view.showTip("tip_username_err");
                return;
            }

            // The password must be 8 to 32 letters or digits. A space or symbol, as in "pass
            // word1", fails.
            if(password.isEmpty() || !password.matches("[a-zA-Z0-9]{8,32}")){
                _view.showTip("tip_password_err");
                return;
            }
        }

        // Shown before the asynchronous call; each branch that ends the flow below hides it again.
        _view.showLoading();

        _model.doLogin(username, password, type, new AccountModel.ILoginCB() {
            @Override
            public void onLoginSuccess(final long id,final String name,final String token) {

                _view.hideLoading();

                _view.close();

                if(Global.getInstance().getSdkCB() != null){
                    Global.getInstance().getSdkCB().onLoginSuccess(id, token);

                    // The welcome uses the type the caller passed in, not one returned by the
                    // model.
                    Global.getInstance().showWelcome(name, type);
                }
            }

            @Override
            public void onFailure() {

                _view.hideLoading();
            }

            @Override
            public void onNoReg() {
                // Unknown account: register it, then log in again
                _model.doRegist(username, password, "", type, new AccountModel.IRegistCB() {
                    @Override
                    public void onRegistSuccess() {

                        _model.doLogin(username, password, type, new AccountModel.ILoginCB() {
                            @Override
                            public void onLoginSuccess(final long id,final String name,final String token) {

                                _view.hideLoading();

                                _view.close();

                                if(Global.getInstance().getSdkCB() != null){
                                    Global.getInstance().getSdkCB().onLoginSuccess(id, token);

                                    Global.getInstance().showWelcome(name, type);
                                }
                            }

                            @Override
                            public void onFailure() {

                                _view.hideLoading();
                            }

                            // A second "not registered" answer just stops loading, so the
                            // register-then-login chain cannot loop.
                            @Override
                            public void onNoReg() {

                                _view.hideLoading();
                            }
                        });

                    }

                    // In this path a registration failure shows no tip, unlike in doRegist.
                    @Override
                    public void onFailure() {

                        _view.hideLoading();
                    }
                });
            }
        });
    }

    /**
     * Unlike doLogin, this checks username and password for every type.
     */
    public void doRegist(final String username, final String password,final String email,final int type) {
        if(username.isEmpty() || !username.matches("[a-zA-Z][a-zA-Z0-9]{5,60}")){
            _view.showTip("tip_username_err");
            return;
        }

        if(password.isEmpty() || !password.matches("[a-zA-Z0-9]{8,32}")){
            _view.showTip("tip_password_err");
            return;
        }

        if(!email.isEmpty()){
            if(!email.matches("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*")){
                _view.showTip("tip_email_err");
                return;
            }
        }

        _view.showLoading();

        _model.doRegist(username, password, email, type, new AccountModel.IRegistCB() {
            @Override
            public void onRegistSuccess() {

                // Logs in straight away with the same credentials so that registering also signs
                // the user in.
                _model.doLogin(username, password, type, new AccountModel.ILoginCB() {
                    @Override
                    public void onLoginSuccess(final long id,final String name,final String token) {

                        _view.hideLoading();

                        _view.close();

                        if(Global.getInstance().getSdkCB() != null){
                            Global.getInstance().getSdkCB().onLoginSuccess(id, token);

                            Global.getInstance().showWelcome(name, type);
                        }
                    }

                    @Override
                    public void onFailure() {

                        _view.hideLoading();
                    }

                    @Override
                    public void onNoReg() {

                        _view.hideLoading();
                    }
                });

            }

            @Override
            public void onFailure() {

                _view.hideLoading();

                _view.showTip("tip_regist_fail");
            }
        });
    }

    /**
     * No loading state is shown here. The success tip appears as soon as the model call returns,
     * since it gives no callback for its outcome.
     */
    public void findPwd(String name) {

        if(name.isEmpty() || !name.matches("[a-zA-Z][a-zA-Z0-9]{5,60}")){
            _view.showTip("tip_username_err");
            return;
        }

        _model.findPwd(name);

        _view.showTip("tip_findpwd_success");
    }

}
