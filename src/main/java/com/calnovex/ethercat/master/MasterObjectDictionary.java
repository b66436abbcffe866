/*
 * Gives synchronous read and write access to one master's object dictionary through native
 * CalnovexCore calls, and builds slave link and diagnostic getters on top of it. Every public
 * method except toString first refuses to run once the master is disposed or closing.
 * Slave-specific methods then check the 1-based slave number against master.slaveCount(). The
 * diagnostic getters go through readObject on sub-indices of the 0xA000+slave pseudo-index and
 * decode the bytes with ValueCodec. Errors raised by the native calls are not rethrown: exceptions
 * and failing return codes are logged via LogManager and become null, false or 0.
 */
package com.calnovex.ethercat.master;

import com.calnovex.ethercat.logging.LogManager;
import com.calnovex.ethercat.slave.Slave;
import com.calnovex.ethercat.utils.ValueCodec;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.ShortByReference;

import java.util.ArrayList;
import java.util.List;

/**
 * 主站对象字典访问
 *
 * 支持主站对象字典项的读/写。已注册从站通过伪对象字典索引 (0x8000+slave, 0x9000+slave,
 * 0xA000+slave) 访问其配置/信息/诊断对象。
 *
 * 同步阻塞: Read / Write / 便利查询方法为同步阻塞接口，由 native 完成访问。
 */
public class MasterObjectDictionary {
    /**
     * The master supplies disposal state, slave count and slave lookup; masterNumber is passed to
     * every native call and appears in every log line.
     */
    private final EtherCATMaster master;
    private final short masterNumber;

    /** 缓冲区最大字节。 */
    private static final int MAX_OBJECT_SIZE = 1024;

    // === 错误码 ===
    private static final int ERR_PARAM            = -1;
    /**
     * These constants mirror negative native return codes (-1 is ERR_PARAM above); only
     * logObjectAccessFailure and describeNativeCode match against them.
     */
    private static final int ERR_MASTER_NUMBER    = -2;
    private static final int ERR_NOT_INITIALIZED  = -3;
    private static final int ERR_OBJECT_NOT_FOUND = -4;
    private static final int ERR_SUBINDEX_NOT_FOUND = -5;
    private static final int ERR_READ_ONLY        = -6;
    private static final int ERR_WRITE_NOT_SUPPORTED = -7;
    private static final int ERR_OUTPUT_BUFFER_SHORT = -8;
    private static final int ERR_IO               = -9;

    /**
     * Package-private, so instances are created from within this package; it only stores the
     * references and makes no native call.
     */
    MasterObjectDictionary(EtherCATMaster master, short masterNumber) {
        this.master = master;
        this.masterNumber = masterNumber;
    }

    /**
     * Throws IllegalStateException rather than returning a failure value, so callers see a
     * disposed master as a programming error, not as a failed read.
     */
    private void checkMasterActive() {
        if (master.isDisposedOrClosing())
            throw new IllegalStateException("EtherCAT 主站已释放, 禁止访问主站对象字典 (主站编号: " + masterNumber + ")");
    }

