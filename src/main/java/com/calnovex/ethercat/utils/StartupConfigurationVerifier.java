/*
 * Checks slaves against expected settings in two independent ways. verify walks one slave's
 * startup parameter list and collects warnings and errors about empty data, SDO index 0 and long
 * payloads. For each plain SDO entry it also performs a live SDO read through the slave's CoE
 * interface, so it talks to the device. verifyAll runs verify for every slave of a master that has
 * parameters. verifyConfiguration instead pairs the master's slaves with a list of expected
 * identities by position, compares vendor, product, revision, serial and port data, and records
 * one detail per pair.
 */
package com.calnovex.ethercat.utils;

import com.calnovex.ethercat.master.EtherCATMaster;
import com.calnovex.ethercat.slave.Slave;
import com.calnovex.ethercat.slave.Startup;

import java.util.ArrayList;
import java.util.List;

public class StartupConfigurationVerifier {
    
    /**
     * For results built by verify, passed is false exactly when errors is non-empty, because every
     * error added there also clears passed and warnings never touch it. The lists stored are the
     * same list objects verify filled.
     */
    public static class VerifyResult {
        public final boolean passed;
        public final List<String> warnings;
        public final List<String> errors;
        
        VerifyResult(boolean passed, List<String> warnings, List<String> errors) {
            this.passed = passed;
            this.warnings = warnings;
            this.errors = errors;
        }
        
        @Override
        public String toString() {
            // Reports only the counts, for example 验证失败: 1 个警告, 2 个错误; the messages themselves are
            // read from the lists.
            return String.format("验证%s: %d 个警告, %d 个错误", 
                passed ? "通过" : "失败",
                warnings.size(),
                errors.size());
        }
    }
    
    /**
     * The checks run in a fixed order. A null slave fails at once, and a null or empty list passes
     * with one warning before the slave state is read, so an empty list passes even for a slave in
     * state None. After that every problem is collected instead of returned early, so one call can
     * report a state error and several parameter errors together.
     */
    public static VerifyResult verify(Slave slave, Startup.StartupParameterList parameters) {
        List<String> warnings = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        boolean passed = true;
        
        if (slave == null) {
            errors.add("从站实例为 null");
            return new VerifyResult(false, warnings, errors);
        }
        
        if (parameters == null || parameters.count() == 0) {
            warnings.add("启动参数列表为空");
            return new VerifyResult(true, warnings, errors);
        }
        
        // A state value of 0 is reported as None; it fails the result, but the loop below still
        // runs and still probes each SDO entry.
        if (slave.state().getValue() == 0) {
            errors.add("从站状态为 None, 无法验证");
            passed = false;
        }
        
        // Each entry can add several messages: an SDO entry with index 0 and 300 bytes of data
        // gets one error, one length warning and, if its read fails, one probe warning.
        for (Startup.StartupParameter param : parameters) {
            if (param.Data == null || param.Data.length == 0) {
                // The masks keep the low 16 and 8 bits as non-negative values, so a stored index
                // of -32768 prints as 0x8000 rather than a sign-extended number; the format gives
                // text such as 0x6060:00.
                warnings.add(String.format("参数 0x%04X:%02X 数据为空", 
                    param.Index & 0xFFFF, param.SubIndex & 0xFF));
            }
            
            int index = param.Index & 0xFFFF;
            // Index 0 is rejected only for plain SDO entries; register writes and read operations
            // skip both this check and the probe below.
            if (!param.IsRegisterWrite && !param.IsReadOperation && index == 0) {
                errors.add("SDO 索引为 0, 无效");
                passed = false;
            }
            
            // Above 256 bytes the entry only gets a warning and still counts toward a pass.
            if (param.Data != null && param.Data.length > 256) {
                warnings.add(String.format("参数 0x%04X:%02X 数据长度 %d 超过 256 字节, 可能需要分段传输", 
                    index, param.SubIndex & 0xFF, param.Data.length));
            }
            
            if (!param.IsRegisterWrite && !param.IsReadOperation) {
                try {
                    // Probes the object with the entry's own access mode. A failed read or any
                    // exception is a warning, never an error, so objects that are absent do not
                    // fail verification.
                    if (!slave.coe().sdoRead(param.Index, param.SubIndex, param.CompleteAccess).ok) {
                        warnings.add(String.format("参数 0x%04X:%02X 无法通过 SDO 读取 (对象可能不存在)", 
                            index, param.SubIndex & 0xFF));
                    }
                } catch (Exception e) {
                    warnings.add(String.format("参数 0x%04X:%02X SDO 读取异常: %s", 
                        index, param.SubIndex & 0xFF, e.getMessage()));
                }
            }
        }
        
        return new VerifyResult(passed, warnings, errors);
    }
    
