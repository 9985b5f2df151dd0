/*
 * Sends account requests to the server as JSON posts and turns the replies into callbacks. Each
 * public method builds a map of fields and hands it to post. post serializes the map, runs the
 * blocking call on a new thread and delivers the status code and parsed body through the
 * main-thread handler. A successful login also saves the account in DbModel as the current one
 * before the caller hears of it.
 */
package com.valvinex.model;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valvinex.config.Config;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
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
    /**
     * Outcomes of doLogin: success with the server's account fields, onNoReg when the server
     * answers 404, and onFailure otherwise.
     */
    public interface ILoginCB {
        void onLoginSuccess(long id, String name, String token);

        void onFailure();

        void onNoReg();
    }

    public interface IRegistCB {
        void onRegistSuccess();

        void onFailure();
    }

    private interface IReplyCB {
        /** code is 0 when the server could not be reached; reply is null when it is not JSON. */
        void onReply(int code, JSONObject reply);
    }

    /**
     * Bound to the main looper, so replies reach callbacks on the main thread whatever thread
     * started the call.
     */
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());

    public void doLogin(String username, String password, final int type, final ILoginCB cb) {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("username", username);
        request.put("password", password);
        request.put("type", type);
        post("/api/account/login", request, new IReplyCB() {
            @Override
            public void onReply(int code, JSONObject reply) {
                // The code is checked before the body, so a 404 with any body or none reports an
                // unregistered name. A 200 whose body is not JSON has a null reply and counts as a
                // failure.
                if (code == 404) {
                    cb.onNoReg();
                } else if (code == 200 && reply != null) {
                    // Missing fields read as 0 or the empty string rather than failing.
                    long id = reply.optLong("id");
                    String name = reply.optString("name");
                    String token = reply.optString("token");
                    // The account that logged in becomes the current one.
                    DbModel.getInstance().saveAccount(id, name, token, type);
                    cb.onLoginSuccess(id, name, token);
                } else {
                    cb.onFailure();
                }
            }
        });
    }

    public void doRegist(String username, String password, String email, int type, final IRegistCB cb) {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("username", username);
        request.put("password", password);
        request.put("email", email);
        request.put("type", type);
        post("/api/account/regist", request, new IReplyCB() {
            @Override
            public void onReply(int code, JSONObject reply) {
                // Only the status decides the outcome; the reply body is not read.
                if (code == 200) {
                    cb.onRegistSuccess();
                } else {
                    cb.onFailure();
                }
            }
        });
    }

    /**
     * Asks the server to send the account's password to its email; no answer is awaited.
     */
    public void findPwd(String name) {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("username", name);
        post("/api/account/findpwd", request, null);
    }

    /**
     * Posts on a worker thread, since the call blocks on the network, and hands the reply to cb on
     * the main thread.
     */
    private void post(final String path, Map<String, Object> request, final IReplyCB cb) {
        // The map is turned into text here, on the caller's thread, before the worker starts.
        final String content = new JSONObject(request).toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A new client with 10-second connect, write and read limits is built for each
                // request.
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build();

                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), content);
                Request req = new Request.Builder()
                        .url(Config.getInstance().getServerUrl() + path)
                        .post(body)
                        .build();

                Log.d("Valvinex", "url: " + Config.getInstance().getServerUrl() + path);

                // These defaults are what cb sees on failure: code stays 0 if the call throws
                // before a response arrives. reply stays null if the body does not parse, even
                // though code was already set. For example, a 500 with an HTML body arrives as
                // code 500 with a null reply.
                int code = 0;
                JSONObject reply = null;
                try (Response rsp = client.newCall(req).execute()) {
                    code = rsp.code();
                    reply = new JSONObject(rsp.body().string());
                } catch (IOException | JSONException ex) {
                    ex.printStackTrace();
                }
                // With no callback, as findPwd posts, the reply is dropped once the call ends.
                if (cb != null) {
                    // Copied into final locals so the posted runnable can capture them.
                    final int replyCode = code;
                    final JSONObject replyJson = reply;
                    _mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onReply(replyCode, replyJson);
                        }
                    });
                }
            }
        }).start();
    }
}
