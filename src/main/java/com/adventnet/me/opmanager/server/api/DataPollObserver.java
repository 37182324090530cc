/*
 * Collects the result of a single poll for a caller that waits on a shared monitor object. setKey
 * and setNotifyObj have to be called before any dataUpdate callback, because dataUpdate reads
 * pData and synchronizes on notifyObj. Each dataUpdate overload fills the data vector, sets
 * dataReceived and wakes one waiter. The waiter then reads getData, isMultipleData and
 * getErrorMessage. getTimeObject is separate from this flow: it builds a report time range and
 * marks ranges of twelve hours or less with timeUnit 12.
 */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.CustomGraphInfoParser;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.PollObserver;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;

import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Holds its state in plain fields with no locking. The notify on notifyObj is the only hand-off
 * between the callback thread and the waiting thread.
 */
class DataPollObserver implements PollObserver
{
	/**
	 * Only these poll keys are read when the polled data is multiple; keys outside this list are
	 * skipped.
	 */
	private Vector keys=new Vector();
	private boolean dataReceived=false;
	/**
	 * The CollectedInfo callback replaces this vector, while the scalar callbacks append to it.
	 */
	Vector data = new Vector();
	/**
	 * Overwritten for each accepted key that has a non-empty value table, so the last such key's
	 * message is the one kept.
	 */
	String errorMsg="";
	Object notifyObj;

	//for supporting multiple data poll
	PolledData pData;
	/**
	 * True only when the last CollectedInfo update packed at least one instance into a Properties
	 * element.
	 */
	boolean multipleData;

	public void setKey(Vector pkeys,PolledData pd)
	{
		keys = pkeys;
		pData = pd;
	}

	//for supporting multiple data poll
	//for supporting multiple chart selection, by giving data 
	//in single updatefunction itself such as suppose in case of switch
	public boolean isMultipleData()
	{
		return multipleData;
	}

	public void setNotifyObj(Object obj)
	{
		notifyObj = obj;
	}


