/*
 * Singleton that registers with the topology API as observer and listener; its update methods do
 * nothing. deleteObject reads the PROPS and DATA children of a deleted object's XML node and turns
 * them into a names string. It passes that string to ScheduleReportUtil.deleteReportsForMO so
 * matching scheduled reports are removed.
 */
package com.adventnet.me.opmanager.server.ScheduleReports;

import com.adventnet.me.opmanager.server.util.ScheduleReportUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoListener;
import com.adventnet.nms.topodb.TopoObserver;
import com.adventnet.nms.util.XMLNode;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ScheduleReportDeletionListener implements TopoObserver, TopoListener {

    private static ScheduleReportDeletionListener handle = null;
    private static int counter=0;

    /**
     * Registration happens on construction; if addTopoListener throws, the trace is printed and
     * the instance is still created.
     */
    private ScheduleReportDeletionListener() {
        NmsWrapperUtil.registerWithTopoAPI(this);
        try {
        NmsWrapperUtil.getTopoAPI().addTopoListener(this);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lazy creation: the first call constructs and registers the instance, and later calls return
     * it until releaseResources clears it.
     */
    public static ScheduleReportDeletionListener getInstance() {
        if (handle == null) {

            handle = new ScheduleReportDeletionListener();
        }

        return handle;
    }

    @Override
    public void update(String type, ManagedObject mo) throws RemoteException  {
    }

    public void update(String type, String name) throws RemoteException  {
    }


    public boolean deleteObject(XMLNode node) {

        Hashtable attributes = null;
        Vector childNodes = node.getChildNodes();
        Hashtable dataAttributes = null;
        String deviceNames = null;

        // If several PROPS or DATA children exist, the last one of each kind wins.
        for (Enumeration en = childNodes.elements(); en.hasMoreElements();) {
            XMLNode child = (XMLNode) en.nextElement();
            if (child != null) {
                if (child.getNodeName().equalsIgnoreCase("PROPS")) {
                    attributes = child.getAttributeList();
                } else if (child.getNodeName().equalsIgnoreCase("DATA")) {
                    dataAttributes = child.getAttributeList();
                }
            }
        }

        // PROPS takes precedence; DATA is read only when no PROPS child was found.
        if (attributes != null) {
            String moName = (String) attributes.get("parentkey");
            if (moName != null) {
                // A single device name, for example router1.
                deviceNames = moName;
            }
            String isNode = (String) attributes.get("isNode");
            // For a node, the parentkey name is replaced by a comma list of every node in
            // parentNet; if the lookup fails or returns none, getStringList gives null and nothing
            // is deleted.
            if (isNode != null && isNode.equals("true")) {
                String parentNet = (String) attributes.get("parentNet");
                Vector nodeList = null;
                try {
                    nodeList = NmsWrapperUtil.getTopoAPI().getNodesOfNetwork(parentNet);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                deviceNames = getStringList(nodeList);
            }
        } else if (dataAttributes != null) {
            // The sqlQuery value itself is passed on as the names string.
            String intfQuery = (String) dataAttributes.get("sqlQuery");
            if (intfQuery != null) {
                deviceNames = intfQuery;
            }
        }

        // Null means nothing usable was found, so no deletion call is made; the method still
        // returns true.
        if (deviceNames != null) {
            ScheduleReportUtil.getInstance().deleteReportsForMO(deviceNames);
        }

        return true;
    }


    /**
     * Joins names as a comma list, as deleteReportsForMO takes them: [a, b] gives a,b. Returns null
     * for a null or empty vector.
     */
    private String getStringList(Vector v) {
        int size = 0, j = 2;
        if (v == null || (size = v.size()) == 0) {
            return null;
        }

        StringBuffer sb = null;

        // Seeding with the first element places commas only between names, as in a,b,c.
        sb = new StringBuffer((String) v.elementAt(0));
        for (int i = 1; i < size; i++) {
            sb.append(",").append((String) v.elementAt(i));
        }

        return sb.toString();

    }

    /**
     * Drops only the singleton reference; the next getInstance builds and registers a new
     * instance.
     */
    public static void releaseResources() {
        handle = null;
    }
 }
