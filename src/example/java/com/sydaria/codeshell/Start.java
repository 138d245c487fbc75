package com.sydaria.codeshell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DeviceKeyStore;
import stubs.VendorServer;

/**
 * 示例：只做宿主那一份。起服务端替身，把应用的 carhome.serverUrl 指过去，注册密钥库替身；
 * Robolectric 经 CodeShellFactory 启动应用后，像车机的启动器那样取应用的启动意图，
 * 向工厂要这个意图指向的页面，打开工厂给的页面并打印页面文字。
 * 运行：mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File packages = new File("target/packages");
        packages.mkdirs();
        VendorServer server = new VendorServer(0, packages);
        server.start();
        try {
            Bundle meta = new Bundle();
            meta.putString(RescueApi.META_SERVER_URL, server.url());
            // Writing meta-data into Robolectric's own package info lets code that reads
            // application meta-data find the server URL.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .applicationInfo.metaData = meta;
            Security.addProvider(new DeviceKeyStore());

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity page = new CodeShellFactory().instantiateActivity(app.getClassLoader(),
                    launch.getComponent().getClassName(), launch);
            // The factory's instance only chooses the class; Robolectric builds a fresh one with
            // the launch intent and runs setup on it.
            page = Robolectric.buildActivity(page.getClass(), launch).setup().get();
            print(page.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    private static void print(View view) {
        // Buttons and edit fields are TextViews too, so their text is printed as well.
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
