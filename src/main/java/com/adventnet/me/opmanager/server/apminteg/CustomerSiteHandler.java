package com.adventnet.me.opmanager.server.apminteg;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.nms.fe.common.ModuleNotInitializedException;
import com.adventnet.nms.fe.topo.TopoFE;
import com.adventnet.nms.fe.topo.TopoSessionBean;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Customer site related functionalities are handled here.
 */

public class CustomerSiteHandler {
	
	/**
	 * One static value shared by every thread, unlike the per-thread site Properties in
	 * CustomThreadLocal.
	 */
	private static String customer_name = null;
    
    public static final String USER_KEY="userName";
	
    public static void setCustomerName(String custName) {
        customer_name = custName;
    }
    
    public static String getCustomerName(){
        return customer_name;
    }
    
    public static boolean isCustomerLogin(String userName){
        boolean isCustomerLogin =false;
        try{
            String domainName = "NULL";
            if(userName.indexOf("\\") > 0 ){
                String[] uName = userName.split("\\\\");
                domainName = uName[0];
                userName = uName[1];
            }
            // Any exception, including a null userName, is printed and leaves the result false.
            isCustomerLogin = UserUtil.getInstance().isCustomerLogin(userName,domainName);
        }catch(Exception e){
        	e.printStackTrace();    
        }
        return isCustomerLogin;
    }
    
