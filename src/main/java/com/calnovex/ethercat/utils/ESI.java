package com.calnovex.ethercat.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 纯工具类，提供 EtherCAT ESI（EtherCAT Slave Information）相关的静态方法和数据结构。
 *
 * <p>涵盖以下功能：
 * <ul>
 *   <li>ESI 通用信息 —— ProductCode, RevisionNo, DeviceName, Physics 端口信息</li>
 *   <li>ESI 数据库采集信息 —— 多设备解析与统计</li>
 *   <li>EtherCAT 从站 E2PROM 信息 —— CRC 计算与校验</li>
 *   <li>DeviceInfo 设备完整信息的数据结构</li>
 *   <li>从 ESI 的 Eeprom ConfigData 内容提取字节数组</li>
 * </ul>
 *
 * <p>此类为工具类，仅使用静态方法，调用方直接通过类名引用即可：<br>
 * {@code int id = ESI.parseHexOrDec("0x0A");}
 */
public class ESI {

    /**
     * Private so the class cannot be instantiated and only its static members are used.
     */
    private ESI() {}

    // ===================================================================
    //  ESI 数据结构定义
    // ===================================================================

    /** 设备描述信息（来自 ESI XML） */
    public static class DeviceDescription {
        public String deviceName = "";
        /** 厂商名，如 "Beckhoff Automation GmbH" */
        public String vendorName = "";
        public String groupName = "";
        public String physics = "";
        /** 厂商 ID（EtherCAT Vendor ID） */
        public int vendorId;
        /** 产品码，对应 ESI XML 中 <code>Type ProductCode</code> 属性 */
        public int productCode;
        /** 修订号，对应 ESI XML 中 <code>Type RevisionNo</code> 属性 */
        public int revisionNumber;
        /** 支持的 Mailbox 协议掩码（0=NoMailbox, 1=AoE, 2=EoE, 4=CoE, 8=FoE, 0x10=SoE, 0x20=VoE） */
        public int mbxProtocol;
        public int sm2Offset;
        public int sm2Length;
        public int sm3Offset;
        public int sm3Length;
        /** DC AssignActivate 值，0 表示不支持 DC */
        public int dcAssignActivate;
        /** DC SYNC0 周期时间（纳秒） */
        public int dcSync0CycleNs;
        /** DC SYNC1 周期时间（纳秒） */
        public int dcSync1CycleNs;
    }

    // ===================================================================
    //  ESI 通用信息 —— 物理端口信息
    // ===================================================================

    /** 物理端口类型 */
    public enum PhysicsPortType {
        /** 端口未使用 */
        NOT_USED(0),
        /** MII (100Mbit) */
        MII(1),
        /** E-Bus */
        EBUS(2),
        /** Hot Connect */
        HOT_CONNECT(3);

