/*
 * Builds masters on adapter h0 from ESI files and ENI files and checks the outcome of build().
 * Most ENI variants are written into a temporary folder, each changing one thing in eni-h.xml; the
 * rest are literal XML text. Each failing variant must name its own negative return code in the
 * build message. Every master made through master() is closed after each test, and the loaded ESI
 * registry is cleared then too, so no test sees the devices another loaded.
 */
package com.calnovex.ethercat.master;

import com.calnovex.ethercat.internal.EsiRegistry;
import com.calnovex.ethercat.utils.Xml;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** build() with ESI files and an ENI checked against adapter h0 (segment-h.txt). */
class EsiEniBuildTest {

    /**
     * Every master created by master(), so close() can release all of them, including those a test
     * closes early.
     */
    private final List<EtherCATMaster> masters = new ArrayList<>();

    private static String res(String name) throws Exception {
        return Paths.get(EsiEniBuildTest.class.getResource(name).toURI()).toString();
    }

    private EtherCATMaster master(String adapter) {
        EtherCATMaster m = EtherCATMaster.create();
        masters.add(m);
        // A null adapter leaves the master unbound, which the -6 case relies on.
        if (adapter != null) m.setNetwork(adapter);
        return m;
    }

    @AfterEach
    void close() {
        masters.forEach(EtherCATMaster::close);
        // The ESI devices loaded by one build would otherwise remain in the registry for the next
        // test.
        EsiRegistry.clearLoaded();
    }

    @Test
    void buildWithEsiFolderAndEni() throws Exception {
        EtherCATMaster m = master("h0");
        EtherCATMaster.BuildResult r = m.setEsiFile(res("/esi/h")).setENI(res("/eni-h.xml")).build();
        assertTrue(r.success, r.message);
        assertTrue(m.slaves().get(0).hasEsi());
        assertTrue(m.slaves().get(2).hasEsi());
        assertFalse(m.slaves().get(3).hasEsi());       // revision below what its ESI device accepts
    }

    /** Writes eni-h.xml changed by edit (through utils.Xml) to a temporary ENI file. */
    private static String eni(Path dir, String name, java.util.function.Consumer<Element> edit) throws Exception {
        Document doc = Xml.parseXmlFile(res("/eni-h.xml"));
        // The edit gets the Config element, which holds the Slave entries.
        edit.accept(Xml.findChildIgnoreCase(doc.getDocumentElement(), "Config"));
        Path out = dir.resolve(name);
        assertTrue(Xml.writeXmlFile(doc, out.toString()));
        return out.toString();
    }

    @Test
    void eniIsCheckedAgainstTheSegment(@TempDir Path dir) throws Exception {
        String otherProduct = eni(dir, "product.xml", config -> {
            // item(1) is the second Slave entry in document order; only its product code changes,
            // so it no longer matches the device on the segment.
            Element slave2 = (Element) config.getElementsByTagName("Slave").item(1);
            Xml.findChildIgnoreCase(Xml.findChildIgnoreCase(slave2, "Info"), "ProductCode").setTextContent("4718595");
        });
        String extraSlave = eni(dir, "extra.xml",
                config -> config.appendChild(Xml.findChildIgnoreCase(config, "Slave").cloneNode(true)));
        Path broken = dir.resolve("broken.xml");
        // Config is never closed, so parsing fails.
        Files.writeString(broken, "<EtherCATConfig><Config></EtherCATConfig>");
        Path other = dir.resolve("other.xml");
        Files.writeString(other, "<Config><Slave><Info><VendorId>3656</VendorId><ProductCode>4718594</ProductCode></Info></Slave></Config>");
        Path deni = dir.resolve("deni.xml");
        // A DENI document: elements in the DENI namespace, with ids written in "#x" hex form;
        // build() accepts it below.
        Files.writeString(deni, "<d:Network xmlns:d=\"" + Xml.DENI_NS + "\"><d:Slave><d:Info><d:VendorId>#x0E48</d:VendorId>"
                + "<d:ProductCode>#x00480002</d:ProductCode></d:Info></d:Slave></d:Network>");

        assertFailsWith(master("h0").setENI(otherProduct), -44);
        assertFailsWith(master("h0").setENI(extraSlave), -43);
        assertFailsWith(master("h0").setENI(broken.toString()), -40);
        assertFailsWith(master("h0").setENI(other.toString()), -41);     // neither ENI nor DENI
        assertFailsWith(master(null).setENI(res("/eni-h.xml")), -6);       // no adapter bound
        EtherCATMaster m = master("h0");
        // Text that is not JSON is refused with -4 before any build.
        assertEquals(-4, m.loadConfigJson("plain text"));
        assertTrue(m.setENI(deni.toString()).build().success);
        // Only one master can hold h0 at a time, so it is released before the last check.
        m.close();
        // An ENI with no change, written back through utils.Xml, must still build.
        assertTrue(master("h0").setENI(eni(dir, "same.xml", config -> { })).build().success);
    }

    private void assertFailsWith(EtherCATMaster m, int code) {
        EtherCATMaster.BuildResult r = m.build();
        assertFalse(r.success);
        // The code is matched inside the bracketed text that build() appends to its message; the
        // full message is shown on failure.
        assertTrue(r.message.contains("(返回码: " + code + ")"), r.message);
        m.close();   // frees adapter h0 for the next master
    }
}
