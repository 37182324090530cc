/*
 * Finds alarms of one severity that have not been modified for a configured span of time and sends
 * a digest of them by email, by SMS or both. Settings are kept as user properties: setProperties
 * stores them and getProperties reads them back. On each run, executeAction reads those settings
 * and builds an SQL query that can be narrowed by group, logical group, site and category.
 * getAlarmsVector turns the query rows into Alert objects. The alarms are laid out as a
 * fixed-width text table with padString and replicate. doSendMail and doSendSMS then configure
 * SendEmail or SendSMS actions and run them against the first alarm found.
 */
package com.adventnet.me.opmanager.server.policy;

import com.adventnet.management.policydb.PeriodicPolicyObject;
import com.adventnet.management.policydb.PolicyEvent;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.NotificationHandler;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpmanagerLogicalGroupCache;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.eventdb.FilterAction;
import com.adventnet.nms.eventdb.SendEmail;
import com.adventnet.nms.eventdb.SendSMS;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;

import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

public class AlarmEscalation extends PeriodicPolicyObject
{
	public AlarmEscalation()
	{
	    super();
	    // The default period and the alarm filter settings below stay in force until setProperties
	    // replaces them.
	    period = 600;
		setUserProperty("alarmLife","4");
		setUserProperty("alarmLifeUnit","hours");
		setUserProperty("severity","Critical");
		setUserProperty("category","Server");
		this.policyObjectCustomizer = "com.adventnet.nms.policyui.AlertPolicyCustomizer";
	}
	
