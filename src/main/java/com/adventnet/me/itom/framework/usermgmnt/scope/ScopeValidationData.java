package com.adventnet.me.itom.framework.usermgmnt.scope;

import com.adventnet.nms.util.NmsUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Per-request snapshot of who is asking and for which resource, built from the servlet request and
 * the thread-local user map, and read by the scope checks.
 */
public class ScopeValidationData {
	private HttpServletRequest request;
	private long userId;
	private boolean isBvUser;
    private boolean isMSPCustomer;
	private boolean isAuthReqFromMSP;
	private String userName;
	private String paramName; //paramName indicates the resource's name whose instance is received from user
	private String paramValue; //paramValue indicates the resource's id 
	private String reqUrl; //reqUrl indicates the action that is to be performed for that resource
	private Set<String> permissions; //PERMISSIONS of the user
	private List<String> userRole;
	private boolean isClientReq;
	
	/**
	 * The thread-local map must hold USERID as a numeric string, or Long.parseLong throws.
	 * paramValue is null when the request does not carry paramName.
	 */
	ScopeValidationData(HttpServletRequest request, String paramName, Map threadLocal){
		this.request = request;
		this.paramName = paramName;
		this.paramValue = request.getParameter(paramName);
        this.userId = Long.parseLong((String) threadLocal.get("USERID"));
        this.userName = (String) threadLocal.get("USERNAME");
        // Each flag is read only in its own edition; the other stays false. A missing key for the
        // flag that is read fails on unboxing.
        this.isBvUser = !NmsUtil.isMSPEdition ? (Boolean) threadLocal.get("isCustomer") : false;
        this.isMSPCustomer = NmsUtil.isMSPEdition ? (Boolean) threadLocal.get("isMSPCustomer") : false;
		// The attribute must be a String. Only "true", in any case, gives true, and an absent
		// attribute gives false.
		this.isAuthReqFromMSP = request.getAttribute("authReqFromMSP") != null ? Boolean.valueOf((String)request.getAttribute("authReqFromMSP")) : false;
		this.permissions = (Set<String>) threadLocal.get("PERMISSIONS");
		this.userRole = (List) threadLocal.get("USERROLE");
        this.reqUrl = request.getRequestURI();
        // getSession() creates a session when none exists. A missing isAPIClient attribute counts
        // as not an API client.
        this.isClientReq = (request.getSession().getAttribute("isAPIClient") == null) ? false : (Boolean) request.getSession().getAttribute("isAPIClient");
	}

	/**
	 * @return the request
	 */
	public HttpServletRequest getRequest() {
		return request;
	}

	/**
	 * @param request the request to set
	 */
	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * @return the userId
	 */
	public long getUserId() {
		return userId;
	}

	/**
	 * @param userId the userId to set
	 */
	public void setUserId(long userId) {
		this.userId = userId;
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @param userName the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * @return the paramName
	 */
	public String getParamName() {
		return paramName;
	}

	/**
	 * @param paramName the paramName to set
	 */
	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	/**
	 * @return the paramValue
	 */
	public String getParamValue() {
		return paramValue;
	}

	/**
	 * @param paramValue the paramValue to set
	 */
	public void setParamValue(String paramValue) {
		this.paramValue = paramValue;
	}

	/**
	 * @return the isBvUser
	 */
	public boolean isBvUser() {
		return isBvUser;
	}

    public boolean isMSPCustomer() {
        return isMSPCustomer;
    }

	/**
	 * @param isBvUser the isBvUser to set
	 */
	public void setIsBvUser(boolean isBvUser) {
		this.isBvUser = isBvUser;
	}

    /**
     * @param isMSPCustomer the isMSPCustomer to set
     */
    public void setIsMSPCustomer(boolean isMSPCustomer) {
        this.isMSPCustomer = isMSPCustomer;
    }

	/**
	 * @return the isAuthReqFromMSP
	 */
	public boolean isAuthReqFromMSP() {
		return isAuthReqFromMSP;
	}

	/**
	 * @param b the isAuthReqFromMSP to set
	 */
	public void setIsAuthReqFromMSP(boolean b) {
		this.isAuthReqFromMSP = b;
	}

	/**
	 * @return the permissions
	 */
	public Set<String> getPermissions() {
		return permissions;
	}

	/**
	 * @param permissions the permissions to set
	 */
	public void setPermissions(Set<String> permissions) {
		this.permissions = permissions;
	}

	/**
	 * @return the userRole
	 */
	public List<String> getUserRole() {
		return userRole;
	}

	/**
	 * @param userRole the userRole to set
	 */
	public void setUserRole(List<String> userRole) {
		this.userRole = userRole;
	}

	/**
	 * @return the reqUrl
	 */
	public String getReqUrl() {
		return reqUrl;
	}

	/**
	 * @param reqUrl the reqUrl to set
	 */
	public void setReqUrl(String reqUrl) {
		this.reqUrl = reqUrl;
	}

	/**
	 * @return the isClientReq
	 */
	public boolean isClientReq() {
		return isClientReq;
	}

	/**
	 * @param isClientReq the isClientReq to set
	 */
	public void setIsClientReq(boolean isClientReq) {
		this.isClientReq = isClientReq;
	}
	
}
