/*
 * Checks how CodeShell picks the code to run at process start: the empty shell, factory code, a
 * newer installed package, secondary and rescue processes, and what repeated unhealthy starts lead
 * to. Most tests boot with the factory loader as parent and read the results from system
 * properties, CodeShell's getters and the store state.
 */
package com.sydaria.codeshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import dalvik.system.DelegateLastClassLoader;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

public class BootTest extends ShellTest {

    @Test
    public void appStartRunsTheEmptyShell() throws Exception {
        CodeShellFactory factory = new CodeShellFactory();
        ClassLoader cl = getClass().getClassLoader();
        // Relies on the start Robolectric itself performed, which found no desktop code and left
        // the empty shell at version 0.
        assertTrue(CodeShell.emptyShell());
        assertEquals("0", System.getProperty("carhome.code.version"));
        assertEquals("0", CodeStore.load(store.stateFile()).getProperty("pid.0"));
        // In the empty shell every desktop component class is swapped for a placeholder, while the
        // shell's own RestartActivity is created as named.
        assertTrue(factory.instantiateActivity(cl, "com.sydaria.desktop.MainActivity", null) instanceof RescueActivity);
        assertTrue(factory.instantiateActivity(cl, RestartActivity.class.getName(), null) instanceof RestartActivity);
        assertTrue(factory.instantiateService(cl, "com.sydaria.desktop.Sync", null) instanceof Placeholders.IdleService);
        assertTrue(factory.instantiateReceiver(cl, "com.sydaria.desktop.Boot", null) instanceof Placeholders.SafeModeReceiver);
        assertTrue(factory.instantiateProvider(cl, "com.sydaria.desktop.Data") instanceof Placeholders.EmptyProvider);
    }

    @Test
    public void factoryCodeRunsWhenNothingNewerIsInstalled() throws Exception {
        ClassLoader parent = factoryCode();
        // With only factory code, boot returns the parent loader unchanged.
        assertSame(parent, boot(parent));
        assertEquals("100", System.getProperty("carhome.code.factoryVersion"));
        assertFalse(CodeShell.emptyShell());
        assertTrue(CodeShell.runningFactory());
    }

    @Test
    public void newerPlainPackageIsLoaded() throws Exception {
        install(101);
        ClassLoader loader = boot(factoryCode());
        // A newer package runs through a DelegateLastClassLoader, and the properties name its APK
        // and version name.
        assertTrue(loader instanceof DelegateLastClassLoader);
        assertEquals(101, CodeShell.runningVersion());
        assertEquals(store.apk(101).getPath(), System.getProperty("carhome.code.apk"));
        assertEquals("v101", System.getProperty("carhome.code.versionName"));
    }

    @Test
    public void otherProcessesFollowTheMainOneAndTheRescueProcessRunsOnlyTheShell() throws Exception {
        install(101);
        ClassLoader parent = factoryCode();
        boot(parent);
        try {
            ShadowApplication.setProcessName(app.getPackageName() + ":box");
            // A secondary process follows the version the main process chose.
            assertTrue(boot(parent) instanceof DelegateLastClassLoader);
            assertEquals(101, CodeShell.runningVersion());
            ShadowApplication.setProcessName(app.getPackageName() + CodeShell.RESCUE_PROCESS_SUFFIX);
            // The rescue process ignores the installed package, keeps the parent loader and
            // replaces desktop activities with the rescue page.
            assertSame(parent, boot(parent));
            assertTrue(CodeShell.runningFactory());
            assertTrue(new CodeShellFactory().instantiateActivity(parent, "com.sydaria.desktop.MainActivity", null)
                    instanceof RescueActivity);
        } finally {
            ShadowApplication.setProcessName(app.getPackageName());
        }
    }

    @Test
    public void versionThatNeverGetsHealthyIsDroppedOnItsThirdStart() throws Exception {
        install(101);
        ClassLoader parent = factoryCode();
        boot(parent);
        boot(parent);
        assertEquals(101, CodeShell.runningVersion());
        // The first two boots still run 101; the third falls back to factory code at version 0,
        // marks 101 bad, removes it and leaves a notice.
        assertSame(parent, boot(parent));
        assertEquals(0, CodeShell.runningVersion());
        assertTrue(store.badVersions().contains(101L));
        assertNull(store.find(101));
        assertTrue(store.takeNotice().contains("连续启动失败"));
    }

    @Test
    public void factoryFailuresEndInSafeMode() throws Exception {
        ClassLoader parent = factoryCode();
        // Robolectric 的启动算第一次
        boot(parent);
        boot(parent);
        // Safe mode is still off after three starts and comes on with the fourth.
        assertFalse(store.safeMode());
        boot(parent);
        assertTrue(store.safeMode());
        assertTrue(new CodeShellFactory().instantiateActivity(parent, "com.sydaria.desktop.MainActivity", null)
                instanceof RescueActivity);
    }
}
