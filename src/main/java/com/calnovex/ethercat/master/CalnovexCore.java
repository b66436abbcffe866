/*
 * Declares the Java binding to the native master library through JNA. Each abstract method maps to
 * a native export of the same name. The nested Structure classes mirror the native records that
 * those methods fill or read, and the nested Callback interfaces type the function pointers handed
 * to the registration methods. A call goes from the caller through INSTANCE: JNA converts each
 * argument, runs the native function and converts the result back, and by-reference holders,
 * Structure arguments and pointer arrays come back holding whatever the native side left in them.
 * Most methods address one master by a short masterIndex, often with a slave by a short
 * slaveIndex, while the rest work only on values or buffers the caller supplies. The interface
 * keeps no Java state beyond OPTIONS, INSTANCE and its constants, so all master state is native
 * and shared through that one loaded instance.
 */
package com.calnovex.ethercat.master;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.FloatByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.ptr.ShortByReference;

import java.util.Map;

/**
 * JNA binds each method by name to an export of Calnovex.Core. A renamed method only fails when it is
 * first called, and a changed parameter type shifts the native call frame with no compile error.
 * Unless OPTIONS installs a type mapper, a boolean crosses as a 32-bit int (nonzero is true). A
 * String crosses as a temporary zero-terminated buffer that lives only for the call. A primitive
 * array is copied to native memory before the call and copied back after it.
 */
public interface CalnovexCore extends Library {
    /**
     * Interface fields are implicitly static final and are initialized in textual order, so
     * OPTIONS is already set when the INSTANCE field below calls Native.load; declared after
     * INSTANCE, it would still be null at load time. Whatever type mapper, string encoding or
     * calling-convention option the map carries applies to every method and callback in this
     * interface.
     */
    Map<String, Object> OPTIONS = NativeLibraryOptions.options;
    /**
     * Loads the library the first time the interface is initialized. If loading fails, the
     * UnsatisfiedLinkError escapes the initializer, and every later use of CalnovexCore fails with
     * NoClassDefFoundError.
     */
    CalnovexCore INSTANCE = Native.load("Calnovex.Core", CalnovexCore.class, OPTIONS);

    /**
     * Eight codes in one run whose values differ only in the low byte, 0x21 up to 0x28; the upper
     * three bytes are the same for all of them.
     */
    int CORE_OP_21 = 0x44525421;
    int CORE_OP_22 = 0x44525422;
    int CORE_OP_23 = 0x44525423;
    int CORE_OP_24 = 0x44525424;
    int CORE_OP_25 = 0x44525425;
    int CORE_OP_26 = 0x44525426;
    int CORE_OP_27 = 0x44525427;
    int CORE_OP_28 = 0x44525428;
    /**
     * A single-bit value in bit 0, so it can be OR-ed with other single-bit values without
     * overlap; the invoke methods take flags as a plain int, so it passes unchanged.
     */
    int CORE_FLAG_01 = 0x00000001;

    /**
     * Fixes EcFsoePdoFrame.safe_data at 64 bytes, so all 64 bytes are part of the native frame
     * record whatever safe_data_length holds.
     */
    int EC_FSOE_MAX_SAFE_DATA = 64;
    /**
     * Sizes both EcFsoePdoLayout.crc_offsets and EcFsoePdoFrame.crc_segments at 32 shorts, 64
     * bytes each, so changing it changes both record sizes, now 88 and 152 bytes, which then no
     * longer match a native side built for these sizes.
     */
    int EC_FSOE_MAX_CRC_SEGMENTS = 32;

    /**
     * Written into EcFsoePdoLayout.version by that class's constructor; EC_FSOE_PDO_FRAME_VERSION
     * plays the same part for EcFsoePdoFrame.
     */
    int EC_FSOE_PDO_LAYOUT_VERSION = 1;
    int EC_FSOE_PDO_FRAME_VERSION = 1;

    /**
     * Returns a raw native address, or null when the native function returns NULL. JNA neither
     * reads nor frees the memory behind it, so the caller must know its layout and how long it
     * stays valid.
     */
    Pointer GetDriverVersion();

    void InvalidateDriverVersionCache();

    int EnsureDriversRunning();

    Pointer GetSerialNumber();

    Pointer GetDeviceName();

    Pointer GetUserEmail();

    /** Licence status 0..6 (statics.Authorization.LicenseStatus). */
    int D_1737();

    void DumpSlaveStructOffsets();

    Pointer GetDriverList();

    int CheckBufferIntegrity();

    void FlushCachePool();

    boolean IsCachePoolReady();

    int GetCachePoolStatus();

    int GetCachePoolMode();

    /**
     * JNA copies the returned C string into a new Java String using the library's string encoding
     * if OPTIONS sets one, or JNA's default otherwise. A NULL return gives null, and the native
     * buffer is neither kept nor freed.
     */
    String GetCachePoolError();

    /**
     * machineIdLen tells the native side how many bytes of the copied array to read. A value
     * larger than machineId.length lets it read past the copy, so it should not exceed the array
     * length.
     */
    int LicenseActivate(String licenseKey, byte[] machineId, int machineIdLen);

    /**
     * The result is a Java short and so signed: if the native value is unsigned, anything above
     * 0x7FFF arrives negative, with 0xFFFF read as -1, and & 0xFFFF recovers it.
     */
    short Initialize();

    short InitializeSpecificMaster(short masterIndex);

    boolean Dispose(short masterIndex);

    int GetMaxMasterInstances();

    void FreeMemory(Pointer ptr);

    Pointer GetDllVersionInfo();

    /**
     * A null String is passed as a NULL pointer, so the native side, not Java, decides what a
     * missing adapter name or XML path means.
     */
    int SetNetwork(short masterIndex, String networkAdapterName, String defaultConfigXmlPath);

    int GetNetworkInfo(boolean refreshCache, boolean includeVirtualAdapters);

    Pointer GetNetworksPointer();

    int QuickSlaveCount(String adapterNameOrDescription);

    /**
     * JNA turns nicNames into a native array of char pointers with one extra NULL entry at the
     * end, so count should not exceed nicNames.length. Each IntByReference holds one int that the
     * native side writes and the caller reads with getValue().
     */
    int QuickFindRedundantPairBatch(String[] nicNames, int count, IntByReference primaryCounts,
                                    IntByReference secondaryCounts, IntByReference rpiCounts, IntByReference rpiWkc);

    /**
     * bufferSize is the only bound the native side gets on writes into buf, so passing buf.length
     * keeps the two in step; a larger value lets native code write past the copy.
     */
    int GetLastQFBPerNICSlaves(int[] buf, int bufferSize);

    int ScanSlaveInfo(String networkAdapterName, String jsonPath);

    int ReadSlaveInfo(String jsonPath);

    int GetScannedSlaveCount();

    /**
     * The name bytes come back in the name array up to nameLen bytes, and Native.toString(name)
     * stops at the first zero byte. The byte and short holders return signed values, so an
     * unsigned reading needs & 0xFF or & 0xFFFF.
     */
    boolean GetScannedSlaveInfo(int index, IntByReference vid, IntByReference pc, IntByReference rev,
                                IntByReference sn, byte[] name, int nameLen,
                                ShortByReference me, ShortByReference al,
                                ShortByReference pa, ByteByReference pp,
                                ByteByReference pap, ByteByReference topo,
                                ByteByReference pt, ByteByReference fr);

    int GetRingSlaveCount();

    boolean SetState(short masterIndex, int state);

    boolean SetStateWithTimeout(short masterIndex, int state, int timeoutMs);

    boolean SetSlaveStateWithTimeout(short masterIndex, short slaveIndex, int state, int timeoutMs);

    boolean SetStateSequence(short masterIndex, int startupMode, int targetState);

    boolean SetStateWithStartup(short masterIndex, int state, int retries);

    Pointer GetMasterState(short masterIndex);

    Pointer GetMasterStateCache(short masterIndex);

    /**
     * Returns a single byte, and Java bytes are signed, so 0x80 through 0xFF arrive as -128
     * through -1. An unsigned reading needs value & 0xFF; for example a native 0x88 arrives as
     * -120, and -120 & 0xFF is 136.
     */
    byte GetLinkStatus(short masterIndex);

    byte GetSlaveState(short masterIndex, short slaveIndex);

    /**
     * Same signed-short rule as Initialize: a native code of 0x8000 arrives as -32768 and needs &
     * 0xFFFF to read as 32768.
     */
    short GetSlaveALStatusCode(short masterIndex, short slaveIndex);

    byte GetSlaveStateLive(short masterIndex, short slaveIndex);

    short GetSlaveALStatusCodeLive(short masterIndex, short slaveIndex);

    byte GetSlaveWcState(short masterIndex, short slaveIndex);

    short GetSlaveAlStatusMirror(short masterIndex, short slaveIndex);

    short GetWcDeficit(short masterIndex);

    /**
     * Returns a 64-bit value in a signed long; if the native counter can pass Long.MAX_VALUE,
     * Long.compareUnsigned and Long.toUnsignedString treat it correctly.
     */
    long GetKernelWcStateSeq(short masterIndex);

    int GetRedundancyEngineSeq(short masterIndex);

    short GetMappedSlaveCount(short masterIndex);

    short GetWkcActualMirror(short masterIndex);

    short GetWkcExpectedMirror(short masterIndex);

    short GetEffectiveWkcCycle(short masterIndex);

    short GetWkcExpectedCycle(short masterIndex);

    byte GetSlaveFreeRunDemoted(short masterIndex, short slaveIndex);

    byte GetSlaveMailboxHealth(short masterIndex, short slaveIndex);

    int GetSlaveHealthDegradedCount(short masterIndex, short slaveIndex);

    boolean RecoverSlaveMailboxHealth(short masterIndex, short slaveIndex);

    int Diagnostics_GetSlaveProbeAlive(short masterIndex, short slaveIndex);

    int Diagnostics_GetNoProcessData(short masterIndex);

    int PerSlaveWkcProbe_GetActualWkc(short masterIndex, short slaveIndex);

    int PerSlaveWkcProbe_GetExpectedWkc(short masterIndex, short slaveIndex);

    short PerSlaveWkcProbe_GetMode(short masterIndex);

    int PerSlaveWkcProbe_GetSampleAgeMs(short masterIndex, short slaveIndex);

    void PerSlaveWkcProbe_SetMode(short masterIndex, short mode);

    short GetPrimaryWKCEx(short instanceIndex);

    short GetSecondaryWKCEx(short instanceIndex);

    short GetPrimaryWkcRt(short masterIndex);

    short GetSecondaryWkcRt(short masterIndex);

    short GetTopoPriIntact(short masterIndex);

    short GetTopoSecIntact(short masterIndex);

    int HotSwapRebuild(short masterIndex);

    int GetHotSwapRescanCount(short masterIndex);

    int GetHotSwapRescanLastResult(short masterIndex);

    long GetHotSwapRescanLastTimeMs(short masterIndex);

    void RefreshTopology(short masterIndex);

    /**
     * JNA passes the Structure array as one native block and requires its elements to lie in
     * contiguous memory, as an array made with new TopoRingSlaveIn().toArray(n) does. An array of
     * separately constructed instances is rejected with an IllegalArgumentException. Every element
     * is written to native memory before the call, and out is written before and read back after
     * it.
     */
    int topo_compute_ring_branch(TopoRingSlaveIn[] slaves, int slaveCount,
                                 short[] ringSlaveIds, int arraySize,
                                 TopoRingBranchOut out);

    /**
     * Takes the same inputs as topo_compute_ring_branch, but the result is a TopoRingBranchOut2,
     * whose first five ints, 20 bytes, have the same order as TopoRingBranchOut and which adds
     * chain_form after them.
     */
    int topo_compute_ring_branch_ex(TopoRingSlaveIn[] slaves, int slaveCount,
                                    short[] ringSlaveIds, int arraySize,
                                    TopoRingBranchOut2 out);

    int topo_reach_query_ex(short masterIndex, short targetSlaveIndex,
                            IntByReference out_reachable,
                            IntByReference out_distance_from_ret);

    /**
     * bits_count is the only size passed for all three int arrays, so each array must be at least
     * as long as the native side writes into it.
     */
    int topo_reach_snapshot(short masterIndex,
                            int[] out_reachable_bits,
                            int[] out_distance_from_ret_bits,
                            int bits_count,
                            int[] out_wkc_delta_per_slave);

    int SlaveLivenessReason(short masterIndex, short slaveIndex,
                            IntByReference out_reason);

    int SlaveCleanOpJudge(short masterIndex, short slaveIndex,
                          IntByReference out_judge,
                          IntByReference out_flush_plc,
                          IntByReference out_slavestate);

    /**
     * pOut is written to native memory before the call and read back after, so the size and
     * version the caller sets beforehand are what the native side sees.
     */
    int RealOpJudge(short masterIndex, EcRealOpResult pOut);

    int DcSync0Armed(short masterIndex, short slaveIndex,
                     IntByReference out_armed,
                     IntByReference out_reason);

    int CalnovexMasterDcRollbackFreeRun(short masterIndex, short slaveIndex);

    /**
     * out_raw48 has no length argument, so the array must be at least as long as the native side
     * fills; the same holds for out_ports4_u32 in Etg1510_FixedAddrConnPort.
     */
    int Diagnostics_ParseDlstatPortBitsRaw(short masterIndex, int[] out_raw48);

    int Etg1510_LinkStatus(short masterIndex, short slaveIndex, IntByReference out_link_u32);

    int Etg1510_LinkPreset(short masterIndex, short slaveIndex, IntByReference out_preset_u32);

    int Etg1510_FixedAddrConnPort(short masterIndex, short slaveIndex, int[] out_ports4_u32);

    /**
     * index is a Java byte, so index values 0x80 to 0xFF must be passed as negative numbers, for
     * example (byte) 0x90, which is -112. bufferBytes bounds the write into buffer, and
     * out_datasize receives the byte count.
     */
    int Etg1510_ReadObject(short masterIndex, short slaveIndex,
                           byte index,
                           byte[] buffer, int bufferBytes,
                           IntByReference out_datasize,
                           ShortByReference abortCode);

    int Etg1510_WriteObject(short masterIndex, short slaveIndex,
                            byte index,
                            byte[] data, int dataSizeBytes,
                            ShortByReference abortCode);

    long GetRtPreemptCount(short masterIndex);

    int GetRtPreemptPeakNs(short masterIndex);

    long GetBigGapUnknownCount(short masterIndex);

    int GetSmiMsrAvailable(short masterIndex);

    int GetWdkRtCpuIndex(short masterIndex);

    int GetWdkRxCpuIndex(short masterIndex);

    int GetWdkJitterInstrumentVer(short masterIndex);

    int GetWdkJitterHistBin(short masterIndex, int bin);

    long GetWdkJitterTotalSamples(short masterIndex);

    int GetWdkJitterMinNs(short masterIndex);

    int GetWdkJitterLastWakeDeltaNs(short masterIndex);

    int GetWdkPathCountFast(short masterIndex);

    int GetWdkPathCountMed(short masterIndex);

    int GetWdkPathCountSlow(short masterIndex);

    int GetWdkKtimerWakeNormalCnt(short masterIndex);

    int GetWdkKtimerWakeOverrunCnt(short masterIndex);

    int GetWdkDispatchCycleMaxJitterNs(short masterIndex);

