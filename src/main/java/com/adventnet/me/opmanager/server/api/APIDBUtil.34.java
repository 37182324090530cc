package com.adventnet.me.opmanager.server.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.ThresholdSupport;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class APIDBUtil {
	
	public boolean updateServiceMonitorDetails(String deviceName, String instanceName, Properties threshProps, String pId){
		Boolean responseFlag = true;
		try{
			SelectQuery sqi =  new SelectQueryImpl(new Table("POLLTOTHRESHOLDMAP"));
			sqi.addSelectColumn(new Column("ThresholdObjects","*"));
			sqi.addSelectColumn(new Column("POLLTOTHRESHOLDMAP","*"));
			sqi.addJoin(new  Join("POLLTOTHRESHOLDMAP","ThresholdObjects", new String[] {"THRESHOLDNAME"},new String[] {"NAME"}, 1));
			sqi.setCriteria(new Criteria(new Column("POLLTOTHRESHOLDMAP","POLLID"),pId,QueryConstants.EQUAL).and(new Criteria(new Column("POLLTOTHRESHOLDMAP","INSTANCE"),instanceName,QueryConstants.EQUAL)));
			// The rows are read before the poll-to-threshold map entries are deleted on the next
			// lines, so assoDO still holds the old threshold objects that the severity loops below
			// remove.
			DataObject assoDO = DataAccess.get(sqi);
			// Both parses run before anything is deleted. A missing or non-numeric
			// failureThreshold throws NumberFormatException, the method returns false, and the
			// existing mapping stays as it was.
			Long pollID = Long.parseLong(pId);
			Integer failureThreshold = Integer.parseInt(threshProps.getProperty("failureThreshold"));
			// From here on, the method does not undo any step that ran before a later exception. A
			// failure partway leaves the earlier deletions and additions in place.
			ThresholdSupport.getInstance().delPoll2ThresholdMapEntryFor(pollID, instanceName);
			
			//ADDING THRESHOLD ******
			if((threshProps.getProperty("warningThresholdValue")) !=null && !"".equals(threshProps.getProperty("warningThresholdValue")) ){
				// Severity 3 is the level getServiceMonitorDetails reports as "Attention". The old
				// object at that severity is always deleted first, so each level ends up with at
				// most the single object created below.
				Iterator iter = assoDO.getRows("ThresholdObjects");
				while(iter.hasNext()){
					Row disRow = (Row) iter.next();
					Properties temp = new Properties();
					if(disRow.get("SEVERITY").toString().equals("3")){
						String pName = disRow.get("NAME").toString();
						ThresholdSupport.getInstance().deleteThresholdObject(pName);
					}
				}
				// Each new threshold object gets a fresh name. It is linked to this poll and
				// instance through assoDO before the object itself is added.
				String newThresName = ThresholdSupport.getInstance().getThresholdName(1);
				ThresholdSupport.getInstance().addPoll2ThresholdMapEntry(assoDO, pollID, instanceName, newThresName, failureThreshold);
				Properties newThresProps = new Properties();
				newThresProps.setProperty("name", newThresName);
				newThresProps.setProperty("category", "Threshold");
				newThresProps.setProperty("severity", "3");
				newThresProps.setProperty("thresholdValue",threshProps.getProperty("warningThresholdValue"));
				newThresProps.setProperty("thresholdType",threshProps.getProperty("warningThresholdType"));
				newThresProps.setProperty("message",threshProps.getProperty("warningMessage"));
				newThresProps.setProperty("rearmValue",threshProps.getProperty("rearmValue"));
				newThresProps.setProperty("sendClear", "true");
				newThresProps.setProperty("triggerSeverity", "-1");
				newThresProps.setProperty("resetSeverity", "5");
				newThresProps.setProperty("checkNumeric", "true");
				newThresProps.setProperty("clrMessage",threshProps.getProperty("clrMessage"));
				ThresholdSupport.getInstance().addThresholdObject(newThresName, newThresProps);
			}
			else {
				// An empty or absent warningThresholdValue removes the existing severity-3
				// threshold instead of leaving it unchanged.
				Iterator iter = assoDO.getRows("ThresholdObjects");
				while(iter.hasNext()){
					Row disRow = (Row) iter.next();
					Properties temp = new Properties();
					if(disRow.get("SEVERITY").toString().equals("3")){
						String pName = disRow.get("NAME").toString();
						ThresholdSupport.getInstance().deleteThresholdObject(pName);
					}
				}
			}
			// Severity 2 is reported as "Trouble". The delete-then-add pattern and the rule that
			// an empty value means remove are the same as for severity 3.
			if(threshProps.getProperty("troubleThresholdValue")!= null && !"".equals(threshProps.getProperty("troubleThresholdValue"))){
				Iterator iter = assoDO.getRows("ThresholdObjects");
				while(iter.hasNext()){
					Row disRow = (Row) iter.next();
					Properties temp = new Properties();
					if(disRow.get("SEVERITY").toString().equals("2")){
						String pName = disRow.get("NAME").toString();
						ThresholdSupport.getInstance().deleteThresholdObject(pName);
					}
				}
				//UPDATE THRESHOLD VALUE @ MAP
				String newThresName = ThresholdSupport.getInstance().getThresholdName(1);
				ThresholdSupport.getInstance().addPoll2ThresholdMapEntry(assoDO, pollID, instanceName, newThresName, failureThreshold);
				Properties newThresProps = new Properties();
				newThresProps.setProperty("name", newThresName);
				newThresProps.setProperty("category", "Threshold");
				newThresProps.setProperty("severity", "2");
				newThresProps.setProperty("thresholdValue",threshProps.getProperty("troubleThresholdValue"));
				newThresProps.setProperty("thresholdType",threshProps.getProperty("troubleThresholdType"));
				newThresProps.setProperty("message",threshProps.getProperty("troubleMessage"));
				newThresProps.setProperty("rearmValue",threshProps.getProperty("rearmValue"));
				newThresProps.setProperty("sendClear", "true");
				newThresProps.setProperty("triggerSeverity", "-1");
				newThresProps.setProperty("resetSeverity", "5");
				newThresProps.setProperty("checkNumeric", "true");
				newThresProps.setProperty("clrMessage",threshProps.getProperty("clrMessage"));
				ThresholdSupport.getInstance().addThresholdObject(newThresName, newThresProps);
			}
			else {
				Iterator iter = assoDO.getRows("ThresholdObjects");
				while(iter.hasNext()){
					Row disRow = (Row) iter.next();
					Properties temp = new Properties();
					if(disRow.get("SEVERITY").toString().equals("2")){
						String pName = disRow.get("NAME").toString();
						ThresholdSupport.getInstance().deleteThresholdObject(pName);
					}
				}
			}
			// Severity 1 is reported as "Critical", handled the same way as the other two levels.
			if(threshProps.getProperty("criticalThresholdValue")!= null && !"".equals(threshProps.getProperty("criticalThresholdValue"))){
				Iterator iter = assoDO.getRows("ThresholdObjects");
				while(iter.hasNext()){
					Row disRow = (Row) iter.next();
					Properties temp = new Properties();
					if(disRow.get("SEVERITY").toString().equals("1")){
						String pName = disRow.get("NAME").toString();
						ThresholdSupport.getInstance().deleteThresholdObject(pName);
					}
				}
				String newThresName = ThresholdSupport.getInstance().getThresholdName(1);
				ThresholdSupport.getInstance().addPoll2ThresholdMapEntry(assoDO, pollID, instanceName, newThresName, failureThreshold);
				Properties newThresProps = new Properties();
				newThresProps.setProperty("name", newThresName);
				newThresProps.setProperty("category", "Threshold");
				newThresProps.setProperty("severity", "1");
				newThresProps.setProperty("thresholdValue",threshProps.getProperty("criticalThresholdValue"));
				newThresProps.setProperty("thresholdType",threshProps.getProperty("criticalThresholdType"));
				newThresProps.setProperty("message",threshProps.getProperty("criticalMessage"));
				newThresProps.setProperty("rearmValue",threshProps.getProperty("rearmValue"));
				newThresProps.setProperty("sendClear", "true");
				newThresProps.setProperty("triggerSeverity", "-1");
				newThresProps.setProperty("resetSeverity", "5");
				newThresProps.setProperty("checkNumeric", "true");
				newThresProps.setProperty("clrMessage",threshProps.getProperty("clrMessage"));
				ThresholdSupport.getInstance().addThresholdObject(newThresName, newThresProps);
			}
			else {
				Iterator iter = assoDO.getRows("ThresholdObjects");
				while(iter.hasNext()){
					Row disRow = (Row) iter.next();
					Properties temp = new Properties();
					if(disRow.get("SEVERITY").toString().equals("1")){
						String pName = disRow.get("NAME").toString();
						ThresholdSupport.getInstance().deleteThresholdObject(pName);
					}
				}
			}
			// This writes back assoDO, which was passed to every addPoll2ThresholdMapEntry call
			// above. It is reached only if no earlier step threw.
			DataAccess.update(assoDO);
			}
			catch(Exception ex){
				ex.printStackTrace();
				responseFlag = false;
			}
		return responseFlag;
	}
	
	/**
	 * Any exception is printed and swallowed. The caller still gets a map, which holds whatever
	 * was read before the failure, or nulls.
	 */
	public static Map getServiceMonitorDetails(String deviceName, String instanceName){
		Map serviceDets = new HashMap();
		String id = null;
		String oid = null;
		String ssave = null;
		String rearmValue = null;
		String clearMessage = null;
		String failureThreshold =null;
		String policyName = null;
		long period = -1;
		PreparedStatement preparedStmt=null;
		ResultSet rs=null;

        try{
			// The device name is bound as a parameter rather than concatenated into the SQL.
			String query = "SELECT ID,OID,SSAVE,PERIOD,POLICYNAME from PolledData where NAME='stat' and PROTOCOL='SPOLL' and AGENT=?";
			preparedStmt=NmsUtil.relapi.getConnectionPool().getRestAPIPreparedStatement(query);
			preparedStmt.setString(1,deviceName);
			rs = preparedStmt.executeQuery();
        	// If several polled-data rows match, each one overwrites id, oid, ssave, period and
        	// policyName and the severity entries, so the last row read wins.
        	while (rs.next()) {   
        		String pId =  rs.getString("ID");
        		id = pId;
        		oid = rs.getString("OID");
        		ssave = rs.getString("SSAVE");
        		period = rs.getLong("PERIOD");
        		policyName = rs.getString("POLICYNAME");
				SelectQuery sqi =  new SelectQueryImpl(new Table("POLLTOTHRESHOLDMAP"));
				sqi.addSelectColumn(new Column("ThresholdObjects","*"));
				sqi.addSelectColumn(new Column("POLLTOTHRESHOLDMAP","*"));
				sqi.addJoin(new  Join("POLLTOTHRESHOLDMAP","ThresholdObjects", new String[] {"THRESHOLDNAME"},new String[] {"NAME"}, 1));
				sqi.setCriteria(new Criteria(new Column("POLLTOTHRESHOLDMAP","POLLID"),pId,QueryConstants.EQUAL).and(new Criteria(new Column("POLLTOTHRESHOLDMAP","INSTANCE"),instanceName,QueryConstants.EQUAL)));
				DataObject assoDO = DataAccess.get(sqi);
				Iterator iter = assoDO.getRows("ThresholdObjects");
				while(iter.hasNext()){
					Row disRow = (Row) iter.next();
					Properties temp = new Properties();
					// A null column value makes toString throw, which aborts the whole read
					// through the outer catch.
					temp.setProperty("thresholdtype",disRow.get("THRESHOLDTYPE").toString());
					// The cast to long truncates the stored double. For example, 85.7 becomes
					// "85".
					temp.setProperty("thresholdvalue",""+  (long)((Double)disRow.get("THRESHOLDVALUE")).doubleValue());
					temp.setProperty("mmessage",disRow.get("MMESSAGE").toString());
					// rearmValue and clearMessage are shared by all severities here. The last
					// threshold row read sets them.
					rearmValue =""+  (long)((Double)disRow.get("REARMVALUE")).doubleValue();
					clearMessage = disRow.get("CLEARMESSAGE").toString();
					// The severities 3, 2 and 1 map to Attention, Trouble and Critical. A row with
					// any other severity contributes only to rearmValue and clearMessage.
					if(disRow.get("SEVERITY").toString().equals("3")){
						serviceDets.put("Attention", temp);
					}
					if(disRow.get("SEVERITY").toString().equals("2")){
						serviceDets.put("Trouble", temp);
					}
					if(disRow.get("SEVERITY").toString().equals("1")){
						serviceDets.put("Critical", temp);
					}
				}
				Iterator iter1 = assoDO.getRows("POLLTOTHRESHOLDMAP");
				while(iter1.hasNext()){
					Row disRow = (Row) iter1.next();
					// When there are several map rows, the last one read supplies
					// failureThreshold.
					failureThreshold = disRow.get("FAILURETHRESHOLD").toString();
				}
		    }
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
        finally
        {
        	// This always runs, so the result set and statement are closed even when the query or
        	// a row conversion fails.
        	OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs,preparedStmt);
        }
		serviceDets.put("id", id);
		serviceDets.put("oid", oid);
		serviceDets.put("ssave", ssave);
		// period is divided by 60 with long division. For example, 300 gives an interval of 5.
		// When no row matched, period stays -1 and -1/60 gives 0.
		serviceDets.put("interval", period/60);
		serviceDets.put("policyName", policyName);
		serviceDets.put("rearmValue", rearmValue);
        serviceDets.put("clearMessage", clearMessage);
        serviceDets.put("failureThreshold", failureThreshold);
		return serviceDets;
	}
	
	/**
	 * All exceptions are caught inside, so failures show up as an "error" entry rather than as a
	 * thrown exception.
	 */
	public Map getProcessMonitorDetails(String templateId) throws Exception{
		Map processMonitorDetails = new HashMap();
		// The id is put first so that it is present even when the lookup fails.
		processMonitorDetails.put("id", templateId);
		try{
				DataObject processDetailsObj = DataAccess.get("ProcessDetails", new Criteria(new Column("ProcessDetails","ID"), templateId, QueryConstants.EQUAL));
				DataObject cpuObj = DataAccess.get("ProcessCPUThreshold", new Criteria(new Column("ProcessCPUThreshold","ID"), templateId, QueryConstants.EQUAL));
				DataObject memObj = DataAccess.get("ProcessMEMThreshold", new Criteria(new Column("ProcessMEMThreshold","ID"), templateId, QueryConstants.EQUAL));
				DataObject instanceObj = DataAccess.get("ProcessInstanceCountThreshold", new Criteria(new Column("ProcessInstanceCountThreshold","ID"), templateId, QueryConstants.EQUAL));
				Iterator iter = processDetailsObj.getRows("ProcessDetails");
				// Each section key holds one Properties object. If there are several rows, the
				// last one read overwrites the earlier ones.
				while(iter.hasNext()){
					Row disRow = (Row) iter.next();
					Properties temp = new Properties();
					temp.setProperty("displayName",disRow.get("DISPLAYNAME").toString());
					temp.setProperty("executablePath",disRow.get("EXECUTABLEPATH").toString());
					temp.setProperty("arguments",disRow.get("ARGUMENTS").toString());
					temp.setProperty("matchPath",disRow.get("MATCHPATH").toString());
					temp.setProperty("matchArgs",disRow.get("MATCHARGS").toString());
					temp.setProperty("protocol",disRow.get("PROTOCOL").toString());
					processMonitorDetails.put("monitorDetails", temp);
				}
				Iterator iter1 = cpuObj.getRows("ProcessCPUThreshold");
				while(iter1.hasNext()){
					Row disRow = (Row) iter1.next();
					Properties temp = new Properties();
					temp.setProperty("thresHold",disRow.get("THRESHOLDVALUE").toString());
					// Only REARMVALUE is checked for null. A null in any other column used here
					// throws, and the method then returns the "error" entry.
					if(disRow.get("REARMVALUE")!= null){
						temp.setProperty("rearmValue",disRow.get("REARMVALUE").toString());
					}else{
						temp.setProperty("rearmValue","");
					}
					
					temp.setProperty("failureThreshold",disRow.get("FAILURETHRESHOLD").toString());
					temp.setProperty("thresholdCondition",disRow.get("THRESHOLDCONDITION").toString());
					processMonitorDetails.put("cpu", temp);
				}
				Iterator iter2 = memObj.getRows("ProcessMEMThreshold");
				while(iter2.hasNext()){
					Row disRow = (Row) iter2.next();
					Properties temp = new Properties();
					temp.setProperty("thresHold",disRow.get("THRESHOLDVALUE").toString());
					if(disRow.get("REARMVALUE")!= null){
						temp.setProperty("rearmValue",disRow.get("REARMVALUE").toString());
					}else{
						temp.setProperty("rearmValue","");
					}
					temp.setProperty("failureThreshold",disRow.get("FAILURETHRESHOLD").toString());
					temp.setProperty("thresholdCondition",disRow.get("THRESHOLDCONDITION").toString());
					temp.setProperty("thresholdUnit",disRow.get("THRESHOLDUNIT").toString());
					processMonitorDetails.put("mem", temp);
				}
				Iterator iter3 = instanceObj.getRows("ProcessInstanceCountThreshold");
				while(iter3.hasNext()){
					Row disRow = (Row) iter3.next();
					Properties temp = new Properties();
					temp.setProperty("thresHold",disRow.get("THRESHOLDVALUE").toString());
					if(disRow.get("REARMVALUE")!= null){
						temp.setProperty("rearmValue",disRow.get("REARMVALUE").toString());
					}else{
						temp.setProperty("rearmValue","");
					}
					temp.setProperty("failureThreshold",disRow.get("FAILURETHRESHOLD").toString());
					temp.setProperty("thresholdCondition",disRow.get("THRESHOLDCONDITION").toString());
					processMonitorDetails.put("instance", temp);
				}
		}catch(Exception e){
			e.printStackTrace();
			// The error text is a fixed string in single-quoted JSON style. The exception detail
			// is only printed, not returned.
			String errMsg = "{'message':'Error in getting process monitor details'}";
			processMonitorDetails.put("error", errMsg);
		}
		return processMonitorDetails;
	}
	

}
