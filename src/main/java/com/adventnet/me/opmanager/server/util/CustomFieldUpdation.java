/*
 * Keeps local table definitions in step with column additions sent through NOCServerCommAPI under
 * module and notification ID 19. A single instance registers itself as the listener when first
 * built. populateDatadictXml sends an XML notice naming a changed table, and setRequest handles
 * incoming table definitions. For each column in a received definition that the local table of the
 * same name lacks, setRequest runs an ALTER TABLE that adds it as a nullable column. Columns the
 * table already has are left unchanged.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CustomFieldUpdation implements ModuleListener
{
    private static CustomFieldUpdation cfUpdate = null;

    /**
     * Private, so every caller shares the instance from getInstance. A failed registration is only
     * logged, and the instance then gets no notifications.
     */
    private CustomFieldUpdation()
    {
        try
        {
            NOCServerCommAPI.getInstance().registerForNotification(19, this);
        }
        catch(Exception exp)
        {
            log("Error while registering for response for : DATADICTIONARY",exp);
        }
    }

    public static synchronized CustomFieldUpdation getInstance()
    {
        if(cfUpdate == null)
        {
            cfUpdate = new CustomFieldUpdation();
        }
        return cfUpdate;
    }

    public void populateDatadictXml(String tableName)
    {
        // The message has a Datadictionarychanges root carrying the region ID, with one Element
        // child that names the table and the notification type 19.
        Document doc = XmlParseUtil.createNewDocument();
        Element root = doc.createElement("Datadictionarychanges");
        root.setAttribute("regionID",NOCServerCommAPI.getInstance().getRegionID());
        doc.appendChild(root);
        Element request =  doc.createElement("Element");
        request.setAttribute("Datadictionarychanges" , "true");
        request.setAttribute("TableName",tableName);
        request.setAttribute("warmstart" , "false");
        request.setAttribute("notificationType", String.valueOf(19));
        root.appendChild(request);
        DataObject dataObject  = DataObjectUtil.getDataObject(root);
        NOCServerCommAPI.getInstance().sendData(dataObject,19,0);
    }

    public int getModuleID()
    {
        // Must match the ID registered in the constructor and used when sending.
        return 19;
    }

    public void setRequest(DataObject dataObject)
    {
        if(dataObject == null)
        {
            return;
        }
        try
        {
            // The table name comes from the user property tableName and the new definition from
            // the object data. A missing local definition, or object data of another type, ends in
            // an exception that the outer catch logs, and nothing is changed.
            Properties p = dataObject.getUserProperties();
            String table = p.getProperty("tableName");

            TableDefinition tabDefProbe = MetaDataUtil.getTableDefinitionByName(table);
            TableDefinition tabDef = (TableDefinition) dataObject.getObjectData();
            MetaDataUtil.getModuleNameOfTable(table);
            // Columns are paired by name. Each received column missing from the local list throws
            // IndexOutOfBoundsException, and that exception is what triggers its addition.
            List colProbe = tabDefProbe.getColumnNames();
            List col = tabDef.getColumnNames();
            int i = 0;
            while (i < col.size()) {
                ColumnDefinition central = tabDef.getColumnDefinitionByName(col.get(i).toString());
                try {
                    if (!colProbe.contains(col.get(i))) {
                        throw new IndexOutOfBoundsException();
                    }
                    ColumnDefinition probe = tabDefProbe.getColumnDefinitionByName(col.get(i).toString());
                    // When the columns with the same name do not match, nothing is changed.
                    if (central.matches(probe)) {
                    }
                } catch (IndexOutOfBoundsException iobExcep) {
                    // column exists only in the received definition, so add it to the local table
                    try {
                        String tableName = tabDef.getTableName();
                        String columnName = central.getColumnName();
                        AlterTableQuery alterQuery = new AlterTableQueryImpl(tableName, columnName, 1);
                        alterQuery.setColumnName(columnName);
                        String dataType = central.getDataType();
                        int maxLen = central.getMaxLength();
                        central.getDescription();
                        // Only DOUBLE keeps its type. Any other type, such as INTEGER, is added as
                        // CHAR with the received maximum length.
                        if (dataType.equals("DOUBLE")) {
                            alterQuery.setDataType("DOUBLE");
                        } else {
                            alterQuery.setDataType("CHAR");
                            alterQuery.setMaxLength(maxLen);
                        }
                        // Nullable, so existing rows need no value for the new column.
                        alterQuery.setNullable(true);
                        DataAccess.alterTable(alterQuery);
                    } catch (Exception ex) {
                        // A failed column is printed, and the loop goes on with the next one.
                        ex.printStackTrace();
                    }
                }
                i++;
            }
        }
        catch(Exception e)
        {
            log("Error while populating data for request : DATADICTIONARY",e);
        }
    }

    /**
     * Nothing is held that needs releasing.
     */
    public void shutDown()
    {
    }

    private void log(String msg, Exception e)
    {
        OpManagerLogger.DISTERR.fail(msg, e);
    }
}
