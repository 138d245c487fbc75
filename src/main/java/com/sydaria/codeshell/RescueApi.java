/*
 * Talks to a JSON HTTP server for device registration, phone login, licensing, OTA checks and
 * downloads, and keeps the device token and login session on local storage. Every call goes
 * through open and envelope, where envelope unwraps a {code, message, data} reply or turns it into
 * an ApiException; request adds one retry on the other server when failover allows it. deviceToken
 * looks for the token in a plain file, then an encrypted profile, then a plain JSON profile, and
 * registers only when all three come up empty. The session tokens load lazily from the same
 * profile through userToken. userRequest refreshes them once on a 401.
 */
package com.sydaria.codeshell;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 码 App 的最小服务端客户端：注册、登录、下载。
 *
 * <p>没有一个第三方依赖，全是 {@link HttpURLConnection} + {@link JSONObject}。
 */
final class RescueApi {

    /**
     * Local error code, thrown with status -1 when reading the encrypted profile fails in a way
     * KeystoreFull.is recognises.
     */
    static final String CODE_KEYSTORE_FULL = "KEYSTORE_FULL";

    /**
     * Local error code for user calls that have no usable access token or whose refresh failed;
     * always paired with status 401.
     */
    static final String CODE_LOGIN_REQUIRED = "LOGIN_REQUIRED";

    /**
     * Server codes that suspension looks for in a 403 reply; only these two are passed on to the
     * caller of entitled.
     */
    static final String CODE_DOWNLOAD_SUSPENDED = "CODE_DOWNLOAD_SUSPENDED";
    static final String CODE_UNSUPPORTED_DEVICE = "CODE_UNSUPPORTED_DEVICE";
    /**
     * Application meta-data keys, read through meta and the constructor; an empty value counts as
     * missing.
     */
    static final String META_PRODUCT = "carhome.otaProduct";
    static final String META_CHANNEL = "carhome.otaChannel";
    static final String META_CONTENT_PRODUCT = "carhome.contentProduct";
    static final String META_SERVER_URL = "carhome.serverUrl";
    static final String META_SERVER_FALLBACK_URL = "carhome.serverFallbackUrl";

    /**
     * Android Keystore alias of the AES key for the encrypted profile; both read and write return
     * nothing when the key is absent.
     */
    private static final String PROFILE_KEY_ALIAS = "carhome.member.profile.v1";
    /**
     * Four-byte prefix of member_profile.enc. Stored layout is header, 12-byte GCM IV, then
     * ciphertext with a 16-byte tag.
     */
    private static final byte[] PROFILE_HEADER =
            new byte[] {'C', 'H', 'M', 1};

    private final Context context;
    /**
     * Server roots from meta-data; fallback is null unless it is non-empty and differs from
     * primary.
     */
    private final String primary;
    private final String fallback;
    /**
     * Root currently used by open; volatile because failover can switch it while other threads are
     * building URLs.
     */
    private volatile String base;
    /**
     * In-memory session tokens, filled by userToken, useSession or cleared by forgetSession;
     * guarded by this.
     */
    private String accessToken;
    private String refreshToken;
    /**
     * True once the profile has been read, or the session set or forgotten, so userToken stops
     * going back to disk.
     */
    private boolean sessionLoaded;

    RescueApi(Context context) {
        this.context = context;
        String configuredPrimary = null;
        String configuredFallback = null;
        try {
            ApplicationInfo app = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (app.metaData != null) {
                configuredPrimary = app.metaData.getString(META_SERVER_URL);
                configuredFallback = app.metaData.getString(META_SERVER_FALLBACK_URL);
            }
        } catch (PackageManager.NameNotFoundException ignored) {}
        primary = configuredPrimary;
        fallback = configuredFallback != null && !configuredFallback.isEmpty()
                && !configuredFallback.equals(configuredPrimary) ? configuredFallback : null;
        base = primary;
    }

