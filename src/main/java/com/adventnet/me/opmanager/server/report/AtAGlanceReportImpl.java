/*
 * Builds per-device report charts for a fixed time window, either as PNG files rendered with
 * JFreeChart or, when isFluidicV2 is set, as raw time series. The constructor loads the device's
 * data-collection properties, re-keys them by policy name and picks the dial and category graph
 * lists that the other methods read. getChart walks the common graphs, then the category graphs;
 * each one resolves to a poll-data key, fetches values between startTime and endTime, and stores a
 * filename, a data vector or "NODATA" under its title. The two getSnapshotGraphs methods do
 * similar work for the dials, and getZChartData reshapes fluidic results into series lists.
 */
package com.adventnet.me.opmanager.server.report;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.chart.AreaXYChart;
import com.adventnet.me.opmanager.chart.LineXYChart;
import com.adventnet.me.opmanager.chart.OpManagerServletUtilities;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.AvailabilityQueryGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.commlayer.RequestDispatcher;
import com.adventnet.me.opmanager.server.util.AtAGlanceReportParser;
import com.adventnet.me.opmanager.server.util.DataCollectionForDevice;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.SnapshotDialsHandler;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.ipmi.IPMIConstants;
import com.calvodex.opmanager.nutanix.NutanixConstants;

import java.awt.Color;
import java.awt.Font;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.swing.ImageIcon;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.DateRange;
import org.jfree.data.Range;
import org.jfree.data.XYSeries;
import org.jfree.data.XYSeriesCollection;

/**
 * Each instance serves one device and one time window, both fixed at construction; the fields
 * below are filled by the constructor and then only read by the report methods, apart from the
 * per-call Properties they build.
 */
public class AtAGlanceReportImpl {
    /**
     * Data-collection properties of the device, keyed by data name; each value is a Properties
     * with keys such as policyName, DISPLAYNAME, YAXISTEXT, name, type and oid, read when a
     * graph's poll request is built.
     */
    private Properties dProps = null;
    /**
     * The same entries re-keyed by policy name (see getPolicyNamesVsNamesAndDispNames); a graph or
     * dial whose name is missing here is skipped or reported as "NODATA".
     */
    private Properties policyNameProps = null;
    /**
     * Hashtables holding graphName, renderingProps and graphProps for the graphs drawn for every
     * device, visited in list order.
     */
    private ArrayList commonGraphsList = null;
    /**
     * Category graphs keyed by graph name; null when the parser has none for the category, in
     * which case getChart adds only the common graphs.
     */
    private Hashtable nonSnapshotGraphsProps = null;
    /**
     * Dial list of Properties, each with an optional pollKey list and a displayName; both snapshot
     * methods walk it by position.
     */
    private Vector snapshotDialGraphProps = null;
    private String deviceName = null;
    /**
     * Time-range name; "custom" in any case makes the snapshot and availability queries use
     * startTime and endTime, and other values are mapped to codes in constructTimeQuery.
     */
    private String domainRange = null;
    private OpManagerObject deviceObject = null;
    /**
     * Seven localized interface table headers set by initializeHeaders and returned with the
     * interface data.
     */
    private ArrayList localizedColumnsForSpecialcases = null;
    private PrintWriter writer = null;
    private HttpSession session = null;
    private HttpServletRequest request = null;
    private ArrayList forKbps = null;
    /**
     * Report window bounds, used as epoch milliseconds when they are turned into Date objects and
     * axis ranges.
     */
    private long startTime = 0;
    private long endTime =0;
    private TopoAPI topoAPI = (TopoAPI)OpManagerServerUtil.getAPI("TopoAPI");
    /**
     * Pixel size of every PNG chart saved by generateLineChart and generateAreaChart.
     */
    private static final int WIDTH = 280;
    private static final int HEIGHT = 170;
    /**
     * Comma-separated RGB triples; getSnapshotGraphs(LinkedHashMap, boolean) picks one by the
     * dial's position in the list, so the first three dials get these colors in order.
     */
    private String[] colorCode = {"250,199,87","94,117,178","252,77,38"};

    private String[] statsDataKeys = {"InterfaceInUtilization","InterfaceOutUtilization","InterfaceInOctets","InterfaceOutOctets","Errors"};
    private APIDBUtil dbUtil = null;
    /**
     * Reads everything the report needs up front. The order matters: policyNameProps is derived
     * from dProps, and the dial and graph lists depend on the device object's category and virtual
     * type. session and writer may be null; availability then falls back to the super-admin user
     * and chart image maps are not written.
     */
    public AtAGlanceReportImpl(String deviceName, long startTime,long endTime,HttpSession session, PrintWriter writer, HttpServletRequest request, String domainRange){
        this.deviceName = deviceName;
        this.domainRange = domainRange;
        this.startTime = startTime;
        this.endTime = endTime;
        this.session = session;
        this.request  = request;
        this.writer = writer;
        dbUtil = APIDBUtil.getInstance();
        dProps = DataCollectionForDevice.getInstance().getAllDataCollPropsAssociatedWithAgent_New(deviceName, null, null);
        // Must follow the dProps load, since it only re-keys those entries.
        policyNameProps = getPolicyNamesVsNamesAndDispNames(dProps);
        commonGraphsList = AtAGlanceReportParser.getInstance().getCommonToAllGraphsProps();
        try{
            deviceObject =  (OpManagerObject)topoAPI.getByName(deviceName);
        }catch(Exception noMoException){
            noMoException.printStackTrace();
        }
        // The category drives the dial list, the category graph list and, in
        // getInterfaceDataForGraph, the status-poll policy name built for ResponseTime.
        String category = deviceObject.getCategory();
        String vType = deviceObject.getVirtualType();
        // A null or empty virtual type, or one of the types listed here, takes its dials from the
        // category and device type; any other virtual type gets the fixed CPU and memory pair from
        // getVirtualGraphs. The null test comes first so the equalsIgnoreCase calls never see
        // null.
        if(vType==null || "".equals(vType) ||  vType.equalsIgnoreCase("OPM-DEVICE")|| vType.equalsIgnoreCase("VMware-vCenter") || (vType.indexOf(IPMIConstants.ipmi_VIRTUAL_TYPE)!= -1)){
            snapshotDialGraphProps = SnapshotDialsHandler.getInstance().getDials(category, deviceObject.getType());
        }else{
            snapshotDialGraphProps = getVirtualGraphs(vType);
        }
        nonSnapshotGraphsProps = AtAGlanceReportParser.getInstance().getNonSnapshotGraphsForCategory(category);
        // Header labels are built last; nothing above reads them.
        initializeHeaders();
    }