        private final int value;
        PhysicsPortType(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    /** 物理端口信息 */
    public static class PhysicsPort {
        /** 端口索引（0-based） */
        public int index;
        /** ESI 原始字符（H/K/Y 等） */
        public char code;
        public PhysicsPortType type = PhysicsPortType.NOT_USED;
        public String description = "";
    }

    /** 物理端口集合 */
    public static class PhysicsInfo {
        /** 原始 <code>Physics</code> 字符串（如 <code>"YYYY"</code>、<code>"YY"</code>） */
        public String rawValue = "";
        /** 按索引排列的端口列表 */
        public List<PhysicsPort> ports = new ArrayList<>();

        /**
         * 从 ESI Physics 字符串解析端口信息。
         *
         * <p>映射规则：
         * <ul>
         *   <li><b>H</b> → Hot Connect</li>
         *   <li><b>K</b> → E-Bus</li>
         *   <li><b>Y</b> → MII (100Mbit)</li>
         *   <li>其他 / 空 → Not Used</li>
         * </ul>
         *
         * @param physics 原始 Physics 字符串
         * @return 解析后的物理端口信息
         */
        public static PhysicsInfo parse(String physics) {
            PhysicsInfo info = new PhysicsInfo();
            // A null input is stored as "", so rawValue is never null, and ports stays empty.
            info.rawValue = physics != null ? physics : "";
            if (physics == null || physics.isEmpty()) return info;
            for (int i = 0; i < physics.length(); i++) {
                PhysicsPort port = new PhysicsPort();
                port.index = i;
                port.code = physics.charAt(i);
                // Matching ignores case, but code keeps the character as written. Each character
                // yields exactly one port, so "YYK" gives ports 0 and 1 as MII and port 2 as
                // E-Bus. Spaces and other characters still add a Not Used port.
                switch (Character.toUpperCase(physics.charAt(i))) {
                    case 'H':
                        port.type = PhysicsPortType.HOT_CONNECT;
                        port.description = "Hot Connect";
                        break;
                    case 'K':
                        port.type = PhysicsPortType.EBUS;
                        port.description = "E-Bus";
                        break;
                    case 'Y':
                        port.type = PhysicsPortType.MII;
                        port.description = "MII (100Mbit)";
                        break;
                    default:
                        port.type = PhysicsPortType.NOT_USED;
                        port.description = "Not Used";
                        break;
                }
                info.ports.add(port);
            }
            return info;
        }
    }

    // ===================================================================
    //  ESI 数据库采集信息 —— 多设备解析
    // ===================================================================

    /**
     * 解析 ESI XML 文件中的所有 <code>&lt;Device&gt;</code> 节点。
     *
     * <p>采集每个设备的 ProductCode、RevisionNo、DeviceName、Physics、Mailbox 协议及 DC 信息。
     *
     * @param esiFilePath ESI XML 文件路径
     * @return 设备列表；解析失败时返回空列表
     */
    public static List<DeviceDescription> parseEsiFile(String esiFilePath) {
        List<DeviceDescription> devices = new ArrayList<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            // 禁止加载外部实体和外部 DTD
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                // These features stop the parser from fetching external entities and DTDs named in
                // the file. Unsupported features throw, and parsing then continues with the
                // parser's defaults.
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException e) {
                // 解析器不支持这些特性时按默认配置继续
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new File(esiFilePath));
            // With namespace awareness off, tag names match as written, prefix included. Device
            // elements nested at any depth are all collected.
            NodeList deviceNodes = doc.getElementsByTagName("Device");
            Element vendorEl = findFirstDescendant(doc.getDocumentElement(), "Vendor");
            for (int i = 0; i < deviceNodes.getLength(); i++) {
                DeviceDescription dev = parseDevice((Element) deviceNodes.item(i), vendorEl);
                if (dev != null) devices.add(dev);
            }
        } catch (Exception e) {
            // 解析失败返回空列表
        }
        return devices;
    }

