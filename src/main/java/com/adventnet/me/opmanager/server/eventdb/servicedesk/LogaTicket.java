/*
 * Turns an alert into a queued ticket task for one of several integrations, chosen by the
 * configured productName, and keeps the ticket bookkeeping tables in step. setProperties fills the
 * mail fields, the ticket fields and the JOP_-prefixed dynamic fields. runAction reads those
 * fields, so setProperties must run first or the empty defaults are used. runAction merges them
 * with the alert's own properties and hands a details map to TPIQueueHandler. The remaining
 * methods read or write the ProcessTicket, ServiceNowTicketDetails, AddOnProps and AssetidMoidMap
 * tables, some through raw SQL on the connection pool and some through DataAccess queries.
 */
package com.adventnet.me.opmanager.server.eventdb.servicedesk;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.service.tpiservice.constants.Integration;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.handler.JiraTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.handler.SDPTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.handler.ServiceNowTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPRequest;
import com.adventnet.me.opmanager.service.tpiservice.queue.TPIQueueHandler;
import com.adventnet.me.opmanager.service.tpiservice.queue.TPIRequestQueueTask;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.eventdb.SendEmail;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.CommonUtilCarrier;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.start.opm.StartupUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.server.util.OpmVariables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Overrides setProperties, getProperties and runAction of SendEmail; profileID, isErrorLogged and
 * addErrorLog are not declared here, so they are inherited and carry the profile identifier and
 * error reporting used below.
 */
public class LogaTicket extends SendEmail
{

	/**
	 * Ticket settings start as empty strings, so getProperties and the productName comparisons in
	 * runAction have a value even when setProperties never saw the key.
	 */
	private String ticketCategory = "";
	private String ticketPriority = "";
	private String ticketTechnician = "";
	private String ticketSubcategory = "";
	private String ticketItem = "";
	private String ticketGroup = "";
	private String ticketCloseNotes = "";
	private String productName = "";
	/**
	 * Keys are property names with the JOP_ prefix removed, for example JOP_priority gives
	 * priority; this map goes to the JIRA task. It is never cleared, so entries from earlier
	 * setProperties calls stay.
	 */
	private HashMap<String, String> dynamicFields = new HashMap<String, String>();


    private String server = "localhost";
    private String userName ="";
    private String password="";

    private String toAddress = "";		
    private String fromAddress = "";
    private String portNumber = "";

    //For setting Mail Properties
    private String subject = "";
    private String message = ""; 
    private String attachfileName = "";
    private boolean isSecureMode = false;
    private TopoAPI topoAPI = null;
    /**
     * Lazily created by getInstance and shared by every caller of it.
     */
    private static LogaTicket handle = null;
    
    /**
     * synchronized makes the null check and the creation one step, so concurrent first callers all
     * receive the same instance.
     */
    public static synchronized LogaTicket getInstance() {
        if (handle == null) {
            handle  = new LogaTicket();
        }
        return handle;
    }
    
