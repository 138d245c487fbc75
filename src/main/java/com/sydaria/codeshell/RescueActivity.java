/*
 * Builds the rescue screen entirely in code and wires each button to a Call that runs on its own
 * worker thread. Whatever string the call returns, or the message of what it throws, replaces the
 * status line at the bottom. Local actions change CodeStore and then ask CodeShell to restart.
 * Server actions go through RescueApi, and those that touch stored login data first ask
 * updateEncrypted whether the keystore may be used. Device and plan lists rebuild their own
 * columns on the UI thread, and orderId carries the last order from the buy button to the order
 * query.
 */
package com.sydaria.codeshell;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 救援页：桌面代码用不了时（空壳、安全模式、救援进程）唯一能开的页面。
 * 本地：看当前跑的代码、退回上一版、恢复出厂代码、退出安全模式。
 * 服务端：检查更新并下载安装、登录、授权与套餐、兑换、完整安装包、上传日志。
 * 界面全在代码里搭，每个请求单开线程，结果或出错信息写在页底的状态行。
 */
public final class RescueActivity extends Activity {

    /** 登录被拒：这个手机号绑定的设备数已满。 */
    static final String CODE_DEVICE_LIMIT = "DEVICE_LIMIT";
    /**
     * Payment method sent with every order created on this page.
     */
    static final String PAY_METHOD = "wechat";

    private CodeStore store;
    private RescueApi api;
    private TextView status;
    private EditText phone;
    private EditText smsCode;
    private EditText redeemCode;
    private LinearLayout devices;
    private LinearLayout plans;
    /**
     * Written on a worker thread after an order is created and read on the UI thread, hence
     * volatile.
     */
    private volatile String orderId;

    /** 在后台线程里跑，返回要显示的结果。 */
    private interface Call {
        String run() throws Exception;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = CodeStore.of(this);
        api = new RescueApi(this);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(32, 32, 32, 32);

        // Each helper appends to page, so the order of these calls is the order on screen.
        text(page, describe());
        String notice = store.takeNotice();
        if (notice != null) {
            text(page, notice);
        }
        // Shown when a keystore overload was marked during this boot; the same check makes
        // updateEncrypted false.
        if (KeystoreFull.check(store)) {
            text(page, "车机的安全芯片暂时满负荷，加密的桌面代码读不了。请在原车设置里重启车机后再打开。");
        }
        button(page, "退回上一版", v -> call(this::rollback));
        button(page, "恢复出厂代码", v -> call(() -> {
            store.resetToFactory();
            CodeShell.restart(this);
            return "已恢复出厂代码，正在重启";
        }));
        button(page, "退出安全模式", v -> call(() -> {
            store.clearSafeMode();
            CodeShell.restart(this);
            return "已退出安全模式，正在重启";
        }));
        button(page, "检查更新", v -> call(this::checkUpdate));

        phone = field(page, "手机号", InputType.TYPE_CLASS_PHONE);
        smsCode = field(page, "验证码", InputType.TYPE_CLASS_NUMBER);
        button(page, "发送验证码", v -> {
            String number = phone.getText().toString().trim();
            if (number.isEmpty()) {
                status.setText("请填写手机号");
                return;
            }
            call(() -> {
                api.sendSms(number);
                return "验证码已发送";
            });
        });
        // 0 means no device is to be replaced.
        button(page, "登录", v -> login(0));
        devices = column(page);

