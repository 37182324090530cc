/*
 * Holds one script monitor's settings: the script body, command line, timeout, execute-from value
 * and working directory. It also holds the device the script runs against and, optionally, one
 * threshold Properties entry per severity. Each constructor fills these fields from a different
 * source: a PolledData, a ScriptDetails row, a request map, a SQL join keyed by script ID,
 * monitor-profile association ID or display name, or a polled-data lookup. Threshold entries are
 * built by getThresholdProps, whose keys and number format depend on dataType, so dataType must be
 * set before thresholds are read. Threshold names pile up in one comma-joined string through
 * setThresholdName. The constructors that run SQL or call setScriptDetails log failures instead of
 * throwing, keeping whatever fields were set before the failure.
 */
package com.adventnet.me.opmanager.server.script;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.util.DataCollectionForDevice;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.PollingInfo;
import com.adventnet.nms.poll.ThresholdObject;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

public class ScriptObject {
    
	/**
	 * Comes from the poll OID in the PolledData constructor, from MONITORID in monitor-profile
	 * mode and from SCRIPTID in the other query paths.
	 */
	private long scriptID; 
	private int timeout;
    private int executeFrom;
	/**
	 * Besides the value type, this chooses which map keys or result columns the threshold values
	 * are read from and how getThresholdProps formats them. The Row constructor never sets it, so
	 * it stays 1 there.
	 */
	private int dataType = 1; //1-long,2-string,otherwise double
	private String scriptBody;
	private String cmdLine;
	private String workingDir;
	private String deviceName;
	private String dnsName;
	private HRDetails hrd;
	private OpManagerObject opmObject;
	private long pollID;
	private long graphID;
	//monitorName is taken from DISPLAYNAME of the GRAPHDETAILS table.
	private String monitorName;
	private String monitorDescription;
	private String yaxisText;
	private String policyName;
	private String polledName;
	/**
	 * Held in minutes; the query constructors divide a seconds column by 60 with integer division,
	 * so 300 becomes 5 and 90 becomes 1.
	 */
	private int interval;
	private boolean thresholdEnabled =false;
	/**
	 * Starts empty and only grows: each setThresholdName call adds a comma and a name, so it reads
	 * like ",a,b".
	 */
	private String thresholdName = "";
	private String rearmValue;
	private String failureThreshold;
	/**
	 * One Properties per severity; a second entry for the same severity replaces the first. Stays
	 * null when no constructor path enables thresholds.
	 */
	private Map<OpmCommonUtil.Severity,Properties> thresholdMap;
	/**
	 * Set only by the PolledData constructor, and only when the poll has stats enabled; otherwise
	 * getPollingInfo returns null.
	 */
	private PollingInfo pinfo = null;
	
	private void ScriptObject(){}
    
	/**
	 * Builds from an existing poll: the poll id, the OID parsed as the script id, and the parent
	 * object as the device. Here monitorName is the poll's policy name, and the script fields come
	 * from setScriptDetails.
	 */
	public ScriptObject(PolledData pd){
		pollID=pd.getId();
		scriptID =new Long(pd.getOid());
		deviceName = pd.getParentObj();
        dnsName = OpManagerDBUtil.getInstance().getDNSName(deviceName);
        // These lookups sit outside the try block, so an exception from them reaches the caller
        // instead of being logged.
        opmObject = OpManagerDBUtil.getInstance().getMO(pd.getParentObj());
        monitorName = pd.getPolicyName();
        hrd = HostResourceAPI.getInstance().getObject(opmObject.getName(), opmObject.getType());
        dataType  = pd.getNumericType();
        if(pd.isStatsEnabled()){
        	// Copies schedule time, protocol, agent, policy name and period; the poll id also
        	// becomes the min id.
        	pinfo = new PollingInfo(pd.getScheduleTime(), pd.getProtocol(), pd.getAgent(), pd.getPolicyName(), pd.getPeriod());
        	pinfo.setThreadProcessID(pd.getThreadProcessID());
        	pinfo.setMinID(pd.getId());
        }
		try{
			// Throws when no ScriptDetails row matches the id. The catch logs it and leaves
			// scriptBody, cmdLine and workingDir null.
			setScriptDetails(scriptID);	
		}catch (Exception e) {
			OpManagerLogger.printErr(1, "SCRIPT:: Error occured in ScriptObject Construction for pd "+pd.getId(), e);
		}
	}
	
	public ScriptObject(Row sdRow, OpManagerObject opmObject, HRDetails hrDetails){
			// Each column is read with toString, so every column used here must be non-null in the
			// row. No interval, dataType or threshold data is filled on this path.
			scriptID = Long.valueOf(sdRow.get("SCRIPTID").toString());
			scriptBody = sdRow.get("SCRIPTBODY").toString();
			cmdLine = sdRow.get("COMMANDLINE").toString();
	    	timeout = Integer.valueOf(sdRow.get("TIMEOUT").toString());
	    	executeFrom = Integer.valueOf(sdRow.get("EXECUTEFROM").toString());
	    	workingDir = sdRow.get("WORKINGDIRECTORY").toString();
	    	this.opmObject = opmObject;
	    	deviceName = opmObject.getName();
	        dnsName = OpManagerDBUtil.getInstance().getDNSName(deviceName);
	    	this.hrd = hrDetails;
	    	hrDetails = null;
	}
	
