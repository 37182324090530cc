/*
 * Pre-checks a login before the standard PAM validation. It records the login click, applies
 * deployment-mode and SAML-enforcement checks, swaps the login name for the stored user name,
 * keeps the domain and remember-me choice in the session, can create a domain user on a first
 * domain login, and syncs the password to the companion application when AppManagerAuthUtil
 * reports it installed. Returning null rejects the login without calling the parent, and leaves
 * the reason as a session or request attribute; otherwise the parent validate decides. Also offers
 * a password encrypt/decrypt helper over CryptoUtil.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.authentication.PAMException;
import com.adventnet.authentication.internal.PAMImpl;
import com.adventnet.me.appmanager.AppManagerAuthUtil;
import com.adventnet.me.appmanager.AppManagerRequestUtil;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.itom.framework.usermgmnt.saml.ITOMSAMLUtil;
import com.adventnet.me.metracker.MeTrackUninstallUploads;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.adauthentication.WinDomainDiscoveryUtil;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OpmPAMImpl extends PAMImpl {
	
	private static Logger logger = Logger.getLogger("com.adventnet.opmanager");

	@Override
	public Subject validate(String loginName, String password, String serviceName, HttpServletRequest request) throws PAMException, LoginException {
        try {
            MeTrackUninstallUploads.writeLoginClick();
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
        String domainName = request.getParameter("domainName");
        Map<String, String> samlDetails = ITOMSAMLUtil.getInstance().getSAMLDetails();
        boolean isOtherAuthDisabled = Boolean.valueOf(samlDetails.get("otherAuthDisabled"));
        boolean isSAMLEnabled = Boolean.valueOf(samlDetails.get("isSAMLEnabled"));
		String authRuleName=request.getParameter("AUTHRULE_NAME");
	    // When NmsUtil.isRMMCentral is set, only the CustomSSOAuthenticator auth rule may pass,
	    // and every other login is rejected here.
	    if(NmsUtil.isRMMCentral && !"CustomSSOAuthenticator".equals(authRuleName)){
			return null;
		}
        Long userId = MickeyLiteUtil.getUserId(loginName,domainName);
        if (userId != null) {
     	   // In the scalability mode on the central server, users that GroupUserUtil marks as
     	   // interface-group users are refused with the generic login-failed message.
     	   if(EEFrameworkUtil.isOPMEEScalabilityMode && NmsUtil.isOPMCentral){
				if(GroupUserUtil.getInstance().isInterfaceGroupUser(userId)){
					request.getSession().setAttribute("login_status", NmsUtil.GetString("webclient.login.loginfailed.message"));
					return null;
				}
			}	
        	
        	// The cached user name is tried first, with a lookup by id as the fallback.
        	OpManagerAPICache apicache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("userIdcache", userId);
        	String userName = "";
        	
        	if (apicache != null) {
        		userName = apicache.getUserName();
        	} else {
        		userName = MickeyLiteUtil.getUserNameById(userId);
        	} 
        	// Whenever the typed name differs from the stored name, the stored one is used for
        	// every later step, including super.validate.
        	loginName = !loginName.equals(userName) ? userName : loginName;
        }
        try {
        	if(domainName != null && !domainName.trim().equals("")){
        		request.getSession().setAttribute("domainName", domainName);
        	}
        	if (request.getParameter("signInAutomatically") != null && request.getParameter("signInAutomatically").equals("on")) {
        		request.getSession().setAttribute("isRememberMeEnabled", true);
        	} else {
        		request.getSession().setAttribute("isRememberMeEnabled", false);
        	}
        	// With SAML enabled and other authentication disabled, remember-me is forced off
        	// whatever the checkbox says.
        	if(isSAMLEnabled && isOtherAuthDisabled ) {
        		request.getSession().setAttribute("isRememberMeEnabled", false);
        	}
        }catch(Exception ex) {
        	ex.printStackTrace();
        }
        try {
        	// With SAML enforced, any non-blank domain (RADIUS included) is refused, and a blank
        	// domain is allowed only for the super-admin login name; an exception here is printed
        	// and does not block the login.
        	if(isSAMLEnabled && isOtherAuthDisabled) {
        		if(domainName != null && (!domainName.trim().equals("") || domainName.trim().equals("RADIUS"))) {
        			request.getSession().setAttribute("SAML_errorCode", "SAMLAuthEnforced");
        			return null;
        		} else if((domainName == null || domainName.trim().equals("")) && !ITOMAAAUtil.getSuperAdminUserName().equals(loginName)) {
        			request.getSession().setAttribute("SAML_errorCode", "SAMLAuthEnforced");
        			return null;
        		}
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        }
		// For a real domain (not blank, not RADIUS) with no local account yet, domain auto-login
		// must be enabled; valid domain credentials then create the user if the license check
		// passes, else the login fails with UserCountReached, and failed domain credentials fall
		// through to the parent.
		if (domainName != null && !domainName.trim().equals("") && !domainName.trim().equals("RADIUS")) {
			Long loginId = MickeyLiteUtil.getUserId(loginName,domainName);
			if(loginId == null){
				boolean isAutoLoginEnabled = WinDomainDiscoveryUtil.getInstance().getAutoLoginInfo(domainName);
				if(!isAutoLoginEnabled){
					request.setAttribute("login_AD_status", "AutoLoginNotEnabled");
					return null;
				}else {
					boolean isAuthenticated = WinDomainDiscoveryUtil.getInstance().isAuthenticated(domainName, loginName, password);
					if(isAuthenticated){
						if(LicenseFrameWorkAPI.getInstance().isAllowed(19)) {
							WinDomainDiscoveryUtil.getInstance().createADUser((String) null, domainName, loginName, password, request, (HttpServletResponse) null);
						} else {
							request.setAttribute("login_AD_status", "UserCountReached");
							return null;
						}
					}
				}
			}
		}
        // Sync AppManager Password
        if(AppManagerAuthUtil.isAppManagerInstalled())
        {
            try
            {
                // Only users found locally whose sync status is not yet set are synced; failures
                // are logged and do not block the login.
                Long loginId = MickeyLiteUtil.getUserId(loginName,domainName);
                if(loginId != null && !UserCacheUtil.getInstance().getUserSyncStatus(loginId))
                {
                    AppManagerRequestUtil.syncAPMUser(loginId,loginName,password,domainName);
                    logger.log(Level.INFO, "AppManager Password Sync Success");
                }
            }
            catch(Exception ex)
            {
               logger.log(Level.SEVERE, "AppManager Password Sync Failed :: Exception Occurred :"+ex);
            }
        }
        return super.validate(loginName, password, serviceName, request);
	}

	public String encryptdecryptPassword(String encPass, String methodName) {
		// Delegates with a null crypt tag.
		return encryptdecryptPassword(encPass, methodName, null);
	}

	/**
	 * Any methodName other than exactly "encrypt" decrypts; null or empty input and any crypto
	 * failure both give "".
	 */
	public String encryptdecryptPassword(String encPass, String methodName, String cryptTag) {
      try {
        if(encPass == null || encPass.equalsIgnoreCase(""))return "";
        if ( methodName.equals("encrypt") ) {
            return CryptoUtil.encrypt(encPass, 2, cryptTag);
        }
        return CryptoUtil.decrypt(encPass, 2, cryptTag);
        }
      catch(Exception ex) {
        ex.printStackTrace();
        }
      return "";
    }	
}
