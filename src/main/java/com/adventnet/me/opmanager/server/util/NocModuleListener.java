/*
 * Relays configuration data between a central server and its probes: it applies changes that a
 * probe sends to the local database and forwards them to the other probes. setRequest dispatches
 * on the payload kind, which is either a persistence object or an XML element, and then on the
 * notification type. Object payloads pass through per-type duplicate checks, then a DataAccess
 * add, update or delete chosen by the operation type, then forwarding. Element payloads call
 * per-type handlers, and most of them forward the same element to every probe except the sender.
 * Probe sets travel as comma-joined name strings built by tokenizeVector.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.me.opmanager.ipsla.IPSLAUtil;
import com.adventnet.me.opmanager.rebrand.RebrandingUtil;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.script.ScriptUtil;
import com.adventnet.me.opmanager.server.service.NTServicesDBUtil;
import com.adventnet.me.opmanager.server.service.ServicesUtil;
import com.adventnet.me.opmanager.server.syslog.SysLogDBUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogDBUtil;
import com.adventnet.me.opmanager.tools.confchanges.HyperVDataSyncToCentral;
import com.adventnet.me.opmanager.tools.confchanges.MSPMapsDataMigration;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.xchg.XchgUtil;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.itomee.EESettingsSyncUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.fw.EEWhitelistHNVUtil;
import com.me.opmanager.itomee.fw.sync.EEDataSyncHandler;

import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Listener on the central side. Outgoing sends go through SPPNOCHandler per probe, and incoming
 * requests arrive through setRequest.
 */
public class NocModuleListener extends AbstractAdminModuleListener {

