package com.adventnet.me.opmanager.server.api;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.itom.framework.msp.MSPAllocatedLicenseQueryUtil;
import com.adventnet.me.opmanager.ipsla.IPSLADBUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.RMMEndpointsUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;
import com.me.opmanager.itomee.fw.EEWhitelistHNVUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class APIDBUtil {

  /**
   * This method returns the details of all the probes from the database.
   *
   * @return List
   *
   * In v2 format each entry is the detail map of one probe server (primary or standby);
   * otherwise each entry maps the server mode of a probe to its detail map.
   */
  public List getAllProbeDetails(boolean v2Format, String probe_name, String customerID) {
    ResultSet rs = null;
    PreparedStatement preparedStmt = null;
    long userId = -1;
    String userType = null;
    DecimalFormat dft = new DecimalFormat("#.##");
    String query = "SELECT HOSTNAME,PORTNUMBER,PROTOCOL,SERVERMODE,fo.STATUS as SERVERSTATUS, mo.NAME as NAME,mo.STATUS as STATUS,PROBEID,mo.POLLINTERVAL as POLLINTERVAL,rsi.LASTUPDATETIME as LASTUPDATETIME,FRESHINST , CI.CONTACTPERSON , CI.CONTACTEMAIL, mo.DISPLAYNAME FROM RegionalServerInfo rsi INNER JOIN ManagedObject mo ON rsi.NAME=mo.NAME INNER JOIN FailOverDetails fo ON mo.MOID=fo.ID  INNER JOIN CustomerInfo CI ON mo.SITEID = CI.CUSTOMERID";
    Map<String, Map<String, Map<String, String>>> probes = new HashMap<String, Map<String, Map<String, String>>> ();

    try {
      if (NmsUtil.isMSPCentral) {
        query = "SELECT HOSTNAME,PORTNUMBER,PROTOCOL,SERVERMODE,fo.STATUS as SERVERSTATUS, mo.NAME as NAME,mo.STATUS as STATUS,PROBEID,mo.POLLINTERVAL as POLLINTERVAL,rsi.LASTUPDATETIME as LASTUPDATETIME,FRESHINST , CI.CUSTOMERNAME, CI.CONTACTPERSON , CI.CONTACTEMAIL, mo.DISPLAYNAME FROM RegionalServerInfo rsi INNER JOIN ManagedObject mo ON rsi.NAME=mo.NAME INNER JOIN FailOverDetails fo ON mo.MOID=fo.ID  INNER JOIN CustomerInfo CI ON mo.SITEID = CI.CUSTOMERID";
        userId = APIUtil.getInstance().getUserId();
        userType = UserUtil.getInstance().getMSPUserType(userId);
        if (userType.equals("Customer")) {
          // This join adds the first placeholder, so the user id must be bound before the probe
          // name and customer id.
          query = query + " INNER JOIN UsertoCustomerMap on mo.SITEID=UsertoCustomerMap.CUSTOMERID and UsertoCustomerMap.USERID=?";
        }
      }   
      // temp switches to " AND " once the first condition is added, so the second filter joins the
      // first.
      String temp = " WHERE ";
      if (probe_name != null) {
        query = query + temp + " rsi.NAME = ?";
        temp = " AND ";
      }
      if (customerID != null) {
        query = query + temp + " mo.SITEID = ?";
      }
      // the ordering must follow the WHERE clause
      if (!NmsUtil.isMSPCentral) {
        // ORDER BY is appended after the filters because it must follow the WHERE clause. MSP
        // central results are left unordered.
        query = query + " ORDER BY mo.STATUS";
      }

      Map deviceCountVsProbeMap = LicenseQueryUtil.getInstance().getDeviceCountVsProbes();
      Map urlCountVsProbeMap = null;
      Map interfaceCountVsProbeMap = null;
      Map pdPerSecVsProbeMap = null;
      // URL, interface and polling maps are only loaded outside v2 format. They are read only
      // under the same condition below.
      if (!v2Format) {
        urlCountVsProbeMap = getUrlCountVsProbes();
        interfaceCountVsProbeMap = getInterfaceCountVsProbeMap();
        pdPerSecVsProbeMap = getPdPerSecVsProbeMap();
      }
      preparedStmt = ConnectionPool.getInstance().getConnection().prepareStatement(query);
      int cnt = 1;
      // Values are bound in the same order their placeholders were added above: user id, then
      // probe name, then customer id. cnt tracks the next placeholder index.
      if (NmsUtil.isMSPCentral && userType.equals("Customer")) {
        preparedStmt.setLong(cnt, userId);
        cnt++;
      }
      if (probe_name != null) {
        preparedStmt.setString(cnt, probe_name);
        cnt++;
      }
      if (customerID != null) {
        // A customerID that is not a number throws here; the catch below then returns an empty
        // list instead of failing.
        preparedStmt.setLong(cnt, Long.valueOf(customerID));
      }
      rs = preparedStmt.executeQuery();

      while(rs.next())
      {
        Properties prop = new Properties();
        Map probeDetails = new HashMap();
        probeDetails.put("severity", String.valueOf(rs.getInt("STATUS")));
        probeDetails.put("name", rs.getString("NAME"));
        probeDetails.put("probeID", String.valueOf(rs.getLong("PROBEID")));
        // Properties rejects null values, so a null in any of these three columns throws and ends
        // the loop; rows grouped before it are still returned.
        prop.setProperty("pollInterval", rs.getString("POLLINTERVAL"));
        prop.setProperty("lastUpdateTime", rs.getString("LASTUPDATETIME"));
        prop.setProperty("isInstallation", rs.getString("FRESHINST"));
        if (NmsUtil.isMSPEdition) {
          probeDetails.put("probeZipLink", "/admin/getProbeZip?probeName=" + rs.getString("NAME"));
          probeDetails.put("customerName", rs.getString("CUSTOMERNAME"));
        }
        probeDetails.put("probeDisplayName", rs.getString("DISPLAYNAME"));
        String probeName = rs.getString("NAME");
        String protocol = rs.getString("PROTOCOL");
        probeDetails.put("natName", rs.getString("HOSTNAME"));
        probeDetails.put("natPort", rs.getString("PORTNUMBER"));
        probeDetails.put("natProtocol", protocol);
        probeDetails.put("serverMode", rs.getString("SERVERMODE"));
        probeDetails.put("contactPerson", rs.getString("CONTACTPERSON"));
        probeDetails.put("contactEmail", rs.getString("CONTACTEMAIL"));
        String serverStatus    = rs.getString("SERVERSTATUS");
        if (NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral) {
            probeDetails.put("elementDetails",MSPAllocatedLicenseQueryUtil.getInstance().getAllElementCountForProbe(rs.getLong("PROBEID")));
        }

        // Any server status other than ACTIVE or STANDBY shows severity 1's name and image,
        // whatever the stored STATUS is.
        if (!"ACTIVE".equals(serverStatus) && !"STANDBY".equals(serverStatus)) {
          probeDetails.put("status", SeverityInfo.getInstance().getName(1));
          probeDetails.put("statusImg", "images/status1.gif");
        } else {
          probeDetails.put("status", SeverityInfo.getInstance().getName(rs.getInt("STATUS")));
          probeDetails.put("statusImg", "images/status"+rs.getInt("STATUS")+".gif");
        }
        if ("UpgradeFailed".equals(serverStatus)) {
          probeDetails.put("serverStatus", NmsUtil.GetString("webclient.admin.probe.upgrade.status"));
        }
        else if ("ACTIVE".equals(serverStatus)) {
          if ("PRIMARY".equals(probeDetails.get("serverMode"))) {
            // Severity was stored as a string, so the clear severity is compared in string form.
            if (Integer.toString(SeverityInfo.getInstance().getClear()).equals(probeDetails.get("severity"))) {
              if (protocol.equals("https")) {
                // Evaluation users are never flagged. The mismatch lookup is keyed by probe name
                // plus "_PRIMARY".
                boolean certError = !LicenseUtil.isEvaluationUserNew() && (EEWhitelistHNVUtil.getInstance().isCertMismatch(probeName + "_PRIMARY") ? true : false) ;
                probeDetails.put("isCertMismatch", String.valueOf(certError));
              }
              probeDetails.put("serverStatus", NmsUtil.GetString("webclient.admin.probe.primary.running"));
            }
            else {
              if (NmsUtil.isMSPCentral && (rs.getInt("STATUS") == 7)) {
                probeDetails.put("serverStatus", NmsUtil.GetString("webclient.probe.notinstalled"));
              } else {
                  probeDetails.put("serverStatus", NmsUtil.GetString("webclient.admin.probe.primary.running.conn.lost"));
              }
            }
          }
          else {
            if (Integer.toString(SeverityInfo.getInstance().getClear()).equals(probeDetails.get("severity"))) {
              if (protocol.equals("https")) {
                // The lookup for the non-primary server uses the "_SECONDARY" suffix.
                boolean certError = !LicenseUtil.isEvaluationUserNew() && (EEWhitelistHNVUtil.getInstance().isCertMismatch(probeName + "_SECONDARY") ? true : false);
                probeDetails.put("isCertMismatch", String.valueOf(certError));
              }
              probeDetails.put("serverStatus", NmsUtil.GetString("webclient.admin.probe.acting.primary"));
            }
            else {
              if (NmsUtil.isMSPCentral && (rs.getInt("STATUS") == 7)) {
                probeDetails.put("serverStatus", NmsUtil.GetString("webclient.probe.notinstalled"));
              } else {
                  probeDetails.put("serverStatus", NmsUtil.GetString("webclient.admin.probe.acting.primary.conn.lost"));
              }
            }
          }
        }
        else if ("SHUTDOWN".equals(serverStatus)) {
          probeDetails.put("serverStatus", NmsUtil.GetString("webclient.admin.probe.down"));
        }
        else if ("STANDBY".equals(serverStatus)) {
          probeDetails.put("serverStatus", NmsUtil.GetString("webclient.admin.probe.standby"));
        }
          // These fields are filled for every row, in both formats.
          String connected = APIUtil.getInstance().getProbeStatus(prop) ? "true" : "false"; // NO I18N
          probeDetails.put("isConnected", connected);
          // A probe with no entry in the device count map reports "0".
          String deviceCount = deviceCountVsProbeMap.get(probeName) == null ? "0" : Integer.toString(((Integer) deviceCountVsProbeMap.get(probeName)).intValue());
          probeDetails.put("deviceCount", deviceCount);
          // The default time format needs a numeric LASTUPDATETIME; a non-numeric value throws and
          // ends the loop.
          String lastContact = ReportUtil.getInstance().formatDefaultTime(new Long(prop.getProperty("lastUpdateTime")).longValue());
          probeDetails.put("lastContact", lastContact);
        if (!v2Format) {
          probeDetails.put("userCount", LicenseQueryUtil.getProbeUserCount(probeName) + ""); // NO I18N
          probeDetails.put("rackCount", LicenseQueryUtil.getProbeRackCount(probeName) + "");
          probeDetails.put("nfaIntfCount", LicenseQueryUtil.getProbeNfaIntfCount(probeName) + "");
          probeDetails.put("dpiEngineCount", LicenseQueryUtil.getProbeDPIEngineCount(probeName) + "");
          probeDetails.put("ncmDeviceCount", LicenseQueryUtil.getProbeNCMDeviceCount(probeName) + "");
          probeDetails.put("fwaDeviceCount", LicenseQueryUtil.getProbeFWADeviceCount(probeName) + "");
          probeDetails.put("ipamIPCount", LicenseQueryUtil.getProbeIpamIPCount(probeName) + "");
          probeDetails.put("spmPortCount", LicenseQueryUtil.getProbeSpmPortCount(probeName) + "");
          String urlCount = urlCountVsProbeMap.get(probeName) == null ? "0" : Integer.toString(((Integer) urlCountVsProbeMap.get(probeName)).intValue());
          probeDetails.put("urlCount", urlCount);
          String intfCount = interfaceCountVsProbeMap.get(probeName) == null ? "0" : Integer.toString(((Integer) interfaceCountVsProbeMap.get(probeName)).intValue());
          probeDetails.put("intfCount", intfCount);
          Object ps = pdPerSecVsProbeMap.get(probeName);  
          // "#.##" keeps up to two decimals, so 1.456 becomes "1.46" and 0.9 stays "0.9". A probe
          // with no polled data gets the fixed text "0.00".
          String pollsPerSecond = ps != null ?  dft.format(((Double)ps).doubleValue()) : "0.00";
          probeDetails.put("pollsPerSecond", pollsPerSecond);
        }
        Integer ipslaCount = IPSLADBUtil.getInstance().getActiveMonitorsCountByProbe(rs.getLong("PROBEID"));
        probeDetails.put("ipslaCount",ipslaCount+"");
        if(NmsUtil.isRMMEdition)
        {
            Integer disk_count=RMMEndpointsUtil.getInstance().getStorageDiskCountForProbe(probeName);
            // Endpoint count is disks plus devices plus IPSLA monitors, minus pending state
            // updates. For example, 3 + 10 + 2 - 1 gives 14.
            Integer device_count=Integer.parseInt(deviceCount);
            Integer endpointsCount=0;
            if(disk_count!=null)
            {
              endpointsCount+=disk_count;
            }
            if(device_count!=null)
            {
              endpointsCount+=device_count;
            }
            if(ipslaCount!=null)
            {
              endpointsCount+=ipslaCount;
            }
            endpointsCount = endpointsCount - RMMEndpointsUtil.getInstance().getMOStateUpdatePendingCount(probeName);
            probeDetails.put("endpointsCount",String.valueOf(endpointsCount));
            probeDetails.put("lastContactTimeInMillis",prop.getProperty("lastUpdateTime"));
        }
        if(NCMEEUtil.getInstance().isEnterpriseEdition())
        {
        	probeDetails.put("ncmCount",String.valueOf(NCMEEUtil.getInstance().getNCMDeviceCount(probeName)));
        }
        else{
        	probeDetails.put("ncmCount","-1");
        }
          // Rows are grouped by probe name, then by server mode. A second row with the same name
          // and mode replaces the first.
          if (probes.get(probeName) == null)
              probes.put(probeName, new HashMap<String, Map<String, String>>());

          probes.get(probeName).put((String) probeDetails.get("serverMode"), probeDetails);
      } //while
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
        if (preparedStmt != null) {
          preparedStmt.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    List probeDetailsList = new ArrayList();

    // In v2 format a primary and standby pair becomes two adjacent rows. The primary spans two
    // rows for name, device count and last contact, and the standby hides those cells.
    if (v2Format) {
      Properties rowspan = new Properties();
      rowspan.setProperty("rowspan", "2");
      Properties rowSpan1 = new Properties();
      rowSpan1.setProperty("rowspan", "1");
      Properties hideProp = new Properties();
      hideProp.setProperty("display", "none");

      Iterator itr = probes.keySet().iterator();
      while (itr.hasNext()) {
        String probeName = (String) itr.next();
        HashMap dMap = (HashMap) probes.get(probeName);
        HashMap primary = (HashMap) dMap.get("PRIMARY");

        // With two entries, the modes are expected to be PRIMARY and STANDBY.
        if (dMap.size() == 2) {
          boolean certMismatch = false;
          HashMap attrMap = new HashMap();
          attrMap.put("name", rowspan);
          attrMap.put("deviceCount", rowspan);
          attrMap.put("lastContact", rowspan);

          primary.put("attr", attrMap);
          if (primary.get("isCertMismatch") != null) {
            certMismatch = primary.get("isCertMismatch").equals("true");
          }

          probeDetailsList.add(primary);
          HashMap standBy = (HashMap) dMap.get("STANDBY");
          attrMap = new HashMap();
          attrMap.put("name", hideProp);
          attrMap.put("deviceCount", hideProp);
          attrMap.put("lastContact", hideProp);

          standBy.put("attr", attrMap);
          if (standBy.get("isCertMismatch") != null) {
            // When both servers carry the flag, the standby's value decides. A true result is then
            // written to both rows.
            certMismatch = standBy.get("isCertMismatch").equals("true");
          }
          if (certMismatch) {
            primary.put("isCertMismatch", "true");
            standBy.put("isCertMismatch", "true");
          }
          probeDetailsList.add(standBy);
        }
        else {
          // A probe with only one server falls back to the STANDBY entry when it has no PRIMARY.
          if (primary == null) {
            primary = (HashMap) dMap.get("STANDBY");
          }
          HashMap attrMap = new HashMap();
          attrMap.put("name", rowSpan1);
          attrMap.put("deviceCount", rowSpan1);
          attrMap.put("lastContact", rowSpan1);

          primary.put("attr", attrMap);
          probeDetailsList.add(primary);
        }
      }
      return probeDetailsList;
    }
    // Outside v2 format each list entry is the map from server mode to detail map for one probe.
    Iterator itr = probes.values().iterator();
    while (itr.hasNext()) {
      probeDetailsList.add(itr.next());
    }
    return probeDetailsList;
  }
  /**
   * Returns the installation key under "PROBEINSTALLATIONKEY". Any failure is rethrown wrapped in
   * a plain Exception.
   */
  public Map getProbeInstallationKey() throws Exception {
    Map probeInstalltionKey = new HashMap();
    try {
      probeInstalltionKey.put("PROBEINSTALLATIONKEY", ProbeAuthenticationHandler.getInstance().getInstallationKey());
    }
    catch(Exception e) {
      throw new Exception(e);
    }
    return probeInstalltionKey;
  }
  /**
   * Counts managed URL monitors per probe, keyed by the webnms column.
   */
  public Map getUrlCountVsProbes() throws Exception {
    PreparedStatement ps = null;
    ResultSet rs = null;
    String query = null;
    Map urlCountVsProbeMap = new HashMap();
    try {
      query = "select count(probeid),webnms as probename from managedobject where type='URL' and managed='true' group by webnms"; // No I18N
      ps = ConnectionPool.getInstance().getPreparedStatement(query);
      rs = ps.executeQuery();
      while(rs.next()) {
        urlCountVsProbeMap.put(rs.getString(2), rs.getInt(1));
      }
    }
    catch(Exception e) {
      throw new Exception(e);
    }
    finally {
      try {
        if (rs != null) {
          rs.close();
        }
      }
      catch (Exception e) {
        // An exception thrown while closing replaces any exception already thrown from the try
        // block.
        throw new Exception(e);
      }
    }
    return urlCountVsProbeMap;
  }
  public Map getInterfaceCountVsProbeMap() throws Exception {
    ResultSet rs = null;
    String query = null;
    Map interfaceCountVsProbeMap = new HashMap();
    try {
      // Interfaces count when their device is managed, or unmanaged with STATE 5. Probes are the
      // ManagedObject rows of type 'Region', matched through PROBEID.
      query = "SELECT count(mo.NAME),ProbeDetails.PROBENAME FROM SnmpInterface si INNER JOIN ManagedObject mo ON mo.NAME=si.NAME AND (mo.MANAGED='true' OR( mo.MANAGED='false' AND STATE=5)) INNER JOIN (select MOID as PROBEMOID, NAME as PROBENAME from ManagedObject where TYPE = 'Region') as ProbeDetails on ProbeDetails.PROBEMOID = mo.PROBEID group by ProbeDetails.PROBENAME"; // No I18N
      rs = getResultSet(query);
      while(rs.next()) {
        interfaceCountVsProbeMap.put(rs.getString(2), rs.getInt(1));
      }
    }
    catch(Exception e) {
      throw new Exception(e);
    }
    finally {
      try {
        if (rs != null) {
          rs.close();
        }
      }
      catch (Exception e) {
        throw new Exception(e);
      }
    }
    return interfaceCountVsProbeMap;
  }
  public Map getPdPerSecVsProbeMap() throws Exception{
    ResultSet rs = null;
    String query  = null;
    int count = 0;
    int period = 0;
    String probeName = "";
    Map pdPerSecVsProbeMap = new HashMap();
    try {
      // Polls per second for a probe is the sum of count / period over each polling period. For
      // example, 120 polls at 300 and 30 at 60 give 0.4 + 0.5 = 0.9. A PERIOD of 0 gives Infinity,
      // since the division is done in double.
      query = "select pd.PERIOD,COUNT(pd.PERIOD),probeDetails.ProbeName from (SELECT NAME as ProbeName, moid as probeMoid FROM ManagedObject where TYPE = 'Region')  as probeDetails inner join ManagedObject mo ON mo.probeId=probeDetails.probeMoid INNER JOIN PolledData pd ON mo.NAME=pd.AGENT GROUP BY pd.PERIOD,probeDetails.ProbeName"; // NO I18N
      rs = getResultSet(query);
      while(rs.next()) {
        double pollPerSec = 0.0;
        period = rs.getInt(1);
        count = rs.getInt(2);
        probeName  = rs.getString(3);
        // One row arrives per period and probe, so later periods add to the running total.
        if (pdPerSecVsProbeMap.get(probeName) != null) {
          pollPerSec = ((Double)pdPerSecVsProbeMap.get(probeName)).doubleValue() + ((double)count/(double)period);
        }
        else {
          pollPerSec += (double)count/(double)period;
        }
        pdPerSecVsProbeMap.put(probeName, pollPerSec);
      }
    }
    catch(Exception e) {
      throw new Exception(e);
    }
    finally {
      try {
        if (rs != null) {
          rs.close();
        }
      }
      catch (Exception e) {
        throw new Exception(e);
      }
    }
    return pdPerSecVsProbeMap;
  }
}
