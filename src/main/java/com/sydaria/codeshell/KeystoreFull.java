/*
 * Detects a keystore overload, records it and honours it for the rest of the current boot. is()
 * finds it in an exception chain, mark() stamps the time into the store state, check() compares
 * that stamp with boot time and simulate() fakes the failure.
 */
package com.sydaria.codeshell;

import android.os.SystemClock;

import java.security.ProviderException;

/**
 * 安全芯片（keystore）操作槽位用满：只有重启车机才能恢复。
 * 碰上一次就记进状态文件，本次开机内不再去碰 keystore。
 */
final class KeystoreFull {

    /** 状态文件里记下标记时间的键。 */
    static final String KEY = "keystoreFull";
    /** 调试用：系统属性为 "1" 时模拟 keystore 满负荷。 */
    static final String PROP_SIMULATE = "carhome.debug.keystoreFull";

    /** 异常链上任何一环是 keystore 的操作槽位用尽。 */
    static boolean is(Throwable t) {
        for (; t != null; t = t.getCause()) {
            String message = t.getMessage();
            if (message != null && (message.contains("Too many operations")
                    || message.contains("Backend busy"))) {
                return true;
            }
        }
        return false;
    }

    static void mark(CodeStore store) {
        long now = System.currentTimeMillis();
        store.update(p -> p.setProperty(KEY, String.valueOf(now)));
    }

    /** 标记晚于本次开机才算数：重启车机后自动失效。 */
    static boolean check(CodeStore store) {
        long marked = CodeStore.longOf(CodeStore.load(store.stateFile()).getProperty(KEY));
        // Boot time is now minus elapsedRealtime. At now 10,000,000 ms with 4,000,000 ms since
        // boot, a mark at 5,000,000 predates this boot and is ignored.
        return marked > System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    static void simulate() {
        if ("1".equals(System.getProperty(PROP_SIMULATE))) {
            throw new ProviderException("Keystore operation failed: Too many operations");
        }
    }

    private KeystoreFull() {
    }
}
