package com.calnovex.ethercat.sugar;

import com.calnovex.ethercat.slave.CoE;
import com.calnovex.ethercat.slave.Slave;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * 从 Slave 读取的历史/缓存诊断报文的流式 API。
 *
 * <p>与 {@link DiagnosticQueue} 的区别：</p>
 * <ul>
 *   <li><b>DiagnosticQueue</b>：实时订阅，SDK 回调 push，消息到达即入队</li>
 *   <li><b>DiagnosticStream</b>：一次性拉取（getEmergencyHistory / readDiagnosticMessages），用于后处理</li>
 * </ul>
 *
 * <p>本类只是把 {@link com.calnovex.ethercat.slave.CoE#getEmergencyHistory()} 和
 * {@link com.calnovex.ethercat.slave.CoE#readDiagnosticMessages()} 包装为 Stream，
 * 免得用户写 for-each，同时让过滤链更顺手。出错或 slave 为 null 时返回空 Stream。</p>
 *
 * <pre>{@code
 * Slave s = master.getSlave(1);
 * // 最近 5 次紧急报文
 * DiagnosticStream.recentEmergencies(s, 5).forEach(e ->
 *     System.out.printf("code=0x%04X reg=0x%02X%n", e.ErrorCode, e.ErrorRegister));
 * // 统计故障数
 * long faults = DiagnosticStream.emergencyCount(s);
 * // 按错误码查找
 * DiagnosticStream.emergenciesByCode(s, (short) 0x2310).toList();
 * }</pre>
 */
public final class DiagnosticStream {

    private DiagnosticStream() {}

    /** 从 Slave 的 emergency history 取出全部消息。直接包装 stream。 */
    public static Stream<CoE.EmergencyMessage> emergencies(Slave slave) {
        // A null slave or any failure while fetching gives an empty stream. Only the fetch is
        // guarded, not the later consumption of the returned stream.
        if (slave == null) return Stream.empty();
        try {
            List<CoE.EmergencyMessage> l = slave.coe().getEmergencyHistory();
            return l == null ? Stream.empty() : l.stream();
        } catch (Throwable t) {
            return Stream.empty();
        }
    }

    /** 按 ErrorCode 过滤历史紧急报文。 */
    public static Stream<CoE.EmergencyMessage> emergenciesByCode(Slave slave, short errorCode) {
        return emergencies(slave).filter(e -> e.ErrorCode == errorCode);
    }

    /** 按 ErrorRegister bit mask 过滤：任一位命中即保留。 */
    public static Stream<CoE.EmergencyMessage> emergenciesByRegister(Slave slave, byte mask) {
        // mask is sign-extended to int, and & 0xFF keeps its low 8 bits. For example, mask 0x05
        // keeps entries with bit 0 or bit 2 of ErrorRegister set.
        return emergencies(slave).filter(e -> (e.ErrorRegister & mask & 0xFF) != 0);
    }

    /**
     * 最近的 N 条紧急报文；内部按 timestamp 倒序取前 N，即：越老的越靠后。
     */
    public static Stream<CoE.EmergencyMessage> recentEmergencies(Slave slave, int n) {
        // n <= 0 returns nothing without fetching the history.
        if (n <= 0) return Stream.empty();
        // Newest timestamp comes first, so limit(n) keeps the n most recent. The whole history is
        // sorted before limiting.
        return emergencies(slave)
            .sorted(Comparator.<CoE.EmergencyMessage>comparingLong(e -> e.Timestamp).reversed())
            .limit(n);
    }

    /** 紧急报文总数。 */
    public static long emergencyCount(Slave slave) {
        return emergencies(slave).count();
    }

    // ==================== 诊断消息 ====================

    /**
     * 诊断消息流：可按 code / flags 进一步过滤。
     */
    public static Stream<CoE.DiagnosticMessage> diagnostics(Slave slave) {
        // Same contract as emergencies(): null slave or a failed read gives an empty stream.
        if (slave == null) return Stream.empty();
        try {
            List<CoE.DiagnosticMessage> l = slave.coe().readDiagnosticMessages();
            return l == null ? Stream.empty() : l.stream();
        } catch (Throwable t) {
            return Stream.empty();
        }
    }

    /** 按 DiagCode 过滤。 */
    public static Stream<CoE.DiagnosticMessage> diagnosticsByCode(Slave slave, int diagCode) {
        return diagnostics(slave).filter(d -> d.DiagCode == diagCode);
    }

    /** 按 flags bit mask 过滤：任一位命中即保留。 */
    public static Stream<CoE.DiagnosticMessage> diagnosticsBySeverity(Slave slave, short mask) {
        // & 0xFFFF limits the test to the low 16 bits of the sign-extended mask.
        return diagnostics(slave).filter(d -> (d.Flags & mask & 0xFFFF) != 0);
    }

    /** 最新 N 条 diagnostic，按 SubIndex（无符号）倒序。 */
    public static Stream<CoE.DiagnosticMessage> latestDiagnostics(Slave slave, int n) {
        if (n <= 0) return Stream.empty();
        // SubIndex is masked to 0..255, so a value with the top bit set ranks above 0x7F rather
        // than below 0.
        return diagnostics(slave)
            .sorted(Comparator.<CoE.DiagnosticMessage>comparingInt(
                    d -> d.SubIndex & 0xFF).reversed())
            .limit(n);
    }
}
