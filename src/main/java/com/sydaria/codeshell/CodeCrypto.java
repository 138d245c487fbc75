/*
 * Does the byte-level work on code packages: it recognises and decrypts the .chc container, keeps
 * the device RSA key that opens the server's wrapped content key, checks the vendor ECDSA
 * signature stored in the zip end record and appends a watermark there. Callers unwrap, decrypt to
 * a file, verify and then watermark. The signature covers every byte before the comment length
 * field, so a watermark added afterwards leaves it valid. Nothing is kept between calls except the
 * key in AndroidKeyStore.
 */
package com.sydaria.codeshell;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密代码包：容器格式、设备密钥、厂商签名和水印。
 * <pre>
 * .chc = 'C' 'H' 'C' 1 | 12 字节 IV | AES-256-GCM(明文 apk)，128 位 tag
 * </pre>
 * 内容密钥由服务端用设备公钥（RSA-OAEP）包好下发，设备私钥只在 AndroidKeyStore 里。
 */
final class CodeCrypto {

    static final byte[] HEADER = {'C', 'H', 'C', 1};
    static final int IV_LENGTH = 12;
    static final String DEVICE_KEY_ALIAS = "carhome.code.device.v1";

    /** 文件以容器头开头即为加密包。 */
    static boolean encrypted(File file) {
        byte[] head = new byte[HEADER.length];
        try (InputStream in = new FileInputStream(file)) {
            // Files shorter than the header, or files that cannot be read, count as not encrypted
            // instead of failing.
            return readFully(in, head) && Arrays.equals(head, HEADER);
        } catch (IOException e) {
            return false;
        }
    }

