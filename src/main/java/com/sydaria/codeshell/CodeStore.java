/*
 * Keeps the installed hot-update versions on disk and decides which one each process runs.
 * installed() turns the .meta files into Package records, newest first. selectForMain() picks a
 * candidate and counts a start attempt. markHealthy(), forgiveStart(), recordCrash() and
 * scanExits() later clear those counters or add to them, and may mark a version bad. The shared
 * state file is written only through update(), which takes a cross-process file lock, reloads the
 * file, applies one change and replaces the file by renaming a temp file. The read-only getters
 * load the state without the lock, and every package deletion runs outside the lock.
 */
package com.sydaria.codeshell;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * 热更已安装版本的本地仓库：管理各版本的包文件、元数据与选包状态（坏版本、启动失败计数、崩溃记录）。
 *
 * 目录布局：
 * <pre>
 * files/code/
 *   &lt;versionCode&gt;.apk    明文热更包
 *   &lt;versionCode&gt;.chc    加密热更包
 *   &lt;versionCode&gt;.grant  加密包对应的授权文件
 *   &lt;versionCode&gt;.meta   版本元数据（versionCode / format / size / sha256 / minShell / abis / plainSize）
 *   state                    Properties：bad / active / safe / attempts.* / crashes.* / pid.* / notice
 *   state.lock               状态文件写入锁（多个进程可能并发写入）
 * no_backup/code-run/
 *   &lt;versionCode&gt;.apk    加密包的运行副本
 * </pre>
 */
public final class CodeStore {

    /** 启动后存活这么久才判定为健康。 */
    static final long HEALTHY_MS = 30_000L;
    /** 同一版本连续启动失败达到此次数即判为坏版本。 */
    static final int MAX_START_FAILURES = 2;
    /** 出厂代码连续启动失败达到此次数即进入安全模式。 */
    static final int MAX_FACTORY_FAILURES = 3;
    /** 崩溃统计窗口与阈值：窗口内崩溃达到 MAX_CRASHES 次即判为坏版本。 */
    static final long CRASH_WINDOW_MS = 86_400_000L;
    static final int MAX_CRASHES = 3;

    /** 包格式：明文 apk / 加密包。 */
    static final int FORMAT_PLAIN = 1;
    static final int FORMAT_ENCRYPTED = 2;

    /**
     * Version 0 stands for the built-in code: it is written as active "0" and counted under
     * "attempts.0". Because longOf() returns 0 for a missing or unparseable value, an absent
     * active entry also reads as factory.
     */
    public static final long FACTORY = 0L;

    /**
     * Holds the package files, the .meta files and the state and state.lock files.
     */
    final File dir;
    /** 加密包的运行副本目录。 */
    final File runDir;

    /** @param dataDir 应用私有数据根（ApplicationInfo.dataDir） */
    public CodeStore(File dataDir) {
        dir = new File(dataDir, "files/code");
        runDir = new File(dataDir, "no_backup/code-run");
    }

    File cipher(long version) { return new File(dir, version + ".chc"); }
    File grant(long version) { return new File(dir, version + ".grant"); }
    File runApk(long version) { return new File(runDir, version + ".apk"); }

    public static CodeStore of(Context c) { return new CodeStore(new File(c.getApplicationInfo().dataDir)); }

    File apk(long version) { return new File(dir, version + ".apk"); }

    File meta(long version) { return new File(dir, version + ".meta"); }

