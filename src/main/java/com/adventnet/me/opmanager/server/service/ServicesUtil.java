/*
 * Holds a process-wide, in-memory copy of the service monitor definitions and routes edits through
 * it to ServicesDBUtil. The single instance loads the cache from the database when first built.
 * modifyService, addService and deleteService change the cached ServiceObjects and then write the
 * same change through. The auto-discovery methods write first and then reload both collections.
 * Other helpers clear a managed object's failure state from an entity string ending in its numeric
 * id, push a new service to the central server, and run a one-off connection test.
 */
package com.adventnet.me.opmanager.server.service;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.services.ServiceEditingAPI;
import com.adventnet.me.opmanager.server.util.CriteriaUtil;
import com.adventnet.me.opmanager.server.util.GetModuleListener;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.NotificationHandler;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.applnfw.statuspoll.server.TestData;
import com.adventnet.nms.applnfw.statuspoll.server.TestResult;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ServicesUtil {
	/**
	 * volatile so the double-checked creation in getInstance publishes a fully built instance to
	 * other threads.
	 */
	private static volatile ServicesUtil serviceutil= null;
	private Map<String,ServiceObject> services =null;
	private Vector<ServiceObject> discServices =null; 
	private ServicesDBUtil servicesDBUtil=null;
	public static ServicesUtil getInstance() {
		if(serviceutil==null) {
			synchronized (ServicesUtil.class){
				serviceutil=serviceutil==null?new ServicesUtil():serviceutil;
			}
		}	
		return serviceutil;
	}
	private ServicesUtil() {
		servicesDBUtil=new ServicesDBUtil();
		addToCache();
	}
	/**
	 * Calls getServices twice, so the map and the vector come from two separate reads. A failed
	 * read returns an empty list and get(0) or get(1) then throws IndexOutOfBoundsException.
	 */
	private void addToCache(){
		services=(TreeMap<String,ServiceObject>)servicesDBUtil.getServices().get(0);  
		discServices=(Vector<ServiceObject>)servicesDBUtil.getServices().get(1);
	}
	
	/**
	 * Passes false, so this overload also turns auto-discovery off for the service.
	 */
	public boolean modifyService(String serviceName,int timeout,int failureThreshold) {
		return modifyService(serviceName,timeout,failureThreshold,false);
	}
	/**
	 * Returns false without touching the database when the name is not cached. The cached object
	 * is edited in place before the write, and it is not rolled back if updateToDB fails.
	 */
	public boolean modifyService(String serviceName,int timeout,int failureThreshold,boolean autoDiscovery) {
		ServiceObject so=services.get(serviceName);
		if(so==null) {
			return false;
		}	
		so.setTimout(timeout);   
		so.setFailureThreshold(failureThreshold);
		so.setAutoDiscovery(autoDiscovery);
		if(autoDiscovery) {
			// Removing before adding keeps a single entry and moves it to the end of the vector.
			if(discServices.contains(so)) {
				discServices.remove(so);
			}
			discServices.add(so);
		}
		else {
			discServices.remove(so);
		}
		services.put(serviceName, so);
		return servicesDBUtil.updateToDB(so);			
	}
	/**
	 * Class names are not set here, so addToDB stores whatever a new ServiceObject holds for them.
	 * The cache is updated before the insert and keeps the entry even if addToDB returns false.
	 */
	public boolean addService(String serviceName,int portNumber,int timeout,int failureThreshold,boolean autoDiscovery){
		ServiceObject so=new ServiceObject();
		so.setName(serviceName);
		so.setPortNo(portNumber);
		so.setTimout(timeout);
		so.setFailureThreshold(failureThreshold);
		so.setAutoDiscovery(autoDiscovery);
		if(autoDiscovery) {
			discServices.add(so);
		}
			
		services.put(serviceName, so);
		return servicesDBUtil.addToDB(so);
	}
	/**
	 * Reloading replaces both collections, so references obtained earlier from getServiceDetails()
	 * or getDiscoveryServices() keep the old contents.
	 */
	public void updateAutoDiscovery(String[] names) {
		servicesDBUtil.updateAutoDiscovery(names);
		addToCache();
	}
	public void addToDiscovery(String[] names){
		servicesDBUtil.resetAutoDiscovery();
		updateAutoDiscovery(names);
	}
	public boolean isExist(String serviceName){
		return servicesDBUtil.isExist(serviceName);
	}
	/**
	 * An unknown name yields null from the map, so nothing is removed from the vector, but the
	 * device and database deletes still run.
	 */
	public boolean deleteService(String name) {
		ServiceObject so=services.remove(name);
		if(discServices.contains(so)) {
			discServices.remove(so);
		}
		ServiceEditingAPI.getInstance().deleteServiceFromAllDevices(name);
		return servicesDBUtil.remove(name);
	}
	public Properties getSupportedServices() {
		Properties prp=new Properties();
		Iterator<ServiceObject> itr=services.values().iterator();
		while(itr.hasNext()) {
			ServiceObject so=itr.next();
			prp.put(so.getName(),String.valueOf(so.getPortNo()));
		}
		return prp;
	}
	public Properties getServiceProp(String serviceName) {
		// Throws NullPointerException for a name that is not cached.
		return services.get(serviceName).toProperties();
	}
	public ServiceObject getServiceDetails(String serviceName) {
		return services.get(serviceName);
	}
	/**
	 * Returns the cache map itself, not a copy, so callers' changes alter the cache.
	 */
	public Map getServiceDetails(){
		return services;
	}
	public Vector getDiscoveryServices() {
		return discServices;
	}
	/**
	 * Does nothing when no trailing id can be read. When the object is checked out, state 2
	 * becomes 1, the status becomes the clear severity and the failure count is reset to 0.
	 */
	public void manualClear(TopoAPI topoAPI,String entity) throws Exception{
		String mName = getMoName(entity);
		if( mName == null ){
			return;
		}
		ManagedObject mo =  topoAPI.checkOut(mName,DBServer.topodb.getLockTimeout());
		if( mo != null ){
			if( mo.getState() == 2){
				mo.setState(1);
			}
			mo.setStatus(OpManagerUtil.getInstance().getClearSeverity());
			mo.setFailureCount(0);
			topoAPI.updateObject(mo,false,true);
		}
	}
	private String getMoName(String entity){
		long moid  = getMOID(entity);
		// An id of 0 means no usable id. Example: "svc_0" and "svc" both give null.
		return (moid==0)?null : MODBUtil.getInstance().getMONameForId(Long.valueOf(moid));
	}
	public long getMOID(String entity){
		// Possessive match of the run of digits at the very end. Example: "port_1234" gives 1234,
		// and "12ab" gives 0. A run too long for a long makes parseLong throw
		// NumberFormatException.
		Matcher m = Pattern.compile("\\d++\\z").matcher(entity);
		if( m.find() ){
			return Long.parseLong(m.group(0));
		}
		return 0;
	}
	
	/**
	 * Sends only when the server role is 2. It builds a ServiceAddition root carrying probe and
	 * region ids and one Element child holding the service settings. Send errors are printed and
	 * dropped.
	 */
	public void sendDataToAll(String serviceName, int portNo, int timeOut,int failureThreshold, boolean autoDisc) {
		if(NmsUtil.getServerRole() == 2){
			Document doc= XmlParseUtil.createNewDocument();	
			Element root=doc.createElement("ServiceAddition");
			root.setAttribute("probeID",NmsUtil.getBatch_StartID()+"");	
			root.setAttribute("regionID",NOCServerCommAPI.getInstance().getRegionID());
			root.setAttribute("Operation", "add");
			doc.appendChild(root);
			
			Element request= doc.createElement("Element");
			request.setAttribute("serviceName",serviceName);
			request.setAttribute("port",String.valueOf(portNo));
			request.setAttribute("timeOut",String.valueOf(timeOut));
			request.setAttribute("failureThreshold", String.valueOf(failureThreshold));
			request.setAttribute("autoDisc",String.valueOf(autoDisc));
			root.appendChild(request);
			
			DataObject sendDo= DataObjectUtil.getDataObject(root);
			try {
			GetModuleListener.getInstance().sendData("add",sendDo,328,null);
			}catch(Exception e){
				e.printStackTrace();
			}	
		}		
	}
	
	/**
	 * The notification list and rule refresh run even when addService returns false. Example: name
	 * "svc", port 80 stores svc=svc_80.
	 */
	public boolean addServiceNUpdateCentral(String serviceName, int portNo,
			int timeOut, int failureThreshold, boolean autoDisc) {
		boolean add = addService(serviceName, portNo,timeOut, failureThreshold, autoDisc);
		if (add) {
			ServicesUtil.getInstance().sendDataToAll(serviceName, portNo,
					timeOut, failureThreshold, autoDisc);
		}
		Properties addServProp =new Properties();
		addServProp.setProperty(serviceName, serviceName+"_"+portNo);
		NotificationHandler.getInstance().insertServicesList(addServProp);
		CriteriaUtil.getInstance().updateRules();
		return add;
	}
	/**
	 * This method is associated with the service monitor addition for doing the test.
	 * @return the response time of the service monitor, or -1 if the test did not succeed
	 */
	public int testServiceMonitor(String deviceName,String serviceName,String portNo,String timeOut){
		// Loads the test class by name, points it at the address from getPollUsing, and returns
		// its response time only when the result is non-null and marked successful. Any other
		// outcome or exception gives -1.
		try{
			String targetAddress = APIUtil.getInstance().getPollUsing(deviceName,true);
			String testClassName = "com.adventnet.me.opmanager.server.services.ExpectScriptTest";
		  	TestData testData = (TestData)Class.forName(testClassName).newInstance();
		  	testData.setTargetAddress(targetAddress);
		  	Properties propsToSet = new Properties();
		  	propsToSet.setProperty("portNo", portNo+"");
			propsToSet.setProperty("timeout",timeOut+"");
			propsToSet.setProperty("serviceName",serviceName);
			testData.setProperties(propsToSet);
			TestResult testResult = (TestResult)testData.test();
			if(testResult!=null && testResult.getTestSucceded()){
				return testResult.getResponseTime();
			}else{
				NmsLogMgr.MISCUSER.log("Test Monitor for the service monitor is not success may be no response or out of range(<0 and>5 " + testResult,4);
				return -1;
			}
		}catch(Exception ex){
			ex.printStackTrace();	
			return -1;
		}
	}
}
