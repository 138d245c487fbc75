/*
 * Tests plain (unencrypted) installs: an accepted package is recorded and pending, and each bad
 * package is refused with its own message and leaves nothing installed.
 */
package com.sydaria.codeshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.pm.Signature;

import java.io.File;

import org.junit.Test;

public class InstallTest extends ShellTest {

    @Test
    public void plainPackageIsInstalledAndPending() throws Exception {
        File apk = plain(101, 9, SIGNER);
        // The expected hash is passed in upper case and still accepted. The stored sha256 equals
        // sha256(apk) as returned, not the argument.
        CodeStore.Package pkg = CodeShell.install(app, apk, CodeShell.sha256(apk).toUpperCase(), 101);
        // The ABIs come from the lib/ folders that zip() writes.
        assertEquals("arm64-v8a,x86_64", pkg.abis);
        assertEquals(CodeShell.sha256(apk), pkg.sha256);
        assertEquals(101, store.installed().get(0).versionCode);
        assertEquals(101, CodeShell.pendingVersion(app));
    }

    @Test
    public void badPackagesAreRefused() throws Exception {
        // The refusal cases are a wrong hash, a signer other than the app's, minShell 2 (below the
        // shell API), minShell 10 (above shell API 9), and a version not newer than a factory
        // version forced to 200. endProcess clears that property afterwards.
        refused("下载的文件不完整", plain(101, 9, SIGNER), "00");
        refused("签名不对", plain(102, 9, new Signature("0a0b0c")), null);
        refused("容器版", plain(103, 2, SIGNER), null);
        refused("需要先安装新的完整安装包", plain(104, 10, SIGNER), null);
        System.setProperty(CodeShell.PROP_FACTORY_VERSION, "200");
        refused("不比当前安装包新", plain(105, 9, SIGNER), null);
        assertTrue(store.installed().isEmpty());
    }

    private void refused(String why, File apk, String sha256) {
        assertTrue(assertThrows(CodeShell.InstallException.class,
                () -> CodeShell.install(app, apk, sha256)).getMessage().contains(why));
    }
}
