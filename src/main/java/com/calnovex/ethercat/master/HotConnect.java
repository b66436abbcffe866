package com.calnovex.ethercat.master;

import com.calnovex.ethercat.logging.LogManager;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.util.List;

/**
 * Hot-Connect group management.
 *
 * Hot connect is a group-based mechanism for dynamic-topology slave identification. Each group specifies Vendor ID,
 * Product Code, and alias address.
 */
public class HotConnect {

    /** Capacity of the enumeration buffer. */
    public static final int MAX_GROUPS = 32;

    private final short masterIndex;

    public HotConnect(short masterIndex) {
        this.masterIndex = masterIndex;
    }

    /**
     * Logs a failed native call as a warning; never pops up a GUI dialog.
     */
    private static void logFailure(String op, Throwable t, boolean unsupported) {
        LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
            "[HotConnect] " + op + " 未完成 ("
                + (unsupported ? "运行库未导出该函数" : "FFI 调用异常") + "): "
                + t.getClass().getSimpleName() + ": " + t.getMessage());
    }

    /** Checks the master before each native call. */
    private void ensureMasterAvailable() {
        MasterEvents.requireMaster(masterIndex, "Hot-Connect 组管理 (HotConnect)");
    }

    /**
     * Add a hot-connect group.
     *
     * @param groupId        group ID
     * @param aliasAddress   target alias address for this group
     * @param vendorId       vendor ID (ESI VendorId)
     * @param productCode    product code (ESI ProductCode)
     * @return true on success
     */
    public boolean addGroup(int groupId, int aliasAddress, long vendorId, long productCode) {
        // ensureMasterAvailable runs outside the try, so whatever it throws reaches the caller instead of being
        // logged.
        ensureMasterAvailable();
        try {
            // Arguments are truncated to their native widths. A groupId of 0x10005 becomes 5, and
            // IDs above 0x7FFFFFFF pass as negative int bit patterns.
            return CalnovexCore.INSTANCE.HotConnectAddGroup(masterIndex,
                (short) (groupId & 0xFFFF),
                (short) (aliasAddress & 0xFFFF),
                (int) (vendorId & 0xFFFFFFFFL),
                (int) (productCode & 0xFFFFFFFFL)) != 0;
        } catch (UnsatisfiedLinkError e) { logFailure("addGroup", e, true); return false; }
        catch (Throwable e) { logFailure("addGroup", e, false); return false; }
    }

    /**
     * Remove a hot-connect group by group ID.
     *
     * @param groupId group ID to remove
     * @return true on success
     */
    public boolean removeGroup(int groupId) {
        ensureMasterAvailable();
        try {
            return CalnovexCore.INSTANCE.HotConnectRemoveGroup(masterIndex,
                (short) (groupId & 0xFFFF)) != 0;
        } catch (UnsatisfiedLinkError e) { logFailure("removeGroup", e, true); return false; }
        catch (Throwable e) { logFailure("removeGroup", e, false); return false; }
    }

    /**
     * Get the status of a hot-connect group.
     *
     * @param groupId group ID
     * @return status: PRESENT (found), ABSENT (not found), or UNKNOWN
     */
    public HotConnectStatus getGroupStatus(int groupId) {
        ensureMasterAvailable();
        try {
            int status = CalnovexCore.INSTANCE.HotConnectGetGroupStatus(masterIndex,
                (short) (groupId & 0xFFFF));
            return HotConnectStatus.fromValue(status);
        } catch (UnsatisfiedLinkError e) { logFailure("getGroupStatus", e, true); return HotConnectStatus.UNKNOWN; }
        catch (Throwable e) { logFailure("getGroupStatus", e, false); return HotConnectStatus.UNKNOWN; }
    }

    /**
     * Clear all hot-connect group registrations.
     */
    public void clearAll() {
        ensureMasterAvailable();
        try {
            CalnovexCore.INSTANCE.HotConnectClearAll(masterIndex);
        } catch (UnsatisfiedLinkError e) { logFailure("clearAll", e, true); }
        catch (Throwable e) { logFailure("clearAll", e, false); }
    }

    /**
     * Get the number of registered hot-connect groups.
     *
     * @return group count (0 when empty or when the native call fails)
     */
    public int getGroupCount() {
        ensureMasterAvailable();
        try {
            // The native value is returned unchanged, so a negative result passes through.
            return CalnovexCore.INSTANCE.HotConnectGetGroupCount(masterIndex);
        } catch (UnsatisfiedLinkError e) { logFailure("getGroupCount", e, true); return 0; }
        catch (Throwable e) { logFailure("getGroupCount", e, false); return 0; }
    }

    /**
     * Get all hot-connect groups and their current status via HotConnectEnumerate.
     *
     * @return list of hot-connect groups with status (never null, may be empty)
     * @throws IllegalStateException if the native side reports more entries than the buffer holds
     */
    public List<HotConnectGroup> enumerate() {
        ensureMasterAvailable();
        int structSize;
        Memory buffer;
        int count;
        try {
            // Only a missing export is caught here, and nothing is logged. Other errors from
            // sizing, allocation or the call propagate to the caller.
            structSize = new CalnovexCore.HotConnectGroupNative().size();
            // Computed as a long to avoid int overflow. For example, a 16-byte struct gives 16 ×
            // 32 = 512 bytes.
            buffer = new Memory((long) structSize * MAX_GROUPS);
            // Zeroes the buffer so slots the native side does not fill read as zeros.
            buffer.clear();
            count = CalnovexCore.INSTANCE.HotConnectEnumerate(masterIndex, buffer, MAX_GROUPS);
        } catch (UnsatisfiedLinkError e) {
            return java.util.Collections.emptyList();
        }
        // A zero count and a negative count both yield an empty list, so a native error looks the
        // same as having no groups.
        if (count <= 0) return java.util.Collections.emptyList();
        if (count > MAX_GROUPS) {
            // buffer holds at most MAX_GROUPS entries; a larger count is flagged as failure instead of returning a short list.
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                "[HotConnect] 枚举数量不符: native 返回 " + count + " > 容量 " + MAX_GROUPS
                + " (主站 " + masterIndex + "), 判定失败");
            throw new IllegalStateException("HotConnect 枚举数量不符: native 返回 "
                + count + " 条 > 容量 " + MAX_GROUPS + " (缓冲区外无有效记录)");
        }

        java.util.List<HotConnectGroup> list = new java.util.ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Entry i starts at byte i × structSize; the third entry is at 2 × structSize.
            Pointer entry = buffer.share((long) i * structSize);
            CalnovexCore.HotConnectGroupNative hc = new CalnovexCore.HotConnectGroupNative(entry);
            list.add(new HotConnectGroup(
                hc.GroupId & 0xFFFF,
                hc.AliasAddress & 0xFFFF,
                hc.VendorId & 0xFFFFFFFFL,
                hc.ProductCode & 0xFFFFFFFFL,
                hc.IsPresent != 0,
                hc.DetectedSlaveIndex & 0xFFFF));
        }
        // The returned list is read-only.
        return java.util.Collections.unmodifiableList(list);
    }

    /** Hot-connect group entry with its presence status. */
    public static class HotConnectGroup {
        public final int groupId;
        public final int aliasAddress;
        public final long vendorId;
        public final long productCode;
        public final boolean isPresent;
        public final int detectedSlaveIndex;

        HotConnectGroup(int groupId, int aliasAddress, long vendorId, long productCode,
                       boolean isPresent, int detectedSlaveIndex) {
            this.groupId = groupId;
            this.aliasAddress = aliasAddress;
            this.vendorId = vendorId;
            this.productCode = productCode;
            this.isPresent = isPresent;
            this.detectedSlaveIndex = detectedSlaveIndex;
        }

        /**
         * Never returns UNKNOWN; that status appears only from getGroupStatus failures or unmapped
         * codes.
         */
        public HotConnectStatus getStatus() {
            return isPresent ? HotConnectStatus.PRESENT : HotConnectStatus.ABSENT;
        }

        @Override
        public String toString() {
            return String.format(
                "HotConnectGroup{groupId=%d, alias=%d, vendor=0x%X, product=0x%X, present=%s, slaveIdx=%d}",
                groupId, aliasAddress, vendorId, productCode, isPresent, detectedSlaveIndex);
        }
    }

    /** Hot-connect status. */
    public enum HotConnectStatus {
        UNKNOWN(-1),
        ABSENT(0),
        PRESENT(1);

        private final int value;
        HotConnectStatus(int v) { this.value = v; }

        public int getValue() { return value; }

        public static HotConnectStatus fromValue(int value) {
            switch (value) {
                case 0: return ABSENT;
                case 1: return PRESENT;
                // Every value other than 0 and 1, including -1, maps here.
                default: return UNKNOWN;
            }
        }
    }
}