	public ScriptObject(Map scriptDetailsMap){
		// Unlike the other optional keys, monitorName, scriptID, graphID, policyName and
		// polledName are null-checked and may be absent. Every other key read here must be
		// present, even when empty, because toString is called on it directly.
		if(scriptDetailsMap.get("monitorName")!=null && scriptDetailsMap.get("monitorName").toString().length()!=0){
			monitorName = scriptDetailsMap.get("monitorName").toString();
		}
		if(scriptDetailsMap.get("monitorDescription").toString().length()!=0){
			monitorDescription = scriptDetailsMap.get("monitorDescription").toString();
		}
		if(scriptDetailsMap.get("interval").toString().length()!=0){
			interval = new Integer(scriptDetailsMap.get("interval").toString());
		}
		if(scriptDetailsMap.get("yaxisText").toString().length()!=0){
			yaxisText = scriptDetailsMap.get("yaxisText").toString();
		}
		cmdLine = scriptDetailsMap.get("commandLine").toString();
		scriptBody = scriptDetailsMap.get("scriptBody").toString();
		timeout = new Integer(scriptDetailsMap.get("timeout").toString());
		executeFrom = new Integer(scriptDetailsMap.get("executeFrom").toString());
		workingDir = scriptDetailsMap.get("workingDir").toString();
		// Must be parsed before the threshold block, which uses it to pick key suffixes and the
		// number format in getThresholdProps.
		dataType = Integer.parseInt(scriptDetailsMap.get("dataType").toString());
		
		if(scriptDetailsMap.get("scriptID")!= null){
			scriptID = Long.valueOf(scriptDetailsMap.get("scriptID").toString());
		}
		if(scriptDetailsMap.get("graphID")!= null){
			graphID = Long.valueOf(scriptDetailsMap.get("graphID").toString());
		}
		// Device lookups run only for a non-empty name; otherwise dnsName, opmObject and hrd stay
		// null.
		if(scriptDetailsMap.get("deviceName").toString().length()!=0){
			deviceName = scriptDetailsMap.get("deviceName").toString();
			dnsName = OpManagerDBUtil.getInstance().getDNSName(deviceName);
	    	opmObject = OpManagerDBUtil.getInstance().getMO(deviceName);
	    	hrd = HostResourceAPI.getInstance().getObject(opmObject.getName(), opmObject.getType());
		}
		
        if(scriptDetailsMap.get("policyName")!=null && scriptDetailsMap.get("policyName").toString().length()!=0){
            policyName =  scriptDetailsMap.get("policyName").toString();
        }
        if(scriptDetailsMap.get("polledName")!=null && scriptDetailsMap.get("polledName").toString().length()!=0){
        	polledName = scriptDetailsMap.get("polledName").toString();
        }
        if(scriptDetailsMap.get("thresholdName").toString().length()!=0){
            thresholdName = scriptDetailsMap.get("thresholdName").toString();
        }
        if(scriptDetailsMap.get("failureThreshold").toString().length()!=0){
            failureThreshold = scriptDetailsMap.get("failureThreshold").toString();
        }
        // For each severity, keys are the lowercased severity name plus a suffix. If
        // sev.toString() returned "Major", this reads "majorThresholdValue", "majorThresholdType"
        // and "majorMessage", or "majorThresholdTextValue" and "majorThresholdTextualType" when
        // dataType is 2. The rearm value and clear message come from single keys shared by all
        // severities.
        if(scriptDetailsMap.get("thresholdEnabled").toString().equals("true")){
			thresholdEnabled = true;
			Set<OpmCommonUtil.Severity> severitySet = OpmCommonUtil.getSeveritiesSet();
			thresholdMap = new HashMap<OpmCommonUtil.Severity, Properties>();
			String clrMsg = scriptDetailsMap.get("clrMessage").toString();
			String thresholdTypeString = "ThresholdType";
			String thresholdValueString = "ThresholdValue";
			String rearmValueString 	= "rearmValue";
			String rearmTextualType     = "";
        	if(dataType==2){
		    	thresholdTypeString = "ThresholdTextualType";
		    	thresholdValueString = "ThresholdTextValue";
		    	rearmValueString = "rearmTextValue";
		    }
			for (OpmCommonUtil.Severity sev : severitySet) {
				String sevStr = sev.toString().toLowerCase();
				String thrVal = scriptDetailsMap.get(sevStr+thresholdValueString).toString();
	        	// A severity with an empty value gets no entry in thresholdMap.
	        	if(thrVal==null || thrVal.length()==0){
	        		continue;
	        	}
	        	// The same key is read on every pass, so all severities share one rearm textual
	        	// type.
	        	if(scriptDetailsMap.get("rearmTextualType")!=null){
	        		rearmTextualType = scriptDetailsMap.get("rearmTextualType").toString();
	        	}
	        	thresholdMap.put(sev , getThresholdProps(scriptDetailsMap.get(sevStr+thresholdTypeString).toString(), thrVal,rearmTextualType,scriptDetailsMap.get(rearmValueString).toString(),scriptDetailsMap.get(sevStr+"Message").toString(),clrMsg,sev));
	        }
		}
		
	}

	
	public ScriptObject(Long scriptID){
		// Takes the plain script-ID query path, with no monitor-profile template.
		this(scriptID,false,null);
	}
	/**
	 * Each threshold joined to the script yields its own result row. The first row supplies the
	 * script fields plus the first threshold, and each later row adds one more severity. In
	 * monitor-profile mode the bound id is templateProps' associationid and the threshold data
	 * comes from the monitor-group tables; otherwise the bound id is scriptID and it comes from
	 * THRESHOLDTEMPLATE and ThresholdObjects.
	 */
	public ScriptObject(Long scriptID, boolean isFromMonitorProfile,Properties templateProps){
		String query = "";
		long toReplace=scriptID;
		String dbType= PureServerUtils.getDatabaseName();
		if(isFromMonitorProfile)
		{
			toReplace=Long.parseLong(templateProps.getProperty("associationid"));
			// The numeric id is cast to a string type to be compared with POLLDATATEMPLATE.OID.
			// PostgreSQL is given text, and every other database is given CHAR.
			if(dbType.equals("POSTGRESQL")){
				query= "select * from MonitorGroupToScriptMonitors mg left join POLLDATATEMPLATE on POLLDATATEMPLATE.OID=cast(mg.MONITORID as text) left join GRAPHDETAILS on GRAPHDETAILS.GRAPHID=POLLDATATEMPLATE.GRAPHID left join MonitorGroupThresholdAssociation mgthassoc on mgthassoc.MONITORASSOCIATIONID=mg.ASSOCIATIONID left join MonitorGroupThresholdValues mgthvalues on mgthvalues.THRESHOLDID=mgthassoc.THRESHOLDID where mg.ASSOCIATIONID=?";
			} else {
				query= "select * from MonitorGroupToScriptMonitors mg left join POLLDATATEMPLATE on POLLDATATEMPLATE.OID=cast(mg.MONITORID as CHAR) left join GRAPHDETAILS on GRAPHDETAILS.GRAPHID=POLLDATATEMPLATE.GRAPHID left join MonitorGroupThresholdAssociation mgthassoc on mgthassoc.MONITORASSOCIATIONID=mg.ASSOCIATIONID left join MonitorGroupThresholdValues mgthvalues on mgthvalues.THRESHOLDID=mgthassoc.THRESHOLDID where mg.ASSOCIATIONID=?";
			}
		}
		else
		{
			if(dbType.equals("POSTGRESQL")){
				query= "select * from ScriptDetails left join POLLDATATEMPLATE on POLLDATATEMPLATE.OID=cast(ScriptDetails.SCRIPTID as text) left join GRAPHDETAILS on GRAPHDETAILS.GRAPHID=POLLDATATEMPLATE.GRAPHID left join THRESHOLDTEMPLATE on THRESHOLDTEMPLATE.GRAPHID=GRAPHDETAILS.GRAPHID left join ThresholdObjects on ThresholdObjects.NAME=THRESHOLDTEMPLATE.THRESHOLDNAME where ScriptDetails.SCRIPTID=?";
			} else {
				query= "select * from ScriptDetails left join POLLDATATEMPLATE on POLLDATATEMPLATE.OID=cast(ScriptDetails.SCRIPTID as CHAR) left join GRAPHDETAILS on GRAPHDETAILS.GRAPHID=POLLDATATEMPLATE.GRAPHID left join THRESHOLDTEMPLATE on THRESHOLDTEMPLATE.GRAPHID=GRAPHDETAILS.GRAPHID left join ThresholdObjects on ThresholdObjects.NAME=THRESHOLDTEMPLATE.THRESHOLDNAME where ScriptDetails.SCRIPTID=?";
			}
		}
	    ResultSet rs = null;
	    PreparedStatement stmt=null;
	    try{
	    	stmt = ConnectionPool.getInstance().getPreparedStatement(query);
	    	stmt.setLong(1, toReplace);
	    	rs = stmt.executeQuery();
	    	String thresholdValueString = "";
			String rearmValueString 	= "";
	    	// Column names for the threshold and rearm values differ by mode; they are switched
	    	// again below once dataType is known.
	    	if(isFromMonitorProfile)
	    	{
	    		thresholdValueString = "THRESHOLDVALUES";
				rearmValueString 	= "REARMVALUES";
	    	}else
	    	{
	    		thresholdValueString = "THRESHOLDVALUE";
				rearmValueString 	= "REARMVALUE";
	    	}
			String rearmTextualType ="";
	    	if(rs.next()){
	    		if(isFromMonitorProfile){
					this.scriptID = rs.getLong("MONITORID");
	    		}else{
	    			this.scriptID = rs.getLong("SCRIPTID");
	    		}
		    	scriptBody = rs.getString("SCRIPTBODY");
		    	cmdLine = rs.getString("COMMANDLINE");
		    	timeout = rs.getInt("TIMEOUT");
		    	executeFrom = rs.getInt("EXECUTEFROM");
		    	workingDir = rs.getString("WORKINGDIRECTORY");
		    	if(isFromMonitorProfile){
		    		// Profile rows carry INTERVAL and NUMERICTYPE, while script rows carry
		    		// TIMEINTERVAL and POLLDATATYPE; both intervals are seconds turned into
		    		// minutes.
		    		interval = rs.getInt("INTERVAL")/60;
					dataType = rs.getInt("NUMERICTYPE");
	    		}else{
	    			interval = rs.getInt("TIMEINTERVAL")/60;
	    			dataType = rs.getInt("POLLDATATYPE");
	    		}
		    	graphID = rs.getLong("GRAPHID");
		    	this.monitorName = rs.getString("DISPLAYNAME");
		    	this.monitorDescription = rs.getString("DESCRIPTION");
		    	yaxisText = rs.getString("YAXISTEXT");
		    	// String-typed monitors keep their values in other columns: STRINGTHRESHOLDVALUES
		    	// and STRINGREARMVALUES for profiles, ALLOWED and DISALLOWED for script templates.
		    	if(dataType==2){
		    		if(isFromMonitorProfile){
			    		thresholdValueString = "STRINGTHRESHOLDVALUES";
						rearmValueString 	= "STRINGREARMVALUES";
			    	}else{
			    		thresholdValueString = "ALLOWED";
			    		rearmValueString = "DISALLOWED"; 
			    	}
			    }
		    	// Script-template thresholds are read only when the first row has THRESHOLDENABLED
		    	// set. For string types the rearm textual type is the part of kind after the first
		    	// '-', so "x-y" gives "y"; a value without '-' throws, and the catch below logs
		    	// it.
		    	if(!isFromMonitorProfile && rs.getBoolean("THRESHOLDENABLED")){
		    		if(dataType==2){
		    			rearmTextualType = rs.getString("kind").split("-")[1];
				    }
		    		thresholdEnabled = true;
		    		failureThreshold = rs.getString("FAILURETHRESHOLD");
		    		OpmCommonUtil.Severity sev = OpmCommonUtil.Severity.valueOf(rs.getInt("SEVERITY"));
		    		// Adds monitorName followed by sev.getSeverity() to the comma-joined
		    		// thresholdName.
		    		setThresholdName(this.monitorName+sev.getSeverity());
			    	thresholdMap = new HashMap<OpmCommonUtil.Severity, Properties>();
			    	thresholdMap.put(sev,getThresholdProps(rs.getString("THRESHOLDTYPE"),rs.getString(thresholdValueString),rearmTextualType,rs.getString(rearmValueString),rs.getString("MMESSAGE"),rs.getString("CLEARMESSAGE"),sev));
		    	}
		    }
	    	// Runs against the current row, which is the first row when one exists. When the query
	    	// returned no rows, this read throws and the catch below logs it. Profile thresholds
	    	// count as enabled whenever a THRESHOLDID is joined.
	    	if(isFromMonitorProfile && rs.getObject("THRESHOLDID")!=null)
	    	{
	    		if(dataType==2){
	    			rearmTextualType = rs.getString("TYPE").split("-")[1];
			    }
	    		thresholdEnabled = true;
	    		failureThreshold = rs.getString("FAILURETHRESHOLD");
	    		OpmCommonUtil.Severity sev = OpmCommonUtil.Severity.valueOf(rs.getInt("SEVERITY"));
	    		setThresholdName(this.monitorName+sev.getSeverity());
		    	thresholdMap = new HashMap<OpmCommonUtil.Severity, Properties>();
		    	thresholdMap.put(sev,getThresholdProps(rs.getString("THRESHOLDCONDITION"),rs.getString(thresholdValueString),rearmTextualType,rs.getString(rearmValueString),rs.getString("MESSAGE"),rs.getString("REARMMESSAGE"),sev));
	    	}
	    	
	    	// Each remaining row adds or replaces one severity. The puts rely on thresholdMap
	    	// having been created from the first row; if it was not, the failure is logged by the
	    	// catch.
	    	while(rs.next()){
	    		OpmCommonUtil.Severity sev = OpmCommonUtil.Severity.valueOf(rs.getInt("SEVERITY"));
	    		setThresholdName(this.monitorName+sev.getSeverity());
	    		if(isFromMonitorProfile)
	    		{
	    			thresholdMap.put(sev,getThresholdProps(rs.getString("THRESHOLDCONDITION"),rs.getString(thresholdValueString),rearmTextualType,rs.getString(rearmValueString),rs.getString("MESSAGE"),rs.getString("REARMMESSAGE"),sev));
	    		}
	    		else
	    		{
	    			thresholdMap.put(sev,getThresholdProps(rs.getString("THRESHOLDTYPE"),rs.getString(thresholdValueString),rearmTextualType,rs.getString(rearmValueString),rs.getString("MMESSAGE"),rs.getString("CLEARMESSAGE"),sev));
	    		}
			}
	    }catch(Exception e){
	    	OpManagerLogger.printErr(1, "SCRIPT:: Error occured in ScriptObject Construction for scriptID "+scriptID,e);
	    }
	    finally{
	    	// Closing errors are swallowed so that they cannot hide the construction result.
	    	if(rs!=null){
				try {
					rs.close();
				} catch (Exception ex) {}
			}
			if(stmt!=null){
				try {
					stmt.close();
		        } catch (Exception ex) {
		        }
			}
		}
	}

