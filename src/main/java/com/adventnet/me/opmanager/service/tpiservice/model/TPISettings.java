/*
 * Carries one integration's settings as a mutable, serializable bean: the integrated server's URL
 * and sign-in values, this product's own host URL, three permission strings, an app instance id, a
 * status code, a last-update time, a consent flag and a list of TPIProps. The name lookups scan
 * that list in order and return the first match. The value lookup turns a missing prop into an
 * empty string, so callers need no null check for that case.
 */
package com.adventnet.me.opmanager.service.tpiservice.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The configuration of one integration (a row of TPISettings with its TPIProps): where the
 * integrated application is, how to sign in, what may be synced, and the extra properties.
 * Permission strings hold one '0' or '1' per right (add, reopen or update, close or delete).
 */
public class TPISettings implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String productName;
    private String productIdentifier;
    private String serverURL;
    private String userName;
    private String password;
    private String apikey;
    private String opmHostURL;
    private String asset_permission;
    private String user_permission;
    private String incident_permission;
    private String appinstanceid;
    /**
     * Starts at 0, not null, so a fresh instance reports status 0 until setStatus is called;
     * setStatus(null) still stores null.
     */
    private Integer status = 0;
    private Long lastUpdatedTime;
    /**
     * Starts at false, not null, for the same reason; lastUpdatedTime and the string fields have
     * no default and start as null.
     */
    private Boolean consentStatus = false;
    private List<TPIProps> tpiProps = new ArrayList<TPIProps>();

    public TPISettings() {
    }

    /**
     * productIdentifier starts as a copy of productName, e.g. new TPISettings(x) gives both the
     * value x; the two setters change them independently afterward.
     */
    public TPISettings(String productName) {
        this.productName = productName;
        this.productIdentifier = productName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductIdentifier() {
        return productIdentifier;
    }

    public void setProductIdentifier(String productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    public String getServerURL() {
        return serverURL;
    }

    public void setServerURL(String serverURL) {
        this.serverURL = serverURL;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getApikey() {
        return apikey;
    }

    public void setApikey(String apikey) {
        this.apikey = apikey;
    }

    public String getOpmHostURL() {
        return opmHostURL;
    }

    public void setOpmHostURL(String opmHostURL) {
        this.opmHostURL = opmHostURL;
    }

    public String getAsset_permission() {
        return asset_permission;
    }

    public void setAsset_permission(String asset_permission) {
        this.asset_permission = asset_permission;
    }

    public String getUser_permission() {
        return user_permission;
    }

    public void setUser_permission(String user_permission) {
        this.user_permission = user_permission;
    }

    public String getIncident_permission() {
        return incident_permission;
    }

    public void setIncident_permission(String incident_permission) {
        this.incident_permission = incident_permission;
    }

    public String getAppinstanceid() {
        return appinstanceid;
    }

    public void setAppinstanceid(String appinstanceid) {
        this.appinstanceid = appinstanceid;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Long getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public void setLastUpdatedTime(Long lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }

    public Boolean getConsentStatus() {
        return consentStatus;
    }

    public void setConsentStatus(Boolean consentStatus) {
        this.consentStatus = consentStatus;
    }

    /**
     * The live list, never null: callers add to it and set it back.
     */
    public List<TPIProps> getTpiProps() {
        return tpiProps;
    }

    public void setTpiProps(List<TPIProps> tpiProps) {
        // A null list becomes a new empty list; any other list is stored by reference, not copied,
        // so later changes to it show here.
        this.tpiProps = tpiProps != null ? tpiProps : new ArrayList<TPIProps>();
    }

    /**
     * The first prop with this name, or null when there is none.
     */
    public TPIProps getTPIPropWithKey(String key) {
        // A null key finds nothing; names are compared with equals, so the match is
        // case-sensitive, and null entries in the list are skipped.
        if (key != null && tpiProps != null) {
            for (TPIProps prop : tpiProps) {
                if (prop != null && key.equals(prop.getProperty())) {
                    // The first hit wins: with props a=1 then a=2, key a returns a=1.
                    return prop;
                }
            }
        }
        return null;
    }

    /**
     * The value of the first prop with this name, or "" when there is none.
     */
    public String getTPIPropValueWithKey(String key) {
        TPIProps prop = getTPIPropWithKey(key);
        // The empty string stands only for a missing prop; a prop that exists with a null value
        // still yields null.
        return prop != null ? prop.getValue() : "";
    }
}
