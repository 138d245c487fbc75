/*
 * Tests restart. CodeShell.restart starts RestartActivity with the pids of the desktop process,
 * leaving out the rescue process. RestartActivity kills them, finishes, and relaunches the
 * launcher activity from the manifest. A real child process stands in for the desktop, and a
 * watcher thread ends it when the shadow records the kill.
 */
package com.sydaria.codeshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;

public class RestartTest extends ShellTest {

    private static ActivityManager.RunningAppProcessInfo process(String name, int pid) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(name, pid, null);
        // The uid is set to this app's uid so the entry counts as one of its own processes.
        info.uid = Process.myUid();
        return info;
    }

    @Test
    public void restartStopsTheDesktopAndLaunchesItAgain() throws Exception {
        // 桌面进程是一个真的子进程；宿主收到 killProcess 就结束它
        java.lang.Process desk = new ProcessBuilder("sleep", "60").start();
        // The pid of a real `sleep` process, so aliveness can be checked after the kill.
        int pid = (int) desk.pid();
        String pkg = app.getPackageName();
        // The second entry uses the rescue-process suffix and pid + 1; it must not appear in the
        // restart's pid list.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(
                process(pkg, pid), process(pkg + CodeShell.RESCUE_PROCESS_SUFFIX, pid + 1)));
        // This daemon thread spins until ShadowProcess records the kill, then destroys the child.
        // Being a daemon, it cannot keep the JVM alive if the kill never comes.
        Thread kernel = new Thread(() -> {
            while (!ShadowProcess.wasKilled(pid)) Thread.onSpinWait();
            desk.destroy();
        });
        kernel.setDaemon(true);
        kernel.start();
        // 拉起的启动页来自项目自己的清单
        ComponentName launcher = new ComponentName(pkg, "com.sydaria.desktop.MainActivity");

        CodeShell.restart(app);
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(RestartActivity.class.getName(), restart.getComponent().getClassName());
        // Only the desktop pid is passed; the rescue process is left out.
        assertEquals(Arrays.asList(pid), restart.getIntegerArrayListExtra("pids"));

        RestartActivity page = Robolectric.buildActivity(RestartActivity.class, restart).setup().get();
        // RestartActivity finishes itself once it has killed the pids and started the launcher.
        await(page::isFinishing);
        assertTrue(ShadowProcess.wasKilled(pid));
        assertFalse(desk.isAlive());
        assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
    }
}