    private static DeviceDescription parseDevice(Element deviceEl, Element vendorEl) {
        DeviceDescription dev = new DeviceDescription();
        try {
            // Vendor → vendorId, vendorName (文件级, 所有设备共用)
            Element vendorIdEl = vendorEl != null ? findFirstDescendant(vendorEl, "Id") : null;
            if (vendorIdEl != null) dev.vendorId = parseHexOrDec(vendorIdEl.getTextContent().trim());
            Element vendorNameEl = vendorEl != null ? findFirstDescendant(vendorEl, "Name") : null;
            if (vendorNameEl != null) dev.vendorName = vendorNameEl.getTextContent().trim();

            // Type → ProductCode, RevisionNo
            Element typeEl = findFirstDescendant(deviceEl, "Type");
            // Without a Type element, productCode and revisionNumber stay 0.
            if (typeEl != null) {
                dev.productCode = parseIntAttribute(typeEl, "ProductCode");
                dev.revisionNumber = parseIntAttribute(typeEl, "RevisionNo");
            }

            // Name → DeviceName
            Element nameEl = findFirstDescendant(deviceEl, "Name");
            if (nameEl != null) {
                // getTextContent joins the text of all descendant nodes. The match may be any Name
                // descendant, not only the device's direct child.
                dev.deviceName = nameEl.getTextContent().trim();
            }

            // Physics → 物理端口
            // 示例: <Device Physics="YYYY"> (或 <Physics>YYYY</Physics> 子元素) → 4个 MII 端口
            dev.physics = deviceEl.getAttribute("Physics").trim();
            Element physicsEl = findFirstDescendant(deviceEl, "Physics");
            if (physicsEl != null) {
                dev.physics = physicsEl.getTextContent().trim();
            }

            // Mailbox → 检测 CoE / FoE / EoE 等协议支持
            Element mbxEl = findFirstDescendant(deviceEl, "Mailbox");
            if (mbxEl != null) {
                if (findFirstDescendant(mbxEl, "CoE") != null) {
                    // These bits follow the mask documented on mbxProtocol, so a device with CoE
                    // and FoE gets 0x0C.
                    dev.mbxProtocol |= 0x04; // CoE
                }
                if (findFirstDescendant(mbxEl, "FoE") != null) {
                    dev.mbxProtocol |= 0x08; // FoE
                }
                if (findFirstDescendant(mbxEl, "EoE") != null) {
                    dev.mbxProtocol |= 0x02; // EoE
                }
                if (findFirstDescendant(mbxEl, "SoE") != null) {
                    dev.mbxProtocol |= 0x10; // SoE
                }
                if (findFirstDescendant(mbxEl, "AoE") != null) {
                    dev.mbxProtocol |= 0x01; // AoE
                }
                if (findFirstDescendant(mbxEl, "VoE") != null) {
                    dev.mbxProtocol |= 0x20; // VoE
                }
            }

            // Dc → DC AssignActivate（用于判断 DC 支持情况）
            Element dcEl = findFirstDescendant(deviceEl, "Dc");
            if (dcEl != null) {
                Element opModeEl = findFirstDescendant(dcEl, "OpMode");
                if (opModeEl != null) {
                    Element assignActivateEl = findFirstDescendant(opModeEl, "AssignActivate");
                    if (assignActivateEl != null) {
                        // Accepts the prefixes handled by parseHexOrDec, so "#x0300" gives 0x300.
                        // Unparseable text leaves 0, which reads as no DC support.
                        dev.dcAssignActivate = parseHexOrDec(assignActivateEl.getTextContent().trim());
                    }
                    Element sync0El = findFirstDescendant(opModeEl, "CycleTimeSync0");
                    if (sync0El != null) {
                        dev.dcSync0CycleNs = parseHexOrDec(sync0El.getTextContent().trim());
                    }
                    Element sync1El = findFirstDescendant(opModeEl, "CycleTimeSync1");
                    if (sync1El != null) {
                        dev.dcSync1CycleNs = parseHexOrDec(sync1El.getTextContent().trim());
                    }
                }
            }
        } catch (Exception e) {
            // A failure inside one device drops only that device. parseEsiFile skips the null and
            // keeps the rest.
            return null;
        }
        return dev;
    }

    // ===================================================================
    //  ESI 解析工具方法
    // ===================================================================

    /** 按标签名查找第一个后代元素 */
    private static Element findFirstDescendant(Element parent, String tagName) {
        NodeList nodes = parent.getElementsByTagName(tagName);
        if (nodes.getLength() > 0) return (Element) nodes.item(0);
        return null;
    }

    /** 从元素属性中解析十六进制/十进制整数 */
    private static int parseIntAttribute(Element el, String attrName) {
        return parseHexOrDec(el.getAttribute(attrName));
    }

