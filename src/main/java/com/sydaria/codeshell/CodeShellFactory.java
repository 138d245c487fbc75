/*
 * Takes over how the app's components are created. On the first class-loader request it picks
 * which code this process runs (a hot update package or the code built into the apk), builds a
 * class loader for that code, and stores the result in one shared Boot record. Every later
 * instantiate call reads that record. It either forwards to a component factory loaded from the
 * chosen code or, in the rescue process and in safe mode, returns the shell's own components. The
 * record must exist before any component is created, so instantiateApplication builds it through
 * reflection when the system never called instantiateClassLoader.
 */
package com.sydaria.codeshell;

import android.app.Activity;
import android.app.AppComponentFactory;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import dalvik.system.DelegateLastClassLoader;

import java.io.File;
import java.lang.reflect.Field;

/**
 * 接管组件实例化。
 *
 * 方案：
 *   1. 从 CodeStore 里挑当前该用的代码（热更新包或出厂代码）。
 *   2. 选中热更新包时用 DelegateLastClassLoader 加载它。
 *   3. 把实例化交给代码里的 androidx.core.app.CoreComponentFactory；拿不到时退回 AppComponentFactory。
 *
 * 救援进程和安全模式只实例化壳自己的组件。
 */
public final class CodeShellFactory extends AppComponentFactory {

  /**
   * Shared boot state. It is written only under the class lock and read without it; volatile lets
   * the unlocked fast path see a fully built Boot.
   */
  private static volatile Boot boot;

  @Override
  public ClassLoader instantiateClassLoader(ClassLoader parent, ApplicationInfo aInfo) {
    Boot b = boot;
    // Fast path: the loader is reused only when it was built for the same apk path, so a different
    // sourceDir forces a rebuild below.
    if (b != null && b.sourceDir.equals(aInfo.sourceDir)) return b.loader;

    synchronized (CodeShellFactory.class) {
      // Checked again under the lock so that two threads racing past the fast path build only one
      // Boot.
      if (boot == null || !boot.sourceDir.equals(aInfo.sourceDir)) {
        boot = start(parent, aInfo);
      }
      return boot.loader;
    }
  }