    int GetWdkDrainCycleMaxJitterNs(short masterIndex);

    int GetWdkDiagCounter(short masterIndex, int slot);

    long GetCycleCount(short masterIndex);

    void Start(short masterIndex);

    void Stop(short masterIndex);

    /**
     * The two PointerByReference holders receive native addresses and the two IntByReference
     * holders receive sizes. The caller reads the data with getValue().getByteArray(0, size). JNA
     * makes no copy, so the bytes reflect the native buffer at the moment they are read, not at
     * the moment of the call.
     */
    byte GetIO(short masterIndex, short slaveIndex, IntByReference inputSize, PointerByReference inputData, IntByReference outputSize, PointerByReference outputData);

    /**
     * buffer is a raw Pointer, so JNA copies nothing: it must point at native memory of at least
     * bufferSize bytes, such as a Memory, and the data is read from there after the call.
     * out_copied and out_required each receive one int.
     */
    byte CopySlaveInputPdo(
            short instanceIndex,
            short slaveIdx,
            Pointer buffer,
            int bufferSize,
            IntByReference out_copied,
            IntByReference out_required);

    byte CopySlaveOutputPdo(
            short instanceIndex,
            short slaveIdx,
            Pointer buffer,
            int bufferSize,
            IntByReference out_copied,
            IntByReference out_required);

    /**
     * The bytes to write must already be in the native buffer before the call, for example placed
     * with Memory.write, because JNA passes the address unchanged and converts nothing.
     */
    byte WriteSlaveOutputPdo(
            short instanceIndex,
            short slaveIdx,
            Pointer buffer,
            int bufferSize,
            IntByReference out_written,
            IntByReference out_required);

    /**
     * Works like CopySlaveOutputPdo but also reports three 64-bit values. They match, in type and
     * order, the base_version, expected_sequence and expected_checksum inputs of
     * CommitSlaveOutputPdoVersioned, so a copy's results can be passed to the following commit.
     */
    byte CopySlaveOutputPdoVersioned(
            short instanceIndex,
            short slaveIdx,
            Pointer buffer,
            int buffer_capacity,
            IntByReference out_copied,
            IntByReference out_required,
            LongByReference out_version,
            LongByReference out_sequence,
            LongByReference out_checksum);

    /**
     * The three longs go in as plain values; the resulting version comes back in out_version, and
     * written and required byte counts come back in the two int holders.
     */
    byte CommitSlaveOutputPdoVersioned(
            short instanceIndex,
            short slaveIdx,
            Pointer buffer,
            int buffer_size,
            long base_version,
            long expected_sequence,
            long expected_checksum,
            LongByReference out_version,
            IntByReference out_written,
            IntByReference out_required);

    /**
     * The Checked pair has exactly the same parameter lists as the unchecked pair above, so only
     * the export name tells them apart, and calling the wrong one compiles and runs against the
     * other native function.
     */
    byte CopySlaveOutputPdoVersionedChecked(
            short instanceIndex,
            short slaveIdx,
            Pointer buffer,
            int buffer_capacity,
            IntByReference out_copied,
            IntByReference out_required,
            LongByReference out_version,
            LongByReference out_sequence,
            LongByReference out_checksum);

    byte CommitSlaveOutputPdoVersionedChecked(
            short instanceIndex,
            short slaveIdx,
            Pointer buffer,
            int buffer_size,
            long base_version,
            long expected_sequence,
            long expected_checksum,
            LongByReference out_version,
            IntByReference out_written,
            IntByReference out_required);

    boolean LockIOmap(short masterIndex);

    void UnlockIOmap(short masterIndex);

    /**
     * dataLen should not exceed data.length, since only data.length bytes reach native memory.
     */
    void WriteSlaveOutput(short masterIndex, short slaveIndex, byte[] data, int dataLen);

    void WriteSlaveOutputByte(short masterIndex, short slaveIndex, int byteOffset, byte value);

    void SetMutexProtection(short masterIndex, boolean enabled);

    boolean GetMutexProtection(short masterIndex);

    /**
     * data is a raw Pointer, so the payload must already be in native memory, and dataSize gives
     * how many bytes of it to send. index and subIndex are signed Java types, so an index from
     * 0x8000 up or a subindex from 0x80 up is passed by casting, such as (short) 0x8000 and (byte)
     * 0x80.
     */
    boolean SDOwrite(short masterIndex, short slaveIndex, short index, byte subIndex, boolean completeAccess, Pointer data, int dataSize);

    /**
     * Returns a native address with the byte count in outDataSize; the caller copies the bytes out
     * with getByteArray(0, outDataSize.getValue()) and has nothing to read when the result is
     * null.
     */
    Pointer SDOread(short masterIndex, short slaveIndex, short index, byte subIndex, boolean completeAccess, IntByReference outDataSize);

    /**
     * The two extra IntByReference holders are in/out: JNA passes their current values and reads
     * back whatever the native side leaves, so a value set with setValue() before the call is
     * visible to the native code.
     */
    Pointer SDOread_ex(short masterIndex, short slaveIndex, short index, byte subIndex,
                       boolean completeAccess, IntByReference outDataSize,
                       IntByReference abortCode, IntByReference timeoutMs);

    int SDOwrite_ex(short masterIndex, short slaveIndex, short index, byte subIndex,
                    boolean completeAccess, Pointer data, int dataSize,
                    IntByReference abortCode, IntByReference timeoutMs);

    Pointer GetSlaveSDOList(short masterIndex, short slaveIndex);

    Pointer GetSlaveSDOListBasic(short masterIndex, short slaveIndex);

    /**
     * JNA passes odLists as a native array of pointers plus one NULL entry and, after the call,
     * copies the native entries back into the Java array, so odLists then holds the returned
     * addresses. It needs at least slaveCount slots, as does slaveIndices.
     */
    int GetMultiSlaveSDOList(short masterIndex, short[] slaveIndices, int slaveCount, Pointer[] odLists);

    /**
     * Takes the same Pointer array shape that GetMultiSlaveSDOList fills, so that array, holding
     * the returned addresses, can be passed back with the same slaveCount.
     */
    void FreeMultiSlaveSDOList(Pointer[] odLists, int slaveCount);

    Pointer GetSlavePointer_SDO_WithODList(short masterIndex, short slaveIndex, short index, Pointer odlist);

    Pointer GetSlave(short masterIndex, short slaveIndex);

    Pointer GetSlaveDetailedInfo(short masterIndex, short slaveIndex);

    /**
     * out_identity is written before the call and read back after; its four ints make a 16-byte
     * record.
     */
    boolean GetSlaveIdentity(short masterIndex, short slaveIndex, SlaveIdentity out_identity);

    boolean VerifySlaveIdentity(short masterIndex, short slaveIndex,
                                SlaveIdentity expected,
                                boolean check_vendor, boolean check_product);

    boolean SetSlaveOptional(short masterIndex, short slaveIndex, boolean optional);

    boolean GetSlaveOptional(short masterIndex, short slaveIndex);

    boolean SetSlaveSupportsFrameRepeat(short masterIndex, short slaveIndex, boolean supports);

    boolean GetSlaveSupportsFrameRepeat(short masterIndex, short slaveIndex);

    /**
     * A StartupParam is a packed 267-byte record, and its whole 256-byte Data array crosses on
     * every call whatever DataLen holds.
     */
    int AddStartupParameter(short masterIndex, short slaveIndex, StartupParam parameter);

    /**
     * parameters must be a contiguous array made with toArray, so that the records lie back to
     * back 267 bytes apart, as JNA requires for a Structure array.
     */
    int AddStartupParameterBatch(short masterIndex, short slaveIndex, StartupParam[] parameters, int transitionFilterMask);

    int ClearStartupParameters(short masterIndex, short slaveIndex);

    int GetStartupParameterCount(short masterIndex, short slaveIndex);

    /**
     * buffer must be a contiguous toArray array, and JNA reads every element back after the call.
     * The four holders bring back a count, a transition mask, a 64-bit hash and a version.
     */
    int ReadStartupSnapshot(short masterIndex, short slaveIndex,
                            StartupParam[] buffer,
                            int bufferCount,
                            IntByReference countOut,
                            IntByReference transitionMaskOut,
                            LongByReference hashOut,
                            IntByReference versionOut);

    /**
     * Takes the same record array plus an int mask and a long hash, the same types
     * ReadStartupSnapshot reports, so a snapshot just read can be passed back unchanged;
     * appliedVersionOut receives the resulting version.
     */
    int ReplaceStartupSnapshot(short masterIndex, short slaveIndex,
                               StartupParam[] snapshot,
                               int snapshotCount,
                               int transitionMask,
                               long snapshotHash,
                               LongByReference appliedVersionOut);

    /**
     * transitionMask and switchState are single bytes, so a mask with bit 7 set is passed as a
     * negative value, for example (byte) 0x80.
     */
    int ApplyStartupParameters(short masterIndex, short slaveIndex, byte transitionMask, byte switchState);

    int ApplyStartupParametersAll(short masterIndex, byte transitionMask, byte switchState);

    short EcInit(String masterIpAddress);

    short EcInitFromFile(String xmlPath);

    void EcClose(short masterIndex);

    /**
     * flags is a plain int, so CORE_FLAG_01 can be passed without conversion.
     */
    int CalnovexCoreInvoke(short operationId, int intArg0, int intArg1, int intArg2, int flags);

    int CalnovexCoreInvokeText(short operationId, int intArg0, String stringArg, int intArg1, int intArg2, int flags);

    /**
     * jsonConfig is converted with the library's string encoding, so non-ASCII text arrives intact
     * only if that encoding matches the one the native parser reads.
     */
    int LoadConfigJson(short masterIndex, String jsonConfig);

    int AutoConfigureSM(short masterIndex, short slaveAddress);

    void SetMasterDCCycleTime(short masterIndex, int cycleTimeUs);

    void SetSyncBySlaveIndex(short masterIndex, short slaveIndex, int linkDelta, int processDelta, int cycleTimeUs);

    int ConfigureDCAll(short masterIndex, int mode, int dcCycle);

    int AutoCalculateDCShift(short masterIndex);

    int UpdatePropagationDelays(short masterIndex);

    void EnableContinuousMeasurement(short masterIndex, boolean enabled, int intervalUs);

    void EnableDriftCompensation(short masterIndex, boolean enabled, int filterLength, int controlLoop);

    void SetDCAutoShiftEnabled(short masterIndex, boolean enabled);

    boolean GetDCAutoShiftEnabled(short masterIndex);

    int GetSlavePropagationDelay(short masterIndex, short slaveIndex);

    int GetMaxPropagationDelay(short masterIndex);

    /**
     * Five IntByReference outputs, each a single int read with getValue() after the call.
     */
    boolean GetSlaveSyncWindowStatus(short masterIndex, short slaveIndex,
                                     IntByReference current_offset,
                                     IntByReference min_offset,
                                     IntByReference max_offset,
                                     IntByReference sample_count,
                                     IntByReference is_in_window);

    void SetSyncWindowThreshold(short masterIndex, int threshold_ns);

    int GetSyncWindowThreshold(short masterIndex);

    void ResetSlaveSyncWindowStats(short masterIndex, short slaveIndex);

    boolean GetSlaveSync0JitterStats(short masterIndex, short slaveIndex,
                                     IntByReference min_jitter_ns,
                                     IntByReference max_jitter_ns,
                                     IntByReference avg_jitter_ns,
                                     IntByReference sample_count);

    void ResetSlaveSync0JitterStats(short masterIndex, short slaveIndex);

    int GetMaxSyncDifference(short masterIndex);

    boolean IsAllSlavesInSync(short masterIndex);

    long GetMasterDCTime(short masterIndex);

    short GetReferenceClockSlaveIndex(short masterIndex);

    boolean SoERead(short masterIndex, short slaveIndex,
                    byte driveNo, byte elementFlags,
                    short idn,
                    PointerByReference data, IntByReference dataSize,
                    int timeoutMs);

    /**
     * data crosses as a temporary copy, and dataSize should be at most data.length.
     */
    boolean SoEWrite(short masterIndex, short slaveIndex,
                     byte driveNo, byte elementFlags,
                     short idn,
                     byte[] data, int dataSize,
                     int timeoutMs);

    boolean SoEReadAttributes(short masterIndex, short slaveIndex,
                              byte driveNo, short idn,
                              IntByReference attributes,
                              int timeoutMs);

    boolean SoEReadName(short masterIndex, short slaveIndex,
                        byte driveNo, short idn,
                        PointerByReference name, IntByReference nameSize,
                        int timeoutMs);

    boolean SoEReadIDNList(short masterIndex, short slaveIndex,
                           byte driveNo,
                           PointerByReference idnList, IntByReference listSize,
                           int timeoutMs);

    boolean SoEReadUnit(short masterIndex, short slaveIndex,
                        byte driveNo, short idn,
                        PointerByReference unit, IntByReference unitSize,
                        int timeoutMs);

    boolean SoEReadMinMax(short masterIndex, short slaveIndex,
                          byte driveNo, short idn,
                          PointerByReference minValue, IntByReference minSize,
                          PointerByReference maxValue, IntByReference maxSize,
                          int timeoutMs);

    /**
     * JNA makes a native function pointer for the Java callback object but does not keep that
     * object alive, so the caller must hold a strong reference for as long as native code may call
     * it. If the object is garbage-collected first, a later native call into it can crash the
     * process.
     */
    void RegisterSoENotificationCallback(SoENotificationCallback callback);

    void RegisterSoEEmergencyCallback(SoEEmergencyCallback callback);

    void UnregisterSoENotificationCallback(SoENotificationCallback callback);

    void UnregisterSoEEmergencyCallback(SoEEmergencyCallback callback);

    boolean FOERead(short masterIndex, short slaveIndex,
                    String filename, int password,
                    PointerByReference data, IntByReference fileSize,
                    int timeoutMs);

    boolean FOEWrite(short masterIndex, short slaveIndex,
                     String filename, int password,
                     Pointer data, int fileSize,
                     int timeoutMs);

    /**
     * options is a packed FoEOptions record passed by address, written before the call and read
     * back after. Its CrcProgressCallback field is a plain Pointer, so JNA does not turn a Java
     * callback into a function pointer for it.
     */
    boolean FOEReadEx(short masterIndex, short slaveIndex,
                      String filename, int password,
                      PointerByReference data, IntByReference fileSize,
                      int timeoutMs, FoEOptions options);

    boolean FOEWriteEx(short masterIndex, short slaveIndex,
                       String filename, int password,
                       Pointer data, int fileSize,
                       int timeoutMs, FoEOptions options);

    /**
     * The FoEProgressCallback must stay strongly reachable for as long as the hook is set, under
     * the same rule as every other callback here.
     */
    boolean FOESetProgressHook(short masterIndex, FoEProgressCallback callback);

    boolean FOEClearProgressHook(short masterIndex);

    boolean FOESetBusyHook(short masterIndex, FoEBusyCallback callback);

    boolean FOERequestCancel(short masterIndex, short slaveIndex);

    boolean FOEClearCancel(short masterIndex, short slaveIndex);

    boolean EOESetIP(short masterIndex, short slaveIndex,
                     byte port,
                     int ip, int subnet, int gateway,
                     int timeoutMs);

    boolean EOEGetIP(short masterIndex, short slaveIndex,
                     byte port,
                     IntByReference ip, IntByReference subnet, IntByReference gateway,
                     int timeoutMs);

