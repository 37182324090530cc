/*
 * Routes scope checks on request parameters to handler methods found by name, and stores scope
 * values per user. loadScopeData fills a static cache from validation method name to handler class
 * name, joining ScopeHandler and ScopeValidationMethod on HANDLER_ID. invokeScopeHandler reads
 * that cache, creates each handler class once through its no-argument constructor and calls the
 * named method by reflection for each parameter, stopping at the first refusal. The remaining
 * methods add, change, read and delete UserScopeConfig rows matched by USER_ID and SCOPE_TYPE.
 */
package com.adventnet.me.itom.framework.usermgmnt.scope;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ScopeFWUtil {

    public static final String SCOPE_HANDLER = "ScopeHandler";
    public static final String SCOPE_METHOD = "ScopeValidationMethod";
    public static final String USER_SCOPE_CONFIG = "UserScopeConfig";
    public static final String PARAM_SCOPE_INFO = "ParamScopeInfo";
    /**
     * Maps a validation method name to the class that declares it. loadScopeData fills it and
     * invokeScopeHandler reads it.
     */
    private static Map<String, String> scopeHandler = new HashMap<>();
    /**
     * Holds one handler instance per class name, reused on every later call.
     */
    private static Map<String, Object> handlerObjData = new HashMap<>();
    private static ScopeFWUtil scopeUtil = null;
    private static final Logger LOGGER = Logger.getLogger(ScopeFWUtil.class.getName());

    private ScopeFWUtil() {
        loadScopeData();
    }

    public static synchronized ScopeFWUtil getInstance() {
        if (scopeUtil == null) {
            scopeUtil = new ScopeFWUtil();
        }
        return scopeUtil;
    }

    /**
     * Entries are added with put and the cache is never cleared. Calling this again keeps old
     * entries, and a method name listed under two handlers keeps whichever row comes last. The
     * inner join leaves out handlers that have no methods. On failure the trace is printed and the
     * cache keeps whatever was already loaded.
     */
    public static void loadScopeData() {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table(SCOPE_HANDLER));
            sq.addJoin(new Join(SCOPE_HANDLER, SCOPE_METHOD, new String[]{"HANDLER_ID"}, new String[]{"HANDLER_ID"}, Join.INNER_JOIN));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dObj = DataAccess.get(sq);
            Iterator<Row> scopeHandlerRows = dObj.getRows(SCOPE_HANDLER);
            while (scopeHandlerRows.hasNext()) {
                Row scopeHandlerRow = scopeHandlerRows.next();
                String handlerClass = (String) scopeHandlerRow.get("HANDLER_CLASS");
                Iterator<Row> scopeMethods = dObj.getRows(SCOPE_METHOD, scopeHandlerRow);
                while (scopeMethods.hasNext()) {
                    Row scopeMethodRow = scopeMethods.next();
                    String scopeMethod = (String) scopeMethodRow.get("SCOPE_METHOD");
                    scopeHandler.put(scopeMethod, handlerClass);
                }
            }
            LOGGER.info("Scope Handler data loaded in cache");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * scopeParams maps each request parameter name to its validation method name. Access starts as
     * allowed, so an empty map, or parameters all absent from the request, gives
     * isAllowedToAccess=true. The first refusal returns at once with false and paramName set. An
     * exception gives false without paramName.
     */
    public Map invokeScopeHandler(Map<String,String> scopeParams, Map threadLocal, HttpServletRequest request, HttpServletResponse response) {

        Map respMap = null;
        boolean isAllowedToAccess = true;

        try {

            respMap = new HashMap<>();

            for (Map.Entry<String, String> param : scopeParams.entrySet()) { // for each param

                String paramName = param.getKey(); // get param name
                String scopeMethod = param.getValue(); // get scope method
                String handlerClass = scopeHandler.get(scopeMethod); // get respective handler class

                ScopeValidationData scopeData = new ScopeValidationData(request, paramName, threadLocal);

                // An absent parameter is only logged. It is not checked and does not change the
                // outcome.
                if (scopeData.getParamValue() != null) {

                    // Set before the lookup so that a missing method, caught below, still ends in
                    // a refusal.
                    isAllowedToAccess = false; // by default, user is not allowed access

                    /* If object data is present is Map, get it( new object will be created only once per handler class),
                    else, create a new object and put it into Map */
                    Object handlerObj = null;
                    // A method name not in the cache gives a null class name. Class.forName(null)
                    // then throws NullPointerException, and the outer catch turns it into a
                    // refusal.
                    if (!handlerObjData.containsKey(handlerClass)) {
                        Class<?> handler = Class.forName(handlerClass);
                        handlerObj = handler.newInstance();
                        handlerObjData.put(handlerClass, handlerObj);
                    }
                    else
                        handlerObj = handlerObjData.get(handlerClass);
                    try {
                        // The handler method must be public, take exactly these three parameter
                        // types and return a Boolean. Otherwise the call or the cast throws and
                        // the outer catch refuses. Exceptions raised inside the handler arrive
                        // wrapped in InvocationTargetException and end the same way.
                        Method scopeMethodCheck = handlerObj.getClass().getMethod(scopeMethod, ScopeValidationData.class, HttpServletRequest.class, HttpServletResponse.class);
                        isAllowedToAccess = (boolean) scopeMethodCheck.invoke(handlerObj, scopeData, request, response);
                    } catch (NoSuchMethodException methodException) {
                        LOGGER.severe("Validation method missing (or) mismatch for API "+scopeData.getReqUrl()+". Please check.");
                    }

                    if (!isAllowedToAccess) {
                        respMap.put("isAllowedToAccess", isAllowedToAccess);
                        respMap.put("paramName", paramName);
                        return respMap;
                    }

                } else {
                    LOGGER.severe("One of the parameters is null");
                }
            }
            respMap.put("isAllowedToAccess", isAllowedToAccess);
            return respMap;

        } catch (Exception e) {
            e.printStackTrace();
            if (respMap != null) {
                respMap.put("isAllowedToAccess", false);
            }
        }

        return respMap;
    }

    /**
     * Inserts a new row rather than changing an existing one. If the write fails it prints the
     * trace and returns false.
     */
    public boolean addScopeForUser(String scopeType, Object scopeData, long userId) {
        DataObject userScopeObj = new WritableDataObject();
        try{
            Row userScopeRow = new Row(USER_SCOPE_CONFIG);
            userScopeRow.set("USER_ID",userId);
            userScopeRow.set("SCOPE_TYPE",scopeType);
            userScopeRow.set("SCOPE_DATA",scopeData);
            userScopeObj.addRow(userScopeRow);
            DataAccess.update(userScopeObj);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Changes only SCOPE_DATA on the row found for this user and scope type. Any failure prints
     * the trace and returns false.
     */
    public boolean updateScopeForUser(String scopeType, Object scopeData, long userId) {

        try {

            DataObject dObj = getUserScopeDO(userId, scopeType);
            Row userScopeRow = dObj.getRow(USER_SCOPE_CONFIG);
            userScopeRow.set("SCOPE_DATA",scopeData);
            dObj.updateRow(userScopeRow);
            DataAccess.update(dObj);
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Removes every row matching both user and scope type. Failures are printed and not reported
     * to the caller.
     */
    public void deleteScopeForUser(String scopeType, long userId) {

        try {
            Criteria userScopeCrit = new Criteria(Column.getColumn(USER_SCOPE_CONFIG,"USER_ID"), userId, QueryConstants.EQUAL);
            userScopeCrit = userScopeCrit.and(new Criteria(Column.getColumn(USER_SCOPE_CONFIG,"SCOPE_TYPE"), scopeType, QueryConstants.EQUAL));
            DataAccess.delete(USER_SCOPE_CONFIG,userScopeCrit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

   public Object getScopeData(long userId, String scopeType) {
        try {

            DataObject dObj = getUserScopeDO(userId, scopeType);
            Row userScopeRow = dObj.getRow(USER_SCOPE_CONFIG);
            return userScopeRow.get("SCOPE_DATA");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike the other user methods, this one lets exceptions reach the caller.
     */
    public DataObject getUserScopeDO(long userId, String scopeType) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table(USER_SCOPE_CONFIG));
        sq.addSelectColumn(Column.getColumn(null, "*"));
        Criteria sqCrit = new Criteria(Column.getColumn(USER_SCOPE_CONFIG,"USER_ID"), userId, QueryConstants.EQUAL);
        sqCrit = sqCrit.and(new Criteria(Column.getColumn(USER_SCOPE_CONFIG,"SCOPE_TYPE"), scopeType, QueryConstants.EQUAL));
        sq.setCriteria(sqCrit);
        return DataAccess.get(sq);
    }

}
