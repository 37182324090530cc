/*
 * Static lookups and updates against the wireless tables: AP details by name, template names by
 * sysObjectID, the controller device type, and a batch of update statements. Most methods catch
 * their own exceptions, print them and return null, an empty string or false. getTemplateName
 * instead throws a RuntimeException when nothing matches or the read fails.
 */
package com.adventnet.me.opmanager.wireless.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.wireless.topoobject.WLCAPDetails;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;

public class WLCDBUtils {
  private WLCDBUtils() {

  }

  /**
   * Returns null when no APDetails row has this NAME or when the read fails; otherwise fills a new
   * WLCAPDetails from the first matching row's string values.
   */
  public static WLCAPDetails getAPDetails(String name) {

    WLCAPDetails toReturn = null;

    SelectQuery apDetailsQuery = new SelectQueryImpl(new Table("APDetails"));

    apDetailsQuery.addSelectColumn(new Column("APDetails", "*"));

    apDetailsQuery.setCriteria(new Criteria(new Column("APDetails", "NAME"), name, QueryConstants.EQUAL));

    try {
      DataObject apDetails = DataAccess.get(apDetailsQuery);

      if (!apDetails.isEmpty()) {
        toReturn = new WLCAPDetails();
        toReturn.setReportServer(apDetails.getRow("APDetails").get("REPORTSERVER").toString());
        toReturn.setOpmObjectAdded(apDetails.getRow("APDetails").get("ADVANCEMONITORING").toString());
        toReturn.setIpAddress(apDetails.getRow("APDetails").get("IPADDRESS").toString());
        toReturn.setMacInDecimal(apDetails.getRow("APDetails").get("MACINDECIMAL").toString());
      }

    } catch (DataAccessException e) {
      e.printStackTrace();
    }
    return toReturn;
  }

