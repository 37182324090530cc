package com.adventnet.me.opmanager.application.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaLoader;
import com.adventnet.persistence.WritableDataObject;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The topology observers the start makes once the server is up, each registering itself with the
 * topology module: a device whose type changes (told as a property update) reaches the application
 * discovery observer, which gives the device's host-resource details the new type; a resource
 * profile of the application discovery is run against a device.
 */
class TopoObserverJobTest {

    private static final String DEVICE = "observers-topo-device";

    @BeforeAll
    static void schema() throws Exception {
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
    }

    private static Criteria details() {
        return new Criteria(new Column("HRDetails", "AGENTNAME"), DEVICE, 0);
    }

    @Test
    void aTypeChangedReachesTheHostResourceDetails() throws Exception {
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        ManagedObject old = topo.getByName(DEVICE);
        if (old != null) {
            topo.deleteObject(old, false, true);
        }
        DataAccess.delete(details());
        // as OpManagerService.onMessage makes it
        ApplnDiscoveryFilter.getInstance();

        OpManagerObject device = new OpManagerObject();
        device.setName(DEVICE);
        device.setIpAddress("127.0.0.15");
        device.setType("Windows 2016");
        device.setCategory("Server");
        device.setClassname(OpManagerObject.class.getName());
        topo.addObject(device, false, false);
        DataObject d = new WritableDataObject();
        Row hr = new Row("HRDetails");
        hr.set("AGENTNAME", DEVICE);
        hr.set("USERNAME", "admin");
        hr.set("TYPE", "Windows 2016");
        d.addRow(hr);
        DataAccess.add(d);

        ManagedObject mo = topo.checkOut(DEVICE);
        mo.setType("Linux");
        assertTrue(topo.updateObject(mo, true, true));
        assertEquals("Linux", DataAccess.get("HRDetails", details()).getFirstRow("HRDetails").get("TYPE"));

        DataAccess.delete(details());
        topo.deleteObject(topo.getByName(DEVICE), false, true);
    }

    /**
     * A resource profile whose test group holds for the device (its type is Linux) adds the
     * resource's object, and the count of running profile tasks is back where it was once the
     * task ends.
     */
    @Test
    void aProfileThatHoldsLeavesTheTaskCountAsItWas() throws Exception {
        String xml = "<RESOURCE-TYPE ID=\"JobProfile\" topologyClass=\"\"><TEST-GROUP CONDITION=\"all\"><RESOURCE-TEST>"
                + "<OBJECT-PROPERTY-TEST><TEST-CASE testProperty=\"type\" testCondition=\"equals\" expectedValue=\"Linux\"/>"
                + "</OBJECT-PROPERTY-TEST></RESOURCE-TEST></TEST-GROUP></RESOURCE-TYPE>";
        Element profile = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        OpManagerObject device = new OpManagerObject();
        device.setName(DEVICE + "-profile");
        device.setIpAddress("127.0.0.16");
        device.setType("Linux");
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        int before = ConfigureTests.getNoOfTasks();
        ConfigureTests task = new ConfigureTests(device, profile);
        task.join(60000);
        try {
            assertNotNull(topo.getByName(DEVICE + "-profile_JobProfile_0"));
            assertEquals(before, ConfigureTests.getNoOfTasks());
        } finally {
            if (topo.getByName(DEVICE + "-profile_JobProfile_0") != null) {
                topo.deleteObject(topo.getByName(DEVICE + "-profile_JobProfile_0"), false, true);
            }
        }
    }
}
