/*
 * Adds and removes per-device service monitors, which are InetService managed objects in the
 * topology store, and records each outcome through audit entries or per-device result properties.
 * Adding runs addDeleteService → addServiceForDevice → addInetService → conStructManagedObject,
 * which reads the device's IP from TopoObject and the port and threshold from the service
 * definition before handing the object to TopoAPI.addObject. Deleting either removes every
 * instance of a service by composite name (deleteServiceFromAllDevices → deleteServices →
 * deleteServiceinDevice) or removes by device and service (both deleteServicesForMO overloads).
 * Each delete path clears the related alert through removeAlert before deleting the object.
 * Instance names follow the pattern device_service_port, and several queries, splits and LIKE
 * patterns depend on it.
 */
package com.adventnet.me.opmanager.server.services;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.service.ServiceObject;
import com.adventnet.me.opmanager.server.service.ServicesUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.applnfw.discovery.server.model.InetService;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class ServiceEditingAPI
{
	/**
	 * Reassigned by every deleteServices call and then passed on to deleteServiceinDevice.
	 */
	private TopoAPI topoAPI = null;
	/**
	 * Maps audit message keys to operation ids; deleteServiceFromAllDevices casts the looked-up
	 * value to Long.
	 */
	Map auditOperations = OpManagerServerUtil.auditOperations;
	private static ServiceEditingAPI serviceEditingAPI;

	private ServiceEditingAPI() {

	}

	/**
	 * Creates the instance on the first call and returns that same instance afterwards; the
	 * private constructor leaves this as the only way to get one.
	 */
	public static ServiceEditingAPI getInstance(){

		if(serviceEditingAPI == null){
			serviceEditingAPI = new ServiceEditingAPI();
		}
		return serviceEditingAPI;
	}

	public void addInetService(String objName,String serviceName) throws Exception {

		// Passes isFromMonitorProfile as false, so the threshold argument of 1 is ignored and the
		// object keeps the failureThreshold from the service definition.
		addInetService(objName, serviceName, false, 1);

	}

	/**
	 * The audit entry is written only when addObject returns true. A false return skips the audit
	 * and throws nothing, so addServiceForDevice still reports it as success.
	 */
	public void addInetService(String objName,String serviceName, boolean isFromMonitorProfile, int failureThreshold) throws Exception {
		ManagedObject moObj = conStructManagedObject(objName,serviceName);

		if(isFromMonitorProfile) {
			moObj.setFailureThreshold(failureThreshold);
		}
		TopoAPI tApi = (TopoAPI)NmsUtil.getAPI("TopoAPI");
		if(tApi.addObject(moObj)){
			// Audit errors are swallowed, so the object that was already added stays in place and
			// the call does not throw.
			try{
				Map auditOperations = OpManagerServerUtil.auditOperations;
				String desc = serviceName+" - "+NmsUtil.GetString("webclient.audit.addservice.success");
				Properties auditProps = new Properties();
				auditProps.put("OPERATIONID",	auditOperations.get("webclient.audit.addservice")+"");

				Properties auditMap = (Properties)APIThreadLocal.get();
				// If there is no thread-local audit context, or it has neither USERNAME nor
				// CLIENTADDRESS, the entry is attributed to "System" at the local host name. If
				// the context has either key, neither value is set here.
				if((auditMap == null) || (auditMap != null && !auditMap.containsKey("USERNAME") && !auditMap.containsKey("CLIENTADDRESS"))){				
					auditProps.put("USERNAME",	"System");
					auditProps.put("CLIENTADDRESS",	InetAddress.getLocalHost().getCanonicalHostName());
				}
				auditProps.put("MOID",		MODBUtil.getInstance().getMoID(objName)+"");
				auditProps.put("LEVEL",		3);
				auditProps.put("DESCRIPTION",desc);
				auditProps.put("TIME",		System.currentTimeMillis()+"");
				AuditUtil.getInstance().auditEntry(auditProps);
			}catch(Exception e){}
		}
	}

	/**
	 * Lookup errors here, such as a device with no TopoObject row or an unknown service, propagate
	 * to addInetService's caller. Example: device "router1" with service "HTTP" on port 80 gives
	 * the name "router1_HTTP_80" and the display name "router1_HTTP".
	 */
	private ManagedObject conStructManagedObject(String objName,String serviceName) throws Exception{
		// Instantiated reflectively from the class name, then typed as ManagedObject for the
		// topology calls.
		ManagedObject mo=(ManagedObject)Class.forName("com.adventnet.nms.applnfw.discovery.server.model.InetService").newInstance();
		String query="select ipaddress from TopoObject where name = ?";
		PreparedStatement ps=ConnectionPool.getInstance().getPreparedStatement(query);
		ps.setString(1, objName);
		// The device's IP becomes the targetAddress property of the service object.
		String ipAddress = OpManagerDBUtil.getInstance().getQueryObject(ps).toString();
		ServiceObject so = ServicesUtil.getInstance().getServiceDetails(serviceName);
		int portNo = so.getPortNo();
		String name=objName+"_"+serviceName+"_"+portNo;
		
		Properties moProps=new Properties();
		moProps.setProperty("interfaceName",objName);
		moProps.setProperty("targetName",objName);
		moProps.setProperty("targetAddress",ipAddress);
		moProps.setProperty("displayName",objName+"_"+serviceName);
		moProps.setProperty("type",serviceName);
		moProps.setProperty("portNo",""+portNo);
		moProps.setProperty("tester","usertest");
		moProps.setProperty("uClass","com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller");
		moProps.setProperty("failureThreshold", ""+so.getFailureThreshold());
		mo.setName(name);
		// The parent key ties the service object to its device by device name.
		mo.setParentKey(objName);
		mo.setProperties(moProps);
		return mo;
	}

	/**
	 * Only the text before the first underscore is used as the device name for each audit. So
	 * "router1_HTTP_80" audits under "router1", and a device named "core_sw" audits under "core".
	 * One audit entry is written per name, even where deleteServices logged a failure.
	 */
	public void deleteServiceFromAllDevices(String serviceName)
	{
		Vector device_vector=getallDevicesForService(serviceName);
		deleteServices(device_vector);

		for(Object obj : device_vector){
			String[] st=obj.toString().split("_");
			String desc = serviceName+" - "+NmsUtil.GetString("webclient.api.servicemonitor.delete.success");
			String moID=MODBUtil.getInstance().getMoID(st[0])+"";
			AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.deleteservice"),desc, 3, moID);
		}     		
	}

	/**
	 * An exception from getAPI or a non-delete step ends the loop and is logged.
	 * deleteServiceinDevice catches its own errors, so one failing device does not stop the rest.
	 */
	public void deleteServices(Vector deviceVector) {
		try{
			topoAPI = (TopoAPI)OpManagerServerUtil.getAPI( "TopoAPI" );
			for(int i=0;i<deviceVector.size();i++)
			{
				String g=deviceVector.get(i).toString();
				deleteServiceinDevice(topoAPI, g);
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(2,"Exception while deleting services", ex);
			
		}
	}

	/**
	 * Checks the object out, clears its alert and deletes it. The finally block unlocks whenever
	 * checkOut returned an object, so a failed alert removal or delete still releases the lock.
	 * Errors are logged and never thrown.
	 */
	public void deleteServiceinDevice(TopoAPI topo,String deviceName){
		ManagedObject mo = null;
		try {
			mo = topo.checkOut(deviceName);
			// The argument is the service object's composite name; removeAlert(String) resolves it
			// back to the owning device.
			removeAlert(deviceName);
			topo.deleteObject(mo, false, true);
		} catch (Exception ex) {
			OpManagerLogger.printErr(2,"Exception while deleting service from a single device",ex);
			
		} finally {
			if(mo != null){
				try {
					topo.unlock(mo);
				} catch (Exception ex) {
					OpManagerLogger.printErr(2,"Exception while unlocking managed object",ex);
					
				}
			}
		}
	}

	/**
	 * Deletes every InetService whose interfaceName and type match, which covers every port of
	 * that service on the device. The audit properties are built before the try and always written
	 * in finally: LEVEL 3 with the success text, or LEVEL 1 with the failure text.
	 */
	public static void deleteServicesForMO (String objectName, String serviceName){

			Map auditOperations = OpManagerServerUtil.auditOperations;
			Properties auditProps = new Properties();
			auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.deleteservice") + "");
			auditProps.put("TIME", System.currentTimeMillis() + "");
			auditProps.put("MOID",		MODBUtil.getInstance().getMoID(objectName)+"");
		try{
			// If the alert cannot be removed, nothing is deleted and the failure audit is
			// recorded.
			removeAlert(objectName, serviceName, false);
			TopoAPI topoAPI = (TopoAPI)OpManagerServerUtil.getAPI( "TopoAPI" );
			Properties p = new Properties();
			p.setProperty("interfaceName",objectName);
			p.setProperty("type",serviceName);
			topoAPI.deleteObjects("InetService",p);
			auditProps.put("DESCRIPTION", serviceName + " - " + NmsUtil.GetString("webclient.audit.deleteservice.success"));
			auditProps.put("LEVEL", 3);
		}catch(Exception x){
			printLogMessage(2, "Exception while deleting service objects",x);
			x.printStackTrace();
			auditProps.put("DESCRIPTION", serviceName + " - " + NmsUtil.GetString("webclient.audit.deleteservice.failure"));
			auditProps.put("LEVEL", 1);
		}finally {
			AuditUtil.getInstance().auditEntry(auditProps);
		}	
		}

	/**
	 * Each entry is service_port text, prefixed with the trimmed device name to form an exact
	 * object name. An alert removal failure is logged and deletion still goes ahead, and names
	 * with no discovered object are skipped. No audit entry is written on this path.
	 */
	public static void deleteServicesForMO(String objectName,Vector serviceNames)
	{
		try{
			TopoAPI topoAPI=(TopoAPI)OpManagerServerUtil.getAPI( "TopoAPI" );
			if(objectName != null && serviceNames != null){
				// Fetched once and searched for every requested name.
				Vector discovered = OpManagerServerUtil.getDiscoveredServiceObjects(objectName);
				OpManagerLogger.printLog(4, " DISCOVERED SERVICES : "+discovered);
				if(serviceNames != null){
					Enumeration ens = serviceNames.elements();
					while(ens.hasMoreElements()){
						String servPortName = (String)ens.nextElement();
						String isName = objectName.trim() + "_" + servPortName;
						try{
							removeAlert(objectName, isName, true);
						}catch(Exception ae){
							printLogMessage(2, "Exception while removing alert for "+isName, ae);
						}
						InetService inetServ = getInetServiceObject(discovered,isName);
						if(inetServ != null){

							topoAPI.deleteObject(inetServ, true, false);
							OpManagerLogger.printLog(4, servPortName +"  deleted successfully ");
						}
					}
				}

			}
		}catch(Exception x){
			printLogMessage(2, "Exception while deleting service objects",x);
			x.printStackTrace();
		}
	}

	/**
	 * Delegates with isFromMonitorProfile false and threshold 1, so service-definition thresholds
	 * apply.
	 */
	public Properties addDeleteService(String serviceName,Vector addedList,Vector deletedList) throws Exception
	{
		return addDeleteService( serviceName,  addedList,  deletedList, false, 1);
	}

		/**
		 * Returns Properties keyed by device name, and each value is a Properties holding
		 * displayName, imageIcon and message. Devices whose agent type equals MON-AGENT in any
		 * case are skipped and get no entry. A device in both lists ends with the removal entry,
		 * because deletions are processed second and overwrite it.
		 */
		public Properties addDeleteService(String serviceName,Vector addedList,Vector deletedList, boolean isFromMonitorProfile, int failureThreshold) throws Exception
		{
			Properties resProp = new Properties();
			Vector selectedServices = new Vector();
			selectedServices.add(serviceName);
			TopoAPI topoAPI = (TopoAPI)OpManagerServerUtil.getAPI( "TopoAPI" );
			for(int i=0;i<addedList.size();i++)
			{
				String objectName = (String)addedList.get(i);
				// When no object is found, the display name falls back to the object name and the
				// agent type stays null, so the add still goes ahead.
				OpManagerObject obj = (OpManagerObject)topoAPI.getByName(objectName);
				String dispName = objectName;
				String agentType =null;
				if(obj != null){
					dispName = obj.getDisplayName();
					agentType = obj.getAgentType();
				}
				if(agentType == null || !agentType.equalsIgnoreCase("MON-AGENT")){
				try
				{
					boolean isDone= addServiceForDevice(objectName,serviceName, isFromMonitorProfile, failureThreshold);
					Properties prop = new Properties();
					if(isDone){
						prop.setProperty("displayName",dispName);
						prop.setProperty("imageIcon","/webclient/devices/images/status5.gif");
						prop.setProperty("message",MessageFormat.format(NmsUtil.GetString("webclient.qcw.add.succ"), serviceName));
					}else{
						prop.setProperty("displayName",dispName);
						prop.setProperty("imageIcon","/webclient/devices/images/status1.gif");
						prop.setProperty("message",MessageFormat.format(NmsUtil.GetString("webclient.qcw.add.fail"), serviceName));
					}
					resProp.put(objectName, prop);
				}
				catch(Exception ex)
				{
					// Only an exception escaping addServiceForDevice reaches here, and that device
					// then gets no result entry.
					ex.printStackTrace();
				}
				}

			}

			// Every deletion reports the removal message whatever the outcome, because
			// deleteServicesForMO reports failures only through logs and its audit entry.
			for(int i=0;i<deletedList.size();i++){
				String objectName = (String)deletedList.get(i);
				ManagedObject mObj = topoAPI.getByName(objectName);
				ServiceEditingAPI.deleteServicesForMO(objectName,serviceName);
				String dispName = objectName;
				if(mObj != null){
					dispName = mObj.getDisplayName();
				}
				Properties prop = new Properties();
				prop.setProperty("displayName",dispName);
				prop.setProperty("imageIcon","/webclient/devices/images/status5.gif");
				prop.setProperty("message",MessageFormat.format(NmsUtil.GetString("webclient.qcw.service.remove"), serviceName));
				resProp.put(objectName, prop);
			}
			return resProp;
		}

		public boolean addServiceForDevice(String objectName,String serviceName) throws Exception{
			return addServiceForDevice(objectName, serviceName, false, 1);
		}

		/**
		 * Converts any exception from addInetService into a false return instead of throwing.
		 */
		public boolean addServiceForDevice(String objectName,String serviceName, boolean isFromMonitorProfile, int failureThreshold) throws Exception{
			boolean isVal=true;
			try{
				addInetService(objectName,serviceName, isFromMonitorProfile, failureThreshold);
			}catch(Exception e){
				e.printStackTrace();
				isVal=false;
			}
			return isVal;
		}

		/**
		 * addServiceForDevice turns failures into false, which this loop ignores. So the method
		 * returns true unless something outside that call throws, such as a non-String element in
		 * the vector.
		 */
		public boolean addServicesForDevice(String objectName,Vector selectedServices)
		{
			Map auditOperations = OpManagerServerUtil.auditOperations;
			Properties auditProps = new Properties();
			auditProps.put("OPERATIONID",	auditOperations.get("webclient.audit.addservice")+"");
			auditProps.put("TIME",System.currentTimeMillis()+"");
			auditProps.put("MOID",MODBUtil.getInstance().getMoID(objectName)+"");
			try
			{
				for(int i=0;i<selectedServices.size();i++)   		
				{   
					String serviceName=(String)selectedServices.get(i);     							
					addServiceForDevice(objectName,serviceName);
				}
				return true;
			}
			catch(Exception e){
				e.printStackTrace();
				return false;
			}
		}


		/**
		 * Returns composite names interfaceName_service_port for every InetService row whose
		 * ManagedObject has the given TYPE. These names are fed to deleteServices. A query failure
		 * is printed and an empty or partial vector is returned.
		 */
		public Vector getallDevicesForService(String serviceName)
		{  
			Vector v=new Vector();   		
			String sql = "select INTERFACENAME,PORTNO from ManagedObject, InetService where ManagedObject.TYPE = ? and InetService.NAME = ManagedObject.NAME";
			ResultSet resultset=null;
			PreparedStatement stmt = null;
			try{    			
				stmt = ConnectionPool.getInstance().getPreparedStatement(sql);

				stmt.setString(1, serviceName);

				resultset=stmt.executeQuery();    			
				while (resultset.next()) {
					String port=resultset.getString(2);
					v.add(resultset.getString(1)+"_"+serviceName+"_"+port);
				}

			}catch(Exception ex){ex.printStackTrace();}
			finally
			{
				try{
					if(resultset != null)resultset.close();
					if(stmt != null)stmt.close();
				}catch(Exception ex){}
			}
			return v;
		}

		/**
		 * The first query collects the names of devices that run the service. The second walks all
		 * managed objects in display-name order and keeps those whose NAME is in that set. As a
		 * result, "list" and "displayList" are index-aligned and sorted by display name. If the
		 * first query fails, both lists come back empty.
		 */
		public Properties getDevicesForServices(String serviceName)
		{    		
			Properties p= new Properties();
			String sql = "select INTERFACENAME from ManagedObject, InetService where ManagedObject.TYPE =? and InetService.NAME = ManagedObject.NAME";
			ResultSet rs=null;
			Vector list=new Vector();
			Vector l=new Vector();
			Vector displayList=new Vector ();
			PreparedStatement stmt = null;
			try{  	   	  	    
				stmt = ConnectionPool.getInstance().getPreparedStatement(sql);

				stmt.setString(1, serviceName);

				rs=stmt.executeQuery();   
				while(rs.next())
				{
					String ip=rs.getString(1);
					l.add(ip);    			   				   				  				     			
				}    			 
			}catch(Exception e){
				e.printStackTrace();
			} finally
			{
				try{
					if(rs != null)rs.close();
					if(stmt != null)stmt.close();
				}catch(Exception ex){}
			}
			// The statement variable is reused after the first block's finally has closed it.
			sql="select ManagedObject.NAME, ManagedObject.DISPLAYNAME from ManagedObject order by DISPLAYNAME";
                        try{  	   	  	    
                                stmt = ConnectionPool.getInstance().getPreparedStatement(sql);

                                rs=stmt.executeQuery();   
                                while(rs.next())
                                {
                                        String name=rs.getString(1);
					String displayName=rs.getString(2);
                                        if(l.contains(name)){
					list.add(name);
						if(name.equals(displayName)){
							displayList.add(name);
						}else{
							displayList.add(displayName);
						}
					}                            
                                }
			}catch(Exception e){
					e.printStackTrace();
			} finally
			{
				try{
					if(rs != null)rs.close();
					if(stmt != null)stmt.close();
				}catch(Exception ex){}
			}
			p.put("list",list);
			p.put("displayList",displayList);
			return p;
		}

		/**
		 * Linear search by exact name that returns the first match. Returns null when the list is
		 * null or has no match. Each element must be an InetService, or the cast throws.
		 */
		private static InetService getInetServiceObject(Vector servObjects,String name){
			if(servObjects != null){
				Enumeration ens = servObjects.elements();
				while(ens.hasMoreElements()){
					InetService inetServ = (InetService)ens.nextElement();
					OpManagerLogger.printLog(4, " Name : "+inetServ.getName() + "  TO Check : "+name);
					if(inetServ.getName().equals(name)){
						return inetServ;
					}
				}

			}
			return null;
		}

		private static void printLogMessage(int level,Object message, Throwable exp){

			OpManagerLogger.printErr(level,message,exp);
		}
		
		private static void printLogMessage(int level,Object message){

			OpManagerLogger.printLog(level,message.toString());
		}

		/**
		 * Resolves the device from the service object's composite name, then looks up the alert
		 * using that exact name (fullName true).
		 */
		private static void removeAlert(String moName) throws Exception{
			String query = new String("select INTERFACENAME from InetService where NAME=?");
			String deviceName = null;
			PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(query);
			ps.setString(1, moName);
			deviceName = OpManagerDBUtil.getInstance().getQueryObject(ps).toString();
    		removeAlert(deviceName , moName, true);
		}

		/**
		 * With fullName true, serviceName is used as the LIKE pattern as given. Otherwise the
		 * pattern becomes device_service_%, which matches any port. The result is unboxed to long,
		 * so a lookup that does not yield a Long throws and no alert is removed. Example: device
		 * "router1" with moid 1042 clears the alert entity "router1_1042".
		 */
		private static void removeAlert(String deviceName,String serviceName, boolean fullName) throws Exception {

			String query = "select moid from ManagedObject where NAME like ?";
			PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(query);
			if(fullName){
				ps.setString(1, serviceName);
			}else{
				ps.setString(1, deviceName+"_"+serviceName+"_%");
			}
			long moid  = (Long)OpManagerDBUtil.getInstance().getQueryObject(ps);
			String entity = deviceName + "_" + moid;
			OpManagerUtil.getInstance().removeAlert(entity);
		}
		
		public static void main (String args[]) {
		}

		/**
		 * Adds each service in the map to every device in devicesList, with the threshold taken
		 * from that service's "failureThreshold" property (default "1"). Any exception, including
		 * a non-numeric threshold, stops the remaining services and is logged at level 1.
		 */
		public void associateFromMonitorProfile(Map serviceMonitorMap, List devicesList, boolean overwriteExisting) {
			try {
				String serviceNames = "";
				List<String> validServiceNames = APIDBUtil.getInstance().getValidServiceMonitors(String.join(",", serviceMonitorMap.keySet()).split(","));
				serviceNames = String.join(",", validServiceNames);
				serviceNames.split(",");
				Iterator itr = serviceMonitorMap.keySet().iterator();
				while (itr.hasNext()) {
					String serviceName = itr.next().toString(); 
					Properties props = (Properties) serviceMonitorMap.get(serviceName);
					// A fresh copy is made for each service, so devicesList itself is never handed
					// to addDeleteService.
					Vector addedList = new Vector();
					addedList.addAll(devicesList);
					Properties addDeleteService = getInstance().addDeleteService(serviceName, addedList, new Vector(), true, Integer.parseInt(props.getProperty("failureThreshold", "1")));
				    OpManagerLogger.printLog(4, addDeleteService);
				}

			} catch (Exception e) {
				OpManagerLogger.printErr(1, "MonitorProfile:: Error occured while associating service monitors ", e);
			}
		}
		
		
}
