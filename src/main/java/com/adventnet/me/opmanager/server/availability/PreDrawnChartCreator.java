/*
 * Draws stacked-bar availability distribution charts at four fixed pixel sizes and keeps a short
 * rolling list of generated chart file names for each size. The singleton constructor gives each
 * "WxH" key in dimensionVsChartlist its own empty Vector. drawCharts then loops over the sizes: it
 * fills the graph properties, asks AvailRepGenerator for a time query and a chart, deletes the
 * oldest file once two are held, and appends the new name. The lists live in public static fields
 * that drawCharts changes under the instance lock.
 */
package com.adventnet.me.opmanager.server.availability;

import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

public class PreDrawnChartCreator {
	
	private static PreDrawnChartCreator handle = null;
	
	/**
	 * Row 0 holds widths and row 1 holds heights, so column i gives one size; column 0 yields the
	 * key "700x200". Columns line up by index with timePeriod.
	 */
	private static final String[][] graphDim = {{"700","505","395","300",},{"200","200","200","200"}};
	/**
	 * "$dimension" is replaced per size in drawCharts, giving for example
	 * .../distribution/505x200/current.
	 */
	private static final String currentChartDir = NmsUtil.AIM_ROOT+File.separator+"PredrawnCharts"+File.separator+"availability"+File.separator+"distribution"+File.separator+"$dimension"+File.separator+"current";
	
	/**
	 * The entry at index i is passed to getTimeQuery for the chart size in graphDim column i, so
	 * it needs at least as many entries as graphDim has columns.
	 */
	private static final String[] timePeriod = {"5","3","16","16"};

	/**
	 * After construction this points at the last size's list, and drawCharts re-points it to each
	 * size's list in turn.
	 */
	public static Vector currentAvailCharts = null;
	public static Hashtable dimensionVsChartlist = null;
	
	public static synchronized PreDrawnChartCreator getInstance(){
		if(handle == null){
			handle = new PreDrawnChartCreator(); 
		}
		return handle; 
	}
	
	private PreDrawnChartCreator(){
		dimensionVsChartlist = new Hashtable();
		for(int i=0;i<graphDim[0].length;i++){
			// A fresh Vector on each pass gives every size its own list instead of one shared
			// list.
			currentAvailCharts = new Vector();
			dimensionVsChartlist.put(graphDim[0][i]+"x"+graphDim[1][i], currentAvailCharts);
		}
	}
	
	
	public synchronized void drawCharts(){
		
		TimeObject timeQuery = null;
		// One Properties object is reused for all sizes, and every key is set again on each pass,
		// so no value carries over from the previous size.
		Properties graphProp = new Properties();
		AvailRepGenerator availRepGenHandler = AvailRepGenerator.getInstance();
		
		for(int i=0;i<graphDim[0].length;i++){
			// The dollar sign is escaped because an unescaped "$" is an end anchor in a regular
			// expression.
			String destDir =  Pattern.compile("\\$dimension").matcher(currentChartDir).replaceAll(graphDim[0][i]+"x"+graphDim[1][i]);
			graphProp.setProperty("graphType", "StackedBar3D");
			graphProp.setProperty("WIDTH",graphDim[0][i]);;
		    graphProp.setProperty("OpenInNewWindow", "true");
		    graphProp.setProperty("HEIGHT", graphDim[1][i]);
		    graphProp.setProperty("drawCategory","TOP");
			graphProp.setProperty("destinationDir", destDir);
         
			currentAvailCharts = (Vector)dimensionVsChartlist.get(graphDim[0][i]+"x"+graphDim[1][i]);
			timeQuery = AvailRepGenerator.getInstance().getTimeQuery(timePeriod[i],"12",null);
			String chartName = availRepGenHandler.createDistributionChart(graphProp,null,null,timeQuery);
			// keep at most two charts per dimension; drop the oldest file
			if(!currentAvailCharts.isEmpty() && (currentAvailCharts.size() == 2)){
				// Names are appended at the end, so index 0 is the oldest: [a,b] loses a and its
				// file, and after the add the list is [b,c].
				String oldChart = (String)currentAvailCharts.remove(0);
				if(oldChart != null){
					File oldChartToDelete = new File(destDir+File.separator+oldChart);
					if(oldChartToDelete.exists()){
						oldChartToDelete.delete();
					}
				}
			}
			currentAvailCharts.add(chartName);
			dimensionVsChartlist.put(graphDim[0][i]+"x"+graphDim[1][i], currentAvailCharts);
			
		}
		
		
		
	}
}