    boolean EOESendFrame(short masterIndex, short slaveIndex,
                         byte port,
                         byte[] data, int dataSize,
                         int timeoutMs);

    boolean EOEReceiveFrame(short masterIndex, short slaveIndex,
                            byte port,
                            PointerByReference data, IntByReference dataSize,
                            int timeoutMs);

    /**
     * macAddress has no length argument, so the array must be at least as long as the native side
     * reads or writes. In EOEGetMAC the filled bytes are in the Java array once the call returns.
     */
    boolean EOESetMAC(short masterIndex, short slaveIndex,
                      byte port,
                      byte[] macAddress,
                      int timeoutMs);

    boolean EOEGetMAC(short masterIndex, short slaveIndex,
                      byte port,
                      byte[] macAddress,
                      int timeoutMs);

    boolean EOESetDNS(short masterIndex, short slaveIndex,
                      byte port,
                      int dnsIP,
                      String hostName,
                      int timeoutMs);

    /**
     * hostName has no size argument, so the array must cover whatever the native side writes;
     * Native.toString(hostName) then stops at the first zero byte.
     */
    boolean EOEGetDNS(short masterIndex, short slaveIndex,
                      byte port,
                      IntByReference dnsIP,
                      byte[] hostName,
                      int timeoutMs);

    /**
     * mac and hostName are filled the way EOEGetMAC and EOEGetDNS fill theirs, and the four int
     * holders are read with getValue() after the call.
     */
    boolean EOEGetFullParam(short masterIndex, short slaveIndex,
                            byte port,
                            IntByReference ip,
                            IntByReference subnet,
                            IntByReference gateway,
                            byte[] mac,
                            IntByReference dnsIP,
                            byte[] hostName,
                            int timeoutMs);

    boolean EOESetFullParam(short masterIndex, short slaveIndex,
                            byte port,
                            int ip,
                            int subnet,
                            int gateway,
                            byte[] mac,
                            int dnsIP,
                            String hostName,
                            int timeoutMs);

    boolean EOESetAddressFilter(short masterIndex, short slaveIndex,
                                byte port,
                                byte filter,
                                byte[] mac,
                                int timeoutMs);

    boolean EOEGetAddressFilter(short masterIndex, short slaveIndex,
                                byte port,
                                ByteByReference filter,
                                byte[] mac,
                                int macSize,
                                int timeoutMs);

    /**
     * indexGroup is a short here, whereas AOEReadWrite takes indexGroup as an int. The response
     * comes back as a native address in response, with its byte count in responseSize.
     */
    boolean AOESendCommand(short masterIndex, short slaveIndex,
                           short commandId,
                           short indexGroup,
                           byte[] data, int dataSize,
                           PointerByReference response, IntByReference responseSize,
                           int timeoutMs);

    /**
     * writeData crosses as a temporary copy of writeSize bytes, while the read result comes back
     * as a native address in readData with its length in readAmount.
     */
    boolean AOEReadWrite(short masterIndex, short slaveIndex,
                         int indexGroup, int indexOffset,
                         int readSize, int writeSize,
                         byte[] writeData,
                         PointerByReference readData, IntByReference readAmount,
                         int timeoutMs);

    boolean AOEReadDeviceInfo(short masterIndex, short slaveIndex,
                              ByteByReference majorVersion, ByteByReference minorVersion,
                              ShortByReference buildVersion,
                              byte[] deviceName, int nameSize,
                              int timeoutMs);

    boolean AOEReadState(short masterIndex, short slaveIndex,
                         ShortByReference adsState,
                         ShortByReference deviceState,
                         int timeoutMs);

    boolean AOEWriteControl(short masterIndex, short slaveIndex,
                            short adsState,
                            short deviceState,
                            byte[] data, int dataSize,
                            int timeoutMs);

    /**
     * notificationHandle receives one int, which is the type that AOEDelNotification takes back as
     * its notificationHandle argument.
     */
    boolean AOEAddNotification(short masterIndex, short slaveIndex,
                               int indexGroup, int indexOffset,
                               int cycleTime, int maxDelay,
                               int transmissionMode,
                               int filterValue,
                               IntByReference notificationHandle,
                               int timeoutMs);

    boolean AOEDelNotification(short masterIndex, short slaveIndex,
                               int notificationHandle,
                               int timeoutMs);

    /**
     * settingSize and valueSize are shorts, so a size above 32767 cannot be given as a positive
     * value.
     */
    boolean AOESetConfig(short masterIndex, short slaveIndex,
                         byte[] setting,
                         short settingSize,
                         byte[] value,
                         short valueSize);

    /**
     * The two ShortByReference holders are in/out: their current values go to the native side, and
     * what it leaves in them is read back.
     */
    boolean AOEGetConfig(short masterIndex, short slaveIndex,
                         byte[] setting,
                         ShortByReference settingSize,
                         byte[] value,
                         ShortByReference valueSize);

    boolean AOEStartNotificationListener(short masterIndex);

    boolean AOEStopNotificationListener(short masterIndex);

    boolean AOEIsNotificationListening(short masterIndex);

    /**
     * callback must stay strongly reachable until the notification is unregistered. context is
     * passed as a raw address that JNA does not read or change.
     */
    int AOERegisterNotification(short masterIndex, short slaveIndex,
                                int indexGroup, int indexOffset,
                                int cycleTime, int maxDelay,
                                AOENotificationCallback callback,
                                Pointer context);

    boolean AOEUnregisterNotification(short masterIndex, int notificationHandle);

    boolean VOESend(short masterIndex, short slaveIndex,
                    int vendorId,
                    short msgFrom,
                    byte[] data, int dataSize,
                    int timeoutMs);

    boolean VOEReceive(short masterIndex, short slaveIndex,
                       IntByReference vendorId,
                       ShortByReference msgFrom,
                       PointerByReference data, IntByReference dataSize,
                       int timeoutMs);

    boolean VOEIsSupported(short masterIndex, short slaveIndex);

    boolean VOESendRaw(short masterIndex, short slaveIndex,
                       byte[] data, int dataSize,
                       int timeoutMs);

    boolean VOEReceiveRaw(short masterIndex, short slaveIndex,
                          PointerByReference data, IntByReference dataSize,
                          int timeoutMs);

    /**
     * LogCallback receives its text as a raw Pointer, not a String, so JNA performs no conversion
     * and the callback chooses how to decode the bytes.
     */
    void SetLogCallback(LogCallback callback);

    void SetCrashCallback(CrashNotifyCallback callback);

    /**
     * Each Register method passes only the native function pointer JNA builds for the callback, so
     * the Java object must be held by the caller until the matching Unregister or Unset call.
     */
    void RegisterProcessDataCyclicCallbackSync(ProcessDataCyclicCallback callback);

    void RegisterSlaveStateChangeCallbackSync(SlaveStateChangeCallback callback);

    void RegisterSlaveStateChangeCallbackAsync(SlaveStateChangeCallback callback);

    void RegisterEmergencyEventCallback(EmergencyEventCallback callback);

    void RegisterSlaveDiscoveryCallbackSync(SlaveDiscoveryCallback callback);

    void RegisterSlaveDiscoveryCallbackAsync(SlaveDiscoveryCallback callback);

    void RegisterRedundancyModeChangedCallback(RedundancyModeChangedCallback callback);

    void RegisterPDOFrameLossCallback(PDOFrameLossCallback callback);

    void RegisterSlavePreOpReconfigCallback(SlavePreOpReconfigCallback callback);

    void SetDCSyncLostCallback(DCSyncLostCallback callback);

    void RegisterSlaveIdentityMismatchCallback(SlaveIdentityMismatchCallback callback);

    void RegisterSlavePortLinkChangedCallback(SlavePortLinkChangedCallback callback);

    /**
     * Each Unregister and Unset call needs the same object that was registered, because JNA maps
     * one callback object to one native function pointer, and a new object would produce a
     * different pointer.
     */
    void UnregisterProcessDataCyclicCallbackSync(ProcessDataCyclicCallback callback);

    void UnregisterSlaveStateChangeCallbackSync(SlaveStateChangeCallback callback);

    void UnregisterSlaveStateChangeCallbackAsync(SlaveStateChangeCallback callback);

    void UnregisterEmergencyEventCallback(EmergencyEventCallback callback);

    void UnregisterSlaveDiscoveryCallbackSync(SlaveDiscoveryCallback callback);

    void UnregisterSlaveDiscoveryCallbackAsync(SlaveDiscoveryCallback callback);

    void UnregisterPDOFrameLossCallback(PDOFrameLossCallback callback);

    void UnregisterRedundancyModeChangedCallback(RedundancyModeChangedCallback callback);

    void UnregisterSlavePreOpReconfigCallback(SlavePreOpReconfigCallback callback);

    void UnregisterSlaveIdentityMismatchCallback(SlaveIdentityMismatchCallback callback);

    void UnregisterSlavePortLinkChangedCallback(SlavePortLinkChangedCallback callback);

    void UnsetLogCallback(LogCallback callback);

    void UnsetCrashCallback(CrashNotifyCallback callback);

    boolean AcknowledgeSlaveReplacement(short masterIndex, short slaveIndex);

    boolean WriteSlaveDLPORT(short masterIndex, short slaveIndex, byte value);

    boolean ReadSlaveDLPORT(short masterIndex, short slaveIndex, ByteByReference value);

    boolean SetSlaveGroup(short masterIndex, short slaveIndex, byte group);

    byte GetSlaveGroup(short masterIndex, short slaveIndex);

    boolean SetGroupCycleDivider(short masterIndex, byte group, byte divider);

    byte GetGroupCycleDivider(short masterIndex, byte group);

    boolean SetGroupEnabled(short masterIndex, byte group, boolean enabled);

    boolean GetGroupEnabled(short masterIndex, byte group);

    short GetGroupExpectedWKC(short masterIndex, byte group);

    byte GetActiveGroupCount(short masterIndex);

    short GetGroupSlaveCount(short masterIndex, byte group);

    /**
     * length should not exceed data.length. address is a short, so register addresses from 0x8000
     * up are passed as negative values.
     */
    boolean WriteSlaveRegister(short masterIndex, short slaveIndex, short address, byte[] data, int length);

    /**
     * The first length bytes of buffer hold what the native side read once the call returns, so
     * length should not exceed buffer.length.
     */
    boolean ReadSlaveRegister(short masterIndex, short slaveIndex, short address, byte[] buffer, int length);

    /**
     * value receives one 16-bit word; getValue() & 0xFFFF reads it unsigned.
     */
    int SIIReadWord(short masterIndex, short slaveIndex, short wordAddress, ShortByReference value);

    int SIIWriteWord(short masterIndex, short slaveIndex, short wordAddress, short value);

    int SIIFindCategory(short masterIndex, short slaveIndex, short categoryType,
                        IntByReference wordOffset, IntByReference wordLength);

    int SIIReadCategory(short masterIndex, short slaveIndex, short categoryType,
                        byte[] buffer, int bufferSize, IntByReference bytesRead);

    /**
     * info is a packed 21-byte SiiGeneralInfoNative passed by address and read back after the
     * call.
     */
    int SIIGetGeneralInfo(short masterIndex, short slaveIndex, SiiGeneralInfoNative info);

    /**
     * categories receives up to maxCount shorts, so maxCount should not exceed categories.length.
     */
    int SIIEnumerateCategories(short masterIndex, short slaveIndex, short[] categories, int maxCount);

    boolean ConfigureSyncManager(short masterIndex, short slaveIndex, byte smIndex,
                                 short startAddress, short length, byte control, boolean enable);

    boolean ConfigureFMMU(short masterIndex, short slaveIndex, byte fmmuIndex,
                          int logicalStart, short length, byte logicalStartBit, byte logicalEndBit,
                          short physicalStart, byte physicalStartBit, byte type,
                          boolean enable);

    boolean EnableOutputSyncManager(short masterIndex, short slaveIndex);

    boolean DisableOutputSyncManager(short masterIndex, short slaveIndex);

    boolean SetSlaveWatchdog(short masterIndex, short slaveIndex, int timeout);

    boolean SetSlavePdiWatchdog(short masterIndex, short slaveIndex, int timeout);

    /**
     * config is read back after the call; its three shorts make a 6-byte record.
     */
    boolean GetSlaveWatchdogConfig(short masterIndex, short slaveIndex, WatchdogConfig config);

    /**
     * After the call, the has... methods of WatchdogStatus test ValidMask, so they tell which of
     * its fields the native side marked valid.
     */
    boolean GetSlaveWatchdogStatus(short masterIndex, short slaveIndex, WatchdogStatus status);

    int SetAllSlaveWatchdog(short masterIndex, int timeout);

    int SetAllSlavePdiWatchdog(short masterIndex, int timeout);

    /**
     * EsmTimeouts is eight ints, 32 bytes; the Get call reads it back after the call, and the Set
     * call writes it before.
     */
    boolean GetSlaveEsmTimeouts(short masterIndex, short slaveIndex, EsmTimeouts timeouts);

    boolean SetSlaveEsmTimeouts(short masterIndex, short slaveIndex, EsmTimeouts timeouts);

    int EsmIsLegalTransition(int fromState, int toState);

    /**
     * targetStates receives up to maxCount ints, so maxCount should not exceed its length.
     */
    int EsmGetLegalTransitions(int fromState, int[] targetStates, int maxCount);

    int EsmIsKnownAlStatusCode(short alStatusCode);

    int EsmClassifyAlStatusCode(short alStatusCode);

    byte EsmGetMasterClass(short masterIndex);

    int EsmProbeSlaveWaitFlags(short masterIndex, short slaveIndex);

    boolean GetSlaveOpOnlyFlag(short masterIndex, short slaveIndex);

    boolean SetSlaveErrorAck(short masterIndex, short slaveIndex, boolean ack);

    boolean GetSlaveDeviceEmulationFlag(short masterIndex, short slaveIndex);

    boolean GetSlaveNeedsStartupReconfig(short masterIndex, short slaveIndex);

    void ClearSlaveNeedsStartupReconfig(short masterIndex, short slaveIndex);

    Pointer GetCommunicationStats(short masterIndex);

    void ResetCommunicationStats(short masterIndex);

    Pointer GetDetailedDiagnostics(short masterIndex);

    void ResetDiagnostics(short masterIndex);

    short GetExpectedWKC(short masterIndex);

    void SetExpectedWKC(short masterIndex, short expectedWkc);

    float GetPacketLossRate(short masterIndex);

    float GetLateFrameRate(short masterIndex);

    int DiagnoseNicHealth(short masterIndex);

    int VerifyNicHealth(short masterIndex, int sampleCount, int timeoutMs);

    int AutoRecoverNic(short masterIndex);

    short GetSlaveLinkQuality(short masterIndex, short slaveIndex);

    void RecordPDOCycleStart(short masterIndex);

    void RecordWKC(short masterIndex, short wkc);

    void UpdateDiagnosticsSnapshot(short masterIndex);

    boolean ResetSlavePortErrorCounters(short masterIndex, short slaveIndex);

    Pointer GetDiagnosticsPointer(short masterIndex);

    Pointer GetSummaryPointer(short masterIndex);

    void SetDiagnosticsEnabled(short masterIndex, boolean enabled);

    boolean GetDiagnosticsEnabled(short masterIndex);

