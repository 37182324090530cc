/*
 * Carries one tenant's fields to and from the Properties that ManagedObject uses. getProperties
 * adds each set field as a string on top of the superclass's properties, and setProperties reads
 * back the same keys, parsing the numeric ones.
 */
package com.calvodex.opmanager.server.sdn;

import com.adventnet.nms.topodb.ManagedObject;

import java.util.Properties;

/**
 * A tenant of a Cisco ACI fabric, stored as a managed object (ACITenants): its APIC name and
 * alias, description, distinguished name (dName), uid, health score and the ids of the tenant
 * and of its ACI.
 */
public class ACITenantsObject extends ManagedObject {

    private Long tenantId;
    private String tenantName;
    private String nameAlias;
    private String description;
    private String dName;
    private String uid;
    private Long aciId;
    private Integer healthScore;

    /**
     * A null field adds no key rather than an empty value.
     */
    @Override
    public Properties getProperties() {
        Properties props = super.getProperties();
        put(props, "tenantId", tenantId);
        put(props, "tenantName", tenantName);
        put(props, "nameAlias", nameAlias);
        put(props, "description", description);
        put(props, "dName", dName);
        put(props, "uid", uid);
        put(props, "aciId", aciId);
        put(props, "healthScore", healthScore);
        return props;
    }

    /**
     * Properties is a Hashtable and throws on a null value, so nulls are skipped; numbers are
     * stored as their decimal text, e.g. a healthScore of 95 as "95".
     */
    private static void put(Properties props, String key, Object value) {
        if (value != null) {
            props.put(key, value.toString());
        }
    }

    /**
     * A missing key leaves the field as it was. A tenantId, aciId or healthScore that is not a
     * whole number throws NumberFormatException, after the superclass has already applied its
     * properties.
     */
    @Override
    public void setProperties(Properties props) {
        super.setProperties(props);
        String v;
        if ((v = props.getProperty("tenantId")) != null) {
            tenantId = Long.valueOf(v);
        }
        if ((v = props.getProperty("tenantName")) != null) {
            tenantName = v;
        }
        if ((v = props.getProperty("nameAlias")) != null) {
            nameAlias = v;
        }
        if ((v = props.getProperty("description")) != null) {
            description = v;
        }
        if ((v = props.getProperty("dName")) != null) {
            dName = v;
        }
        if ((v = props.getProperty("uid")) != null) {
            uid = v;
        }
        if ((v = props.getProperty("aciId")) != null) {
            aciId = Long.valueOf(v);
        }
        if ((v = props.getProperty("healthScore")) != null) {
            healthScore = Integer.valueOf(v);
        }
    }
}
