/*
 * After hot version 101 boots over the factory code (version 100), checks the identity queries
 * CodeShell answers. It also checks attaching the resources of the running package.
 */
package com.sydaria.codeshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

public class IdentityTest extends ShellTest {

    @Test
    public void identityAfterBootingAHotVersion() throws Exception {
        install(101);
        boot(factoryCode());
        assertEquals(101, CodeShell.runningVersion());
        assertFalse(CodeShell.runningFactory());
        assertEquals(9, CodeShell.shellApi());
        // 100 is the VERSION_CODE of the factory BuildConfig on the parent loader from
        // factoryCode().
        assertEquals(100, CodeShell.factoryVersion(app));
        assertEquals(store.apk(101).getPath(), CodeShell.codeApkPath(app));
        assertFalse(CodeShell.emptyShell());
        assertTrue(CodeShell.compatible(9) && CodeShell.hotUpdatable(9));
        // Compatibility holds only for shell API 9 exactly; both 8 and 10 are refused.
        assertFalse(CodeShell.compatible(8) || CodeShell.compatible(10));
        assertTrue(CodeShell.obsolete(2) && !CodeShell.obsolete(3));
        assertEquals("v2-generic", CodeShell.otaChannel("com.paopao.car"));
        assertEquals("v2", CodeShell.otaChannel(app.getPackageName()));
        assertEquals("&shell_match=1&shell_api=9", CodeShell.shellQuery());
        assertTrue(CodeShell.badVersions(app).isEmpty());
        assertEquals(0, CodeShell.pendingVersion(app));
        install(102);
        // An install after boot is only pending; the running version stays 101 until the next
        // boot.
        assertEquals(102, CodeShell.pendingVersion(app));
        // forgiveStart clears the start-attempt counter of the running version.
        CodeShell.forgiveStart(app);
        assertNull(CodeStore.load(store.stateFile()).getProperty("attempts.101"));
    }

    @Test
    public void resourcesOfTheRunningPackageAreAttached() throws Exception {
        File hot = new File(app.getCacheDir(), "hot.apk");
        Files.copy(new File("target/hot.apk").toPath(), hot.toPath(), StandardCopyOption.REPLACE_EXISTING);
        register(hot, 120, 9, SIGNER);
        CodeShell.install(app, hot, null);
        CodeShell.attachResources(app);
        // Before boot the factory code runs, and no resource loader is attached for it.
        assertTrue("出厂代码不挂", app.getResources().getLoaders().isEmpty());
        boot(factoryCode());
        CodeShell.attachResources(app);
        // Robolectric 只认得 loader 挂上了，不从里面的 apk 解析资源
        assertEquals(1, app.getResources().getLoaders().get(0).getProviders().size());
    }
}
