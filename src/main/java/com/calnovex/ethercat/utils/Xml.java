/*
 * Provides shared XML helpers for configuration files, plus the plain data holders that those
 * configurations are parsed into. parseXmlFile and parseXmlString build namespace-aware DOM
 * documents with external entities and DTD loading turned off. The case-insensitive lookup helpers
 * then read elements and attributes whatever their prefix or letter case, and the numeric and hex
 * helpers convert attribute text. ApplyXMLConfiguration pushes the master-level settings from a
 * MasterXMLConfiguration into the native master. The parse, write and apply methods catch their
 * own exceptions and report failure through null, false or an empty string, and parse and write
 * failures are also logged.
 */
package com.calnovex.ethercat.utils;

import com.calnovex.ethercat.logging.LogManager;
import com.calnovex.ethercat.master.CalnovexCore;
import com.calnovex.ethercat.master.EtherCATMaster;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Xml {
    
    public static final String ENI_NS = "";
    public static final String DENI_NS = "http://www.calnovex.com/ethercat/deni";
    
    private Xml() {}
    
    /**
     * Delegates entirely to ESI.parseHexOrDec, so the accepted formats and the behaviour on bad
     * input are whatever that method does.
     */
    public static int parseIntHexOrDec(String value) {
        return ESI.parseHexOrDec(value);
    }
    
    /**
     * The cast keeps only the low 16 bits, so a parsed 65536 becomes 0 and 40960 (0xA000) becomes
     * -24576.
     */
    public static short parseShortHexOrDec(String value) {
        return (short)parseIntHexOrDec(value);
    }
    
    /**
     * The cast keeps only the low 8 bits, so 255 becomes -1 and 256 becomes 0.
     */
    public static byte parseByteHexOrDec(String value) {
        return (byte)parseIntHexOrDec(value);
    }
    
    public static class XMLConfigurationResult {
        public boolean success;
        public int configSlaveCount;
        public int actualSlaveCount;
        public int matchedCount;
        public List<String> slaveDetails = new ArrayList<>();
        public List<String> warnings = new ArrayList<>();
    }
    
    public static class SlaveXMLConfiguration {
        public int index = 0;
        public String name = "";
        public String driveName = "";
        /**
         * Identity values are signed ints, so one above 0x7FFFFFFF reads as negative; mask it with
         * 0xFFFFFFFFL before comparing it with long-based values such as those in
         * ExpectedSlaveConfig.
         */
        public int vendorId = 0;
        public int productCode = 0;
        public int revision = 0;
        public int configAddr = 0;
        
        public int inputSize = 0;
        public int outputSize = 0;
        
        public List<PDOEntryConfig> inputPDOs = new ArrayList<>();
        public List<PDOEntryConfig> outputPDOs = new ArrayList<>();
        
        public List<Object> sdoInit = new ArrayList<>();
        
        public int serialNo = 0;
        public int aliasAddr = 0;
        
        public int mbxWriteOffset = 0;
        public int mbxReadOffset = 0;
        public int mbxWriteLength = 0;
        public int mbxReadLength = 0;
        public int mbxPollTime = 0;
        
        public int cia402ProfileNo = 0;
        
        public int bootstrapSendOffset = 0;
        public int bootstrapSendLength = 0;
        public int bootstrapRecvOffset = 0;
        public int bootstrapRecvLength = 0;
        
        public boolean hasDC = false;
        public int sync0CycleNs = 0;
        public int sync1CycleNs = 0;
        public int shiftNs = 0;
        
        public List<SyncManagerConfig> syncManagers = new ArrayList<>();
        
        /**
         * By default the PDO assignment flag is on and the PDO configuration flag is off; every
         * other flag starts false.
         */
        public boolean shouldWritePDOAssignment = true;
        public boolean shouldWritePDOConfiguration = false;
        public boolean supportsCompleteAccess = false;
        public boolean hasMDP = false;
        public boolean blockLRW = false;
        public int dtype = 0;
        public boolean hasCoE = false;
        public boolean hasFoE = false;
        public boolean hasEoE = false;
        public boolean hasSoE = false;
        public boolean hasAoE = false;
        public boolean hasVoE = false;
        public boolean mailboxDataLinkLayer = false;
        public boolean isOptional = false;
        public int wdTimePd = 0;
        public int wdTimePdi = 0;
        public int wdDivider = 0;
        public int topology = 0;
        public int activePorts = 0;
        public boolean supportsFrameRepeat = false;
    }
    
    public static class SyncManagerConfig {
        public int index = 0;
        public int startAddr = 0;
        public int length = 0;
        public int flags = 0;
        public int type = 0;
        public List<Integer> pdoIndices = new ArrayList<>();
        public int watchdog = 0;
    }
    
    public static class PDOEntryConfig {
        public int index = 0;
        public int subIndex = 0;
        public int bitLength = 0;
        public String name = "";
        public String dataType = "";
        public int offset = 0;
        public int pdoIndex = 0;
    }
    
    public static class QoSConfiguration {
        public int vlanId = 0;
        public int vlanPriority = 0;
        public boolean frameHighPriority = false;
        public boolean enableDscp = false;
        public int dscpValue = 46;
    }
    
    /**
     * cycleTimeUs 0 and cpuAffinity -1 are the values ApplyXMLConfiguration treats as leave
     * unchanged. mutexProtection has no such value and is always applied, so its default false is
     * written to the master.
     */
    public static class MasterXMLConfiguration {
        public int cycleTimeUs = 0;
        public int cpuAffinity = -1;
        public boolean mutexProtection = false;
        public List<SlaveXMLConfiguration> slaves = new ArrayList<>();
        public QoSConfiguration qos = new QoSConfiguration();
    }
    
    public static class SlaveDCConfig {
        public int slaveIndex = 0;
        public int vendorId = 0;
        public int productCode = 0;
        public int sync0CycleNs = 0;
        public int sync1CycleNs = 0;
        public int shiftNs = 0;
    }
    
    public static class GroupConfigData {
        public int groupIndex = 0;
        public boolean enabled = false;
        public int cycleDivider = 1;
    }
    
    /**
     * Namespace awareness is needed for getLocalName to return the unprefixed name that the lookup
     * helpers try. Any failure, including a missing file or an unsupported parser feature, is
     * logged and yields null, so callers must check for null.
     */
    public static Document parseXmlFile(String xmlPath) {
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setNamespaceAware(true);
            // 禁止加载外部实体和外部 DTD
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbFactory.setXIncludeAware(false);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            return dBuilder.parse(new File(xmlPath));
        } catch (Exception e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR, "解析XML文件失败: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * The text is encoded as UTF-8 bytes before parsing. A null string fails inside the try and,
     * like any parse error, is logged and returns null.
     */
    public static Document parseXmlString(String xmlString) {
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setNamespaceAware(true);
            // 禁止加载外部实体和外部 DTD
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbFactory.setXIncludeAware(false);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            return dBuilder.parse(new ByteArrayInputStream(xmlString.getBytes("UTF-8")));
        } catch (Exception e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR, "解析XML字符串失败: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Searches direct children only, not deeper descendants, and returns the first element whose
     * local name or full prefixed name equals tagName ignoring case. With a child x:Slave, both
     * slave and X:SLAVE match. Non-element nodes are skipped, and null input or no match gives
     * null.
     */
    public static Element findChildIgnoreCase(Element parent, String tagName) {
        if (parent == null || tagName == null) return null;
        
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element) {
                Element elem = (Element) child;
                if (elem.getLocalName() != null && elem.getLocalName().equalsIgnoreCase(tagName)) {
                    return elem;
                }
                if (elem.getNodeName() != null && elem.getNodeName().equalsIgnoreCase(tagName)) {
                    return elem;
                }
            }
        }
        return null;
    }
    
    /**
     * Uses the same rule for attributes, checking the full name and then the local name, and
     * returns the first hit in the map's order. A present but empty attribute returns an empty
     * string, which differs from the null returned when it is absent.
     */
    public static String getAttributeIgnoreCase(Element elem, String attrName) {
        if (elem == null || attrName == null) return null;
        
        NamedNodeMap attrs = elem.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            if (attr.getName().equalsIgnoreCase(attrName)) {
                return attr.getValue();
            }
            if (attr.getLocalName() != null && attr.getLocalName().equalsIgnoreCase(attrName)) {
                return attr.getValue();
            }
        }
        return null;
    }
    
    /**
     * Accepts an optional 0x, #x or # prefix, ignores whitespace and pads an odd digit count with
     * a leading 0. For example, #x A1 2 becomes A12, then 0A12, giving {0x0A, 0x12}. Null, blank
     * or prefix-only input gives an empty array, as does any non-hex character, so an empty result
     * does not tell those cases apart.
     */
    public static byte[] parseHexStringFlexible(String hexStr) {
        if (hexStr == null || hexStr.trim().isEmpty()) {
            return new byte[0];
        }
        
        String cleaned = hexStr.trim();
        if (cleaned.startsWith("0x") || cleaned.startsWith("0X")) {
            cleaned = cleaned.substring(2);
        } else if (cleaned.startsWith("#x") || cleaned.startsWith("#X")) {
            cleaned = cleaned.substring(2);
        } else if (cleaned.startsWith("#")) {
            cleaned = cleaned.substring(1);
        }
        
        cleaned = cleaned.replaceAll("\\s+", "");
        if (cleaned.length() % 2 != 0) {
            cleaned = "0" + cleaned;
        }
        
        byte[] result = new byte[cleaned.length() / 2];
        try {
            for (int i = 0; i < result.length; i++) {
                String byteStr = cleaned.substring(i * 2, i * 2 + 2);
                result[i] = (byte) Integer.parseInt(byteStr, 16);
            }
        } catch (NumberFormatException e) {
            return new byte[0];
        }
        
        return result;
    }
    
    /**
     * Sets indentation to two spaces through the Apache indent-amount output property and writes
     * UTF-8, replacing any existing file at filePath. Any failure is logged and returns false.
     */
    public static boolean writeXmlFile(Document doc, String filePath) {
        try {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(javax.xml.transform.OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(new File(filePath));
            transformer.transform(source, result);
            return true;
        } catch (Exception e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR, "写入XML文件失败: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Indents but, unlike writeXmlFile, sets no indent amount. A failure returns an empty string
     * without logging, so an empty result may mean an error.
     */
    public static String documentToString(Document doc) {
        try {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(javax.xml.transform.OutputKeys.ENCODING, "UTF-8");
            StringWriter writer = new StringWriter();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(writer);
            transformer.transform(source, result);
            return writer.toString();
        } catch (Exception e) {
            return "";
        }
    }
    
    /**
     * 应用从XML配置解析得到的EtherCAT配置到主站
     * 包括循环周期、CPU 亲和性、互斥锁保护等
     *
     * @param config XML解析的配置结果
     * @param master EtherCAT主站实例
     * @return 是否成功应用
     */
    public static boolean ApplyXMLConfiguration(MasterXMLConfiguration config, 
                                               EtherCATMaster master) {
        // A null config or master raises NullPointerException inside the try, so the call returns
        // false before any setting is applied.
        try {
            CalnovexCore dll = CalnovexCore.INSTANCE;
            short masterIndex = master.MasterIndex;
            
            // 应用循环周期
            if (config.cycleTimeUs > 0) {
                // Passed in microseconds. Zero or a negative value keeps the current setting.
                dll.SetMasterLoopCycleTime(masterIndex, config.cycleTimeUs);
            }
            
            // 应用 CPU 亲和性
            if (config.cpuAffinity >= 0) {
                // The default of -1 leaves affinity alone; values from 0 upward are passed through
                // unchanged.
                dll.SetMasterCpuAffinity(masterIndex, config.cpuAffinity);
            }
            
            // 应用互斥锁保护
            dll.SetMutexProtection(masterIndex, config.mutexProtection);
            
            // The native calls' return values are not read, so true means only that none of them
            // threw.
            return true;
            
        } catch (Exception e) {
            // Unlike the parse and write helpers, this failure is not logged, and any setting
            // applied before the exception stays in effect.
            return false;
        }
    }
}
