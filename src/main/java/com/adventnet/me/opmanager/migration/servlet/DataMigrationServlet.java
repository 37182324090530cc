/*
 * Receives migration traffic from a probe on a central server and either stores uploaded files,
 * applies serialized data, reports status or starts a background dump. Every request first passes
 * a role check and an authKey check against the DumpDataFromStandAlone singleton, which holds the
 * probe name and issued key across requests. The FILENAME, ConfFileName, mickeyDO, getTableName,
 * getCentralDB and isDBMigration headers are tried in that order, and the first that applies picks
 * the single branch run. A fresh or DB migration resets the stored probe name and key, so later
 * requests must present the key generated at that point.
 */
package com.adventnet.me.opmanager.migration.servlet;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.migration.DumpDataFromStandAlone;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.opm.util.DBParamsParser;
import com.calvodex.opmanager.server.adauthentication.WinDomainDiscoveryUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet whose doPost drives the migration protocol and whose helper screens file names for
 * parent-directory sequences.
 */
public class DataMigrationServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(DataMigrationServlet.class.getName());
    private static String probeName = null;
    private static String authKey = null;

    public DataMigrationServlet() {

    }

    /**
     * Status and error codes go back through sendError, while data replies are one serialized
     * Properties object written to the response stream.
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Only a server whose role is 1 accepts migration requests; every other role gets 401
        // before any header is read.
        if (NmsUtil.getServerRole() != 1) {
            response.sendError(401, "Unauthorised product access.");
            logger.log(Level.INFO, "Unauthorised product access for Incoming request from host Name :: " + request.getRemoteHost());
            return;
        }
        final String contentType = request.getContentType();
        String fileName = request.getHeader("FILENAME");
        String confFile = request.getHeader("ConfFileName");
        String authKeys = request.getHeader("authKey");
        String isFreshMigration = request.getHeader("isFreshMigration");
        String isDBMigration = request.getHeader("isDBMigration");
        String mickeyDO = request.getHeader("mickeyDO");
        String mickeyTableName = request.getHeader("mickeyTableName");
        DumpDataFromStandAlone dumpDataInstance = DumpDataFromStandAlone.getInstance();

        Boolean isValid;
        // The authKey and ProbeName headers are mandatory; a blank or whitespace-only ProbeName is
        // rejected like a missing one.
        if (authKeys == null || request.getHeader("ProbeName") == null || request.getHeader("ProbeName").trim().equals("")) {
            response.sendError(401, "Unauthorised to access.");
            return;
        }

        // The probe name is taken from the request only when none is stored yet or a new migration
        // starts, so ordinary follow-up requests keep the name set earlier.
        if (dumpDataInstance.getProbeName() == null || "true".equals(isFreshMigration) || "true".equals(isDBMigration)) {
            dumpDataInstance.setProbeName(URLDecoder.decode(request.getHeader("ProbeName"),"UTF-8"));
        }
        // A new migration (or no key yet) is validated against the probe; otherwise the issued key must match
        if (dumpDataInstance.getAuthKey() == null || "true".equals(isFreshMigration) || "true".equals(isDBMigration)) {
            // validateAuthKey has three outcomes here: null gives 403, false gives 401, and true
            // continues.
            isValid = ProbeAuthenticationHandler.getInstance().validateAuthKey(dumpDataInstance.getProbeName(), authKeys);
            if (isValid == null) {
                response.sendError(403, "Parameter value's invalid");
                return;
            }
            if (!isValid) {
                response.sendError(401, "Unauthorised to access.");
                return;
            }
            // After a successful validation a new key is generated and stored, and it replaces the
            // key the probe sent; it is the value later reported as authKey in the getCentralDB
            // reply.
            dumpDataInstance.setAuthKey(ProbeAuthenticationHandler.getInstance().generateProbeAuthKey(dumpDataInstance.getProbeName(), true));
        } else if (!dumpDataInstance.getAuthKey().equals(authKeys)) {
            response.sendError(401, "Unauthorised to access.");
            return;
        }
        // A named file upload needs application/zip, and any other request needs
        // application/octet-stream. For example, FILENAME=data.zip with application/octet-stream
        // fails the first clause, and no FILENAME with application/zip fails the second; both fall
        // through to the logging branch at the end.
        if (contentType != null && ((fileName == null || contentType.equals("application/zip")) && (fileName != null || contentType.equals("application/octet-stream")))) {
            // Names containing ../ or ..\ stop the request here with only a log entry and no error
            // status.
            if (isPathTraversalDetected(fileName)||isPathTraversalDetected(confFile)) {
                logger.log(Level.INFO, "Denied DataMigrationServlet Request : File format/path is not a valid one. ");
                return;
            }
            if (fileName != null) {
                // Uploads always land in the archivedata/zip/Migration directory under the state
                // directory, and FILENAME is appended to that path as given.
                String zipDirName = FileConstants.STATE_DIR + "archivedata" + File.separator + "zip" + File.separator + "Migration";
                String zipFileName = zipDirName + File.separator + fileName;
                String canonicalDestinationDirPath = new File(zipDirName).getCanonicalPath();
                String canonicalDestinationfilePath = new File(zipFileName).getCanonicalPath();
                // Appending the separator before startsWith stops a sibling such as MigrationX
                // from passing as a prefix of Migration, and canonical paths remove any
                // symbolic-link or dot segments the name contains.
                if (!canonicalDestinationfilePath.startsWith(canonicalDestinationDirPath + File.separator)) {
                    response.sendError(403, "File path is not a valid one");
                    logger.log(Level.INFO, "Denied DataMigrationServlet Request : Entry is outside of the target directory: " + zipFileName);
                    return;
                }

                // The directory is created on demand so the first upload of a migration does not
                // fail on a missing folder.
                File zipDir = new File(zipDirName);
                if (!zipDir.exists()) {
                    zipDir.mkdirs();
                }
                InputStream in = null;
                FileOutputStream fos = null;
                boolean failed = false;
                try {
                    in = request.getInputStream();
                    fos = new FileOutputStream(zipFileName);
                    // The body is copied in chunks of up to 10000 bytes until read returns -1, so
                    // the file size is limited only by the request stream.
                    byte[] bytes = new byte[10000];
                    int i = -1;
                    while ((i = in.read(bytes)) != -1) {
                        fos.write(bytes, 0, i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    failed = true;
                } finally {
                    if (fos != null) {
                        fos.flush();
                        fos.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                }
                // A failed copy deletes the partial zip so a truncated archive is never left in
                // place, and the probe gets a 500.
                if (failed) {
                    new File(zipFileName).delete();
                    response.sendError(500, "File transfer failed");
                    return;
                }
            } else if (confFile != null) {
                // The location header selects the target: exactly "conf" writes into the conf
                // directory itself, and any other value writes into its application subfolder.
                String location = request.getHeader("location");
                String zipFileName = FileConstants.CONF_DIR;
                if (!location.equals("conf")) {
                    zipFileName += "application" + File.separator;
                }
                File f = new File(zipFileName + confFile);
                String canonicalDestinationDirPath = new File(zipFileName).getCanonicalPath();
                String canonicalDestinationfilePath = f.getCanonicalPath();
                // Same containment check as for zips, applied to the chosen conf folder.
                if (!canonicalDestinationfilePath.startsWith(canonicalDestinationDirPath + File.separator)) {
                    response.sendError(403, "File path is not a valid one");
                    logger.log(Level.INFO, "Denied DataMigrationServlet Request : Entry is outside of the target directory: " + confFile);
                    return;
                }
                // The current file is renamed to a _BACKUP copy first, and backedUp records
                // whether that worked so the restore below runs only when a backup exists.
                boolean backedUp = f.renameTo(new File(zipFileName + confFile + "_BACKUP"));
                boolean failed = false;
                InputStream in = null;
                FileOutputStream fos = null;
                try {
                    in = request.getInputStream();
                    fos = new FileOutputStream(new File(zipFileName + confFile));
                    byte[] bytes = new byte[10000];
                    int i = -1;
                    while ((i = in.read(bytes)) != -1) {
                        fos.write(bytes, 0, i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    failed = true;
                } finally {
                    if (fos != null) {
                        fos.flush();
                        fos.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                }
                // On failure the partial file is removed and the backup, if any, is renamed back,
                // so the earlier configuration survives a broken transfer.
                if (failed) {
                    new File(zipFileName + confFile).delete();
                    if (backedUp) {
                        new File(zipFileName + confFile + "_BACKUP").renameTo(new File(zipFileName + confFile));
                    }
                    response.sendError(500, "Config file transfer failed");
                    return;
                }
            } else if ("true".equals(mickeyDO)) {
                // A mickeyDO request without a table name ends here with no data read and no error
                // status.
                if (mickeyTableName == null || mickeyTableName.equals("")) {
                    return;
                }
                InputStream in = null;
                ITOMObjectInputStream ois = null;
                try {
                    in = request.getInputStream();
                    // The stream is given the DataObject class name before readObject, and the
                    // decoded object is applied to the table named in the mickeyTableName header.
                    ois = new ITOMObjectInputStream(in);
                    ois.setClassName("com.me.opmanager.extranet.remote.communication.fw.DataObject");
                    DataObject daObj = (DataObject) ois.readObject();
                    // A null object is skipped, and read or dump exceptions are only printed, so
                    // the probe gets no error status in either case.
                    if (daObj != null) {
                        DumpDataFromStandAlone.dumpMickeyTableName(daObj, mickeyTableName);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (in != null) {
                        in.close();
                    }
                    if (ois != null) {
                        ois.close();
                    }
                }
            } else {
                // getTableName is a read-only query that reports the static tableNameInMigration
                // and count values from DumpDataFromStandAlone.
                String tableName = request.getHeader("getTableName");
                String getCentralDB = request.getHeader("getCentralDB");
                if (tableName != null && tableName.equals("true")) {
                    ObjectOutputStream oos = null;
                    try {
                        oos = new ObjectOutputStream(response.getOutputStream());
                        Properties p = new Properties();
                        p.setProperty("tableName", DumpDataFromStandAlone.tableNameInMigration);
                        p.setProperty("count", Integer.toString(DumpDataFromStandAlone.count));
                        oos.writeObject(p);
                        oos.flush();

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (oos != null) {
                            oos.close();
                        }
                    }
                } else if ("true".equals(getCentralDB)) {
                    // getCentralDB replies with the database name from the DB params file, the
                    // build number, this server's role, the count of RegionalServerInfo rows, and
                    // the current auth key.
                    ObjectOutputStream oos = null;                    
                    ResultSet rs = null;
                    try {
                        oos = new ObjectOutputStream(response.getOutputStream());
                        Properties p = new Properties();
                        File dbParamsFile = new File(FileConstants.DBPARAMS_CONF);
                        DBParamsParser dbParamsInstance = DBParamsParser.getInstance(dbParamsFile);
                        String dbName = dbParamsInstance.getDatabaseName();
                        String buildNumber = NmsWrapperUtil.getBuildNumber();
                        int serverRole = NmsUtil.getServerRole();
                        String count = null;
                        try {
                            // count stays null if the query throws or returns no row; the inner
                            // catch keeps a query error from stopping the rest of the reply.
                            rs = NmsUtil.relapi.query("Select count(*) from RegionalServerInfo");

                            if (rs.next()) {
                                count = rs.getString(1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } 
                        p.setProperty("probeCount", count);
                        p.setProperty("dbName", dbName);
                        p.setProperty("buildNumber", buildNumber);
                        p.setProperty("serverRole", String.valueOf(serverRole));
                        p.setProperty("authKey", dumpDataInstance.getAuthKey());
                        com.adventnet.persistence.DataObject domainDO = WinDomainDiscoveryUtil.getInstance().getAllDomainsInfo();
                        // isNewUserMgmtDataAvailable is set to "true" when more than one user
                        // exists, or, with one user or none, when RADIUS users are enabled,
                        // domains exist or a custom role is available. Otherwise the property is
                        // left out, not set to "false".
                        if (WinDomainDiscoveryUtil.getInstance().getNumberOfUsers() <= 1) {
                            if (NetFlowUtil.getInstance().radiusUserEnabled || !domainDO.isEmpty() || ITOMAAAUtil.isCustomRoleAvailable()) {
                                p.setProperty("isNewUserMgmtDataAvailable", "true");
                            }
                        } else {
                            p.setProperty("isNewUserMgmtDataAvailable", "true");
                        }
                        oos.writeObject(p);
                        oos.flush();

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (oos != null) {
                            oos.close();
                        }
                        // The ResultSet is closed separately and its close errors are swallowed so
                        // they cannot replace an earlier outcome.
                        if (rs != null) {
                        	try {
                        		rs.close();
							} catch (Exception e) {
							}
                        }
                    }
                } else if ("true".equals(isDBMigration)) {
                    ObjectOutputStream oos = null;
                    try {
                        oos = new ObjectOutputStream(response.getOutputStream());
                        Properties p = new Properties();
                        File dbParamsFile = new File(FileConstants.DBPARAMS_CONF);
                        DBParamsParser dbParamsInstance = DBParamsParser.getInstance(dbParamsFile);
                        String dbName = dbParamsInstance.getDatabaseName();
                        p.setProperty("dbName", dbName);
                        oos.writeObject(p);
                        oos.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (oos != null) {
                                oos.close();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } else {
                    // The remaining case starts the dump, and the probe name is decoded and stored
                    // again from this request.
                    String probeName = URLDecoder.decode(request.getHeader("ProbeName"),"UTF-8");
                    String probeDB = request.getHeader("DBType");
                    String probeOS = request.getHeader("OSType");
                    InputStream in = null;
                    ITOMObjectInputStream ois = null;
                    try {
                        in = request.getInputStream();
                        ois = new ITOMObjectInputStream(in);
                        // The body must hold one serialized Vector, which is passed on as the
                        // table order for the dump.
                        ois.setClassName("java.util.Vector");
                        java.util.Vector tableOrder = (java.util.Vector) ois.readObject();
                        // The DB type, OS type, table order and probe name must all be set on the
                        // shared instance before the thread starts, because the instance itself is
                        // the Runnable that runs the dump.
                        dumpDataInstance.setProbeDB(probeDB);
                        dumpDataInstance.setProbeOS(probeOS);
                        dumpDataInstance.setDumpVector(tableOrder);
                        dumpDataInstance.setProbeName(probeName);
                        // The dump runs on its own thread, so the response ends right away and
                        // progress is read later through getTableName.
                        Thread t = new Thread(dumpDataInstance);
                        t.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                        if (ois != null) {
                            ois.close();
                        }
                    }
                }
            }
        } else {
            // Requests that fail the content-type rule get no error status, only this log entry
            // with the file name and content type.
            logger.log(Level.INFO, "Denied DataMigrationServlet Request : Mime type Validation failed file name = {0} & content type = {1}", new Object[]{fileName, contentType});
        }

    }

    /**
     * Returns true when the name contains ../ or ..\ and false otherwise. A null name gives false,
     * so callers can pass headers that are absent.
     */
    private boolean isPathTraversalDetected(String fileName) {
        boolean isVulnerabilityFound = false;
        try {
            if ((fileName != null) && ((fileName.indexOf("..\\") != -1) || (fileName.indexOf("../") != -1))) {
                isVulnerabilityFound = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            isVulnerabilityFound = true;
        }
        return isVulnerabilityFound;
    }
}