    /**
     * 列出完整可用的已安装版本：.meta 可解析、包文件存在且大小与记录一致，
     * 加密包还须有 .grant。按 versionCode 从新到旧排列。
     */
    public List<Package> installed() {
        List<Package> list = new ArrayList<>();
        // The pattern accepts only all-digit names, so a leftover temp file such as
        // "5.meta.1234.tmp" from writeAtomically() is never parsed as metadata.
        File[] metas = dir.listFiles((d, n) -> n.matches("\\d+\\.meta"));
        // listFiles() gives null when the directory does not exist or cannot be read, which yields
        // an empty list.
        if (metas == null) return list;
        for (File m : metas) {
            Properties p = load(m);
            try {
                // The version comes from the file's contents, not its name. A missing versionCode
                // or size makes the parse throw a NumberFormatException, which the catch below
                // turns into a skip.
                long versionCode = Long.parseLong(p.getProperty("versionCode"));
                int format = Integer.parseInt(p.getProperty("format", String.valueOf(FORMAT_PLAIN)));
                File apk;
                if (format == FORMAT_ENCRYPTED) {
                    apk = cipher(versionCode);
                } else if (format == FORMAT_PLAIN) {
                    apk = apk(versionCode);
                } else {
                    continue;
                }
                // Size is checked against the stored file: the cipher file for encrypted packages
                // and the .apk for plain ones. Only the cipher file and its grant must exist; the
                // run copy is not checked here.
                if (apk.isFile()
                         && apk.length() == Long.parseLong(p.getProperty("size"))
                        && (format != FORMAT_ENCRYPTED || grant(versionCode).isFile())) {
                    // 加密包运行时使用 runApk 副本，原加密文件作为 source
                    File run = runApk(versionCode);
                    // For encrypted packages, file is the run-copy path, which may not exist yet,
                    // and source is the cipher file. A missing plainSize becomes 0.
                    list.add(new Package(versionCode, p.getProperty("versionName", ""),
                            p.getProperty("sha256", ""), Integer.parseInt(p.getProperty("minShell", "1")),
                            p.getProperty("abis", ""), format == FORMAT_ENCRYPTED ? run : apk, format,
                            format == FORMAT_ENCRYPTED ? apk : null,
                            longOf(p.getProperty("plainSize"))));
                }
            } catch (RuntimeException e) {
                // meta 损坏：跳过
            }
        }
        // Sorting newest first lets selectForMain() try the highest version first and lets
        // rollback() return the first non-bad entry.
        Collections.sort(list, (a, b) -> Long.compare(b.versionCode, a.versionCode));
        return list;
    }

    /**
     * Rescans the directory on every call; returns null when the version is not installed or is
     * incomplete.
     */
    Package find(long version) {
        for (Package p : installed()) {
            if (p.versionCode == version) return p;
        }
        return null;
    }

    /**
     * 主进程启动时的选包决策（在状态锁内原子完成）：
     * 取最高的非坏候选（版本高于宿主、minShell 与宿主一致且不低于 3），启动计数 +1；
     * 连续失败达 {@link #MAX_START_FAILURES} 的候选判为坏版本并删除，改试次新版本。
     * 没有可用候选时使用出厂代码，出厂代码连续失败达 {@link #MAX_FACTORY_FAILURES} 次则进入安全模式。
     */
    Selection selectForMain(long hostVersion, int hostMin) {
        // The package list is read before the lock is taken; only the state decisions are atomic.
        List<Package> list = installed();
        // One-element holder, because the lambda cannot assign a local variable.
        Selection[] out = new Selection[1];
        List<Long> evicted = new ArrayList<>();
        update(p -> {
            TreeSet<Long> bad = longs(p.getProperty("bad"));
            Package pick = null;
            for (Package pk : list) {
                if (pk.versionCode <= hostVersion) continue;
                if (pk.minShell != hostMin) continue;
                if (pk.minShell < CodeShell.OLDEST_SHELL_API) continue;
                if (bad.contains(pk.versionCode)) continue;
                // The counter is raised before the version runs and is cleared only by
                // markHealthy(). With host 10, version 14 at attempts 2 and version 12 at 0: 14
                // becomes bad and is evicted, then 12 is set to attempts 1 and becomes active.
                // Each version therefore gets two starts before it is rejected on the third.
                int fails = intOf(p.getProperty("attempts." + pk.versionCode));
                if (fails >= MAX_START_FAILURES) {
                    // 此版已达连续失败上限：判为坏版本，退到次新版本
                    bad.add(pk.versionCode);
                    evicted.add(pk.versionCode);
                    p.remove("attempts." + pk.versionCode);
                    p.setProperty("notice", "新版本 " + pk.versionName + " 连续启动失败，已自动退回上一版");
                    continue;
                }
                p.setProperty("attempts." + pk.versionCode, String.valueOf(fails + 1));
                p.setProperty("active", String.valueOf(pk.versionCode));
                p.remove("safe");
                pick = pk;
                break;
            }
            // The bad set is written back even when unchanged, which normalises its order and
            // format.
            p.setProperty("bad", join(bad));
            if (pick != null) {
                out[0] = new Selection(pick, false);
                return;
            }
            // 没有可用候选：使用出厂代码，连续失败过多则进入安全模式
            int fails = intOf(p.getProperty("attempts.0"));
            boolean safe = fails >= MAX_FACTORY_FAILURES;
            if (safe) {
                p.setProperty("safe", "1");
            } else {
                p.setProperty("attempts.0", String.valueOf(fails + 1));
                p.remove("safe");
            }
            p.setProperty("active", "0");
            out[0] = new Selection(null, safe);
        });
        // Evicted files are deleted only after the lock is released; their versions stay in the
        // bad set.
        for (long v : evicted) deletePackage(v);
        return out[0];
    }