    boolean RecoveryLadder_GetSlaveStatus(short masterIndex, short slaveIndex, LadderStatusNative status);

    boolean RecoveryLadder_GetMasterStatus(short masterIndex, MasterLadderNative status);

    long RecoveryLadder_GetSeq(short masterIndex);

    /**
     * events must be a contiguous toArray array of RecoveryEventNative records, and maxCount
     * should not exceed its length.
     */
    int RecoveryLadder_GetEvents(short masterIndex, int sinceSeq, RecoveryEventNative[] events, int maxCount);

    int DiagCsWindow_GetStats(short masterIndex, CsWindowStatsNative stats);

    void DiagCsWindow_Sample(short masterIndex, long errorCount, long cycleCount);

    void DiagCsWindow_Reset(short masterIndex);

    int Diagnostics_GetLostSlaveCensus(short masterIndex, ShortByReference lostCount);

    int Diagnostics_GetProbeTruth(short masterIndex, IntByReference probeWkc,
                                  ShortByReference probeSlaveCount, IntByReference probeFlags);

    int GetScannedSlaveGeneration();

    int GetLastScanWin32Error();

    int GetRedunState(short masterIndex);

    void GetPDOFrameLossStats(short masterIndex, byte group, IntByReference totalLost,
                              IntByReference consecutiveLost, IntByReference consecutiveReceived);

    void ResetPDOFrameLossStats(short masterIndex, byte group);

    /**
     * slaves, ports and types are parallel arrays that each need at least maxCount slots. maxCount
     * is a short, so it cannot go above 32767.
     */
    int GetBreakPoints(short masterIndex, short[] slaves, byte[] ports, byte[] types, short maxCount);

    /**
     * The three byte arrays have no length argument, so each must be at least as long as the
     * native side fills.
     */
    boolean ReadSlavePortErrorCounters(short masterIndex, short slaveIndex,
                                       byte[] rxErrors, byte[] forwardedErrors, byte[] lostLinks);

    int ReadAllSlavePortErrorCounters(short masterIndex);

    Pointer GetSlavePortErrorStats(short masterIndex, short slaveIndex);

    void UpdateDiagnosticsWithESCErrors(short masterIndex);

    void SetPDOLogging(boolean enabled);

    void SetMailboxLogging(boolean enabled);

    int CalnovexValidateTimerAccuracy(int intervalUs, int iterations);

    void SetDebugLogging(boolean enabled);

    /**
     * buffer must be native memory of at least size bytes. offset is a short, so offsets from
     * 0x8000 up are passed as negative values.
     */
    byte PDOReadDirect(short masterIndex, short slaveIndex, short offset, Pointer buffer, int size, IntByReference bytesRead);

    byte PDOWriteDirect(short masterIndex, short slaveIndex, short offset, Pointer data, int size);

    /**
     * slaveIndices, buffers, sizes and bytesRead are parallel arrays of count entries. buffers
     * crosses as a native pointer array whose entries must each point at native memory, and
     * bytesRead holds the per-slave results once the call returns.
     */
    int PDOBatchRead(short masterIndex, short[] slaveIndices, int count, Pointer[] buffers, int[] sizes, int[] bytesRead);

    /**
     * Same parallel-array shape as PDOBatchRead, with each data entry already holding its bytes in
     * native memory before the call.
     */
    int PDOBatchWrite(short masterIndex, short[] slaveIndices, int count, Pointer[] data, int[] sizes);

    Pointer GetPDOStats(short masterIndex, short slaveIndex);

    void ResetPDOStats(short masterIndex, short slaveIndex);

    /**
     * Takes a byte rather than a boolean, so it bypasses the boolean mapping: pass 0 or 1
     * directly. IsPDOMonitoringEnabled likewise returns the raw byte.
     */
    void EnablePDOMonitoring(byte enabled);

    byte IsPDOMonitoringEnabled();

    void SetRedProcessdata(int value);

    int GetRedProcessdata();

    Pointer GetRedundancyStatus(short masterIndex);

    boolean CheckRedundancyHealth(short masterIndex);

    int GetRedundancyRingMode(short masterIndex);

    boolean IsSecondaryFrameLinkHealthy(short masterIndex);

    int GetSecondaryFrameLinkState(short masterIndex);

    int GetActiveInstanceCount();

    int GetLinkDiagEventCount(short masterIndex);

    /**
     * events must be a contiguous toArray array; each LinkDiagEventNative takes 32 bytes where a
     * long aligns to 8.
     */
    int GetLinkDiagEvents(short masterIndex, int sinceSeq, LinkDiagEventNative[] events, int maxCount);

    int GetLinkDiagSeq(short masterIndex);

    int GetPhyLinkBitMask(short masterIndex);

    int GetPrimaryPhyLinkState(short masterIndex);

    int GetSecondaryPhyLinkState(short masterIndex);

    /**
     * Each of the five holders receives one int; this call takes no masterIndex, nor does
     * GetPiggybackCallCounters.
     */
    void GetPiggybackConsumeCounters(IntByReference counter0, IntByReference counter1, IntByReference counter2,
                                     IntByReference counter3, IntByReference counter4);

    void GetPiggybackCallCounters(IntByReference counter0, IntByReference counter1, IntByReference counter2,
                                  IntByReference counter3);

    void AbortScan();

    void ResetScanAbort();

    void AbortNetwork();

    void ResetAbortNetwork();

    void EmergencyCloseNics();

    void SetMasterLoopCycleTime(short masterIndex, int cycleTimeUs);

    int GetHighResolutionTimer();

    int SetHighResolutionTimer(int resolution);

    int GetTimingMode(short masterIndex);

    int GetAvailableCpuCores();

    boolean SetMasterCpuAffinity(short masterIndex, int core);

    boolean SetProcessCpuAffinity(int mask);

    boolean SetPDOThreadCpuAffinity(short masterIndex, int core);

    int GetPDOThreadCpuAffinity(short masterIndex);

    int GetPDOThreadCpuEffectiveCore(short masterIndex);

    boolean SetUdpMode(short masterIndex, boolean enabled);

    boolean GetUdpMode(short masterIndex);

    boolean IsUdpAvailable(short masterIndex);

    boolean IsWdkAvailable(short masterIndex);

    boolean SetWdkMode(short masterIndex, boolean enabled);

    boolean GetWdkMode(short masterIndex);

    boolean StartWdkRT(short masterIndex, int cycleTimeUs, int cpuIndex);

    boolean StopWdkRT(short masterIndex);

    /**
     * size is passed separately from status; a packed DarrtCoreStatus is 44 bytes, which
     * status.size() returns.
     */
    boolean GetDarrtCoreStatus(int coreIndex, DarrtCoreStatus status, int size);

    int CiA402_ParseState(short statusWord);

    short CiA402_GetEnableCommand(short statusWord);

    boolean CiA402_SetMode(short masterIndex, short slaveIndex, byte mode);

    byte CiA402_GetMode(short masterIndex, short slaveIndex);

    short CiA402_ReadStatusWord(short masterIndex, short slaveIndex);

    boolean CiA402_WriteControlWord(short masterIndex, short slaveIndex, short controlWord);

    boolean CiA402_Enable(short masterIndex, short slaveIndex, int timeoutMs);

    boolean CiA402_FaultReset(short masterIndex, short slaveIndex);

    void SafeStopMaster(short masterIndex);

    void SafeStopAllMasters();

    /**
     * records must be a contiguous toArray array of packed 14-byte EmcyRecord entries, and
     * maxCount should not exceed its length.
     */
    int EmcyGetHistory(short masterIndex, short slaveIndex, EmcyRecord[] records, int maxCount);

    void EmcyClearHistory(short masterIndex, short slaveIndex);

    int EmcyGetCount(short masterIndex, short slaveIndex);

    /**
     * Unsigned reads come back in signed Java types: U8 in a byte, U16 in a short and U32 in an
     * int, so mask with 0xFF, 0xFFFF or 0xFFFFFFFFL. A U32 of 0xFFFFFFFE, for instance, arrives as
     * -2, and -2 & 0xFFFFFFFFL is 4294967294.
     */
    byte PDOReadInputU8(short masterIndex, short slaveIndex, int offset);

    short PDOReadInputI16(short masterIndex, short slaveIndex, int offset);

    short PDOReadInputU16(short masterIndex, short slaveIndex, int offset);

    int PDOReadInputI32(short masterIndex, short slaveIndex, int offset);

    int PDOReadInputU32(short masterIndex, short slaveIndex, int offset);

    float PDOReadInputF32(short masterIndex, short slaveIndex, int offset);

    boolean PDOWriteOutputU8(short masterIndex, short slaveIndex, int offset, byte value);

    boolean PDOWriteOutputI16(short masterIndex, short slaveIndex, int offset, short value);

    boolean PDOWriteOutputU16(short masterIndex, short slaveIndex, int offset, short value);

    boolean PDOWriteOutputI32(short masterIndex, short slaveIndex, int offset, int value);

    boolean PDOWriteOutputU32(short masterIndex, short slaveIndex, int offset, int value);

    boolean PDOWriteOutputF32(short masterIndex, short slaveIndex, int offset, float value);

    /**
     * The same signed-return rule applies here: PdoReadUint8, PdoReadUint16 and PdoReadUint32 need
     * masking for an unsigned value.
     */
    byte PdoReadInt8(short masterIndex, short slaveIndex, int offset);

    short PdoReadInt16(short masterIndex, short slaveIndex, int offset);

    int PdoReadInt32(short masterIndex, short slaveIndex, int offset);

    byte PdoReadUint8(short masterIndex, short slaveIndex, int offset);

    short PdoReadUint16(short masterIndex, short slaveIndex, int offset);

    int PdoReadUint32(short masterIndex, short slaveIndex, int offset);

    /**
     * Unlike the PDOWriteOutput methods, which return a boolean, these writes return void, so no
     * success result reaches Java.
     */
    void PdoWriteInt8(short masterIndex, short slaveIndex, int offset, byte value);

    void PdoWriteInt16(short masterIndex, short slaveIndex, int offset, short value);

    void PdoWriteInt32(short masterIndex, short slaveIndex, int offset, int value);

    void PdoWriteUint8(short masterIndex, short slaveIndex, int offset, byte value);

    void PdoWriteUint16(short masterIndex, short slaveIndex, int offset, short value);

    void PdoWriteUint32(short masterIndex, short slaveIndex, int offset, int value);

    /**
     * buffer is native memory the caller allocates for up to maxCount entries; JNA copies nothing
     * into it or out of it.
     */
    int GetTopology(short masterIndex, Pointer buffer, int maxCount);

    /**
     * nodes must be a contiguous toArray array of packed 10-byte TopologyNode records, and
     * maxCount should not exceed its length.
     */
    int TopologyBuild(short masterIndex, TopologyNode[] nodes, int maxCount);

    int TopologyGetChildren(short masterIndex, short parentIndex, short[] children, int maxCount);

    int TopologyGetRoots(short masterIndex, short[] roots, int maxCount);

    int TopoP1FoldbackMode(short masterIndex);

    int TopoP1RingEndAdp(short masterIndex);

    int TopoP1FullWkc(short masterIndex);

    int TopoMeasuredRingCount(short masterIndex);

    int TopoP1Measured(short masterIndex);

    int SlaveP1FoldbackOnly(short masterIndex, short slaveIndex);

    int GetSlaveDCReceiveTimeA(short masterIndex, short slaveIndex);

    int GetSlaveDCReceiveTimeB(short masterIndex, short slaveIndex);

    int GetSlaveDCReceiveTimeC(short masterIndex, short slaveIndex);

    int GetSlaveDCReceiveTimeD(short masterIndex, short slaveIndex);

    int GetSlaveDCParentPort(short masterIndex, short slaveIndex);

    boolean GetSlaveRedundancyActivated(short masterIndex, short slaveIndex);

    boolean GetSlavePrimaryLinkBroken(short masterIndex, short slaveIndex);

    boolean GetSlaveSecondaryLinkBroken(short masterIndex, short slaveIndex);

    boolean GetSlaveHasEsi(short masterIndex, short slaveIndex);

    /**
     * buffer is filled up to bufferSize bytes, and Native.toString(buffer) stops at the first zero
     * byte.
     */
    boolean GetSlaveEsiVersion(short masterIndex, short slaveIndex, byte[] buffer, int bufferSize);

    boolean GetSlaveHasMDP(short masterIndex, short slaveIndex);

    int SetSlaveEsiFile(short masterIndex, short slaveIndex, String esiPath);

    int EcEsi_LoadFile(String esiPath);

    int EcEsi_LoadDirectory(String directory);

    void EcEsi_Clear();

    int EcEsi_GetLoadedCount();

    int EcEsi_BindToSlave(short masterIndex, short slaveIndex, String esiPath);

    int EcEsi_AutoMatchAll(short masterIndex);

    int EcEsi_RegisterStartupParameters(short masterIndex, short slaveIndex);

    int EcEsi_ApplyAllSlaves(short masterIndex);

    /**
     * Unlike GetSlaveName, which takes a byte array, this takes a Pointer, so buffer must be
     * native memory of at least bufferSize bytes.
     */
    int GetSlaveVendorName(short masterIndex, short slaveIndex, Pointer buffer, int bufferSize);

    byte GetSlaveActivePorts(short masterIndex, short slaveIndex);

    short GetSlaveParent(short masterIndex, short slaveIndex);

    /**
     * expected must be a contiguous array of count 16-byte SlaveIdentity records. mismatchMask
     * holds the native result once the call returns.
     */
    boolean VerifyAllSlaveIdentities(short masterIndex, SlaveIdentity[] expected, int count,
                                     boolean checkVendor, boolean checkProduct, long[] mismatchMask);

    /**
     * identity is a 144-byte record read back after the call; its three text fields decode with
     * its get...String methods.
     */
    boolean GetMasterIdentity(short masterIndex, MasterIdentity identity);

    boolean GetMasterDiagData(short masterIndex, MasterDiagData data);

    int ec_validate_config(short masterIndex);

    int ec_perf_export_csv(short masterIndex, String csvPath);

    /**
     * config is a 20-byte FSoEConfig with default alignment, written to native memory before the
     * call.
     */
    boolean FSoEInitConnection(short masterIndex, short slaveIndex, FSoEConfig config);

    boolean FSoECloseConnection(short masterIndex, short slaveIndex);

    boolean FSoEGetStatus(short masterIndex, short slaveIndex, FSoEStatus status);

    boolean FSoERequestState(short masterIndex, short slaveIndex, int state);

    int FSoEGetState(short masterIndex, short slaveIndex);

    boolean FSoEReset(short masterIndex, short slaveIndex);

    boolean FSoEWriteSafeOutput(short masterIndex, short slaveIndex, byte[] data, int length);

    /**
     * length is in/out: its value before the call goes to the native side, and the value the
     * native side leaves is read back, while buffer returns whatever was written into it.
     */
    boolean FSoEReadSafeInput(short masterIndex, short slaveIndex, byte[] buffer, IntByReference length);

    boolean FSoEDownloadParameters(short masterIndex, short slaveIndex, byte[] parameters, int length,
                                   IntByReference errorCode);

    boolean FSoESetFailsafeOutput(short masterIndex, short slaveIndex, byte[] data, int length);

    boolean FSoECheckWatchdog(short masterIndex, short slaveIndex);

