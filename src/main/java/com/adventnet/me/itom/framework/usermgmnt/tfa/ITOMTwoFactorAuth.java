/*
 * Abstract base for two-factor methods that adds "trust this browser" cookies, the redirect after
 * a failed code, and audit entries. When the login form sends trustBrowser=on,
 * setBrowserTrustCookie makes a token, stores it with its creation time in TFATokenDetails and
 * sends it as an HttpOnly cookie whose name starts with ITOM-TFA-. checkBrowserTrust later scans
 * the request's cookies for that prefix and accepts the user if a stored row matches that user and
 * token and is no older than cookieValidity days. The token table and the cookieValidity setting
 * are the state shared between issuing and checking. retryTFA sends failed web verifications back
 * to the two-factor page, and addTFALoginAuditEntry writes an audit row, setting a locale thread
 * local for the call if none is present.
 */
package com.adventnet.me.itom.framework.usermgmnt.tfa;

import com.adventnet.authentication.twofactor.TwoFactorAuth;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.management.i18n.AdventNetResourceBundle;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class ITOMTwoFactorAuth implements TwoFactorAuth,OTPOperation{

  /**
   * Does nothing unless trustBrowser is exactly "on". Any exception is only logged, so the login
   * goes on without a cookie.
   */
  public void setBrowserTrustCookie(HttpServletRequest request, HttpServletResponse response){
        if (request.getParameter("trustBrowser")!=null && request.getParameter("trustBrowser").equals("on")) {
            try {
                int validityDays = (Integer) TFAUtil.getTFAConfig().get("cookieValidity");
                // A cookieValidity of 0 turns trust cookies off: no token is stored and no cookie
                // is sent. The value is cast to Integer.
                if (validityDays == 0) {
                    return;
                }
                Long userId = (Long) request.getSession().getAttribute("userId");
                String randomString = generateTwoFactorToken(userId);
                // The cookie name is "ITOM-TFA-" plus a random string, URL-encoded, so each issued
                // cookie has its own name and several can exist side by side; checkBrowserTrust
                // matches on the prefix alone.
                Cookie cookie = createCookie(request, URLEncoder.encode("ITOM-TFA-" + TFAUtil.generateRandomPassword(), "UTF-8"), randomString);
                // The row is inserted before the cookie is added; if the insert throws, the catch
                // skips addCookie, so the browser never gets a token that has no row.
                addTwoFactorToken(userId, randomString, validityDays);
                // Days become seconds for setMaxAge, e.g. 30 days gives 30*24*60*60 = 2,592,000.
                int validity = validityDays * 24 * 60 * 60;
                cookie.setMaxAge(validity);
                response.addCookie(cookie);
                OpManagerLogger.printLog(3,"Cookie added successfully");
            } catch (Exception e) {
                OpManagerLogger.printLog(1,"Exception while adding cookie "+e);
            }
        }
  }
  
    protected static Cookie createCookie(HttpServletRequest request,String cookieName,String cookieValue) {
      Cookie cook = new Cookie(cookieName,cookieValue);
      // The Secure flag follows whether this request came over HTTPS, and HttpOnly keeps the
      // cookie from page scripts.
      cook.setSecure(request.isSecure());
      cook.setHttpOnly(true);
      return cook;
    }
    
    /**
     * Stores one TFATokenDetails row. CREATED_TIME, in epoch milliseconds, is the value
     * isValidToken compares with its cutoff. Failures are logged and rethrown to the caller.
     */
    private void addTwoFactorToken(Long userId,String randomString,int noOfDays) throws Exception{
      try {
        DataObject dos = DataAccess.constructDataObject();
        Row row = new Row("TFATokenDetails");
        row.set("USER_ID",userId);
        row.set("TOKEN",randomString);
        row.set("CREATED_TIME",System.currentTimeMillis());
        dos.addRow(row);
        PersistenceDBUtil.getPersistence().add(dos);
        OpManagerLogger.printLog(3,"Two factor token added to DB successfully ");        
      }
      catch (Exception ex) {
        OpManagerLogger.printLog(1,"Exception while adding two factor token to DB "+ex);
        throw ex;
      }
      
    }
    
    private String generateTwoFactorToken(Long userID) throws Exception {
      try {
        // The joins AaaPassword to AaaAccPassword to AaaAccount to AaaLogin find the password row
        // of the login whose USER_ID matches.
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaPassword"));
        Criteria cr = new Criteria(Column.getColumn("AaaLogin","USER_ID"), userID, QueryConstants.EQUAL);
        query.addSelectColumn(Column.getColumn("AaaPassword","*"));
        query.addJoin(new Join("AaaPassword","AaaAccPassword",new String[] {"PASSWORD_ID"},new String[] {"PASSWORD_ID"},Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccPassword","AaaAccount",new String[] {"ACCOUNT_ID"},new String[] {"ACCOUNT_ID"},Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount","AaaLogin",new String[] {"LOGIN_ID"},new String[] {"LOGIN_ID"},Join.INNER_JOIN));
        query.setCriteria(cr);
        DataObject dos = DataAccess.get(query);
        // Token used when the user has no password row: two random strings joined together.
        String randomString = TFAUtil.generateRandomPassword() + "" + TFAUtil.generateRandomPassword();
        if (dos == null || dos.isEmpty()) {
          return randomString;
        } 
        else {
          Row row = dos.getFirstRow("AaaPassword");
          // With a password row, the stored salt is placed between two random strings, and the
          // result is hashed with that row's salt and algorithm through AuthUtil. The hash is what
          // is returned and stored as the token.
          randomString = TFAUtil.generateRandomPassword() + "" + row.get("SALT") + "" + TFAUtil.generateRandomPassword();
          String encryptedPassword = null;
          String salt = (String) row.get("SALT");
          String algorithmName = (String) row.get("ALGORITHM");
          encryptedPassword = AuthUtil.getEncryptedPassword(randomString, salt, algorithmName);
          randomString = encryptedPassword;
          return randomString;
        }
      }
      catch (Exception ex) {
        OpManagerLogger.printLog(1,"Exception while generating two factor token "+ex);
      }
      // Reached only after an exception, so the caller still gets a token of the
      // two-random-strings form.
      return TFAUtil.generateRandomPassword() + "" + TFAUtil.generateRandomPassword();
    }
    
    /**
     * Accepts the token if a row with this user and token has a CREATED_TIME at or after now minus
     * cookieValidity days. For example, with 7 days, a check made on the 10th at noon accepts rows
     * from the 3rd at noon onward. A missing setting counts as 0, which puts the cutoff at the
     * current time. Any exception gives false.
     */
    private boolean isValidToken(Long userId,String token) throws Exception{
      try {
        Calendar validityCal = Calendar.getInstance();
        int validity = (int) TFAUtil.getTFAConfig().getOrDefault("cookieValidity", 0);
        validityCal.add(Calendar.DAY_OF_MONTH,-validity);
        Criteria usercrt = new Criteria(Column.getColumn("TFATokenDetails","USER_ID"),userId,QueryConstants.EQUAL);
        Criteria tokenCreateCrt = new Criteria(Column.getColumn("TFATokenDetails","TOKEN"),token,QueryConstants.EQUAL);
        Criteria validTokenCln = new Criteria(Column.getColumn("TFATokenDetails","CREATED_TIME"),validityCal.getTimeInMillis(),QueryConstants.GREATER_EQUAL);
        Criteria crt = usercrt.and(tokenCreateCrt).and(validTokenCln);
        DataObject dos = DataAccess.get("TFATokenDetails",crt);
        if (dos == null || dos.isEmpty()) {
            return false;
        }
        return true;
      }
      
      catch (Exception ex) {
        OpManagerLogger.printLog(1,"Exception while checking two factor token available "+ex);
        return false;
      }      
    }

    protected boolean checkBrowserTrust(Long userId, HttpServletRequest request){
        // Mobile requests never use browser trust, so the caller goes on to ask for the second
        // factor.
        if(request.getAttribute("isMobileRequest") != null && (Boolean) request.getAttribute("isMobileRequest")){
            return false;
        }

        try{
            Cookie[] cookies = request.getCookies();
            for(int i=0;i<cookies.length;i++){
                // The prefix is compared in URL-encoded form to match how createCookie encoded the
                // names. The first cookie whose token is valid ends the search with true.
                if(cookies[i].getName().startsWith(URLEncoder.encode("ITOM-TFA-","UTF-8"))){
                    String token = cookies[i].getValue();
                    if(isValidToken(userId, token))
                        return true;
                }
            }
            return false;
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The lock timeout is copied into the session so the two-factor page can show it. Mobile
     * requests get no redirect. For web requests, the verification=failed parameter makes
     * MailTwoFactorAuth.handle return early, so no new code is mailed on the redirected request.
     */
    protected void retryTFA(HttpServletRequest request, HttpServletResponse response) throws Exception{
        if(request.getAttribute("TFA_LOCK_TIMEOUT") != null)
            request.getSession().setAttribute("lockTimeout",(Long)request.getAttribute("TFA_LOCK_TIMEOUT"));
        if(request.getAttribute("isMobileRequest") != null && (Boolean) request.getAttribute("isMobileRequest")){
            return;
        }
        String url = "/two_factor_auth?verification=failed";
        response.sendRedirect(url);
    }
 


 /**
  * The description key is turned into text through NmsUtil.GetString, which is why a locale thread
  * local is set first. The thread local is removed afterward only when this call set it, so a
  * caller's existing one is left in place.
  */
 protected void addTFALoginAuditEntry(String auditOperation,String auditString,String clientAddress,Long userId){
        boolean isThreadLocalSet = checkAndSetThreadLocal(userId);
        OpManagerAPICache userCache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("userIdcache", userId);
        String userName = userCache.getUserName();
        Properties moProp = new Properties();
        moProp.put("OPERATIONID", OpManagerServerUtil.auditOperations.get(auditOperation)+"");
        moProp.put("DESCRIPTION", NmsUtil.GetString(auditString));
        moProp.put("LEVEL", 1);
        moProp.put("TIME", System.currentTimeMillis()+"");
        moProp.put("MOID", -1);
        moProp.put("USERNAME", userName);
        moProp.put("CLIENTADDRESS", clientAddress);
        AuditUtil.getInstance().auditEntry(moProp);
        if(isThreadLocalSet){
            APIThreadLocal.remove();
        }
    }

    /**
     * Returns false and changes nothing when a thread local is already set. Otherwise the locale
     * is the user's "sellang" web client setting, falling back to the server's language_country
     * (e.g. "en_US"). The bundle for that locale is loaded before the thread local is installed.
     */
    private boolean checkAndSetThreadLocal(Long userId) {
        if (APIThreadLocal.get() != null) {
            return false;
        }
        String userLocale = null;
        if (userId != null) {
            Properties prop = OpManagerDBUtil.getInstance().getWebClientStateProps(userId);
            userLocale = prop.getProperty("sellang", NmsUtil.language + "_" + NmsUtil.country);
        }
        else {
            userLocale = NmsUtil.language + "_" + NmsUtil.country;
        }
        Properties threadlocalProp = new Properties();
        threadlocalProp.put("userLocale", userLocale);
        AdventNetResourceBundle.getInstance().loadBundleForLocale(userLocale);
        APIThreadLocal.set(threadlocalProp);
        return true;
    }
    
}
