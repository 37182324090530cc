/*
 * Holds one lazily created shared instance of server helpers. The constructor captures severity
 * codes from the severity iterator, build details from the about file, UI properties and a
 * vendor-to-icon table, and the getters later return those captured values unchanged. Alongside
 * sit string-escaping, number-formatting, file-copy and single-query database helpers, plus a
 * family of session setters that ask the license framework about module limits and write
 * "true"/"false" flags into the HTTP session, most of them driven in one pass by
 * setLicenseStatusInSession. Static caches for interface severities, vendor names and
 * CLI-restricted categories fill on first use and are shared by every caller. Several static and
 * instance methods read the handle field directly, so getInstance must have run before them.
 */
package com.adventnet.me.opmanager.server.util;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.dpi.util.DPIUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.fa.server.FirewallConstants;
import com.adventnet.la.enterprise.dc.SyncUtil;
import com.adventnet.la.enterprise.startup.StartUPUtil;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.appmanager.AppManagerAuthUtil;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.itom.framework.oauth.OAuthUtil;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.ipsla.IPSLADBUtil;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIKeyGenerator;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.discovery.OPMDiscoveryObservable;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.me.opmanager.server.widgets.WidgetResponse;
import com.adventnet.me.opmanager.server.wineventlog.EventLogDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.utils.WLCLicenseUtil;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherInterface;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;
import com.adventnet.mfw.service.ServiceStarter;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.devicemgmt.NCMDiscoveryReportManager;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.utils.NetFlowDOBean;
import com.adventnet.netutils.api.ipam.IPAMAPIUtil;
import com.adventnet.netutils.fw.OpUtilsLicenseManager;
import com.adventnet.netutils.fw.util.OpUtilsUserScopeUtil;
import com.adventnet.netutils.spm.util.SPMUtil;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.eventdb.SendEmail;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.severity.SeverityIterator;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.rss.utils.Utils;
import com.adventnet.start.checks.FileCorruptionHandler;
import com.calvodex.opmanager.server.util.CommonUtil;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.io.FilenameUtils;

public class OpManagerUtil {

    static {
        // Runs once when the class is loaded, before the first getInstance call or any static
        // helper such as getIntfStatus or getVendorName executes.
        NmsLogMgr.init();
    }

    /**
     * The shared instance built by getInstance; releaseResources sets it back to null, so the next
     * getInstance constructs a new object and re-reads the about file and UI properties.
     */
    private static OpManagerUtil handle = null;
    /**
     * Used by setDeviceType; releaseResources nulls it, so a caller still holding the old instance
     * gets a caught exception and false from setDeviceType after that.
     */
    private TopoAPI topoAPI = null;
    /**
     * Severity codes are fixed in the constructor from the severity iterator and never refreshed
     * afterwards, so the getters keep returning the values seen at construction.
     */
    private int clearSeverity;
    private int attentionSeverity;
    private int troubleSeverity;
    private int criticalSeverity;
    private int infoSeverity;
    private int warningSeverity;
    /**
     * Stays null until getQuickLinks first runs; after that it is non-null (possibly empty after a
     * failed fetch), so no second fetch is attempted unless setQuickLinks replaces it.
     */
    private String quickLinksContent = null;
    /**
     * Derived from the USE_COLUMNSTORE_INDEX server parameter in the constructor;
     * checkCreateAndArchiveTable consults it only when the database is MSSQL.
     */
    public boolean useColumnStoreIndex = false;

    /**
     * Maps exact vendor name strings to icon file names; getTypeSmallIcon consults it after its
     * special hypervisor case and before falling back to OS-name matching, so a vendor match wins
     * over the OS name.
     */
    Properties vendorVsImages = new Properties();
    /**
     * Link prefixes scanned by getUrlString, one full pass per prefix in this order.
     */
    String[] schemes = {"http://", "https://", "ftp://"};
    String[] delimiters = {" ", "\t", "\n"};
    private String buildNumber;
    private String buildVersion;
    private String lastPatchUpdate = null;
    /**
     * Filled by loadUIProps during construction; it is assigned a new empty Properties before
     * loading, so it is non-null even when the file is missing.
     */
    private Properties uiProps;
    /**
     * Cached feed settings for the application add-on; getAPMInfo replaces it whenever it is null,
     * lacks a port, or has port "0".
     */
    private Properties apmInfo;
    private boolean isWinServer = false;

    /**
     * Overwritten on every IsAlertPopupEnabled call from the current system settings, so it
     * reflects only the most recent read.
     */
    public static boolean isAlertPopupEnabled = true;

    /**
     * Interface severity per status kind, keyed by the integers 1, 2 and 3 that getIntfStatus
     * looks up; loaded lazily and reloaded whenever it is null or empty.
     */
    private static Map intfStatusMap = null;

    /**
     * Matches runs of decimal digits; used with find, "ab12cd345" yields "12" then "345".
     */
    public static final Pattern NUMBERPATTERN=Pattern.compile("\\d+");

    /**
     * Accepts only whole strings made of letters, digits, whitespace, underscore and the listed
     * punctuation; the + quantifier means an empty string never matches.
     */
    public static final Pattern ALLOWEDCHARACTERS=Pattern.compile("^[\\sa-zA-Z0-9_!@$*()\\[\\]{}\\.]+$");

    public static final Pattern COMMASEPARATOR=Pattern.compile(",");

    /**
     * Plugin identifiers; apmPlugin is the key under which updatePluginDetails stores its entry in
     * pluginDataMap.
     */
    public static int ncmPlugin = 2;

    public static int ipamPlugin = 3;

    public static int apmPlugin = 4;
    
    public static boolean jvmConf=Boolean.FALSE;

    /**
     * Built once by getPluginDataMap on first call; later installation changes are not picked up
     * because the null check never fires again.
     */
    private Map<Integer, Properties> pluginDataMap = null;

    private LogUser notificationLogs = LogMgr.getLogUser("NOTIFLOGS");
    /**
     * Static cache shared by every caller, filled by addToVendorCache and by getVendorName on a
     * cache miss.
     */
    private static Map<Long, String> vendorIDvsName = new HashMap<Long, String>();

    /**
     * Lower-cased parent category names for which CLI access is refused; filled once by
     * isCLIRestrictedForParentCategory and then only read.
     */
    private static List<String> cliRestrictedParentCategory = new LinkedList<String>();
    /**
     * Both API handles are fetched in the constructor and re-fetched lazily in removeAlert and
     * removeAlertForAGraph when still null.
     */
    AlertAPI alertApi = null;

    PollAPI pollAPI = null;

    /**
     * Synchronized so concurrent first callers cannot each build an instance; the check and
     * assignment of handle happen under the class lock.
     */
    public static synchronized OpManagerUtil getInstance() {
        if (handle == null) {
            handle = new OpManagerUtil();
        }
        return handle;
    }

    /**
     * Order matters here: the severity fields, file reads and API lookups all run before
     * getInstance returns, so any failure in a lookup that is not caught aborts construction and
     * leaves handle null.
     */
    public OpManagerUtil() {
        topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        SeverityIterator iter = SeverityInfo.getInstance().getIterator();
        // The highest severity becomes critical; clear is then read, and warning, attention and
        // trouble are taken as the levels one, two and three steps before clear.
        iter.moveToHighest();
        this.criticalSeverity = iter.getCurrent();
        iter.moveToClear();
        this.clearSeverity = iter.getCurrent();
        // Each getPrevious call is preceded by moveToClear so every offset is counted from clear,
        // whatever position an earlier call leaves the iterator at.
        iter.moveToClear();
        this.warningSeverity = iter.getPrevious(1);
        iter.moveToClear();
        this.attentionSeverity = iter.getPrevious(2);
        iter.moveToClear();
        this.troubleSeverity = iter.getPrevious(3);
        this.infoSeverity = SeverityInfo.getInstance().getInfo();
        // Loads BUILD_NUMBER, BUILD_VERSION and LAST_PATCH_UPDATE, then UI properties; on a
        // missing or unreadable file these stay null or empty and construction still completes.
        readandStoreAboutPropertiesFile();
        loadUIProps();
        vendorVsImages.setProperty("Cisco", "cisco.png");
        vendorVsImages.setProperty("Dell Inc.", "dell.png");
        vendorVsImages.setProperty("Hewlett-Packard", "hp.png");
        vendorVsImages.setProperty("IBM", "ibm.png");
        vendorVsImages.setProperty("Nortel Networks", "nortel.png");
        vendorVsImages.setProperty("Novell", "novel.png");
        vendorVsImages.setProperty("Sun Microsystems", "sun.png");
        vendorVsImages.setProperty("Microsoft", "xp.png");
        vendorVsImages.setProperty("F5 Networks, Inc.", "F5.png");
        vendorVsImages.setProperty("Citrix Systems, Inc.", "Citrix.png");
        vendorVsImages.setProperty("Riverbed Technology, Inc.", "Riverbed.png");
        vendorVsImages.setProperty("Blue Coat Systems, Inc.", "BlueCoat.png");
        vendorVsImages.setProperty("NetApp, Inc.", "netapp.png");
        vendorVsImages.setProperty("Vmware", "vhost.png");
        // A case-insensitive substring test: an os.name of "Windows Server" lower-cases to
        // "windows server", which contains "win", so isWinServer becomes true.
        if(System.getProperty("os.name").toLowerCase().indexOf("win") != -1){
            isWinServer = true;
        }
        pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        alertApi = (AlertAPI) NmsUtil.getAPI("AlertAPI");
         // A missing parameter is logged and leaves the flag false; otherwise Boolean.valueOf is
         // case-insensitive, so "TRUE" gives true and any other text such as "yes" gives false.
         try {
            String columnStoreValue = NmsUtil.getParameter("USE_COLUMNSTORE_INDEX");
            if (columnStoreValue == null) {
                OpManagerLogger.printErr(1, "[OpManagerUtil] Value not set for COLUMNSTORE INDEX  in severparameters.conf file.Kindly set USE_COLUMNSTORE_INDEX true/false in serverparameters.conf file ", null);
            } else {
                useColumnStoreIndex = Boolean.valueOf(columnStoreValue);
            }
        } catch (Exception exception) {
            OpManagerLogger.printErr(1, "[OpManagerUtil] exception setting COLUMNSTORE INDEX boolean " + exception.getMessage(), null);
            useColumnStoreIndex = false;
        }

        OpManagerLogger.printLog(1, "[OpManagerUtil] COLUMNSTORE INDEX set is " + useColumnStoreIndex);
    }

    /**
     * Derives the alert entity keys for a polled data item and removes each alert. For a
     * multi-instance item with id 42 and instances "-1" and "3", the keys are "42" and "42_3"; an
     * interface item uses its parent object name plus "_Poll"; any other item uses just the id.
     */
    public void removeAlertForAGraph(PolledData toRemovePd) {
        try {
            if (pollAPI == null) {
                pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            }
            long id = toRemovePd.getId();
            toRemovePd.getProtocol();
            if (toRemovePd.getIsMultiplePolledData()) {
                // Builds a MultiplePolledData carrying the same properties and id so the poll API
                // can list its instances.
                MultiplePolledData mpd = new MultiplePolledData();
                mpd.setProperties(toRemovePd.getProperties());
                mpd.setId(toRemovePd.getId());
                Vector instances = pollAPI.getInstances(mpd);
                Iterator itr = instances.iterator();
                while (itr.hasNext()) {
                    String instance = (String) itr.next();
                    String entity = instance.equals("-1") ? String.valueOf(id) : id + "_" + instance;
                    removeAlert(entity);
                }
            } else {
                String entity = String.valueOf(id);
                if (toRemovePd.getProtocol().equalsIgnoreCase("INTF")) {
                    entity = toRemovePd.getParentObj() + "_Poll";
                }
                removeAlert(entity);
            }
        } catch (Exception ex) {
            // Works on a copy so the community value is dropped from the logged properties without
            // altering the polled data's own map, since Properties.clone returns a separate table.
            Properties pr = (Properties) toRemovePd.getProperties().clone();
            pr.remove("community");
            OpManagerLogger.printErr(1, "Exception occured while remove the alert for the device == > " + pr, ex);
            ex.printStackTrace();
        }
    }

