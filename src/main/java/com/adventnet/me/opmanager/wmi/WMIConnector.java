/*
 * Runs ad hoc WMI queries for a servlet request and returns the rows as JSON. executeQuery first
 * checks that the native WMI library is loaded. It then splits the login into domain, user and
 * password with getDomainUsernPwd, fetches a DefaultTableModel through the shared WMIDataClass
 * instance, and turns each row into a JSON object. Failures are reported as a request attribute,
 * and an empty array is returned instead.
 */
package com.adventnet.me.opmanager.wmi;

import com.adventnet.me.opmanager.server.hostresource.WMIUtil;
import com.adventnet.nms.util.NmsUtil;

import javax.servlet.http.HttpServletRequest;
import javax.swing.table.DefaultTableModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class WMIConnector {
	
	private static WMIConnector wmiConnector = null;
	
	/**
	 * Lazily creates the single instance; the lock keeps two threads from each building one.
	 */
	public static synchronized WMIConnector getInstance() {
		if (wmiConnector == null) {
			wmiConnector = new WMIConnector();
		}
		return wmiConnector;
	}
	
	public DefaultTableModel getWMIDataAsTableModel(String mcName, String uName, String password,
			String nameSpace, String query) throws Exception {
	    // Indexes 0, 1 and 2 are the domain, user and password, in the order the native call takes
	    // them.
	    String[] arr=getDomainUsernPwd(uName,password);
	    DefaultTableModel defaultTableModel=WMIDataClass.getInstance().getWMIDataAsDefaultTableModel(mcName,arr[0],arr[1],arr[2],nameSpace,query,false);
        return defaultTableModel;
	}
	
	public static String[] getDomainUsernPwd(String userName,String pwd)
	{
		if(userName == null)
		{			
			return new String[] {null,null,null};
		}
		int index = userName.indexOf("\\");
		String domain = null;
		String uName = null;
		String password = pwd;
		if(index != -1)
		{
			uName = userName.substring(index+1);
			domain = userName.substring(0,index);
		}
		else
		{
			// user@domain format
			index = userName.indexOf("@");
			if(index != -1)
			{
				uName = userName.substring(0,index);
				domain = userName.substring(index+1);
			}
			else
			{
				if(userName.trim().equals("")){
					uName = null;
					password = null;
				}else{
					uName = userName;
				}
			}	
		}
		return new String[] {domain,uName,password};		
	}
	
	@SuppressWarnings("unchecked")
	public JSONArray executeQuery(HttpServletRequest request, String deviceName, String userName, String password, String nameSpace, String query){	
    	JSONArray array = new JSONArray();
		try {
			if (!WMIUtil.getInstance().isWMIDatadllLoaded()) {
				request.setAttribute("errorMessage", NmsUtil.GetString("wmiquerytool.wmidatadll.corrupted"));
				return array;
			}
			DefaultTableModel dtm = getWMIDataAsTableModel(deviceName, userName, password, nameSpace, query);
			array = convertDefaultTableModelToJSON(dtm);
		} catch (Exception e) {
			// Known failure texts get short messages; any other text under 100 characters is shown
			// as is, and longer ones get the generic retry message.
			if (e.toString().contains("Access is denied")) {
				request.setAttribute("ErrorMessage", "Access is denied");
			} else if (e.toString().contains("The RPC server is unavailable")) {
				request.setAttribute("ErrorMessage", "Device is not reachable");
			} else if (e.toString() != null) {
				request.setAttribute("ErrorMessage", ((e.toString().length() < 100) ? e.toString() : "Query Failed. Please Re-try with correct Params"));
			}
			e.printStackTrace();
		} return array;
	}
	
	@SuppressWarnings("unchecked")
	public JSONArray convertDefaultTableModelToJSON(DefaultTableModel dtm){
		JSONArray array = new JSONArray();
		try{
			JSONObject obj;
			int rowCount = dtm.getRowCount();
			int columnCount = dtm.getColumnCount();
			for(int row=0;row<rowCount;row++){
				obj = new JSONObject();
				for(int column=0;column<columnCount;column++){
					obj.put(dtm.getColumnName(column), dtm.getValueAt(row, column));
				} array.put(obj);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return array;
	}
}
