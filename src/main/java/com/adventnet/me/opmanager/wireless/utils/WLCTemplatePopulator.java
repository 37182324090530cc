/*
 * Each call of populateWLCTemplates parses the named file, then stores one row per qualifying
 * element through a delete followed by an add. Once every element is stored, it clears the
 * WLCOIDCacheUtils cache. updateWLCTemplatePopulator is separate and sets the
 * POPULATE_WLC_TEMPLATE setting to "false". Both methods log their failures rather than throw
 * them.
 */
package com.adventnet.me.opmanager.wireless.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads the WLC template mapping file (conf/dataobjects/WLCTemplates.xml) into the WLCTemplate
 * table: each element with a SYSOID attribute is one row, its attributes the columns (SYSOID,
 * WLCOBJECT, APOBJECT, VENDORNAME, TEMPLATEFILENAME). A row of the same SYSOID is replaced.
 */
public class WLCTemplatePopulator {

    /**
     * Created on first use inside the synchronized getInstance, so only one instance is ever made.
     */
    private static WLCTemplatePopulator templatePopulator = null;

    public static synchronized WLCTemplatePopulator getInstance() {
        if (templatePopulator == null) {
            templatePopulator = new WLCTemplatePopulator();
        }
        return templatePopulator;
    }

    private WLCTemplatePopulator() {
    }

    /** True when the file was read and every row stored. */
    public boolean populateWLCTemplates(String fileName) {
        try {
            // The name is resolved under FileConstants.CONF_DO_DIR, so callers pass only the file
            // name, such as "WLCTemplates.xml".
            File file = new File(FileConstants.CONF_DO_DIR + File.separator + fileName);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // With this feature a file containing a DOCTYPE declaration fails to parse, and the
            // method returns false.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = factory.newDocumentBuilder().parse(file);
            // The "*" tag matches every element at any depth, in document order, so nesting does
            // not matter.
            NodeList nodes = document.getElementsByTagName("*");
            int rows = 0;
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                NamedNodeMap attrs = node.getAttributes();
                if (attrs == null || attrs.getNamedItem("SYSOID") == null) {
                    continue;
                }
                String sysOID = attrs.getNamedItem("SYSOID").getNodeValue().trim();
                // The delete comes before the add so that reloading replaces a row instead of
                // duplicating it; if two elements share a SYSOID, the later one wins.
                DataAccess.delete(new Criteria(new Column("WLCTemplate", "SYSOID"), sysOID, QueryConstants.EQUAL));
                DataObject dobj = new WritableDataObject();
                Row row = new Row("WLCTemplate");
                for (int j = 0; j < attrs.getLength(); j++) {
                    Node attr = attrs.item(j);
                    // Attribute names are upper-cased to match the column names, so sysOid="x"
                    // sets SYSOID to "x".
                    row.set(attr.getNodeName().toUpperCase(), attr.getNodeValue().trim());
                }
                dobj.addRow(row);
                // Each row is stored on its own, so a failure partway through keeps the rows
                // already stored, returns false and skips the cache clear.
                DataAccess.add(dobj);
                rows++;
            }
            WLCOIDCacheUtils.getInstance().clearCache();
            OpManagerLogger.WIRELESS_OUT.log("WLCTemplatePopulator.populateWLCTemplates :: rows stored from " + fileName + " :: " + rows, 1);
            return true;
        } catch (Exception e) {
            OpManagerLogger.WIRELESS_ERR.fail("WLCTemplatePopulator.populateWLCTemplates :: cannot populate " + fileName, e);
            return false;
        }
    }

    /** Records that the templates were populated, so they are not populated again at the next start. */
    public void updateWLCTemplatePopulator() {
        try {
            UpdateQuery uq = new UpdateQueryImpl("WLCSettings");
            // If no row has this PROPNAME, nothing is updated.
            uq.setCriteria(new Criteria(new Column("WLCSettings", "PROPNAME"), "POPULATE_WLC_TEMPLATE", QueryConstants.EQUAL));
            uq.setUpdateColumn("PROPVAL", "false");
            DataAccess.update(uq);
        } catch (Exception e) {
            OpManagerLogger.WIRELESS_ERR.fail("WLCTemplatePopulator.updateWLCTemplatePopulator :: Exception", e);
        }
    }
}
