/*
 * Turns one poll of collected folder-monitor data into alarm events and stored per-metric status.
 * parseThresholdValues is the entry point. Unless the device is suppressed, it loads the monitor's
 * threshold configuration, lets sendErrorMessages raise or clear the collection-error alarm, and
 * then lets compareThresholdValues evaluate each configured metric. Each metric's current value is
 * compared with its threshold, and generateEvent applies failure counting and, through
 * compareRearmValues, the clearing rule. The status rows read and written through
 * FileMonitorDBUtil hold failure counts, alarm state and the last error code from one poll to the
 * next.
 */
package com.adventnet.me.opmanager.server.filefolder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpmDataUtil;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One shared instance comes from getInstance; it holds no per-monitor state, since all such state
 * lives in the database status rows.
 */
public class FolderMonitorEventGenerator {

    /**
     * Stays null until the first getInstance call sets it.
     */
    public static FolderMonitorEventGenerator handle = null;

    /**
     * Used only by customizeMessage to fill placeholders in the configured alarm text.
     */
    static OpmDataUtil graphUtil = OpmDataUtil.getInstance();
    
    /**
     * Gives access to threshold configuration, status rows and the folder monitor list of a
     * device, for both the threshold and error paths.
     */
    static FileMonitorDBUtil fmDBUtil = FileMonitorDBUtil.getInstance();

    /**
     * Splits filtered file size and file age values, which arrive as a number and a boolean flag
     * joined by "#".
     */
    private Pattern splitStrPat = null;

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static FolderMonitorEventGenerator getInstance() {
        if (handle == null) {
            handle = new FolderMonitorEventGenerator();
        }
        return handle;
    }

    private FolderMonitorEventGenerator() {
        // Compiled once so every FileSize and FileAge evaluation reuses it.
        this.splitStrPat = Pattern.compile("#");
    }

   
	/**
	 * This method generates the events based on the collected data(threshold values)
	 * @param currentValue map with the instance name as key and the current value as value
     */
	public void parseThresholdValues(Map currentValue, FolderMonitorObject folderObject, String statsTableName) {
		// Suppression is checked by the name of the owning OpManager device, so suppressing the
		// device silences its folder monitors.
		OpManagerObject obj = (OpManagerObject) folderObject
				.getOpmanagerObject();
		boolean isAlarmSuppressed = SuppressAlarmDBUtil
				.isDeviceInSuppressionState(obj.getName());
		try {
			// While suppressed, neither alarm kind is evaluated and no status row is written, so
			// failure counts resume from their stored values afterwards.
			if (!isAlarmSuppressed) {
				//1.Get configuration details from DB
				DataObject detailsDO = fmDBUtil.getMonitorDetailsDO("FOLDER",
						folderObject.getFolderMonitorID());
				//2.failure information-why monitoring data collection failed.
				sendErrorMessages(currentValue, folderObject);
				//3.Comparing the current values with threshold values and generate the events
				compareThresholdValues(detailsDO, currentValue, folderObject);
			}
		} catch (Exception ex) {
			// Any exception from either step ends processing of this poll; it is only printed, so
			// the caller sees no error.
			ex.printStackTrace();
		}

	}

