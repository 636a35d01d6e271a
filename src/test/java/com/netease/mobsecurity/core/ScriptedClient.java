package com.netease.mobsecurity.core;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Pair;

import com.netease.mobsecurity.stubs.ConfigServer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** A caller's AbstractNetClient for tests: records each request and answers from a script. */
public class ScriptedClient implements AbstractNetClient {
    public static final String UPLOAD_URL = "scripted://upload";
    public final List<String> gets = new CopyOnWriteArrayList<>();
    /** Each POST's data as JsonDecryptor reads it, with its timeout under "timeout". */
    public final List<JSONObject> posts = new CopyOnWriteArrayList<>();
    /** Codes for the next POSTs; 0 gives no answer; 200 once it runs out. */
    public final Queue<Integer> postCodes = new ConcurrentLinkedQueue<>();

    @Override
    public Pair<Integer, String> sendGet(String url, int timeout) {
        gets.add(url);
        // Every GET answers with a config pointing uploads back at UPLOAD_URL, so later posts
        // reach this client.
        return new Pair<>(200, ConfigServer.configAnswer(UPLOAD_URL));
    }

    @Override
    public Pair<Integer, String> sendPost(String url, String message, int timeout) {
        try {
            posts.add(ConfigServer.readUpload(message).put("timeout", timeout));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Integer code = postCodes.poll();
        // A scripted 0 returns null, meaning no answer. Otherwise the HTTP status is always 200
        // and the scripted code travels in the JSON body.
        return code != null && code == 0 ? null : new Pair<>(200, "{\"\": " + (code == null ? 200 : code) + "}");
    }

    public int count(int type) {
        int n = 0;
        for (JSONObject post : posts) {
            // Posts are counted by "type": the tests use 1 for device data and 2 for behaviour
            // tokens.
            n += post.optInt("type") == type ? 1 : 0;
        }
        return n;
    }

    /**
     * The client's singletons outlive a test: forget an earlier test's net client, and keep
     * the config in this test's fresh preferences. Returns the store the client now reads.
     */
    public static ConfigStore reset(Context context) throws Exception {
        Field netClient = TokenManager.class.getDeclaredField("netClient");
        netClient.setAccessible(true);
        // netClient is static, so it is cleared with a null target.
        netClient.set(null, null);
        return new ConfigStore(context);
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 s, then asserts once more so a timeout fails
        // the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
