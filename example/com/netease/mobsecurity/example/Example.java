/*
 * Runs the library end to end as a Robolectric JUnit test and prints each call with what it
 * returned. The test loads the security manager and round-trips "hello" through SecurityCipher. It
 * stores and reads a value, then decrypts the same cipher text through the decryption tool. Last,
 * it starts watchman against a local ConfigServer, waits for its first upload, then reads a token
 * and the encoded device data. main runs the test through JUnitCore, prints any failure traces,
 * and exits with 0 only when the run succeeded.
 */
package com.netease.mobsecurity.example;

import android.content.Context;

import com.netease.mobsecurity.core.CipherRequest;
import com.netease.mobsecurity.core.SecurityManager;
import com.netease.mobsecurity.core.watchman;
import com.netease.mobsecurity.interfacejni.SecurityCipher;
import com.netease.mobsecurity.interfacejni.SecurityStore;
import com.netease.mobsecurity.stubs.ConfigServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What a host app does with the library, with Robolectric as the host and the server stand-in
 * as the risk-control server. Run it with: mvn -B -q -Pexample -DskipTests verify
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    public static void main(String[] args) {
        // JUnitCore honours the RunWith annotation, so the test still runs under Robolectric when
        // started from main.
        Result result = JUnitCore.runClasses(Example.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static void print(String call, Object returned) {
        System.out.println(call + " -> " + returned);
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConfigServer server = new ConfigServer();
        try {
            SecurityManager manager = SecurityManager.getInstance(context);
            // Prints a marker instead of the instance itself, and null when getInstance gave
            // nothing.
            print("SecurityManager.getInstance(context)", manager == null ? null : "loaded");

            SecurityCipher cipher = new SecurityCipher(context);
            String encrypted = cipher.getWBEncryptString("hello");
            print("getWBEncryptString(\"hello\")", encrypted);
            print("getWBDecryptString(...)", cipher.getWBDecryptString(encrypted));

            SecurityStore store = new SecurityStore(context);
            print("putString(\"pin\", \"1234\")", store.putString("pin", "1234"));
            print("getString(\"pin\")", store.getString("pin"));

            CipherRequest request = new CipherRequest();
            // Type 10 decrypts the whole input, as SecurityManagerTest also shows, so the cipher
            // text from above is expected to come back as "hello".
            request.key = "";
            request.type = 10;
            request.params.put("input", encrypted);
            print("getDecryptionTool().decrypt(request)", manager.getDecryptionTool().decrypt(request));

            watchman.init(context, "example-key", server.url());
            // init returns before its upload arrives, so this polls every 50 ms, at most 200 times
            // (about 10 seconds), until the server has recorded an upload.
            for (int i = 0; i < 200 && server.uploads().isEmpty(); i++) {
                Thread.sleep(50);
            }
            print("watchman.init(context, \"example-key\", " + server.url() + "): uploads", server.uploads());
            print("watchman.getToken(\"example-data\")", watchman.getToken("example-data"));
            print("watchman.GetEncData(context)", watchman.GetEncData(context));
        } finally {
            watchman.stop();
            server.stop();
        }
    }
}