	/**
	 * Each known key is removed from p, trimmed and stored as a user property. A key missing from
	 * p clears the stored value, so a call replaces the whole setting set rather than merging into
	 * it.
	 */
	public void setProperties(Properties p) 
	{
		String temp = (String)p.remove("alarmLife");
		if( temp != null ) 
		{
			setUserProperty("alarmLife",temp.trim());
		}
		else
		{
			removeUserProperty("alarmLife");
		}

		temp = (String)p.remove("alarmLifeUnit");
		if( temp != null ) 
		{
			setUserProperty("alarmLifeUnit",temp.trim());
		}
		else
		{
			removeUserProperty("alarmLifeUnit");
		}

		temp = (String)p.remove("severity");
		if( temp != null ) 
		{
			setUserProperty("severity",temp.trim());
		}
		else
		{
			removeUserProperty("severity");
		}
		
		temp = (String)p.remove("category");
		if( temp != null ) 
		{
			setUserProperty("category",temp.trim());
		}
		else
		{
			removeUserProperty("category");
		}

		
		temp = (String)p.remove("toNumber");
		if( temp != null ) 
		{
			setUserProperty("toNumber",temp.trim());
		}
		else
		{
			removeUserProperty("toNumber");
		}
		
		temp = (String)p.remove("smsMessage");
		if( temp != null ) 
		{
			setUserProperty("smsMessage",temp.trim());
		}
		else
		{
			removeUserProperty("smsMessage");
		}
		temp = (String)p.remove("server"); 
		if( temp != null )
		{ 
			setUserProperty("server",temp.trim()); 
		} 
		else 
		{ 
			removeUserProperty("server"); 
		} 
		temp = (String)p.remove("portNumber"); 
		if( temp != null ) 
		{ 
			setUserProperty("portNumber",temp.trim()); 
		} 
		else 
		{ 
			removeUserProperty("portNumber"); 
		} 
		temp = (String)p.remove("toAddress"); 
		if( temp != null ) 
		{ 
			setUserProperty("toAddress",temp.trim()); 
		} 
		else 
		{ 
			removeUserProperty("toAddress"); 
		} 
		temp = (String)p.remove("fromAddress"); 
		if( temp != null ) 
		{ 
			setUserProperty("fromAddress",temp.trim()); 
		} 
		else 
		{ 
			removeUserProperty("fromAddress"); 
		} 
		temp = (String)p.remove("subject"); 
		if( temp != null ) 
		{ 
			setUserProperty("subject",temp.trim()); 
		} 
		else 
		{ 
			removeUserProperty("subject"); 
		} 
		temp = (String)p.remove("message"); 
		if( temp != null ) 
		{ 
			setUserProperty("message",temp.trim()); 
		} 
		else 
		{ 
			removeUserProperty("message"); 
		} 
		temp = (String)p.remove("username"); 
		if( temp != null ) 
		{ 
			setUserProperty("username",temp.trim()); 
		} 
		else 
		{ 
			removeUserProperty("username"); 
		} 
		temp = (String)p.remove("password"); 
		if( temp != null ) 
		{ 
			setUserProperty("password",temp.trim()); 
		} 
		else 
		{ 
			removeUserProperty("password"); 
		} 
		temp = (String)p.remove("securemode"); 
		if( temp != null ) 
		{ 
			setUserProperty("securemode",temp.trim()); 
		} 
		else 
		{ 
			removeUserProperty("securemode"); 
		} 
		// Only keys not consumed above reach the base class, because each handled key was removed
		// from p first.
		super.setBaseProperties(p); 
	}
	/**
	 * Values are copied only when non-null, since a Properties table rejects null values with a
	 * NullPointerException.
	 */
	public Properties getProperties()
	{
		Properties p = super.getBaseProperties();
		String temp = null;
		temp = getUserProperty("alarmLife");
		if(temp != null )
		{
			p.put("alarmLife",temp);
		}
		temp = getUserProperty("alarmLifeUnit");
		if(temp != null )
		{
			p.put("alarmLifeUnit",temp);
		}
		temp = getUserProperty("severity");
		if( temp != null )
		{
			p.put("severity",temp);
		}
		temp = getUserProperty("category");
		if( temp != null )
		{
			p.put("category",temp);
		}
		
		temp = getUserProperty("toNumber");
		if(temp != null )
		{
			p.put("toNumber",temp);
		}
		temp = getUserProperty("smsMessage");
		if( temp != null )
		{
			p.put("smsMessage",temp);
		}
		temp = getUserProperty("server"); 
		if( temp != null )
		{ 
			p.put("server",temp); 
		} 
		temp = getUserProperty("portNumber"); 
		if( temp != null ) 
		{ 
			p.put("portNumber",temp); 
		} 
		temp = getUserProperty("toAddress"); 
		if( temp != null ) 
		{ 
			p.put("toAddress",temp); 
		} 
		temp = getUserProperty("fromAddress"); 
		if( temp != null ) 
		{ 
			p.put("fromAddress",temp); 
		} 
		temp = getUserProperty("subject"); 
		if( temp != null ) 
		{ 
			p.put("subject",temp); 
		} 
		temp = getUserProperty("message"); 
		if( temp != null ) 
		{ 
			p.put("message",temp); 
		} 
		temp = getUserProperty("username"); 
		if( temp != null ) 
		{ 
			p.put("username",temp); 
		} 
		temp = getUserProperty("password"); 
		if( temp != null ) 
		{ 
			p.put("password",temp); 
		} 
		temp = getUserProperty("securemode"); 
		if( temp != null ) 
		{ 
			p.put("securemode",temp); 
		} 
		return p;
	}
	
	public String getHelpURL()
	{
		return "";
	}
	