    /**
     * Returns a CPU entry followed by a memory entry. Each entry holds a "pollKey" list with a
     * single key and a "displayName" ending in the protocol in brackets. For a type not matched
     * below, both entries are empty Properties with no "pollKey", which the dial loops skip.
     */
    public Vector getVirtualGraphs(String type){
        Vector toReturn = new Vector();
        String cpuUtil = NmsUtil.GetString("webclient.devices.details.cpu");
        String memUtil = NmsUtil.GetString("webclient.devices.details.mem");
        Properties cpuUtilization = new Properties();
        Properties memUtilization = new Properties();
        // Matching ignores case, so any casing of a listed type name selects the same branch.
        if(type.equalsIgnoreCase("VMware-Host")){
            cpuUtilization.put("pollKey",Arrays.asList(new String[]{"VMware-hostCPUUtilization"}));
            cpuUtilization.setProperty("displayName",cpuUtil+" ["+"VIWebService"+"]");
            memUtilization.put("pollKey",Arrays.asList(new String[]{"VMware-hostMemoryUtilization"}));
            memUtilization.setProperty("displayName",memUtil+" ["+"VIWebService"+"]");
        }else if(type.equalsIgnoreCase("VMware-VM")){
            cpuUtilization.put("pollKey",Arrays.asList(new String[]{"VMware-vmCPUUtilization"}));
            cpuUtilization.setProperty("displayName",cpuUtil+" ["+"VIWebService"+"]");
            memUtilization.put("pollKey",Arrays.asList(new String[]{"VMware-vmMemoryUtilization"}));
            memUtilization.setProperty("displayName",memUtil+" ["+"VIWebService"+"]");
        }else if(type.equalsIgnoreCase("Xen-Host")){
            cpuUtilization.put("pollKey",Arrays.asList(new String[]{"Xen-hostCPUUtilization"}));
            cpuUtilization.setProperty("displayName",cpuUtil+" ["+"XenService"+"]");
            memUtilization.put("pollKey",Arrays.asList(new String[]{"Xen-hostMemoryUtilization"}));
            memUtilization.setProperty("displayName",memUtil+" ["+"XenService"+"]");
        }else if(type.equalsIgnoreCase("Xen-VM")){
            cpuUtilization.put("pollKey",Arrays.asList(new String[]{"Xen-vmCPUUtilization"}));
            cpuUtilization.setProperty("displayName",cpuUtil+" ["+"XenService"+"]");
            memUtilization.put("pollKey",Arrays.asList(new String[]{"Xen-vmMemoryUtilization"}));
            memUtilization.setProperty("displayName",memUtil+" ["+"XenService"+"]");
        }else if(type.equalsIgnoreCase("HyperV-Host")){
            cpuUtilization.put("pollKey",Arrays.asList(new String[]{"HyperV-hostCPUUtilization"}));
            cpuUtilization.setProperty("displayName",cpuUtil+" ["+"VIWMI"+"]");
            memUtilization.put("pollKey",Arrays.asList(new String[]{"HyperV-hostMemoryUtilization"}));
            memUtilization.setProperty("displayName",memUtil+" ["+"VIWMI"+"]");
        }else if(type.equalsIgnoreCase("HyperV-VM")){
            cpuUtilization.put("pollKey",Arrays.asList(new String[]{"HyperV-vmCPUUtilization"}));
            cpuUtilization.setProperty("displayName",cpuUtil+" ["+"VIWMI"+"]");
            memUtilization.put("pollKey",Arrays.asList(new String[]{"HyperV-vmMemoryUtilization"}));
            memUtilization.setProperty("displayName",memUtil+" ["+"VIWMI"+"]");
        }
        else if(type.equalsIgnoreCase(NutanixConstants.nutanix_CLUSTER)){
            cpuUtilization.put("pollKey",Arrays.asList(new String[]{"Nutanix-clusterCPUUtilization"}));
            cpuUtilization.setProperty("displayName",cpuUtil+" ["+NutanixConstants.nutanix_PROTOCOL+"]");
            memUtilization.put("pollKey",Arrays.asList(new String[]{"Nutanix-clusterMemoryUtilization"}));
            memUtilization.setProperty("displayName",memUtil+" ["+NutanixConstants.nutanix_PROTOCOL+"]");
        }
        else if(type.equalsIgnoreCase(NutanixConstants.nutanix_HOST)){
            cpuUtilization.put("pollKey",Arrays.asList(new String[]{"Nutanix-hostCPUUtilization"}));
            cpuUtilization.setProperty("displayName",cpuUtil+" ["+NutanixConstants.nutanix_PROTOCOL+"]");
            memUtilization.put("pollKey",Arrays.asList(new String[]{"Nutanix-hostMemoryUtilization"}));
            memUtilization.setProperty("displayName",memUtil+" ["+NutanixConstants.nutanix_PROTOCOL+"]");
        }
        else if(type.equalsIgnoreCase(NutanixConstants.nutanix_VM)){
            cpuUtilization.put("pollKey",Arrays.asList(new String[]{"Nutanix-vmCPUUtilization"}));
            cpuUtilization.setProperty("displayName",cpuUtil+" ["+NutanixConstants.nutanix_PROTOCOL+"]");
            memUtilization.put("pollKey",Arrays.asList(new String[]{"Nutanix-vmMemoryUtilization"}));
            memUtilization.setProperty("displayName",memUtil+" ["+NutanixConstants.nutanix_PROTOCOL+"]");
        }
        // CPU is always added before memory; the dial loop's position index, and with it the dial
        // color, follows this order.
        toReturn.addElement(cpuUtilization);
        toReturn.addElement(memUtilization);
        return toReturn;
    }

    /**
     * Same as getChart(false): charts are rendered to PNG files and the map holds their filenames.
     */
    public LinkedHashMap getChart(){
    	    return getChart(false);
	}

