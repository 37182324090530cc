/*
 * Holds the failed-poll thresholds and alert messages for the attention, trouble and critical
 * levels, loaded from the DevicePollingConfigurations table when the class initialises and again
 * on each call to setDevicePollingConfigurations. All six fields are static, so every instance,
 * including the one checkDebounce receives, reads the same shared values.
 */
package com.adventnet.me.opmanager.server.statuspoll;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.poll.OpManagerDataCollector;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

public class DevicePollingConfigurations {

	public static int attentionPollCount = -1;
	public static int troublePollCount = -1;
	public static int criticalPollCount = -1;

	public static String attentionMsg = "";
	public static String troubleMsg = "";
	public static String criticalMsg = "";
	
	/**
	 * These assignments write the shared static fields, so building an instance overwrites the
	 * values that every other instance sees.
	 */
	public DevicePollingConfigurations(int attentionCount, int troubleCount, int criticalCount, 
							String attMessage, String troubleMessage, String criticalMessage){
		
		this.attentionPollCount = attentionCount;
		this.troublePollCount = troubleCount;
		this.criticalPollCount = criticalCount;
		this.attentionMsg = attMessage;
		this.troubleMsg = troubleMessage;
		this.criticalMsg = criticalMessage;
	}
	
	static{
		setDevicePollingConfigurations();
	}
	
	public static void setDevicePollingConfigurations(){
		
		try{
			
			SelectQuery sqi = new SelectQueryImpl(new Table("DevicePollingConfigurations"));
			sqi.addSelectColumn(new Column("DevicePollingConfigurations", "*"));
			
			// A level with no row stays at -1, which turns it off in checkDebounce.
			int attentionPoll=-1,troublePoll=-1,criticalPoll=-1;
			
			DataObject dataObjDO = DataAccess.get(sqi);
			// An empty table leaves all counts and messages as they were, which on first load is
			// -1 and empty.
			if(!dataObjDO.isEmpty()){
				
				Iterator it = dataObjDO.getRows("DevicePollingConfigurations");
				while(it.hasNext()){
					Row row = (Row) it.next();
					int severity = (Integer) row.get("SEVERITY");
					// SEVERITY 1 maps to critical, 2 to trouble and 3 to attention; other values
					// are skipped.
					switch(severity){
					case 1:{
						criticalPoll = (Integer) row.get("POLLCOUNT");
						criticalMsg = NmsUtil.GetString((String) row.get("ALERTMESSAGE"));
						break;
						}
					case 2:{
						troublePoll = (Integer) row.get("POLLCOUNT");						
						troubleMsg = NmsUtil.GetString((String) row.get("ALERTMESSAGE"));
						break;
						}
					case 3:{
						attentionPoll = (Integer) row.get("POLLCOUNT");
						attentionMsg = NmsUtil.GetString((String) row.get("ALERTMESSAGE"));
						break;
						}
					}
				}
				// Counts are published only after the whole result has been read, so an exception
				// mid-loop leaves them unchanged, while messages read before it are already
				// replaced.
				attentionPollCount = attentionPoll;
				troublePollCount = troublePoll;
				criticalPollCount = criticalPoll;
				OpManagerLogger.printLog(1, "setDevicePollingConfigurations - attentionPollCount ::: "+attentionPollCount+", troublePollCount ::: "+troublePollCount+
						", criticalPollCount ::: "+criticalPollCount);
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Wraps the current shared values in an instance and stores it in the collector's
	 * pollConfigMap under deviceName before returning it.
	 */
	public static DevicePollingConfigurations getDevicePollingConfigurations(String deviceName){
		
		DevicePollingConfigurations devicePoll = new DevicePollingConfigurations(attentionPollCount, troublePollCount, criticalPollCount, attentionMsg, troubleMsg, criticalMsg);
		OpManagerDataCollector.getInstance().pollConfigMap.put(deviceName, devicePoll);
		return devicePoll;
	}
}
