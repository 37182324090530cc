/*
 * Implements the TPIDaoInterface storage calls for the CMDB integrations by routing each one by
 * product name. "SDPOD" goes to SDPODDao, and any other name goes to SDPDao. Layer 2 device and
 * relationship calls go to TPIDao, or query TPILayer2DeviceMapping and TPIRelationshipSync
 * directly. Map and list results are copied into new HashMaps or ArrayLists before they are
 * returned. The methods that catch exceptions return an empty or partial collection, or log, so
 * their callers cannot tell a failure from no data; the calls passed straight through keep the
 * behaviour of the DAO they call.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.service.tpiservice.dao.TPIDao;
import com.adventnet.me.opmanager.service.tpiservice.dao.TPIDaoInterface;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The product's store for the CMDB integrations: device to CI mappings of ServiceDesk Plus
 * (AssetidMoidMap) and ServiceDesk Plus Cloud (SDPODAssetMap, SDPODCITypes), and the layer 2
 * devices and relationships in the TPI tables. Read failures give empty results, write failures
 * are logged.
 */
public class TPIGenericDao implements TPIDaoInterface
{
    /**
     * Shared logger for write failures, logged at INFO with the item's name.
     */
    private static final Logger TPILOGERR = Logger.getLogger("com.adventnet.opmanager.tpilogerr");

    /**
     * Only the exact, case-sensitive name SDPOD selects the cloud tables. Null or any other value,
     * such as "sdpod", is treated as on-premises.
     */
    private static boolean isCloud(String productName)
    {
        return "SDPOD".equals(productName);
    }

