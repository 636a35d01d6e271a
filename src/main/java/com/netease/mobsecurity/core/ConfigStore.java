/*
 * Persists server-issued configuration and tokens in a private SharedPreferences file and tracks
 * local time against server time. parseConfig decrypts the config payload through ConfigCipher,
 * clamps the interval to at least 90, turns the expiry into an absolute time in seconds, and
 * writes the result through saveConfig. handleResponseCode stores the token and server key on code
 * 200, and on code 420 it records an offset from the server's clock. The getters each read one
 * preference and fall back to a default when the context is missing or the read fails. The Context
 * is static, so a constructor must run before any getter or saver, and the most recent constructor
 * call sets it for every instance, even to null.
 */
package com.netease.mobsecurity.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import org.json.JSONObject;

/**
 * 保存配置文件数据类
 */
public class ConfigStore {
    private int cacheTime;
    private boolean enabled;
    private String ip = "";
    private String domain = "";
    /**
     * Absolute expiry in epoch seconds, computed by parseConfig and written by saveConfig next to
     * the raw expiry.
     */
    private long expireTime;
    /**
     * Epoch seconds from the last currentTime or getElapsedSeconds call, zero before either runs;
     * the offset computed on a 420 response is based on it.
     */
    private long localTime;
    /**
     * Local seconds minus server seconds, set only on a 420 response; getElapsedSeconds subtracts
     * it to estimate server time.
     */
    private long timeOffset;
    private String token = "";
    private static ConfigStore instance;
    private static Context context = null;

    private static DebugLog logger = null;

    /**
     * Stores the context statically and returns early on null, so DebugLog is initialized only
     * with a real context.
     */
    public ConfigStore(Context ctx) {
        ConfigStore.context = ctx;
        if (ConfigStore.context == null) {
            return;
        }
        DebugLog.init(ctx);
    }

