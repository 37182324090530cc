/*
 * Holds an account's id and name, and optionally its sites, which are attached after creation
 * through setSiteList. toJSONObject nests the sites under "sites" once they are set.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.sdp;

import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelList;

import org.json.JSONObject;

/**
 * An account (customer) of the MSP service desk, with its sites when they have been read.
 */
public class SDPMSPAccount implements TPIModelInterface {

    private Long accountId;
    private String accountName;
    /**
     * Null until setSiteList is called. The caller's list is kept as it is, so later edits to it
     * appear in the JSON.
     */
    private TPIModelList<SDPMSPSite> siteList;

    public SDPMSPAccount(Long accountId, String accountName) {
        this.accountId = accountId;
        this.accountName = accountName;
    }

    public Long getAccountId() {
        return accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public TPIModelList<SDPMSPSite> getSiteList() {
        return siteList;
    }

    public void setSiteList(TPIModelList<SDPMSPSite> siteList) {
        this.siteList = siteList;
    }

    @Override
    public JSONObject toJSONObject() throws TPIException {
        JSONObject object = new JSONObject();
        // A null id or name drops its key, since org.json's put removes a key when given null. The
        // site list's conversion may throw TPIException.
        object.put("accountId", accountId);
        object.put("accountName", accountName);
        if (siteList != null) {
            object.put("sites", siteList.toJSONArray());
        }
        return object;
    }
}
