/*
 * Drives watchman's static API against a local ConfigServer or a ScriptedClient and waits on the
 * background results with ScriptedClient.await. Before each test a fresh server starts and
 * TokenManager's cached net client is cleared, so a client injected by an earlier test can't
 * capture this test's requests. The returned ConfigStore is read for the saved deadline, and a
 * positive one marks that the first device-data upload finished. Device data goes up as type 1 and
 * getToken data as type 2, with the app key under p9.
 */
package com.netease.mobsecurity.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import com.netease.mobsecurity.stubs.ConfigServer;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WatchmanTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ConfigServer server;
    private ConfigStore store;

    @Before
    public void setUp() throws Exception {
        server = new ConfigServer();
        store = ScriptedClient.reset(context);
    }

    @After
    public void tearDown() {
        // Stops the server so it doesn't outlive its test.
        server.stop();
    }

    // init, then wait until the device data is uploaded and its deadline saved
    private void initAndSettle(String key) throws Exception {
        watchman.init(context, key, server.url());
        ScriptedClient.await(() -> store.getExpiry() > 0);
    }

    @Test
    public void initWithUrlFetchesConfigAndUploadsDeviceData() throws Exception {
        initAndSettle("key-init");
        // A single init fetches the config exactly once.
        assertEquals(1, server.configRequests());
        JSONObject upload = server.uploads().get(0);
        assertEquals(1, upload.getInt("type"));
        assertEquals("key-init", upload.getString("p9"));
    }

    @Test
    public void aCallersClientCarriesEveryRequest() throws Exception {
        ScriptedClient client = new ScriptedClient();
        // Each init overload is tried in turn. Once a client has been injected, later inits, even
        // those given a server URL, still post through it, so the count of device-data posts rises
        // by one per call.
        watchman.init(context, "key-timer", client, true);
        ScriptedClient.await(() -> client.count(1) == 1 && store.getExpiry() > 0);
        watchman.init(context, "key-no-timer", client, false);
        ScriptedClient.await(() -> client.count(1) == 2);
        watchman.init(context, "key-plain");
        ScriptedClient.await(() -> client.count(1) == 3);
        watchman.init(context, "key-flag", true);
        ScriptedClient.await(() -> client.count(1) == 4);
        watchman.init(context, "key-client-url", client, false, server.url());
        ScriptedClient.await(() -> client.count(1) == 5);
        watchman.init(context, "key-flag-url", true, server.url());
        ScriptedClient.await(() -> client.count(1) == 6);
        // Only the first init fetched the config. The other five reused the stored config, and
        // nothing reached the local server.
        assertEquals(1, client.gets.size());
        assertEquals("key-flag-url", client.posts.get(5).getString("p9"));
        assertEquals(0, server.uploads().size());
    }

    @Test
    public void getTokenUploadsTheDataAndReturnsConfigCipherText() throws Exception {
        initAndSettle("key-token");
        String token = watchman.getToken("behaviour-one");
        // The token decrypts with ConfigCipher to a JSON object with a single field.
        assertEquals(1, new JSONObject(ConfigCipher.decrypt(token)).length());
        watchman.getToken("behaviour-two", 2);
        int behaviour = 0;
        for (JSONObject upload : server.uploads()) {
            if (upload.getInt("type") == 2) {
                // Uploads are recorded in call order, and p2 carries the behaviour data.
                assertEquals(behaviour == 0 ? "behaviour-one" : "behaviour-two", upload.getString("p2"));
                assertEquals("key-token", upload.getString("p9"));
                behaviour++;
            }
        }
        assertEquals(2, behaviour);
    }

    @Test
    public void getTokenTimeoutRules() throws Exception {
        ScriptedClient client = new ScriptedClient();
        watchman.init(context, "key-timeout", client, false);
        ScriptedClient.await(() -> store.getExpiry() > 0);
        // Each rule pairs the timeout passed to getToken with the one the client receives. 2 is
        // sent as 2000, 450 stays 450, and 0, 50 and 9876 fall back to 3000.
        int[][] rules = {{2, 2000}, {450, 450}, {0, 3000}, {50, 3000}, {9876, 3000}};
        for (int[] rule : rules) {
            watchman.getToken("behaviour-data", rule[0]);
            // getToken has posted by the time it returns, so the last recorded post is its own.
            JSONObject last = client.posts.get(client.posts.size() - 1);
            assertEquals(2, last.getInt("type"));
            assertEquals(rule[1], last.getInt("timeout"));
        }
    }

    @Test
    public void startSendsAgainAndStopCancelsTheTimer() throws Exception {
        initAndSettle("key-start");
        watchman.start();
        // start sends the device data again, making a second upload.
        ScriptedClient.await(() -> server.uploads().size() == 2);

        // The private timer is reached by reflection. Timer.schedule throws IllegalStateException
        // once the timer is cancelled, which shows that stop cancelled it.
        Field field = TokenManager.class.getDeclaredField("timer");
        field.setAccessible(true);
        Timer timer = (Timer) field.get(TokenManager.getInstance(context));
        watchman.stop();
        try {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 1000);
            fail("the timer still runs");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void cleanSdkCacheMakesTheNextInitFetchAgain() throws Exception {
        initAndSettle("key-clean");
        // A second init with the same key uploads again but reuses the stored config, so the
        // server still counts one config request.
        watchman.init(context, "key-clean", server.url());
        ScriptedClient.await(() -> server.uploads().size() == 2);
        assertEquals(1, server.configRequests());

        // cleanSDKCache drops the stored config, so the next init fetches it again.
        watchman.cleanSDKCache();
        watchman.init(context, "key-clean", server.url());
        ScriptedClient.await(() -> server.configRequests() == 2);
    }

    @Test
    public void getEncDataGivesReadableDeviceData() throws Exception {
        initAndSettle("key-enc");
        // GetEncData returns the device data in the same encoded JSON form as an upload. A null
        // context gives null.
        JSONObject data = new JSONObject(JsonDecryptor.decryptJson(new JSONObject(watchman.GetEncData(context)), 12));
        assertEquals(1, data.getInt("type"));
        assertEquals("key-enc", data.getString("p9"));
        assertNull(watchman.GetEncData(null));
    }

    @Test
    public void deviceDataIsResentAfter420AndAfterNoAnswer() throws Exception {
        ScriptedClient client = new ScriptedClient();
        // A 420 answer makes the device data be sent a second time, giving two type-1 posts for
        // one init.
        client.postCodes.add(420);
        watchman.init(context, "key-420", client, false);
        ScriptedClient.await(() -> client.count(1) == 2 && store.getExpiry() > 0);

        watchman.cleanSDKCache();
        // A 0 makes ScriptedClient give no answer, which also causes a resend. The fourth post is
        // that resend for the new key.
        client.postCodes.add(0);
        watchman.init(context, "key-silent", client, false);
        ScriptedClient.await(() -> client.count(1) == 4 && store.getExpiry() > 0);
        assertEquals("key-silent", client.posts.get(3).getString("p9"));
    }

    @Test
    public void deviceDataIsSentOnlyWhileUploadsAreEnabled() throws Exception {
        ScriptedClient client = new ScriptedClient();
        watchman.init(context, "key-enabled", client, false);
        ScriptedClient.await(() -> store.getExpiry() > 0);
        // While uploads are on, getToken also sends one device-data upload alongside its own.
        client.posts.clear();
        watchman.getToken("behaviour-data", 2);
        assertEquals(1, client.count(1));

        // every stored setting shares one preference: a false there turns uploads off
        context.getSharedPreferences("", Context.MODE_PRIVATE).edit().putBoolean("", false).commit();
        // With uploads off, only getToken's own type-2 post is sent.
        client.posts.clear();
        watchman.getToken("behaviour-data", 2);
        assertEquals(0, client.count(1));
        assertEquals(1, client.count(2));
    }
}
