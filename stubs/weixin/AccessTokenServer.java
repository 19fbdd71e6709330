// Stand-in for WeChat's sign-in server, which is not here: a small HTTP server on a free loopback
// port that answers the access-token request that WXEntryActivity.getAccessToken sends. Point
// WXEntryActivity.Api_url at url().
package weixin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AccessTokenServer {
    private final HttpServer server;

    public AccessTokenServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sns/oauth2/access_token", this::answer);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        // Unlike WeChat's server, which also rejects an unknown app id, a wrong secret, and a code
        // it did not issue or has already used, this stub accepts any non-empty code, any number
        // of times.
        String code = query.getOrDefault("code", "");
        String json;
        if (code.isEmpty()) {
            json = "{\"errcode\":41008,\"errmsg\":\"missing code\"}";
        } else if (!"authorization_code".equals(query.get("grant_type"))) {
            json = "{\"errcode\":40002,\"errmsg\":\"invalid grant_type\"}";
        } else {
            // The same app, secret and code always give the same token and open id.
            String grant = query.get("appid") + "\n" + query.get("secret") + "\n" + code;
            json = "{\"access_token\":\"" + id("token", grant) + "\",\"expires_in\":7200,"
                    + "\"refresh_token\":\"" + id("refresh", grant) + "\","
                    + "\"openid\":\"" + id("openid", query.get("appid") + "\n" + code) + "\","
                    + "\"scope\":\"snsapi_userinfo\"}";
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String id(String kind, String from) {
        return UUID.nameUUIDFromBytes((kind + "\n" + from).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
