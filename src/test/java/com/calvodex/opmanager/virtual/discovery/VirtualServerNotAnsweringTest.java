package com.calvodex.opmanager.virtual.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.DiscoveryApiUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaLoader;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.virtual.util.VMDiscoveryStatus;
import com.calvodex.opmanager.virtual.vmware.util.VMwareCredInfo;
import com.calvodex.opmanager.virtual.vmware.util.VMwareCredentialUtil;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Adding a vCenter or a XenServer pool master whose address does not answer (no virtual host is
 * here; nothing listens at the credential's port): the credential test of the add gives
 * "not reachable", the inventory read after the add gives the discovery failure, and the Xen
 * discovery is not queued and tells why.
 */
class VirtualServerNotAnsweringTest {

    static final String VMWARE_CRED = "virtjob-vmware-credential";
    static final String XEN_CRED = "virtjob-xen-credential";
    static int closedPort;

    @BeforeAll
    static void credentials() throws Exception {
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
        // The socket is closed when the block ends, so nothing listens at closedPort when the
        // credentials are tried.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = closed.getLocalPort();
        }
        clean();
        // "VMware" and "Citrix" are the credential types that the VMware and Xen lookups select
        // by.
        addCredential(VMWARE_CRED, "VMware", closedPort);
        addCredential(XEN_CRED, "Citrix", closedPort);
    }

    /** Removes the test's credentials. */
    @AfterAll
    static void clean() throws Exception {
        // Runs both before and after the tests. It deletes nothing when neither credential exists.
        DataAccess.delete(new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), new String[] {VMWARE_CRED, XEN_CRED}, QueryConstants.IN));
    }

    /**
     * A web service credential as the user saves it (VMware and XenServer keep theirs alike); no
     * operation of the program adds one (only storage and REST API credentials have theirs), so its
     * rows are written here.
     */
    static void addCredential(String name, String type, int port) throws Exception {
        DataObject dobj = new WritableDataObject();
        Row cred = new Row("CredentialManager");
        cred.set("CREDENTIALNAME", name);
        cred.set("TYPE", type);
        dobj.addRow(cred);
        Row vi = new Row("VICredential");
        vi.set("CRED_ID", cred.get("CREDENTIALID"));
        vi.set("USERNAME", "root");
        vi.set("PASSWORD", "virtjob-secret");
        vi.set("PROTOCOL", "https");
        vi.set("PORT", port);
        vi.set("TIMEOUT", 5);
        dobj.addRow(vi);
        DataAccess.add(dobj);
    }

    @Test
    void vCenterThatDoesNotAnswerIsNotReachable() throws Exception {
        List<VMwareCredInfo> creds = VMwareCredentialUtil.getVMwareCredList(new String[] {VMWARE_CRED});
        // The credential list must read back the port written in addCredential.
        assertEquals(closedPort, creds.get(0).getPort());
        String result = VMwareCredentialUtil.checkWebService("127.0.0.1", creds.get(0), false, true);
        assertEquals(VMwareCredentialUtil.UNREACHABLE, result);
        assertEquals(NmsUtil.GetString("webclient.admin.addnode.error.notreachable"), VMwareCredentialUtil.getInstance().getErrorMessage(result));

        // The inventory read after the add gives the discovery failure and no entity details.
        Map inventory = new DiscoveryApiUtil().getVMwareInventoryDevices("127.0.0.1", "127.0.0.1", new String[] {VMWARE_CRED}, "VMware-vCenter");
        assertEquals(NmsUtil.GetString("webclient.virtual.discovery.failed"), inventory.get("ErrorMessage"));
        assertNull(inventory.get("entitydetails"));
    }

    @Test
    void xenPoolMasterThatDoesNotAnswerIsNotQueued() throws Exception {
        Properties result = VMManagerDiscoveryUtil.checkForXenDiscovery("127.0.0.1", "127.0.0.1", new String[] {XEN_CRED}, 1);
        assertEquals("false", result.getProperty("success"));
        assertEquals("Unable to establish session", result.getProperty("message"));
        assertNull(result.getProperty("status"));
        // The address must not be left queued as in progress.
        assertNotEquals("INPROGRESS", VMDiscoveryStatus.getInstance().getStatus("127.0.0.1"));
    }
}