    int FSoEGetLastError(short masterIndex, short slaveIndex);

    void FSoEClearError(short masterIndex, short slaveIndex);

    boolean FSoEIsSlaveCapable(short masterIndex, short slaveIndex);

    short FSoEGetConnectionCount(short masterIndex);

    void FSoEProcessCycle(short masterIndex);

    /**
     * config is a 28-byte SafeMdpConfig whose first 20 bytes share the layout of FSoEConfig.
     */
    boolean DxSafeMdpInitConnection(short masterIndex, short slaveIndex, short connectionIndex, SafeMdpConfig config);

    boolean DxSafeMdpCloseConnection(short masterIndex, short slaveIndex, short connectionIndex);

    /**
     * Status comes back in the same FSoEStatus record type that FSoEGetStatus uses.
     */
    boolean DxSafeMdpGetStatus(short masterIndex, short slaveIndex, short connectionIndex, FSoEStatus status);

    boolean DxSafeMdpRequestState(short masterIndex, short slaveIndex, short connectionIndex, int state);

    int DxSafeMdpGetState(short masterIndex, short slaveIndex, short connectionIndex);

    boolean DxSafeMdpReset(short masterIndex, short slaveIndex, short connectionIndex);

    boolean DxSafeMdpWriteSafeOutput(short masterIndex, short slaveIndex, short connectionIndex, byte[] data,
                                     int length);

    boolean DxSafeMdpReadSafeInput(short masterIndex, short slaveIndex, short connectionIndex, byte[] buffer,
                                   IntByReference length);

    boolean DxSafeMdpDownloadParameters(short masterIndex, short slaveIndex, short connectionIndex,
                                        byte[] parameters, int length, IntByReference errorCode);

    boolean DxSafeMdpSetFailsafeOutput(short masterIndex, short slaveIndex, short connectionIndex, byte[] data,
                                       int length);

    boolean DxSafeMdpCheckWatchdog(short masterIndex, short slaveIndex, short connectionIndex);

    int DxSafeMdpGetLastError(short masterIndex, short slaveIndex, short connectionIndex);

    void DxSafeMdpClearError(short masterIndex, short slaveIndex, short connectionIndex);

    short DxSafeMdpGetSlaveConnectionCount(short masterIndex, short slaveIndex);

    short DxSafeMdpDetectConnections(short masterIndex, short slaveIndex);

    boolean DxSafeMdpGetDeviceAddress(short masterIndex, short slaveIndex, ShortByReference address);

    boolean DxSafeMdpGetModuleCommParam(short masterIndex, short slaveIndex, short moduleIndex, byte[] buffer,
                                        IntByReference length);

    boolean DxSafeMdpGetModuleDiagnosis(short masterIndex, short slaveIndex, short moduleIndex,
                                        ShortByReference diagCode, ShortByReference diagInfo);

    short GetSlaveAliasAddr(short masterIndex, short slaveIndex);

    int GetSlaveName(short masterIndex, short slaveIndex, byte[] buffer, int bufferSize);

    int GetSlaveDeviceName(short masterIndex, short slaveIndex, byte[] buffer, int bufferSize);

    int GetSlaveVendorId(short masterIndex, short slaveIndex);

    int GetSlaveProductCode(short masterIndex, short slaveIndex);

    int GetSlaveRevision(short masterIndex, short slaveIndex);

    int GetSlaveSerialNumber(short masterIndex, short slaveIndex);

    short GetSlaveConfigAddr(short masterIndex, short slaveIndex);

    boolean GetSlaveIsLost(short masterIndex, short slaveIndex);

    boolean GetSlaveHasDC(short masterIndex, short slaveIndex);

    short GetSlaveInputBits(short masterIndex, short slaveIndex);

    int GetSlaveInputBytes(short masterIndex, short slaveIndex);

    int GetSlaveInputOffset(short masterIndex, short slaveIndex);

    byte GetSlaveInputStartBit(short masterIndex, short slaveIndex);

    short GetSlaveOutputBits(short masterIndex, short slaveIndex);

    int GetSlaveOutputBytes(short masterIndex, short slaveIndex);

    int GetSlaveOutputOffset(short masterIndex, short slaveIndex);

    byte GetSlaveOutputStartBit(short masterIndex, short slaveIndex);

    boolean GetSlaveBlockLRW(short masterIndex, short slaveIndex);

    short GetSlaveEbusCurrent(short masterIndex, short slaveIndex);

    boolean GetSlaveEep8Byte(short masterIndex, short slaveIndex);

    byte GetSlaveEepPDI(short masterIndex, short slaveIndex);

    byte GetSlaveCoEDetails(short masterIndex, short slaveIndex);

    byte GetSlaveFoEDetails(short masterIndex, short slaveIndex);

    byte GetSlaveEoEDetails(short masterIndex, short slaveIndex);

    byte GetSlaveSoEDetails(short masterIndex, short slaveIndex);

    short GetSlaveMailboxProto(short masterIndex, short slaveIndex);

    short GetSlaveMailboxWriteLength(short masterIndex, short slaveIndex);

    short GetSlaveMailboxReadLength(short masterIndex, short slaveIndex);

    short GetSlaveMailboxReadOffset(short masterIndex, short slaveIndex);

    short GetSlaveMailboxWriteOffset(short masterIndex, short slaveIndex);

    byte GetSlaveMbxCount(short masterIndex, short slaveIndex);

    short GetSlaveSMLength(short masterIndex, short slaveIndex, byte smIndex);

    /**
     * port is a short, so port numbers above 32767 are passed as negative values, and MBGGetPort
     * needs & 0xFFFF to read them back unsigned.
     */
    int MBGStart(short masterIndex, short port);

    int MBGStop(short masterIndex);

    int MBGIsRunning(short masterIndex);

    /**
     * stats is a 128-byte MbgStatsNative read back after the call.
     */
    int MBGGetStats(short masterIndex, MbgStatsNative stats);

    void MBGResetStats(short masterIndex);

    short MBGGetPort(short masterIndex);

    /**
     * stats is a 72-byte MbxStatsNative read back after the call; protocol is a single byte.
     */
    int EcxMbxGetStats(short masterIndex, short slaveIndex, byte protocol, MbxStatsNative stats);

    void EcxMbxResetStats(short masterIndex, short slaveIndex, byte protocol);

    /**
     * For a parameter, JNA passes a Structure by address whether or not it is a ByReference,
     * writing its fields before the call and reading them after. handle receives the int that
     * EcxMbxWait, EcxMbxCancel and EcxMbxGetResult take. If request_frame or response_frame point
     * at a Memory, that Memory must stay reachable, because JNA frees it once it is
     * garbage-collected.
     */
    int EcxMbxSubmitAsync(short masterIndex, MbxTransactionNative.ByReference transaction, IntByReference handle);

    int EcxMbxWait(short masterIndex, int handle, int timeoutMs);

    int EcxMbxCancel(short masterIndex, int handle);

    int EcxMbxGetResult(short masterIndex, int handle, MbxTransactionNative.ByReference transaction);

    byte GetSlaveFMMU0Function(short masterIndex, short slaveIndex);

    byte GetSlaveFMMU1Function(short masterIndex, short slaveIndex);

    byte GetSlaveFMMU2Function(short masterIndex, short slaveIndex);

    byte GetSlaveFMMU3Function(short masterIndex, short slaveIndex);

    short GetSlaveDCActive(short masterIndex, short slaveIndex);

    int GetSlaveDCCycle0(short masterIndex, short slaveIndex);

    int GetSlaveDCCycle1(short masterIndex, short slaveIndex);

    int GetSlaveDCShift(short masterIndex, short slaveIndex);

    short GetSlaveDCNext(short masterIndex, short slaveIndex);

    short GetSlaveDCPrevious(short masterIndex, short slaveIndex);

    int GetSlavePDelay(short masterIndex, short slaveIndex);

    byte GetSlaveEntryPort(short masterIndex, short slaveIndex);

    int GetSlaveParentPort(short masterIndex, short slaveIndex);

    short GetSlaveParentStation(short masterIndex, short slaveIndex);

    byte GetSlavePhysicalType(short masterIndex, short slaveIndex);

    int GetSlaveLinkCount(short masterIndex, short slaveIndex);

    byte GetSlaveTopologyType(short masterIndex, short slaveIndex);

    byte GetSlaveConsumedPorts(short masterIndex, short slaveIndex);

    /**
     * modules receives up to maxCount ints, so maxCount should not exceed its length.
     */
    int MDPGetConfigModuleList(short masterIndex, short slaveIndex, int[] modules, int maxCount);

    int MDPGetDetectedModuleList(short masterIndex, short slaveIndex, int[] modules, int maxCount);

    int MDPCheckModuleMatch(short masterIndex, short slaveIndex, IntByReference mismatchIndex);

    boolean FSoEValidateConnId(short connectionId);

    /**
     * seed and segment are shorts, so values above 0x7FFF need a cast, and the returned CRC reads
     * unsigned only after & 0xFFFF.
     */
    short EcFsoe_Crc16(byte[] data, int length, short seed, short segment);

    /**
     * Both records are written before the call and read back after, so the native side sees their
     * size and version fields as the constructors set them.
     */
    int EcFsoe_PdoValidate(EcFsoePdoLayout layout, EcFsoePdoFrame frame);

    /**
     * written receives the byte count placed into buffer, and bufferSize should not exceed
     * buffer.length.
     */
    int EcFsoe_PdoEncode(EcFsoePdoLayout layout, EcFsoePdoFrame frame, byte[] buffer, int bufferSize,
                         IntByReference written);

    /**
     * frame is written before the call and read back after, so its fields hold the decoded values
     * once the call returns.
     */
    int EcFsoe_PdoDecode(EcFsoePdoLayout layout, byte[] buffer, int length, EcFsoePdoFrame frame);

    int EcFsoe_IsValidStateTransition(int fromState, int toState);

    int coe_diag_poll_new_available(short masterIndex, short slaveIndex, IntByReference available);

    /**
     * Each holder receives one value; the byte and short ones are signed in Java and need masking
     * for an unsigned reading.
     */
    int coe_diag_read_meta(short masterIndex, short slaveIndex, ByteByReference maxMessages,
                           ByteByReference newestIndex, ByteByReference newestAckIndex,
                           ShortByReference flags, IntByReference abortCode);

    int coe_diag_read_message(short masterIndex, short slaveIndex, byte subIndex, byte[] buffer, int bufferSize,
                              IntByReference length, IntByReference abortCode);

    int coe_diag_acknowledge(short masterIndex, short slaveIndex, byte subIndex, IntByReference abortCode);

    /**
     * Returns a native address, with count and errorCode arriving through short holders.
     */
    Pointer coe_get_od_list(short masterIndex, short slaveIndex, ShortByReference count, ShortByReference errorCode);

    Pointer coe_get_object_desc(short masterIndex, short slaveIndex, short index, ShortByReference count,
                                ShortByReference errorCode);

    Pointer coe_get_entry_desc(short masterIndex, short slaveIndex, short index, byte subIndex,
                               ShortByReference count, ShortByReference errorCode);

    void coe_free_odlist(Pointer odlist);

    void coe_free_oelist(Pointer oelist);

    /**
     * Unlike the rest of the interface, this takes masterIndex and slaveIndex as ints, so JNA
     * passes 32-bit values for them.
     */
    int coe_get_sdo_stats(int masterIndex, int slaveIndex, IntByReference total, IntByReference failed,
                          IntByReference timeouts);

    /**
     * Text results here come as raw Pointers. getString(0) reads up to the first zero byte with
     * JNA's default encoding, while getString(0, encoding) lets the caller name the encoding.
     */
    Pointer AL_StatusCode_GetDescription(short code);

    int AL_StatusCode_GetSeverity(short code);

    Pointer AL_StatusCode_GetRecoveryHint(short code);

    int AL_StatusCode_IsVendorSpecific(short code);

    Pointer AL_StatusCode_GetDescriptionChinese(short code);

    Pointer AL_StatusCode_GetRecoveryHintChinese(short code);

    Pointer SDOAbort_GetDescription(int abortCode);

    int SDOAbort_GetCategory(int abortCode);

    int SDOAbort_IsRetryable(int abortCode);

    Pointer SDOAbort_GetHint(int abortCode);

    int SDOAbort_IsDeterministic(int abortCode);

    int SDOAbort_NormalizeNotPresent(int abortCode);

    int SDOAbort_NotPresentCacheLookup(short masterIndex, short slaveIndex, short index, byte subIndex,
                                       IntByReference abortCode);

    int SDOAbort_NotPresentCacheStore(short masterIndex, short slaveIndex, short index, byte subIndex,
                                      int abortCode);

    void SDOAbort_NotPresentCacheReset(short masterIndex, short slaveIndex);

    Pointer EmcyCode_GetDescription(short errorCode);

    int EmcyCode_GetClass(short errorCode);

    Pointer EmcyCode_GetClassName(int errorClass);

    /**
     * buffer receives text of up to bufferSize bytes; Native.toString(buffer) stops at the first
     * zero byte.
     */
    void EmcyCode_FormatErrorRegister(byte errorRegister, byte[] buffer, int bufferSize);

    int EmcyCode_IsRecovery(short errorCode);

    int EcState_IsValidTransition(short fromState, short toState);

    int EcState_GetTransitionType(short fromState, short toState);

    /**
     * path receives up to maxCount shorts, so maxCount should not exceed path.length.
     */
    int EcState_GetTransitionPath(short fromState, short toState, short[] path, int maxCount);

    int EcState_IsBootstrapRequired(short state);

    Pointer EcState_GetName(short state);

    Pointer EcState_GetNameEn(short state);

    int EcState_HasErrorAck(short state);

    short EcState_StripErrorAck(short state);

    int EcPdoCodec_DataTypeBitSize(int dataType);

    Pointer EcPdoCodec_DataTypeName(int dataType);

    int EcPdoCodec_MappingEntryBitLen(int mappingEntry);

    int EcPdoCodec_BitsToBytes(int bits);

    /**
     * value receives a full 64-bit pattern in a signed long; for an unsigned field of 64 bits,
     * Long.toUnsignedString shows its true value.
     */
    int EcPdoCodec_ExtractU64(byte[] buffer, int bufferSize, int bitOffset, int bitLength, LongByReference value);

    int EcPdoCodec_ExtractI64(byte[] buffer, int bufferSize, int bitOffset, int bitLength, LongByReference value);

    /**
     * The inserted bits are in the Java array once the call returns, and bufferSize should equal
     * buffer.length so that the native bound matches the copy.
     */
    int EcPdoCodec_InsertU64(byte[] buffer, int bufferSize, int bitOffset, int bitLength, long value);

    int EcPdoCodec_InsertI64(byte[] buffer, int bufferSize, int bitOffset, int bitLength, long value);

    int EcPdoCodec_ExtractReal32(byte[] buffer, int bufferSize, int bitOffset, FloatByReference value);

    int EcPdoCodec_ExtractReal64(byte[] buffer, int bufferSize, int bitOffset, DoubleByReference value);

    int EcPdoCodec_InsertReal32(byte[] buffer, int bufferSize, int bitOffset, float value);

    int EcPdoCodec_InsertReal64(byte[] buffer, int bufferSize, int bitOffset, double value);

    int EcPdoCodec_CountActivePorts(byte activePorts);

