/*
 * Persists and reads the ServiceNow integration's mappings through DataAccess. Incidents are
 * stored as rows of ServiceNowTicketDetails keyed by the incident sys_id, and CIs as rows of
 * ServiceNowAssetMap keyed by MO id. Callers reach the instance methods through getInstance, while
 * the per-row deletes, the entity lookup, the property read and the probe-name read are static and
 * need no instance. The per-row deletes print and swallow their exceptions, so the caller never
 * learns of a failed cleanup; the whole-table deletes, the CI update and getEntityOfTicket throw
 * instead.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.service.tpiservice.dao.TPIDao;
import com.adventnet.me.opmanager.service.tpiservice.handler.ServiceNowTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAsset;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowRequest;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The incidents raised for alarms (ServiceNowTicketDetails: incident sys_id, alarm entity and
 * alarm create time) and the CIs synced for devices (ServiceNowAssetMap: MO id, name and CI
 * sys_id).
 */
public class ServiceNowDao
{
    private static final Logger TPILOGERR = Logger.getLogger("com.adventnet.opmanager.tpilogerr");

    /**
     * Lazily created shared instance, filled in by the first call to getInstance.
     */
    private static ServiceNowDao handle = null;

    /**
     * The first null check avoids taking the lock once the instance exists; the second, inside the
     * lock, makes a thread that waited reuse the instance the first thread made instead of
     * replacing it.
     */
    public static ServiceNowDao getInstance()
    {
        if (handle == null)
        {
            synchronized (ServiceNowDao.class)
            {
                handle = (handle == null) ? new ServiceNowDao() : handle;
            }
        }
        return handle;
    }

    /**
     * The value of a ServiceNow integration property: from the running service's settings, or
     * the stored settings before the service is up; null when it is not set.
     */
    public static String getAddonPropValue(String property)
    {
        // The running service's settings win. Its absence, or a service without settings, falls
        // back to the stored record of the SERVICENOW integration.
        TPISettings settings = null;
        if (ServiceNowTPIHandler.getInstance().getService() != null)
        {
            settings = ServiceNowTPIHandler.getInstance().getService().getTpiSettings();
        }
        if (settings == null)
        {
            settings = TPIDao.getInstance().getTPISerivce("SERVICENOW");
        }
        // With no running service and no stored integration, both sources are null and the result
        // is null rather than an exception.
        return settings != null ? settings.getTPIPropValueWithKey(property) : null;
    }

    /**
     * Records the incident raised for the alarm (its entity and create time).
     */
    public void addTicketSysIDInDB(ServiceNowRequest request)
    {
        try
        {
            // An incident without a sys_id cannot be keyed, so nothing is stored. The ID column is
            // what deleteInvalidRequestID and getEntityOfTicket match on.
            if (request == null || request.getSys_id() == null || request.getSys_id().isEmpty())
            {
                return;
            }
            DataObject dataObject = DataAccess.constructDataObject();
            Row row = new Row("ServiceNowTicketDetails");
            row.set("ID", request.getSys_id());
            // Entity is the column that removeTicketMappingForEntity matches when the alarm's
            // mappings are dropped.
            row.set("Entity", request.getAlarmId());
            row.set("Time", request.getSys_created_on());
            dataObject.addRow(row);
            DataAccess.add(dataObject);
        }
        catch (Exception e)
        {
            // The failure is only logged at INFO, so the caller is not told that the incident was
            // not recorded.
            TPILOGERR.log(Level.INFO, "SERVICENOW :: Unable to store the incident " + request.getSys_id() + " " + e.getMessage());
        }
    }

    public void removeTicket(ServiceNowRequest request)
    {
        // Delegates to the static delete by sys_id, so errors are printed and swallowed there.
        deleteInvalidRequestID(request.getSys_id());
    }

