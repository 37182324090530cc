/*
 * Email-based second factor. handle is the login entry point: a trusted browser skips the check, a
 * locked account records the attempt and is redirected, and otherwise sendOTP mails a code to the
 * user's stored address or to one typed into the form, kept in the session as TFA_USER_EMAIL until
 * verified. Codes live in a static concurrent map keyed by user id, one per user, replaced on each
 * send, expiring 15 minutes after they are made, and removed on the first successful check.
 * validate (web form) and validateOTP (numeric code) share that map and the lock manager. A
 * successful web validation also sets the trust cookie and saves a newly typed address to the
 * contact details.
 */
package com.adventnet.me.itom.framework.usermgmnt.tfa;

import com.adventnet.me.opmanager.rebrand.RebrandingUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.nms.util.NmsUtil;

import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

public class MailTwoFactorAuth extends ITOMTwoFactorAuth {
  
  /**
   * Static, so it is shared by all instances. Each generateOTP call overwrites the user's entry,
   * so only the latest mailed code can match.
   */
  static Map<Long,OneTimePassword> otpMap = new ConcurrentHashMap<>();
  
  @Override
  public boolean handle(Long userId, ServletRequest request, ServletResponse response) throws Exception {
      // This is the only path of handle that returns false, and it is taken when a valid trust
      // cookie is found.
      if(checkBrowserTrust(userId, (HttpServletRequest) request)){
          return false;
      }

      // For a locked account the attempt is still recorded although no code was checked. The user
      // is redirected, and the masked address is put in the session for the page.
      if(TFAAccountLockManager.isAccountLocked(userId)){
          TFAAccountLockManager.recordAttempt(userId, (HttpServletRequest)request);
          retryTFA((HttpServletRequest)request, (HttpServletResponse)response);
          String maskedEmail = TFAUtil.getUserEmailId(userId);
          if(maskedEmail != null){
              ((HttpServletRequest)request).getSession().setAttribute("maskedEmail", maskEmail(maskedEmail));
          }
          return true;

      }
      ((HttpServletRequest)request).getSession().removeAttribute("lockTimeout");
      // The redirected request from retryTFA carries verification=failed. Returning here without
      // sending keeps the current code valid for another try.
      if(request.getParameter("verification")!=null && request.getParameter("verification").equalsIgnoreCase("failed")){
              return true;
      }

      if(sendOTP(userId, (HttpServletRequest) request, (HttpServletResponse) response)){
          String maskedEmail = String.valueOf(request.getAttribute("maskedEmail"));
          HttpSession session = ((HttpServletRequest)request).getSession();
        session.setAttribute("maskedEmail", maskedEmail);
      }

      return true;
    }

  
  /**
   * The subject gets the product name as its only argument. The body arguments are user name,
   * product name, the code, and product name again. Any exception gives false.
   */
  private boolean sendMail(String userName,String toAddr,OneTimePassword otp){
     try{
      String subj = com.adventnet.nms.util.NmsUtil.GetString("webclient.usermgmt.tfa.mail.subject");
      String message;
      String productName = RebrandingUtil.getInstance().getRebrandProps().getProperty("productName");
      subj = MessageFormat.format(subj, productName);

      message = NmsUtil.GetString("webclient.usermgmt.tfa.mail.message");
      message = MessageFormat.format(message, userName,productName,otp.getOTPValue(),productName);


      OpManagerUtil.getInstance().sendMail(message,null,null,null,subj, new String[]{toAddr},null,null);
    }catch(Exception e){
      e.printStackTrace();
      return false;
    }
    return true;
  }
  
  private OneTimePassword generateOTP(Long userId){
    // The code expires 15*60*1000 = 900,000 ms after it is made.
    OneTimePassword otp = new OneTimePassword(TFAUtil.generateRandomPassword(),System.currentTimeMillis()+15*60*1000);
    otpMap.put(userId, otp);
    return otp;
  }


  
  /**
   * A match removes the entry, so a code works only once. A wrong code leaves the entry for
   * another try.
   */
  private boolean validateMailOTP(long userId, String twoFactorPass){
      if(otpMap.containsKey(userId) && otpMap.get(userId).checkValid(twoFactorPass)){
        otpMap.remove(userId);
        return true;
      }
      return false;
  }

