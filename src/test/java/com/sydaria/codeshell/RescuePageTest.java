/*
 * Tests the rescue page. It shows the running version, any notice and the keystore warning, and
 * its roll-back, factory-reset and leave-safe-mode buttons change the store and start a restart.
 */
package com.sydaria.codeshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

public class RescuePageTest extends ShellTest {

    /**
     * Clicks, waits for the result text, then expects the next started activity to be
     * RestartActivity, because each successful action restarts the desktop.
     */
    private void press(View page, String button, String result) throws Exception {
        find(page, button).performClick();
        await(() -> text(page).contains(result));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(RestartActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void pageShowsWhatRunsAndItsButtonsActOnTheStore() throws Exception {
        install(101);
        install(102);
        boot(factoryCode());
        store.update(p -> p.setProperty("notice", "新版本 v103 连续启动失败，已自动退回上一版"));
        // Marking the keystore full makes the page show its warning line.
        KeystoreFull.mark(store);
        View page = page();
        assertTrue(text(page).contains("热更新版本 v102（102）"));
        assertTrue(text(page).contains("连续启动失败"));
        assertTrue(text(page).contains("安全芯片暂时满负荷"));

        press(page, "退回上一版", "已退回 v101（101）");
        // Rolling back from 102 to 101 marks 102 bad so it is not picked again.
        assertTrue(store.badVersions().contains(102L));
        press(page, "恢复出厂代码", "已恢复出厂代码");
        assertTrue(store.installed().isEmpty());
        store.update(p -> p.setProperty("safe", "1"));
        press(page, "退出安全模式", "已退出安全模式");
        assertFalse(store.safeMode());

        // After the factory reset no version is left, so roll-back only reports that nothing can
        // be rolled back and starts no restart.
        find(page, "退回上一版").performClick();
        await(() -> text(page).contains("没有可以退回的版本"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void emptyShellAndSafeModeAreShown() {
        store.update(p -> p.setProperty("safe", "1"));
        // With no installed version, the page shows the empty-shell state together with safe mode.
        assertTrue(text(page()).contains("空壳：还没有桌面代码，安全模式"));
    }
}