	public String getPolicyObjectCustomizer()
	{
		return null;
	}
	/**
	 * Runs one escalation pass: read settings, compute a cutoff time, query matching alarms, build
	 * the report, then send mail and SMS when their settings and the found alarms allow it.
	 */
	public void executeAction(PolicyEvent policyEvt)
	{
		AlertAPI alertapi = ( AlertAPI ) NmsUtil.getAPI("AlertAPI");
		// Without the alert API no alarm can be loaded, so the pass is logged and skipped.
		if ( alertapi == null )
		{
			NmsLogMgr.POLICYERR.log( NmsUtil.GetString( "Alert API is null in AlertPolicy returning with out executing Policy " ), 1 ) ;
			return;
		}

		// ackstatus is read from this merged view rather than from getUserProperty, so it can also
		// come from the base properties.
		Properties userProps = getProperties();

		String sevValue = getUserProperty( "severity" );
		String category = getUserProperty ( "category" );
		String alarmLifeUnit = getUserProperty( "alarmLifeUnit" );
		// alarmLife must be numeric; a non-numeric value throws NumberFormatException here and
		// nothing in this method catches it.
		int alarmLifeInt = Integer.parseInt( getUserProperty( "alarmLife" ) );
		String selectedBV = getUserProperty( "selectedBV" );
		String selectedLogicalGroup = getUserProperty( "selectedLogicalGroup" );
		String toNumber = getUserProperty("toNumber");
		String selectedSite = getUserProperty("selectedSite");
		String siteName = getUserProperty("siteName");// No I18N
		String ackstatus = userProps.getProperty("ackstatus");

		// The stored severity is used as a numeric code; its display name appears in the report,
		// while the raw code goes into the SQL filter.
		String severityStr = SeverityInfo.getInstance().getName( Integer.parseInt(sevValue) );
		String sourceMsgs = "";
		String bvDisplayName = null;
		String groupDisplayName = null;

		OpManagerLogger.printLog ( 4,  " severity : "+sevValue +" category : "+category+" alarmLifeUnit : "+alarmLifeUnit+" alarmLifeInt : "+alarmLifeInt+" selectedBV : "+selectedBV+" selectedLogicalGroup : "+selectedLogicalGroup+" toNumber : "+toNumber+" ackstatus : "+ackstatus );

		Alert firstAlarm = null;
		String lineSep = System.getProperty("line.separator");
		boolean firstTime = true;
		// The mail body starts with a fixed heading, the user's message and a blank line, followed
		// by the time, category, severity and optional site lines.
		StringBuffer htmlBuffer =  new StringBuffer(NmsUtil.GetString("webclient.admin.alarmesc.mail.message")+ userProps.getProperty("message","") +lineSep+lineSep);

		Object[] args = {ReportUtil.getInstance().formatDefaultTime(new Date()), lineSep,lineSep };
		htmlBuffer.append(MessageFormat.format(NmsUtil.GetString("webclient.admin.alarmesc.mail.pendingalarm"), args));

		Object[] args1 = {NmsUtil.GetString(category), lineSep };
		Object[] args2 = {severityStr, lineSep };

		htmlBuffer.append(MessageFormat.format(NmsUtil.GetString("webclient.admin.alarmesc.mail.category"), args1));

		htmlBuffer.append(MessageFormat.format(NmsUtil.GetString("webclient.admin.alarmesc.mail.Severity"), args2));
		
		if( siteName != null && !siteName.equals("") ){
		Object[] args3 = {siteName,lineSep};
		htmlBuffer.append(MessageFormat.format(NmsUtil.GetString("webclient.admin.alarmesc.mail.Site"), args3));
		}
		// Construct the life of the alarm as per the units

		long lifeMSecs = 0;
		Vector alarmsVector = null;
		if ( alarmLifeUnit != null )
		{
			// Scale is seconds per unit: "hours" gives 3600, "minutes" gives 60, and any other
			// unit counts as seconds. For example, 4 hours gives 4 * 3600 * 1000 = 14,400,000 ms.
			int scale = alarmLifeUnit.equals("hours") ? 3600 : (alarmLifeUnit.equals("minutes")) ? 60 : 1;
			lifeMSecs = ( alarmLifeInt * scale ) * 1000;
		}
		// Alarms last modified at or before this cutoff have stayed unchanged for the whole
		// configured life. With no unit set, lifeMSecs stays 0 and the cutoff is now.
		long alarmTimeMS = System.currentTimeMillis() - lifeMSecs;

		boolean bv = false;
		// The joins go into query, while their filters collect in conditions, so that a single
		// WHERE keyword appears no matter which filters are active.
		String query = "SELECT Alert.ENTITY FROM Alert INNER JOIN ManagedObject ON ManagedObject.NAME=Alert.SOURCE ";  //No I18N
		String conditions = "";
		if(selectedBV != null && !selectedBV.equals("None") && !selectedBV.equals(""))
		{
			query +=" LEFT JOIN GroupTable ON ManagedObject.NAME = GroupTable.MEMBERNAME"; //No I18N
			// Single quotes are doubled so that the group name stays inside the SQL string
			// literal.
			conditions +=" WHERE GroupTable.NAME = '"+selectedBV.replace("'", "''")+"'"; //No I18N
			bvDisplayName = OpManagerDBUtil.getInstance().getDisplayName( selectedBV );
			Object[] args3 = {bvDisplayName,lineSep};
			htmlBuffer.append((MessageFormat.format(NmsUtil.GetString("webclient.admin.alarmesc.mail.business"), args3))+lineSep );
			bv = true;
		}
		boolean logicalGroup = false;
		if(selectedLogicalGroup != null && !selectedLogicalGroup.equals("None") && !selectedLogicalGroup.equals("")){
			// The selected group and its child groups are matched through an IN list. The cached
			// properties for the group supply its display name for the report, so the cache must
			// hold an entry for that id.
			long groupID = LogicalGroupUtil.getInstance().getGroupId(selectedLogicalGroup);
			Properties props = (Properties) OpmanagerLogicalGroupCache.getInstance().getObject(new Long(groupID));
			String groupids = LogicalGroupUtil.getInstance().getLogicalGroupChildGroups(selectedLogicalGroup);
			query +=" LEFT JOIN LOGICALGROUPTODEVICE ON ManagedObject.MOID = LOGICALGROUPTODEVICE.MOID INNER JOIN LOGICALGROUP ON LOGICALGROUP.GROUPID=LOGICALGROUPTODEVICE.GROUPID";//No I18N
			// The logical-group filter starts the clause itself unless the group filter already
			// wrote WHERE.
			conditions += (bv ? " AND" : " WHERE") + " LOGICALGROUP.GROUPID IN ("+groupids+")";//No I18N
			groupDisplayName = (String) props.get("displayName");// No I18N
			Object[] args3 = {groupDisplayName,lineSep};
			htmlBuffer.append((MessageFormat.format(NmsUtil.GetString("widget.name.logicalgroup"), args3))+lineSep );
			logicalGroup = true;
		}

		query += conditions;
		// The time and severity test is always present; it joins the earlier filters with AND, or
		// opens the clause when there are none.
		if(bv || logicalGroup)
		{
			query += " AND "; //NO I18N
		}
		else
		{
			query += " WHERE "; //NO I18N
		}
		query += " Alert.MODTIME <= '"+alarmTimeMS+"' AND Alert.SEVERITY = '"+sevValue+"'";//NO I18N
		// A null or "0" site adds no site filter.
		query = (selectedSite != null && !selectedSite.equals("0")) ? (query+" AND ManagedObject.SITEID ='"+selectedSite.replace("'", "''")+"'") : query;

		// "Any" and "None" mean that every category matches, so no category clause is added.
		if(category != null && !category.equals("Any") && !category.equals("None")){
			query += " AND Alert.CATEGORY  =  '"+category.replace("'", "''")+"'"; //No I18N
		}

		OpManagerLogger.printLog ( 4,  "AlarmEscalation query : "+query );


		alarmsVector = getAlarmsVector(query,alertapi);
		// With no matching alarms, no mail or SMS is sent on this pass.
		if ( alarmsVector == null || alarmsVector.size() == 0  )
		{
			return;
		}

		// A 120-dash rule, the column heading and another rule frame the alarm table.
		htmlBuffer.append(lineSep+replicate("-",120)+lineSep); //NO I18N
		htmlBuffer.append(NmsUtil.GetString("webclient.admin.alarmesc.mail.SourceModified"));	
		htmlBuffer.append(lineSep+replicate("-",120)); //NO I18N

		Enumeration en = alarmsVector.elements();
		while( en.hasMoreElements() )
		{
			// Each alarm is handled inside its own try block, so one failing alarm is printed and
			// skipped while the rest are still listed.
			try
			{
				Alert alarm =( (Alert) en.nextElement() );
				Properties alarmProp = alarm.getProperties();
				// The first alarm in the vector becomes the context passed to the send actions,
				// and this happens before the acknowledgement check below.
				if(firstTime)
				{
					firstAlarm = alarm;
					firstTime = false;
				}
				String who = alarmProp.getProperty("who");
				// When ackstatus is "34", only alarms whose "who" property is "Unacknowledge" are
				// listed; the rest are skipped.
				if(ackstatus!=null && ackstatus.equals("34") && !who.equals("Unacknowledge"))//No I18N
				{
					continue;
				}
				String source = alarmProp.getProperty("displayName");//No I18N
				String strDate = ReportUtil.getInstance().formatDefaultTime( new Date( alarm.getModTime() ) );
				String eventType = alarmProp.getProperty("EVENTTYPE");// No I18N
				// The "source - eventType" text is regex-escaped and searched for in the lines
				// gathered so far. Each pair is added only once, so two "web1 - Down" alarms give
				// a single line.
				String sourceMsg = com.adventnet.me.opmanager.server.util.OpManagerServerUtil.escapeRegexSpecialChars(source+" - "+eventType);			 
				sourceMsg = Pattern.compile("(.*)"+sourceMsg+"(.*)",Pattern.MULTILINE).matcher(sourceMsgs).find()?"":sourceMsg+"\n";// No I18N
				sourceMsgs +=sourceMsg;
				String et = alarm.getProperties().getProperty("EVENTTYPE");
				String ac = alarm.getProperties().getProperty("ALARMCODE");
				String pollid = alarm.getProperties().getProperty("POLLID");
				String entity = alarm.getProperties().getProperty("entity");
				String sourcename = alarm.getProperties().getProperty("source");
				String sLastPollVal = com.adventnet.me.opmanager.server.util.NotificationHandler.getInstance().getLastPolledValue(ac,et,pollid,entity,sourcename);
				// The last polled value label is appended only when a value came back; otherwise
				// the column is empty.
				String sLabelAddedLatestPollVal = !"".equals(sLastPollVal) ? " , "+NmsUtil.GetString("webclient.admin.alarmescalation.lastPolledValue")+" : "+sLastPollVal : ""; //No I18N
				// The columns are left-justified to 30, 30, 40 and 40 characters; longer values
				// are not cut and push later columns to the right.
				htmlBuffer.append(lineSep+padString(source,30, 0)  +padString(strDate,30, 0) + " - "+ padString(alarm.getMessage(),40, 0)+padString(sLabelAddedLatestPollVal,40, 0) );
			}
			catch ( Exception ex ) 
			{
			  ex.printStackTrace();
			}
		 }
		htmlBuffer.append(lineSep+replicate("-",120)+lineSep); //NO I18N
		String toAddress = userProps.getProperty("toAddress");// No I18N
		String message = userProps.getProperty("message");// No I18N
		// Mail needs a recipient, a message, and at least one listed alarm. sourceMsgs stays empty
		// when the acknowledgement filter skipped every alarm.
		if( toAddress != null && !toAddress.equals("") && message != null && !message.equals("") && firstAlarm != null && !(sourceMsgs.equals(""))) 
		{
			doSendMail( userProps, htmlBuffer, firstAlarm, new SendEmail());
			OpManagerLogger.printLog(4, " EMail Sent to " + userProps.getProperty("toAddress") );
		}
		
		String smsMessage = userProps.getProperty("smsMessage");// No I18N		
		if( toNumber != null && !toNumber.equals("") && smsMessage != null && !smsMessage.equals("") && firstAlarm != null && !(sourceMsgs.equals("")))
		{
			// The SMS body is shorter than the mail: it has no alarm table and ends with the
			// de-duplicated source list instead.
			StringBuffer smsHtmlBuffer =  new StringBuffer(NmsUtil.GetString("webclient.admin.alarmesc.mail.message")+ userProps.getProperty("smsMessage","") +lineSep);

			// Empty separators keep the pending-alarm line compact for SMS.
			Object[] args4 = {ReportUtil.getInstance().formatDefaultTime(new Date()), "","" };
			smsHtmlBuffer.append(MessageFormat.format(NmsUtil.GetString("webclient.admin.alarmesc.mail.pendingalarm"), args4)+lineSep);

			Object[] args5 = {severityStr, lineSep };
			smsHtmlBuffer.append(MessageFormat.format(NmsUtil.GetString("webclient.admin.alarmesc.mail.Severity"), args5)+lineSep);

			if( siteName != null && !siteName.equals("") ){
			Object[] args8 = {siteName, lineSep };
			smsHtmlBuffer.append(MessageFormat.format(NmsUtil.GetString("webclient.admin.alarmesc.mail.Site"), args8));
			}
			
			if(selectedBV != null && !selectedBV.equals("None"))
			{
				Object[] args6 = {bvDisplayName,lineSep};
				smsHtmlBuffer.append((MessageFormat.format(NmsUtil.GetString("webclient.admin.alarmesc.mail.business"), args6))+lineSep );
			}

			if ( selectedLogicalGroup != null && !selectedLogicalGroup.equals("None") ){
				Object[] args6 = {groupDisplayName,lineSep};
				smsHtmlBuffer.append((MessageFormat.format(NmsUtil.GetString("widget.name.logicalgroup"), args6))+lineSep );
			}
			// The category "URL" chooses the URL-list wording; every other category uses the
			// device-list wording.
			String msg = "URL".equals(category) ? "webclient.admin.alarmesc.mail.URLList" : "webclient.admin.alarmesc.mail.DevicesList";
			Object[] args7 = {sourceMsgs,lineSep};
			smsHtmlBuffer.append(MessageFormat.format(NmsUtil.GetString(msg) ,args7));
			doSendSMS( toNumber, smsHtmlBuffer.toString(), firstAlarm);
		}
	}