    /**
     * 非主进程的只读选包：跟随主进程已选定的 active，不参与坏版决策。
     */
    Selection selectForOther(long hostVersion, int hostMin) {
        // Reads active without the lock. A missing or zero active value means the built-in code.
        long active = longOf(load(stateFile()).getProperty("active"));
        if (active == 0) return new Selection(null, false);
        Package p = find(active);
        // Re-applies the host-version and minShell filters, so a stale active value for an
        // incompatible package falls back to the built-in code.
        if (p == null || p.versionCode <= hostVersion
                || p.minShell != hostMin || p.minShell < CodeShell.OLDEST_SHELL_API) return new Selection(null, false);
        return new Selection(p, false);
    }

    /**
     * 版本启动健康：清除启动失败计数与安全模式；
     * 比它旧的版本只保留最新的一个非坏版本作为回退，其余删除。
     */
    void markHealthy(long versionCode) {
        update(p -> {
            // Also clears the factory counter and safe flag, so any healthy start ends safe mode.
            p.remove("attempts." + versionCode);
            p.remove("attempts.0");
            p.remove("safe");
        });
        if (versionCode == FACTORY) return;
        TreeSet<Long> bad = badVersions();
        boolean newest = true;
        // The list is newest first, so the first older non-bad version is kept. Example: healthy
        // 12 with 14, 12, 11(bad), 10, 9 installed keeps 14 and 12, deletes 11, keeps 10 and
        // deletes 9.
        for (Package p : installed()) {
            if (p.versionCode >= versionCode) continue;
            if (newest && !bad.contains(p.versionCode)) {
                newest = false; // 保留作为回退版本
            } else {
                deletePackage(p.versionCode);
            }
        }
    }

    /** 撤销一次启动失败计数。 */
    void forgiveStart(long versionCode) {
        update(p -> {
            String key = "attempts." + versionCode;
            int fails = intOf(p.getProperty(key));
            // A count of 0 or 1 drops the key entirely; 2 becomes 1.
            if (fails <= 1) {
                p.remove(key);
            } else {
                p.setProperty(key, String.valueOf(fails - 1));
            }
        });
    }

    /** 记录进程 pid 所运行的代码版本。 */
    void recordProcess(int pid, long version) {
        update(p -> {
            p.setProperty("pid." + pid, String.valueOf(version));
            // The timestamp lets the pruning below drop the oldest pid entries first.
            p.setProperty("pidtime." + pid, String.valueOf(System.currentTimeMillis()));
            // 有上限：只保留最近的 40 条
            List<String> keys = new ArrayList<>();
            for (String k : p.stringPropertyNames()) {
                if (k.startsWith("pid.")) keys.add(k);
            }
            if (keys.size() > 40) {
                // Sorted ascending by pidtime; an entry without a timestamp counts as 0 and goes
                // first. With 41 entries, only the oldest is removed along with its pidtime key.
                Collections.sort(keys, (a, b) -> Long.compare(
                        longOf(p.getProperty("pidtime." + a.substring(4))),
                        longOf(p.getProperty("pidtime." + b.substring(4)))));
                for (String k : keys.subList(0, keys.size() - 40)) {
                    p.remove(k);
                    p.remove("pidtime." + k.substring(4));
                }
            }
        });
    }

