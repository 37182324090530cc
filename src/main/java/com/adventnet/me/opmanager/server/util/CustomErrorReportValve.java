/*
 * Turns Tomcat 400 error reports caused by an IAM security check into a localized JSON error body,
 * and passes every other report to ErrorReportValve. The failing check is read from a request
 * attribute named after IAMSecurityException, and its parameter rule supplies the values filled
 * into the message text. The user's locale comes from the session, or for API calls from the
 * cached API key entry. It is placed in APIThreadLocal before the message is looked up and removed
 * in the finally block, along with the current user. A throttled two-factor OTP resend is
 * forwarded to a page instead of getting JSON.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.JSONTemplateRule;
import com.adventnet.iam.security.ParameterRule;
import com.adventnet.iam.security.RollingWindowAccessInfoLock;
import com.adventnet.management.i18n.AdventNetResourceBundle;
import com.adventnet.me.itom.framework.usermgmnt.CurrentUserDetails;
import com.adventnet.me.opmanager.server.api.APIError;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ErrorReportValve;
import org.json.JSONObject;

public class CustomErrorReportValve extends ErrorReportValve {
    @Override
    protected void report(Request request, Response response, Throwable throwable) {

        int statusCode = response.getStatus();
        if (statusCode == 400) {
            try {

                // The security layer stores the exception under its class name. Without it this is
                // an ordinary 400, and it gets the default report.
                Object ex = request.getAttribute(IAMSecurityException.class.getName());
                if (ex == null) {
                    super.report(request, response, throwable);
                    return;
                }


                // An attribute of any other type ends handling with nothing written.
                if (false == (ex instanceof IAMSecurityException)) {
                    return;
                }

                IAMSecurityException iamException = (IAMSecurityException) ex;
                response.setContentType("application/json");
                // The error is sent with status 200 and carried in the body as
                // {"error":{"errorcode":...,"message":...}}.
                response.setStatus(HttpServletResponse.SC_OK);
                JSONObject responseData = new JSONObject();
                JSONObject errorResponse = new JSONObject();

                ParameterRule rule = iamException.getParameterRule();
                // A rule from an embedded JSON parameter, when present, replaces the top-level one
                // for the message.
                if(iamException.getEmbedParameterRule() != null) {
                    rule = iamException.getEmbedParameterRule();
                }

                if(iamException.getJsonExceptionTrace() != null) {
                    List<JSONObject> exceptionTrace = iamException.getJsonExceptionTrace();
                    String errorMsg = "";
                    // Builds a path for the log in which index entries attach to the name before
                    // them. A name a, an INDEX entry 0 and a name b give "a[0] b", which becomes
                    // "a[0]->b" once the spaces turn into arrows.
                    for(JSONObject obj : exceptionTrace) {
                        String type = (String)obj.get(JSONTemplateRule.JSON_EXCEPTION_TRACE.TYPE.name());
                        String value = (String)obj.get(JSONTemplateRule.JSON_EXCEPTION_TRACE.VALUE.name());
                        if(type.equals(JSONTemplateRule.JSON_ELEMENT_TYPE_INDICATOR.INDEX.name())) {
                            errorMsg = errorMsg.trim();
                            errorMsg += ("[" + value + "] ");
                        }
                        else {
                            errorMsg += value + " ";
                        }
                    }
                    errorMsg = errorMsg.trim().replaceAll(" ", "->");
                    OpManagerLogger.printErr(1, iamException.getUri() + " call failed due to " + "error in JSON parameter "+errorMsg, null);

                }

                HttpSession session = request.getSession(false);
                Properties props = new Properties();
                String userLocale = null;
                String eeAuthKey = request.getParameter("eeAuthKey");
                // Requests without a session, or carrying apiKey, are treated as API calls.
                // Without apiKey they go on only on a probe that sent eeAuthKey; otherwise the
                // auth-failure response is sent.
                if (session == null || request.getParameter("apiKey") != null) {
                    if (request.getParameter("apiKey") == null && (!NmsUtil.isOPMProbe || eeAuthKey == null)) {
                        APIError.authFailed(request, response);
                        return;
                    }

                    OpManagerAPICache apicache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("apicache", request.getParameter("apiKey"));

                    // On a probe, the eeAuthKey lookup replaces the apiKey one.
                    if(NmsUtil.isOPMProbe && eeAuthKey != null) {
                        apicache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("apicache",eeAuthKey);
                    }

                    if (apicache == null) {
                        APIError.authFailed(request, response);
                        return;
                    }
                    long userId = apicache.getUserId();
                    Properties client = OpManagerDBUtil.getInstance().getWebClientStateProps(userId);

                    // The locale comes from the user's saved web client settings and defaults to
                    // the server's language_country. Its bundle is loaded before messages are
                    // formatted.
                    userLocale = client.getProperty("sellang", NmsUtil.language + "_" + NmsUtil.country);
                    AdventNetResourceBundle.getInstance().loadBundleForLocale(userLocale);
                } else {
                    userLocale = (String) session.getAttribute("sellang");
                }

                // A session without sellang also falls back to the server locale.
                if(userLocale == null) {
                    userLocale = NmsUtil.language + "_" + NmsUtil.country;
                }
                props.setProperty("userLocale", userLocale);
                APIThreadLocal.set(props);

                // Only a throttled OTP resend on /two_factor_auth, by a user in the middle of a
                // two-factor login, goes to the TFA page. The lock's remaining milliseconds are
                // passed as resend_after.
                if("URL_ROLLING_THROTTLES_LIMIT_EXCEEDED".equals(iamException.getErrorCode()) &&
                    "/two_factor_auth".equals(iamException.getUri()) &&
                    request.getSession().getAttribute("2FactorPrincipal") != null &&
                    "true".equals(request.getParameter("resendOTP"))) {


                    RollingWindowAccessInfoLock accessInfoLock = (RollingWindowAccessInfoLock) iamException.getAccessInfoLock();
                    long remainingTime = accessInfoLock.getRemainingLockPeriodInMillis(System.currentTimeMillis());
                    request.setAttribute("resend_limit_exceeded", "true");
                    request.setAttribute("resend_after", remainingTime);
                    request.setContentType("text/html;charset=UTF-8");
                    RequestDispatcher rd = request.getRequestDispatcher("/apiclient/ember/TFA.jsp");
                    rd.forward(request, response);
                    return;
                }

                // Without a rule, the placeholders get empty text and zeros.
                String parameterName = rule == null ? "" : rule.getParamName();
                String parameterRegex = rule == null ? "" : rule.getAllowedValueRegex();
                String paramDataType = rule == null ? "" : rule.getDataType();
                int minOccurences = rule == null ? 0 : rule.getMinOccurrences();
                int maxOccurrences = rule == null ? 0 : rule.getMaxOccurrences();
                int minLength = rule == null ? 0 : rule.getMinLength();
                int maxLength = rule == null ? 0 : rule.getMaxLength();
                String maxSize = rule == null ? "" : rule.getArraySize();
                responseData.put("errorcode", iamException.getErrorCode());

                // The order fixes the message placeholders: {0} name, {1} regex, {2} type, {3}/{4}
                // min/max occurrences, {5}/{6} min/max length, {7} array size.
                Object[] msgArgs = {parameterName, parameterRegex, paramDataType, minOccurences, maxOccurrences, minLength, maxLength, maxSize};

                String errorMsgKey = "webclient.api.security." + iamException.getErrorCode();
                String message = MessageFormat.format(NmsUtil.GetString(errorMsgKey),msgArgs);
                // A result equal to the key is treated as having no text for this error code, so
                // the generic INVALID_VALUE_NOT_ALLOWED text is used.
                if(message.equals(errorMsgKey)) {
                    message = MessageFormat.format(NmsUtil.GetString("webclient.api.security.INVALID_VALUE_NOT_ALLOWED"),msgArgs);
                }

                responseData.put("message", message);
                errorResponse.put("error", responseData);
                response.getWriter().println(errorResponse.toString());
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any failure here is printed and answered with the generic API error.
                APIError.genError(request, response);
            } finally {
                // This runs even on the early returns, so a later request on the same thread does
                // not inherit this locale or user.
                APIThreadLocal.remove();
                CurrentUserDetails.removeCurrentUser();
            }
        } else {
            super.report(request, response, throwable);
        }
    }
}