    /**
     * 在主、备域名之间切换。可重放的请求出什么错都切；其它请求只在连接阶段出错时才切，
     * 读包阶段的错服务器可能还活着。
     */
    private boolean failover(String failed, IOException error, boolean retryable) {
        // The new base is worked out from the root that failed, not the current one. If another
        // thread already switched from A to B and a second failure on A arrives, base is set to B
        // again rather than flipping back to A.
        synchronized (this) {
            if (primary == null || fallback == null) return false;
            // Non-retryable requests, such as POSTs, only switch on connect-phase errors.
            if (!retryable && !connectFailure(error)) return false;
            base = failed.equals(primary) ? fallback : primary;
            return true;
        }
    }

    private static boolean connectFailure(IOException error) {
        // Because && binds tighter than ||, the "connect" message test only applies to
        // SocketTimeoutException; String.valueOf turns a null message into "null", which fails the
        // test.
        return error instanceof UnknownHostException
                || error instanceof ConnectException
                || error instanceof NoRouteToHostException
                || error instanceof SSLException
                || error instanceof SocketTimeoutException
                        && String.valueOf(error.getMessage()).contains("connect");
    }

    /** 放 noBackupFilesDir，设备号不跟着云备份走。 */
    static File tokenFile(Context context) {
        return new File(context.getNoBackupFilesDir(), "code-shell-device-token");
    }

    /**
     * The order of sources is fixed. An ApiException from encryptedProfile propagates, so a busy
     * keystore never leads to a fresh registration that replaces the device token.
     */
    synchronized String deviceToken() throws ApiException {
        String token = readText(tokenFile(context));
        if (token == null) token = fromProfile(encryptedProfile());
        if (token == null) token = fromProfile(readJson(plainProfile()));
        if (token == null) return register();
        // A token found in a profile is copied into the token file so later calls return at the
        // first step.
        writeText(tokenFile(context), token);
        return token;
    }

    /** 明文的登录资料。 */
    private File plainProfile() {
        return new File(context.getFilesDir(), "member_profile.json");
    }

    private File encryptedProfileFile() {
        return new File(context.getNoBackupFilesDir(), "member_profile.enc");
    }

    private static String fromProfile(JSONObject profile) {
        // Returns null for a missing profile or for a missing or empty device_token alike.
        if (profile == null) return null;
        String token = profile.optString("device_token", "");
        return token.isEmpty() ? null : token;
    }

    private JSONObject encryptedProfile() throws ApiException {
        File file = encryptedProfileFile();
        // No file means no encrypted profile, which is different from the file being present but
        // unreadable.
        if (!file.isFile()) return null;
        // Decryption runs on its own daemon thread so a keystore call that hangs can be abandoned
        // after 8 seconds; on timeout the thread keeps running in the background.
        FutureTask<JSONObject> task = new FutureTask<>(() -> {
            byte[] raw = Files.readAllBytes(file.toPath());
            // 4 header bytes + 12 IV bytes + 16 tag bytes = 32. Anything shorter, or with a
            // different header, is treated as no profile.
            int minimum = PROFILE_HEADER.length + 12 + 16;
            if (raw.length < minimum) return null;
            for (int i = 0; i < PROFILE_HEADER.length; i++) {
                if (raw[i] != PROFILE_HEADER[i]) return null;
            }
            KeystoreFull.simulate();
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Key key = keyStore.getKey(PROFILE_KEY_ALIAS, null);
            if (key == null) return null;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The tag length is 128 bits, and the IV is read from the 12 bytes right after the
            // header.
            cipher.init(Cipher.DECRYPT_MODE, key,
                    new GCMParameterSpec(128, raw, PROFILE_HEADER.length, 12));
            // The AAD must match the string writeEncryptedProfile uses, or doFinal fails with
            // AEADBadTagException.
            cipher.updateAAD((context.getPackageName() + ":member-profile:v1")
                    .getBytes(StandardCharsets.UTF_8));
            // The ciphertext runs from byte 16 to the end, tag included.
            byte[] plain = cipher.doFinal(raw,
                    PROFILE_HEADER.length + 12,
                    raw.length - PROFILE_HEADER.length - 12);
            return new JSONObject(new String(plain, StandardCharsets.UTF_8));
        });
        Thread thread = new Thread(task, "code-shell-profile");
        thread.setDaemon(true);
        thread.start();
        try {
            // Failures inside the task arrive wrapped in ExecutionException, which is why the
            // checks below look at getCause.
            return task.get(8, TimeUnit.SECONDS);
        } catch (Exception error) {
            // KeystoreFull.is decides this case first; the store is marked before the error is
            // thrown with status -1.
            if (KeystoreFull.is(error)) {
                KeystoreFull.mark(CodeStore.of(context));
                throw new ApiException(-1, CODE_KEYSTORE_FULL,
                        "车机的安全芯片暂时满负荷，跑跑桌面读不了授权。请重启车机（熄火锁车不算，要在原车设置里重启，或长按电源键重启），重启后再打开即可。不需要重新下载，也不要退出登录。");
            }
            // 只有资料本身坏了（解不开、不是 JSON）才当没有；超时或安全芯片一时出错不能当成没有，
            // 否则调用方会重新注册顶掉设备号、或当成已登出。
            if (error.getCause() instanceof AEADBadTagException
                    || error.getCause() instanceof JSONException) {
                return null;
            }
            throw new ApiException(0, "", "暂时读不了登录资料，请稍后重试");
        }
    }

