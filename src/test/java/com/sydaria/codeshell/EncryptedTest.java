/*
 * Tests the encrypted-package path once a grant exists, with the container and grant built by the
 * test itself. It writes an AES-GCM container, wraps the content key with the device public key,
 * and registers both in the store as an install would. It then checks three things: preparing
 * decrypts but refuses a payload without the vendor signature, a tampered container fails
 * authentication, and an already prepared run copy is reused. It also covers how a full keystore,
 * or a keystore error deep in a cause chain, is handled.
 */
package com.sydaria.codeshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;
import java.util.zip.ZipFile;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** 授权之后的那一段：容器和授权文件由测试自己做。 */
public class EncryptedTest extends ShellTest {
    private final SecureRandom random = new SecureRandom();
    /**
     * Content key shared by container() and wrapped(): each container() call replaces it, so
     * wrapped() must run after the container whose key it is meant to wrap.
     */
    private final byte[] key = new byte[32];

    /**
     * The container layout is CodeCrypto.HEADER, then a 12-byte IV, then the ciphertext with its
     * 16-byte GCM tag appended. A 3-byte payload therefore gives HEADER length + 12 + 3 + 16
     * bytes.
     */
    private File container(byte[] plain, String name) throws Exception {
        random.nextBytes(key);
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(CodeCrypto.HEADER);
            out.write(iv);
            out.write(aes.doFinal(plain));
        }
        return file;
    }

    /** 服务端的做法：用设备公钥包内容密钥。 */
    private String wrapped() throws Exception {
        // The OAEPParameterSpec below sets SHA-256 as the main digest and SHA-1 for MGF1
        // explicitly, so the result does not depend on the provider's default for this
        // transformation name; the unwrapping side has to use the same pair.
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                Base64.decode(CodeCrypto.devicePublicKey(), Base64.DEFAULT))),
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        // The wrapped key is stored as single-line Base64 and becomes the grant's "wrapped"
        // property.
        return Base64.encodeToString(rsa.doFinal(key), Base64.NO_WRAP);
    }

    /** 像 installEncrypted 那样把加密包和授权放进仓库。 */
    private CodeStore.Package stored(long version) throws Exception {
        // The steps run in a fixed order: container first (it sets key), then the grant (which
        // wraps that key), then the meta. find() runs last because it reads the package back from
        // what was written.
        byte[] plain = Files.readAllBytes(zip("plain.apk").toPath());
        File chc = container(plain, "desk.chc");
        store.dir.mkdirs();
        Files.copy(chc.toPath(), store.cipher(version).toPath());
        Properties grant = new Properties();
        grant.setProperty("wrapped", wrapped());
        grant.setProperty("watermark", "车主 138****0000");
        CodeStore.writeAtomically(store.grant(version), grant);
        Properties meta = new Properties();
        meta.setProperty("versionCode", String.valueOf(version));
        // "minShell" 9 equals the shell API the shell reports (see IdentityTest), so the package
        // is not refused as incompatible.
        meta.setProperty("minShell", "9");
        meta.setProperty("format", "2");
        // "size" is the container length, which includes header, IV and tag; "plainSize" is the
        // decrypted zip length.
        meta.setProperty("size", String.valueOf(chc.length()));
        meta.setProperty("plainSize", String.valueOf(plain.length));
        store.writeMeta(version, meta);
        return store.find(version);
    }

    @Test
    public void prepareDecryptsThenRefusesAPackageWithoutTheVendorSignature() throws Exception {
        CodeStore.Package pkg = stored(101);
        // The zip from zip() has no signature in its comment, so decryption succeeds but prepare
        // must throw. It must also leave neither a run apk nor any other file in runDir.
        assertEquals("代码包签名不对",
                assertThrows(GeneralSecurityException.class, () -> CodeRuntime.prepare(store, pkg)).getMessage());
        assertFalse(store.runApk(101).exists());
        assertEquals(0, store.runDir.list().length);

        try (RandomAccessFile chc = new RandomAccessFile(pkg.source, "rw")) {
            chc.seek(20);
            // read() advances the file pointer, so byte 20 with its low bit flipped is written
            // over byte 21. The test expects GCM authentication to fail before any signature
            // check.
            chc.write(chc.read() ^ 1);
        }
        assertThrows(AEADBadTagException.class, () -> CodeRuntime.prepare(store, pkg));

        // 已备好的运行副本直接用
        Files.write(store.runApk(101).toPath(), new byte[] {1, 2, 3});
        CodeRuntime.markPrepared(store, 101);
        // The copy is marked prepared, so prepare must return without decrypting. The corrupted
        // container would otherwise throw, and the 3-byte file would not survive.
        CodeRuntime.prepare(store, pkg);
        assertEquals(3, store.runApk(101).length());
    }

    @Test
    public void watermarkKeepsTheZipAndOnlyTheVendorSignaturePasses() throws Exception {
        File apk = zip("signed.apk");
        // A plain zip has an empty comment, so there is no signature to check.
        assertFalse(CodeCrypto.verifySignature(apk));
        // 用自己的钥匙签：签的字节对，钥匙不对
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate());
        byte[] bytes = Files.readAllBytes(apk.toPath());
        // The last two bytes are the end-record comment length, which is zero here. Everything
        // before them is signed, matching the bytes the verifier sees once the comment is
        // stripped.
        signer.update(bytes, 0, bytes.length - 2);
        byte[] comment = Base64.encode(signer.sign(), Base64.NO_WRAP);
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            file.seek(bytes.length - 2);
            // The comment length is a little-endian 16-bit field. Writing the low byte and then 0
            // works because a Base64 ECDSA signature is well under 256 bytes.
            file.write(comment.length);
            file.write(0);
            file.write(comment);
        }
        assertFalse(CodeCrypto.verifySignature(apk));

        // The watermark must keep the existing signature as the first comment line, append the
        // watermark after a newline, and leave the entries readable.
        CodeCrypto.writeWatermark(apk, "车主 138****0000");
        try (ZipFile zip = new ZipFile(apk)) {
            assertTrue(zip.getComment().startsWith(new String(comment) + "\n"));
            assertTrue(zip.getComment().endsWith("车主 138****0000"));
            assertNotNull(zip.getEntry("lib/x86_64/libdesk.so"));
        }
    }

    @Test
    public void fullKeystoreFallsBackToFactoryCodeAndStopsEncryptedInstalls() throws Exception {
        stored(101);
        System.setProperty(KeystoreFull.PROP_SIMULATE, "1");
        ClassLoader parent = factoryCode();
        // With the keystore simulated as full, boot returns the parent loader itself, so the
        // factory code runs instead of the stored encrypted version.
        assertSame(parent, boot(parent));
        assertTrue(CodeShell.runningFactory());
        assertTrue(KeystoreFull.check(store));

        File chc = container(new byte[] {1, 2, 3}, "new.chc");
        // Once the keystore is marked full, even a new encrypted install is refused, with a
        // message asking for a restart.
        assertTrue(assertThrows(CodeShell.InstallException.class, () -> CodeShell.install(app, chc, null, 102))
                .getMessage().contains("请重启车机"));
    }

    @Test
    public void keystoreFailuresAreRecognisedAnywhereInTheCauseChain() {
        // The keystore message is recognised when it is a nested cause; an unrelated security
        // exception is not treated as a keystore failure.
        assertTrue(KeystoreFull.is(new RuntimeException(new IllegalStateException("Backend busy"))));
        assertFalse(KeystoreFull.is(new GeneralSecurityException("bad padding")));
    }
}