    /**
     * Keys are added in graph order and the LinkedHashMap keeps it, so common graphs come ahead of
     * category graphs. Values are a PNG filename, "NODATA", a data Vector, null, or for
     * Availability whatever the availability generator returns.
     */
    public LinkedHashMap getChart(boolean isFluidicV2) {
        LinkedHashMap chartProps = new LinkedHashMap();       
        //commongraphs
        chartProps = getCommonGraphs(chartProps, isFluidicV2);
        if(nonSnapshotGraphsProps != null)
        {
        	chartProps = getNonSnapshotGraphs(chartProps , isFluidicV2 );
        }
        return chartProps;
    }
    
    /**
     * Reshapes a fluidic result of getChart(true) into per-chart series lists. Availability
     * becomes a list of [key, rounded value] string pairs; every other chart becomes either
     * "NODATA" or a list of series maps with seriesname, xyTitles and data, where data holds
     * [epoch millis, value] pairs. The device display name is added under "displayName" after all
     * charts.
     */
    public Map getZChartData(Map<String, Object> chartData) {
		Map zChartData = new LinkedHashMap();
		for (Map.Entry<String, Object> entry : chartData.entrySet()) {
			String chartName = entry.getKey();
			if(chartName.equals("Availability")){
				ArrayList dataList = new ArrayList();
				for (Map.Entry availEntry : ((Properties)entry.getValue()).entrySet()) {
					String t[] = new String[2];
					t[0] = availEntry.getKey().toString();
					// Math.round rounds half up to a whole number, so 99.5 gives "100" and 99.4
					// gives "99".
					t[1] = String.valueOf(Math.round(((Double)availEntry.getValue()).doubleValue()));
					dataList.add(t);
				}
				zChartData.put(chartName, dataList);
			}else{
				// A null value or the string "NODATA" in any case marks a chart without data;
				// anything else is cast to a Vector of Properties as built by getDataToPlot.
				if ((entry.getValue() != null) && (!entry.getValue().toString()
						.equalsIgnoreCase("NODATA"))) {
					Vector<Properties> dataVect = (Vector)entry.getValue();
			  
					// An empty vector is reported as "NODATA", but a vector whose series are all
					// skipped below still yields an empty list.
					if (dataVect.isEmpty()){
						zChartData.put(chartName, "NODATA");
					}else{
						Enumeration<Properties> dataEnu = dataVect.elements();
						List chartList = new ArrayList();
						while(dataEnu.hasMoreElements()){
							Properties dataProp = dataEnu.nextElement();
							
							Double[] times = (Double[])dataProp.get("Times");
							Double[] value = (Double[])dataProp.get("Values");
							List seriesData = new ArrayList();
							Map seriesMap = new HashMap();
							
							// Series with no timestamps are dropped; Times and Values are read as
							// parallel arrays, so Values must be at least as long as Times.
							if (times.length <= 0) {
							      continue;
						    }
							
							for (int i = 0; i < times.length; i++)
						    {
						      Long time = times[i].longValue();
						      Double val = value[i];
						      // A value of exactly -1 is sent as 0.00, the same substitution
						      // getXYDataset makes; e.g. Values {5.0, -1.0} give points 5.0 and
						      // 0.0.
						      if(val == -1){
						    	  val = 0.00;
						      }
						      Date date = new Date(time.longValue());
						      Object[] xy = {date.getTime(),val};
						      seriesData.add(xy);
						    }
							// seriesName was set to the graph name by getDataToPlot or
							// getChartDataForPacketLoss; the y-axis title comes from the series'
							// YAXISTEXT.
							seriesMap.put("seriesname", dataProp.get("seriesName"));
							seriesMap.put("xyTitles", Arrays.asList(new String[] {"Time", dataProp.getProperty("YAXISTEXT")}));
							seriesMap.put("data", seriesData);
							
							chartList.add(seriesMap);
							
						}
						zChartData.put(chartName, chartList);
					} 
				}else{
					zChartData.put(chartName, "NODATA");
				}
			}
			
			
		}
		
		// Added after the loop, so it replaces any chart that happens to be titled "displayName".
		zChartData.put("displayName", deviceObject.getDisplayName());
		return zChartData;
	}

	/**
	 * Returns the device's interface rows for the report window under IF_Data and the seven
	 * localized column labels under IF_Headers.
	 */
	public Hashtable getInterfaceData(){
        Hashtable interfaceProps = new Hashtable();
        interfaceProps.put("IF_Data", OpManagerDBUtil.getInstance().getIfData(deviceObject,startTime,endTime));
        interfaceProps.put("IF_Headers",localizedColumnsForSpecialcases);
        return interfaceProps;
    }

    /**
     * Labels are localized through NmsUtil.GetString and returned as IF_Headers in the order added
     * here.
     */
    private void initializeHeaders() {
        this.localizedColumnsForSpecialcases = new ArrayList();
        this.localizedColumnsForSpecialcases.add(NmsUtil.GetString("webclient.devices.details.index"));
        this.localizedColumnsForSpecialcases.add(NmsUtil.GetString("webclient.map.view.displayname"));
        this.localizedColumnsForSpecialcases.add(NmsUtil.GetString("webclient.devices.details.inSpeed"));
        this.localizedColumnsForSpecialcases.add(NmsUtil.GetString("webclient.devices.details.outSpeed"));
        this.localizedColumnsForSpecialcases.add(NmsUtil.GetString("webclient.map.view.rxtraffic.percentage"));
        this.localizedColumnsForSpecialcases.add(NmsUtil.GetString("webclient.map.view.txtraffic.percentage"));
        this.localizedColumnsForSpecialcases.add(NmsUtil.GetString("webclient.map.view.errors"));
        this.forKbps = new ArrayList();
        forKbps.add("InterfaceInOctets");
        forKbps.add("InterfaceOutOctets");
    }

