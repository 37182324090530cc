package com.adventnet.me.itom.framework.usermgmnt.saml.servlet;

import com.adventnet.authentication.saml.Auth;
import com.adventnet.authentication.saml.SamlException;
import com.adventnet.authentication.saml.SamlResponseServelt;
import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.me.itom.framework.usermgmnt.saml.ITOMSAMLUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.server.adauthentication.WinDomainDiscoveryUtil;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ITOMSamlResponseServlet extends SamlResponseServelt
{
  protected Properties getAccountDetails(HttpServletRequest request, Auth auth)
  {
    Properties accountProps = new Properties();
    String name = auth.getNameId();

    String nameIdFormat = null ; 
    String domainName = null;
    try
    {
      // Only the email-address NameID format is resolved through the user lookup. Every other
      // format is treated as a plain or domain-qualified user name.
      nameIdFormat = auth.getNameIdFormat();
      
      if("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress".equals(nameIdFormat)) // No I18N
      {
        Properties userDetailsByMail = UserUtil.getInstance().getUserDetailsByMail(name);
        
        // Username and Domain are copied only on SUCCESS. Otherwise the properties stay empty, and
        // only the EmailNoUser and EmailMultipleUsers codes are logged.
        if(userDetailsByMail.getProperty("STATUS").equals("SUCCESS")) // No I18N
        {
          accountProps.setProperty("userName", userDetailsByMail.getProperty("Username"));  // No I18N
          accountProps.setProperty("domain", userDetailsByMail.getProperty("Domain")); // No I18N
        }
        else
        {
          String errCode = userDetailsByMail.getProperty("ErrorCode");
          
          if(errCode.equals("EmailNoUser")) // No I18N
            {
              OpManagerLogger.printLog(1, "SAML Authentication failed because no user is mapped to the emailaddress in the assertion"); // No I18N
            }
            else if(errCode.equals("EmailMultipleUsers")) // No I18N
            {
              OpManagerLogger.printLog(1, "SAML Authentication failed because multiple users are mapped to the emailaddress in the assertion"); // No I18N
            }
        }
      }
      else
      {
        
        // Splits at the first backslash only, so "A\B\c" gives domain "A" and user name "B\c".
        if(name.contains("\\")) // No I18N
        {
          domainName = name.substring(0, name.indexOf('\\'));
          name = name.substring(name.indexOf('\\') + 1);
        }
        
        accountProps.setProperty("userName", name); // No I18N
        
        // With no domain in the NameID, a domain is taken only from the cached user record whose
        // auth method is "radius". Otherwise the user is left without a domain.
        if(domainName == null)
        {
          Long userId = MickeyLiteUtil.getUserId(name);
          if(userId != null)
          {
            OpManagerAPICache apicache = ((OpManagerAPICache) (ITOMCacheUtil.getInstance()).get("userIdcache", userId)); // No I18N
            
            String authMethod = apicache != null ? apicache.getAuthMethod() : null;
            if("radius".equals(authMethod)) // To include domainName for Radius Authentication
            {
               domainName = apicache.getDomainName();
            }
          }
        }
        else if(!WinDomainDiscoveryUtil.getInstance().isDomainExists(domainName))  //domain name available in SAML assertion should match with domain name in DB.
        {
          OpManagerLogger.printLog(1, "SAML Authentication failed. Domain name available in assertion doesn't match with Domain name configured."); // No I18N
          accountProps.clear();
          return accountProps;
        }
        
        // The domain is stored in upper case, whether it came from the assertion or the cache.
        if(domainName != null)
        {
          accountProps.setProperty("domain", domainName.toUpperCase()); // No I18N
        }
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    return accountProps;
  }
  /**
   * Runs a test login against the configured identity provider. It reads the shared
   * test-connection maps, updates their "loginResults" and "summary" entries, and writes them back
   * through setTestConnectionData.
   */
  private void processTestConnection(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    Map<String, Map<String, ITOMSAMLUtil.TestConnectionStatus>> testConnectionData = ITOMSAMLUtil.getInstance().getTestConnectionData();    
    
    String contextPath = SamlUtil.getContextPath(request);

    // When SAML is disabled, the error is put on the session and the user is redirected to the
    // context path without recording any result.
    if (!AuthUtil.getAuthHandler().isSamlEnabled(request))
    {
      request.getSession(false).setAttribute("SAML_errorCode", "SAML authentication is disabled");
      response.sendRedirect(contextPath);
      return;
    }
    
    Auth auth = new Auth(AuthUtil.getAuthHandler().getSamlSettings(request), request, response);

    String name = null;
    String domain = null;
    
    try {
      // processResponse must run before isAuthenticated and the NameID getters, because they read
      // the state it parses.
      auth.processResponse();
      
      Properties accountProps = getAccountDetails(request, auth);
      name =  accountProps.getProperty("userName"); // No I18N
      domain =  accountProps.getProperty("domain"); // No I18N
      
      Map<String, ITOMSAMLUtil.TestConnectionStatus> loginResults = testConnectionData.get("loginResults");
      Map<String, ITOMSAMLUtil.TestConnectionStatus> summary = testConnectionData.get("summary");
      
      
      // userValidation becomes SUCCESS, and the summary status SUCCESS, only when the response
      // authenticates and the resolved user and domain pass validateUserAccount.
      if (auth.isAuthenticated())
      {
        if(validateUserAccount(name, domain, request, auth))
        {
          //User account validation is success
          loginResults.put("userValidation", ITOMSAMLUtil.TestConnectionStatus.SUCCESS);
          summary.put("status", ITOMSAMLUtil.TestConnectionStatus.SUCCESS);
          testConnectionData.put("summary",summary);  //No I18N
        }
        else
        {
          //User account validation is failed
          loginResults.put("userValidation", ITOMSAMLUtil.TestConnectionStatus.FAILED);
        }
      }
      else
      {
        //User account validation is failed
        loginResults.put("userValidation", ITOMSAMLUtil.TestConnectionStatus.FAILED);
      }
      // Every other login step is marked SUCCESS whichever way user validation went, because
      // processResponse completed without a SamlException.
      for(String key : loginResults.keySet())
      {
        if(!key.equals("userValidation"))
        {
          loginResults.put(key, ITOMSAMLUtil.TestConnectionStatus.SUCCESS);
        }
      }
      testConnectionData.put("loginResults",loginResults); //No I18N
      ITOMSAMLUtil.getInstance().setTestConnectionData(testConnectionData);
      
      request.getSession(false).setAttribute("saml.nameID", auth.getNameId());  //No I18N
      request.getSession(false).setAttribute("saml.nameIDFormat", auth.getNameIdFormat()); //No I18N
      
    }
    catch (SamlException e)
    {
      e.printStackTrace();
      //SSO login is failed
      ITOMSAMLUtil.getInstance().processTestConnectionError(e);
    }
    
    Map<String,String> samlDetails = ITOMSAMLUtil.getInstance().getSAMLDetails();
    // Boolean.valueOf gives false for a missing or null value, so the test result is then sent
    // directly.
    boolean isIDPLogoutAvailable = Boolean.valueOf(samlDetails.get("isIDPLogoutAvailable"));  //No I18N
    
    if(isIDPLogoutAvailable)
    {
      request.getSession(false).setAttribute("testConnection", true);      
      String serverUrl = ITOMSAMLUtil.getInstance().getServerURL();
      // Redirects to serverUrl + "/sso_logoutreq?testConnection=true", and the session flag marks
      // the logout as part of the test.
      response.sendRedirect(response.encodeRedirectURL( serverUrl + "/" + "sso_logoutreq?testConnection=true"));  //No I18N
    }
    else
    {
      ITOMSAMLUtil.getInstance().sendTestconnectionResponse(request);
    }
    
  }
  
  /**
   * Test-connection requests are routed to processTestConnection, and all others go to the parent
   * handler. doPost applies the same routing.
   */
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    try
    {
      if(ITOMSAMLUtil.getInstance().isTestConnection(request))
      {
        processTestConnection(request, response);
      }
      else
      {
        super.doGet(request, response);
      }
    }
    catch (Exception e)
    {
      OpManagerLogger.printErr(1, "Exception during SAML authentication: ", e);
    }
  }

  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    try 
    {
      if(ITOMSAMLUtil.getInstance().isTestConnection(request))
      {
        processTestConnection(request, response);
      }
      else
      {
        super.doPost(request, response);
      }
    }
    catch (Exception e)
    {
      OpManagerLogger.printErr(1, "Exception during SAML authentication: ", e);
    }
  }
}