	/**
	 * Messages longer than 255 characters are sent as consecutive 255-character pieces. A
	 * 600-character message gives count 2 (0–255 and 255–510) and rem 90, so a third piece covers
	 * 510–600. The same SendSMS and Properties objects are reused, and the message is overwritten
	 * before each send.
	 */
	private void doSendSMS( String toNumber, String message, Alert firstAlarm)
	{
		SendSMS sms = new SendSMS();
		Properties prp = new Properties();
		prp.setProperty("isAlarmEscalationSMS","true");// No 18N
		int len = message.length();
		if(len >255 )
		{
			int count = len/255;
			int rem = len%255;
			for(int i=0;i<count;i++)
			{
				prp.setProperty("message", message.substring(i*255,(i+1)*255));// No I18N
				prp.setProperty("toNumber",toNumber);// No I18N
				sms.setProperties(prp);
				sms.runAction(firstAlarm);
			}
			if(rem != 0)
			{
					int lenth = count*255;
					prp.setProperty("message", message.substring(lenth,lenth+rem));// No I18N
					prp.setProperty("toNumber",toNumber);// No I18N
					sms.setProperties(prp);
					sms.runAction(firstAlarm);	
			}
		}
		else
		{
				prp.setProperty("message", message);// No I18N
				prp.setProperty("toNumber",toNumber);// No I18N
				sms.setProperties(prp);
				sms.runAction(firstAlarm);
		}
	}

