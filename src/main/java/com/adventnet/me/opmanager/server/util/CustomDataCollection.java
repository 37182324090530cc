/*
 * Applies batches of data collection definitions, one Properties object per Vector element,
 * sending each to the WMIPolledData table or to GraphInfoDBUtil as isWMI decides. Each definition
 * is handled in its own try block, so one that fails is logged and the rest of the batch still
 * runs. The methods return nothing, so callers see failures only in the log.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.hostresource.WMIClassCacheHandler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.Properties;
import java.util.Vector;

/**
 * Adds, edits and deletes data collection definitions: a definition with a COLLECTDATANAME is a
 * WMI data collection (WMIPolledData), any other is a graph definition (kept by GraphInfoDBUtil,
 * named by "name").
 */
public class CustomDataCollection {

    private static CustomDataCollection instance = null;

    /**
     * Lazily creates the one shared instance; the method is synchronized so that concurrent first
     * calls cannot create two.
     */
    public static synchronized CustomDataCollection getInstance() {
        if (instance == null) {
            instance = new CustomDataCollection();
        }
        return instance;
    }

    /**
     * Only the key's presence matters, so a definition whose COLLECTDATANAME is an empty string
     * still counts as WMI.
     */
    private static boolean isWMI(Properties props) {
        return props.getProperty("COLLECTDATANAME") != null;
    }

    public void addDataToPolls(Vector definitions) {
        for (Object o : definitions) {
            // This cast sits outside the try block, so an element that is not a Properties throws
            // ClassCastException and ends the whole batch.
            Properties props = (Properties) o;
            try {
                if (isWMI(props)) {
                    // The clone is a separate Properties table, so entries the callee adds or
                    // removes do not change the caller's definition.
                    com.adventnet.me.opmanager.wmi.ConfigureWMIPolledData.addWMIPolledData((Properties) props.clone());
                } else if (!GraphInfoDBUtil.getInstance().doesGraphExist(props.getProperty(GraphConstants.GRAPHNAME))) {
                    GraphInfoDBUtil.getInstance().addSingleGraphInfo(props);
                } else {
                    OpManagerLogger.printLog(2, "CustomDataCollection :: " + props.getProperty(GraphConstants.GRAPHNAME) + " exists already");
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(1, "CustomDataCollection :: Unable to add " + props, e);
            }
        }
    }

    public void editDataToPolls(Vector definitions) {
        for (Object o : definitions) {
            Properties props = (Properties) o;
            try {
                if (isWMI(props)) {
                    String name = props.getProperty("COLLECTDATANAME");
                    // Each column is updated only when its key is present, so a partial definition
                    // changes just the given fields.
                    if (props.getProperty("EXPRESSION") != null) {
                        OpManagerDBUtil.updateRows("update WMIPolledData set EXPRESSION=? where COLLECTDATANAME=?", props.getProperty("EXPRESSION"), name);
                    }
                    if (props.getProperty("INSTANCE") != null) {
                        OpManagerDBUtil.updateRows("update WMIPolledData set INSTANCE=? where COLLECTDATANAME=?", props.getProperty("INSTANCE"), name);
                    }
                    if (props.getProperty("CRITERIA") != null) {
                        OpManagerDBUtil.updateRows("update WMIPolledData set CRITERIA=? where COLLECTDATANAME=?", props.getProperty("CRITERIA"), name);
                        // The cached criteria of the WMI class are updated along with the table
                        // row; EXPRESSION and INSTANCE changes get no such cache update.
                        WMIClassCacheHandler.getInstance().updateCriteriaInWMIClassCache(name, props.getProperty("CRITERIA"));
                    }
                } else {
                    GraphInfoDBUtil.getInstance().editSingleGraphInfo(props);
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(1, "CustomDataCollection :: Unable to edit " + props, e);
            }
        }
    }

    public void deleteDataToPolls(Vector definitions) {
        for (Object o : definitions) {
            Properties props = (Properties) o;
            try {
                if (isWMI(props)) {
                    // Removes every WMIPolledData row with this name.
                    OpManagerDBUtil.updateRows("delete from WMIPolledData where COLLECTDATANAME=?", props.getProperty("COLLECTDATANAME"));
                } else {
                    GraphInfoDBUtil.getInstance().deleteSingleGraphInfo(props.getProperty(GraphConstants.GRAPHNAME));
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(1, "CustomDataCollection :: Unable to delete " + props, e);
            }
        }
    }
}
