/*
 * Reads ESI data for one slave, addressed by a master index and a slave index. The buffer queries
 * (hasEsi, esiVersion, hasMdp, vendorName, setEsiFile) call the native core directly. The offline
 * reader methods each call lookupEsiIds first. It reads the slave's identity from the core and
 * matches it against an ESI file, which yields two indices. Calls that take the file path use the
 * first index; the getLoaded* calls use only the second. The three final fields are the only
 * state, so the identity lookup is repeated on every call.
 */
package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.internal.EsiNative;
import com.calnovex.ethercat.master.CalnovexCore;
import com.sun.jna.Memory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 从站 ESI 信息查询（per-slave）。
 *
 * <p>包括 native ESI 缓冲状态查询，以及按从站身份在 ESI 文件中匹配设备后读取
 * 设备信息、SyncManager 条目、PDO 配置与 InitCmd 启动参数。</p>
 */
final class SlaveEsi {

    /**
     * Shared native singleton; every call below passes both indices unchanged.
     */
    private final CalnovexCore core;
    private final short masterIndex;
    private final short slaveIndex;

    public SlaveEsi(short masterIndex, short slaveIndex) {
        this.core = CalnovexCore.INSTANCE;
        this.masterIndex = masterIndex;
        this.slaveIndex = slaveIndex;
    }

    // ----------------------------------------------------------------- ESI buffer query

    /** @return 该从站是否携带有效的 ESI 缓冲。 */
    public boolean hasEsi() {
        return core.GetSlaveHasEsi(masterIndex, slaveIndex);
    }

    /** @return 该从站 ESI 缓冲的版本字符串；查询失败返回空串。 */
    public String esiVersion() {
        // The version is taken up to the first zero byte, or all 64 bytes if none is found; a
        // buffer holding '1','.','0',0 gives length 3.
        byte[] buf = new byte[64];
        if (!core.GetSlaveEsiVersion(masterIndex, slaveIndex, buf, buf.length)) return "";
        int len = 0;
        while (len < buf.length && buf[len] != 0) len++;
        return new String(buf, 0, len, StandardCharsets.UTF_8);
    }

    /** @return 该从站是否携带 MDP 定义。 */
    public boolean hasMdp() {
        return core.GetSlaveHasMDP(masterIndex, slaveIndex);
    }

    /** @return 该从站供应商名称；查询失败返回空串。 */
    public String vendorName() {
        Memory nameBuf = new Memory(256);
        // The returned length only decides success or failure; the text is read from offset 0 up
        // to its terminating zero.
        int len = core.GetSlaveVendorName(masterIndex, slaveIndex, nameBuf, 256);
        if (len <= 0) return "";
        return nameBuf.getString(0, "UTF-8");
    }

    /**
     * 为该从站指定 ESI 文件（XML）。
     *
     * @param xmlPath ESI XML 路径
     * @return native 返回码
     */
    public int setEsiFile(String xmlPath) {
        return core.SetSlaveEsiFile(masterIndex, slaveIndex, xmlPath);
    }

    // ----------------------------------------------------------------- ESI offline reader

    /**
     * 按从站身份在指定 ESI 文件里查找设备。
     *
     * @return 匹配时返回设备信息；未找到返回 null
     */
    public com.calnovex.ethercat.internal.EsiModel.SlaveInfo findDevice(String esiPath) {
        // A null from lookupEsiIds means no device in the file matched this slave's identity.
        int[] ids = lookupEsiIds(esiPath);
        if (ids == null) return null;
        return EsiNative.buildEsiDevice(esiPath, ids[0], ids[1]);
    }

