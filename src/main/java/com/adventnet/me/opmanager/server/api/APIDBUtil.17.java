package com.adventnet.me.opmanager.server.api;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.util.NmsUtil;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Helpers that reduce sampled series to min, max, average, current and 95th-percentile values,
 * returned as Properties.
 */
public class APIDBUtil {	
	
	/**
	 * Sums up one series as rounded min, max, average, current and 95th-percentile strings. values
	 * must hold at least one element.
	 */
	public static Properties getMinMaxAvgValues(String seriesName, Double[] values, Double[] minValues, Double[] maxValues){
		int len = values.length;
		// Taken before the clone and sort, so it is the last sample in the caller's order. An
		// empty array throws here.
		double currVal = values[len - 1];
		double max=0 ,min= 0;
		// Sorting a clone leaves the caller's array in its order. The same holds for minValues and
		// maxValues below.
		values = values.clone();
		Properties prop = new Properties();
		Arrays.sort(values);
		// Integer arithmetic truncates: 20 samples give 19, 10 give 9, and a single sample gives
		// 0.
		int percLength = len * 95/100;
		// Nothing here counts negatives, so noOfNagativeVals stays 0 and every sample goes into
		// min, sum and average.
		int i=0, noOfNagativeVals = i;
		// When maxValues is given, minValues must be non-null and both must be non-empty. min and
		// max then come from those series instead of values.
		if(maxValues != null){
			minValues = minValues.clone();
			Arrays.sort(minValues);
			maxValues = maxValues.clone();
			Arrays.sort(maxValues);
			min = minValues[0];
			max = maxValues[maxValues.length-1]; 
		}else {
			min = values[noOfNagativeVals];
			max = values[len-1];
		}
		double sum=0;
		for( ; i < len; i++){
			sum += values[i];
		}
		double discardValuesFor95th = 0;
		// The percLength>0 test keeps i from starting at -1 when there are fewer than two samples;
		// the loop then adds nothing.
		for(i = percLength - 1; percLength>0 && i < len; i++){
			discardValuesFor95th += values[i];
		}
		double avg = sum/(len-noOfNagativeVals);
		double avg95th = 0;
		// With one sample, or no positive count left, avg95th stays 0 rather than being divided by
		// zero or a negative.
		if(len > 1 && (percLength  -  noOfNagativeVals) > 0 ){
			avg95th = (sum - discardValuesFor95th) /(percLength  -  noOfNagativeVals);
		}

		prop.setProperty("seriesName", seriesName);
		prop.setProperty("minVal", OpManagerServerUtil.roundOff(min)+"");
		prop.setProperty("maxVal", OpManagerServerUtil.roundOff(max)+"");
		prop.setProperty("avgVal", OpManagerServerUtil.roundOff(avg)+"");
		prop.setProperty("currVal", OpManagerServerUtil.roundOff(currVal)+"");
		prop.setProperty("95thperc", OpManagerServerUtil.roundOff(avg95th)+"");
		prop.setProperty("95thpercRawVal",avg95th+"");
		return prop;
	}
	
