/*
 * Wraps native calls on the shared CalnovexCore instance to read and set ESI data for one slave,
 * addressed by the station and port fixed at construction. Each method passes those two values on,
 * and the string readers return an empty string when the native call reports failure.
 */
package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.master.CalnovexCore;
import com.sun.jna.Memory;

import java.nio.charset.StandardCharsets;

public class Esi {
    private final CalnovexCore core;
    private final short station;
    private final short port;

    public Esi(short station, short port) {
        core = CalnovexCore.INSTANCE;
        this.station = station;
        this.port = port;
    }

    /// <summary>
    /// 从站是否有 ESI 信息
    /// </summary>
    public boolean HasEsi() {
        return core.GetSlaveHasEsi(station, port);
    }

    /// <summary>
    /// 从站 ESI 版本号（失败时为空字符串）
    /// </summary>
    public String EsiVersion() {
        byte[] buf = new byte[64];
        if (!core.GetSlaveEsiVersion(station, port, buf, buf.length)) return "";
        // The native call leaves a zero-terminated string in buf, so the scan stops at the first
        // zero byte or at all 64 bytes if none.
        int len = 0;
        while (len < buf.length && buf[len] != 0) len++;
        return new String(buf, 0, len, StandardCharsets.UTF_8);
    }

    /// <summary>
    /// 从站是否声明 MDP
    /// </summary>
    public boolean HasMDP() {
        return core.GetSlaveHasMDP(station, port);
    }

    /// <summary>
    /// 从站厂商名称（来自 ESI，失败时为空字符串）
    /// </summary>
    public String VendorName() {
        Memory mem = new Memory(256);
        int len = core.GetSlaveVendorName(station, port, mem, 256);
        // A zero or negative length counts as failure; otherwise the text is read up to its first
        // zero byte, not by len.
        if (len <= 0) return "";
        return mem.getString(0, "UTF-8");
    }

    /// <summary>
    /// 为从站指定 ESI 文件，返回下层函数的结果码
    /// </summary>
    public int SetEsiFile(String xmlPath) {
        return core.SetSlaveEsiFile(station, port, xmlPath);
    }
}