    int EcPdoCodec_GetTopology(byte activePorts);

    Pointer EcPdoCodec_GetTopologyName(int topology);

    Pointer EcPdoCodec_GetTopologyNameEn(int topology);

    int EcPdoCodec_IsPortActive(byte activePorts, int port);

    /**
     * output receives up to outputSize bytes, so outputSize should not exceed output.length.
     */
    int EcStrDecode(int encoding, byte[] input, int inputLength, byte[] output, int outputSize);

    int CiA402Modes_ModeToSupportedBit(byte mode);

    int CiA402Modes_IsModeSupportedInMask(int supportedMask, byte mode);

    /**
     * modes receives up to maxCount bytes, so maxCount should not exceed its length.
     */
    int CiA402Modes_ExpandSupportedMask(int supportedMask, byte[] modes, int maxCount);

    Pointer CiA402Modes_GetModeName(byte mode);

    Pointer CiA402Modes_GetModeNameEn(byte mode);

    Pointer CiA402Modes_GetModeDescription(byte mode);

    int CiA402Modes_IsCyclicSyncMode(byte mode);

    int CiA402Modes_RequiresDC(byte mode);

    int CiA402Modes_IsStandardHomingMethod(byte method);

    Pointer CiA402Modes_GetHomingMethodName(byte method);

    int CiA402Modes_GetHomingTrigger(byte method);

    int CiA402Modes_GetHomingDirection(byte method);

    int CiA402Modes_ListStandardHomingMethods(byte[] methods, int maxCount);

    Pointer EcMailbox_GetTypeName(short mailboxType);

    Pointer EcMailbox_GetTypeNameEn(short mailboxType);

    Pointer EcMailbox_GetErrorDescription(short errorCode);

    /**
     * Takes and returns a single signed byte; mask with 0xFF to read the counter unsigned.
     */
    byte EcMailbox_NextCounter(byte counter);

    Pointer EcSoE_GetErrorDescription(short errorCode);

    /**
     * The EcSii helpers take no master or slave index, only an image the caller passes as a byte
     * array. JNA copies the whole array in and out on each call, so the copying cost repeats per
     * call.
     */
    int EcSii_FindCategory(byte[] eeprom, int length, short categoryType, IntByReference wordOffset);

    int EcSii_EnumerateCategories(byte[] eeprom, int length, short[] categories, int maxCount);

    int EcSii_GetStringByIndex(byte[] eeprom, int length, int stringIndex, byte[] buffer, int bufferSize);

    int EcSii_GetStringCount(byte[] eeprom, int length);

    int EcSii_GetVendorId(byte[] eeprom, int length);

    int EcSii_GetProductCode(byte[] eeprom, int length);

    int EcSii_GetRevision(byte[] eeprom, int length);

    int EcSii_GetSerialNumber(byte[] eeprom, int length);

    short EcSii_GetConfiguredAlias(byte[] eeprom, int length);

    int EcSii_CoeEnabled(byte coeDetails);

    int EcSii_CoeSdoInfo(byte coeDetails);

    int EcSii_CoePdoAssign(byte coeDetails);

    int EcSii_CoePdoConfig(byte coeDetails);

    int EcSii_CoeUploadAtStartup(byte coeDetails);

    int EcSii_CoeCompleteAccess(byte coeDetails);

    int EcSii_FoeEnabled(byte foeDetails);

    int EcSii_EoeEnabled(byte eoeDetails);

    /**
     * The CRC comes back as a signed byte; & 0xFF gives its unsigned value.
     */
    byte EcSii_Crc8(byte[] data, int length);

    int EcEsi_MatchRevision(int revision, int expectedRevision, String matchRule);

    /**
     * matchIndex receives one int; deviceType, like esiPath, is converted to a temporary native
     * string for the call.
     */
    int EcEsi_MatchDevice(String esiPath, int vendorId, int productCode, int revision, String deviceType,
                          int flags, IntByReference matchIndex);

    int EcCouplerId_DetectDeviceType(int vendorId, int productCode);

    int EcCouplerId_IsCoupler(int vendorId, int productCode);

    int EcCouplerId_IsTerminal(int vendorId, int productCode);

    Pointer EcCouplerId_GetVendorName(int vendorId);

    Pointer EcCouplerId_GetVendorNameEn(int vendorId);

    Pointer EcCouplerId_GetDeviceTypeName(int deviceType);

    Pointer EcDiagStrings_TopologyDescription(byte topology);

    Pointer EcDiagStrings_TimingMode(int timingMode);

    Pointer EcDiagStrings_BreakpointType(byte breakpointType);

    void EcDiagStrings_FormatBreakpoint(short slaveIndex, byte port, byte breakpointType, byte[] buffer,
                                        int bufferSize);

    /**
     * These two take no masterIndex, unlike GetPrimaryWKCEx and GetPrimaryWkcRt, which each take
     * one.
     */
    short GetPrimaryWKC();

    short GetSecondaryWKC();

    short GetGroupActualWKC(short masterIndex, byte group);

    /**
     * actualWkc is a short holder, while totalFrames and mismatchFrames are int holders, each read
     * after the call.
     */
    int GetGroupDiag(short masterIndex, byte group, ShortByReference actualWkc, IntByReference totalFrames,
                     IntByReference mismatchFrames);

    int HotConnectAddGroup(short masterIndex, short groupId, short aliasAddress, int vendorId, int productCode);

    int HotConnectRemoveGroup(short masterIndex, short groupId);

    int HotConnectGetGroupStatus(short masterIndex, short groupId);

    /**
     * buffer is caller-allocated native memory for up to maxCount entries; JNA copies nothing into
     * it or out of it.
     */
    int HotConnectEnumerate(short masterIndex, Pointer buffer, int maxCount);

    void HotConnectClearAll(short masterIndex);

    int HotConnectGetGroupCount(short masterIndex);

    boolean EOESendFrameEx(short masterIndex, short slaveIndex, byte port, byte[] data, int dataSize,
                           byte frameType, int frameNo, int timeoutMs);

    /**
     * The EOEFrameCallback must stay strongly reachable until EOEClearReceiveHook removes it.
     */
    boolean EOESetReceiveHook(short masterIndex, EOEFrameCallback callback);

    boolean EOEClearReceiveHook(short masterIndex);

    boolean VOEStartNotificationListener(short masterIndex);

    boolean VOEStopNotificationListener(short masterIndex);

    boolean VOEIsNotificationListening(short masterIndex);

    /**
     * callback must stay strongly reachable until VOEUnregisterNotification is called; userCtx is
     * passed as a raw address that JNA leaves untouched.
     */
    int VOERegisterNotification(short masterIndex, short slaveIndex, int vendorId, short vendorType,
                                VoENotificationCallback callback, Pointer userCtx);

    boolean VOEUnregisterNotification(short masterIndex, int notificationHandle);

    /**
     * pdoIndices receives shorts, so indices from 0x8000 up appear negative and need & 0xFFFF.
     */
    int EnumerateDefaultPdo(short masterIndex, short slaveIndex, int direction, short[] pdoIndices, int maxCount);

    int EnumerateDefaultPdoEx(short masterIndex, short slaveIndex, int direction, short[] pdoIndices, int maxCount,
                              IntByReference totalCount);

    /**
     * pdoIndices and offsets are parallel arrays, and each needs at least maxCount entries.
     */
    int GetPdoOffsets(short masterIndex, short slaveIndex, int direction, short[] pdoIndices, int[] offsets,
                      int maxCount);

    int GetPdoMappingSize(short masterIndex, short slaveIndex, short pdoIndex);

    int GetPdoAssignmentSizes(short masterIndex, short slaveIndex, int direction, int[] sizes, int maxCount);

    boolean SetDcSyncMode(short masterIndex, short slaveIndex, byte mode);

    byte GetDcSyncMode(short masterIndex, short slaveIndex);

    int EcEsi_GetDevicePdoIndices(short masterIndex, short slaveIndex, int direction, short[] pdoIndices,
                                  int maxCount);

    int EcEsi_GetDevicePdoSizeBits(short masterIndex, short slaveIndex, short pdoIndex);

    int EcEsi_GetDeviceSmInfo(short masterIndex, short slaveIndex, byte smIndex, ShortByReference startAddress,
                              ShortByReference length, ByteByReference control);

    int EcEsi_GetDeviceDcSyncMode(short masterIndex, short slaveIndex);

    int EcEsi_GetDeviceMailboxTimeout(short masterIndex, short slaveIndex, IntByReference requestTimeoutMs,
                                      IntByReference responseTimeoutMs);

    /**
     * name receives up to nameSize bytes, and the three int holders are read with getValue() after
     * the call.
     */
    int EcEsi_GetDeviceIdentity(short masterIndex, short slaveIndex, IntByReference vendorId,
                                IntByReference productCode, IntByReference revision, byte[] name, int nameSize);

    int CalnovexEcat_KernelProbe();

    Pointer CalnovexEcat_KernelStatusMessage(int status);

    Pointer CalnovexEcat_KernelInstallerUrl();

    boolean SoftRealtimeEnsure(short masterIndex, int mode);

    void SoftRealtimeRestore(short masterIndex, int mode);

    /**
     * size is passed separately from status; a packed SoftRealtimeNativeStatus is 308 bytes, which
     * status.size() returns.
     */
    boolean SoftRealtimeGetStatus(short masterIndex, SoftRealtimeNativeStatus status, int size);

    boolean SoftRealtimeSetThreadBasePriority(int threadId, int priority);

    /**
     * JNA runs invoke on whichever native thread calls the function pointer, attaching that thread
     * to the JVM if needed. An exception thrown from invoke does not reach native code; it goes to
     * JNA's callback exception handler.
     */
    interface SoENotificationCallback extends Callback {
        void invoke(short instanceIndex, short slaveIndex,
                    byte driveNo, short idn, byte dataState,
                    Pointer data, short dataSize);
    }

    interface SoEEmergencyCallback extends Callback {
        void invoke(short instanceIndex, short slaveIndex,
                    byte driveNo, short errorCode);
    }

    interface FoEProgressCallback extends Callback {
        void invoke(short instanceIndex, int done, int total);
    }

    /**
     * reply is a char pointer that JNA converts to a String before invoke runs, so a NULL reply
     * arrives as null.
     */
    interface FoEBusyCallback extends Callback {
        void invoke(short instanceIndex, short slaveIndex, short retry, String reply, int done);
    }

    /**
     * pExceptionPointers is handed over as a raw address, and JNA does not interpret it.
     */
    interface CrashNotifyCallback extends Callback {
        void invoke(int cause, Pointer pExceptionPointers);
    }

    /**
     * cycleTime is a 64-bit long here, while the registration methods take cycleTime as an int.
     * data is a raw address of dataSize bytes, and getByteArray(0, dataSize) inside invoke gives
     * Java its own copy.
     */
    interface AOENotificationCallback extends Callback {
        void invoke(short instanceIndex, short slaveIndex,
                    int notificationHandle,
                    long cycleTime,
                    Pointer data, int dataSize,
                    Pointer userData);
    }

    interface VoENotificationCallback extends Callback {
        void invoke(short instanceIndex, short slaveIndex,
                    int vendorId,
                    short msgFrom,
                    Pointer data, int dataSize,
                    Pointer userData);
    }

    @FieldOrder({"Major", "Minor", "Patch", "Build", "BuildDate"})
    class DllVersionInfo extends Structure {
        public byte[] BuildDate = new byte[32];
        public short Major;
        public short Minor;
        public short Patch;
        public short Build;

        public DllVersionInfo() {
            // ALIGN_NONE packs fields with no padding. Four shorts followed by a byte array
            // already fall at the same offsets under default alignment, so the record stays 40
            // bytes either way.
            super(Structure.ALIGN_NONE);
        }

        public DllVersionInfo(Pointer p) {
            super(p, Structure.ALIGN_NONE);
            // Binds the structure to existing native memory and copies that memory into the fields
            // at once; later changes there are not seen until read() is called again.
            read();
        }

        public String getBuildDateString() {
            // Native.toString decodes bytes up to the first zero byte as UTF-8, or all 32 bytes
            // when none of them is zero.
            return Native.toString(BuildDate, "UTF-8");
        }
    }

    /**
     * Uses default alignment. Three ints, two 32-byte arrays and two more ints all fall on
     * naturally aligned offsets, putting Available at 76 and ErrorCode at 80 in an 84-byte record.
     */
    @FieldOrder({"Major", "Minor", "Build", "BuildDate", "DriverName", "Available", "ErrorCode"})
    class DriverVersionInfoNative extends Structure {
        public int Major;
        public int Minor;
        public int Build;
        public byte[] BuildDate = new byte[32];
        public byte[] DriverName = new byte[32];
        public int Available;
        public int ErrorCode;

        public DriverVersionInfoNative() {
            super();
        }

        public DriverVersionInfoNative(Pointer p) {
            super(p);
            read();
        }

        public String getBuildDateString() {
            return Native.toString(BuildDate, "UTF-8");
        }

        public String getDriverNameString() {
            return Native.toString(DriverName, "UTF-8");
        }
    }

    /**
     * Packed: nine single bytes put EbusCurrentMa at offset 9 and PhysicalPort at 11, and Reserved
     * ends the record at 21 bytes. Default alignment would have moved EbusCurrentMa to offset 10,
     * which is why ALIGN_NONE matters here.
     */
    @FieldOrder({"GroupIdx", "ImageIdx", "OrderIdx", "NameIdx", "CoeDetails", "FoeDetails", "EoeDetails",
            "SoeDetails", "Flags", "EbusCurrentMa", "PhysicalPort", "Reserved"})
    class SiiGeneralInfoNative extends Structure {
        public byte GroupIdx;
        public byte ImageIdx;
        public byte OrderIdx;
        public byte NameIdx;
        public byte CoeDetails;
        public byte FoeDetails;
        public byte EoeDetails;
        public byte SoeDetails;
        public byte Flags;
        public short EbusCurrentMa;
        public short PhysicalPort;
        public byte[] Reserved = new byte[8];

        public SiiGeneralInfoNative() {
            super(Structure.ALIGN_NONE);
        }

        public SiiGeneralInfoNative(Pointer ptr) {
            super(ptr, Structure.ALIGN_NONE);
            read();
        }
    }

    /**
     * Packed, 267 bytes: Index at 0, SubIndex at 2, Data from 3 to 258, DataLen at 259, Transition
     * 261, Timing 262, Priority 263, CompleteAccess 265 and IsRegisterWrite 266.
     */
    @FieldOrder({"Index", "SubIndex", "Data", "DataLen", "Transition", "Timing", "Priority", "CompleteAccess",
            "IsRegisterWrite"})
    class StartupParam extends Structure {
        public short Index;
        public byte SubIndex;
        // The native layout counts 256 bytes here, so the array must keep that length; assigning a
        // shorter or longer array would not match it.
        public byte[] Data = new byte[256];
        public short DataLen;
        public byte Transition;
        public byte Timing;
        public short Priority;
        public byte CompleteAccess;
        public byte IsRegisterWrite;

        public StartupParam() {
            super(Structure.ALIGN_NONE);
        }
    }

