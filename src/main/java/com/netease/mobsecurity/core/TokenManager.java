/*
 * Keeps one process-wide instance that fetches client configuration, uploads encrypted device and
 * behavior payloads, and builds the encrypted token returned to callers. init either sends a
 * configuration request on an InitThread or, while the stored configuration has not expired, goes
 * straight to a device upload and the periodic timer. getToken stores the caller's data and a
 * fresh random token in static fields and runs the uploads on a worker thread. It waits a bounded
 * time, then builds the token from whatever device ID tokenStore holds. ConfigStore holds the
 * shared URLs, expiry times and device ID, and it is only created when the first context is
 * non-null.
 */
package com.netease.mobsecurity.core;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Base64;

import com.netease.mobsecurity.SecException;
import com.netease.mobsecurity.token.TokenProvider;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class TokenManager {
    /**
     * Published through double-checked locking in getInstance; volatile keeps other threads from
     * seeing a half-built instance.
     */
    private static volatile TokenManager instance;
    /**
     * currentData and randomToken are set by getToken before the worker starts and are read on
     * that thread by encryptDeviceData and encryptBehaviorData, so they are static and volatile.
     */
    private static volatile String currentData = "";
    private static String trackId = "";
    private static String clientKey = "";
    private static String cachedRandomId = null;
    private static volatile String randomToken = "";
    /**
     * Only nextCounter changes this after construction, under the class lock, and it restarts
     * before a short could overflow.
     */
    private static short counter;
    private String appParam = "";
    private boolean autoSend;
    private static boolean timerEnabled = false;
    private boolean useCustomUrl = false;
    /**
     * Written by getToken on the caller's thread and read by the upload threads as a post timeout;
     * 0 means not yet set, and sendDeviceData then uses 3000 for its resend.
     */
    private volatile int timeoutMillis = 0;
    private Timer timer = null;

    private static String extraInfo = "";
    private static String successCode = "200";

    private static ConfigStore tokenStore;
    private static SecurityManager securityManager = null;
    private static TokenProvider cipher = null;
    private static Context context = null;

    private String deviceDataUrl = "";
    private String behaviorDataUrl = "";
    /**
     * Layout value sent in the token: 8 for large or extra-large screens, 5 otherwise, refreshed
     * by init.
     */
    private int screenLayoutCode = 5;
    private static AbstractNetClient netClient = null;

    private static DebugLog logger = null;

    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Resets the counter and current data, then shares one SecurityManager and its store service
     * across calls; with a null context it returns before tokenStore exists.
     */
    private TokenManager(Context c) {
        currentData = "";
        counter = 0;
        context = c;
        if (context == null) {
            return;
        }

        if (securityManager == null) {
            securityManager = SecurityManager.getInstance(context);
        }

        if ((securityManager != null) && (cipher == null)) {
            cipher = securityManager.getStoreService();
        }

        tokenStore = new ConfigStore(c);
        // trackId is reloaded from the store before each payload is built, so this is only its
        // starting value.
        trackId = tokenStore.getStoredValue();

        DebugLog.init(c);
    }

    /**
     * Only the first call's context is used; later calls return the same instance and ignore their
     * argument.
     */
    public static TokenManager getInstance(Context context) {
        if (instance == null) {
            synchronized (TokenManager.class) {
                if (instance == null) {
                    instance = new TokenManager(context);
                }
            }
        }
        return instance;
    }

    /**
     *
     * @param context 上下文
     * @param appParam 参数
     * @param autoSend 是否自动发送设备数据
     * @param netClient 外部传入的网络请求实现，为null时不替换当前的网络请求实现
     * @param openTimer 是否开启定时发送设备数据
     * @param configBaseUrl 服务端请求的基地址，为null时使用默认地址
     */
    public void init(Context context, String appParam, boolean autoSend, AbstractNetClient netClient,
            boolean openTimer, String configBaseUrl) {

        // Any exception is swallowed, so a failure partway leaves earlier fields updated while the
        // configuration request may never start.
        try {
            this.autoSend = autoSend;
            this.screenLayoutCode = getScreenLayoutCode(context);
            this.appParam = appParam;

            // The Timer is made once and reused; passing false does not turn off a timer enabled
            // earlier, since timerEnabled is only set to true here.
            if (openTimer) {
                if (timer == null) {
                    timer = new Timer();
                }
                timerEnabled = openTimer;
            }
            if (netClient != null) {
                TokenManager.netClient = netClient;
            }
            //切换不同请求url，不同静态变量
            if (configBaseUrl != null) {
                ConfigRequester.setBaseUrl(configBaseUrl);
                useCustomUrl = true;
            } else {
                // 使用默认的URL
                ConfigRequester.setBaseUrl(null);
                useCustomUrl = false;
            }

            // If the stored configuration expiry is still ahead of the store's current time, the
            // configuration request is skipped; otherwise InitThread fetches it first and does the
            // upload check itself afterwards.
            long localInitTime = tokenStore.getConfigExpiry();
            long curTime = tokenStore.currentTime();

            if (localInitTime > curTime) { // now < local
                DebugLog.print("", "in init, getLocalInitTimeBySp() > getCurrentTime()");

                if (needsDeviceDataSend()) {
                    startDeviceDataThread();
                    scheduleTokenTimer();
                }
            } else {
                DebugLog.print("", "in init, send Init request");
                startInitRequest();

            }
        } catch (Exception e) {
        }

    }

    public static AbstractNetClient getNetClient() {
        return netClient;
    }

    /**
     * Each configuration attempt waits up to 3000 ms. A 420 code from parseConfig or a null reply
     * triggers exactly one more attempt before the same upload-and-timer check as init, and
     * exceptions end the thread silently.
     */
    public class InitThread extends Thread {
        @Override
        public void run() {
            try {
                JSONObject result = null;
                String loadPara = "";

                String initUrl = String.format(loadPara, appParam);

                DebugLog.print("", "***** init: send quest time is :" + formatCurrentTime());
                result = ConfigRequester.getJson(initUrl, 3000);

                if (result != null) {
                    int code = tokenStore.parseConfig(result);
                    if (code == 420) {
                        result = ConfigRequester.getJson(initUrl, 3000);
                        if (result != null) {
                            code = tokenStore.parseConfig(result);
                        }
                    }
                } else {
                    result = ConfigRequester.getJson(initUrl, 3000);
                    if (result != null) {
                        int code = tokenStore.parseConfig(result);
                    }
                }

                if (needsDeviceDataSend()) {
                    startDeviceDataThread();
                    scheduleTokenTimer();
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Starts an asynchronous device upload only when one is due; unlike init it never schedules
     * the timer.
     */
    public void syncIfNeeded() {
        if (needsDeviceDataSend()) {
            startDeviceDataThread();
        }
    }

    /**
     * Afterwards scheduleTokenTimer finds no timer and schedules nothing until init with openTimer
     * creates a new one.
     */
    public void release() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private String formatCurrentTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("");
        Date curDate = new Date(System.currentTimeMillis());// Get current time
        String time = formatter.format(curDate);
        return time;
    }

    private void startInitRequest() {
        InitThread sender = new InitThread();
        sender.start();
    }

    /**
     * The device ID returned by sendDeviceData is discarded here and stays available through
     * tokenStore.
     */
    public class DeviceDataThread extends Thread {
        @Override
        public void run() {
            try {
                sendDeviceData();
            } catch (Exception e) {
            }
        }
    }

    private void startDeviceDataThread() {
        DeviceDataThread sender = new DeviceDataThread();
        sender.start();
    }

    // Sends the device data on a separate thread and waits for it to finish
    private void sendDeviceDataSync() {
        try {
            DeviceDataThread sender = new DeviceDataThread();
            sender.start();
            // Joining makes the caller, such as the Timer thread, wait for the upload, so one
            // timer run cannot overlap the next.
            sender.join();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the stored device ID on a 200 code and "" otherwise. Each resend rebuilds the
     * payload, so it carries a fresh counter, UUID and timestamp.
     */
    private String sendDeviceData() throws Exception {
        long t0 = System.currentTimeMillis();
        String deviceData = encryptDeviceData();
        long t1 = System.currentTimeMillis();
        DebugLog.print("", "getInifInfo cost time is:" + (t1 - t0));
        if (deviceData == null) {
            return "";
        }

        // The decrypted copy only feeds the debug log; decryption failures are ignored and do not
        // stop the upload.
        String decDeviceData = "";
        try {
            JSONObject json = new JSONObject(deviceData);
            decDeviceData = JsonDecryptor.decryptJson(json, 12);
        } catch (Exception e) {
        }
        DebugLog.print("", "deviceData after decrypt:" + decDeviceData);

        // A custom base URL from init wins; otherwise the stored upload URL is used, with
        // xorDecrypt supplying the fallback when that is empty.
        if (useCustomUrl) {
            deviceDataUrl = ConfigRequester.getBaseUrl() + "";
        } else {
            deviceDataUrl = tokenStore.getUploadUrl();
        }

        if (deviceDataUrl.isEmpty()) {
            deviceDataUrl = tokenStore.xorDecrypt("", "");
        }
        long t2 = System.currentTimeMillis();
        ConfigRequester request = new ConfigRequester();
        JSONObject result = request.postJson(deviceDataUrl, deviceData, 3000);

        // The first post always waits 3000 ms; only the single resend uses timeoutMillis from
        // getToken, for example 5000 after getToken(data, 5).
        int retryTimeoutMillis = 3000;
        if (timeoutMillis == 0) {
            retryTimeoutMillis = 3000;
        } else {
            retryTimeoutMillis = timeoutMillis;
        }

        long t3 = System.currentTimeMillis();
        DebugLog.print("", "send devicedate Post cost time is:" + (t3 - t2));

        if (result != null) {
            DebugLog.print("", "****** devicetoken return json is:" + result.toString());
            int code = tokenStore.handleResponseCode(result);
            // saveDeviceTokenDeadTime records the next expiry and the send time, which
            // needsDeviceDataSend reads to decide later uploads.
            if (code == 200) {
                saveDeviceTokenDeadTime();
                return tokenStore.getDeviceId();
            } else if (code == 420) {
                deviceData = encryptDeviceData();
                DebugLog.print("", "****** 420,resend deviceData");

                request = new ConfigRequester();
                result = request.postJson(deviceDataUrl, deviceData, retryTimeoutMillis);
                if (result != null) {
                    DebugLog.print("", "****** devicetoken return json is:" + result.toString());
                    code = tokenStore.handleResponseCode(result);
                    if (code == 200) {
                        saveDeviceTokenDeadTime();
                        return tokenStore.getDeviceId();
                    }
                }
            }
        } else {
            // A null reply also gets exactly one resend; if the payload cannot be rebuilt the
            // method returns early.
            deviceData = encryptDeviceData();
            if (deviceData == null) {
                return "";
            }
            DebugLog.print("", "****** return null,resend deviceData");
            request = new ConfigRequester();
            result = request.postJson(deviceDataUrl, deviceData, retryTimeoutMillis);

            if (result != null) {
                int code = tokenStore.handleResponseCode(result);
                if (code == 200) {
                    saveDeviceTokenDeadTime();
                    return tokenStore.getDeviceId();
                }
            }
        }
        return "";
    }

    private String sendBehaviorData(String data) {
        return processBehaviorData(data);
    }

    /**
     * True only when uploads are enabled and at least one reason holds: no stored configuration
     * string, no device ID, an expiry already passed or under 300 away, or a last send time later
     * than now. Example: expiry at now+200 gives restTime 200 < 300, so a send is due.
     */
    private boolean needsDeviceDataSend() {

        long localDeadline = tokenStore.getExpiry();
        long restTime = localDeadline - tokenStore.currentTime();

        boolean configMissing = false;

        if (tokenStore.getStoredString().equals("")) {
            configMissing = true;
        } else {
            configMissing = false;
        }

        boolean deviceTokenMissing = false;

        if (tokenStore.getDeviceId().equals("")) {
            deviceTokenMissing = true;
        } else {
            deviceTokenMissing = false;
        }

        boolean timeDiff = false;

        long lastSendTime = tokenStore.getDstTime();

        if (localDeadline < tokenStore.currentTime() || restTime < 300
                || lastSendTime > tokenStore.currentTime()) {
            timeDiff = true;
        }

        if (configMissing || deviceTokenMissing || timeDiff) {
            if (tokenStore.isUploadEnabled()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Base64 of the digest over the layout value, device ID and token joined in that order, so
     * reordering changes every signature.
     */
    private String computeSignature(String l, String d, String b) {
        String payload = l + d + b + "";
        byte[] rawSignature = digest(payload.getBytes());
        return toBase64(rawSignature);
    }

    /**
     * An empty random token, meaning generateRandomToken failed, is replaced by a fresh one or by
     * the cached value, and forces a signature into the request.
     */
    private String resolveToken(String dev, String rawToken, boolean timedOut) {
        boolean regenerate = false;
        String resolvedToken = rawToken;

        if (rawToken.isEmpty()) {
            regenerate = true;
            resolvedToken = generateRandomToken();
            if (resolvedToken.isEmpty()) {
                resolvedToken = getCachedRandomId();
            }
        }
        return buildRequestJson(dev, resolvedToken, regenerate, timedOut);
    }

    /**
     * Adds the signature only when the token was regenerated or the wait timed out, then encrypts
     * with ConfigCipher. Any failure becomes an unchecked RuntimeException for getToken's caller.
     */
    private String buildRequestJson(String dev, String token, boolean regenerate,
            boolean timedOut) {

        String encrypted = "";
        try {
            JSONObject paramsData = new JSONObject();

            paramsData.put("", screenLayoutCode);
            DebugLog.print("", " GetToken ,  r is :" + screenLayoutCode);
            paramsData.put("", dev);
            DebugLog.print("", " GetToken ,  d is :" + dev);
            paramsData.put("", token);
            DebugLog.print("", " GetToken ,  b is :" + token);

            if (regenerate) {
                String l = "" + screenLayoutCode;
                String d = dev;
                String b = token;
                String signature = computeSignature(l, d, b);
                paramsData.put("", signature);
                DebugLog.print("", " GetToken ,  t is :" + signature);

            } else if (timedOut) {
                String signature = "";
                String l = "" + screenLayoutCode;
                String d = dev;
                String b = token;
                signature = computeSignature(l, d, b);

                paramsData.put("", signature);
                DebugLog.print("", " GetToken ,  t is :" + signature);

            }
            encrypted = ConfigCipher.encrypt(paramsData.toString());
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return encrypted;
    }

    /**
     * Pairs the device and behavior results returned by DeviceAndBehaviorResultTask.
     */
    private class TokenResult {
        private String deviceToken;
        private String behaviorToken;

        public TokenResult(String deviceToken, String behaviorToken) {
            this.deviceToken = deviceToken;
            this.behaviorToken = behaviorToken;
        }

        public String getDeviceToken() {
            return deviceToken;
        }

        public void setDeviceToken(String deviceToken) {
            this.deviceToken = deviceToken;
        }

        public String getBehaviorToken() {
            return behaviorToken;
        }

        public void setBehaviorToken(String behaviorToken) {
            this.behaviorToken = behaviorToken;
        }
    }

    /**
     * Worked cases: 5 becomes 5000 and 500 stays 500, while 0, negatives and 10–299 (such as 50)
     * all become 3000.
     */
    private int computeTimeout(int raw) {
        int result;
        if (raw >= 1 && raw < 10) {
            result = raw * 1000; // 1~9秒时，直接使用增加成毫秒
        } else if (raw >= 300) {
            result = raw; // 大于300时，直接使用
        } else if (raw < 1) {
            result = 3000; // 小于1秒时，使用3000毫秒
        } else if (raw >= 10 && raw < 300) {
            result = 3000; // 10~300秒时，使用3000毫秒
        } else {
            result = 3000; // 其他情况，使用默认值
        }

        return result;
    }

    /**
     * Optionally uploads device data, then behavior data when tokenStore accepts it as a valid
     * seed. Exceptions are swallowed and execute always returns 1, so the future only signals
     * completion.
     */
    public class DeviceAndBehaviorTask implements Callable {
        private boolean sendDeviceFlag;
        private String behaviorData;

        public DeviceAndBehaviorTask(boolean sendDeviceFlag, String behaviorData) {
            this.sendDeviceFlag = sendDeviceFlag;
            this.behaviorData = behaviorData;
        }

        public Integer execute() throws Exception {
            long startTime = System.currentTimeMillis();
            DebugLog.print("", "before send data  time: " + System.currentTimeMillis());
            try {
                if (sendDeviceFlag) {
                    try {
                        long b1 = System.currentTimeMillis();
                        sendDeviceData();
                        long b2 = System.currentTimeMillis();
                        DebugLog.print("", "SendDeviceData cost time: " + (b2 - b1));
                    } catch (Exception e) {
                    }
                }

                if (tokenStore.isValidSeed(behaviorData)) {
                    long b3 = System.currentTimeMillis();
                    sendBehaviorData(behaviorData);
                    long b4 = System.currentTimeMillis();
                    DebugLog.print("", "GetTokenSendBehaviorData cost time: " + (b4 - b3));
                }
            } catch (Exception e) {
            }
            long endTime = System.currentTimeMillis();
            DebugLog.print("", "MyResult call()  cost time: " + (endTime - startTime));
            return 1;
        }

        @Override
        public Object call() throws Exception {
            return execute();
        }
    }

    /**
     * Same sequence as DeviceAndBehaviorTask but returns both results; either stays "" when its
     * step is skipped or fails.
     */
    private class DeviceAndBehaviorResultTask implements Callable {
        private boolean sendDeviceFlag;
        private String behaviorData;

        public DeviceAndBehaviorResultTask(boolean sendDeviceFlag, String behaviorData) {
            this.sendDeviceFlag = sendDeviceFlag;
            this.behaviorData = behaviorData;
        }

        public TokenResult execute() throws Exception {
            String t1 = "";
            String t2 = "";
            long startTime = System.currentTimeMillis();
            DebugLog.print("", "before send data  time: " + System.currentTimeMillis());
            try {
                if (sendDeviceFlag) {
                    try {
                        long b1 = System.currentTimeMillis();
                        t1 = sendDeviceData();
                        long b2 = System.currentTimeMillis();
                        DebugLog.print("", "SendDeviceData cost time: " + (b2 - b1));

                        DebugLog.print("", "MyResult call()  t1 is :" + t1);
                    } catch (Exception e) {
                    }

                }

                boolean validSeed = tokenStore.isValidSeed(behaviorData);
                if (validSeed) {
                    long b3 = System.currentTimeMillis();
                    t2 = sendBehaviorData(behaviorData);
                    long b4 = System.currentTimeMillis();
                    DebugLog.print("", "GetTokenSendBehaviorData cost time: " + (b4 - b3));
                }

            } catch (Exception e) {
            }
            long endTime = System.currentTimeMillis();
            DebugLog.print("", "MyResult call()  cost time: " + (endTime - startTime));
            return new TokenResult(t1, t2);
        }

        @Override
        public Object call() throws Exception {
            return execute();
        }

    }

    public String getToken(String data, int timeout) {
        // 9876 selects the stored token timeout, with 3000 when that is not positive; any other
        // value goes through computeTimeout.
        if (timeout == 9876) {
            int storedTimeout = tokenStore.getTokenTimeout();
            if (storedTimeout > 0) {
                timeoutMillis = tokenStore.getTokenTimeout();
            } else {
                timeoutMillis = 3000;
            }
        } else {
            timeoutMillis = computeTimeout(timeout);
        }
        // These must be set before the worker starts, since the payload builders read them on that
        // thread.
        currentData = data;
        randomToken = generateRandomToken();
        long startTime = System.currentTimeMillis();
        // Decided once on the caller's thread and passed to the task, so the worker does not
        // re-check.
        boolean sendDeviceFlag = needsDeviceDataSend();

        DeviceAndBehaviorTask task = new DeviceAndBehaviorTask(sendDeviceFlag, data);
        FutureTask<Integer> f = new FutureTask<Integer>(task);

        Thread t = new Thread(f);
        t.start(); // 线程启动，执行耗时操作

        boolean timedOut = false; // 默认一般情况都是false
        try {
            long b1 = System.currentTimeMillis();
            DebugLog.print("", "in getToken, before f.get cost time: " + System.currentTimeMillis());
            // On timeout the worker keeps running and may still update tokenStore later, but this
            // call continues with the device ID stored so far and marks the token as timed out.
            f.get(timeoutMillis, TimeUnit.MILLISECONDS);

            long b2 = System.currentTimeMillis();
            DebugLog.print("", "in getToken, f.get cost time: " + (b2 - b1));
        } catch (TimeoutException timeOut) {
            timedOut = true;
        } catch (Exception e) {
            // 其他异常处理
            e.printStackTrace();
        }
        // Either the ID saved by an earlier upload or "" when none has succeeded.
        String dataResult = tokenStore.getDeviceId();
        long endTime = System.currentTimeMillis();
        DebugLog.print("", "in getToken, run thread cost time: " + (endTime - startTime));
        return resolveToken(dataResult, randomToken, timedOut);
    }

    // device
    private String encryptDeviceData() throws SecException {
        String data = "";
        // Timestamp, counter and UUID are taken fresh on each call, so payloads built from
        // identical data still differ.
        String ts = Long.toString(tokenStore.getElapsedSeconds());
        short nextCounter = nextCounter();
        String uuid = randomUuidString();
        String deviceId = tokenStore.getDeviceId();

        try {
            if (cipher != null) {
                trackId = tokenStore.getStoredValue();
                // The cipher receives these ten values by position; encryptBehaviorData uses a
                // different order, so the two arrays are not interchangeable.
                String[] params = {
                        successCode, extraInfo, currentData, randomToken, uuid, ts,
                        Short.toString(nextCounter), trackId, deviceId, appParam
                };
                // Calls into the shared cipher are serialised on the class lock, because the
                // device, behavior and timer threads can build payloads at the same time.
                synchronized (TokenManager.class) {
                    data = cipher.buildToken(params);
                }
            }
        } catch (Exception e) {
            // Any failure is reported as SecException 699, whereas a missing cipher yields "".
            throw new SecException(699);

        }
        return data;
    }

    // behavior
    private String encryptBehaviorData(String data) throws SecException {
        String encrypted = "";

        // Uses the random token set by the current getToken call, so that call's device and
        // behavior payloads share it.
        String token = randomToken;

        String ts = Long.toString(tokenStore.getElapsedSeconds());
        short nextCounter = nextCounter();
        String uuid = randomUuidString();
        String deviceId = tokenStore.getDeviceId();

        try {
            if (cipher != null) {
                trackId = tokenStore.getStoredValue();
                String[] params = {
                        successCode, extraInfo, data, trackId, Short.toString(nextCounter), ts,
                        uuid, token, deviceId, appParam
                };
                synchronized (TokenManager.class) {
                    encrypted = cipher.buildSecondaryToken(params);
                }
            }

        } catch (Exception e) {
            throw new SecException(699);
        }
        return encrypted;
    }

    /**
     * Large and extra-large size classes map to 8; small, normal and undefined map to 5.
     */
    public static int getScreenLayoutCode(Context ctx) {
        int code = ctx.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return code >= Configuration.SCREENLAYOUT_SIZE_LARGE ? 8 : 5;
    }

    /**
     * Generated on first use and then reused for the rest of the process.
     */
    private String getCachedRandomId() {
        if (cachedRandomId == null)
            cachedRandomId = generateRandomToken();
        return cachedRandomId;
    }

    /**
     * Returns an empty array instead of throwing when the digest cannot be created or computed, so
     * callers get a zero-length hash.
     */
    public byte[] digest(byte[] data) {
        byte[] hashed = new byte[0];
        try {

            MessageDigest md = MessageDigest.getInstance("");
            md.reset();
            md.update(data);
            hashed = md.digest();
        } catch (Exception e) {

        }
        return hashed;
    }

    /**
     * Base64.DEFAULT inserts line breaks; they are removed, leaving a single-line string.
     */
    public String toBase64(byte[] bytesToEncode) {
        String rs = Base64.encodeToString(bytesToEncode, Base64.DEFAULT);
        rs = rs.replaceAll("\\\n", "");
        return rs;
    }

    /**
     * Big-endian layout: the most significant 64 bits fill bytes 0–7 and the least significant
     * bytes 8–15.
     */
    public byte[] uuidToBytes(final UUID uuid) {
        ByteBuffer buf = ByteBuffer.wrap(new byte[16]);
        buf.putLong(uuid.getMostSignificantBits());
        buf.putLong(uuid.getLeastSignificantBits());
        return buf.array();
    }

    /**
     * Builds 24 bytes, the first 8 bytes of the digest of the UUID bytes followed by the salt,
     * then the 16 UUID bytes, Base64-encoded to 32 characters. If the digest has fewer than 8
     * bytes the copy throws and "" is returned.
     */
    public String generateRandomToken() {
        String result = "";
        try {
            byte[] destination = new byte[24];
            byte[] uuidBytes = uuidToBytes(UUID.randomUUID());
            String salt = "";
            byte[] saltedBytes = new byte[uuidBytes.length + salt.getBytes().length];
            System.arraycopy(uuidBytes, 0, saltedBytes, 0, uuidBytes.length);
            System.arraycopy(salt.getBytes(), 0, saltedBytes, uuidBytes.length,
                    salt.getBytes().length);
            byte[] hash = digest(saltedBytes);
            System.arraycopy(hash, 0, destination, 0, 8);
            System.arraycopy(uuidBytes, 0, destination, 8, 16);

            result = toBase64(destination);
            return result;
        } catch (Exception e) {
        }
        return result;
    }

    private String randomUuidString() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Expiry is now plus interval*5/6000 in integer arithmetic, so an interval of 60000 gives
     * now+50. The current time is also saved as the last send time that needsDeviceDataSend
     * compares.
     */
    private void saveDeviceTokenDeadTime() {
        long deviceTokenDeadTime = tokenStore.currentTime() + tokenStore.getInterval() * 5L
                / 6000L;
        DebugLog.print("", "DeviceToken_DeadTime is :" + deviceTokenDeadTime);
        tokenStore.saveTime(deviceTokenDeadTime);
        tokenStore.saveDstTime(tokenStore.currentTime());

    }

    /**
     * Hands out 0 to 32766 in order, then restarts at 0 once counter reaches Short.MAX_VALUE, so
     * the post-increment never goes negative.
     */
    private static synchronized short nextCounter() {
        if (counter >= Short.MAX_VALUE) {
            counter = 0;
        }
        return counter++;
    }

    // behaviorData processBehaviorData
    private String processBehaviorData(String dataString) {
        // Follows sendDeviceData for the behavior payload: decryption only for logging, a custom
        // or stored sync URL with an xorDecrypt fallback, and one resend on a 420 code or null
        // reply. Every post uses timeoutMillis, and exceptions are swallowed.
        String behaviorResult = "";
        try {
            String encBeh = encryptBehaviorData(dataString);
            if (encBeh == null) {
                return "";
            }
            long t0 = System.currentTimeMillis();
            String decBeh = "";
            try {
                JSONObject json = new JSONObject(encBeh);
                decBeh = JsonDecryptor.decryptJson(json, 12);
            } catch (Exception ex) {

            }
            DebugLog.print("", "DynamicData after decrypt:" + decBeh);
            long t1 = System.currentTimeMillis();
            DebugLog.print("", "DynamicData after decrypt cost time: " + (t1 - t0));

            if (useCustomUrl) {
                behaviorDataUrl = ConfigRequester.getBaseUrl() + "";
            } else {
                behaviorDataUrl = tokenStore.getSyncUrl();
            }

            if (behaviorDataUrl.isEmpty()) {
                behaviorDataUrl = tokenStore.xorDecrypt("", "");
            }

            long t2 = System.currentTimeMillis();
            ConfigRequester request = new ConfigRequester();
            JSONObject result = request.postJson(behaviorDataUrl, encBeh, timeoutMillis);
            long t3 = System.currentTimeMillis();
            DebugLog.print("", "send Behaviordate Post cost time is:" + (t3 - t2));

            if (result != null) {
                DebugLog.print("", "****** behaviour return json is:" + result.toString());
                long b3 = System.currentTimeMillis();
                int code = tokenStore.handleResponseCode(result);
                long b4 = System.currentTimeMillis();
                DebugLog.print("", "UpdateTrackId cost time: " + (b4 - b3));
                if (code == 200) {
                } else if (code == 420) {
                    encBeh = encryptBehaviorData(dataString);
                    DebugLog.print("", "****** 420,resend behaviourData");

                    request = new ConfigRequester();
                    result = request.postJson(behaviorDataUrl, encBeh, timeoutMillis);

                    if (result != null) {
                        DebugLog.print("", "****** behaviour return json is:" + result.toString());
                        code = tokenStore.handleResponseCode(result);
                    }

                }
            } else {
                encBeh = encryptBehaviorData(dataString);

                DebugLog.print("", "****** return null,resend behaviourData");

                request = new ConfigRequester();
                result = request.postJson(behaviorDataUrl, encBeh, timeoutMillis);
                if (result != null) {
                    DebugLog.print("", "****** behaviour return json is:" + result.toString());
                    int code = tokenStore.handleResponseCode(result);
                }

            }
        } catch (Exception e) {
        }
        return behaviorResult;
    }

    /**
     * A TimerTask can be scheduled only once, so the old task is cancelled and replaced each time;
     * nothing happens unless init enabled the timer.
     */
    private void scheduleTokenTimer() {
        DebugLog.print("", "in setupDeviceTokenTimer ");
        if (!timerEnabled) {
            DebugLog.print("", "in setupDeviceTokenTimer, Timer didn't open");
            return;
        }
        if (timer != null) {
            timerTask.cancel();
            timerTask = new DeviceDataTimerTask();
            timer.schedule(timerTask, 3 * 60000, 5 * 60000);// 3 min delay, then every 5 min
        }
    }

    /**
     * 重置客户端配置信息
     */
    public void resetTokenStore() {
        // Errors while clearing are ignored, so callers get no signal that the reset did not
        // happen.
        try {
            tokenStore.clearConfig();
        } catch (Exception e) {

        }
    }

    /**
     * 获取加密后的设备信息串
     */
    public String getEncryptedDeviceData() {
        // Returns "" when no cipher is available and null when building the payload throws.
        String deviceData = null;
        try {
            deviceData = encryptDeviceData();
        } catch (Exception ex) {

        }
        return deviceData;
    }

    /**
     * Replaced by scheduleTokenTimer before every scheduling.
     */
    TimerTask timerTask = new DeviceDataTimerTask();

    /**
     * Runs on the Timer thread, re-checks needsDeviceDataSend on every tick and waits for the
     * upload through sendDeviceDataSync.
     */
    private class DeviceDataTimerTask extends TimerTask {
        @Override
        public void run() {
            try {
                if (needsDeviceDataSend()) {
                    DebugLog.print("", "in TimerTask, send DeviceDate");
                    sendDeviceDataSync();
                } else {
                    DebugLog.print("", "in TimerTask,didn't send data");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