    /**
     * 将字符串解析为整数。支持多种前缀：
     * <ul>
     *   <li><code>0x</code> / <code>0X</code> → 十六进制</li>
     *   <li><code>#x</code> / <code>#X</code> → 十六进制</li>
     *   <li><code>#</code> → 十六进制</li>
     *   <li>无前缀 → 十进制</li>
     * </ul>
     *
     * @param value 待解析字符串
     * @return 解析得到的整数值；解析失败返回 0
     */
    public static int parseHexOrDec(String value) {
        if (value == null || value.trim().isEmpty()) return 0;
        value = value.trim();
        try {
            if (value.startsWith("0x") || value.startsWith("0X")) {
                // Hex is read as unsigned, so "0xFFFFFFFF" becomes -1 as an int. Decimal text goes
                // through signed parseInt, so "4294967295" fails and yields 0.
                return Integer.parseUnsignedInt(value.substring(2), 16);
            }
            if (value.startsWith("#x") || value.startsWith("#X")) {
                return Integer.parseUnsignedInt(value.substring(2), 16);
            }
            // The "#x" check must stay before this bare "#" check, or "#x1A" would reach here as
            // "x1A", fail to parse and yield 0. Both "#x1A" and "#1A" give 26.
            if (value.startsWith("#")) {
                return Integer.parseUnsignedInt(value.substring(1), 16);
            }
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // A parse failure returns 0, the same result as a literal "0", so callers cannot tell
            // a missing or malformed value from a real zero.
            return 0;
        }
    }

    // ===================================================================
    //  RevisionNo 匹配策略
    // ===================================================================

    /**
     * ESI 中的 RevisionNo 匹配策略。
     *
     * <p>用于判断传入的 RevisionId 是否与 ESI 描述中的 RevisionId 匹配：
     * <ul>
     *   <li>如果传入的 RevisionNo 为 0：总是匹配</li>
     *   <li>如果传入的 RevisionNo 非 0：根据策略判断是否匹配</li>
     * </ul>
     */
    public enum RevisionCheckStrategy {
        /** 无需检测，总是通过 */
        NONE,
        /** RevisionId 完全相等 */
        EQ,
        /** 大于或等于（无符号比较） */
        EQ_OR_G,
        /** low word 相等 */
        LW_EQ,
        /** high word 相等 */
        HW_EQ,
        /** low word 大于或等于 */
        LW_EQ_OR_G,
        /** high word 大于或等于 */
        HW_EQ_OR_G
    }

    // ---------------------------------------------------------------
    //  ESI/XML 细节信息数据结构
    // ---------------------------------------------------------------

    /** 设备标识信息 */
    public static class Identification {
        public int identificationAdo;
        public int identificationValue;
    }

    /** 电气信息 */
    public static class ElectricalInfo {
        /** EBUS 电流：负值为供电，正值为耗电 */
        public int eBusCurrent;

        /**
         * A current of 0 counts as a consumer drawing 0, not as a supply.
         */
        public boolean isPowerSupply() { return eBusCurrent < 0; }
        /**
         * A supply reports 0 consumption rather than its negative current.
         */
        public int powerConsumption() { return isPowerSupply() ? 0 : eBusCurrent; }
    }

    /** 启动 SDO 条目 */
    public static class StartupSDO {
        public int index;
        public int subIndex;
        public String dataType = "";
        public String value = "";
        public String name = "";
    }

    /** CoE 协议详细功能 */
    public static class CoEDetails {
        public boolean sdoInfo;
        public boolean pdoAssign;
        public boolean pdoConfig;
        public boolean segmentedSdo;
        public boolean completeAccess;
        public boolean diagHistory;
    }

    /** Mailbox 超时配置 */
    public static class MailboxTimeout {
        /** Request 超时，默认 100 */
        public int requestTimeout = 100;
        /** Response 超时，默认 2000 */
        public int responseTimeout = 2000;
    }

    /** E2PROM 配置信息 */
    public static class EepromConfiguration {
        public int byteSize;
        public String configData = "";
        public BootstrapInfo bootstrap;
    }

    /** Mailbox Bootstrap 配置 */
    public static class BootstrapInfo {
        public int recvMailboxOffset;
        public int recvMailboxSize;
        public int sendMailboxOffset;
        public int sendMailboxSize;
    }

    /** PDO 条目定义 */
    public static class PDOEntry {
        public int index;
        public int subIndex;
        public int bitLength;
        public String name = "";
        public String dataType = "";
    }

