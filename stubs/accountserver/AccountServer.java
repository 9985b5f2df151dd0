// Replacement for the account and payment server: register, login, find password and Google
// purchase verification, with the accounts in memory. Tests and the example start it where the
// app's server_url setting points.
package accountserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AccountServer {
    private static class Account {
        long id;
        String name;
        String password;
        String token;
    }

    private final HttpServer _server;
    private final Map<String, Account> _accounts = new HashMap<String, Account>();
    private final List<String> _findPwdRequests = Collections.synchronizedList(new ArrayList<String>());

    public AccountServer(int port) throws IOException {
        _server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        _server.createContext("/api/account/regist", handler(this::regist));
        _server.createContext("/api/account/login", handler(this::login));
        _server.createContext("/api/account/findpwd", handler(this::findPwd));
        _server.createContext("/api/pay/google", handler(this::payGoogle));
        _server.start();
    }

    public void stop() {
        _server.stop(0);
    }

    /** The names whose password was asked for, in order. */
    public List<String> getFindPwdRequests() {
        return _findPwdRequests;
    }

    private interface Route {
        /** Answers {status, body}. */
        Object[] handle(HttpExchange exchange, JSONObject request) throws JSONException;
    }

    private HttpHandler handler(final Route route) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Object[] answer;
                try {
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    synchronized (AccountServer.this) {
                        answer = route.handle(exchange, new JSONObject(body));
                    }
                } catch (JSONException ex) {
                    answer = new Object[]{400, "{}"};
                }
                byte[] reply = answer[1].toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders((Integer) answer[0], reply.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
            }
        };
    }

    private Object[] regist(HttpExchange exchange, JSONObject request) throws JSONException {
        String name = request.getString("username");
        if (_accounts.containsKey(name)) {
            return new Object[]{409, "{}"};
        }
        Account account = new Account();
        account.id = _accounts.size() + 1;
        account.name = name;
        account.password = request.getString("password");
        _accounts.put(name, account);
        return new Object[]{200, "{}"};
    }

    private Object[] login(HttpExchange exchange, JSONObject request) throws JSONException {
        Account account = _accounts.get(request.getString("username"));
        if (account == null) {
            return new Object[]{404, "{}"};
        }
        if (!account.password.equals(request.getString("password"))) {
            return new Object[]{401, "{}"};
        }
        account.token = UUID.randomUUID().toString();
        return new Object[]{200, new JSONObject().put("id", account.id).put("name", account.name)
                .put("token", account.token)};
    }

    private Object[] findPwd(HttpExchange exchange, JSONObject request) throws JSONException {
        _findPwdRequests.add(request.getString("username"));
        return new Object[]{200, "{}"};
    }

    /** Verifies a Google purchase for the account whose token is the Bearer token. */
    private Object[] payGoogle(HttpExchange exchange, JSONObject request) throws JSONException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        boolean known = false;
        for (Account account : _accounts.values()) {
            known |= account.token != null && ("Bearer " + account.token).equals(authorization);
        }
        if (!known) {
            return new Object[]{401, "{}"};
        }
        JSONObject purchase = new JSONObject(new String(
                Base64.getDecoder().decode(request.getString("googleOriginalJson")), StandardCharsets.UTF_8));
        return new Object[]{200, new JSONObject().put("sku", purchase.getString("productId"))
                .put("order", purchase.getString("orderId"))};
    }
}
