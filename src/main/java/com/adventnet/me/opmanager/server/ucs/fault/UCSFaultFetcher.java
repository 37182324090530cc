/*
 * Polls a UCS device once for fault instances changed since the stored lastTransition, raises
 * events for them and records when to poll next. deviceProps supplies deviceName, lastTransition,
 * moId and period. fetchAlarm builds a configResolveClass query, runs it through
 * UCSDeviceUtil.getDetails and tracks the largest lastTransition it sees; scheduleForNextPoll then
 * writes the next poll time, the poll time and that value to the device's UCSFaultDeviceInfo row.
 */
package com.adventnet.me.opmanager.server.ucs.fault;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.ucs.UCSDeviceUtil;
import com.adventnet.me.opmanager.server.ucs.UCSLoginHandler;
import com.adventnet.persistence.DataAccess;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UCSFaultFetcher implements Runnable{
	/**
	 * The gt filter asks the device only for faults whose lastTransition is greater than $VALUE$,
	 * the value saved by the previous poll.
	 */
	private String faultConfigResolveClass = 
		"<configResolveClass cookie=\"$COOKIE$\" inHierarchical=\"$ISHIERARCHICAL$\" classId=\"$CLASSID$\">"+
			"<inFilter><gt class=\"$CLASSID$\" property=\"lastTransition\" value=\"$VALUE$\" /></inFilter></configResolveClass>";
	Properties deviceProps = null;
	/**
	 * Largest lastTransition string seen in this run; it stays null when no faults come back, and
	 * the stored value is then left unchanged.
	 */
	String lastTransitionTime = null;
	public UCSFaultFetcher(Properties props) {
		deviceProps =  props;
	}
	public void run(){
		try {
			fetchAlarm();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private boolean fetchAlarm() throws Exception {
		try{
			String deviceName = deviceProps.getProperty("deviceName");
			Properties ucsLoginDetails = UCSLoginHandler.getInstance().getUCSLoggedProps(deviceName);
			if(ucsLoginDetails!=null){
				String inputXml = faultConfigResolveClass.replace("$COOKIE$",ucsLoginDetails.getProperty("cookie")).replace("$CLASSID$","faultInst").replace("$ISHIERARCHICAL$", "false").replace("$VALUE$",deviceProps.getProperty("lastTransition"));
				Document doc = UCSDeviceUtil.getInstance().getDetails(deviceName,ucsLoginDetails.getProperty("protocol"), Integer.valueOf(ucsLoginDetails.getProperty("port")),inputXml);
				
				NodeList nodeList = doc.getElementsByTagName("faultInst");
				for (int i = 0; i < nodeList.getLength(); i++) {
					Node node = nodeList.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						Element ele = (Element) node;
						
						String id = ele.getAttribute("id");
						Properties mesgProps = new Properties();
						mesgProps.setProperty("affectedObj", ele.getAttribute("dn"));
						mesgProps.setProperty("descr", ele.getAttribute("descr"));
						mesgProps.setProperty("source", id);
						mesgProps.setProperty("eventID",id);
						mesgProps.setProperty("severity", ele.getAttribute("severity"));
						String lstTransition = ele.getAttribute("lastTransition");
						mesgProps.setProperty("lastTransition",System.currentTimeMillis()+"");
						if (lastTransitionTime == null) {
							lastTransitionTime = lstTransition;
						} else {
							// The nested ternary keeps the larger of the two strings by plain
							// string comparison, e.g. "0930" against "1005" keeps "1005"; equal
							// values keep the current one.
							lastTransitionTime = (lastTransitionTime.compareTo(lstTransition) > 0) 
									? lastTransitionTime 
									: (lastTransitionTime.compareTo(lstTransition) < 0) ? lstTransition
											: lastTransitionTime;
						}
						String lastFetchTime = deviceProps.getProperty("lastTransition");
						// On a first poll, when the stored value is null or "0", no events are
						// raised but lastTransitionTime still advances, so existing faults become
						// the baseline and only later changes produce events.
						if (lastFetchTime != null && !lastFetchTime.equalsIgnoreCase("0")) {
							UCSDeviceUtil.getInstance().generateEvent(deviceName,mesgProps);
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// Runs after the catch, so the next poll is scheduled even when login is missing or the
		// query fails.
		scheduleForNextPoll();
		return true;
	}

	private void scheduleForNextPoll() throws Exception {
		try {
			long moId = Long.parseLong(deviceProps.getProperty("moId").toString());
			long period = Long.parseLong(deviceProps.getProperty("period").toString());
			long currentTime = System.currentTimeMillis();
			UpdateQuery updQuery = new UpdateQueryImpl("UCSFaultDeviceInfo");
			Criteria crit = new Criteria(new Column("UCSFaultDeviceInfo", "MOID"), Long.valueOf(moId), QueryConstants.EQUAL);
			updQuery.setCriteria(crit);
			// period is in seconds: a period of 300 gives NEXTPOLLAT = now + 300000 ms.
			updQuery.setUpdateColumn("NEXTPOLLAT", currentTime+period*1000);
			updQuery.setUpdateColumn("LASTPOLLEDTIME", currentTime);
			if(lastTransitionTime != null){
				updQuery.setUpdateColumn("LAST_TRANSITION",lastTransitionTime);
			}
			DataAccess.update(updQuery);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
