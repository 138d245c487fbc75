/*
 * Static entry point for hot-updated desktop code packages: it reads this launch's identity
 * (running version, shell API, factory version, APK path) from JVM system properties and uses it
 * to judge which stored packages can run. install checks a downloaded APK's hash, package name,
 * signature, version and declared shell API, then writes it and its metadata into the CodeStore
 * directory; encrypted containers first get a server grant and are decrypted there. A package is
 * only accepted into the store, and the log says it takes effect after restart, which restart and
 * stopDesktop drive by killing every non-rescue process of this uid. attachResources mounts the
 * running package's resources through a single static loader.
 */
package com.sydaria.codeshell;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.loader.ResourcesLoader;
import android.content.res.loader.ResourcesProvider;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * 壳侧热更新入口：装包、校验、重启、救援。
 * <p>
 * 壳侧一律本地算 sha256，和期望值、服务端授权记录对账。
 */
public final class CodeShell {

    public static final String TAG = "CodeShell";

    /** 救援进程名后缀：desktopPids 不把它算作桌面进程。 */
    public static final String RESCUE_PROCESS_SUFFIX = ":rescue";

    /** 热更新代码渠道的后缀。 */
    public static final String CODE_CHANNEL_SUFFIX = "-code";

    /** 按包名映射 OTA 渠道，未知包名回落 v2。 */
    public static String otaChannel(String packageName) {
        // String switch, so a null name throws NullPointerException; every unlisted package name
        // falls to the plain "v2" channel.
        switch (packageName) {
            case "com.paopao.car":           return "v2-generic";
            case "com.leapmotor.mydesktop":  return "v2-momohome";
            case "com.leapmotor.joydesktop": return "v2-joydesktop";
            case "com.paopao.launch":        return "v2-launch";
            case "com.leapmotor.paopao":     return "v2-launch-leap";
            default:                         return "v2";
        }
    }

    /** 热更新包 manifest meta-data 里声明的最低壳 API 键。 */
    public static final String META_MIN_SHELL = "carhome.minShellApi";

    /** 当前壳支持的最低壳 API——版本地板。 */
    public static final int OLDEST_SHELL_API = 3;

    /** 热更新包适用判定，同 {@link #compatible(int)}。 */
    public static boolean hotUpdatable(int declaredShellApi) {
        return compatible(declaredShellApi);
    }

    /** 包声明的壳 API 能否装上：不低于地板，且和当前壳一致。 */
    public static boolean compatible(int declaredShellApi) {
        // Both conditions must hold: with shellApi() returning 3, a declared 3 passes, while 2
        // (below the floor) and 4 (not equal) both fail.
        return declaredShellApi >= OLDEST_SHELL_API && declaredShellApi == shellApi();
    }

    /** 随版本检查一起上报的查询参数，带前导 "&"。 */
    public static String shellQuery() {
        // With shellApi() at 3 this yields "&shell_match=1&shell_api=3", ready to append to an
        // existing query string.
        return "&shell_match=1&shell_api=" + shellApi();
    }

    // ---- 启动身份：carhome.* 系统属性 ----

    /** 本次启动身份的版本号。0 = 出厂代码。 */
    public static long runningVersion() {
        return CodeStore.longOf(System.getProperty(PROP_VERSION));
    }

    /** 版本号为 0 即运行出厂代码。 */
    public static boolean runningFactory() {
        return runningVersion() == 0;
    }

    /** 当前壳 API；属性缺省时为 9。 */
    public static int shellApi() {
        String s = System.getProperty(PROP_SHELL_API);
        // Only an absent property falls back to the build constant; a present value is parsed by
        // CodeStore.intOf, whatever it contains.
        return s == null ? BuildConfig.SHELL_API : CodeStore.intOf(s);
    }

