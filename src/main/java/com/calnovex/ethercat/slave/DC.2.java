package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.master.CalnovexCore;
import com.sun.jna.ptr.IntByReference;

/**
 * DC (Distributed Clock) sınıfı
 */
public class DC {
    /**
     * The instance holds only the two indexes. All state lives on the native side behind the
     * shared core singleton.
     */
    private final short masterIndex;
    private final short slaveIndex;
    private final CalnovexCore core;
    
    public DC(short masterIndex, short slaveIndex) {
        this.masterIndex = masterIndex;
        this.slaveIndex = slaveIndex;
        this.core = CalnovexCore.INSTANCE;
    }
    
    /**
     * DC yapılandırır
     * 
     * @param cycleTime0 Cycle time 0 (nanosaniye)
     * @param cycleTime1 Cycle time 1 (nanosaniye)
     * @param shiftTime Shift time (nanosaniye)
     * @return Başarılı ise true
     */
    public boolean ConfigureDC(int cycleTime0, int cycleTime1, int shiftTime) {
        try {
            core.SetSyncBySlaveIndex(masterIndex, slaveIndex, cycleTime0, cycleTime1, shiftTime);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * DC'yi devre dışı bırakır
     */
    public void DisableDC() {
        // Unlike ConfigureDC, this has no catch, so a native failure reaches the caller.
        core.SetSyncBySlaveIndex(masterIndex, slaveIndex, 0, 0, 0);
    }
    
    /**
     * DC sync modu: FreeRun / SmSynchron / DcSynchron / DcSynchron01.
     */
    public enum DcSyncMode {
        FreeRun(0x00),
        SmSynchron(0x01),
        DcSynchron(0x02),
        DcSynchron01(0x03);

        private final int value;

        private DcSyncMode(int value) {
            this.value = value;
        }

        public int Value() {
            return value;
        }

        public static DcSyncMode fromValue(int v) {
            for (DcSyncMode m : values()) {
                if (m.value == v) return m;
            }
            // Unknown values map to FreeRun, so a bad code cannot be told apart from a real
            // FreeRun.
            return FreeRun;
        }
    }

    /**
     * DC sync pencere durumu
     */
    public static class SyncWindowStatus {
        public final int DiffNs;
        public final int MaxDiffNs;
        public final int MinDiffNs;
        public final boolean InSync;
        public final int OutOfSyncCount;
        
        public SyncWindowStatus(int diffNs, int maxDiffNs, int minDiffNs, boolean inSync, int outOfSyncCount) {
            this.DiffNs = diffNs;
            this.MaxDiffNs = maxDiffNs;
            this.MinDiffNs = minDiffNs;
            this.InSync = inSync;
            this.OutOfSyncCount = outOfSyncCount;
        }
        
        @Override
        public String toString() {
            return "Diff=" + DiffNs + "ns, InSync=" + InSync + ", Max=" + MaxDiffNs + "ns, Min=" + MinDiffNs
                + "ns, OutOfSync=" + OutOfSyncCount;
        }
    }
    
    /**
     * slave DC desteğine sahip mi
     * 
     * @return DC destekliyor ise true
     */
    public boolean hasDC() {
        try {
            return core.GetSlaveHasDC(masterIndex, slaveIndex);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * ESI'den okunan DC sync modu.
     * <ul>
     *   <li>{@code >= 0}: ESI'deki sync modu</li>
     *   <li>{@code -1}: geçerli DC modu yok</li>
     *   <li>{@code -2}: native çağrı hatası</li>
     * </ul>
     */
    public int dcSyncModeFromEsi() {
        try {
            return core.EcEsi_GetDeviceDcSyncMode(masterIndex, slaveIndex);
        } catch (Throwable e) {
            return -2;
        }
    }

    /** {@link #dcSyncModeFromEsi()} için yardımcı; «-1» ise false, diğer negatif değerlerde {@link #hasDC()} döner. */
    public boolean hasEsiDcSync() {
        int m = dcSyncModeFromEsi();
        if (m >= 0) {
            // Only ESI modes 2 and 3 (DcSynchron, DcSynchron01) count as DC sync. Modes 0 and 1
            // give false.
            return m >= 2;
        }
        if (m == -1) {
            return false;
        }
        // Any negative code other than -1, such as -2 on a native call error, falls back to the
        // slave's own DC flag.
        return hasDC();
    }
    
    /**
     * Slave DC propagation delay
     * 
     * @return Propagation delay (nanosaniye)
     */
    public int PropagationDelay() {
        try {
            return core.GetSlavePropagationDelay(masterIndex, slaveIndex);
        } catch (Exception e) {
            // -1 marks a failed call, not a measured delay.
            return -1;
        }
    }
    
    /**
     * DC senkronizasyonun pencere içinde olup olmadığını kontrol eder
     * 
     * @return SyncWindowStatus veya null hata durumunda
     */
    public SyncWindowStatus GetSyncWindowStatus() {
        try {
            IntByReference diffNs = new IntByReference();
            IntByReference maxDiffNs = new IntByReference();
            IntByReference minDiffNs = new IntByReference();
            IntByReference inSync = new IntByReference();
            IntByReference outOfSyncCount = new IntByReference();
            
            // A false return from the native call yields null, so callers must null-check before
            // reading the fields.
            boolean success = core.GetSlaveSyncWindowStatus(masterIndex, slaveIndex, diffNs, maxDiffNs, minDiffNs, inSync, outOfSyncCount);
            
            if (!success) {
                return null;
            }
            
            return new SyncWindowStatus(
                diffNs.getValue(), maxDiffNs.getValue(), minDiffNs.getValue(),
                inSync.getValue() != 0, outOfSyncCount.getValue()
            );
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * DC sync istatistiklerini sıfırlar
     */
    public void ResetSyncWindowStats() {
        core.ResetSlaveSyncWindowStats(masterIndex, slaveIndex);
    }
    
    /**
     * Continuous DC measurement'ı etkinleştirir
     * 
     * @param enable true = etkinleştir, false = devre dışı bırak
     * @param intervalMs Ölçüm aralığı (milisaniye)
     */
    public void enableContinuousMeasurement(boolean enable, int intervalMs) {
        // This acts on the whole master, and slaveIndex is not passed.
        core.EnableContinuousMeasurement(masterIndex, enable, intervalMs);
    }
    
    /**
     * DC drift compensation'ı etkinleştirir
     * 
     * @param enable true = etkinleştir, false = devre dışı bırak
     * @param sampleCount Drift hesaplama için örnek sayısı
     * @param threshold Drift threshold (nanosaniye)
     */
    public void enableDriftCompensation(boolean enable, int sampleCount, int threshold) {
        // Drift compensation is also set per master, not per slave.
        core.EnableDriftCompensation(masterIndex, enable, sampleCount, threshold);
    }
    
    /**
     * Tüm slave'lerin senkronize olup olmadığını kontrol eder
     * 
     * @param maxDiffNs Kullanılmıyor
     * @return Tüm slave'ler senkronize ise true
     */
    public boolean isAllSlavesInSync(int maxDiffNs) {
        return core.IsAllSlavesInSync(masterIndex);
    }
    
    /**
     * Tüm slave'ler arasındaki maksimum DC zaman farkını döndürür
     * 
     * @return Maksimum zaman farkı (nanosaniye), hata durumunda -1
     */
    public int getMaxSyncDifference() {
        try {
            return core.GetMaxSyncDifference(masterIndex);
        } catch (Exception e) {
            return -1;
        }
    }
    
    /**
     * Tüm slave'lerin sync pencere istatistiklerini sıfırlar (slave index 0 ile)
     */
    public void resetAllSyncWindowStats() {
        core.ResetSlaveSyncWindowStats(masterIndex, (short)0);
    }
    
    /**
     * Master DC Time alır
     * 
     * @return Master DC time, hata durumunda 0
     */
    public long getMasterDCTime() {
        try {
            return core.GetMasterDCTime(masterIndex);
        } catch (Throwable e) {
            return 0;
        }
    }
    
    /**
     * Reference clock slave index'ini alır
     * 
     * @return Reference clock slave index, hata durumunda 0
     */
    public int getReferenceClockSlaveIndex() {
        try {
            // The result is masked to its low 16 bits so it is always non-negative; a native -1
            // becomes 65535. The 0 returned on error is also a valid index.
            return core.GetReferenceClockSlaveIndex(masterIndex) & 0xFFFF;
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * Slave'in DC sync modunu native tarafa yazar; hatalar yok sayılır.
     */
    private void applyDcSyncMode(DcSyncMode mode) {
        try {
            // Mode values 0..3 fit in a byte unchanged.
            core.SetDcSyncMode(masterIndex, slaveIndex, (byte) mode.Value());
        } catch (Throwable e) {
            // Native bind yoksa sessiz
        }
    }

    /**
     * DC mode aktif ayarla
     *
     * @param mode Sync mode
     * @param cycle0 Cycle time 0 (ns)
     * @param cycle1 Cycle time 1 (ns)
     * @param offset Shift time (ns)
     * @return Başarılı ise true
     */
    public boolean ConfigureDC(DcSyncMode mode, int cycle0, int cycle1, int offset) {
        try {
            switch (mode) {
                case FreeRun:
                    core.SetSyncBySlaveIndex(masterIndex, slaveIndex, 0, 0, 0);
                    // The sync times are written before the mode. applyDcSyncMode swallows its own
                    // errors, so true here does not prove the mode write succeeded.
                    applyDcSyncMode(DcSyncMode.FreeRun);
                    return true;
                case SmSynchron:
                    core.SetSyncBySlaveIndex(masterIndex, slaveIndex, 0, 0, 0);
                    applyDcSyncMode(DcSyncMode.SmSynchron);
                    return true;
                case DcSynchron:
                    // DcSynchron always sends cycle1 as 0 and ignores the cycle1 argument.
                    core.SetSyncBySlaveIndex(masterIndex, slaveIndex,
                        cycle0, 0, offset);
                    applyDcSyncMode(DcSyncMode.DcSynchron);
                    return true;
                case DcSynchron01:
                    core.SetSyncBySlaveIndex(masterIndex, slaveIndex,
                        cycle0, cycle1, offset);
                    applyDcSyncMode(DcSyncMode.DcSynchron01);
                    return true;
                default:
                    return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * DC mode aktif ayarla (tüm zamanlar 0)
     */
    public boolean ConfigureDC(DcSyncMode mode) {
        // With all times 0, DcSynchron and DcSynchron01 are configured with a zero cycle0.
        return ConfigureDC(mode, 0, 0, 0);
    }

    /**
     * Mevcut DC sync modunu döndürür
     *
     * @return FreeRun, SmSynchron, DcSynchron, DcSynchron01; hata durumunda FreeRun
     */
    public DcSyncMode CurrentDcSyncMode() {
        try {
            // A slave without DC is always reported as FreeRun, whatever mode was written to it.
            if (!core.GetSlaveHasDC(masterIndex, slaveIndex)) {
                return DcSyncMode.FreeRun;
            }
            try {
                // The native mode is masked to 0..255 so a byte read back as negative still
                // matches. A raw 0 or any unlisted value falls through to the active/cycle0
                // fallback below.
                int raw = core.GetDcSyncMode(masterIndex, slaveIndex) & 0xFF;
                if (raw == DcSyncMode.SmSynchron.Value()) {
                    return DcSyncMode.SmSynchron;
                }
                if (raw == DcSyncMode.DcSynchron01.Value()) {
                    return DcSyncMode.DcSynchron01;
                }
                if (raw == DcSyncMode.DcSynchron.Value()) {
                    return DcSyncMode.DcSynchron;
                }
            } catch (Throwable ignored) {
            }

            // Yedek: DC aktif ve cycle0 ayarlı ise DcSynchron
            short active = core.GetSlaveDCActive(masterIndex, slaveIndex);
            int cycle0 = core.GetSlaveDCCycle0(masterIndex, slaveIndex);
            // The fallback needs both a nonzero active flag and a nonzero cycle0. It never returns
            // SmSynchron or DcSynchron01, because cycle1 is not read.
            if (active != 0 && cycle0 != 0) {
                return DcSyncMode.DcSynchron;
            }
            return DcSyncMode.FreeRun;
        } catch (Exception e) {
            return DcSyncMode.FreeRun;
        }
    }
}
