package com.adventnet.me.opmanager.server.filefolder;

import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.ProcessOutput;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.extranet.utils.server.WindowsScriptExecuter;
import com.adventnet.nms.util.NmsUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Runs the file and folder scripts (File.vbs, Folder.vbs) on the monitored Windows hosts, reads
 * their "name=value" output, and converts sizes (kept in bytes) and ages (kept in minutes) to and
 * from the units the thresholds are given in.
 */
public class FileMonitorUtil implements FileMonitorConstants
{
	private static FileMonitorUtil util = null;

	private static final String[] DATE_FORMATS = {"yyyyMMddHHmmss", "M/d/yyyy h:mm:ss a", "M/d/yyyy H:mm:ss", "dd-MM-yyyy HH:mm:ss", "yyyy-MM-dd HH:mm:ss"};

	private FileMonitorUtil()
	{
	}

	public static synchronized FileMonitorUtil getInstance()
	{
		if(util == null) {
			util = new FileMonitorUtil();
		}
		return util;
	}

	// ---------------------------------------------------------------- units

	/** How many base units (bytes or minutes) one of the unit is; 1 for an unknown unit. */
	static double factor(String units)
	{
		if(units != null) {
			// Sizes are matched before ages, so a unit name found in both lists counts as a size.
			for(int i = 0; i < FILE_SIZE_THRM_MEASURE.length; i++) {
				if(units.trim().equalsIgnoreCase(FILE_SIZE_THRM_MEASURE[i])) {
					// The size unit at index i is 1024^i bytes; index 2, for example, is 1,048,576
					// bytes.
					return Math.pow(1024, i);
				}
			}
			// Ages are kept in minutes, so the factors are minute 1, hour 60 and day 1440.
			// FILE_AGE_THRM_MEASURE must list its units in this order.
			double[] ageFactors = {1, 60, 60 * 24};
			for(int i = 0; i < FILE_AGE_THRM_MEASURE.length; i++) {
				if(units.trim().equalsIgnoreCase(FILE_AGE_THRM_MEASURE[i])) {
					return ageFactors[i];
				}
			}
		}
		// A null or unknown unit leaves the value as it is.
		return 1;
	}

	/** A stored size or age (bytes or minutes) in the units it was given in. */
	public static Double restoreConversionData(Double value, String instance, String units)
	{
		if(value == null) {
			return Double.valueOf(0);
		}
		// Rounds half up to two decimals: 1000 bytes in the unit at index 1 is 0.9765625, shown as
		// 0.98.
		return Double.valueOf(BigDecimal.valueOf(value.doubleValue() / factor(units)).setScale(2, RoundingMode.HALF_UP).doubleValue());
	}

	/** A size or age in the units, cut to two decimals, so that equal amounts in the unit compare equal. */
	public double highLevelConversion(double value, String units)
	{
		// Truncates rather than rounds: 1000 bytes in the unit at index 1 gives 0.97 here but 0.98
		// from restoreConversionData.
		return BigDecimal.valueOf(value / factor(units)).setScale(2, RoundingMode.DOWN).doubleValue();
	}

	public Double highLevelConversion(Double value, String units)
	{
		return Double.valueOf(highLevelConversion(value == null ? 0 : value.doubleValue(), units));
	}

	/** A value of the instance as shown: sizes and ages in their largest whole unit, counts as they are. */
	public String conversionForDisplayFormat(double value, String instance)
	{
		DecimalFormat df = new DecimalFormat("0.##");
		if(FILE_SIZE.equals(instance) || FOLDER_SIZE.equals(instance)) {
			int i = 0;
			// Moves up while the value reaches one of the next unit and stops at the last unit.
			// 1536 bytes gives 1.5 in the unit at index 1. A negative value stays in bytes.
			while(i < FILE_SIZE_THRM_MEASURE.length - 1 && value >= Math.pow(1024, i + 1)) {
				i++;
			}
			return df.format(value / Math.pow(1024, i)) + " " + FILE_SIZE_THRM_MEASURE[i];
		}
		if(FILE_AGE.equals(instance)) {
			double[] ageFactors = {1, 60, 60 * 24};
			int i = 0;
			// 90 minutes gives 1.5 in the unit at index 1, and 2880 minutes gives 2 in the unit at
			// index 2.
			while(i < ageFactors.length - 1 && value >= ageFactors[i + 1]) {
				i++;
			}
			return df.format(value / ageFactors[i]) + " " + FILE_AGE_THRM_MEASURE[i];
		}
		return df.format(value);
	}

	/** The script's date in milliseconds; -1 when it is in none of the known forms. */
	public long convertDateintoMilliseconds(String date)
	{
		if(date == null) {
			return -1;
		}
		String value = date.trim();
		// A 14-digit stamp followed by a dot and more text is cut to its 14 digits, so that the
		// first format fits it.
		if(value.length() > 14 && value.matches("\\d{14}\\..*")) {
			value = value.substring(0, 14);
		}
		for(String format : DATE_FORMATS) {
			try {
				// A new parser is made on every call because SimpleDateFormat keeps state and must
				// not be shared between threads. Dates are read in the server's default time zone.
				SimpleDateFormat sdf = new SimpleDateFormat(format);
				// Strict parsing makes a form that does not fit fail, so the next one is tried.
				// The first form that parses wins.
				sdf.setLenient(false);
				return sdf.parse(value).getTime();
			} catch(Exception e) {
			}
		}
		OpManagerLogger.printLog(4, "FileMonitorUtil : date not understood: " + date);
		return -1;
	}