    /**
     * Stamps the Operation user property and the notification type onto dataObj, then sends it to
     * each probe in the comma-separated list. A null probe means every known probe; for example,
     * probes [P1, P2] become "P1,P2" and the object is sent twice. An empty list yields no tokens,
     * so nothing is sent. The priority argument is not passed on.
     */
    @Override
    public void sendData(String operation,DataObject dataObj,int moduleID,String probe,int priority) {
        // Empty by default, so when there are no probes the tokenizer loop below does not run at
        // all.
        String probeStr = "";
        if(probe == null) {
            Vector probeVec = OpmeeHandler.getInstance().getAllProbeNames();
            probeStr = (probeVec.isEmpty() ? "": tokenizeVector(probeVec));
        }
        else {
            probeStr = probe;
        }
        // Existing user properties are kept and only Operation is added or overwritten. A fresh
        // Properties object is created when none exists, so setProperty cannot fail on null.
        Properties p = dataObj.getUserProperties();
        if(p == null){
            p = new Properties();
        }
        p.setProperty("Operation",operation);
        dataObj.setUserProperties(p);
        dataObj.setNotificationType(moduleID);
        try {
            // Each probe gets its own sendDataToPeer call, so a failure on one peer throws out of
            // the loop and the remaining probes are skipped. The exception is only printed.
            StringTokenizer strTok = new StringTokenizer(probeStr,",");
            while(strTok.hasMoreTokens()){
                String probeName = strTok.nextToken();
                SPPNOCHandler.getInstance().sendDataToPeer(probeName,dataObj,moduleID,true);
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }       
    }
    
   	/**
   	 * Always reports module ID 0.
   	 */
   	public int getModuleID() {
   		return 0;
   	}

	/**
	 * No resources are held, so there is nothing to release.
	 */
	public void shutDown() {
	}
    
    /**
     * This method gets the <code>DataObject</code> from the Fw and process this and send the output <code>DataObject</code> (if any) to
     * the Fw
     */
    public void setRequest(DataObject dataObject) {
        // Any exception from the handlers below, such as a bad number parse or a failed cast,
        // reaches the outer catch and is only printed. The request is then dropped without
        // forwarding.
        try {
            // Data type 0 carries a Java object read through getObjectData. Every other data type
            // is handled further down as an XML element read through getElementData.
            if(dataObject.getDataType() == 0) {
                Object incomingDO = dataObject.getObjectData();
                Properties p = dataObject.getUserProperties();
                // The region ID identifies the probe that sent the request, so forwarding can skip
                // it.
                final String probeName = dataObject.getRegionID();
               
              // Category sync. A category already present is neither re-added nor forwarded again,
              // so a repeated notification leaves the database and the other probes unchanged.
              if(dataObject.getNotificationType() == 223){
            	
                String operation = p.getProperty("Operation");
                String category = p.getProperty("category");
                String parentCategory = p.getProperty("parentCategory");
                // categoryID must be present and numeric. Otherwise parseLong throws and the outer
                // catch drops the request before anything is added.
                Long categoryId = Long.parseLong(p.getProperty("categoryID"));    
                
                /* Checking whether the category that going to add here is already present in the DB */
                boolean isAlreadyCategoryPresent = CategoryHandler.getInstance().isCategoryPresent(category);
                if(!isAlreadyCategoryPresent){ 
                	/* Adding category in DB */
                	CategoryHandler.getInstance().addCategory(category, parentCategory, categoryId);
                	/* Forwarding the categories to other NOC probes */
                	checkAndSendDataToRemainingProbes(dataObject);
                }
              	return;
              }
              else if(dataObject.getNotificationType() == 341){
            	  
                  // The payload here is a map, not a persistence object. Its GRAPHDETAILS entry
                  // names the graph that the template defines, and the whole map is passed to
                  // ScriptUtil.
                  Map templateMap = (HashMap)dataObject.getObjectData();
                  Properties graphDetails = (Properties)templateMap.get("GRAPHDETAILS");
                  String graphName = graphDetails.getProperty("GRAPHNAME");
                  // Checking whether the script that going to add here is already present in the DB
                  boolean isGraphPresent = GraphInfoDBUtil.getInstance().doesGraphExist(graphName);
                  // A graph name that already exists means the template is skipped entirely, with
                  // no insert and no forwarding.
                  if(!isGraphPresent){
                      // Adding script in DB 
                	  ScriptUtil.getInstance().addTemplateFromRemote(templateMap);
                	  
                	  // In the MSP edition the template is stored here but not passed on to other
                	  // probes.
                	  if(!NmsUtil.isMSPEdition){ // Forwarding Script details to other NOC Probe except MSP Edition
                		  checkAndSendDataToRemainingProbes(dataObject);
                	  }
                  }
                  return;
              }
              else if (dataObject.getNotificationType() == 408) {
            	  // The whole sync is delegated, and this listener neither writes to the database
            	  // nor forwards anything for this type.
            	  EEDataSyncHandler.getInstance().handleSync(dataObject);
            	  return;
              }
              else if (dataObject.getNotificationType() == 413) {
            	  // The reply is sent only when central settings sync is allowed; otherwise the
            	  // request is ignored. Only the REBRAND_REQUEST operation triggers a reply.
            	  if (EESettingsSyncUtil.isSettingsSyncAllowedForCentral()) {
            		  String operation = p.getProperty("Operation");
                      if (operation.equals("REBRAND_REQUEST")) {
	                	  OpManagerLogger.printLog(1,"NocModuleListener.setRequest() :: Sending Rebranding props and images as a DO to " + probeName + ", since settings sync is enabled in central.");
	                	  Map<String, Object> rebrandDataMap = new HashMap<String, Object>();
	                      Properties rebrandPropsToWrite = RebrandingUtil.getInstance().getRebrandProps();
	                      rebrandDataMap.put("rebrandProps", rebrandPropsToWrite);
	                      // Both images are read whole into byte arrays from fixed paths under the
	                      // install root. A missing file throws, the outer catch fires, and no
	                      // reply is sent.
	                      rebrandDataMap.put("headerImage", Files.readAllBytes(new File(NmsUtil.AIM_ROOT+FileConstants.FLUIDICV2_IMG_DIR+"opmanager_logo_report.gif").toPath()));
	                      rebrandDataMap.put("bgImage", Files.readAllBytes(new File(NmsUtil.AIM_ROOT+FileConstants.FLUIDICV2_IMG_DIR+"login"+File.separator+"login-bg.png").toPath()));
	                      // Replies only to the probe that asked, with priority 1, sending the
	                      // rebrand properties and the two images in one map.
	                      GetModuleListener.getInstance().sendData("ADD",DataObjectUtil.getDataObject(rebrandDataMap, true), 413, probeName, 1);
                      }
            	  }
            	  return;
              }
              
               // A null result from the graph check means the graph already exists, so the add is
               // skipped. Any returned object goes on to the operation-type switch.
               if(dataObject.getNotificationType() == 320){
                   String operation = p.getProperty("Operation");
                   incomingDO = performGraphOperation(operation, dataObject);
                   if(incomingDO == null){
                       return;
                   }
               }
               else if(dataObject.getNotificationType() == 322){
                   String operation = p.getProperty("Operation");
                   // Only syslog adds are checked for duplicate rule names. Other operations pass
                   // straight to the operation-type switch with the original payload.
                   if(operation.equals("add")){
                       incomingDO = checkSyslogAvailability(operation, dataObject);
                       if(incomingDO == null){
                           return;
                       }
                   }
                   }
               else if(dataObject.getNotificationType() == 358){
                   // The incoming UpdateQuery may be replaced with an add. The object is re-read
                   // after the call because setAddOrUpdateDO can swap both the payload and the
                   // operation type.
                   dataObject = setAddOrUpdateDO(dataObject);
                   incomingDO = dataObject.getObjectData();
                   if(incomingDO == null){
                       return;
                   }
                   }
               
               else if (dataObject.getNotificationType() == 558) {
            	   // Runs the MSP map and group migration for the sending probe, but only on an
            	   // MSP central and only when isMSPMigration is exactly "true".
            	   if (NmsUtil.isMSPCentral) {
            		   Properties prop = (Properties) incomingDO;
            		   if ((prop.get("isMSPMigration") != null) && ("true".equals((String)prop.get("isMSPMigration")))) {
            			   OpManagerLogger.printLog(1,"MSP Map and Groups migration received for Probe .. "+probeName);
            			   new MSPMapsDataMigration().processMSPMetaDataMigration(probeName);
            			   OpManagerLogger.printLog(1,"MSP Map and Groups migration successfully completed for Probe .. "+probeName);
            		   }
            	   }
                   }
               
               else if(dataObject.getNotificationType() == 559) {
            	   Properties prop = (Properties)incomingDO;
            	   OpManagerLogger.printLog(1,"HyperV virtual tables data sync recieved for Probe: "+probeName);
            	   // The HyperV payload is a Properties object. The persistence object that the
            	   // sync returns replaces it, and that result is what the operation-type switch
            	   // below applies.
            	   incomingDO = new HyperVDataSyncToCentral().processDataSyncInCentral(prop);
               }
                // Operation type selects the DataAccess call and the payload type it expects: 0
                // adds a persistence object, 1 updates one, 2 runs an UpdateQuery, and 3 or 4
                // delete by Criteria. Any other value writes nothing here, but the object is still
                // forwarded below.
                switch(dataObject.getOperationType()) {
                    case 0:
                        com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) incomingDO;
                        DataAccess.add(dObj);
                        break;
                    case 1:
                        // Custom field updates go through their own central sync instead of a
                        // plain DataAccess.update.
                        if(dataObject.getNotificationType() == 337){
                        	CustomFieldsDBUtil.getInstance().customFieldDataCentralSync((com.adventnet.persistence.DataObject) incomingDO);
                        	break;
                        }
                        dObj = (com.adventnet.persistence.DataObject) incomingDO;
                        // A clone is stored back into the request before the update runs. The
                        // object forwarded later is therefore this copy, taken before
                        // DataAccess.update handles the original.
                        com.adventnet.persistence.DataObject cloneDO = (com.adventnet.persistence.DataObject)dObj.clone();
                        dataObject.setObjectData(cloneDO);
                        DataAccess.update(dObj);
                        break;
                    case 2:
                        UpdateQuery dObj1 = (UpdateQuery) incomingDO;
                        DataAccess.update(dObj1);
                        break;
                    // Both delete variants share one path, and each expects the payload to be a
                    // Criteria.
                    case 3:
                    case 4:
                        Criteria dObj2 = (Criteria) incomingDO;
                        DataAccess.delete(dObj2); 
                        break;
                }
                
                try{
                // Logging only, for custom field notifications. It covers two tables, and doStatus
                // is indexed by the operation type, so 0 maps to ADD and 4 maps to
                // DELETE_CRITERIA.
                if(dataObject.getNotificationType() == 337 ) {
            		com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject)incomingDO;
            		String[] tableNameArray = {"CustomFieldsForDevices", "CustomFieldsForInterfaces"};
                    String[] doStatus = {"ADD", "UPDATE", "UPDATE_CRITERIA", "DELETE", "DELETE_CRITERIA"};
                    int operationType  = dataObject.getOperationType();
                    for(int i=0; i< tableNameArray.length; i++){
                        // For updates one line is logged per table. For other types each row's
                        // DEVICENAME is logged, which needs the payload to be a persistence
                        // object.
                        if(operationType == 1 )  {
                        	OpManagerLogger.printLog(1, tableNameArray[i]+" values "+doStatus[operationType]);
                        }
                        else {
                            Iterator itr = dObj.getRows(tableNameArray[i]);
                            while(itr.hasNext()){
                                Row CustomFieldRow = (Row)itr.next();
                                OpManagerLogger.printLog(1, tableNameArray[i]+" values "+doStatus[operationType]+" for Device Name :"+CustomFieldRow.get("DEVICENAME"));
                            }
                        }
                    }
                    
                   }
                }catch(Exception ex){
                	// Any failure in this logging, a failed cast included, is logged and swallowed
                	// so that the forwarding step below still runs.
                	OpManagerLogger.printLog(1, "customFieldObject Exception ::\t"+ex.getMessage());
                	
                }
                
                // Only the notification types listed in checkAndSendDataToRemainingProbes are
                // forwarded; the rest end here after the local write.
                checkAndSendDataToRemainingProbes(dataObject);
                return;
            }
            
            // XML element requests. Most cases return after handling. Case 342 and unlisted types
            // break out instead and continue to the node-name checks below.
            switch(dataObject.getNotificationType()) {
   
            // Removes a standby server from failover. BatchID must parse as a long, otherwise the
            // outer catch drops the request. The whitelist entry removed is the sender's region ID
            // with "_SECONDARY" appended.
            case 225 :
                Element root = dataObject.getElementData();
                String operation = root.getAttribute("Operation");
                String batchId = root.getAttribute("BatchID");
                String probeName = dataObject.getRegionID();
            	
                if (operation.equals("RemoveStandby")) {
                    NmsUtil.relapi.execute("Delete from FailOverDetails where ID = " + Long.parseLong(batchId) + " and SERVERMODE = 'STANDBY'");
                    EEWhitelistHNVUtil.getInstance().removeStandyHostFromWhitelisting(probeName + "_SECONDARY");
                }
            	return;
            	
            // Imports a device template from the element and forwards it as an add to the other
            // probes.
            case 319:
                Element root1 = dataObject.getElementData();
                String probeName1 = dataObject.getRegionID();
                
                DevicePackageHandler.getInstance().importDeviceTemplate(root1);
                checkAndSendElementDataToRemainingProbes("add", probeName1, dataObject);
            	
            	return;
            // Event log file or rule sync. A file is identified by the Value attribute, and a rule
            // is built from the SQL in the child element's Query attribute.
            case 323:
                Element root2 = dataObject.getElementData();
                String probeID2 = root2.getAttribute("regionID");
                String attrib = root2.getAttribute("Attribute");
                String value2 = root2.getAttribute("Value");
                Element elem2 = XmlParseUtil.getFirstChild(root2);
                String sql2 = elem2.getAttribute("Query");

                // A file or rule that already exists stops processing here, so it is not re-added
                // and not forwarded.
                if ((attrib.equals("File") && EventLogDBUtil.getInstance().isLogFileExists(value2))
                  || (attrib.equals("Rule") && EventLogDBUtil.getInstance().isEventRulePresent(value2))) {
                    // Already present so do nothing
                    return;
                }

                // Storage failures are printed but still lead to forwarding below, so other probes
                // receive the change even when the local insert failed.
                try {
                    if (attrib.equals("File")) {
                        EventLogDBUtil.getInstance().addLogFileInDE(value2);
                    }
                    else if (attrib.equals("Rule")) {
                        PreparedStatement ps4 = NmsUtil.relapi.getPreparedStatement(sql2);
                        EventLogDBUtil.getInstance().addRuleInDE(ps4);
                    }
                }
                catch (NmsStorageException nmsex) {
                    nmsex.printStackTrace();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                checkAndSendElementDataToRemainingProbes("add", probeID2, dataObject);
                return;
            // Runs the SQL from the child element's Query attribute. The request is then forwarded
            // with the root's Operation attribute whether or not the execution succeeded.
            case 324:
                Element root3 = dataObject.getElementData();
                String probeID3 = root3.getAttribute("regionID");

                String attrib3 = root3.getAttribute("Attribute");
                String value3 = root3.getAttribute("Value");

                String operation3 = root3.getAttribute("Operation");
                Element elem3 = XmlParseUtil.getFirstChild(root3);
                String sql3 = elem3.getAttribute("Query");
                try {
                    PreparedStatement ps1 = NmsUtil.relapi.getPreparedStatement(sql3);
                    ps1.executeUpdate();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                checkAndSendElementDataToRemainingProbes(operation3, probeID3, dataObject);
                return;
            // Adds a monitored TCP service. port, timeOut and failureThreshold must parse as
            // integers, or the outer catch drops the request. Forwarding goes to all probes except
            // the one named by probeID, not regionID.
            case 328:
                Element root24 = dataObject.getElementData();
                String probeID24 = root24.getAttribute("probeID");
                String regionID24 = root24.getAttribute("regionID");

                String operation24 = root24.getAttribute("Operation");
                Element elem24 = XmlParseUtil.getFirstChild(root24);
                String serviceName24 = elem24.getAttribute("serviceName");
                int port24 = Integer.parseInt(elem24.getAttribute("port"));
                int timeOut24 = Integer.parseInt(elem24.getAttribute("timeOut"));
                int failureThreshold24 = Integer.parseInt(elem24.getAttribute("failureThreshold"));
                boolean autoDisc24 = Boolean.parseBoolean(elem24.getAttribute("autoDisc"));
                Map services = ServicesUtil.getInstance().getServiceDetails();
                // A service name that is already known ends processing, so it is neither re-added
                // nor forwarded.
                if (services.containsKey(serviceName24)) {
                    return;
                }
                ServicesUtil.getInstance().addService(serviceName24, port24, timeOut24, failureThreshold24, autoDisc24);
                Properties addServProp = new Properties();
                // The notification list entry maps the name to name_port; for example, service
                // "HTTP" on port 80 becomes "HTTP_80".
                addServProp.setProperty(serviceName24, serviceName24 + "_" + port24);
                NotificationHandler.getInstance().insertServicesList(addServProp);
                // Rules are refreshed after the list change so that they take in the new service.
                CriteriaUtil.getInstance().updateRules();
                checkAndSendElementDataToRemainingProbes(operation24, probeID24, dataObject);
                return;
            // Adds a Windows service by ID, name and service name. It skips duplicates the same
            // way as case 328 and forwards to all probes except probeID.
            case 329:

                Element root25 = dataObject.getElementData();
                String probeID25 = root25.getAttribute("probeID");
                String regionID25 = root25.getAttribute("regionID");

                String operation25 = root25.getAttribute("Operation");
                Element elem25 = XmlParseUtil.getFirstChild(root25);
                String id25 = elem25.getAttribute("ID");
                String nameString25 = elem25.getAttribute("name");
                String serviceName25 = elem25.getAttribute("serviceName");

                if (NTServicesDBUtil.getInstance().isServicePresent(nameString25, serviceName25)) {
                    return;
                }

                // Added with 0 as the last argument. The ID alone is then passed, wrapped in a
                // vector, to the notification list.
                NTServicesDBUtil.getInstance().addService(id25, nameString25, serviceName25, 0);
                Vector v25 = new Vector();
                v25.addElement(id25);
                NotificationHandler.getInstance().insertNTServicesList(v25);
                CriteriaUtil.getInstance().updateRules();
                checkAndSendElementDataToRemainingProbes(operation25, probeID25, dataObject);
                return;
                
            // Hardware poll interval update, run only when HWOperationID is 1. The code ends with
            // break, not return, so control continues into the node-name checks after the switch.
            case 342:
                Element root313 = dataObject.getElementData();
                int hwOperationID13 = -1;
                Element childElem13 = XmlParseUtil.getFirstChild(root313);
                Properties reqProps13 = XmlParseUtil.loadAttributes (childElem13);
                try {
                    hwOperationID13 = Integer.parseInt(root313.getAttribute("HWOperationID"));
                    if(1 == hwOperationID13) {
                        HardwareSensorUtil.updateHardwarePollInterval(reqProps13, Boolean.TRUE);
                    }
                }
                catch(Exception ex) {
                	OpManagerLogger.printErr(1, "Exception while executing central query for Hardware at NOCModuleListener", ex);
                }
                break;
            // Exchange sync. The only operation code handled is 1, which updates the stored
            // Exchange version by MO ID. An unparsable code is logged and the request dropped.
            case 336:
            	Element root314 = dataObject.getElementData();
                int exchangeOperation14 = -1;
                Element childElem14 = XmlParseUtil.getFirstChild(root314);
                Properties reqProps14 = XmlParseUtil.loadAttributes (childElem14);
                try {
                	 exchangeOperation14 = Integer.parseInt(root314.getAttribute("ExchangeOperation"));
                } catch (Exception ex) {
                	OpManagerLogger.printErr(1, "Exception while getting operation type for Exchange at Regional ModuleListener", ex);
                	return;
                }
                switch(exchangeOperation14) {
                    case 1:
                        XchgUtil.getInstance().updateExchangeVersionInOpMangerObjectUsingMOID(reqProps14);
                        break;
                }
            return;

            // Default interface add or delete. It acts only when the root node is DefaultInterface
            // and a child element exists, and nothing is forwarded.
            case 356:
                Element root356 = dataObject.getElementData();
                if (root356.getNodeName().equals("DefaultInterface")) {
                    String operation356 = root356.getAttribute("Operation");
                    Element elem356 = XmlParseUtil.getFirstChild(root356);
                    if (elem356 != null) {
                        if ("add".equals(operation356)) {
                            String name356 = elem356.getAttribute("name");
                            String deviceName356 = elem356.getAttribute("deviceName");
                            String parentNet356 = elem356.getAttribute("parentNet");
                            String ownerName356 = elem356.getAttribute("ownerName");
                            DiscoveryUtil.getInstance().addDefaultInterfaceInDB(name356, deviceName356, parentNet356, ownerName356);
                        }
                        else if ("delete".equals(operation356)) {
                            String intfName356 = elem356.getAttribute("name");
                            DiscoveryUtil.getInstance().delDefaultIntfInDB(intfName356);
                        }
                    }
                }
                return;
           
            // Windows service maintenance on this server only, with no forwarding. Codes 1 to 6
            // select a delete, status update or insert using the child's attributes. Any other
            // code does nothing, and an unparsable code is logged and dropped.
            case 361:
                Element root317 = dataObject.getElementData();
                int ntServOperation17 = -1;
                Element childElem17 = XmlParseUtil.getFirstChild(root317);
                Properties reqProps17 = XmlParseUtil.loadAttributes (childElem17);
                try {
                	 ntServOperation17 = Integer.parseInt(root317.getAttribute("NTServOperation"));
                } catch (Exception ex) {
                	OpManagerLogger.printErr(1, "Exception while getting operation type for NTServices at Regional ModuleListener", ex);
                	return;
                }
                switch(ntServOperation17) {
                    case 1:
                        NTServicesDBUtil.getInstance().deleteServiceUsingDevMOID(reqProps17);
                        break;
                    case 2:
                        NTServicesDBUtil.getInstance().deleteServicesUsingDevMONames(reqProps17);
                        break;
                    case 3:
                        NTServicesDBUtil.getInstance().deleteServiceUsingDeviceMOIDAndServiceID(reqProps17);
                        break;
                    case 4:
                        NTServicesDBUtil.getInstance().updateServiceStatusStatePrevStateUsingMOID(reqProps17);
                        break;
                    case 5:
                        NTServicesDBUtil.getInstance().updateStatusFailureCountUsingMOID(reqProps17);
                        break;
                    case 6:
                        NTServicesDBUtil.getInstance().inserIntoNTServices(reqProps17);
                        break;
                    }
                    return;
            // Same as case 323, but the type comes from OperationType and the rule details come
            // from the child's attributes as Properties rather than from SQL.
            case 362:
                Element root319 = dataObject.getElementData();
                String probeID319 = root319.getAttribute("regionID");

                String attrib319 = root319.getAttribute("OperationType");
                Element elem319 = XmlParseUtil.getFirstChild(root319);
                Properties details319 = XmlParseUtil.loadAttributes(elem319);
                String nameString319 = details319.getProperty("name");
                if ((attrib319.equals("File") && EventLogDBUtil.getInstance().isLogFileExists(nameString319))
                  || (attrib319.equals("Rule") && EventLogDBUtil.getInstance().isEventRulePresent(nameString319))) {
                    return;
                }
                if (attrib319.equals("File")) {
                    EventLogDBUtil.getInstance().addLogFileInDE(nameString319);
                }
                else if (attrib319.equals("Rule")) {
                    EventLogDBUtil.getInstance().addRuleInDE(details319);
                }
                checkAndSendElementDataToRemainingProbes("add", probeID319, dataObject);
                return;
                
            // Event log deletes. Type 3 removes device-to-rule mappings and type 2 removes the
            // rule itself. Forwarding happens for every parsed type, including ones not handled
            // here.
            case 363:
                Element root320 = dataObject.getElementData();
                String probeID320 = root320.getAttribute("regionID");

                String operation320 = root320.getAttribute("Operation");
                Element elem320 = XmlParseUtil.getFirstChild(root320);
                int eventLogOperType320 = -1;
                Properties eventLogDetails320 = XmlParseUtil.loadAttributes(elem320); 
                try {
                   eventLogOperType320 = Integer.parseInt(root320.getAttribute("EventLogOperationType"));
                } catch (Exception ex) {
                	OpManagerLogger.printErr(1, "Exception while getting operation type for EventLog delete notif at NOC ModuleListener", ex);
                	return;
                }
                switch(eventLogOperType320) {
                    case 3:
                        EventLogDBUtil.getInstance().deleteFromDeviceToEventLogRuleMapUsingRuleID(eventLogDetails320);
                        break;
                    case 2:
                        EventLogDBUtil.getInstance().deleteFromEventLogRuleUsingID(eventLogDetails320);
                        break;
                    
                }
                checkAndSendElementDataToRemainingProbes(operation320, probeID320, dataObject);
                return;
              
            
            // Unlisted types break out of the switch and are handled by the node name below.
            default:
                break;
            }

            // Reached by case 342 and by unlisted types. probeID is read here but not used by the
            // branches below, and nothing from this section is forwarded.
            Element root14 = dataObject.getElementData();
            String probeID14 = root14.getAttribute("probeID");
            String nodeName = root14.getNodeName();

            // Runs the SQL from the child's Query attribute as an update. Failures are printed and
            // do not stop anything else.
            if (nodeName.equals("QueryEvent")) {
                Element elem5 = XmlParseUtil.getFirstChild(root14);
                String sql4 = elem5.getAttribute("Query");
                try {
                    PreparedStatement ps2 = NmsUtil.relapi.getPreparedStatement(sql4);
                    ps2.executeUpdate();
                }
                catch (NmsStorageException nmsex) {
                    nmsex.printStackTrace();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if (nodeName.equals("IPSLAViewCreationEvent")) {
                // targetDeviceList is comma-separated; for example, "r1,r2" becomes the list [r1,
                // r2] that is passed to the view creation.
                Element elem5 = XmlParseUtil.getFirstChild(root14);
                String mapName = elem5.getAttribute("mapName");
                String sourceDevice = elem5.getAttribute("sourceDevice");
                String type = elem5.getAttribute("type");
                String targetDeviceList = elem5.getAttribute("targetDeviceList");
                String customerID = elem5.getAttribute("customerID");
                List tempList = convertStringToList(targetDeviceList);
                IPSLAUtil.getInstance().createBusinessView(mapName, sourceDevice, tempList, type, customerID);
            }
            else if (nodeName.equals("IPSLAViewDeleteEvent")) {
                // A non-blank symbol deletes only that symbol from the map. A blank symbol with a
                // map name deletes the whole map. For example, mapName "M" with symbol "" removes
                // map M, while symbol "s1" removes only s1 from M.
                MapAPI mapAPI = (MapAPI) NmsUtil.getAPI("MapAPI");
                Element ele = XmlParseUtil.getFirstChild(root14);
                String mapName = ele.getAttribute("mapName");
                String symbol = ele.getAttribute("symbol");
                // The mapName null check keeps deleteMap from being called without a name; in that
                // case nothing is deleted.
                if ((symbol != null && !symbol.trim().equals("")) || (mapName == null)) {
                    if (mapName != null) {
                        try {
                            mapAPI.deleteSymbol(mapName, symbol);
                        }
                        catch (Exception ee) {
                            System.err.println("Unable to Delete a Symbol in the IPSLA Map : " + ee.getMessage());
                        }
                    }
                }
                else {
                    try {
                        mapAPI.deleteMap(mapName);
                    }
                    catch (Exception e) {
                        System.err.println("Unable To Delete the IPSLA MAP : " + e.getMessage());
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the graph object when no graph with its GRAPHDETAILS name exists, and also when the
     * lookup throws, so a failed check still lets the add go through. Returns null when the graph
     * already exists, which tells setRequest to skip it.
     */
    public static com.adventnet.persistence.DataObject performGraphOperation(String operation,DataObject dataObj){
        com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) dataObj.getObjectData();
        try {
            // The payload must carry a GRAPHDETAILS row. If it does not, the exception path
            // returns the object unchanged.
            Row graphRow = dObj.getRow("GRAPHDETAILS");
            String graphName = (String) graphRow.get("GRAPHNAME");
            boolean flag = GraphInfoDBUtil.getInstance().doesGraphExist(graphName);
            if (!flag) {
                return dObj;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return dObj;
        }
        return null;
    }
    
    /**
     * Returns the syslog object when no rule with its RULENAME exists, or when the check throws.
     * Returns null when the rule name is already present, which makes setRequest skip the add.
     */
    public static com.adventnet.persistence.DataObject checkSyslogAvailability(String operation,DataObject dataObj){
        com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) dataObj.getObjectData();
        try {
            Row syslogRow = dObj.getRow("SYSLOGRULESLIST");
            String syslogRule = (String) syslogRow.get("RULENAME");
            com.adventnet.persistence.DataObject ruledo = SysLogDBUtil.getInstance().CheckForRuleNames(syslogRule);
            if(ruledo.isEmpty()){
                return dObj;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return dObj;
        }
        return null;
    }
    
    /**
     * Turns an upsert into either an add or an update. It selects every column of the update's
     * table using the update's criteria. No matching row means a new row is built from the
     * update's column values and the operation type becomes 0. A match keeps the UpdateQuery with
     * operation type 2.
     */
    private DataObject setAddOrUpdateDO(DataObject dataObj){
        UpdateQuery updQ = (UpdateQuery)dataObj.getObjectData();
        try{
            String tableName = updQ.getTableName();
            // Only the presence of a row is used, but the query still selects all columns.
            SelectQuery selectQ = new SelectQueryImpl(Table.getTable(tableName));
            selectQ.addSelectColumn(new Column(tableName,"*"));
            selectQ.setCriteria(updQ.getCriteria());
            com.adventnet.persistence.DataObject dobj = DataAccess.get(selectQ); 
            if(!dobj.getRows(tableName).hasNext()){
                com.adventnet.persistence.DataObject dObject = DataAccess.constructDataObject();
                Row rw = new Row(tableName);
                // Each updated column becomes a row value. For example, an update setting STATUS
                // to 1 produces a new row with STATUS 1; columns that the update does not set are
                // left unset.
                Iterator it=updQ.getUpdateColumns().keySet().iterator();
                while(it.hasNext()){
                    Column clmName=(Column)it.next();
                    rw.set(clmName.getColumnName(),updQ.getUpdateColumns().get(clmName));
                }
                dObject.addRow(rw);
                dataObj.setObjectData(dObject);
                dataObj.setOperationType(0);
            }else{
                dataObj.setOperationType(2);
                    }
        }catch(Exception e){
            e.printStackTrace();
        }
        // On an exception the request comes back unchanged, keeping its original payload and
        // operation type.
        return dataObj;
    }
    
    /** This Method send the <code>DataObject</code> to all other probes except the probe which sent the <code>DataObject</code> first*/
    private static void checkAndSendDataToRemainingProbes(DataObject dataObject){
        // Forwards to every probe except the sender, but only for the listed notification types.
        // Types 325, 326 and 222 first reload trap parsers and have no break, so they fall through
        // to the shared forwarding block. 325 therefore runs three reloads and 326 runs two.
        switch(dataObject.getNotificationType()){
        case 325 :
            EventMgr.emgr.getTrapInput().setTrapParsers(EventMgr.emgr.getTrapInput().cti.loadParsers());
        case 326:
            EventMgr.emgr.getTrapInput().setTrapParsers(EventMgr.emgr.getTrapInput().cti.loadParsers());
        case 222 :
            EventMgr.emgr.getTrapInput().setTrapParsers(EventMgr.emgr.getTrapInput().cti.loadParsers());
        case 223:
        case 320:
        case 322:
        case 331:
        case 341:
        {
            // The sender, taken from the region ID, is removed from the probe list. With probes
            // [A, B, C] and sender B, the object goes to "A,C".
            String probeName = dataObject.getRegionID();
            Vector v = OpmeeHandler.getInstance().getAllProbeNames();
            v.remove(probeName);
            Properties p = dataObject.getUserProperties();
            String operation = p.getProperty("Operation");
            String probeStr = v.isEmpty() ? "" : tokenizeVector(v);
            // When no other probes exist an empty string is passed, so which probes are targeted
            // then depends on GetModuleListener.
            GetModuleListener.getInstance().sendData(operation,dataObject,dataObject.getNotificationType(),probeStr);
        }
        break;
        // Process template sync. For updates every ProcessTemplateAssociation row is removed
        // before sending, and other operations forward the object as it is.
        case 330 :
            Properties p = new Properties();
            try {
                String probeName = dataObject.getRegionID();
                p = dataObject.getUserProperties();
                String operation = p.getProperty("Operation");
                Vector v = OpmeeHandler.getInstance().getAllProbeNames();
                v.remove(probeName);
                if(operation.equalsIgnoreCase("update")){
                    com.adventnet.persistence.DataObject incomingDO = (com.adventnet.persistence.DataObject)dataObject.getObjectData();
                    int size = incomingDO.size("ProcessTemplateAssociation");
                    // Each pass deletes the row that getRow currently returns, and the count is
                    // taken once beforehand, so all association rows are removed.
                    for(int i=0;i<size;i++){
                        incomingDO.deleteRow(incomingDO.getRow("ProcessTemplateAssociation"));
                    }
                    String probeStr = v.isEmpty() ? "" : tokenizeVector(v);
                    // The stripped object is wrapped in a new transport object, so the forwarded
                    // copy carries no associations.
                    GetModuleListener.getInstance().sendData(operation,DataObjectUtil.getDataObject(incomingDO),dataObject.getNotificationType(),probeStr);
                }
                else{
                    String probeStr = v.isEmpty() ? "" : tokenizeVector(v);
                    GetModuleListener.getInstance().sendData(operation,dataObject,dataObject.getNotificationType(),probeStr);
                }
            }
            catch (Exception exc) {
                exc.printStackTrace();
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Element version of the forwarding step. It sends to all probes except the one given, and
     * only for the listed element types; other types are not forwarded.
     */
    private static void checkAndSendElementDataToRemainingProbes(String operation,String probe,DataObject dataObject){
        switch(dataObject.getNotificationType()) {
        case 319:
        case 329:
        case 328:
        case 323:
        case 324:
        case 362:
        case 363:
           Vector v = OpmeeHandler.getInstance().getAllProbeNames();
           v.remove(probe);
           String probeStr = v.isEmpty() ? "" : tokenizeVector(v);
           // The operation string is supplied by the caller, not read from user properties,
           // because element requests carry it as an XML attribute.
           GetModuleListener.getInstance().sendData(operation,dataObject,dataObject.getNotificationType(),probeStr);
           break;
        
        default :
        
            break;
        }
    }
    
    /**
     * Joins the elements with commas and drops the trailing comma. [A, B] becomes "A,B,", then
     * "A,B", and an empty vector gives "".
     */
    private static String tokenizeVector(Vector vec){
        String probeStr = "";
        Enumeration e = vec.elements();
        while(e.hasMoreElements()){
            probeStr += (e.nextElement()+",");
        }
        probeStr = probeStr.equals("") ? "" : probeStr.substring(0,probeStr.length()-1);
        return probeStr;
    }
    
    /**
     * Splits on commas. Empty tokens are skipped by StringTokenizer, so "d1,,d2" gives two
     * elements, and an empty string gives an empty list.
     */
    private List convertStringToList(String devicesString){
        StringTokenizer strTok = new StringTokenizer(devicesString,",");
        List l = new ArrayList(10);
        while(strTok.hasMoreTokens()){
            l.add(strTok.nextElement());
        }
        return l;
    }
}