    /**
     * Returns 0 when the entry is absent or the read throws.
     */
    public long getDstTime() {
        long tmp = 0;
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    xorDecrypt("", ""),
                    Context.MODE_PRIVATE);
            tmp = prefs.getLong("DST", tmp);
        } catch (Exception e) {

        }
        return tmp;
    }

    /**
     * The value is written synchronously with commit; the returned value is always 0.
     */
    public long saveDstTime(long val) {
        long tmp = 0;
        try {
            Editor prefs = context.getSharedPreferences(
                    xorDecrypt("", ""),
                    Context.MODE_PRIVATE).edit();
            prefs.putLong("DST", val);
            prefs.commit();
        } catch (Exception e) {
        }
        return tmp;
    }

    /**
     * All eight removals go into one editor and are applied together on commit.
     */
    public void clearConfig() {
        try {
            Editor prefs = context.getSharedPreferences(
                    xorDecrypt("", ""),
                    Context.MODE_PRIVATE).edit();
            prefs.remove("");
            prefs.remove("");
            prefs.remove("");
            prefs.remove("");
            prefs.remove("");
            prefs.remove("");
            prefs.remove("");
            prefs.remove("");
            prefs.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Returns false when the seed equals any piece of the stored host string split apart, and true
     * when none match.
     */
    public boolean isValidSeed(String seed) {
        String[] parts = getHost().split("");
        for (int i = 0; i < parts.length; ++i) {
            logger.log("", parts[i] + "");
            if (seed.equals(parts[i])) {
                logger.log("", seed + "");
                return false;
            }
        }
        return true;
    }

    /**
     * Returns an empty string directly when no context was ever given, instead of relying on the
     * caught exception.
     */
    public String getStoredValue() {
        if (ConfigStore.context == null) {
            return "";
        }
        return this.getStoredString();
    }

    /**
     * Returns 0 when the entry is absent or the read fails.
     */
    public int getTokenTimeout() {
        int tmp = 0;
        try {
            SharedPreferences tmpSharePref = ConfigStore.context.getSharedPreferences(
                    this.xorDecrypt("", ""),
                    Context.MODE_PRIVATE);
            tmp = tmpSharePref.getInt("", tmp);
        }
        catch (Exception e) {
        }
        return tmp;
    }

    public String getStoredString() {
        String tmp = "";
        try {
            SharedPreferences prefs = ConfigStore.context.getSharedPreferences(
                    this.xorDecrypt("", ""),
                    Context.MODE_PRIVATE);
            tmp = prefs.getString("", tmp);
        }
        catch (Exception e) {
        }
        return tmp;
    }

    /**
     * Defaults to true, so uploads count as enabled when the entry is absent or the context is
     * null.
     */
    public boolean isUploadEnabled() {
        boolean tmp = true;
        try {
            SharedPreferences prefs = ConfigStore.context.getSharedPreferences(
                    this.xorDecrypt("", ""),
                    Context.MODE_PRIVATE);
            tmp = prefs.getBoolean("", tmp);
        }
        catch (Exception e) {
        }
        return tmp;
    }

    public String getHost() {
        String tmp = "";
        try {
            SharedPreferences prefs = ConfigStore.context.getSharedPreferences(
                    this.xorDecrypt("", ""),
                    Context.MODE_PRIVATE);
            tmp = prefs.getString("", tmp);
        }
        catch (Exception e) {
        }
        return tmp;
    }

    public String getUploadUrl() {
        String tmp = "";
        try {
            SharedPreferences prefs = ConfigStore.context.getSharedPreferences(
                    this.xorDecrypt("", ""),
                    Context.MODE_PRIVATE);
            tmp = prefs.getString("", tmp);
        }
        catch (Exception e) {
        }
        return tmp;
    }

    public String getSyncUrl() {
        String tmp = "";
        try {
            SharedPreferences prefs = ConfigStore.context.getSharedPreferences(
                    this.xorDecrypt("", ""),
                    Context.MODE_PRIVATE);
            tmp = prefs.getString("", tmp);
        }
        catch (Exception e) {
        }
        return tmp;
    }

    public long getConfigExpiry() {
        long tmp = 0;
        try {
            SharedPreferences prefs = ConfigStore.context.getSharedPreferences(
                    this.xorDecrypt("", ""),
                    Context.MODE_PRIVATE);
            tmp = prefs.getLong("", tmp);
        }
        catch (Exception e) {
        }
        return tmp;
    }

    /**
     * A missing or non-positive stored value falls back to 1000 × 3600 = 3,600,000.
     */
    public long getInterval() {
        long tmp = 0;
        try {
            SharedPreferences prefs = ConfigStore.context.getSharedPreferences(
                    this.xorDecrypt("", ""),
                    Context.MODE_PRIVATE);
            tmp = prefs.getLong("", tmp);
        }
        catch (Exception e) {
        }
        // Zero can mean either that nothing is stored or that the read failed, so both cases take
        // the default.
        if (tmp <= 0) {
            return 1000 * 3600;
        }
        return tmp;
    }

    public long getExpiry() {
        long tmp = 0;
        try {
            SharedPreferences prefs = ConfigStore.context.getSharedPreferences(
                    this.xorDecrypt("", ""),
                    Context.MODE_PRIVATE);
            tmp = prefs.getLong("", tmp);
        }
        catch (Exception e) {
        }
        return tmp;
    }

    /**
     * Writes synchronously with commit; the returned value is always 0.
     */
    public long saveTime(long time) {
        long tmp = 0;
        try {
            Editor editor = ConfigStore.context.getSharedPreferences(
                    this.xorDecrypt("", ""),
                    Context.MODE_PRIVATE).edit();
            editor.putLong("", time);
            editor.commit();
        }
        catch (Exception e) {
        }
        return tmp;
    }

    /**
     * The int expiry, interval and cache arguments are widened to long when stored.
     */
    public void saveConfig(String ip, String domain, int expiry, int interval, int cache,
            boolean enabled, String token) {
        try {
            Editor editor = context.getSharedPreferences(
                    xorDecrypt("", ""),
                    Context.MODE_PRIVATE).edit();
            editor.putString("", ip);
            editor.putString("", domain);
            editor.putLong("", expiry);
            // The stored expiry comes from the expireTime field, not from a parameter, so
            // parseConfig sets that field before calling here.
            editor.putLong("", this.expireTime);
            editor.putLong("", interval);
            editor.putLong("", cache);
            editor.putBoolean("", enabled);
            editor.putString("", token);
            editor.commit();
        } catch (Exception e) {
        }
    }

    private void saveToken(String value) {
        try {
            Editor editor = ConfigStore.context.getSharedPreferences(
                    this.xorDecrypt("", ""),
                    Context.MODE_PRIVATE).edit();
            editor.putString("", value);
            editor.commit();
        }
        catch (Exception e) {
        }
    }

    /**
     * Public entry point for persisting a token through the private saveToken.
     */
    public void storeToken(String id) {
        this.saveToken(id);
    }

    public String getDeviceId() {
        String deviceId = "";
        try {
            SharedPreferences prefs = ConfigStore.context.getSharedPreferences(
                    this.xorDecrypt("", ""),
                    Context.MODE_PRIVATE);
            deviceId = prefs.getString("", deviceId);
        }
        catch (Exception e) {
        }
        return deviceId;
    }

    private void saveServerKey(String value) {
        try {
            Editor editor = ConfigStore.context.getSharedPreferences(
                    this.xorDecrypt("", ""),
                    Context.MODE_PRIVATE).edit();
            editor.putString("", value);
            editor.commit();
        }
        catch (Exception e) {
        }
    }

    /**
     * Returns -1 for a null response or a missing code, and otherwise the code, after acting on
     * it. The data object is optional, and any fields missing from it stay empty.
     */
    public int handleResponseCode(JSONObject responseContent) {
        if (responseContent == null) {
            return -1;
        }
        int code = responseContent.optInt("", -1);
        String token = "";

        String serverTime = "";
        String serverKey = "";
        JSONObject jsonData = responseContent.optJSONObject("");
        if (jsonData != null) {
            token = jsonData.optString("");

            serverTime = jsonData.optString("");
            if(jsonData.has("")){
                serverKey = jsonData.optString("");
            }
        }
        switch (code) {
            case 200: {
                // On 200, the token and the server key are each stored only when non-empty, so an
                // empty value never overwrites a saved one.
                if (!token.equals("")) {
                    this.storeToken(token);
                }

                // store server key
                if (!serverKey.equals("")){
                    this.saveServerKey(serverKey);
                }

            }
                break;
            case 420: {
                if (!serverTime.equals("")) {
                    // Server time arrives in milliseconds and is cut to seconds, e.g. "5000"
                    // becomes 5; with localTime 35 the offset is 30. A non-numeric value throws
                    // NumberFormatException to the caller.
                    long serverSeconds = Long.parseLong(serverTime) / 1000;
                    // A server time below 1000 ms truncates to 0 and leaves the existing offset
                    // unchanged.
                    if (serverSeconds != 0) {
                        this.setTimeOffset(this.localTime - serverSeconds);
                    }
                }
                break;
            }
            default: {
            }
        }
        return code;
    }

    // 解析返回的配置json数据
    public int parseConfig(JSONObject response) {
        int retCode = -1;
        try {
            String decString = "";
            if (response == null) {
                return -1;
            }

            int code = response.optInt("", -1);
            decString = ConfigCipher.decrypt(response.optString(""));
            JSONObject config = new JSONObject(decString);
            if (config != null) {
                logger.log("", "");

                this.ip = config.optString("");
                if(this.ip.startsWith("")) {
                    this.ip = String.format("", "", this.ip);
                }
                logger.log("", this.ip + "");
                this.domain = config.optString("");
                if(this.domain.startsWith("")) {
                    this.domain = String.format("", "", this.domain);
                }
                logger.log("", this.domain + "");
                int expiry = config.optInt("");
                logger.log("", expiry + "");
                int interval = config.optInt("");
                // The interval has a lower bound of 90, e.g. 30 becomes 90 while 120 stays 120.
                if (interval < 90) {
                    interval = 90;
                }
                logger.log("", interval + "");
                // The cacheTime, enabled and token fields are overwritten on every successful
                // parse, so they hold the latest config.
                this.cacheTime = config.optInt("");
                logger.log("", cacheTime + "");
                this.enabled = config.optBoolean("");
                logger.log("", enabled + "");
                this.token = config.optString("");
                logger.log("", token + "");
                // The expiry is treated as milliseconds and added to the current seconds, e.g.
                // 600000 gives now + 600; integer division truncates, so 1500 adds just 1. The
                // currentTime call also refreshes localTime.
                this.expireTime = this.currentTime() + (((long) expiry) / 1000);
                logger.log("", this.expireTime + "");
                this.saveConfig(this.ip, this.domain, expiry, interval,
                        this.cacheTime, this.enabled, this.token);
            }
            // The code is assigned only after saveConfig returns, so an earlier exception yields
            // -1 even when a code was present.
            retCode = code;
        } catch (Exception e) {
        }
        return retCode;
    }

    /**
     * Besides returning epoch seconds, this call updates localTime, which the 420 offset
     * calculation reads.
     */
    public long currentTime() {
        this.localTime = System.currentTimeMillis() / 1000;
        return this.localTime;
    }

    private void setTimeOffset(long offset) {
        this.timeOffset = offset;
    }

    /**
     * Returns local epoch seconds minus the server offset, e.g. local 100 with offset 30 gives 70;
     * with no offset set it is plain local time.
     */
    public long getElapsedSeconds() {
        this.localTime = System.currentTimeMillis() / 1000;
        return this.localTime - this.timeOffset;
    }

    /**
     * Identical to ConfigRequester.xorDecode; since XOR reverses itself, applying it twice with
     * the same key restores the input.
     */
    public String xorDecrypt(String input, String key) {
        char[] keyChars = key.toCharArray();
        StringBuffer inputStringBuffer = new StringBuffer();
        for (int i = 0; i < input.length(); i++) {
            char decryptChar = (char)(input.charAt(i) ^ keyChars[i % keyChars.length]);
            inputStringBuffer.append(decryptChar);
        }
        return inputStringBuffer.toString();
    }

}