    /** 单个 PDO 映射 */
    public static class PDOInfo {
        public int index;
        public String name = "";
        public int syncManager;
        public boolean isMandatory;
        public boolean isFixed;
        public List<PDOEntry> entries = new ArrayList<>();
        public List<Integer> excludeIndices = new ArrayList<>();
    }

    /** PDO 配置（RxPDO + TxPDO） */
    public static class PDOConfiguration {
        public List<PDOInfo> rxPDOs = new ArrayList<>();
        public List<PDOInfo> txPDOs = new ArrayList<>();
    }

    /** 端口信息 */
    public static class PortInfo {
        public int index;
        public String type = "";   // "EBUS", "MII"
        public String label = "";

        /**
         * Type comparison ignores case, and a null type yields false instead of throwing.
         */
        public boolean isEBUS() { return "EBUS".equalsIgnoreCase(type); }
        public boolean isMII() { return "MII".equalsIgnoreCase(type); }
    }

    /** 同步管理器信息 */
    public static class SyncManagerInfo {
        public int index;
        public String name = "";
        public int startAddress;
        public int minSize;
        public int maxSize;
        public int defaultSize;
        public int controlByte;
        public boolean enable;

        /** 映射到 CoE 字典索引 (0x1C00 + index) */
        public int sdoIndex() { return 0x1C00 + index; }
    }

    /** DC Operation Mode */
    public static class DcOpMode {
        public String name = "";
        public String description = "";
        public int assignActivate;
        public int cycleTimeSync0;
        public int cycleTimeSync1;
        public int shiftTimeSync0;
        public int shiftTimeSync1;
        public int cycleTimeSync0Factor = 1;
        public int cycleTimeSync1Factor = 1;

        public boolean isDcSync() { return assignActivate != 0; }
        /**
         * 0x0300 enables SYNC0 but not SYNC1. Any nonzero value counts as DC sync, even without
         * the SYNC0 bit.
         */
        public boolean sync0Enabled() { return (assignActivate & 0x0200) != 0; }
        public boolean sync1Enabled() { return (assignActivate & 0x0400) != 0; }
    }

    /** DC 配置信息 */
    public static class DcConfiguration {
        public List<DcOpMode> opModes = new ArrayList<>();
        public boolean unknown64Bit;

        public DcOpMode getDcSyncOpMode() {
            // The first op mode in list order with nonzero AssignActivate wins. Returns null when
            // there is none or the list is empty.
            for (DcOpMode m : opModes) {
                if (m.isDcSync()) return m;
            }
            return null;
        }
    }

    /**
     * 设备完整信息，对应 ESI XML 中单个 &lt;Device&gt; 节点的可用信息。
     *
     * <p>相比 {@link DeviceDescription}，额外包含了身份、电气、Mailbox、
     * DC、物理端口和设备属性等信息。
     */
    public static class DeviceInfo {

        // ============== 身份标识 ==============
        public String fileName = "";
        public String deviceClass = "";
        public String profileNumber = "";
        public int vendorId;
        public int productId;
        public int revisionId;
        public RevisionCheckStrategy revisionCheckStrategy = RevisionCheckStrategy.NONE;
        public Identification identification;
        public String vendorName = "";
        public String vendorComment = "";
        public String groupType = "";

        public String productName = "";
        public String productText = "";
        public String productUrl = "";

        // ============== 电气信息 ==============
        public ElectricalInfo electrical;
        public List<PortInfo> ports = new ArrayList<>();

        // ============== Mailbox ==============
        public MailboxTimeout mailboxTimeout;
        public EepromConfiguration eepromConfiguration;
        public boolean supportsCoE;
        public boolean supportsFoE;
        public boolean supportsEoE;
        public boolean supportsSoE;
        public boolean supportsVoE;
        public boolean supportsFrameRepeat;
        public CoEDetails coeDetails;

        // ============== DC 配置 ==============
        public DcConfiguration dcConfiguration;

        // ============== 物理端口 ==============
        public String physics = "";
        public PhysicsInfo physicsInfo;

        // ============== 便利 getter ==============