    /**
     * Returns one result per slave that has a non-empty startup list and skips the rest. Positions
     * in the returned list therefore do not line up with master.slaves(). A null master gives an
     * empty list.
     */
    public static List<VerifyResult> verifyAll(EtherCATMaster master) {
        List<VerifyResult> results = new ArrayList<>();
        
        if (master == null) {
            return results;
        }
        
        java.util.List<Slave> slaves = master.slaves();
        for (Slave slave : slaves) {
            Startup.StartupParameterList params = slave.startupParameters();
            // Because null and empty lists are filtered here, verifyAll results never carry
            // verify's empty-list warning, and a slave without parameters adds nothing, not even a
            // passing result.
            if (params != null && params.count() > 0) {
                results.add(verify(slave, params));
            }
        }
        
        return results;
    }
    
    /**
     * Identity fields hold unsigned 32-bit values in a long and are compared with the slave's
     * values masked to the same form, so they must be set as positive longs. 0x80000000L matches a
     * slave reporting 0x80000000, but an int 0x80000000 widened to long is -2147483648 and never
     * matches. Of these fields, verifyConfiguration reads only vendorId, productCode, revisionNo,
     * serialNo, activePorts and topology.
     */
    public static class ExpectedSlaveConfig {
        public int index;
        public long vendorId;
        public long productCode;
        public long revisionNo;
        public long serialNo;
        public int aliasAddr;
        public byte activePorts;
        public byte topology;
        public String name;
        
        @Override
        public String toString() {
            return String.format("ExpectedSlave[%d VID=0x%08X PID=0x%08X %s]", 
                index, vendorId, productCode, name != null ? name : "");
        }
    }
    
    /**
     * slaveIndex is 1-based (list position plus one), and isMatch is the AND of the five per-field
     * flags; in non-strict mode revisionNoMatch and serialNoMatch are true whatever the values.
     */
    public static class SlaveVerifyDetail {
        public int slaveIndex;
        public String slaveName;
        public boolean isMatch;
        public long expectedVendorId;
        public long actualVendorId;
        public boolean vendorIdMatch;
        public long expectedProductCode;
        public long actualProductCode;
        public boolean productCodeMatch;
        public long expectedRevisionNo;
        public long actualRevisionNo;
        public boolean revisionNoMatch;
        public long expectedSerialNo;
        public long actualSerialNo;
        public boolean serialNoMatch;
        public boolean topologyMatch;
        
        @Override
        public String toString() {
            return String.format("SlaveVerify[%d %s %s]", 
                slaveIndex, 
                slaveName != null ? slaveName : "",
                isMatch ? "匹配" : "不匹配");
        }
    }
    
    /**
     * success starts true and is cleared only by a null master, an empty slave list or a
     * mismatched pair; a slave count difference or an empty expected list leaves it true with just
     * a warning.
     */
    public static class ConfigVerificationResult {
        public boolean success = true;
        public final List<String> errors = new ArrayList<>();
        public final List<String> warnings = new ArrayList<>();
        public final List<SlaveVerifyDetail> slaveDetails = new ArrayList<>();
        
        @Override
        public String toString() {
            return String.format("配置验证%s: %d 个错误, %d 个警告, %d 个从站",
                success ? "通过" : "失败",
                errors.size(),
                warnings.size(),
                slaveDetails.size());
        }
    }
    