    public HashMap getAssetMappings(String productName)
    {
        // The cloud map is copied as SDPODDao returns it. The on-premises Long MO ids are turned
        // into Strings, so key 101L becomes "101".
        HashMap retMap = new HashMap();
        if (isCloud(productName))
        {
            retMap.putAll(SDPODDao.getInstance().getMOIDVsCIID());
        }
        else
        {
            for (Map.Entry<Long, Long> entry : SDPDao.getAssetsinSDPTable().entrySet())
            {
                retMap.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        return retMap;
    }

    public HashMap getCIIDVsMOIDMap(String productName)
    {
        HashMap retMap = new HashMap();
        if (isCloud(productName))
        {
            retMap.putAll(SDPODDao.getInstance().getCIIDVsMOIDMap());
        }
        else
        {
            retMap.putAll(SDPDao.getCIIDVsMOIDMap());
        }
        return retMap;
    }

    public void addAssetMapping(String productName, Long moid, Long ciid)
    {
        if (isCloud(productName))
        {
            // Both stores take the MO id and the CI id as Longs.
            SDPODDao.addAssetDetailinDB(moid, ciid);
        }
        else
        {
            SDPDao.addAssetDetailinDB(moid, ciid);
        }
    }

    public String getCITypeID(String productName, String category)
    {
        // Only the cloud product has CI types, so any other product gets an empty string, not
        // null.
        return isCloud(productName) ? SDPODDao.getInstance().getCITypeID(category) : "";
    }

    public String getCIApiName(String productName, String category)
    {
        // Likewise, an empty string for any product but SDPOD.
        return isCloud(productName) ? SDPODDao.getInstance().getCIApiName(category) : "";
    }

    public List getSyncedNonMODevicesForTPI(long tpiID)
    {
        return TPIDao.getInstance().getSyncedNonMODevicesForTPI(tpiID);
    }

    public void addL2DeviceMapping(long tpiid, String ciid, String name)
    {
        try
        {
            // A failure is logged at INFO with the device name and not rethrown, so the caller
            // carries on unaware.
            TPIDao.getInstance().addL2DeviceMapping(tpiid, ciid, name);
        }
        catch (Exception e)
        {
            TPILOGERR.log(Level.INFO, "TPI :: Unable to store the layer 2 device " + name + " " + e.getMessage());
        }
    }

    public HashMap getALLNonMODeviceCIID(long tpiid)
    {
        HashMap retMap = new HashMap();
        try
        {
            // Copied into a new map; on failure the caller receives an empty map.
            retMap.putAll(TPIDao.getInstance().getALLNonMODeviceCIID(tpiid));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return retMap;
    }

    public HashMap getCIIDVsL2Name(long tpiid)
    {
        HashMap retMap = new HashMap();
        try
        {
            SelectQuery sq = new SelectQueryImpl(new Table("TPILayer2DeviceMapping"));
            sq.addSelectColumn(new Column("TPILayer2DeviceMapping", "*"));
            // Limited to the mappings of this integration instance by TPIID.
            sq.setCriteria(new Criteria(new Column("TPILayer2DeviceMapping", "TPIID"), tpiid, QueryConstants.EQUAL));
            DataObject obj = DataAccess.get(sq);
            Iterator<Row> rows = obj.getRows("TPILayer2DeviceMapping");
            while (rows.hasNext())
            {
                Row row = rows.next();
                // Rows missing either the CI id or the device name are skipped. Both are stored as
                // text, and a repeated CIID keeps the last row read.
                if (row.get("CIID") != null && row.get("L2DeviceName") != null)
                {
                    retMap.put(row.get("CIID").toString(), row.get("L2DeviceName").toString());
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return retMap;
    }

    public void deleteNonMODeviceFromTable(long tpiid, String deviceName)
    {
        TPIDao.getInstance().deleteNonMODeviceFromTable(tpiid, deviceName);
    }

    public List getTPIRelationshipData(Long tpiid, String source)
    {
        return TPIDao.getInstance().getTPIRelationshipData(tpiid, source);
    }

    public long getRelationshipID(Long tpiid, String parent, String child)
    {
        return TPIDao.getInstance().getRelationshipID(tpiid, parent, child);
    }

    public void addTPIRelationshipMapping(long tpiid, Long rel_id, String parent, String child, String type, long updatedTime, boolean isInverse, String source)
    {
        try
        {
            // Failures are logged with the parent-child pair and not rethrown.
            TPIDao.getInstance().addTPIRelationshipMapping(tpiid, rel_id, parent, child, type, updatedTime, isInverse, source);
        }
        catch (Exception e)
        {
            TPILOGERR.log(Level.INFO, "TPI :: Unable to store the relationship " + parent + "-" + child + " " + e.getMessage());
        }
    }

    public ArrayList getAllRelIDforDevice(long tpiid, String deviceDetail)
    {
        // The list returned by TPIDao is copied into a new ArrayList.
        return new ArrayList(TPIDao.getInstance().getAllRelIDforDevice(tpiid, deviceDetail));
    }

    public ArrayList getAllRelIDforDeviceWithUplink(long tpiid, String moid)
    {
        ArrayList toRet = new ArrayList();
        try
        {
            SelectQuery sq = new SelectQueryImpl(new Table("TPIRelationshipSync"));
            sq.addSelectColumn(new Column("TPIRelationshipSync", "*"));
            // Matches relationships of this instance whose source is UPLINK and whose child is
            // this device. The moid is compared as given against CHILD_DEVICE.
            Criteria crit = new Criteria(new Column("TPIRelationshipSync", "TPIID"), tpiid, QueryConstants.EQUAL)
                    .and(new Criteria(new Column("TPIRelationshipSync", "CHILD_DEVICE"), moid, QueryConstants.EQUAL))
                    .and(new Criteria(new Column("TPIRelationshipSync", "SOURCE"), "UPLINK", QueryConstants.EQUAL));
            sq.setCriteria(crit);
            DataObject obj = DataAccess.get(sq);
            Iterator<Row> rows = obj.getRows("TPIRelationshipSync");
            while (rows.hasNext())
            {
                Row row = rows.next();
                // Each relationship becomes a map of its id, parent and child as Strings.
                // String.valueOf turns a null column into the text "null".
                Map<String, String> details = new HashMap<String, String>();
                details.put("REL_ID", String.valueOf(row.get("REL_ID")));
                details.put("PARENT_DEVICE", String.valueOf(row.get("PARENT_DEVICE")));
                details.put("CHILD_DEVICE", String.valueOf(row.get("CHILD_DEVICE")));
                toRet.add(details);
            }
        }
        catch (Exception e)
        {
            // The cause is printed, and the list gathered so far is returned. It is empty when the
            // query itself fails.
            e.printStackTrace();
        }
        return toRet;
    }

    public void deleteSyncFromTable(String relID)
    {
        TPIDao.getInstance().deleteSyncFromTable(relID);
    }
}
