/*
 * Handles the two-factor step of an API request for the current user. When the request has no
 * TFAPassword, handleTFA checks that the configured channel is usable, sends a code and answers
 * that one is required. When TFAPassword is present, it refuses locked accounts, validates the
 * code and audits the result. sendOTP and validateOTP resolve the user through APIUtil and pass
 * the work to that user's two-factor implementation, cast to OTPOperation. Users without
 * two-factor login pass both checks.
 */
package com.adventnet.me.itom.framework.usermgmnt.tfa;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.me.opmanager.server.api.APIError;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.text.MessageFormat;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class OTPManager {
    private static OTPManager otpManager;
    private APIUtil apiUtil = APIUtil.getInstance();

    private OTPManager() {

    }

    /**
     * Creates the single instance lazily; synchronization makes concurrent first calls share one
     * object.
     */
    public static synchronized OTPManager getInstance() {
        if (otpManager == null) {
            otpManager = new OTPManager();
        }
        return otpManager;
    }

    public boolean sendOTP(HttpServletRequest request, HttpServletResponse response) throws Exception {
        long userId = apiUtil.getUserId();
        // A user without two-factor login gets true without any code being sent, so handleTFA
        // treats them as sent.
        if (AuthUtil.isTwofactorLoginEnabled(userId)) {
            return ((OTPOperation) AuthUtil.getTwoFactorImpl(userId)).sendOTP(userId, request, response);
        }
        return true;
    }

    public boolean validateOTP(HttpServletRequest request, HttpServletResponse response) throws Exception {
        long userId = apiUtil.getUserId();
        if (AuthUtil.isTwofactorLoginEnabled(userId)) {
            // A missing TFAPassword is passed on as -1. A non-numeric value makes Long.valueOf
            // throw NumberFormatException, which propagates to the caller.
            Long twoFactorPass = Long.valueOf(request.getParameter("TFAPassword")!=null ? request.getParameter("TFAPassword") : "-1");
            return ((OTPOperation) AuthUtil.getTwoFactorImpl(userId)).validateOTP(userId, twoFactorPass, request, response);
        }
        return true;
    }
    public boolean handleTFA(HttpServletRequest request, HttpServletResponse response) throws Exception {
        long userId = APIUtil.getInstance().getUserId();
        // Send OTP if 2FA password is null
        if (request.getParameter("TFAPassword") == null) {
            Map config = TFAUtil.getTFAConfig();
            // Only a tfaType of exactly EMAIL selects email; any other value, or no type, takes
            // the authenticator-app check below.
            boolean isEmail = config.containsKey("tfaType")?config.get("tfaType").equals("EMAIL"):false;
            boolean isEmailIdConfigured = (Boolean) config.get("isEmailIdConfigured");
            if(isEmail && !isEmailIdConfigured){
                APIError.sendResponse(request, response, 15006, NmsUtil.GetString("webclient.usermgmt.tfa.action.email.configure"));
                return false;
            }else if(!isEmail && !TOTPTwoFactorAuth.isAppConfigured(userId)){
                JSONObject temp = new JSONObject();
                temp.put("totpAppConfigured", false);
                APIError.sendResponse(response, 15005, temp);
                return false;
            }
            // Sending happens only after the chosen channel is confirmed usable: an email address
            // for EMAIL, or a configured app otherwise.
            boolean isOTPSent = sendOTP(request, response);
            if (!isOTPSent) {
                APIError.sendResponse(request, response, 15003, NmsUtil.GetString("webclient.usermgmt.tfa.send.otp.failed"));
                return false;
            }
            JSONObject temp = new JSONObject();
            temp.put("otpRequired",true);
            temp.put("tfaMode",config.get("tfaType"));
            if(isEmail){
                // The masked address is read from a request attribute after sendOTP has run, not
                // from the config.
                temp.put("maskedEmail", request.getAttribute("maskedEmail"));
            }
            // Code 15008 tells the client to resubmit with TFAPassword; the method then returns
            // false at the end, so the original request does not proceed.
            APIError.sendResponse(response, 15008, temp);
        } else {
            // A locked account is refused before validateOTP, so no code is checked while the lock
            // lasts.
            if (TFAAccountLockManager.isAccountLocked(userId)) {
                Long timeOut =  TFAAccountLockManager.getLockTimeOut(userId);
                Long currentTime = System.currentTimeMillis();
                // Turns the absolute expiry into whole seconds left; for example, an expiry 90,500
                // ms after now gives 90.
                timeOut = (timeOut-currentTime)/1000;
                JSONObject temp = new JSONObject();
                temp.put("lockedTimeout", timeOut);
                APIError.sendResponse(response, 15002, temp);
                return false;
            }
            boolean isOTPValidated = validateOTP(request, response);
            if (isOTPValidated) {
                String uri = request.getRequestURI();
                // Keeps the path after the json/ or xml/ segment for the log and audit, e.g.
                // /api/json/device/list becomes device/list. With no match, split returns the
                // whole URI.
                String[] temp = uri.split("(json|xml)/");
                uri = temp.length>1?temp[1]:temp[0];
                OpManagerLogger.printLog(1, "OTP Framework :: OTP has been successfully verified : "+ uri);
                AuditUtil.getInstance().doAudit(Long.parseLong(OpManagerServerUtil.auditOperations.get("webclient.audit.tfa.validate.success").toString()), MessageFormat.format(NmsUtil.GetString("webclient.audit.tfa.validate.success"),uri), 3, null);
            } else {
                String uri = request.getRequestURI();
                String[] temp = uri.split("(json|xml)/");
                uri = temp.length>1?temp[1]:temp[0];
                OpManagerLogger.printLog(1, "OTP Framework :: OTP verification failed : "+ uri);
                AuditUtil.getInstance().doAudit(Long.parseLong(OpManagerServerUtil.auditOperations.get("webclient.audit.tfa.validate.failed").toString()), MessageFormat.format(NmsUtil.GetString("webclient.audit.tfa.validate.failed"),uri), 3, null);
                // The failure is logged and audited before the 15001 response, and false is
                // returned.
                APIError.sendResponse(request, response, 15001, NmsUtil.GetString("webclient.usermgmt.tfa.incorrectotp"));
            }
            return isOTPValidated;
        }
        return false;
    }
}
