/*
 * Coordinates device tokens for the whole process. It holds the config store, the token provider
 * taken from the security manager, and the sync state shared with the worker classes. init either
 * uploads right away when stored config is still valid or fetches config first. Uploads run either
 * on TokenUploadThread (generateToken, sent to the upload URL) or via UploadCallable (doSync with
 * the secondary token, sent to the server URL). fetchToken sets a timeout, syncs if due, waits for
 * an earlier upload and a server sync, then returns an encrypted JSON request built from the
 * device seed. Most state is static, so every instance shares it.
 */
package com.netease.mobsecurity.token;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Base64;

import com.netease.mobsecurity.SecException;
import com.netease.mobsecurity.core.AbstractNetClient;
import com.netease.mobsecurity.core.ConfigStore;
import com.netease.mobsecurity.core.SecurityManager;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/**
 * 处理工具类
 */
public class TokenManager {
    private static String clientId = "";
    private static String deviceKey = "";

    /**
     * Volatile so the double-checked locking in getInstance sees a fully built object.
     */
    private static volatile TokenManager instance;

    /**
     * nextCounter resets this to 0 once it reaches Short.MAX_VALUE, so the handed-out values stay
     * within 0..32766.
     */
    private static short requestCounter;

    private static String checksum = "";

    private static String randomSalt = "";

    String appId = "";

    private boolean forced;
    //超时时间，单位为秒
    private int timeoutSeconds = 0;

    private static boolean timerEnabled = false;

    /**
     * doSync sets this on a 200 and buildRequest reads it: while it is false, each request carries
     * an extra signature.
     */
    private static volatile boolean tokenSynced = false;

    /**
     * TokenUploadThread sets this after a 200 upload, and waitAndSync polls it.
     */
    static volatile boolean syncDone = false;

    static ConfigStore configStore;
    //定时器
    private Timer timer = null;


    private static SecurityManager securityManager = null;
    //token工厂
    private static TokenProvider tokenFactory = null;
    //APP上下文
    private static Context appContext = null;

    private static String lastSeed = "";

    private static String deviceSeed = "";

    private static String cachedDeviceId = null;

    private String sessionSeed;


    TimerTask timerTask = new SyncCheckTask(this);
    //缓存的服务器地址
    String serverUrl = "";

    String uploadUrl = "";

    private static AbstractNetClient netClient = null;

    private int layoutLevel = 5;

    /**
     * Only the context passed on the very first call is used; later contexts are ignored.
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
     * Resets the static counter and context each time it runs. With a null context it returns
     * early, so the security manager, provider and config store are not set up by this call.
     */
    private TokenManager(Context context) {
        sessionSeed = "";
        requestCounter = 0;
        appContext = context;
        if (appContext == null) {
            return;
        }
        if (securityManager == null) {
            securityManager = SecurityManager.getInstance(appContext);
        }
        if (securityManager != null) {
            if (tokenFactory == null) {
                tokenFactory = securityManager.getStoreService();
            }
        }
        configStore = new ConfigStore(context);
        checksum = configStore.getStoredValue();
    }


    /**
     * The layout code, app id, timer and net client are set before the sync decision because the
     * upload and fetch threads read them. All exceptions are swallowed, so a failed init is
     * silent.
     */
    public void init(Context context, String appId, boolean forced, AbstractNetClient netClient, boolean timerEnabled) {
        try {
            this.forced = forced;
            layoutLevel = getScreenLayoutCode(context);
            this.appId = appId;
            if (timerEnabled) {
                if (timer == null) {
                    timer = new Timer();
                }
                TokenManager.timerEnabled = timerEnabled;
            }
            if (netClient != null) {
                TokenManager.netClient = netClient;
            }
            if (configStore.getConfigExpiry() > configStore.currentTime()) {
                // 已有配置，可立即发送Token
                if (needsSync()) {
                    startAsyncUpload();
                    scheduleTimer();
                }
            } else {
                // 首次启动，拉取配置
                startBootstrap();
            }
        } catch (Exception ignored) {
        }
    }

    public static AbstractNetClient getNetClient() {
        return netClient;
    }

    /**
     * Starts an async upload when one is due, without touching the timer.
     */
    public void start2() {
        if (needsSync()) {
            startAsyncUpload();
        }
    }

    public void stop() {
    }

