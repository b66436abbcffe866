/*
 * Wraps the native FoE calls for one slave on one device. download and upload move a whole file
 * through FOERead/FOEWrite, or through their Ex variants when CRC options are wanted. Each of the
 * two full-parameter transfer methods first resets and then records lastStatus, lastError and
 * lastErrorCode, so a caller can inspect the outcome after a null or false return. Two optional
 * hooks forward native progress and BUSY frames to Java listeners, and each keeps its native
 * callback object in a field. The async methods run the blocking transfers on an executor under
 * the instance lock and ask the native side to cancel when their future is cancelled.
 */
package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.abstractions.IMailboxProtocol;
import com.calnovex.ethercat.abstractions.MailboxStatistics;
import com.calnovex.ethercat.abstractions.MailboxStatus;
import com.calnovex.ethercat.data.EtherCATTypes;
import com.calnovex.ethercat.internal.CalnovexCoreInternal;
import com.calnovex.ethercat.logging.LogManager;
import com.calnovex.ethercat.master.CalnovexCore;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

/**
 * FoE（File over EtherCAT）协议实现 - 通过 CalnovexCore 库进行文件传输。
 *
 * <p>
 * 提供两套独立的进度机制：
 * </p>
 * <ul>
 * <li><b>BUSY Hook（{@link #setBusyHook}）</b> — 通过底层运行库的
 * {@code FOESetBusyHook} 拿到 BUSY 状态帧。</li>
 * <li><b>进度回调（{@link #enableProgressHook}）</b> — 通过 {@code FOESetProgressHook}
 * 拿到传输进度。</li>
 * </ul>
 */
public class FoE implements IMailboxProtocol {
  /**
   * Passed as the first argument of every native call; the transfer and capability calls also pass
   * slaveAddress.
   */
  private final short deviceIndex;
  private final short slaveAddress;
  private final CalnovexCore calnovexCore;
  /**
   * The outcome fields are written by each transfer, by resetStatistics and by enableProgressHook.
   * They are volatile so another thread sees the latest write, but the three are assigned one
   * after another rather than as a unit.
   */
  private volatile EtherCATTypes.FoEErrorCode lastError = EtherCATTypes.FoEErrorCode.NOT_DEFINED;
  private volatile long lastErrorCode = 0L;

  /**
   * Native result codes that isTimeoutResult groups with 0 as a timeout instead of mapping them to
   * an FoE error.
   */
  private static final int TIMEOUT_RESULT = -5;
  private static final int FAILURE_RESULT = -1;

  // 默认超时时间（毫秒）
  private int timeoutMs = 5000;
  /**
   * Used whenever a transfer receives a null password; 0 until defaultPassword(int) changes it.
   */
  private int password = 0;

  // FoE 传输进度回调
  private ProgressCallback progressCallback;
  // 估算总包数（0 = 不估算），用于把已完成包数换算为 0-100% 进度
  private volatile int estimatedTotalPackets = 0;
  // 原生进度回调引用（持有引用避免 GC 回收）
  private volatile CalnovexCore.FoEProgressCallback nativeProgressCallback;

  /**
   * Returned by getProtocolType and used as the key when MailboxStatistics values are fetched or
   * reset for this slave.
   */
  private static final byte PROTOCOL_TYPE = 0x04;
  // mbx_proto bit3 = FoE
  private static final int MAILBOX_PROTO_FOE = 0x08;

  // 最近一次操作的邮箱状态
  private volatile MailboxStatus lastStatus = MailboxStatus.PENDING;

  // FoE BUSY Hook 回调
  private FoEBusyListener busyListener;
  /**
   * Holds the lambda handed to FOESetBusyHook so it stays reachable while registered; each
   * setBusyHook call replaces it.
   */
  private CalnovexCore.FoEBusyCallback nativeBusyCallback;

  /**
   * Binds to the shared CalnovexCore.INSTANCE. No native call happens here, so construction does
   * not check that the slave exists.
   */
  public FoE(short deviceIndex, short slaveAddress) {
    this.deviceIndex = deviceIndex;
    this.slaveAddress = slaveAddress;
    this.calnovexCore = CalnovexCore.INSTANCE;
  }

  /**
   * 获取最近一次操作的错误码
   */
  public EtherCATTypes.FoEErrorCode getLastError() {
    return lastError;
  }

  // ===== IMailboxProtocol =====

  @Override
  public byte getProtocolType() {
    return PROTOCOL_TYPE;
  }

  @Override
  public String getProtocolName() {
    return "FoE";
  }

  @Override
  public boolean isSupported() {
    // An unknown state (null) counts as unsupported here, so false can mean either. Use
    // supportState or isSupportKnown to tell the two apart; every call queries the native side
    // again.
    return Boolean.TRUE.equals(supportsFoE());
  }