  /**
   * Chooses the code for this process and returns the whole boot record. Selection, decryption and
   * loader failures each fall back to factory code instead of escaping.
   */
  private static Boot start(ClassLoader parent, ApplicationInfo aInfo) {
    String process = Application.getProcessName();
    // The main process is the one whose name equals the package name; every other non-rescue
    // process goes through selectForOther.
    boolean main = aInfo.packageName.equals(process);
    boolean rescue = process != null && process.endsWith(":rescue");
    File filesDir = new File(aInfo.dataDir);
    CodeStore store = new CodeStore(filesDir);

    boolean factoryExists = hasFactoryCode(parent);
    // Without factory code, 0 is passed as the factory version. If the class exists but its
    // version can't be read, factoryVersion returns Long.MAX_VALUE.
    long factoryVersion = factoryExists ? factoryVersion(parent) : 0;
    CodeStore.Selection sel;
    try {
      if (rescue) {
        // 救援进程不加载热更新代码
        sel = new CodeStore.Selection(null, false);
      } else if (main) {
        sel = store.selectForMain(factoryVersion, BuildConfig.SHELL_API);
      } else {
        sel = store.selectForOther(factoryVersion, BuildConfig.SHELL_API);
      }
    } catch (Throwable t) {
      Log.e("CodeShell", "选包失败，用出厂代码", t);
      sel = new CodeStore.Selection(null, false);
    }

    // 加密的包先备好解密，准备不了就用出厂代码
    if (sel.hot != null && sel.hot.encrypted()
        && !prepareEncrypted(store, sel.hot)) {
      sel = new CodeStore.Selection(null, false);
    }

    ClassLoader loader = parent;
    if (sel.hot != null) {
      try {
        // DelegateLastClassLoader searches the package before the parent, so a class in the hot
        // package takes the place of a same-named factory class.
        loader = new DelegateLastClassLoader(
            sel.hot.file.getPath(), nativePath(sel.hot), parent);
      } catch (Throwable t) {
        Log.e("CodeShell", "热更新代码 " + sel.hot.versionName + " 加载失败，用出厂代码", t);
        if (main) store.rollback(sel.hot.versionCode); // 主进程回滚这个版本
        sel = new CodeStore.Selection(null, false);
      }
    }

    // 没出厂代码、也没有热更新代码：进空壳（安全模式）
    if (!factoryExists && sel.hot == null && !rescue) {
      // Safe mode is chosen only when there is neither factory code nor a usable hot package, and
      // never in the rescue process.
      sel = new CodeStore.Selection(null, true);
    }

    // 注册本进程
    if (main || (process != null && process.endsWith(":box"))) {
      // Only the main and :box processes record their pid against the selected version.
      store.recordProcess(android.os.Process.myPid(), sel.version);
    }

    // 供代码查询（系统属性在进程内全局可见）
    if (!factoryExists) System.setProperty("carhome.shell.empty", "1");
    System.setProperty("carhome.code.version", String.valueOf(sel.version));
    // Names the hot package file when one was chosen, otherwise the installed apk.
    System.setProperty("carhome.code.apk",
        sel.hot != null ? sel.hot.file.getPath() : aInfo.sourceDir);
    System.setProperty("carhome.shell.api", String.valueOf(BuildConfig.SHELL_API));
    System.setProperty("carhome.code.factoryVersion", String.valueOf(factoryVersion));
    if (sel.hot != null) System.setProperty("carhome.code.versionName", sel.hot.versionName);

    // 代码自己的组件工厂接管实例化。
    // 安全模式/救援进程用壳自己的 AppComponentFactory。
    AppComponentFactory delegate;
    // Shell-only processes never load a factory from the code, so none of its components can be
    // created.
    if (rescue || sel.safeMode) {
      delegate = new AppComponentFactory();
    } else {
      try {
        // Loaded and initialized through the chosen loader, so the factory comes from the hot
        // package when one is active and from the factory code otherwise.
        Class<?> cls = Class.forName(
            "androidx.core.app.CoreComponentFactory", true, loader);
        delegate = (AppComponentFactory) cls.getDeclaredConstructor().newInstance();
      } catch (Throwable t) {
        // 拿不到就退回 AppComponentFactory
        delegate = new AppComponentFactory();
      }
    }

    if (main) {
      Log.i("CodeShell", "主进程加载代码 "
          + (sel.hot != null ? sel.hot.versionName + "(" + sel.version + ")"
          : !factoryExists ? "无（空壳，等下载）" : "出厂(" + factoryVersion + ")")
          + (sel.safeMode ? " 安全模式" : ""));
    }
    // sourceDir is kept so instantiateClassLoader can tell whether a later call refers to the same
    // apk.
    return new Boot(aInfo.sourceDir, loader, delegate, sel, process, main, rescue, store,
        aInfo.packageName);
  }

  /**
   * 准备加密代码，最多试 3 次，每次失败后等一会儿再试。
   * keystore 满了就标记下来，不再重试。
   */
  private static boolean prepareEncrypted(CodeStore store, CodeStore.Package pkg) {
    // Waits 500 ms after the first failure and 1000 ms after the second, with no wait after the
    // third, so retrying adds at most 1.5 s.
    for (int i = 1; i <= 3; i++) {
      try {
        CodeRuntime.prepare(store, pkg);
        return true;
      } catch (Throwable t) {
        Log.e("CodeShell", "加密代码 " + pkg.versionName + " 第 " + i + " 次解密失败", t);
        // A full keystore is recorded in the store and ends the retries at once, because retrying
        // cannot help.
        if (KeystoreFull.is(t)) {
          KeystoreFull.mark(store);
          return false;
        }
        if (i < 3) {
          try { Thread.sleep(500L * i); } catch (InterruptedException e) {
            // Restores the interrupt flag and gives up, so the caller falls back to factory code.
            Thread.currentThread().interrupt();
            return false;
          }
        }
      }
    }
    return false;
  }