	public void dataUpdate(CollectedInfo colinfo) throws RemoteException
	{
		// A fresh vector drops the values from any earlier CollectedInfo update.
		data = new Vector();

		//for supporting multiple data poll
	        multipleData = false;

		Vector polkeys = colinfo.getKeys();

		//for supporting multiple chart selection, by giving data 
		//in single updatefunction itself such as suppose in case of switch
		Properties dataprop = new Properties();
		int ins = -1;

		// Multiple mode gathers the instance values of all accepted keys into one Properties.
		// Otherwise only the first key is read.
		if(pData.getIsMultiplePolledData()) {

			//for supporting multiple chart selection, by giving data 
			//in single updatefunction itself such as suppose in case of switch

			Enumeration enumm = polkeys.elements();
			while(enumm.hasMoreElements()) {
				ins++;

				String pollKey = (String )enumm.nextElement();
				if(keys.contains(pollKey)) {
					Hashtable dataHash = colinfo.getInstanceValuePair(pollKey);
					// A null or empty value table skips the key and leaves errorMsg unchanged.
					if(dataHash != null && dataHash.size() > 0) {
						Enumeration instances = dataHash.keys();
						while(instances.hasMoreElements()) {
							String instance = (String )instances.nextElement();	
							Object dataVal = dataHash.get(instance);
							try {

								// For numeric type 3, a String value is parsed and formatted into
								// a String, and a Double is formatted and parsed back into a
								// Double. If parsing fails, the trace is printed and the raw value
								// is kept.
								if(pData.getNumericType() == 3) {
		                    						if(dataHash.get(instance) instanceof String) {
                     	    								dataVal = ReportUtil.getGraphDecimalFormat(Double.parseDouble((String)dataHash.get(instance)));
		                    						} else if(dataHash.get(instance) instanceof Double) {
                     	    								dataVal = Double.parseDouble(ReportUtil.getGraphDecimalFormat((Double)dataHash.get(instance)));
											}
		            							}	
							} catch (Exception ex) {
								ex.printStackTrace();
							}

							// usage monitors deliver a single value instead of a property set
							if(instance.equals("CPUUSAGE") || instance.equals("DISKUSAGE") || instance.equals("RAMUSAGE")) {
								data.addElement(dataVal);
								// The usage value goes straight into data, and break skips the
								// remaining instances of this key. Other keys can still add a
								// Properties element after it.
								break;
							}

							String policyName = pData.getPolicyName();

							Properties prop = null;
							try {
								// A lookup failure leaves prop null, so the raw instance name is
								// used as the key.
								prop = CustomGraphInfoParser.getInstance().getSingleGraphInfo(policyName);
							} catch(Exception e) {
								e.printStackTrace();
							}

							if(prop != null) {
								String opType = (String )prop.get("type");
								// For these types with a DisplayColumn, the key is the instance
								// name resolved for this device id, falling back to the raw
								// instance.
								if(opType.equals("multiplenode")|| opType.equals("multiple")) {
									String displayColumn = (String)prop.get("DisplayColumn");
									if(displayColumn != null) {
										String instName = OpManagerServerUtil.getInstanceData(""+pData.getId(),instance);
										if(instName == null) {
											instName = instance;
										}
										String str = instName+" "+NmsUtil.GetString("webclient.admin.testlinks.collvalue")+""+dataVal;
										// Instances that share a name, across keys or after
										// resolving, overwrite each other, and the last one wins.
										dataprop.put(instName,dataVal);
									} else {
										String str = instance+" "+NmsUtil.GetString("webclient.admin.testlinks.collvalue")+""+dataVal;
										dataprop.put(instance,dataVal);
									}
								}
								else {
									String str = instance+" "+NmsUtil.GetString("webclient.admin.testlinks.collvalue")+""+dataVal;
									dataprop.put(instance,dataVal);
								}	
							}
							else {
								dataprop.put(instance,dataVal);
							}
						}
						errorMsg = colinfo.getErrorMessage(pollKey);
					}
				}
			}
			// All gathered instances become a single element of data.
			if(dataprop.size() >= 1) {
				data.addElement(dataprop);
				multipleData = true;
			} else {
				multipleData = false;
			}
		} else {
			// Single mode expects at least one key and reads the value stored under the key's own
			// name in its instance table.
			String key = (String) polkeys.elementAt(0);
			/**
			 * get the corresponting data
			 */
			Hashtable hash = colinfo.getInstanceValuePair(key);
			Object dataVal = hash.get(key);
			try {
				if(pData.getNumericType() == 3) {
					if(dataVal instanceof String) {
						dataVal = ReportUtil.getGraphDecimalFormat(Double.parseDouble((String)hash.get(key)));
					} else if(dataVal instanceof Double) {
						dataVal = Double.parseDouble(ReportUtil.getGraphDecimalFormat((Double)hash.get(key)));
					}
				}	
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			data.addElement(dataVal);
		}

		// Set before notify, so a woken waiter sees getData return the vector rather than null.
		dataReceived = true;
		synchronized(notifyObj)
                        {
                                notifyObj.notify();
                        }
		
		
	}
	public String getErrorMessage()
	{
		return errorMsg;
	}

	public Vector getData()
	{
		// Returns null until some dataUpdate has run.
		if(dataReceived)
			return data;
		return null;
	}
	public boolean isDataReceived()
	{
		return dataReceived;
	}
	public void dataUpdate(String pollkey,long time,long value) throws RemoteException
	{
			// The scalar overloads append without clearing, so repeated callbacks accumulate
			// values in data.
			data.addElement(new Long(value));
			dataReceived = true;
			synchronized(notifyObj)
                        {
                                notifyObj.notify();
                        }
	}
	public void dataUpdate(String pollkey,long time,double value) throws RemoteException
	{
			// The value is rounded through the graph decimal format and parsed back to a Double.
			data.addElement(Double.parseDouble(ReportUtil.getGraphDecimalFormat(value)));
			dataReceived = true;
			synchronized(notifyObj)
                        {
                                notifyObj.notify();
                        }
	}
	public void dataUpdate(String pollkey, long time, String value) throws RemoteException
	{
			data.addElement(value);
			dataReceived = true;
			synchronized(notifyObj)
                        {
                                notifyObj.notify();
                        }
	}
	public TimeObject getTimeObject (String period, TimeObject custom_timeObj)
        {
                TimeObject timeObj = AvailRepGenerator.getTimeObject(period, custom_timeObj);
                // Adds timeUnit only for short ranges; any other value set by AvailRepGenerator is
                // left as it is.
                timeObj = updateTimeUnit(timeObj);
                return timeObj;
        }
	private static TimeObject updateTimeUnit(TimeObject timeObj)
        {
                Timestamp startDate = timeObj.startTime;
                Timestamp endDate = timeObj.endTime;

                /**
                 * If the period is 12 hours or less, set the time unit to 12.
                 */

                long msecsIn12Hrs = 43200 * 1000;

                // Example: a 6-hour range is 21,600,000 ms, which is at most 43,200,000, so
                // timeUnit becomes 12. A 24-hour range is left unchanged.
                long timeDiff = endDate.getTime() - startDate.getTime(); // In MilliSeconds

                if (timeDiff <= msecsIn12Hrs)
                        timeObj.put("timeUnit", 12); //Time_Unit_12HR
		return timeObj;
	}
}