	/**
	 * Script fields come from setScriptDetails; display and threshold data come from the
	 * polled-data properties found under the key polledName, deviceName and scriptID joined by
	 * tabs, for example "P\tD\t7".
	 */
	public ScriptObject(Long scriptID, String deviceName, String policyName, String polledName){
		try {
			this.scriptID = scriptID;
			setScriptDetails(scriptID);		
			String pkey = polledName+"\t"+deviceName+"\t"+scriptID;
			Properties pollDetailsMap = DataCollectionForDevice.getInstance().getPolledData(pkey);
			monitorName = pollDetailsMap.getProperty("DISPLAYNAME");
			monitorDescription = pollDetailsMap.getProperty("Description");
			// A missing interval or numericType throws here, and the catch logs it, leaving the
			// later fields unset. This interval is stored as given, without dividing by 60.
			interval = Integer.valueOf(pollDetailsMap.getProperty("interval"));
			yaxisText = pollDetailsMap.getProperty("YAXISTEXT");
			failureThreshold = pollDetailsMap.getProperty("FAILURETHRESHOLD");
			dataType = Integer.parseInt(pollDetailsMap.getProperty("numericType"));
	
			 if(deviceName!=null && deviceName.toString().length()!=0){
				this.deviceName = deviceName;
		    	opmObject = OpManagerDBUtil.getInstance().getMO(deviceName);
		    	// The DNS name here comes from the managed object itself rather than from
		    	// getDNSName.
		    	dnsName = opmObject.getDnsName();
		    	hrd = HostResourceAPI.getInstance().getObject(opmObject.getName(), opmObject.getType());
			}
			Set<ThresholdObject> thresholdSet = (Set<ThresholdObject>) pollDetailsMap.get("thresholdSet");
			// A non-null thresholdSet enables thresholds. Numeric types turn their values into
			// strings with +"" and pass an empty rearm textual type, while string types pass the
			// textual fields directly.
			if(thresholdSet!=null){
				thresholdEnabled = true;
				thresholdMap = new HashMap<OpmCommonUtil.Severity, Properties>();
				for (ThresholdObject thObj : thresholdSet) {
					OpmCommonUtil.Severity sev = OpmCommonUtil.Severity.valueOf(thObj.getSeverity());
					if(dataType==2){
						thresholdMap.put(sev,getThresholdProps(thObj.getThresholdTextualType(), thObj.getThresholdTextValue(),thObj.getRearmTextualType(), thObj.getRearmTextValue(),thObj.getMessage(),thObj.getClrMessage() ,sev));
					}else{
						thresholdMap.put(sev,getThresholdProps(thObj.getThresholdType(), thObj.getThresholdValue()+"","",thObj.getRearmValue()+"",thObj.getMessage(),thObj.getClrMessage() ,sev));
					}
				}
			}else{
				thresholdEnabled = false;
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "SCRIPT:: Error occured in ScriptObject Construction for polledName "+polledName+", deviceName "+deviceName+", scriptID"+scriptID, e);
		}
	}