	/**
	 * This method is used compare the current values with threshold and generate
	 * the events.
	 * @param detailsDO - Configuration details of the monitor.
	 * @param currentVal - Monitoring data
	 * @param folderObject - folder monitor object
	 */
	private void compareThresholdValues(DataObject detailsDO, Map currentVal,
			FolderMonitorObject folderObject) {
		String currVal = null;
		Iterator iter=null;
		Double thresholdVal = new Double(0.0);
		String thresholdValue = null;
		int threshSeverity = 0, threshFailure = 0;
		double value = 0.0;
		boolean checkCond = false;
		Row threshAssoc = null, statusRow = null;
		try {
			// An empty configuration means no thresholds are defined, so nothing is evaluated or
			// written.
			if ((!detailsDO.isEmpty())) {
			    int choice = 0;
			    // This collected flag gates the folder size, file count, filtered file size and
			    // file age checks below: unless it reads Yes in any case, they are skipped,
			    // including their status update.
			    String isExists = (String) currentVal.get("FolderExist");
				// Each association row ties one metric name (INSTANCE) to a threshold row and a
				// rearm row whose ids equal its COMMONASSOCIATIONID.
				iter = detailsDO.getRows("COMMONTHRESHOLDASSOCIATION");
				while (iter.hasNext()) {
					threshAssoc = (Row) iter.next();
					// The INSTANCE name is matched exactly and case-sensitively to pick the switch
					// case below.
					if(((String)(threshAssoc.get("INSTANCE"))).equals("FolderExist"))     {
					    choice = FileMonitorConstants.CHOICE_FOLDER_EXIST;}
					if ( ( (String) (threshAssoc.get("INSTANCE"))).equals( "FolderSize")){
					    choice = FileMonitorConstants.CHOICE_FOLDER_SIZE;}
					if ( ( (String) (threshAssoc.get("INSTANCE"))).equals( "FileCount"))     {
					    choice = FileMonitorConstants.CHOICE_FILE_COUNT;}
					if ( ( (String) (threshAssoc.get("INSTANCE"))).equals( "FileContains"))     {
					    choice = FileMonitorConstants.CHOICE_FILE_CONTAINS;}
					if ( ( (String) (threshAssoc.get("INSTANCE"))).equals( "FileSize"))     {
					    choice = FileMonitorConstants.CHOICE_FILTER_FILE_SIZE;}
					if ( ( (String) (threshAssoc.get("INSTANCE"))).equals( "FileAge"))     {
					    choice = FileMonitorConstants.CHOICE_FILTER_FILE_AGE;}
					if ( ( (String) (threshAssoc.get("INSTANCE"))).equals( "FolderModified")){
					    choice = FileMonitorConstants.CHOICE_FOLDER_MODIFIED;}
					
					Row commonThresRow = null, rearmRow = null;
					Iterator iterRows = null, commonThresRows = null;
					String thresholdCond = null, thresholdUnits = null, threshMessage = null;
					Map genThreshMap = null;
					// COMMONPOLLID is used to fetch this metric's status row; COMMONASSOCIATIONID
					// selects its threshold and rearm rows.
					long monitorId = ((Long) threshAssoc.get("COMMONPOLLID"))
							.longValue();
					long commonAssociateId = ((Long) threshAssoc
							.get("COMMONASSOCIATIONID")).longValue();
					commonThresRows = detailsDO.getRows(
							"COMMONTHRESHOLDVALUES", new Criteria(
									new Column("COMMONTHRESHOLDVALUES",
											"COMMONTHRESHOLDID"),
									new Long(commonAssociateId),
									QueryConstants.EQUAL));

					// Only the first matching threshold row is read.
					if (commonThresRows.hasNext()) {
						commonThresRow = (Row) commonThresRows.next();
						thresholdCond = (String) commonThresRow
								.get("THRESHOLDCONDITION");
						thresholdUnits = (String) commonThresRow
								.get("THRESHOLDUNITS");
						thresholdVal = (Double) commonThresRow
								.get("THRESHOLDVALUES");
						threshSeverity = ((Integer) commonThresRow
								.get("SEVERITY")).intValue();
						threshFailure = ((Integer) commonThresRow
								.get("FAILURETHRESHOLD")).intValue();
						threshMessage = (String) commonThresRow
								.get("MESSAGE");
					}
					// If reading the rearm row fails, the error is printed and rearmRow stays
					// null. That only stops the alarm for this metric from clearing.
					try {
						iterRows = detailsDO.getRows("COMMONREARMVALUES",
								new Criteria(new Column("COMMONREARMVALUES",
										"COMMONREARMID"), new Long(
										commonAssociateId), QueryConstants.EQUAL));
						if (iterRows.hasNext()) {
							rearmRow = (Row) iterRows.next();
						}
					} catch (DataAccessException dae) {
						dae.printStackTrace();
					}
					switch (choice) {
					case FileMonitorConstants.CHOICE_FOLDER_EXIST: {
						currVal = (String) (currentVal.get("FolderExist"));
						// A stored threshold of 2.0 selects the does-not-exist option and any
						// other value selects exists. The alarm condition holds when the collected
						// Yes or No matches the selected option.
						thresholdValue = (thresholdVal
								.doubleValue() == 2.0) ? FileMonitorConstants.SELECT_FOLDER_DOES_NOT_EXITS
								: FileMonitorConstants.SELECT_FOLDER_EXITS;
						//3.1 check current status of monitor and get status details
						statusRow = fmDBUtil.getFileMonitorStatusDetails(monitorId, "FolderExist");
						//3.2 get status details and set map which contains all the details
						genThreshMap = setGenerateEventMap(statusRow, rearmRow,monitorId, threshFailure, threshSeverity, "FolderExist");
						genThreshMap.put(
								"alarmMessage",
								customizeMessage(threshMessage, 
										(String) folderObject.getMonitorName(),
										currVal, thresholdValue,
										"no"));
						//3.3 compare threshold and current values
						
						if (currVal != null) {
							// Example: threshold 2.0 and collected No set checkCond true, which
							// counts toward an alarm. Collected Yes leaves it false, which resets
							// the failure count in the normal state.
							checkCond = (currVal
									.equalsIgnoreCase("Yes") && thresholdValue
									.equalsIgnoreCase(FileMonitorConstants.SELECT_FOLDER_EXITS))
									|| (currVal
											.equalsIgnoreCase("No") && thresholdValue
											.equalsIgnoreCase(FileMonitorConstants.SELECT_FOLDER_DOES_NOT_EXITS));
						}
						//3.4 generate events
						generateEvent(genThreshMap, checkCond,currVal, folderObject);
						break;
					}
					case FileMonitorConstants.CHOICE_FOLDER_SIZE: {
						if(isExists !=null && isExists.equalsIgnoreCase("Yes")){
						currVal = (String) (currentVal.get("FolderSize"));
						if(currVal !=null){
						    // The size arrives as a numeric string. If Double.valueOf throws on
						    // other text, the outer catch ends all remaining associations for this
						    // poll.
						    value = Double.valueOf(currVal).doubleValue();
						}
						// Only the threshold's display form is converted for the message; the
						// comparisons below use the stored number.
						thresholdValue = FileMonitorUtil.restoreConversionData(thresholdVal,"FolderSize",thresholdUnits).toString();
						//3.1 check current status of monitor and get status details
						statusRow = fmDBUtil.getFileMonitorStatusDetails(monitorId, "FolderSize");
						//3.2 get status details and set map which contains all the details
						genThreshMap = setGenerateEventMap(statusRow, rearmRow,monitorId, threshFailure, threshSeverity, "FolderSize");
						genThreshMap.put(
								"alarmMessage",
								customizeMessage(threshMessage, 
										(String) folderObject.getMonitorName(),
										FileMonitorUtil.getInstance().conversionForDisplayFormat(value,"FolderSize"),
										thresholdValue, thresholdUnits));
						//3.3 compare threshold and current values
						if (currVal == null) {
							// With no collected value the condition is false, which resets the
							// failure count when the metric is in its normal state.
							checkCond = false;
						} else if (thresholdCond.equals(">=")) {
							// The >= and <= checks compare the raw collected value with the raw
							// stored threshold.
							checkCond = (value >= thresholdVal);
						} else if (thresholdCond
								.equals("<=")) {
							checkCond = (value <= thresholdVal);
						} else if (thresholdCond.equals("=")) {
							// Only for = are both sides first passed through highLevelConversion
							// in the configured units, so equality is judged on the converted
							// values.
							thresholdVal = FileMonitorUtil.getInstance()
									.highLevelConversion(thresholdVal, thresholdUnits);
							value = FileMonitorUtil.getInstance()
									.highLevelConversion(value, thresholdUnits);
							checkCond = (value == thresholdVal.doubleValue());
						}
						//3.4 generate events
						generateEvent(genThreshMap, checkCond,currVal, folderObject);
						}
						break;
					}
					case FileMonitorConstants.CHOICE_FILE_COUNT: {
						if(isExists !=null && isExists.equalsIgnoreCase("Yes")){
						currVal = (String) (currentVal.get("FileCount"));
						if(currVal !=null){
						    value = Double.valueOf(currVal).doubleValue();
						}
						// File count needs no unit conversion; the threshold shows in Double form,
						// for example 10.0.
						thresholdValue =  thresholdVal.toString();
						//3.1 check current status of monitor and get status details
						statusRow =  fmDBUtil.getFileMonitorStatusDetails(
								monitorId, "FileCount");
						//3.2 get status details and set map which contains all the details
						genThreshMap = setGenerateEventMap(statusRow, rearmRow,monitorId, threshFailure, threshSeverity, "FileCount");
						// The current count is also shown in Double form, so a count of 7 appears
						// as 7.0 in the message.
						genThreshMap.put(
								"alarmMessage",
								customizeMessage(threshMessage, (String) folderObject.getMonitorName(), Double.toString(value), thresholdValue, "no"));
						//3.3 compare threshold and current values
						if (currVal == null) {
							checkCond = false;
						} else if (thresholdCond.equals(">=")) {
							checkCond = value >= thresholdVal.doubleValue();
						} else if (thresholdCond
								.equals("<=")) {
							checkCond = value <= thresholdVal.doubleValue();
						} else if (thresholdCond.equals("=")) {
							checkCond = value == thresholdVal.doubleValue();
						}
						//3.4 generate events
						generateEvent(genThreshMap, checkCond,currVal, folderObject);
						}
						break;
					}
					case FileMonitorConstants.CHOICE_FILE_CONTAINS: {
					    currVal = (String) (currentVal.get("FileContains"));
						// A stored threshold of 1.0 selects not-contains and anything else selects
						// contains. The collected True or False is matched against it the same way
						// as folder existence.
						thresholdValue = (thresholdVal
								.doubleValue() == 1.0) ? FileMonitorConstants.SELECT_NOT_CONTAINS
								: FileMonitorConstants.SELECT_CONTAINS;
						//3.1 check current status of monitor and get status details
						statusRow = fmDBUtil.getFileMonitorStatusDetails(monitorId, "FileContains");
						//3.2 get status details and set map which contains all the details
						genThreshMap = setGenerateEventMap(statusRow, rearmRow,monitorId, threshFailure, threshSeverity, "FileContains");
						genThreshMap.put(
								"alarmMessage", 
								customizeMessage(threshMessage, (String) folderObject.getMonitorName(), currVal, thresholdValue, "no"));						
						//3.3 compare threshold and current values
						if (currVal != null) {
							checkCond = (currVal
									.equalsIgnoreCase("True") && thresholdValue
									.equalsIgnoreCase(FileMonitorConstants.SELECT_CONTAINS))
									|| (currVal
											.equalsIgnoreCase("False") && thresholdValue
											.equalsIgnoreCase(FileMonitorConstants.SELECT_NOT_CONTAINS));
						}
						//3.4 generate events
						generateEvent(genThreshMap, checkCond,currVal, folderObject);
						break;
					}
					case FileMonitorConstants.CHOICE_FILTER_FILE_SIZE: {
						if(isExists !=null && isExists.equalsIgnoreCase("Yes")){
						currVal = (String) (currentVal.get("FileSize"));
						thresholdValue = FileMonitorUtil.restoreConversionData(thresholdVal,"FileSize",thresholdUnits).toString();
						//3.1 check current status of monitor and get status details
						statusRow = fmDBUtil.getFileMonitorStatusDetails(monitorId, 
										"FileSize");
						//3.2 get status details and set map which contains all the details
						genThreshMap = setGenerateEventMap(statusRow, rearmRow,monitorId, threshFailure, threshSeverity, "FileSize");
						Matcher matcher = null;
						String threshResult = null, sizeVal = null;
						if (currVal != null) {
							matcher = splitStrPat.matcher(currVal);
						}
						// If currVal is null, matcher is still null and checkCond is false. If no
						// "#" is present, checkCond keeps its earlier value and sizeVal stays
						// null.
						if (matcher == null) {
							checkCond = false;
						} else if (matcher.find()) {
							// Example: 2048#true gives sizeVal 2048 and threshResult true. The
							// collector has already judged the threshold, so checkCond comes from
							// the flag, and only the number is passed on for the rearm check.
							sizeVal = currVal.substring(0, matcher.start());
							threshResult = currVal.substring(matcher.start() + 1,
									currVal.length());
							// new Boolean gives true only for the text true in any case; any other
							// text, including an empty flag, gives false.
							checkCond = new Boolean(threshResult).booleanValue();
							if (sizeVal != null) {
								value = Double.valueOf(sizeVal).doubleValue();
							}
							// The message is set only when a separator was found; otherwise the
							// map holds no alarmMessage for this poll.
							genThreshMap
									.put(
											"alarmMessage",
											customizeMessage(threshMessage, 
													(String) folderObject.getMonitorName(),
													FileMonitorUtil.getInstance().conversionForDisplayFormat(value,"FileSize"),
													thresholdValue, thresholdUnits));
						}
						//3.4 generate events
						generateEvent(genThreshMap, checkCond,sizeVal, folderObject);
						}
						break;
					}
					case FileMonitorConstants.CHOICE_FILTER_FILE_AGE: {
						if(isExists !=null && isExists.equalsIgnoreCase("Yes")){
						// The file age value uses the same number#flag format as the filtered file
						// size.
						currVal = (String) (currentVal.get("FileAge"));
						thresholdValue = FileMonitorUtil.restoreConversionData(thresholdVal,"FileAge",thresholdUnits).toString();
						//3.1 check current status of monitor and get status details
						statusRow = fmDBUtil.getFileMonitorStatusDetails(monitorId, "FileAge");
						//3.2 get status details and set map which contains all the details
						genThreshMap = setGenerateEventMap(statusRow, rearmRow,monitorId, threshFailure, threshSeverity, "FileAge");
						Matcher matcher = null;
						String threshResult = null, ageVal = null;
						if (currVal != null) {
							matcher = splitStrPat.matcher(currVal);
						}
						if (matcher == null) {
							checkCond = false;
						} else if (matcher.find()) {
							ageVal = currVal.substring(0, matcher.start());
							threshResult = currVal.substring(matcher.start() + 1,
									currVal.length());
							checkCond = new Boolean(threshResult).booleanValue();
							// Unlike file size, an empty number before # is tolerated. Example:
							// #true gives checkCond true, the number is not reparsed for the
							// message, and null is passed to generateEvent, so no clear can fire
							// on that poll.
							if (ageVal != null && !ageVal.isEmpty()) {
								value = Double.valueOf(ageVal).doubleValue();
							}
							genThreshMap
									.put(
											"alarmMessage",
											customizeMessage(threshMessage, (String) folderObject.getMonitorName(),
													FileMonitorUtil.getInstance().conversionForDisplayFormat(value,"FileAge"),
													thresholdValue, thresholdUnits));
						}
						//3.4 generate events
						generateEvent(genThreshMap, checkCond,(ageVal != null && ageVal.isEmpty()) ? null : ageVal, folderObject);
						}
						break;
					}
					case FileMonitorConstants.CHOICE_FOLDER_MODIFIED: {
						// The collected modification date is converted to milliseconds. It is
						// compared with the millisecond value stored as the threshold, which acts
						// as the last seen modification time rather than a configured limit.
						currVal = (String) (currentVal.get("LastModifiedDate"));
						if ( (currVal != null))
							currVal = String
									.valueOf(FileMonitorUtil.getInstance()
											.convertDateintoMilliseconds( ( (String) currentVal.get("LastModifiedDate"))));
						thresholdValue = thresholdVal.toString();
						//3.1 check current status of monitor and get status details
						statusRow = fmDBUtil.getFileMonitorStatusDetails(monitorId, "FolderModified");
						//3.2 get status details and set map which contains all the details
						genThreshMap = setGenerateEventMap(statusRow, rearmRow,monitorId, threshFailure, threshSeverity, "FolderModified");
						// A stored value of 0 means no time has been recorded yet, so the first
						// poll only saves a baseline and raises nothing. Example: stored 5000 and
						// collected 6000 make checkCond true.
						if(thresholdVal.doubleValue() != 0 && currVal != null){
						//3.3 compare threshold and current values
						checkCond = Double.parseDouble(currVal) != thresholdVal.doubleValue();
						// The collected date string is passed in the threshold position, so
						// $THRESHOLDVALUE and $MODIFIEDTIME both show the readable date.
						genThreshMap
								.put(
										"alarmMessage",
										customizeMessage(threshMessage, (String) folderObject.getMonitorName(),
												currVal, (String) currentVal.get("LastModifiedDate"), "no"));
						//3.4 generate events
						generateEvent(genThreshMap, checkCond,currVal, folderObject);
						// The new time replaces the stored one after every poll. Only consecutive
						// polls that each see a change build up the failure count; an unchanged
						// poll resets it in the normal state.
						commonThresRow.set("THRESHOLDVALUES", Double.valueOf(currVal));
						detailsDO.updateRow(commonThresRow);
	                    // Persists the changed threshold row through the DataObject so that the
	                    // next stored comparison uses the new time.
	                    DataAccess.update(detailsDO);
						} else if (currVal != null) {
						    // First observation: record the baseline without evaluating.
						    commonThresRow.set("THRESHOLDVALUES", Double.valueOf(currVal));
	                        detailsDO.updateRow(commonThresRow);
	                        DataAccess.update(detailsDO);
						}
						break;
					}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

    /**
     * Fills the configured alarm template. It returns null when there is no current value, so such
     * a poll leaves a null alarmMessage in the event map.
     */
    private static String customizeMessage(String message,
                                           String monitorName, String currVal,
                                           String threshVal, String units) {
        if (currVal != null) {
            message = graphUtil.findAndReplaceAll(message, "\\$MONITOR",
                                                  monitorName);
            message = graphUtil.findAndReplaceAll(message, "\\$CURRENTVALUE",
                                                  currVal);
            message = graphUtil.findAndReplaceAll(message, "\\$THRESHOLDVALUE",
                                                  threshVal);
            message = graphUtil.findAndReplaceAll(message, "\\$UNITS", units);
            // $MODIFIEDTIME also receives the threshold argument, which is why the folder-modified
            // case passes its date string there.
            message = graphUtil.findAndReplaceAll(message, "\\$MODIFIEDTIME",
                                                  threshVal);

            // Carriage returns, line feeds and double quotes become spaces, so the message is a
            // single line without quote characters.
            message = message.replaceAll("(\\r|\\n|\")", " ");

            return message;
        }
        return null;
    }

    /**
     * Status 5 is the normal state. There, a met condition increments the count and, once the
     * count reaches threshFailure, raises a DOWN event at the configured severity and takes that
     * severity as status; an unmet condition resets the count. In any other status, only a
     * satisfied rearm check with a non-null value raises an UP event and restores status 5.
     */
    private void generateEvent(Map genThreshMap, boolean checkCond,
                               String currVal, FolderMonitorObject fmObj) {
        int status, failureCount, threshFailure, threshSeverity;
        String alarmCode, alarmMessage, entity, eventType, instance;
        boolean checkRearmCond=false;
        String clearMessage=null;
        
            OpManagerObject opmObj = (OpManagerObject) fmObj
                    .getOpmanagerObject();
            long monitorId = fmObj.getFolderMonitorID();
            status = ((Integer) genThreshMap.get("status")).intValue();
            failureCount = ((Integer) genThreshMap.get("failurecount"))
                    .intValue();
            threshFailure = ((Integer) genThreshMap.get("threshFailure"))
                    .intValue();
            threshSeverity = ((Integer) genThreshMap.get("threshSeverity"))
                    .intValue();
            alarmCode = (String) genThreshMap.get("alarmCode");
            alarmMessage = (String) genThreshMap.get("alarmMessage");
            entity = (String) genThreshMap.get("entity");
            instance = (String) genThreshMap.get("instance");
            eventType = (String) genThreshMap.get("eventType");
            if (status == 5) {
                if (checkCond) {
                    failureCount++;
                    // Example: with threshFailure 3, the first two matching polls store counts 1
                    // and 2 and the third raises the event. A threshold of 0 or 1 fires on the
                    // first match.
                    if (failureCount >= threshFailure) {
                        // The code becomes, for instance, FolderMonitor_FileCount_DOWN_42, using
                        // the prefix built by setGenerateEventMap.
                        alarmCode = alarmCode + "DOWN_" + monitorId;
                        // The count is reset once the alarm is raised, so it stays zero while the
                        // alarm is active.
                        failureCount = 0;
                        status = threshSeverity;
                        OpManagerServerUtil.generateEvent(
                                opmObj.getName(),
                                threshSeverity, entity,
                                opmObj.getCategory(),
                                alarmMessage, alarmCode,
                                opmObj.getDisplayName(), eventType,
                                String.valueOf(monitorId));
                    }
                } else {
                    failureCount = 0;
                }
            } else {
                // Without a rearm row, checkRearmCond stays false and the alarm remains raised.
                if ((Row)genThreshMap.get("rearmRow") != null) {
                    checkRearmCond = compareRearmValues((Row)genThreshMap.get("rearmRow"), currVal, instance);
                    }
                // A null value is excluded here because the numeric branch below parses it.
                if (checkRearmCond && currVal != null) {
                    if (instance
                            .equalsIgnoreCase("FolderExist")) {
                        if (currVal
                                .equalsIgnoreCase("Yes")) {
                            clearMessage = (MessageFormat
                                    .format(
                                            NmsUtil
                                                    .GetString("webclient.map.alarmmessage.folder.exist"),
                                            new Object[] { fmObj.getMonitorName() }));
                        } else if (currVal
                                .equalsIgnoreCase("No")) {
                            clearMessage = (MessageFormat
                                    .format(
                                            NmsUtil
                                                    .GetString("webclient.map.alarmmessage.folder.doesnotexist"),
                                            new Object[] { fmObj.getMonitorName() }));
                        }
                    } else if (instance
                                    .equalsIgnoreCase("FileContains")) {
                    	if (currVal
                                .equalsIgnoreCase("True")) {
                    		clearMessage = (MessageFormat
                                    .format(
                                            NmsUtil
                                                    .GetString("webclient.map.alarmmessage.filterfile.exist"),
                                            new Object[] { fmObj.getMonitorName() }));
                        } else if (currVal
                                .equalsIgnoreCase("False")) {
                        	clearMessage = (MessageFormat
                                    .format(
                                            NmsUtil
                                                    .GetString("webclient.map.alarmmessage.filterfile.doesnotexist"),
                                            new Object[] { fmObj.getMonitorName() }));
                        }
                    } else {
                        // The remaining instances are numeric: currVal is the plain number, or for
                        // filtered size and age the part before #. FolderModified never gets here
                        // because compareRearmValues returns false for it.
                        String displayCurrRes = null;
                        displayCurrRes = FileMonitorUtil.getInstance().conversionForDisplayFormat(Double.parseDouble(currVal),
                        		instance);
                        Object[] args = { instance, fmObj.getMonitorName(), displayCurrRes };
                        clearMessage = MessageFormat
                                .format(
                                        NmsUtil
                                                .GetString("webclient.map.alarmmessage.rearm.backtonormal"),
                                        args);
                    }
                    // The UP code mirrors the DOWN code, for example
                    // FolderMonitor_FileCount_UP_42. Unlike DOWN, the event is sent without the
                    // monitor id argument.
                    alarmCode = alarmCode + "UP_" + monitorId;
                    status = 5;
                    OpManagerServerUtil.generateEvent(
                            opmObj.getName(),
                            status, entity,
                            opmObj.getCategory(),
                            clearMessage, alarmCode,
                            opmObj.getDisplayName(), eventType);
                }
            }
        // Written on every call, even when nothing changed, with error code 0, so the next poll
        // starts from this status and count.
        fmDBUtil.updateFileMonitorStatus(monitorId, instance, status, failureCount,
                0);
    }

    /**
     * Raises or clears the single collection-error alarm and stores the outcome. In the normal
     * state (5), a changed error code raises a DOWN event at status 2. In any other state, a
     * change of code either re-raises with the new message (nonzero code) or clears (code 0).
     */
    private void generateErrorEvent(Map genErrorMap, int dbErrorCode,
            int scriptErrorCode, boolean checkCond,
            FolderMonitorObject fmObj) {
        int  status;
        String alarmCode, alarmMessage, entity, eventType, instance;
        boolean checkRearmCond=false;
        String clearMessage=null;
        OpManagerObject opmObj = (OpManagerObject) fmObj.getOpmanagerObject();
        // The status arrives as a string because sendErrorMessages stores the row value through
        // toString.
        status = Integer.parseInt(genErrorMap.get("status").toString());
        alarmCode = (String) genErrorMap.get("alarmCode");
        alarmMessage = (String) genErrorMap.get("alarmMessage");
        entity = (String) genErrorMap.get("entity");
        instance = (String) genErrorMap.get("instance");
        eventType = (String) genErrorMap.get("eventType");
        // Example: stored code 0, status 5 and collected 5 raise DOWN and store status 2 with code
        // 5. A later poll with code 0 differs from 5 and clears it.
        if (status == 5) {
            if (checkCond) {
                // Error alarm codes use the MOID rather than the folder monitor id, so all folder
                // monitors of one device share this alarm code.
                alarmCode = alarmCode + "DOWN_" + fmObj.getMOID();
                status = 2;
                OpManagerServerUtil.generateEvent(
                        opmObj.getName(),
                        status, entity,
                        opmObj.getCategory(),
                        alarmMessage, alarmCode,
                        opmObj.getDisplayName(), eventType,
                        String.valueOf(fmObj.fileMonitorId));
                }
        } else {
            // Outside the normal state only a change of code matters; the same code again leaves
            // the alarm as it is.
            checkRearmCond = (dbErrorCode != scriptErrorCode);
                if (checkRearmCond) {
                    if (scriptErrorCode != 0) {
                        alarmCode = "FileFolderMonitor_ErrorMsg_" + "DOWN_" + fmObj.getMOID();
                        status = 2;
                        OpManagerServerUtil.generateEvent(
                                opmObj.getName(),
                                status, entity,
                                opmObj.getCategory(),
                                alarmMessage, alarmCode,
                                opmObj.getDisplayName(), eventType);
                    } else {
                        alarmCode = "FileFolderMonitor_ErrorMsg_" + "UP_" + fmObj.getMOID();
                        status = 5;
                        // The clear text is chosen by the stored code. Only these two codes have
                        // one, so clearing any other code sends a null message.
                        if (dbErrorCode == 70) {
                            clearMessage = NmsUtil.GetString("webclient.map.rearmmessage.wmiaunthenication.succeeded");
                        } else if (dbErrorCode == 462) {
                            clearMessage = NmsUtil.GetString("opm.monitoring.folderMonitor")+" - "+
                            fmObj.getMonitorName()+": "+
                            NmsUtil.GetString("webclient.map.rearmmessage.remotemachine.available");
                        }
                        OpManagerServerUtil.generateEvent(
                                opmObj.getName(),
                                status, entity,
                                opmObj.getCategory(),
                                clearMessage, alarmCode,
                                opmObj.getDisplayName(), eventType);
                    }
                }
        }
        // Status and error code are written for each folder monitor listed for the device, with
        // failure count 0. A sibling monitor's next poll therefore compares against the same
        // stored code.
        List folderLst = fmDBUtil.getFolderDetails(fmObj.getMOID());
        if (!folderLst.isEmpty()) {
            Iterator itr = folderLst.iterator();
            while (itr.hasNext()) {
                Properties tempProp = (Properties) itr.next();
                long monitorId = (Long.parseLong(tempProp
                                .getProperty("foldermonitorid")));
                fmDBUtil.updateFileMonitorStatus(monitorId, instance, status, 0,scriptErrorCode);
            }

        }
    }

    /**
     * Decides whether a raised alarm may clear. Existence and content use the same option encoding
     * as their thresholds. The numeric metrics compare against REARMVALUES with >=, <= or !=. Any
     * other instance, including FolderModified, or an unknown condition returns false.
     */
    private boolean compareRearmValues(Row rearmRow, String currVal, String instance) {
    	String rearmCond = null;
    	double rearmVal = Double.parseDouble(rearmRow.get("REARMVALUES").toString());
    	boolean checkRearmCond = false;
    	double value = 0;
    	String rearmValue = null;
		if (instance.equalsIgnoreCase("FolderExist")) {
			rearmValue = (rearmVal == 2.0) ? FileMonitorConstants.SELECT_FOLDER_DOES_NOT_EXITS
					: FileMonitorConstants.SELECT_FOLDER_EXITS;
			if (currVal != null) {
				checkRearmCond = (currVal
						.equalsIgnoreCase("Yes") && rearmValue
						.equalsIgnoreCase(FileMonitorConstants.SELECT_FOLDER_EXITS))
						|| (currVal
								.equalsIgnoreCase("No") && rearmValue
								.equalsIgnoreCase(FileMonitorConstants.SELECT_FOLDER_DOES_NOT_EXITS));
			}
		} else if (instance.equalsIgnoreCase("FolderSize")
				|| instance.equalsIgnoreCase("FileSize")
				|| instance.equalsIgnoreCase("FileCount")
				|| instance.equalsIgnoreCase("FileAge")) {
			rearmCond = (String) rearmRow.get("REARMCONDITION");
			// A null value compares as 0, but generateEvent ignores the result for null. Both
			// sides are raw stored numbers; example: rearm <= 100 with current 80 clears.
			if (currVal != null) {
				value = Double.parseDouble(currVal);
			}

			if (rearmCond.equals(">=")) {
				checkRearmCond = value >= rearmVal;
			} else if (rearmCond.equals("<=")) {
				checkRearmCond = value <= rearmVal;
			} else if (rearmCond.equals("!=")) {
				checkRearmCond = value != rearmVal;
			}
		} else if (instance.equalsIgnoreCase("FileContains")) {
			rearmValue = (rearmVal == 1.0) ? FileMonitorConstants.SELECT_NOT_CONTAINS
					: FileMonitorConstants.SELECT_CONTAINS;
			if (currVal != null) {
				checkRearmCond = (currVal
						.equalsIgnoreCase("True") && rearmValue
						.equalsIgnoreCase(FileMonitorConstants.SELECT_CONTAINS))
						|| (currVal
								.equalsIgnoreCase("False") && rearmValue
								.equalsIgnoreCase(FileMonitorConstants.SELECT_NOT_CONTAINS));
			}

		}
		return checkRearmCond;
    }
    
    /**
     * Reads the stored error code and the code reported by the collector, builds the error event
     * map, and passes both codes to generateErrorEvent.
     */
    private void sendErrorMessages(Map currentVal, FolderMonitorObject folderObject) {
        boolean checkCond=false;
        Map genErrorMap = new HashMap();
        int scriptErrorCode = 0;
        long monitorId = folderObject.getFolderMonitorID();
        Row statusRow = fmDBUtil.getFileMonitorStatusDetails(monitorId, "ErrorMsg");
        // The ErrorMsg status row is expected to exist; its errorcode is the last code stored by
        // generateErrorEvent.
        int dbErrorCode = Integer.parseInt(statusRow.get("errorcode")
                .toString());
        String alarmMessage = null;
        // No ErrorCode in the collected data counts as code 0 with no message, which can only
        // clear a stored error, never raise one.
        if ((String) currentVal.get("ErrorCode") != null) {
            scriptErrorCode = Integer.parseInt((String) currentVal.get("ErrorCode"));
            alarmMessage = FileMonitorUtil.getErrorDescription(scriptErrorCode,(String)currentVal.get("ErrorMsg"));
            genErrorMap.put("alarmMessage",NmsUtil.GetString("opm.monitoring.folderMonitor")+" - "+
                    folderObject.getMonitorName() +": "+alarmMessage);
            // In the normal state an alarm is raised only when the reported code differs from the
            // stored one.
            checkCond = (scriptErrorCode != dbErrorCode);
        }
        genErrorMap.put("status", statusRow.get("status").toString());
        genErrorMap.put("entity", "FileFolderMonitor_ErrorMsg_" + folderObject.getMOID());
        genErrorMap.put("alarmCode","FileFolderMonitor_ErrorMsg_");
        genErrorMap.put("eventType", "FolderMonitor Alarm");
        genErrorMap.put("instance", "ErrorMsg");
        // Code 76 skips error handling entirely, so on that poll neither an event is sent nor the
        // stored code changes.
        if(scriptErrorCode != 76){
        generateErrorEvent(genErrorMap, dbErrorCode, scriptErrorCode, checkCond,folderObject);
        }
    }

    /**
     * Gathers the stored status and failure count, the threshold settings, the optional rearm row
     * and the naming used by generateEvent. Example: instance FileCount with monitor 42 gives
     * entity FolderMonitor_FileCount_42 and the alarm code prefix FolderMonitor_FileCount_.
     */
    private Map setGenerateEventMap(Row statusRow, Row rearmRow, long monitorId,
            int threshFailure, int threshSeverity, String instanceName) throws Exception {
    	
        Map genThreshMap = new HashMap();
        String entityStr = "FolderMonitor_" + instanceName + "_";
        genThreshMap.put("status", (Integer) statusRow.get("status"));
        genThreshMap.put("failurecount", (Integer) statusRow.get("failurecount"));
        genThreshMap.put("threshFailure", threshFailure);
        genThreshMap.put("threshSeverity", threshSeverity);
        // The rearm row is left out when absent, so generateEvent reads null and keeps the alarm
        // raised.
        if (rearmRow != null) {
            genThreshMap.put("rearmRow", rearmRow);
        }
        genThreshMap.put("instance", instanceName);
        genThreshMap.put("entity", entityStr + monitorId);
        genThreshMap.put("alarmCode", entityStr);
        genThreshMap.put("eventType", "FolderMonitor Alarm");
        return genThreshMap;
    }

}