  public static String getDeviceTemplateName(String apMoName) {
    String templateName = null;
    ResultSet rs=null;
    try{
    	// single quotes are doubled so the name cannot break out of the SQL literal
    	String safeName = String.valueOf(apMoName).replace("'", "''");
    	String query = "SELECT PROPVAL FROM TOPOUSERPROPS where PROPNAME='APTEMPLATE' AND NAME='" + safeName+"'";
    	rs = ConnectionPool.getInstance().executeQueryStmt(query);
    	// If several rows match, the last row read is the one returned; with none, the result
    	// stays null.
    	while(rs.next()){
    		templateName = rs.getString("PROPVAL");
    	}
    }catch(Exception e){
    	e.printStackTrace();
    }finally{
    	try{
    		if(rs!=null){
    			rs.close();
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    return templateName;
  }


  public static String getWLCTemplateName(String sysObjectOID) {
    return getTemplateName(sysObjectOID, "WLCOBJECT");
  }

  public static String getAPTemplateName(String sysObjectOID) {
    return getTemplateName(sysObjectOID, "APOBJECT");
  }


  /**
   * Runs each update query; returns false if any of them failed.
   */
  public static boolean executeUpdate(List<String> queryList) {
    boolean flag = true;
    // A failing query is logged and the loop goes on, so every query is attempted and a single
    // failure is enough to return false.
    for (String query : queryList) {
      try {
        PreparedStatement preparedStatement = NmsUtil.relapi.getPreparedStatement(query);
        preparedStatement.executeUpdate();
      } catch (Exception ex) {
        ex.printStackTrace();
        flag = false;
      }
    }
    return flag;
  }

  /**
   * Loads every WLCTemplate row whose SYSOID starts with the vendor prefix, then keeps only rows
   * equal to the full OID or to the prefix itself. The named column of the last such row is
   * returned.
   */
  private static String getTemplateName(String sysObjectOID, String objectType) {
    String templateName = "";
    String vendorOID = sysObjectOID.substring(0, sysObjectOID.lastIndexOf("."));
    SelectQuery sysOidLookUpQuery = new SelectQueryImpl(new Table("WLCTemplate"));
    sysOidLookUpQuery.addSelectColumn(new Column("WLCTemplate", "*"));
    sysOidLookUpQuery.setCriteria(new Criteria(new Column("WLCTemplate", "SYSOID"), vendorOID + "*", QueryConstants.LIKE));

    try {
      DataObject sysOidMapper = DataAccess.get(sysOidLookUpQuery);
      // Throws when no row even shares the prefix; rows that share it but match neither exact form
      // leave the result as "".
      if (sysOidMapper.isEmpty()) {
        throw new RuntimeException("No WLCTemplate configured for sysObjectID type : " + vendorOID);
      }
      Iterator itr = sysOidMapper.getRows("WLCTemplate");
      for (; itr.hasNext();) {
        Row row = (Row) itr.next();
        String sysOID = row.get("SYSOID").toString();
        if (sysOID.equals(sysObjectOID) || sysOID.equals(vendorOID)) {
          templateName = row.get(objectType).toString();
        }
      }
      return templateName;
    } catch (DataAccessException e) {
      e.printStackTrace();
      throw new RuntimeException(e.getMessage());
    }
  }

  /**
   * Finds the DEVICETYPE of a device package in the WirelessLANController category whose SYSOID
   * equals the full OID or its vendor prefix. The last match wins, and any failure, including an
   * OID without a dot, returns null.
   */
  public static String getControllerType(String oid){
	  String controllerType = null;
	  try{
		  String vendorOID = oid.substring(0, oid.lastIndexOf("."));
		  SelectQueryImpl sqi=new SelectQueryImpl(new Table("DevicePackage"));
		  sqi.addSelectColumn(new Column("DevicePackage", "DEVICETYPEID"));
		  sqi.addSelectColumn(new Column("DevicePackage", "DEVICETYPE"));
		  sqi.addSelectColumn(new Column("DeviceTypeToSysOID", "*"));
		  sqi.addSelectColumn(new Column("DevicePackageToCategory", "DEVICETYPEID"));
		  sqi.addSelectColumn(new Column("CategoryDefinition", "CATEGORYID"));
		  sqi.addSelectColumn(new Column("CategoryDefinition", "CATEGORYNAME"));
		  // The inner joins keep only device packages that have both a SYSOID mapping and a
		  // category, so the category filter can apply.
		  sqi.addJoin(new Join("DevicePackage", "DeviceTypeToSysOID", new String[]{"DEVICETYPEID"}, new String[]{"DEVICETYPEID"}, Join.INNER_JOIN));
		  sqi.addJoin(new Join("DevicePackage", "DevicePackageToCategory", new String[]{"DEVICETYPEID"}, new String[]{"DEVICETYPEID"}, Join.INNER_JOIN));
		  sqi.addJoin(new Join("DevicePackageToCategory", "CategoryDefinition", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, Join.INNER_JOIN));
		  Criteria crit = new Criteria(new Column("DeviceTypeToSysOID", "SYSOID"), vendorOID + "*", QueryConstants.LIKE);
		  crit = crit.and(new Criteria(new Column("CategoryDefinition", "CATEGORYNAME"), "WirelessLANController", QueryConstants.EQUAL));
		  sqi.setCriteria(crit);
		  DataObject devDO = DataAccess.get(sqi);
		  for (Iterator itr = devDO.getRows("DevicePackage"); itr.hasNext();) {
			  Row devTypeRow = (Row) itr.next();
			  if (devTypeRow != null) {
				  // Fetches the DeviceTypeToSysOID row joined to this device package so its SYSOID
				  // can be compared exactly; the LIKE criteria only narrowed the rows by prefix.
				  Row sysOIDRow = devDO.getRow("DeviceTypeToSysOID", devTypeRow);
				  if (sysOIDRow != null) {
					  String sysOID = sysOIDRow.get("SYSOID").toString();
					  if(sysOID.equals(oid) || sysOID.equals(vendorOID)){
						  controllerType = (String) devTypeRow.get("DEVICETYPE");
					  }
				  }
			  }
		  }
	  }catch(Exception e){
		  e.printStackTrace();
	  }
	  return controllerType;
  }
}