	/**
	 * Loads the ScriptDetails row whose SCRIPTID matches and sets only the five script fields. A
	 * bare Exception when no row exists lets each caller log its own context.
	 */
	private void setScriptDetails(Long scriptID) throws Exception {
		DataObject scriptDO = DataAccess.get("ScriptDetails", new Criteria(new Column("ScriptDetails","SCRIPTID"), scriptID,QueryConstants.EQUAL));
    	Row scriptRow = scriptDO.getRow("ScriptDetails");
    	if(scriptRow == null){
    		throw new Exception();
    	}
    	scriptBody = scriptRow.get("SCRIPTBODY").toString();
    	cmdLine = scriptRow.get("COMMANDLINE").toString();
    	timeout = new Integer(scriptRow.get("TIMEOUT").toString());
    	executeFrom = new Integer(scriptRow.get("EXECUTEFROM").toString());
    	workingDir = scriptRow.get("WORKINGDIRECTORY").toString();
	}
	
	/**
	 * Builds one severity's Properties. String types store the value under both the
	 * thresholdTextValue and allowed keys, and the rearm value under both rearmTextValue and
	 * disAllowed, with checkNumeric false. Type 1 parses as double and truncates to long, so
	 * "12.7" becomes "12"; other types keep the double, so "5" becomes "5.0". A notEqual type
	 * stores an empty rearm value and never parses it. Properties rejects null values, so message
	 * and clrMsg must be non-null.
	 */
	private Properties getThresholdProps(String thresholdType, String thresholdValue, String rearmTextualType,String rearmValue, String message, String clrMsg, OpmCommonUtil.Severity severity){
		Properties thProp =  new Properties();
		
		if(dataType==2){
    		thProp.setProperty("thresholdTextualType",thresholdType);
    		thProp.setProperty("thresholdTextValue",thresholdValue);
    		thProp.setProperty("allowed",thresholdValue);
    		thProp.setProperty("rearmTextualType",rearmTextualType);
    		thProp.setProperty("rearmTextValue",rearmValue);
    		thProp.setProperty("disAllowed",rearmValue);
    		thProp.setProperty("checkNumeric", "false");
    	}else{
    		thProp.setProperty("checkNumeric", "true");
    		thProp.setProperty("thresholdType",thresholdType);
    		if(dataType==1){
    			thProp.setProperty("thresholdValue",""+(long)(Double.parseDouble(thresholdValue)));
    			if("notEqual".equals(thresholdType)){
    				thProp.setProperty("rearmValue","");
    			}else{
    				thProp.setProperty("rearmValue",""+(long)(Double.parseDouble(rearmValue)));
    			}
    		}else{
    			thProp.setProperty("thresholdValue",""+Double.parseDouble(thresholdValue));
				if("notEqual".equals(thresholdType)){
    				thProp.setProperty("rearmValue","");
    			}else{
    				thProp.setProperty("rearmValue",""+Double.parseDouble(rearmValue));
    			}
    		}
    	}
		thProp.setProperty("message",message);
		thProp.setProperty("clrMessage",clrMsg);
		thProp.setProperty("severity",severity.getSeverity()+"");
		return thProp;
	}