        /** 取出 DC 的 AssignActivate 值（无则 0） */
        public int dcAssignActivate() {
            return (dcConfiguration != null && dcConfiguration.getDcSyncOpMode() != null)
                    ? dcConfiguration.getDcSyncOpMode().assignActivate
                    : 0;
        }

        /** 是否支持 DC */
        public boolean supportsDc() {
            if (dcConfiguration == null) return false;
            // This matches getDcSyncOpMode() returning non-null, so it agrees with
            // dcAssignActivate() being nonzero.
            return dcConfiguration.opModes.stream().anyMatch(DcOpMode::isDcSync);
        }

        /** 协议支持摘要字符串 */
        public String protocolSummary() {
            // The order is fixed as CoE, FoE, EoE, SoE, VoE. AoE has no flag here and never
            // appears.
            List<String> protos = new ArrayList<>();
            if (supportsCoE) protos.add("CoE");
            if (supportsFoE) protos.add("FoE");
            if (supportsEoE) protos.add("EoE");
            if (supportsSoE) protos.add("SoE");
            if (supportsVoE) protos.add("VoE");
            return protos.isEmpty() ? "None" : String.join(", ", protos);
        }
    }

    /** 厂商/文件信息统计 */
    public static class Statistics {
        public int totalFiles;
        public int totalDevices;
        public List<String> vendors = new ArrayList<>();
    }

    // ===================================================================
    //  RevisionNo 匹配方法
    // ===================================================================

    /**
     * 根据策略判断传入的 RevisionId 是否与 ESI/XML 中的 RevisionId 匹配。
     *
     * <p>规则：
     * <ul>
     *   <li>如果传入值为 0：总是匹配</li>
     *   <li>如果传入值非 0：根据策略判断</li>
     * </ul>
     *
     * @param infoRevision  ESI/XML 中的 RevisionId
     * @param inputRevision 传入的 RevisionId
     * @param strategy      比较策略
     * @return true 表示匹配
     */
    public static boolean matchRevision(int infoRevision, int inputRevision, RevisionCheckStrategy strategy) {
        // 传入值为 0 时总是匹配
        if (inputRevision == 0) {
            return true;
        }

        // A null strategy makes this switch throw NullPointerException. With inputRevision 0 it
        // never gets here and returns true.
        switch (strategy) {
            case EQ:
                return infoRevision == inputRevision;

            case EQ_OR_G:
                // Unsigned comparison ranks 0x80000000 above 0x7FFFFFFF. A signed compare would
                // invert that.
                return Integer.compareUnsigned(infoRevision, inputRevision) >= 0;

            case LW_EQ:
                // Both halves are masked or shifted into 0..65535, so signed comparison orders
                // them correctly. For info 0x00020005 and input 0x00010007, HW_EQ_OR_G is true (2
                // >= 1) and LW_EQ_OR_G is false (5 < 7).
                return (infoRevision & 0xFFFF) == (inputRevision & 0xFFFF);

            case HW_EQ:
                return (infoRevision >>> 16) == (inputRevision >>> 16);

            case LW_EQ_OR_G:
                return (infoRevision & 0xFFFF) >= (inputRevision & 0xFFFF);

            case HW_EQ_OR_G:
                return (infoRevision >>> 16) >= (inputRevision >>> 16);

            case NONE:
                return true;
            default:
                return infoRevision == inputRevision;
        }
    }

    // ===================================================================
    //  EEPROM ConfigData 字节提取方法
    // ===================================================================