  private static boolean hasFactoryCode(ClassLoader parent) {
    try {
      // initialize=false checks that the class exists without running its static initializer.
      Class.forName("com.sydaria.BuildConfig", false, parent);
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  private static long factoryVersion(ClassLoader parent) {
    try {
      Class<?> bc = Class.forName("com.sydaria.BuildConfig", true, parent);
      // VERSION_CODE is read as an int and widened to long.
      return bc.getField("VERSION_CODE").getInt(null);
    } catch (Throwable t) {
      Log.e("CodeShell", "读不到出厂版本号", t);
      // 出厂版本未知时按最大值算
      return Long.MAX_VALUE;
    }
  }

  /** 选中代码的 native 库目录：apk!/lib/<abi>；没有匹配的 ABI 时返回 null。 */
  private static String nativePath(CodeStore.Package pkg) {
    // Only ABIs matching this process's bitness count, in the system's preference order, and the
    // first one the package also lists wins. For example, a 64-bit process with [arm64-v8a] and
    // abis "armeabi-v7a, arm64-v8a" returns file + "!/lib/arm64-v8a"; trim handles the spaces.
    String[] abis = android.os.Process.is64Bit() ? Build.SUPPORTED_64_BIT_ABIS : Build.SUPPORTED_32_BIT_ABIS;
    for (String abi : abis) {
      for (String has : pkg.abis.split(",")) {
        if (abi.equals(has.trim())) {
          return pkg.file.getPath() + "!/lib/" + abi;
        }
      }
    }
    return null;
  }

  // ---- 兜底：没走 instantiateClassLoader 时，反射 ActivityThread 换掉 LoadedApk 的 classloader。 ----

  private static ClassLoader startLegacy(ClassLoader golden) {
    synchronized (CodeShellFactory.class) {
      // Another caller already finished booting, so that loader is reused and nothing is replaced
      // a second time.
      if (boot != null) return boot.loader;
      try {
        Class<?> at = Class.forName("android.app.ActivityThread");
        Object thread = at.getMethod("currentActivityThread").invoke(null);
        // Reads the bound application data to get the LoadedApk and ApplicationInfo, because no
        // ApplicationInfo was handed in.
        Object data = field(at, "mBoundApplication").get(thread);
        Object loadedApk = field(data.getClass(), "info").get(data);
        ApplicationInfo aInfo = (ApplicationInfo) field(data.getClass(), "appInfo").get(data);

        Boot b = start(golden, aInfo);
        // The LoadedApk loader and the thread's context loader are swapped only when a hot loader
        // was chosen; with factory code the original loader stays.
        if (b.loader != golden) {
          field(loadedApk.getClass(), "mClassLoader").set(loadedApk, b.loader);
          Thread.currentThread().setContextClassLoader(b.loader);
        }
        boot = b;
        return b.loader;
      } catch (ReflectiveOperationException | RuntimeException e) {
        // Reflection and runtime failures become one IllegalStateException, so startup stops
        // instead of running with a half-replaced loader.
        throw new IllegalStateException("热更新壳在这个系统上接管不了启动", e);
      }
    }
  }

  private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
    Field f = cls.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  private static Boot boot() {
    Boot b = boot;
    if (b == null) throw new IllegalStateException("热更新壳还没初始化");
    return b;
  }

  @Override
  public Application instantiateApplication(ClassLoader cl, String className)
      throws InstantiationException, IllegalAccessException, ClassNotFoundException {
    // When instantiateClassLoader never ran, the loader built by the fallback replaces the one the
    // system passed in.
    if (boot == null) cl = startLegacy(cl);
    Boot b = boot();
    // Shell-only processes get a plain Application, so none of the code's startup logic runs.
    if (b.shellOnly()) {
      // 只用壳自己的 Application，不实例化代码的
      if (b.main) watchSafeMode(b);
      return new Application();
    }
    Application app = b.delegate.instantiateApplication(cl, className);
    if (b.main) watchMainProcess(b, app);
    // API 30 以下，在跑热更新代码的主进程和 :box 进程里记录崩溃
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && b.selection.hot != null
        && (b.main || (b.process != null && b.process.endsWith(":box")))) {
      watchCrashes(b);
    }
    return app;
  }

  /**
   * 主进程：8 秒后扫描各进程上次的退出并弹出提示，30 秒后标记当前版本健康。
   */
  private static void watchMainProcess(Boot b, Application app) {
    // Both tasks are posted to the main looper but do their store work on new threads, keeping
    // disk access off the UI thread; only the toast goes back to the UI thread.
    android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());
    ui.postDelayed(() -> new Thread(() -> {
      b.store.scanExits(app, b.packageName);
      String notice = b.store.takeNotice();
      if (notice != null) ui.post(() -> android.widget.Toast
          .makeText(app, notice, android.widget.Toast.LENGTH_LONG).show());
    }, "code-shell-exits").start(), 8000);
    // The version recorded at boot is marked healthy once CodeStore.HEALTHY_MS has passed in this
    // process.
    ui.postDelayed(() -> new Thread(() -> b.store.markHealthy(b.selection.version),
        "code-shell-healthy").start(), CodeStore.HEALTHY_MS);
  }