    /** 设备公钥（X.509 SPKI 的 base64）；第一次用时在 AndroidKeyStore 里生成 RSA-2048 密钥对。 */
    static String devicePublicKey() throws GeneralSecurityException, IOException {
        KeyStore keyStore = deviceKeyStore();
        if (!keyStore.containsAlias(DEVICE_KEY_ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            // The key's allowed digests include SHA-256, which unwrap's OAEP parameters need.
            generator.initialize(new KeyGenParameterSpec.Builder(
                    DEVICE_KEY_ALIAS, KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(2048)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .build());
            generator.generateKeyPair();
        }
        return Base64.encodeToString(
                keyStore.getCertificate(DEVICE_KEY_ALIAS).getPublicKey().getEncoded(), Base64.NO_WRAP);
    }

    /** 用设备私钥解开服务端包好的内容密钥（RSA-OAEP，SHA-256，MGF1 用 SHA-1），得到 32 字节。 */
    static byte[] unwrap(String wrapped) throws GeneralSecurityException, IOException {
        // Runs before any keystore access, so a simulated overload throws the same message that
        // KeystoreFull.is looks for.
        KeystoreFull.simulate();
        Key key = deviceKeyStore().getKey(DEVICE_KEY_ALIAS, null);
        if (!(key instanceof PrivateKey)) {
            throw new GeneralSecurityException("没有设备密钥");
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new OAEPParameterSpec(
                "SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        byte[] cek;
        try {
            // Bad base64 throws IllegalArgumentException, which is rethrown as a checked
            // GeneralSecurityException.
            cek = cipher.doFinal(Base64.decode(wrapped, Base64.DEFAULT));
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("授权里的密钥格式不对", e);
        }
        // AES-256 needs exactly 32 bytes; a key of the wrong length is zeroed before the error is
        // thrown.
        if (cek.length != 32) {
            Arrays.fill(cek, (byte) 0);
            throw new GeneralSecurityException("内容密钥长度不对");
        }
        return cek;
    }

    /** 校验容器头，再用 AES/GCM 把密文流解到 out；tag 不对时抛 AEADBadTagException。 */
    static void decrypt(byte[] key, InputStream in, OutputStream out)
            throws GeneralSecurityException, IOException {
        byte[] head = new byte[HEADER.length + IV_LENGTH];
        if (!readFully(in, head) || !Arrays.equals(Arrays.copyOf(head, HEADER.length), HEADER)) {
            throw new GeneralSecurityException("不是加密的代码包");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV is read straight from head at offset 4, right after the header, and the tag is
        // 128 bits.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, head, HEADER.length, IV_LENGTH));
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) {
            // update can return null while the provider holds output back; nothing written counts
            // as authentic until doFinal returns without a tag error.
            byte[] part = cipher.update(buf, 0, n);
            if (part != null) {
                out.write(part);
            }
        }
        out.write(cipher.doFinal());
    }

    /**
     * 厂商签名：zip 尾记录（EOCD）注释开头是 SHA256withECDSA 签名的 base64，
     * 签的是注释长度字段之前的全部字节。任何失败都算不通过。
     */
    static boolean verifySignature(File apk) {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            long eocd = endOfCentralDirectory(file);
            if (eocd < 0) {
                return false;
            }
            byte[] comment = new byte[(int) (file.length() - eocd - 22)];
            file.seek(eocd + 22);
            file.readFully(comment);
            String text = new String(comment, StandardCharsets.UTF_8);
            int end = text.indexOf('\n');
            // Only the comment's first line is the signature; any further lines are watermarks.
            byte[] signature = Base64.decode(end < 0 ? text : text.substring(0, end), Base64.DEFAULT);
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(
                    Base64.decode(BuildConfig.CODE_SIGN_PUBKEY, Base64.DEFAULT))));
            byte[] buf = new byte[65536];
            file.seek(0);
            // Signs bytes 0 up to eocd + 20, stopping before the two-byte comment length. An EOCD
            // at 978 gives 998 bytes, read in chunks of at most 65536.
            for (long left = eocd + 20; left > 0; ) {
                int n = (int) Math.min(buf.length, left);
                file.readFully(buf, 0, n);
                verifier.update(buf, 0, n);
                left -= n;
            }
            return verifier.verify(signature);
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    /** 在 EOCD 注释后追加 "\n" + 水印，并改好注释长度。 */
    static void writeWatermark(File apk, String watermark) throws IOException {
        // The leading newline keeps the signature alone on the first line.
        byte[] added = ("\n" + watermark).getBytes(StandardCharsets.UTF_8);
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            long eocd = endOfCentralDirectory(file);
            if (eocd < 0) {
                throw new IOException("不是 zip 包");
            }
            // A 96-byte comment plus the watermark "abc" gives 96 + 4 = 100; the result must fit
            // the 16-bit length field.
            long length = file.length() - eocd - 22 + added.length;
            if (length > 0xffff) {
                throw new IOException("水印太长");
            }
            file.seek(file.length());
            file.write(added);
            // The field is little-endian at offset 20 of the record, so 100 is written as 0x64
            // then 0x00; it lies outside the signed range.
            file.seek(eocd + 20);
            file.write((int) length & 0xff);
            file.write((int) length >>> 8);
        }
    }

    /** 从尾部往前找 EOCD：签名 PK\5\6，且注释长度正好到文件尾；找不到返回 -1。 */
    private static long endOfCentralDirectory(RandomAccessFile file) throws IOException {
        long length = file.length();
        // The record is 22 bytes plus at most 65535 comment bytes, so it starts inside this tail;
        // files under 22 bytes skip the loop and give -1.
        int span = (int) Math.min(length, 22 + 0xffff);
        byte[] tail = new byte[span];
        file.seek(length - span);
        file.readFully(tail);
        for (int i = span - 22; i >= 0; i--) {
            // The length check rejects stray PK\5\6 bytes. In a 1000-byte file with no comment, i
            // = 978 matches because 1000 - 978 - 22 = 0.
            if (tail[i] == 'P' && tail[i + 1] == 'K' && tail[i + 2] == 5 && tail[i + 3] == 6
                    && ((tail[i + 20] & 0xff) | (tail[i + 21] & 0xff) << 8) == span - i - 22) {
                return length - span + i;
            }
        }
        return -1;
    }

    private static KeyStore deviceKeyStore() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded, with no stream, before aliases or keys are read.
        keyStore.load(null);
        return keyStore;
    }

    private static boolean readFully(InputStream in, byte[] into) throws IOException {
        int off = 0;
        // Stops at end of stream; the result says whether the buffer was filled.
        for (int n; off < into.length && (n = in.read(into, off, into.length - off)) > 0; ) {
            off += n;
        }
        return off == into.length;
    }

    private CodeCrypto() {
    }
}
