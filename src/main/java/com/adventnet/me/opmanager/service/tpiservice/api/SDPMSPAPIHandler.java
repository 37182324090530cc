/*
 * Service desk MSP calls built on the helpers of SDPAPIHandler and SDPV3APIHandler. v1 requests go
 * through the plain ADD_REQUEST form post, and v3 requests are posted as {"request": ...} to the
 * v3 requests endpoint. getAccounts lists the accounts and then makes one more call per account to
 * fetch its sites.
 */
package com.adventnet.me.opmanager.service.tpiservice.api;

import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.httpclient.OpManagerHTTPClient;
import com.adventnet.me.opmanager.service.tpiservice.model.OpManagerResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelList;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPMSPAccount;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPMSPSite;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPRequest;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPV3Request;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls of the MSP edition of the service desk: requests raised for an account and site, with
 * the v1 API (older builds) or the v3 API, and the accounts with their sites.
 */
public class SDPMSPAPIHandler {

    /**
     * No MSP-specific field is added here; the request's JSON is sent exactly as the non-MSP v1
     * call sends it.
     */
    public static OpManagerResponse addMSPRequest(SDPRequest request, OpManagerHTTPClient httpClient, String url, String apiKey) throws TPIException {
        return SDPAPIHandler.addRequest(request, httpClient, url, apiKey);
    }

    /**
     * Same body and endpoint as SDPV3APIHandler.addRequest; the reply is returned without checking
     * its status.
     */
    public static OpManagerResponse addMSPV3Request(SDPV3Request request, OpManagerHTTPClient httpClient, String url, String apiKey) throws TPIException {
        return SDPV3APIHandler.call(new HttpPost(SDPV3APIHandler.api(url) + "/requests"), new JSONObject().put("request", request.toJSONObject()), httpClient, apiKey);
    }

    /**
     * The accounts, each with its sites.
     */
    public static TPIModelList<SDPMSPAccount> getAccounts(OpManagerHTTPClient httpClient, String url, String apiKey) throws TPIException {
        TPIModelList<SDPMSPAccount> accounts = new TPIModelList<SDPMSPAccount>();
        OpManagerResponse response = SDPV3APIHandler.call(new HttpGet(SDPV3APIHandler.api(url) + "/accounts"), null, httpClient, apiKey);
        // A failed accounts call throws with the configured error code text, followed by the
        // server's messages and the HTTP status.
        if (!response.isSuccess()) {
            throw new TPIException(TPIConstants.SDP_MSP_ERROR_CODES.get("accounts_fetch_failure") + " " + SDPV3APIHandler.getErrorMessage(response.getContent()), response.getStatusCode());
        }
        // A reply without an accounts array yields an empty list rather than an error.
        JSONArray array = new JSONObject(response.getContent()).optJSONArray("accounts");
        if (array == null) {
            return accounts;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject record = array.getJSONObject(i);
            // The id is read through toString, so numeric and string ids both parse; a missing or
            // non-numeric id throws out of the method and discards the accounts collected so far.
            SDPMSPAccount account = new SDPMSPAccount(Long.valueOf(record.get("id").toString()), record.optString("name"));
            TPIModelList<SDPMSPSite> sites = new TPIModelList<SDPMSPSite>();
            // One site call per account, so N accounts cost N+1 requests in total.
            OpManagerResponse siteResponse = SDPV3APIHandler.call(new HttpGet(SDPV3APIHandler.api(url) + "/accounts/" + account.getAccountId() + "/sites"), null, httpClient, apiKey);
            // A failed site call is not an error: the account is still added, with an empty site
            // list.
            if (siteResponse.isSuccess()) {
                JSONArray siteArray = new JSONObject(siteResponse.getContent()).optJSONArray("sites");
                for (int j = 0; siteArray != null && j < siteArray.length(); j++) {
                    JSONObject site = siteArray.getJSONObject(j);
                    sites.add(new SDPMSPSite(Long.valueOf(site.get("id").toString()), site.optString("name")));
                }
            }
            account.setSiteList(sites);
            accounts.add(account);
        }
        return accounts;
    }
}