    /**
     * Slaves are paired purely by list position: expected entry i is compared with the i-th slave
     * the master reports, and only the first min(actual, expected) pairs are checked. For example,
     * 3 actual slaves against 2 expected entries give a count warning and 2 details, and the third
     * slave is not examined.
     */
    public static ConfigVerificationResult verifyConfiguration(EtherCATMaster master, 
            List<ExpectedSlaveConfig> expectedSlaves, boolean strictMode) {
        ConfigVerificationResult result = new ConfigVerificationResult();
        
        if (master == null) {
            result.success = false;
            result.errors.add("主站实例为 null");
            return result;
        }
        
        java.util.List<Slave> actualSlaves = master.slaves();
        if (actualSlaves == null || actualSlaves.isEmpty()) {
            result.success = false;
            result.errors.add("从站列表为空");
            return result;
        }
        
        // Returns before any comparison, so slaveDetails stays empty and success stays true.
        if (expectedSlaves == null || expectedSlaves.isEmpty()) {
            result.warnings.add("没有预期配置进行验证");
            return result;
        }
        
        if (actualSlaves.size() != expectedSlaves.size()) {
            result.warnings.add(String.format("从站数量不匹配: 实际 %d, 预期 %d",
                actualSlaves.size(), expectedSlaves.size()));
        }
        
        int minCount = Math.min(actualSlaves.size(), expectedSlaves.size());
        
        for (int i = 0; i < minCount; i++) {
            Slave actual = actualSlaves.get(i);
            ExpectedSlaveConfig expected = expectedSlaves.get(i);
            
            SlaveVerifyDetail detail = new SlaveVerifyDetail();
            detail.slaveIndex = i + 1;
            detail.slaveName = actual.name();
            detail.expectedVendorId = expected.vendorId;
            // The mask keeps the low 32 bits as a non-negative long; a reported value of -1
            // becomes 0xFFFFFFFF (4294967295), so it compares and prints as an unsigned identity.
            detail.actualVendorId = actual.vendorId() & 0xFFFFFFFFL;
            detail.expectedProductCode = expected.productCode;
            detail.actualProductCode = actual.productId() & 0xFFFFFFFFL;
            detail.expectedRevisionNo = expected.revisionNo;
            detail.actualRevisionNo = actual.revision() & 0xFFFFFFFFL;
            detail.expectedSerialNo = expected.serialNo;
            detail.actualSerialNo = actual.serialNumber() & 0xFFFFFFFFL;
            
            detail.vendorIdMatch = (detail.actualVendorId == detail.expectedVendorId);
            detail.productCodeMatch = (detail.actualProductCode == detail.expectedProductCode);
            // strictMode gates only revision and serial, while vendor and product must always
            // match. Even in strict mode an expected serial of 0 matches any slave, so serial
            // checking can be turned off per entry.
            detail.revisionNoMatch = !strictMode || (detail.actualRevisionNo == detail.expectedRevisionNo);
            detail.serialNoMatch = !strictMode || (expected.serialNo == 0 || detail.actualSerialNo == detail.expectedSerialNo);
            
            // Port data is skipped only when both expected fields are 0. Otherwise only
            // activePorts is compared, so an entry with topology 2 and activePorts 0 matches just
            // the slaves whose activePorts() equals 0.
            if (expected.activePorts == 0 && expected.topology == 0) {
                detail.topologyMatch = true;
            } else {
                detail.topologyMatch = (actual.activePorts() == expected.activePorts);
            }
            
            detail.isMatch = detail.vendorIdMatch && detail.productCodeMatch && 
                           detail.revisionNoMatch && detail.serialNoMatch && detail.topologyMatch;
            
            // Each mismatched pair becomes one error line that lists its differences in a fixed
            // order, actual value first. For example, a wrong vendor plus wrong ports gives 从站 2
            // 不匹配: VID 0x2!=0x1, 拓扑不匹配.
            if (!detail.isMatch) {
                result.success = false;
                StringBuilder errMsg = new StringBuilder();
                errMsg.append("从站 ").append(i + 1).append(" 不匹配: ");
                List<String> diffs = new ArrayList<>();
                
                if (!detail.vendorIdMatch) {
                    diffs.add(String.format("VID 0x%X!=0x%X", detail.actualVendorId, detail.expectedVendorId));
                }
                if (!detail.productCodeMatch) {
                    diffs.add(String.format("PID 0x%X!=0x%X", detail.actualProductCode, detail.expectedProductCode));
                }
                if (!detail.revisionNoMatch) {
                    diffs.add(String.format("Rev 0x%X!=0x%X", detail.actualRevisionNo, detail.expectedRevisionNo));
                }
                if (!detail.serialNoMatch) {
                    diffs.add(String.format("SN 0x%X!=0x%X", detail.actualSerialNo, detail.expectedSerialNo));
                }
                if (!detail.topologyMatch) {
                    diffs.add("拓扑不匹配");
                }
                
                errMsg.append(String.join(", ", diffs));
                result.errors.add(errMsg.toString());
            }
            
            // Details are added for matching and mismatching pairs alike, so slaveDetails.size()
            // equals the number of compared pairs.
            result.slaveDetails.add(detail);
        }
        
        return result;
    }
}