    /**
     * 读取主站对象字典项。
     * @param objectIndex 伪对象索引
     * @param subindex    子索引
     * @return 对象数据字节，读取失败返回 null
     */
    public byte[] readObject(int objectIndex, byte subindex) {
        checkMasterActive();
        // An out-of-range index throws IllegalArgumentException here, before any native call or
        // log entry.
        short idx = toObjectIndex(objectIndex);
        // Fixed 1024-byte scratch buffer; its length is passed to native as the capacity, so no
        // object longer than MAX_OBJECT_SIZE can come back.
        byte[] dataOut = new byte[MAX_OBJECT_SIZE];
        IntByReference outLen = new IntByReference();
        ShortByReference abortCode = new ShortByReference();
        int rc;
        try {
            rc = CalnovexCore.INSTANCE.Etg1510_ReadObject(masterNumber, idx, subindex,
                    dataOut, dataOut.length, outLen, abortCode);
        } catch (Throwable t) {
            // Any Throwable from the native layer, such as a missing library or symbol, is logged
            // as ERROR and mapped to the same null as a failing return code.
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    String.format("[ETG1510] 主站 %d 读对象 0x%04X:%d 调用失败: %s: %s",
                            masterNumber, objectIndex & 0xFFFF, subindex & 0xFF,
                            t.getClass().getName(), t.getMessage()));
            return null;
        }
        // A negative return is an error code; zero or positive is taken as the number of bytes
        // written into dataOut.
        if (rc < 0) {
            logObjectAccessFailure("读", objectIndex, subindex, rc, abortCode.getValue() & 0xFFFF);
            return null;
        }
        // The return code sets the result length, capped at the buffer size: rc 4 gives a 4-byte
        // copy, and rc 0 gives an empty array rather than null, so an empty read stays distinct
        // from a failure.
        int n = Math.min(rc, dataOut.length);
        byte[] result = new byte[n];
        System.arraycopy(dataOut, 0, result, 0, n);
        return result;
    }

    /**
     * 写入主站对象字典项。
     * @param objectIndex 伪对象索引
     * @param subindex    子索引
     * @param data        写入数据
     * @return 成功返回 true
     */
    public boolean writeObject(int objectIndex, byte subindex, byte[] data) {
        checkMasterActive();
        short idx = toObjectIndex(objectIndex);
        // A null payload is sent as a zero-length write instead of being rejected.
        byte[] buf = (data != null) ? data : new byte[0];
        ShortByReference abortCode = new ShortByReference();
        int rc;
        try {
            rc = CalnovexCore.INSTANCE.Etg1510_WriteObject(masterNumber, idx, subindex,
                    buf, buf.length, abortCode);
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    String.format("[ETG1510] 主站 %d 写对象 0x%04X:%d 调用失败: %s: %s",
                            masterNumber, objectIndex & 0xFFFF, subindex & 0xFF,
                            t.getClass().getName(), t.getMessage()));
            return false;
        }
        // Unlike readObject, any non-zero return, positive or negative, counts as a failure.
        if (rc != 0) {
            logObjectAccessFailure("写", objectIndex, subindex, rc, abortCode.getValue() & 0xFFFF);
            return false;
        }
        return true;
    }

    /**
     * 获取对象字典项名称。未知索引返回 null。
     */
    public String getObjectName(int objectIndex) {
        checkMasterActive();
        switch (objectIndex) {
            case 0xF120: return "Master Diag Data";
            case 0xF002: return "Detect Modules Command";
            case 0xF200: return "Diag Interface Control";
            case 0x1000: return "Device Type";
            case 0x1008: return "Manufacturer Device Name";
            case 0x1009: return "Manufacturer Hardware Version";
            case 0x100A: return "Manufacturer Software Version";
            case 0x1018: return "Identity Object";
            default:
                // The top hex digit picks the pseudo-index family: 0x8003 gives 8, so "Slave
                // Config 0x8003"; 0xA00C gives 10, so "Slave Diag 0xa00c" (toHexString is lower
                // case). Any index in these ranges gets a name, whether or not that slave is
                // registered.
                int h = (objectIndex >> 12) & 0xF;
                if (h == 8) return "Slave Config 0x" + Integer.toHexString(objectIndex);
                if (h == 9) return "Slave Info 0x"   + Integer.toHexString(objectIndex);
                if (h == 10) return "Slave Diag 0x"  + Integer.toHexString(objectIndex);
                return null;
        }
    }

    /**
     * 获取对象字典项子索引数目（读子索引 0）。
     */
    public byte getSubindexCount(int objectIndex) {
        checkMasterActive();
        // Subindex 0 holds the count in its first byte. It is returned as a signed byte, and a
        // failed or empty read also yields 0.
        byte[] data = readObject(objectIndex, (byte) 0);
        if (data != null && data.length >= 1) return data[0];
        return 0;
    }

    /**
     * 获取主站支持的全部对象字典索引列表（标准主站对象 + 已注册从站伪索引）。
     */
    public List<Integer> getSupportedObjectIndices() {
        checkMasterActive();
        List<Integer> indices = new ArrayList<>();
        // 标准主站对象
        int[] standard = {
                0x1000, // Device Type
                0x1008, // Manufacturer Device Name
                0x1009, // Manufacturer Hardware Version
                0x100A, // Manufacturer Software Version
                0x1018, // Identity Object
                0xF002, // Detect Modules Command
                0xF120, // Master Diag Data
                0xF200  // Diag Interface Control
        };
        for (int s : standard) indices.add(s);
        // 已注册从站伪索引区
        int slaveCount = master.slaveCount();
        // Slave numbers are 1-based, and the three pseudo-indices are added per slave: with 2
        // slaves the list has 8 + 6 = 14 entries, ending 0x8002, 0x9002, 0xA002.
        for (int i = 1; i <= slaveCount; i++) {
            indices.add(0x8000 + i); // 配置
            indices.add(0x9000 + i); // 信息
            indices.add(0xA000 + i); // 诊断
        }
        return indices;
    }

    /**
     * 读从站 DL LinkStatus。
     *
     * @param slaveIndex 从站序号 (≥1)
     * @return native 返回的链路状态值; native 不可用返回 null
     */
    public Integer linkStatus(int slaveIndex) {
        checkMasterActive();
        // Called only for validation, so a bad slave number throws IllegalArgumentException
        // instead of returning null.
        getSlaveChecked(slaveIndex);
        IntByReference val = new IntByReference();
        try {
            int rc = CalnovexCore.INSTANCE.Etg1510_LinkStatus(masterNumber, (short) slaveIndex, val);
            // logNativeCallFailure is typed Integer and returns null, so the failure path can
            // return its result directly.
            if (rc != 0) return logNativeCallFailure("LinkStatus", slaveIndex, rc);
            return val.getValue();
        } catch (Throwable t) {
            return logCallException("LinkStatus", slaveIndex, t);
        }
    }

    /**
     * 读从站 DL LinkPreset。
     *
     * @param slaveIndex 从站序号 (≥1)
     * @return native 返回的链路预设值; native 不可用返回 null
     */
    public Integer linkPreset(int slaveIndex) {
        checkMasterActive();
        getSlaveChecked(slaveIndex);
        IntByReference val = new IntByReference();
        try {
            int rc = CalnovexCore.INSTANCE.Etg1510_LinkPreset(masterNumber, (short) slaveIndex, val);
            if (rc != 0) return logNativeCallFailure("LinkPreset", slaveIndex, rc);
            return val.getValue();
        } catch (Throwable t) {
            return logCallException("LinkPreset", slaveIndex, t);
        }
    }

    /**
     * 读从站各端口所连接的固定地址 (4 个端口)。
     *
     * @param slaveIndex 从站序号 (≥1)
     * @return 4 个端口的值; native 不可用返回 null
     */
    public int[] fixedAddrConnPorts(int slaveIndex) {
        checkMasterActive();
        getSlaveChecked(slaveIndex);
        // Native fills all four entries. On a non-zero return the array is dropped and null is
        // returned, never partial data.
        int[] ports = new int[4];
        try {
            int rc = CalnovexCore.INSTANCE.Etg1510_FixedAddrConnPort(masterNumber, (short) slaveIndex, ports);
            if (rc == 0) return ports;
            logNativeCallFailure("FixedAddrConnPort", slaveIndex, rc);
            return null;
        } catch (Throwable t) {
            logCallException("FixedAddrConnPort", slaveIndex, t);
            return null;
        }
    }

    /**
     * Logged at DEBUG level because these link reads are expected to be unavailable on some
     * setups; the caller only sees null.
     */
    private Integer logNativeCallFailure(String access, int slaveIndex, int nativeCode) {
        LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                String.format("[ETG1510] 主站 %d 从站 %d 读 %s 不可用: native=%d",
                        masterNumber, slaveIndex, access, nativeCode));
        return null;
    }

    private Integer logCallException(String access, int slaveIndex, Throwable t) {
        LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                String.format("[ETG1510] 主站 %d 从站 %d 读 %s 失败: %s: %s",
                        masterNumber, slaveIndex, access, t.getClass().getName(), t.getMessage()));
        return null;
    }

    /**
     * 读取从站最后一次 CoE 错误码 (无符号 32 位)。读取失败返回 0。
     */
    private long readCoeLastErrorCode(com.calnovex.ethercat.slave.Slave slave) {
        try {
            // Widens to an unsigned 32-bit value: a raw -1 becomes 4294967295.
            return slave.coe().getLastErrorCode() & 0xFFFFFFFFL;
        } catch (Exception ex) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    String.format("[ETG1510] 从站 %d 读取 CoE 最后错误码失败: %s: %s",
                            slave.SlaveNum, ex.getClass().getName(), ex.getMessage()));
            // A failure returns 0, the same value a stored error code of 0 would give.
            return 0;
        }
    }

    /**
     * 校验对象索引范围 (0x0000-0xFFFF) 并转为 short。
     */
    private static short toObjectIndex(int objectIndex) {
        // The int is range-checked, then narrowed with its bit pattern kept: 0xF120 becomes the
        // short -3808, which native reads as the same 16 bits.
        if (objectIndex < 0 || objectIndex > 0xFFFF)
            throw new IllegalArgumentException(
                    "对象索引超出范围: " + objectIndex + " (有效范围 0x0000-0xFFFF)");
        return (short) objectIndex;
    }

    /** 校验从站序号并返回从站实例; 越界/不存在抛 IllegalArgumentException。 */
    private com.calnovex.ethercat.slave.Slave getSlaveChecked(int slaveIndex) {
        // The count is read on every call, so it reflects slaves registered since this object was
        // created.
        int count = master.slaveCount();
        if (slaveIndex < 1 || slaveIndex > count)
            throw new IllegalArgumentException(
                    "从站编号超出范围: " + slaveIndex + " (有效范围 1-" + count + ")");
        com.calnovex.ethercat.slave.Slave sl = master.getSlave(slaveIndex);
        // A slot inside the valid range can still have no instance; that case is rejected the same
        // way as an out-of-range number.
        if (sl == null) throw new IllegalArgumentException("从站实例不可用: " + slaveIndex);
        return sl;
    }

    /** 诊断字段不可读时记录告警。 */
    private void logSourceUnavailable(String field, short slaveNum) {
        // WARNING entry, written in addition to any entry readObject has already logged for the
        // same failed read.
        LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                String.format("[ETG1510] 从站 %d 读取 %s 不可用: 该子索引当前无可用真值源, 返回 null",
                        slaveNum, field));
    }

    private void logObjectAccessFailure(String access, int objectIndex, byte subindex,
                                        int nativeCode, int abortCode) {
        // A missing object, a missing subindex or a read-only object is expected on some devices
        // and is logged at DEBUG; every other code, including unknown ones, is logged as WARNING.
        boolean deviceObjectAbsent = nativeCode == ERR_OBJECT_NOT_FOUND
                || nativeCode == ERR_SUBINDEX_NOT_FOUND
                || nativeCode == ERR_READ_ONLY;
        LogManager.LogCategory category = deviceObjectAbsent
                ? LogManager.LogCategory.DEBUG
                : LogManager.LogCategory.WARNING;
        LogManager.getInstance().addLog(category,
                String.format(
                        "[ETG1510] 主站 %d %s对象 0x%04X:%d 失败: native=%d (%s), CoE abort=0x%04X",
                        masterNumber, access,
                        objectIndex & 0xFFFF, subindex & 0xFF,
                        nativeCode, describeNativeCode(nativeCode), abortCode & 0xFFFF));
    }

    private static String describeNativeCode(int nativeCode) {
        switch (nativeCode) {
            case ERR_PARAM: return "参数错 / 长度非法";
            case ERR_MASTER_NUMBER: return "主站号非法";
            case ERR_NOT_INITIALIZED: return "主站未初始化或正在关闭";
            case ERR_OBJECT_NOT_FOUND: return "对象不存在";
            case ERR_SUBINDEX_NOT_FOUND: return "子索引不存在";
            case ERR_READ_ONLY: return "只读对象";
            case ERR_WRITE_NOT_SUPPORTED: return "写入口不支持";
            case ERR_OUTPUT_BUFFER_SHORT: return "输出缓冲不足";
            case ERR_IO: return "寄存器 / 总线 I/O 失败";
            default: return "未知返回码";
        }
    }

    // ===== 从站诊断字段 (0xAnnn 子索引) =====

    /** 读 0xAnnn:1 AL Status (16 位); 不可读返回 null。 */
    public Integer alStatusExtended(int slaveIndex) {
        checkMasterActive();
        Slave slave = getSlaveChecked(slaveIndex);
        // Slave 3 reads pseudo-index 0xA003, subindex 1.
        byte[] data = readObject(0xA000 + slaveIndex, (byte) 1);
        // Needs at least two bytes; any extra bytes are ignored because only 16 bits from offset 0
        // are decoded.
        if (data != null && data.length >= 2) {
            Long value = ValueCodec.extractU64OrNull(data, 0, 16);
            return value == null ? null : Integer.valueOf(value.intValue());
        }
        logSourceUnavailable("0xAnnn:1 (AL Status)", slave.SlaveNum);
        return null;
    }

    /** 读 0xAnnn:3 Last AL Status Code (16 位); 不可读返回 0。 */
    public int lastALStatusCode(int slaveIndex) {
        checkMasterActive();
        Slave slave = getSlaveChecked(slaveIndex);
        byte[] data = readObject(0xA000 + slaveIndex, (byte) 3);
        if (data != null && data.length >= 2) {
            Long value = ValueCodec.extractU64OrNull(data, 0, 16);
            // Falls back to 0, which cannot be told apart from a real status code of 0.
            return value == null ? 0 : value.intValue();
        }
        logSourceUnavailable("0xAnnn:3 (Last AL Status Code)", slave.SlaveNum);
        return 0;
    }

    /** 读从站最后一次 CoE 错误码; 失败返回 0。 */
    public long lastCoESoEProtocolError(int slaveIndex) {
        checkMasterActive();
        return readCoeLastErrorCode(getSlaveChecked(slaveIndex));
    }

    /** 读 0xAnnn:14 Cyclic WC Error Counter (32 位); 不可读返回 null。 */
    public Long cyclicWCErrorCounter(int slaveIndex) {
        checkMasterActive();
        Slave slave = getSlaveChecked(slaveIndex);
        byte[] data = readObject(0xA000 + slaveIndex, (byte) 14);
        // Requires four bytes for the 32-bit counter, returned as Long so that values above
        // Integer.MAX_VALUE stay positive.
        if (data != null && data.length >= 4) {
            return ValueCodec.extractU64OrNull(data, 0, 32);
        }
        logSourceUnavailable("0xAnnn:14 (Cyclic WC Error Counter)", slave.SlaveNum);
        return null;
    }

    /** 读 0xAnnn:19 New Diag Messages Available; 不可读返回 null。 */
    public Boolean newDiagMessagesAvailable(int slaveIndex) {
        checkMasterActive();
        Slave slave = getSlaveChecked(slaveIndex);
        byte[] data = readObject(0xA000 + slaveIndex, (byte) 19);
        if (data != null && data.length >= 1) {
            // Any non-zero first byte counts as true; only the first byte is examined.
            return data[0] != 0;
        }
        logSourceUnavailable("0xAnnn:19 (New Diag Messages Available)", slave.SlaveNum);
        return null;
    }

    /** 读 0xAnnn:17 Disable Automatic Link Control; 不可读返回 null。 */
    public Boolean disableAutomaticLinkControl(int slaveIndex) {
        checkMasterActive();
        Slave slave = getSlaveChecked(slaveIndex);
        byte[] data = readObject(0xA000 + slaveIndex, (byte) 17);
        if (data != null && data.length >= 1) {
            return data[0] != 0;
        }
        logSourceUnavailable("0xAnnn:17 (Disable Automatic Link Control)", slave.SlaveNum);
        return null;
    }

    @Override
    public String toString() {
        return "MasterObjectDictionary[master=" + masterNumber + "]";
    }
}
