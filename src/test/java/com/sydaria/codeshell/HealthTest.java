/*
 * Tests start-up health tracking for a hot version: crash exits mark the running version bad and
 * leave a notice, and after enough uptime older versions are pruned. From API 30 the crashes come
 * from ActivityManager exit records, which are scanned 8 s after start. Below API 30 they come
 * through the default uncaught-exception handler that the started Application installs.
 */
package com.sydaria.codeshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class HealthTest extends ShellTest {

    /** 系统实例化 Application 后先 attach 上下文，再跑它。 */
    private Application startApplication() throws Exception {
        Application desk = new CodeShellFactory().instantiateApplication(
                getClass().getClassLoader(), Application.class.getName());
        // attach is not public SDK API, so it is reached by reflection with the test application
        // as base context.
        ReflectionHelpers.callInstanceMethod(desk, "attach", ClassParameter.from(Context.class, app));
        return desk;
    }

    @Test
    public void exitsAreScannedAfter8sAndTheVersionIsHealthyAfter30s() throws Exception {
        install(101);
        install(102);
        install(103);
        boot(factoryCode());
        assertEquals(103, CodeShell.runningVersion());
        startApplication();
        for (int i = 1; i <= 3; i++) {
            // Adds three crash exits for this package with timestamps 1, 2 and 3 ms in the past,
            // so each counts as a separate crash.
            shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(
                    ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setPid(0)
                            .setProcessName(app.getPackageName()).setReason(ApplicationExitInfo.REASON_CRASH)
                            .setTimestamp(System.currentTimeMillis() - i).build());
        }
        // Main-looper time is advanced by 8 s so the delayed exit scan runs. It must report 3
        // crashes and mark 103 bad, yet keep it because it is running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("崩溃 3 次"));
        assertTrue(store.badVersions().contains(103L));
        assertNotNull("正在跑的版本不删", store.find(103));

        // A further 22 s makes 30 s of uptime, when the version counts as healthy. The oldest
        // version 101 is pruned, 102 stays as the fallback, and 103's start-attempt counter is
        // cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(22));
        await(() -> store.find(101) == null);
        assertNotNull("留一个回退版本", store.find(102));
        assertNull(CodeStore.load(store.stateFile()).getProperty("attempts.103"));
    }

    @Test
    public void crashesAreRecordedBelowApi30() throws Exception {
        install(101);
        boot(factoryCode());
        int sdk = Build.VERSION.SDK_INT;
        Thread.UncaughtExceptionHandler prior = Thread.getDefaultUncaughtExceptionHandler();
        // Forcing SDK_INT to 29 takes the pre-API-30 path. Both this field and the default handler
        // are process-wide, so the finally block restores them to avoid leaking into other tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            startApplication();
            for (int i = 0; i < 3; i++) {
                // Calling the handler the started Application installed stands in for three real
                // crashes of the running version.
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException());
                Thread.sleep(2); // 每次崩溃进程都会重启，不会同一毫秒崩两次
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            Thread.setDefaultUncaughtExceptionHandler(prior);
        }
        assertTrue(store.badVersions().contains(101L));
        assertFalse(store.takeNotice().isEmpty());
    }
}