    /**
     * 读取系统记录的进程退出原因（API 30 起），把主进程与 :box 进程的崩溃、ANR 与初始化失败
     * 计到对应版本上；窗口内崩溃过多的版本判为坏版本并删除（当前进程正在运行的版本除外）。
     */
    void scanExits(Context ctx, String hostPkg) {
        // ApplicationExitInfo only exists from API 30 (R).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        ActivityManager am = ctx.getSystemService(ActivityManager.class);
        List<ApplicationExitInfo> exits;
        try {
            // A null package asks for the caller's own package; pid 0 means all pids; at most 30
            // records are returned.
            exits = am.getHistoricalProcessExitReasons(null, 0, 30);
        } catch (RuntimeException e) {
            return;
        }
        List<Long> revoked = new ArrayList<>();
        update(p -> {
            // exit.checked is a timestamp watermark, so each exit record is counted at most once
            // across calls. It advances over every newer record, including records filtered out
            // below.
            long checked = longOf(p.getProperty("exit.checked"));
            long now = System.currentTimeMillis();
            TreeSet<Long> bad = longs(p.getProperty("bad"));
            long newest = checked;
            for (ApplicationExitInfo e : exits) {
                if (e.getTimestamp() <= checked) continue;
                newest = Math.max(newest, e.getTimestamp());
                String pn = e.getProcessName();
                if (!hostPkg.equals(pn) && !(hostPkg + ":box").equals(pn)) continue;
                int reason = e.getReason();
                if (reason != ApplicationExitInfo.REASON_CRASH_NATIVE
                        && reason != ApplicationExitInfo.REASON_CRASH
                        && reason != ApplicationExitInfo.REASON_ANR
                        && reason != ApplicationExitInfo.REASON_INITIALIZATION_FAILURE) continue;
                // The pid is mapped to a version through recordProcess() entries. Unknown pids and
                // pids that ran the built-in code are ignored.
                String pidv = p.getProperty("pid." + e.getPid());
                if (pidv == null || longOf(pidv) == FACTORY) continue;
                List<Long> list = new ArrayList<>();
                // The crashes key uses the stored version string, which matches the key
                // recordCrash() builds for the same version.
                for (long t : longs(p.getProperty("crashes." + pidv))) {
                    if (now - t < CRASH_WINDOW_MS) list.add(t);
                }
                list.add(e.getTimestamp());
                // An already-bad version keeps accumulating timestamps instead of being marked
                // again.
                if (list.size() >= MAX_CRASHES && !bad.contains(longOf(pidv))) {
                    bad.add(longOf(pidv));
                    revoked.add(longOf(pidv));
                    p.remove("crashes." + pidv);
                    p.setProperty("notice", "新版本运行不稳定（24 小时内崩溃 "
                            + list.size() + " 次），下次启动自动退回上一版");
                } else {
                    p.setProperty("crashes." + pidv, join(list));
                }
            }
            p.setProperty("exit.checked", String.valueOf(newest));
            p.setProperty("bad", join(bad));
        });
        for (long v : revoked) {
            // A revoked version is not deleted when it matches the version in the
            // carhome.code.version system property. A missing property reads as 0.
            if (v != longOf(System.getProperty("carhome.code.version"))) deletePackage(v);
        }
    }

