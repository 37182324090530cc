/*
 * Writes WMI polled-data definitions to the WMIPolledData table, adding a WMIClass row when
 * needed, and keeps WMIClassCacheHandler's cache in step. Edits and deletes are passed to
 * CustomDataCollection inside one-element Vectors. The two criteria methods convert between a
 * comma-separated list of names and a string of Name='...' terms joined by "or". Both methods work
 * through the cache entry for the collect data name.
 */
package com.adventnet.me.opmanager.wmi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.hostresource.WMIClassCache;
import com.adventnet.me.opmanager.server.hostresource.WMIClassCacheHandler;
import com.adventnet.me.opmanager.server.util.CustomDataCollection;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Adds, edits and deletes WMI polled data (collect data names).
 * addWMIPolledData() reads these keys from the given Properties:
 * COLLECTDATANAME, EXPRESSION, CRITERIA (optional), INSTANCE (optional) and
 * either CLASSID or NAMESPACE and CLASSNAME.
 */
public class ConfigureWMIPolledData {
    public static void addWMIPolledData(Properties polledDataProps) throws Exception {
        try {
            // The copy is taken before the remove calls below strip keys from the caller's
            // Properties, so the cache receives the full original set while the caller's object is
            // left without those keys.
            Properties wmiProps = (Properties)polledDataProps.clone();
            String collectDataName = (String)polledDataProps.remove("COLLECTDATANAME");
            Object classId = polledDataProps.remove("CLASSID");
            String expression = (String)polledDataProps.remove("EXPRESSION");
            String criteria = (String)polledDataProps.remove("CRITERIA");
            String instance = (String)polledDataProps.remove("INSTANCE");
            DataObject exchangePolledDataDo = new WritableDataObject();
            // Without CLASSID, the class is resolved from namespace and class name: an existing
            // WMIClass row supplies the id, otherwise a new row is added.
            if(classId == null) {
                String nameSpace = (String)polledDataProps.remove("NAMESPACE");
                String className = (String)polledDataProps.remove("CLASSNAME");
                Criteria nameSpaceCri = new Criteria(new Column("WMIClass","NAMESPACE"),nameSpace,QueryConstants.EQUAL);
                Criteria classNameCri = new Criteria(new Column("WMIClass","CLASSNAME"),className,QueryConstants.EQUAL);
                DataObject wmiClassDo = DataAccess.get("WMIClass",nameSpaceCri.and(classNameCri));
                if(wmiClassDo.containsTable("WMIClass")) {
                    Row wmiClassRow = wmiClassDo.getFirstRow("WMIClass");
                    classId = wmiClassRow.get("CLASSID");
                }
                else {
                    Row wmiClassRow  = new Row("WMIClass");
                    wmiClassRow.set("NAMESPACE",nameSpace);
                    wmiClassRow.set("CLASSNAME",className);
                    // The new WMIClass row goes into the same DataObject as the polled-data row,
                    // so one DataAccess.add writes both.
                    exchangePolledDataDo.addRow(wmiClassRow);
                    classId = wmiClassRow.get("CLASSID");
                }
            }
            Row wmiPolledDataRow = new Row("WMIPolledData");
            wmiPolledDataRow.set("COLLECTDATANAME",collectDataName);
            wmiPolledDataRow.set("CLASSID",classId);
            wmiPolledDataRow.set("EXPRESSION",expression);
            if(criteria!=null) {
                wmiPolledDataRow.set("CRITERIA", criteria);
            }
            if(instance!=null) {
                wmiPolledDataRow.set("INSTANCE",instance);
            }
            exchangePolledDataDo.addRow(wmiPolledDataRow);
            DataAccess.add(exchangePolledDataDo);
            // The cache is updated only after the database add returns; a failed add skips this
            // step.
            WMIClassCacheHandler.getInstance().addToWMIClassCache(wmiProps);
        }
        catch (Exception e) {
            e.printStackTrace();
            // Exceptions are printed and then rethrown unchanged, so the caller still sees the
            // failure.
            throw e;
        }
    }

    /**
     * Wraps the single Properties in a Vector because CustomDataCollection works on a list of
     * entries.
     */
    public static void updateWMIPolledData(Properties polledDataProps) {
        Vector polledData = new Vector();
        polledData.add(polledDataProps);
        CustomDataCollection.getInstance().editDataToPolls(polledData);
    }

    public static void deleteWMIPolledData(Properties polledDataProps) {
        Vector polledData = new Vector();
        polledData.add(polledDataProps);
        CustomDataCollection.getInstance().deleteDataToPolls(polledData);
    }

    /**
     * Turns stored criteria into a comma list, for example " Name='C:' or Name='D:' ": the first
     * replace gives " Name='C:,'D:' ", the second strips Name=' and the quotes, leaving "C:,D: ",
     * and trim gives "C:,D:". The third replace halves doubled backslashes.
     */
    public static String getCriteriaForCollectDataName(String collectdataname) {
        String criteria ="";
        WMIClassCache wmiCache = WMIClassCacheHandler.getInstance().getWMIClassCache(collectdataname);
        criteria = wmiCache.getCriteria();
        criteria = criteria.replaceAll("'\\s*or\\s*Name=",",").replaceAll("\\s*Name='|'","").replaceAll("\\\\\\\\","\\\\").trim();
        return criteria;
    }

    public static void updateCriteriaForCollectDataName(String collectdataname,String storeLoc) {
        try {
            WMIClassCache wmiCache = WMIClassCacheHandler.getInstance().getWMIClassCache(collectdataname);
            if (wmiCache != null){
                // Backslashes are doubled here, which getCriteriaForCollectDataName undoes when
                // reading.
                storeLoc = storeLoc.replaceAll("\\\\","\\\\\\\\").trim(); // double each backslash
                String criteria = "";
                String orSep="";
                StringTokenizer storeLocationToks = new StringTokenizer(storeLoc,",");
                while (storeLocationToks.hasMoreTokens()) {
                    String infStrLoc = storeLocationToks.nextToken().trim();
                    // Input "C:,D:" builds " Name='C:' or Name='D:' ", with no "or" before the
                    // first term.
                    criteria = criteria + orSep +" Name='"+infStrLoc+"' ";
                    orSep = "or"; // NO I18N
                }
                // Exact string comparison: the row and cache are written only when the rebuilt
                // text differs at all, including in whitespace.
                if (!criteria.equals(wmiCache.getCriteria())) {
                    DataObject dObj = DataAccess.get("WMIPolledData",new Criteria(new Column("WMIPolledData","COLLECTDATANAME"),collectdataname,QueryConstants.EQUAL));
                    Row row = dObj.getRow("WMIPolledData");
                    // With no matching row, neither the database nor the cache is changed.
                    if (row != null) {
                        row.set("CRITERIA", criteria);
                        dObj.updateRow(row);
                        DataAccess.update(dObj);
                        WMIClassCacheHandler.getInstance().updateCriteriaInWMIClassCache(collectdataname,criteria);
                    }
                }
            }
        }
        catch (Exception e) {
            // Failures are printed and swallowed, so callers get no sign that the update did not
            // happen.
            e.printStackTrace();
        }
    }
}
