package com.adventnet.me.opmanager.server.api;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorDBUtil;
import com.adventnet.me.opmanager.server.util.BusinessViewDBUtil;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

	public class APIDBUtil {

		/**
		 * Reads the stored settings of one folder monitor into string values. The name, path and
		 * interval are only included when fromSnapshot is non-null. Any exception is printed and
		 * the map built so far is returned.
		 */
		public Map getFolderMonitorDetails(Long monitorID, String fromSnapshot) {
		        Map toReturn = new HashMap();
		        FileMonitorDBUtil fmDBUtil = FileMonitorDBUtil.getInstance();
		        try {
		            DataObject editDO = fmDBUtil.getMonitorDetailsDO("FOLDER", monitorID);
		            if (!editDO.isEmpty()) {
		                Iterator itFolder = editDO.getRows("foldermonitors");
		                while(itFolder.hasNext()) {
		                    Row folderRow = (Row)itFolder.next();
		                    if(fromSnapshot != null)
		                    {
		                        toReturn.put("monitorname", (String)folderRow.get("monitorname"));
		                        toReturn.put("folderpath", (String)folderRow.get("folderpath"));
		                        toReturn.put("interval", ((Integer)folderRow.get("pollinterval")).toString());
		                    }
		                    if((Boolean)folderRow.get("subfolder")) {
		                        toReturn.put("chksubfldr", "true");
		                    }
		                    else {
		                        toReturn.put("chksubfldr", "false");
		                    }
		                    toReturn.put("wildCard", (String)folderRow.get("wildcard"));
		                    // Only the exact pattern "*.*" counts as all files.
		                    if(((String)folderRow.get("wildcard")).equals("*.*")) {
		                        toReturn.put("chkAllFiles", "true");
		                    }
		                    else {
		                        toReturn.put("chkAllFiles", "false");
		                    }
		                    toReturn.put("alertBasedType", ((Integer)folderRow.get("basedon")).toString());
		                }
		               Map threshold = fmDBUtil.getFolderMonitorThreshold(editDO);
		               toReturn.putAll(threshold);
		               
		               // The threshold types default to "0" when the threshold map has no entry
		               // for folder existence or filtered-file existence.
		               if(threshold.get("monitorFolderExist")==null)
		            	   toReturn.put("folderExistanceThresholdType", "0");
		               if(threshold.get("monitorFilterFileExist")==null)
		            	   toReturn.put("filterFilesExistanceThresholdType", "0");
		               
		               Map rearm = fmDBUtil.getFolderMonitorRearm(editDO);
		               toReturn.putAll(rearm);
		                }
		        }
		        catch(Exception ex) {
		            ex.printStackTrace();
		        }
		        return toReturn;    
		    }


			/**
			 * Same contract as the folder variant: name, path and interval only when fromSnapshot
			 * is non-null, then threshold and rearm entries. Failures leave a partial map.
			 */
			public Map getFileMonitorDetails(Long monitorID, String fromSnapshot) {
		        Map toReturn = new HashMap();
		        FileMonitorDBUtil fmDBUtil = FileMonitorDBUtil.getInstance();
		        try {
		            DataObject editDO = fmDBUtil.getMonitorDetailsDO("FILE", monitorID);
		            if (!editDO.isEmpty()) {
		                if(fromSnapshot != null)
		                {
		                    Iterator it = editDO.getRows("filemonitors");
		                    while(it.hasNext()) {
		                        Row row = (Row)it.next();
		                        toReturn.put("monitorname", (String)row.get("monitorname"));
		                        toReturn.put("filepath", (String)row.get("filepath"));
		                        toReturn.put("interval",((Integer) row.get("pollinterval")).toString());
		                    }
		                }
		                Map threshold = fmDBUtil.getFileMonitorThreshold(editDO);
		                toReturn.putAll(threshold);
		                Map rearm = fmDBUtil.getFileMonitorRearm(editDO);
		                toReturn.putAll(rearm);
		            }
		        }
		        catch(Exception ex) {
		            ex.printStackTrace();
		        }
		        return toReturn;
		    }
	
			public Map updateTemplateDetails(HttpServletRequest request){
		    	
		    	Map toRet = new HashMap();
		    	String monitorType=null;
		    	try{
		    		Properties paramsMap = APIUtil.getInstance().getTemplateParams(request);
		    		// monitorType is assigned inside the argument list so that the response can
		    		// echo the submitted fileType.
		    		long templateID = FileMonitorDBUtil.getInstance().updateTemplate(request,paramsMap,monitorType=(String)paramsMap.get("fileType"));
		    		
		    		toRet.put("message",NmsUtil.GetString("webclient.api.filefolder.updateTemplate.success"));
		    		Map map = new HashMap();
		    		map.put("templateId",String.valueOf(templateID));
		    		map.put("monitorType", monitorType);
		    		toRet.putAll(map);
		    		
		    	}catch(Exception ex){
		    		ex.printStackTrace();
		    		toRet.put("message",NmsUtil.GetString("webclient.api.filefolder.updateTemplate.failure"));
		    	}
		    	
		      return toRet;    
		    }


			public Map getGMapObjects() {
				return getGMapObjects(null);
			}
			
			public Map getGMapObjects(String deviceName) {
				return getGMapObjects(deviceName,null,null,null);
			}

			/**
			 * Each null argument drops its filter. statusString is a comma list of numeric
			 * severities; quotes are stripped and each entry is parsed with Integer.parseInt. A
			 * NumberFormatException is not among the caught types, so it reaches the caller.
			 */
			public Map getGMapObjects(String deviceName, Long widgetId, String statusString, String deviceType) {
				List devicesList = new ArrayList();
				Map toRet = new LinkedHashMap();
				
				ResultSet rs = null;
				PreparedStatement ps = null;
				
				ResultSet rs1 = null;
				PreparedStatement ps1 = null;
				
				try {
					int i=0;
					
					String deviceCriteria = ""; 
					if(deviceName != null) {
						deviceCriteria = "  and mo.NAME =?";
					}
					String statusCriteria = "";
					ArrayList<String> arrObj = null;
					if(statusString != null) {
					    String[] str = statusString.split(",");
					    arrObj = new ArrayList<String>();
					    StringBuffer strQuery = new StringBuffer();
					    for(String strT : str) {
					        arrObj.add(strT.replace("'", ""));
					        strQuery.append("?,");
		                }
					    // Replaces the trailing comma with a space, so "1,2" yields "?,? ".
					    strQuery.setCharAt(strQuery.length()-1, ' ');
					    statusCriteria = "  and mo.STATUS in(" + strQuery + ")";
					}
					
					String deviceTypeCriteria = "";
					if(deviceType != null) {
					    deviceTypeCriteria = "  and mo.TYPE =?";
					}
					
					Hashtable deviceTypeVsIconMap = OIDDataUtil.getInstance().getDeviceTypeVsIconMap();
					
					
					HashMap gMapGroup = new HashMap();
					
					Map userProps = BusinessViewDBUtil.getInstance().getMapUserProps("Google_Map.netmap", "showDisplayName");
					
					
					
					//getting the device details
					if(NmsUtil.getServerRole()==1)
					{
				        String query="select ms.OBJNAME,ms.LABEL,mo.TYPE,mo.STATUS,ms.WIDTH,ms.HEIGHT,ms.X,ms.Y," +
				        		"mo.SITEID,cd.MAPDISPLAY,c.CUSTOMERNAME,mo.PROBEID "+
				        		 " from MapSymbol ms " +
				        		 "inner join ManagedObject mo on  mo.NAME=ms.OBJNAME and ms.MAPNAME='Google_Map.netmap' "+deviceCriteria+" "+statusCriteria+" "+deviceTypeCriteria+" "+
				        		 "left join OpManagerObject o on o.NAME=mo.NAME "+
				        		 "left join CategoryDefinition cd on cd.CATEGORYNAME=o.CATEGORY " +
				        		 "inner join CustomerInfo c on mo.SITEID=c.CUSTOMERID "+OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ms.NAME", APIUtil.getInstance().getUserName() ); //No I18N
					    
					    Properties devAndAlertCount = getDeviceAndAlertCountForProbes();
						NmsUtil.relapi.getConnectionPool();
						ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
						
						// Bind order must match the placeholder order in the query: device name,
						// then each status, then device type.
						if(deviceName != null) {
						    ps.setString(++i, deviceName);
						}
						if(statusString != null) {
                            for(String strT : arrObj) {
                                ps.setInt(++i, Integer.parseInt(strT));
                            }
                        }
						if(deviceType != null) {
						    ps.setString(++i, deviceType);
						}
						
                        rs = getResultSet(ps);
                        int propIndex = 0;
						 while(rs.next())
					        {
						        	Properties prop=new Properties();
						        	prop.put("objName", rs.getString(1));
						        	prop.put("name", rs.getString(2));
						        	
						        	String type = rs.getString(3);
						        	prop.put("type", type);
						        	
						        	String iconName = (String)deviceTypeVsIconMap.get(type);
						        	if(iconName == null)
						        	{
						        		prop.put("iconName", "pc.png");
									}
						        	else
						        	{
						        		prop.put("iconName", iconName);
									}
						        	int status = rs.getInt(4);
						        	String stringStatus = NmsUtil.GetString(SeverityInfo.getInstance().getName(status));
						        	prop.put("status", status);
						        	prop.put("stringStatus", stringStatus);
						        	prop.put("width", rs.getString(5));
						        	prop.put("height", rs.getString(6));
						        	prop.put("siteID", rs.getString(9));
						        	prop.put("x", rs.getString(7));
						        	prop.put("y", rs.getString(8));
						        	prop.put( "siteID", rs.getString(9));
						        	prop.put( "customerName", rs.getString(11));
						        	// Latitude comes from X with WIDTH as millionths, and
						        	// longitude from Y with HEIGHT.
						        	String latitude = ""+getCancatValue(Integer.valueOf(prop.getProperty("x")),Integer.valueOf(prop.getProperty("width")));
						        	String longitude = ""+getCancatValue(Integer.valueOf(prop.getProperty("y")),Integer.valueOf(prop.getProperty("height")));
						        	prop.setProperty("latitude", latitude);
						        	prop.setProperty("longitude", longitude);
						        	String probeID = rs.getString(12);
						        	// A Region row only gets probe.gif and the devices and alerts
						        	// counts when its probe ID has an entry in devAndAlertCount.
						        	if(type.equals("Region"))
						        	{
						        		if(devAndAlertCount.get(probeID)!=null)
						        		{
						        		prop.putAll((Map)devAndAlertCount.get(probeID));
						        		prop.put("iconName", "probe.gif");
						        		}
						        	}
						        	// Devices without a stored showDisplayName value default to
						        	// "false".
						        	if(!userProps.isEmpty() && userProps.get(rs.getString(1))!=null){
										prop.put("showLabel",userProps.get(rs.getString(1)));
									}else {
										prop.put("showLabel","false");
									}
						        	devicesList.add(prop);
						        	
						        	 //For group by Map
						        	String index = (String)gMapGroup.get(latitude+","+longitude+"");
						        	index = (index == null ? String.valueOf(propIndex) : index.concat(",").concat(String.valueOf(propIndex)));
						            gMapGroup.put(latitude+","+longitude+"", index);
					            
						            	propIndex++;
						       
					        }
					 }
				
					else
					{
							int k = 0;
					        String query="select ms.OBJNAME,ms.LABEL,mo.TYPE,mo.STATUS,ms.WIDTH,ms.HEIGHT,ms.X,ms.Y,mo.SITEID,cd.MAPDISPLAY from MapSymbol ms inner join ManagedObject mo on  mo.NAME=ms.OBJNAME and ms.MAPNAME='Google_Map.netmap' "+deviceCriteria+" "+statusCriteria+" "+deviceTypeCriteria+" inner join OpManagerObject o on o.NAME=mo.NAME "+
					        		 "left join CategoryDefinition cd on cd.CATEGORYNAME=o.CATEGORY "+OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ms.NAME", APIUtil.getInstance().getUserName());
							NmsUtil.relapi.getConnectionPool();
							ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
							if(deviceName != null) {
							    ps.setString(++k, deviceName);
							}
							if(statusString != null) {
                                for(String strT : arrObj) {
                                    ps.setInt(++k, Integer.parseInt(strT));
                                }
                            }
							if(deviceType != null) {
							    ps.setString(++k, deviceType);
							}
                            rs = getResultSet(ps);
                            int propIndex = 0;
							 while(rs.next())
						        {
							        	Properties prop=new Properties();
							        	prop.put("objName", rs.getString(1));
							        	prop.put("name", rs.getString(2));
							        	
							        	String type = rs.getString(3);
							        	prop.put("type", type);
							        	
							        	String iconName = (String)deviceTypeVsIconMap.get(type);
							        	if(iconName == null)
							        	{
							        		prop.put("iconName", "pc.png");
										}
							        	else
							        	{
							        		prop.put("iconName", iconName);
										}
							        	int status = rs.getInt(4);
							        	String stringStatus = NmsUtil.GetString(SeverityInfo.getInstance().getName(status));
							        	prop.put("status", status);
							        	prop.put("stringStatus", stringStatus);
							        	prop.put("width", rs.getString(5));
							        	prop.put("height", rs.getString(6));
							        	prop.put("x", rs.getString(7));
							        	prop.put("y", rs.getString(8));
							        	prop.put("siteID", rs.getString(9));
							        	String latitude = ""+getCancatValue(Integer.valueOf(prop.getProperty("x")),Integer.valueOf(prop.getProperty("width")));
							        	String longitude = ""+getCancatValue(Integer.valueOf(prop.getProperty("y")),Integer.valueOf(prop.getProperty("height")));
							        	prop.setProperty("latitude", latitude);
							        	prop.setProperty("longitude", longitude);
							        	prop.put("category",NmsUtil.GetString(rs.getString(10)));
							        	if(!userProps.isEmpty() && userProps.get(rs.getString(1))!=null){
											prop.put("showLabel",userProps.get(rs.getString(1)));
										}else{
											prop.put("showLabel","false");
										}
							        	devicesList.add(prop);
							        	
							        	 //For group by Map
							        	String index = (String)gMapGroup.get(latitude+","+longitude+"");
							        	index = (index == null ? String.valueOf(propIndex) : index.concat(",").concat(String.valueOf(propIndex)));
							            gMapGroup.put(latitude+","+longitude+"", index);
						            
							            	propIndex++;
							       
						        }
					}
							
					 //getting the status details
					
					String statusQuery="select STATUS, COUNT(STATUS) from MapSymbol ms "+
					"inner join ManagedObject mo on  mo.NAME=ms.OBJNAME and ms.MAPNAME='Google_Map.netmap'  "+ 
					"inner join OpManagerObject on OpManagerObject.NAME = mo.NAME "+ 
					deviceTypeCriteria + " "+   
					OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("OpManagerObject.NAME", APIUtil.getInstance().getUserName())+ 
					"  GROUP BY mo.STATUS ";//No i18n
					NmsUtil.relapi.getConnectionPool();
					ps1 = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(statusQuery);
					if(deviceType != null) {
                        ps1.setString(1, deviceType);
                    }
                    rs1 = getResultSet(ps1);
					
					
					ArrayList statusList = new ArrayList();
					while(rs1.next()){
						HashMap statusMap = new HashMap();
						statusMap.put("severity", rs1.getInt(1));
						statusMap.put("count", rs1.getInt(2));
						statusList.add(statusMap);
					}
					
					//Obtaining the location details
					toRet.put("LocationData",getGMapWidgetLocDetails(widgetId));
					
					// Obtaining the map details
					toRet.put("GMapDetails",devicesList);
					toRet.put("gMapStatus",statusList);
					toRet.put("gMapGroupByList", gMapGroup);
					
					
				} catch(NmsStorageException ex){
					OpManagerLogger.printErr(1,"Exception while fetching Google Map Details",ex);
				} catch(UserTransactionException ex){
					OpManagerLogger.printErr(1,"Exception while fetching Google Map Details",ex);
				} catch(SQLException ex){
					OpManagerLogger.printErr(1,"Exception while fetching Google Map Details",ex);
					
				}
				finally {
					// Only one of the two branches above assigns ps and rs, but both pairs are
					// closed here.
					try {
						if(rs != null) {
							rs.close();
						}
						if(ps != null) {
							ps.close();
						}
						if(rs1 != null) {
						    rs1.close();
						}
						if(ps1 != null) {
						    ps1.close();
						}
					}
					catch(SQLException es) {
						OpManagerLogger.printErr(1,"Exception while fetching Google Map Details",es);
					}
				}
				
				return toRet;
			}
			
			/**
			 * Builds a double from a whole part and a fraction stored in millionths, e.g. mvalue
			 * 12 and decivalue 345000 give 0.345, so temp is "345" and the result is 12.345;
			 * decivalue 5000 keeps its zeros as "005" and gives 12.005. Returns -1 if the built
			 * string does not parse.
			 */
			public double getCancatValue(int mvalue, int decivalue) {
		  		String toreturnStr=null;
		  		double toreturn=-1;
		  	  	// Locale.US fixes the separator as ".", which the indexOf and substring below rely
		  	  	// on.
		  	  	NumberFormat nf = NumberFormat.getInstance(Locale.US);
		  		nf.setMaximumFractionDigits(6);
		  		double d= decivalue/1000000.00;
		  		String temp=nf.format(d);
		  		if(temp.indexOf(".")!=-1)
		  			temp=temp.substring(temp.indexOf(".")+1);
		  		else 
		  			decivalue = Integer.valueOf(temp);
		  		try{   
		  	  		 // A whole part of 0 has no sign of its own, so a negative fraction needs an
		  	  		 // explicit "-0."; decivalue -250000 gives -0.25.
		  	  		 if(mvalue==0 && decivalue<0)
		  	  			toreturnStr="-0."+temp; //No i18n
		  	  		else if(mvalue==-1 && decivalue==-1)
		  	  			toreturnStr="-1.0d";//No i18n
		  	  		else if(mvalue!=-1 && decivalue==-1 )
		  	  			toreturnStr=mvalue+".0d";//No i18n
		  	  		else
		  	  			toreturnStr=mvalue+"."+temp;
		  	  		toreturn=Double.valueOf(toreturnStr);
		  		}catch(Exception ee)
		  		{
		  			ee.printStackTrace();
		  		}
		  		return toreturn;
		  	}
		    
		    /**
		     * Maps each probe ID to a map of "devices" and "alerts" counts, both as strings. Only
		     * alerts with SEVERITY below 5 are counted. On any failure the rows read so far are
		     * returned.
		     */
		    public Properties getDeviceAndAlertCountForProbes() {
		    	Properties toRet = new Properties();
		    	ResultSet rs = null;
		        PreparedStatement ps = null;
		    	try {
		    		String query = "SELECT mo.PROBEID, COUNT(DISTINCT(oo.NAME) ) AS DEVICES,COUNT(alt.ID) AS ALERTS FROM ManagedObject AS mo LEFT JOIN OpManagerObject oo ON mo.name = oo.name LEFT JOIN Alert alt ON oo.NAME=alt.SOURCE AND SEVERITY<5 GROUP BY mo.PROBEID"; //No i18n
		    		TopoDBUtil.getInstance();
		    		rs = TopoDBUtil.getResultSet(ps,query,null,null);
		    		 while(rs.next())	 {
		    			 Map props = new HashMap();
		    			 props.put("devices", rs.getString(2));
		    			 props.put("alerts", rs.getString(3));
		    			 toRet.put(rs.getString(1),props);
		    			}
		    	}catch(NmsStorageException e) {
		    		OpManagerLogger.printErr(1, "Exception occured while getting device & alarm count for probes",e);
		    	}catch(UserTransactionException e) {
		    		OpManagerLogger.printErr(1, "Exception occured while getting device & alarm count for probes",e);
		    	}catch(SQLException e) {
		    		OpManagerLogger.printErr(1, "Exception occured while getting device & alarm count for probes",e);
		    	}catch(Exception e) {
		    		e.printStackTrace();
		    	}
		    	finally {
		    		OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		    	}
		    	return toRet;
		    }

		    /**
		     * Returns MAPID, LATITUDE, LONGITUDE and ZOOM from the first matching row, or empty
		     * Properties when nothing matches or the read fails.
		     */
		    public Properties getGMapWidgetLocDetails(Long widgetid){
		    	String tableName="GMapWidget";
		    	Criteria cr=null;
		    	Properties gMapLocProps = new Properties();
		    	try{
		    		if (widgetid != null){
			    		cr=new Criteria(new Column("GMapWidget", "WIDGETID"), widgetid ,0);
			    		
					}else{
						tableName="GMapDetails";
						cr= new Criteria(new Column("GMapDetails", "MAPNAME"), "Google_Map.netmap" ,0);
						
					}
		    		SelectQuery selQuery = new SelectQueryImpl(new Table(tableName));
					selQuery.addSelectColumn(new Column(tableName, "*"));
					selQuery.setCriteria(cr);
					DataObject dataObj = DataAccess.get(selQuery);
					if(!dataObj.isEmpty())
					{
						Row locRow = dataObj.getRow(tableName);
						if(locRow != null){
							gMapLocProps.put("MAPID", locRow.get("MAPID"));
							gMapLocProps.put("LATITUDE", locRow.get("LATITUDE"));
							gMapLocProps.put("LONGITUDE", locRow.get("LONGITUDE"));
							gMapLocProps.put("ZOOM", locRow.get("ZOOM"));
				        }
					}
				} catch (DataAccessException e) {
					OpManagerLogger.printErr(1, "Exception occured while getting GMap location details",e);
				}
		    	return gMapLocProps;
		    }
		}