	/**
	 * Reads the mail and ticket settings from the given properties.
	 * @param p the settings of this action.
	 */
	@Override
	public void setProperties(Properties p)
	{
        try 
        {
        	// Superclass settings are applied first; this class then reads the same Properties for
        	// its own keys.
        	super.setProperties(p);
        	// First pass covers mail and connection keys and the dynamic JOP_ fields; keys not
        	// matched here are ignored by this pass.
        	Enumeration e = p.propertyNames();
            while (e.hasMoreElements()) 
            {
                String nam = (String)e.nextElement();
                String val = (String)p.get(nam);
                if (nam.equals("username")) 
                {
                    userName = val;
                } 
                else if (nam.equals("password")) 
                {
                    password = val;
                } 
                else if (nam.equals("server")) 
                {
                    server = val;
                }
                else if (nam.equals("fromAddress")) 
                {
                    fromAddress = val;
                }                    
                else if (nam.equals("portNumber")) 
                {
                		portNumber = val;
                }
                else if (nam.equals("profileID"))
                	{
                	profileID = val;
                }
                else if (nam.equals("toAddress")) 
                {
                    toAddress = val;
                } 
                else if (nam.equals("subject")) 
                {
                    subject = val;
                } 
                else if (nam.equals("message")) 
                {
                    message = val;
                } 
                else if (nam.equals("attachedfileName")) 
                {
                    attachfileName = val;
                } 
                else if(nam.equals("securemode"))
                {
                    // Boolean.valueOf gives true only for "true" in any letter case; anything
                    // else, including null, gives false.
                    isSecureMode = Boolean.valueOf(val);
                	}
                else if(nam.length() > 4 && nam.substring(0,4).equals("JOP_" ))
                { 
                	dynamicFields.put( nam.substring(4 ), val);                                                                                                                                                                           
                }
            }
            // Second pass reads the ticket keys; the names read here are ticketSubCategory and
            // ticketGrpTech.
            Enumeration en = p.propertyNames();
            while (en.hasMoreElements())
            {
            	String nam = (String)en.nextElement();
            	String val = (String)p.get( nam );
            	
            	if (nam.equals("ticketCategory") )
            	{
            		ticketCategory = val;
            	}
            	else if(nam.equals("ticketSubCategory"))
            	{
            		ticketSubcategory = val;
            	}
            	else if(nam.equals("ticketItem"))
            	{
            		ticketItem = val;
            	}
            	else if(nam.equals("ticketGrpTech"))
            	{
            		ticketGroup = val;
            	}
            	else if(nam.equals("ticketPriority"))
            	{
            		ticketPriority = val;
            	}
            	else if(nam.equals("ticketTechnician"))
            	{
            		ticketTechnician = val;
            	}
            	else if(nam.equals("ticketCloseNotes"))
            	{
            		ticketCloseNotes = val;
            	}
            	else if(nam.equals("productName"))
            	{
            		productName = val;
            	}
            }
        } catch(Exception ex) 
        {
        	ex.printStackTrace();
            // Fields assigned before the failure keep their new values; callers see only the
            // wrapped RuntimeException.
            throw new RuntimeException("Exception occured while trying to set Properties in Log a Ticket Class", ex);
        }
    }
	
	/**
	 * Returns the inherited properties together with the ticket settings.
	 * @return properties.
	 */
	
	@Override
	public Properties getProperties() 
	{
		// Starts from the superclass properties and adds the ticket fields on top, so ticket keys
		// win over any superclass key of the same name.
		Properties p = super.getProperties();
		p.put("ticketCategory", ticketCategory );
		p.put("ticketSubcategory", ticketSubcategory );
		p.put("ticketItem", ticketItem );
		p.put("ticketGroup", ticketGroup );
		p.put("ticketPriority", ticketPriority );
		p.put("ticketTechnician", ticketTechnician );
		p.put("ticketCloseNotes", ticketCloseNotes );
		p.put("productName", productName );
		return(p);
	}
	
