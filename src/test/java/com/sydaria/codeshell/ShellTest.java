/*
 * Base for all shell tests, run under Robolectric. Before each test it advances the clock, opens
 * the store, registers the keystore stub once, and gives the app the SIGNER signature. After each
 * test it clears CodeShellFactory's static boot state and every carhome.* system property, so no
 * test sees another's process state. Helpers build real zip packages, register their parsed info
 * and boot through the factory class loader. Others open the rescue page and poll the main looper
 * until a condition holds.
 */
package com.sydaria.codeshell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Security;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import stubs.DeviceKeyStore;

/** 宿主的那一份：注册密钥库替身、包信息和本应用签名，测完把进程级状态清掉。 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShellTest {
    /**
     * The app's own signature; packages registered with it pass the signer check, and any other
     * signer is refused.
     */
    static final Signature SIGNER = new Signature("0102030405");
    /**
     * A static counter so each boot() gets a new sourceDir path. It is never reset, so paths keep
     * growing across tests.
     */
    static int fresh;

    Application app;
    CodeStore store;

    @Before
    public void host() {
        app = RuntimeEnvironment.getApplication();
        // 车机开机已有一小时（Robolectric 的开机时长从 100 ms 起、不随真实时间走）
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        store = CodeStore.of(app);
        // Providers are JVM-wide, so the stub is added only once. Its key map then also persists
        // across tests.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new DeviceKeyStore());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] {SIGNER};
    }

    @After
    public void endProcess() {
        // Resets the static boot state CodeShellFactory keeps, as a new process would start
        // without it.
        ReflectionHelpers.setStaticField(CodeShellFactory.class, "boot", null);
        System.getProperties().stringPropertyNames().stream()
                .filter(k -> k.startsWith("carhome.")).forEach(System::clearProperty);
    }

    /** 系统解析包时得到的信息，由宿主登记给 PackageManager。 */
    void register(File apk, long version, int minShell, Signature signer) {
        // setPackageArchiveInfo is keyed by path, so code that parses this file through
        // PackageManager gets this version, min-shell metadata and signer.
        PackageInfo info = new PackageInfo();
        info.packageName = app.getPackageName();
        info.setLongVersionCode(version);
        info.versionName = "v" + version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt(CodeShell.META_MIN_SHELL, minShell);
        info.signatures = new Signature[] {signer};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
    }

    /** 一个真的 zip：带两个 ABI 的 native 库。 */
    File zip(String name) throws IOException {
        // Each entry's content is its own name; a second call with the same name overwrites the
        // file.
        File file = new File(app.getCacheDir(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : new String[] {"classes.dex", "lib/arm64-v8a/libdesk.so", "lib/x86_64/libdesk.so"}) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.getBytes());
            }
        }
        return file;
    }

    File plain(long version, int minShell, Signature signer) throws IOException {
        // The file name follows the version, so registering the same version again reuses the
        // path.
        File apk = zip("desk-" + version + ".apk");
        register(apk, version, minShell, signer);
        return apk;
    }

    CodeStore.Package install(long version) throws Exception {
        // Installs with shell API 9 and SIGNER and no expected hash, so such installs pass the
        // checks.
        return CodeShell.install(app, plain(version, 9, SIGNER), null);
    }

    /** 带出厂代码（com.sydaria.BuildConfig，VERSION_CODE 100）的父加载器。 */
    static ClassLoader factoryCode() throws IOException {
        return new URLClassLoader(new URL[] {new File("target/factory-classes").toURI().toURL()},
                ShellTest.class.getClassLoader());
    }

    /** 系统按新的 sourceDir 再启动一次进程（新进程没有上次的 carhome.* 属性）。 */
    ClassLoader boot(ClassLoader parent) {
        // A real new process would start without this property, so it is cleared before each boot.
        System.clearProperty(CodeShell.PROP_EMPTY);
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = app.getPackageName();
        info.dataDir = app.getApplicationInfo().dataDir;
        // A new sourceDir each time makes the factory treat the call as a fresh start.
        info.sourceDir = "/data/app/base-" + (++fresh) + ".apk";
        return new CodeShellFactory().instantiateClassLoader(parent, info);
    }

    /** 打开救援页，返回它的视图树。 */
    static View page() {
        return Robolectric.buildActivity(RescueActivity.class).setup().get().getWindow().getDecorView();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 15 s of wall time, idling the main looper each round so
        // posted work runs. Background threads advance on real time meanwhile. On timeout it
        // throws AssertionError.
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("等不到结果");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** 页面上所有文字（按钮也算）。 */
    static String text(View view) {
        // Depth-first; every TextView adds one line, so "contains" checks can match any label or
        // message on the page.
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    /** 按文字（按钮）或提示（输入框）找控件。 */
    static <T extends TextView> T find(View view, String label) {
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            // Returns the first depth-first match on text or hint, or null if none. The cast is
            // unchecked, so the caller's type must fit the view found.
            if (label.contentEquals(t.getText()) || label.contentEquals(String.valueOf(t.getHint()))) return (T) t;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
