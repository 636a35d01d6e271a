package com.netease.mobsecurity.stubs;

import com.netease.mobsecurity.core.CommonUtils;
import com.netease.mobsecurity.core.ConfigCipher;
import com.netease.mobsecurity.core.JsonDecryptor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Stand-in for the config and upload server of the risk-control client, which can't be had.
 * Bound to 127.0.0.1 on a port the OS picks.
 * GET .../v2/config/android: 200 and a JSON object whose field (named as the code reads it,
 * the empty string) holds ConfigCipher.encrypt of the settings, {"": this server's URL}.
 * POST: reads the URL-encoded data JSON that the native builder writes, keeps it for the caller,
 * and answers {"": 200} when it carries a non-empty app id (p9), else {"": 400}.
 */
public class ConfigServer {
    private final HttpServer server;
    private final List<JSONObject> uploads = new CopyOnWriteArrayList<>();
    private final AtomicInteger configRequests = new AtomicInteger();

    public ConfigServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The uploads read so far, each the data JSON as JsonDecryptor gives it back. */
    public List<JSONObject> uploads() {
        return uploads;
    }

    public int configRequests() {
        return configRequests.get();
    }

    public void stop() {
        server.stop(0);
    }

    /** The config answer: settings {"": uploadUrl} in ConfigCipher text, under the field the code reads. */
    public static String configAnswer(String uploadUrl) {
        try {
            String settings = new JSONObject().put("", uploadUrl).toString();
            return new JSONObject().put("", ConfigCipher.encrypt(settings)).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An upload's URL-encoded body, read back as the data JSON that the native builder wrote. */
    public static JSONObject readUpload(String body) throws Exception {
        return new JSONObject(JsonDecryptor.decryptJson(new JSONObject(URLDecoder.decode(body, "UTF-8")), 12));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer = null;
        if ("GET".equals(exchange.getRequestMethod())
                && exchange.getRequestURI().getPath().contains("/v2/config/android")) {
            configRequests.incrementAndGet();
            answer = configAnswer(url());
        } else if ("POST".equals(exchange.getRequestMethod())) {
            int code = 400;
            try {
                JSONObject data = readUpload(new String(CommonUtils.readStream(exchange.getRequestBody()), "UTF-8"));
                uploads.add(data);
                code = data.optString("p9").isEmpty() ? 400 : 200;
            } catch (Exception e) {
                // unreadable data: 400
            }
            answer = "{\"\": " + code + "}";
        }
        byte[] bytes = answer == null ? new byte[0] : answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