	/**
	 * Builds the mail settings from the stored user properties, with defaults of port "25",
	 * securemode "false" and empty strings elsewhere. The body is the whole report buffer, and the
	 * action is run once against firstAlarm.
	 */
	private void doSendMail( Properties userProps, StringBuffer htmlBuffer, Alert firstAlarm, FilterAction act)
	{
		Properties emailProps = new Properties();
		emailProps.setProperty("name","xx"); 
		emailProps.setProperty ( "server", userProps.getProperty( "server", "")); 
		emailProps.setProperty ( "portNumber", userProps.getProperty( "portNumber", "25")); 
		emailProps.setProperty ( "fromAddress", userProps.getProperty ( "fromAddress", "" )); 
		emailProps.setProperty ( "toAddress", userProps.getProperty ( "toAddress","" ) ) ; 
		emailProps.setProperty ( "subject", userProps.getProperty ( "subject",  "")); 
		emailProps.setProperty ( "message", htmlBuffer.toString()); 
		emailProps.setProperty( "username", userProps.getProperty ("username",""));  
		emailProps.setProperty( "password", userProps.getProperty ("password",""));  
		emailProps.setProperty( "securemode", userProps.getProperty ("securemode","false"));  
		act.setProperties(emailProps);
		act.runAction(firstAlarm);
	}

