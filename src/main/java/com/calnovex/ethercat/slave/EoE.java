/*
 * Configures an EtherCAT slave's EoE interface and moves raw Ethernet frames through the mailbox,
 * for one device, slave address and port. Each operation calls the shared native core, then
 * records a success, error or timeout in volatile status fields that the mailbox getters report.
 * The IP, subnet and gateway setters read the current triple first and write all three back, so
 * the two untouched values are kept. The address filter table is edited the same way: the whole
 * table is read, changed in Java and written back. Ping builds Ethernet, IPv4 and ICMP headers by
 * hand, sends them with sendFrame and polls receiveFrame for the matching reply. The receive hook
 * and the MAC cache are static, so every instance shares them.
 */
package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.abstractions.IMailboxProtocol;
import com.calnovex.ethercat.abstractions.MailboxStatistics;
import com.calnovex.ethercat.abstractions.MailboxStatus;
import com.calnovex.ethercat.logging.LogManager;
import com.calnovex.ethercat.master.CalnovexCore;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

/**
 * EoE (Ethernet over EtherCAT) Mailbox 协议 + 以太网帧处理
 *
 * 提供 EoE 配置 (IP/MAC/DNS), 帧发送/接收, 地址过滤器, 接收 Hook,
 * 以及基于 EoE 帧层 + 手工构造 Ethernet/IP/ICMP 帧的 Ping。
 */
public class EoE implements IMailboxProtocol {

    /**
     * These three values are passed unchanged to every native call to pick the target slave and
     * port; portIndex is 0 when the two-argument constructor is used.
     */
    private final short deviceId;
    private final short slaveAddress;
    private final byte portIndex;
    private final CalnovexCore core;
    private static final int EOE_TYPE_CODE = 0x02;
    private static final byte EOE_TYPE_BYTE = (byte) 0x02;

    public static final int DEFAULT_TIMEOUT_MS = 500;

    /**
     * Every operation overwrites these two fields, and the async methods do so from pool threads.
     * Being volatile, a reader sees the latest write, but only the outcome of the most recent call
     * on this instance.
     */
    private volatile MailboxStatus lastStatus = MailboxStatus.PENDING;
    private volatile long lastErrorCode = 0L;

    // MAC cache for ARP-like resolution
    private static final ConcurrentHashMap<Integer, byte[]> macCache = new ConcurrentHashMap<>();
    /**
     * Incremented under the EoE class lock inside ping and masked to 16 bits. Because it is
     * static, concurrent pings from any instance still get distinct sequence numbers until the
     * counter wraps.
     */
    private static int pingSequence = 0;

    // 接收钩子回调持有: frameCallback 为注册到 native 的回调; receiveHook 为应用层监听器
    private static volatile CalnovexCore.EOEFrameCallback frameCallback;
    /**
     * Static, so a listener set through one instance replaces the listener for all instances. The
     * native callback reads it on each frame, so setting it to null silences delivery at once.
     */
    private static volatile ReceiveHookListener receiveHook;

    /**
     * All instances share the core singleton. Construction performs no native call and does not
     * check whether the slave exists.
     */
    public EoE(short deviceId, short slaveAddress, byte portIndex) {
        this.deviceId = deviceId;
        this.slaveAddress = slaveAddress;
        this.portIndex = portIndex;
        this.core = CalnovexCore.INSTANCE;
    }

    public EoE(short deviceId, short slaveAddress) {
        this(deviceId, slaveAddress, (byte) 0);
    }

    @Override
    public byte getProtocolType() {
        return (byte) EOE_TYPE_CODE;
    }

    @Override
    public String getProtocolName() {
        return "EoE";
    }

    @Override
    public boolean isSupported() {
        // supportState can return null when support is unknown; Boolean.TRUE.equals maps both null
        // and false to false.
        return Boolean.TRUE.equals(supportState());
    }

    @Override
    public Boolean supportState() {
        return MailboxCapability.query(core, deviceId, slaveAddress, EOE_TYPE_CODE,
                MailboxCapability.Details.EOE);
    }

    // ===== Statistics & Status =====

    @Override
    public MailboxStatus getLastStatus() {
        return lastStatus;
    }

    @Override
    public long getLastErrorCode() {
        return lastErrorCode;
    }

    @Override
    public MailboxStatistics getStatistics() {
        return MailboxStatistics.fetch(deviceId, slaveAddress, getProtocolType());
    }

    @Override
    public void resetStatistics() {
        // Along with clearing the shared counters, this puts the local status back to PENDING, the
        // same state a new instance starts in.
        MailboxStatistics.reset(deviceId, slaveAddress, getProtocolType());
        lastStatus = MailboxStatus.PENDING;
        lastErrorCode = 0L;
    }

    private void markSuccess() {
        lastStatus = MailboxStatus.SUCCESS;
        lastErrorCode = 0L;
    }

    private void setStatus(MailboxStatus status, long errorCode) {
        // A null status is stored as MAILBOX_ERROR, so lastStatus is never null after any call.
        // The error code passes through ErrorClassifier with 0 as its second argument.
        lastStatus = status != null ? status : MailboxStatus.MAILBOX_ERROR;
        lastErrorCode = ErrorClassifier.normalizeErrorCode(errorCode, 0L);
    }

    private void setStatusFromException(Throwable t) {
        // Only two outcomes are possible: TIMEOUT when the classifier recognises the throwable as
        // a timeout, and MAILBOX_ERROR otherwise. The error code is always 0.
        boolean isTimeout = ErrorClassifier.isTimeout(t);
        setStatus(isTimeout ? MailboxStatus.TIMEOUT : MailboxStatus.MAILBOX_ERROR, 0L);
    }

    // ===== IPv4 辅助 =====

