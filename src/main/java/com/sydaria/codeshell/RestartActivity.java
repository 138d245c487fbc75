/*
 * Shows a waiting text while a worker thread asks CodeShell to stop the desktop processes, waiting
 * up to STOP_TIMEOUT_MS. It then relaunches the app's launch activity in a new task and finishes
 * itself.
 */
package com.sydaria.codeshell;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

/**
 * 救援进程里的重启页：停掉桌面进程，再把应用重新拉起来。
 * 由 {@link CodeShell#restart} 带着 "pids" 启动。
 */
public final class RestartActivity extends Activity {

    /** 等桌面进程全部退出的最长时间。 */
    static final long STOP_TIMEOUT_MS = 5000L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("正在重启桌面…");
        setContentView(text);
        new Thread(() -> {
            // A timeout is only logged; the relaunch below still happens.
            if (!CodeShell.stopDesktop(this, STOP_TIMEOUT_MS)) {
                Log.w(CodeShell.TAG, "桌面进程 " + getIntent().getIntegerArrayListExtra("pids")
                        + " 没能在 " + STOP_TIMEOUT_MS + " ms 内全部退出");
            }
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch != null) {
                startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                Log.w(CodeShell.TAG, "找不到启动页，没法重新拉起桌面");
            }
            // finish runs on the UI thread, after the relaunch has been requested.
            runOnUiThread(this::finish);
        }, "code-shell-restart").start();
    }
}