        button(page, "授权状态", v -> call(() ->
                api.license().optBoolean("licensed") ? "这台车已授权" : "这台车还没有授权"));
        button(page, "套餐", v -> call(() -> {
            JSONArray list = api.plans().optJSONArray("plans");
            runOnUiThread(() -> showPlans(list));
            // A missing list counts as 0 plans, and showPlans then just clears the column.
            return "共 " + (list == null ? 0 : list.length()) + " 个套餐";
        }));
        plans = column(page);
        button(page, "查询订单", v -> {
            // Copied before the thread starts, so the message and the query use one id even if a
            // purchase replaces it meanwhile.
            String id = orderId;
            if (id == null) {
                status.setText("还没有下过单");
                return;
            }
            call(() -> "订单 " + id + "："
                    + ("paid".equals(api.order(id, updateEncrypted()).optString("status"))
                    ? "已支付" : "还没支付"));
        });
        redeemCode = field(page, "兑换码", InputType.TYPE_CLASS_TEXT);
        button(page, "兑换", v -> {
            String code = redeemCode.getText().toString().trim();
            if (code.isEmpty()) {
                status.setText("请填写兑换码");
                return;
            }
            call(() -> {
                api.redeem(code, updateEncrypted());
                return "兑换成功";
            });
        });
        button(page, "完整安装包", v -> call(() -> {
            JSONArray items = api.installMatrix().optJSONArray("items");
            StringBuilder sb = new StringBuilder("完整安装包：");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                sb.append('\n').append(item.optString("model")).append(' ')
                        .append(item.optString("version_name")).append(' ').append(item.optString("url"));
            }
            return sb.toString();
        }));
        button(page, "上传日志", v -> call(() -> {
            // The log body is the raw store state file, sent together with the installed version.
            byte[] body = Files.readAllBytes(store.stateFile().toPath());
            JSONObject data = api.uploadLog("code-state.txt",
                    String.valueOf(api.installedVersion()), body);
            return "日志已上传，编号 " + data.optString("id");
        }));
        // Created last, but only clicks read it, and clicks come after onCreate has finished.
        status = text(page, "");

        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        setContentView(scroll);
    }

    /** 现在跑的代码；救援进程不加载热更新代码，看桌面选中的版本。 */
    private String describe() {
        long version = CodeShell.runningVersion();
        // A FACTORY running version, as in the rescue process, falls back to the store's selected
        // version, so the screen describes what the desktop would run.
        if (version == CodeStore.FACTORY) {
            version = store.activeVersion();
        }
        CodeStore.Package hot = version != CodeStore.FACTORY ? store.find(version) : null;
        String what = hot != null ? "热更新版本 " + hot.versionName + "（" + hot.versionCode + "）"
                : CodeShell.emptyShell() ? "空壳：还没有桌面代码"
                : "出厂代码（" + CodeShell.factoryVersion(this) + "）";
        return store.safeMode() ? what + "，安全模式" : what;
    }

    private String rollback() {
        long active = store.activeVersion();
        CodeStore.Package back = store.rollback(active);
        // With a hot version active and no earlier one, rollback still restarts, into factory
        // code; there is nothing to do only when factory code is already active.
        if (back == null && active == CodeStore.FACTORY) {
            return "没有可以退回的版本";
        }
        CodeShell.restart(this);
        return back != null ? "已退回 " + back.versionName + "（" + back.versionCode + "），正在重启"
                : "没有更早的热更新版本，退回出厂代码，正在重启";
    }

    private String checkUpdate() throws Exception {
        long running = CodeShell.runningVersion();
        // Factory code reports FACTORY as its running version, so the factory build's own version
        // is sent to the server instead.
        long current = running != CodeStore.FACTORY ? running : CodeShell.factoryVersion(this);
        JSONObject update = api.otaCheck(api.codeChannel(), current);
        if (!update.optBoolean("update")) {
            return "已经是最新版本";
        }
        String path = update.optString("path");
        if (!api.entitled(path)) {
            return "这台车没有下载这一版的授权";
        }
        File target = new File(getCacheDir(), "code-update");
        // Progress is posted from the download thread: 512 of 2048 bytes shows 25%, and a total of
        // 0 or less shows the byte count instead.
        api.download(path, target, (written, total) -> show(total > 0
                ? "正在下载 " + written * 100 / total + "%" : "正在下载 " + written + " 字节"));
        // The download is removed whether install succeeds or throws; a failed install skips the
        // restart, and its message reaches the status line.
        try {
            CodeShell.install(this, target, update.optString("sha256"), update.optLong("version_code"));
        } finally {
            target.delete();
        }
        CodeShell.restart(this);
        return "新版本 " + update.optString("version_name") + " 已装好，正在重启";
    }

    /** 验证码登录；replaceDeviceId 不为 0 时顶替那台设备。 */
    private void login(long replaceDeviceId) {
        String number = phone.getText().toString().trim();
        String code = smsCode.getText().toString().trim();
        if (number.isEmpty() || code.isEmpty()) {
            status.setText("请填写手机号和验证码");
            return;
        }
        call(() -> {
            JSONObject data;
            try {
                data = api.phoneLogin(number, code, replaceDeviceId);
            } catch (RescueApi.ApiException e) {
                // Only a device-limit refusal that carries data is handled here; every other error
                // goes back to call(), which shows its message.
                if (!CODE_DEVICE_LIMIT.equals(e.code) || e.data == null) {
                    throw e;
                }
                JSONArray list = e.data.optJSONArray("devices");
                // Each listed device becomes a button that repeats the login with that device's
                // id, replacing that device.
                runOnUiThread(() -> showDevices(list));
                return e.getMessage() + "，请选一台设备顶替";
            }
            api.useSession(data, updateEncrypted());
            // The device choice is cleared once a session is in place.
            runOnUiThread(devices::removeAllViews);
            JSONObject user = data.optJSONObject("user");
            return "已登录 " + (user != null ? user.optString("phone") : number);
        });
    }

    private void showDevices(JSONArray list) {
        devices.removeAllViews();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject device = list.optJSONObject(i);
            long id = device.optLong("id");
            button(devices, "顶替 " + device.optString("model") + "（" + id + "）", v -> login(id));
        }
    }

    private void showPlans(JSONArray list) {
        plans.removeAllViews();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject plan = list.optJSONObject(i);
            String code = plan.optString("code");
            text(plans, plan.optString("name") + " " + plan.optString("price"));
            // code is captured per plan, so each trial or buy button acts on its own plan.
            button(plans, "试用", v -> call(() -> {
                api.claimTrial(code, updateEncrypted());
                return "试用已开通";
            }));
            button(plans, "购买", v -> call(() -> {
                JSONObject order = api.createOrder(code, PAY_METHOD, updateEncrypted());
                // Remembered for the order query button.
                orderId = order.optString("order_id");
                return "订单 " + orderId + " 待支付，请扫码：" + order.optString("pay_url");
            }));
        }
    }

    /** keystore 满负荷时不去改加密的登录资料。 */
    private boolean updateEncrypted() {
        return !KeystoreFull.check(store);
    }

    private void call(Call call) {
        status.setText("请稍候…");
        // The waiting text is set on the UI thread, and the call then runs on a new thread, so a
        // call may block on the network without freezing the page.
        new Thread(() -> {
            String result;
            try {
                result = call.run();
            } catch (Exception e) {
                result = e.getMessage();
            }
            show(result);
        }, "code-shell-rescue").start();
    }

    private void show(String text) {
        // Posts to the UI thread, so it can be called from any thread.
        runOnUiThread(() -> status.setText(text));
    }

    private TextView text(ViewGroup parent, String value) {
        TextView view = new TextView(this);
        view.setText(value);
        parent.addView(view);
        return view;
    }

    private Button button(ViewGroup parent, String label, View.OnClickListener listener) {
        Button view = new Button(this);
        view.setText(label);
        view.setOnClickListener(listener);
        parent.addView(view);
        return view;
    }

    private EditText field(ViewGroup parent, String hint, int inputType) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setInputType(inputType);
        parent.addView(view);
        return view;
    }

    private LinearLayout column(ViewGroup parent) {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        parent.addView(view);
        return view;
    }
}
