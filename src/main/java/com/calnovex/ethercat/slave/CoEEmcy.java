/*
 * Deprecated support for EMCY records: EmergencyMessage is an immutable record of a 16-bit error
 * code, 8-bit error register, data bytes, slave index and creation time, and CoEEmcyRecorder keeps
 * a bounded, oldest-first history of them per slave. recordEmergency packs its integer arguments
 * into a five-byte array, builds a message and passes it to record, which drops the oldest entry
 * when the history is full. Every change to the history and every read of it through getHistory or
 * getCount happens while holding the single lock object, and getHistory hands out a copy of the
 * list.
 */
package com.calnovex.ethercat.slave;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * EMCY 消息相关类。
 * 
 * @deprecated 已弃用
 */


@Deprecated
public class CoEEmcy {

    /**
     * 紧急信息消息类
     * 存储EMCY消息内容和时间戳
     */
    public static class EmergencyMessage {
        private final int errorCode;              // 错误码（16 位）
        private final int errorRegister;          // 错误寄存器（8 位）
        private final byte[] data;                // 附加数据字段
        private final long timestamp;             // 创建时间戳（毫秒）
        private final int slaveIndex;

        /**
         * 构造函数
         * @param errorCode 错误码
         * @param errorRegister 错误寄存器
         * @param data 附加数据字段
         * @param slaveIndex 从站索引
         */
        public EmergencyMessage(int errorCode, int errorRegister, byte[] data, int slaveIndex) {
            // Masking keeps only the low 16 bits, so 0x12345 is stored as 0x2345; the register is
            // likewise cut to 8 bits.
            this.errorCode = errorCode & 0xFFFF;
            this.errorRegister = errorRegister & 0xFF;
            // The input is cloned so later changes to the caller's array do not alter the record;
            // null becomes five zero bytes.
            this.data = data != null ? data.clone() : new byte[5];
            this.slaveIndex = slaveIndex;
            // The time is taken when the object is built, not when the slave raised the emergency.
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * 获取错误码
         */
        public int errorCode() {
            return errorCode;
        }

        /**
         * 获取错误寄存器
         */
        public int errorRegister() {
            return errorRegister;
        }

        /**
         * 获取原始数据
         */
        public byte[] data() {
            // Returns a copy so callers cannot change the stored bytes.
            return data.clone();
        }

        /**
         * 获取时间戳（毫秒）
         */
        public long timestamp() {
            return timestamp;
        }

        /**
         * 获取从站索引
         */
        public int slaveIndex() {
            return slaveIndex;
        }

        /**
         * 获取错误描述（基于错误码）
         */
        public String getErrorDescription() {
            // The category comes from the high byte of the code: 0x3210 gives 0x32, the device
            // internal voltage case.
            int errorGroup = (errorCode >> 8) & 0xFF;
            switch (errorGroup) {
                case 0x00:
                    return "已复位/无错误";
                case 0x10:
                    return "通用错误";
                case 0x20:
                    return "电流错误";
                case 0x21:
                    return "设备输入侧电流错误";
                case 0x22:
                    return "设备内部电流错误";
                case 0x23:
                    return "设备输出侧电流错误";
                case 0x30:
                    return "电压错误";
                case 0x31:
                    return "主电源电压错误";
                case 0x32:
                    return "设备内部电压错误";
                case 0x33:
                    return "输出电压错误";
                case 0x40:
                    return "温度错误";
                case 0x41:
                    return "环境温度错误";
                case 0x42:
                    return "设备温度错误";
                case 0x50:
                    return "设备硬件错误";
                case 0x60:
                    return "设备软件错误";
                case 0x61:
                    return "内部软件错误";
                case 0x62:
                    return "用户软件错误";
                case 0x63:
                    return "数据集错误";
                case 0x70:
                    return "附加模块错误";
                case 0x80:
                    return "监控错误";
                case 0x81:
                    return "通信错误";
                case 0x82:
                    return "协议错误";
                case 0x90:
                    return "外部错误";
                case 0xF0:
                    return "附加功能错误";
                case 0xFF:
                    return "设备特定错误";
                default:
                    // Unmatched categories print the whole 16-bit code, not just the high byte.
                    return String.format("未知错误类别 (0x%04X)", errorCode);
            }
        }

        @Override
        public String toString() {
            // A new formatter is built on every call because SimpleDateFormat instances are not
            // thread-safe; only the time of day is shown, in the default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
            return String.format("EMCY[从站%d] 0x%04X (%s) 寄存器=0x%02X 时间=%s",
                    slaveIndex, errorCode, getErrorDescription(), errorRegister,
                    sdf.format(new Date(timestamp)));
        }
    }

