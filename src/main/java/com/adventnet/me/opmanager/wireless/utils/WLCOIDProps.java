package com.adventnet.me.opmanager.wireless.utils;

/**
 * One property polled from a wireless controller, as a template element describes it: the OID,
 * the column (property) it is stored in, whether an empty value is allowed, how the OID is indexed
 * and, for status polls, the values that mean up.
 */
public class WLCOIDProps {

    /**
     * Fields start non-null and every setter maps null to empty (nullable to "true") and trims, so
     * the getters never return null.
     */
    private String oid = "";
    private String instanceConvert = "";
    private String instanceOID = "";
    /**
     * Properties are nullable unless the template says "false"; setNullable(null) restores "true".
     */
    private String nullable = "true";
    private String oidType = "";
    private String upValues = "";
    private String propertyName = "";

    public String getOID() {
        return oid;
    }

    public void setOID(String oid) {
        this.oid = oid == null ? "" : oid.trim();
    }

    /** How the walked value is shown: "MACADDRESS" (hex bytes), "IPADDRESS", else as is. */
    public String getInstanceConvert() {
        return instanceConvert;
    }

    public void setInstanceConvert(String instanceConvert) {
        this.instanceConvert = instanceConvert == null ? "" : instanceConvert.trim();
    }

    /** The index OID (of the instance OID's index OIDs) whose part of the instance indexes this OID. */
    public String getInstanceOID() {
        return instanceOID;
    }

    public void setInstanceOID(String instanceOID) {
        this.instanceOID = instanceOID == null ? "" : instanceOID.trim();
    }

    /** "false" when an instance without this value is dropped. */
    public String getNullable() {
        return nullable;
    }

    public void setNullable(String nullable) {
        this.nullable = nullable == null ? "true" : nullable.trim();
    }

    /** "multiple" for an OID read with GETNEXT after the instance, else read with GET. */
    public String getOidType() {
        return oidType;
    }

    public void setOidType(String oidType) {
        this.oidType = oidType == null ? "" : oidType.trim();
    }

    /** The comma separated values of a status OID that mean up. */
    public String getUpValues() {
        return upValues;
    }

    public void setUpValues(String upValues) {
        this.upValues = upValues == null ? "" : upValues.trim();
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName == null ? "" : propertyName.trim();
    }

    @Override
    public String toString() {
        return propertyName + "=" + oid;
    }
}