    /** 将点分十进制 IPv4 解析为大端 32 位整数; 格式非法抛 IllegalArgumentException */
    private static int parseIpv4(String ipv4) {
        if (ipv4 == null || ipv4.isEmpty()) {
            throw new IllegalArgumentException("IPv4 地址为空 (EoE)");
        }
        // split drops trailing empty parts, so "1.2.3." yields three parts and is rejected here.
        // "1..2.3" yields four parts, and the empty one then fails in parseOctet.
        String[] parts = ipv4.split("\\.");
        if (parts.length != 4) {
            throw new IllegalArgumentException("无效的 IPv4 地址 (需要 4 段点分十进制): " + ipv4);
        }
        try {
            int b0 = parseOctet(parts[0]);
            int b1 = parseOctet(parts[1]);
            int b2 = parseOctet(parts[2]);
            int b3 = parseOctet(parts[3]);
            return (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("无效的 IPv4 地址 (非十进制字节): " + ipv4, e);
        }
    }

    /** 解析单个十进制字节 (0..255); 越界抛 NumberFormatException */
    private static int parseOctet(String s) {
        // Integer.parseInt throws NumberFormatException on non-digits, and the range check reuses
        // that exception type so parseIpv4 needs only one catch, e.g. "256" is rejected.
        int v = Integer.parseInt(s);
        if (v < 0 || v > 255) {
            throw new NumberFormatException(s);
        }
        return v;
    }

    /** 将大端 32 位整数格式化为点分十进制 IPv4 */
    private static String formatIpv4(int ip32) {
        // Unsigned shifts plus masking recover each octet even when ip32 is negative, e.g.
        // 0xC0A8010A prints as 192.168.1.10.
        return String.format("%d.%d.%d.%d",
            (ip32 >>> 24) & 0xFF,
            (ip32 >>> 16) & 0xFF,
            (ip32 >>> 8) & 0xFF,
            ip32 & 0xFF);
    }

    // ===== EoE 配置 — IP / Subnet / Gateway / MAC / DNS =====

    /** 读取当前从站 EoE IP 配置 (返回 [IP32, Subnet32, Gateway32]); 失败返回 null。
     *  供 IP/subnet/gateway 的 getter 与 setter 复用。 */
    private int[] readIpConfig() {
        // The native call fills the three references. On failure it returns null and sets
        // MAILBOX_ERROR, and the setters rely on that null to abort before writing.
        IntByReference ipRef = new IntByReference();
        IntByReference subnetRef = new IntByReference();
        IntByReference gwRef = new IntByReference();
        boolean ok = core.EOEGetIP(deviceId, slaveAddress, portIndex,
                                    ipRef, subnetRef, gwRef, DEFAULT_TIMEOUT_MS * 1000);
        if (!ok) {
            setStatus(MailboxStatus.MAILBOX_ERROR, 0L);
            return null;
        }
        markSuccess();
        return new int[] { ipRef.getValue(), subnetRef.getValue(), gwRef.getValue() };
    }

    /** 整体写入 IP / Subnet / Gateway 三元组 */
    private boolean writeIpConfig(int ip, int subnet, int gateway) {
        boolean ok;
        // Runtime exceptions from the native call are recorded in the status and then rethrown, so
        // the caller still sees them. A false return only sets MAILBOX_ERROR.
        try {
            ok = core.EOESetIP(deviceId, slaveAddress, portIndex,
                                ip, subnet, gateway, DEFAULT_TIMEOUT_MS * 1000);
        } catch (RuntimeException e) {
            setStatusFromException(e);
            throw e;
        }
        if (ok) markSuccess();
        else setStatus(MailboxStatus.MAILBOX_ERROR, 0L);
        return ok;
    }

    /** 获取 IP 地址 (点分十进制) */
    public String IP() {
        int[] ips = readIpConfig();
        return ips != null ? formatIpv4(ips[0]) : null;
    }

    /** 设置 IP 地址 (先读回当前 Subnet/GW, 再整体写回) */
    public void IP(String ipv4Address) {
        // The read comes before parsing, so an invalid address string still costs one native read
        // before it throws IllegalArgumentException. If the read fails, nothing is written, which
        // stops the other two fields being replaced with zeros.
        int[] cur = readIpConfig();
        if (cur == null) {
            throw new EoEProtocolException(
                "EoE IP 写入中止: 当前 IP/Subnet/Gateway 读回失败, 禁止用 0 补齐另两项"
                + " (从站 " + slaveAddress + ") (EoE IP write aborted: read-back failed)");
        }
        int newIp = parseIpv4(ipv4Address);
        // Only the IP slot changes; cur[1] and cur[2] are the subnet and gateway exactly as read
        // back.
        if (!writeIpConfig(newIp, cur[1], cur[2])) {
            throw new EoEProtocolException(
                "EoE IP 写入失败 (EoE IP write failed): " + ipv4Address
                + " (从站 " + slaveAddress + ")");
        }
    }

    /** 获取子网掩码 */
    public String subnet() {
        int[] ips = readIpConfig();
        return ips != null ? formatIpv4(ips[1]) : null;
    }

    /** 设置子网掩码 */
    public void subnet(String ipv4Address) {
        // Same read-modify-write as the IP setter, but the new value goes into the middle slot.
        int[] cur = readIpConfig();
        if (cur == null) {
            throw new EoEProtocolException(
                "EoE 子网掩码写入中止: 当前 IP/Subnet/Gateway 读回失败, 禁止用 0 补齐另两项"
                + " (从站 " + slaveAddress + ") (EoE subnet write aborted: read-back failed)");
        }
        int newSub = parseIpv4(ipv4Address);
        if (!writeIpConfig(cur[0], newSub, cur[2])) {
            throw new EoEProtocolException(
                "EoE 子网掩码写入失败 (EoE subnet write failed): " + ipv4Address
                + " (从站 " + slaveAddress + ")");
        }
    }

    /** 获取网关地址 */
    public String gateway() {
        int[] ips = readIpConfig();
        return ips != null ? formatIpv4(ips[2]) : null;
    }

    /** 设置网关地址 */
    public void gateway(String ipv4Address) {
        // Same pattern again, replacing only the third slot, the gateway.
        int[] cur = readIpConfig();
        if (cur == null) {
            throw new EoEProtocolException(
                "EoE 网关写入中止: 当前 IP/Subnet/Gateway 读回失败, 禁止用 0 补齐另两项"
                + " (从站 " + slaveAddress + ") (EoE gateway write aborted: read-back failed)");
        }
        int newGw = parseIpv4(ipv4Address);
        if (!writeIpConfig(cur[0], cur[1], newGw)) {
            throw new EoEProtocolException(
                "EoE 网关写入失败 (EoE gateway write failed): " + ipv4Address
                + " (从站 " + slaveAddress + ")");
        }
    }

    /** 获取 MAC 地址 (读从站当前 MAC, 失败返回 null) */
    public String MAC() {
        // A fixed six-byte buffer is filled by the native call. The result is upper-case
        // colon-separated hex, e.g. bytes 0x0A and 0xFF print as "0A" and "FF".
        byte[] mac = new byte[6];
        boolean ok = core.EOEGetMAC(deviceId, slaveAddress, portIndex, mac, DEFAULT_TIMEOUT_MS * 1000);
        if (ok) {
            markSuccess();
            return String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                mac[0] & 0xFF, mac[1] & 0xFF, mac[2] & 0xFF,
                mac[3] & 0xFF, mac[4] & 0xFF, mac[5] & 0xFF);
        }
        setStatus(MailboxStatus.MAILBOX_ERROR, 0L);
        return null;
    }

