/*
 * Static helpers that forward SDP asset and request operations to SdeskAPI. When a ticket is
 * posted successfully and the request has an entity, the ticket is recorded through LogaTicket.
 * closeRequest and addRequest handle a work-order-present error by posting the request again:
 * closeRequest posts the original model, and addRequest uses the values returned by the first
 * post. The lifecycle hooks inherited from SDPService do nothing, so this service holds no state
 * to build or release.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.service;

import com.adventnet.me.opmanager.server.eventdb.servicedesk.LogaTicket;
import com.adventnet.me.opmanager.server.eventdb.servicedesk.SdeskAPI;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIServiceFactoryModel;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPRequest;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.xml.SDPAssetRecord;
import com.adventnet.me.opmanager.service.tpiservice.service.SDPService;

import java.beans.PropertyChangeEvent;
import java.util.Map;
import java.util.logging.Logger;

public class SDPServletService extends SDPService {
    /**
     * Both loggers are fetched under the same class name, and Logger.getLogger returns the same
     * Logger for the same name.
     */
    private static Logger tpilogout;
    private static Logger tpilogerr;
    
    static {
        SDPServletService.tpilogout = Logger.getLogger(SDPServletService.class.getName());
        SDPServletService.tpilogerr = Logger.getLogger(SDPServletService.class.getName());
    }
    
    /**
     * The factory model is handed to SDPService.
     */
    public SDPServletService(final TPIServiceFactoryModel model) {
        super(model);
    }
    
    public SDPServletService() {
    }
    
    /**
     * The construct, destroy and property-change hooks are deliberately empty; this service builds
     * and releases nothing.
     */
    @Override
    protected void construct() {
    }
    
    @Override
    protected void destroy() {
    }
    
    @Override
    protected void propertyChangeConstruct(final PropertyChangeEvent evt) {
    }
    
    /**
     * The SdeskAPI response is held only locally. Exceptions are printed and not passed on, so
     * callers see neither the result nor a failure.
     */
    public static void addAsset(final SDPAssetRecord asset, final String operation, final Map<String, String> additionalProps) throws TPIException {
        String response = "";
        try {
            response = SdeskAPI.setAssetDetails(asset, operation, additionalProps);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The ticket is closed by its work-order id. If LogaTicket reports a work-order-present error
     * in the response, the request is posted again with the given reopenFlag and the same id, and
     * that response is returned. Exceptions from SdeskAPI reach the caller.
     */
    public static String closeRequest(final SDPRequest model, final String reopenFlag) throws TPIException {
        String response = SdeskAPI.closeTicket(model, model.getwoId());
        if (LogaTicket.getInstance().isWorkOrderPresentError(model.getwoId(), response)) {
            final Map<Object, Object> resultMap = SdeskAPI.doPostAsTicket(model, reopenFlag, model.getwoId());
            response = (String) resultMap.get("response");
        }
        return response;
    }
    
    /**
     * Failures are printed and not passed on, and the response is discarded.
     */
    public static void deleteAsset(final String moName, final String moid) {
        String response = "";
        try {
            response = SdeskAPI.deleteAssetDetails(moName, moid);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * doPostAsTicket returns a map holding "flag", "response", "Model", "reopenFlag" and "woID".
     * The first post's "flag" must be a Boolean, because unboxing a missing value throws
     * NullPointerException. On the retry, Boolean.TRUE.equals treats a missing flag as failure.
     */
    public static String addRequest(final SDPRequest model, final String reopenFlag, final Long woID) {
        final Map<Object, Object> resultMap = SdeskAPI.doPostAsTicket(model, reopenFlag, woID);
        final boolean flag = (Boolean) resultMap.get("flag");
        // A successful ticket is stored only when the request has an entity. Stored values are the
        // response and the model returned by the post.
        if (flag && model.getEntity() != null) {
            LogaTicket.getInstance().addTicketsToDB((String) resultMap.get("response"), (SDPRequest) resultMap.get("Model"));
        }
        // On a work-order-present failure, the request is posted once more using the values
        // doPostAsTicket returned; the retry's ticket is stored on success and its response is
        // returned.
        if (!flag && LogaTicket.getInstance().isWorkOrderPresentError((Long) resultMap.get("woID"), (String) resultMap.get("response"))) {
            final SDPRequest sdpRequest = (SDPRequest) resultMap.get("Model");
            final String reopenFlag2 = (String) resultMap.get("reopenFlag");
            final Long woID2 = (Long) resultMap.get("woID");
            final Map<Object, Object> retryMap = SdeskAPI.doPostAsTicket(sdpRequest, reopenFlag2, woID2);
            if (Boolean.TRUE.equals(retryMap.get("flag")) && model.getEntity() != null) {
                LogaTicket.getInstance().addTicketsToDB((String) retryMap.get("response"), (SDPRequest) retryMap.get("Model"));
            }
            return (String) retryMap.get("response");
        }
        return (String) resultMap.get("response");
    }
}
