package com.adventnet.me.opmanager.discovery;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.applnfw.statuspoll.server.TestData;
import com.adventnet.nms.applnfw.statuspoll.server.TestResult;
import com.adventnet.nms.extranet.utils.server.Parse;
import com.adventnet.nms.poll.PollingInfo;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * The Test class definition of 'SQL' application. This class is provided with
 * 'Connect' and 'Query' methods from special command 'Show Table' (for
 * MySQL) or 'Select * from Tab' for ORACLE or sp_tables for MsSQL. This class
 * connects to the specified targetAddress and performs the query specified and
 * returns the time taken to get a result was sent, and returns an error if
 * failed to get a response
 */
public class SqlQueryTest extends TestData {
    /**
     * Stays -1 unless the worker thread sets it; test() reads any negative value as a failed test.
     */
    private long responseTime;
    private String errorMessage;
    /**
     * -1 means no severity has been set for this run; test() resets it to -1 before every run.
     */
    private int errorSeverityInt=-1;
    private String dataBaseName = null;
    private String driverName = null;
    private String userName = "";
    private String passWord = "";
    private String command = null;
    private String url = null;
    private int sqlPort = 3306; // Mysql Port as default values

    /**
     * Constructor which creates the SqlQueryTest instance, but it should be
     * followed by a call to setProperties method
     */
    public SqlQueryTest() {
    }


    /**
     * Creates a test that connects without a user name.
     * @param urlstr The url to connect to.
     * @param drivername The JDBC name to connect to the server.
     */
    public SqlQueryTest(String urlstr, String drivername) {
        if (drivername != null) {
            this.driverName = drivername;
        }
        if (urlstr != null) {
            this.url = urlstr;
        }
        // A null user name makes connect() take the branch with no credentials.
        this.userName = null;
        this.passWord = "";
    }

    /**
     * Creates a test that connects with the given credentials.
     *
     * @param urlstr The url to which it has to be connected
     * @param usrname The user name to use for connection
     * @param pwd The password for the corresponding user name
     * @param drivername The JDBC driver name to truy a connection to the
     * server
     */
    public SqlQueryTest(String urlstr, String usrname, String pwd, String drivername) {
        if (drivername != null) {
            this.driverName = drivername;
        }
        if (urlstr != null) {
            this.url = urlstr;
        }
        this.userName = usrname;
        this.passWord = pwd;
    }


    /**
     * This call calls the test(PollingInfo) with a null value and returns the
     * results.
     * @return the test result
     */
    public TestResult test() {
        return test(null);
    }


