/*
 * Raises browser alarms for an alert. runAction gathers the selected users plus the users of the
 * selected roles and keeps those whose module flags fit the alert type. It then splits off users
 * who muted this entity, deletes older WebAlarms rows for the entity, and calls createWebAlarm for
 * each user. createWebAlarm stores one WebAlarms row per user, fills in the device MO id from a
 * prepared query shared by all instances, and pushes a sound-alarm JSON message to each open push
 * session of an unmuted user. Mute flags live in the rows that clearOldEntries deletes, so
 * checkMutedAlarms has to run first.
 */
package com.adventnet.me.opmanager.server.eventdb;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.netflow.flow.util.NetFlowExtendedUtil;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.eventdb.FilterAction;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.server.pns.PNSProvider;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.websocket.Session;

import org.json.JSONObject;

public class WebAlarm extends FilterAction {
	private String soundFile = "";
    private Long[] userIds;
    private Long[] roleIds;
    private long profileID;
    private LogUser notificationLogs = LogMgr.getLogUser("NOTIFLOGS");
    /**
     * Id of the shared prepared statement that maps an alert entity to its device MO id and
     * source; it is set once when the class loads.
     */
    private static int pSIDGetMOIDSource;

	static {
        initialize();
    }

    private static void initialize() {
        String sqlStrGetMOIDSource = new String("select mo.moid,a.source from ManagedObject mo, Alert a where a.entity=? and mo.name=a.source;");
            pSIDGetMOIDSource = NmsUtil.relapi.getPreparedStatementID(sqlStrGetMOIDSource);
        
	}

    public static final String ADMINISTRATOR_USERS = "-1";
    public static final String OPERATOR_USERS = "-2";
    public static final String GUEST_USERS = "-3";

    public Alert runAction(Alert alt) {
        try {
            isErrorLogged = false;
            long pID = profileID;
            String entityName = alt.getEntity();
            ArrayList<Long> uIDS = new ArrayList<>();
            ArrayList<Long> mUIDs = new ArrayList<>();

            Properties alertProps = alt.getProperties();
            // ALARMCODE must be present, or startsWith throws and the whole action ends in the
            // catch. An "FWA_" prefix marks an FWA alert, while NetFlowExtendedUtil decides NFA
            // membership.
            boolean isFWAAlert = alertProps.getProperty("ALARMCODE").startsWith("FWA_");
            boolean isNFAAlert = NetFlowExtendedUtil.getInstance().isAlarmFromNFA((String) alertProps.get("ALARMCODE"));

			// A user who is both selected directly and a member of a selected role is added twice,
			// and so gets two createWebAlarm calls.
			uIDS.addAll(getUsersWithApplicableModuleScope(Arrays.asList(userIds), isNFAAlert, isFWAAlert));

            for(long roleId : roleIds) {
                uIDS.addAll(getUsersWithApplicableModuleScope(ITOMAAAUtil.getUserIdsForRole(roleId), isNFAAlert, isFWAAlert));
            }

            // Moves muted users from uIDS into mUIDs before the old rows holding their mute flags
            // are deleted.
            checkMutedAlarms(entityName, uIDS, mUIDs);

           // Deletes this entity's rows that match either this profile id or any unmuted user id.
           clearOldEntries(uIDS, entityName, pID);

            // One property set is shared by every user's push: entity, sound file, time, message
            // type, content and alarm id.
            Properties prop = getSoundFileProps(entityName);
            prop.setProperty("Time", (String) alertProps.get("modTime"));
            prop.setProperty("MessageType", "WebAlarm");
            prop.setProperty("Content", (String) alertProps.get("message"));
            prop.setProperty("alarmId", (String) alertProps.get("id"));

            // NFA alerts reach a user only if NetFlowExtendedUtil allows that source for that
            // user; other alerts go to every remaining user.
            for (int i = 0; i < uIDS.size(); i++) {
                if(!isNFAAlert || NetFlowExtendedUtil.getInstance().showWebAlarmForNFAAlert(alertProps.getProperty("source"), uIDS.get(i)))
                {
                    createWebAlarm(uIDS.get(i), entityName, pID, false, prop, isNFAAlert);
                }
            }

            // Muted users still get a new row flagged MUTE, so their mute state carries over to
            // the next alert, but createWebAlarm pushes nothing to them.
            for(int k = 0; k < mUIDs.size(); k++){
                if(!isNFAAlert || NetFlowExtendedUtil.getInstance().showWebAlarmForNFAAlert(alertProps.getProperty("source"), mUIDs.get(k)))
                {
                    createWebAlarm(mUIDs.get(k), entityName, pID, true, prop, isNFAAlert);
                }
            }

        } catch (Exception ex) {
            notificationLogs.log(NmsUtil.GetString("Exception occured while executing Web Alarm action. Please verify the settings for the same:")+ex, 1);
            addErrorLog(alt, ex);
            ex.printStackTrace();
        }
        return alt;
    }