	@Override
	public Alert runAction(Alert alt)
	{
		LogUser notificationLogs = LogMgr.getLogUser("NOTIFLOGS");
		try
		{
            this.isErrorLogged = false;
			Properties alertProps = alt.getProperties();
			// A missing alarm code becomes an empty string so the equalsIgnoreCase tests below
			// cannot hit null.
			String alarmCode = (String)alertProps.get("ALARMCODE");
			if (alarmCode == null){
				alarmCode = "";
			}
            // Placeholders in the configured subject and message are filled from this alert's
            // properties.
            OpmVariables opmVar=new OpmVariables(alertProps);
            String subj=opmVar.replaceOpmVariables(subject);
            String msg =opmVar.replaceOpmVariables(message);
			String bvName = "";
            // The group lookup runs only when the UI property _send_bvinfo is exactly "true" and
            // the alert is not a testCode run; its result is used only in the last SDP branch.
            if(OpManagerUtil.getInstance().getUIProps().getProperty("_send_bvinfo", "false").equals("true") && !alarmCode.equalsIgnoreCase("testCode")) {
                NmsLogMgr.NOTIFICATION.log("Log a Ticket:::: send bv info:true", 4);
                bvName = getBusinessViewsForDevice(alertProps.getProperty("source"));
            }
            String sev = alertProps.getProperty("stringseverity");
            Properties postProps 		= this.getProperties();
            // Alert values are copied over the ticket settings, so an alert key with the same name
            // as a setting replaces that setting.
            postProps.putAll(alertProps);
            String entity = alertProps.getProperty("entity");
            // Properties rejects null values, so an alert missing entity, createTime or source
            // makes these puts throw NullPointerException and the run ends in the generic catch.
            postProps.put("entity",entity);
            String time = alertProps.getProperty("createTime");
            String source = alertProps.getProperty("source");
            postProps.put("createTime",time);
            postProps.put("title",subj);
            postProps.put("ticketDescription",msg);
            postProps.put("source", source);
            // The instance value is preferred; EVENTTYPE is the fallback, and if both are missing
            // the put throws as above.
            if(alertProps.getProperty("instance")!=null){
                postProps.put("instance_eventtype",alertProps.getProperty("instance"));
            }else{
                postProps.put("instance_eventtype",alertProps.getProperty("EVENTTYPE"));
            }
            // Guarded so a missing severity or alarm code is simply left out instead of throwing.
            if(alertProps.getProperty("severity")!=null){
            	postProps.put("severity", alertProps.getProperty("severity"));
            }
            if(alertProps.getProperty("ALARMCODE")!=null){
            	postProps.put("ALARMCODE",alertProps.getProperty("ALARMCODE"));
            }

            // SERVICENOW is matched case-sensitively, while JIRA below is matched ignoring case.
            if("SERVICENOW".equals(productName)) {
                // Looks up a ticket already stored for the same entity and createTime; null when
                // none, and only the non-events task uses it.
                String ticketSysId = getServiceNowTicketID(entity,time);
                Map<String, Object> details = new HashMap<String, Object>();
                postProps.setProperty("profileId", profileID);
                // In events mode only the merged properties are queued, with no severity and no
                // ticket ID.
                if(ServiceNowTPIHandler.getInstance().isEventsEnabled()) {
                    details.put("props", postProps);
                    TPIRequestQueueTask task = new TPIRequestQueueTask(details, Integration.ServiceNowEvent);
                    TPIQueueHandler.getInstance().addTaskInQueue(task);
                }else {
                    details.put("severity", sev);
                    details.put("props", postProps);
                    details.put("sysId", ticketSysId);
                    TPIRequestQueueTask task = new TPIRequestQueueTask(details, Integration.ServiceNow);
                    TPIQueueHandler.getInstance().addTaskInQueue(task);
                }
            }else if("JIRA".equalsIgnoreCase(productName)){
                // Unlike Properties, a HashMap accepts null values, so alert fields missing here
                // do not throw.
                HashMap<String, String> customProps = new HashMap<>();

                try{

                    String domainNameorIP = JiraTPIHandler.getHostNameorIP();
                    String probeName = opmVar.replaceOpmVariables("$probeName");
                    String baselink=null;
                    if(domainNameorIP != null){
                    	String port = StartupUtil.getServerPort(PureUtils.rootDir);
                    	String	protocol = NmsUtil.getProtocolName();
                        baselink = protocol + "://"+domainNameorIP+":"+port+"/apiclient/ember/index.jsp#"+"/Alarms/Alarm/Details/"+entity;
                    }
                    if(baselink!= null) {
                        customProps.put("opmHostURL", baselink);
                    }
                    customProps.put("opmAlarmId", alertProps.getProperty("id"));
                    customProps.put("opmProbeId", probeName);
                }catch (Exception e){
                    notificationLogs.log("Jira Service Desk : Issue :"+"Exception occured while adding Custom Properties",1);
                    e.printStackTrace();
                }
                customProps.put("opmCreateTime",alertProps.getProperty("createTime"));
                customProps.put("opmEntity",alertProps.getProperty("entity"));

                Map<String, Object> detailsMap = new HashMap<String, Object>();
                detailsMap.put("profileId", profileID);
                detailsMap.put("dynamicFields",dynamicFields);
                detailsMap.put("props", customProps);
                detailsMap.put("subject", subj);
                detailsMap.put("message", msg);
                // The full alert properties go with the task alongside the subject and message
                // built above.
                detailsMap.put("alertProps", alertProps);
                //JiraApp integration
                TPIRequestQueueTask task = new TPIRequestQueueTask(detailsMap, Integration.Jira);
                TPIQueueHandler.getInstance().addTaskInQueue(task);
            }else{
                Map<String, Object> detailsMap;
                Properties properties;
                // Only when productName is SDPMSPRESTAPI and the install runs with
                // NmsUtil.isMSPCentral; a profileID that is not a number throws
                // NumberFormatException here and reaches the generic catch.
                if(productName.equals("SDPMSPRESTAPI") && NmsUtil.isMSPCentral) {
                    properties = SDPTPIHandler.getInstance().getMappedCustomerForProfile(Long.parseLong(profileID));
                    // When no customer is mapped to the profile, no task is queued for this alert.
                    if (properties != null && !properties.isEmpty()) {
                        long customerId = Long.parseLong(properties.getProperty("customerId"));
                        // A mapping without probeId falls back to probe 0 for the site lookup.
                        long probeId = 0L;
                        if (properties.containsKey("probeId")) {
                            probeId = Long.parseLong(properties.getProperty("probeId"));
                        }
                        Properties accountProps = SDPTPIHandler.getInstance().getMappedAccountForCustomer(customerId);
                        Properties siteProps = SDPTPIHandler.getInstance().getMappedSiteForProbe(customerId, probeId);
                        // The request signature is appended to the description already filled from
                        // the message.
                        postProps.setProperty("ticketDescription", postProps.getProperty("ticketDescription") + SDPTPIHandler.getInstance().getRequestSignatureString());
                        postProps.setProperty("accountId", accountProps.getProperty("accountId"));
                        postProps.setProperty("siteId", siteProps.getProperty("siteId"));
                        postProps.setProperty("accountName", accountProps.getProperty("accountName"));
                        postProps.setProperty("siteName", siteProps.getProperty("siteName"));
                        postProps.setProperty("openStatusName", properties.getProperty("openStatusName"));
                        postProps.setProperty("closeStatusName", properties.getProperty("closeStatusName"));

                        detailsMap = new HashMap<>();
                        detailsMap.put("severity", sev);
                        detailsMap.put("properties", postProps);
                        detailsMap.put("entity", entity);
                        detailsMap.put("time", time);
                        detailsMap.put("profileId", profileID);
                        detailsMap.put("refreshNames", false);
                        TPIRequestQueueTask task = new TPIRequestQueueTask(detailsMap, Integration.SDP_MSP);
                        TPIQueueHandler.getInstance().addTaskInQueue(task);
                    }
                }else if(SDPTPIHandler.getInstance().getService() != null &&
                        SDPTPIHandler.getInstance().getService().getTpiSettings() != null &&
                        SDPTPIHandler.getInstance().getService().getTpiSettings().getProductName() != null &&
                        SDPTPIHandler.getInstance().getService().getTpiSettings().getProductName().equals("SDPMSPRESTAPI")){
                    detailsMap = new HashMap<String, Object>();
                    detailsMap.put("severity", sev);
                    detailsMap.put("properties", postProps);
                    detailsMap.put("entity", entity);
                    detailsMap.put("time", time);
                    detailsMap.put("profileId", profileID);
                    detailsMap.put("refreshNames", false);
                    TPIRequestQueueTask task = new TPIRequestQueueTask(detailsMap, Integration.SDP_MSP);
                    TPIQueueHandler.getInstance().addTaskInQueue(task);
                }
			    else{
                    // A work order already recorded for this entity and time, or null when none,
                    // goes with the task alongside the group names.
                    Long woID = getWID(entity, time);
                    Map<String, Object> details = new HashMap<String, Object>();
                    details.put("severity", sev);
                    details.put("properties", postProps);
                    details.put("woId", woID);
                    details.put("bvName", bvName);
                    TPIRequestQueueTask task = new TPIRequestQueueTask(details, Integration.SDP);
                    TPIQueueHandler.getInstance().addTaskInQueue(task);
                }
			    // Written after any of the three SDP branches, including the one that queued
			    // nothing; the SERVICENOW and JIRA branches do not log here.
			    notificationLogs.log("SDP : Ticket : Log a ticket action executed successfully ::"+" Entity "+entity ,1);
            }
		}
        catch (IllegalStateException illegalStateException) {
            String errorMessage = "";
            // A full queue is recognised only by the text "Queue full" in the message; any other
            // IllegalStateException is reported as an unknown error with its message appended.
            if (illegalStateException.getMessage() != null && (illegalStateException.getMessage().contains("Queue full"))) {
                String errMsg = "Exception occurred while adding task to the queue for the entity  :  " + alt.getEntity() + "- Queue limit exceeded.";
                notificationLogs.log(errMsg, 1);
                errorMessage = NmsUtil.GetString("webclient.availreport.seroesmames.downreason") + ": " + NmsUtil.GetString("webclient.queuelimit");
            } else {
                errorMessage = NmsUtil.GetString("webclient.availreport.seroesmames.downreason") + ": " + NmsUtil.GetString("webclient.general.unknownerror") + "," + illegalStateException.getMessage();
            }
            illegalStateException.printStackTrace();
            addErrorLog(alt, errorMessage);
        }catch (TPIException tex){
	        Properties alertProps = alt.getProperties();
	        String errorMsg = "Exception occurred while exeuting log a ticket action ::"+" Entity "+alertProps.get("entity") + " Exception Message " + tex.getMessage();
            CommonUtilCarrier.getInstance().err(CommonUtilCarrier.getInstance().GetString("Exception occured while executing Log A Ticket action. Please verify the settings for the same:") +tex); //NOTRANSLATE
            alt.setNotes(errorMsg);
            addErrorLog(alt, errorMsg);
        }catch (Exception ex) 
	    {
			CommonUtilCarrier.getInstance().err(CommonUtilCarrier.getInstance().GetString("Exception occured while executing Log A Ticket action. Please verify the settings for the same:") +ex); //NOTRANSLATE
			ex.printStackTrace();
            Properties alertProps = alt.getProperties();
	    	String alarmCode = (String)alertProps.get("ALARMCODE");
	    	if (alarmCode == null){
	    		alarmCode = "";
	    	}
			// Only test alarms get the note, so a failed test run shows a reason on the alert.
			if(alarmCode.equalsIgnoreCase("testCode"))
			{
				String note = "Exception occured while executing Log A Ticket action. Please verify the settings for the same";
			    alt.setNotes(note);
	    	}
			addErrorLog(alt, ex);

		}
	// The same alert object is returned, with notes changed only by the error paths.
	return(alt);
	}