    /** 设置 MAC 地址 (接受 ':' 或 '-' 分隔的 12 位十六进制) */
    public void MAC(String macAddress) {
        // Colons and dashes are stripped before the length check, so "aa-bb-cc-dd-ee-ff" and
        // "aabbccddeeff" are both accepted. A null argument throws NullPointerException here.
        String clean = macAddress.replace(":", "").replace("-", "");
        if (clean.length() != 12) {
            throw new IllegalArgumentException("无效的 MAC 地址格式");
        }
        byte[] mac = new byte[6];
        for (int i = 0; i < 6; i++) {
            // Non-hex characters throw NumberFormatException, which is an
            // IllegalArgumentException, before any native call. A pair like "FF" gives 255, stored
            // as the byte -1.
            mac[i] = (byte) Integer.parseInt(clean.substring(i * 2, i * 2 + 2), 16);
        }
        boolean ok = core.EOESetMAC(deviceId, slaveAddress, portIndex, mac, DEFAULT_TIMEOUT_MS * 1000);
        if (!ok) {
            setStatus(MailboxStatus.MAILBOX_ERROR, 0L);
            throw new EoEProtocolException(
                "EoE MAC 写入失败 (EoE MAC write failed): " + macAddress
                + " (从站 " + slaveAddress + ")");
        }
        markSuccess();
    }

    /** 获取 DNS 服务器地址 (域名缓冲区 64 字节, 仅作输出占位) */
    public String DNS() {
        IntByReference dnsRef = new IntByReference();
        // Whatever domain text the native call writes into domainBuf is discarded; only the DNS
        // address is returned.
        byte[] domainBuf = new byte[64];
        boolean ok = core.EOEGetDNS(deviceId, slaveAddress, portIndex, dnsRef, domainBuf,
                                     DEFAULT_TIMEOUT_MS * 1000);
        if (ok) {
            markSuccess();
            return formatIpv4(dnsRef.getValue());
        }
        setStatus(MailboxStatus.MAILBOX_ERROR, 0L);
        return null;
    }

    /** 设置 DNS 服务器地址 */
    public void DNS(String dnsAddress) {
        // 域名参数传空串
        boolean ok = core.EOESetDNS(deviceId, slaveAddress, portIndex,
                                     parseIpv4(dnsAddress), "", DEFAULT_TIMEOUT_MS * 1000);
        if (!ok) {
            setStatus(MailboxStatus.MAILBOX_ERROR, 0L);
            throw new EoEProtocolException(
                "EoE DNS 写入失败 (EoE DNS write failed): " + dnsAddress
                + " (从站 " + slaveAddress + ")");
        }
        markSuccess();
    }

    // ===== EoE 帧发送/接收 =====

    /** 发送 EoE 帧; 失败返回 false */
    public boolean sendFrame(byte[] frameData, int timeoutMs) {
        // Null, empty and oversized frames are rejected with INVALID_ARG and return false without
        // any native call.
        if (frameData == null || frameData.length == 0) {
            setStatus(MailboxStatus.INVALID_ARG, 0L);
            return false;
        }
        if (!checkFrameSize(frameData.length)) {
            setStatus(MailboxStatus.INVALID_ARG, 0L);
            return false;
        }
        boolean ok;
        try {
            ok = core.EOESendFrame(deviceId, slaveAddress, portIndex,
                frameData, frameData.length, timeoutMs * 1000);
        } catch (RuntimeException e) {
            setStatusFromException(e);
            throw e;
        }
        // A false native result is recorded as TIMEOUT rather than MAILBOX_ERROR, unlike the
        // configuration methods.
        if (ok) markSuccess();
        else setStatus(MailboxStatus.TIMEOUT, 0L);
        return ok;
    }

    /** 发送 EoE 帧 (默认超时); 失败返回 false */
    public boolean sendFrame(byte[] frameData) {
        return sendFrame(frameData, DEFAULT_TIMEOUT_MS);
    }