    /**
     * Matches (PROFILEID = pID AND ENTITY = entityName) OR (USERID in uIDS AND ENTITY =
     * entityName). Returns true after the delete, or false after logging any exception.
     */
    public boolean clearOldEntries(List<Long> uIDS, String entityName, long pID) {
        try {
            Criteria entityCr = new Criteria(new Column("WebAlarms", "ENTITY"), entityName, QueryConstants.EQUAL);
            Criteria cr = new Criteria(new Column("WebAlarms", "PROFILEID"), new Long(pID), QueryConstants.EQUAL);
            cr = cr.and(entityCr);
            Criteria cr1 = new Criteria(new Column("WebAlarms", "USERID"), uIDS.toArray(new Long[uIDS.size()]), QueryConstants.IN);
            cr1 = cr1.and(entityCr);
            cr = cr.or(cr1);
            DataAccess.delete(cr);
            return true;
        } catch (Exception ex) {
            notificationLogs.log(NmsUtil.GetString("Exception occured while clearing Web Alarm old entries. Please verify the settings for the same:") + ex, 1);
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * For non-NFA alerts, the MO id and source come from the prepared query; when no row matches,
     * MOID stays unset and source stays empty. The pooled statement is returned in finally on
     * every path, including failures.
     */
    private boolean createWebAlarm(Long userId, String entityName, long pID, boolean mute, Properties prop, boolean isNFAAlert) {

        PreparedStatementWrapper psw = NmsUtil.relapi.fetchPreparedStatement(pSIDGetMOIDSource);;
        ResultSet rs = null;
        String source = "";

        try {
            DataObject data = DataAccess.constructDataObject();
            Row row = new Row("WebAlarms");
            row.set("USERID", userId);
            row.set("ENTITY",entityName);
            row.set("PROFILEID", new Long(pID));
            row.set("MUTE", mute);
            if(!isNFAAlert) {
                PreparedStatement preparedStmt = psw.getPreparedStatement();
                preparedStmt.setString(1, entityName);
                rs = NmsUtil.relapi.executeQuery(preparedStmt);
                if(rs.next()) {
                    row.set("MOID", new Long(rs.getLong(1)));
                    source = rs.getString(2);
                }
            }

            // Every push session is scanned, and its HTTP session's userId string is compared with
            // the id's text, so user 42 matches the attribute "42".
            for(Object session : PNSProvider.getAllSessions().values()) {
                HttpSession httpSession = (HttpSession) ((Session)session).getUserProperties().get("httpSession");
                if(((String) httpSession.getAttribute("userId")).equals(userId.toString()) && !mute) {
                    boolean notifyUser = true;

                    if(isNFAAlert) {
                        notifyUser = true;
                    }
                    else if(httpSession.getAttribute("isCustomer") != null && "true".equals(httpSession.getAttribute("isCustomer"))) {
                        Vector bvSourceVec = (Vector) httpSession.getAttribute("bvSourceVec");
                        if(!bvSourceVec.contains(source)) {
                            notifyUser = false;
                        }
                    }

                    if(notifyUser) {
                        Properties notifObj = new Properties();
                        notifObj.put("playSoundForWebAlarm", prop);
                        // The sound properties are nested under playSoundForWebAlarm and sent to
                        // the session as JSON text.
                        JSONObject dataObj = APIUtil.getInstance().propertiesToJSONObject(notifObj);
                        PNSProvider.sendToSession((Session) session, dataObj.toString());
                    }
                }
            }
            // The row is saved only after the push loop, so an exception during a push skips the
            // insert and returns false.
            data.addRow(row);
            DataAccess.update(data);
        } catch (Exception ex) {
            notificationLogs.log(NmsUtil.GetString("Exception occured while executing createWebAlarm. Please verify the settings for the same:") + ex, 1);
            ex.printStackTrace();
            addErrorLog(source, entityName, ex);
            return false;
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (psw != null) {
                    NmsUtil.relapi.returnPreparedStatement(psw);
                }
            } catch (Exception e) {}
        }
        return true;
    }

    /**
     * Finds this entity's rows for these users with MUTE true, appends their user ids to mUIDS,
     * and removes every occurrence of them from uIDS. An exception is printed and leaves both
     * lists as they were at that point.
     */
    public void checkMutedAlarms(String entity,List<Long> uIDS, List<Long> mUIDS){
        try {
            DataObject dObj = DataAccess.get("WebAlarms", (new Criteria(new Column("WebAlarms", "USERID"), uIDS.toArray(new Long[uIDS.size()]), QueryConstants.IN)).and(new Criteria(new Column("WebAlarms", "ENTITY"), entity, QueryConstants.EQUAL)). and (new Criteria(new Column("WebAlarms", "MUTE"), true, QueryConstants.EQUAL)));
            Iterator it = dObj.getRows("WebAlarms");
            while(it.hasNext())
            {
                Row row = (Row)it.next();
                mUIDS.add((Long)row.get("USERID"));
            }
            uIDS.removeAll(mUIDS);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * User and role ids are stored as Long arrays rather than strings, matching the casts in
     * setProperties.
     */
    public Properties getProperties() {
        Properties p = new Properties();
        p.put("soundFile",soundFile);
        p.put("selUserIds",userIds);
        p.put("selRoleIds",roleIds);
        p.put("profileID",profileID+"");
        p.put("name", profileName);
        return p;
    }

    /**
     * Only known keys are read. A bad value for one key is printed, and the loop moves on to the
     * next key; selUserIds and selRoleIds must hold Long arrays, and profileID must be a numeric
     * string.
     */
    public void setProperties(Properties p) {
        Enumeration e = p.propertyNames();
        while (e.hasMoreElements()) {
            String nam = (String) e.nextElement();
            try {
                if (nam.equals("soundFile")) {
                    soundFile = (String) p.get(nam);
                } else if (nam.equals("selUserIds")) {
                    userIds = (Long[]) p.get(nam);
                } else if (nam.equals("selRoleIds")) {
                    roleIds  = (Long[]) p.get(nam);
                } else if (nam.equals("profileID")) {
                    profileID = Long.parseLong((String) p.get(nam));
                } else if (nam.equals("type")) {
                    name = (String) p.get(nam);
                } else if (nam.equals("name")) {
                    profileName = (String) p.get(nam);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * If the configured file is missing under the root directory and the default sound exists, the
     * default path replaces it. If neither file exists, the configured name is kept.
     */
    private Properties getSoundFileProps(String entityName) {
        Properties prop = new Properties();
        try {
            prop.put("entity", entityName);
            prop.put("soundFile", soundFile);
            File file = new File(PureUtils.rootDir + soundFile);
            File defaultSoundFile = new File(PureUtils.rootDir + FileConstants.DEFAULTSOUND_FILE);
            //If specified sound file is deleted , default sound file will be notified (if default sound file exists).
            if(!file.exists() && defaultSoundFile.exists()) {
                notificationLogs.log("The soundfile " + soundFile + " specified doesn't exists. So alerting with default sound file", 1);
                //put defaultsoundfile to soundfile parameter in the prop object.
				prop.put("soundFile", FileConstants.DEFAULTSOUND_FILE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return prop;
    }

    /**
     * A user is kept when the module flag for the alert's kind is true. NFA alerts check
     * enableNFAModule, FWA alerts check enableFWAModule, and alerts that are neither check
     * enableOPMModule. A missing flag makes the unboxing throw, so that user is printed and
     * skipped.
     */
    private ArrayList<Long> getUsersWithApplicableModuleScope(List<Long> userIds, boolean isNFAAlert, boolean isFWAAlert) {
        ArrayList<Long> usersWithModuleScope = new ArrayList<>();
        Map userModuleMap;
        for(Long userId : userIds) {
            userModuleMap = UserUtil.getInstance().getUserModuleMap(userId);
                try {
                    if (isNFAAlert && (boolean) userModuleMap.get("enableNFAModule")
                    || isFWAAlert && (boolean) userModuleMap.get("enableFWAModule")
                    || !isNFAAlert && !isFWAAlert && (boolean) userModuleMap.get("enableOPMModule"))
                    {
                        usersWithModuleScope.add(userId);
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
        }
        return usersWithModuleScope;
    }

}