    /**
     * Joins the DISPLAYNAME of each matching group row with commas; for example rows A and B give
     * "A,B,", which is trimmed to "A,B". No rows give an empty string.
     */
    private String getBusinessViewsForDevice(String deviceName) {
        String bvName = "";
        // Quotes in the device name are doubled by escapeSqlLiteral; a null name is concatenated
        // as the text null.
        String query = "select DISPLAYNAME from ManagedObject mo, GroupTable gt where MEMBERNAME='"+escapeSqlLiteral(deviceName)+"' and mo.NAME=gt.NAME";
        ResultSet rs = null;
        try {
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
            while(rs.next()) {
                bvName = bvName + rs.getString(1) + ",";
            }
            // Only the final comma is removed; if the loop throws part way, the caught exception
            // skips this step and the partial list keeps its trailing comma.
            if(bvName.indexOf(",") != -1) {
                bvName = bvName.substring(0, bvName.lastIndexOf(","));
            }
        }catch (Exception exp) {
            System.out.println("Exception while getting business views for device:"+deviceName);
            exp.printStackTrace();
        }finally {
            try {
                if(rs != null) {
                    rs.close();
                }
            }
            catch (Exception e) {
            }
        }
        return bvName;
    }

    /**
     * Returns null without querying when entity is null. Because rows are ordered by ID and each
     * row overwrites wID, the largest match wins: IDs 5 and 9 give 9.
     */
    public Long getWID(String entity, String time){

        ConnectionPool pool = NmsWrapperUtil.getConnectionPool();
        ResultSet rs = null;
        Long wID = null;
        if(entity!=null){
            String query = "SELECT ID FROM ProcessTicket WHERE Entity='"+escapeSqlLiteral(entity)+"' AND Time='"+escapeSqlLiteral(time)+"' ORDER BY ID";
            try{
                rs = pool.executeQueryStmt(query);
                while(rs.next()){
                    wID = rs.getLong("ID");
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally{
                try {
                    // rs is still null when the query itself failed; the resulting exception is
                    // swallowed by the empty catch.
                    rs.close();
                }
                catch (Exception e) {
                }
            }
        }
        return wID;
    }

    /**
     * Every matching row overwrites ticketSysId, so with several matches the result is whichever
     * row the iterator yields last; no match or an error gives null.
     */
    public String getServiceNowTicketID(String entity, String time){
        String ticketSysId = null;
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("ServiceNowTicketDetails"));
            sq.addSelectColumn(new Column("ServiceNowTicketDetails","ID"));
            Criteria crit = new Criteria(new Column("ServiceNowTicketDetails","Entity"), entity, QueryConstants.EQUAL)
                    .and(new Column("ServiceNowTicketDetails","Time"), time, QueryConstants.EQUAL);
            sq.setCriteria(crit);
            DataObject obj = DataAccess.get(sq);
            Iterator rows = obj.getRows("ServiceNowTicketDetails");
            while(rows.hasNext()) {
                Row row = (Row) rows.next();
                if(row!=null) {
                    ticketSysId = (String) row.get("ID");
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return ticketSysId;
    }

    /**
     * Takes the text between the workorderid tags as the ID, for example
     * <workorderid>42</workorderid> gives 42. Missing tags or a non-numeric time throw straight to
     * the caller, since nothing here catches them.
     */
    public void addTicketsToDB(String response, SDPRequest model){

        String opTag = "<workorderid>";
        Long workOrderID = Long.valueOf(response.substring(response.indexOf(opTag)+opTag.length(), response.indexOf("</workorderid>")));
        String entity = model.getEntity();
        Long time = Long.valueOf(model.getTime());
        // Values are positional, in the order ID, entity, time of the table's columns; the work
        // order ID and time are numbers, so only entity needs escaping.
        String query = "INSERT INTO ProcessTicket VALUES('"+workOrderID+"','"+escapeSqlLiteral(entity)+"','"+time+"')";
        executeQuery(query);

    }

    /**
     * Only updates an existing AddOnProps row whose PROPERTY equals atr; no row is inserted, and
     * any failure is printed and swallowed.
     */
    public void upateTicketTypeInDB(String value,String atr){
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("AddOnProps"));
            sq.addSelectColumn(new Column("AddOnProps", "*"));
            Criteria selCrit = new Criteria(new Column("AddOnProps", "PROPERTY"), atr,
                    QueryConstants.EQUAL);
            sq.setCriteria(selCrit);
            DataObject dobj = DataAccess.get(sq);
            Row dtRow = dobj.getRow("AddOnProps");
            dtRow.set("VALUE", value);
            dobj.updateRow(dtRow);
            DataAccess.update(dobj);
        }catch (Exception ee){
            ee.printStackTrace();
        }

    }

 /**
  * Returns the VALUE of the row whose PROPERTY matches, as text; a missing row or any error gives
  * null.
  */
 public String getAddonPropValue( String prop ) {
        try{
          SelectQuery sq = new SelectQueryImpl(new Table("AddOnProps"));
          sq.addSelectColumn(new Column("AddOnProps", "*"));
          Criteria selCrit = new Criteria(new Column("AddOnProps", "PROPERTY"), prop,
                  QueryConstants.EQUAL);
          sq.setCriteria(selCrit);
          DataObject dobj = DataAccess.get(sq);
          Row dtRow = dobj.getRow("AddOnProps");

          return dtRow.get("VALUE").toString();
            }catch (Exception ee){
        ee.printStackTrace();
        }
       return null;
    }

    /**
     * True when at least one mapping row exists for the MOID; a lookup error is logged and treated
     * as false.
     */
    public Boolean isDeviceToUpdate(String moid) {

        try {
            SelectQuery sq = new SelectQueryImpl(new Table("AssetidMoidMap"));
            sq.addSelectColumn(new Column("AssetidMoidMap", "*"));
            Criteria selCrit = new Criteria(new Column("AssetidMoidMap", "MOID"), moid,
                    QueryConstants.EQUAL);
            sq.setCriteria(selCrit);
            DataObject dobj = DataAccess.get(sq);
            if (dobj.isEmpty()) {
                return false;
            } else {
                return true;
            }
        } catch (Exception ee) {
        	OpManagerLogger.printErr(1, "CMDB:: Error occured while updating device moid maping" , ee); //No I18N
        }
        return false;
    }

    /**
     * Both IDs are parsed to long before writing; a non-numeric value throws
     * NumberFormatException, which is logged, and nothing is written.
     */
    public static void addAssetMoidinDB(String moid,String assetid) {
        try {
            DataObject dobj = new WritableDataObject();
            Row dtRow = new Row("AssetidMoidMap");
            dtRow.set("MOID", Long.parseLong(moid));
            dtRow.set("ASSETID", Long.parseLong(assetid));
            dobj.addRow(dtRow);
            DataAccess.update(dobj);
        } catch (Exception ee) {
        	OpManagerLogger.printErr(1, "CMDB:: Error occured while adding moid in db" , ee); //No I18N
        }
    }

    /**
     * Removes every mapping row for the MOID; errors are logged and swallowed.
     */
    public static void deleteAssetMoidinDB(String moid) {
        try {
            Criteria updCrit = new Criteria(new Column("AssetidMoidMap", "MOID"), moid,
                    QueryConstants.EQUAL);
            DataAccess.delete("AssetidMoidMap", updCrit);

        } catch (Exception ee) {
        	OpManagerLogger.printErr(1, "CMDB:: Error occured while deleting moid in db" , ee); //No I18N
        }
    }

    /**
     * Returns true only when the status is not Success and the message reads exactly "WorkOrder
     * not found for ID: " plus woID, for example 42. In that case the stale ProcessTicket row is
     * deleted first.
     */
    public boolean isWorkOrderPresentError(Long woID, String response){

        String opTag = "<operationstatus>";
        // Missing operationstatus tags make substring throw to the caller.
        String result = response.substring(response.indexOf(opTag)+opTag.length(), response.indexOf("</operationstatus>"));
        if(!result.equals("Success")){
            String msg = "<message>";
            String msgout = response.substring(response.indexOf(msg)+msg.length(), response.indexOf("</message>"));
            OpManagerLogger.printLog(3, "Close operation result==>"+result+"     Reason for Failure is ==>"+msgout);
            if(msgout.equals("WorkOrder not found for ID: "+woID)){
                String query = "DELETE FROM ProcessTicket WHERE ID='"+woID+"'"; //No I18N
                executeQuery(query);
                return true;
            }
        }
        return false;
    }

    /**
     * Runs an insert, update or delete on a pooled connection; failures are printed and swallowed,
     * so callers cannot tell whether the change was made.
     */
    private void executeQuery(String query){
        PreparedStatement ps = null;
        try{
            Connection con = null;
            NmsUtil.relapi.getConnectionPool();
            con = ConnectionPool.getInstance().getConnection();
            ps = con.prepareStatement(query);
            ps.executeUpdate();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally{
            try {
                // ps stays null when getting the connection or preparing the statement failed, so
                // close is skipped.
                if(ps != null){
                ps.close();
                }
            }
            catch (Exception e) {
            }
        }
    }

    // Doubles single quotes so the value stays inside a quoted SQL literal; null is left as is.
    private static String escapeSqlLiteral(String value){
        return value == null ? null : value.replace("'", "''");
    }
}