    /**
     * Default alignment: slave_num at 0, phys_ap 2, entry_port 3, parent 4 and parent_port 6, plus
     * one padding byte, for an 8-byte record, so array elements lie 8 bytes apart.
     */
    @FieldOrder({"slave_num", "phys_ap", "entry_port", "parent", "parent_port"})
    class TopoRingSlaveIn extends Structure {
        public short slave_num;
        public byte phys_ap;
        public byte entry_port;
        public short parent;
        public byte parent_port;
    }

    /**
     * Five ints in a 20-byte record, written before the call and read back after it.
     */
    @FieldOrder({"total_count", "ring_count", "branch_count", "closure_slave_num", "mode"})
    class TopoRingBranchOut extends Structure {
        public int total_count;
        public int ring_count;
        public int branch_count;
        public int closure_slave_num;
        public int mode;

        public TopoRingBranchOut() {
        }

        public TopoRingBranchOut(Pointer ptr) {
            super(ptr);
            read();
        }
    }

    @FieldOrder({"total_count", "ring_count", "branch_count", "closure_slave_num", "mode", "chain_form"})
    class TopoRingBranchOut2 extends Structure {
        public int total_count;
        public int ring_count;
        public int branch_count;
        public int closure_slave_num;
        public int mode;
        public int chain_form;
        // Static fields are not part of the native record, which is only the six ints named in
        // @FieldOrder; chain_form is compared against these two values.
        public static final int CHAIN_FORM_LINEAR = 0;
        public static final int CHAIN_FORM_FOLDBACK = 1;

        public TopoRingBranchOut2() {
        }

        public TopoRingBranchOut2(Pointer ptr) {
            super(ptr);
            read();
        }
    }

    /**
     * Packed, so CycleCount sits at offset 12 and the record is 44 bytes; default alignment with
     * 8-byte longs would have moved CycleCount to 16 and made the record 48.
     */
    @FieldOrder({"CoreIndex", "State", "LastError", "CycleCount",
            "ActualCycleUs", "MaxJitterNs", "AvgJitterNs", "TaskCount",
            "OwnerRole", "OwnerInstanceId"})
    class DarrtCoreStatus extends Structure {
        public int CoreIndex;
        public int State;
        public int LastError;
        public long CycleCount;
        public int ActualCycleUs;
        public int MaxJitterNs;
        public int AvgJitterNs;
        public int TaskCount;
        public int OwnerRole;
        public int OwnerInstanceId;

        public DarrtCoreStatus() {
            super(Structure.ALIGN_NONE);
        }

        public DarrtCoreStatus(Pointer p) {
            super(p, Structure.ALIGN_NONE);
            read();
        }
    }

    /**
     * Eight ints, 32 bytes, with no padding under any alignment.
     */
    @FieldOrder({"IP", "PS", "SO", "OS", "SP", "PI", "BI", "IB"})
    class EsmTimeouts extends Structure {
        public int IP;
        public int PS;
        public int SO;
        public int OS;
        public int SP;
        public int PI;
        public int BI;
        public int IB;
    }

    /**
     * Three shorts, 6 bytes, with default alignment.
     */
    @FieldOrder({"WdDivider", "WdTimePdi", "WdTimePd"})
    class WatchdogConfig extends Structure {
        public short WdDivider;
        public short WdTimePdi;
        public short WdTimePd;
    }

    /**
     * Default alignment: WdStatus at 0, WdCounter 1, WdDivider 2, WdTimePd 4, WdCounterPdi 6, one
     * padding byte, then ValidMask at 8, for a 10-byte record.
     */
    @FieldOrder({"WdStatus", "WdCounter", "WdDivider", "WdTimePd", "WdCounterPdi", "ValidMask"})
    class WatchdogStatus extends Structure {
        public static final int VALID_STATUS = 1 << 0;
        public static final int VALID_COUNTER = 1 << 1;
        public static final int VALID_DIVIDER = 1 << 2;
        public static final int VALID_TIME_PD = 1 << 3;
        public static final int VALID_COUNTER_PDI = 1 << 4;
        // Equal to 0x1F, bits 0 to 4, one bit for each of the five has... tests below.
        public static final int VALID_ALL = VALID_STATUS | VALID_COUNTER | VALID_DIVIDER
                | VALID_TIME_PD | VALID_COUNTER_PDI;

        public byte WdStatus;
        public byte WdCounter;
        public short WdDivider;
        public short WdTimePd;
        public byte WdCounterPdi;
        public short ValidMask;

        public boolean hasStatus() {
            // ValidMask is a short, and & promotes it to int. Every mask constant uses only bits 0
            // to 4, so sign extension from bit 15 never changes these tests.
            return (ValidMask & VALID_STATUS) != 0;
        }

        public boolean hasCounter() {
            return (ValidMask & VALID_COUNTER) != 0;
        }

        public boolean hasDivider() {
            return (ValidMask & VALID_DIVIDER) != 0;
        }

        public boolean hasTimePd() {
            return (ValidMask & VALID_TIME_PD) != 0;
        }

        public boolean hasCounterPdi() {
            return (ValidMask & VALID_COUNTER_PDI) != 0;
        }

        public boolean allValid() {
            // True only when all five bits are set: a ValidMask of 0x0F lacks bit 4 and gives
            // false, 0x1F gives true, and any higher bits are ignored.
            return (ValidMask & VALID_ALL) == VALID_ALL;
        }
    }

    /**
     * Nine ints, 36 bytes, with no padding.
     */
    @FieldOrder({"State", "PrimaryLinkUp", "SecondaryLinkUp", "PrimaryTxFrames", "PrimaryRxFrames",
            "SecondaryTxFrames", "SecondaryRxFrames", "FailoverCount", "LastFailoverTime"})
    class RedundancyStatus extends Structure {
        public int State;
        public int PrimaryLinkUp;
        public int SecondaryLinkUp;
        public int PrimaryTxFrames;
        public int PrimaryRxFrames;
        public int SecondaryTxFrames;
        public int SecondaryRxFrames;
        public int FailoverCount;
        public int LastFailoverTime;
    }

    /**
     * Default alignment: t_us at 0, seq 8, four single bytes 12 to 15, four shorts 16 to 23,
     * ring_intact 24, is_up 25 and the two WKC shorts 26 and 28. That totals 30 bytes, padded to
     * 32 where a long aligns to 8.
     */
    @FieldOrder({"t_us", "seq", "kind", "port", "from_state", "to_state",
            "a_peer", "a_self", "b_peer", "b_self",
            "ring_intact", "is_up", "effective_wkc", "expected_wkc"})
    class LinkDiagEventNative extends Structure {
        public long t_us;
        public int seq;
        public byte kind;
        public byte port;
        public byte from_state;
        public byte to_state;
        public short a_peer;
        public short a_self;
        public short b_peer;
        public short b_self;
        public byte ring_intact;
        public byte is_up;
        public short effective_wkc;
        public short expected_wkc;
    }

    /**
     * Four ints then three doubles; the doubles start at offset 16, already 8-aligned, for a
     * 40-byte record.
     */
    @FieldOrder({"TotalCycles", "SuccessfulCycles", "FailedCycles", "TimeoutCycles", "AverageCycleTimeUs", "MaxCycleTimeUs", "MinCycleTimeUs"})
    class CommunicationStats extends Structure {
        public int TotalCycles;
        public int SuccessfulCycles;
        public int FailedCycles;
        public int TimeoutCycles;
        public double AverageCycleTimeUs;
        public double MaxCycleTimeUs;
        public double MinCycleTimeUs;
    }

    /**
     * Packed: three bytes, then ExpectedCrc at offset 3 and CrcProgressCallback at 7, so the
     * pointers sit at unaligned offsets. On a 64-bit platform the record is 55 bytes, and 47 where
     * pointers are 4 bytes.
     */
    @FieldOrder({"EnableCrc", "StrictMode", "AutoAppendCrc", "ExpectedCrc", "CrcProgressCallback",
            "CrcCallbackUserdata", "Reserved"})
    class FoEOptions extends Structure {
        public byte EnableCrc;
        public byte StrictMode;
        public byte AutoAppendCrc;
        public int ExpectedCrc;
        // A plain Pointer: to place a Java callback here, CallbackReference.getFunctionPointer(cb)
        // gives its address, and cb must then stay reachable for as long as the native side may
        // call it.
        public Pointer CrcProgressCallback;
        public Pointer CrcCallbackUserdata;
        public int[] Reserved = new int[8];

        public FoEOptions() {
            super(Structure.ALIGN_NONE);
        }
    }

    interface ProcessDataCyclicCallback extends Callback {
        void invoke(short instanceIndex);
    }

    interface SlaveStateChangeCallback extends Callback {
        void invoke(short instanceIndex, short slaveIndex, int oldState, int newState);
    }

    interface SlaveDiscoveryCallback extends Callback {
        void invoke(short instanceIndex, short slaveIndex, boolean present);
    }

    interface EmergencyEventCallback extends Callback {
        /**
         * errorCode, data1 and data2 arrive as signed shorts, and errorRegister as a signed byte,
         * so unsigned readings need & 0xFFFF or & 0xFF.
         */
        void invoke(short instanceIndex, short slaveIndex, short eventSlave, short errorCode,
                    byte errorRegister, short data1, short data2);
    }

    interface RedundancyModeChangedCallback extends Callback {
        void invoke(short instanceIndex, int oldMode, int newMode);
    }

    interface SlavePreOpReconfigCallback extends Callback {
        void invoke(short instanceIndex, short slaveIndex);
    }

    interface DCSyncLostCallback extends Callback {
        void invoke(short instanceIndex, short slaveIndex, int syncDifference);
    }

    interface SlaveIdentityMismatchCallback extends Callback {
        void invoke(short instanceIndex, short slaveIndex,
                    int expectedVendorId, int expectedProductCode, int expectedRevision,
                    int actualVendorId, int actualProductCode, int actualRevision);
    }

    interface SlavePortLinkChangedCallback extends Callback {
        void invoke(short instanceIndex, short slaveIndex, byte port, boolean linkUp);
    }

    /**
     * Ten ints, 40 bytes; the caller fills size and version itself, since no constructor here sets
     * them.
     */
    @FieldOrder({"size", "version", "verdict", "slave_count", "op_count", "degraded_count", "unknown_count",
            "wkc_actual", "wkc_expected", "flags"})
    class EcRealOpResult extends Structure {
        public int size;
        public int version;
        public int verdict;
        public int slave_count;
        public int op_count;
        public int degraded_count;
        public int unknown_count;
        public int wkc_actual;
        public int wkc_expected;
        public int flags;
    }

    /**
     * Default alignment: four bytes, fail_alsc at 4, retry_count 6, three ints 8 to 19, _pad0 20,
     * seq 24, then four bytes 32 to 35. That totals 36 bytes, padded to 40 where a long aligns to
     * 8.
     */
    @FieldOrder({"level", "step", "last_step", "fail_reason", "fail_alsc", "retry_count", "backoff_remain_ms",
            "step_elapsed_ms", "skip_frames", "_pad0", "seq", "flags", "last_result_ok", "reserved0", "reserved1"})
    class LadderStatusNative extends Structure {
        public byte level;
        public byte step;
        public byte last_step;
        public byte fail_reason;
        public short fail_alsc;
        public short retry_count;
        public int backoff_remain_ms;
        public int step_elapsed_ms;
        public int skip_frames;
        // As an explicit field it keeps seq at offset 24 whether the platform aligns a long to 4
        // or 8 bytes; without it, seq would sit at 20 where longs align to 4.
        public int _pad0;
        public long seq;
        public byte flags;
        public byte last_result_ok;
        public byte reserved0;
        public byte reserved1;

        public LadderStatusNative() {
        }

        public LadderStatusNative(Pointer ptr) {
            super(ptr);
            read();
        }
    }

    /**
     * Eight single bytes, four ints from offset 8 to 23, then seq at 24, for a 32-byte record with
     * no hidden padding.
     */
    @FieldOrder({"rebuild_req_pending", "rebuild_active", "rebuild_fail", "alarm_only", "handoff_busy",
            "a_suppressed", "bad_persistent", "ladder_exhausted", "backoff_remain_ms", "trigger_blocked_total",
            "bad_since_ms", "rebuild_total", "seq"})
    class MasterLadderNative extends Structure {
        public byte rebuild_req_pending;
        public byte rebuild_active;
        public byte rebuild_fail;
        public byte alarm_only;
        public byte handoff_busy;
        public byte a_suppressed;
        public byte bad_persistent;
        public byte ladder_exhausted;
        public int backoff_remain_ms;
        public int trigger_blocked_total;
        public int bad_since_ms;
        public int rebuild_total;
        public long seq;

        public MasterLadderNative() {
        }

        public MasterLadderNative(Pointer ptr) {
            super(ptr);
            read();
        }
    }

    /**
     * Default alignment: seq at 0, slave 4, six bytes 6 to 11, alsc 12, two padding bytes, then
     * tick_ms at 16, for a 20-byte record.
     */
    @FieldOrder({"seq", "slave", "kind", "from_level", "to_level", "from_step", "to_step", "reason", "ok",
            "alsc", "tick_ms"})
    class RecoveryEventNative extends Structure {
        public int seq;
        public short slave;
        public byte kind;
        public byte from_level;
        public byte to_level;
        public byte from_step;
        public byte to_step;
        public byte reason;
        public byte ok;
        public short alsc;
        public int tick_ms;

        public RecoveryEventNative() {
        }

        public RecoveryEventNative(Pointer ptr) {
            super(ptr);
            read();
        }
    }

    /**
     * Three doubles then two ints, 32 bytes with no padding.
     */
    @FieldOrder({"error_per_sec", "cycle_hz", "avg_jitter_us", "filled", "reserved"})
    class CsWindowStatsNative extends Structure {
        public double error_per_sec;
        public double cycle_hz;
        public double avg_jitter_us;
        public int filled;
        public int reserved;

        public CsWindowStatsNative() {
        }

        public CsWindowStatsNative(Pointer ptr) {
            super(ptr);
            read();
        }
    }

    /**
     * Packed: ErrorCode at 0, ErrorRegister 2, Data 3 to 7, SlaveIndex 8 and TimestampMs 10, for
     * 14 bytes, so array elements lie 14 bytes apart.
     */
    @FieldOrder({"ErrorCode", "ErrorRegister", "Data", "SlaveIndex", "TimestampMs"})
    class EmcyRecord extends Structure {
        public short ErrorCode;
        public byte ErrorRegister;
        public byte[] Data = new byte[5];
        public short SlaveIndex;
        public int TimestampMs;

        public EmcyRecord() {
            super(Structure.ALIGN_NONE);
        }

        public int getErrorCodeUnsigned() {
            // Masks off sign extension: an ErrorCode that Java holds as -1 returns 65535.
            return ErrorCode & 0xffff;
        }

        public long getTimestampMsUnsigned() {
            // Widens to long before masking, so a TimestampMs of -1 returns 4294967295 rather than
            // -1.
            return TimestampMs & 0xffffffffL;
        }
    }

    /**
     * Packed: three shorts and four bytes, 10 bytes in all, with ParentIndex at 4 and EntryPort at
     * 6.
     */
    @FieldOrder({"SlaveIndex", "ConfigAddr", "ParentIndex",
            "EntryPort", "ActivePorts", "Topology", "PortType"})
    class TopologyNode extends Structure {
        public short SlaveIndex;
        public short ConfigAddr;
        public short ParentIndex;
        public byte EntryPort;
        public byte ActivePorts;
        public byte Topology;
        public byte PortType;