    /**
     * Checks out the alert for an entity, deletes it and sends notification code 38 as "rmiuser";
     * when no alert is returned nothing is deleted or sent. Failures are logged and not rethrown.
     */
    public void removeAlert(String entity) {
        Alert alert = null;
   
        try {
            if (alertApi == null) {
                alertApi = (AlertAPI) NmsUtil.getAPI("AlertAPI");
            }
            alert = alertApi.checkOutIfAvailable(entity);
            if (alert != null) {
                alertApi.deleteAlert(alert, true);
                OpManagerServerUtil.sendNotification(entity, 38, null, "rmiuser", null);
            }
        } catch (Exception x) {

            OpManagerLogger.printErr(1, "Exception occured while remove the alert for the device == > " + entity, x);
            x.printStackTrace();
        }finally{
           // The unlock runs in finally so a checked-out alert is released after deletion, after a
           // failed deletion and after a failed notification alike.
           if (alert != null) {
                try {
                    alertApi.unlock(alert);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } 
        }
    }

    /**
     * Checks out the device, applies the given properties and saves them; any failure, including a
     * checkout failure or a null topoAPI after releaseResources, is printed and yields false
     * instead of propagating.
     */
    public boolean setDeviceType(String devicename, Properties moProp) throws Exception {
        boolean flag = false;
        try {
            ManagedObject obj = topoAPI.checkOut(devicename, 5);
            obj.setProperties(moProp);
            flag = topoAPI.updateObject(obj, true, true);
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
        return flag;
    }

    /**
     * Prefixes every backslash and single quote with a backslash. Backslashes are handled in the
     * first pass so that the backslashes added for quotes are not doubled: "O'Re\x" becomes
     * "O'Re\\x" and then "O\'Re\\x".
     */
    public String encodeStringforWeb(String orgiString) {
        String delims[] = {"\\", "'"};
        orgiString = encodeStringUtil(orgiString, "\\", delims);
        return orgiString;
    }

    /**
     * Queries the ROOT\CIMV2 namespace for the given class and columns and returns the table
     * model's row vector; a null model or any exception yields null.
     */
    public Vector getWMIData(String hostName, String className, ArrayList variablesColumnsDisk, String driveType) {
        Vector toReturn = null;
        try {
            Properties dataFetchPropsDisk = WMIDataFetcherUtil.getDataFetcherProps(hostName, new Properties(), "ROOT\\CIMV2", className, variablesColumnsDisk, driveType);
            WMIDataFetcherInterface df = WMIDataFetcherUtil.getWMIDataFetcherInterface();
            DefaultTableModel wmiOpTableModelDisk = null;
            wmiOpTableModelDisk = df.getWMIDataAsTableModel(dataFetchPropsDisk);
            if (wmiOpTableModelDisk == null) {
                return toReturn;
            }
            return wmiOpTableModelDisk.getDataVector();

        } catch (Exception ex) {
            ex.printStackTrace();
            return toReturn;
        }
    }
    /**
     * Escapes a value for embedding in SQL text according to the configured database; a database
     * type other than the three handled returns the input unchanged.
     */
    public String encodeString(String orgiString) {
        String dbType = PureServerUtils.getDatabaseName();
        // MySQL gets a backslash before each backslash, quote and percent, backslashes first so
        // later insertions are not escaped again.
        if (dbType.equalsIgnoreCase("MYSQL")) {
            String delims[] = {"\\", "'", "%"};
            orgiString = encodeStringUtil(orgiString, "\\", delims);
        } else if (dbType.equalsIgnoreCase("MSSQL")) {
            // For MSSQL the order is "[" to "![", then "%" to "[%]", then "'" to "''", so brackets
            // added for percent are not prefixed; "50%[a]'" becomes "50%![a]'", "50[%]![a]'", then
            // "50[%]![a]''".
            orgiString = findAndReplaceAll(findAndReplaceAll(findAndReplaceAll(orgiString, "\\[", "!["), "%", "[%]"), "'", "''");
        } else if(dbType.equalsIgnoreCase("POSTGRESQL")) {
        	 // PostgreSQL only doubles single quotes, so "it's" becomes "it''s".
        	 orgiString = findAndReplaceAll(orgiString, "'", "''");
        }
        return orgiString;
    }

    /**
     * Runs one tokenizer pass per delimiter, putting insertString before every occurrence; later
     * passes see the text produced by earlier ones. A null input is returned as null.
     */
    public String encodeStringUtil(String str, String insertString, String[] delims) {
        if (str != null) {
            String replacedString = "";
            for (int i = 0; i < delims.length; i++) {
                // Each delimiter entry must be a single character: StringTokenizer treats the
                // string as a set of delimiter characters and returns them one at a time, so a
                // multi-character entry would never equal a returned token.
                StringTokenizer tokens = new StringTokenizer(str, delims[i], true);
                while (tokens.hasMoreTokens()) {
                    String tok = tokens.nextToken();
                    if (tok.equals(delims[i])) {
                        replacedString = replacedString + insertString + tok;
                    } else {
                        replacedString = replacedString + tok;
                    }
                }
                str = replacedString;
                replacedString = "";
            }
        }
        return str;
    }

    public String getUrlString(String str) {
        StringBuffer sb = new StringBuffer(str);
        int offset;
        for (int i = 0; i < schemes.length; i++) {
            String scheme = schemes[i];
            offset = 0;
            while (sb.length() > offset) {
                int startIndex = sb.indexOf(scheme, offset);
                if (startIndex == -1) {
                    break;
                }
                // The end index is computed before any insertion, so it is shifted by the length
                // of the inserted opening tag to point just after the link text.
                int endIndex = getEndIndex(sb, startIndex);
                String toEncode = sb.substring(startIndex, endIndex);
                String encodedStr = "<a href=" + toEncode + ">";
                endIndex += encodedStr.length();
                sb.insert(startIndex, encodedStr); //first replacing the string begin with the href.
                sb.insert(endIndex, "</a>");
                // Resuming after the inserted "</a>" keeps the scheme text inside the new href
                // from being matched again on the same pass.
                offset = endIndex + 4;
            }
        }
        return sb.toString();
    }

    /**
     * Returns the position of the first space, else the first tab, else the first newline at or
     * after startIndex, falling back to the buffer length so a link at the end runs to the end.
     */
    private int getEndIndex(StringBuffer sb, int startIndex) {
        for (int i = 0; i < delimiters.length; i++) {
            int endIndex = sb.indexOf(delimiters[i], startIndex);
            if (endIndex != -1) {
                return endIndex;
            }
        }
        return sb.length();
    }

    /**
     * Copies a text file line by line; println writes the platform line separator, so line endings
     * may change and a final line without a newline gains one. Null paths, an existing destination
     * without override, or a source that is not an existing readable and writable regular file
     * make it return silently.
     */
    public void copyFile(String src, String des, boolean override) {
        if (src == null || des == null) {
            return;
        }
        File source = new File(src);
        File dest = new File(des);
        if (!override && dest.exists()) {
            return;
        }
        if (!source.exists() || !source.isFile() || !source.canRead() || !source.canRead() || !source.canWrite()) {
            return;
        }
        BufferedReader bufferedreader = null;
        PrintWriter printwriter = null;
        try {
            // Read and write errors are printed and swallowed; the finally block still closes the
            // reader and flushes and closes the writer, so a partly written destination may
            // remain.
            bufferedreader = new BufferedReader(new FileReader(source));
            printwriter = new PrintWriter(new BufferedWriter(new FileWriter(dest)));
            String line;
            while ((line = bufferedreader.readLine()) != null) {
                printwriter.println(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufferedreader != null) {
                try {
                    bufferedreader.close();
                } catch (Exception ee) {
                }
            }
            if (printwriter != null) {
                printwriter.flush();
                printwriter.close();
            }
        }
    }

    /**
     * Copies a file byte for byte only when both canonical paths start with the canonical server
     * root; backslashes are turned into forward slashes first so the prefix test compares the same
     * separator style on every platform.
     */
    public void copyBinaryFile(String src, String des) {
        File source = new File(src);
        try {
            String sourcePathForValidation = source.getCanonicalPath().replaceAll( "\\\\", "/" );
            String destinationPathForValidation = new File(des).getCanonicalPath().replaceAll( "\\\\", "/" );
            String rootDir = new File(PureUtils.rootDir).getCanonicalPath().replaceAll( "\\\\", "/" );

            if( !sourcePathForValidation.startsWith( rootDir ) )
            {
                OpManagerLogger.printLog( 2, "OpManagerUtil.copyBinaryFile() :: source directory validation failed. Source Dir Path - " + sourcePathForValidation );
                return;
            }

            if( !destinationPathForValidation.startsWith( rootDir ) )
            {
                OpManagerLogger.printLog( 2, "OpManagerUtil.copyBinaryFile() :: destination directory validation failed. Destination dir path - " + destinationPathForValidation );
                return;
            }
        }
        catch( Exception ex )
        {
            OpManagerLogger.printLog( 2, "OpManagerUtil.copyBinaryFile() :: Operation failed with an exception at source/destination directory validation. " +
                                         "Source Path - " + src + " : Destination dir path - " + des + ". " + "The Error - " + ex.getMessage() );
            ex.printStackTrace();
            return;
        }

        // The source must exist, be a regular file, and be readable and writable; otherwise
        // nothing is copied and no message is logged.
        FileChannel srcChannel = null, dstChannel = null;
        if (source.exists() && source.isFile() && source.canRead() && source.canRead() && source.canWrite()) {
            try {
                srcChannel = new FileInputStream(src).getChannel();
                dstChannel = new FileOutputStream(des).getChannel();
                // A single transferFrom from position 0 for the source size; FileOutputStream
                // opened without append truncates any existing destination first.
                dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
            } catch (IOException ie) {
                ie.printStackTrace();
            } finally {
                if (srcChannel != null) {
                    try {
                        srcChannel.close();
                    } catch (IOException ie) {
                    }
                }
                if (dstChannel != null) {
                    try {
                        dstChannel.close();
                    } catch (IOException ie) {
                    }
                }
            }
        }
    }

    /**
     * Mirrors a directory tree by recursing into subdirectories and copying regular files through
     * copyBinaryFile, which validates each file path against the root again.
     */
    public void copyDirectoryInBinaryMode(String srcDir, String dstDir) {
        File destFile = new File(dstDir);
        File srcFile = new File(srcDir);
        // The destination is created before validation so getCanonicalPath resolves an existing
        // directory.
        if (!destFile.exists()) {
            destFile.mkdirs();
        }

        try
        {
            String sourcePathForValidation = srcFile.getCanonicalPath().replaceAll( "\\\\", "/" );
            String destinationPathForValidation = destFile.getCanonicalPath().replaceAll( "\\\\", "/" );
            String rootDir = new File(PureUtils.rootDir).getCanonicalPath().replaceAll( "\\\\", "/" );

            if( !sourcePathForValidation.startsWith( rootDir ) )
            {
                OpManagerLogger.printLog( 2, "OpManagerUtil.copyDirectoryInBinaryMode() :: source directory validation failed. Source Dir Path - " + sourcePathForValidation );
                return;
            }

            if( !destinationPathForValidation.startsWith( rootDir ) )
            {
                OpManagerLogger.printLog( 2, "OpManagerUtil.copyDirectoryInBinaryMode() :: destination directory validation failed. Destination dir path - " + destinationPathForValidation );
                return;
            }
        }
        catch( IOException ex )
        {
            OpManagerLogger.printLog( 2, "OpManagerUtil.copyDirectoryInBinaryMode() :: Operation failed with an exception at source/destination directory validation. " +
                                         "Source Path - " + srcDir + " : Destination dir path - " + dstDir + ". " + "The Error - " + ex.getMessage() );
            ex.printStackTrace();
            return;
        }

        try {
            String srcRootDir = srcDir + File.separator;
            String destRootDir = dstDir + File.separator;
            // list returns null when srcDir is not a readable directory; the loop then throws, and
            // the outer catch prints it and stops the copy.
            String listOfFiles[] = srcFile.list();
            for (String listOfFile : listOfFiles) {
                File f = new File(srcRootDir + listOfFile);
                if (f.isDirectory()) {
                    copyDirectoryInBinaryMode(srcRootDir + listOfFile, destRootDir + listOfFile);
                } else {
                    if (f.isFile()) {
                        copyBinaryFile(srcRootDir + listOfFile, destRootDir + listOfFile);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These getters only return the values fixed in the constructor.
     */
    public int getClearSeverity() {
        return clearSeverity;
    }

    public int getAttentionSeverity() {
        return attentionSeverity;
    }

    public int getTroubleSeverity() {
        return troubleSeverity;
    }

    public int getCriticalSeverity() {
        return criticalSeverity;
    }

    public int getInfoSeverity() {
        return infoSeverity;
    }

    public int getWarningSeverity() {
        return warningSeverity;
    }

    /**
     * Loads the shared map lazily; an empty map counts as not loaded, so each call retries the
     * database until a non-empty map is returned. On a DataAccessException the previous null or
     * empty map is returned.
     */
    public Map getInterfaceStatus() {
        if (intfStatusMap == null || intfStatusMap.isEmpty()) {
            try {
                intfStatusMap = IntfTemplatesDBUtil.getInstance().getInterfaceSeverityForPolling();
            } catch (DataAccessException e) {
                e.printStackTrace();
            }
        }
        return intfStatusMap;
    }

    /**
     * Replaces the static map for every caller, including the static getIntfStatus.
     */
    public void setInterfaceStatus(Map severity) {
        intfStatusMap = severity;
    }

    /**
     * Maps SNMP admin and operational status to a severity. Admin status 2 wins first and uses key
     * 1; operational 3, 4 or 6 use key 3; operational 2 uses key 2; anything else is the clear
     * severity. Admin 1 with oper 2 returns the map value for 2. getInstance must already have run
     * because handle is dereferenced, and a missing key unboxes null and throws.
     */
    public static int getIntfStatus(int adminStat, int operStat) {
        if (intfStatusMap == null || intfStatusMap.isEmpty()) {
            try {
                intfStatusMap = IntfTemplatesDBUtil.getInstance().getInterfaceSeverityForPolling();
            } catch (DataAccessException e) {
                e.printStackTrace();
            }
        }

        int status = handle.getClearSeverity();
        if (adminStat == 2) {
            status = (Integer) intfStatusMap.get(1);
        } else if (operStat == 3 || operStat == 4 || operStat == 6) {
            status = (Integer) intfStatusMap.get(3);
        } else if (operStat == 2) {
            status = (Integer) intfStatusMap.get(2);
        }
        return status;
    }

    /**
     * Picks the unit from the decimal digit count: more than 9 gives G, more than 6 gives M, more
     * than 3 gives K. 1500000 has 7 digits, so roundOff(1500000, 1e6) gives "1.5" and the result
     * is "1.5 M"; 1000 gives "1 K"; a negative value is treated as 0 and gives "0 ".
     */
    public String getFormattedIfSpeed(long num) {
        if (num < 0) {
            num = 0;
        }
        int numOfDigs = (Long.toString(num)).length();
        if (numOfDigs > 9) {
            return roundOff(num, (float) 1e9) + " G";
        } else if (numOfDigs > 6) {
            return roundOff(num, (float) 1e6) + " M";
        } else if (numOfDigs > 3) {
            return roundOff(num, (float) (1e3)) + " K";
        }
        return num + " ";
    }

    /**
     * Appends the unit suffix, so 1500000 becomes "1.5 Mbps".
     */
    public String formatIfSpeed(long num) {
        return getFormattedIfSpeed(num) + "bps";
    }

    /**
     * Truncates, not rounds, to three decimals: 1234567 / 1e6 is 1.234567, times 1000 is 1234.567,
     * cast to long is 1234, divided by 1000 is 1.234, giving "1.234". A whole result such as
     * 2000000 / 1e6 prints as "2" without ".0".
     */
    public String roundOff(long num, float div) {
        DecimalFormat formatter = new DecimalFormat("0.000", new DecimalFormatSymbols(Locale.ENGLISH));
        Float f = new Float(formatter.format(((long) ((num / div) * 1000)) / 1000f));
        long longValue = f.longValue();
        float floatValue = f;
        return longValue == floatValue ? "" + longValue : "" + floatValue;
    }

    /**
     * Looks the device up through a freshly fetched TopoAPI; an unknown name or any error is
     * printed and returns null.
     */
    public Properties getMOProperties(String deviceName) {
        TopoAPI topo = null;
        try {
            topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            ManagedObject obj = topo.getByName(deviceName);
            return obj.getProperties();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Double variant: the digit count comes from the integer part. 2500.75 has 4 integer digits,
     * so roundOff(2500.75, 1e3) truncates 2.50075 to 2.5 and returns "2.5 K". Values below 1000
     * keep three decimals, e.g. 12.3456 gives "12.345 ".
     */
    public String getFormattedIfSpeed(double num) {
        if (num < 0) {
            num = 0;
        }
        Double numObj = new Double(num);
        int numOfDigs = (Long.toString(numObj.longValue())).length();
        if (numOfDigs > 9) {
            return roundOff(num, 1e9) + " G";
        } else if (numOfDigs > 6) {
            return roundOff(num, 1e6) + " M";
        } else if (numOfDigs > 3) {
            return roundOff(num, 1e3) + " K";
        }
        return roundOff(num) + " ";
    }

    public String roundOff(double num, double div) {
        return roundOff(num / div);
    }

    /**
     * Truncates toward zero at three decimals and then drops a trailing ".0", so 3.0 gives "3" and
     * 3.2599 gives "3.259".
     */
    public String roundOff(double num) {
        DecimalFormat formatter = new DecimalFormat("0.000", new DecimalFormatSymbols(Locale.ENGLISH));
        Double dValue = new Double(formatter.format(((long) (num * 1000)) / 1000.0));
        return removeDotZero(dValue);
    }

    /**
     * A whole-number Double prints as its long form; any fractional part keeps Double.toString
     * output, e.g. 3.25 stays "3.25".
     */
    private String removeDotZero(Double num) {
        return num.longValue() == num ? "" + num.longValue() : "" + num;
    }

    /**
     * Unlike the long overload, no "bps" suffix is added here.
     */
    public String formatIfSpeed(double num) {
        return getFormattedIfSpeed(num);
    }

    /**
     * find is compiled as a regular expression and replace is a regex replacement string, so "$"
     * and "\" in replace and metacharacters in find carry regex meaning; callers escape them, as
     * encodeString does with "\\[".
     */
    public String findAndReplaceAll(String source, String find, String replace) {
        return Pattern.compile(find).matcher(source).replaceAll(replace);
    }

    /**
     * Rejects a query text if any listed token occurs anywhere, case-insensitively and taken
     * literally through Pattern.quote. Matches inside words also count: "select * from ReplaceLog"
     * contains "replace" and returns false.
     */
    public boolean isValidQuery(String inputQuery) {
        // The entry " DBCredentialsAudit" carries a leading space, so it only matches when a space
        // precedes that name; the other table-name entries match anywhere.
        String[] invalidStrings = new String[]{"--", "**", "/*", "*/", "//", "\\", "!!", "update ", "alter ", "delete ", "drop ", "create ", "copy ", "repeat", "replicate", "replace", "show databases", "mysql.", "\\l", "\\g", "pg_", "pgp_", "waitfor", "information_schema.", "generate_series", "PQescape", " DBCredentialsAudit","DBSettings","APIKey","sys.","EARKey","ExternalKeys","PluginAuthKey","master.","RouterCLI"};
        for (String checkString : invalidStrings) {
            Pattern pattern = Pattern.compile(Pattern.quote(checkString), Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(inputQuery);
            if (matcher.find()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Allow-list of archive destination tables per archiver class name; the match is exact and
     * case-sensitive, so "STATSDATA_DAILY" passes for StatsDataArchiveImpl and "statsdata_daily"
     * does not. An unrecognised class name leaves the list empty and returns false, while a null
     * class name throws from the switch.
     */
    public boolean isValidTargetTable(String className, String inputString) {
        String[] tableNames = new String[0];
        switch (className) {
            case "StatsDataArchiveImpl":
                tableNames = new String[]{"STATSDATA_HOURLY", "STATSDATA_DAILY"};
                break;
            case "StatsumDataArchiveImpl":
                tableNames = new String[]{"StatsdataSumHourly", "StatsdataSumDaily"};
                break;
            case "ProcessDataArchiveImpl":
                tableNames = new String[]{"ProcessStatisticsHourly", "ProcessStatisticsDaily"};
                break;
            case "StorageDataArchiveImpl":
                tableNames = new String[]{"STATSDATA_HPMSAP2000_HOURLY", "STATSDATA_PILLAR_AXIOM_600_HOURLY", "STATSDATA_HPTHREEPAR_HOURLY", "STATSDATA_PURESTORAGE_HOURLY", "STATSDATA_IBMSVC_HOURLY", "STATSDATA_HDS_HOURLY", "STATSDATA_EMCSYMMETRIX_HOURLY","STATSDATA_EMCVNXE_HOURLY","STATSDATA_SMIS_HOURLY","STATSDATA_EMC_ISILON_HOURLY","STATSDATA_HPMSAP2000_DAILY", "STATSDATA_PILLAR_AXIOM_600_DAILY", "STATSDATA_HPTHREEPAR_DAILY", "STATSDATA_PURESTORAGE_DAILY", "STATSDATA_IBMSVC_DAILY", "STATSDATA_HDS_DAILY", "STATSDATA_EMCSYMMETRIX_DAILY", "STATSDATA_EMCVNXE_DAILY", "STATSDATA_SMIS_DAILY", "STATSDATA_EMC_ISILON_DAILY"};
                break;
            case "VmwareDataArchiveImpl":
                tableNames = new String[]{"VMStorageAdaptersHourly", "VMStorageAdaptersDaily", "VMNetworkAdaptersHourly", "VMNetworkAdaptersDaily"};
                break;
            case "VMMonitorDataArchiverImpl":
                tableNames = new String[]{"HardwareSensorStatisticsHourly", "HardwareSensorStatisticsDaily"};
                break;
        }

        // Arrays.asList wraps the chosen array so contains can be used for the lookup.
        List<String> tableList = Arrays.asList(tableNames);
        if (tableList.contains(inputString)) {
            return true;
        }
        return false;
    }

    /**
     * Source tables are one level finer than the targets above: raw to hourly, hourly to daily.
     * For StatsDataArchiveImpl, "STATSDATA" and "STATSDATA_HOURLY" are valid sources and
     * "STATSDATA_DAILY" is not.
     */
    public boolean isValidSourceTable(String className, String inputString) {
        String[] tableNames = new String[0];
        switch (className) {
            case "StatsDataArchiveImpl":
                tableNames = new String[]{"STATSDATA", "STATSDATA_HOURLY"};
                break;
            case "StatsumDataArchiveImpl":
                tableNames = new String[]{"STATSDATA", "StatsdataSumHourly"};
                break;
            case "ProcessDataArchiveImpl":
                tableNames = new String[]{"ProcessStatistics", "ProcessStatisticsHourly"};
                break;
            case "StorageDataArchiveImpl":
                tableNames = new String[]{"STATSDATA_HPMSAP2000", "STATSDATA_PILLAR_AXIOM_600", "STATSDATA_HPTHREEPAR", "STATSDATA_PURESTORAGE", "STATSDATA_IBMSVC", "STATSDATA_HDS", "STATSDATA_EMCSYMMETRIX", "STATSDATA_EMCVNXE", "STATSDATA_SMIS","STATSDATA_EMC_ISILON", "STATSDATA_HPMSAP2000_HOURLY", "STATSDATA_PILLAR_AXIOM_600_HOURLY", "STATSDATA_HPTHREEPAR_HOURLY", "STATSDATA_PURESTORAGE_HOURLY", "STATSDATA_IBMSVC_HOURLY", "STATSDATA_HDS_HOURLY", "STATSDATA_EMCSYMMETRIX_HOURLY", "STATSDATA_EMCVNXE_HOURLY", "STATSDATA_SMIS_HOURLY","STATSDATA_EMC_ISILON_HOURLY"};
                break;
            case "VmwareDataArchiveImpl":
                tableNames = new String[]{"VMStorageAdapters", "VMStorageAdaptersHourly", "VMNetworkAdapters", "VMNetworkAdaptersHourly"};
                break;
            case "VMMonitorDataArchiverImpl":
                tableNames = new String[]{"HardwareSensorStatistics", "HardwareSensorStatisticsHourly"};
                break;
        }

        List<String> tableList = Arrays.asList(tableNames);
        if (tableList.contains(inputString)) {
            return true;
        }
        return false;
    }

    /**
     * Parses text of the form year-month-day, a space, then hour:minute, in the JVM default time
     * zone, with seconds set to zero. A missing space, missing parts or extra ":seconds" after the
     * minutes make a parse fail, which is printed, and 0 is returned.
     */
    public long getDateInLong(String date) {
        long dateInLong = 0;
        try {
            int i = date.indexOf(" ");
            String datePart = date.substring(0, i);
            String timePart = date.substring(i + 1);
            StringTokenizer tk1 = new StringTokenizer(datePart, "-");
            String yr = tk1.nextToken();
            String mon = tk1.nextToken();
            String dateStr = tk1.nextToken();
            String hr = timePart.substring(0, timePart.indexOf(":"));
            String min = timePart.substring(timePart.indexOf(":") + 1);
            Date dt = new Date();
            // The deprecated Date setters take the year as an offset from 1900 and the month as
            // zero-based, hence the two adjustments.
            dt.setYear(Integer.parseInt(yr) - 1900);
            dt.setMonth(Integer.parseInt(mon) - 1);
            dt.setDate(Integer.parseInt(dateStr));
            dt.setHours(Integer.parseInt(hr));
            dt.setMinutes(Integer.parseInt(min));
            dt.setSeconds(0);
            dateInLong = dt.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateInLong;
    }

    /**
     * Build fields are null when the about file lacks the key or gives it an empty or "NULL"
     * value.
     */
    public String getBuildNumber() {
        return buildNumber;
    }

    public String getBuildVersion() {
        return buildVersion;
    }
    public String getlastPatchUpdate(){
       return lastPatchUpdate;
    }
   
    /**
     * Reads the about file as "KEY value" lines and keeps three recognised keys. Comment lines,
     * blank lines and lines without a space or tab are skipped; the key is the text before the
     * first space (or tab if there is no space), the value is the trimmed rest, and keys compare
     * case-insensitively.
     */
    private void readandStoreAboutPropertiesFile() {
        String file = FileConstants.ABOUT_PROPERTIES;
        String isIT360 = System.getProperty("isIT360");
        if (isIT360 != null && isIT360.equals("true")) {
            String rootDir = System.getProperty("webnms.rootdir");
            if (rootDir != null) {
                file = FileConstants.ABOUT_PROPERTIES;
            }
        }
        try {
            File txtfile = new File(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(txtfile)));
            String line = null;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#") || line.trim().equals("")) {
                    continue;
                }
                int space = line.indexOf(" ");
                if (space == -1) {
                    space = line.indexOf("\t");
                }
                if (space == -1) {
                    continue;
                }
                String parameter = line.substring(0, space);
                String value = line.substring(space).trim();
                // Empty values and the literal NULL in any case are ignored, so an earlier line's
                // value for the same key is kept.
                if (value != null && !value.equalsIgnoreCase("") && !value.equalsIgnoreCase("NULL")) {
                    if (parameter.equalsIgnoreCase("BUILD_NUMBER")) {
                        buildNumber = value;
                    } else if (parameter.equalsIgnoreCase("LAST_PATCH_UPDATE")) {
                        lastPatchUpdate = value;
                    } else if (parameter.equalsIgnoreCase("BUILD_VERSION")) {
                        buildVersion = value;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A missing about file triggers a further check: when the HTML directory is also
            // absent, error code 1004 is reported to the file corruption handler.
            if (e instanceof FileNotFoundException) {
                try {
                    File f = new File(FileConstants.HTML_DIR);
                    if (!f.exists()) {
                        FileCorruptionHandler.getInstance().handleError(1004);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Delegates to a new SendEmail for every call, passing all arguments through; failures
     * propagate to the caller.
     */
    public void sendMail(String message, String htmlMessage, String mailFormat, Properties headerProps, String subject, String[] toAddr, String fromAddress, String fileAttachment) throws Exception {
        new SendEmail().sendMail(message, htmlMessage, mailFormat, headerProps, subject, toAddr, fromAddress, fileAttachment);
    }

    /**
     * Chooses mail settings: primary settings under key 1, secondary under key 2. The primary is
     * probed first; the secondary is used without its own probe when the primary fails and
     * secondary settings exist. If the primary fails and no secondary exists the returned
     * Properties is empty, as it is when no settings are loaded at all.
     */
    public Properties getActiveMailProps() {
        Map mailServerDetails = NmsUtil.mailServerDetailsHash;
        if (mailServerDetails != null && !mailServerDetails.isEmpty()) {
            Properties priMailServer = (Properties) mailServerDetails.get(1); // by default sending the mail via primary server
            String server = priMailServer.getProperty("mailservername");
            String port = priMailServer.getProperty("mailserverport");
            String user = priMailServer.getProperty("mailusername");
            String pass = priMailServer.getProperty("mailpassword");
            String accTk = null;
            Boolean isOAuth = Boolean.parseBoolean(priMailServer.getProperty("isOAuth", "false"));
            // For OAuth the stored token is refreshed when expired, written back into the shared
            // server Properties under "accTk" so later calls reuse it, and passed as the password
            // for the connection check.
            if(isOAuth) {
                long oauthID =(Long.parseLong(priMailServer.getProperty("oauthID")));
                Properties oauthProp = (Properties) OAuthUtil.oauthDetailsHash.get(oauthID);
                accTk = oauthProp.getProperty("accTk");
                long expireIn = Long.parseLong(oauthProp.getProperty("expiresIn"));
                if(OAuthUtil.isAccessTokenExpired(expireIn)) {
                    accTk = OAuthUtil.updateAccessToken(oauthID);
                }
                priMailServer.setProperty("accTk",accTk);
                pass = accTk;
            }
            String time = priMailServer.getProperty("timeout");
            priMailServer.getProperty("tlsMode");
            boolean isSecureMode = Boolean.valueOf(priMailServer.getProperty("securemode"));
            boolean isTlsMode = Boolean.valueOf(priMailServer.getProperty("tlsMode"));
            Properties mailProps = new Properties();
            boolean isPrimaryServerConnected = MailServerHandler.getInstance().checkMailServer(server, port, user, pass, isSecureMode, time, isTlsMode, isOAuth);
            notificationLogs.log("Primary Mail Sever connected --> " + isPrimaryServerConnected, 4);
            // Properties.setProperty rejects null values, so every key copied below must be
            // present in the chosen server's settings or a NullPointerException escapes this
            // method.
            if (!isPrimaryServerConnected) {
                Properties secMailServer = (Properties) mailServerDetails.get(2); // If the Primary Mail Server is not working, then we go for secondary server to send mail.
                if (secMailServer != null) {
                    Boolean isSecOAuth = Boolean.parseBoolean(secMailServer.getProperty("isOAuth", "false"));
                     if(isSecOAuth) {
                        long oauthID = Long.parseLong(secMailServer.getProperty("oauthID"));
                        Properties oauthProp = (Properties) OAuthUtil.oauthDetailsHash.get(oauthID);
                        accTk = oauthProp.getProperty("accTk");
                        long expireIn = Long.parseLong(oauthProp.getProperty("expiresIn"));
                        if(OAuthUtil.isAccessTokenExpired(expireIn)) {
                            accTk = OAuthUtil.updateAccessToken(oauthID);
                        }
                        secMailServer.setProperty("accTk",accTk);
                    }
                    notificationLogs.log("Connection to Primary MailServer failed. Hence sending via Secondary MailServer  ", 4);
                    // settingsId records which server was chosen, 2 for secondary here and 1 for
                    // primary below; "password" keeps the stored mail password even for OAuth,
                    // with the token carried separately in "accTk".
                    mailProps.setProperty("settingsId", String.valueOf(2));
                    mailProps.setProperty("server", secMailServer.getProperty("mailservername"));
                    mailProps.setProperty("portNumber", secMailServer.getProperty("mailserverport"));
                    mailProps.setProperty("username", secMailServer.getProperty("mailusername"));
                    mailProps.setProperty("password", secMailServer.getProperty("mailpassword"));
                    mailProps.setProperty("securemode", secMailServer.getProperty("securemode"));
                    mailProps.setProperty("timeout", secMailServer.getProperty("timeout"));
                    mailProps.setProperty("tlsMode", secMailServer.getProperty("tlsMode"));
                    mailProps.setProperty("fromemailid", secMailServer.getProperty("fromemailid"));
                    mailProps.setProperty("emailid", secMailServer.getProperty("emailid"));
                    mailProps.setProperty("isOAuth", secMailServer.getProperty("isOAuth"));
                    mailProps.setProperty("accTk", secMailServer.getProperty("accTk",""));
                }
            } else { // If the Primary Mail Server is working, then we go with primary server 
                mailProps.setProperty("settingsId", String.valueOf(1));
                mailProps.setProperty("server", priMailServer.getProperty("mailservername"));
                mailProps.setProperty("portNumber", priMailServer.getProperty("mailserverport"));
                mailProps.setProperty("username", priMailServer.getProperty("mailusername"));
                mailProps.setProperty("password", priMailServer.getProperty("mailpassword"));
                mailProps.setProperty("securemode", priMailServer.getProperty("securemode"));
                mailProps.setProperty("timeout", priMailServer.getProperty("timeout"));
                mailProps.setProperty("tlsMode", priMailServer.getProperty("tlsMode"));
                mailProps.setProperty("fromemailid", priMailServer.getProperty("fromemailid"));
                mailProps.setProperty("emailid", priMailServer.getProperty("emailid"));
                mailProps.setProperty("isOAuth", priMailServer.getProperty("isOAuth"));
                mailProps.setProperty("accTk", priMailServer.getProperty("accTk",""));
            }
            return mailProps;
        }
        return new Properties();
    }

    /**
     * Only a server with role 1 looks up a site name; other roles, a null siteID and site 0 return
     * null. Returns CUSTOMERNAME of the first matching row, or null when no row or an error
     * occurs.
     */
    public String getProbeName(Long siteID) {
        if ((NmsUtil.getServerRole() != 1) || siteID == null || siteID == 0) {
            return null;
        }
        ResultSet rs = null;
        try {
            String query = "select CUSTOMERNAME from ManagedObject left join CustomerInfo on ManagedObject.SITEID=CustomerInfo.CUSTOMERID where SITEID='" + siteID + "'";
            rs = APIDBUtil.getInstance().getResultSet(query);
            if (rs.next()) {
                return rs.getString(1);
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes a directory tree but only when the canonical target starts with the canonical server
     * root path.
     */
    public void deleteDirectory(String path) {
        try {
            File delDirec = new File(path);
            String canonicalRootDirPath = new File(PureUtils.rootDir).getCanonicalPath();
            String canonicalDeleteDirPath = delDirec.getCanonicalPath();
            if (!canonicalDeleteDirPath.startsWith(canonicalRootDirPath)) { // Validating for deleting files only from inside the server home
                OpManagerLogger.printLog(1, "OpManagerUtil.deleteDirectory() :: Deletion outside server home is restricted :: "+canonicalDeleteDirPath);
                return;
            }
            if (delDirec.exists()) {
                // When path names a regular file, list returns null, the loop is skipped, and the
                // final delete removes the file itself.
                String listOfFiles[] = delDirec.list();
                if (listOfFiles != null) {
                    int length = listOfFiles.length;
                    for (int i = 0; i < length; i++) {
                        String innerFilePath = path + File.separator + listOfFiles[i];
                        File innerFile = new File(innerFilePath);
                        if (innerFile.isDirectory()) {
                            deleteDirectory(innerFilePath);
                        }
                        // Runs after the recursive call too; for a subdirectory already removed it
                        // is a harmless no-op. Delete results are not checked, so undeletable
                        // entries are left silently.
                        innerFile.delete();
                    }
                }
                delDirec.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the index of the first element equal to s, or -1 for a null array or no match; e.g.
     * ["a","b"] with "b" gives 1. Elements must be non-null, because equals is called on each
     * element.
     */
    public int checkStrInArray(String[] arr, String s) {
        if (arr != null) {
            for (int i = 0; i < arr.length; i++) {
                if (arr[i].equals(s)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Drops the topo handle and the shared instance; the next getInstance builds a fresh object,
     * while callers still holding this one keep working with a null topoAPI.
     */
    public void releaseResources() {
        topoAPI = null;
        handle = null;
    }

    /**
     * Icon choice in fixed order: a "hypervserver" OS (any case) first, then an exact vendor match
     * from vendorVsImages, then OS checks, then "unknown.png". With no vendor match, "Windows
     * Server" gives "xp.png" and "Red Hat Linux" gives "Linux.png".
     */
    public String getTypeSmallIcon(String os, String vendorName) {
        if("hypervserver".equalsIgnoreCase(os)) {
            return "hypervhost.png";
        }
        if (vendorName != null) {
            String toRet = vendorVsImages.getProperty(vendorName);
            if (toRet != null) {
                return toRet;
            }
        }
        // os must be non-null from here on; only the first comparison is null-tolerant because it
        // calls equalsIgnoreCase on the literal.
        if (os.toLowerCase().startsWith("window")) {
            return "xp.png";
        } else if (os.toLowerCase().startsWith("cisco")) {
            return "cisco.png";
        } else if (os.toLowerCase().indexOf("linux") != -1) {
            return "Linux.png";
        }
        return "unknown.png";
    }

    /**
     * Always assigns a new empty Properties first, so uiProps is non-null even when the file is
     * missing or loading fails partway.
     */
    private void loadUIProps() {
        try {
            uiProps = new Properties();
            File configFile = new File(FileConstants.UI_PROPERTIES);
            System.out.println("file:" + configFile);
            if (configFile.exists()) {
                uiProps.load(new FileInputStream(configFile));
            }
        } catch (Exception e) {
            System.out.println("Exception while loading ui props:" + e);
            e.printStackTrace();
        }
    }

    public Properties getUIProps() {
        return uiProps;
    }

    /**
     * Reads the first feed-login row for the service desk product, decoding the stored password
     * through Utils.convertFromBase; no row or any error gives an empty or partly filled
     * Properties.
     */
    public Properties getSDeskInfo() {
        Properties sdInfo = new Properties();
        String query = "select PROTOCOL, HOST, PORT, USERNAME, PASSWORD,LOGIN_ID from FEED_LOGIN_PARAMS where PRODUCT_NAME = 'ServiceDeskPlus'";
        ResultSet rs = null;
        try {
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
            if (rs.next()) {
                sdInfo.setProperty("protocol", rs.getString(1));
                sdInfo.setProperty("host", rs.getString(2));
                sdInfo.setProperty("port", rs.getString(3));
                sdInfo.setProperty("userName", rs.getString(4));
                sdInfo.setProperty("password", Utils.convertFromBase(rs.getString(5)));
                // Stored with put as a Long, so getProperty("loginID") returns null; callers must
                // use get and cast.
                sdInfo.put("loginID", rs.getLong(6));
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ee) {
            }
        }
        return sdInfo;
    }

    /**
     * Caches the add-on's protocol, host and port; the cache is rebuilt when it is null, lacks a
     * port, or has port "0". When no row exists the port stays missing, so every call queries
     * again.
     */
    public Properties getAPMInfo() {
        if (apmInfo == null || apmInfo.getProperty("port") == null || apmInfo.getProperty("port").equals("0")) {
            apmInfo = new Properties();
            long loginID = 0;
            String query = "select PROTOCOL, HOST, PORT from FEED_LOGIN_PARAMS where PRODUCT_NAME = 'AppManager'";
            ResultSet rs = null;
            try {
                rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
                if (rs.next()) {
                    apmInfo.setProperty("protocol", rs.getString(1));
                    apmInfo.setProperty("host", rs.getString(2));
                    apmInfo.setProperty("port", rs.getString(3));
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                } catch (Exception ee) {
                }
            }
        }

        return apmInfo;
    }

    public String getAPMUrl() {
        return getAPMUrl(null);
    }

    public String getAPMUrl(HttpServletRequest request) {
        String url = null;
        Properties apmInfo = handle.getAPMInfo();
        if (!apmInfo.isEmpty()) {
            StringBuffer apmUrl = new StringBuffer(apmInfo.getProperty("protocol"));
            apmUrl.append("://").append(apmInfo.getProperty("host")).append(":").append(apmInfo.getProperty("port"));
            if (request != null) {
                String requestURL = String.valueOf(request.getRequestURL());
                String hostNameFromDB = apmInfo.getProperty("host");
                String newUrl = apmUrl.toString();
                String requestedHostName, tempHostName = "";
                int startIndex = requestURL.indexOf("://");
                int endIndex = 0;
                if (requestURL.indexOf(":", startIndex + 3) > -1) {
                    endIndex = requestURL.indexOf(":", startIndex + 3);
                } else if (requestURL.indexOf("/", startIndex + 3) > -1) {
                    endIndex = requestURL.indexOf("/", startIndex + 3);
                }
                if ((startIndex + 3) <= endIndex) {
                    tempHostName = requestURL.substring(startIndex + 3, endIndex);
                }
                requestedHostName = tempHostName;
                // The stored host is used as a regular expression, so characters such as '.' in it
                // match any character.
                newUrl = newUrl.replaceAll(hostNameFromDB, requestedHostName);
                apmUrl = new StringBuffer(newUrl);
            }

            url = apmUrl.toString();
            System.out.println("mass:" + url);
        }

        return url;

    }

    /**
     * Returns TO_EMAIL and FROM_EMAIL from the first configuration row; an empty map when no row
     * exists or the query fails.
     */
    public Map<String, String> getSDeskEmailAddress() {
        ResultSet rs = null;
        Map<String, String> map = new HashMap<String, String>();

        try {
            rs = NmsUtil.relapi.query("select TO_EMAIL, FROM_EMAIL from SERVICEDESK_CONFIG");
            if (rs.next()) {
                map.put("TO_EMAIL", rs.getString(1));
                map.put("FROM_EMAIL", rs.getString(2));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ee) {
            }
        }
        return map;
    }

    /**
     * True when at least one feed-login row exists for the product name; any error returns false.
     */
    public boolean checkForAddOn(String productName) {
        ResultSet rs = null;
        try {
            PreparedStatement ps = NmsUtil.relapi.getPreparedStatement("select * from FEED_LOGIN_PARAMS where PRODUCT_NAME=?");
            ps.setString(1, productName);
            rs = NmsUtil.relapi.executeQuery(ps);
            if (rs.next()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isWinServer() {
        return isWinServer;
    }
    /**
     * Looks up the localized string for key and puts a backslash before each single quote, so
     * "it's" becomes "it\'s"; the doubled backslashes are needed because replaceAll treats
     * backslash as an escape in the replacement.
     */
    public static String getSingleQuoteEncodedString(String key){
       return NmsUtil.GetString(key).replaceAll("'","\\\\'"); 
    }

    /**
     * This method will read the google maps api key from the properties file
     * and set it to the session
     */
    public boolean readGoogleMapsAPIKey(HttpSession session) {
        // A key already in the session short-circuits; otherwise the properties file under the
        // server root is read, and a found key is stored in the session. A missing file or absent
        // key returns false.
        String apiKey = (String) session.getAttribute("GMapAPIKey");
        if (apiKey != null) {
            return true;
        }

        String path = PureUtils.rootDir + "webclient/common/conf/MapAPIStore.properties";
        File f = new File(path);
        if (f.exists()) {
            Properties prop = new Properties();
            try {
                FileInputStream inStream = new FileInputStream(f);
                prop.load(inStream);
                inStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            apiKey = prop.getProperty("GMapAPIKey");
            if (apiKey != null) {
                session.setAttribute("GMapAPIKey", apiKey);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns column 1 of the first row, or null when there is no row or any error; the query text
     * is executed as given.
     */
    public String getSingleStringValueFromDB(String query) {
        Statement st = null;
        ResultSet rs = null;
        String toRet = null;
        try {
            st = ConnectionPool.getInstance().getConnection().createStatement();
            rs = st.executeQuery(query);
            if (rs.next()) {
                toRet = rs.getString(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ee) {
            }
            try {
                if (st != null) {
                    st.close();
                }
            } catch (Exception ee) {
            }
        }
        return toRet;
    }

    /**
     * Returns the topology group names, or null after printing an error.
     */
    public static Vector getAllBusinessViews() {
        try {
            return ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getGroupNames();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Splits the configured "_exclude_categories" list on commas without trimming, so entries must
     * match exactly; with "Printer,UPS" the category "UPS" is excluded but with "Printer, UPS" it
     * is not.
     */
    public boolean excludeCategoryForIT360(String category) {
        String categoriesToExcludeForIT360 = getUIProps().getProperty("_exclude_categories");
        if (categoriesToExcludeForIT360 == null || categoriesToExcludeForIT360.equals("")) {
            return false;
        }
        String[] categoryArray = categoriesToExcludeForIT360.split(",");
        return (checkStrInArray(categoryArray, category) > -1);
    }

    /**
     * Appends each configured "_add_categories" name with its localized text to the given map and
     * returns that same map; an existing key keeps its LinkedHashMap position but gets the new
     * value.
     */
    public LinkedHashMap<String, String> addCategoryForIT360(LinkedHashMap category) {
        String categoriesToaddForIT360 = getUIProps().getProperty("_add_categories");
        if (categoriesToaddForIT360 == null || categoriesToaddForIT360.equals("")) {
            return category;
        }
        String[] categoryArray = categoriesToaddForIT360.split(",");
        for (String s : categoryArray) {
            category.put(s, NmsUtil.GetString(s));
        }
        return category;
    }

    /**
     * Turns each '+' into "%2B" before decoding so it survives as a literal plus rather than a
     * space: "a+b%20c" decodes to "a+b c". On a malformed escape the already rewritten string is
     * returned.
     */
    public String urlDecoderForPlus(String originalString) {
        try {
            originalString = originalString.replaceAll("[+]", "%2B");
            return URLDecoder.decode(originalString, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return originalString;
    }

    /**
     * '&' is escaped first so the ampersands of later entities are not escaped again; "a<b"
     * becomes "a&lt;b". None of the five characters is a regex metacharacter, so replaceAll acts
     * literally here.
     */
    public String parseXMLChar(String text) {
        String[] splChars = {"&", "<", ">", "'", "\""};
        String[] replaceChar = {"&amp;", "&lt;", "&gt;", "&apos;", "&quot;"};
        for (int i = 0; i < splChars.length; i++) {
            if (text.indexOf(splChars[i]) != -1) {
                text = text.replaceAll(splChars[i], replaceChar[i]);
            }
        }
        return text;
    }

    /**
     * Reverses parseXMLChar, replacing each entity with its character, checking entities in the
     * same array order.
     */
    public String parseBackToXMLChar(String text) {
        String[] splChars = {"&", "<", ">", "'", "\""};
        String[] replaceChar = {"&amp;", "&lt;", "&gt;", "&apos;", "&quot;"};
        for (int i = 0; i < replaceChar.length; i++) {
            if (text.indexOf(replaceChar[i]) != -1) {
                text = text.replaceAll(replaceChar[i], splChars[i]);
            }
        }
        return text;
    }

    /**
     * Folds printer status fields into one bit set. When deviceStatus is 2 or 3, only
     * printerStatus is used: 4 sets value 2 and 3 sets value 1. Otherwise the detected-error bits
     * are remapped: bits 7 or 6 to 32, 5 or 4 to 16, 3 to 8, 2 to 4, 1 to 64, 0 to 128; -1 means
     * no error data and gives 0. An error value of 129 (bits 7 and 0) gives 32 + 128 = 160.
     */
    public int getPrinterStatusInt(int deviceStatus, int printerStatus, int printerDetectedErrStatus) {
        int bitInt = 0;
        if (deviceStatus == 2 || deviceStatus == 3) {
            if (printerStatus == 4) {
                bitInt |= 2;
            }
            if (printerStatus == 3) {
                bitInt |= 1;
            }
        } else {
            if (printerDetectedErrStatus != -1) {
                if (isBitOn(printerDetectedErrStatus, 7) || isBitOn(printerDetectedErrStatus, 6)) {
                    bitInt |= 1 << 5;
                }
                if (isBitOn(printerDetectedErrStatus, 5) || isBitOn(printerDetectedErrStatus, 4)) {
                    bitInt |= 1 << 4;
                }
                if (isBitOn(printerDetectedErrStatus, 3)) {
                    bitInt |= 1 << 3;
                }
                if (isBitOn(printerDetectedErrStatus, 2)) {
                    bitInt |= 1 << 2;
                }
                if (isBitOn(printerDetectedErrStatus, 1)) {
                    bitInt |= 1 << 6;
                }
                if (isBitOn(printerDetectedErrStatus, 0)) {
                    bitInt |= 1 << 7;
                }
            }

        }

        return bitInt;
    }

    /**
     * Tests one bit; a negative bitNum returns false. Java masks int shift distances to five bits,
     * so bitNum 33 tests bit 1. isBitOn(5, 2) computes 5 & 4 = 4 and returns true.
     */
    public static boolean isBitOn(int valueInt, int bitNum) {
        if (bitNum < 0) {
            return false;
        }
        int enumvalue = 1 << bitNum;
        int result = valueInt & enumvalue;
        if (result == enumvalue) {
            return true;
        }
        return false;
    }

    /**
     * Fetches the quick-links JSON once over HTTP with a 3000 timeout; only status 200 stores the
     * body, decoded with the platform default charset. After a failure the empty string stays
     * cached and is returned on every later call.
     */
    public String getQuickLinks() {
        if (quickLinksContent == null) {
            quickLinksContent = new String();
            try {
                OpManagerLogger.printLog(4, "Fetching Quick Links from Zoho Creator");
                HTTPConnection con = new HTTPConnection(new URL("https://creatorexport.zoho.com"));
                con.setTimeout(3000);
                HTTPResponse rsp = con.Get("/showJson.do?sharedBy=exampleowner&appLinkName=YOUR_APP_LINK_NAME&viewLinkName=QuickLinks2_View&fileType=json");
                if (rsp.getStatusCode() == 200) {
                    quickLinksContent = new String(rsp.getData());
                } else {
                    OpManagerLogger.printLog(4, "Fetching Quick Links from Zoho Creator is not successful. Response code:" + rsp.getStatusCode());
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(1, "Error in fetching Quick Links from Zoho Creator", e);
            }
        }
        return quickLinksContent;
    }

    /**
     * A null argument is ignored, so the cached content can be replaced but not cleared here.
     */
    public void setQuickLinks(String data) {
        if (data!=null){
            OpManagerLogger.printLog(4, "Setting Quick Links with data from client");
            quickLinksContent=data;
        }
    }

    /**
     * Reverse lookup in the localized category map: returns the first key whose value equals
     * catValue, or catValue itself when none matches. catValue must be non-null because equals is
     * called on it.
     */
    public String getCategoryName(String catValue) {
        Map catMap = CategoryHandler.getInstance().getLocalizedCatMap();
        Iterator itr = catMap.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry keyValue = (Map.Entry) itr.next();
            if (catValue.equals(keyValue.getValue())) {
                String categoryKey = (String) keyValue.getKey();
                return categoryKey;
            }
        }
        return catValue;
    }

    public Properties getUserDetails(String userName) {
        Properties toRet = new Properties();
        String[] userDet = userName.split("\\\\");
        if (userDet.length == 1) {
            toRet.setProperty("domainName", "NULL");
            toRet.setProperty("userName", userDet[0]);
        } else {
            toRet.setProperty("domainName", userDet[0]);
            toRet.setProperty("userName", userDet[1]);
        }
        return toRet;
    }

    public String getUserNameWithDomainName(String userName, String domainName) {
        if (!domainName.equalsIgnoreCase("NULL")) {
            return domainName + "\\" + userName;
        }
        return userName;
    }

    /**
     * If the session lacks a domain name, the exception from getUserNameWithDomainName is logged
     * and the plain session user name, already assigned, is returned.
     */
    public String getUserName(HttpServletRequest request) {
        String userName = "";
        try {
            HttpSession session = request.getSession();
            userName = (String) session.getAttribute("userName");
            String domainName = (String) session.getAttribute("domainName");
            userName = getUserNameWithDomainName(userName, domainName);

        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "OpManagerUtil :: getUserName : Exception occured while getting userName", ex);
        }

        return userName;
    }

    /**
     * Multiplies backslashes for SQL literals: PostgreSQL turns each "\" into two and MySQL into
     * four, so "a\b" becomes "a\\b" or "a\\\\b"; the replacement strings are doubled again because
     * replaceAll reads backslash as an escape.
     */
    public String replaceBackSlashChar(String str) {
        String dbType = PureServerUtils.getDatabaseName();
        if (dbType.equalsIgnoreCase("POSTGRESQL")) {
            str = str.replaceAll( "\\\\", "\\\\\\\\");
        } else if (dbType.equalsIgnoreCase("MYSQL")) {
            str = str.replaceAll( "\\\\", "\\\\\\\\\\\\\\\\");
        }
        return str;
    }
     
    /**
     * Rebuilds the map from scratch; the only entry, under apmPlugin, is added when the add-on is
     * installed and its plugin configuration file exists, otherwise the map stays empty.
     */
    private void updatePluginDetails() {
        pluginDataMap = new HashMap<Integer, Properties>();
        if (AppManagerAuthUtil.isAppManagerInstalled() && AppManagerAuthUtil.pluginConfFile.exists()) {
            Properties pluginProp = new Properties();
            pluginProp.setProperty("eventType", "Applications_Alarm");
            pluginProp.setProperty("displayName", "Application Manager");
            pluginDataMap.put(apmPlugin, pluginProp);
        }
    }

    public Map<Integer, Properties> getPluginDataMap() {
        if (pluginDataMap == null) {
            updatePluginDetails();
        }
        return pluginDataMap;
    }
    /**
     * Looks up the super admin's user id with domain "NULL", then regenerates the API key if one
     * exists or generates a new one, both with -1 as the second argument; the resulting key is
     * discarded and errors are printed.
     */
    private void regenerateIntegrationUserAPIKey(){
        try{
          APIKeyGenerator apiKeyGen = new APIKeyGenerator();
          long userId = OpManagerDBUtil.getUserIdIfExistsInUserPasswordTable(ITOMAAAUtil.getSuperAdminUserName(),"NULL");
          String s = (apiKeyGen.isAPIKeyExists(Long.valueOf(userId))) ? apiKeyGen.regenerateAPIKey(Long.valueOf(userId), Long.valueOf(-1L)) : apiKeyGen.generateAPIKey(Long.valueOf(userId), Long.valueOf(-1L));
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Clears cached widget responses tied to a table, but only once the report cache is
     * initialised. The name is first normalised through checkTableName; a name containing SUM or
     * RATE also clears the paired "SUM:RATE" key, the format addWidgetIDAssociatedWithTable
     * registers. "INTFSUM" clears "INTFSUM:INTFRATE".
     */
    public void checkAndRemoveReportCache(String tableName, String archiveName) {
        OpmanagerReportCache cache = OpmanagerReportCache.getInstance();
                if (cache.isCacheInitialized) {
                    OpManagerLogger.printLog(1, "[OpmanagerReportCache] : Going to delete widget cache for widgets associated with the table: " + tableName + " for archive: " + archiveName);
                    if (cache.tableNameVsID.size() > 0) {
                        try {
                            // Skipped when no table ids are cached; each deletion logs its own
                            // failure so the paired-key deletion below still runs.
                            String trimmedTableName = checkTableName(tableName);
                            cache.deleteCacheForTable(trimmedTableName);
                        } catch (Exception exception) {
                            OpManagerLogger.printErr(1, archiveName + ":: Could not delete the Widget Cached Response for the Widget ID associated with the table  " + tableName + " ::" + exception.getMessage(), exception);
                        }
                    }

                    // The paired key is built from the raw, untrimmed table name, unlike the first
                    // deletion above.
                    if (tableName.contains("SUM")) {
                        String rateName = tableName.substring(0, tableName.indexOf("SUM")) + "RATE";
                        try {
                            cache.deleteCacheForTable(tableName + ":" + rateName);
                        } catch (Exception exception) {
                            OpManagerLogger.printErr(1, archiveName + ":: Could not delete the Widget Cached Response for the Widget ID associated with the table  " + tableName + " ::" + exception.getMessage(), exception);
                        }
                    } else if (tableName.contains("RATE")) {
                        String sumName = tableName.substring(0, tableName.indexOf("RATE")) + "SUM";
                        try {
                            cache.deleteCacheForTable(sumName + ":" + tableName);
                        } catch (Exception exception) {
                            OpManagerLogger.printErr(1, archiveName + ":: Could not delete the Widget Cached Response for the Widget ID associated with the table  " + tableName + " ::" + exception.getMessage(), exception);
                        }
                    }
                }
    }

    /**
     * Clears dependent report cache entries before the archive query runs, then executes the query
     * on a back-end connection. Other databases, or MSSQL with the column store flag off, just run
     * the query.
     */
    public void checkCreateAndArchiveTable(String destinationTable, String query, String archiveName) throws Exception {
         String dbType = PureServerUtils.getDatabaseName();
         checkAndRemoveReportCache(destinationTable, archiveName);
         // The table's index is dropped before the insert and recreated only if the drop
         // succeeded; if the query itself throws, the exception propagates and the recreate step
         // is skipped.
         if(dbType.equals("MSSQL") && useColumnStoreIndex){
             boolean isIndexDropped = false;
             try{
                  NmsUtil.relapi.getConnectionPool().dropArchiveTableIndex(destinationTable);
                  isIndexDropped = true;
             } catch(Exception exception) {
                 OpManagerLogger.printLog(1, archiveName + " Could not create ColumnStore Index :: Exception while drop Index for Archive Table "+ destinationTable + " ::" + exception.getMessage());
             }
             NmsUtil.relapi.getConnectionPool().executeUsingBECon(query);
             if ( isIndexDropped ) {
                 try {
                     NmsUtil.relapi.getConnectionPool().createColumnStoreIndexForArchiveTables(destinationTable);
                 } catch(Exception exception) {
                     OpManagerLogger.printLog(1, archiveName + " Could not create ColumnStore Index :: Exception while drop Index for Archive Table "+ destinationTable + " ::" + exception.getMessage());
                 }
             }
             return ;
         }
         NmsUtil.relapi.getConnectionPool().executeUsingBECon(query);
    }

    /**
     * Registers a widget's cached response against the tables it reads, after checkTableName
     * normalises each name; null names are dropped and duplicates removed. With names INTFSUM,
     * INTFRATE and CPU, the widget is added once under "INTFSUM:INTFRATE" and once under "CPU".
     */
    public void addWidgetIDAssociatedWithTable(OpmanagerReportCache reportCache, WidgetResponse toRet, List tableNames, WidgetParams params) {
        OpmanagerReportCache cache = OpmanagerReportCache.getInstance();
        // The singleton's flag is checked, while registration goes to the reportCache argument.
        if(cache.isCacheInitialized) {
            ArrayList<String> sumTableNames = new ArrayList<>();
            ArrayList<String> rateTableNames = new ArrayList<>();
            ArrayList<String> otherTableNames = new ArrayList<>();
            boolean isSum = false;
            boolean isRate = false;
            Long widgetId = params.reportID;
            if (tableNames != null && tableNames.size() > 0) {
                int tSize = tableNames.size();
                for(int i=0;i< tSize;i++){
                    String tableName = (String)tableNames.get(i);
                    String finalName = checkTableName(tableName);
                    if (finalName != null) {
                        if(finalName.contains("SUM")){
                            isSum=true;
                            if(!sumTableNames.contains(finalName)){
                                sumTableNames.add(finalName);
                            }
                        } else if(finalName.contains("RATE")) {
                           isRate=true;
                            if(!rateTableNames.contains(finalName)){
                                rateTableNames.add(finalName);
                            }
                        } else {
                            if(!otherTableNames.contains(finalName)) {
                                otherTableNames.add(finalName);
                            }
                        }
                    }
                }
                // When both kinds are present only the first SUM and first RATE name form the
                // combined key, matching the key checkAndRemoveReportCache deletes.
                if(isSum && isRate) {
                     String tName = sumTableNames.get(0);
                     ArrayList<String> cachedTable = new ArrayList<>();
                     cachedTable.add(tName+":"+rateTableNames.get(0));
                     reportCache.addIdToCache(widgetId, toRet, cachedTable, params);
                } else if(isSum){
                    reportCache.addIdToCache(widgetId, toRet, sumTableNames, params);
                } else if(isRate) {
                    reportCache.addIdToCache(widgetId, toRet, rateTableNames, params);
                }
                if(otherTableNames.size() >0) {
                    reportCache.addIdToCache(widgetId, toRet, otherTableNames, params);
                }
            }
        }
    }

    /**
     * Takes the text before the first underscore and drops its last four characters when they
     * parse as an integer: "DATA1234_H" becomes "DATA". A non-numeric tail prints a trace and
     * keeps the prefix, and a prefix shorter than four characters fails in the outer try, so
     * "AB_C" is returned whole.
     */
    public static String trimDateFromTableName(String tableName) {
        try {
            int underScoreIndex = tableName.indexOf("_");
            if (underScoreIndex == -1) {
                return tableName;
            } else {
                String trimmedName = tableName.substring(0, underScoreIndex);
                int strlength = trimmedName.length();
                String checknumberString = trimmedName.substring(strlength - 4, strlength);
                try {
                    Integer.valueOf(checknumberString);
                    return trimmedName.substring(0, strlength - 4);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return trimmedName;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return tableName;
        }
    }
    /**
     * Normalises a table name by its underscore-separated part count: 6 parts join the first two
     * ("A_B_C_D_E_F" gives "A_B"), 5 give the first part, 4 give the first part with a numeric
     * four-character tail trimmed, 1 returns the name unchanged, and any other count returns null.
     * split drops trailing empty parts, so "A_B_" counts 2 and gives null.
     */
    public String checkTableName(String fullName)
    {
        String[] splitStr = fullName.split("_"); 
        int length = splitStr.length;
        int limit = 1;
        switch(length){
            case 6:
                return splitStr[0] + "_" +splitStr[1];
            case 5:
                return splitStr[0];
            case 4:
                return trimyearFromName(splitStr[0]);
            case 1:
                return fullName;
        }
        return null;
    }
    /**
     * The substring runs before the try, so a part shorter than four characters throws
     * StringIndexOutOfBoundsException to the caller; only a non-numeric tail is caught and leaves
     * the name whole.
     */
    private String trimyearFromName(String trimmedName){
                int strlength = trimmedName.length();
                String checknumberString = trimmedName.substring(strlength-4,strlength);
                try {
                    Integer.valueOf(checknumberString);
                    return trimmedName.substring(0, strlength - 4);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
        return trimmedName;                        
    }
    /**
     * Re-reads the system setting on every call and updates the static flag; only "true" in any
     * case enables the popup, and a missing setting disables it.
     */
    public static boolean IsAlertPopupEnabled(){
        String alertPopup = (String)OpManagerServerUtil.systemSettingsProps.get("enableAlertPopup");
        isAlertPopupEnabled = alertPopup != null && alertPopup.equalsIgnoreCase("true");
        return (isAlertPopupEnabled);
    }
    
   /**
    * LICENSE_CHECK_SKIP_PERIOD holds either -1, meaning the skip has not been used and a 15-day
    * offer is shown, or a deadline in epoch milliseconds. A value that is not a number throws
    * NumberFormatException to the caller, and a past deadline leaves the session untouched.
    */
   public void setLicenseSkipStatusInSession(HttpSession session)
   {
       String licenseSkipStr = (String) OpManagerServerUtil.systemSettingsProps.get("LICENSE_CHECK_SKIP_PERIOD");
       if(licenseSkipStr != null && !licenseSkipStr.equals(""))
       {
           long skipTime = Long.valueOf(licenseSkipStr);
           long currentTime = System.currentTimeMillis();
           if(licenseSkipStr.equals("-1")){
                session.setAttribute("remainingLicenseSkipDays", "15");
                session.setAttribute("showLicenseSkipButton", "true");
                
           }else if(skipTime > currentTime){
               // Remaining whole days are floored, with anything under a day shown as 1: 36 hours
               // left is 129600000 / 86400000 = 1, and 12 hours left also shows "1".
               long remainingLicenseSkipDays = (skipTime - currentTime) / (24 * 60 * 60 * 1000);
	       if(remainingLicenseSkipDays > 0)
                    session.setAttribute("remainingLicenseSkipDays", remainingLicenseSkipDays+"");
                else
                    session.setAttribute("remainingLicenseSkipDays", "1");
		
               session.setAttribute("showLicenseSkipButton", "true");
           }
       }
   }
   /**
    * Starts or honours the license-check skip. On first use (-1) the deadline becomes now plus 15
    * days, 1296000000 ms, and is saved to system settings; then, as for an unexpired deadline, the
    * skip button is hidden and skipLicenseCheck set. Errors are printed, not thrown.
    */
   public void updateLicenseActivationPageSkipTime(HttpSession session)throws Exception{
       try{
  
       String licenseSkipStr = (String) OpManagerServerUtil.systemSettingsProps.get("LICENSE_CHECK_SKIP_PERIOD");
       if(licenseSkipStr != null && !licenseSkipStr.equals(""))
       {
           long skipTime = Long.valueOf(licenseSkipStr);
           long currentTime = System.currentTimeMillis();
           if(licenseSkipStr.equals("-1")){
                OpManagerServerUtil opmsUtil = new OpManagerServerUtil();
                long licenseCheckSkipTime = System.currentTimeMillis()+ 15*24*60*60*1000L;
                Properties sysProps = new Properties();
                sysProps.setProperty("LICENSE_CHECK_SKIP_PERIOD", licenseCheckSkipTime+"");
                opmsUtil.updateSystemSettings(sysProps);
                session.setAttribute("showLicenseSkipButton", "false");
                session.setAttribute("skipLicenseCheck", "true");
                
           }else if(skipTime > currentTime){
               
               session.setAttribute("showLicenseSkipButton", "false");
               session.setAttribute("skipLicenseCheck", "true");
           }
           
            // Runs on an admin server whenever the setting is non-empty, including when the
            // deadline has already passed.
            if (StartUPUtil.getInstance().isAdminServer()) {
                SyncUtil.getInstance().setUnManageFWStatus();
            }
       }
       }catch(Exception e){
           e.printStackTrace();
       }
   }
   /**
    * Sets whether the NCM licensed device count is exceeded.
    * @param session 
    */
   public void setNCMLicenseStatusInSession(HttpSession session)
   {
       // Module 11 decides the flag here even under element-based licensing, unlike
       // setNCMInSession.
       String isNCMDeviceCountExceeded = "false";
        if (LicenseFrameWorkAPI.getInstance().isModuleCountExceeded(11)) {
            isNCMDeviceCountExceeded = "true";
        }
        session.setAttribute("ISNCMDEVICE_COUNT_EXCEEDED", isNCMDeviceCountExceeded);
   }

   /**
    * Writes the whole set of license flags for a login. IS_FREE_EDITION is stored as a Boolean and
    * read later by setSalesiqWidgetAllCodesInSession, so this must run first; the skip status is
    * set last.
    */
   public void setLicenseStatusInSession(HttpSession session) {
        try {
            // User type "F" marks the free edition; any lookup failure records false.
            if (LicenseUtil.getInstance().getUserType().equalsIgnoreCase("F")) {
                session.setAttribute("IS_FREE_EDITION", Boolean.TRUE);
            } else {
                session.setAttribute("IS_FREE_EDITION", Boolean.FALSE);
            }

        } catch (Exception e) {
            e.printStackTrace();
            session.setAttribute("IS_FREE_EDITION", Boolean.FALSE);
        }
        // element based license
        if (LicenseFrameWorkAPI.getInstance().isElementBasedLicense()) {
            session.setAttribute("ISELEMENT_BASED_LICENSE", true);
            session.setAttribute("ISELEMENT_COUNT_EXCEEDED", LicenseFrameWorkAPI.getInstance().isElementCountExceeded());
        }else {
            session.setAttribute("ISELEMENT_BASED_LICENSE", false);
            session.setAttribute("ISELEMENT_COUNT_EXCEEDED",false);
        }
        OpManagerLogger.printLog(2, "If this Central is migrated from 11600, we will skip NFA,NCM,OpUtils license check for build 12200 : " + LicenseQueryUtil.migratedFrom11600);
        // In the migrated central branch only the listed keys are set; ISDPI_ENGINE_COUNT_EXCEEDED
        // is not written there.
        if ((NmsUtil.getServerRole() == 1) && LicenseQueryUtil.migratedFrom11600) {
            // Central server migrated from 11600 skips these license checks
            session.setAttribute("ISNFA_INF_COUNT_EXCEEDED", "false");
            session.setAttribute("ISNFA_COLLECTOR_LICENSE_EXCEED", false);
            session.setAttribute("ISNCMDEVICE_COUNT_EXCEEDED", "false");
            session.setAttribute("ISOPUTILS_SUBNET_IPCOUNT_EXCEEDED", "false");
            session.setAttribute("ISOPUTILS_SPM_PORTCOUNT_EXCEEDED", "false");
        } else {
            setNFAInSession(session);
            setNCMInSession(session);
            setOpUtilsInSession(session);
            setDPIInSession(session);
        }
        // Firewall and IP SLA flags are written on every server; storage only for the two product
        // flags checked below.
        setFirewallInSession(session);
        setIPSLAInSession(session);
        if (NmsUtil.isOPM || NmsUtil.isOPMPLUS) {
            setStorageInSession(session);
        }    
        String userName = "";
        try {
            userName = ITOMAAAUtil.getSuperAdminUserName();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Password-change flags are only set for the super admin; an empty name after a lookup
        // failure skips them.
        if (!userName.isEmpty() && userName.equals(session.getAttribute("userName"))) {
            if (CommonUtil.isPWDChanged) {
                session.setAttribute("ISPWDCHANGED", "true");
            } else {
                session.setAttribute("ISPWDCHANGED", "false");
            }
        }
        try {
            // SCPPWDCHANGE is set only when the session user's login belongs to the admin server
            // and the shared password-changed flag is set; lookup failures are printed.
            if (NCMUserMgmtUtil.getInstance().isAdminServer(NCMUserMgmtUtil.getInstance().getLoginID(String.valueOf(session.getAttribute("userName")))) && CommonUtil.isPWDChanged) {
                session.setAttribute("SCPPWDCHANGE", String.valueOf(RESTApiQueryUtil.getInstance().isSCPPWDChangeNeed(true)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Probe servers of this kind also record language-pack availability and whether the
        // endpoint limit is exceeded.
        if (NmsUtil.isRMMProbe) {
            if (LicenseUtil.getInstance().isModulePresent("Multi-lang-Pack")) {
                session.setAttribute("IS_MULTI_LANG_PACK_AVAILABLE", "true");
            } else {
                session.setAttribute("IS_MULTI_LANG_PACK_AVAILABLE", "false");
            }

            if (RMMEndpointsUtil.getInstance().checkLicenseLimitExceeded()) {
                session.setAttribute("IS_ENDPOINTS_COUNT_EXCEEDED", "true");
            } else {
                session.setAttribute("IS_ENDPOINTS_COUNT_EXCEEDED", "false");
            }
        }

        setLicenseSkipStatusInSession(session);

    }
    /**
     * Element-based licensing forces both NFA flags false. Otherwise the interface check runs when
     * routers exist or on a role 1 server, and compares the managed interface count with the
     * allowance for module 10: licensed 50 and managed 60 give "true".
     */
    public void setNFAInSession(HttpSession session) {
        try {

            if (LicenseFrameWorkAPI.getInstance().isElementBasedLicense()) {
                session.setAttribute("ISNFA_INF_COUNT_EXCEEDED", "false");
                session.setAttribute("ISNFA_COLLECTOR_LICENSE_EXCEED", false);
                return;

            }
            String isNFA_INFCountExceeded = "false";
            Vector resVect = NetFlowDOBean.getInstance().getRouterList(-1L, true, true);
            if ((resVect.size() != 0) || (NmsUtil.getServerRole() == 1)) { //if no netflow devices are added then don't include that in license count
                int managedInfCount = LicenseQueryUtil.getManagedNfaIntfCount();
                int licensedInfCount = LicenseFrameWorkAPI.getInstance().getAllowedModuleCount(10);
                if (licensedInfCount < managedInfCount) {
                    isNFA_INFCountExceeded = "true";
                }
            }
            session.setAttribute("ISNFA_INF_COUNT_EXCEEDED", isNFA_INFCountExceeded);
            session.setAttribute("ISNFA_COLLECTOR_LICENSE_EXCEED", Boolean.FALSE);
            // Only a collector server overrides the collector flag with its own check; everywhere
            // else it stays FALSE.
            if (NFAEEUtil.getInstance().isCollectorServer()) {
                boolean licenseExceededInCollector = NetFlowUtil.isLicenseExceededCheckInCollector();
                session.setAttribute("ISNFA_COLLECTOR_LICENSE_EXCEED", licenseExceededInCollector);
            }
        } catch (Exception e) {
            session.setAttribute("ISNFA_INF_COUNT_EXCEEDED", "false");
            session.setAttribute("ISNFA_COLLECTOR_LICENSE_EXCEED", "false");
        }
    }
   /**
    * Same pattern for module 20: with no engines and a role other than 1 the flag stays "false";
    * otherwise managed engines beyond the allowance set "true". Any exception records "false".
    */
   public void setDPIInSession(HttpSession session)
   {
       try {
        String isDPICountExceeded = "false";
        ArrayList resList = DPIUtil.getInstance().getEngineList();
        if ((resList.size() != 0) || (NmsUtil.getServerRole() == 1)) { //if no DPI engines are added then don't include that in license count
            int managedDPICount = LicenseQueryUtil.getManagedDPIEngineCount();
            int licensedDPICount = LicenseFrameWorkAPI.getInstance().getAllowedModuleCount(20);
            if (licensedDPICount < managedDPICount) {
                isDPICountExceeded = "true";
            }
        }

        session.setAttribute("ISDPI_ENGINE_COUNT_EXCEEDED", isDPICountExceeded);
    } catch (Exception e) {
        session.setAttribute("ISDPI_ENGINE_COUNT_EXCEEDED", "false");
    }
   }
   /**
    * Sets whether the monitored device count exceeds the licensed limit.
    * @param session 
    */
   public void setOPMLicenseInSession(HttpSession session) {
        // Delegates with no pending deletions.
        setOPMLicenseInSession(session,0);
    }

    /**
     * Checks the device limit while allowing for devices about to be deleted; element-based
     * licensing skips the check. The wireless flag is written first.
     */
    public void setOPMLicenseInSession(HttpSession session,int deleteDeviceCount)
    {
        try {
            setWirelessAPCountInSession(session,deleteDeviceCount);
            boolean isAdd = false;
            DeviceDetailsUtil du = new DeviceDetailsUtil();
            if ((!LicenseFrameWorkAPI.getInstance().isElementBasedLicense()) && (du.isMonitoredDevCountExceeded(isAdd, null))) {
                int deviceCount = LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(1);
                OpManagerLogger.printLog(2,"Monitored Device Count is " + deviceCount);
                int deviceMaxLimit = LicenseFrameWorkAPI.getInstance().getAllowedModuleCount(1);
                // deleteDeviceCount is subtracted before comparing: 105 available, 10 being
                // deleted and a limit of 100 give 95, so the flag is "false" and the stored counts
                // are refreshed.
                if ((deviceCount - deleteDeviceCount) > deviceMaxLimit) {
                    session.setAttribute("ISDEVICE_COUNT_EXCEEDED", "true");
                } else {
                    session.setAttribute("ISDEVICE_COUNT_EXCEEDED", "false");
                    LicenseQueryUtil.updateDeviceAndIntfCount();
                }
            } else {
                session.setAttribute("ISDEVICE_COUNT_EXCEEDED", "false");
            }
        } catch (Exception e) {
            session.setAttribute("ISDEVICE_COUNT_EXCEEDED", "false");
        }
    }

   public void setWirelessAPCountInSession(HttpSession session ,int deleteDeviceCount)
   {
       try{
         // Exceeded only when licensing is not element-based and the access-point check fails
         // after deductions; any exception records "false".
         if((!LicenseFrameWorkAPI.getInstance().isElementBasedLicense()) && (WLCLicenseUtil.getInstance().isWLCAccessPointsExceeded(deleteDeviceCount)))
            session.setAttribute("ISWIRELESS_AP_COUNT_EXCEEDED","true");
         else
            session.setAttribute("ISWIRELESS_AP_COUNT_EXCEEDED","false");
       }catch(Exception e)
       {
           session.setAttribute("ISWIRELESS_AP_COUNT_EXCEEDED","false");
       }
   }
   
   
   /**
    * Sets whether the firewall licensed device count is exceeded.
    * @param session
    */
   public void setFirewallInSession(HttpSession session)
   {
       // Uses module 12. An admin server stores the computed value under the enterprise key, a
       // collector stores the firewall constants' own status under that key, and any other server
       // uses ISFWADEVICE_COUNT_EXCEEDED; an exception only sets the last key.
       try{
        String isFWACountExceeded = "false";
        if (LicenseFrameWorkAPI.getInstance().isModuleCountExceeded(12)) {
            isFWACountExceeded = "true";
        }
        if (StartUPUtil.getInstance().isAdminServer()) {
            session.setAttribute("ISFWAENTERPRISEDEVICE_COUNT_EXCEEDED", isFWACountExceeded);
        } else if (StartUPUtil.getInstance().isCollectorServer()) {
            session.setAttribute("ISFWAENTERPRISEDEVICE_COUNT_EXCEEDED", FirewallConstants.getFwDELicStatus());
        } else {
            session.setAttribute("ISFWADEVICE_COUNT_EXCEEDED", isFWACountExceeded);
        }
    } catch (Exception e) {
        session.setAttribute("ISFWADEVICE_COUNT_EXCEEDED", "false");
    }
   }
   /**
    * Sets whether the NCM licensed device count is exceeded.
    * @param session 
    */
    public void setNCMInSession(HttpSession session) {
        // Element-based licensing always records "false"; otherwise module 11 decides, and any
        // exception records "false".
        try {
            String isNCMDeviceCountExceeded = "false";
            if (LicenseFrameWorkAPI.getInstance().isElementBasedLicense()) {
                session.setAttribute("ISNCMDEVICE_COUNT_EXCEEDED", "false");
                return;
            }
            if (LicenseFrameWorkAPI.getInstance().isModuleCountExceeded(11)) {
                isNCMDeviceCountExceeded = "true";
            }
            session.setAttribute("ISNCMDEVICE_COUNT_EXCEEDED", isNCMDeviceCountExceeded);
        } catch (Exception e) {
            session.setAttribute("ISNCMDEVICE_COUNT_EXCEEDED", "false");
        }
    }
    /**
     * Computes the IP and switch-port limit flags for the OpUtils module. Several early exits
     * write "false" for both; the collector path returns before the scope-user attributes at the
     * end are set.
     */
    public void setOpUtilsInSession(HttpSession session){
      String isIPAMCountExceeded = "false";
      String isSPMCountExceeded = "false";
        try {
            if (LicenseFrameWorkAPI.getInstance().isElementBasedLicense()){
                session.setAttribute("ISOPUTILS_SUBNET_IPCOUNT_EXCEEDED", "false");
                session.setAttribute("ISOPUTILS_SPM_PORTCOUNT_EXCEEDED", "false");
                return;
            }
            // Only these product flags or role 2 get a real check; otherwise both flags are
            // "false".
            if (!(NmsUtil.isOpUtils || NmsUtil.getServerRole() == 2 || NmsUtil.isOPM || NmsUtil.isOPMPLUS || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE)) {
                session.setAttribute("ISOPUTILS_SUBNET_IPCOUNT_EXCEEDED", "false");
                session.setAttribute("ISOPUTILS_SPM_PORTCOUNT_EXCEEDED", "false");
                return;
            }
            // Enterprise NCM, the NCM product or the firewall product skip the check and get
            // "false".
            if (NCMEEUtil.getInstance().isEnterpriseEdition() || NmsUtil.isNCM || NmsUtil.isFWA) {
                session.setAttribute("ISOPUTILS_SUBNET_IPCOUNT_EXCEEDED", "false");
                session.setAttribute("ISOPUTILS_SPM_PORTCOUNT_EXCEEDED", "false");
                return;
            }
            // The system property skipOpUtilsVerification set to "true", or an evaluation user,
            // leaves both flags "false" via the else branch below.
            String skipOputils = System.getProperty("skipOpUtilsVerification", "false");
            OpUtilsLicenseManager.printLog("OpManagerUtil","skipOpUtilsVerification is :: "+ (skipOputils.equalsIgnoreCase("true")?"Enabled":"Not Enabled"));
            if (!LicenseUtil.isEvaluationUserNew() && !"true".equalsIgnoreCase(skipOputils)) {
                HashMap opUtilslicMap = LicenseUtil.getOpUtilsLicensedCount();
                //To consider the grace period for ipam and spam
                int ipamLicenseCount = OpUtilsLicenseManager.getIPAMLicensedCountWithGrace();
                int spmLicenseCount = OpUtilsLicenseManager.getSPMLicensedCountWithGrace();
                int ipamUsedIps = LicenseQueryUtil.getTotalIpamIPCount();
                int spmUsedPorts = LicenseQueryUtil.getTotalSpmPortCount();
                // A reporting server counts IPs and ports reported by the managed servers instead
                // of local totals.
                if (NFAEEUtil.getInstance().isReportingServer()) {
                    ipamUsedIps = NFAEEUtil.getInstance().getManagedIPAMCount();
                    spmUsedPorts = NFAEEUtil.getInstance().getManagedSPMCount();
                }
                long scannedSubnetCount = IPAMAPIUtil.getScannedSubnetCount();
                long scannedSwitchCount = SPMUtil.getScannedSwitchCount();

                OpUtilsLicenseManager.printLog("OpManagerUtil", "OpUtils license Map ::: " + opUtilslicMap
                        + " || Used IPs ::" + ipamUsedIps + "|| Used Ports ::" + spmUsedPorts
                        +"|| User Type ::" +(LicenseUtil.isEvaluationUserNew()?"Evaluation User":"Licensed User")
                        + "|| Subnet Count ::" + scannedSubnetCount + "|| Switch Count ::" + scannedSwitchCount);
                /*IPAM License Check Start ***************************************/
                if( OpUtilsLicenseManager.isIPAMFreeVersion()||LicenseUtil.getInstance().getUserType().equalsIgnoreCase("F") ){
                    // Free or IPAM-free editions: a reporting or collector server allows up to 100
                    // IPs; others allow one scanned subnet and up to 254 IPs, so 1 subnet with 300
                    // IPs gives "true". Paid editions compare used IPs with the grace-extended
                    // license count.
                    if (NFAEEUtil.getInstance().isReportingServer() || NFAEEUtil.getInstance().isCollectorServer()) {
                        if (ipamUsedIps > 100) {
                            isIPAMCountExceeded = "true";
                        }
                    } else if (scannedSubnetCount > 1 || ipamUsedIps > 254) {
                            isIPAMCountExceeded = "true";
                    }
                }
                else if (ipamUsedIps > ipamLicenseCount) {
                    isIPAMCountExceeded = "true";
                }
                
                /*IPAM License Check End ***************************************/
                
                /*SPM License Check Start ***************************************/
                if( OpUtilsLicenseManager.isSPMFreeVersion()||LicenseUtil.getInstance().getUserType().equalsIgnoreCase("F") ){
                        // Free or SPM-free editions allow one scanned switch and up to 100 ports;
                        // paid editions compare ports used with the grace-extended count.
                        if (scannedSwitchCount > 1 || spmUsedPorts > 100) {
                            isSPMCountExceeded = "true";
                        }
                }
                else if (spmUsedPorts > spmLicenseCount) {
                    isSPMCountExceeded = "true";
                }
                
                // NetFlow products override the port result: 51 ports or fewer clears it, a zero
                // license with any ports sets it, and a free user with any scanned subnet or
                // switch sets the matching flag.
                if ( NmsUtil.isNetFlow || NmsUtil.isNetFlowDE ) {
                    if ( spmUsedPorts <= 51 ) {
                        isSPMCountExceeded = "false";
                    }
                    if (spmLicenseCount == 0 && spmUsedPorts > spmLicenseCount) {
                        isSPMCountExceeded = "true";
                    }
                    if( LicenseUtil.getInstance().getUserType().equalsIgnoreCase("F") ){
                        if (scannedSubnetCount > 0) {
                            isIPAMCountExceeded = "true";
                        }
                        if (scannedSwitchCount > 0) {
                            isSPMCountExceeded = "true";
                        }
                    }
                }
                /*SPM License Check END ***************************************/
                                        
                if (NFAEEUtil.getInstance().isCollectorServer()) {
                    // On a collector the cumulative counts are added before comparing, and only
                    // ISNFA_COLLECTOR_LICENSE_EXCEED is written; the return skips the OpUtils
                    // keys, the final log lines and the scope attributes.
                    spmUsedPorts = spmUsedPorts + (int) NetFlowUtil.spmCumulativeCount;
                    Boolean isLicenseExceeded = Boolean.FALSE;
                    if (LicenseQueryUtil.getTotalSpmPortCount() > 0 && spmUsedPorts > spmLicenseCount) {
                        isLicenseExceeded = Boolean.TRUE;
                    }
                    ipamUsedIps = ipamUsedIps + (int) NetFlowUtil.ipamCumulativeCount;
                    if (LicenseQueryUtil.getTotalIpamIPCount() > 0 && ipamUsedIps > ipamLicenseCount) {
                        isLicenseExceeded = Boolean.TRUE;
                    }
                    session.setAttribute("ISNFA_COLLECTOR_LICENSE_EXCEED", isLicenseExceeded);
                    return;
                }
                session.setAttribute("ISOPUTILS_SUBNET_IPCOUNT_EXCEEDED", isIPAMCountExceeded);
                session.setAttribute("ISOPUTILS_SPM_PORTCOUNT_EXCEEDED", isSPMCountExceeded);
            }
            else {
                session.setAttribute("ISOPUTILS_SUBNET_IPCOUNT_EXCEEDED", isIPAMCountExceeded);
                session.setAttribute("ISOPUTILS_SPM_PORTCOUNT_EXCEEDED", isSPMCountExceeded);
            }
             // Both keys are set on every path reaching here, so toString on them is safe from
             // null.
             OpUtilsLicenseManager.printLog("OpManagerUtil","<=== OpUtils License Check is ::"+((session.getAttribute("ISOPUTILS_SUBNET_IPCOUNT_EXCEEDED").toString().equalsIgnoreCase("true"))? "EXCEEDED" : "Not Exceeded")+
                                  "|| OpUtils Switch Port Mapper License is ::"+((session.getAttribute("ISOPUTILS_SPM_PORTCOUNT_EXCEEDED").toString().equalsIgnoreCase("true")) ? "EXCEEDED" : "Not Exceeded")+" ===>");
        } catch (Exception e) {
            session.setAttribute("ISOPUTILS_SUBNET_IPCOUNT_EXCEEDED", "false");
            session.setAttribute("ISOPUTILS_SPM_PORTCOUNT_EXCEEDED", "false");
        }
       OpUtilsLicenseManager.printLog("ISOPUTILS_SUBNET_IPCOUNT_EXCEEDED", "Final value in session is ::" + session.getAttribute("ISOPUTILS_SUBNET_IPCOUNT_EXCEEDED"));
       OpUtilsLicenseManager.printLog("ISOPUTILS_SPM_PORTCOUNT_EXCEEDED", "Final value in session is ::" + session.getAttribute("ISOPUTILS_SPM_PORTCOUNT_EXCEEDED"));

        /** Set IPAM, SPM scope user in session*/
        try{
            // Scope-user flags are recorded separately and fall back to false on failure.
            OpUtilsUserScopeUtil opuUserScope = new OpUtilsUserScopeUtil();
            session.setAttribute("isIPAMScopeUser", opuUserScope.isIPAMScopeUser());   
            session.setAttribute("isSPMScopeUser", opuUserScope.isSPMScopeUser());
        }catch(Exception ex){
            session.setAttribute("isIPAMScopeUser", false);   
            session.setAttribute("isSPMScopeUser", false); 
            ex.printStackTrace();
        }
    }

   /**
    * Module 3 decides the IP SLA flag; any exception records "false".
    */
   public void setIPSLAInSession(HttpSession session)
   {
       try {
        String isIpslaMonitorCountExceeded = "false";
        if (LicenseFrameWorkAPI.getInstance().isModuleCountExceeded(3)) {
            isIpslaMonitorCountExceeded = "true";
        }

        session.setAttribute("ISIPSLA_COUNT_EXCEEDED", isIpslaMonitorCountExceeded);
    } catch (Exception e) {
        session.setAttribute("ISIPSLA_COUNT_EXCEEDED", "false");
    }
   }
   
    /**
      * Sets STORAGE_COUNT_EXCEEDED; false means the disk count is within the licensed limit.
      * @param session 
      */
   
   public void setStorageInSession(HttpSession session) {
        setStorageInSession(session,0);
    }

    /**
     * Element-based licensing records "false"; otherwise module 15 decides the storage flag.
     */
    public void setStorageInSession(HttpSession session, int diskCount) {
        if (LicenseFrameWorkAPI.getInstance().isElementBasedLicense()) {
            session.setAttribute("STORAGE_COUNT_EXCEEDED", "false");
        } else {
            session.setAttribute("STORAGE_COUNT_EXCEEDED", LicenseFrameWorkAPI.getInstance().isModuleCountExceeded(15) ? "true" : "false");
        }
    }
   /**
    * Stores current time in session
    * @param session
    */
   public void setCurrentTimeInSession(HttpSession session)
   {
        // Records the server's local date and time parts in the session; MONTH comes from Calendar
        // and is zero-based, so January is 0.
        Calendar calendar = Calendar.getInstance();
        TimeZone localTimeZone = calendar.getTimeZone();        
        calendar.setTimeZone ( localTimeZone );
        // Sets the JVM-wide user.timezone property to this zone id, affecting the whole process,
        // not just this session.
        System.setProperty("user.timezone", localTimeZone.getID());        
        session.setAttribute("hour",calendar.get(Calendar.HOUR_OF_DAY));
        session.setAttribute("minute",calendar.get(Calendar.MINUTE));
        session.setAttribute("second",calendar.get(Calendar.SECOND));
        session.setAttribute("month",calendar.get(Calendar.MONTH));
        session.setAttribute("year",calendar.get(Calendar.YEAR));    
        session.setAttribute("day",calendar.get(Calendar.DAY_OF_MONTH));   
        session.setAttribute("tz", NmsUtil.GetString(localTimeZone.getDisplayName(false, TimeZone.SHORT)));
        session.setAttribute("format",ReportUtil.getInstance().getDefaultDateTimeformat().toPattern());
        session.setAttribute("timeZone",localTimeZone.getID());
   }
    
   /**
    * After a device is added or updated, tells the NCM and SPM modules about it. mo must be both
    * an OpManagerObject and a TopoObject, since it is cast to each. Routers and switches are first
    * recorded by IP in OpManagerDBUtil.switchRouterMap.
    */
   public void notifyUpdateToOtherModule(ManagedObject mo, boolean addNcm, boolean addSpm) {
        try {
            OpManagerObject opmObj = (OpManagerObject) mo;
            if (addNcm || addSpm) {
                String newCat = opmObj.getCategory();
                if (newCat.equals("Router") || newCat.equals("Switch")) {
                    OpManagerDBUtil.switchRouterMap.put(opmObj.getIpAddress(), opmObj.getName());
                }
                if (((TopoObject) mo).getIsSNMP()) {
                    boolean isEvalutationUser = LicenseUtil.isEvaluationUserNew();
                    boolean isNcm = false;
                    boolean isManaged = false;
                    // Licensed users who asked for NCM get it only if the module is present, and
                    // are managed unless module 11 has reached its count; evaluation users get
                    // both; licensed users not asking get neither.
                    if (!isEvalutationUser && addNcm) {
                        isNcm = LicenseFrameWorkAPI.getInstance().isModulePresent("NCM");
                        isManaged = !LicenseFrameWorkAPI.getInstance().isModuleCountReached(11);
                        OpManagerLogger.printLog(4, "After License Check:: isNcm:: " + isNcm);
                    } else if (isEvalutationUser) {
                        isManaged = true;
                        isNcm = true;
                    }
                    OpManagerLogger.printLog(1, "Value of isNcm : "+isNcm);
                    // When NCM is not taken on these products, a "6_UNKNOWN" status record is
                    // added for the device's IP and profile.
                    if (!isNcm && (NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE)) {
                        String ipAddress = opmObj.getIpAddress();
                        String profileId = opmObj.getUserProperty("profileId");
                        NCMDiscoveryReportManager.getInstance().addRecordForStatusChange(ipAddress, profileId, "6_UNKNOWN");
                    }
                    // The notification carries the device identity, its credentials, category and
                    // the three choices made above, and is sent through the discovery observable.
                    if (isNcm || addSpm) {
                        Map credMap = OPMCommonTopoListener.getCredentialMapForDevice(opmObj.getMoID());
                        Map<String, String> devDetails = new HashMap<String, String>();
                        devDetails.put("name", opmObj.getName());
                        devDetails.put("ipAddress", opmObj.getIpAddress());
                        devDetails.put("sysOID", opmObj.getSysOID());
                        Map<String, Object> notifyMap = new HashMap<String, Object>();
                        notifyMap.put("moID", mo.getMoID());
                        notifyMap.put("deviceMap", devDetails);
                        notifyMap.put("credentialMap", credMap);
                        notifyMap.put("category", opmObj.getCategory());
                        notifyMap.put("action", "add");
                        notifyMap.put("isNCMDiscovery", isNcm); //Capturing the user opt for adding device in NCM
                        notifyMap.put("isSPMDiscovery", addSpm); //Capturing the user opt for adding device in SPM
                        notifyMap.put("isManaged", isManaged); //Capturing if the device is a managed one or unmanaged.
                        OpManagerLogger.printLog(4, "Going to notify deivce ("+opmObj.getName()+") to NCM ("+isNcm+") and SPM ("+addSpm+").");
                        OPMDiscoveryObservable.getInstance().notify(notifyMap);
                    }
                } else if (NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isOpUtils) {
                    // Non-SNMP devices on these products only get the status-change record.
                    String ipAddress = opmObj.getIpAddress();
                    String profileId = opmObj.getUserProperty("profileId");
                    NCMDiscoveryReportManager.getInstance().addRecordForStatusChange(ipAddress, profileId, "6_UNKNOWN");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
   
   /**
    * True when any TopoObject row matches either the name or the IP; both parameters go into LIKE
    * comparisons, so "%" and "_" inside them act as wildcards. Errors return false.
    */
   public boolean isDeviceExist(String devName , String ipAddress){
        PreparedStatement ps=null;
        ResultSet rs=null;
        try{
        StringBuffer sb = new StringBuffer( "Select NAME from TopoObject where NAME like ? OR IPADDRESS like ? AND ISNODE='true'" );
        NmsUtil.relapi.getConnectionPool();
        ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement( sb.toString() );
            ps.setString(1,devName );
            ps.setString(2,ipAddress );
        rs = APIDBUtil.getInstance().getResultSet(ps);
       if (rs.next() ){
        return true;
       }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally {
           OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
       }
        return false;
 }
   
    /**
     * Chooses the chat widget code from external keys. A zh_CN language wins first, then product
     * flags in order; evaluation or demo users get the eval key, free users the free key where one
     * exists, others the registered key. "sellang" must be set, and no matching product leaves the
     * attribute unchanged.
     */
    public void setSalesiqWidgetAllCodesInSession(HttpSession session) {
        String languageSelected = (String) session.getAttribute("sellang");
        String isDemoUserStr = (String) session.getAttribute("isDemoUser");
        boolean isFreeUser = false;
        if(session.getAttribute("IS_FREE_EDITION") != null) {
            isFreeUser = (Boolean) session.getAttribute("IS_FREE_EDITION");
        }
        
        boolean isDemoUser = false;
        if (isDemoUserStr != null && isDemoUserStr.equals("true")) {
            isDemoUser = true;
        }

        boolean isEvalOrDemoUser = LicenseUtil.isEvaluationUserNew() || isDemoUser;
        ITOMSecurityUtil secUtilInstance = ITOMSecurityUtil.getInstance();
        if (languageSelected.equalsIgnoreCase("zh_CN")) {
            session.setAttribute("chatWidgetCode", isEvalOrDemoUser ? secUtilInstance.getExternalAuthKey("itom", "chatChineseEval") : secUtilInstance.getExternalAuthKey("itom", "chatChineseReg"));
        }  else if (NmsUtil.isOPM) {
            if(NmsUtil.isMSPEdition){
                session.setAttribute("chatWidgetCode", isEvalOrDemoUser ? secUtilInstance.getExternalAuthKey("msp", "chatEval") : secUtilInstance.getExternalAuthKey("msp", "chatReg"));
            }else{
                session.setAttribute("chatWidgetCode", isEvalOrDemoUser ? secUtilInstance.getExternalAuthKey("opm", "chatEval") : isFreeUser ? secUtilInstance.getExternalAuthKey("opm","chatFree") : secUtilInstance.getExternalAuthKey("opm", "chatReg"));
            }
        } else if (NmsUtil.isOPMPLUS) {
            session.setAttribute("chatWidgetCode", isEvalOrDemoUser ? secUtilInstance.getExternalAuthKey("opmplus", "chatEval") : isFreeUser ? secUtilInstance.getExternalAuthKey("opmplus","chatFree") : secUtilInstance.getExternalAuthKey("opmplus", "chatReg"));
        } else if (NmsUtil.isNetFlow || NmsUtil.isNetFlowDE) {
            session.setAttribute("chatWidgetCode", isEvalOrDemoUser ? secUtilInstance.getExternalAuthKey("nfa", "chatEval") : isFreeUser ? secUtilInstance.getExternalAuthKey("nfa","chatFree") : secUtilInstance.getExternalAuthKey("nfa", "chatReg"));
        } else if (NmsUtil.isNCM) {
            session.setAttribute("chatWidgetCode", isEvalOrDemoUser ? secUtilInstance.getExternalAuthKey("ncm", "chatEval") : isFreeUser ? secUtilInstance.getExternalAuthKey("ncm","chatFree") : secUtilInstance.getExternalAuthKey("ncm", "chatReg"));
        } else if (NmsUtil.isFWA || NmsUtil.isFWADistributed) {
            session.setAttribute("chatWidgetCode", isEvalOrDemoUser ? secUtilInstance.getExternalAuthKey("fwa", "chatEval") : secUtilInstance.getExternalAuthKey("fwa", "chatReg"));
        } else if (NmsUtil.isOpUtils) {
            session.setAttribute("chatWidgetCode", isEvalOrDemoUser ? secUtilInstance.getExternalAuthKey("opu", "chatEval") : isFreeUser ? secUtilInstance.getExternalAuthKey("opu","chatFree") : secUtilInstance.getExternalAuthKey("opu", "chatReg"));
        }
    }
    
    /**
     * For each info message type, finds its TYPEID (last row wins, 0 if none), then the user's
     * status row; a missing row is inserted with STATUS true. The session gets the status, which
     * stays null if the mapping lookup fails.
     */
    public void setUIInfoMessageInSession(HttpSession session, Long userID) {
        String[] uiInfoMessages = {"GettingStarted"};
        for (String message : uiInfoMessages) {
            Boolean status = null;
            long typeID = 0;
            SelectQuery sq = new SelectQueryImpl(new Table("UIInfoMessages"));
            sq.addSelectColumn(new Column("UIInfoMessages", "*"));
            sq.setCriteria(new Criteria(new Column("UIInfoMessages", "TYPENAME"), message, QueryConstants.EQUAL));
            try {
                DataObject dObj = DataAccess.get(sq);
                Iterator<Row> itr = dObj.getRows("UIInfoMessages");
                for (; itr.hasNext();) {
                    Row r = itr.next();
                    typeID = (Long) r.get("TYPEID");
                }
            } catch (DataAccessException e) {
                e.printStackTrace();
            }

            sq = new SelectQueryImpl(new Table("UserToInfoMessageMapping"));
            sq.addSelectColumn(new Column("UserToInfoMessageMapping", "*"));
            Criteria userCriteria = new Criteria(new Column("UserToInfoMessageMapping", "USERID"), userID, QueryConstants.EQUAL);
            Criteria typeCriteria = new Criteria(new Column("UserToInfoMessageMapping", "TYPEID"), Long.valueOf(typeID), QueryConstants.EQUAL);
            sq.setCriteria(userCriteria.and(typeCriteria));

            try {
                DataObject dObj = DataAccess.get(sq);
                Iterator<Row> itr = dObj.getRows("UserToInfoMessageMapping");
                for (; itr.hasNext();) {
                    Row r = itr.next();
                    status = (Boolean) r.get("STATUS");
                }
                if (status == null) {
                    status = true;
                    Row userMsgMapProp = new Row("UserToInfoMessageMapping");
                    userMsgMapProp.set("USERID", userID);
                    userMsgMapProp.set("TYPEID", Long.valueOf(typeID));
                    userMsgMapProp.set("STATUS", status);
                    dObj.addRow(userMsgMapProp);
                    DataAccess.update(dObj);
                }

            } catch (DataAccessException e) {
                e.printStackTrace();
            }
            session.setAttribute(message, status);
        }
    }
    
    /**
     * Marks the message type as dismissed for the current credential's user, not the session's, by
     * setting STATUS false on every mapping row; the session value is set false even if the update
     * fails.
     */
    public void updateUIInfoMessageInSession(HttpSession session, String messageType) {
        Long userID = AuthUtil.getUserCredential().getUserId();
        List tables = new ArrayList();
        tables.add("UIInfoMessages");
        tables.add("UserToInfoMessageMapping");
        Criteria crit = new Criteria(new Column("UIInfoMessages", "TYPENAME"), messageType, QueryConstants.EQUAL);
        Criteria rolecrit = new Criteria(new Column("UserToInfoMessageMapping", "USERID"), userID, QueryConstants.EQUAL);
        crit = crit.and(rolecrit);

        try {
            DataObject dObj = DataAccess.get(tables, crit);
            Iterator<Row> itr = dObj.getRows("UserToInfoMessageMapping");
            for (; itr.hasNext();) {
                Row r = itr.next();
                r.set("STATUS", Boolean.valueOf(false));
                dObj.updateRow(r);
            }
            DataAccess.update(dObj);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        session.setAttribute(messageType, false);
    }

    /**
     * Returns the managed object name of the node with this IP, or an empty string; only closing
     * the result set can throw from here.
     */
    public String getDeviceMOName(String deviceIPAddress) throws Exception {

        String deviceName = "";
        String query = "SELECT mo.NAME FROM ManagedObject mo JOIN TopoObject tobj ON mo.NAME = tobj.NAME WHERE ISNODE='true' AND IPADDRESS=?";
        ResultSet rs = null;
        PreparedStatement ps;
        try {
            ps = NmsUtil.relapi.getPreparedStatement(query);
            ps.setString(1, deviceIPAddress);
            rs = NmsUtil.relapi.executeQuery(ps);
            if (rs.next()) {
                deviceName = rs.getString(1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return deviceName;

    }
    /**
     * True when any object has one of the six network categories; errors give false.
     */
    public boolean isNetworkDevicesExist() {
        String NETWORKDEVICES = "('Router','Switch','Firewall','LoadBalancer','WANAccelerator','Wireless')";
        String query = "Select * from OpManagerObject where category IN " + NETWORKDEVICES;

        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            rs = TopoDBUtil.getInstance().getResultSet(ps, query, null, null);

            if (rs.next()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return false;
    }

    /**
     * Shows or hides getting-started messages from device counts. The device count is fetched only
     * when a rule below needs it; none of the rules act on a role 1 server except where shown.
     */
    public void handleAddDeviceMsgs() {
        try {
            int deviceCount = 0;
            int unknownDeviceCount = 0;
            boolean customTempExists = false;
            MessageProvider msgProvider = MessageProvider.getInstance();
            // Whether each message is active comes from getStatusForAction; the count is needed
            // for the add-device and network-device rules when active, and for the profile and
            // template rules when not.
            if (msgProvider.getStatusForAction("ADD_DEVICE_ACTION") || !msgProvider.getStatusForAction("ADD_DISCOVERY_PROFILE_ACTION") || msgProvider.getStatusForAction("ADD_NETWORK_DEVICE_ACTION") || !msgProvider.getStatusForAction("ADD_DEVICE_TEMPLATE_ACTION")) {
                deviceCount = OpManagerDBUtil.getInstance().getDeviceCount();
            }
            if (!msgProvider.getStatusForAction("ADD_DEVICE_TEMPLATE_ACTION")) {
                customTempExists = isCustomTemplateAdded();
                unknownDeviceCount = getUnknownDeviceCount();
            }
            boolean isCentral = NmsUtil.getServerRole() == 1;
            if (msgProvider.getStatusForAction("ADD_DEVICE_ACTION")) {
                // Hides the add-device message once there are at least two devices, or exactly one
                // that is not the local host.
                if (!isCentral && (deviceCount > 1 || (deviceCount == 1 && !isLocalHostExist()))) {
                    msgProvider.hideMessageForAction("ADD_DEVICE_ACTION");
                }
            }
            if (!msgProvider.getStatusForAction("ADD_DISCOVERY_PROFILE_ACTION")) {
                // Unhides the discovery-profile message when more than four devices exist but no
                // profile does.
                if (!isCentral && deviceCount > 4 && getDiscProfileCount() == 0) {
                    msgProvider.unhideMessageForAction("ADD_DISCOVERY_PROFILE_ACTION");
                }
            }
            if (msgProvider.getStatusForAction("ADD_NETWORK_DEVICE_ACTION")) {
                if (!isCentral && deviceCount > 0 && isNetworkDevicesExist()) {
                    msgProvider.hideMessageForAction("ADD_NETWORK_DEVICE_ACTION");
                }
            }
            if (!msgProvider.getStatusForAction("ADD_DEVICE_TEMPLATE_ACTION")) {
                // Integer percentage: 10 devices with 5 unknown gives 500 / 10 = 50, which unhides
                // the template message; 4 unknown gives 40 and does not. More than three devices
                // and no custom template are also required.
                if (deviceCount > 3 && (unknownDeviceCount * 100) / deviceCount >= 50 && !customTempExists && !isCentral)
                {
                    msgProvider.unhideMessageForAction("ADD_DEVICE_TEMPLATE_ACTION");
                }
            }
            // The last rule hides its message once isCiscoDeviceExist finds a device, but never on
            // a role 1 server.
            if (msgProvider.getStatusForAction("ADD_CISCO_DEVICE_ACTION")) {
                if (!isCentral) {
                    if (isCiscoDeviceExist()) {
                        msgProvider.hideMessageForAction("ADD_CISCO_DEVICE_ACTION");
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Number of objects in the "Unknown" category, or 0 on error.
     */
    private int getUnknownDeviceCount() {
        ResultSet rs = null;
        PreparedStatement ps = null;
        String query = "select count(*) from OpManagerObject where category='Unknown'";
        try {
            rs = TopoDBUtil.getInstance().getResultSet(ps, query, null, null);
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return 0;
    }
    public boolean isLocalHostExist() {
        String query;
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {

            InetAddress[] localHostInetAddrObjs = NmsUtil.localHostInetAddrObjs;
            String ipAddress = "";
            for (InetAddress inetAddress : localHostInetAddrObjs) {
                ipAddress += inetAddress.getHostAddress() + ",";
            }
            ipAddress = ipAddress.substring(0, ipAddress.length() - 1);

            ArrayList psStmtValues = new ArrayList();
            ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();

            query = "SELECT * FROM OpManagerObject oo INNER JOIN TopoObject tObj ON oo.NAME=tObj.NAME WHERE tObj.IPADDRESS IN ('127.0.0.1',?)";
            psStmtValues.add(ipAddress);
            psStmtValTypes.add(TopoDBUtil.STRING);

            rs = TopoDBUtil.getInstance().getResultSet(ps, query, psStmtValues, psStmtValTypes);

            if (rs.next()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return false;
    }
    /**
     * Number of discovery profiles, or 0 on error.
     */
    private int getDiscProfileCount() {
        ResultSet rs = null;
        PreparedStatement ps = null;
        String query = "select count(*) from DiscoveryProfile";
        try {
            rs = TopoDBUtil.getInstance().getResultSet(ps, query, null, null);
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return 0;
    }

    /**
     * Does nothing when the interface message is already inactive; otherwise hides it once any
     * interface row exists.
     */
    public void handleInterfaceMsgs() {
        try {
            if (!MessageProvider.getInstance().getStatusForAction("DISCOVER_INTERFACE_ACTION")) {
                return;
            }
            if (doInterfacesExist()) {
                MessageProvider.getInstance().hideMessageForAction("DISCOVER_INTERFACE_ACTION");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True when at least one custom device package row exists; errors give false.
     */
    public boolean isCustomTemplateAdded() {
        boolean customDT = false;
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("CustomDevicePackage"));
            sq.addSelectColumn(new Column("CustomDevicePackage", "*"));
            DataObject dObj = DataAccess.get(sq);
            customDT = !dObj.isEmpty();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return customDT;
    }

    /**
     * True when the SnmpInterface table has rows; errors give false.
     */
    public boolean doInterfacesExist() {
        try {
            int intfCount = MODBUtil.getInstance().getRowsCount("SnmpInterface");
            if (intfCount > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True when any of the three category maps is non-empty; a missing category key throws inside
     * the try and yields false.
     */
    public boolean isCiscoDeviceExist() {
        try {
            Map<String, Map> ciscoDevicesMap = IPSLADBUtil.getInstance().getAllCiscoRoutersandSwitch();
            if (!ciscoDevicesMap.get("Switch").isEmpty() || !ciscoDevicesMap.get("Router").isEmpty() || !ciscoDevicesMap.get("Firewall").isEmpty()) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
    
    /**
     * Shuts services down, then halts the JVM with status 10 whether or not shutdown succeeded;
     * Runtime.halt skips shutdown hooks.
     */
    public void restartTheProduct() {
        try {
            ServiceStarter.destroyServices();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Runtime.getRuntime().halt(10);
    }
	/**
	 * The alert entity ends with "-" and a managed object id, e.g. "x-1234" gives id 1234; that
	 * object's name is looked up and, if it is an SNMP interface, its ifIndex is returned.
	 * Otherwise or on error the result is an empty string.
	 */
	public String getIfIndexFromInterfaceAlert(Properties alertProps) {
        String ifIndex = "";
        try {
            String alarmEntity = alertProps.getProperty("entity");
            String moName = MODBUtil.getInstance().getMONameForId(Long.valueOf(alarmEntity.substring(alarmEntity.lastIndexOf("-") + 1)));
            ManagedObject mObj = ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(moName);
            if (mObj instanceof SnmpInterface) {
                ifIndex = String.valueOf(((SnmpInterface) mObj).getIfIndex());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ifIndex;
    }
    
    /**
     * Null ids or names are ignored, so a failed lookup is never cached and is retried next time.
     */
    public static void addToVendorCache(Long vendorID, String vendorName) {
         try {
             if (vendorID != null && vendorName != null) {
                 vendorIDvsName.put(vendorID, vendorName);
             }
         } catch (Exception ex) {
             OpManagerLogger.printErr(1, "Unable to add the VendorName : " + vendorName + " in vendorIDvsName Cache for the VendorID : " + vendorID, ex);
         }
    } 
    /**
     * vendorID must be non-null, because the comparison with -1 unboxes it outside the try. -1
     * returns null; otherwise the cache is tried and a miss is fetched from OIDDataUtil and
     * cached.
     */
    public static String getVendorName(Long vendorID) {
         String vendorName = null;
         if (vendorID != -1) {
             try {
                 vendorName = vendorIDvsName.get(vendorID);
                 if (vendorName == null || vendorName == "") {
                       vendorName = OIDDataUtil.getInstance().getVendorName(vendorID); 
                       OpManagerUtil.addToVendorCache(vendorID, vendorName);
                 }
             } catch (Exception ex) {
                 OpManagerLogger.printErr(1, "Unable to Fetch the VendorName from vendorIDvsName Cache for the VendorID : " + vendorID, ex);
             }
         }
         return vendorName;
    }

    /**
     * Uses the device cache when the device is there, else the API's managed object; null when
     * neither has it or on error.
     */
    public static String getVendorName(String deviceMoName) {
        DeviceCache dc = null;
        String vendorName = null; 
        try{
            dc = DeviceCacheHandler.getInstance().getDevice(deviceMoName);
            if (dc != null) {
                vendorName = getVendorName(dc.getVendorID());
            } else {                
                OpManagerObject obj = APIUtil.getInstance().getMO(deviceMoName);
                if (obj != null) {
                    vendorName = getVendorName(Long.valueOf(obj.getVendorID()));
                }
            }         
        } catch(Exception e){
            OpManagerLogger.printErr(4, "Exception while getting vendor name from cache", e);
        }
        return vendorName;
    }

    /**
     * Looks up the table in information_schema for MSSQL or PostgreSQL, lower-casing the name for
     * PostgreSQL; any other database prepares empty SQL, fails inside the try and returns false.
     * toLog enables only the "exists" message, and false enables only the "missing" message.
     */
    public boolean checkIfTableExists(String table, boolean toLog) {

        ResultSet rs = null;
        PreparedStatement prepStmt = null;
        try {
            String dbType = PureServerUtils.getDatabaseName();
            String sqlStr = "";
            if (dbType.equals("MSSQL")) {
                sqlStr = "SELECT TABLE_NAME\tFROM INFORMATION_SCHEMA.TABLES where TABLE_NAME=?";
            } else if (dbType.equalsIgnoreCase("postgresql")) {
                sqlStr = "SELECT table_name FROM information_schema.tables WHERE table_name=?";
                table = table.toLowerCase();
            }
            prepStmt = NmsUtil.relapi.getPreparedStatement(sqlStr);
            prepStmt.setString(1, table);
            rs = NmsUtil.relapi.executeQuery(prepStmt);
            if (rs.next()) {
                if (toLog) {
                    OpManagerLogger.printLog(2, "OpManager:: Table Already exists hence skipping table creation for the table::::." + table);
                }

                return true;
            } else {
                if (!toLog) {
                    OpManagerLogger.printLog(2, "OpManager:: Table does not exists hence skipping deletion for the table:::::." + table);
                }
            }
        } catch (Exception nmsse) {
            OpManagerLogger.printLog(2, "Table " + table + " problem in fetching in schema" + nmsse.getMessage());
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
            try {
                if (prepStmt != null) {
                    prepStmt.close();
                }
            } catch (Exception e) {
            }
        }
        return false;
    }
    /**
     * The stored sum must be lower-case hex, since getMD5Checksum produces lower-case digits; any
     * read error logs and returns false.
     */
    @Deprecated
    public boolean checkTheMD5Sum(String fileName, String md5Sum) {
        boolean status = false;
        try {
            if (getMD5Checksum(fileName).equals(md5Sum)) {
                status = true;
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "Exception while getting MD sum of " + fileName, ex);
        }
        OpManagerLogger.printLog(1, "::::: Status for " + fileName + " is " + status);
        return status;
    }
    /**
     * Streams the file through MD5 in 4096-byte chunks and renders each byte as two lower-case hex
     * digits, high nibble first, giving 32 characters; a byte 0xA3 becomes "a3".
     */
    @Deprecated
    private String getMD5Checksum(String filename) throws Exception {
        InputStream fis = null;
        StringBuilder result = new StringBuilder();
        try {
            fis = new FileInputStream(filename);
            byte[] buf = new byte[4096];
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            int numBytes;
            while ((numBytes = fis.read(buf)) != -1) {
                md5.update(buf, 0, numBytes);
            }
            byte[] hashBytes = md5.digest();

            //Below for loop builds the hex string from the hash byte array.
            for (int i = 0; i < hashBytes.length; i++) {
                result.append(Integer.toString((hashBytes[i] >> 4) & 0xf, 16)).append(Integer.toString(hashBytes[i] & 0xf, 16));
            }
            return result.toString();
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * True when a Node row has exactly this DNS name; errors give false.
     */
    public boolean isDNSNameExists(String hostDNS) {
        boolean isExists = false;
        try {
            SelectQuery selQ = new SelectQueryImpl(new Table("Node"));
            selQ.addSelectColumn(new Column("Node", "*"));
            Criteria crit = new Criteria(new Column("Node", "DNSNAME"), hostDNS, QueryConstants.EQUAL);
            selQ.setCriteria(crit);
            DataObject dObj = DataAccess.get(selQ);
            if (dObj != null && !dObj.isEmpty()) {
                isExists = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isExists;
    }

    /**
     * True when the cached device type contains "windows" in any case or the cached vendor name
     * matches the fixed vendor literal; a device missing from the cache gives false.
     */
    public static boolean isMicrosoftDevice(String deviceName) {
       boolean result = false;
        try {
            DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(deviceName);
            if (devCache != null) {
                if (devCache.getDeviceType().toLowerCase().indexOf("windows") != -1 || "Microsoft".equalsIgnoreCase(getVendorName(devCache.getVendorID()))) {
                    result = true;
                }
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "Exception while checking isMicrosoftDevice for " + deviceName, ex);
            // Errors count as true, so isCLISupportedDevice refuses CLI when this check fails.
            result = true;
        }
        return result;
    }

    /**
     * Same test on a cache entry already in hand; a null entry gives false.
     */
    public static boolean isMicrosoftDevice(DeviceCache devCache) {
        boolean result = false;
        try {
            if (devCache != null) {
                if (devCache.getDeviceType().toLowerCase().indexOf("windows") != -1 || "Microsoft".equalsIgnoreCase(getVendorName(devCache.getVendorID()))) {
                    result = true;
                }
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "Exception while checking isMicrosoftDevice for " + devCache.getName(), ex);
            result = true;
        }
        return result;
    }

    public String encodeImage(File imgFile) {
        return encodeImage(imgFile, null);
    }

    /**
     * Re-encodes the image in the format named by its file extension and returns it as Base64. A
     * missing file is retried under the server root using filename; if still missing, or no
     * filename is given, null is returned.
     */
    public String encodeImage(File imgFile, String filename) {
        String encodedImage = null;
        try {
            if (!imgFile.exists()) {
                if (filename != null) {
                    imgFile = new File(PureUtils.rootDir + filename);
                    if (!imgFile.exists()) {
                        return null;
                    }
                } else {
                    return null;
                }
            }
            String ext = FilenameUtils.getExtension(imgFile.getName());
            BufferedImage imgBuffer = ImageIO.read(imgFile);
            // When ImageIO cannot decode the file, the file name is returned instead of image
            // data, so callers must tell the two apart.
            if (imgBuffer == null) {
                OpManagerLogger.printErr(1, "[OpManagerUtil] Image Buffer is null for " + imgFile.getName(), null);
                return imgFile.getName();
            } else {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ImageIO.write(imgBuffer, ext, baos);
                encodedImage = new String(Base64.getEncoder().encodeToString(baos.toByteArray()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encodedImage;
    }

    /**
     * CLI is refused for Windows-type devices, devices of type "Unknown", devices whose parent
     * category is restricted, and whenever an error occurs. Category and type come from the device
     * cache, else from the event-log database and device details.
     */
    public static boolean isCLISupportedDevice(String deviceMOName) {
        if (isMicrosoftDevice(deviceMOName)) {
            return false;
        }
        try {
            String devCategory = "";
            String deviceType = "";
            DeviceCache moCache = DeviceCacheHandler.getInstance().getDevice(deviceMOName);
            if(moCache != null) {
                devCategory = moCache.getCategory();
                deviceType = moCache.getDeviceType();
            } else {
                devCategory = EventLogDBUtil.getInstance().getCategoryForDevice(deviceMOName);
                deviceType = DeviceDetailsUtil.getDeviceType(deviceMOName);
            }
            String devParentCategory = CategoryHandler.getInstance().getParentCategory(devCategory);
            if("Unknown".equalsIgnoreCase(deviceType) || isCLIRestrictedForParentCategory(devParentCategory)) {
                return false;
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "Exception in OpManagerUtil.isCLISupportedDEvice() for " + deviceMOName, e);
            return false;
        }
        return true;
    }

    /**
     * Fills the list once with "unknown" plus each entry of the CLI_RESTRICTED_CATEGORY parameter,
     * trimmed and lower-cased; because the list is non-empty afterwards, the parameter is read
     * only once. "Printer, UPS" yields "unknown", "printer" and "ups".
     */
    public static boolean isCLIRestrictedForParentCategory(String devParentCategory) {
        try {
            if (cliRestrictedParentCategory.isEmpty()) {
                cliRestrictedParentCategory.add("unknown");
                String cliRestrictedCategoryString = NmsUtil.getParameter("CLI_RESTRICTED_CATEGORY");
                if (cliRestrictedCategoryString != null && !cliRestrictedCategoryString.isEmpty()) {
                    for (String eachCategory : cliRestrictedCategoryString.split(",")) {
                        cliRestrictedParentCategory.add(eachCategory.trim().toLowerCase());
                    }
                }
                OpManagerLogger.printLog(1, "OpManagerUtil :: CLI Restricted Parent Category(s) :: " +cliRestrictedParentCategory );
            }
            // The input is lower-cased before the lookup, so "UPS" matches; a null category
            // throws, is logged, and returns false.
            if(cliRestrictedParentCategory.contains(devParentCategory.toLowerCase())) {
                return true;
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "Exception in OpManagerUtil.isCLIRestrictedForParentCategory() for ", e);
            return false;
        }
        return false;
    }

}