    /** 列出设备 ESI 条目（SyncManager 配置）。 */
    public List<com.calnovex.ethercat.internal.EsiModel.EepromHeader> listEntries(String esiPath) {
        List<com.calnovex.ethercat.internal.EsiModel.EepromHeader> out = new ArrayList<>();
        int[] ids = lookupEsiIds(esiPath);
        // Unlike findDevice, a failed match yields an empty list rather than null.
        if (ids == null) return out;
        // Each SyncManager detail is copied field by field into a new EepromHeader, keeping the
        // native order.
        for (EsiNative.SmDetail sm : EsiNative.getDeviceSmDetails(esiPath, ids[0])) {
            com.calnovex.ethercat.internal.EsiModel.EepromHeader h = new com.calnovex.ethercat.internal.EsiModel.EepromHeader();
            h.smIndex = sm.smIndex;
            h.smName = sm.smName;
            h.startAddress = sm.startAddress;
            h.smLength = sm.smLength;
            h.smControl = sm.smControl;
            h.smEnabled = sm.smEnabled;
            h.smType = sm.smType;
            h.smFlags = sm.smFlags;
            out.add(h);
        }
        return out;
    }

    /**
     * 读设备的 PDO 配置（Tx/Rx）。
     *
     * @return PDO 映射配置；未找到返回 null
     */
    public com.calnovex.ethercat.internal.EsiModel.PdoMapping getPdoConfig(String esiPath) {
        int[] ids = lookupEsiIds(esiPath);
        if (ids == null) return null;
        com.calnovex.ethercat.internal.EsiModel.PdoMapping config = new com.calnovex.ethercat.internal.EsiModel.PdoMapping();
        // The Tx and Rx lists use the same index pair and differ only in the isTx flag (1 for Tx,
        // 0 for Rx).
        config.txPdos = readPdos(esiPath, ids[0], ids[1], 1);
        config.rxPdos = readPdos(esiPath, ids[0], ids[1], 0);
        return config;
    }

    /**
     * 读设备的初始化命令（InitCmd 列表）并转换为启动参数。
     *
     * @return 启动参数列表；未找到返回空列表
     * @throws IllegalArgumentException InitCmd 声明的数据长度超出其数据缓冲
     */
    public List<Startup.StartupParameter> getStartupParameters(String esiPath) {
        List<Startup.StartupParameter> out = new ArrayList<>();
        int[] ids = lookupEsiIds(esiPath);
        if (ids == null) return out;
        // Priority follows InitCmd order starting at 0, so the third command gets Priority 2.
        int priority = 0;
        // InitCmds are fetched by the second index alone; esiPath is used only for the match.
        for (EsiNative.EsiInitCmd cmd : EsiNative.getLoadedDeviceInitCmds(ids[1])) {
            Startup.StartupParameter p = new Startup.StartupParameter();
            // The masks keep the low 16 and 8 bits, so an index of 0x8000 is stored with the same
            // bit pattern as a negative short.
            p.Index = (short) (cmd.index & 0xFFFF);
            p.SubIndex = (byte) (cmd.sub_index & 0xFF);
            // 声明长度超出数据缓冲时拒绝，而不是截断。
            if (cmd.data_len < 0 || cmd.data_len > cmd.data.length) {
                throw new IllegalArgumentException(
                        String.format(
                        "ESI InitCmd 0x%04X:%02X 的 Data 声明长度 %d 字节超出可交付范围 0..%d (native 单条内联上限), 拒绝截断",
                        cmd.index & 0xFFFF, cmd.sub_index & 0xFF, cmd.data_len, cmd.data.length));
            }
            p.Data = Arrays.copyOf(cmd.data, cmd.data_len);
            p.CompleteAccess = cmd.complete_access != 0;
            p.Description = EsiNative.toCString(cmd.comment);
            p.transitionEnum(toTransition(cmd.transition));
            // Timing 0 means the write happens before the transition; any other value means after
            // it.
            p.writeTiming(cmd.timing == 0
                    ? Startup.WriteTiming.BEFORE_TRANSITION
                    : Startup.WriteTiming.AFTER_TRANSITION);
            p.Priority = priority++;
            out.add(p);
        }
        return out;
    }

