/*
 * Makes a code package's resources reachable through the context's existing AssetManager by
 * calling addAssetPath reflectively; lookup or invocation failures propagate as
 * ReflectiveOperationException.
 */
package com.sydaria.codeshell;

import android.content.Context;
import android.content.res.AssetManager;

/** API 30 以下挂代码包资源：反射 AssetManager.addAssetPath。 */
final class LegacyResources {

    static void attach(Context context, String apkPath) throws ReflectiveOperationException {
        AssetManager assets = context.getAssets();
        int cookie = (Integer) AssetManager.class.getMethod("addAssetPath", String.class)
                .invoke(assets, apkPath);
        // cookie 为 0 表示没挂上
        if (cookie == 0) {
            throw new IllegalStateException("挂不上代码包资源：" + apkPath);
        }
    }

    private LegacyResources() {
    }
}