    /**
     * Adds one entry per common graph. Availability is keyed by its graph name and uses the
     * availability generator; PacketLoss reads the Packet_Loss instance; all others go through
     * getDataToPlot. Every entry except Availability is keyed by the localized chartTitle, so two
     * graphs with the same title keep only the later value.
     */
    private LinkedHashMap getCommonGraphs(LinkedHashMap chartProps, boolean isFluidicV2) {
        java.util.Iterator it = this.commonGraphsList.iterator();
        Hashtable commonGraphsProps = null;
        String graphName = "";
        while(it.hasNext()){
            commonGraphsProps = (Hashtable)it.next();
            Properties renderingProps = (Properties)commonGraphsProps.get("renderingProps");
            Properties graphProps = (Properties)commonGraphsProps.get("graphProps");
            graphName = (String)commonGraphsProps.get("graphName");
            String chartType = renderingProps.getProperty("chartType");
            String chartTitle = NmsUtil.GetString(renderingProps.getProperty("chartTitle"));
            // Availability skips getDataToPlot: fluidic mode stores the generator's raw data,
            // otherwise the rendered result of getChartForAvailability.
            if(graphName.equals("Availability")){
                if(isFluidicV2)
                {
                	chartProps.put(graphName, AvailRepGenerator.getInstance().getAvailData(MODBUtil.getInstance().getMoID(deviceName), constructTimeQuery()));
                }
                else
                {
                	chartProps.put(graphName, getChartForAvailability());
                }
                continue;
            }if(graphName.equals("PacketLoss")){
            	if(isFluidicV2)
                chartProps.put(chartTitle, getChartDataForPacketLoss(graphName,renderingProps,graphProps));
            	else
             chartProps.put(chartTitle, getChartForPacketLoss(graphName , renderingProps, graphProps));
                continue;
            }else{
                getPollDataKey(graphProps.getProperty("name"),null);
                // getDataToPlot already writes "NODATA" under the title when it returns null; the
                // branches below then write the final value for the same key.
                Vector dataToPlot = getDataToPlot(graphName, chartProps,renderingProps);
                // Fluidic mode stores the vector as is, so the key maps to null when no data was
                // found.
                if(isFluidicV2)
                	chartProps.put(chartTitle, dataToPlot);
                else if(dataToPlot != null && !dataToPlot.isEmpty()){
                    if(chartType.equals("LINE"))
                        chartProps.put(chartTitle,generateLineChart(dataToPlot, renderingProps));
                    else if(chartType.equals("AREA")){
                        String chartName = generateAreaChart(dataToPlot, renderingProps );
                        if(chartName != null)
                            chartProps.put(chartTitle,chartName);
                        else
                            chartProps.put(chartTitle,"NODATA");
                    }
                }else{
                    chartProps.put(chartTitle,"NODATA");
                }
            }
        }
        return chartProps;
    }
    /**
     * Returns dial data for a client-side chart, keyed by display name, fetched through
     * dbUtil.getGraphData rather than getDataToPlot. Each value is a one-element list holding a
     * map of name, graphData and xyTitles, or "NODATA". A HashMap is used, so dial order is not
     * kept.
     */
    public Map getSnapshotGraphs(){
    	java.util.Map toReturn = new HashMap();
    	 SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");       	
    	 Date startDate = null;
    	 Date endDate = null;
    	 // Only a custom range passes explicit dates; other ranges leave both dates null and pass
    	 // domainRange instead.
    	 if(domainRange.equalsIgnoreCase("custom")){    		
             try{    	        	
                // Formatting and re-parsing at minute precision drops seconds and milliseconds, so
                // 10:15:42.500 becomes 10:15:00.000. A parse failure is printed and leaves the
                // dates null.
                startDate = formatter.parse(formatter.format(startTime));
                endDate = formatter.parse(formatter.format(endTime));
             }catch (Exception e) {
            	 e.printStackTrace();
			}
         }
    	  //snapshot graphs
        java.util.Iterator dialElements = this.snapshotDialGraphProps.iterator();
        Properties dialProps = null;
        int i = 0;
        while(dialElements.hasNext()){
        	Map seriesMap = new HashMap();
        	List chartList = new ArrayList();
            dialProps = (Properties)dialElements.next();
            String deviceType  = this.deviceObject.getCategory();
            // Dials without a poll key, such as both entries getVirtualGraphs returns for an
            // unmatched type, are skipped; i still advances so it stays equal to the dial's
            // position.
            if(dialProps.get("pollKey") == null){
                i++;
                continue;
            }
            // Picks the first listed key this device collects, falling back to the first key.
            String pollKey = getRightPollKey((List)dialProps.get("pollKey"));
            String displayName="";
            // A collected key is labeled "DISPLAYNAME [protocol]"; otherwise the dial's own
            // displayName is used.
            Properties dispNameNProps = (Properties)this.policyNameProps.get(pollKey);
            if(dispNameNProps != null){
                displayName = dispNameNProps.getProperty("DISPLAYNAME")+" ["+dispNameNProps.getProperty("protocol")+"]";
            }else{
                displayName = dialProps.getProperty("displayName");
            }
            
            // Null when the poll key is not among the device's policies, in which case the dial
            // adds no entry.
            Properties renderingProps = getRenderingProps(pollKey);
            if(renderingProps != null){
            	Properties pollDataProps = dbUtil.getPollDataProps(pollKey,deviceName,null,null,null);
            	String id = (String)pollDataProps.get("id");
            	String oid = (String)pollDataProps.get("oid");
                Map dataToPlot1 = new HashMap();
				// The poll data props supply the id and oid for the graph query; the poll key is
				// passed both as poll key and as graph name.
				dataToPlot1.putAll(dbUtil.getGraphData(deviceName, pollKey, pollKey,
						domainRange, (String) pollDataProps.get("id"), null,
						startDate, endDate, (String) pollDataProps.get("oid")));

				// dataToPlot1 is a fresh map, so this tests only whether getGraphData returned any
				// entries.
				if (dataToPlot1 != null && !dataToPlot1.isEmpty()) {
					seriesMap.put("name", displayName);
					seriesMap.put("graphData", dataToPlot1.get("graphData"));
					seriesMap.put("xyTitles", dataToPlot1.get("xyTitles"));
					chartList.add(seriesMap);
					// Dials sharing a display name replace each other's entry.
					toReturn.put( displayName , chartList);
				} else {
					toReturn.put( displayName , "NODATA");
				}
                
            }
            i++;
        }
        return toReturn;
    }
    /**
     * Collects or renders dial charts into chartProps, keyed by display name. Unlike the
     * no-argument version, data comes through getDataToPlot and, outside fluidic mode, is drawn as
     * an area chart in the dial's color.
     */
    public LinkedHashMap getSnapshotGraphs(LinkedHashMap chartProps, boolean isFluidicV2){
        //snapshot graphs
        java.util.Iterator dialElements = this.snapshotDialGraphProps.iterator();
        Properties dialProps = null;

        int i = 0;
        while(dialElements.hasNext()){
            dialProps = (Properties)dialElements.next();
            String deviceType  = this.deviceObject.getCategory();
            if(dialProps.get("pollKey") == null){
                i++;
                continue;
            }
            String pollKey = getRightPollKey((List)dialProps.get("pollKey"));
            String displayName="";
            Properties dispNameNProps = (Properties)this.policyNameProps.get(pollKey);
            if(dispNameNProps != null){
                displayName = dispNameNProps.getProperty("DISPLAYNAME")+" ["+dispNameNProps.getProperty("protocol")+"]";
            }else{
                displayName = dialProps.getProperty("displayName");
            }
            Properties renderingProps = getRenderingProps(pollKey);
            if(renderingProps != null){
                // The color index is the dial's position in the list, counting skipped dials, so
                // the second dial always takes the second color.
                renderingProps.setProperty("colorCode",this.colorCode[i] );
                // Sets the title so getDataToPlot and generateAreaChart key and label the chart by
                // display name.
                renderingProps.setProperty("chartTitle",displayName);
                // The poll key is passed as the graph name, so getInterfaceDataForGraph resolves
                // it through policyNameProps.
                Vector dataToPlot = getDataToPlot(pollKey, chartProps, renderingProps);
                if(isFluidicV2){
                	chartProps.put( displayName, dataToPlot);
                }else if(dataToPlot != null && !dataToPlot.isEmpty()){
                    chartProps.put( displayName, generateAreaChart(dataToPlot, renderingProps));
                }else{
                    chartProps.put( displayName, "NODATA");
                }
            }
            i++;
        }
        return chartProps;
    }

