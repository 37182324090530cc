/*
 * Decides whether a request is authenticated and which user it belongs to, using either an
 * existing container principal or a key looked up in the "apicache" entries of the shared
 * ITOMCacheUtil. A key can come from the eeAuthKey or apiKey parameter, or from the CollSeq
 * header, which is read only when NmsUtil.isFWADistributed is set. isAuthenticated only checks
 * that the chosen key has a cache entry, and getAuthenticatedUserId resolves the user name through
 * the same cache. getUserRegisteredTime reads a creation time from the "userIdcache" entries for
 * the logged-in user and otherwise defers to the superclass.
 */
package com.adventnet.me.itom.framework.security;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.ThrottlesRule;
import com.adventnet.iam.security.ZSecAuthenticationProviderImpl;
import com.adventnet.me.opmanager.server.MobileNativeLogin;
import com.adventnet.me.opmanager.server.api.APIError;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.nms.util.NmsUtil;

import java.io.IOException;
import java.security.Principal;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CustomAuthenticationProvider extends ZSecAuthenticationProviderImpl{

	/**
	 * Shared singleton cache read by all three methods, under the "apicache" and "userIdcache"
	 * names.
	 */
	private ITOMCacheUtil cacheUtil = ITOMCacheUtil.getInstance();
	
	/**
	 * Returns true when a principal exists or the chosen key has a cache entry. On a cache miss it
	 * writes the error response through APIError.authFailed and returns false. With no key at all
	 * it throws instead of returning.
	 */
	public boolean isAuthenticated(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
	
		String apikey = request.getParameter("apiKey");
		String collSeq = null;
		String authKey = request.getParameter("eeAuthKey");
		
		if(NmsUtil.isFWADistributed && request.getHeader("CollSeq")!=null)
		{
			collSeq = request.getHeader("CollSeq");
		}
		
		// A logged-in principal wins over any key, and the request is tagged as
		// password-authenticated.
		if ( request.getUserPrincipal() != null ){
			request.setAttribute("ZSEC_AUTH_TYPE", "password");
			return true;
		}

		if ( apikey == null && collSeq == null && authKey == null) {
			throw new IAMSecurityException("AUTHENTICATION_FAILED", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer") );
		}
		
		
		// Key precedence here is eeAuthKey, then CollSeq, then apiKey; for example, apiKey=a with
		// eeAuthKey=b looks up b.
		if(authKey != null)
		{
			apikey= authKey;
		}
		else if(collSeq != null)
		{
			apikey = collSeq;
		}
		
		OpManagerAPICache apicache = (OpManagerAPICache)cacheUtil.get("apicache", apikey);
		
		if(apicache == null)
		{
			APIError.authFailed(request, response);
			return false;
		}
		return true;
	}
	
	public String getAuthenticatedUserId(SecurityRequestWrapper request,ThrottlesRule.UserKeysName userkeyName)
	{
		String userId = null;
		String apikey = request.getParameter("apiKey");
		String collSeq = null;
		
		if(NmsUtil.isFWADistributed && request.getHeader("CollSeq")!=null)
		{
			collSeq = request.getHeader("CollSeq");
		}
		
		// Only ZUID is handled, so any other key kind falls through and returns null.
		switch(userkeyName)
		{
			case ZUID:
				
				if(request.getUserPrincipal() != null)
				{
					userId = request.getUserPrincipal().getName();
				}
				else if ("/mobileNativeLogin".equals(request.getRequestURI()) && request.getParameter("authKey") != null){
					Map<String, Object> userMap = MobileNativeLogin.getTwoFactorSession(request.getParameter("authKey"));
					if (userMap != null) {
						userId=userMap.get("userId").toString();
					}
				}
				else if(apikey == null && collSeq == null)
				{
					if(request.getSession().getAttribute("2FactorPrincipal") != null)
					{
						Principal userPrincipal = (Principal) request.getSession().getAttribute("2FactorPrincipal");
						userId = userPrincipal.getName();
					}
				}
				else
				{
					
					// CollSeq takes precedence over apiKey, and a cache miss leaves the user id
					// null.
					apikey = collSeq != null ? collSeq : apikey;
					OpManagerAPICache apicache = (OpManagerAPICache)cacheUtil.get("apicache", apikey);
					if(apicache == null)
					{
						userId = null;
					}
					else
					{
						userId = apicache.getUserName();
					}
				}
			break;
		}
		return userId;
	}
	 @Override
	 public long getUserRegisteredTime(String iamTicket) 
	 {
		 HttpServletRequest req = SecurityUtil.getCurrentRequest();
		 String username = null;
		 String domainName = null;
		 Long userId = null;
		 // The user id is resolved only when the current request has a principal; the domain comes
		 // from the domainName session attribute.
		 if(req.getUserPrincipal() != null)
		 {
			 username = req.getUserPrincipal().getName();
			 domainName = (String)req.getSession().getAttribute("domainName");
			 userId = MickeyLiteUtil.getUserId(username,domainName);
		 }
		 if(userId != null)
		 {
			OpManagerAPICache apicache = (OpManagerAPICache)cacheUtil.get("userIdcache", userId);
			if(apicache != null)
				return apicache.getCreatedTime();
		 }
	     // Reached when there is no principal, no resolved user id or no cached entry.
	     return super.getUserRegisteredTime(iamTicket);
	 }
}