    public static void deleteInvalidRequestID(String sysId)
    {
        try
        {
            // Removes every row with this sys_id; no match is not an error.
            DataAccess.delete(new Criteria(new Column("ServiceNowTicketDetails", "ID"), sysId, QueryConstants.EQUAL));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void removeTicketMappingForEntity(String entity)
    {
        try
        {
            // Removes all incidents mapped to the alarm entity, however many were recorded for it.
            DataAccess.delete(new Criteria(new Column("ServiceNowTicketDetails", "Entity"), entity, QueryConstants.EQUAL));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The alarm entity of the incident, or "" when the incident is not mapped.
     */
    public static String getEntityOfTicket(String sysId) throws Exception
    {
        // A sys_id with no row gives a null row and so "" rather than null. Unlike the delete
        // helpers, a read failure propagates to the caller.
        DataObject obj = DataAccess.get("ServiceNowTicketDetails", new Criteria(new Column("ServiceNowTicketDetails", "ID"), sysId, QueryConstants.EQUAL));
        Row row = obj.getRow("ServiceNowTicketDetails");
        return row != null && row.get("Entity") != null ? (String) row.get("Entity") : "";
    }

    public void deleteMappedTickets() throws Exception
    {
        // A DeleteQuery with no criteria clears the whole table, dropping every incident mapping.
        // Errors reach the caller.
        DeleteQuery delete = new DeleteQueryImpl("ServiceNowTicketDetails");
        DataAccess.delete(delete);
    }

    /**
     * Stores or replaces the CI of the device.
     */
    public void updateAssetinMappingTable(String name, String moid, String sysId) throws Exception
    {
        // A non-numeric MO id throws NumberFormatException here, before anything is deleted.
        Long moidValue = Long.valueOf(moid);
        // Deleting before adding keeps at most one CI per MO id. The two are separate calls, so a
        // failed add leaves the device with no mapping.
        DataAccess.delete(new Criteria(new Column("ServiceNowAssetMap", "MOID"), moidValue, QueryConstants.EQUAL));
        DataObject dataObject = DataAccess.constructDataObject();
        Row row = new Row("ServiceNowAssetMap");
        row.set("MOID", moidValue);
        row.set("NAME", name);
        row.set("SYSID", sysId);
        dataObject.addRow(row);
        DataAccess.add(dataObject);
    }

    public static void deleteAssetinMappingTable(ServiceNowAsset asset)
    {
        try
        {
            // Matches the MO id returned by the asset's getMoid. Errors are printed and swallowed.
            DataAccess.delete(new Criteria(new Column("ServiceNowAssetMap", "MOID"), asset.getMoid(), QueryConstants.EQUAL));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void deleteMappedAssets() throws Exception
    {
        // No criteria, so every device-to-CI mapping is removed. Errors reach the caller.
        DeleteQuery delete = new DeleteQueryImpl("ServiceNowAssetMap");
        DataAccess.delete(delete);
    }

    /**
     * The name of the probe (site) that monitors a device, or null when unknown.
     */
    public static String getProbeName(Object siteID)
    {
        try
        {
            // A null site returns null without querying.
            if (siteID == null)
            {
                return null;
            }
            // The site id may arrive as any object, so it is turned into text and parsed as a
            // Long. For example, Integer 3 and "3" both become 3L; a non-numeric value throws and
            // is logged below.
            DataObject obj = DataAccess.get("RegionalServerInfo", new Criteria(new Column("RegionalServerInfo", "STARTID"), Long.valueOf(String.valueOf(siteID)), QueryConstants.EQUAL));
            Row row = obj.getRow("RegionalServerInfo");
            // No RegionalServerInfo row whose STARTID equals the site gives null.
            return row != null ? (String) row.get("NAME") : null;
        }
        catch (Exception e)
        {
            TPILOGERR.log(Level.INFO, "SERVICENOW :: Unable to read the probe name of site " + siteID + " " + e.getMessage());
            return null;
        }
    }
}
