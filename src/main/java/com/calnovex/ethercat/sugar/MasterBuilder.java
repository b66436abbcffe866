/*
 * Collects network, ESI, ENI and startup options through chained setters. build then creates one
 * master and applies them in a fixed order: network, ESI paths, ENI, auto startup, master build,
 * optional state change and optional start. Each failure after creation closes the master and
 * surfaces as an IllegalStateException, so build either returns a configured master or none.
 */
package com.calnovex.ethercat.sugar;

import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.logging.LogManager;
import com.calnovex.ethercat.master.EtherCATMaster;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 链式流式构造 EtherCATMaster，替代原来“new + setNetwork + setENI + build”的命令式顺序调用：
 * build 成功则保证 Master 已走到指定状态，失败直接抛异常。
 *
 * <pre>{@code
 * // 极简：只设网卡，不切状态
 * EtherCATMaster master = MasterBuilder.create()
 *     .network("eno1")
 *     .eni("/etc/ethercat/eni.xml")
 *     .build();
 *
 * // 完整：网卡 + ENI + 直接到 OP
 * EtherCATMaster master = MasterBuilder.create()
 *     .network("eno1")
 *     .eni("/etc/ethercat/eni.xml")
 *     .targetState(EcState.OP)
 *     .build();
 * }</pre>
 *
 * <p><b>异常安全</b>：build 内部只要任一步失败，会自动回滚 close() 已构造的 master，
 * 不会把半开的 master 留给调用方。</p>
 */
public final class MasterBuilder {

    private String network;
    private String redundant;
    private String eni;
    private final List<String> esiPaths = new ArrayList<>();
    private boolean autoStartup = false;
    /**
     * Null skips the state change and, with it, any start.
     */
    private EcState targetState = null;
    private boolean startPdo = false;
    /**
     * Boxed so null can mean no number was given, in which case create() is used.
     */
    private Short masterNumber = null;

    private MasterBuilder() {}

    public static MasterBuilder create() { return new MasterBuilder(); }

    /** 设置主网卡。冗余用 {@link #redundant} 单独追加。 */
    public MasterBuilder network(String nic) { this.network = nic; return this; }

    public MasterBuilder redundant(String secondaryNic) { this.redundant = secondaryNic; return this; }

    public MasterBuilder eni(String path) { this.eni = path; return this; }

    /** ESI XML 文件或目录——按调用顺序入列表。 */
    public MasterBuilder esiFile(String pathOrDir) {
        // Null and empty paths are skipped; duplicates are kept and passed on twice.
        if (pathOrDir != null && !pathOrDir.isEmpty()) esiPaths.add(pathOrDir);
        return this;
    }
    public MasterBuilder esiFolder(String dir) { return esiFile(dir); }

    /** build 前调用 {@code master.enableAutoStartup()}。*/
    public MasterBuilder autoStartup() { this.autoStartup = true; return this; }

    /** 配置完成后切到指定状态。*/
    public MasterBuilder targetState(EcState state) { this.targetState = state; return this; }

    /** 目标状态为 OP 或 SAFE_OP 时，切换成功后调用 {@code master.start()}。*/
    public MasterBuilder startPdoAfterOp() { this.startPdo = true; return this; }

    /** 给 master 指定编号。*/
    public MasterBuilder masterNumber(short number) { this.masterNumber = number; return this; }

    /**
     * 构造 master。如果未指定 masterNumber 用 {@link EtherCATMaster#create()}，
     * 指定则用 {@link EtherCATMaster#create(short)}。
     *
     * @throws IllegalStateException 任一步失败都抛这个，带有可操作的 message
     */
    public EtherCATMaster build() {
        // Checked before the master exists, so a missing NIC throws NullPointerException rather
        // than the IllegalStateException used below.
        Objects.requireNonNull(network, "primary NIC 必须设置 (调用 .network)");

        // Creation sits outside the try, so its failure propagates unwrapped and there is nothing
        // to close.
        EtherCATMaster m = (masterNumber == null)
            ? EtherCATMaster.create()
            : EtherCATMaster.create(masterNumber);

        try {
            // Any negative return counts as failure; zero or more passes.
            int rc = (redundant == null) ? m.setNetwork(network) : m.setNetwork(network, redundant);
            if (rc < 0) {
                throw new IllegalStateException("setNetwork 失败 rc=" + rc);
            }
            // ESI paths are applied in call order and before the ENI.
            for (String p : esiPaths) m.setEsiFile(p);
            if (eni != null && !eni.isEmpty()) m.setENI(eni);

            if (autoStartup) m.enableAutoStartup();

            EtherCATMaster.BuildResult r = m.build();
            if (!r.success) {
                throw new IllegalStateException("EtherCATMaster.build 失败: " + r.message);
            }

            if (targetState != null) {
                boolean ok = m.setState(targetState);
                if (!ok) {
                    throw new IllegalStateException("setState(" + targetState + ") 失败");
                }
                // start runs only for OP or SAFE_OP; with any other target the startPdo flag is
                // ignored.
                if (startPdo && (targetState == EcState.OP || targetState == EcState.SAFE_OP)) {
                    m.start();
                }
            }
            return m;
        } catch (Throwable t) {
            // A close failure is logged, and the original failure is still thrown.
            try { m.close(); } catch (Throwable suppressed) {
                // 回滚 close 自身失败：记录后继续抛出原始失败。
                LogManager.getInstance().addLog(
                    LogManager.LogCategory.ERROR,
                    "[MasterBuilder] 回滚 close() 未完成, native owner 可能留存 (可重试 close()): "
                        + suppressed.getClass().getSimpleName() + ": " + suppressed.getMessage());
            }
            // The builder's own messages pass through unchanged; anything else, such as a runtime
            // exception from setENI, is wrapped with its cause.
            if (t instanceof IllegalStateException) throw (IllegalStateException) t;
            throw new IllegalStateException("MasterBuilder.build 失败: " + t.getMessage(), t);
        }
    }
}
