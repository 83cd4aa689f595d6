/*
 * Stand-in for WeChat's web API, a sign-in service that is not rebuilt here: a plain server on the
 * JDK's com.sun.net.httpserver, bound to 127.0.0.1 on a free port. It knows one app (appid and
 * secret) and the users it is told of. Like the WeChat app when a user approves a login, it hands
 * out a one-use code; /sns/oauth2/access_token trades appid, secret and code for an access token
 * with the user's openid, and /sns/userinfo answers that user's info for the token and openid.
 * Anything wrong gets a WeChat-style {"errcode":…,"errmsg":…}.
 */
package wechat.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class WeChatApiServer {

    private final String appid;
    private final String secret;
    private final HttpServer server;
    /** False for an app bound to no open platform account: its users' info then has no unionid. */
    public boolean openPlatform = true;
    private final AtomicInteger requests = new AtomicInteger();
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();  // openid -> user info
    private final Map<String, String> codes = new ConcurrentHashMap<>();      // code -> openid
    private final Map<String, String> tokens = new ConcurrentHashMap<>();     // access_token -> openid

    public WeChatApiServer(String appid, String secret) throws IOException {
        this.appid = appid;
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sns/oauth2/access_token", exchange -> answer(exchange, this::accessToken));
        server.createContext("/sns/userinfo", exchange -> answer(exchange, this::userInfo));
        server.start();
    }

    /** The address to build API URLs on, such as http://127.0.0.1:41234. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Adds a user of the app and returns the user's new openid. */
    public String addUser(String nickname, String headimgurl) throws JSONException {
        String openid = "o" + newId();
        users.put(openid, new JSONObject()
                .put("openid", openid)
                .put("nickname", nickname)
                .put("headimgurl", headimgurl)
                .put("unionid", openPlatform ? "u" + newId() : null));
        return openid;
    }

    /** The user approves a login: returns a code that can be traded for a token once. */
    public String approveLogin(String openid) {
        String code = newId();
        codes.put(code, openid);
        return code;
    }

    /** How many API requests have come in. */
    public int requestCount() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject accessToken(Map<String, String> query) throws JSONException {
        // grant_type is not read here, whereas WeChat's access_token endpoint requires
        // grant_type=authorization_code.
        if (!appid.equals(query.get("appid"))) return error(40013, "invalid appid");
        if (!secret.equals(query.get("secret"))) return error(40125, "invalid appsecret");
        String code = query.get("code");
        String openid = code == null ? null : codes.remove(code);
        if (openid == null) return error(40029, "invalid code");
        String token = newId();
        // Tokens stay valid until the server stops and expires_in is only reported, while WeChat's
        // tokens lapse after that many seconds.
        tokens.put(token, openid);
        return new JSONObject()
                .put("access_token", token)
                .put("expires_in", 7200)
                .put("openid", openid)
                .put("scope", "snsapi_userinfo");
    }

    private JSONObject userInfo(Map<String, String> query) throws JSONException {
        String token = query.get("access_token");
        String openid = token == null ? null : tokens.get(token);
        if (openid == null) return error(40014, "invalid access_token");
        if (!openid.equals(query.get("openid"))) return error(40003, "invalid openid");
        return users.get(openid);
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static JSONObject error(int errcode, String errmsg) throws JSONException {
        return new JSONObject().put("errcode", errcode).put("errmsg", errmsg);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private interface Answer {
        JSONObject compute(Map<String, String> query) throws JSONException;
    }

    private void answer(HttpExchange exchange, Answer answer) throws IOException {
        requests.incrementAndGet();
        byte[] bytes;
        try {
            bytes = answer.compute(query(exchange)).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
