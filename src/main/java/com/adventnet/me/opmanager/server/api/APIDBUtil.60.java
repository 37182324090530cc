package com.adventnet.me.opmanager.server.api;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.util.BusinessViewUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.nutanix.NutanixConstants;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class APIDBUtil {

  /**
   * Returns true when another object (different NAME) of the same TYPE already uses dispName. Any
   * failure also returns true, so callers treat an error as a clash.
   */
  public boolean isDisplayNameExists(String name, String dispName, String type) {
    try {
      SelectQuery sq = new SelectQueryImpl(new Table("ManagedObject"));
      sq.addSelectColumn(new Column("ManagedObject", "*"));
      sq.setCriteria(
          new Criteria(new Column("ManagedObject","DISPLAYNAME"), dispName, QueryConstants.EQUAL)
              .and(new Column("ManagedObject","TYPE"), type, QueryConstants.EQUAL)
              .and(new Column("ManagedObject","NAME"), name, QueryConstants.NOT_EQUAL));
      DataObject moObj = DataAccess.get(sq);
      if (!moObj.isEmpty()) {
        return true;
      }
      return false;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return true;
  }

  public List getNotMonitoredDeviceList() {
    ResultSet rs = null;
    List<String> toRet = new ArrayList<>();
    String sql =
        "SELECT ManagedObject.NAME FROM TOPOUSERPROPS INNER JOIN ManagedObject ON TOPOUSERPROPS.NAME=ManagedObject.NAME INNER JOIN GroupTable ON TOPOUSERPROPS.NAME=GroupTable.MEMBERNAME";
    // The filter is placed after the joins and before WHERE, so the text it returns must be valid
    // in that position.
    sql += BusinessViewUtil.getInstance().getCentralBVSkipFilter("GroupTable.NAME");
    // The join with GroupTable gives one row per group membership, so the same device name can
    // appear more than once.
    sql += " WHERE PROPNAME='DeviceReachable' AND PROPVAL='no'";
    try {
      rs = NmsUtil.relapi.query(sql);
      while (rs.next()) {
        toRet.add(rs.getString("NAME"));
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
      } catch (Exception e) {
      }
    }
    return toRet;
  }

  public Map getBVStatus() {
    Map toRet = new HashMap();
    ResultSet rs = null;
    PreparedStatement ps = null;
    // Lists each group's lowest STATUS, counting only members that are not marked unreachable. A
    // group whose members are all unreachable gets no entry.
    String query =
        "SELECT MIN(STATUS) as STATUS,"
            + "gt.name as BVName FROM "
            + "ManagedObject ";
    query += "mo ";
    query += "inner join GroupTable gt ON mo.NAME=gt.MEMBERNAME ";
    query += "WHERE "
        + "mo.NAME IN"
        + "(select MEMBERNAME from GroupTable "
        + "WHERE MEMBERNAME NOT IN"
        + "(SELECT NAME FROM TOPOUSERPROPS WHERE PROPNAME='DeviceReachable' AND PROPVAL='no')"
        + ")";
    query += " group by gt.NAME";
    try {
      NmsUtil.relapi.getConnectionPool();
      ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
      rs = getResultSet(ps);
      while (rs.next()) {
        // The status is stored as a String, not an Integer.
        toRet.put(rs.getString("BVName"), "" + rs.getInt("STATUS"));
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
    }
    return toRet;
  }

  public boolean isValidQuery(String qry) {
    return isValidQuery(qry, false);
  }

  /**
   * Each token is matched literally and case-insensitively anywhere in qry, so "DROP " and "drop "
   * both reject. Example: "select a from t where b='x--y'" returns false, but true when
   * isCusFieldValidationNeeded is set, since "--" is then skipped.
   */
  public boolean isValidQuery(String qry, boolean isCusFieldValidationNeeded) {
    String[] invalidStrings =
        new String[] {
          "--",
          "**",
          "/*",
          "*/",
          "//",
          "\\",
          "!!",
          "insert ",
          "update ",
          "delete ",
          "drop ",
          "create ",
          "copy ",
          "show databases",
          "mysql.",
          "\\l",
          "\\g",
          "pg_",
          "pgp_",
          "waitfor",
          "information_schema.",
          "generate_series",
          "PQescape",
          " DBCredentialsAudit",
          "DBSettings",
          "APIKey",
          "sys.",
          "EARKey",
          "ExternalKeys",
          "PluginAuthKey",
          "master.",
          "RouterCLI",
          "UpgradeBackupDetails",
          "HNVWLModules",
          "HNVWLDetails"
        };

    for (String checkString : invalidStrings) {

      // custom field validation allows these tokens
      if (isCusFieldValidationNeeded) {

        if (("copy ".equals(checkString) || "--".equals(checkString) || "**".equals(checkString))
            || "/*".equals(checkString)
            || "*/".equals(checkString)) {
          continue;
        }
      }
      if (Pattern.compile(Pattern.quote(checkString), Pattern.CASE_INSENSITIVE)
          .matcher(qry)
          .find()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Lists hosts not mapped to any other storage. "selected" is true for hosts already mapped to
   * moID.
   */
  public List<Map<String, Object>> getAllVmHosts(long moID) {
    List<Map<String, Object>> hostList = new ArrayList<Map<String, Object>>();
    ResultSet rs = null;
    try {
      List list = getMappedHostList(moID);
      StringBuffer qry = new StringBuffer("select mo.Name,mo.DisplayName,mo.moid from ManagedObject mo join OpManagerObject oo on mo.name=oo.name ");
      // The BV filter must come before WHERE, as in the other queries here.
      qry.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("oo.NAME",APIUtil.getInstance().getUserName()));
      qry.append(" where " + "oo.virtualType in('VMware-Host','HyperV-Host','Xen-Host') ");
      qry.append(" and mo.moid not in(select HOSTMOID from STORAGEHOSTMAPPING where STORAGEMOID !=?) ");
      PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(qry.toString());
      ps.setLong(1, moID);
      rs = NmsUtil.relapi.executeQuery(ps);
      while (rs.next()) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("name", rs.getString(1));
        map.put("displayName", rs.getString(2));
        long hostID = rs.getLong(3);
        map.put("moID", hostID);
        // hostID is boxed to Long, which matches the Long values held by getMappedHostList.
        map.put("selected", list.contains(hostID));
        hostList.add(map);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
    }
    return hostList;
  }

  /**
   * Returns the HOSTMOID values mapped to storageID. The list is empty when there are none or the
   * read fails.
   */
  public List getMappedHostList(Long storageID) {
    List<Long> list = new ArrayList<Long>();
    try {
      SelectQuery sq = new SelectQueryImpl(new Table("STORAGEHOSTMAPPING"));
      sq.addSelectColumn(new Column("STORAGEHOSTMAPPING","*"));
      Criteria criteria =
          new Criteria(new Column("STORAGEHOSTMAPPING","STORAGEMOID"), storageID, QueryConstants.EQUAL);
      sq.setCriteria(criteria);
      DataObject selDO = DataAccess.get(sq);
      Iterator<Row> itr = selDO.getRows("STORAGEHOSTMAPPING");
      while (itr.hasNext()) {
        Row row = itr.next();
        list.add((Long) row.get("HOSTMOID"));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return list;
  }

  /**
   * Only hosts not yet mapped to storageID are inserted, so repeat calls do not add rows for
   * existing mappings. All new rows go in one DataAccess.add.
   */
  public void mapStorageToVmHost(long storageID, String[] hostMOIDs) {
    try {
      List list = getMappedHostList(storageID);
      Long[] moIDs = APIUtil.getInstance().stringArrayToLongArray(hostMOIDs);
      List<Long> newMoID = new ArrayList<Long>();
      for (Long hostID : moIDs) {
        if (!list.contains(hostID)) {
          newMoID.add(hostID);
        }
      }
      if (!newMoID.isEmpty()) {
        DataObject wriDO = new WritableDataObject();
        for (int i = 0; i < newMoID.size(); i++) {
          Row row = new Row("STORAGEHOSTMAPPING");
          row.set("STORAGEMOID", storageID);
          row.set("HOSTMOID", newMoID.get(i));
          wriDO.addRow(row);
        }
        DataAccess.add(wriDO);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Deletes only the rows for this storage whose host is in hostMOIDs; mappings to other storages
   * stay.
   */
  public void removeStorageMap(long storageID, Long[] hostMOIDs) {
    try {
      Criteria cri =
          new Criteria(new Column("STORAGEHOSTMAPPING","STORAGEMOID"), storageID, QueryConstants.EQUAL)
              .and(
                  new Column("STORAGEHOSTMAPPING","HOSTMOID"),
                  hostMOIDs,
                  QueryConstants.IN);
      DataAccess.delete(cri);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Each entry carries name, moID and diskCount. getDiskCount runs one extra query per storage
   * device.
   */
  public List getStorageManagedDevice() {
    List<Map> list = new ArrayList<>();
    ResultSet rs = null;
    try {
      StringBuffer qry =
          new StringBuffer(
              "select mo.name,mo.moid from OpManagerObject oo INNER JOIN ManagedObject mo ON mo.NAME=oo.NAME AND (mo.MANAGED='true' OR( mo.MANAGED='false' AND STATE=5)) ");
      // MSP central uses the customer filter instead of the business-view user filter.
      if (NmsUtil.isMSPCentral) {
        qry.append(
            com.me.opmanager.extranet.remote.services.noc.CustomerHandler.getInstance()
                .getCustomerFilter("mo"));
      } else {
        qry.append(
            OpManagerDBUtil.getInstance()
                .getQueryFilterIfBVUser("oo.NAME", APIUtil.getInstance().getUserName()));
      }
      // The chosen filter is appended before WHERE, so it must be text that is valid there.
      qry.append(" where oo.CATEGORY in ('RAID','TapeLibrary') ");
      rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(qry.toString()));
      while (rs.next()) {
        Map map = new HashMap();
        String name = rs.getString(1);
        Long moID = rs.getLong(2);
        map.put("name", name);
        map.put("moID", moID);
        map.put("diskCount", getDiskCount(name));
        list.add(map);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
    }
    return list;
  }

  /**
   * Counts DISK objects whose PARENTKEY is the storage name. Returns 0 when no row comes back or
   * the query fails.
   */
  private int getDiskCount(String storageName) {
    ResultSet rs = null;
    try {
      String qry =
          "select count(mo.name) as rows from  ManagedObject mo  WHERE (mo.MANAGED='true' OR( mo.MANAGED='false' AND STATE=5)) and mo.PARENTKEY=? and mo.TYPE='DISK'";
      PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(qry);
      ps.setString(1, storageName);
      rs = NmsUtil.relapi.executeQuery(ps);
      if (rs.next()) {
        return rs.getInt(1);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
    }
    return 0;
  }

  /**
   * With an unrecognised or null virtualType this returns only the plain VENDORID match on
   * vendorid. A null virtualType throws inside the try, and a failed getVendorID keeps the
   * criterion built so far.
   */
  private Criteria getCriteriaForVirtualType(String virtualType, Long vendorid) {
    Criteria crit =
        new Criteria(new Column("VENDORGRAPHDETAILS", "VENDORID"), vendorid, QueryConstants.EQUAL);
    try {
      if (virtualType.equals("VMware-VM")
          || virtualType.equals("VMware-Host")
          || virtualType.equals("VMware-Datastore")
          || virtualType.equals("VMwareVirtualMachine")
          || virtualType.equals("ESXServer")) {
        Long venID = DevicePackageHandler.getInstance().getVendorID("VMware");
        // For a known platform type, the criterion is widened to graphs of the device's own vendor
        // or the platform vendor. Subcategories belonging to the platform's other object kinds are
        // then excluded.
        crit =
            new Criteria(
                new Column("VENDORGRAPHDETAILS", "VENDORID"),
                new Long[] {vendorid, venID},
                QueryConstants.IN);
        if (virtualType.equals("VMware-VM") || virtualType.equals("VMwareVirtualMachine")) {
          Criteria c1 =
              new Criteria(
                  new Column("VENDORSUBCATEGORYDETAILS", "SUBCATEGORYNAME"),
                  new String[] {"VMware-Host Monitors", "VMware-Datastore Monitors", "HyperV-Host Monitors", "HyperV-VM Monitors"},
                  QueryConstants.NOT_IN);
          // Under SQL NOT IN rules, a null SUBCATEGORYNAME would not pass the NOT_IN test, so this
          // OR keeps graphs that have no subcategory.
          c1 = c1.or(new Column("VENDORSUBCATEGORYDETAILS", "SUBCATEGORYNAME"), null, QueryConstants.EQUAL);
          crit = crit.and(c1);
        } else if (virtualType.equals("VMware-Host") || virtualType.equals("ESXServer")) {
          Criteria c1 =
              new Criteria(
                  new Column("VENDORSUBCATEGORYDETAILS", "SUBCATEGORYNAME"),
                  new String[] {"VMware-VM Monitors", "VMware-Datastore Monitors", "HyperV-Host Monitors", "HyperV-VM Monitors"},
                  QueryConstants.NOT_IN);
          c1 = c1.or(new Column("VENDORSUBCATEGORYDETAILS", "SUBCATEGORYNAME"), null, QueryConstants.EQUAL);
          crit = crit.and(c1);
        } else if (virtualType.equals("VMware-Datastore")) {
          // This branch adds no null clause, so datastore graphs without a subcategory are left
          // out, unlike the other branches.
          crit =
              crit.and(
                  new Column("VENDORSUBCATEGORYDETAILS", "SUBCATEGORYNAME"),
                  new String[] {"VMware-VM Monitors", "VMware-Host Monitors"},
                  QueryConstants.NOT_IN);
        }
      } else if (virtualType.equals("Xen-Host")
          || virtualType.equals("Xen-VM")
          || virtualType.equals("XenServer")
          || virtualType.equals("XenVirtualMachine")) {
        Long venID = DevicePackageHandler.getInstance().getVendorID("Citrix Systems, Inc.");
        crit =
            new Criteria(
                new Column("VENDORGRAPHDETAILS", "VENDORID"),
                new Long[] {vendorid, venID},
                QueryConstants.IN);
        if (virtualType.equals("Xen-Host") || virtualType.equals("XenServer")) {
          Criteria c1 =
              new Criteria(
                  new Column("VENDORSUBCATEGORYDETAILS", "SUBCATEGORYNAME"),
                  new String[] {"Xen-VM Monitors", "HyperV-VM Monitors", "HyperV-Host Monitors"},
                  QueryConstants.NOT_IN);
          c1 = c1.or(new Column("VENDORSUBCATEGORYDETAILS", "SUBCATEGORYNAME"), null, QueryConstants.EQUAL);
          crit = crit.and(c1);
        } else if (virtualType.equals("Xen-VM") || virtualType.equals("XenVirtualMachine")) {
          Criteria c1 =
              new Criteria(
                  new Column("VENDORSUBCATEGORYDETAILS", "SUBCATEGORYNAME"),
                  new String[] {"Xen-Host Monitors", "HyperV-VM Monitors", "HyperV-Host Monitors"},
                  QueryConstants.NOT_IN);
          c1 = c1.or(new Column("VENDORSUBCATEGORYDETAILS", "SUBCATEGORYNAME"), null, QueryConstants.EQUAL);
          crit = crit.and(c1);
        }
      } else if (virtualType.equals(NutanixConstants.nutanix_CLUSTER)
          || virtualType.equals(NutanixConstants.nutanix_HOST)
          || virtualType.equals(NutanixConstants.nutanix_VM)
          || virtualType.equals(NutanixConstants.nutanix_CLUSTER_MOTYPE)
          || virtualType.equals(NutanixConstants.nutanix_HOST_MOTYPE)
          || virtualType.equals(NutanixConstants.nutanix_VM_MOTYPE)) {
        Long venID =
            DevicePackageHandler.getInstance().getVendorID(NutanixConstants.nutanix_VENDOR);
        crit =
            new Criteria(
                new Column("VENDORGRAPHDETAILS", "VENDORID"),
                new Long[] {vendorid, venID},
                QueryConstants.IN);
        if (virtualType.equals(NutanixConstants.nutanix_CLUSTER)
            || virtualType.equals(NutanixConstants.nutanix_CLUSTER_MOTYPE)) {
          Criteria c1 =
              new Criteria(
                  new Column("VENDORSUBCATEGORYDETAILS", "SUBCATEGORYNAME"),
                  new String[] {"Nutanix-VM Monitors", "Nutanix-Host Monitors", "HyperV-VM Monitors", "HyperV-Host Monitors"},
                  QueryConstants.NOT_IN);
          c1 = c1.or(new Column("VENDORSUBCATEGORYDETAILS", "SUBCATEGORYNAME"), null, QueryConstants.EQUAL);
          crit = crit.and(c1);
        } else if (virtualType.equals(NutanixConstants.nutanix_HOST)
            || virtualType.equals(NutanixConstants.nutanix_HOST_MOTYPE)) {
          Criteria c1 =
              new Criteria(
                  new Column("VENDORSUBCATEGORYDETAILS", "SUBCATEGORYNAME"),
                  new String[] {"Nutanix-VM Monitors", "Nutanix-Cluster Monitors", "HyperV-VM Monitors", "HyperV-Host Monitors"},
                  QueryConstants.NOT_IN);
          c1 = c1.or(new Column("VENDORSUBCATEGORYDETAILS", "SUBCATEGORYNAME"), null, QueryConstants.EQUAL);
          crit = crit.and(c1);
        } else if (virtualType.equals(NutanixConstants.nutanix_VM)
            || virtualType.equals(NutanixConstants.nutanix_VM_MOTYPE)) {
          Criteria c1 =
              new Criteria(
                  new Column("VENDORSUBCATEGORYDETAILS", "SUBCATEGORYNAME"),
                  new String[] {
                    "Nutanix-Cluster Monitors",
                    "Nutanix-Host Monitors",
                    "HyperV-VM Monitors",
                    "HyperV-Host Monitors"
                  },
                  QueryConstants.NOT_IN);
          c1 = c1.or(new Column("VENDORSUBCATEGORYDETAILS", "SUBCATEGORYNAME"), null, QueryConstants.EQUAL);
          crit = crit.and(c1);
        }
      } else if (virtualType.equals("HyperV-Host") || virtualType.equals("HyperV-VM")) {
        Long venID = DevicePackageHandler.getInstance().getVendorID("Microsoft");
        crit =
            new Criteria(
                new Column("VENDORGRAPHDETAILS", "VENDORID"),
                new Long[] {vendorid, venID},
                QueryConstants.IN);
        if (virtualType.equals("HyperV-Host")) {
          Criteria c1 =
              new Criteria(
                  new Column("VENDORSUBCATEGORYDETAILS", "SUBCATEGORYNAME"),
                  new String[] {"HyperV-VM Monitors"},
                  QueryConstants.NOT_IN);
          c1 = c1.or(new Column("VENDORSUBCATEGORYDETAILS", "SUBCATEGORYNAME"), null, QueryConstants.EQUAL);
          crit = crit.and(c1);
        } else if (virtualType.equals("HyperV-VM")) {
          Criteria c1 =
              new Criteria(
                  new Column("VENDORSUBCATEGORYDETAILS", "SUBCATEGORYNAME"),
                  new String[] {"HyperV-Host Monitors"},
                  QueryConstants.NOT_IN);
          c1 = c1.or(new Column("VENDORSUBCATEGORYDETAILS", "SUBCATEGORYNAME"), null, QueryConstants.EQUAL);
          crit = crit.and(c1);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return crit;
  }

  /**
   * Reads every WidgetAssociation row for the dashboard. Errors are passed to the caller.
   */
  private DataObject getDashboardDO(long dashboardID) throws Exception {
    SelectQuery sq = new SelectQueryImpl(new Table("WidgetAssociation"));
    sq.addSelectColumn(new Column("WidgetAssociation","*"));
    sq.setCriteria(
        new Criteria(new Column("WidgetAssociation","DASHBOARDID"), new Long(dashboardID), QueryConstants.EQUAL));
    DataObject widgetDO = DataAccess.get(sq);
    return widgetDO;
  }

  /**
   * Returns ASSOCIATIONID values as Strings. The list is empty if the dashboard has none or the
   * read fails.
   */
  public List getWidgetList(long dashboardID) {
    List widgetList = new ArrayList();
    try {
      DataObject widgetDO = getDashboardDO(dashboardID);
      Iterator it = widgetDO.getRows("WidgetAssociation");
      while (it.hasNext()) {
        Row row = (Row) it.next();
        widgetList.add((row.get("ASSOCIATIONID")).toString());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return widgetList;
  }

  /**
   * Returns an empty map when no object has this name or the lookup fails.
   */
  public Map getProtocolsListwithDeviceName(String nameOfTheMO) {
    Map protocolsList = new HashMap();

    try {
      OpManagerObject opmObj = APIUtil.getInstance().getMO(nameOfTheMO);
      if (opmObj != null) {
        long deviceMoid = opmObj.getMoID();
        protocolsList = getProtocolsList(deviceMoid);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return protocolsList;
  }
}
