package com.valvinex.model;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valvinex.config.Config;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account server's HTTP calls. They run off the main thread, and their callbacks come back on
 * it, since they close screens and show tips.
 */
public class AccountModel {
    public interface ILoginCB {
        void onLoginSuccess(long id, String name, String token);

        void onFailure();

        void onNoReg();
    }

    public interface IRegistCB {
        void onRegistSuccess();

        void onFailure();
    }

    private final Handler _mainHandler = new Handler(Looper.getMainLooper());

    public void doLogin(final String username, final String password, final int type, final ILoginCB cb) {
        final JSONObject root = new JSONObject();
        try {
            root.put("username", username);
            root.put("password", password);
            root.put("type", type);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int[] code = {0};
                JSONObject reply = null;
                try {
                    reply = new JSONObject(post("/api/account/login", root, code));
                } catch (IOException | JSONException ex) {
                    ex.printStackTrace();
                }
                final JSONObject account = reply;
                _mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (code[0] == 404) {
                            cb.onNoReg();
                        } else if (code[0] == 200 && account != null) {
                            long id = account.optLong("id");
                            String name = account.optString("name");
                            String token = account.optString("token");
                            // The account that logged in becomes the current one.
                            DbModel.getInstance().saveAccount(id, name, token, type);
                            cb.onLoginSuccess(id, name, token);
                        } else {
                            cb.onFailure();
                        }
                    }
                });
            }
        }).start();
    }

    public void doRegist(String username, String password, String email, int type, final IRegistCB cb) {
        final JSONObject root = new JSONObject();
        try {
            root.put("username", username);
            root.put("password", password);
            root.put("email", email);
            root.put("type", type);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int[] code = {0};
                try {
                    post("/api/account/regist", root, code);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                _mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (code[0] == 200) {
                            cb.onRegistSuccess();
                        } else {
                            cb.onFailure();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Asks the server to send the account's password to its email; no answer is awaited.
     */
    public void findPwd(String name) {
        final JSONObject root = new JSONObject();
        try {
            root.put("username", name);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    post("/api/account/findpwd", root, new int[1]);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Blocks on the network. Puts the HTTP status in code[0] and returns the body.
     */
    private String post(String path, JSONObject content, int[] code) throws IOException {
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), content.toString());
        Request req = new Request.Builder()
                .url(Config.getInstance().getServerUrl() + path)
                .post(body)
                .build();

        Log.d("Valvinex", "url: " + Config.getInstance().getServerUrl() + path);

        try (Response rsp = client.newCall(req).execute()) {
            code[0] = rsp.code();
            return rsp.body() == null ? "" : rsp.body().string();
        }
    }
}
