/*
 * Routes graph, table and device-template data between this server and its peers over the remote
 * communication framework. On first use the singleton picks a NOC or regional listener from the
 * server role and registers it for a range of transfer IDs. setRequest then applies incoming
 * payloads to the local database or to the device template importer. The sendData overloads stamp
 * an operation type on outgoing payloads and hand them to that listener, which sits in a static
 * field shared by every instance.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.lang.reflect.Field;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GetModuleListener implements ModuleListener {

	private static GetModuleListener list=null;
	/**
	 * Shared by every instance and set by initialize; it stays null for roles other than 1 and 2,
	 * and the DataObject sendData overloads then send nothing.
	 */
	private static AbstractAdminModuleListener adminList=null;
    
	public GetModuleListener() 
    {
		initialize();
	}
	
    /**
     * Synchronized so concurrent first calls cannot both construct, and so register, twice.
     */
    public static synchronized GetModuleListener getInstance()
    {
        if(list==null){
            list=new GetModuleListener();
        }
        return list;
    }
    
	private void initialize()
    {
        
		// Any role other than 1 or 2 creates no listener and registers nothing.
		switch (NmsUtil.getServerRole()) 
        {
            case 1:{
                // NOC server
                adminList = new NocModuleListener();
                // Every constant declared in DataTransferID is read by reflection, so new IDs
                // added there are picked up here without further changes.
                Field[] fields =DataTransferID.class.getDeclaredFields();
                for(Field field : fields)
                {
                    try {
                        // The argument is ignored for a static field; a field not readable as an
                        // int throws, is printed and is skipped.
                        int id = field.getInt(DataTransferID.class);
                        // Only IDs 301 through 599 are registered here; 320, the graph
                        // notification handled in setRequest, falls inside this range.
                        if((id>300 && id < 600))
                            SPPNOCHandler.getInstance().registerForNotification(id, adminList);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            }
            case 2:{
                // regional server
                adminList = new RegionalModuleListener();
                
                Field[] fields =DataTransferID.class.getDeclaredFields();
                for(Field field : fields)
                {
                    try {
                        int id = field.getInt(DataTransferID.class);
                        // The regional side registers the wider range 201 through 599 with a
                        // different communication API.
                        if((id>200 && id < 600))
                            NOCServerCommAPI.getInstance().registerForNotification(id, adminList);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            }
            default:
                break;
		}
	}
	
	/**
	 * Type 0 carries an object whose class picks the database action; other types carry an XML
	 * element for the device template importer. Every failure is printed and swallowed, so the
	 * sender sees no error.
	 */
	public void setRequest(DataObject dataObject) {

            try {

                    if ( dataObject.getDataType() == 0 ) {
                            Object incomingDO=dataObject.getObjectData();
                            Properties p=dataObject.getUserProperties();
                            String operation=p.getProperty("Operation");

                            if ( incomingDO instanceof com.adventnet.persistence.DataObject){

                                    // For notification 320 the graph check returns null when the
                                    // named graph already exists locally, and then nothing is
                                    // written.
                                    if ( (dataObject.getNotificationType()) == 320 ){
                                            
                                    
                                            incomingDO=performGraphOperation(operation,dataObject);
                                    }
                                    if ( incomingDO != null )
                                    {
                                            try {
                                                    com.adventnet.persistence.DataObject dObj= (com.adventnet.persistence.DataObject)incomingDO;
                                                    // Only "add", in any case, inserts; every other
                                                    // value, including "update" and "updateQuery", goes
                                                    // to update.
                                                    if(operation.equalsIgnoreCase("add"))
                                                    {
                                                            DataAccess.add(dObj);
                                                    }
                                                    else
                                                    {
                                                            DataAccess.update(dObj);
                                                    }
                                            }
                                            catch (Exception e) {
                                                    e.printStackTrace();
                                            }
                                    }
                            }else if ( incomingDO instanceof Criteria ) {

                                    
                                    try {
                                            Criteria dObj= (Criteria)dataObject.getObjectData();

                                            DataAccess.delete(dObj);
                                    } catch (Exception ex) {
                                            ex.printStackTrace();
                                    }
                            }
                    }
                    else {
                            Element root=dataObject.getElementData();
                            DevicePackageHandler.getInstance().importDeviceTemplate(root);
                    }
            } catch (Exception e) {
                    e.printStackTrace();
            }                
	}
	
	public int getModuleID() {
		return 0;
	}

	
	public void shutDown() {
                // A later getInstance builds a new instance and registers its listener afresh.
                adminList=null;
                list=null;
	}
    
    /**
     * Priority 3 is the default whenever the caller gives none.
     */
    public void sendData(String operation,DataObject dataObj,int moduleID,String probe) {

        if(adminList!=null){
        setOperationType(operation, dataObj);
        adminList.sendData(operation, dataObj, moduleID, probe, 3);
        }
    }
    
    public void sendData(String operation,DataObject dataObj,int moduleID,String probe,int priority) {

        if(adminList!=null){
        setOperationType(operation, dataObj);
        adminList.sendData(operation, dataObj, moduleID, probe, priority);
        }
    }

    /**
     * Wraps any object with DataObjectUtil and routes it through the shared instance to the
     * DataObject overload at priority 3.
     */
    public void sendData(String operation,Object dataObj,int moduleID,String probe) {
        try {

                DataObject sendDo=DataObjectUtil.getDataObject(dataObj);
                list.sendData(operation, sendDo, moduleID, probe , 3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void sendData(String operation,Object dataObj,int moduleID,String probe,int priority) {
        try {

                DataObject sendDo=DataObjectUtil.getDataObject(dataObj);
                list.sendData(operation, sendDo, moduleID, probe ,priority);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an AlterTable document with one Element child carrying the column description as
     * attributes, then sends it at the default priority.
     */
    public void sendData( String  operation , String tableName, String aliasName, String dataType, Integer fieldLength,int moduleID,String probeVec,String level){

        if(adminList!=null){
        Document doc=XmlParseUtil.createNewDocument();
        Element root=doc.createElement("AlterTable");
        doc.appendChild(root);
        

        Element request = doc.createElement("Element");
        request.setAttribute("aliasName", aliasName);
        request.setAttribute("fieldLength",String.valueOf(fieldLength));
        request.setAttribute("dataType", dataType);
        request.setAttribute("tableName", tableName);
        request.setAttribute("Level", level);

        root.appendChild(request);

        DataObject sendDo=DataObjectUtil.getDataObject(root);
        try {
            // sendDo is a framework DataObject, so this resolves to the overload that checks
            // adminList and sets the operation type.
            list.sendData(operation, sendDo, moduleID, probeVec);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        }
    }
   

    
    /**
     * Returns the object to write, or null when the graph named in its GRAPHDETAILS row already
     * exists; if the lookup throws, the object is returned and still written.
     */
    public static com.adventnet.persistence.DataObject performGraphOperation(String operation , DataObject dataObj){

            com.adventnet.persistence.DataObject dObj= (com.adventnet.persistence.DataObject)dataObj.getObjectData();
            try {

                    Row graphRow=dObj.getRow("GRAPHDETAILS");
                    String graphName=(String)graphRow.get("GRAPHNAME");
                    boolean flag=GraphInfoDBUtil.getInstance().doesGraphExist(graphName);
                    if(!flag)
                    {
                            return dObj;
                    }
                    return null;

            } catch (Exception e) {
                    e.printStackTrace();
            }
            return dObj;
    }

    /**
     * Case-insensitive: add gives 0, update 1, updateQuery 2, and any other name, such as
     * "delete", gives 4.
     */
    public void setOperationType(String operation, DataObject dObj){

        if(operation.equalsIgnoreCase("add")){
            dObj.setOperationType(0);
        }else if(operation.equalsIgnoreCase("update")){
            dObj.setOperationType(1);
        }else if(operation.equalsIgnoreCase("updateQuery")){
            dObj.setOperationType(2);
        }else{
            dObj.setOperationType(4);
        }
    }



}
