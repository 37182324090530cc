/*
 * Links one MSP customer to an SDP MSP account and pairs each of the customer's probes with an SDP
 * site. It then flattens that into JSON: the customer id, the account id and name, and a
 * probeSiteMapping array with one object per map entry.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.model.opmmsp;

import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPMSPAccount;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPMSPSite;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OPMMSPSDPMSPMapping implements TPIModelInterface{

    private OPMMSPCustomer customer;
    private SDPMSPAccount account;
    /**
     * Keys are probes, so each probe is paired with at most one site.
     */
    private Map<OPMMSPProbe, SDPMSPSite> probeSiteMap;

    public OPMMSPCustomer getCustomer() {
        return customer;
    }

    public void setCustomer(OPMMSPCustomer customer) {
        this.customer = customer;
    }

    public SDPMSPAccount getAccount() {
        return account;
    }

    public void setAccount(SDPMSPAccount account) {
        this.account = account;
    }

    public Map<OPMMSPProbe, SDPMSPSite> getProbeSiteMap() {
        return probeSiteMap;
    }

    public void setProbeSiteMap(Map<OPMMSPProbe, SDPMSPSite> probeSiteMap) {
        this.probeSiteMap = probeSiteMap;
    }

    @Override
    public JSONObject toJSONObject() throws TPIException {
        // Customer, account and probeSiteMap must all be set first; if any of them is null, a
        // NullPointerException is thrown before any JSON is returned. The array order follows the
        // map's iteration order.
        JSONObject object = new JSONObject();
        object.put("customerId", this.customer.getCustomerId());
        object.put("accountId", this.account.getAccountId());
        object.put("accountName", this.account.getAccountName());
        JSONArray array = new JSONArray();
        for(Map.Entry iteratorObj: this.probeSiteMap.entrySet()) {
            JSONObject innerObject = new JSONObject();
            innerObject.put("siteId", ((SDPMSPSite)iteratorObj.getValue()).getSiteId());
            innerObject.put("siteName", ((SDPMSPSite)iteratorObj.getValue()).getSiteName());
            // probeId is filled from the probe's getSiteId value, so the probe's site id stands as
            // its id in the output.
            innerObject.put("probeId", ((OPMMSPProbe)iteratorObj.getKey()).getSiteId());
            array.put(innerObject);
        }
        object.put("probeSiteMapping", array);
        return object;
    }
    
}
