/*
 * Drives the rescue page against a local VendorServer that serves files from a cache folder. Its
 * URL reaches RescueApi through the app's metadata. The tests cover licence refusal for encrypted
 * installs, update checks, SMS sign-in with device replacement and token refresh, plans and
 * orders, and the install matrix and log upload.
 */
package com.sydaria.codeshell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.VendorServer;

public class RescueServerTest extends ShellTest {
    private static final String PHONE = "13800001111";
    private VendorServer server;
    private File packages;

    @Before
    public void startServer() throws Exception {
        packages = new File(app.getCacheDir(), "packages");
        packages.mkdirs();
        // Port 0 lets the system pick a free port; url() gives the address actually bound.
        server = new VendorServer(0, packages);
        server.start();
        Bundle meta = new Bundle();
        meta.putString(RescueApi.META_SERVER_URL, server.url());
        // Replacing the package's metadata is how RescueApi finds the server URL.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = meta;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Publishes a package file next to a .properties file giving its version, channel and
     * min_shell. min_shell is 9, which matches the shell API.
     */
    private void publish(File file, String name, long version) throws Exception {
        Files.copy(file.toPath(), new File(packages, name).toPath());
        Properties info = new Properties();
        info.setProperty("version_code", String.valueOf(version));
        info.setProperty("version_name", "v" + version);
        info.setProperty("channel", "v2-code");
        info.setProperty("min_shell", "9");
        try (FileOutputStream out = new FileOutputStream(new File(packages, name + ".properties"))) {
            info.store(out, null);
        }
    }

    private static void press(View page, String button, String result) throws Exception {
        find(page, button).performClick();
        await(() -> text(page).contains(result));
    }

    /**
     * Fills in the phone, requests a code, reads the code back from the server and clicks login.
     * It does not wait for the login result, so callers await their own text.
     */
    private View signedIn() throws Exception {
        View page = page();
        find(page, "手机号").setText(PHONE);
        press(page, "发送验证码", "验证码已发送");
        find(page, "验证码").setText(server.smsCode(PHONE));
        find(page, "登录").performClick();
        return page;
    }

    @Test
    public void encryptedInstallIsRefusedByTheLicenceServer() throws Exception {
        File chc = new File(app.getCacheDir(), "desk.chc");
        // The grant request is refused before any decryption, so these few bytes are enough. No
        // cipher, grant or run file may remain.
        Files.write(chc.toPath(), new byte[] {'C', 'H', 'C', 1, 9, 9, 9});
        CodeShell.GrantDeniedException denied = assertThrows(CodeShell.GrantDeniedException.class,
                () -> CodeShell.install(app, chc, null, 101));
        assertEquals("NO_LICENSE", denied.code);
        assertFalse(store.cipher(101).exists() || store.grant(101).exists() || store.runApk(101).exists());
    }

    @Test
    public void checkUpdateDownloadsInstallsAndRestarts() throws Exception {
        publish(zip("desk.apk"), "desk-101.apk", 101);
        // Updates are downloaded to "code-update" under the cache dir, so that path is registered
        // to give the install checks its package info.
        register(new File(app.getCacheDir(), "code-update"), 101, 9, SIGNER);
        View page = page();
        press(page, "检查更新", "新版本 v101 已装好");
        assertEquals(101, store.installed().get(0).versionCode);
        assertEquals(RestartActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The same zip published as a .chc container for 102 is refused, because this car has no
        // licence to download it.
        publish(zip("desk.apk"), "desk-102.chc", 102);
        press(page, "检查更新", "这台车没有下载这一版的授权");
    }

    @Test
    public void signInReplacesTheOtherDeviceAndRefreshesExpiredTokens() throws Exception {
        View page = page();
        // Empty fields are rejected with a message.
        press(page, "登录", "请填写手机号和验证码");
        press(page, "兑换", "请填写兑换码");
        View first = signedIn();
        await(() -> text(first).contains("已登录 " + PHONE));

        // 换一台车：没有设备号，重新注册
        RescueApi.tokenFile(app).delete();
        // Deleting the token and profile makes this look like a new car. Its sign-in lands on the
        // device-replacement list, and the existing device is listed by Build.MODEL with "(1)".
        new File(app.getFilesDir(), "member_profile.json").delete();
        View other = signedIn();
        await(() -> text(other).contains("请选一台设备顶替"));
        press(other, "顶替 " + android.os.Build.MODEL + "（1）", "已登录 " + PHONE);

        // After the server expires access tokens, the redeem request must still get through and
        // fail only on the code itself.
        server.expireAccessTokens();
        find(other, "兑换码").setText("GIFT-2026");
        press(other, "兑换", "兑换码无效");
    }

    @Test
    public void licencePlansAndOrders() throws Exception {
        View page = signedIn();
        await(() -> text(page).contains("已登录"));
        press(page, "授权状态", "这台车还没有授权");
        press(page, "套餐", "共 2 个套餐");
        assertTrue(text(page).contains("包月 15 元"));
        press(page, "试用", "这台车不能试用");
        // The payment prompt carries a URL under the server's /pay/ path.
        press(page, "购买", "待支付，请扫码：" + server.url() + "/pay/");
        press(page, "查询订单", "还没支付");
    }

    @Test
    public void installMatrixAndLogUpload() throws Exception {
        View page = page();
        press(page, "完整安装包", "C11 5.2.0");
        press(page, "上传日志", "日志已上传，编号 ");
        File[] logs = new File(packages, "logs").listFiles();
        // The uploaded log must equal the state file byte for byte. logs[0] relies on this test
        // making the only upload.
        assertArrayEquals(Files.readAllBytes(store.stateFile().toPath()), Files.readAllBytes(logs[0].toPath()));
    }
}