	/**
	 * Builds display strings for one interface series. Samples of -1 or below are left out of min,
	 * sum and average. If every sample is that low, only seriesName with a "totally down" suffix
	 * and avg "-1" are returned. When archiveTables names hourly or daily tables, min and max come
	 * from the database instead of the samples.
	 */
	public Properties getInterfaceMinMaxAvgValues(Long intfId, Map archiveTables, String seriesName, Double[] values, long startTime, long endTime, String inSpeed , String outSpeed, String unit){
		int len = values.length;
		double currVal = values[len - 1];
		values = values.clone();
		Properties prop = new Properties();
		Arrays.sort(values);
		int percLength = len * 95/100;
		int i = 0;
		// After sorting, i ends at the first value above -1, which is also the number of excluded
		// samples.
		for( ; i < len; i++){
			 if(values[i]>-1){
				 break;
			 }
		}
		if(i == len){
			seriesName += " -" + NmsUtil.GetString("webclient.devices.graph.totallydown");
			prop.setProperty("seriesName", seriesName);
			prop.setProperty("avg", "-1");
			return prop;
		}
		int noOfNegativeVals = i ;
		double min = values[noOfNegativeVals];
		double max = values[len-1];
		double sum=0;
		for( ; i < len; i++){
			sum += values[i];
		}
		double avg = (sum)/(len-noOfNegativeVals);
		double percentile_95th = values[0];
		// percLength is never negative and stays below len for any non-empty array, so the index
		// is always in range.
		if(percLength >= 0){
			percentile_95th = values[(percLength)];
		}
		double discardValuesFor95th = 0;
		for(i = percLength - 1; percLength>0 && i < len; i++){
			discardValuesFor95th += values[i];
		}
		double avg95th = 0;
		if(len > 1 && (percLength  -  noOfNegativeVals) > 0 ){
			avg95th = (sum - discardValuesFor95th) /(percLength  -  noOfNegativeVals);
		}
		// Only the combined series is capped at 100. "Rx Utilization" and "Tx Utilization" do not
		// start with "Utilization".
		if(seriesName.startsWith("Utilization")){
			min = min>100 ? 100 : min;
			max = max>100 ? 100 : max;
			percentile_95th = percentile_95th>100 ? 100 : percentile_95th;
			avg = avg>100 ? 100 : avg;
			avg95th = avg95th>100 ? 100 : avg95th;
		}
		String perc95thVal,perc95thAvg,avgVal,currValStr;
		perc95thVal = OpManagerUtil.getInstance().getFormattedIfSpeed(percentile_95th);
		avgVal  = OpManagerUtil.getInstance().getFormattedIfSpeed(avg);
		currValStr  = OpManagerUtil.getInstance().getFormattedIfSpeed(currVal);
		perc95thAvg = OpManagerUtil.getInstance().getFormattedIfSpeed(avg95th);
		String minCol = "", maxCol = "";
		boolean nonTraffic = true, isUtilization = false; 
		boolean hasDeltaTime = false;
		prop.setProperty("seriesName", seriesName);
		if(archiveTables.containsKey("ifHourly") || archiveTables.containsKey("ifDaily") || archiveTables.containsKey("IfHCHourly") || archiveTables.containsKey("IfHCDaily")){
			if(seriesName.startsWith("Rx Traffic") || seriesName.startsWith("InTraffic")){
				minCol = "MIN(INOCTETS_MIN*8*1000)";
				maxCol = "MAX(INOCTETS_MAX*8*1000)";
				
				getMinAndMaxValueForGraph(intfId, archiveTables, startTime, endTime, prop, minCol, true, true);
				getMinAndMaxValueForGraph(intfId, archiveTables, startTime, endTime, prop, maxCol, false, true);	
				
				// These keys exist only because the two calls above stored them in prop. A missing
				// key would throw a NullPointerException.
				double minVal = Double.parseDouble(prop.getProperty("min").trim());
				double maxVal = Double.parseDouble(prop.getProperty("max").trim());
				// Each figure gets a percentage suffix against the interface speed, giving text
				// such as "<formatted> ( 42.5 %)". inSpeed must parse as a long.
				prop.setProperty("maxVal", prop.getProperty("maxVal")+" ( "+ OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(maxVal, Long.parseLong(inSpeed)))+" %)");
				prop.setProperty("minVal", prop.getProperty("minVal")+" ( "+ OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(minVal, Long.parseLong(inSpeed)))+" %)");
				avgVal =avgVal+" ( "+ OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(avg, Long.parseLong(inSpeed)))+" %)";
				currValStr = currValStr+" ( "+ OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(currVal, Long.parseLong(inSpeed)))+" %)";
				perc95thVal = perc95thVal+" ( "+ OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(percentile_95th, Long.parseLong(inSpeed)))+" %)";
				perc95thAvg = perc95thAvg+" ( "+ OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(avg95th, Long.parseLong(inSpeed)))+" %)";
				nonTraffic = false;
			}else if(seriesName.startsWith("Tx Traffic") || seriesName.startsWith("OutTraffic")){
				minCol = "MIN(OUTOCTETS_MIN*8*1000)";
				maxCol = "MAX(OUTOCTETS_MAX*8*1000)";
				
				getMinAndMaxValueForGraph(intfId, archiveTables, startTime, endTime, prop, minCol, true, true);
				getMinAndMaxValueForGraph(intfId, archiveTables, startTime, endTime, prop, maxCol, false, true);	
				
				double minVal = Double.parseDouble(prop.getProperty("min").trim());
				double maxVal = Double.parseDouble(prop.getProperty("max").trim());
				prop.setProperty("maxVal", prop.getProperty("maxVal")+" ( "+ OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(maxVal, Long.parseLong(outSpeed)))+" %)");
				prop.setProperty("minVal", prop.getProperty("minVal")+" ( "+ OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(minVal, Long.parseLong(outSpeed)))+" %)");
				avgVal =avgVal+" ( "+ OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(avg, Long.parseLong(outSpeed)))+" %)";
				currValStr = currValStr+" ( "+ OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(currVal, Long.parseLong(outSpeed)))+" %)";
				perc95thVal = perc95thVal+" ( "+ OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(percentile_95th, Long.parseLong(outSpeed)))+" %)";
				perc95thAvg = perc95thAvg+" ( "+ OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(avg95th, Long.parseLong(outSpeed)))+" %)";
				nonTraffic = false;
			}else if(seriesName.equals("Total")){
                minCol = "MIN((INOCTETS_MIN+OUTOCTETS_MIN)*8*1000)";
                maxCol = "MAX((INOCTETS_MAX+OUTOCTETS_MAX)*8*1000)";
                getMinAndMaxValueForGraph(intfId, archiveTables, startTime, endTime, prop, minCol, true, true);
                getMinAndMaxValueForGraph(intfId, archiveTables, startTime, endTime, prop, maxCol, false, true);
				// get the utilisation values
        	    	String[] seriesNames = {"Utilization"};
        	    	// Speeds go through Long.parseLong, so a non-numeric speed throws before the
        	    	// expression is built. Adding 0.01 keeps the divisor nonzero when a speed is
        	    	// 0.
        	    	String expression = "round((((CAST(INOCTETS AS numeric)*8*1000*100)/(DELTATIME*("+Long.parseLong(inSpeed)+"+0.01)))+((CAST(OUTOCTETS AS numeric)*8*1000*100)/(DELTATIME*("+Long.parseLong(outSpeed)+"+0.01)))),2)";
        	    	// The Utilization entry of consolidatedValues supplies the percentages
        	    	// appended below.
        	    	Properties consolidatedValues = (Properties)((HashMap)getIntfGraphProperties(intfId, null, null, expression, seriesNames, startTime, endTime, false, inSpeed, outSpeed).get("consolidatedValues")).get("Utilization");
                prop.setProperty("maxVal", prop.getProperty("maxVal")+" ( "+ consolidatedValues.getProperty("maxVal")+" %)");
                prop.setProperty("minVal", prop.getProperty("minVal")+" ( "+ consolidatedValues.getProperty("minVal")+" %)");
                avgVal = avgVal+" ( "+ consolidatedValues.getProperty("avgVal")+" %)";
                currValStr = currValStr + " ( "+ consolidatedValues.getProperty("currVal")+" %)";
                perc95thVal = perc95thVal+" ( "+ consolidatedValues.getProperty("95thpercentileValue")+" %)";
                perc95thAvg = perc95thAvg+" ( "+ consolidatedValues.getProperty("95thperc")+" %)";
                nonTraffic = false;
            }
			// Only series not handled above reach this block. nonTraffic marks them.
			if(nonTraffic){
				if(seriesName.startsWith("Rx Bytes")){
					minCol = "INOCTETS_MIN";
					maxCol = "INOCTETS_MAX";
				}else if(seriesName.startsWith("Tx Bytes")){
					minCol = "OUTOCTETS_MIN";
					maxCol = "OUTOCTETS_MAX";
				}else if(seriesName.startsWith("Total Bytes")){
					minCol = "(INOCTETS_MIN+OUTOCTETS_MIN)";
					maxCol = "(INOCTETS_MAX+OUTOCTETS_MAX)";
				}else if(seriesName.startsWith("Rx Packets")){
					minCol = "(INUCAST_TIME_MIN+INERRORS_TIME_MIN+INDISCARDS_TIME_MIN+INUNKNOWNPROTOS_TIME_MIN+HCINMCAST_TIME_MIN+HCINBCAST_TIME_MIN)*1000";
					maxCol = "(INUCAST_TIME_MAX+INERRORS_TIME_MAX+INDISCARDS_TIME_MAX+INUNKNOWNPROTOS_TIME_MAX+HCINMCAST_TIME_MAX+HCINBCAST_TIME_MAX)*1000";
					hasDeltaTime = true;
				}else if(seriesName.startsWith("Tx Packets")){
					minCol = "(OUTUCAST_TIME_MIN+HCOUTMCAST_TIME_MIN+HCOUTBCAST_TIME_MIN)*1000";
					maxCol = "(OUTUCAST_TIME_MAX+HCOUTMCAST_TIME_MAX+HCOUTBCAST_TIME_MAX)*1000";
					hasDeltaTime = true;
				}else if(seriesName.startsWith("Rx Utilization")){
					minCol = "(INOCTETS_MIN/("+inSpeed+"+0.01))*8*1000*100";
					maxCol = "(INOCTETS_MAX/("+inSpeed+"+0.01))*8*1000*100";
					hasDeltaTime = true;
				}else if(seriesName.startsWith("Tx Utilization")){
					minCol = "(OUTOCTETS_MIN/("+outSpeed+"+0.01))*8*1000*100";
					maxCol = "(OUTOCTETS_MAX/("+outSpeed+"+0.01))*8*1000*100";
					hasDeltaTime = true;
				}else if(seriesName.startsWith("Utilization")){
					minCol = "((INOCTETS_MIN/("+inSpeed+"+0.01))+(OUTOCTETS_MIN/("+outSpeed+"+0.01)))*8*1000*100";
					maxCol = "((INOCTETS_MAX/("+inSpeed+"+0.01))+(OUTOCTETS_MAX/("+outSpeed+"+0.01)))*8*1000*100";
					hasDeltaTime = true;
					isUtilization = true;
				}else if(seriesName.startsWith("Rx Errors")){
					minCol = "INERRORS_TIME_MIN*100";
					maxCol = "INERRORS_TIME_MAX*100";
				}else if(seriesName.startsWith("Tx Errors")){
					minCol = "OUTERRORS_TIME_MIN*100";
					maxCol = "OUTERRORS_TIME_MAX*100";
				}else if(seriesName.startsWith("Total Errors")){
					minCol = "(INERRORS_PKTS_MIN+OUTERRORS_PKTS_MIN)*100";
					maxCol = "(INERRORS_PKTS_MAX+OUTERRORS_PKTS_MAX)*100";
				}else if(seriesName.startsWith("Rx Discards")){
					minCol = "INDISCARDS_TIME_MIN*100";
					maxCol = "INDISCARDS_TIME_MAX*100";
				}else if(seriesName.startsWith("Tx Discards")){
					minCol = "OUTDISCARDS_TIME_MIN*100";
					maxCol = "OUTDISCARDS_TIME_MAX*100";
				}else if(seriesName.startsWith("Total Discards")){
					minCol = "(INDISCARDS_PKTS_MIN+OUTDISCARDS_PKTS_MIN)*100";
					maxCol = "(INDISCARDS_PKTS_MAX+OUTDISCARDS_PKTS_MAX)*100";				
				}else{
					prop.setProperty("minVal", OpManagerUtil.getInstance().getFormattedIfSpeed(min));
					prop.setProperty("maxVal", OpManagerUtil.getInstance().getFormattedIfSpeed(max));
				}
				
				// Byte, error and discard columns are multiplied by DELTATIME before aggregation,
				// so "INOCTETS_MIN" becomes "MIN(INOCTETS_MIN*DELTATIME)". Packet and utilization
				// columns are aggregated as they are.
				if(!hasDeltaTime){
					minCol += "*DELTATIME";
					maxCol += "*DELTATIME";
				}
				minCol = "MIN("+minCol+")";
				maxCol = "MAX("+maxCol+")";
				
				getMinAndMaxValueForGraph(intfId, archiveTables, startTime, endTime, prop, minCol, true, hasDeltaTime, isUtilization);
				getMinAndMaxValueForGraph(intfId, archiveTables, startTime, endTime, prop, maxCol, false, hasDeltaTime, isUtilization);	
			}
		}else{
			// Without archive tables, min and max are taken from the in-memory samples and stored
			// both raw and formatted.
			prop.setProperty("min", min+"");
			prop.setProperty("max", max+"");
			prop.setProperty("minVal", OpManagerUtil.getInstance().getFormattedIfSpeed(min));
			prop.setProperty("maxVal", OpManagerUtil.getInstance().getFormattedIfSpeed(max));
			if(seriesName.startsWith("Rx Traffic") || seriesName.startsWith("InTraffic")){
				prop.setProperty("maxVal", prop.getProperty("maxVal")+" ( "+ OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(max, Long.parseLong(inSpeed)))+" %)");
				prop.setProperty("minVal", prop.getProperty("minVal")+" ( "+ OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(min, Long.parseLong(inSpeed)))+" %)");
				avgVal =avgVal+" ( "+ OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(avg, Long.parseLong(inSpeed)))+" %)";
				currValStr = currValStr+" ( "+ OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(currVal, Long.parseLong(inSpeed)))+" %)";
				perc95thVal = perc95thVal+" ( "+ OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(percentile_95th, Long.parseLong(inSpeed)))+" %)";
				perc95thAvg = perc95thAvg+" ( "+ OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(avg95th, Long.parseLong(inSpeed)))+" %)";
			}else if(seriesName.startsWith("Tx Traffic") || seriesName.startsWith("OutTraffic")){
				prop.setProperty("maxVal", prop.getProperty("maxVal")+" ( "+ OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(max, Long.parseLong(outSpeed)))+" %)");
				prop.setProperty("minVal", prop.getProperty("minVal")+" ( "+ OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(min, Long.parseLong(outSpeed)))+" %)");
				avgVal =avgVal+" ( "+ OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(avg, Long.parseLong(outSpeed)))+" %)";
				currValStr = currValStr+" ( "+ OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(currVal, Long.parseLong(outSpeed)))+" %)";
				perc95thVal = perc95thVal+" ( "+ OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(percentile_95th, Long.parseLong(outSpeed)))+" %)";
				perc95thAvg = perc95thAvg+" ( "+ OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(avg95th, Long.parseLong(outSpeed)))+" %)";
			}
			else if(seriesName.equals("Total")){
				// get the utilisation values
				String[] seriesNames = {"Utilization"};
				String expression = "round((((CAST(INOCTETS AS numeric)*8*1000*100)/(DELTATIME*("+Long.parseLong(inSpeed)+"+0.01)))+((CAST(OUTOCTETS AS numeric)*8*1000*100)/(DELTATIME*("+Long.parseLong(outSpeed)+"+0.01)))),2)";
				Properties consolidatedValues = (Properties)((HashMap)getIntfGraphProperties(intfId, null, null, expression, seriesNames, startTime, endTime, false, inSpeed, outSpeed).get("consolidatedValues")).get("Utilization");
				prop.setProperty("maxVal", prop.getProperty("maxVal")+" ( "+ consolidatedValues.getProperty("maxVal")+" %)");
				prop.setProperty("minVal", prop.getProperty("minVal")+" ( "+ consolidatedValues.getProperty("minVal")+" %)");
				avgVal = avgVal+" ( "+ consolidatedValues.getProperty("avgVal")+" %)";
				currValStr = currValStr + " ( "+ consolidatedValues.getProperty("currVal")+" %)";
				perc95thVal = perc95thVal+" ( "+ consolidatedValues.getProperty("95thpercentileValue")+" %)";
				perc95thAvg = perc95thAvg+" ( "+ consolidatedValues.getProperty("95thperc")+" %)";
			} 
		}
		prop.setProperty("avgVal", avgVal);
		prop.setProperty("currVal", currValStr);
		prop.setProperty("95thperc", perc95thAvg);
		// This is the rounded avg95th without the unit or percentage text.
		prop.setProperty("95thpercVal", OpManagerServerUtil.roundOff(avg95th)+"");
		prop.setProperty("95thpercentileValue", perc95thVal);
		// Only a setting equal to "true", ignoring case, selects percentile_95th. Absent or other
		// values fall back to avg95th.
		boolean use95hPercentileValue = "true".equalsIgnoreCase((String)OpManagerServerUtil.systemSettingsProps.get("LINE_95TH_PERCENTILE_VALUE"));
		if(use95hPercentileValue){
			prop.setProperty("95thpercRawVal",percentile_95th+"");
		}else{
			prop.setProperty("95thpercRawVal",avg95th+"");
		}
		return prop;
	}
	
	/**
	 * Same as the nine-argument form with isUtilization false.
	 */
	private void getMinAndMaxValueForGraph(Long intfId, Map archiveTables, long startTime, long endTime, Properties prop, String columns, boolean isMin, boolean hasDeltaTime){
		getMinAndMaxValueForGraph(intfId, archiveTables, startTime, endTime, prop, columns, isMin, hasDeltaTime, false);		
	}
	
}