	public long getScriptID() {
		return scriptID;
	}

	public void setScriptID(long scriptID) {
		this.scriptID = scriptID;
	}

	public OpManagerObject getOpManagerObject() {
		return this.opmObject;
	}

	public void setOpManagerObject(OpManagerObject opmObject) {
		this.opmObject = opmObject;
	}

	public String getScriptBody() {
		return scriptBody;
	}

	public void setScriptBody(String scriptBody) {
		this.scriptBody = scriptBody;
	}

	public String getCmdLine() {
		return cmdLine;
	}

	public void setCmdLine(String cmdLine) {
		this.cmdLine = cmdLine;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getExecuteFrom() {
		return executeFrom;
	}

	public void setExecuteFrom(int executeFrom) {
		this.executeFrom = executeFrom;
	}

	public String getWorkingDir() {
		return workingDir;
	}

	public void setWorkingDir(String workingDir) {
		this.workingDir = workingDir;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDNSName() {
		return dnsName;
	}

	public void setDNSName(String dnsName) {
		this.dnsName = dnsName;
	}

	public HRDetails getHRDetails() {
		return hrd;
	}

	public void setHRDetails(HRDetails hrd) {
		this.hrd = hrd;
	}
	
	public String getMonitorName() {
		return monitorName;
	}

	public void setMonitorName(String monitorName) {
		this.monitorName = monitorName;
	}
	
	public String getMonitorDesc(){
		return monitorDescription;
	}
	
	public void setMonitorDesc(String monitorDescription){
		this.monitorDescription = monitorDescription;
	}
	
	public int getTimeIntervalInMins() {
		return interval;
	}
	
	public void setTimeIntervalInMins(int interval){
		this.interval=interval;
	}
	
	public int getTimeIntervalInSecs() {
		// Turns the stored minutes back into seconds, so 5 becomes 300.
		return interval*60;
	}

	public String getYAxisText() {
		return yaxisText;
	}

	public void setYAxisText(String yaxisText) {
		this.yaxisText = yaxisText;
	}

	public boolean isThresholdEnabled() {
		return thresholdEnabled;
	}

	public void setThresholdEnabled(boolean thresholdEnabled) {
		this.thresholdEnabled = thresholdEnabled;
	}

	public String getRearmValue() {
		return this.rearmValue;
	}

	public void setRearmValue(String rearmValue) {
		this.rearmValue = rearmValue;
	}
	
	public String getFailureThreshold() {
		return this.failureThreshold;
	}

	public void setFailureThreshold(String failureThreshold) {
		this.failureThreshold = failureThreshold;
	}

	public Map<OpmCommonUtil.Severity,Properties> getThresholdMap() {
		// Returns the field itself, so changes made by a caller show up in this object.
		return thresholdMap;
	}

	public void setThresholdMap(
			Map<OpmCommonUtil.Severity,Properties> thresholdMap) {
		this.thresholdMap = thresholdMap;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getPolledName() {
		return polledName;
	}

	public void setPolledName(String polledName) {
		this.polledName = polledName;
	}
	
	public String getThresholdName(){
        return thresholdName;
    }
	public long getGraphID() {
		return graphID;
	}

	public void setGraphID(long graphID) {
		this.graphID = graphID;
	}
	
	// Appends to the comma separated list of threshold names
	public void setThresholdName(String sevThresholdName){
		// Starting from "", calls with "a" and then "b" give ",a,b".
		this.thresholdName=this.thresholdName +","+sevThresholdName;
	}
	
	public List<String> getThresholdNamesAsList(){
		List<String> thNameList = new ArrayList<String>();
    	// Covers both "" and a lone ",". StringTokenizer also skips empty tokens, so ",,a" still
    	// yields only "a".
    	if (this.thresholdName.length()<=1){
    		return thNameList;
    	}
		// Removes the leading comma that setThresholdName adds: ",cpu1,cpu2" becomes "cpu1,cpu2".
		// The field itself is left as it is, so every call gives the same list.
		String thNames = this.thresholdName.substring(1);
		StringTokenizer st = new StringTokenizer(thNames,",");
		while(st.hasMoreTokens()){
			thNameList.add(st.nextToken());
		}
		return thNameList;
	}
	
	public String toString(){
    	StringBuffer sb = new StringBuffer();
    	sb.append("Script ID:");
    	sb.append(scriptID);
    	sb.append(";Command Line:");
    	sb.append(cmdLine);
    	sb.append(";Script Body Length:");
    	// Prints the body's length rather than its text; a null scriptBody makes this throw
    	// NullPointerException.
    	sb.append(scriptBody.length());
    	sb.append(";Timeout:");
    	sb.append(timeout);
    	sb.append(";Execute From:");
    	sb.append(executeFrom);
    	sb.append(";Working Directory:");
    	sb.append(workingDir);
    	
    	return sb.toString();
	}
	
	public String completeScriptDetails()
    {
        // Like toString, this reports the body's length and needs a non-null scriptBody.
        return "scriptID:"+scriptID+"; timeout:"+timeout+"; executeFrom:"+executeFrom+"; scriptBody:"+scriptBody.length()+"; cmdLine:"+cmdLine+"; "
        		+ "workingDir:"+workingDir+"; deviceName:"+deviceName+"; hrd:"+hrd+"; opmObject:"+opmObject
        		+"; graphID:"+graphID+"; monitorName:"+monitorName+"; monitorDescription:"+monitorDescription
        		+"; yaxisText:"+yaxisText+"; policyName:"+policyName+"; polledName:"+polledName
        		+"; interval:"+interval+"; thresholdEnabled:"+thresholdEnabled
        		+"; thresholdMap:"+thresholdMap
        		+"; rearmValue:"+rearmValue+"; failureThreshold:"+failureThreshold;
    }
	
	public String logString(){
		String id ="";
		// With monitor "M" and device "D" this gives "SMD "; a null monitorName contributes
		// nothing, while a null deviceName prints as "null".
		String p="S"+id+(monitorName!=null?monitorName:"")+deviceName+" ";
		return p;
	}
	
	// Constructor for constructing ScriptObject from the monitor's display name
    public ScriptObject(String monitorName)
	{
		// Uses the same join as the script-ID query but filters on GRAPHDETAILS.DISPLAYNAME. The
		// first matching row decides the script, and every later row is read as a threshold entry.
		String query = "";
		String dbType=PureServerUtils.getDatabaseName();
		if(dbType.equals("POSTGRESQL")){
			query= "select * from ScriptDetails left join POLLDATATEMPLATE on POLLDATATEMPLATE.OID=cast(ScriptDetails.SCRIPTID as text) left join GRAPHDETAILS on GRAPHDETAILS.GRAPHID=POLLDATATEMPLATE.GRAPHID left join THRESHOLDTEMPLATE on THRESHOLDTEMPLATE.GRAPHID=GRAPHDETAILS.GRAPHID left join ThresholdObjects on ThresholdObjects.NAME=THRESHOLDTEMPLATE.THRESHOLDNAME where GRAPHDETAILS.DISPLAYNAME=?";
		} else {
			query= "select * from ScriptDetails left join POLLDATATEMPLATE on POLLDATATEMPLATE.OID=cast(ScriptDetails.SCRIPTID as CHAR) left join GRAPHDETAILS on GRAPHDETAILS.GRAPHID=POLLDATATEMPLATE.GRAPHID left join THRESHOLDTEMPLATE on THRESHOLDTEMPLATE.GRAPHID=GRAPHDETAILS.GRAPHID left join ThresholdObjects on ThresholdObjects.NAME=THRESHOLDTEMPLATE.THRESHOLDNAME where GRAPHDETAILS.DISPLAYNAME=?";
		}
		ResultSet rs = null;
		PreparedStatement stmt=null;
	    try{
	    	stmt = ConnectionPool.getInstance().getPreparedStatement(query);
	    	stmt.setString(1, monitorName);
	    	rs = stmt.executeQuery();
	    	String thresholdValueString = "THRESHOLDVALUE";
			String rearmValueString 	= "REARMVALUE";
			String rearmTextualType ="";
	    	if(rs.next()){
		    	this.scriptID = rs.getLong("SCRIPTID");
		    	this.scriptBody = rs.getString("SCRIPTBODY");
		    	this.cmdLine = rs.getString("COMMANDLINE");
		    	this.timeout = rs.getInt("TIMEOUT");
		    	this.executeFrom = rs.getInt("EXECUTEFROM");
		    	this.workingDir = rs.getString("WORKINGDIRECTORY");
		    	this.interval = rs.getInt("TIMEINTERVAL")/60;
		    	this.graphID = rs.getLong("GRAPHID");
		    	this.monitorName = rs.getString("DISPLAYNAME");
		    	this.monitorDescription = rs.getString("DESCRIPTION");
		    	this.yaxisText = rs.getString("YAXISTEXT");
		   		// POLLDATATYPE is parsed from its string form; a null value throws and is logged.
		   		// Unlike the script-ID path, the kind split for string types runs even when
		   		// thresholds are disabled.
		   		this.dataType = Integer.parseInt(rs.getString("POLLDATATYPE"));
		    	if(dataType==2){
		    		thresholdValueString = "ALLOWED";
					rearmValueString 	= "DISALLOWED";
		    		rearmTextualType = rs.getString("kind").split("-")[1];
			    }
		    	if(rs.getBoolean("THRESHOLDENABLED"))
		    	{
		    		thresholdEnabled = true;
		    		failureThreshold = rs.getString("FAILURETHRESHOLD");
		    		OpmCommonUtil.Severity sev = OpmCommonUtil.Severity.valueOf(rs.getInt("SEVERITY"));
		    		// Uses the constructor argument rather than the field, which was just set from
		    		// DISPLAYNAME.
		    		setThresholdName(monitorName+sev.getSeverity());
			    	thresholdMap = new HashMap<OpmCommonUtil.Severity, Properties>();
			    	thresholdMap.put(sev,getThresholdProps(rs.getString("THRESHOLDTYPE"),rs.getString(thresholdValueString),rearmTextualType,rs.getString(rearmValueString),rs.getString("MMESSAGE"),rs.getString("CLEARMESSAGE"),sev));
		    	}
		    }
	    	
	    	// Each later row adds one severity; this relies on thresholdMap having been created
	    	// when the first row had thresholds enabled.
	    	while(rs.next()){
	    		OpmCommonUtil.Severity sev = OpmCommonUtil.Severity.valueOf(rs.getInt("SEVERITY"));
	    		setThresholdName(monitorName+sev.getSeverity());
	    		thresholdMap.put(sev,getThresholdProps(rs.getString("THRESHOLDTYPE"),rs.getString(thresholdValueString),rearmTextualType,rs.getString(rearmValueString),rs.getString("MMESSAGE"),rs.getString("CLEARMESSAGE"),sev));
	    	}
	    }catch(Exception e){
	    	OpManagerLogger.printErr(1, "SCRIPT:: Error occured in ScriptObject Construction for scriptID "+this.scriptID,e);
	    }
	    finally{
	    	if(rs!=null){
				try {
					rs.close();
				} catch (Exception ex) {ex.printStackTrace();}
			}
			if(stmt!=null){
				try {
					stmt.close();
		    	} catch (Exception ex) {ex.printStackTrace();}
			}
		}
	}
    public ScriptObject(Map scriptDetailsMap,boolean isNew){
		// Values are cast to String, or to Integer for interval, so a value of another type throws
		// ClassCastException. Absent optional keys are skipped. Unlike the other map constructor,
		// this one does not read thresholdName, policyName or polledName.
		String mName = (String)scriptDetailsMap.get("monitorName");
		if(mName!=null && mName.length()!=0){
			monitorName = mName.toString();
		}
		String mDescription = (String)scriptDetailsMap.get("monitorDescription");
		if(mDescription!=null && mDescription.length()!=0){
			monitorDescription = mDescription;
		}
		Integer mInterval = (Integer)scriptDetailsMap.get("interval");
		if(mInterval!=null){
			interval = new Integer(mInterval.intValue());
		}
		String mYaxisText = (String)scriptDetailsMap.get("yaxisText");
		if(mYaxisText!=null && mYaxisText.length()!=0){
			yaxisText = mYaxisText;
		}
		
		// dataType, commandLine, scriptBody, timeout, executeFrom and workingDir must all be
		// present; dataType is read first because the threshold key suffixes depend on it.
		dataType = new Integer(scriptDetailsMap.get("dataType").toString());
		cmdLine = scriptDetailsMap.get("commandLine").toString();
		scriptBody = scriptDetailsMap.get("scriptBody").toString();
		timeout = new Integer(scriptDetailsMap.get("timeout").toString());
		executeFrom = new Integer(scriptDetailsMap.get("executeFrom").toString());
		workingDir = scriptDetailsMap.get("workingDir").toString();
		
		if(scriptDetailsMap.get("scriptID")!= null){
			scriptID = Long.valueOf(scriptDetailsMap.get("scriptID").toString());
		}
		if(scriptDetailsMap.get("graphID")!= null){
			graphID = Long.valueOf(scriptDetailsMap.get("graphID").toString());
		}
		String mDeviceName = (String)scriptDetailsMap.get("deviceName");
		if(mDeviceName!=null && mDeviceName.length()!=0){
			deviceName = mDeviceName;
			dnsName = OpManagerDBUtil.getInstance().getDNSName(mDeviceName);
	    	opmObject = OpManagerDBUtil.getInstance().getMO(mDeviceName);
	    	hrd = HostResourceAPI.getInstance().getObject(opmObject.getName(), opmObject.getType());
		}
		String mFailureThreshold = (String)scriptDetailsMap.get("failureThreshold");
		if(mFailureThreshold!=null && mFailureThreshold.length()!=0){
			failureThreshold = scriptDetailsMap.get("failureThreshold").toString();
		}
		String thrEnabled = (String)scriptDetailsMap.get("thresholdEnabled");
		if(thrEnabled!=null && thrEnabled.equals("true")){
			String thresholdTypeString = "ThresholdType";
			String thresholdValueString = "ThresholdValue";
			String rearmValueString 	= "rearmValue";
			String rearmTextualType     = "";
        	if(dataType==2){
		    	thresholdTypeString = "ThresholdTextualType";
		    	thresholdValueString = "ThresholdTextValue";
		    	rearmValueString = "rearmTextValue";
		    }
			thresholdEnabled = true;
			Set<OpmCommonUtil.Severity> severitySet = OpmCommonUtil.getSeveritiesSet();
			thresholdMap = new HashMap<OpmCommonUtil.Severity, Properties>();
			// May be null here, and getThresholdProps would then fail when it stores the clear
			// message.
			String clrMsg = (String)scriptDetailsMap.get("clrMessage");
			for (OpmCommonUtil.Severity sev : severitySet) {
				String sevStr = sev.toString().toLowerCase();
				// A missing or empty value skips the severity. For the severities that are kept,
				// the type key, the rearm key and the severity's Message key must all be present.
				String thrVal = (String)scriptDetailsMap.get(sevStr+thresholdValueString);
	        	if(thrVal==null || thrVal.length()==0){
	        		continue;
	        	}
	        	
	        	if(scriptDetailsMap.get("rearmTextualType")!=null){
	        		rearmTextualType = scriptDetailsMap.get("rearmTextualType").toString();
	        	}
	        	thresholdMap.put(sev , getThresholdProps(scriptDetailsMap.get(sevStr+thresholdTypeString).toString(), thrVal,rearmTextualType,scriptDetailsMap.get(rearmValueString).toString(),scriptDetailsMap.get(sevStr+"Message").toString(),clrMsg,sev));
	        }
		}
		
	}
    
    public int getDataType() {
 		return dataType;
 	}

 	public void setDataType(int dataType) {
 		this.dataType = dataType;
 	}

	public PollingInfo getPollingInfo() {
		// Null unless this object was built from a PolledData with stats enabled.
		return pinfo;
	}
}