    /**
     * The PDO headers come from the file by deviceIndex, and the entries and excludes for each PDO
     * come by fileDeviceIndex and pdoIndex.
     */
    private static List<com.calnovex.ethercat.internal.EsiModel.PdoInfo> readPdos(
            String esiPath, int deviceIndex, int fileDeviceIndex, int isTx) {
        List<com.calnovex.ethercat.internal.EsiModel.PdoInfo> out = new ArrayList<>();
        for (EsiNative.PdoDetail pdoInfo : EsiNative.getDevicePdoDetails(
                esiPath, deviceIndex, isTx)) {
            com.calnovex.ethercat.internal.EsiModel.PdoInfo pdo = new com.calnovex.ethercat.internal.EsiModel.PdoInfo();
            pdo.pdoIndex = pdoInfo.pdoIndex;
            pdo.pdoName = pdoInfo.pdoName;
            pdo.fixed = pdoInfo.fixed;
            pdo.mandatory = pdoInfo.mandatory;
            pdo.smAssignment = pdoInfo.smAssignment;

            for (EsiNative.PdoEntryInfo entryInfo : EsiNative.getLoadedDevicePdoEntries(
                    fileDeviceIndex, isTx, pdoInfo.pdoIndex)) {
                // A new PdoEntryInfo is filled for each entry, so the list holds its own objects
                // rather than those returned by the native call.
                EsiNative.PdoEntryInfo entry = new EsiNative.PdoEntryInfo();
                entry.index = entryInfo.index;
                entry.subIndex = entryInfo.subIndex;
                entry.bitLength = entryInfo.bitLength;
                entry.entryName = entryInfo.entryName;
                entry.typeName = entryInfo.typeName;
                pdo.entries.add(entry);
            }
            pdo.excludes.addAll(EsiNative.getLoadedDevicePdoExcludes(fileDeviceIndex, isTx, pdoInfo.pdoIndex));
            out.add(pdo);
        }
        return out;
    }

    /** native {@code init_cmd.transition} 编码 → Startup 状态机转换枚举（未知编码按 IP 处理）。 */
    private static Startup.Transition toTransition(int code) {
        // Code 0 and any unlisted code, such as 7, both map to IP.
        switch (code) {
            case 1:  return Startup.Transition.PS;   // PREOP→SAFEOP
            case 2:  return Startup.Transition.SO;   // SAFEOP→OP
            case 3:  return Startup.Transition.OS;   // OP→SAFEOP
            case 4:  return Startup.Transition.SP;   // SAFEOP→PREOP
            case 5:  return Startup.Transition.PI;   // PREOP→INIT
            case 0:
            default: return Startup.Transition.IP;   // INIT→PREOP
        }
    }

    private int[] lookupEsiIds(String esiPath) {
        // If the identity query returns false or throws, all three values stay -1 and matching
        // still runs with them.
        int vendorId = -1;
        int productCode = -1;
        int revisionNo = -1;
        // 从站身份（用于从 ESI 文件中匹配设备）；查询失败时三者保持 -1。
        try {
            CalnovexCore.SlaveIdentity identity = new CalnovexCore.SlaveIdentity();
            if (core.GetSlaveIdentity(masterIndex, slaveIndex, identity)) {
                vendorId = identity.VendorId;
                productCode = identity.ProductCode;
                revisionNo = identity.RevisionNo;
            }
        } catch (Throwable ignored) {
            // native 调用失败——以 -1 身份继续匹配
        }

        // The returned array is ordered as [deviceIndex, fileDeviceIndex], which every caller
        // reads as ids[0] and ids[1]. It is null when matchDevice finds nothing.
        EsiNative.DeviceMatch match =
                EsiNative.matchDevice(esiPath, vendorId, productCode, revisionNo);
        return match == null ? null : new int[]{match.deviceIndex, match.fileDeviceIndex};
    }
}