    /**
     * Returns the first key in list order that is a policy of this device, else the first key. For
     * example, with keys [A, B] and only B collected it returns B; with neither collected it
     * returns A. The list must hold at least one key.
     */
    private String getRightPollKey(List pollKeys){
        String pollKey = null;
        Iterator it = pollKeys.iterator();
        while(it.hasNext()){
            pollKey = (String)it.next();
            if(policyNameProps.containsKey(pollKey))
                return pollKey;
        }
        return (String)pollKeys.get(0);
    }
    
    /**
     * Adds the category graphs whose names are policies of this device, in Hashtable key order
     * rather than configuration order. Values follow the same rules as the common graphs.
     */
    private LinkedHashMap getNonSnapshotGraphs(LinkedHashMap chartProps, boolean isFluidicV2) {
        Enumeration dialElements = this.nonSnapshotGraphsProps.keys();
        while(dialElements.hasMoreElements()){
            String graphName = (String)dialElements.nextElement();
            Hashtable props = (Hashtable)nonSnapshotGraphsProps.get(graphName);
            Properties renderingProps = (Properties)props.get("renderingProps");
            Hashtable graphProps = (Hashtable)props.get("graphProps");
            String chartType = renderingProps.getProperty("chartType");
            String chartTitle = NmsUtil.GetString(renderingProps.getProperty("chartTitle"));
            // A graph the device does not collect adds no entry at all, unlike the "NODATA"
            // entries written on the other paths.
            if(policyNameProps.get(graphName) == null){
                continue;
            }
            Vector dataToPlot = getDataToPlot(graphName, chartProps, renderingProps);
            if(isFluidicV2)
            	chartProps.put(chartTitle, dataToPlot);
            else if(dataToPlot != null && !dataToPlot.isEmpty()){
                if(chartType.equals("LINE"))
                    chartProps.put(chartTitle,generateLineChart(dataToPlot, renderingProps));
                else if(chartType.equals("AREA")){
                    String chartName = generateAreaChart(dataToPlot, renderingProps );
                    if(chartName != null)
                        chartProps.put(chartTitle,chartName);
                    else
                        chartProps.put(chartTitle,"NODATA");
                }
            }else{
                chartProps.put(chartTitle,"NODATA");
            }
        }
        return chartProps;
    }

    /**
     * Draws dataToPlot as a line chart titled by chartTitle, with the first series in red, saves
     * it as a PNG for the session and returns the filename. When a writer is present the HTML
     * image map is written to it. On any exception it logs and returns a single space, not null or
     * "NODATA".
     */
    private String generateLineChart(Vector dataToPlot, Properties renderingProps) {
        java.util.Date startTimeAsDate = new java.util.Date(startTime);
        java.util.Date endTimeAsDate = new java.util.Date(endTime);
        // Passing "true" names each series by its seriesName, or by its YAXISTEXT when seriesName
        // is absent.
        XYSeriesCollection dataset = (XYSeriesCollection) getXYDataset(dataToPlot,"true").get("dataset");
        String tempTitle = NmsUtil.GetString(renderingProps.getProperty("chartTitle"));
        LineXYChart line = new LineXYChart();
        line.setBackground(new Color(-1));
        line.setBackgroundImageAlpha(1f);
        line.setYAxisLabel(NmsUtil.GetString(renderingProps.getProperty("yAxisText")));
        line.setZoomable(false);
        line.setLegendOutlineColor(new Color(-1));
        line.getXYPlot().setWeight(50);
        line.getXYPlot().setDomainAxis(new DateAxis(NmsUtil.GetString("webclient.devices.details.time")));
        line.getXYPlot().getRangeAxis().setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        line.getXYPlot().getRenderer().setSeriesPaint(0, new Color(255,0,0));
        line.getXYPlot().setForegroundAlpha(0.7f);
        line.getXYPlot().setDataset(dataset);
        line.getXYPlot().setDomainGridlinePaint(new Color(0,0,0));
        line.getXYPlot().setRangeGridlinesVisible(true);
        line.getXYPlot().setRangeGridlinePaint(new Color(0,0,0));
        JFreeChart chart = line.getChart();
        chart.setBackgroundPaint(Color.white);
        chart.setLegend(null);
        chart.setTitle(new TextTitle(tempTitle,new Font("Helvitica" ,Font.BOLD,11)));
        String sF = ReportUtil.getInstance().formatDefaultTime(startTimeAsDate);
        String eF = ReportUtil.getInstance().formatDefaultTime(endTimeAsDate);
        // When start and end format to the same default text, the x-axis auto-ranges from the
        // data; otherwise it is fixed to exactly startTime through endTime.
        if(sF.equals(eF)){
            line.autoRangeHorizontal();
        }else
            line.setXAxisRange(new DateRange(startTime,endTime));
        line.autoRangeVertical();
        try {
            org.jfree.chart.ChartRenderingInfo info = new org.jfree.chart.ChartRenderingInfo(new org.jfree.chart.entity.StandardEntityCollection());
            // The rendering info collects the chart entities that the image map below is built
            // from.
            String RxFilename = com.adventnet.me.opmanager.chart.OpManagerServletUtilities.saveChartAsPNG(chart, WIDTH, HEIGHT, info, session);
            if(writer != null)
            {
                org.jfree.chart.ChartUtilities.writeImageMap(writer,RxFilename,info);
                writer.flush();
            }
            return RxFilename;
        } catch (Exception e) {
            OpManagerLogger.printLog(1,"Error while Creating Graph."+e);
        }
        return " ";
    }