    /**
     * CoE紧急信息记录器
     * 记录从站的EMCY消息历史
     * 
     * @deprecated 已弃用
     */
    @Deprecated
    public static class CoEEmcyRecorder {
        /**
         * Used by the one-argument constructor; each recorder holds at most this many messages
         * unless resized.
         */
        private static final int DEFAULT_CAPACITY = 256;

        private final int slaveIndex;
        private final List<EmergencyMessage> history;
        /**
         * Not final because maxHistorySize(int) can change the bound; changes are made under lock.
         */
        private int maxHistorySize;
        /**
         * Guards every change to history and the list reads in getHistory and getCount.
         */
        private final Object lock = new Object();

        /**
         * 构造函数，使用默认容量
         * @param slaveIndex 从站索引
         */
        public CoEEmcyRecorder(int slaveIndex) {
            this(slaveIndex, DEFAULT_CAPACITY);
        }

        /**
         * 构造函数，指定容量
         * @param slaveIndex 从站索引
         * @param capacity 最大容量
         */
        public CoEEmcyRecorder(int slaveIndex, int capacity) {
            if (capacity < 1) {
                throw new IllegalArgumentException("EMCY 历史容量最小值为 1");
            }

            this.slaveIndex = slaveIndex;
            this.maxHistorySize = capacity;
            this.history = new ArrayList<>();
        }

        /**
         * 记录紧急信息
         * 如果已满，自动删除最旧的记录
         * @param emergencyMessage 紧急消息
         */
        public void record(EmergencyMessage emergencyMessage) {
            // A null message is ignored without error.
            if (emergencyMessage == null) {
                return;
            }

            synchronized (lock) {
                // When full, index 0, the oldest entry, is removed first, so the size never
                // exceeds maxHistorySize.
                if (history.size() >= maxHistorySize) {
                    history.remove(0);
                }
                history.add(emergencyMessage);
            }
        }

        /**
         * 记录紧急信息（从EMCY数据构造）
         * @param errorCode 错误码
         * @param errorRegister 错误寄存器
         * @param data0 数据0
         * @param data1 数据1
         * @param data2 数据2
         */
        public void recordEmergency(int errorCode, int errorRegister, int data0, int data1, int data2) {
            // data0 supplies one byte; data1 and data2 each supply two, low byte first. Example:
            // data1 = 0x1234 gives data[1] = 0x34 and data[2] = 0x12; bits above 16 are dropped.
            byte[] data = new byte[5];
            data[0] = (byte) (data0 & 0xFF);
            data[1] = (byte) (data1 & 0xFF);
            data[2] = (byte) ((data1 >> 8) & 0xFF);
            data[3] = (byte) (data2 & 0xFF);
            data[4] = (byte) ((data2 >> 8) & 0xFF);

            EmergencyMessage emergencyMessage = new EmergencyMessage(
                errorCode, errorRegister, data, slaveIndex);
            record(emergencyMessage);
        }

        /**
         * 获取完整历史记录
         * @return 历史记录快照
         */
        public List<EmergencyMessage> getHistory() {
            synchronized (lock) {
                // Copied under the lock so callers get a stable snapshot that later records do not
                // change.
                return new ArrayList<>(history);
            }
        }

        /**
         * 清除历史记录
         */
        public void clear() {
            synchronized (lock) {
                history.clear();
            }
        }

        /**
         * 获取当前记录数
         */
        public int getCount() {
            synchronized (lock) {
                return history.size();
            }
        }

        /**
         * 获取最大容量
         */
        public int maxHistorySize() {
            return maxHistorySize;
        }

        /**
         * 设置最大容量
         * 调整时自动清理超出部分
         * @param capacity 新容量
         */
        public void maxHistorySize(int capacity) {
            if (capacity < 1) {
                throw new IllegalArgumentException("EMCY 历史容量最小值为 1");
            }

            synchronized (lock) {
                this.maxHistorySize = capacity;
                // Shrinking drops the oldest entries first: capacity 3 with 5 stored entries
                // removes the first two.
                while (history.size() > maxHistorySize) {
                    history.remove(0);
                }
            }
        }

        @Override
        public String toString() {
            // getCount takes the lock, so the count is read consistently with concurrent record
            // calls.
            return String.format("CoEEmcyRecorder(slave=%d, count=%d)",
                    slaveIndex, getCount());
        }
    }
}