    /** 记录一次崩溃；窗口内崩溃过多的版本判为坏版本。 */
    void recordCrash(long version) {
        if (version == FACTORY) return;
        update(p -> {
            long now = System.currentTimeMillis();
            TreeSet<Long> bad = longs(p.getProperty("bad"));
            List<Long> list = new ArrayList<>();
            // Example: stored crashes at now−30h and now−2h plus this one keep only two, so they
            // are stored. A third crash within 24 hours marks the version bad.
            for (long t : longs(p.getProperty("crashes." + version))) {
                if (now - t < CRASH_WINDOW_MS) list.add(t);
            }
            list.add(now);
            if (list.size() >= MAX_CRASHES && !bad.contains(version)) {
                bad.add(version);
                p.remove("crashes." + version);
                p.setProperty("notice", "新版本运行不稳定（24 小时内崩溃 "
                        + list.size() + " 次），下次启动自动退回上一版");
            } else {
                p.setProperty("crashes." + version, join(list));
            }
            p.setProperty("bad", join(bad));
        });
    }

    public TreeSet<Long> badVersions() { return longs(load(stateFile()).getProperty("bad")); }

    public long activeVersion() { return longOf(load(stateFile()).getProperty("active")); }

    public boolean safeMode() { return "1".equals(load(stateFile()).getProperty("safe")); }

    /** 取出并清除一次性通知文本。 */
    public String takeNotice() {
        String[] out = new String[1];
        // Reading and removing under one lock means only one caller receives a given notice. The
        // result is null when there is none or the update failed.
        update(p -> {
            out[0] = p.getProperty("notice");
            p.remove("notice");
        });
        return out[0];
    }

    /**
     * 删除所有已安装版本，清除启动失败与崩溃计数，回到出厂代码。
     */
    public void resetToFactory() {
        // Files are deleted before the state change. The bad set and the pid records are left as
        // they are.
        for (Package p : installed()) deletePackage(p.versionCode);
        update(p -> {
            for (String k : p.stringPropertyNames()) {
                if (k.startsWith("attempts.") || k.startsWith("crashes.")) p.remove(k);
            }
            p.remove("safe");
            p.setProperty("active", "0");
        });
    }

    /**
     * 手动回退一级：把当前版本标为坏版本并删除，再返回剩余版本中最新的非坏版本。
     *
     * @param version 当前生效的版本；为 FACTORY 时只查找可用版本
     * @return 最新的非坏版本，没有则为 null
     */
    public Package rollback(long version) {
        // Example: with 14 active and 12, 11 installed (none bad), 14 is marked bad and deleted
        // and 12 is returned.
        if (version != FACTORY) {
            // 将当前版本先标为坏版本
            update(p -> {
                TreeSet<Long> bad = longs(p.getProperty("bad"));
                bad.add(version);
                p.setProperty("bad", join(bad));
                p.remove("safe");
                p.remove("attempts.0");
            });
            deletePackage(version);
        }
        // The bad set is read after the update above, so the version just rejected is excluded.
        TreeSet<Long> bad = badVersions();
        for (Package p : installed()) {
            if (!bad.contains(p.versionCode)) return p;
        }
        return null;
    }

    /** 退出安全模式并清除出厂代码的启动失败计数。 */
    public void clearSafeMode() {
        update(p -> {
            p.remove("safe");
            p.remove("attempts.0");
        });
    }

    /** 接受某个版本：移出坏版本集合，清除其启动失败与崩溃计数。 */
    void accept(long version) {
        update(p -> {
            TreeSet<Long> bad = longs(p.getProperty("bad"));
            // Clearing crash history too means the version starts over with a full crash
            // allowance.
            bad.remove(version);
            p.setProperty("bad", join(bad));
            p.remove("attempts." + version);
            p.remove("crashes." + version);
            p.remove("safe");
        });
    }

    void writeMeta(long version, Properties meta) throws IOException {
        // Written by temp-file rename, so installed() never sees a half-written .meta.
        writeAtomically(meta(version), meta);
    }

    void deletePackage(long version) {
        // All five paths are deleted whatever the format; missing files and failed deletes are
        // ignored.
        meta(version).delete();
        apk(version).delete();
        cipher(version).delete();
        grant(version).delete();
        runApk(version).delete();
    }

    File stateFile() { return new File(dir, "state"); }