    /** 出厂版本号：属性优先，回落 PackageManager。 */
    public static long factoryVersion(Context context) {
        // The property set for this launch wins; only without it is the installed package's
        // versionCode read, and a missing package gives 0.
        String s = System.getProperty(PROP_FACTORY_VERSION);
        if (s != null) {
            return CodeStore.longOf(s);
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** 本次启动载入的 APK 路径，属性缺省时用 sourceDir。 */
    public static String codeApkPath(Context context) {
        String apk = System.getProperty(PROP_APK);
        // Without the property, the installed base APK's sourceDir is used.
        return apk != null ? apk : context.getApplicationInfo().sourceDir;
    }

    /**
     * 把代码包资源挂到当前 Resources 上：API 30 起走 ResourcesLoader，之前走 LegacyResources。
     * 失败即抛 IllegalStateException。
     */
    public static void attachResources(Context context) {
        // Factory code already has its own resources, so there is nothing to attach.
        if (runningFactory()) {
            return;
        }
        try {
            // PROP_APK must be set here; new File(null) throws NullPointerException, which the
            // RuntimeException branch wraps into IllegalStateException like any other load
            // failure.
            File apk = new File(System.getProperty(PROP_APK));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Loaders.attach(context, apk);
            } else {
                LegacyResources.attach(context, apk.getPath());
            }
        } catch (IOException | ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("热更新包资源加载失败", e);
        }
    }

    /** 已标坏的版本。 */
    public static Set<Long> badVersions(Context context) {
        return CodeStore.of(context).badVersions();
    }

    /** 仓里比运行版本更高、没标坏且本壳兼容的版本；没有则 0。 */
    public static long pendingVersion(Context context) {
        // Returns the first qualifying package in the order installed() yields, not a scan for the
        // maximum; if installed() lists newer versions first, this is the newest usable one.
        CodeStore store = CodeStore.of(context);
        Set<Long> bad = store.badVersions();
        long running = runningVersion();
        for (CodeStore.Package p : store.installed()) {
            if (p.versionCode > running && !bad.contains(p.versionCode) && compatible(p.minShell)) {
                return p.versionCode;
            }
        }
        return 0;
    }

    public static class InstallException extends Exception {
        public InstallException(String message) {
            super(message);
        }
    }

    /**
     * 服务端拒绝发放密钥（403）：独立子类，让调用方和下载失败区分开。
     */
    public static final class GrantDeniedException extends InstallException {
        /**
         * Error code from the server's 403 response, carried through unchanged for the caller.
         */
        public final String code;
        GrantDeniedException(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** 校验并装好热更新包，不带版本号。 */
    @SuppressWarnings("deprecation")
    public static CodeStore.Package install(Context context, File apk, String expectedSha256)
            throws InstallException {
        // Passing 0 as expected version means an encrypted container given to this overload is
        // rejected by installEncrypted's version check.
        return install(context, apk, expectedSha256, 0);
    }

    /**
     * 按包格式分派：密包走 installEncrypted（需要 expectedVersion）；明文包在这里
     * 校验 sha256、包名、签名、版本号和壳 API 后落地。
     */
    public static CodeStore.Package install(Context context, File apk, String expectedSha256,
                                            long expectedVersion) throws InstallException {
        // Format is decided from the file itself, so the same download path feeds both branches.
        if (CodeCrypto.encrypted(apk)) {
            return installEncrypted(context, apk, expectedSha256, expectedVersion);
        }
        String actual;
        try {
            actual = sha256(apk);
        } catch (IOException e) {
            throw new InstallException("读不了下载的文件");
        }
        // A null or empty expected hash skips the comparison; the comparison ignores case because
        // hex() produces lowercase.
        if (expectedSha256 != null && !expectedSha256.isEmpty() && !expectedSha256.equalsIgnoreCase(actual)) {
            throw new InstallException("下载的文件不完整，请重新下载");
        }

        PackageManager pm = context.getPackageManager();
        // Both flags are requested so that signers() can use signingInfo when present and fall
        // back to the legacy signatures array otherwise.
        int sigFlags = PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES;
        PackageInfo entry = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_META_DATA | sigFlags);
        // getPackageArchiveInfo returns null for a file it cannot parse as an APK, which is
        // reported the same way as a foreign package name.
        if (entry == null || !context.getPackageName().equals(entry.packageName)) {
            throw new InstallException("不是本应用的更新包");
        }
        PackageInfo self;
        try {
            self = pm.getPackageInfo(context.getPackageName(), sigFlags);
        } catch (PackageManager.NameNotFoundException e) {
            throw new InstallException("读不到本应用信息");
        }
        // The signer set of the download must equal that of the installed app, compared as
        // described in sameSigners.
        if (!sameSigners(entry, self)) {
            throw new InstallException("更新包签名不对");
        }
        long version = entry.getLongVersionCode();
        // The version must exceed the factory version, so a package equal to what shipped in the
        // installed APK is refused.
        if (version <= factoryVersion(context)) {
            throw new InstallException("这一版不比当前安装包新");
        }
        // Missing meta-data defaults to 1, which obsolete() treats as container-era code. With
        // shell API 3: minShell 1 or 2 is obsolete, 4 needs a new full install, 0 or below is
        // reported as mismatched, and only 3 passes.
        int minShell = entry.applicationInfo != null && entry.applicationInfo.metaData != null
                ? entry.applicationInfo.metaData.getInt(META_MIN_SHELL, 1) : 1;
        // 壳 API 必须和当前壳一致
        if (obsolete(minShell)) {
            throw new InstallException("这是旧版（容器版）桌面代码，新安装包不能用");
        }
        if (minShell > shellApi()) {
            throw new InstallException("这一版需要先安装新的完整安装包");
        }
        if (minShell < shellApi()) {
            throw new InstallException("这一版和当前安装包不配套，请重新检查更新");
        }
        // ABIs are read from the source file before copying; a zip read error just records what
        // was found so far.
        String abis = abis(apk);

        CodeStore store = CodeStore.of(context);
        store.dir.mkdirs();
        File target = store.apk(version);
        // Refuses to overwrite the APK the current process was launched from when it is still on
        // disk.
        if (version == runningVersion() && target.isFile()) {
            throw new InstallException("这一版正在运行");
        }
        // pid 仅防同一应用两个进程互相踩临时文件
        File staging = new File(store.dir, version + ".apk." + Process.myPid() + ".tmp");
        // Copy goes to a staging name first so the target path only ever holds a complete,
        // read-only file.
        try {
            copy(apk, staging);
            if (!staging.setReadOnly()) {
                throw new IOException("设不了只读");
            }
            // The old target is removed before rename, so a rename onto an existing file is never
            // relied on.
            target.delete();
            if (!staging.renameTo(target)) {
                throw new IOException("改名失败");
            }
            Properties meta = new Properties();
            meta.setProperty("versionCode", String.valueOf(version));
            meta.setProperty("versionName", entry.versionName != null ? entry.versionName : "");
            meta.setProperty("sha256", actual); // 实算值
            meta.setProperty("minShell", String.valueOf(minShell));
            meta.setProperty("abis", abis);
            meta.setProperty("size", String.valueOf(target.length()));
            store.writeMeta(version, meta);
        } catch (IOException e) {
            staging.delete();
            // Also removes the target and any metadata for this version, since the rename or
            // writeMeta may already have happened.
            store.deletePackage(version); // 不留半包
            throw new InstallException("保存更新包失败：" + e.getMessage());
        }

        // Accepted only after the APK and metadata are both on disk.
        store.accept(version);
        compileInBackground(context, target);
        Log.i(TAG, "热更新代码 " + entry.versionName + "(" + version + ") 已装好，重启后生效");
        return store.find(version);
    }

    /**
     * 密包的装法：向服务端取授权，解开密钥、解密到 run 目录，验过签名、包名、
     * 版本号和壳 API 后转正。任一步失败都清掉临时文件。
     */
    private static CodeStore.Package installEncrypted(Context context, File container,
                                                      String expectedSha256, long expectedVersion)
            throws InstallException {
        // Encrypted packages need an exact version to request a grant and to match against the
        // decrypted manifest.
        if (expectedVersion <= 0) {
            throw new InstallException("缺少版本号，请重新检查更新");
        }
        if (expectedVersion <= factoryVersion(context)) {
            throw new InstallException("这一版不比当前安装包新");
        }
        String actual;
        try {
            actual = sha256(container);
        } catch (IOException e) {
            throw new InstallException("读不了下载的文件");
        }
        if (expectedSha256 != null && !expectedSha256.isEmpty() && !expectedSha256.equalsIgnoreCase(actual)) {
            throw new InstallException("下载的文件不完整，请重新下载");
        }
        // 安全芯片已标满负荷就提前拦下
        if (KeystoreFull.check(CodeStore.of(context))) {
            // Checked before any network request, so a device already recorded as keystore-full
            // fails fast with restart instructions.
            throw new InstallException("车机的安全芯片暂时满负荷，跑跑桌面读不了授权。请重启车机（熄火锁车不算，要在原车设置里重启，或长按电源键重启），重启后再打开即可。不需要重新下载，也不要退出登录。");
        }

        RescueApi api = new RescueApi(context);
        JSONObject grant;
        try {
            String devicePub = CodeCrypto.devicePublicKey();
            // The grant request sends the channel, version and this device's public key; a 403
            // becomes GrantDeniedException, other API errors keep the server message, and key or
            // IO failures get a generic message.
            grant = api.codeGrant(api.codeChannel(), expectedVersion, devicePub);
        } catch (RescueApi.ApiException e) {
            if (e.status == 403) {
                // 服务端拒绝发放：独立子类
                throw new GrantDeniedException(e.code, e.getMessage());
            }
            throw new InstallException(e.getMessage());
        } catch (GeneralSecurityException | IOException e) {
            throw new InstallException("这台车的密钥服务暂时不可用，请稍后重试");
        }

        // The grant must name the same version and the same hash as the locally computed one, even
        // when the caller passed no expected hash.
        if (grant.optLong("version_code") != expectedVersion
                || !actual.equalsIgnoreCase(grant.optString("sha256"))) {
            throw new InstallException("下载的版本和服务端记录对不上，请重新下载");
        }

        CodeStore store = CodeStore.of(context);
        store.dir.mkdirs();
        store.runDir.mkdirs();
        // Unlike the plain path, this checks the store's record for the version rather than a file
        // on disk.
        if (expectedVersion == runningVersion() && store.find(expectedVersion) != null) {
            throw new InstallException("这一版正在运行");
        }
        // The decrypted APK is staged in runDir while the grant and ciphertext copies are staged
        // in dir, so each later rename stays within its own directory.
        File tmpApk = new File(store.runDir, expectedVersion + ".verify." + Process.myPid() + ".tmp");
        File tmpGrant = new File(store.dir, expectedVersion + ".grant." + Process.myPid() + ".tmp");
        File tmpCipher = new File(store.dir, expectedVersion + ".chc." + Process.myPid() + ".tmp");
        try {
            Properties g = new Properties();
            g.setProperty("wrapped", grant.optString("wrapped_key"));
            g.setProperty("watermark", grant.optString("watermark"));
            g.setProperty("download", String.valueOf(grant.optLong("download_id")));

            // The content key is used once for decryption and zeroed in the finally block, even
            // when decryption throws.
            byte[] cek = CodeCrypto.unwrap(g.getProperty("wrapped"));
            try (InputStream in = new BufferedInputStream(new FileInputStream(container), 1 << 20);
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(tmpApk), 1 << 20)) {
                CodeCrypto.decrypt(cek, in, out);
            } finally {
                Arrays.fill(cek, (byte) 0);
            }

            // 解密后逐项校验：签名、包名、版本号、壳 API
            if (!CodeCrypto.verifySignature(tmpApk)) {
                // Signature is checked by CodeCrypto on the decrypted file rather than by
                // comparing PackageManager signers as the plain path does.
                throw new InstallException("更新包签名不对");
            }
            // PackageManager is asked only for metadata here; the package name, exact version and
            // shell API rules then match the plain path.
            PackageInfo entry = context.getPackageManager()
                    .getPackageArchiveInfo(tmpApk.getPath(), PackageManager.GET_META_DATA);
            if (entry == null || !context.getPackageName().equals(entry.packageName)) {
                throw new InstallException("不是本应用的更新包");
            }
            if (entry.getLongVersionCode() != expectedVersion) {
                throw new InstallException("更新包版本号对不上");
            }
            int minShell = entry.applicationInfo != null && entry.applicationInfo.metaData != null
                    ? entry.applicationInfo.metaData.getInt(META_MIN_SHELL, 1) : 1;
            if (obsolete(minShell)) {
                throw new InstallException("这是旧版（容器版）桌面代码，新安装包不能用");
            }
            if (minShell > shellApi()) {
                throw new InstallException("这一版需要先安装新的完整安装包");
            }
            if (minShell < shellApi()) {
                throw new InstallException("这一版和当前安装包不配套，请重新检查更新");
            }
            String abis = abis(tmpApk);
            // Decrypted size is measured before any watermark is written.
            long plainSize = tmpApk.length();

            // 校验通过才写水印
            if (!g.getProperty("watermark").isEmpty()) {
                // An empty watermark leaves the decrypted APK untouched.
                CodeCrypto.writeWatermark(tmpApk, g.getProperty("watermark"));
            }

            try (FileOutputStream out = new FileOutputStream(tmpGrant)) {
                g.store(out, null);
                // Grant properties are flushed to disk before the cipher copy and renames proceed.
                out.getFD().sync();
            }
            // The original container is copied, not moved, so the caller's downloaded file is left
            // in place.
            copy(container, tmpCipher);
            if (!tmpCipher.setReadOnly() || !tmpApk.setReadOnly()) {
                throw new IOException("设不了只读");
            }

            // 先删掉本版旧文件，再把临时文件改名转正
            store.deletePackage(expectedVersion);
            // Renames run grant, cipher, then decrypted APK; any failure throws IOException, whose
            // handler deletes whatever of this version was already moved.
            if (!tmpGrant.renameTo(store.grant(expectedVersion))
                    || !tmpCipher.renameTo(store.cipher(expectedVersion))
                    || !tmpApk.renameTo(store.runApk(expectedVersion))) {
                throw new IOException("改名失败");
            }

            Properties meta = new Properties();
            meta.setProperty("versionCode", String.valueOf(expectedVersion));
            meta.setProperty("versionName", entry.versionName != null ? entry.versionName : "");
            meta.setProperty("sha256", actual);
            meta.setProperty("minShell", String.valueOf(minShell));
            meta.setProperty("abis", abis);
            meta.setProperty("format", String.valueOf(CodeStore.FORMAT_ENCRYPTED));
            // size 是密文大小，plainSize 是明文大小
            meta.setProperty("size", String.valueOf(store.cipher(expectedVersion).length()));
            // size records the stored ciphertext length, while plainSize records the decrypted
            // length.
            meta.setProperty("plainSize", String.valueOf(plainSize));
            store.writeMeta(expectedVersion, meta);
            // Marked prepared before accept, so an accepted encrypted version already has its
            // decrypted run APK in place.
            CodeRuntime.markPrepared(store, expectedVersion);

            store.accept(expectedVersion);
            compileInBackground(context, store.runApk(expectedVersion));
            Log.i(TAG, "热更新代码（加密）" + entry.versionName + "(" + expectedVersion + ") 已装好，重启后生效");
            return store.find(expectedVersion);
        } catch (GeneralSecurityException e) {
            // 解不开：先清本版残留；安全芯片满负荷单独标记并提示
            store.deletePackage(expectedVersion);
            // A keystore-capacity failure is recorded in the store before reporting, after the
            // partial version has been removed.
            if (KeystoreFull.is(e)) {
                KeystoreFull.mark(store);
                throw new InstallException("车机的安全芯片暂时满负荷，跑跑桌面读不了授权。请重启车机（熄火锁车不算，要在原车设置里重启，或长按电源键重启），重启后再打开即可。不需要重新下载，也不要退出登录。");
            }
            throw new InstallException("更新包解不开，请重新下载");
        } catch (IOException e) {
            // InstallException from the checks above is not caught here; it passes straight out
            // with only the finally cleanup, before any store files for this version were touched.
            store.deletePackage(expectedVersion);
            throw new InstallException("保存更新包失败：" + e.getMessage());
        } finally {
            // After successful renames these paths no longer exist, so the deletes only matter on
            // failure.
            tmpApk.delete();
            tmpGrant.delete();
            tmpCipher.delete();
        }
    }

    public static void forgiveStart(Context context) {
        // Applies to the version this process was launched with.
        CodeStore.of(context).forgiveStart(runningVersion());
    }

    /** 通过反射调用 registerDexModule 预编译代码包；失败只记日志。 */
    @SuppressLint("PrivateApi")
    private static void compileInBackground(Context context, File apk) {
        // The nested callback type and registerDexModule are looked up by name and invoked with a
        // null callback; any lookup or invocation failure is only logged and install still
        // succeeds.
        try {
            Class<?> registerCallback = Class.forName(
                    "android.content.pm.PackageManager$DexModuleRegisterCallback");
            PackageManager.class.getMethod("registerDexModule", String.class, registerCallback)
                    .invoke(context.getPackageManager(), apk.getPath(), null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w(TAG, "热更新代码预编译没排上", e);
        }
    }

    /**
     * 拉起 RestartActivity 收拾桌面进程；本进程也在其中时，稍后自杀。
     */
    public static void restart(Context context) {
        // Process list is taken before the activity starts and handed to it as an extra.
        ArrayList<Integer> pids = desktopPids(context);
        context.startActivity(new Intent(context, RestartActivity.class)
                .putIntegerArrayListExtra("pids", pids)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // When this process is in the list it kills itself after SELF_EXIT_MS, letting the
        // startActivity call above be dispatched first.
        if (pids.contains(Process.myPid())) {
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> Process.killProcess(Process.myPid()), SELF_EXIT_MS);
        }
    }

    /** 本应用除救援进程外的所有进程。 */
    static ArrayList<Integer> desktopPids(Context context) {
        // A null process list yields an empty result rather than an error.
        ArrayList<Integer> pids = new ArrayList<>();
        List<ActivityManager.RunningAppProcessInfo> procs = context.getSystemService(ActivityManager.class)
                .getRunningAppProcesses();
        if (procs != null) {
            for (ActivityManager.RunningAppProcessInfo p : procs) {
                // Matches by uid and excludes only names ending in ":rescue"; the calling process
                // is included unless it is the rescue process.
                if (p.uid == Process.myUid() && p.processName != null
                        && !p.processName.endsWith(RESCUE_PROCESS_SUFFIX)) {
                    pids.add(p.pid);
                }
            }
        }
        return pids;
    }

    /** 杀掉桌面进程直到全部退出；超时仍有存活即 false。 */
    static boolean stopDesktop(Context context, long timeoutMs) {
        // Each round re-reads the process list, skips pids without a /proc entry and kills the
        // rest; a round with none alive returns true.
        long deadline = SystemClock.uptimeMillis() + timeoutMs;
        while (true) {
            boolean alive = false;
            for (int pid : desktopPids(context)) {
                if (!new File("/proc/" + pid).exists()) {
                    continue; // /proc 下已没有的按停了算
                }
                Process.killProcess(pid);
                alive = true;
            }
            if (!alive) {
                return true;
            }
            if (SystemClock.uptimeMillis() >= deadline) {
                return false;
            }
            try {
                // Polls every 100 ms; with timeoutMs 1000 that is about ten rounds before giving
                // up.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Interrupt status is restored and the stop counts as failed.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** 打开救援界面。 */
    public static void openRescue(Context context) {
        context.startActivity(new Intent(context, RescueActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    static boolean sameSigners(PackageInfo a, PackageInfo b) {
        Signature[] sa = signers(a), sb = signers(b);
        // A null signer array on either side, or no signers on the first, never matches.
        if (sa == null || sb == null || sa.length == 0) {
            return false;
        }
        // 多签全等
        Set<String> ha = new LinkedHashSet<>(), hb = new LinkedHashSet<>();
        for (Signature s : sa) {
            // Signatures are compared by their byte contents as sets, so order and duplicates do
            // not matter but every signer must appear on both sides.
            ha.add(Arrays.toString(s.toByteArray()));
        }
        for (Signature s : sb) {
            hb.add(Arrays.toString(s.toByteArray()));
        }
        return ha.equals(hb);
    }

    @SuppressWarnings("deprecation")
    private static Signature[] signers(PackageInfo pi) {
        // signingInfo holds APK content signers on newer platforms; the deprecated signatures
        // field is the fallback.
        return pi.signingInfo != null ? pi.signingInfo.getApkContentsSigners() : pi.signatures;
    }

    /** 包里 lib/ 下出现的 ABI，逗号分隔。 */
    static String abis(File apk) {
        Set<String> abis = new LinkedHashSet<>();
        try (ZipFile zip = new ZipFile(apk)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (name.startsWith("lib/") && name.endsWith(".so")) {
                    // For "lib/arm64-v8a/libx.so" the second slash is at index 13 and the ABI is
                    // "arm64-v8a"; "lib/x.so" has no second slash and "lib//x.so" has it at 4, so
                    // both are skipped.
                    int slash = name.indexOf('/', 4);
                    if (slash > 4) {
                        abis.add(name.substring(4, slash));
                    }
                }
            }
        } catch (IOException ignored) {
            // 读不了就存已读到的部分
        }
        // Insertion order is first appearance in the zip; no native libraries gives an empty
        // string.
        return String.join(",", abis);
    }

    static String sha256(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            // Reads in 64 KiB chunks until end of stream; the digest is 32 bytes, so the result is
            // 64 lowercase hex characters.
            for (int n; (n = in.read(buf)) > 0; ) {
                md.update(buf, 0, n);
            }
            return hex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking avoids sign extension: byte -1 prints as "ff", and 10 as "0a".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    static void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[262144];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            // fsync runs before the streams close so the copy is durable before the caller renames
            // it.
            out.getFD().sync();
        }
    }

    /** 壳 API 在 [1, 3) 之间的是旧版（容器版）代码。 */
    public static boolean obsolete(int minShell) {
        // Only 1 and 2 count as obsolete; 0 and negatives are left to the equality check against
        // shellApi().
        return minShell >= 1 && minShell < OLDEST_SHELL_API;
    }

    /** 启动身份的系统属性键。 */
    static final String PROP_VERSION = "carhome.code.version";
    /**
     * Read with System.getProperty, so these are JVM properties of this process, not Android
     * system properties.
     */
    static final String PROP_FACTORY_VERSION = "carhome.code.factoryVersion";
    static final String PROP_VERSION_NAME = "carhome.code.versionName";
    static final String PROP_SHELL_API = "carhome.shell.api";
    static final String PROP_APK = "carhome.code.apk";
    static final String PROP_EMPTY = "carhome.shell.empty";

    /** restart 后本进程自杀前的等待时间。 */
    private static final long SELF_EXIT_MS = 3000L;

    /** 属性为 "1" 表示空壳。 */
    public static boolean emptyShell() {
        // Any value other than exactly "1", including absence, means not empty.
        return "1".equals(System.getProperty(PROP_EMPTY));
    }

    private static final class Loaders {
        /**
         * Shared across all callers of attach; volatile so the double-checked creation below
         * publishes a fully built loader.
         */
        private static volatile ResourcesLoader resourcesLoader;

        static void attach(Context context, File apk) throws IOException {
            // The loader is built from the first APK passed in; later calls reuse it and ignore
            // their apk argument.
            ResourcesLoader loader = resourcesLoader;
            if (loader == null) {
                synchronized (Loaders.class) {
                    loader = resourcesLoader;
                    if (loader == null) {
                        // 只建一次 ResourcesLoader，之后复用
                        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY)) {
                            loader = new ResourcesLoader();
                            loader.addProvider(ResourcesProvider.loadFromApk(pfd));
                        }
                        resourcesLoader = loader;
                    }
                }
            }
            // Added to the given context's Resources on every call, including calls that reuse an
            // existing loader.
            context.getResources().addLoaders(loader);
        }
    }

    private CodeShell() {
    }
}
