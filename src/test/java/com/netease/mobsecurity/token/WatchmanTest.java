package com.netease.mobsecurity.token;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.netease.mobsecurity.core.ConfigCipher;
import com.netease.mobsecurity.core.ConfigStore;
import com.netease.mobsecurity.core.ScriptedClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// token.watchman repeats core.watchman and runs through core.TokenManager.
@RunWith(RobolectricTestRunner.class)
public class WatchmanTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theSameJobsRunThroughCoreTokenManager() throws Exception {
        ConfigStore store = ScriptedClient.reset(context);
        ScriptedClient client = new ScriptedClient();
        watchman.init(context, "token-key", client, false);
        // Init finishes in the background. The test waits until one kind-1 request has gone out
        // and the store holds an expiry, since asserting at once would race.
        ScriptedClient.await(() -> client.count(1) == 1 && store.getExpiry() > 0);
        assertEquals("token-key", client.posts.get(0).getString("p9"));

        String token = watchman.getToken("behaviour-data");
        // The token is ConfigCipher text, and its decrypted JSON object has exactly one field.
        assertEquals(1, new JSONObject(ConfigCipher.decrypt(token)).length());
        // Passing a count sends the behaviour data to the client as a kind-2 request carrying it
        // under p2.
        watchman.getToken("behaviour-data", 2);
        assertEquals(2, client.count(2));
        assertEquals("behaviour-data", client.posts.get(client.posts.size() - 1).getString("p2"));

        watchman.start();
        // After start, kind-1 requests go out on their own until there are four in all, three more
        // than init's.
        ScriptedClient.await(() -> client.count(1) == 4);
        watchman.stop();

        // Clearing the cache first makes the plain init fetch config again, which brings GET
        // requests to two.
        watchman.cleanSDKCache();
        watchman.init(context, "token-plain");
        ScriptedClient.await(() -> client.gets.size() == 2);
        // The forced overload is checked by the kind-1 count rising to six.
        watchman.init(context, "token-forced", true);
        ScriptedClient.await(() -> client.count(1) == 6);
    }
}