    /**
     * 按产品码查找设备，返回其 Eeprom ConfigData 的字节内容；找不到时返回 null。
     *
     * @param doc       ESI XML 的根元素
     * @param vendorId  厂商 ID（当前未参与匹配）
     * @param productId 用于匹配设备 Type 的 ProductCode
     * @return byte[] ConfigData 字节数组；找不到对应设备或解析失败时返回 null
     */
    public static byte[] GetConfigDataBytes(Element doc, int vendorId, int productId) {
        try {
            NodeList deviceNodes = doc.getElementsByTagName("Device");
            for (int i = 0; i < deviceNodes.getLength(); i++) {
                Element deviceEl = (Element) deviceNodes.item(i);

                NodeList typeEls = deviceEl.getElementsByTagName("Type");
                if (typeEls.getLength() == 0) continue;
                Element typeEl = (Element) typeEls.item(0);

                String productCodeStr = typeEl.getAttribute("ProductCode");
                if (productCodeStr == null || productCodeStr.isEmpty()) continue;

                // An unparseable ProductCode becomes 0, so a productId of 0 also matches such
                // devices. getAttribute returns "" for an absent attribute, which the check above
                // skips.
                int productCode = parseHexOrDec(productCodeStr);
                if (productCode != productId) continue;

                // 查找 Eeprom → ConfigData
                NodeList eepromEls = deviceEl.getElementsByTagName("Eeprom");
                // A matching device without Eeprom or ConfigData does not end the search. The
                // first later device with the same ProductCode and usable data is returned
                // instead.
                if (eepromEls.getLength() == 0) continue;
                Element eepromEl = (Element) eepromEls.item(0);

                NodeList cfgNodes = eepromEl.getElementsByTagName("ConfigData");
                if (cfgNodes.getLength() == 0) continue;

                String hexData = cfgNodes.item(0).getTextContent();
                if (hexData == null || hexData.isEmpty()) continue;

                // 解析十六进制字符串 → byte[]
                hexData = hexData.trim();
                // An odd length drops the last character, so "0A1" gives {0x0A}. Whitespace-only
                // content passes the isEmpty check above, trims to length 0 and returns an empty
                // array, not null.
                int len = hexData.length() / 2;
                byte[] result = new byte[len];

                for (int j = 0; j < len; j++) {
                    // Any non-hex character, including whitespace inside the string, throws here.
                    // The outer catch then returns null for the whole search rather than moving on
                    // to the next device.
                    result[j] = (byte) Integer.parseInt(hexData.substring(j * 2, j * 2 + 2), 16);
                }

                return result;
            }

        } catch (Exception e) {
            return null;
        }

        return null;
    }

    // ===================================================================
    //  EtherCAT 从站 E2PROM 信息 CRC 计算与校验
    //
    //  CRC 算法 (CRC-8, polynomial 0x07, 初值 0xFF):
    //    校验范围为 [0x00-0x0D]（14 字节），CRC 存放在第 14 字节 (0x0E)。
    // ===================================================================

    /**
     * 计算 EtherCAT EEPROM CRC。
     *
     * <p>使用 CRC-8 多项式 0x07 对前 <code>endByteIndex</code> 个字节计算校验值。
     *
     * @param data 原始字节数据
     * @param endByteIndex 参与计算的字节数（不含该索引处的字节）；超出数据长度的部分被忽略
     * @return 计算得到的 1 字节 CRC 值
     */
    public static byte calculateEepromCrc(byte[] data, int endByteIndex) {
        int crc = 0xFF;
        // With endByteIndex of 0 or less, or empty data, no byte is processed and the initial
        // value 0xFF is returned. A null data array throws NullPointerException.
        for (int i = 0; i < endByteIndex && i < data.length; i++) {
            // Masking with 0xFF keeps a negative byte from sign-extending into the upper bits of
            // crc.
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 0x80) != 0) {
                    // The mask keeps crc within 0..255 after each left shift, so only the low 8
                    // bits carry to the next step.
                    crc = ((crc << 1) ^ 0x07) & 0xFF;
                } else {
                    crc = (crc << 1) & 0xFF;
                }
            }
        }
        return (byte) crc;
    }

    /**
     * 校验 EEPROM 数据的 CRC 是否正确。
     *
     * @param data 至少 15 字节的 EEPROM 数据
     * @return true 表示 CRC 校验通过
     */
    public static boolean validateEepromCrc(byte[] data) {
        if (data == null || data.length < 15) return false;
        // Bytes 0..13 are checked against the stored CRC at byte 14. Both sides are bytes, so sign
        // does not affect the comparison.
        byte crc = calculateEepromCrc(data, 14);
        return crc == data[14];
    }
}
