/*
 * Sets up a path-echo IP SLA operation on a device over SNMP and stores it as a probe; it also
 * turns the stored hop results for a probe into symbols and links for a hop map. Both
 * triggerPathEcho entry points collect probe settings into a shared props map. Each then picks a
 * free operation index by walking the device table with GETNEXT, writes the operation row with one
 * SNMP SET, and stores linked ProbeId, IpPathEcho and TriggerOperDetails rows before registering
 * polling and a managed object. getHopViewDetails works the other way: it takes the first path for
 * a probe's trigger, loads its hops from tables chosen by time, and lays them out through
 * constructMap, getGridProps and getLinksForMap. Symbol ids tie the layout together: the source is
 * 1, the target 2, hops count up from 3, and links refer to these ids.
 */
package com.adventnet.me.opmanager.ipsla;

import com.adventnet.me.opmanager.server.util.DynamicTableHandler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.snmp.beans.ErrorMessages;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class IPSLAPathEchoUtil {
    
    /**
     * Sent as the operation lifetime in slot 8 of the SET list, so the device operation gets the
     * largest int value, 2147483647.
     */
    private static final int PATHECHO_PROBE_LIFE=Integer.MAX_VALUE;

	/**
	 * Interactive entry point. props must already hold moProps, snmpTarget, monitorName, probeId,
	 * targetId, targetDevice and every setting read by getPathEchoOperationId. On a device status
	 * error the reason goes into the request attribute failureReason, and nothing is set on the
	 * device or stored.
	 */
	void triggerPathEcho(HttpServletRequest request,Map<String, Object> props) throws Exception
	{
		Properties moProps = (Properties)props.get("moProps");
         SnmpTarget snmpTarget = (SnmpTarget)props.get("snmpTarget");
         String errMsg = IPSLAUtil.getInstance().checkDeviceStatus(moProps.getProperty("name"),snmpTarget);
         if (errMsg != null) {
             request.setAttribute("failureReason", errMsg);
             return;
         }
         // Uptime is read live from the device here, because the SET below schedules the
         // operation's start relative to it.
         Long sysUpTime = getSysUpTime(snmpTarget);
         // Order matters: the SNMP SET runs before any row is stored, so an IPSLAException from it
         // ends the method before addPathEcho. addPathEcho then leaves pathEchoProbeId in props
         // for the lines below.
         Integer pathEchoOperId = getPathEchoOperationId(props, snmpTarget, sysUpTime);
         addPathEcho(props, pathEchoOperId);
         Long pathEchoProbeId = (Long)props.get("pathEchoProbeId");
         ConfigureIPSLAMonitor configureIpslaMonitor = ConfigureIPSLAMonitor.getInstance();
         Map<String, String> nameOidMap = IPSLAUtil.getInstance().getNameOidMap();
         // Only this entry point copies an optional poll interval into moProps, and it must happen
         // before addPolledData reads moProps.
         if(props.get("pdInterval")!=null){
        	 moProps.put("pdInterval",props.get("pdInterval"));
         }
         configureIpslaMonitor.addPolledData(moProps, nameOidMap, pathEchoProbeId, pathEchoOperId, true);
         String monitorName = props.get("monitorName").toString();
         // Joins the monitor name, the literal pathEcho and the new probe id; for example, monitor
         // wan1 with id 42 gives wan1pathEcho42.
         String moDisplayName=monitorName+"pathEcho"+pathEchoProbeId;
         configureIpslaMonitor.createManagedObject(moDisplayName, pathEchoProbeId, moProps.getProperty("name"));
	}
	
	/**
	 * Overload for a stored probe. Settings come from the rows in dataObj and the uptime comes
	 * from the sourceDetails map in props, so no device status check or live uptime query is made.
	 * props still needs moProps, snmpTarget, monitorName, probeId, targetDevice, sourceDetails
	 * and, optionally, vrfName, none of which getProbeDetails fills.
	 */
	void triggerPathEcho(DataObject dataObj, Map<String, Object> props) throws Exception
	{
         getProbeDetails(dataObj, props);
		Properties moProps = (Properties)props.get("moProps");
         SnmpTarget snmpTarget = (SnmpTarget)props.get("snmpTarget");
         // sourceDetails must hold sysUpTime as a Long, or the cast fails.
         Long sysUpTime = (Long)((Map)props.get("sourceDetails")).get("sysUpTime");
         Integer pathEchoOperId = getPathEchoOperationId(props, snmpTarget, sysUpTime);
         addPathEcho(props, pathEchoOperId);
         Long pathEchoProbeId = (Long)props.get("pathEchoProbeId");
         ConfigureIPSLAMonitor configureIpslaMonitor = ConfigureIPSLAMonitor.getInstance();
         Map<String, String> nameOidMap = IPSLAUtil.getInstance().getNameOidMap();
         configureIpslaMonitor.addPolledData(moProps, nameOidMap, pathEchoProbeId, pathEchoOperId, true);
         String monitorName = props.get("monitorName").toString();
         String moDisplayName=monitorName+"pathEcho"+pathEchoProbeId;
         configureIpslaMonitor.createManagedObject(moDisplayName, pathEchoProbeId, moProps.getProperty("name"));
	}
	
	 /**
	  * Builds the hop-map data for a probe. The probe id is turned into its trigger id and only
	  * the first path returned for the current time is used. That path's collection time is passed
	  * on as text so that getMapForProbe can pick the matching tables. An empty map is returned
	  * when no path exists.
	  */
	 Map getHopViewDetails(HttpServletRequest request,String probeId)
        {
                Map respMap=new HashMap();
                
                 long curTimelongValue=System.currentTimeMillis();
                 Timestamp currTime=new Timestamp(curTimelongValue);
 
                IPSLADBUtil dbUtil=IPSLADBUtil.getInstance();
                
                Long triggerID=IPSLADBUtil.getTriggerId(probeId);
                String triggerId=triggerID+"";
                String[] pathArr = dbUtil.getPathsForProbe(curTimelongValue,triggerId);
                if(pathArr!=null && pathArr.length>0)
                {
                        String pathId = pathArr[0];
                        Properties probeDetails = dbUtil.getProbeDetailsForPath(new Timestamp(curTimelongValue),probeId,pathId);
                        String deviceName = (String) probeDetails.get("SOURCENAME");
                        Timestamp collectortime = (Timestamp) probeDetails.get("COLLECTIONTIME");
                        String target = (String)probeDetails.get("TARGETNAME");
                        String pollInterval = probeDetails.get("POLLINTERVAL")+"";
                        String pathid = probeDetails.get("PATH_ID")+"";
                        String curTimeStr = collectortime.toString();
                        if(curTimeStr!=null && !curTimeStr.equals(""))
                        {
                                respMap = getMapForProbe(triggerId,deviceName,target,request,curTimeStr,pathid);
                        
                        }
                }
                return respMap;
        
        }
	
	/**
	 * Stores one path-echo probe as three rows in a single DataObject. The new ProbeId row
	 * supplies the value copied into IpPathEcho.PATHECHO_ID and TriggerOperDetails.TRIGGER_ID,
	 * which links both rows to it, while PROBE_ID in those two rows is the parent probe. After
	 * DataAccess.add the ProbeId value is read into probeDetails as pathEchoProbeId, which both
	 * triggerPathEcho methods depend on. The rows are then passed to MonitorNotifier.
	 */
	private void addPathEcho(Map<String, Object> probeDetails,Integer pathEchoOperId) throws DataAccessException
     {
       DataObject dataObj = DataAccess.constructDataObject();
       Row probeIdRow = new Row("ProbeId");
       dataObj.addRow(probeIdRow);
       Row ipPathEchoRow = new Row("IpPathEcho");
       ipPathEchoRow.set("PROBE_ID", probeDetails.get("probeId"));
       ipPathEchoRow.set("PATHECHO_ID", probeIdRow.get("PROBE_ID"));
       // The operation id goes in as a Long in this table but as an Integer in TriggerOperDetails
       // below.
       ipPathEchoRow.set("OPERATION_ID", Long.valueOf(pathEchoOperId.intValue()));
       ipPathEchoRow.set("TARGET_ID", probeDetails.get("targetId"));
       dataObj.addRow(ipPathEchoRow);
       Row tpdRow = new Row("TriggerOperDetails");
       tpdRow.set("PROBE_ID", probeDetails.get("probeId"));
       tpdRow.set("OPERATION_ID", pathEchoOperId);
       tpdRow.set("TRIGGER_ID", probeIdRow.get("PROBE_ID"));
       tpdRow.set("TRIGGERTIME", new Timestamp(System.currentTimeMillis()));
       tpdRow.set("TRAP_ID", Integer.valueOf(2));
       dataObj.addRow(tpdRow);
       DataAccess.add(dataObj);
       probeDetails.put("pathEchoProbeId", probeIdRow.get("PROBE_ID"));
       MonitorNotifier.sendData(dataObj,332);
     }
	
	 /**
	  * Creates the operation on the device and returns its index, which becomes the operation id.
	  * getMaxIndex supplies the index, starting from the highest id stored for this source. The
	  * OID list and the values array are parallel: values[i] goes to oids[i] in one snmpSetList
	  * call. A change to either list must be mirrored in the other, and the VRF variant adds a
	  * twentieth pair at position 19.
	  */
	 private Integer getPathEchoOperationId(Map<String, Object> probeDetails,SnmpTarget snmpTarget,Long sysUpTime) throws Exception
     {
       Long probeGroupId = (Long)probeDetails.get("probeGroupId");
       String sourceInterface = probeDetails.get("sourceInterface").toString();
       Integer maxCollectors = (Integer)probeDetails.get("maxCollectors");
       Long sourceId = (Long)probeDetails.get("sourceId");
       String targetDevice = probeDetails.get("targetDevice").toString();
        int maxOperationId = IPSLADBUtil.getInstance().getMaxOperationId(sourceId);
         int maxIndex = getMaxIndex(snmpTarget,maxCollectors, maxOperationId);
         String vrfName=(String)probeDetails.get("vrfName");
         String[] values = null;
         if(vrfName!=null && !"".equals(vrfName))
         {
                 snmpTarget.setObjectIDList(getOidsWithVRF(maxIndex));
                 values = new String[20];
         }
         else
         {
                 snmpTarget.setObjectIDList(getOids(maxIndex));
                 values = new String[19];
         }
           // Slots 0 to 2 are fixed codes and slot 10 is a fixed owner string. The addresses in
           // slots 3 and 4 use the quoted hex form from getIpAddressAsOctetString.
           values[0] = "4";
           values[1] = "2";
           values[2] = "2";
           values[3] = getIpAddressAsOctetString(targetDevice);
           values[4] = getIpAddressAsOctetString(sourceInterface);
           values[5] = ((Integer)probeDetails.get("maxHops")).toString();
           values[6] = ((Integer)probeDetails.get("maxPaths")).toString();
           values[7] = ((Integer)probeDetails.get("echoPayLoad")).toString();
           values[8] = String.valueOf(PATHECHO_PROBE_LIFE);
           values[9] = ((Integer)probeDetails.get("tos")).toString();
           values[10] = "OpManager";
           values[11] = "false";
           values[12] = "false";
           values[13] = "false";
           // sysUpTime counts hundredths of a second, so adding 6000 sets the start 60 seconds
           // after the device's current uptime; for example, 123456 gives 129456.
           values[14] = sysUpTime.longValue() + 6000L + "";
           values[15] = "1";
           values[16] = ((Integer)probeDetails.get("pollInterval")).toString();
           // The stored timeout is in seconds and is sent in milliseconds; for example, 5 becomes
           // 5000.
           values[17] = ((Integer)probeDetails.get("timeout")).intValue() * 1000 + "";
           values[18] = ((Integer)probeDetails.get("risingRtt")).toString();
           
           if(vrfName!=null && !"".equals(vrfName))
                   {
                        values[19] = vrfName;
                   }
           
           // Any error code above 0 makes the method throw with the library's message, so neither
           // caller stores a probe after a failed SET.
           snmpTarget.snmpSetList(values);
           int errorCode = snmpTarget.getErrorCode();
           if (errorCode > 0)
           {
             String errMsg = ErrorMessages.getErrorString(errorCode);
             throw new IPSLAException(errMsg);
           }
           
           return Integer.valueOf(maxIndex);
     }
	 
	 private String getIpAddressAsOctetString(String ipAddress)
     {
       String octetIp = "'";
       StringTokenizer str = new StringTokenizer(ipAddress, ".");
       while (str.hasMoreTokens())
       {
         String token = str.nextToken();
         octetIp = octetIp + Integer.toHexString(Integer.parseInt(token)) + ":";
       }
       octetIp = octetIp.substring(0, octetIp.length() - 1) + "'";
       return octetIp;
     }
	 
	 /**
	  * Returns 19 column OIDs for the operation row at the given index, in the exact order of the
	  * values array built in getPathEchoOperationId.
	  */
	 private String[] getOids(int index)
     {
       String[] oids = { ".1.3.6.1.4.1.9.9.42.1.2.1.1.9." + index, 
         ".1.3.6.1.4.1.9.9.42.1.2.1.1.4." + index, 
         ".1.3.6.1.4.1.9.9.42.1.2.2.1.1." + index, 
         ".1.3.6.1.4.1.9.9.42.1.2.2.1.2." + index, 
         ".1.3.6.1.4.1.9.9.42.1.2.2.1.6." + index, 
         ".1.3.6.1.4.1.9.9.42.1.2.7.1.3." + index, 
         ".1.3.6.1.4.1.9.9.42.1.2.7.1.2." + index, 
         ".1.3.6.1.4.1.9.9.42.1.2.2.1.3." + index, 
         ".1.3.6.1.4.1.9.9.42.1.2.5.1.1." + index, 
         ".1.3.6.1.4.1.9.9.42.1.2.2.1.9." + index, 
         ".1.3.6.1.4.1.9.9.42.1.2.1.1.2." + index, 
         ".1.3.6.1.4.1.9.9.42.1.2.6.1.1." + index, 
         ".1.3.6.1.4.1.9.9.42.1.2.6.1.2." + index, 
         ".1.3.6.1.4.1.9.9.42.1.2.6.1.8." + index, 
         ".1.3.6.1.4.1.9.9.42.1.2.5.1.2." + index, 
         ".1.3.6.1.4.1.9.9.42.1.2.1.1.10." + index, 
         ".1.3.6.1.4.1.9.9.42.1.2.1.1.6." + index, 
         ".1.3.6.1.4.1.9.9.42.1.2.1.1.7." + index, 
         ".1.3.6.1.4.1.9.9.42.1.2.1.1.5." + index };
       
       return oids;
     }
	 
	 /**
	  * Returns the same 19 columns in the same order plus one more at the end, which is paired
	  * with the VRF name in values[19].
	  */
	 private String[] getOidsWithVRF(int index)
     {
       String[] oids = { ".1.3.6.1.4.1.9.9.42.1.2.1.1.9." + index, 
         ".1.3.6.1.4.1.9.9.42.1.2.1.1.4." + index, 
         ".1.3.6.1.4.1.9.9.42.1.2.2.1.1." + index, 
         ".1.3.6.1.4.1.9.9.42.1.2.2.1.2." + index, 
         ".1.3.6.1.4.1.9.9.42.1.2.2.1.6." + index, 
         ".1.3.6.1.4.1.9.9.42.1.2.7.1.3." + index, 
         ".1.3.6.1.4.1.9.9.42.1.2.7.1.2." + index, 
         ".1.3.6.1.4.1.9.9.42.1.2.2.1.3." + index, 
         ".1.3.6.1.4.1.9.9.42.1.2.5.1.1." + index, 
         ".1.3.6.1.4.1.9.9.42.1.2.2.1.9." + index, 
         ".1.3.6.1.4.1.9.9.42.1.2.1.1.2." + index, 
         ".1.3.6.1.4.1.9.9.42.1.2.6.1.1." + index, 
         ".1.3.6.1.4.1.9.9.42.1.2.6.1.2." + index, 
         ".1.3.6.1.4.1.9.9.42.1.2.6.1.8." + index, 
         ".1.3.6.1.4.1.9.9.42.1.2.5.1.2." + index, 
         ".1.3.6.1.4.1.9.9.42.1.2.1.1.10." + index, 
         ".1.3.6.1.4.1.9.9.42.1.2.1.1.6." + index, 
         ".1.3.6.1.4.1.9.9.42.1.2.1.1.7." + index, 
         ".1.3.6.1.4.1.9.9.42.1.2.1.1.5." + index,
         ".1.3.6.1.4.1.9.9.42.1.2.2.1.26."+index};
       
       return oids;
     }
	 
	/**
	 * Finds the index for a new operation by walking the first column of the operation table with
	 * GETNEXT. When a stored id exists the walk starts at maxOperationId+1, otherwise at the
	 * column root. It takes at most maxCnt-1 steps and stops early once a returned OID leaves the
	 * column; a null binding just uses up a step. The result is the last index seen plus one. With
	 * maxOperationId 5 and no row after 6, prevOid stays at index 6 and 7 is returned. Starting
	 * from the root with rows 3 and 8 and enough steps, it returns 9.
	 */
	private int getMaxIndex(SnmpTarget target, Integer maxCnt,int maxOperationId){
		int cnt = 1;
		SnmpOID oidVal = new SnmpOID(".1.3.6.1.4.1.9.9.42.1.2.1.1.9");
		String prevOid = ".1.3.6.1.4.1.9.9.42.1.2.1.1.9";
		if(maxOperationId !=-1){
			oidVal = new SnmpOID(".1.3.6.1.4.1.9.9.42.1.2.1.1.9."+(++maxOperationId));
			prevOid = ".1.3.6.1.4.1.9.9.42.1.2.1.1.9."+maxOperationId;
		}
		target.setSnmpOID(oidVal);
		while(cnt<maxCnt.intValue()){
			cnt++;
			SnmpVarBind id = target.snmpGetNextVariableBinding();
			if(id!=null){
				SnmpOID oid= id.getObjectID();
				if(isInSubTree(".1.3.6.1.4.1.9.9.42.1.2.1.1.9", oid.toString())){
					prevOid = oid.toString();
				}else{
					break;
				}
			}
		}
		// The index is the text after the last dot of prevOid, so prevOid must always end in a
		// number.
		String ind = prevOid.substring(prevOid.lastIndexOf(".")+1);
		int maxIndex = Integer.parseInt(ind)+1;
		return maxIndex;
	}
	 
	/**
	 * Plain string prefix test on the dotted OID text.
	 */
	private boolean isInSubTree(String rootoid,String oid){
		return oid.startsWith(rootoid);
	}
     
     /**
      * Reads the standard sysUpTime.0 scalar, measured in hundredths of a second, and casts the
      * value straight to Long.
      */
     private static Long getSysUpTime(SnmpTarget target)
     {
       String sysUpTimeOid = ".1.3.6.1.2.1.1.3.0";
       target.setObjectID(sysUpTimeOid);
       SnmpVar sysUpTime = target.snmpGetVariable();
       return (Long)sysUpTime.toValue();
     }
     
     /**
      * Copies the stored probe settings into props under the keys that getPathEchoOperationId
      * reads. Collector, Source and ThresholdValues use their first rows, Target and
      * SourceInterface their first values, and PathEchoDetails the row returned by getRow.
      */
     private void getProbeDetails(DataObject dataObj, Map<String, Object> props) throws DataAccessException{
    	 Row collectorRow = dataObj.getFirstRow("Collector");
       props.put("probeGroupId", collectorRow.get("PROBEGROUP_ID"));
       props.put("description", collectorRow.get("DESCRIPTION"));
       props.put("sourceId", collectorRow.get("SOURCE_ID"));
       props.put("pollInterval", collectorRow.get("POLLINTERVAL"));
       props.put("timeout", collectorRow.get("TIMEOUT"));
       props.put("tos", collectorRow.get("ECHO_TOS"));
       props.put("echoPayLoad", collectorRow.get("ECHOPAYLOAD"));
       props.put("collectorType", collectorRow.get("COLLECTORTYPE_ID"));
       Row sourceRow = dataObj.getFirstRow("Source");
       props.put("maxCollectors", sourceRow.get("MAXCOLLECTORS"));
       props.put("targetId", dataObj.getFirstValue("Target","TARGET_ID"));
       props.put("sourceInterface", dataObj.getFirstValue("SourceInterface","SOURCEINTERFACE"));
       Row row = dataObj.getRow("PathEchoDetails");
       props.put("maxPaths", row.get("MAXPATHS"));
       props.put("maxHops", row.get("MAXHOPS"));
       Row thrshRow = dataObj.getFirstRow("ThresholdValues");
       props.put("risingRtt", thrshRow.get("RISING_RTT"));    
     }
     
       /**
        * Loads hop data for one trigger from the RTT and total-stats tables chosen for the given
        * time. When no path id is given, the path picked by getMaxPath is used. Every occurrence
        * of the target is removed from the distinct hop list, so hopCnt counts only intermediate
        * hops. Any exception is logged and the Properties built so far, possibly empty, is
        * returned. TopHops and PathId are added only when both the path list and the hop list are
        * non-null.
        */
       private Properties getMapForProbe(String triggerId,String deviceName,String target,HttpServletRequest request,String curTimeStr,String pathId)
        {
                Properties prop= new Properties();
                try { 
                IPSLADBUtil dbUtil=IPSLADBUtil.getInstance();
                Timestamp currTime=IPSLADBUtil.getTimestamp(curTimeStr);
                String rttTable = DynamicTableHandler.getInstance().getRttTable(currTime, null);
                String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(currTime, null);
                
                Long[] pathArr=dbUtil.getPathsForProbe(triggerId);
                int pathLen=0;
                if(pathId == null || pathId.equals("") ){
                	pathId = dbUtil.getMaxPath(pathArr,rttTable)+"";
                }
               if(pathArr!=null)
               {
                        pathLen=pathArr.length;
                        LinkedHashMap hopsMap=dbUtil.getAllHopsInPaths(pathArr,rttTable,totalStatsTable,currTime);
                        ArrayList hopList=dbUtil.getAllDistinctHops(pathArr);
                        if(hopList!=null) {
                        	int hopCnt = hopList.size();
                        	boolean isExist = hopList.contains(target);
            				// List.remove drops one copy per pass and returns false once none is
            				// left, so the loop clears duplicate entries of the target.
            				while(isExist) {
            					isExist = hopList.remove(target);
            				}
        					hopCnt = hopList.size();
                        	LinkedHashMap topHops=dbUtil.getTopHops(pathId,rttTable,currTime);
                        	prop=constructMap(deviceName,target,pathLen,pathId,hopList,hopCnt,hopsMap,topHops,request);
                                prop.put("TopHops",topHops);
                                prop.put("PathId",pathId);
                        }
                       
               }
              }
		catch(Exception ex)
                {
                        OpManagerLogger.printErr(1, "Exception while getting map for ipsla monitor : ",ex);
                }
                return prop;
        
        }
      
      
      /**
       * Builds the map model for one path. Symbols are numbered in the order they are drawn:
       * source 1, target 2, then each hop from 3 in getGridProps. eachMap is this path's entry in
       * hopsMap, and its hop addresses decide which hops are drawn as on the path. The result
       * carries finalHopList, links and MapSymbols.
       */
      private Properties constructMap(String deviceName,String target,int pathCnt, String pathId, ArrayList hopList,int hopCnt,LinkedHashMap hopsMap,LinkedHashMap topHops, HttpServletRequest request)
     {
      
     
         Vector mapSymbolProps=new Vector();
         Properties prop= new Properties();

         int i=1;
          //Source Symbol Start
        Properties srcProps=getSymbolPropsForSource(deviceName);
        srcProps.put("id",i);    
         mapSymbolProps.addElement(srcProps);
         //Source Symbol End
         Long pid=new Long(pathId);
         LinkedHashMap eachMap=(LinkedHashMap)hopsMap.get(pid);
         i++; 
         //Target Symbol Start
        Properties targetProps = getSymbolPropsForTarget(target, eachMap);
        targetProps.put("id",i);
         mapSymbolProps.addElement(targetProps);
         //Target Symbol End
         
        //Intermediate Symbols Start

                ArrayList eachMapHopList= new ArrayList();

                Set hopKeys=eachMap.keySet();
                Iterator it=hopKeys.iterator();
                while(it.hasNext())
                {
               		 String ipAdd= (String)((HashMap)eachMap.get(it.next())).get("IPADDRESS");
              		 eachMapHopList.add(ipAdd);
                }
                // Hop order and per-hop details for both the grid and the links come from this
                // list, not from eachMap.
                ArrayList finalHopList= IPSLADBUtil.getInstance().getHopPositions(hopList, eachMap);
                //spacing for hops in map
                                
                HashMap resultMap=getGridProps(mapSymbolProps,pathCnt, finalHopList, hopCnt, eachMapHopList, topHops);
                        mapSymbolProps=(Vector)resultMap.get("Symbols");
                        HashMap coordMap=(HashMap)resultMap.get("Coordinates");
        //Get Vector Array of Links
        Vector links=getLinksForMap(finalHopList,deviceName,target,pathCnt,hopCnt,coordMap,mapSymbolProps);
        prop.put("finalHopList",finalHopList);
        prop.put("links",links);
        prop.put("MapSymbols",mapSymbolProps);
        return prop;
        
     }
     
     
     /**
      * Pins the source symbol at 0,0. name keeps the full device name, which getLinksForMap
      * matches against. The display fields use only the part before the first dot; for example,
      * rtr1.lab.local shows as rtr1.
      */
     private Properties getSymbolPropsForSource(String deviceName)
     {
       String type = "Cisco 2600 Series";
       String iconName = "/images/play.png";
       String stringStatus = NmsUtil.GetString("Clear");
       String objType = "10";
       String managed = "true";
       String xval = "0";
               
       
        //Source Symbol Start
        Properties mapProps= new Properties();
         mapProps.setProperty("iconName",iconName);
         mapProps.setProperty("stringStatus",stringStatus);
         mapProps.setProperty("name",deviceName);
         mapProps.setProperty("objType",objType);
         
         int dotIndex = deviceName.indexOf(".");
         if(dotIndex != -1){
                 deviceName = deviceName.substring(0, dotIndex);
         }
         
         mapProps.setProperty("objName",deviceName);
         mapProps.setProperty("type",type);
         mapProps.setProperty("managed",managed);
         mapProps.setProperty("smartName",deviceName);
         mapProps.setProperty("label",deviceName);
         mapProps.setProperty("smartLabel",deviceName);
         mapProps.setProperty("compactName",deviceName);       
        
         String yval = "0";
         mapProps.setProperty("x",xval);
         mapProps.setProperty("y",yval);
         return mapProps;
     }
     
     /**
      * Places the target symbol at y 320 with a stop icon. The critical icon is used only when the
      * target's entry in eachMap has zero completions and at least one attempt. With no entry,
      * both counts stay -1 and the plain icon is kept.
      */
     private Properties getSymbolPropsForTarget(String target,LinkedHashMap eachMap)
     {
       
       HashMap eachHopMap=(HashMap)eachMap.get(target);  
       long totComp=-1L;
       long totAttempts=-1L;
       if(eachHopMap!=null)
       {
               totComp= (Long)eachHopMap.get("TOTALCOMPLETIONS");
               totAttempts= (Long)eachHopMap.get("TOTALATTEMPTS");
               
       }
         String type = "";
         String iconName = "/images/stop.png";  
         if(totComp==0 && totAttempts>0)
         {
                 iconName = "/images/stopCritical.png";

         }
        
         String stringStatus = NmsUtil.GetString("Clear");
         String objType = "10";
         String managed = "true";
         String xval = "0";
        
        Properties mapProps= new Properties();
         mapProps.setProperty("iconName",iconName);
         mapProps.setProperty("stringStatus",stringStatus);
         mapProps.setProperty("name",target);
         mapProps.setProperty("type",type);
         mapProps.setProperty("objType",objType);
         mapProps.setProperty("managed",managed);
         mapProps.setProperty("smartName",target);
         mapProps.setProperty("label",target);
         mapProps.setProperty("smartLabel",target);
         mapProps.setProperty("compactName",target);       
         mapProps.setProperty("objName",target);
         String yval = "320";
         mapProps.setProperty("y",yval);
         mapProps.setProperty("x",xval);
       
         return mapProps;
         
     }
     
     /**
      * Places one symbol per hop in a snake of four per row. xinc is 600/5 = 120 and yinc is 650/8
      * - 15 = 66, and x starts at 25. The first four hops land at x 145, 265, 385 and 505 on y 0.
      * Hop 5 drops to y 66 at 505, hops 6 to 8 step left to 145, and hop 9 drops to y 132 and
      * restarts at 145. Each hop's id and x, y are also kept in the Coordinates map, keyed by
      * address, for getLinksForMap.
      */
     private HashMap getGridProps(Vector mapSymbolProps,int pathCnt, ArrayList finalHopList,int hopCnt,ArrayList eachMapHopList,LinkedHashMap topHops)
     {
         HashMap resultMap=new HashMap();
         HashMap coordMap=new HashMap();
        
         String iconName = "";
         String stringStatus = NmsUtil.GetString("Critical");
         String objType = "10";
         String test = "test";
         String type = "";
         String managed = "true";
         String xval = "25";
         String yval = "0";
         String c1 = "50";
         String c2 = "150";
         String c3 = "100";
         String c4 = "200";
         
         int columnCount = 4;  
        int xinc =600/(columnCount+1);
         int yinc =650/(columnCount*2)-15;
         // hopPres holds the previous hop's state. An off-path hop that follows an on-path one
         // drops by 20, and the next on-path hop rises back by 20. The shift carries over through
         // yval to the hops after it.
         boolean hopPresent=true;
         boolean hopPres=true;
         int odd =1;
       int k=3;
         // Reads hopCnt entries of finalHopList, so that list must hold at least hopCnt items.
         for(int i=0;i<hopCnt;i++)
        {
                hopPres=hopPresent;
                int j = i+1;
                Properties mapProps=new Properties();
                HashMap eachHopMap=(HashMap)finalHopList.get(i);
                long totComp=-1L;
                long totAtt=-1L;
                if(eachHopMap!=null)
                {
                        Long totCompletions=(Long)eachHopMap.get("TOTALCOMPLETIONS");
                        if(totCompletions!=null)
                        {
                                totComp=totCompletions;
                        }
                        Long totAttempts= (Long)eachHopMap.get("TOTALATTEMPTS");
                        if(totAttempts!=null)
                        {
                                totAtt=totAttempts;
                        }
                        

                }
                String eachHop= (String)eachHopMap.get("IPADDRESS");
                //Custom image assignment for each hop
                if(eachMapHopList.contains(eachHop)) 
                {
                        String status="";
                        HashMap vMap=(HashMap)topHops.get(eachHop);
                        if(totComp==0 && totAtt>0)
                                                {
                                                        stringStatus = "Critical";
                                                        status="1";
                                                }
                        else if(vMap==null || vMap.isEmpty()){
                                                        stringStatus = NmsUtil.GetString("Clear");
                                                        status="5";
                                                }
                        else{
                                                        String sevStatus = (String) vMap.get("Severity");
                                                        if (sevStatus != null && !sevStatus.equals("null")){
                                                                String[] sevArr = sevStatus.split("_");
                                                                stringStatus = sevArr[0];
                                                                status = sevArr[1];
                                                        }

                                                }
                        String linkColor=getColor(status);
                        Integer level= (Integer)eachHopMap.get("LEVEL");
                        int lev=level.intValue();
                        iconName = "/images/wanmonitor/"+linkColor+""+(lev)+".png";
                        hopPresent = true;
                }
                else
                {
                        iconName = "/images/gray.png";
                        hopPresent = false;
                                        
                }
            mapProps.setProperty("type",type);
             mapProps.setProperty("iconName",iconName);
             mapProps.setProperty("stringStatus",stringStatus);
             mapProps.setProperty("name",eachHop);
             mapProps.setProperty("objType",objType);
             mapProps.setProperty("managed",managed);
             mapProps.setProperty("smartName",eachHop);
             mapProps.setProperty("label",eachHop);
             mapProps.setProperty("smartLabel",eachHop);
             mapProps.setProperty("compactName",eachHop);     
             mapProps.setProperty("objName",eachHop);
            
            String height = "120";
            String width = "130";
           
                       
                // The first hop of each new row (j = 5, 9, 13 and so on) moves down by yinc. odd
                // tracks the direction: 1 for rows running right and 0 for rows running left. A
                // row running right restarts at x 145.
                if(j!=1 && j%columnCount==1 && odd==1)
                {
                    odd=0;
                       yval=(Integer.parseInt(yval)+yinc)+"";
                       
                    
                }
                else if(j!=1 && j%columnCount==1 && odd==0)
                {
                        odd=1;
                        xval = xinc+25+"";
                        c1 = "250";
                        c3 = "300";
                        yval=(Integer.parseInt(yval)+yinc)+"";
                        c2= (Integer.parseInt(c2)+100)+"";
                        c4 = (Integer.parseInt(c4)+100)+"";
                }                   
                else if(odd==0)
                {
                    xval= (Integer.parseInt(xval))-xinc+"";
                    c1=(Integer.parseInt(c1)-190)+"";
                    c3 = (Integer.parseInt(c3)-190)+"";
                }
                else if(odd==1)
                {
                        xval= (Integer.parseInt(xval))+xinc+"";
                    c1=(Integer.parseInt(c1)+190)+"";
                    c3 = (Integer.parseInt(c3)+190)+"";
                      
                }
                        
                
            
                if(!hopPresent && hopPres){
                        yval=(Integer.parseInt(yval)+20)+"";
                        c2= (Integer.parseInt(c2)+10)+"";
                        c4 = (Integer.parseInt(c4)+10)+"";
                }
                else if(hopPresent && !hopPres){
                        yval=(Integer.parseInt(yval)-20)+"";
                        c2= (Integer.parseInt(c2)-10)+"";
                        c4 = (Integer.parseInt(c4)-10)+"";
                }
                // k starts after the source (1) and the target (2), so the first hop is 3;
                // getLinksForMap relies on these ids.
                mapProps.put("id",k);
             mapProps.setProperty("y", yval);
             mapProps.setProperty("x", xval);
             mapProps.setProperty("toolTip",test);
             mapSymbolProps.addElement(mapProps);         
                Properties coordProps=new Properties();
                coordProps.put("id",k);
                coordProps.setProperty("XVAL",xval);
                 coordProps.setProperty("YVAL",yval);
                // Keyed by address, so an address that appears twice keeps only its later
                // coordinates and id.
                coordMap.put(eachHop,coordProps);
        k++;
        }
       
        
        resultMap.put("Symbols",mapSymbolProps);
        resultMap.put("Coordinates",coordMap);
        return resultMap;
     }
     
     /**
      * Builds one link per drawn hop, each running from the previous hop to this one, starting at
      * the source device. Endpoint ids are found by matching symbol names, then destId is replaced
      * by the coordMap id when the hop has coordinates. Only y is written to the link. It comes
      * from nyval, which each step sets from the current hop's coordinates plus an offset (+70 at
      * a row start, +80 otherwise) for the following link. A link to the target uses the pending
      * value, then resets nyval to 400.
      */
     private Vector getLinksForMap(ArrayList finalHopList, String deviceName, String target, int pathCnt, int hopCnt,HashMap coordMap,Vector mapSymbolProps)
     {
        int columnCount = 4;  
             Vector linkVec = new Vector();
           String type = "Unknown";
           String bgColor = "ff0000";
           String iconName = "/webclient/map/images/interface_icon.gif";
  
           String stringStatus = null;
           String status = null;
           String statusImage = "/webclient/devices/images/status1.gif";
           String linkType = "1";
                    
           String prevHop = deviceName;
           String nextHop = deviceName;
           int n=1;
       String xval = "80";
           String yval = "80";
           String nxval="240";
           String nyval="80";
           int odd=1;
           for(int h=0;h<finalHopList.size();h++)
           {
                   prevHop = nextHop;
                   HashMap valMap=(HashMap)finalHopList.get(h);
                   String iconType = (String) valMap.get("ICONTYPE");
                   
                   // Disabled hops are skipped without updating nextHop, so the next link starts
                   // at the last hop that was not disabled. n still advances, so it stays equal to
                   // the hop's position plus one, matching j in getGridProps.
                   if(iconType != null && iconType.equals("DISABLED"))
                   {
                   		n++;
                   		continue;
                   }
                   Properties linkProps = new Properties();
                   nextHop = (String)valMap.get("IPADDRESS");
                       Iterator itr = mapSymbolProps.iterator();
                       while(itr.hasNext()){
                       		Map symbolMap = (Map)itr.next();
                       		// Symbol names hold full addresses or the full source device name, so
                       		// prevHop and nextHop are compared against the name property.
                       		if(symbolMap.get("name").equals(prevHop)){
                       			linkProps.setProperty("sourceId",symbolMap.get("id").toString());
                       		}
                       		if(symbolMap.get("name").equals(nextHop)){
                       			linkProps.setProperty("destId",symbolMap.get("id").toString());
                       		}
                   }
                   linkProps.setProperty("type",type);                  
                   stringStatus = NmsUtil.GetString("Clear");
                   status = "5";
                   linkProps.setProperty("stringStatus",stringStatus);
                   linkProps.setProperty("status",status);
                   linkProps.setProperty("iconName",iconName);  
                    linkProps.setProperty("objName",prevHop+"_"+nextHop);
                    linkProps.setProperty("name",prevHop+"_"+nextHop);
                    linkProps.setProperty("smartName",prevHop+"_"+nextHop);
                    linkProps.setProperty("label",prevHop+"_"+nextHop);    
                   Double avgRtt= (Double)valMap.get("AVGRTT");
                   Long totAtt= (Long)valMap.get("TOTALATTEMPTS");
                   Long totComp= (Long)valMap.get("TOTALCOMPLETIONS");
                   Long totErr= (Long)valMap.get("TOTALERRORS");
                   Long totThresh= (Long)valMap.get("TOTALOVERTHRESHOLD");
                   linkProps.setProperty("source",prevHop);
                   linkProps.setProperty("dest",nextHop);
                   linkProps.setProperty("linkType",linkType);
               Properties coordProps=(Properties)coordMap.get(nextHop);
                       String newXVal="";
                       String newYVal="";
                       if(coordProps!=null && !coordProps.isEmpty())
                       {
                               newXVal=coordProps.getProperty("XVAL");
                           newYVal=coordProps.getProperty("YVAL");
                       }
                   if(nextHop!=null && nextHop.equals(target)){
                       xval= ((Integer.parseInt(nxval))+10)+"";
                       yval=nyval;
                       nxval="80";
                       nyval="400";
                   }
                   else {
                        if(n!=1 && n%columnCount==1)
                        {
                                xval=nxval;
                        yval= nyval;            
                            if(!newXVal.equals(""))
                            {
                                nxval=(Integer.parseInt(newXVal)+80)+"";
                                nyval=(Integer.parseInt(newYVal)+70)+"";
                            
                          }
                                        else{
                                                nxval="0";              
                                nyval="0";
                                        }
                        }
                        else if(n!=1)
                        {
                                xval=nxval;
                                yval=nyval;
                            if(!newXVal.equals(""))
                                {
                                        nxval=(Integer.parseInt(newXVal)+85)+"";              
                                        nyval=(Integer.parseInt(newYVal)+80)+"";
                                }
                                else{
                                        nxval="0";              
                                        nyval="0";
                                }


                        }
                   
               }      
               // coordMap ids come from getGridProps, so for hops they override any destId found
               // by name above.
               if(coordProps!=null){
            linkProps.setProperty("destId",coordProps.get("id").toString());
        }
            linkProps.setProperty("y", yval);
                    
               // A link is kept only when its hop has a non-zero completion count. prevHop still
               // advances past a dropped link, so the next link starts at the hop whose link was
               // dropped.
               if(totComp.longValue()!=0) linkVec.addElement(linkProps);
                        
               n++;
           }
           return linkVec;
     }
     
/**
 * Maps a status code to the colour letter used in icon file names: 1 gives r, 2 o, 3 y and 4 p.
 * Anything else, including null, empty or 5, gives g.
 */
private String getColor(String severity) {
        if (severity == null) {
            severity = "";
        }
        if (severity.equals("1")) {
            return "r";
        }
        if (severity.equals("2")) {
            return "o";
        }
        if (severity.equals("3")) {
            return "y";
        }
        if (severity.equals("4")) {
            return "p";
        }
        return "g";
    }
}
