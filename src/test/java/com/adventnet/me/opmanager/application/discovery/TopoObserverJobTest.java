package com.adventnet.me.opmanager.application.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The topology observers the start makes once the server is up, each registering itself with the
 * topology module: a device whose type changes (told as a property update) reaches the application
 * discovery observer, which gives the device's host-resource details the new type.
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
        // The name is fixed, and the cleanup at the end is not in a finally, so a failed run can
        // leave the device and its row; they go first.
        ManagedObject old = topo.getByName(DEVICE);
        if (old != null) {
            topo.deleteObject(old, false, true);
        }
        DataAccess.delete(details());
        // as OpManagerService.onMessage makes it
        ApplnDiscoveryFilter.getInstance();

        // The device and its host-resource row start with the same type; only the observer can
        // make the row's type Linux.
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
        // The type change goes out as a property update, which the observer made above receives,
        // and it writes the new type into HRDetails.
        assertTrue(topo.updateObject(mo, true, true));
        assertEquals("Linux", DataAccess.get("HRDetails", details()).getFirstRow("HRDetails").get("TYPE"));

        // Reached only when the assertions pass; otherwise the next run removes them at its start.
        DataAccess.delete(details());
        topo.deleteObject(topo.getByName(DEVICE), false, true);
    }
}
