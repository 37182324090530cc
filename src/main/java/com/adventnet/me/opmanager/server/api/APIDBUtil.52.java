package com.adventnet.me.opmanager.server.api;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class APIDBUtil {

    /**
     * Puts the "credential removed" result for the device into the result properties.
     *
     * @param resProp
     * @param deviceName
     * @param topoAPI
     */
    private void setRemovedCredResult(Properties resProp, String deviceName, TopoAPI topoAPI)
    {
    	try
    	{
    		// Any failure, including a null display name (Properties.setProperty rejects null
    		// values), is only printed. In that case resProp gets no entry for the device.
    		ManagedObject mObj = topoAPI.getByName(deviceName);
    		String dispName = mObj.getDisplayName();
    		Properties prop = new Properties();
    		prop.setProperty("displayName", dispName);
    		prop.setProperty("imageIcon", "images/status5.gif");
    		prop.setProperty("message", NmsUtil.GetString("webclient.credentials.associate.message.removed"));
    		// The entry is keyed by device name and holds the display name, status icon and
    		// localized "removed" message.
    		resProp.put(deviceName, prop);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }

    /**
     * Gets the device ID of the process with the given ID.
     *
     * @param procId
     * @return long
     * @throws Exception
     */
    public long getMOIDForProcId(long procId) throws Exception
    {
    	// DEVICEID is read from the first ProcessDetails row for this ID and cast to Long.
    	DataObject obj = DataAccess.get("ProcessDetails", new Criteria(new Column("ProcessDetails","ID"), Long.valueOf(procId), 0));
    	return (Long) obj.getFirstRow("ProcessDetails").get("DEVICEID");
    }

    /**
     * Compares the threshold values given in the request with the template rows
     * and saves the changes in the data object.
     * @param dataObj
     * @param request
     * @param typeId
     */
    public void compareAndSaveThresholdValues(DataObject dataObj,HttpServletRequest request,Long typeId)
    {
    	try {
    		Row thRow= dataObj.getRow("DefaultTemplateValues");
    		// Every request parameter read below must be present; a missing one throws
    		// NullPointerException on equals or parse, and the catch only prints it. Rows already
    		// added, deleted or changed in dataObj before that point stay changed.
    		boolean intfenable=request.getParameter("intfEnabled").equals("on")?true:false;
    		Float utilThreshold=null;
    		Float utilRearm=null;
    		Float errorThreshold=null;
    		Float errorRearm=null;
    		Float discThreshold=null;
    		Float discRearm=null;
    		String utilthType="";
    		String errthType="";
    		String discthType="";
    		int statusPollFT = Integer.parseInt(request.getParameter("statusPollFT"));
    		Long pollInterval= new Long(request.getParameter("pollInterval"));
    		Long failureThreshold=new Long(request.getParameter("failureThreshold"));
    		// severities 1 to 3: critical, trouble, attention
    		for(int i=1;i<=3;i++)
    		{
    			//Util
    			if((request.getParameter("enableIntfUtilTemplate")).equals("on"))
    			{
    				switch(i)
    				{
    				case 1:
    					// An empty field turns into a null threshold. Below, that deletes an
    					// existing row for this severity instead of storing an empty value. Text
    					// that is not a number throws NumberFormatException and stops all later
    					// severities and templates.
    					utilThreshold="".equals(request.getParameter("utilThresholdForCritical"))?null:new Float(request.getParameter("utilThresholdForCritical"));
    					break;
    				case 2:
    					utilThreshold="".equals(request.getParameter("utilThresholdForTrouble"))?null:new Float(request.getParameter("utilThresholdForTrouble"));
    					break;
    				case 3:
    					utilThreshold="".equals(request.getParameter("utilThresholdForAttention"))?null:new Float(request.getParameter("utilThresholdForAttention"));
    					break;
    				}
    				// The rearm value and condition are shared by all three severities, so each
    				// severity row gets the same pair.
    				utilRearm=new Float(request.getParameter("utilRearm")); 
    				utilthType=request.getParameter("utilCondition");
    				Criteria crit1=new Criteria(new Column("IntfTempUtilThreshold","SEVERITY"),Integer.valueOf(i),0);
					Row utilRow = dataObj.getRow("IntfTempUtilThreshold", crit1);
    				// If neither a stored row nor a threshold exists for this severity, nothing is
    				// done.
    				if (utilRow==null && utilThreshold != null)
    				{
    					Row rowToAdd= new Row("IntfTempUtilThreshold");
    					rowToAdd.set("ID",typeId);
    					rowToAdd.set("THRESHOLDVALUE", utilThreshold);
    					rowToAdd.set("REARMVALUE", utilRearm);
    					rowToAdd.set("THRESHOLDTYPE", utilthType);
    					rowToAdd.set("SEVERITY", Integer.valueOf(i));
    					dataObj.addRow(rowToAdd);
    				}
    				else if(utilThreshold== null && utilRow!=null)
    				{
    					dataObj.deleteRow(utilRow);
    				}
    				else if (utilRow!=null && utilThreshold!=null)
    				{
    					// A changed field is written only when it differs. updateRow below runs
    					// either way, and a null stored value throws on equals.
    					if(!utilRow.get("THRESHOLDVALUE").equals(utilThreshold))
    						utilRow.set("THRESHOLDVALUE", utilThreshold);
    					if(!utilRow.get("REARMVALUE").equals(utilRearm))
    						utilRow.set("REARMVALUE", utilRearm);
    					if(!utilRow.get("THRESHOLDTYPE").equals(utilthType))
    						utilRow.set("THRESHOLDTYPE", utilthType);
    					dataObj.updateRow(utilRow);
    				}
    			}//end of utilEnable
    			//Error
    			if((request.getParameter("enableIntfErrorTemplate")).equals("on"))
    			{
    				switch (i)
    				{
    				case 1:
    					errorThreshold="".equals(request.getParameter("errorThresholdForCritical"))?null:new Float(request.getParameter("errorThresholdForCritical"));
    					break;
    				case 2:
    					errorThreshold="".equals(request.getParameter("errorThresholdForTrouble"))?null:new Float(request.getParameter("errorThresholdForTrouble"));
    					break;
    				case 3:
    					errorThreshold="".equals(request.getParameter("errorThresholdForAttention"))?null:new Float(request.getParameter("errorThresholdForAttention"));
    					break;
    				}
    				errorRearm=new Float(request.getParameter("errorRearm"));
    				errthType=request.getParameter("errorCondition");
    				Criteria crit2=new Criteria(new Column("IntfTempErrorThreshold","SEVERITY"),Integer.valueOf(i),0);
					Row errRow = dataObj.getRow("IntfTempErrorThreshold", crit2);
    				
    				if (errRow==null && errorThreshold!=null)
    				{
    					Row rowToAdd= new Row("IntfTempErrorThreshold");
    					rowToAdd.set("ID",typeId);
    					rowToAdd.set("THRESHOLDVALUE", errorThreshold);
    					rowToAdd.set("REARMVALUE", errorRearm);
    					rowToAdd.set("THRESHOLDTYPE", errthType);
    					rowToAdd.set("SEVERITY", Integer.valueOf(i));
    					dataObj.addRow(rowToAdd);
    				}
    				else if (errorThreshold== null && errRow!=null)
    				{
    					dataObj.deleteRow(errRow);
    				}
    				else if (errRow!=null && errorThreshold!=null)
    				{
    					if(!errRow.get("THRESHOLDVALUE").equals(errorThreshold))
    						errRow.set("THRESHOLDVALUE", errorThreshold);
    					if(!errRow.get("REARMVALUE").equals(errorRearm))
    						errRow.set("REARMVALUE", errorRearm);
    					if(!errRow.get("THRESHOLDTYPE").equals(errthType))
    						errRow.set("THRESHOLDTYPE", errthType);
    					dataObj.updateRow(errRow);
    				}
    			}//end of error enable
    			//Disc
    			if((request.getParameter("enableIntfDiscTemplate")).equals("on"))
    			{
    				switch(i)
    				{
    				case 1:
    					discThreshold="".equals(request.getParameter("discThresholdForCritical"))?null:new Float(request.getParameter("discThresholdForCritical"));
    					break;
    				case 2:
    					discThreshold="".equals(request.getParameter("discThresholdForTrouble"))?null:new Float(request.getParameter("discThresholdForTrouble"));
    					break;
    				case 3:
    					discThreshold="".equals(request.getParameter("discThresholdForAttention"))?null:new Float(request.getParameter("discThresholdForAttention"));
    					break;
    				}
    				discRearm=new Float(request.getParameter("discRearm"));
    				discthType=request.getParameter("discCondition");
    				Criteria crit3= new Criteria(new Column("IntfTempDiscThreshold","SEVERITY"),Integer.valueOf(i),0);
					Row discRow = dataObj.getRow("IntfTempDiscThreshold", crit3);
    				
    				if (discRow==null && discThreshold!=null)
    				{
    					Row rowToAdd= new Row("IntfTempDiscThreshold");
    					rowToAdd.set("ID",typeId);
    					rowToAdd.set("THRESHOLDVALUE", discThreshold);
    					rowToAdd.set("REARMVALUE", discRearm);
    					rowToAdd.set("THRESHOLDTYPE", discthType);
    					rowToAdd.set("SEVERITY", Integer.valueOf(i));
    					dataObj.addRow(rowToAdd);
    				}
    				else if (discThreshold== null && discRow!=null)
    				{
    					dataObj.deleteRow(discRow);
    				}
    				else if (discRow!=null && discThreshold!=null)
    				{
    					if(!discRow.get("THRESHOLDVALUE").equals(discThreshold))
    						discRow.set("THRESHOLDVALUE", discThreshold);
    					if(!discRow.get("REARMVALUE").equals(discRearm))
    						discRow.set("REARMVALUE", discRearm);
    					if(!discRow.get("THRESHOLDTYPE").equals(discthType))
    						discRow.set("THRESHOLDTYPE", discthType);
    					dataObj.updateRow(discRow);
    				}
    			}
    		}//end of for loop
    		// The new values are compared in their boxed forms, Long for the two intervals and
    		// Integer for statusPollFT. A stored value of another numeric type never equals them
    		// and is always overwritten.
    		if(!thRow.get("FAILURETHRESHOLD").equals(failureThreshold)) 
    			thRow.set("FAILURETHRESHOLD", failureThreshold);
    		if(!thRow.get("POLLINTERVAL").equals(pollInterval)) 
    			thRow.set("POLLINTERVAL", pollInterval);
    		if((request.getParameter("enableIntfUtilTemplate")).equals("on")) 
    			thRow.set("UTILTHENABLE",true);
    		else
    			thRow.set("UTILTHENABLE",false);
    		if((request.getParameter("enableIntfErrorTemplate")).equals("on"))
    			thRow.set("ERRTHENABLE",true);
    		else
    			thRow.set("ERRTHENABLE",false);
    		if((request.getParameter("enableIntfDiscTemplate")).equals("on"))
    			thRow.set("DISCTHENABLE",true);
    		else
    			thRow.set("DISCTHENABLE",false);
    		if(intfenable) 
    			thRow.set("INTFENABLE",true);
    		else
    			thRow.set("INTFENABLE",false);
    		if((request.getParameter("statusPoll")).equals("on"))
    			thRow.set("STATUSPOLLENABLE",true);
    		else
    			thRow.set("STATUSPOLLENABLE",false);
    		if(!thRow.get("STATUSPOLLFT").equals(statusPollFT))
    			thRow.set("STATUSPOLLFT",statusPollFT);
    		// The defaults row is saved last, so the enable flags match what was just written for
    		// the three templates.
    		dataObj.updateRow(thRow);
    		
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    public boolean compareAndSaveErrorThresholdValues(final Long intfId, final DataObject intfDO, final DataObject ifTypeDO, final String tableName, final String typeTableName)
    {
    	boolean toRet = false;
    	try
    	{
    		Row ifTypeRow = ifTypeDO.getRow("DefaultTemplateValues");
    		Boolean errorEnable = (Boolean) ifTypeRow.get("ERRTHENABLE");
    		// Unboxing a null ERRTHENABLE throws NullPointerException. That is caught, and the
    		// method then returns false.
    		if (!errorEnable)
    		{
    			// When error thresholds are off for the interface type, every row of tableName is
    			// removed in one call. True is returned only when getRows gave a non-null result.
    			// The (Row) cast chooses the Row overload of deleteRows.
    			if (intfDO.getRows(tableName)!=null)
    			{
    				intfDO.deleteRows(tableName, (Row) null);
        			return true;
    			}
    			else
    			{
    				return false;
    			}
    		}
    		// Copies the type template into the interface, one severity (1 to 3) at a time. A
    		// severity present only in the template is added, one present only on the interface is
    		// deleted, and one present in both gets each differing field overwritten. The result
    		// is true if any row was added, deleted or changed. If an exception stops the loop, it
    		// reflects only the changes made before it.
    		for(int i=1;i<=3;i++)
    		{
    			Row intfErrorTypeRow = ifTypeDO.getRow(typeTableName, new Criteria(new Column(typeTableName,"SEVERITY"), Integer.valueOf(i), 0));
    			Row intfRow = intfDO.getRow(tableName, new Criteria(new Column(tableName,"SEVERITY"), Integer.valueOf(i), 0));
    			if (intfRow==null && intfErrorTypeRow!=null )
        		{
	    			Row rowToAdd= new Row (tableName);
					rowToAdd.set("ID",intfId);
					rowToAdd.set("THRESHOLDVALUE", ((Float)intfErrorTypeRow.get("THRESHOLDVALUE")));
					rowToAdd.set("REARMVALUE", ((Float)intfErrorTypeRow.get("REARMVALUE")));
					rowToAdd.set("THRESHOLDTYPE", ((String)intfErrorTypeRow.get("THRESHOLDTYPE")));
					rowToAdd.set("SEVERITY", Integer.valueOf(i));
	    			intfDO.addRow(rowToAdd);
	    			toRet = true;
        		}
	    		else if (intfRow!=null && intfErrorTypeRow==null)
	    		{
	    			intfDO.deleteRow(intfRow);
	    			toRet=true;
	    		}
	    		else if (intfRow!=null && intfErrorTypeRow!=null)
    			{
	    			// updateRow follows each changed field, so a row that differs in three fields
	    			// is updated three times.
	    			if (!intfRow.get("THRESHOLDVALUE").equals((Float)intfErrorTypeRow.get("THRESHOLDVALUE")))
	    			{
	    				intfRow.set("THRESHOLDVALUE", ((Float)intfErrorTypeRow.get("THRESHOLDVALUE")));
		    			intfDO.updateRow(intfRow);
		    			toRet = true;
	    			}
	    			if (!intfRow.get("REARMVALUE").equals((Float)intfErrorTypeRow.get("REARMVALUE")))
	    			{
	    				intfRow.set("REARMVALUE", ((Float)intfErrorTypeRow.get("REARMVALUE")));
		    			intfDO.updateRow(intfRow);
		    			toRet = true;
	    			}
	    			if (!intfRow.get("THRESHOLDTYPE").equals((String)intfErrorTypeRow.get("THRESHOLDTYPE")))
	    			{
	    				intfRow.set("THRESHOLDTYPE", ((String)intfErrorTypeRow.get("THRESHOLDTYPE")));
		    			intfDO.updateRow(intfRow);
		    			toRet = true;
	    			}
    			}
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	return toRet;
    }
    
    
    public boolean compareAndSaveDiscThresholdValues(final Long intfId, final DataObject intfDO, final DataObject ifTypeDO, final String tableName, final String typeTableName)
    {
    	boolean toRet = false;
    	try
    	{
    		 Row ifTypeRow = ifTypeDO.getRow("DefaultTemplateValues");
    		 Boolean discEnable = (Boolean) ifTypeRow.get("DISCTHENABLE");
    		 // Same rules as the error thresholds, driven by DISCTHENABLE.
    		 if (!discEnable)
    		 {
    			 if (intfDO.getRows(tableName)!=null)
     			{
     				intfDO.deleteRows(tableName, (Row) null);
         			return true;
     			}
     			else
     			{
     				return false;
     			}
    		 }
    		 for(int i=1;i<=3;i++)
    		 {
    			 Row intfDiscTypeRow = ifTypeDO.getRow(typeTableName, new Criteria(new Column(typeTableName,"SEVERITY"), Integer.valueOf(i), 0));
    			 Row intfRow = intfDO.getRow(tableName, new Criteria(new Column(tableName,"SEVERITY"), Integer.valueOf(i), 0));
    			 if (intfRow==null && intfDiscTypeRow!=null )
	    		 {
		    			Row rowToAdd= new Row(tableName);
		    			rowToAdd.set("ID",intfId);
		    			rowToAdd.set("THRESHOLDVALUE", ((Float)intfDiscTypeRow.get("THRESHOLDVALUE")));
		    			rowToAdd.set("REARMVALUE", ((Float)intfDiscTypeRow.get("REARMVALUE")));
		    			rowToAdd.set("THRESHOLDTYPE", ((String)intfDiscTypeRow.get("THRESHOLDTYPE")));
		    			rowToAdd.set("SEVERITY", Integer.valueOf(i));
		    			intfDO.addRow(rowToAdd);
		    			toRet = true;
	    		 }
		    	 else if (intfRow!=null && intfDiscTypeRow==null)
		    	 {
		    			intfDO.deleteRow(intfRow);
		    			toRet=true;
		    	 }
		    	 else if (intfRow!=null && intfDiscTypeRow!=null)
	    		 {
		    		 if (!intfRow.get("THRESHOLDVALUE").equals((Float)intfDiscTypeRow.get("THRESHOLDVALUE")))
		    		 {
		    			 intfRow.set("THRESHOLDVALUE", ((Float)intfDiscTypeRow.get("THRESHOLDVALUE")));
			    		 intfDO.updateRow(intfRow);
			    		 toRet = true;
		    		 }
		    		 if (!intfRow.get("REARMVALUE").equals((Float)intfDiscTypeRow.get("REARMVALUE")))
		    		 {
		    			 intfRow.set("REARMVALUE", ((Float)intfDiscTypeRow.get("REARMVALUE")));
			    		 intfDO.updateRow(intfRow);
			    		 toRet = true;
		    		 }
		    		 if (!intfRow.get("THRESHOLDTYPE").equals((String)intfDiscTypeRow.get("THRESHOLDTYPE")))
		    		 {
		    			 intfRow.set("THRESHOLDTYPE", ((String)intfDiscTypeRow.get("THRESHOLDTYPE")));
			    		 intfDO.updateRow(intfRow);
			    		 toRet = true;
		    		 } 
	    		 }
    		 }
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return toRet;
    }
    public boolean compareAndSaveUtilThresholdValues(final Long intfId, final DataObject intfDO, final DataObject ifTypeDO, final String tableName, final String typeTableName)
    {
    	boolean toRet = false;
    	try
    	{
    		Row ifTypeRow = ifTypeDO.getRow("DefaultTemplateValues");
    		Boolean utilEnable = (Boolean) ifTypeRow.get("UTILTHENABLE");
    		// Same rules as the error thresholds, driven by UTILTHENABLE.
    		if (!utilEnable)
    		{
    			if (intfDO.getRows(tableName)!=null)
    			{
    				intfDO.deleteRows(tableName, (Row) null);
        			return true;
    			}
    			else
    			{
    				return false;
    			}
    		}
	    	for(int i=1;i<=3;i++)
	    	{
	    		Row intfUtilTypeRow = ifTypeDO.getRow(typeTableName, new Criteria(new Column(typeTableName,"SEVERITY"), Integer.valueOf(i), 0));
	    		Row intfRow = intfDO.getRow(tableName, new Criteria(new Column(tableName,"SEVERITY"), Integer.valueOf(i), 0));
	    		if (intfRow==null && intfUtilTypeRow!=null )
	    		{
	    			Row rowToAdd= new Row(tableName);
	    			rowToAdd.set("ID",intfId);
	    			rowToAdd.set("THRESHOLDVALUE", ((Float)intfUtilTypeRow.get("THRESHOLDVALUE")));
	    			rowToAdd.set("REARMVALUE", ((Float)intfUtilTypeRow.get("REARMVALUE")));
	    			rowToAdd.set("THRESHOLDTYPE", ((String)intfUtilTypeRow.get("THRESHOLDTYPE")));
	    			rowToAdd.set("SEVERITY", Integer.valueOf(i));
	    			intfDO.addRow(rowToAdd);
	    			toRet = true;
	    		}
	    		else if (intfRow!=null && intfUtilTypeRow==null)
	    		{
	    			intfDO.deleteRow(intfRow);
	    			toRet=true;
	    		}
	    		else if (intfRow!=null && intfUtilTypeRow!=null)
	    		{
	    			if (!intfRow.get("THRESHOLDVALUE").equals((Float)intfUtilTypeRow.get("THRESHOLDVALUE")))
	    			{
	    				intfRow.set("THRESHOLDVALUE", ((Float)intfUtilTypeRow.get("THRESHOLDVALUE")));
		    			intfDO.updateRow(intfRow);
		    			toRet = true;
	    			}
	    			if (!intfRow.get("REARMVALUE").equals((Float)intfUtilTypeRow.get("REARMVALUE")))
	    			{
	    				intfRow.set("REARMVALUE", ((Float)intfUtilTypeRow.get("REARMVALUE")));
		    			intfDO.updateRow(intfRow);
		    			toRet = true;
	    			}
	    			if (!intfRow.get("THRESHOLDTYPE").equals((String)intfUtilTypeRow.get("THRESHOLDTYPE")))
	    			{
	    				intfRow.set("THRESHOLDTYPE", ((String)intfUtilTypeRow.get("THRESHOLDTYPE")));
		    			intfDO.updateRow(intfRow);
		    			toRet = true;
	    			}
	    		}
	    	}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
		return toRet;
    }
  
    public Map getProbeNamesVsProbeIDs() throws Exception 
    {
        ResultSet resultSet = null ;
        final String sql = "select mo.NAME as NAME,PROBEID from ManagedObject mo " +
        "inner join FailOverDetails fo on mo.PROBEID=fo.ID " +
        "and mo.TYPE='Region' " +
        "inner join RegionalServerInfo rsi on rsi.STARTID=mo.PROBEID " +
        "left join SharedStateFolderDetails ssfd on ssfd.BATCHID=mo.PROBEID" ;
        final HashMap result = new HashMap();
        try {
            resultSet = getResultSet(sql);
            final Properties props = new Properties();
            // Names are keys, so a later row with the same NAME replaces an earlier one. A null
            // NAME makes Properties.put throw.
            while(resultSet.next()) { props.put(resultSet.getString("NAME"), Long.valueOf(resultSet.getLong("PROBEID"))); }
            // The caller gets a single entry, "probeVsID", that maps probe names to Long ids. If
            // the query or loop fails, the map is returned empty, because this put is never
            // reached.
            result.put("probeVsID", props);
        }
        catch (final Exception ex){ex.printStackTrace();}
        finally { try{if (resultSet !=null) {resultSet.close();}} catch (final Exception e) {e.printStackTrace();} }
        
        return result;
    }

    public Long getModuleID(String modulePath) throws DataAccessException
    {
    	SelectQuery sq = new SelectQueryImpl(new Table("RestApiConfig"));
    	sq.addSelectColumn(new Column("RestApiConfig","*"));
    	sq.addSelectColumn(new Column("RestApiOperation","*"));
		sq.addJoin(new Join("RestApiConfig","RestApiOperation",new String[] {"PATHID"},new String[]{"PATHID"}, 2));
		// modulePath is wrapped in '*' on both sides before matching against MODULEPATH.
		Criteria crit = new Criteria(new Column("RestApiConfig","MODULEPATH"),"*"+modulePath+"*",2,false);
		sq.setCriteria(crit);
    	DataObject dobj = DataAccess.get(sq);
    	Iterator itr = dobj.getRows("RestApiConfig");
    	Long moduleID=null;
    	// Only the first RestApiConfig row is used, so with several matches the one returned
    	// depends on the DataObject's order. If there is no match, the result is null.
    	if (itr.hasNext())
    	{
    		Row r=(Row)itr.next();
    		moduleID=(Long)r.get("PATHID");
    	}
    	return moduleID;
    }
    private DataObject getSMSDOForGatewayf(final int gatewayid) throws DataAccessException
    {
    	final SelectQueryImpl sqi = new SelectQueryImpl(new Table("SMSGatewayDetails"));
    	sqi.addSelectColumn(new Column("SMSGatewayDetails","*"));
    	// This reads every SMSGatewayDetails row whose GATEWAYTYPEID equals gatewayid.
    	sqi.setCriteria(new Criteria(new Column("SMSGatewayDetails","GATEWAYTYPEID"),Integer.valueOf(gatewayid),0));
    	return DataAccess.get(sqi);
    }
}
