/*
 * Keeps a cache, keyed by file name, of the device lists parsed from ESI files, next to a native
 * ESI cache. It also passes slave binding and bulk application to the native core through the
 * master's index. loadPath scans a folder and sends each .xml or .esi file through loadFile into
 * the local map. It then has EsiNative load the same folder and logs an error when only the local
 * side found devices. The static map is guarded by the class lock in loadFile, getLoadedFiles and
 * clearLoaded, and clearLoaded empties both caches together.
 */
package com.calnovex.ethercat.internal;

import com.calnovex.ethercat.logging.LogManager;
import com.calnovex.ethercat.master.CalnovexCore;
import com.calnovex.ethercat.master.EtherCATMaster;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EsiRegistry {
    /**
     * 已加载的文件及其解析出的 Device 条目.
     *
     * <p>key = 文件名（不含路径）, value = 解析出的 Device 列表.
     */
    private static final Map<String, List<EsiParser.DeviceInfo>> loadedFiles = new HashMap<>();

    private EsiRegistry() {}

    /**
     * Resolves the "ESI" folder under the working directory; the path is returned even if mkdirs
     * fails, so callers cannot assume the folder exists.
     */
    public static String getEsiDirectory() {
        File dir = new File(new File(System.getProperty("user.dir")), "ESI");
        if (!dir.exists()) {
            try {
                dir.mkdirs();
            } catch (Exception ignored) {
                // 创建目录失败时忽略
            }
        }
        return dir.getAbsolutePath();
    }

    /**
     * Returns how many devices were parsed from the file; a repeated call returns the cached count
     * without parsing again.
     */
    public static synchronized int loadFile(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            logError("addFile 收到空路径, 未加载任何 ESI (调用方传入的路径无效)");
            return 0;
        }
        String fileName = new File(filePath).getName();
        // The key is the bare name, so loading "a/dev.xml" and then "b/dev.xml" returns the first
        // list's size and never parses the second file.
        if (loadedFiles.containsKey(fileName)) {
            return loadedFiles.get(fileName).size();
        }
        List<EsiParser.DeviceInfo> devices = EsiParser.parseEsiFile(filePath);
        // A failed parse is cached as an empty list, so the file counts as loaded with 0 devices
        // and is not parsed again until clearLoaded.
        if (devices == null) {
            devices = new ArrayList<>();
        }
        loadedFiles.put(fileName, devices);
        return devices.size();
    }

    /**
     * Not synchronized itself; each file goes through the synchronized loadFile in turn. The
     * result is the managed device total, not the native count.
     */
    public static int loadPath(String esiDir) {
        if (esiDir == null || esiDir.isEmpty()) {
            logError("loadPath 收到空路径, 未加载任何 ESI (调用方传入的目录无效)");
            return 0;
        }
        File dir = new File(esiDir);
        if (!dir.exists() || !dir.isDirectory()) {
            logError("loadPath 的 ESI 目录不存在或不是目录, 未加载任何 ESI: " + esiDir);
            return 0;
        }

        int managedLoaded = 0;
        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }

        for (File file : files) {
            // Lower-casing makes the extension check case-insensitive, so "Drive.XML" is accepted.
            String lower = file.getName().toLowerCase();
            if (lower.endsWith(".xml") || lower.endsWith(".esi")) {
                managedLoaded += loadFile(file.getAbsolutePath());
            }
        }

        // The native load runs after the managed loop, on the same folder; its result only decides
        // whether the warning below is logged.
        int nativeLoaded = EsiNative.loadDirectory(esiDir);
        if (nativeLoaded <= 0 && managedLoaded > 0) {
            // managed 侧解析出 Device 但 native 缓存为空时告警
            logError("loadPath native 装载失败: managed 视图解析出 " + managedLoaded
                    + " 个 Device, 但 native ESI 缓存登记 0 个 (目录: " + esiDir
                    + ")");
        }
        return managedLoaded;
    }

    /**
     * Both revisions must fit an unsigned 32-bit value; mode codes -1 to 5 map onto
     * EsiParser.RevisionMatch policies.
     */
    public static boolean matchRevision(long actualRevisionNo, long requiredRevisionNo, int mode) {
        if (actualRevisionNo < 0 || actualRevisionNo > 0xFFFFFFFFL
                || requiredRevisionNo < 0 || requiredRevisionNo > 0xFFFFFFFFL) {
            throw new IllegalArgumentException("RevisionNo 超出 32 位无符号合法范围 0..0xFFFFFFFF, 收到: "
                    + "actual=" + actualRevisionNo + ", expected=" + requiredRevisionNo);
        }

        // 期望值为 0 时视为匹配
        if (requiredRevisionNo == 0L) {
            return true;
        }

        // The zero check above runs before this switch, so a required revision of 0 returns true
        // even for an unknown mode code.
        final EsiParser.RevisionMatch policy;
        switch (mode) {
            case -1:
                policy = EsiParser.RevisionMatch.NONE;
                break;
            case 0:
                policy = EsiParser.RevisionMatch.EQ;
                break;
            case 1:
                policy = EsiParser.RevisionMatch.EQ_OR_G;
                break;
            case 2:
                policy = EsiParser.RevisionMatch.LW_EQ;
                break;
            case 3:
                policy = EsiParser.RevisionMatch.HW_EQ;
                break;
            case 4:
                policy = EsiParser.RevisionMatch.LW_EQ_OR_G;
                break;
            case 5:
                policy = EsiParser.RevisionMatch.HW_EQ_OR_G;
                break;
            default:
                throw new IllegalArgumentException(
                        "未知的版本检查策略代码: " + mode
                        + " (合法值: -1=None, 0=Eq, 1=EqOrG, 2=LwEq, 3=HwEq, 4=LwEqOrG, 5=HwEqOrG)");
        }

        // The narrowing cast keeps the low 32 bits, so 0xFFFFFFFF reaches EsiParser as -1 with the
        // same bit pattern.
        return EsiParser.matchRevision((int) actualRevisionNo, (int) requiredRevisionNo, policy);
    }

    /**
     * esiKey is used both as the file path for loadFile, whose count is discarded, and as the
     * native key. slaveIndex is narrowed to short, so 70000 arrives as 4464. Null inputs or any
     * Throwable give 0, the same value as a native result of 0.
     */
    public static int bindSlave(EtherCATMaster master, int slaveIndex, String esiKey) {
        if (master == null || esiKey == null) {
            return 0;
        }
        // 托管侧同时登记该文件解析出的 Device 列表
        loadFile(esiKey);
        try {
            return CalnovexCore.INSTANCE.EcEsi_BindToSlave(master.MasterIndex, (short) slaveIndex, esiKey);
        } catch (Throwable error) {
            logError("EcEsi_BindToSlave 调用失败: "
                    + error.getClass().getSimpleName() + ": " + error.getMessage());
            return 0;
        }
    }

    public static int applyAllSlaves(EtherCATMaster master) {
        if (master == null) {
            return 0;
        }
        try {
            // Any Throwable from the native call, including linkage errors, is logged and turned
            // into 0.
            return CalnovexCore.INSTANCE.EcEsi_ApplyAllSlaves(master.MasterIndex);
        } catch (Throwable error) {
            logError("EcEsi_ApplyAllSlaves 调用失败 (返回值按契约记 0 个匹配, 但这是失败不是匹配结果): "
                    + error.getClass().getSimpleName() + ": " + error.getMessage());
            return 0;
        }
    }

    /**
     * The fallback counts files in the local map, not devices, and it reads the map outside the
     * class lock.
     */
    public static int getLoadedCount() {
        // native 缓存计数优先; 为 0 时退回本地 loadedFiles 的文件数
        int nativeCount = EsiNative.getLoadedCount();
        return nativeCount > 0 ? nativeCount : loadedFiles.size();
    }

    public static synchronized Map<String, List<EsiParser.DeviceInfo>> getLoadedFiles() {
        // This is a read-only copy taken under the class lock, not a live view.
        return Collections.unmodifiableMap(new HashMap<>(loadedFiles));
    }

    public static String getMissingEsiWarning() {
        // The leading "; " lets the text be appended to another message; nothing is appended once
        // getLoadedCount is positive.
        return getLoadedCount() > 0 ? "" : "; ESI 库 0 个 → 从站走默认 SM/PDO, SafeOp 可能失败 (请加载 ESI 后重试)";
    }

    public static synchronized void clearLoaded() {
        loadedFiles.clear();
        EsiNative.clearLoaded();
    }

    /**
     * Adds the "[ESI]" prefix; if the LogManager call throws, the line goes to stderr so the
     * message is still shown.
     */
    private static void logError(String message) {
        String line = "[ESI] " + message;
        try {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR, line);
        } catch (Throwable ignored) {
            System.err.println(line);
        }
    }
}