    /**
     * 带自定义时间戳发送 EoE 帧
     *
     * @param frameData 以太网帧数据
     * @param timestamp 时间戳 (截取低 32 位)
     * @param timeoutMs 超时 (毫秒); 失败返回 false
     */
    public boolean sendFrameWithTimestamp(byte[] frameData, long timestamp, int timeoutMs) {
        if (frameData == null || frameData.length == 0) {
            setStatus(MailboxStatus.INVALID_ARG, 0L);
            return false;
        }
        if (!checkFrameSize(frameData.length)) {
            setStatus(MailboxStatus.INVALID_ARG, 0L);
            return false;
        }
        // The cast keeps only the low 32 bits, e.g. 0x1_0000_0005L becomes 5.
        int ts32 = (int) timestamp;
        try {
            // 优先使用 EOESendFrameEx (帧类型 1 = 带时间戳); 原生库缺该符号时回退
            boolean ok = core.EOESendFrameEx(deviceId, slaveAddress, portIndex,
                frameData, frameData.length, (byte) 1,
                ts32, timeoutMs * 1000);
            if (ok) markSuccess();
            else setStatus(MailboxStatus.TIMEOUT, 0L);
            return ok;
        } catch (UnsatisfiedLinkError e) {
            // 回退: 尾部附带 4 字节小端时间戳, 以普通帧发送
            byte[] frameWithTs = new byte[frameData.length + 4];
            // The fallback appends the timestamp little-endian, e.g. ts32 0x12345678 adds the
            // bytes 78 56 34 12 after the frame.
            System.arraycopy(frameData, 0, frameWithTs, 0, frameData.length);
            frameWithTs[frameData.length]     = (byte) (ts32 & 0xFF);
            frameWithTs[frameData.length + 1] = (byte) ((ts32 >> 8) & 0xFF);
            frameWithTs[frameData.length + 2] = (byte) ((ts32 >> 16) & 0xFF);
            frameWithTs[frameData.length + 3] = (byte) ((ts32 >> 24) & 0xFF);
            boolean ok = core.EOESendFrame(deviceId, slaveAddress, portIndex,
                frameWithTs, frameWithTs.length, timeoutMs * 1000);
            if (ok) markSuccess();
            else setStatus(MailboxStatus.TIMEOUT, 0L);
            return ok;
        } catch (Throwable t) {
            // Any other throwable from the first attempt is turned into a false return with a
            // logged error. It is not rethrown, unlike in sendFrame.
            setStatusFromException(t);
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                "EoE SendFrameWithTimestamp 异常: 从站=" + slaveAddress + ", " + t.getMessage());
            return false;
        }
    }

    /** 带自定义时间戳发送 EoE 帧（默认超时） */
    public boolean sendFrameWithTimestamp(byte[] frameData, long timestamp) {
        return sendFrameWithTimestamp(frameData, timestamp, DEFAULT_TIMEOUT_MS);
    }

    /** 接收 EoE 帧; 超时/失败或无数据时返回 null */
    public byte[] receiveFrame(int timeoutMs) {
        // The native side hands back a buffer it allocated through frameDataRef. Every path below
        // frees it with FreeMemory whenever the pointer is non-null.
        PointerByReference frameDataRef = new PointerByReference();
        IntByReference frameLengthRef = new IntByReference();

        boolean success;
        try {
            success = core.EOEReceiveFrame(deviceId, slaveAddress, portIndex,
                frameDataRef, frameLengthRef, timeoutMs * 1000);
        } catch (RuntimeException e) {
            // The pointer may already be set when the native call throws, so it is released here
            // before the exception is rethrown.
            if (frameDataRef.getValue() != Pointer.NULL) {
                core.FreeMemory(frameDataRef.getValue());
            }
            setStatusFromException(e);
            throw e;
        }

        // A successful call with no data returns null but leaves status SUCCESS. Callers can tell
        // "no frame" apart from a timeout only through getLastStatus.
        if (success) {
            if (frameDataRef.getValue() != Pointer.NULL && frameLengthRef.getValue() > 0) {
                // The bytes are copied into the Java heap before the native buffer is freed, so
                // the returned array stays valid.
                byte[] frame = frameDataRef.getValue().getByteArray(0, frameLengthRef.getValue());
                core.FreeMemory(frameDataRef.getValue());
                markSuccess();
                return frame;
            }
            if (frameDataRef.getValue() != Pointer.NULL) {
                core.FreeMemory(frameDataRef.getValue());
            }
            markSuccess();
            return null;
        }

        // A failed receive is always recorded as TIMEOUT, even when the native side returns a
        // buffer.
        if (frameDataRef.getValue() != Pointer.NULL) {
            core.FreeMemory(frameDataRef.getValue());
        }
        setStatus(MailboxStatus.TIMEOUT, 0L);
        return null;
    }

    /** 接收 EoE 帧 (默认超时); 超时返回 null */
    public byte[] receiveFrame() {
        return receiveFrame(DEFAULT_TIMEOUT_MS);
    }

    /* ===== 单帧大小校验 =====
     * ETG.1000.6 EoE 完整帧上限: Frame Offset 6bit × 32 字节 = 2016 字节。
     */
    public static final int ETG_EOE_MAX_COMPLETE_FRAME_BYTES = 2016;

    /**
     * Exactly 2016 bytes is accepted and 2017 is rejected and logged. The limit applies to the
     * frame length the caller passes in.
     */
    private boolean checkFrameSize(int len) {
        if (len > ETG_EOE_MAX_COMPLETE_FRAME_BYTES) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                "EoE 帧大小 (" + len + " 字节) 超过 ETG.1000.6 完整帧上限 (2016 字节, Frame Offset 6bit×32B)。"
                        + "从站 " + slaveAddress);
            return false;
        }
        return true;
    }

    // ===== Ethernet / IP / ICMP 帧构造辅助 (Ping 基础) =====

    private static int ipToInt(String ipStr) {
        // Used only by ping. Each part is masked to 8 bits instead of range-checked, and
        // non-numeric parts throw NumberFormatException, which ping catches.
        String[] parts = ipStr.split("\\.");
        if (parts.length != 4) throw new IllegalArgumentException("无效 IPv4: " + ipStr);
        int result = 0;
        for (int i = 0; i < 4; i++) result = (result << 8) | (Integer.parseInt(parts[i]) & 0xFF);
        return result;
    }

    /**
     * One's-complement sum of big-endian 16-bit words. For example, words 0xFFFF and 0x0001 sum to
     * 0x10000, fold to 0x0001, and complement to 0xFFFE.
     */
    private static short ipChecksum(byte[] data, int offset, int length) {
        long sum = 0;
        int i = offset;
        int end = offset + length;
        while (i + 1 < end) {
            sum += ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
            i += 2;
        }
        // An odd trailing byte is padded as the high half of a word, e.g. a final 0xAB adds
        // 0xAB00.
        if (i < end) sum += ((data[i] & 0xFF) << 8);
        while ((sum >>> 16) != 0) sum = (sum & 0xFFFF) + (sum >>> 16);
        return (short) (~sum & 0xFFFF);
    }

    /**
     * The checksum is computed over the whole ICMP message while bytes 2 and 3 are still zero,
     * then written into them big-endian. The id and sequence are stored big-endian in 16 bits
     * each.
     */
    private static byte[] buildIcmpEcho(int id, int seq, byte[] payload) {
        byte[] icmp = new byte[8 + payload.length];
        icmp[0] = 8;  // Echo Request
        icmp[1] = 0;  // Code
        icmp[2] = 0;  // Checksum (calc below)
        icmp[3] = 0;
        icmp[4] = (byte) ((id >> 8) & 0xFF);
        icmp[5] = (byte) (id & 0xFF);
        icmp[6] = (byte) ((seq >> 8) & 0xFF);
        icmp[7] = (byte) (seq & 0xFF);
        System.arraycopy(payload, 0, icmp, 8, payload.length);
        short cs = ipChecksum(icmp, 0, icmp.length);
        icmp[2] = (byte) ((cs >> 8) & 0xFF);
        icmp[3] = (byte) (cs & 0xFF);
        return icmp;
    }

    /**
     * Builds a fixed 20-byte header with no options, so totalLen is 20 plus the payload, e.g. 37
     * for a 17-byte ICMP message. Only the low 8 bits of ttl and protocol are kept.
     */
    private static byte[] buildIpv4Packet(int srcIp, int dstIp, byte[] payload, int protocol, int ttl) {
        byte[] ip = new byte[20 + payload.length];
        ip[0] = 0x45;  // IPv4, IHL=5 (20 bytes)
        ip[1] = 0;     // ToS
        int totalLen = 20 + payload.length;
        ip[2] = (byte) ((totalLen >> 8) & 0xFF);
        ip[3] = (byte) (totalLen & 0xFF);
        ip[4] = 0; ip[5] = 0;  // ID
        ip[6] = 0; ip[7] = 0;  // Flags + Frag offset
        ip[8] = (byte) ttl;
        ip[9] = (byte) protocol;
        ip[10] = 0; ip[11] = 0;  // checksum placeholder
        ip[12] = (byte) ((srcIp >> 24) & 0xFF);
        ip[13] = (byte) ((srcIp >> 16) & 0xFF);
        ip[14] = (byte) ((srcIp >> 8) & 0xFF);
        ip[15] = (byte) (srcIp & 0xFF);
        ip[16] = (byte) ((dstIp >> 24) & 0xFF);
        ip[17] = (byte) ((dstIp >> 16) & 0xFF);
        ip[18] = (byte) ((dstIp >> 8) & 0xFF);
        ip[19] = (byte) (dstIp & 0xFF);
        // The IPv4 checksum covers only the 20 header bytes, with the checksum field still zero.
        // The payload is copied in afterwards because it is not part of this sum.
        short ipCs = ipChecksum(ip, 0, 20);
        ip[10] = (byte) ((ipCs >> 8) & 0xFF);
        ip[11] = (byte) (ipCs & 0xFF);
        System.arraycopy(payload, 0, ip, 20, payload.length);
        return ip;
    }

    /**
     * Both MAC arrays must hold at least six bytes. Only the first six of each are copied,
     * followed by EtherType 0x0800 and the IP packet.
     */
    private static byte[] buildEthernetFrame(byte[] dstMac, byte[] srcMac, byte[] ipPacket) {
        byte[] eth = new byte[14 + ipPacket.length];
        System.arraycopy(dstMac, 0, eth, 0, 6);
        System.arraycopy(srcMac, 0, eth, 6, 6);
        eth[12] = (byte) 0x08;  // EtherType: IPv4
        eth[13] = (byte) 0x00;
        System.arraycopy(ipPacket, 0, eth, 14, ipPacket.length);
        return eth;
    }

    /** Ping 结果 */
    public static class EoEPingResult {
        /**
         * A plain mutable holder that ping fills in. Success decides whether toString reports the
         * RTT or ErrorMessage.
         */
        public boolean Success;
        public double RoundTripTimeMs;
        public String TargetAddress;
        /**
         * Holds the ttl the caller passed to ping, not a value read from the reply. toString
         * prints it unsigned, so ttl 200 is stored as -56 and printed as 200.
         */
        public byte TTL;
        public String ErrorMessage;

        @Override
        public String toString() {
            if (Success) {
                return String.format("Ping %s 成功: RTT=%.2fms TTL=%d",
                    TargetAddress, RoundTripTimeMs, TTL & 0xFF);
            } else {
                return String.format("Ping %s 失败: %s", TargetAddress, ErrorMessage);
            }
        }
    }

    // ===== Ping (EoE 帧层 + ICMP) =====

    /** EoE ICMP Ping; 通过 EoE 帧层发送手工构造的 Ethernet/IP/ICMP 帧并等待 Echo Reply */
    public EoEPingResult ping(String targetIp, int timeoutMs, int ttl) {
        // Input errors and native exceptions never reach the caller: any Exception becomes
        // Success=false with a message, though Errors still propagate.
        EoEPingResult result = new EoEPingResult();
        result.TargetAddress = targetIp;
        result.TTL = (byte) ttl;

        try {
            int dstIp = ipToInt(targetIp);
            int seq;
            // The class-wide lock matches the static counter, so a second instance cannot produce
            // the same sequence at the same time.
            synchronized (EoE.class) {
                seq = (++pingSequence) & 0xFFFF;
            }

            // ARP-like: use cached MAC or broadcast
            byte[] dstMac = macCache.getOrDefault(dstIp,
                new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
            byte[] srcMac = new byte[]{(byte) 0x02, 0x00, 0x00, 0x00, 0x00, 0x01};
            int srcIp = 0;
            // Try get source IP from slave config
            int[] ipConfig = readIpConfig();
            // If the IP read-back fails, the source IP stays 0, and the ping still goes out with
            // that source address.
            if (ipConfig != null) {
                srcIp = ipConfig[0];
            }
            // Try get MAC from slave
            byte[] macBuf = new byte[6];
            // Reads the MAC directly instead of calling MAC(), so this read does not change
            // lastStatus. If it fails, the fixed default source MAC is used.
            if (core.EOEGetMAC(deviceId, slaveAddress, portIndex, macBuf, timeoutMs * 1000)) {
                srcMac = macBuf;
            }

            byte[] icmpPayload = "EtherPing".getBytes();
            byte[] icmp = buildIcmpEcho(0xDA51, seq, icmpPayload);
            byte[] ipPacket = buildIpv4Packet(srcIp, dstIp, icmp, 1, ttl);
            byte[] ethFrame = buildEthernetFrame(dstMac, srcMac, ipPacket);

            // The RTT clock starts before the send, so send time counts both in RoundTripTimeMs
            // and against the overall deadline.
            long startNs = System.nanoTime();
            if (!sendFrame(ethFrame, timeoutMs)) {
                result.Success = false;
                result.ErrorMessage = "发送 Ping 请求失败";
                return result;
            }

            // Wait for ICMP Echo Reply
            long deadlineNs = startNs + (long) timeoutMs * 1_000_000L;
            // Frames that do not match are skipped, not treated as errors, and the loop keeps
            // polling until the deadline measured from startNs.
            while (System.nanoTime() < deadlineNs) {
                long remainMs = Math.max(1, (deadlineNs - System.nanoTime()) / 1_000_000L);
                // Each poll waits at most 100 ms and at least 1 ms, e.g. with 250 ms left it waits
                // 100 ms. A late reply is therefore noticed within about one poll interval.
                byte[] reply = receiveFrame((int) Math.min(remainMs, 100));
                // 34 is the 14-byte Ethernet header plus a minimum 20-byte IPv4 header. Shorter
                // frames cannot hold the fields read below.
                if (reply == null || reply.length < 34) continue;
                // Parse Ethernet → IPv4 → ICMP
                int etherType = ((reply[12] & 0xFF) << 8) | (reply[13] & 0xFF);
                if (etherType != 0x0800) continue;
                // Offset 23 is the IPv4 protocol byte (14 + 9), and offsets 26 to 29 are the IPv4
                // source address (14 + 12).
                int ipProto = reply[23] & 0xFF;
                int srcIpInReply = ((reply[26] & 0xFF) << 24) | ((reply[27] & 0xFF) << 16)
                    | ((reply[28] & 0xFF) << 8) | (reply[29] & 0xFF);
                if (ipProto != 1 || srcIpInReply != dstIp) continue;
                // The ICMP offset uses the reply's own IHL, so headers with options are handled,
                // e.g. IHL 6 puts ICMP at byte 38.
                int ipHdrLen = (reply[14] & 0x0F) * 4;
                int icmpOffset = 14 + ipHdrLen;
                if (reply.length < icmpOffset + 8) continue;
                int icmpType = reply[icmpOffset] & 0xFF;
                int replySeq = ((reply[icmpOffset + 6] & 0xFF) << 8) | (reply[icmpOffset + 7] & 0xFF);
                // A match needs type 0 and the same sequence number; the ICMP identifier is not
                // compared.
                if (icmpType == 0 && replySeq == seq) {
                    // Echo Reply!
                    long recvNs = System.nanoTime();
                    result.Success = true;
                    result.RoundTripTimeMs = (recvNs - startNs) / 1_000_000.0;
                    // Cache MAC
                    byte[] replyMac = new byte[6];
                    // The reply's Ethernet source is cached, so later pings to the same IP are
                    // sent to this MAC instead of broadcast.
                    System.arraycopy(reply, 6, replyMac, 0, 6);
                    macCache.put(dstIp, replyMac);
                    return result;
                }
            }

            result.Success = false;
            result.ErrorMessage = "超时, 未收到响应";
            return result;

        } catch (Exception e) {
            // Parse errors from ipToInt and exceptions rethrown by sendFrame or receiveFrame all
            // end up here as a failed result.
            result.Success = false;
            result.ErrorMessage = "Ping 失败: " + e.getMessage();
            return result;
        }
    }

    /** 执行 Ping (使用默认超时 5 秒和 TTL 64) */
    public EoEPingResult ping(String targetIp) {
        return ping(targetIp, 5000, 64);
    }

    /** 异步 Ping */
    public CompletableFuture<EoEPingResult> pingAsync(String targetIp, int timeoutMs, int ttl) {
        // This runs the blocking ping on the executor. Because ping never throws for Exceptions,
        // the future completes normally with a failure result instead of completing exceptionally.
        return CompletableFuture.supplyAsync(() -> ping(targetIp, timeoutMs, ttl), defaultExecutor());
    }

    /** 异步 Ping (默认超时/TTL) */
    public CompletableFuture<EoEPingResult> pingAsync(String targetIp) {
        return pingAsync(targetIp, 5000, 64);
    }

    // ===== SetReceiveHook — 接收 EoE 帧回调 =====

    /**
     * EoE 接收 Hook 监听器
     * 由 native 回调触发; 单帧处理中的异常由 EoE 捕获并记日志
     */
    @FunctionalInterface
    public interface ReceiveHookListener {
        /**
         * 从站上传到主站的单个 EoE 帧
         * @param slaveId 从站地址
         * @param frameData 帧数据副本
         */
        void onFrame(short slaveId, byte[] frameData);
    }

    /**
     * 注册 EoE 接收 Hook 回调
     *
     * 回调内的异常被捕获并记为 DEBUG 日志, 不向 native 传播.
     *
     * @param listener 监听器 (null 等价于 clearReceiveHook)
     * @return 注册成功返回 true; 注册抛错时回调与监听器引用被置 null
     */
    public boolean setReceiveHook(ReceiveHookListener listener) {
        // A null listener unregisters the hook instead of registering one that does nothing.
        if (listener == null) {
            return clearReceiveHook();
        }
        try {
            // The listener is published before the native registration, so frames can reach it
            // even if registration then fails and the fields are cleared.
            receiveHook = listener;
            // The callback is kept in a static field because JNA can invoke a callback object only
            // while it stays strongly reachable.
            frameCallback = (hookDeviceId, slaveId, data, length) -> {
                try {
                    ReceiveHookListener current = receiveHook;
                    if (current == null) return;
                    byte[] copy;
                    // A null pointer or a non-positive length delivers an empty array instead of
                    // null, so listeners can always read frameData.length.
                    if (data == Pointer.NULL || length <= 0) {
                        copy = new byte[0];
                    } else {
                        copy = data.getByteArray(0, length);
                    }
                    current.onFrame(slaveId, copy);
                } catch (Throwable cbErr) {
                    // 任何回调异常都不传播到 native; 仅记日志
                    LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                        "EoE 接收 Hook 单帧处理异常 (已吞, 不炸 PDO 主循环): " + cbErr);
                }
            };
            // The hook is registered per device only, even though slaveAddress and portIndex are
            // recorded in the error log.
            boolean ok = core.EOESetReceiveHook(deviceId, frameCallback);
            if (ok) markSuccess();
            else setStatus(MailboxStatus.MAILBOX_ERROR, 0L);
            return ok;
        } catch (UnsatisfiedLinkError e) {
            // 符号未导出: 清空双方引用
            frameCallback = null;
            receiveHook = null;
            setStatus(MailboxStatus.NOT_IMPLEMENTED, 0L);
            return false;
        } catch (Throwable t) {
            // Unlike the UnsatisfiedLinkError branch, this sets the status from the throwable and
            // logs an error before returning false.
            frameCallback = null;
            receiveHook = null;
            setStatusFromException(t);
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                "EoE setReceiveHook 异常: 从站=" + slaveAddress + ", " + t.getMessage());
            return false;
        }
    }

    /** 解注册 EoE 接收 Hook 回调; 调用返回后 frameCallback/receiveHook 均置 null */
    public boolean clearReceiveHook() {
        try {
            boolean ok = core.EOEClearReceiveHook(deviceId);
            // The references are cleared whether the native call returns true or false. Only an
            // unexpected throwable, handled below, leaves them set.
            receiveHook = null;
            frameCallback = null;
            if (ok) markSuccess();
            else setStatus(MailboxStatus.MAILBOX_ERROR, 0L);
            return ok;
        } catch (UnsatisfiedLinkError e) {
            receiveHook = null;
            frameCallback = null;
            setStatus(MailboxStatus.NOT_IMPLEMENTED, 0L);
            return false;
        } catch (Throwable t) {
            setStatusFromException(t);
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                "EoE clearReceiveHook 异常: 从站=" + slaveAddress + ", " + t.getMessage());
            return false;
        }
    }

    // ===== 异步 EoE 操作 =====
    // 阻塞调用 + defaultExecutor 派发.

    /** 默认 Executor = ForkJoinPool.commonPool */
    protected Executor defaultExecutor() {
        // Subclasses can override this to run every async operation in this class on another
        // executor.
        return ForkJoinPool.commonPool();
    }

    /** 异步发送 EoE 帧 */
    public CompletableFuture<Boolean> sendFrameAsync(byte[] frameData, int timeoutMs) {
        // 发送失败时以 EoEProtocolException 异常完成
        return CompletableFuture.supplyAsync(() -> {
            // The boolean failure is turned into an exception, so the future completes
            // exceptionally, wrapped in CompletionException, instead of yielding false.
            if (!sendFrame(frameData, timeoutMs)) {
                throw new EoEProtocolException("EoE 帧发送失败 (EoE frame send failed)");
            }
            return Boolean.TRUE;
        }, defaultExecutor());
    }

    /** 异步发送 EoE 帧 (默认超时) */
    public CompletableFuture<Boolean> sendFrameAsync(byte[] frameData) {
        return sendFrameAsync(frameData, DEFAULT_TIMEOUT_MS);
    }

    /** 异步接收 EoE 帧 */
    public CompletableFuture<byte[]> receiveFrameAsync(int timeoutMs) {
        return CompletableFuture.supplyAsync(() -> {
            byte[] frame = receiveFrame(timeoutMs);
            // A successful receive with no data also returns null, so that case fails the future
            // just as a timeout does.
            if (frame == null) {
                throw new EoEProtocolException("EoE 帧接收失败 (EoE frame receive failed)");
            }
            return frame;
        }, defaultExecutor());
    }

    /** 异步接收 EoE 帧 (默认超时) */
    public CompletableFuture<byte[]> receiveFrameAsync() {
        return receiveFrameAsync(DEFAULT_TIMEOUT_MS);
    }

    /** 清除所有地址过滤器 (写入 0 条) */
    public boolean clearAddressFilters(int timeoutMs) {
        // A count of 0 with a null buffer is the native form of an empty filter table.
        boolean ok = core.EOESetAddressFilter(deviceId, slaveAddress, portIndex,
                (byte) 0, null, timeoutMs * 1000);
        if (ok) markSuccess();
        else setStatus(MailboxStatus.MAILBOX_ERROR, 0L);
        return ok;
    }

    /** 清除所有地址过滤器 (默认超时) */
    public boolean clearAddressFilters() {
        return clearAddressFilters(DEFAULT_TIMEOUT_MS);
    }

    /** 添加地址过滤器: 先读全表, 追加新条目后整表写回.
     *  超过 16 条时中止写入, 不改动从站过滤表. */
    public boolean addAddressFilter(byte[] macAddress, int timeoutMs) {
        if (macAddress == null || macAddress.length != 6) {
            throw new IllegalArgumentException("MAC 地址必须为 6 字节");
        }
        // A failed read throws here, before any write, so the slave's table is untouched when the
        // read fails.
        List<byte[]> existing = getAddressFilters(timeoutMs);
        // There is no duplicate check: a MAC already in the table is appended again and takes
        // another slot.
        existing.add(macAddress);
        // With 16 entries already present, the 17th is rejected before the write, e.g. a read of
        // 16 makes size 17 and throws.
        if (existing.size() > 16) {
            throw new EoEProtocolException(
                "EoE 地址过滤器数量 " + existing.size() + " 超过上限 16 (从站 " + slaveAddress
                + "): 中止写入, 未改动从站过滤表 (EoE address filter count exceeds limit)");
        }
        // Entries are packed back to back, six bytes each, e.g. three filters make an 18-byte
        // buffer.
        byte[] buf = new byte[existing.size() * 6];
        for (int i = 0; i < existing.size(); i++) {
            System.arraycopy(existing.get(i), 0, buf, i * 6, 6);
        }
        boolean ok = core.EOESetAddressFilter(deviceId, slaveAddress, portIndex,
                (byte) existing.size(), buf, timeoutMs * 1000);
        if (ok) markSuccess();
        else setStatus(MailboxStatus.MAILBOX_ERROR, 0L);
        return ok;
    }

    /** 删除地址过滤器: 读全表 -> 过滤掉目标 MAC -> 整表写回; 无剩余条目时清空过滤表. */
    public boolean removeAddressFilter(byte[] macAddress, int timeoutMs) {
        if (macAddress == null || macAddress.length != 6) {
            throw new IllegalArgumentException("MAC 地址必须为 6 字节");
        }
        List<byte[]> existing = getAddressFilters(timeoutMs);
        List<byte[]> remaining = new ArrayList<>();
        // Arrays.equals compares contents, so every copy of a duplicated MAC is removed. A MAC not
        // in the table leaves the list unchanged, and the table is still rewritten.
        for (byte[] m : existing) {
            if (!Arrays.equals(m, macAddress)) {
                remaining.add(m);
            }
        }
        // An empty result is sent through the count-zero clear path instead of a zero-length
        // buffer.
        if (remaining.isEmpty()) {
            return clearAddressFilters(timeoutMs);
        }
        byte[] buf = new byte[remaining.size() * 6];
        for (int i = 0; i < remaining.size(); i++) {
            System.arraycopy(remaining.get(i), 0, buf, i * 6, 6);
        }
        boolean ok = core.EOESetAddressFilter(deviceId, slaveAddress, portIndex,
                (byte) remaining.size(), buf, timeoutMs * 1000);
        if (ok) markSuccess();
        else setStatus(MailboxStatus.MAILBOX_ERROR, 0L);
        return ok;
    }

    /** 获取当前地址过滤表.
     *  缓冲区按上限 16 条 × 6 字节读取, 按从站报回的条数截取有效条目返回. */
    public List<byte[]> getAddressFilters(int timeoutMs) {
        List<byte[]> list = new ArrayList<>();
        ByteByReference addrNumRef = new ByteByReference();
        // The buffer always has room for 16 entries; the native call is told that limit.
        byte[] buf = new byte[16 * 6];
        boolean ok;
        try {
            ok = core.EOEGetAddressFilter(deviceId, slaveAddress, portIndex,
                    addrNumRef, buf, 16, timeoutMs * 1000);
        } catch (Exception e) {
            setStatusFromException(e);
            throw new EoEProtocolException(
                "EoE 地址过滤器读取失败 (从站 " + slaveAddress
                + ") (EoE address filter read failed)", e);
        }
        if (!ok) {
            setStatus(MailboxStatus.MAILBOX_ERROR, 0L);
            throw new EoEProtocolException(
                "EoE 地址过滤器读取失败 (从站 " + slaveAddress
                + ") (EoE address filter read failed)");
        }
        // 条数以 byte 输出, & 0xFF 还原无符号
        int count = addrNumRef.getValue() & 0xFF;
        // A count above 16 would read past the buffer, so it is reported as PROTO_MISMATCH and
        // nothing is returned.
        if (count > 16) {
            setStatus(MailboxStatus.PROTO_MISMATCH, 0L);
            throw new EoEProtocolException(
                "EoE 地址过滤器数量不符: 从站报回 " + count + " 条, 上限 16 (从站 "
                + slaveAddress + ") (EoE address filter count mismatch)");
        }
        // Only the first count entries are copied out, each into its own six-byte array, so
        // callers can keep or change them freely.
        for (int i = 0; i < count; i++) {
            byte[] mac = new byte[6];
            System.arraycopy(buf, i * 6, mac, 0, 6);
            list.add(mac);
        }
        markSuccess();
        return list;
    }

    /** 获取当前地址过滤表 (默认超时) */
    public List<byte[]> getAddressFilters() {
        return getAddressFilters(DEFAULT_TIMEOUT_MS);
    }

    // ===== 自定义异常类 =====

    /**
     * EoE 协议异常
     * 用于 IP/MAC/DNS 写入失败、地址过滤器读写失败及异步变体的失败完成.
     */
    public static class EoEProtocolException extends RuntimeException {
        /**
         * Unchecked, so the configuration setters and filter methods can throw it without a throws
         * clause. The async methods use it to complete their futures exceptionally.
         */
        public EoEProtocolException(String message) {
            super(message);
        }

        public EoEProtocolException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