  @Override
  public boolean validate(Long userId, HttpServletRequest request, HttpServletResponse response) throws Exception {
      String twoFactorPass = request.getParameter("2factor_password");
      if(validateMailOTP(userId, twoFactorPass)){
          setBrowserTrustCookie(request, response);
          TFAAccountLockManager.unlockAccount(userId);
          // TFA_USER_EMAIL is present only when the address came from the form. It is saved to the
          // contact details only after the code mailed there has been entered, and then it is
          // cleared.
          String emailId = (String) request.getSession().getAttribute("TFA_USER_EMAIL");
          if(emailId != null){
              TFAUtil.updateContactDetails(userId, emailId);
              request.getSession().removeAttribute("TFA_USER_EMAIL");
          }
          return true;
      }

      // After a failure an expired entry is dropped, and an unexpired one stays. The failure is
      // then audited, counted toward the lock, and redirected.
      if(otpMap.containsKey(userId) && otpMap.get(userId).isExpired()){
          otpMap.remove(userId);
      }
      addTFALoginAuditEntry("webclient.audit.tfa.invalidotp","webclient.usermgmt.tfa.otpinvalid",request.getRemoteHost(), userId);
      TFAAccountLockManager.recordAttempt(userId, request);
      retryTFA(request, response);
      return false;
  }

  public static void clearMailOTPCache(){
      otpMap.clear();
  }

  private String maskEmail(String emailId){
      int maskStart = 1;
      int maskEnd = emailId.indexOf('@') - 1;
      int len = maskEnd-maskStart;
      if(len == 0){
          len++;
          maskEnd++;
      }
      String mask = org.apache.commons.lang3.StringUtils.repeat('*',len);
      return org.apache.commons.lang3.StringUtils.overlay(emailId,mask,maskStart,maskEnd);
  }

  @Override
  public boolean sendOTP(Long userId, HttpServletRequest request, HttpServletResponse response) throws Exception {
      String maskedEmail = null;
      String emailId = TFAUtil.getUserEmailId(userId);
      HttpSession session = request.getSession();
      if (emailId != null) {
          session.removeAttribute("TFA_USER_EMAIL");
      } else {
          emailId = request.getParameter("emailId");
          String emailIdFromSession = (String) session.getAttribute("TFA_USER_EMAIL");
          if (emailId == null && emailIdFromSession == null) {
              session.removeAttribute("maskedEmail");
              return false;
          }
          if (!UserUtil.getInstance().IsUniqueEmail(emailId)) {
              request.setAttribute("isUniqueEmail", "false");
              session.removeAttribute("TFA_USER_EMAIL");
              session.removeAttribute("maskedEmail");
              return false;
          }
          if (emailId == null && emailIdFromSession != null) {
              emailId = emailIdFromSession;
          }
      }
      // The new code is stored before the mail is sent, so a failed send still replaces the
      // earlier code.
      OneTimePassword otp = generateOTP(userId);
      OpManagerAPICache userCache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("userIdcache", userId);
      String userName = userCache.getUserName();
      if (sendMail(userName, emailId, otp)) {
          maskedEmail = maskEmail(emailId);
          request.setAttribute("maskedEmail", maskedEmail);
          // The address goes into the session only when it came from this request's form, so
          // validate can save it later.
          if (request.getParameter("emailId") != null) {
              request.getSession().setAttribute("TFA_USER_EMAIL", emailId);
          }
          return true;
      }
      return false;
  }

    @Override
    public boolean validateOTP(Long userId, Long otp, HttpServletRequest request, HttpServletResponse response) throws Exception {
      if(validateMailOTP(userId, String.valueOf(otp))){
          TFAAccountLockManager.unlockAccount(userId);
          return true;
      }
      if(otpMap.containsKey(userId) && otpMap.get(userId).isExpired()){
        otpMap.remove(userId);
      }
      TFAAccountLockManager.recordAttempt(userId, request);
      return false;
    }
  }