    /**
     * Registers this device with the server and stores the returned token. It is only reached when
     * no token exists locally.
     */
    private String register() throws ApiException {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Every device without ANDROID_ID ends up with the same fingerprint, the hash of the
        // prefix plus "unknown".
        if (androidId == null || androidId.isEmpty()) androidId = "unknown";

        try {
            // Model, brand and OS text are cut to 100 characters by clip, and the fingerprint is
            // the hex SHA-256 of the prefixed ANDROID_ID.
            JSONObject request = new JSONObject()
                    .put("fingerprint", CodeShell.hex(MessageDigest.getInstance("SHA-256")
                            .digest(("carhome:v1:" + androidId).getBytes(StandardCharsets.UTF_8))))
                    .put("model", clip(Build.MODEL))
                    .put("brand", clip(Build.BRAND))
                    .put("os_version", clip("Android " + Build.VERSION.RELEASE
                            + " (API " + Build.VERSION.SDK_INT + ")"))
                    .put("app_version_code", installedVersion())
                    .put("product", product())
                    .put("content_product", meta(META_CONTENT_PRODUCT, product()))
                    .put("edition", edition());
            // Sent with no Authorization header, since there is no device token yet.
            JSONObject data = request("POST", "/api/v2/device/register", null, request);
            String deviceToken = data.optString("device_token", "");
            if (deviceToken.isEmpty()) {
                throw new ApiException(0, "", "注册这台车失败，请稍后重试");
            }
            // When an encrypted profile exists, the plain profile is left untouched. Otherwise it
            // is replaced with a fresh object holding the token plus any non-empty license and
            // vin_masked.
            if (!encryptedProfileFile().exists()) {
                JSONObject profile = new JSONObject().put("device_token", deviceToken);
                if (!data.optString("license").isEmpty()) {
                    profile.put("license", data.optString("license"));
                }
                if (!data.optString("vin_masked").isEmpty()) {
                    profile.put("vin_masked", data.optString("vin_masked"));
                }
                writeText(plainProfile(), profile.toString());
            }
            writeText(tokenFile(context), deviceToken);
            return deviceToken;
        } catch (JSONException | NoSuchAlgorithmException ignored) {
            throw new ApiException(0, "", "注册这台车失败");
        }
    }

    /**
     * Merges login data into whichever profile exists: the encrypted one when member_profile.enc
     * is present, otherwise the plain one. Errors are swallowed, so a failed save leaves the files
     * as they were.
     */
    synchronized void saveSession(JSONObject data, boolean writeEncrypted) {
        try {
            if (encryptedProfileFile().exists()) {
                // With an encrypted profile present and writeEncrypted false, nothing is saved at
                // all.
                if (!writeEncrypted) return;
                JSONObject profile = encryptedProfile();
                // An unreadable encrypted profile is not overwritten with a profile built only
                // from data.
                if (profile == null) return;
                writeEncryptedProfile(merge(profile, data));
            } else {
                JSONObject profile = readJson(plainProfile());
                // The plain profile is only updated when it already exists and parses; a new one
                // is never created here.
                if (profile != null) writeText(plainProfile(), merge(profile, data).toString());
            }
        } catch (JSONException | ApiException ignored) {}
    }

