/*
 * Listens for topology changes and mirrors device additions, updates and deletions into the
 * configured service desk integrations. These are the one behind SDPTPIHandler, the on-demand one
 * behind SDPODTPIHandler, and ServiceNow. On every event, update reads each integration's settings
 * again and derives sync flags from their properties. It then calls that handler's add, update or
 * delete for the event type, with optional relationship syncing. deleteObject handles deletions
 * delivered as XML nodes, and a single instance registers itself with the topology API when
 * getInstance first creates it.
 */
package com.adventnet.me.opmanager.server.eventdb.servicedesk;

import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.handler.SDPODTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.handler.SDPTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.handler.ServiceNowTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.handler.TPIRelationshipHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIProps;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoActionListener;
import com.adventnet.nms.topodb.TopoListener;
import com.adventnet.nms.topodb.TopoNotificationEvent;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.XMLNode;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class AssetSyncObserver implements TopoActionListener,TopoListener
{
/**
 * Created lazily by the synchronized getInstance, so registration happens once per process.
 */
private static AssetSyncObserver handle = null;
	private  AssetSyncObserver() {
		// Registration as an action listener is not guarded; a failure adding the topology
		// listener is only printed, and the instance is still created.
		NmsWrapperUtil.registerWithTopoAPI(this);
		try {
			NmsWrapperUtil.getTopoAPI().addTopoListener(this);
	    } catch(Exception e) {
	      e.printStackTrace();
	    } 
	}
	
	public static synchronized AssetSyncObserver getInstance() {
		if(handle == null)	  
			handle = new AssetSyncObserver();
		return handle;

	}
	
	@Override
	public void update(TopoNotificationEvent tNotifEvent) {
		// Each settings model stays null unless its handler has both a service and settings, and
		// later branches test for that null.
		List<TPIProps> propsList = new ArrayList<TPIProps>();
		TPISettings snmodel = null;
		SDPTPIHandler sh = SDPTPIHandler.getInstance();
		if ( ServiceNowTPIHandler.getInstance().getService() != null &&  ServiceNowTPIHandler.getInstance().getService().getTpiSettings() != null ) {
				snmodel =  ServiceNowTPIHandler.getInstance().getService().getTpiSettings(); }
		TPISettings sdpmodel =null; 
		if ( SDPTPIHandler.getInstance().getService() != null && SDPTPIHandler.getInstance().getService().getTpiSettings() != null ) { 
				sdpmodel = SDPTPIHandler.getInstance().getService().getTpiSettings(); }
		TPISettings sdpodmodel = null;
		if ( SDPODTPIHandler.getInstance().getService() != null && SDPODTPIHandler.getInstance().getService().getTpiSettings() != null) {
				sdpodmodel =  SDPODTPIHandler.getInstance().getService().getTpiSettings(); }
		String autoSync = null;
		String mergeAsset = null;
		String deleteCI = null;
		String relationshipSync = null;
		// The SDP flags are read by exact property name; if a name occurs more than once, the last
		// value wins.
		if( sdpmodel!=null)
        {
        	 propsList = sdpmodel.getTpiProps();
             for (Iterator<TPIProps> iter = propsList.iterator(); iter.hasNext();) {
             	TPIProps tpiParam= iter.next(); 
             	if(tpiParam.getProperty().equals("SDPRelationshipSync"))
            	{
            	 relationshipSync =tpiParam.getValue();
            	 continue;  
            	}
             	if(tpiParam.getProperty().equals("futureSync"))
             	{
             	 autoSync =tpiParam.getValue(); 
             		continue;  
             	}
             	if(tpiParam.getProperty().equals("MergeAsset"))
             	{
             	 mergeAsset =tpiParam.getValue(); 
             		continue;  
             	}
             	if(tpiParam.getProperty().equals("deleteCIAuto"))
             	{
             	 deleteCI =tpiParam.getValue(); 
             	}
             	
        } 
        // When no futureSync property exists, the older AutoSync property decides; any value other
        // than "true" or "false" leaves autoSync null.
        if( autoSync==null && sdpmodel.getTPIPropWithKey("AutoSync").getValue().equals("true"))
        	autoSync="true";
        else if( autoSync==null && sdpmodel.getTPIPropWithKey("AutoSync").getValue().equals("false") )
        	autoSync="false";
        // CI deletion is off unless explicitly enabled.
        if( deleteCI==null)
        	deleteCI="false";
        }
        // OnDemandFutureSync overwrites autoSync, so when both integrations are configured the
        // on-demand value also governs the SDP branch below.
        if(sdpodmodel!=null)
        {
        	 propsList = sdpodmodel.getTpiProps();
             for (Iterator<TPIProps> iter = propsList.iterator(); iter.hasNext();) {
             	TPIProps tpiParamOD= iter.next();
             	if(tpiParamOD.getProperty().equals("OnDemandFutureSync"))
              	{
              	 autoSync =tpiParamOD.getValue(); 
              		
              	}
            }
        }

	try { 
		// No sync at all when ServiceNow settings exist for a product other than ServiceNow and
		// SDP is the MSP REST product.
		if( snmodel!=null && !"SERVICENOW".equals(snmodel.getProductName()) &&
				snmodel!=null && sdpmodel!=null && sdpmodel.getProductName().equals("SDPMSPRESTAPI")  )
			return;
		LogaTicket lt = new LogaTicket();
		
		// SDP sync runs only when the product's MSP kind matches the installation: a non-MSP
		// product on a non-central install, or SDPMSPRESTAPI on an MSP central install.
		if( sdpmodel!=null && ( (!sdpmodel.getProductName().equals("SDPMSPRESTAPI") && !NmsUtil.isMSPCentral) || (sdpmodel.getProductName().equals("SDPMSPRESTAPI") && NmsUtil.isMSPCentral) )    ){						
			
		if( autoSync.equals("true")){
		String type = tNotifEvent.getUpdateType();
		ManagedObject obj = tNotifEvent.getNewManagedObject();
		if(obj !=null){
		String name = obj.getProperties().getProperty("name");
		OpManagerDBUtil opdbobj = OpManagerDBUtil.getInstance();
		String dnsname = opdbobj.getDNSName(name);
		String moid = obj.getProperties().getProperty("moID");
		
		Boolean merged = ( mergeAsset != null ) && mergeAsset.equals("true") ? true : false;
		
		// Additions create the asset and, when SDPRelationshipSync is "true", also push its
		// relationships.
		if( type.equals("Added") ){		 
				 sh.addAsset(obj);
				 if("true".equalsIgnoreCase(relationshipSync))
			 {
				 TPIRelationshipHandler.getInstance().updateRelationshipSync(obj, SDPTPIHandler.getInstance().getService().getTpiSettings().getId());
			 }	   
		}
        // Deletions remove the asset by name and moID only when deleteCIAuto resolved to "true".
        if( type.equals("Deleted") && deleteCI.equals("true") ){
	    	sh.deleteAsset(name,moid);	    	
        }
        // contains matches every update type whose name includes "Update", not a single exact
        // type.
        if(type.contains("Update")){
        	sh.updateAsset(obj);
        	if( "true".equalsIgnoreCase(relationshipSync) ){
        		TPIRelationshipHandler.getInstance().syncUplinkDependencyToTPI(obj, SDPTPIHandler.getInstance().getService().getTpiSettings().getId());
        	}
        }
		}
		// An added RegionalServerInfo object also creates a site named after it.
		if( obj.getClassname()!=null && obj.getClassname().equals("RegionalServerInfo") && type.equals("Added") ) {
				SdeskAPI.addSite(obj.getProperties().getProperty("name"));
				}	
		OpManagerLogger.printLog(4, "SDP AutoSync :- "+obj.getProperties().getProperty("name")+"-"+obj.getClassname()+" "+type);
	}
		}
		// The on-demand branch applies only to the SDPOD product and only to OpManagerObject
		// objects. Its own catch keeps a failure here from skipping the ServiceNow branch.
		if( sdpodmodel!=null && sdpodmodel.getProductName().equals("SDPOD") ){		    
				String type = tNotifEvent.getUpdateType();
				ManagedObject obj = tNotifEvent.getNewManagedObject();
				try{ 
				if(obj.getClassname() !=null && obj.getClassname().equals("OpManagerObject")){
				// Additions need autoSync "true", but the update path below does not check it.
				if( (type.equals("Added")) && (autoSync.equals("true"))){	 
						SDPODTPIHandler.getInstance().addCI(obj);
						if(sdpodmodel.getTPIPropValueWithKey("OnDemandRelationshipSync")!=null && sdpodmodel.getTPIPropValueWithKey("OnDemandRelationshipSync").equalsIgnoreCase("true"))
						 {
							 TPIRelationshipHandler.getInstance().updateRelationshipSync(obj, SDPODTPIHandler.getInstance().getService().getTpiSettings().getId());
						 }	 
				}
			
				if(type.contains("Update")){
					SDPODTPIHandler.getInstance().updateCI(obj);	
					if(sdpodmodel.getTPIPropValueWithKey("OnDemandRelationshipSync")!=null && sdpodmodel.getTPIPropValueWithKey("OnDemandRelationshipSync").equalsIgnoreCase("true"))
						{
						 TPIRelationshipHandler.getInstance().syncUplinkDependencyToTPI(obj, SDPODTPIHandler.getInstance().getService().getTpiSettings().getId());	
						}
				}
			 }
				}
				catch(Exception e){
					e.printStackTrace();	
				}
		}
		// The ServiceNow branch uses its own ServiceNowAutoSync flag; if the property occurs more
		// than once, the last match wins.
		if( snmodel!=null && "SERVICENOW".equals(snmodel.getProductName()) ){
		   String autoSyncFlag = "";
           List<TPIProps> propsModel = snmodel.getTpiProps();
           for (Iterator<TPIProps> iter = propsModel.iterator(); iter.hasNext();) {
          	TPIProps tpiParam = iter.next();
            if(tpiParam.getProperty().equals("ServiceNowAutoSync"))
   		  	 autoSyncFlag =tpiParam.getValue();
               continue;
          }		
           if( "true".equalsIgnoreCase( autoSyncFlag ) ){
        	  String type = tNotifEvent.getUpdateType();
        	  ManagedObject obj = tNotifEvent.getNewManagedObject();
        	  String user="",pass="";
        	  if(obj !=null){
                 	user = obj.getProperties().getProperty("name");
                    pass = obj.getProperties().getProperty("moID");
                   
                	// Asset permission flags by position: add, update, delete
                	if( (snmodel.getAsset_permission().charAt(0) =='1') && (type.equals("Added")) ){	
         				// Additions also go through updateAsset, gated by the first permission
         				// flag.
         				ServiceNowTPIHandler.getInstance().updateAsset(obj);
                	}
         	// Deletion is gated by the third permission flag and uses the object's category and
         	// moID.
         	if( (snmodel.getAsset_permission().charAt(2) =='1') && (type.equals("Deleted")) ){
		    	Properties moProps = obj.getProperties();
				ServiceNowTPIHandler.getInstance().deleteAssetInServiceNow(moProps.getProperty("category"), moProps.getProperty("moID"));
         	}
         	if( (snmodel.getAsset_permission().charAt(1) =='1') && (type.contains("Update")) ){
         		// Only these attributes trigger an update. updateAsset runs once per changed
         		// attribute, so changing both ipAddress and ramSize sends two updates.
         		String prop[] = {"category","ipAddress","ramSize","displayName","vendorID","hardDiskSize"};
         		ManagedObject oldobj = tNotifEvent.getOldManagedObject();
         		for( String atr : prop ){
         			Boolean res = getPropertyValue(obj,oldobj,atr);
         			if( res ){
				   		ServiceNowTPIHandler.getInstance().updateAsset(obj);
         			}
				 }
			}  	  
        	  }   
           }
		}
		}			
		catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Returns true when the attribute differs between the new and old objects; a missing value on
	 * the new object counts as a change only when the old object has one.
	 */
	private Boolean getPropertyValue( ManagedObject obj, ManagedObject oldobj, String atr) {
		Boolean res=false; 
		if( obj.getProperties().getProperty(atr) == null ? oldobj.getProperties().getProperty(atr) != null : !obj.getProperties().getProperty(atr).equals(oldobj.getProperties().getProperty(atr)) )
			res=true;
		return res;
		
	}
	
	/**
	 * Handles a deletion notice whose child nodes describe the removed objects, and returns true
	 * on every path. A per-child try lets one failed SDP deletion still leave the other children
	 * processed.
	 */
	public boolean deleteObject(XMLNode node) {		
	 	TPISettings snmodel = null;
		if ( ServiceNowTPIHandler.getInstance().getService() != null &&  ServiceNowTPIHandler.getInstance().getService().getTpiSettings() != null ) {
				snmodel =  ServiceNowTPIHandler.getInstance().getService().getTpiSettings(); }
		TPISettings sdpmodel =null; 
		if ( SDPTPIHandler.getInstance().getService() != null && SDPTPIHandler.getInstance().getService().getTpiSettings() != null ) { 
				sdpmodel = SDPTPIHandler.getInstance().getService().getTpiSettings(); }
		String autoSyncFlag = "";
		if( snmodel!= null ){
	        List<TPIProps> propsModel = snmodel.getTpiProps();
	        for (Iterator<TPIProps> iter = propsModel.iterator(); iter.hasNext();) {
	                    TPIProps tpiParam = iter.next();
	                if(tpiParam.getProperty().equalsIgnoreCase("ServiceNowAutoSync"))
	                        autoSyncFlag =tpiParam.getValue();  }		
        }
		TPISettings sdpodmodel = null;
		if ( SDPODTPIHandler.getInstance().getService() != null && SDPODTPIHandler.getInstance().getService().getTpiSettings() != null) {
				sdpodmodel =  SDPODTPIHandler.getInstance().getService().getTpiSettings(); }
	try { 
		// Same early exit as in update, returning true without deleting anything.
		if( snmodel!=null && !"SERVICENOW".equals(snmodel.getProductName()) &&
				snmodel!=null && sdpmodel!=null && sdpmodel.getProductName().equals("SDPMSPRESTAPI") )
			return true;
			Vector childNodes = node.getChildNodes();
			Enumeration en =  childNodes.elements();
			while( en.hasMoreElements() ){
				XMLNode child = (XMLNode)(en.nextElement());	
			// Same rule as in update: the product's MSP kind must match the installation.
			if( sdpmodel != null && ( (!sdpmodel.getProductName().equals("SDPMSPRESTAPI") && !NmsUtil.isMSPCentral) || (sdpmodel.getProductName().equals("SDPMSPRESTAPI") && NmsUtil.isMSPCentral) ) ) {
				String moid = (String) child.getAttribute("moID");
				// Only DATA children are deleted, and only when deleteCIAuto is "true", with the
				// name compared ignoring case.
				if( child!=null && child.getNodeName().equalsIgnoreCase("DATA") && sdpmodel.getTPIPropWithKey("deleteCIAuto")!=null && sdpmodel.getTPIPropWithKey("deleteCIAuto").getValue().equalsIgnoreCase("true")){								
				    
				try {
					// Relationships are removed before the asset, both keyed by the child's
					// parentObjectKey.
					if(SDPTPIHandler.getInstance().getTpiProp("SDPRelationshipSync")!=null && SDPTPIHandler.getInstance().getTpiProp("SDPRelationshipSync").equalsIgnoreCase("true"))
					{
						TPIRelationshipHandler.getInstance().deleteRelationshipSyncForMO((String) child.getAttribute("parentObjectKey"));
					}
					SDPTPIHandler.getInstance().deleteAsset( (String) child.getAttribute("parentObjectKey"),(String) child.getAttribute("moID"));
					}catch(Exception e) {
						e.printStackTrace();
					}
				}	
			}
            // ServiceNow deletion is independent of the SDP branch. It applies to every child, not
            // only DATA nodes, whenever the third permission flag is set.
            if( snmodel!=null && "SERVICENOW".equals(snmodel.getProductName()) && (snmodel.getAsset_permission().charAt(2) =='1') && child!=null ){
	        	try {
	        		ServiceNowTPIHandler.getInstance().deleteAssetInServiceNow( (String) child.getAttribute("parentObjectKey"), (String) child.getAttribute("moID") );
				}catch (TPIException e) {
					e.printStackTrace();
				}
	         	}
			}
     		
	}
	catch (Exception e) {e.printStackTrace();}
	// Callers get true even when deletions failed, because errors are only printed.
	return true;
	}
}
