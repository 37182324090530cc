/*
 * Answers a getting-started API query. getInfo reads queryType: "stageStatus" yields
 * {"isDeviceDiscovered": boolean}, and a missing or other value yields {"error": {"message":
 * ...}}. Either map goes to AutoDiscovery.notifyDiscoveryStatus before it is returned. Discovery
 * is judged from OpManagerObject row counts, with a lone local-host device counting as not
 * discovered.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.discovery.AutoDiscovery;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.nms.util.NmsUtil;

import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GettingStartedUtil {

	private static GettingStartedUtil instance;
	
	/**
	 * Synchronized so that concurrent first calls share one lazily built instance.
	 */
	public static synchronized GettingStartedUtil getInstance() {
		 if (instance == null) {
		        instance = new GettingStartedUtil();
		    }
		    return instance;
	}
	
	public Map getInfo(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
		
        Map responseMap = null;
        String type = request.getParameter("queryType");
		// A null parameter is mapped to "" because switching on a null String throws
		// NullPointerException.
		switch (type == null ? "" : type) {
            case "stageStatus":
                responseMap = getStageStatus();
                break;
            default:
                responseMap = Collections.singletonMap("message", MessageFormat.format(NmsUtil.GetString("webclient.api.parameterinvalidvalue"), "queryType"));
                responseMap = Collections.singletonMap("error", responseMap);
                break;
        }

        AutoDiscovery.notifyDiscoveryStatus(responseMap);
        return responseMap;
	}

	private Map<String, Boolean> getStageStatus() {
		Map<String, Boolean> status = new HashMap<>();
        status.put("isDeviceDiscovered", isDeviceDiscovered());
       return status;
	}
	
	/**
	 * Zero rows gives false; one row gives false only when its IP is the local host; more rows
	 * defer to isAutoDiscoveredDevice. Any exception, or a single non-local device, gives true.
	 */
	private Boolean isDeviceDiscovered() {
        try {
            int count = MODBUtil.getInstance().getRowsCount("OpManagerObject");
            if (count == 0) {
                return false;
            }
            if (count == 1) {
                try (Statement stmt = NmsUtil.relapi.getConnection().createStatement();
						ResultSet rs = stmt.executeQuery("SELECT OpManagerObject.NAME, TopoObject.IPADDRESS from OpManagerObject INNER JOIN TopoObject ON OpManagerObject.NAME = TopoObject.NAME");) {
                	String deviceIp = null;
					if(rs.next()){
						deviceIp = rs.getString("IPADDRESS");
					}
					if(deviceIp != null && NmsUtil.isResourceLocalHost(deviceIp)){
						return false;
					}
                }
            }
            else {
            	return isAutoDiscoveredDevice();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
	}
	
	/**
	 * Looks at devices lacking a DEVICE_AUTO_DISCOVERED user property. A local-host first row
	 * gives false. Otherwise the remaining rows are counted: with a non-local first row, four more
	 * rows push the count past 2 and give true, and no further rows give false.
	 */
	private Boolean isAutoDiscoveredDevice() {
		ResultSet rs = null;
		String deviceIp = null;
		int linuxDeviceCount =0;
		try{
			String query = "SELECT OpManagerObject.NAME, TopoObject.IPADDRESS from OpManagerObject INNER JOIN TopoObject ON OpManagerObject.NAME = TopoObject.NAME "
			+ " where OpManagerObject.NAME not IN(SELECT  TOPOUSERPROPS.NAME from TOPOUSERPROPS where TOPOUSERPROPS.PROPNAME ='DEVICE_AUTO_DISCOVERED')";
			rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
			if(rs.next()){
				deviceIp = rs.getString("IPADDRESS");
			}
			if(deviceIp != null && NmsUtil.isResourceLocalHost(deviceIp)){
				return false;
			}	
			while(rs.next()) {
				if(++linuxDeviceCount>2){
					return true;
				}
			}
			if(linuxDeviceCount ==0){
				return false;
			}
			if(linuxDeviceCount==1){
				if(rs.next()){
					deviceIp = rs.getString("IPADDRESS");
				}
				if(deviceIp != null && NmsUtil.isResourceLocalHost(deviceIp)){
					return false;
				}
			}
		} catch(Exception e){
			e.printStackTrace();
			
		} 
		finally {
			// Only the result set is closed here; exceptions while closing are printed and
			// ignored.
			if (rs != null){
				try{ rs.close(); } catch(Exception se){	se.printStackTrace(); }
				}
		}
		return true;
	}
	
}