	/** The text of a script error: the script's own message, else the text of its code. */
	public static String getErrorDescription(int errorCode, String errorMsg)
	{
		// A blank message falls back to the text of the code.
		if(errorMsg != null && !errorMsg.trim().equals("")) {
			return errorMsg.trim();
		}
		return NmsUtil.GetString("webclient.filemonitor.scripterror") + " " + errorCode;
	}

	public static String getErrorDescription(Integer errorCode, String errorMsg)
	{
		// A null code is reported as -1.
		return getErrorDescription(errorCode == null ? -1 : errorCode.intValue(), errorMsg);
	}

	/** The choices the threshold form of a file (FILE) or folder (FOLDER) monitor offers. */
	public Map intializeFormElements(String monitorType)
	{
		Map elements = new HashMap();
		elements.put("thresholdConditions", FILE_THRM_CONDS);
		elements.put("sizeUnits", FILE_SIZE_THRM_MEASURE);
		elements.put("ageUnits", FILE_AGE_THRM_MEASURE);
		elements.put("severities", FILE_ALARM_SEVERITY);
		elements.put("consecutiveTimes", CONSECUTIVE_TIMES);
		// Only folder monitors get the filter conditions.
		if(MONITOR_TYPE_FOLDER.equals(monitorType)) {
			elements.put("existConditions", FOLDER_EXIST_THRM_CONDS);
			elements.put("filterConditions", FILTER_FILE_EXIST_THRM_CONDS);
			elements.put("pollInterval", FOLDER_MONITOR_INTERVAL);
		} else {
			elements.put("existConditions", FILE_EXIST_THRM_CONDS);
			elements.put("pollInterval", FILE_MONITOR_INTERVAL);
		}
		return elements;
	}

	// ---------------------------------------------------------------- scripts

	/** Whether the device is this host, where the scripts run without credentials. */
	public boolean getLocalHostOrRemote(OpManagerObject opmObj)
	{
		return new WindowsScriptExecuter().isResourceLocalHost(opmObj.getName());
	}

	private Hashtable run(String target, HRDetails hrd, String scriptName, Object args)
	{
		WindowsScriptExecuter wse = new WindowsScriptExecuter();
		Hashtable commands = new Hashtable();
		commands.put(scriptName, new Vector());
		boolean local = wse.isResourceLocalHost(target);
		// On this host, and when the details are missing, the user and password are sent empty.
		String user = local || hrd == null || hrd.getUserName() == null ? "" : hrd.getUserName();
		String password = local || hrd == null || hrd.getPassWord() == null ? "" : hrd.getPassWord();
		// Arguments must be a Hashtable or a Vector. Anything else fails the cast.
		Hashtable output = args instanceof Hashtable ? wse.executeCommands(target, user, password, commands, (Hashtable)args) : wse.executeCommands(target, user, password, commands, (Vector)args);
		// Callers never get null; a run without output gives an empty table.
		return output == null ? new Hashtable() : output;
	}

	/** Runs the folder script on the device with the named arguments (folderPath, operation, ...). */
	public Hashtable executeVBScripting(OpManagerObject opmObj, HRDetails hrd, Hashtable args)
	{
		return run(opmObj.getName(), hrd, VBSCRIPT_FOLDER, args);
	}

	/** Runs the script on the host (its DNS name) for the path and operation (1 exists, 2 all attributes). */
	public Hashtable executeVBScripting(String dnsName, OpManagerObject opmObj, HRDetails hrd, String path, String scriptName, int operation)
	{
		Vector args = new Vector();
		args.addElement(path);
		args.addElement(String.valueOf(operation));
		return run(dnsName != null ? dnsName : opmObj.getName(), hrd, scriptName, args);
	}

	/**
	 * The values the script wrote ("name=value" lines) by name. A script that did not run gives
	 * its error as ErrorCode and ErrorMsg.
	 */
	public Map getMonitorvalues(Hashtable dataFetchHash)
	{
		Map values = new HashMap();
		// An ErrorMsg at the top level means the whole run failed, so no output is read.
		Object error = dataFetchHash.get("ErrorMsg");
		if(error != null) {
			values.put("ErrorCode", "-1");
			values.put("ErrorMsg", error.toString());
			return values;
		}
		for(Enumeration en = dataFetchHash.elements(); en.hasMoreElements();) {
			Object o = en.nextElement();
			if(!(o instanceof ProcessOutput)) {
				continue;
			}
			ProcessOutput output = (ProcessOutput)o;
			// A failed output records its error and the loop goes on. The other outputs' values
			// are still returned, and the last failure's message is kept.
			if(!output.getCollectedStatus()) {
				values.put("ErrorCode", "-1");
				values.put("ErrorMsg", String.valueOf(output.getErrorMessage()));
				continue;
			}
			for(Object line : output.getOutputData()) {
				String text = String.valueOf(line);
				int eq = text.indexOf('=');
				// Lines without '=' or with nothing before it are skipped. Only the first '='
				// splits, so a value may itself contain '='. A repeated name keeps its last value.
				if(eq > 0) {
					values.put(text.substring(0, eq).trim(), text.substring(eq + 1).trim());
				}
			}
		}
		return values;
	}

	/**
	 * For a device monitored through its agent: the agent answers for the file on its next
	 * report, so until then the check gives the error that no answer came.
	 */
	public Map checkFileExistsUsingAgent(String deviceName, String monitorId, String filePath)
	{
		Map values = new HashMap();
		// Always an error, whatever the device and file.
		values.put("ErrorCode", "-1");
		values.put("ErrorMsg", NmsUtil.GetString("webclient.filemonitor.agent.noresponse"));
		OpManagerLogger.printLog(4, "FileMonitorUtil : no answer yet from the agent of " + deviceName + " for " + filePath);
		return values;
	}
}