    /**
     * Runs the connect and query in a separate thread, bounded by the timeout.
     * The polling information is not used. Returns the query response time,
     * or upon error the error message and the error severity.
     *
     */
    public TestResult test(PollingInfo pInfo) {
        // These fields are reset at the start of every run, so a reused instance carries no result
        // or message from the last run.
        responseTime = -1;
        errorMessage = null;
        errorSeverityInt = -1;
        SqlThread thread = new SqlThread();

        // The start time in the name keeps the names of repeated runs against one target distinct.
        thread.setName("SQL-" + getTargetAddress() + "-Time-" + System.currentTimeMillis());
        thread.start();
        while (true) {
            try {
                // Waits at most the timeout, in seconds, converted to milliseconds. If join is
                // interrupted, the loop just waits again.
                thread.join(getTimeout() * 1000);
            } catch (Exception e) {
                continue;
            }
            // The thread is still running, so the run timed out. reset=true makes the timeout
            // message replace any message already set.
            boolean timedOut = thread.isAlive();
            if (timedOut) {
                setTestResults(NmsUtil.GetString("Connection Timedout to ")+getTargetAddress(), 1, true);
               try {
                    thread.interrupt();
                    thread.close();
                } catch (Exception ex) {
                }
            }
            // A thread that timed out may not stop on interrupt, so it is not waited for and the
            // timeout result is reported below. Otherwise this loop waits until the thread has
            // exited, and only then are responseTime and errorMessage read.
            while (!timedOut && thread.isAlive()) {
                try {                    
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
            }
            thread = null;
            TestResult result = new TestResult();
            if (timedOut) {
                result.setTestSucceded(false);
                result.setResponseTime(-1);
                result.setMessageToMgr(NmsUtil.GetString("Connection Timedout to ")+getTargetAddress());
                result.setTestSeverity(1);
                return result;
            }
            // Zero counts as success. Only the -1 sentinel, or any other negative value, means
            // failure.
            if (responseTime >= 0) {
                result.setTestSucceded(true);
            } else {
                result.setTestSucceded(false);
            }
            // The reported time is capped at the timeout. For example, with a 5 s timeout a 7200
            // ms response is reported as 5000.
            if (responseTime > (getTimeout() * 1000)) {
                responseTime = (getTimeout() * 1000);
            }
            result.setResponseTime((int) responseTime);
            result.setMessageToMgr(errorMessage);
            result.setTestSeverity(errorSeverityInt);
            return result;
        }
    }


    public Connection connect() throws SQLException {
        // With no user name or a null password, the driver is called with empty Properties and no
        // credentials.
        if (this.userName == null || this.userName.equals("") || this.passWord == null) {
            return connect(url, driverName);
        }
        return connect(url, userName.trim(), passWord.trim(), driverName);
    }
    /**
     * This is used to make connection to the remote server. Many authentication
     * are done using this method. Make the connection to the SQL Server
     *
     * @param url The url string to make connection
     * @param userName The user name to connect to the sql server
     * @param passWord The password for the corresponding user name
     * @param drivername The JDBC driver name to truy a connection to the
     * server
     * @return the connection, or null if it could not be made
     */
    private Connection connect(String url, String userName, String passWord, String drivername) {
        Driver driver = null;
        try {
            // A new driver instance is loaded by name on every connect. A null name makes forName
            // throw, and that is reported with severity 1.
            driver = (Driver) Class.forName(drivername).newInstance();
        } catch (Exception e) {
            if (e.toString().indexOf("ClassNotFound") != -1) {
                setTestResults(NmsUtil.GetString("Driver not found"), 4, false);
            } else {
                setTestResults(e.toString(), 1, false);
            }
            return null;
        }

        try {
            Properties p = new Properties();

            p.put("user", userName);
            p.put("password", passWord);
            Connection con = null;
            if (url == null) {
                OpManagerLogger.printLog(4, NmsUtil.GetString("URL is null for ")+getTargetAddress());
                return con;
            }
            if (driver != null) {
                con = driver.connect(url, p);
            } else {
                OpManagerLogger.printLog(4, NmsUtil.GetString("Driver null for ")+getTargetAddress());
            }
            if (con != null) {
                con.setAutoCommit(true);
            }
            return con;
        } catch (Exception ex) {
            // The first matching substring decides the message and severity. Authentication
            // failures get severity 5, network and configuration errors get 4. getMessage() can be
            // null, and then this call throws out of the catch block.
            if (ex.getMessage().indexOf("Invalid authorization") != -1) {
                setTestResults("Invalid Authorization", 5, false);
            } else if (ex.toString().indexOf("invalid") != -1) {
                setTestResults("Invalid Authentication", 5, false);
            } else if(ex.toString().indexOf("Login failed for")!=-1){
                setTestResults("Invalid Authentication",5,false);
            } else if(ex.toString().indexOf("Communication Link Failure")!=-1){
                setTestResults("Unable to perform Test",4,false);
            } else if (ex.toString().indexOf("Connection refused") != -1){
                setTestResults("Connection refused",4,false);
            }else if(ex.toString().indexOf("Network error in connection")!=-1){
                setTestResults("Network error in connection" , 4,false);
            }else if(ex.toString().indexOf("The Network Adapter could not establish the connection")!=-1){
                setTestResults("Network error in connection" , 4,false);
            }else if (ex.toString().indexOf("IndexOutOfBoundsException")!=-1){
                setTestResults("Invalid DB Configuration", 4 , false);
            }else {
                setTestResults(ex.toString(), 4, false);
            }
            return null;
        }
    }

    private Connection connect(String url, String drivername) {
        Driver driver = null;
        try {
            driver = (Driver) Class.forName(drivername).newInstance();
        } catch (Exception e) {
            if (e.toString().indexOf("ClassNotFound") != -1) {
                setTestResults(NmsUtil.GetString("Driver not found"), 4, false);
            }
            return null;
        }

        try {
            Properties props = new Properties();
            // url is not checked here. A driver may return null for a URL it does not accept, and
            // in that case no message is set.
            Connection con = driver.connect(url, props);

            if (con != null) {
                con.setAutoCommit(true);
            }
            return con;
        } catch (Exception ex) {
            // Unlike the credential path, a driver-load failure other than ClassNotFound sets no
            // message here, so errorMessage stays null.
            if (ex.getMessage().indexOf("Connection refused") != -1) {
                setTestResults("Connection Refused", 4, false);
            } else if (ex.getMessage().indexOf("Unknown database") != -1) {
                setTestResults("Unknown database", 4, false);
            } else if (ex.getMessage().indexOf("Connection reset") != -1) {
                setTestResults("Connection reset", 4, false);
            } else {
                setTestResults(ex.getMessage(), 4, false);
            }
            return null;
        }
    }

    /**
     * Closws the connection to the server.
     * @param con The SQL connections
     */
    private void disconnect(Connection con) {
        try {
            if (con != null && !con.isClosed()) {
                con.close();
            }
        } catch (SQLException ex) {
            setTestResults(ex.toString(), 4, false);
        } finally {
                // Clearing the parameter has no effect on the caller's reference.
                con = null;
        }
    }

    /**
     * The query to test it connectivity will be sent by this method.
     * @param con The Sql connection EcnectionHandle.
     * @param queryStr The query to be handled
     * @return the result set, or null if the query could not be run
     * @throws java.sql.SQLException
     */
    public ResultSet query(Connection con, String queryStr) throws SQLException
    {
        try {
            if (con == null || con.isClosed()) {
                return null;
            }
        } catch (SQLException eslq) {
            setTestResults(eslq.toString(), 1, false);
            return null;
        }

        ResultSet rs = null;

        try {
            Statement stmt = con.createStatement();

            // The Statement is never closed here. It stays open until the connection is closed in
            // the thread's finally block.
            rs = stmt.executeQuery(queryStr);
            return rs;
        } catch (SQLException ex) {
            // Appending the query text makes it possible to tell which command failed.
            setTestResults(ex.toString() + " :: Statement :: " + queryStr, 4, false);
            return null;
        }
    }

    /*
     * Test module to test the SqlThread class.
     */
    public static void main(String[] args) throws Exception {
        // The tool's results are logged at level 4, which the server's logging settings leave out;
        // this tool's own JVM shows them.
        OpManagerLogger.OpManagerOutLogger.setLevel(4);
        String message = "Usage: java SqlQueryTest [-options]\n" +
        "\n" +
        "where options include:\n" +
        "\t-targetAddress <the targetAddress to query - Mandatory>\n"+
        "\t-timeout       <timeout in sec - Default 5 secs>\n"+
        "\t-userName      <The user name>\n" +
        "\t-passWord      <The password for the user>\n" +
        "\t-sqlPort       <The SQL Port to connect to>\n" +
        "\t-dynamicHostChange <To Change the targetAddress dynamically >\n" +
        "\t-dataBaseName  <The database to be accessed - Default MspDB>\n" +
        "\t-driverName    <The JDBC Driver used get Connection>\n" +
        "\t-command       <The command to execute>\n" +
        "\t-url           <The url to connect to>\n" +
        "\t-dbServerName  <Default mysql (other options- oracle / mssql)>\n" +
        "\t-retries       <No of times to perform the test  - Default 1> \n" +
        "\t THE DEFAULT DB SERVER TESTED IS MYSQL\n" +
        "\t-? -help       print this help message\n";

        int times = 1;
        Properties prop;
        Parse parser = new Parse();
        parser.setMessage(message);

        prop = parser.parseCmdLineArgs(args);
        if (prop == null) {
            return;
        }
        SqlQueryTest sq = new SqlQueryTest();
        String dbServerName;
        String str = null;

        if ((str = prop.getProperty("targetAddress")) != null) {
            sq.setTargetAddress(str);
        } else {
            sq.setTargetAddress("localhost");
        }
        dbServerName = "";
        if ((str = prop.getProperty("dbServerName")) != null) {
            dbServerName =str;
        }

        if ((str = prop.getProperty("driverName")) != null) {
            sq.setDriverName(str);
        } else {
            if (dbServerName.equalsIgnoreCase("oracle")) {
                sq.setDriverName("oracle.jdbc.driver.OracleDriver");
            } else if (dbServerName.equalsIgnoreCase("mssql")) {
                sq.setDriverName("com.ashna.jturbo.driver.Driver");
            } else {
                sq.setDriverName("org.gjt.mm.mysql.Driver");
            }
        }

        if ((str = prop.getProperty("command")) != null) {
            sq.setCommand(str);
        } else {
            if (dbServerName.equalsIgnoreCase("oracle")) {
                sq.setCommand("select * from tab");
            } else if (dbServerName.equalsIgnoreCase("mssql")) {
                sq.setCommand("sp_tables");
            } else {
                sq.setCommand("show tables");
            }
        }

        if ((str = prop.getProperty("dataBaseName")) != null) {
            sq.setDatabaseName(str);
        } else {
            sq.setDatabaseName("MspDB");
        }

        String dynamicAddr = null;
        if ((str = prop.getProperty("dynamicHostChange")) != null) {
            dynamicAddr = str;
        }
        if ((str = prop.getProperty("timeout")) != null) {
            try {
                sq.setTimeout(Integer.parseInt(str));
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        } else {
            sq.setTimeout(5);
        }


        if ((str = prop.getProperty("sqlPort")) != null) {
            try {
                sq.setSqlPort(Integer.parseInt(str));
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        } else {
            if (dbServerName.equalsIgnoreCase("oracle")) {
                sq.setSqlPort(1521);
            } else if (dbServerName.equalsIgnoreCase("mssql")) {
                sq.setSqlPort(1433);
            } else {
                sq.setSqlPort(3306);
            }
        }

        if ((str = prop.getProperty("userName")) != null) {
            sq.setUserName(str);
        }

        if ((str = prop.getProperty("passWord")) != null) {
            sq.setPassWord(str);
        }

        if ((str = prop.getProperty("retries")) != null) {
            try {
                times = Integer.parseInt(str);
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        }
        if ((str = prop.getProperty("url")) != null) {
            sq.setUrl(str);
        } else {
            if (dbServerName.equalsIgnoreCase("oracle")) {
                // Oracle thin URLs separate host, port and SID with colons. The other two forms
                // use a "/database" path.
                sq.setUrl("jdbc:oracle:thin:@" + sq.getTargetAddress() + ":" + sq.getSqlPort() + ":" + sq.getDatabaseName());
            } else if (dbServerName.equalsIgnoreCase("mssql")) {
                sq.setUrl("jdbc:JTurbo://" + sq.getTargetAddress() + ":" + sq.getSqlPort() + "/" + sq.getDatabaseName());
            } else {
                sq.setUrl("jdbc:mysql://" + sq.getTargetAddress() + ":" + sq.getSqlPort() + "/" + sq.getDatabaseName());
            }
        }
        Properties getProp = sq.getProperties();
        // keep the password out of the log
        Properties logProp = (Properties) getProp.clone();
        logProp.remove("passWord");
        OpManagerLogger.printLog(4,"The Propeties used for test are -- > " + logProp);
        TestResult result = null;
        for (int i = 0; i < times; i++) {
            try {
                result = sq.test();
            } catch (Exception e) {
                OpManagerLogger.printLog(4, "EXCEPTION : "+e);
            }
            // If test() threw, result can be null here, or still hold the previous iteration's
            // result.
            OpManagerLogger.printLog(4, "Error message " + result.getMessageToMgr());
            OpManagerLogger.printLog(4, "Test Result " + result.getTestSucceded());
            OpManagerLogger.printLog(4, "Response Time " + result.getResponseTime());
            OpManagerLogger.printLog(4, "Severity " + result.getTestSeverity());
        }
        // Setting targetAddress through setProperties rewrites the host part of the existing URL
        // before the next test.
        if (dynamicAddr != null) {
            try {
                Thread.sleep(300);
            } catch (Exception e) {
            }
            Properties newProp = new Properties();
            newProp.put("targetAddress", dynamicAddr);
            sq.setProperties(newProp);
            result = sq.test();
            OpManagerLogger.printLog(4, "Error message " + result.getMessageToMgr());
            OpManagerLogger.printLog(4, "Test Result " + result.getTestSucceded());
            OpManagerLogger.printLog(4, "Response Time " + result.getResponseTime());
            OpManagerLogger.printLog(4, "Severity " + result.getTestSeverity());
        }
    }


    /**
     * class provides the logic for querying the SQL Server in a
     * separate thread context, and will be closed when the test completes or
     * the all the exceptions occur
     */
    class SqlThread extends Thread {
        private Connection con = null;

        public void run() {


            // These writes assign the outer test's fields. A value of getDriverName() that is null
            // would throw here and be caught below.
            url=getUrl();
            driverName = getDriverName().trim();
            userName = getUserName() ;
            passWord = getPassWord();
            long staringTime = System.currentTimeMillis();

            try{
                con = connect();

                if (con != null) {
                    ResultSet rs = query(con, getCommand());
                    OpManagerLogger.printLog(4, "errorMessage "+errorMessage);
                    if (rs != null) {
                        responseTime = System.currentTimeMillis() - staringTime;
                        errorMessage = NmsUtil.GetString("Response Time: ")+responseTime + " ms";
                    }
                    else {
                        // errorMessage can only be null here if query() failed without setting it,
                        // and then indexOf throws into the catch below.
                        if(errorMessage.indexOf("Access denied")!=-1){
                            setTestResults("Access denied",5,false);
                            responseTime = System.currentTimeMillis() - staringTime;
                            return;
                        }

                        responseTime = -1;
                        return;
                    }
                }
                else {
                    OpManagerLogger.printLog(4, "errorMessage in con "+errorMessage);
                    // On authentication or access failures the server did answer, so a real
                    // elapsed time is recorded. This makes test() report the monitor as reachable,
                    // that is, as succeeded.
                    if (errorMessage.equals("Invalid Authentication") || errorMessage.equals("Invalid Authorization")) {
                        responseTime = System.currentTimeMillis() - staringTime;
                    } else if(errorMessage.indexOf("Unknown database")!=-1){
                        setTestResults("Unknown database",5,false);
                        responseTime = System.currentTimeMillis() - staringTime;
                    } else if(errorMessage.indexOf("Access denied")!=-1){
                        setTestResults("Access denied",5,false);
                        responseTime = System.currentTimeMillis() - staringTime;
                    }else {
                        // All other connect failures keep -1, so test() reports failure.
                        responseTime = -1;
                    }
                }
            } catch (Exception ex) {
                responseTime = -1;
                disconnect(con);
                setTestResults(ex.toString(), 1, false);
            }finally {
                try {
                    disconnect(con);
                    con = null;
                }catch (Exception ex) {
                }
            }
        }


        /**
         * This method closes the connection to the SQL Server
         */
        public void close() {
            disconnect(con);
        }
    }

    private void setTestResults(String msg, int severity, boolean reset) {
        // The first message set in a run wins. Later messages overwrite it only when reset is
        // true, as the timeout message does.
        if ((reset) || (errorMessage == null)) {
            errorMessage = msg;
            this.errorSeverityInt = severity;
        }
    }


    public String getDatabaseName() {
        return this.dataBaseName;
    }

    public void setDatabaseName(String dbName) {
        this.dataBaseName = dbName;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String name) {
        this.driverName = name;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setUserName(String name) {
        this.userName = name;
    }

    public String getPassWord() {
        return this.passWord;
    }

    public void setPassWord(String password) {
        this.passWord = password;
    }

    public String getCommand() {
        return this.command;
    }

    public void setCommand(String comm) {
        this.command = comm;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSqlPort(int port) {
        this.sqlPort = port;
    }

    public int getSqlPort() {
        return this.sqlPort;
    }


    /**
     * This porivdes the information about the properties instance ffor the
     * monitor.
     * @return the properties of this test
     */
    public Properties getProperties() {
        // The password is included in plain form, so callers that log these properties must remove
        // it themselves, as main does.
        Properties property = super.getProperties();
        if (userName != null) {
            property.put("userName", userName);
        }
        if (passWord != null) {
            property.put("passWord", passWord);
        }
        if(dataBaseName != null) {
            property.put("dataBaseName", dataBaseName);
        }
        if (driverName != null) {
            property.put("driverName", driverName);
        }
        if (command != null) {
            property.put("command", command);
        }
        if (url != null) {
            property.put("url", url);
        }
        property.put("sqlPort", String.valueOf(sqlPort));
        return property;
    }


    /**
     * This merthod sets the polling Info details that are used when performing
     * the query.
     * @param prop the properties to apply
     */
    public void setProperties(Properties prop) {
        // The target is read before super.setProperties changes it, so the old address can still
        // be found inside the URL.
        String targetAddr = (String) prop.get("targetAddress");
        String prevAddr = null;
        if (targetAddr != null) {
            prevAddr = getTargetAddress();
        }
        super.setProperties(prop);
        String str = null;
        // Each key is removed from the caller's Properties as it is read, and blank values leave
        // the current field unchanged.
        if ((str = (String) prop.remove("userName")) != null && !str.trim().equals("")) {
            this.userName = str.trim();
        }
        if ((str = (String) prop.remove("passWord")) != null && !str.trim().equals("")) {
            this.passWord = str.trim();
        }
        if ((str = (String) prop.remove("command")) != null && !str.trim().equals("")) {
            this.command = str.trim();
        }
        if ((str = (String) prop.remove("dataBaseName")) != null && !str.trim().equals("")) {
            this.dataBaseName = str.trim();
        }
        if ((str = (String) prop.remove("driverName")) != null && !str.trim().equals("")) {
            this.driverName = str.trim();
        }
        if ((str = (String) prop.remove("sqlPort")) != null && !str.trim().equals("")) {
            // A port value that is not numeric throws NumberFormatException out of this method.
            this.sqlPort = Integer.parseInt(str.trim());
        }
        if ((str = (String) prop.remove("url")) != null && !str.trim().equals("")) {
            this.setUrl(str.trim());
        }        
        if (targetAddr != null) {
            try {
                String tempUrl = getUrl();
                if (tempUrl != null && prevAddr != null ) {
                    // Only the first occurrence of the old address is replaced. If it is not in
                    // the URL, index is -1 and substring throws; the catch block only prints that
                    // exception.
                    int index = tempUrl.indexOf(prevAddr);
                    String newUrl = tempUrl.substring(0, index);

                    index +=prevAddr.length();
                    newUrl += targetAddr;
                    newUrl += tempUrl.substring(index);
                    OpManagerLogger.printLog(4, NmsUtil.GetString("SQL URL Changed from ")+prevAddr + NmsUtil.GetString(" to ")+newUrl);
                    this.setUrl(newUrl.trim());
                }
            } catch (Exception ex) {
               ex.printStackTrace();
            }
        }
    }
}