    /** 把新登录资料合并进旧资料，并清掉登出标记。 */
    private static JSONObject merge(JSONObject profile, JSONObject data) throws JSONException {
        // Empty values in data never clear existing profile fields; only non-empty phone, tokens
        // and license are copied over.
        JSONObject user = data.optJSONObject("user");
        if (user != null && !user.optString("phone").isEmpty()) {
            profile.put("phone", user.optString("phone"));
        }
        for (String field : new String[] {"access_token", "refresh_token", "license"}) {
            if (!data.optString(field).isEmpty()) profile.put(field, data.optString(field));
        }
        profile.put("signed_out", false).remove("pending_logout");
        return profile;
    }

    /**
     * Encrypts the profile and writes it atomically. Any failure, missing key or 8-second timeout
     * is silently ignored.
     */
    private void writeEncryptedProfile(JSONObject profile) {
        byte[] plain = profile.toString().getBytes(StandardCharsets.UTF_8);
        FutureTask<Boolean> task = new FutureTask<>(() -> {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Key key = keyStore.getKey(PROFILE_KEY_ALIAS, null);
            if (key == null) return false;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher creates one; it must be 12 bytes because
            // encryptedProfile always reads exactly 12.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            cipher.updateAAD((context.getPackageName() + ":member-profile:v1")
                    .getBytes(StandardCharsets.UTF_8));
            byte[] iv = cipher.getIV();
            if (iv == null || iv.length != 12) return false;
            byte[] cipherText = cipher.doFinal(plain);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            output.write(PROFILE_HEADER);
            output.write(iv);
            output.write(cipherText);
            File target = encryptedProfileFile();
            if (!writeBytes(target, output.toByteArray())) return false;
            // The .bak and .new siblings are deleted only after the new file has been written.
            new File(target.getPath() + ".bak").delete();
            new File(target.getPath() + ".new").delete();
            return true;
        });
        Thread thread = new Thread(task, "code-shell-profile");
        thread.setDaemon(true);
        thread.start();
        try {
            task.get(8, TimeUnit.SECONDS);
        } catch (Exception ignored) {}
    }

    /**
     * Returns 0 when the package info lookup fails.
     */
    long installedVersion() {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return info.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException ignored) {
            return 0;
        }
    }

    /**
     * Null becomes ""; strings over 100 characters are cut to the first 100.
     */
    private static String clip(String value) {
        if (value == null) return "";
        return value.length() > 100 ? value.substring(0, 100) : value;
    }

    /**
     * A missing file, a read error and an empty or whitespace-only file all give null.
     */
    private static String readText(File file) {
        try {
            String value = new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8).trim();
            return value.isEmpty() ? null : value;
        } catch (IOException ignored) {}
        return null;
    }

    /**
     * Null for a missing, empty or malformed file, so callers can't tell these apart.
     */
    private static JSONObject readJson(File file) {
        String text = readText(file);
        if (text == null) return null;
        try { return new JSONObject(text); } catch (JSONException ignored) { return null; }
    }

    /**
     * The write result is dropped; callers of writeText don't learn about failures.
     */
    private static void writeText(File target, String value) {
        writeBytes(target, value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes to "<name>.shell.tmp", syncs it to disk, then renames it over target. A crash midway
     * leaves the old target intact. Returns false and removes the temp file on any failure.
     */
    private static boolean writeBytes(File target, byte[] body) {
        File tmp = new File(target.getParentFile(), target.getName() + ".shell.tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(body);
            out.getFD().sync();
        } catch (IOException ignored) {
            tmp.delete();
            return false;
        }
        if (tmp.renameTo(target)) return true;
        tmp.delete();
        return false;
    }

    /** 应用级 meta-data 取串，缺省回落参数。 */
    private String meta(String key, String fallbackValue) {
        // Queries PackageManager on every call; nothing is cached.
        try {
            ApplicationInfo app = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String value = app.metaData == null ? null : app.metaData.getString(key);
            if (value != null && !value.isEmpty()) return value;
        } catch (PackageManager.NameNotFoundException ignored) {}
        return fallbackValue;
    }

    /**
     * Example: if channel() returns "stable", the code channel is "stable-code".
     */
    String codeChannel() { return channel() + "-code"; }

    String channel() {
        // Falls back to a channel derived from the package name when the meta-data key is missing
        // or empty.
        return meta(META_CHANNEL, CodeShell.otaChannel(context.getPackageName()));
    }

    String product() { return meta(META_PRODUCT, "pro"); }

    String edition() {
        // Any package under the "com.paopao.car" prefix reports "generic"; every other package
        // reports "leap".
        return context.getPackageName().startsWith("com.paopao.car")
                ? "generic" : "leap";
    }

    /** 申请更新授权。 */
    JSONObject codeGrant(String channel, long versionCode, String devicePublicKey)
            throws ApiException {
        try {
            // A JSONException while building the body becomes a local ApiException with status 0,
            // and no request is sent.
            JSONObject body = new JSONObject()
                    .put("product", product())
                    .put("channel", channel)
                    .put("version_code", versionCode)
                    .put("pubkey", devicePublicKey);
            return request("POST", "/api/v2/code/grant", "Device " + deviceToken(), body);
        } catch (JSONException ignored) {
            throw new ApiException(0, "", "请求格式不对");
        }
    }

    JSONObject otaCheck(String channel, long currentVersionCode) throws ApiException {
        // Values are joined as they are, without URL encoding, so product and channel must already
        // be safe to put in a query string.
        String query = "?version_code=" + currentVersionCode
                + "&product=" + product()
                + "&channel=" + channel
                + CodeShell.shellQuery();
        // Calling deviceToken here may register the device first if no token exists yet.
        return request("GET", "/api/v2/ota/check" + query, "Device " + deviceToken(), null);
    }

    /** 用户中心：发送验证码。 */
    JSONObject sendSms(String phone) throws ApiException {
        try {
            // Authenticated with the device token, not a user token, because the user is not
            // logged in yet.
            return request("POST", "/api/v2/sms/send", "Device " + deviceToken(),
                    new JSONObject().put("phone", phone));
        } catch (JSONException ignored) { throw new ApiException(0, "", "手机号格式不对"); }
    }

    /** 用户中心：验证码登录。replaceDeviceId 不为 0 时一并提交要顶替的设备。 */
    JSONObject phoneLogin(String phone, String code, long replaceDeviceId)
            throws ApiException {
        try {
            JSONObject body = new JSONObject().put("phone", phone).put("code", code);
            // A replaceDeviceId of 0 leaves replace_device_id out of the body entirely.
            if (replaceDeviceId != 0) {
                body.put("replace_device_id", replaceDeviceId);
            }
            return request("POST", "/api/v2/auth/phone", "Device " + deviceToken(), body);
        } catch (JSONException ignored) { throw new ApiException(0, "", "验证码格式不对"); }
    }

    /**
     * Returns the access token, loading it from the profile on first use. A signed_out profile
     * leaves both tokens null.
     */
    String userToken() {
        synchronized (this) {
            if (accessToken == null && !sessionLoaded) {
                JSONObject profile;
                try {
                    // The encrypted profile takes priority whenever its file exists, even if it
                    // can't be read.
                    profile = encryptedProfileFile().exists()
                            ? encryptedProfile() : readJson(plainProfile());
                } catch (ApiException ignored) {
                    // sessionLoaded stays false here, so a temporary keystore error lets a later
                    // call try again.
                    return null;
                }
                sessionLoaded = true;
                if (profile != null && !profile.optBoolean("signed_out")) {
                    accessToken = emptyToNull(profile.optString("access_token"));
                    refreshToken = emptyToNull(profile.optString("refresh_token"));
                }
            }
            return accessToken;
        }
    }

    /**
     * Sets the in-memory tokens from data, where empty strings become null, and then persists data
     * through saveSession.
     */
    synchronized void useSession(JSONObject data, boolean updateEncrypted) {
        accessToken = emptyToNull(data.optString("access_token"));
        refreshToken = emptyToNull(data.optString("refresh_token"));
        sessionLoaded = true;
        saveSession(data, updateEncrypted);
    }

    /**
     * Only clears memory; the profile on disk is untouched, and sessionLoaded stops userToken from
     * reloading it.
     */
    synchronized void forgetSession() {
        accessToken = null;
        refreshToken = null;
        sessionLoaded = true;
    }

    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    /**
     * Runs an authenticated user call and refreshes the session once after a 401. Other errors
     * pass through unchanged.
     */
    private JSONObject userRequest(String method, String path, JSONObject body,
            boolean updateEncrypted) throws ApiException {
        String token = userToken();
        if (token == null) {
            throw new ApiException(401, CODE_LOGIN_REQUIRED, "请先登录");
        }
        try {
            return request(method, path, "Bearer " + token, body);
        } catch (ApiException error) {
            if (error.status != 401) throw error;
            final String oldToken;
            synchronized (this) { oldToken = refreshToken; }
            // Without updateEncrypted no refresh is attempted, since the refreshed tokens are
            // always persisted through useSession(refreshed, true).
            if (!updateEncrypted || oldToken == null) {
                forgetSession();
                throw new ApiException(401, CODE_LOGIN_REQUIRED, "登录已过期，请重新登录");
            }
            JSONObject refreshed;
            try {
                // The refresh call carries no Authorization header; any failure in it, including a
                // network error, ends the session.
                refreshed = request("POST", "/api/v2/auth/refresh", null,
                        new JSONObject().put("refresh_token", oldToken));
            } catch (JSONException | ApiException ignored) {
                forgetSession();
                throw new ApiException(401, CODE_LOGIN_REQUIRED, "登录已过期，请重新登录");
            }
            useSession(refreshed, true);
            // Only one retry; a second 401 here reaches the caller as a plain ApiException.
            return request(method, path, "Bearer " + userToken(), body);
        }
    }

    JSONObject license() throws ApiException {
        return request("GET", "/api/v2/license", "Device " + deviceToken(), null);
    }

    JSONObject installMatrix() throws ApiException {
        // Sent without any Authorization header.
        return request("GET", "/api/v2/install/matrix?edition=" + edition(), null, null);
    }

    JSONObject plans() throws ApiException {
        return request("GET", "/api/v2/plans", "Device " + deviceToken(), null);
    }

    JSONObject claimTrial(String planCode, boolean updateEncrypted) throws ApiException {
        try {
            JSONObject data = userRequest("POST", "/api/v2/trial/claim",
                    new JSONObject().put("plan_code", planCode), updateEncrypted);
            // Stores the returned license in the profile; an empty license only resets the logout
            // flags through merge.
            saveSession(new JSONObject().put("license", data.optString("license")),
                    updateEncrypted);
            return data;
        } catch (JSONException ignored) {
            throw new ApiException(0, "", "请求格式不对");
        }
    }

    JSONObject createOrder(String planCode, String payMethod, boolean updateEncrypted)
            throws ApiException {
        try {
            return userRequest("POST", "/api/v2/orders", new JSONObject()
                            .put("plan_code", planCode)
                            .put("pay_method", payMethod), updateEncrypted);
        } catch (JSONException ignored) {
            throw new ApiException(0, "", "请求格式不对");
        }
    }

    JSONObject order(String orderId, boolean updateEncrypted) throws ApiException {
        return userRequest("GET", "/api/v2/orders/" + orderId, null, updateEncrypted);
    }

    JSONObject redeem(String code, boolean updateEncrypted) throws ApiException {
        try {
            return userRequest("POST", "/api/v2/redeem",
                    new JSONObject().put("code", code), updateEncrypted);
        } catch (JSONException ignored) {
            throw new ApiException(0, "", "兑换码格式不对");
        }
    }

    /**
     * Sends raw log bytes with a fixed Content-Length. There is no failover: any IOException
     * becomes a status-0 ApiException, and the connection is always closed.
     */
    JSONObject uploadLog(String fileName, String appVersion, byte[] body) throws ApiException {
        HttpURLConnection connection = open("POST", "/api/v2/logs", "Device " + deviceToken());
        try {
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            connection.setRequestProperty("X-CarHome-File-Name", fileName);
            connection.setRequestProperty("X-CarHome-App-Version", appVersion);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            return envelope(connection);
        } catch (IOException error) {
            throw new ApiException(0, "", "网络不通：" + error.getMessage());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * 用 HTTP Range 只抓第一个字节来探测能否下载。403 时：暂停下载或机型不适配抛给调用方，
     * 其它 403 算没有授权；其余状态和网络错误都按有授权处理。
     */
    boolean entitled(String entitledPath) throws ApiException {
        // Both network errors and an ApiException from open or deviceToken lead to true.
        HttpURLConnection connection = null;
        ApiException suspension;
        try {
            if (entitledPath.startsWith("http")) {
                // Absolute URLs are opened directly, with no device Authorization header and no
                // server base.
                connection = (HttpURLConnection) new URL(entitledPath).openConnection();
            } else {
                connection = open("GET", entitledPath, "Device " + deviceToken());
            }
            connection.setRequestProperty("Range", "bytes=0-0");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_FORBIDDEN) {
                return true;
            }
            // The 403 body is read here, before the connection is closed in finally; the exception
            // is thrown only after that.
            suspension = suspension(connection);
        } catch (IOException | ApiException error) {
            return true;
        } finally {
            if (connection != null) connection.disconnect();
        }
        if (suspension != null) throw suspension;
        return false;
    }

    /**
     * For a 403, envelope only returns normally when the body code is "OK", and that case gives
     * null too.
     */
    private static ApiException suspension(HttpURLConnection connection) {
        try {
            envelope(connection);
        } catch (ApiException error) {
            if (CODE_DOWNLOAD_SUSPENDED.equals(error.code)
                    || CODE_UNSUPPORTED_DEVICE.equals(error.code)) {
                return error;
            }
        } catch (IOException ignored) {}
        return null;
    }

    /** 下载到 target，边写边回报进度；中断时删掉半截文件。 */
    void download(String downloadPath, File target, Progress progress) throws ApiException {
        // Downloads the file. Only the first attempt to get a response can fail over, and the file
        // is only opened once a 2xx status has arrived.
        HttpURLConnection connection;
        try {
            if (downloadPath.startsWith("http")) {
                connection = (HttpURLConnection) new URL(downloadPath).openConnection();
            } else {
                connection = open("GET", downloadPath, "Device " + deviceToken());
            }
            // Overrides the 15-second read timeout set by open, since body reads can stall longer.
            connection.setReadTimeout(60_000);
            String failedBase = base;
            int status;
            try {
                status = connection.getResponseCode();
            } catch (IOException error) {
                connection.disconnect();
                // Failover only applies to relative paths, in connect-phase mode (retryable
                // false). For example, an UnknownHostException on the primary root switches base
                // and reopens the same path once.
                boolean alternate = !downloadPath.startsWith("http") && failedBase != null
                        && failover(failedBase, error, false);
                if (!alternate) throw error;
                connection = open("GET", downloadPath, "Device " + deviceToken());
                connection.setReadTimeout(60_000);
                try {
                    status = connection.getResponseCode();
                } catch (IOException retryError) {
                    connection.disconnect();
                    throw retryError;
                }
            }
            // On a non-2xx status, envelope normally throws the server's own ApiException. The
            // generic "download failed" error is only reached when the body's code is "OK".
            if (status / 100 != 2) {
                try {
                    envelope(connection);
                } finally {
                    connection.disconnect();
                }
                throw new ApiException(status, "", "下载失败（" + status + "）");
            }
        } catch (IOException error) {
            throw new ApiException(0, "", "网络不通：" + error.getMessage());
        }

        // This is -1 when the server sends no length, and that value is passed to progress
        // unchanged.
        long total = connection.getContentLengthLong();
        try (InputStream in = connection.getInputStream();
             FileOutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[256 * 1024];
            long written = 0;
            int n;
            // read returns -1 at the end of the stream. With a non-empty buffer it never returns
            // 0, so the > 0 test ends the loop only at EOF.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                written += n;
                progress.update(written, total);
            }
            out.getFD().sync();
        } catch (IOException error) {
            // The partial file is deleted on any read, write or sync failure.
            target.delete();
            throw new ApiException(0, "", "下载中断：" + error.getMessage());
        } finally {
            connection.disconnect();
        }
    }

    interface Progress {
        /**
         * Called after each chunk with the running byte count. totalBytes is -1 when the length is
         * unknown.
         */
        void update(long writtenBytes, long totalBytes);
    }

    private HttpURLConnection open(String method, String path, String authorization)
            throws ApiException {
        // Path is appended to the base exactly as given. A null base, meaning no server URL was
        // configured, fails before any network work.
        String selected = base;
        if (selected == null) throw new ApiException(0, "", "没有服务器地址");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(selected + path).openConnection();
            connection.setRequestMethod(method);
            // Defaults are an 8-second connect timeout, a 15-second read timeout and no caching.
            // Callers such as download may raise the read timeout afterwards.
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(15_000);
            connection.setUseCaches(false);
            if (authorization != null) connection.setRequestProperty("Authorization", authorization);
            // 上报车机支持的 CPU 架构。
            connection.setRequestProperty("X-CarHome-Abi", CpuArch.abis());
            return connection;
        } catch (IOException error) {
            throw new ApiException(0, "", "网络不通：" + error.getMessage());
        }
    }

    private JSONObject request(String method, String path, String authorization, JSONObject body)
            throws ApiException {
        // The root is captured before the attempt so failover can tell which server failed. GET
        // counts as retryable; for other methods, only a connect-phase failure allows the single
        // retry.
        String firstBase = base;
        try {
            return requestOnce(method, path, authorization, body);
        } catch (Failed failure) {
            boolean alternate = firstBase != null
                    && failover(firstBase, failure.io, "GET".equals(method));
            // With no fallback configured, or a non-connect error on a POST, the transport error
            // is reported as status 0 without a retry.
            if (!alternate) throw new ApiException(0, "", "网络不通：" + failure.io.getMessage());
            try {
                return requestOnce(method, path, authorization, body);
            } catch (Failed retryError) {
                throw new ApiException(0, "", "网络不通：" + retryError.io.getMessage());
            }
        }
    }

    /**
     * Sends one request on the current base. Transport errors are wrapped in Failed so request can
     * tell them apart from server-side ApiExceptions, which are never retried.
     */
    private JSONObject requestOnce(String method, String path, String authorization, JSONObject body)
            throws ApiException, Failed {
        HttpURLConnection connection = open(method, path, authorization);
        try {
            if (body != null) {
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) { out.write(payload); }
            }
            return envelope(connection);
        } catch (IOException error) {
            throw new Failed(error);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Private checked wrapper that lets requestOnce report an IOException separately from
     * ApiException.
     */
    private static final class Failed extends Exception {
        final IOException io;
        Failed(IOException io) { super(io); this.io = io; }
    }

    /**
     * 拆服务端统一信封 {@code {code, message, data}}：code 不是 OK 就抛 {@link ApiException}，
     * 否则返回 data（没有时返回空对象）。
     */
    private static JSONObject envelope(HttpURLConnection connection) throws IOException, ApiException {
        // Status 400 and above read the error stream, which may be null. An empty text then fails
        // JSON parsing and gives the format error carrying the status.
        int status = connection.getResponseCode();
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        String text = "";
        if (in != null) {
            try (InputStream stream = in;
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = stream.read(buffer)) > 0) out.write(buffer, 0, n);
                text = out.toString("UTF-8");
            }
        }
        try {
            JSONObject body = new JSONObject(text);
            String code = body.optString("code");
            // Example: {"code":"OK"} returns an empty object. {"code":"DENIED","message":""} with
            // status 403 throws status 403, code "DENIED" and the generated "rejected (403)"
            // message, carrying any data object.
            if (!"OK".equals(code)) {
                String message = body.optString("message");
                throw new ApiException(status, code,
                        message.isEmpty() ? "服务器拒绝了请求（" + status + "）" : message,
                        body.optJSONObject("data"));
            }
            JSONObject data = body.optJSONObject("data");
            return data != null ? data : new JSONObject();
        } catch (JSONException ignored) {
            throw new ApiException(status, "", "服务器返回格式不对（" + status + "）");
        }
    }

    /**
     * status is the HTTP status for server replies, 0 for local and network errors, and -1 for the
     * keystore case. code is "" when there is none, and data is the envelope's data object, if
     * any.
     */
    static final class ApiException extends Exception {
        final int status;
        final String code;
        final JSONObject data;
        ApiException(int status, String code, String message) {
            this(status, code, message, null);
        }
        ApiException(int status, String code, String message, JSONObject data) {
            super(message);
            this.status = status;
            this.code = code;
            this.data = data;
        }
    }
}
