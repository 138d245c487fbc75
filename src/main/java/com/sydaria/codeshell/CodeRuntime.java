/*
 * Turns an installed encrypted package into a runnable plain APK in the store's run directory, or
 * reuses one made earlier. prepare does the work and markPrepared records the run copy's size in
 * the store state; that size is the only check the fast path makes on later starts.
 */
package com.sydaria.codeshell;

import android.os.Process;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Properties;

/** 加密包的运行副本：启动时从 .chc 和 .grant 解出 no_backup/code-run/&lt;v&gt;.apk。 */
final class CodeRuntime {

    /**
     * 运行副本在且大小和状态里记的 prepared.&lt;v&gt; 一致就直接用；
     * 否则解开密钥、解密、核对明文大小、验签名、写水印，设只读后改名转正。
     */
    static void prepare(CodeStore store, CodeStore.Package pkg)
            throws GeneralSecurityException, IOException {
        File run = store.runApk(pkg.versionCode);
        String prepared = CodeStore.load(store.stateFile()).getProperty("prepared." + pkg.versionCode);
        // The recorded size is the run copy's own length, watermark included, not plainSize, so
        // the two differ whenever a watermark is written.
        if (run.isFile() && String.valueOf(run.length()).equals(prepared)) {
            return;
        }
        Properties grant = CodeStore.load(store.grant(pkg.versionCode));
        byte[] cek = CodeCrypto.unwrap(grant.getProperty("wrapped", ""));
        store.runDir.mkdirs();
        // The process id in the temp name stops several processes preparing the same version from
        // writing to one file.
        File tmp = new File(store.runDir, pkg.versionCode + ".prepare." + Process.myPid() + ".tmp");
        try {
            try (InputStream in = new BufferedInputStream(new FileInputStream(pkg.source), 1 << 20);
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp), 1 << 20)) {
                CodeCrypto.decrypt(cek, in, out);
            } finally {
                // The content key is zeroed whether decryption succeeds or throws.
                Arrays.fill(cek, (byte) 0);
            }
            if (tmp.length() != pkg.plainSize) {
                throw new GeneralSecurityException("解出的代码包大小不对");
            }
            if (!CodeCrypto.verifySignature(tmp)) {
                throw new GeneralSecurityException("代码包签名不对");
            }
            String watermark = grant.getProperty("watermark", "");
            if (!watermark.isEmpty()) {
                CodeCrypto.writeWatermark(tmp, watermark);
            }
            if (!tmp.setReadOnly()) {
                throw new IOException("设不了只读");
            }
            // Only a fully checked, read-only copy replaces the old run file. markPrepared comes
            // after the rename, so a crash before it only makes the next start redo the work.
            run.delete();
            if (!tmp.renameTo(run)) {
                throw new IOException("改名失败");
            }
            markPrepared(store, pkg.versionCode);
        } finally {
            // After a successful rename tmp no longer exists, so this only removes what a failed
            // attempt left behind.
            tmp.delete();
        }
    }

    /** 记下运行副本的大小，下次启动据此判断不用再解密。 */
    static void markPrepared(CodeStore store, long version) {
        long length = store.runApk(version).length();
        store.update(p -> p.setProperty("prepared." + version, String.valueOf(length)));
    }

    private CodeRuntime() {
    }
}
