package com.adventnet.me.opmanager.server.filefolder;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class FileMonitorDBUtil {

    static OpManagerDBUtil opmDBUtil=OpManagerDBUtil.getInstance();
    static RelationalAPI relAPI=RelationalAPI.getInstance();
    static FileMonitorPollOperation fileMonPollOper = FileMonitorPollOperation.getInstance();

    /**
     * Returns the file monitors configured in the filemonitors table, with their device details.
     */
    public List getFileMonitorObject(){
        List lstobj = new Vector();
        try {
        	SelectQuery sqi = new SelectQueryImpl(new Table("filemonitors"));
        	  sqi.addSelectColumn(new Column("filemonitors", "*"));
        	  // Join type 2 links each file monitor to its device row; the per-row lookup below
        	  // still guards against a monitor with no device row.
        	  sqi.addJoin(new Join("filemonitors", "filemonitorsvsmoid",
        	    new String[]{"filemonitorid"},
        	    new String[]{"filefoldermonitorid"},2));
        	DataObject monitorDO=DataAccess.get(sqi);
        	FileMonitorObject fmObject=null;
        	OpManagerObject opmObj=null;
        	Iterator it= monitorDO.getRows("filemonitors");
            while(it.hasNext()){
            	Row itrRow=(Row)it.next();
            	fmObject=new FileMonitorObject();
            	fmObject.setFileMonitorID((Long)itrRow.get("filemonitorid"));
            	fmObject.setMonitorName((String)itrRow.get("monitorname"));
            	fmObject.setFilePath((String)itrRow.get("filepath"));
            	fmObject.setPollInterval((Integer)itrRow.get("pollinterval"));
            	fmObject.setProtocolId((Long)itrRow.get("protocolid"));
            	Iterator fmvsmoidRows=null;
            	// Only the first mapping row is used; if a monitor is mapped to several devices,
            	// the others are ignored.
            	if((fmvsmoidRows=monitorDO.getRows("filemonitorsvsmoid", new Criteria(new Column("filemonitorsvsmoid","filefoldermonitorid"),itrRow.get("filemonitorid"),0))).hasNext()){
            		Row moidRows=(Row)fmvsmoidRows.next();
            		fmObject.setMOID((Long)moidRows.get("deviceid"));
            		opmObj=opmDBUtil.getOpmObj((Long)moidRows.get("deviceid"));
            		fmObject.setOpmanagerObject(opmObj);      
            	}             	
            	lstobj.add(fmObject);
            }             	
        }catch (Exception e) {
            e.printStackTrace();
        }
        return lstobj;
    }

    /**
     * Returns the folder monitors configured in the foldermonitors table, with their device details
     * and filter based thresholds.
     */
    public List getFolderMonitorObjects(){
        List lstobj = new Vector();
        try {
        	SelectQuery sqi = new SelectQueryImpl(new Table("foldermonitors"));
        	  sqi.addSelectColumn(new Column("foldermonitors", "*"));
        	  // Unlike the file query, this join is type 1, so the per-row lookup below can find
        	  // no device row and leave MOID and the device object unset.
        	  sqi.addJoin(new Join("foldermonitors", "filemonitorsvsmoid",
        	    new String[]{"foldermonitorid"},
        	    new String[]{"filefoldermonitorid"},1));
        	DataObject monitorDO=DataAccess.get(sqi);
        	FolderMonitorObject dmObj=null;
        	OpManagerObject opmObj=null;
        	Iterator it= monitorDO.getRows("foldermonitors");
            while(it.hasNext()){
            	Row itrRow=(Row)it.next();
            	dmObj=new FolderMonitorObject();
            	Long monitorID=(Long)itrRow.get("foldermonitorid");
            	dmObj.setFolderMonitorID(monitorID);
            	dmObj.setMonitorName((String)itrRow.get("monitorname"));
            	dmObj.setFolderPath((String)itrRow.get("folderpath"));
            	dmObj.setSubFolder((Boolean)(itrRow.get("subfolder")));
            	dmObj.setPollInterval((Integer)itrRow.get("pollinterval"));
            	dmObj.setProtocolId((Long)itrRow.get("protocolid"));
            	dmObj.setWildCard((String)itrRow.get("wildcard"));
            	dmObj.setAlertBasedOn((Integer)itrRow.get("basedon"));
            	Iterator fmvsmoidRows=null;
            	if((fmvsmoidRows=monitorDO.getRows("filemonitorsvsmoid", new Criteria(new Column("filemonitorsvsmoid","filefoldermonitorid"),itrRow.get("foldermonitorid"),0))).hasNext()){
            		Row moidRows=(Row)fmvsmoidRows.next();
            		dmObj.setMOID((Long)moidRows.get("deviceid"));
            		opmObj=opmDBUtil.getOpmObj((Long)moidRows.get("deviceid"));
            		dmObj.setOpmanagerObject(opmObj);      
            	} 
            	// The threshold map is fetched once per folder monitor, so this is one extra
            	// lookup for each row returned.
            	Map threshMap = fileMonPollOper.setFilterBasedThresh(monitorID);
                 dmObj.setFilterBasedThresh(threshMap);
            	lstobj.add(dmObj);
            }            	
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return lstobj;
    }

    /**
     * Returns the ids of file monitors on a device whose status for the given instance differs
     * from the given status or error code.
     */
    public List getFileDetailsForCriteria(long deviceID,String instance,int status,int errCode) {
    List toReturn=new ArrayList();
    try {
        SelectQueryImpl sqi=new SelectQueryImpl(new Table("filemonitorsvsmoid"));      
        sqi.addSelectColumn(new Column("filemonitorsvsmoid", "filefoldermonitorid"));
        sqi.addSelectColumn(new Column("filemonitorsvsmoid", "deviceid"));
        sqi.addSelectColumn(new Column("filemonitors", "filemonitorid"));
        sqi.addSelectColumn(new Column("filemonitorstatus", "filemonitorid"));
        sqi.addSelectColumn(new Column("filemonitorstatus", "instance"));
        sqi.addSelectColumn(new Column("filemonitorstatus", "errorcode"));
        sqi.addSelectColumn(new Column("filemonitorstatus", "status"));
        // Both joins use type 2 while the file and status tables are filtered in the criteria, so
        // a file monitor with no status row for this instance is left out.
        sqi.addJoin(new Join("filemonitorsvsmoid","filemonitors",new String[]{"filefoldermonitorid"},new String[]{"filemonitorid"},2));
        sqi.addJoin(new Join("filemonitorsvsmoid","filemonitorstatus",new String[]{"filefoldermonitorid"},new String[]{"filemonitorid"},2));
        // Device and instance are both matched exactly, so a monitor polled under a different
        // instance name is not returned even on the same device.
        Criteria selCrit=new Criteria(new Column("filemonitorsvsmoid","deviceid"),deviceID,0).and(new Column("filemonitorstatus","instance"), instance, 0);
        // Operator 1 with OR keeps a status row when either its error code or its status differs
        // from the given values, so a caller passing the current values gets back only monitors
        // whose state has changed.
        Criteria selCritTwo=new Criteria(new Column("filemonitorstatus","errorcode"),errCode,1).or(new Column("filemonitorstatus","status"), status, 1);
        sqi.setCriteria(selCrit.and(selCritTwo));
        DataObject fmDO=DataAccess.get(sqi);
        // Only the filemonitorid values from the filemonitors rows are collected; an empty list
        // means either no match or a swallowed query failure.
        Iterator fmRows=fmDO.getRows("filemonitors");
        while(fmRows.hasNext())
        {
            Row fmRow=(Row)fmRows.next();
            toReturn.add(fmRow.get("filemonitorid"));
        }
     } catch(Exception e) {
        e.printStackTrace();
     }    
     return toReturn;
}
    /**
     * Returns one Properties per file monitor on the device, with its id as a string plus its name
     * and path.
     */
    public List getFileDetails(long deviceID) {
        List toReturn=new ArrayList();
        try {
            SelectQueryImpl sqi=new SelectQueryImpl(new Table("filemonitorsvsmoid"));      
            sqi.addSelectColumn(new Column("filemonitorsvsmoid", "*"));
            sqi.addSelectColumn(new Column("filemonitors", "*"));
            sqi.addJoin(new Join("filemonitorsvsmoid","filemonitors",new String[]{"filefoldermonitorid"},new String[]{"filemonitorid"},2));
            Criteria selCrit=new Criteria(new Column("filemonitorsvsmoid","deviceid"),deviceID,0);
            if(selCrit!=null) {
                sqi.setCriteria(selCrit);
                DataObject fmDO=DataAccess.get(sqi);
                Iterator fmRows=fmDO.getRows("filemonitors");
                Properties fileProps=null;
                while(fmRows.hasNext())
                {
                    Row fmRow=(Row)fmRows.next();
                    fileProps=new Properties();
                    // The id is converted with toString, while the name and path are cast;
                    // Properties.setProperty rejects null values, so a null name or path ends the
                    // loop and returns only the rows added so far.
                    fileProps.setProperty("filemonitorid", fmRow.get("filemonitorid").toString());
                    fileProps.setProperty("monitorname", (String)fmRow.get("monitorname"));
                    fileProps.setProperty("filepath", (String)fmRow.get("filepath"));
                    toReturn.add(fileProps);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return toReturn;
    }

    /**
     * Returns one Properties per folder monitor on the device, with the same shape as
     * getFileDetails but keyed by foldermonitorid and folderpath.
     */
    public List getFolderDetails(long deviceID) {
        List toReturn=new ArrayList();
        try {
            SelectQueryImpl sqi=new SelectQueryImpl(new Table("filemonitorsvsmoid"));      
            sqi.addSelectColumn(new Column("filemonitorsvsmoid", "*"));
            sqi.addSelectColumn(new Column("foldermonitors", "*"));
            sqi.addJoin(new Join("filemonitorsvsmoid","foldermonitors",new String[]{"filefoldermonitorid"},new String[]{"foldermonitorid"},2));
            Criteria selCrit=new Criteria(new Column("filemonitorsvsmoid","deviceid"),deviceID,0);
            if(selCrit!=null) {
                sqi.setCriteria(selCrit);
                DataObject fmDO=DataAccess.get(sqi);
                Iterator fmRows=fmDO.getRows("foldermonitors");
                Properties folderProps=null;
                while(fmRows.hasNext())
                {
                    Row fmRow=(Row)fmRows.next();
                    folderProps=new Properties();
                    folderProps.setProperty("foldermonitorid", fmRow.get("foldermonitorid").toString());
                    folderProps.setProperty("monitorname",(String) fmRow.get("monitorname"));
                    folderProps.setProperty("folderpath",(String) fmRow.get("folderpath"));
                    toReturn.add(folderProps);
                }
            }
         } catch(Exception e) {
            e.printStackTrace();
         }    
         return toReturn;
    }
    /**
     * Returns the INSTANCE of the common threshold association with this id, or null when there is
     * no match or the query fails.
     */
    public String getCommonThresholdInstance(long commonRearmID)
    {
    	String strInstance=null;
    	try
    	{
    		SelectQueryImpl sqi=new SelectQueryImpl(new Table("COMMONTHRESHOLDASSOCIATION"));      
    		sqi.addSelectColumn(new Column("COMMONTHRESHOLDASSOCIATION", "*"));
    		Criteria selCrit=new Criteria(new Column("COMMONTHRESHOLDASSOCIATION","COMMONASSOCIATIONID"),commonRearmID,0);
    		if(selCrit!=null) {
    			sqi.setCriteria(selCrit);
    			DataObject commonAssocDO=DataAccess.get(sqi);
    			Iterator commonAssocRows=commonAssocDO.getRows("COMMONTHRESHOLDASSOCIATION");
    			// If several rows match, the last one read wins.
    			while(commonAssocRows.hasNext())
    			{
    				Row commonAssocRow=(Row)commonAssocRows.next();
    				strInstance=(String)commonAssocRow.get("INSTANCE");
    			}
    		}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}    
    	return strInstance;
    }

    /**
     * Any monitorType other than "FILE" is treated as a folder monitor. All joins are type 1, so
     * threshold, rearm and file-contains tables may be absent from the result for a monitor that
     * has none.
     */
    public DataObject getMonitorDetailsDO(String monitorType, long monitorID) throws DataAccessException, Exception{
        
    	SelectQuery sqi = new SelectQueryImpl(new Table("COMMONPOLLEDDATAID"));
    	sqi.addSelectColumn(new Column("COMMONPOLLEDDATAID", "*")); 
    	sqi.addSelectColumn((monitorType.equals("FILE"))?new Column("filemonitors", "*"):new Column("foldermonitors", "*"));
    	sqi.addSelectColumn(new Column("COMMONTHRESHOLDVALUES", "*"));
    	sqi.addSelectColumn(new Column("COMMONTHRESHOLDASSOCIATION", "*"));
    	sqi.addSelectColumn(new Column("COMMONREARMVALUES", "*"));
    	sqi.addSelectColumn(new Column("filemonitorsvsmoid", "*"));
    	if(monitorType.equals("FILE")){
    		sqi.addSelectColumn(new Column("FILECONTAINSVALUES", "*"));
    		sqi.addSelectColumn(new Column("FILECONTAINSASSOCIATION", "*"));
    		sqi.addJoin(new Join("COMMONPOLLEDDATAID","filemonitors",new String[]{"COMMONPOLLID"},new String[]{"filemonitorid"},1));
    		sqi.addJoin(new Join("filemonitors","filemonitortemplates",new String[]{"filemonitorid"},new String[]{"filefoldermonitorid"},1));
    		sqi.addJoin(new Join("filemonitors","filemonitorsvsmoid",new String[]{"filemonitorid"},new String[]{"filefoldermonitorid"},1));
    	}
    	else{ 
    		sqi.addJoin(new Join("COMMONPOLLEDDATAID","foldermonitors",new String[]{"COMMONPOLLID"},new String[]{"foldermonitorid"},1));
    		sqi.addJoin(new Join("foldermonitors","filemonitortemplates",new String[]{"foldermonitorid"},new String[]{"filefoldermonitorid"},1));
    		sqi.addJoin(new Join("foldermonitors","filemonitorsvsmoid",new String[]{"foldermonitorid"},new String[]{"filefoldermonitorid"},1));
    	}
    	
    	sqi.addJoin(new Join("COMMONPOLLEDDATAID","COMMONTHRESHOLDASSOCIATION",new String[]{"COMMONPOLLID"},new String[]{"COMMONPOLLID"},1));
    	sqi.addJoin(new Join("COMMONTHRESHOLDASSOCIATION","COMMONTHRESHOLDVALUES",new String[]{"COMMONASSOCIATIONID"},new String[]{"COMMONTHRESHOLDID"},1));
    	sqi.addJoin(new Join("COMMONTHRESHOLDASSOCIATION","COMMONREARMVALUES",new String[]{"COMMONASSOCIATIONID"},new String[]{"COMMONREARMID"},1));
    	// The file-contains tables apply only to file monitors; for folders they are neither
    	// selected nor joined.
    	if(monitorType.equals("FILE"))
    		sqi.addJoin(new Join("COMMONPOLLEDDATAID","FILECONTAINSASSOCIATION",new String[]{"COMMONPOLLID"},new String[]{"COMMONPOLLID"},1));
    	   
    	if(monitorType.equals("FILE"))
    		sqi.addJoin(new Join("FILECONTAINSASSOCIATION","FILECONTAINSVALUES",new String[]{"FILEASSOCIATIONID"},new String[]{"FILECONTAINSID"},1));
    	 
    	Criteria crit =  new Criteria(new Column("COMMONPOLLEDDATAID","COMMONPOLLID"),monitorID,0);
    	sqi.setCriteria(crit);
    	// The SQL is built only to be logged at level 4; the data itself comes from the
    	// DataAccess.get call below.
    	String sqlQuery = relAPI.getSelectSQL(sqi);
    	NmsLogMgr.OPMMISC.log("Inside FileMonitorDBUtil - method getMonitorDetailsDO , QUERY FOR MONITOR DETAILS : " + monitorID + " " + sqlQuery,4); 
       	
    	return DataAccess.get(sqi);
    	
    }  
    
    /**
     * This is the monitor-group counterpart of the method above: thresholds come from the group
     * tables instead of the common ones, limited to the given group.
     */
    public DataObject getMonitorDetailsDO(String monitorType, long monitorID, long monitorGroupID) throws DataAccessException, Exception{
    	
    	SelectQuery sqi = new SelectQueryImpl(new Table("COMMONPOLLEDDATAID"));
    	sqi.addSelectColumn(new Column("COMMONPOLLEDDATAID", "*")); 
    	sqi.addSelectColumn((monitorType.equals("FILE"))?new Column("filemonitors", "*"):new Column("foldermonitors", "*"));
    	if(monitorType.equals("FILE")){
    		sqi.addSelectColumn(new Column("MONITORGROUPTOFILEMONITORS", "*"));
    		sqi.addSelectColumn(new Column("MONITORGROUPFILECONTAINS", "*"));
    	}
    	else
    		sqi.addSelectColumn(new Column("MONITORGROUPTOFOLDERMONITORS", "*"));
    	sqi.addSelectColumn(new Column("MONITORGROUPTHRESHOLDASSOCIATION", "*"));
    	sqi.addSelectColumn(new Column("MONITORGROUPTHRESHOLDVALUES", "*"));
    	sqi.addSelectColumn(new Column("filemonitorsvsmoid", "*"));
    	if(monitorType.equals("FILE")){
    		sqi.addJoin(new Join("COMMONPOLLEDDATAID","filemonitors",new String[]{"COMMONPOLLID"},new String[]{"filemonitorid"},1));
    		sqi.addJoin(new Join("filemonitors","filemonitortemplates",new String[]{"filemonitorid"},new String[]{"filefoldermonitorid"},1));
    		sqi.addJoin(new Join("filemonitors","filemonitorsvsmoid",new String[]{"filemonitorid"},new String[]{"filefoldermonitorid"},1));
    	}
    	else{ 
    		sqi.addJoin(new Join("COMMONPOLLEDDATAID","foldermonitors",new String[]{"COMMONPOLLID"},new String[]{"foldermonitorid"},1));
    		sqi.addJoin(new Join("foldermonitors","filemonitortemplates",new String[]{"foldermonitorid"},new String[]{"filefoldermonitorid"},1));
    		sqi.addJoin(new Join("foldermonitors","filemonitorsvsmoid",new String[]{"foldermonitorid"},new String[]{"filefoldermonitorid"},1));
    	}
    	if(monitorType.equals("FILE")){
    		// Join type 2 here (unlike the type 1 joins around it) is what restricts the result to
    		// monitors that belong to a group; changing it would return monitors with no group
    		// membership.
    		sqi.addJoin(new Join("COMMONPOLLEDDATAID", "MONITORGROUPTOFILEMONITORS",new String[]{"COMMONPOLLID"},new String[]{"MONITORID"},2));
    		sqi.addJoin(new Join("MONITORGROUPTOFILEMONITORS","MONITORGROUPTHRESHOLDASSOCIATION",new String[]{"ASSOCIATIONID"},new String[]{"MONITORASSOCIATIONID"},1));
    		sqi.addJoin(new Join("MONITORGROUPTHRESHOLDASSOCIATION" ,"MONITORGROUPFILECONTAINS",new String[]{"THRESHOLDID"},new String[]{"THRESHOLDID"},1));
    	}
    	else{ 
    		sqi.addJoin(new Join("COMMONPOLLEDDATAID","MONITORGROUPTOFOLDERMONITORS",new String[]{"COMMONPOLLID"},new String[]{"MONITORID"},2));
    		sqi.addJoin(new Join("MONITORGROUPTOFOLDERMONITORS","MONITORGROUPTHRESHOLDASSOCIATION",new String[]{"ASSOCIATIONID"},new String[]{"MONITORASSOCIATIONID"},1));
    	}
    	
    	sqi.addJoin(new Join("MONITORGROUPTHRESHOLDASSOCIATION","MONITORGROUPTHRESHOLDVALUES",new String[]{"THRESHOLDID"},new String[]{"THRESHOLDID"},1));
    		  
    	// Both keys must match, so a monitor not linked to this group yields an empty DataObject
    	// rather than falling back to the common thresholds.
    	Criteria crit =  new Criteria(new Column("COMMONPOLLEDDATAID","COMMONPOLLID"),monitorID,0);
    	if(monitorType.equals("FILE"))
    		crit = crit.and(new Column("MONITORGROUPTOFILEMONITORS", "MONITORGROUPID"),monitorGroupID,0);
    	else
    		crit = crit.and(new Column("MONITORGROUPTOFOLDERMONITORS", "MONITORGROUPID"),monitorGroupID,0);
    	sqi.setCriteria(crit);
    	String sqlQuery = relAPI.getSelectSQL(sqi);
    	NmsLogMgr.OPMMISC.log("Inside FileMonitorDBUtil - method getMonitorDetailsDO , QUERY FOR MONITOR DETAILS : " + monitorID + " " + sqlQuery,4); 
       	
    	return DataAccess.get(sqi);
    	
    }
    
    /**
     * Returns the filemonitorstatus row for this monitor and instance, or null if there is none or
     * the query fails; if several match, the last one read is returned.
     */
    public Row getFileMonitorStatusDetails(long monitorId,String instance){
  
    	Row statusRow = null;
    	
    	SelectQueryImpl sqi=new SelectQueryImpl(new Table("filemonitorstatus"));      
        sqi.addSelectColumn(new Column("filemonitorstatus", "*"));
        Criteria selCrit=new Criteria(new Column("filemonitorstatus","filemonitorid"),monitorId,0).and(new Column("filemonitorstatus","instance"), instance, 0);
        try {
        	if(selCrit!=null) {
        		sqi.setCriteria(selCrit);
        		DataObject statusDO=DataAccess.get(sqi);
        		Iterator statusRows=statusDO.getRows("filemonitorstatus");
        		while(statusRows.hasNext())
        		{
        			Row fmRow=(Row)statusRows.next();
        			statusRow = fmRow;
        		}
        	}
        } 
        catch(Exception e) {
        	e.printStackTrace();
        }    
    	
    	return statusRow;
    	
    }
}
