package com.adventnet.me.opmanager.service.tpiservice.model.sdp.xml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A device as a configuration item of the on-premise service desk's CMDB: its CI name and type,
 * product, the MSP account and site it belongs to, its attributes (by their CMDB names), the
 * device's MO id and, once synced, its CI id. It turns into the XML record of the CMDB API.
 */
public class SDPAssetRecord {

    /**
     * Insertion order is kept, so the XML parameters follow the order in which the subclass
     * constructor put them. A re-put key stays at its first position.
     */
    protected final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private String moID;
    private Long ciId;
    private String ciType;
    private String ciName;
    private String productName;
    private String mspaccount;
    private String mspsite;

    /**
     * Sets a CMDB attribute; null, empty and "NA" values are left out.
     */
    protected void put(String attribute, String value) {
        // "NA" is matched exactly and untrimmed, so " NA" or "na" are kept. Blank values are
        // dropped, but kept values are stored untrimmed.
        if (value != null && !value.trim().isEmpty() && !"NA".equals(value)) {
            attributes.put(attribute, value);
        }
    }

    /**
     * The device's custom fields, under their own names.
     */
    protected void putAll(Map<String, String> additional) {
        if (additional != null) {
            for (Map.Entry<String, String> entry : additional.entrySet()) {
                // The same filtering applies to custom fields, and a key already set is
                // overwritten.
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    public String getMoID() {
        return moID;
    }

    public void setMoID(String moID) {
        this.moID = moID;
    }

    public Long getCiId() {
        return ciId;
    }

    public void setCiId(Long ciId) {
        this.ciId = ciId;
    }

    public void setCiType(String ciType) {
        this.ciType = ciType;
    }

    public void setCiName(String ciName) {
        this.ciName = ciName;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setMspaccount(String mspaccount) {
        this.mspaccount = mspaccount;
    }

    public void setMspsite(String mspsite) {
        this.mspsite = mspsite;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * The record's values for the servlet API: name, type, productName, ipAddress, ram and
     * manufacturer, with every attribute under its CMDB name.
     */
    public Properties getAllDetailsasProperties() {
        Properties props = new Properties();
        // Attributes go in first, so the fixed keys set below win over a custom attribute named
        // "name", "type" and so on.
        props.putAll(attributes);
        setIfPresent(props, "name", ciName);
        setIfPresent(props, "type", ciType);
        setIfPresent(props, "productName", productName);
        // These are read from attributes, so they are absent whenever put filtered the value out.
        setIfPresent(props, "ipAddress", attributes.get("IP Address"));
        setIfPresent(props, "ram", attributes.get("RAM"));
        setIfPresent(props, "manufacturer", attributes.get("Manufacturer"));
        return props;
    }

    private static void setIfPresent(Properties props, String key, String value) {
        if (value != null) {
            props.setProperty(key, value);
        }
    }

    private static String escape(String text) {
        // "&" must be replaced first; otherwise the "&" of the entities added after it would be
        // escaped again. Example: "a<b" becomes "a&lt;b", not "a&amp;lt;b".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static void parameter(StringBuilder xml, String name, String value) {
        // A null value writes no parameter at all, so an unset CI name or type is simply missing
        // from the record.
        if (value != null) {
            xml.append("<parameter><name>").append(escape(name)).append("</name><value>").append(escape(value)).append("</value></parameter>");
        }
    }

    /**
     * The CMDB API input: one record with CI name, type, product, account and site, and the
     * attributes. With withAttributes false only the identifying parameters are written (as for
     * a read or delete).
     */
    public String toXML(boolean withAttributes) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><API version=\"1.0\" locale=\"en\"><records><record>");
        parameter(xml, "CI Name", ciName);
        parameter(xml, "CI Type", ciType);
        // Without attributes only CI Name and CI Type are written. Account, site and product go
        // out only with the attributes.
        if (withAttributes) {
            parameter(xml, "Product Name", productName);
            parameter(xml, "Account", mspaccount);
            parameter(xml, "Site", mspsite);
            // The attributes follow the fixed parameters in insertion order.
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                parameter(xml, entry.getKey(), entry.getValue());
            }
        }
        xml.append("</record></records></API>");
        return xml.toString();
    }
}