    public static String getSingleStringValueFromAPMDB(String query){
		ResultSet rs = null;
		String toRet = null;
		try{
			Properties prop = null;
			Properties  apmPlugInProps = APIUtil.getInstance().getPluginProps("AppManager");
			String host = (String)apmPlugInProps.get("HOST");
			// A missing or non-numeric port throws here and is caught by the outer catch, so the
			// method returns null.
			int portString = Integer.parseInt(apmPlugInProps.get("port").toString());
			String protocalString = (String)apmPlugInProps.get("PROTOCOL");
			String action = "getValueFromAPMDB";
			String urlString1 = protocalString+"://"+host+":"+portString;
			// Encoding keeps spaces, '&' and '=' in the SQL text from breaking the query string.
			query = URLEncoder.encode(query);
			urlString1 = urlString1+"/servlets/IT360UtilitiesServlet?action="+action+"&query="+query;
			HttpURLConnection connection = null;
			URL url = null;
			try{
				url = new URL(urlString1);
				connection = (HttpURLConnection)url.openConnection();
				connection.setRequestMethod("GET");
				connection.setDoOutput(true);
				connection.connect();
				int responseCode=connection.getResponseCode();
				int responseCode1=connection.getResponseCode();
				String responseString = connection.getResponseMessage();
				prop = new Properties();
				// For error status codes getInputStream throws, which the inner catch prints,
				// leaving toRet null.
				prop.load(connection.getInputStream());
				String key = null;
				// Each key overwrites toRet, so with several entries the result is whichever key
				// the Hashtable enumerates last; a one-entry reply gives its single value.
				for(Enumeration e = prop.keys(); e.hasMoreElements();){
					key = (String)e.nextElement();
					toRet= prop.getProperty(key);
				}
			}catch(Exception ee){
				ee.printStackTrace();
				
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try {
				if (rs != null){
					rs.getStatement().close();
					if (rs != null) {
						rs.close();
						rs = null;
					}
				}
			} catch (Exception ex) {

			}
		}
		return toRet;		
	}
    
    /**
     * Returns null, after logging, when the topology module is not yet initialized.
     */
    private static TopoSessionBean getTopoSession() {
    	TopoSessionBean topoSession = null;
        try {
        	topoSession = TopoFE.getTopoSession();
        } catch (ModuleNotInitializedException ex) {
        	NmsLogMgr.TOPOERR.fail(NmsUtil.GetString("Exception while getting the reference to TopoSessionBean in TopoOperations"), ex);
        }
        return topoSession;
    }

    public static void deleteObjects(Vector networkObjs) {
        // Every element must be a String, since storing any other type into the String[] throws
        // ArrayStoreException.
        Object[] devices = networkObjs.toArray(new String[networkObjs.size()]);
        if (devices != null && devices.length > 0){
        	TopoSessionBean topoSession = null;
        	topoSession = getTopoSession();
        	// With no topology session nothing is deleted and nothing is reported.
        	if(topoSession != null){
        		for(int i=0;i<devices.length;i++){
        			String deviceName = (String)devices[i];

        			try {
        				// Each device is deleted with its sub-elements as "admin"; a
        				// RemoteException is printed and the loop goes on to the next device.
        				topoSession.deleteObjectAndSubElements("admin",deviceName);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
        		}
        	}
        }
    }
    
    /**
     * Example: column "NAME" with elements a and O'B gives "NAME in ('a','O''B')"; the column text
     * itself is inserted as is.
     */
    public static String getCondition(String column,Vector v) {
    	StringBuffer sb = new StringBuffer(column+" in (");    	
    	if(v.size()>0){
	    	for(int i =0;i < v.size();i++){
	    		if(i+1 == v.size())
	    			sb.append("'"+quoteLiteral(v.get(i))+"')");
		    	else
		    		sb.append("'"+quoteLiteral(v.get(i))+"',");
	    	}
    	}else{
    		// An empty vector yields "NAME in ('')", which matches only empty-string values
    		// instead of being a syntax error.
    		sb.append("'')");
    	}
    	return sb.toString();
    }
    
    /**
     * A null element becomes the text null through String.valueOf.
     */
    private static String quoteLiteral(Object value) {
        // quotes are doubled so the value cannot end the SQL string literal
        return String.valueOf(value).replace("'", "''");
    }
    
    /**
     * Returns null when the current thread never stored site Properties; child threads do not
     * inherit them because customTLObj is a plain ThreadLocal.
     */
    public static Properties getCSProperties() {
        return CustomThreadLocal.customTLObj.get();
    }

    public static boolean isObjectUnderSelectedCustomerSite(String objName) {
        return isObjectUnderSelectedCustomerSite(objName, false);
    }
    
    /**
     * Example with siteId 5: the query reads "... where OBJNAME =? and  SITEID=? " with objName as
     * parameter 1 and "5" as parameter 2; without siteId it matches on CUSTOMERNAME using
     * custName. The isBVObject form matches members of the group named objName instead.
     */
    private static boolean isObjectUnderSelectedCustomerSite(String objName, boolean isBVObject) {
        ResultSet rs = null;
        Statement st = null;
        boolean isObjectUnderSelectedCustomerSite = false;
        Properties csProps = CustomerSiteHandler.getCSProperties();
        if(csProps!=null ) {
            StringBuffer query = new StringBuffer("select OBJNAME from OBJECT_SITE_MAPPING");
            if(isBVObject) {
                query = query.append(" where OBJNAME in (select MEMBERNAME from GroupTable where NAME=?) and ");
            } else {
                query.append(" where OBJNAME =? and ");
            }
            String siteValue;
            if(csProps.getProperty("siteId")!=null){
            	query = query.append(" SITEID=? ");
            	siteValue = csProps.getProperty("siteId");
            }else{
            	query = query.append(" CUSTOMERNAME=? ");
            	siteValue = csProps.getProperty("custName");
            }
            try {
                PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement(query.toString());
                // st holds the statement so the finally block can close it even if a setter or the
                // query throws.
                st = ps;
                ps.setString(1, objName);
                ps.setString(2, siteValue);
                rs = ps.executeQuery();
                // One matching mapping row is enough for true.
                if(rs.next()) {
                    isObjectUnderSelectedCustomerSite = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Each close sits in its own try so a failure closing the result set does not skip
                // closing the statement.
                try { if (rs != null) {rs.close();} } catch (Exception e) { }
                try { if (st != null){st.close();} } catch (Exception e) { }
            }
        }
        return isObjectUnderSelectedCustomerSite;
    }
}
