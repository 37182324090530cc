/*
 * Holds one MSP customer's id, name and probe sites, and turns them into a JSON object whose
 * "probes" array is built from each site's own JSON.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.model.opmmsp;

import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OPMMSPCustomer implements TPIModelInterface{

    private long customerId;
    private String customerName;
    private List<OPMMSPProbe> sites;

    /**
     * The Long is unboxed into the primitive field, so passing null throws NullPointerException.
     */
    public OPMMSPCustomer(Long customerId) {
        this.customerId = customerId;
    }

    public OPMMSPCustomer(Long customerId, String customerName) {
        this.customerId = customerId;
        this.customerName = customerName;
    }

    public OPMMSPCustomer() {
    }

    public List<OPMMSPProbe> getSites() {
        return sites;
    }

    public void setSites(List<OPMMSPProbe> sites) {
        this.sites = sites;
    }

    public long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    @Override
    public JSONObject toJSONObject() throws TPIException {
        JSONObject object = new JSONObject();
        object.put("customerId", this.customerId);
        // A null name adds no customerName key, since org.json's put removes the key for a null
        // value.
        object.put("customerName", this.customerName);
        // The "probes" key appears only for a non-null, non-empty list, so an empty list gives no
        // key rather than an empty array. A TPIException from any site's conversion propagates
        // unchanged.
        if(this.sites != null && !this.sites.isEmpty()) {
            JSONArray array = new JSONArray();
            for(OPMMSPProbe site: this.sites) {
                array.put(site.toJSONObject());
            }
            object.put("probes", array);
        }
        return object;
    }
    
}