    /**
     * Repeats str length times, so it returns length copies and not a string of length characters.
     * It returns "" for null str, or when length is not greater than str.length(). With "-" and
     * 120 it gives 120 dashes.
     */
    private String replicate( String str, int length )
    {
        if( str == null )
        {
            return "";
        }
        
        if( length <= str.length() )
        {
            return "";
        }
        String result = "";
        for( int k=0; k< length; k++ )
        {
            result +=str;
        }
        return result;
    }

    /**
     * Pads str with spaces to length: orientation 0 left-justifies, 1 centres and 2 right-aligns.
     * Any other orientation returns str as it is, and null returns "". A string already at least
     * length long comes back unchanged, because the padding loops do not run.
     */
    private String padString( String str, int length, int orientation )
    {
        String result = "";
        if( str == null )
        {
            return result;
        }
        int strLen = str.length();
        
        //If orientation is invalid then don't do anything
        if ( orientation <0 || orientation > 2 )
        {
            return str;
        }
        if( orientation == 0 )
        {
            // Left Justify
            result = str;
            for( int k = 0; k< (length - strLen); k++ )
            {
                result += " ";
            }
        }
        
        if( orientation == 1 )
        {
            // Centre Align
            int stPad = ( length - strLen ) / 2;
            int enPad = length - strLen - stPad;
            for( int k=0; k< stPad; k++ )
            {
                result += " ";
            }
            result += str;
            for( int k=0; k< enPad; k++ )
            {
                result += " ";
            }
        }
        
        if( orientation == 2 )
        {
            // Right Align
            for( int k = 0; k < length - strLen; k++ )
            {
                result += " ";
            }
            result += str;
        }
        
        return result;
    }
	/**
	 * Runs the query and looks up an Alert for each first-column value, in row order. A failure is
	 * printed and the alarms gathered so far are returned, so the result is never null. The result
	 * set is closed in all cases.
	 */
	private Vector getAlarmsVector( String query, AlertAPI alertapi)
	{
		Vector toRet = new Vector();
		ResultSet rs = null;
		try
		{
			rs =(ResultSet) NmsUtil.relapi.query(query);

			while(rs.next())
			{
				Alert obj = (Alert)alertapi.getAlert(rs.getString(1));
				toRet.addElement(obj);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if ( rs != null ) try { rs.close(); } catch ( Exception ignored ) {}
		}

		return toRet;
	}
}