        public TopologyNode() {
            super(Structure.ALIGN_NONE);
        }
    }

    /**
     * Default alignment: four ints, then DeviceName at 16, HwVersion at 80 and SwVersion at 112,
     * for 144 bytes; each get...String method decodes up to the first zero byte as UTF-8.
     */
    @FieldOrder({"VendorId", "ProductCode", "RevisionNo", "SerialNo", "DeviceName", "HwVersion", "SwVersion"})
    class MasterIdentity extends Structure {
        public int VendorId;
        public int ProductCode;
        public int RevisionNo;
        public int SerialNo;
        public byte[] DeviceName = new byte[64];
        public byte[] HwVersion = new byte[32];
        public byte[] SwVersion = new byte[32];

        public String getDeviceNameString() {
            return Native.toString(DeviceName, "UTF-8");
        }

        public String getHwVersionString() {
            return Native.toString(HwVersion, "UTF-8");
        }

        public String getSwVersionString() {
            return Native.toString(SwVersion, "UTF-8");
        }
    }

    /**
     * Four ints and a short make 18 bytes, padded to 20 under default alignment.
     */
    @FieldOrder({"CyclicLostFrames", "AcyclicLostFrames", "CyclicFramesPerSec", "AcyclicFramesPerSec",
            "MasterState"})
    class MasterDiagData extends Structure {
        public int CyclicLostFrames;
        public int AcyclicLostFrames;
        public int CyclicFramesPerSec;
        public int AcyclicFramesPerSec;
        public short MasterState;
    }

    /**
     * Default alignment: ConnectionId 0, SafetyAddress 2, WatchdogTimeMs 4, the two sizes 8 and
     * 10, then PdoInputOffset 12 and PdoOutputOffset 16, for 20 bytes with no padding.
     */
    @FieldOrder({"ConnectionId", "SafetyAddress", "WatchdogTimeMs", "SafeInputSize", "SafeOutputSize",
            "PdoInputOffset", "PdoOutputOffset"})
    class FSoEConfig extends Structure {
        public short ConnectionId;
        public short SafetyAddress;
        public int WatchdogTimeMs;
        public short SafeInputSize;
        public short SafeOutputSize;
        public int PdoInputOffset;
        public int PdoOutputOffset;
    }

    /**
     * Seven ints then four bytes, 32 bytes in all.
     */
    @FieldOrder({"State", "LastError", "ErrorCount", "FramesSent", "FramesReceived", "CrcErrors",
            "WatchdogErrors", "WatchdogExpired", "InFailsafe", "ToggleBit", "Initialized"})
    class FSoEStatus extends Structure {
        public int State;
        public int LastError;
        public int ErrorCount;
        public int FramesSent;
        public int FramesReceived;
        public int CrcErrors;
        public int WatchdogErrors;
        public byte WatchdogExpired;
        public byte InFailsafe;
        public byte ToggleBit;
        public byte Initialized;
    }

    /**
     * The first seven fields repeat FSoEConfig exactly, 20 bytes, and four more shorts bring the
     * record to 28.
     */
    @FieldOrder({"ConnectionId", "SafetyAddress", "WatchdogTimeMs", "SafeInputSize", "SafeOutputSize",
            "PdoInputOffset", "PdoOutputOffset", "ModuleNumber", "ModuleProfile", "AxisNumber", "ConnectionType"})
    class SafeMdpConfig extends Structure {
        public short ConnectionId;
        public short SafetyAddress;
        public int WatchdogTimeMs;
        public short SafeInputSize;
        public short SafeOutputSize;
        public int PdoInputOffset;
        public int PdoOutputOffset;
        public short ModuleNumber;
        public short ModuleProfile;
        public short AxisNumber;
        public short ConnectionType;
    }

    /**
     * Four ints, 16 bytes, so a toArray array steps 16 bytes per element.
     */
    @FieldOrder({"VendorId", "ProductCode", "RevisionNo", "SerialNo"})
    class SlaveIdentity extends Structure {
        public int VendorId;
        public int ProductCode;
        public int RevisionNo;
        public int SerialNo;
    }

    interface InputDataChangedCallback extends Callback {
        void invoke(short instanceIndex, Pointer data, short dataSize);
    }

    /**
     * Six longs end at 48, last_error_code sits at 48, and _pad1 at 52 puts last_error_time_us at
     * 56 whatever the platform's long alignment, for 72 bytes in all.
     */
    @FieldOrder({"total_sent", "total_received", "total_timeout", "total_mbx_error", "total_proto_error",
            "total_cancelled", "last_error_code", "_pad1", "last_error_time_us", "total_latency_us"})
    class MbxStatsNative extends Structure {
        public long total_sent;
        public long total_received;
        public long total_timeout;
        public long total_mbx_error;
        public long total_proto_error;
        public long total_cancelled;
        public int last_error_code;
        public int _pad1;
        public long last_error_time_us;
        public long total_latency_us;

        public MbxStatsNative() {
        }

        public MbxStatsNative(Pointer ptr) {
            super(ptr);
            read();
        }
    }

    /**
     * On a 64-bit platform with default alignment: slave 0, protocol_type 2, timeout_us 4,
     * cancel_flag 8, request_frame 16, request_len 24, response_frame 32, response_cap 40, status
     * 44, error_code 48, response_counter 52, submit_time_us 56, complete_time_us 64,
     * transfer_epoch 72, expected_toggle 76, session_index 78, session_subindex 80 and the
     * reserved bytes 81 and 82. That totals 83 bytes, padded to 88.
     */
    @FieldOrder({"slave", "protocol_type", "reserved0", "timeout_us", "cancel_flag", "_padPtr1",
            "request_frame", "request_len", "reserved1", "_padPtr2", "response_frame",
            "response_cap", "response_len", "status", "error_code", "response_counter",
            "reserved2_0", "reserved2_1", "reserved2_2", "submit_time_us", "complete_time_us",
            "transfer_epoch", "expected_toggle", "session_index", "session_subindex",
            "reserved3_0", "reserved3_1"})
    class MbxTransactionNative extends Structure {
        public short slave;
        public byte protocol_type;
        public byte reserved0;
        public int timeout_us;
        public int cancel_flag;
        // On a 64-bit platform this 4-byte field brings request_frame to offset 16 with no hidden
        // padding, and _padPtr2 does the same for response_frame at 32.
        public int _padPtr1;
        public Pointer request_frame;
        public short request_len;
        public short reserved1;
        public int _padPtr2;
        public Pointer response_frame;
        public short response_cap;
        public short response_len;
        public int status;
        public int error_code;
        public byte response_counter;
        public byte reserved2_0;
        public byte reserved2_1;
        public byte reserved2_2;
        public long submit_time_us;
        public long complete_time_us;
        public int transfer_epoch;
        public byte expected_toggle;
        public short session_index;
        public byte session_subindex;
        public byte reserved3_0;
        public byte reserved3_1;

        public MbxTransactionNative() {
        }

        public MbxTransactionNative(Pointer ptr) {
            super(ptr);
            read();
        }

        // Marks the type so that, used as a field of another Structure, it is stored as a pointer
        // rather than inline; as a method parameter both forms pass an address.
        public static class ByReference extends MbxTransactionNative implements Structure.ByReference {
        }
    }

    /**
     * Eleven longs end at 88; udp_port, is_running, reserved and _pad1 fill 88 to 95; three longs
     * run to 119; tcp_port, tcp_running, selected_master and _pad2 fill 120 to 127, for 128 bytes.
     * The explicit pads keep every long at an 8-byte offset.
     */
    @FieldOrder({"rx_packets", "rx_bytes", "forwarded_ok", "forwarded_failed", "timeout_count",
            "invalid_frame", "unknown_target", "unsupported_type", "tx_packets", "tx_bytes",
            "master_requests", "udp_port", "is_running", "reserved", "_pad1",
            "discovery_requests", "tcp_connections", "tcp_active", "tcp_port", "tcp_running",
            "selected_master", "_pad2"})
    class MbgStatsNative extends Structure {
        public long rx_packets;
        public long rx_bytes;
        public long forwarded_ok;
        public long forwarded_failed;
        public long timeout_count;
        public long invalid_frame;
        public long unknown_target;
        public long unsupported_type;
        public long tx_packets;
        public long tx_bytes;
        public long master_requests;
        public short udp_port;
        public byte is_running;
        public byte reserved;
        public int _pad1;
        public long discovery_requests;
        public long tcp_connections;
        public long tcp_active;
        public short tcp_port;
        public byte tcp_running;
        public byte selected_master;
        public int _pad2;

        public MbgStatsNative() {
        }

        public MbgStatsNative(Pointer ptr) {
            super(ptr);
            read();
        }
    }

    /**
     * Packed: size and version at 0 and 4, eight shorts from 8 to 23, and crc_offsets from 24 to
     * 87, for 88 bytes.
     */
    @FieldOrder({"size", "version", "command_offset", "safe_data_offset", "safe_data_length",
            "crc_segment_count", "conn_id_offset", "total_length", "padding_bytes",
            "_reserved", "crc_offsets"})
    class EcFsoePdoLayout extends Structure {
        public int size;
        public int version;
        public short command_offset;
        public short safe_data_offset;
        public short safe_data_length;
        public short crc_segment_count;
        public short conn_id_offset;
        public short total_length;
        public short padding_bytes;
        public short _reserved;
        public short[] crc_offsets = new short[EC_FSOE_MAX_CRC_SEGMENTS];

        public EcFsoePdoLayout() {
            super(Structure.ALIGN_NONE);
            // size() computes the layout, so size holds 88 and version 1 before the first call,
            // and these values go to the native side with every write of the record.
            size = size();
            version = EC_FSOE_PDO_LAYOUT_VERSION;
        }
    }

    /**
     * Packed: size 0, version 4, command 8, _pad0 9 to 11, connection_id 12, sequence_number 14,
     * last_crc0 16, _pad1 18, safe_data_length 20, safe_data 24 to 87 and crc_segments 88 to 151,
     * for 152 bytes.
     */
    @FieldOrder({"size", "version", "command", "_pad0", "connection_id",
            "sequence_number", "last_crc0", "_pad1",
            "safe_data_length", "safe_data", "crc_segments"})
    class EcFsoePdoFrame extends Structure {
        public int size;
        public int version;
        public byte command;
        // ALIGN_NONE adds no padding, so _pad0 and _pad1 are what put connection_id at offset 12
        // and safe_data_length at 20; removing either shifts every later field.
        public byte[] _pad0 = new byte[3];
        public short connection_id;
        public short sequence_number;
        public short last_crc0;
        public short _pad1;
        public int safe_data_length;
        public byte[] safe_data = new byte[EC_FSOE_MAX_SAFE_DATA];
        public short[] crc_segments = new short[EC_FSOE_MAX_CRC_SEGMENTS];

        public EcFsoePdoFrame() {
            super(Structure.ALIGN_NONE);
            size = size();
            version = EC_FSOE_PDO_FRAME_VERSION;
        }
    }

    interface PDOFrameLossCallback extends Callback {
        void invoke(short instanceIndex, byte groupIndex,
                    int consecutiveLost, int consecutiveReceived);
    }

    /**
     * Packed: GroupId 0, AliasAddress 2, VendorId 4, ProductCode 8, IsPresent 12,
     * DetectedSlaveIndex 16 and Reserved 18, for 20 bytes.
     */
    @FieldOrder({"GroupId", "AliasAddress", "VendorId", "ProductCode",
            "IsPresent", "DetectedSlaveIndex", "Reserved"})
    class HotConnectGroupNative extends Structure {
        public short GroupId;
        public short AliasAddress;
        public int VendorId;
        public int ProductCode;
        public int IsPresent;
        public short DetectedSlaveIndex;
        public short Reserved;

        public HotConnectGroupNative() {
            super(Structure.ALIGN_NONE);
        }

        public HotConnectGroupNative(Pointer ptr) {
            super(ptr, Structure.ALIGN_NONE);
            read();
        }

        public static class ByReference extends HotConnectGroupNative implements Structure.ByReference {
        }
    }

    interface EOEFrameCallback extends Callback {
        void invoke(short instanceIndex, short port, Pointer data, int length);
    }

    interface LogCallback extends Callback {
        void invoke(int severity, Pointer utf8);
    }

    /**
     * Default alignment: seven ints end at 28, bit_length sits at 28, sub_index at 30 and
     * is_bit_type at 31, and reserved at 32 brings the record to 36 bytes.
     */
    @FieldOrder({"size", "version", "bit_offset", "byte_offset", "byte_length",
            "byte_span", "flags", "bit_length", "sub_index", "is_bit_type", "reserved"})
    class EcCaSubindexNative extends Structure {
        public int size;
        public int version;
        public int bit_offset;
        public int byte_offset;
        public int byte_length;
        public int byte_span;
        public int flags;
        public short bit_length;
        public byte sub_index;
        public byte is_bit_type;
        public int reserved;

        public EcCaSubindexNative() {
        }

        public EcCaSubindexNative(Pointer ptr) {
            super(ptr);
            read();
        }
    }

    /**
     * Default alignment: five ints end at 20, six shorts run to 32, and four single bytes bring
     * the record to 36.
     */
    @FieldOrder({"size", "version", "group", "total_frames", "mismatch_frames",
            "expected_wkc", "actual_wkc", "slave_count", "consecutive_miss",
            "outputs_wkc", "inputs_wkc", "enabled", "cycle_divider",
            "frame_repeat_eligible", "wkc_ok"})
    class EcGroupConfigNative extends Structure {
        public int size;
        public int version;
        public int group;
        public int total_frames;
        public int mismatch_frames;
        public short expected_wkc;
        public short actual_wkc;
        public short slave_count;
        public short consecutive_miss;
        public short outputs_wkc;
        public short inputs_wkc;
        public byte enabled;
        public byte cycle_divider;
        public byte frame_repeat_eligible;
        public byte wkc_ok;

        public EcGroupConfigNative() {
        }

        public EcGroupConfigNative(Pointer ptr) {
            super(ptr);
            read();
        }
    }

    /**
     * Packed: six ints end at 24, so the Padding field is what puts ReservedMask at offset 24,
     * followed by PdoCore at 32 and Reason at 36. Four ints after Reason bring the record to 308
     * bytes.
     */
    @FieldOrder({"Mode", "Supported", "ProcessRealtime", "AppliedBySdk",
            "ReservedCoreCount", "Padding", "ReservedMask", "PdoCore",
            "Reason", "PdoThreadId", "PdoPriority", "ThreadPriorityApplied", "Policy"})
    class SoftRealtimeNativeStatus extends Structure {
        public int Mode;
        public int Supported;
        public int ProcessRealtime;
        public int AppliedBySdk;
        public int ReservedCoreCount;
        public int Padding;
        public long ReservedMask;
        public int PdoCore;
        // Fixed at 256 bytes in the layout; Native.toString(Reason) reads it up to the first zero
        // byte.
        public byte[] Reason = new byte[256];
        public int PdoThreadId;
        public int PdoPriority;
        public int ThreadPriorityApplied;
        public int Policy;

        public SoftRealtimeNativeStatus() {
            super(Structure.ALIGN_NONE);
        }

        public SoftRealtimeNativeStatus(Pointer ptr) {
            super(ptr, Structure.ALIGN_NONE);
            read();
        }
    }
}