    /**
     * Does nothing unless some init enabled the timer. Otherwise the first check runs after 180000
     * ms and then every 300000 ms, that is 3 and then every 5 minutes.
     */
    final void scheduleTimer() {
        if (!TokenManager.timerEnabled) {
            return;
        }
        if (timer != null) {
            // A cancelled TimerTask cannot be scheduled again, so a fresh task replaces it on
            // every call.
            timerTask.cancel();
            timerTask = new SyncCheckTask(this);
            timer.schedule(timerTask, 180000, 300000);
        }
    }


    /**
     * Runs only for a seed the store accepts. It polls every 100 ms for up to timeoutSeconds*10
     * ticks (30 ticks, or 3 s, at a timeout of 3) until an earlier upload sets syncDone. It then
     * runs doSync on a new thread and waits at most timeoutSeconds more. A 200 marks tokenSynced;
     * timeouts, interrupts and failures are ignored, and the sync thread is not cancelled.
     */
    private void waitAndSync(String serviceSeed) {
        sessionSeed = serviceSeed;
        if (configStore.isValidSeed(serviceSeed)) {
            for (int i = 0; i < timeoutSeconds * 10 && !syncDone; i++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Callable<Integer> eventTask = new UploadCallable(this);
            FutureTask<Integer> futureTask = new FutureTask<>(eventTask);
            Thread thread = new Thread(futureTask);
            thread.start();
            try {
                Integer result = futureTask.get(timeoutSeconds, TimeUnit.SECONDS);
                if (result == 200) {
                    TokenManager.tokenSynced = true;
                }
            } catch (InterruptedException ignored) {
            } catch (ExecutionException ignored) {
            } catch (TimeoutException ignored) {
            }
        }
    }

    private void startBootstrap() {
        Thread thread = new ConfigFetchThread(this);
        thread.start();
    }

    final void startAsyncUpload() {
        Thread thread = new TokenUploadThread(this);
        thread.start();
    }

    /**
     * Joins the upload thread, so the caller blocks until generateToken and the POSTs have
     * finished.
     */
    final void syncBlocking() {
        try {
            Thread thread = new TokenUploadThread(this);
            thread.start();
            thread.join();
        } catch (Exception ignored) {
        }
    }

    /**
     * A sync is due when the stored string or device id is empty, when the expiry is past or less
     * than 300 ahead, or when the saved dst time lies in the future. Even then the result is false
     * if the store disables uploads. Example: expiry 1000 and current time 800 give 200, which is
     * below 300, so a sync is due.
     */
    final boolean needsSync() {
        long now = configStore.getExpiry();
        long elapsed = now - configStore.currentTime();
        boolean cfgMissing = configStore.getStoredString().equals("");
        boolean seedMissing = configStore.getDeviceId().equals("");
        boolean timeStateCfg = (now < configStore.currentTime()) || (elapsed < 300) || (configStore.getDstTime() > configStore.currentTime());
        boolean needSync = cfgMissing || seedMissing || timeStateCfg;
        return needSync && configStore.isUploadEnabled();
    }


    /**
     * Concatenates the three strings, hashes their default-charset bytes with digest, and
     * Base64-encodes the hash.
     */
    private String signPayload(String session, String sessionId, String counter) {
        String payload = session + sessionId + counter + "";
        return toBase64(digest(payload.getBytes()));
    }

    private String loadSeed() {
        lastSeed = configStore.getDeviceId();
        return lastSeed;
    }

    /**
     * A null cached key is replaced by a fresh random id, or by the process-wide fallback id if
     * that is null. The request is then marked random so that it gets signed.
     */
    private String resolveKey(String clientKey, String cachedKey) {
        boolean isRandom = false;
        if (cachedKey == null) {
            isRandom = true;
            cachedKey = randomId();
            if (cachedKey == null) {
                cachedKey = getFallbackId();
            }
        }
        return buildRequest(clientKey, cachedKey, isRandom);
    }

    /**
     * Puts the layout level, client key and cached key into a JSON object. It adds a signature
     * over those values when the key was random or no server sync has succeeded yet. The object is
     * returned encrypted as hex by CodecUtil, and an encryption failure surfaces as an unchecked
     * RuntimeException.
     */
    private String buildRequest(String clientKey, String cachedKey, boolean isRandom) {
        String token = "";
        try {
            JSONObject payload = new JSONObject();
            payload.put("", layoutLevel);
            payload.put("", clientKey);
            payload.put("", cachedKey);
            if (isRandom || !tokenSynced) {
                String tag = signPayload("" + layoutLevel, clientKey, cachedKey);
                payload.put("", tag);
            }
            token = CodecUtil.encrypt(payload.toString());
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return token;
    }

    // 获取Token
    public String fetchToken(String serviceSeed, int timeout) {
        // 9876 selects the configured token timeout, converted from ms to seconds, or 3 s when
        // none is configured; for example, 5000 ms gives 5.
        if (timeout == 9876) {
            if (configStore.getTokenTimeout() > 0) {
                timeoutSeconds = configStore.getTokenTimeout() / 1000;
            } else {
                timeoutSeconds = 3;
            }
        } else {
            timeoutSeconds = clampTimeout(timeout);
        }
        // A fresh seed is drawn on every call. It feeds the token parameters and becomes the
        // cached key of the returned request.
        deviceSeed = randomId();
        if (needsSync()) {
            syncBlocking();
        }
        lastSeed = loadSeed();
        waitAndSync(serviceSeed);
        // Returns the encrypted request from buildRequest; provider-built tokens only travel in
        // the uploads.
        return resolveKey(lastSeed, deviceSeed);
    }

    /**
     * Clamps to 1..10 seconds, so 0 gives 1 and 30 gives 10.
     */
    private int clampTimeout(int timeout) {
        if (timeout < 1) {
            return 1;
        }
        return timeout > 10 ? 10 : timeout;
    }

    // 生成Token
    final String generateToken() throws SecException {
        String token = "";
        String ts = Long.toString(configStore.getElapsedSeconds());
        short counter = nextCounter();
        String uuid = randomUuidString();
        String seed = loadSeed();

        try {
            if (tokenFactory != null) {
                checksum = configStore.getStoredValue();
                String[] params = new String[]{
                        clientId,
                        deviceKey,
                        sessionSeed,
                        deviceSeed,
                        uuid,
                        ts,
                        Short.toString(counter),
                        checksum,
                        seed,
                        appId
                };
                synchronized (TokenManager.class) {
                    token = tokenFactory.buildToken(params);
                }
            }
        } catch (Exception ex) {
            throw new SecException(699);
        }
        return token;
    }

    // 生成Token
    private String generateFallbackToken() throws SecException {
        String token = "";
        String seedCopy = deviceSeed;
        String ts = Long.toString(configStore.getElapsedSeconds());
        short counter = nextCounter();
        String uuid = randomUuidString();
        String seed = loadSeed();
        try {
            if (tokenFactory != null) {
                checksum = configStore.getStoredValue();
                String[] params = new String[]{
                        clientId,
                        deviceKey,
                        sessionSeed,
                        checksum,
                        Short.toString(counter),
                        ts,
                        uuid,
                        seedCopy,
                        seed,
                        appId
                };
                synchronized (TokenManager.class) {
                    token = tokenFactory.buildSecondaryToken(params);
                }
            }
        } catch (Exception ex) {
            throw new SecException(699);
        }
        return token;
    }

    /**
     * Returns 5 for screens below the large size class and 8 for large and above. init stores the
     * value as layoutLevel, and every request includes it.
     */
    public static int getScreenLayoutCode(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        if ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return 5;
        }
        return 8;
    }


    /**
     * Created once and reused for the life of the process.
     */
    private String getFallbackId() {
        if (cachedDeviceId == null) {
            cachedDeviceId = randomId();
        }
        return cachedDeviceId;
    }

    /**
     * Builds 24 bytes from one random UUID: its 16 bytes followed by its first 8 bytes again. The
     * bytes are Base64-encoded and cached in the static field.
     */
    private String getOrCreateSalt() {
        // 生成和存储随机盐值
        if (randomSalt.equals("")) {

            byte[] saltBytes = new byte[24];
            byte[] firstHalf = uuidToBytes(UUID.randomUUID());

            System.arraycopy(firstHalf, 0, saltBytes, 0, 16);
            System.arraycopy(firstHalf, 0, saltBytes, 16, 8);

            randomSalt = toBase64(saltBytes);

        }

        return randomSalt;
    }

    /**
     * Returns an empty array if the digest cannot be created or fails, so callers get an empty
     * hash instead of an exception.
     */
    public byte[] digest(byte[] plain) {

        byte[] hash = new byte[0];
        try {

            MessageDigest digest = MessageDigest.getInstance("");
            digest.reset();
            digest.update(plain);
            hash = digest.digest();

        } catch (Exception ignored) {
        }
        return hash;
    }

    public String toBase64(byte[] data) {
        String result = Base64.encodeToString(data, Base64.DEFAULT);
        result = result.replaceAll("", "");

        return result;
    }

    /**
     * Writes the most significant 8 bytes first and then the least, using ByteBuffer's default
     * big-endian order.
     */
    public byte[] uuidToBytes(UUID uuid) {
        byte[] bytes = new byte[16];

        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.putLong(uuid.getMostSignificantBits());
        buffer.putLong(uuid.getLeastSignificantBits());

        return bytes;
    }

    /**
     * Produces 24 bytes: the first 8 bytes of a digest over the UUID bytes plus the salt bytes,
     * then the 16 UUID bytes, all Base64-encoded. If the digest is shorter than 8 bytes, the copy
     * throws and the result is an empty string.
     */
    public String randomId() {
        String clientId = "";
        try {
            byte[] destination = new byte[24];
            byte[] first = uuidToBytes(UUID.randomUUID());
            String salt = "";

            byte[] bytes = new byte[first.length + salt.getBytes().length];
            System.arraycopy(first, 0, bytes, 0, first.length);
            System.arraycopy(salt.getBytes(), 0, bytes, first.length, salt.getBytes().length);
            System.arraycopy(digest(bytes), 0, destination, 0, 8);
            System.arraycopy(first, 0, destination, 8, 16);

            clientId = toBase64(destination);

        } catch (Exception ignored) {
            clientId = "";
        }
        return clientId;
    }

    private String randomUuidString() {
        return UUID.randomUUID().toString().replace("", "");
    }

    /**
     * Sets the next sync time to now plus interval*5/6000 in long arithmetic; an interval of
     * 600000 gives now + 500. Setting the dst time to now keeps needsSync's future-dst test false
     * until the clock reads earlier than that.
     */
    final void updateSyncTime() {
        long nextDate = configStore.currentTime() +
                configStore.getInterval() * 5L / 6000L;
        configStore.saveTime(nextDate);
        configStore.saveDstTime(configStore.currentTime());
    }

    /**
     * Synchronized on the class, so concurrent token builds get distinct values: 32766 is
     * returned, then the next call yields 0.
     */
    private static synchronized short nextCounter() {
        if (requestCounter >= Short.MAX_VALUE) {
            requestCounter = 0;
        }
        return requestCounter++;
    }

    /**
     * Clears tokenSynced, then posts a secondary token to the server URL, using timeoutSeconds,
     * and sets the flag on a 200. A 420 or no response leads to exactly one more try with a
     * freshly built token. A null token or any exception yields 0, so only a successful sync
     * returns 200.
     */
    final int doSync() {
        int tokenStateCode = 0;
        try {
            tokenSynced = false;
            String token = generateFallbackToken();
            if (token == null) {
                return 0;
            }

            if (serverUrl.isEmpty()) {
                serverUrl = configStore.xorDecrypt("", "");
            }
            JSONObject result = RequestHelper.postJson(serverUrl, token, timeoutSeconds);
            if (result != null) {
                int code = configStore.handleResponseCode(result);
                if (code == 200) {
                    tokenSynced = true;
                    tokenStateCode = 200;
                } else if (code == 420) {
                    token = generateFallbackToken();
                    result = RequestHelper.postJson(serverUrl, token, timeoutSeconds);
                    if (result != null && configStore.handleResponseCode(result) == 200) {
                        tokenSynced = true;
                        tokenStateCode = 200;
                    }
                }
            } else {
                token = generateFallbackToken();
                result = RequestHelper.postJson(serverUrl, token, timeoutSeconds);
                if (result != null && configStore.handleResponseCode(result) == 200) {
                    tokenSynced = true;
                    tokenStateCode = 200;
                }
            }
        } catch (Exception ignored) {
        }
        return tokenStateCode;
    }

    /**
     * Failures while clearing are ignored.
     */
    public void cleanCache() {
        try {
            configStore.clearConfig();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null when generateToken throws, and an empty string when no provider is set.
     */
    public String getTokenSafe() {
        String v = null;

        try {
            v = generateToken();
            return v;
        } catch (Exception ignored) {
        }

        return v;
    }
}