  // 与 supportsFoE() 返回值一致
  @Override
  public Boolean supportState() {
    return supportsFoE();
  }

  // ===== 能力/诊断 =====

  /**
   * 检查 Slave 是否支持 FoE
   *
   * <p>
   * 依次尝试 {@code GetSlaveFoEDetails}、SII General 信息的 FoeDetails、{@code GetSlaveMailboxProto}；
   * 都拿不到结论时返回 {@code null}，不把未知当作不支持。
   *
   * @return {@link Boolean#TRUE}/{@link Boolean#FALSE} 支持状态已判；{@code null} 支持未知
   */
  public Boolean supportsFoE() {
    try {
      // First source: bit 0 of the FoE details. A clear bit does not return FALSE; it falls
      // through to the next source, so only a positive answer ends the search here. Throwable is
      // caught, which includes a missing native export.
      if ((calnovexCore.GetSlaveFoEDetails(deviceIndex, slaveAddress) & 0x01) != 0)
        return Boolean.TRUE;
    } catch (Throwable e) {
      LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
          "FoE 能力: GetSlaveFoEDetails 读取失败, 从站 " + slaveAddress + ": "
              + e.getClass().getSimpleName() + ": " + e.getMessage());
    }
    try {
      CalnovexCore.SiiGeneralInfoNative sgin = new CalnovexCore.SiiGeneralInfoNative();
      // Second source, and the only one that can answer FALSE. When D_1273 returns 1, bit 0 of
      // FoeDetails decides either way; any other return value falls through.
      int ret = CalnovexCoreInternal.INSTANCE.D_1273(deviceIndex, slaveAddress, sgin);
      if (ret == 1) {
        return (sgin.FoeDetails & 0x01) != 0 ? Boolean.TRUE : Boolean.FALSE;
      }
    } catch (Throwable e) {
      LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
          "FoE 能力: SIIGetGeneralInfo 读取失败, 从站 " + slaveAddress + ": "
              + e.getClass().getSimpleName() + ": " + e.getMessage());
    }
    try {
      // Third source: bit 3 of the mailbox protocol mask. For example, a mask of 0x0C gives 0x0C &
      // 0x08 = 0x08, so the answer is TRUE. A clear bit falls through to null, not FALSE.
      if ((calnovexCore.GetSlaveMailboxProto(deviceIndex, slaveAddress) & MAILBOX_PROTO_FOE) != 0)
        return Boolean.TRUE; // bit3 = FoE
    } catch (Throwable e) {
      LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
          "FoE 能力: GetSlaveMailboxProto 读取失败, 从站 " + slaveAddress + ": "
              + e.getClass().getSimpleName() + ": " + e.getMessage());
    }
    LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
        "FoE 能力未知 (从站 " + slaveAddress + "): SII FoE details / SII General / mbx_proto 均拿不到真值, 返回 null (不冒充不支持)");
    return null;
  }

  /**
   * 是否能确定 FoE 支持状态（supportsFoE() 非 null）
   */
  @Override
  public boolean isSupportKnown() {
    // Runs the full three-source probe again, so each call may cost up to three native queries.
    return supportsFoE() != null;
  }

  /** 最近一次操作的邮箱状态 */
  @Override
  public MailboxStatus getLastStatus() {
    return lastStatus;
  }

  @Override
  public long getLastErrorCode() {
    return lastErrorCode;
  }

  /**
   * 邮箱事务类指标
   */
  @Override
  public MailboxStatistics getStatistics() {
    return MailboxStatistics.fetch(deviceIndex, slaveAddress, getProtocolType());
  }

  /**
   * 复位指标 + 清 lastStatus/lastError/lastErrorCode
   */
  @Override
  public void resetStatistics() {
    // Clears the outcome fields together with the counters, so getLastStatus reads PENDING until
    // the next operation.
    MailboxStatistics.reset(deviceIndex, slaveAddress, getProtocolType());
    lastStatus = MailboxStatus.PENDING;
    lastError = EtherCATTypes.FoEErrorCode.NOT_DEFINED;
    lastErrorCode = 0;
  }

  /** 把 DLL 返回的 FoE 错误码映射到 FoEErrorCode */
  public static EtherCATTypes.FoEErrorCode mapDllFoEError(int dllErrorCode) {
    // Math.abs makes -12 and 12 both map to ACCESS_DENIED. Integer.MIN_VALUE stays negative under
    // Math.abs and lands in the default branch. Codes 5 and 6 are listed but give the same
    // NOT_DEFINED as the default.
    int dll = Math.abs(dllErrorCode);
    switch (dll) {
      case 5:       return EtherCATTypes.FoEErrorCode.NOT_DEFINED;
      case 6:       return EtherCATTypes.FoEErrorCode.NOT_DEFINED;
      case 7:       return EtherCATTypes.FoEErrorCode.PACKET_NUMBER_WRONG;
      case 10:      return EtherCATTypes.FoEErrorCode.NOT_FOUND;
      case 12:      return EtherCATTypes.FoEErrorCode.ACCESS_DENIED;
      case 13:      return EtherCATTypes.FoEErrorCode.DISK_FULL;
      case 14:      return EtherCATTypes.FoEErrorCode.ILLEGAL;
      case 15:      return EtherCATTypes.FoEErrorCode.PACKET_NUMBER_WRONG;
      case 16:      return EtherCATTypes.FoEErrorCode.ALREADY_EXISTS;
      case 17:      return EtherCATTypes.FoEErrorCode.NO_USER;
      case 18:      return EtherCATTypes.FoEErrorCode.BOOTSTRAP_ONLY;
      case 19:      return EtherCATTypes.FoEErrorCode.NOT_BOOTSTRAP;
      case 20:      return EtherCATTypes.FoEErrorCode.NO_RIGHTS;
      case 21:      return EtherCATTypes.FoEErrorCode.PROGRAM_ERROR;
      default:      return EtherCATTypes.FoEErrorCode.NOT_DEFINED;
    }
  }

  /**
   * Marks the last operation as SUCCESS and clears both error fields.
   */
  private void setSuccess() {
    lastStatus = MailboxStatus.SUCCESS;
    lastError = EtherCATTypes.FoEErrorCode.NOT_DEFINED;
    lastErrorCode = 0;
  }

  private void recordError(MailboxStatus status, EtherCATTypes.FoEErrorCode errCode) {
    // Null arguments fall back to MAILBOX_ERROR and NOT_DEFINED, so neither field ever becomes
    // null through this path.
    lastStatus = status != null ? status : MailboxStatus.MAILBOX_ERROR;
    lastError = errCode != null ? errCode : EtherCATTypes.FoEErrorCode.NOT_DEFINED;
    // Both values are widened to unsigned 32-bit longs before ErrorClassifier.toErrorCode combines
    // them. The mask stops a negative int from sign-extending: -1 becomes 0xFFFFFFFF, not
    // 0xFFFFFFFFFFFFFFFF.
    lastErrorCode = ErrorClassifier.toErrorCode(lastError.getValue() & 0xFFFFFFFFL,
                                                EtherCATTypes.FoEErrorCode.NOT_DEFINED.getValue() & 0xFFFFFFFFL);
  }

  private void recordDllError(int dllResultCode) {
    // A result of 0, -1 or -5 records TIMEOUT with NOT_DEFINED. Any other code goes through
    // mapDllFoEError; for example, -10 records MAILBOX_ERROR with NOT_FOUND.
    if(isTimeoutResult(dllResultCode))
      recordError(MailboxStatus.TIMEOUT, EtherCATTypes.FoEErrorCode.NOT_DEFINED);
    else
      recordError(MailboxStatus.MAILBOX_ERROR, mapDllFoEError(dllResultCode));
  }

  /**
   * DLL 结果码 0、TIMEOUT_RESULT（-5）、FAILURE_RESULT（-1）按超时处理
   */
  private static boolean isTimeoutResult(int code) {
    return code == 0 || code == TIMEOUT_RESULT || code == FAILURE_RESULT;
  }

  // ===== 配置 =====

  /** 默认超时（毫秒） */
  public int defaultTimeoutMs() { return timeoutMs; }
  /**
   * Not validated; the value is read at the start of each transfer whose timeout argument is null.
   */
  public void defaultTimeoutMs(int v) { this.timeoutMs = v; }

  /** 默认密码 */
  public int defaultPassword() { return password; }
  public void defaultPassword(int v) { this.password = v; }

  /**
   * FoE 传输进度回调接口
   *
   * @param slave        从站地址
   * @param donePacket   已完成包数
   * @param entirePacket 总包数
   * @param percent      进度 0-100
   */
  @FunctionalInterface
  public interface ProgressCallback {
    /**
     * Invoked on the native callback thread; entirePacket is passed through as the native side
     * reported it and does not feed the percent.
     */
    void onProgress(short slave, int donePacket, int entirePacket, int percent);
  }

  /**
   * 启用 FoE 传输进度钩子（{@code FOESetProgressHook}）。
   * {@code totalPackets} 大于 0 时按已完成包数 / totalPackets 计算百分比（最多 100），
   * 为 0 时百分比取已完成包数且最多 99。
   *
   * @param callback  进度回调；null 等价于 disableProgressHook()
   * @param totalPackets 估算总包数，0=不估算。负数非法
   * @throws UnsupportedOperationException 运行库未导出 FOESetProgressHook
   * @throws IllegalStateException FOESetProgressHook 返回 false
   */
  public void enableProgressHook(ProgressCallback callback, int totalPackets) {
    // A null callback delegates entirely to disableProgressHook, which also clears the native
    // hook.
    if (callback == null) {
      disableProgressHook();
      return;
    }
    if (totalPackets < 0)
      throw new IllegalArgumentException(
          "FoE 进度回调的 estimatedTotalPackets 不能为负, 实际 " + totalPackets + " (0 = 不估算)");
    // Set before registration so a native call arriving right after FOESetProgressHook already
    // finds them; both are rolled back if registration fails.
    this.progressCallback = callback;
    this.estimatedTotalPackets = totalPackets;

    // The lambda rereads progressCallback and estimatedTotalPackets on every call instead of
    // capturing them, so a later disable or re-enable takes effect immediately. With an estimate
    // of 40, done=10 gives 25 and done=50 gives 125, capped to 100. Without an estimate, done=7
    // gives 7 and done=150 gives 99, so 100 is never reported. Double arithmetic keeps done*100
    // from overflowing int.
    CalnovexCore.FoEProgressCallback native_ = (slave, done, entire) -> {
      ProgressCallback cb = progressCallback;
      if (cb == null) return;
      int packetCount = estimatedTotalPackets;
      int percent;
      if (packetCount > 0)
        percent = Math.min(100, (int) (done * 100.0 / packetCount));
      else
        percent = Math.min(99, done);
      try {
        cb.onProgress(slave, done, entire, percent);
      } catch (Throwable t) {
        // 回调异常不得冒出 native 回调线程，记日志后吞掉
        LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG, "[FoE Hook] 进度回调异常 (已吞, 不炸 native 线程): " + t);
      }
    };
    boolean okProgress;
    try {
      // A missing export surfaces as UnsatisfiedLinkError. All three fields are cleared and
      // NOT_IMPLEMENTED is recorded before the unchecked exception is thrown.
      okProgress = calnovexCore.FOESetProgressHook(deviceIndex, native_);
    } catch (UnsatisfiedLinkError e) {
      // 运行库未导出 FOESetProgressHook
      this.progressCallback = null;
      this.nativeProgressCallback = null;
      this.estimatedTotalPackets = 0;
      recordError(MailboxStatus.NOT_IMPLEMENTED, EtherCATTypes.FoEErrorCode.NOT_DEFINED);
      throw new UnsupportedOperationException(
          "该项当前不支持: 运行库未导出 FOESetProgressHook, 无法启用 FoE 进度回调", e);
    }
    // A false return gets the same rollback, but records MAILBOX_ERROR instead.
    if (!okProgress) {
      this.progressCallback = null;
      this.nativeProgressCallback = null;
      this.estimatedTotalPackets = 0;
      recordError(MailboxStatus.MAILBOX_ERROR, EtherCATTypes.FoEErrorCode.NOT_DEFINED);
      throw new IllegalStateException(
          "FoE 进度回调注册失败: native FOESetProgressHook 返回 false (从站 " + slaveAddress + ")");
    }
    this.nativeProgressCallback = native_;  // 仅注册成功后持强引用，防 GC 回收
    // Also overwrites the outcome of any earlier transfer with SUCCESS.
    setSuccess();
  }

  /** 禁用 FoE 进度钩子 —— 清底层库进度钩子（FOEClearProgressHook） */
  public void disableProgressHook() {
    // Cleared before the native call, so even if clearing fails the still-registered lambda finds
    // no callback and returns early.
    this.progressCallback = null;
    this.nativeProgressCallback = null;
    this.estimatedTotalPackets = 0;
    // 运行库未导出时静默忽略；其他运行时异常只记日志
    try {
      // Only UnsatisfiedLinkError and RuntimeException are caught; any other Error propagates to
      // the caller.
      calnovexCore.FOEClearProgressHook(deviceIndex);
    } catch (UnsatisfiedLinkError ignored) {
    } catch (RuntimeException e) {
      LogManager.getInstance().addLog(LogManager.LogCategory.WARNING, "[FoE Hook] 清除进度回调异常: " + e.getMessage());
    }
  }

  // ===== BUSY Hook =====
  // 透传底层库 FOESetBusyHook 的 BUSY 状态帧（Slave/Done/Entire/Text/RetryIdx）。
  // onBusy 在 native 回调线程同步执行，实现方勿做阻塞操作。

  /**
   * 设置 BUSY Hook 监听器（可再次调用覆盖）。
   * 传 null 即停用并清底层库 BUSY hook。回调异常被吞掉，不会冒出 native 线程。
   *
   * @param listener BUSY 状态回调；null = 停用并透传空给底层库 FOESetBusyHook 清除回调
   */
  public void setBusyHook(FoEBusyListener listener) {
    // Stored first; the native lambda rereads this field at every frame, so replacing or nulling
    // it changes delivery at once.
    this.busyListener = listener;
    // 运行库未导出 FOESetBusyHook 时只记 DEBUG 日志；其他异常记 ERROR 日志
    try {
      if (listener == null) {
        // Passing null to the native side removes its hook; the Java reference is dropped
        // afterwards.
        calnovexCore.FOESetBusyHook(deviceIndex, null);
        nativeBusyCallback = null;
        return;
      }

      // A fresh lambda is built on every call and replaces the previous one in the field.
      nativeBusyCallback = (slave, done, entire, text, retryIdx) -> {
        try {
          // 回调触发时重读 busyListener，停用后即不再推送
          FoEBusyListener l = busyListener;
          if (l == null) return;
          FoEBusyEventArgs ea = new FoEBusyEventArgs();
          ea.Slave = slave;
          // Only the low 16 bits are kept, so a native value of -2 reads as 65534.
          ea.Done = done & 0xFFFF;   // 转为无符号值
          ea.Entire = entire & 0xFFFF;
          // A null text becomes an empty string, so listeners need no null check.
          ea.Text = text != null ? text : "";
          ea.RetryIdx = retryIdx;
          l.onBusy(ea);
        } catch (Throwable t) {
          LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG, "[FoE Hook] BUSY 回调异常 (已吞, 不炸 native 线程): " + t);
        }
      };
      calnovexCore.FOESetBusyHook(deviceIndex, nativeBusyCallback);
    } catch (UnsatisfiedLinkError e) {
      // Only a missing export is logged at DEBUG; any other failure during registration is logged
      // at ERROR, and neither case is thrown to the caller.
      LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
          "[FoE Hook] DLL 未导出 FOESetBusyHook, BUSY 进度信息将不可用");
    } catch (Throwable t) {
      LogManager.getInstance().addLog(LogManager.LogCategory.ERROR, "[FoE Hook] 设置 BUSY 回调异常: " + t.getMessage());
    }
  }

  /** FoE BUSY 状态帧事件参数 */
  public static class FoEBusyEventArgs {
    /** 从站地址 */        public short Slave;
    /** 已完成包数 */        public int Done;
    /** 总包数（EntirePacket） */public int Entire;
    /** BUSY 文字（可能为空串） */public String Text;
    /** 重试计数 */          public int RetryIdx;
  }

  /** FoE BUSY 状态回调监听器（native 回调线程同步执行，勿阻塞） */
  @FunctionalInterface
  public interface FoEBusyListener { void onBusy(FoEBusyEventArgs event); }

  /**
   * 请求取消当前 FoE 传输
   *
   * @return 是否已发出取消请求
   */
  public boolean cancel() {
    try {
      // A true return only means the request was accepted. Any Throwable from the native call
      // becomes false after a WARNING log.
      return calnovexCore.FOERequestCancel(deviceIndex, slaveAddress);
    } catch (Throwable t) {
      LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
          "[FoE] cancel 调用异常: " + t.getMessage());
      return false;
    }
  }

  /**
   * 清除取消标志
   */
  public boolean clearCancel() {
    try {
      // Same error handling as cancel: a failure is logged and reported as false.
      return calnovexCore.FOEClearCancel(deviceIndex, slaveAddress);
    } catch (Throwable t) {
      LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
          "[FoE] clearCancel 调用异常: " + t.getMessage());
      return false;
    }
  }

  /**
   * 下载文件（从 Slave）
   *
   * @param fileName 文件名
   * @return 文件内容字节数组，失败返回 null
   */
  public byte[] download(String fileName) {
    // Passes null password and timeout, so the instance defaults are read when the transfer
    // starts.
    return download(fileName, null, null);
  }

  /**
   * 下载文件（从 Slave）
   *
   * @param fileName 文件名
   * @param password 密码（null 则使用默认密码）
   * @param timeoutMs 超时（null 则使用默认超时），与 defaultTimeoutMs 同单位
   * @return 文件内容字节数组，失败返回 null
   */
  public byte[] download(String fileName, Integer password, Integer timeoutMs) {
    return download(fileName, password, timeoutMs, false);
  }

  /**
   * 下载文件（从 Slave），启用 CRC 校验（走 FOEReadEx，EnableCrc=1、StrictMode=1）
   *
   * @param fileName 文件名
   * @return 文件内容字节数组，失败返回 null
   */
  public byte[] downloadWithCrc(String fileName) {
    return download(fileName, null, null, true);
  }

  /**
   * 下载文件（含密码、超时 + CRC）
   */
  public byte[] downloadWithCrc(String fileName, Integer password, Integer timeoutMs) {
    return download(fileName, password, timeoutMs, true);
  }

  /**
   * 下载文件底层实现，含 CRC 开关。非 CRC 路径走 FOERead，CRC 路径走 FOEReadEx
   */
  public byte[] download(String fileName, Integer password, Integer timeoutMs, boolean enableCrc) {
    // The outcome is reset before validation, so a rejected call never leaves the previous
    // transfer's result visible.
    lastStatus = MailboxStatus.PENDING;
    lastError = EtherCATTypes.FoEErrorCode.NOT_DEFINED;
    lastErrorCode = 0;

    // A null or empty name records INVALID_ARG with ILLEGAL and makes no native call.
    if (fileName == null || fileName.isEmpty()) {
      recordError(MailboxStatus.INVALID_ARG, EtherCATTypes.FoEErrorCode.ILLEGAL);
      return null;
    }

    int actualPassword = password != null ? password : this.password;
    int actualTimeout = timeoutMs != null ? timeoutMs * 1000 : this.timeoutMs * 1000;

    // Out-parameters: the native read fills in a buffer it allocated and that buffer's size.
    PointerByReference dataPtrRef = new PointerByReference();
    IntByReference sizeRef = new IntByReference();

    try {
      boolean success;

      // The CRC path sets EnableCrc and StrictMode; every other FoEOptions field keeps its
      // constructor value.
      if (enableCrc) {
        CalnovexCore.FoEOptions options = new CalnovexCore.FoEOptions();
        options.EnableCrc = 1;
        options.StrictMode = 1;
        success = calnovexCore.FOEReadEx(deviceIndex, slaveAddress, fileName,
            actualPassword, dataPtrRef, sizeRef, actualTimeout, options);
      } else {
        success = calnovexCore.FOERead(deviceIndex, slaveAddress, fileName,
            actualPassword, dataPtrRef, sizeRef, actualTimeout);
      }

      if (success) {
        Pointer ptr = dataPtrRef.getValue();
        int fileSize = sizeRef.getValue();

        // Both null forms are checked before fileSize bytes are copied into a Java array; the copy
        // stays valid after finally frees the native buffer.
        if (ptr != null && ptr != Pointer.NULL && fileSize > 0) {
          byte[] data = ptr.getByteArray(0, fileSize);
          setSuccess();
          return data;
        } else if (fileSize == 0) {
          setSuccess();
          return new byte[0];
        }
        recordError(MailboxStatus.MAILBOX_ERROR, EtherCATTypes.FoEErrorCode.NOT_DEFINED);
        LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
            "[FoE] 下载失败: 从站=" + slaveAddress + ", 文件名=" + fileName
            + ", DLL 成功但指针空 size=" + fileSize);
        return null;
      } else {
        // 失败时 size 输出参数携带 DLL 结果码
        int dllResultCode = sizeRef.getValue();
        // For example, a size of -13 records MAILBOX_ERROR with DISK_FULL, while a size of 0
        // records TIMEOUT.
        recordDllError(dllResultCode);
        LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
            "[FoE] 下载失败: 从站=" + slaveAddress + ", 文件名=" + fileName
            + ", 错误码=" + lastError + " status=" + lastStatus + " LastErrorCode=0x" + Long.toHexString(lastErrorCode)
            + " (DLL wkc=" + dllResultCode + ")");
        return null;
      }
    } catch (Exception e) {
      // Only Exception is caught; ErrorClassifier.isTimeout chooses TIMEOUT or MAILBOX_ERROR, and
      // the FoE code is NOT_DEFINED either way.
      if (ErrorClassifier.isTimeout(e)) {
        recordError(MailboxStatus.TIMEOUT, EtherCATTypes.FoEErrorCode.NOT_DEFINED);
      } else {
        recordError(MailboxStatus.MAILBOX_ERROR, EtherCATTypes.FoEErrorCode.NOT_DEFINED);
      }
      LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
          "[FoE] 下载异常: " + e.getMessage() + " status=" + lastStatus + " LastErrorCode=0x" + Long.toHexString(lastErrorCode));
      return null;
    } finally {
      // 释放 native 侧分配的数据缓冲
      Pointer dataPtr = dataPtrRef.getValue();
      if (dataPtr != null && dataPtr != Pointer.NULL) {
        try { calnovexCore.FreeMemory(dataPtr); } catch (Exception ignored) {}
      }
    }
  }

  /**
   * 上传文件（到 Slave） 非 CRC 版
   *
   * @param fileName 文件名
   * @param data     文件内容
   * @return 是否成功
   */
  public boolean upload(String fileName, byte[] data) {
    return upload(fileName, data, null, null);
  }

  /**
   * 上传文件（到 Slave） 非 CRC 版
   *
   * @param fileName 文件名
   * @param data     文件内容
   * @param password 密码（null 则使用默认密码）
   * @param timeoutMs 超时（null 则使用默认超时），与 defaultTimeoutMs 同单位
   * @return 是否成功
   */
  public boolean upload(String fileName, byte[] data, Integer password, Integer timeoutMs) {
    return upload(fileName, data, password, timeoutMs, false);
  }

  /**
   * 上传文件（到 Slave），启用 CRC 校验（走 FOEWriteEx，AutoAppendCrc=1）
   *
   * @param fileName 文件名
   * @param data     文件内容
   * @return 是否成功
   */
  public boolean uploadWithCrc(String fileName, byte[] data) {
    return upload(fileName, data, null, null, true);
  }

  /**
   * 上传文件（含密码、超时 + CRC）
   */
  public boolean uploadWithCrc(String fileName, byte[] data, Integer password, Integer timeoutMs) {
    return upload(fileName, data, password, timeoutMs, true);
  }

  public boolean upload(String fileName, byte[] data, Integer password, Integer timeoutMs, boolean enableCrc) {
    lastStatus = MailboxStatus.PENDING;
    lastError = EtherCATTypes.FoEErrorCode.NOT_DEFINED;
    lastErrorCode = 0;

    // Unlike download, this also rejects null or empty data, so a zero-length file cannot be
    // written through upload.
    if (fileName == null || fileName.isEmpty() || data == null || data.length == 0) {
      recordError(MailboxStatus.INVALID_ARG, EtherCATTypes.FoEErrorCode.ILLEGAL);
      return false;
    }

    int actualPassword = password != null ? password : this.password;
    int actualTimeout = timeoutMs != null ? timeoutMs * 1000 : this.timeoutMs * 1000;
    try {
      // 暂存上传数据到 native 缓冲
      Memory dataMem = new Memory(data.length);
      dataMem.write(0, data, 0, data.length);
      boolean result;
      if (enableCrc) {
        CalnovexCore.FoEOptions options = new CalnovexCore.FoEOptions();
        options.EnableCrc = 1;
        options.StrictMode = 1;
        // The write path additionally sets AutoAppendCrc, which the read path leaves unset.
        options.AutoAppendCrc = 1;
        result = calnovexCore.FOEWriteEx(deviceIndex, slaveAddress, fileName,
            actualPassword, dataMem, data.length, actualTimeout, options);
      } else {
        result = calnovexCore.FOEWrite(deviceIndex, slaveAddress, fileName,
            actualPassword, dataMem, data.length, actualTimeout);
      }
      if (result) {
        setSuccess();
        return true;
      }
      // A false return carries no native result code here, so it always records MAILBOX_ERROR.
      // Only the exception path below can record TIMEOUT.
      recordError(MailboxStatus.MAILBOX_ERROR, EtherCATTypes.FoEErrorCode.NOT_DEFINED);
      LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
          "[FoE] 上传失败: 从站=" + slaveAddress + ", 文件名=" + fileName
          + " status=" + lastStatus + " LastErrorCode=0x" + Long.toHexString(lastErrorCode));
      return false;
    } catch (Exception e) {
      if (ErrorClassifier.isTimeout(e)) {
        recordError(MailboxStatus.TIMEOUT, EtherCATTypes.FoEErrorCode.NOT_DEFINED);
      } else {
        recordError(MailboxStatus.MAILBOX_ERROR, EtherCATTypes.FoEErrorCode.NOT_DEFINED);
      }
      LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
          "[FoE] 上传异常: " + e.getMessage() + " status=" + lastStatus + " LastErrorCode=0x" + Long.toHexString(lastErrorCode));
      return false;
    }
  }

  /**
   * 估算 FoE 传输需要的总包数（仅供参考）
   *
   * @param fileSize   文件大小（字节）
   * @param mailboxSize 邮箱大小（字节，例如 512）
   * @return 估算的包数
   */
  public int estimatePacketCount(int fileSize, int mailboxSize) {
    // Non-positive input returns 0, which enableProgressHook treats as "no estimate".
    if (fileSize <= 0 || mailboxSize <= 0)
      return 0;
    // FoE 用户数据长度 = mailboxSize - 6
    int userDataLength = mailboxSize - 6;
    if (userDataLength <= 0)
      userDataLength = 128;
    return (fileSize + userDataLength - 1) / userDataLength;
  }

  /**
   * 估算 FoE 传输需要的总包数（假设邮箱大小 512 字节）
   */
  public int estimatePacketCount(int fileSize) {
    return estimatePacketCount(fileSize, 512);
  }

  // ===== 异步接口 =====
  // 将 byte[]/boolean 方法包装为 CompletableFuture，失败时以 FoEProtocolException(errorCode) 完成；
  // future 被取消时请求取消当前传输。

  /** 异步执行器，与 CompletableFuture.supplyAsync 默认一致（commonPool）。 */
  protected Executor defaultExecutor() {
    // Subclasses may override this to move the async transfers onto another executor.
    return ForkJoinPool.commonPool();
  }

  /** 异步 FoE 下载。 */
  public CompletableFuture<byte[]> downloadAsync(
      String fileName, Integer password, Integer timeoutMs) {
    CompletableFuture<byte[]> fut =
        CompletableFuture.supplyAsync(() -> {
          // The lock serializes async transfers on this instance. The plain download and upload
          // methods do not take it, so a direct call from another thread can still run alongside.
          synchronized (this) {
            byte[] r = download(fileName, password, timeoutMs);
            if (r == null) {
              // lastError is read under the instance lock right after download returns, so it
              // holds the outcome of this download.
              throw new FoEProtocolException(lastError,
                  "FoE 下载失败 '" + fileName + "' (FoE download failed)");
            }
            return r;
          }
        }, defaultExecutor());
    // Cancelling fut completes it with CancellationException, which triggers the native cancel
    // request. CompletableFuture.cancel does not interrupt the supplier, so the blocking download
    // keeps running until the native side stops it.
    fut.whenComplete((r, t) -> {
      if (t instanceof CancellationException) {
        try { cancel(); } catch (Throwable ignore) { }
      }
    });
    return fut;
  }

  /** 异步 FoE 下载，使用默认密码与超时。 */
  public CompletableFuture<byte[]> downloadAsync(String fileName) {
    return downloadAsync(fileName, null, null);
  }

  /** 异步 FoE 上传。 */
  public CompletableFuture<Boolean> uploadAsync(
      String fileName, byte[] data, Integer password, Integer timeoutMs) {
    CompletableFuture<Boolean> fut =
        CompletableFuture.supplyAsync(() -> {
          synchronized (this) {
            // The async upload never completes with false: failure always becomes a
            // FoEProtocolException.
            boolean ok = upload(fileName, data, password, timeoutMs);
            if (!ok) {
              throw new FoEProtocolException(lastError,
                  "FoE 上传失败 '" + fileName + "' (FoE upload failed)");
            }
            return Boolean.TRUE;
          }
        }, defaultExecutor());
    // Same cancellation bridge as downloadAsync.
    fut.whenComplete((r, t) -> {
      if (t instanceof CancellationException) {
        try { cancel(); } catch (Throwable ignore) { }
      }
    });
    return fut;
  }

  /** 异步 FoE 上传，使用默认密码与超时。 */
  public CompletableFuture<Boolean> uploadAsync(String fileName, byte[] data) {
    return uploadAsync(fileName, data, null, null);
  }

  /** FoE 协议异常，携带 {@link EtherCATTypes.FoEErrorCode}。 */
  public static class FoEProtocolException extends RuntimeException {
    public final EtherCATTypes.FoEErrorCode errorCode;
    public FoEProtocolException(EtherCATTypes.FoEErrorCode errorCode, String message) {
      // The message ends with the error name, or "null" when no code was given; the field may
      // itself be null.
      super(message + " [error=" + (errorCode != null ? errorCode.name() : "null") + "]");
      this.errorCode = errorCode;
    }
  }

  /** 错误码 → 描述 */
  public static String getErrorDescription(EtherCATTypes.FoEErrorCode code) {
    // A null code gets a generic text; the default branch covers any enum constant not listed and
    // prints its value as at least four hex digits.
    if (code == null)
      return "未知错误";
    switch (code) {
      case NOT_DEFINED:
        return "未定义错误";
      case NOT_FOUND:
        return "文件未找到";
      case ACCESS_DENIED:
        return "访问被拒绝";
      case DISK_FULL:
        return "磁盘已满";
      case ILLEGAL:
        return "非法操作";
      case PACKET_NUMBER_WRONG:
        return "数据包序号错误";
      case ALREADY_EXISTS:
        return "文件已存在";
      case NO_USER:
        return "无此用户";
      case BOOTSTRAP_ONLY:
        return "仅 Bootstrap 模式可用";
      case NOT_BOOTSTRAP:
        return "不在 Bootstrap 模式";
      case NO_RIGHTS:
        return "权限不足";
      case PROGRAM_ERROR:
        return "程序错误";
      default:
        return String.format("未知错误 (0x%04X)", code.getValue());
    }
  }
}