    /**
     * Draws an area chart in the color from renderingProps' colorCode and returns the saved PNG
     * filename, or null on any exception; getCommonGraphs and getNonSnapshotGraphs turn that null
     * into "NODATA". The y-axis is set to 0 through 100 before the vertical auto-range call.
     */
    private String generateAreaChart(Vector dataToPlot, Properties renderingProps) {
        try {
            java.util.Date startTimeAsDate = new java.util.Date(startTime);
            java.util.Date endTimeAsDate = new java.util.Date(endTime);
            XYSeriesCollection dataset = (XYSeriesCollection)getXYDataset(dataToPlot,"true").get("dataset");
            AreaXYChart area = new AreaXYChart();
            area.setBackground(new Color(-1));
            area.setBackgroundImageAlpha(1f);
            area.setYAxisLabel(NmsUtil.GetString(renderingProps.getProperty("yAxisText")));
            area.setZoomable(false);
            area.setLegendOutlineColor(new Color(-1));
            area.getXYPlot().setWeight(25);
            // colorCode must be "r,g,b"; e.g. "94,117,178" yields the tokens 94, 117 and 178 and
            // the paint Color(94,117,178). A missing or malformed code throws inside this try, so
            // the method returns null.
            String[] rgbRatio = getRGBRatio(renderingProps.getProperty("colorCode"));
            area.getXYPlot().getRenderer().setSeriesPaint(0, new Color(Integer.parseInt(rgbRatio[0]),Integer.parseInt(rgbRatio[1]),Integer.parseInt(rgbRatio[2])));
            area.getXYPlot().setForegroundAlpha(0.7f);
            area.getXYPlot().getRangeAxis().setStandardTickUnits(NumberAxis.createIntegerTickUnits());
            area.getXYPlot().setDataset(dataset);
            area.getXYPlot().setDomainGridlinePaint(new Color(0,0,0));
            area.getXYPlot().setRangeGridlinesVisible(true);
            area.getXYPlot().setRangeGridlinePaint(new Color(0,0,0));
            area.getXYPlot().setDomainAxis(new DateAxis(NmsUtil.GetString("webclient.devices.details.time")));
            area.getXYPlot().getRangeAxis().setRange(new Range(0, 100));
            JFreeChart chart = area.getChart();
            chart.setBackgroundPaint(Color.white);
            chart.setLegend(null);

            String sF = ReportUtil.getInstance().formatDefaultTime(startTimeAsDate);
            String eF = ReportUtil.getInstance().formatDefaultTime(endTimeAsDate);
            if(sF.equals(eF)){
                area.autoRangeHorizontal();
            }else
                area.setXAxisRange(new DateRange(startTime,endTime));
            area.autoRangeVertical();
            String tempTitle = NmsUtil.GetString(renderingProps.getProperty("chartTitle"));
            chart.setTitle(new TextTitle(tempTitle,new Font("Helvitica" ,Font.BOLD,11)));
            ChartRenderingInfo info = area.getChartRenderingInfo();
            String RxFilename = OpManagerServletUtilities.saveChartAsPNG(chart, WIDTH, HEIGHT, info, session);
            if(writer != null)
            {
                ChartUtilities.writeImageMap(writer,RxFilename,info);
                writer.flush();
            }
            area.setZoomImage(new ImageIcon(RxFilename));
            return RxFilename;
        } catch (Exception e) {
            OpManagerLogger.printLog(1,"Error while Creating Graph."+e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the session's userName attribute, or the super-admin user when there is no session, and
     * returns the availability generator's result for the id from MODBUtil.getMoID over the window
     * from constructTimeQuery. Any exception yields "NODATA".
     */
    private String getChartForAvailability() {

        String userName="";
        try{
            if(this.session == null){
                userName = ITOMAAAUtil.getSuperAdminUserName();
            }else{
                userName = (String)session.getAttribute("userName");
            }
            return AvailRepGenerator.getInstance().getAvailabilityFor(MODBUtil.getInstance().getMoID(deviceName),userName,session,writer,constructTimeQuery());
        }catch(Exception e){
            e.printStackTrace();
        }
        return "NODATA";
    }
    
    /**
     * Fetches packet-loss values for the graph's name and oid over the report window and returns a
     * one-element Vector of the result, tagged with seriesName and YAXISTEXT as getXYDataset and
     * getZChartData expect, or null when nothing came back.
     */
    private Vector getChartDataForPacketLoss(String graphName, Properties renderingProps, Properties graphProperties) {
    	Vector newCustVec = new Vector();
        Vector newCustVec1 = new Vector();
        Properties packetLossGraphProps = new Properties();
        packetLossGraphProps.setProperty("DISPLAYNAME",graphName);
        packetLossGraphProps.setProperty("YAXISTEXT", renderingProps.getProperty("yAxisText"));

        Properties packetLossGraphProps1 = new Properties();
        packetLossGraphProps1.setProperty("instance",graphProperties.getProperty("instance"));
        packetLossGraphProps1.setProperty("name",graphProperties.getProperty("name"));
        packetLossGraphProps1.setProperty("oid",graphProperties.getProperty("oid"));
        newCustVec1.addElement(packetLossGraphProps1);
        packetLossGraphProps.put("Vector",newCustVec1);
        newCustVec.addElement(packetLossGraphProps);
        // Builds name, device and oid joined by tabs from graphProperties; a name of "stat" uses
        // the fixed OID instead.
        String pollDataKey=getPollDataKey(graphProperties.getProperty("name"),graphProperties);
        Properties toReturn = ReportingAPI.getInstance().getDataForAgent("Packet_Loss",pollDataKey,startTime,endTime);
                
        if (toReturn != null && toReturn.size() != 0) {
        	toReturn.put("seriesName", graphName);
        	toReturn.put("YAXISTEXT",renderingProps.getProperty("yAxisText"));
        	Vector dataToPlot = new Vector();
        	dataToPlot.addElement(toReturn);
        	return dataToPlot;
        }else{
        	return null;
        }
    }

    /**
     * Returns "NODATA" when no data was found, else the area chart filename, which is null if
     * rendering failed.
     */
    private String getChartForPacketLoss(String graphName , Properties renderingProps, Properties graphProperties){    	
    	Vector dataToPlot = getChartDataForPacketLoss(graphName, renderingProps, graphProperties);
        if(dataToPlot == null)
        	return "NODATA";
        return generateAreaChart(dataToPlot, renderingProps);
    }

    /**
     * Re-keys the data-collection properties by their policyName. Each value keeps the localized
     * DISPLAYNAME, YAXISTEXT, protocol and the original data name as graphName, which
     * getInterfaceDataForGraph uses to get back to dProps. Two entries with the same policy name
     * leave only one, chosen by Hashtable enumeration order. Properties rejects null keys and
     * values, so every entry needs policyName, YAXISTEXT and Protocol.
     */
    private Properties getPolicyNamesVsNamesAndDispNames(Properties dProps){
        Properties newProp = new Properties();
        Enumeration en = dProps.keys();
        while(en.hasMoreElements()){
            String dataName = (String)en.nextElement();
            Properties eachProp = (Properties)dProps.get(dataName);
            String policyName = eachProp.getProperty("policyName");
            Properties p = new Properties();
            p.setProperty("DISPLAYNAME",NmsUtil.GetString(eachProp.getProperty("DISPLAYNAME")));
            p.setProperty("YAXISTEXT",eachProp.getProperty("YAXISTEXT"));
            p.setProperty("graphName",dataName);
            p.setProperty("protocol",eachProp.getProperty("Protocol"));
            newProp.put(policyName,p);
        }
        return newProp;
    }

    /**
     * Joins name, device and OID with tabs, e.g. name cpu on device host1 with oid 1.2 gives those
     * three joined by tabs. For the "stat" name the OID is fixed and reqProp is not read; for any
     * other name reqProp must be non-null.
     */
    private String getPollDataKey(String polledDataName,Properties reqProp){
        String pollDataKey = "";
        if(polledDataName.equals("stat")){
            pollDataKey = polledDataName+"\t"+deviceName+"\t"+"2.2.1.16";
        }else{  
            pollDataKey=polledDataName+"\t"+deviceName+"\t"+reqProp.getProperty("oid");
        }
        return pollDataKey;
    }
    /**
     * Fetches one series for a graph and returns a one-element Vector of the reporting result,
     * with seriesName set to graphName and YAXISTEXT taken from renderingProps. On any miss it
     * both writes "NODATA" under the localized chartTitle and returns null; callers then overwrite
     * that key.
     */
    private Vector getDataToPlot(String graphName, LinkedHashMap chartProps, Properties renderingProps) {
        Vector dataToPlot = new Vector();
        Properties dataProps = getInterfaceDataForGraph(graphName);
        String message = "";
        String chartTitle = NmsUtil.GetString(renderingProps.getProperty("chartTitle"));
        // getInterfaceDataForGraph signals an unknown graph with a property keyed by the graph
        // name itself, so any value there means no data.
        if((message = dataProps.getProperty(graphName)) != null)
        {
            chartProps.put(chartTitle,"NODATA");
            return null;
        }
        // Only the first element of the result vector is used; its instance, name and oid build
        // the data request.
        Vector resVec = (Vector)dataProps.get("Vector");
        if(resVec == null || resVec.size() == 0)
        {
            chartProps.put(chartTitle,"NODATA");
            return null;
        }
        Properties newProps = (Properties)resVec.elementAt(0);
        String instance = newProps.getProperty("instance");
        String PollDataKey = getPollDataKey(newProps.getProperty("name"), newProps);
        // The result is later read for parallel Double arrays under Times and Values.
        Properties toReturn = ReportingAPI.getInstance().getDataForAgent(instance,PollDataKey,startTime,endTime);

        if(toReturn != null && toReturn.size() != 0)
        {
            toReturn.put("seriesName", graphName);
            toReturn.put("YAXISTEXT",renderingProps.getProperty("yAxisText"));
            dataToPlot.addElement(toReturn);
        }
        else {
            chartProps.put(chartTitle,"NODATA");
            return null;
        }
        return dataToPlot;
    }

    /**
     * Sends the graph's polled-data request to RequestDispatcher with code 116 and returns its
     * result. ResponseTime is handled separately with the fixed stat name and OID. Any other graph
     * not among the device's policies returns a marker property keyed by the graph name. A failing
     * request is printed and yields an empty Properties.
     */
    private Properties getInterfaceDataForGraph(String graphName) {
        String grName = graphName;
        Properties p = new Properties();
        // ResponseTime needs no policy entry: its request always uses the stat name and the fixed
        // OID.
        if(graphName.equals("ResponseTime")){
            grName = "OpManager"+deviceObject.getCategory()+"ObjectStatusPoll";
            Properties tempProp = new Properties();
            tempProp.setProperty("StartTime",String.valueOf(startTime));
            tempProp.setProperty("EndTime",String.valueOf(endTime));
            tempProp.setProperty("PolledDataName","stat");
            tempProp.setProperty("OID","2.2.1.16");
            tempProp.setProperty("AgentName",deviceName);
            try{
              p = (Properties)RequestDispatcher.getInstance().getResultForRequest(tempProp,116,0);            
            }catch(Exception e1){
                e1.printStackTrace();
            }
            return p;
        }
        Properties propsOfGraph = (Properties)policyNameProps.get(grName);
        if(propsOfGraph == null){
            p.setProperty(grName,"No graph is associated");
            return p;
        }
        String dataName = propsOfGraph.getProperty("graphName");
        // The graphName stored by getPolicyNamesVsNamesAndDispNames leads back to the original
        // data-collection entry.
        Properties eachProp = (Properties)dProps.get(dataName);
        Properties tempProp = new Properties();
        tempProp.setProperty("AgentName",deviceName);
        tempProp.setProperty("StartTime",String.valueOf(startTime));
        tempProp.setProperty("EndTime",String.valueOf(endTime));
        if(eachProp.getProperty("name").equals("stat")){
            tempProp.setProperty("PolledDataName","stat");
            tempProp.setProperty("OID","2.2.1.16");
        }else{
            // Node-level entries request by their data name, all others by their policy name; both
            // use the entry's oid.
            if(eachProp.getProperty("type").equals("node")){
                tempProp.setProperty("PolledDataName", eachProp.getProperty("name"));
                tempProp.setProperty("OID", eachProp.getProperty("oid"));
            }else{
                tempProp.setProperty("PolledDataName", eachProp.getProperty("policyName"));
                tempProp.setProperty("OID", eachProp.getProperty("oid"));
            }
        }
        try{
          p = (Properties)RequestDispatcher.getInstance().getResultForRequest(tempProp,116,0);
        }catch(Exception e){
            e.printStackTrace();
        }
        return p;
    }
    
   /**
    * Converts each Properties in data into one XYSeries of (epoch millis, value) points and
    * returns the collection under "dataset" in a Properties. Entries with no Values or no Times
    * add no series. With cusReport "true" the series name is seriesName, falling back to
    * YAXISTEXT; otherwise seriesName alone is used.
    */
   private Properties getXYDataset(Vector data, String cusReport) {
        int size =data.size();
        Properties prop = new Properties();
        Properties resData = new Properties();
        XYSeriesCollection dataset = new XYSeriesCollection();
        Long startTimeIs = null;
        Long endTimeIs = null;
        String[] series = new String[size];
        String[] seriesName = new String[size];
        String yaxis="";
        for (int j = 0; j < size; j++) {
            prop = (Properties) data.elementAt(j);
            Double[] value = (Double[]) prop.get("Values");
            Double[] times = (Double[]) prop.get("Times");
            Double zero  = new Double(0.0);
            yaxis=prop.getProperty("YAXISTEXT");
            String NameOfSeries = prop.getProperty("seriesName");
            if(NameOfSeries!=null){
                seriesName[j]=NameOfSeries;
            }else{
                seriesName[j]=yaxis;
            }
            if (value == null || value.length == 0) {
                continue;
            }
            if(cusReport == null){
              series[j] = prop.getProperty("seriesName");
            }
            else if(!cusReport.equals("true")){
              series[j] = prop.getProperty("seriesName");
            }else if(cusReport != null && cusReport.equals("true")){
              series[j] = seriesName[j];
            }
            XYSeries xy = new XYSeries(series[j]);
            if (times.length <= 0) {
                continue;
            }
            startTimeIs = times[0].longValue();
            endTimeIs = times[times.length - 1].longValue();
            for (int i = 0; i < times.length; i++) {
                Long time  = times[i].longValue();
                Double val = value[i];
                // A value of exactly -1 is drawn as 0; Values is indexed by the positions in
                // Times, so it must be at least as long.
                if(val == -1){
                    val = zero;
                }
                Date date = new Date(time.longValue());
                xy.add(date.getTime(), val);
            }
            dataset.addSeries(xy);
        }
        resData.put("dataset",dataset);
        return resData;
    }

    /**
     * Splits a comma-separated code into its tokens without parsing them, e.g. "252,77,38" gives
     * {"252","77","38"}; the caller parses the first three. Null input throws from
     * StringTokenizer.
     */
    private String[] getRGBRatio(String colorCode){
        StringTokenizer colorCodes = new StringTokenizer(colorCode,",");
        int noOfTokens = colorCodes.countTokens();
        String[] toReturn = new String[noOfTokens];
        for (int i = 0; i < noOfTokens; i++) {
            toReturn[i] = colorCodes.nextToken();
        }
        return toReturn;
    }
    /**
     * Returns a new Properties holding only yAxisText for a policy of this device, or null when
     * the policy is unknown. A fresh object is built on each call, so the dial loop can set
     * colorCode and chartTitle on it without touching policyNameProps.
     */
    private Properties getRenderingProps(String policyName){
        Properties gProps = (Properties)policyNameProps.get(policyName);
        if(gProps == null)
            return null;
        Properties renderingProps = new Properties();
        renderingProps.setProperty("yAxisText",gProps.getProperty("YAXISTEXT"));
        return renderingProps;
    }
    /**
     * Maps domainRange to the availability time query. A custom range in any case builds the query
     * from startTime and endTime; the listed names, matched case-sensitively, map to fixed code
     * strings, and any other name falls back to "6".
     */
    private TimeObject constructTimeQuery(){
        String timeRange = "6";
        TimeObject toRet = null;
        if (domainRange.equals("twelvehours")) {
            timeRange = "16";
        } else if (domainRange.equals("twfourhours")) {
            timeRange = "3";
        } else if (domainRange.equals("Last_7_Days")) {
            timeRange = "4";
        } else if (domainRange.equals("Last_30_Days")) {
            timeRange = "5";
        } else if(domainRange.equals("Yesterday")) {
            timeRange = "7";
        } else if(domainRange.equals("thisweek")) {
            timeRange = "8";
        } else if(domainRange.equals("lastweek")) {
            timeRange = "9";
        } else if(domainRange.equals("thismonth")) {
            timeRange = "10";
        } else if(domainRange.equals("Last_Month")) {
            timeRange = "11";
        }
        if(domainRange.equalsIgnoreCase("Custom"))
        {
        	toRet = AvailabilityQueryGenerator.getInstance().constructCustomTimeQuery(new Date(startTime), new Date(endTime), null);
        }
        else
        {
        	toRet = AvailRepGenerator.getInstance().getTimeQuery(timeRange, null, request);
        }
        return toRet;
    }
}