    /** 一个已安装的热更版本。 */
    public static final class Package {
        public final long versionCode;
        public final String versionName;
        public final String sha256;
        public final int minShell;
        public final String abis;
        /**
         * The path the code is run from: the .apk for plain packages, the run copy for encrypted
         * ones.
         */
        public final File file;
        public final int format;
        /** 加密包的原始加密文件；明文包为 null。 */
        final File source;
        final long plainSize;

        Package(long versionCode, String versionName, String sha256,
                int minShell, String abis, File file, int format, File source, long plainSize) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.sha256 = sha256;
            this.minShell = minShell;
            this.abis = abis;
            this.file = file;
            this.format = format;
            this.source = source;
            this.plainSize = plainSize;
        }

        public boolean encrypted() {
            return format == FORMAT_ENCRYPTED;
        }
    }

    /** 选包结果。 */
    static final class Selection {
        /** 选中的热更包；null 表示使用出厂代码。 */
        final Package hot;
        /** 选中的版本号；出厂代码为 FACTORY。 */
        final long version;

        final boolean safeMode;

        Selection(Package hot, boolean safeMode) {
            this.hot = hot;
            // Derived from hot, so a null package always reports FACTORY.
            this.version = hot == null ? FACTORY : hot.versionCode;
            this.safeMode = safeMode;
        }
    }

    interface Mutation {
        void apply(Properties p);
    }

    /** 在文件锁内读取、修改并写回状态文件。 */
    void update(Mutation mutation) {
        // The directory must exist before the lock file can be created.
        dir.mkdirs();
        // 文件锁跨进程互斥
        try (RandomAccessFile raf = new RandomAccessFile(new File(dir, "state.lock"), "rw");
             FileLock ignored = raf.getChannel().lock()) {
            Properties p = load(stateFile());
            mutation.apply(p);
            writeAtomically(stateFile(), p);
        } catch (IOException | RuntimeException e) {
            Log.w("CodeShell", "选包状态写入失败", e);
        }
    }

    static Properties load(File f) {
        Properties p = new Properties();
        // A missing file gives empty properties; a malformed one keeps whatever was read before
        // the error.
        try (FileInputStream in = new FileInputStream(f)) {
            p.load(in);
        } catch (IOException | IllegalArgumentException ignored) {
            // 不存在或损坏：返回已读到的内容
        }
        return p;
    }

    static void writeAtomically(File f, Properties p) throws IOException {
        // The pid in the temp name stops two processes writing the same temp file; it stays
        // outside the digit-only .meta pattern.
        File tmp = new File(f.getParentFile(), f.getName() + "." + android.os.Process.myPid() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            p.store(out, null);
            // Syncing before the rename makes sure the renamed file holds the full contents.
            out.getFD().sync();
        }
        if (!tmp.renameTo(f)) {
            tmp.delete();
            throw new IOException("改名失败：" + f);
        }
    }

    /**
     * Parses a comma list into a sorted set without duplicates. Blanks and non-numbers are
     * dropped, so "3, ,x,1,3" gives {1,3}.
     */
    static TreeSet<Long> longs(String v) {
        TreeSet<Long> set = new TreeSet<>();
        if (v == null) return set;
        for (String s : v.split(",")) {
            s = s.trim();
            if (s.isEmpty()) continue;
            try { set.add(Long.parseLong(s)); } catch (NumberFormatException ignored) {}
        }
        return set;
    }

    /**
     * Writes ascending comma-separated values that longs() reads back unchanged.
     */
    static String join(Iterable<Long> set) {
        StringBuilder sb = new StringBuilder();
        for (long v : set) {
            if (sb.length() > 0) sb.append(',');
            sb.append(v);
        }
        return sb.toString();
    }

    /**
     * null or unparseable input gives 0, so a missing counter reads as zero failures.
     */
    static int intOf(String v) {
        if (v == null) return 0;
        try { return Integer.parseInt(v.trim()); } catch (NumberFormatException e) { return 0; }
    }

    static long longOf(String v) {
        if (v == null) return 0;
        try { return Long.parseLong(v.trim()); } catch (NumberFormatException e) { return 0; }
    }
}