  /**
   * 记录本进程未捕获的 Java 异常，再交给原来的处理器。
   */
  private static void watchCrashes(Boot b) {
    Thread.UncaughtExceptionHandler prior = Thread.getDefaultUncaughtExceptionHandler();
    // The previous handler is captured first so that the chain is kept; if it was null, the crash
    // is only recorded.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
      try {
        b.store.recordCrash(b.selection.version);
      } catch (Throwable ignored) {
        // 记录失败也照样交给原来的处理器
      }
      if (prior != null) prior.uncaughtException(thread, e);
    });
  }

  /**
   * 主进程只开壳自己的页面时记一条警告。
   */
  private static void watchSafeMode(Boot b) {
    Log.w("CodeShell", CodeShell.emptyShell()
        ? "空壳里没有可用的桌面代码，只开下载/救援页"
        : "出厂代码连续启动失败，主进程进入安全模式，只开救援页");
  }

  @Override
  public Activity instantiateActivity(ClassLoader cl, String className, Intent intent)
      throws InstantiationException, IllegalAccessException, ClassNotFoundException {
    Boot b = boot();
    if (b.shellOnly()) {
      // 只放行壳自己的重启页，其余一律救援页
      if (className.equals(RestartActivity.class.getName())) return new RestartActivity();
      return new RescueActivity();
    }
    return b.delegate.instantiateActivity(cl, className, intent);
  }

  @Override
  public Service instantiateService(ClassLoader cl, String className, Intent intent)
      throws InstantiationException, IllegalAccessException, ClassNotFoundException {
    Boot b = boot();
    // Shell-only processes get placeholder services, receivers and providers in place of the
    // code's classes.
    if (b.shellOnly()) return new Placeholders.IdleService();
    return b.delegate.instantiateService(cl, className, intent);
  }

  @Override
  public BroadcastReceiver instantiateReceiver(ClassLoader cl, String className, Intent intent)
      throws InstantiationException, IllegalAccessException, ClassNotFoundException {
    Boot b = boot();
    if (b.shellOnly()) return new Placeholders.SafeModeReceiver();
    return b.delegate.instantiateReceiver(cl, className, intent);
  }

  @Override
  public ContentProvider instantiateProvider(ClassLoader cl, String className)
      throws InstantiationException, IllegalAccessException, ClassNotFoundException {
    Boot b = boot();
    if (b.shellOnly()) return new Placeholders.EmptyProvider();
    return b.delegate.instantiateProvider(cl, className);
  }

  /**
   * Snapshot of one boot decision; all fields are final, so it can be read without locking once it
   * is published.
   */
  static final class Boot {
    final String sourceDir;
    final ClassLoader loader;
    final AppComponentFactory delegate;
    final CodeStore.Selection selection;
    final String process;
    final boolean main;
    final boolean rescue;
    final CodeStore store;
    final String packageName;    // 给 scanExits 用

    Boot(String sourceDir, ClassLoader loader, AppComponentFactory delegate,
         CodeStore.Selection selection, String process, boolean main, boolean rescue,
         CodeStore store, String packageName) {
      this.sourceDir = sourceDir;
      this.loader = loader;
      this.delegate = delegate;
      this.selection = selection;
      this.process = process;
      this.main = main;
      this.rescue = rescue;
      this.store = store;
      this.packageName = packageName;
    }

    /**
     * True in the rescue process or in safe mode; every instantiate method checks this before
     * delegating.
     */
    boolean shellOnly() {
      return rescue || selection.safeMode;
    }
  }
}
