/*
 * Polls a monitored URL over HTTP with the HTTPClient library and turns the outcome into a
 * Properties result holding the response body, status code, timing, a severity and localized error
 * text. A lazily created shared instance loads status code descriptions and resolves the clear,
 * warning and critical severities once. getUrlData or checkUrlData then builds a GET or POST
 * request, reads a bounded body, runs the match and fail content checks through getStrings and
 * doAvailabilityCheck, and maps status codes or network exceptions to warning results. Each poll
 * also stores its input Properties in a thread-local that get returns on the same thread, and
 * separate helpers read proxy settings and stored credentials from the database.
 */
package com.adventnet.me.opmanager.urlmonitor;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.NVPair;
import HTTPClient.URI;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.ProxyUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDConstants;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.severity.SeverityIterator;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.FileInputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

public class UrlDataHandler
{
	/**
	 * Status code descriptions keyed by the code as text, for example "404", loaded once in the
	 * constructor; if loading fails this stays empty and error messages show null for the
	 * description.
	 */
	private Properties resCodeProps = new Properties();
	/**
	 * Instance handed out by getInstance; releaseResources resets it to null so that the next
	 * getInstance builds a fresh one.
	 */
	private static UrlDataHandler urlDataHandler = null;
	/**
	 * Severity values resolved in the constructor from SeverityInfo; checkUrlData reports
	 * clearSeverity on success and warningSeverity for every failed check, bad status code or
	 * caught exception.
	 */
	private int clearSeverity;
	private int criticalSeverity;
	private int warningSeverity;
	/**
	 * Poll counter, incremented just before each GET or POST is sent, so a request that fails
	 * during sending is still counted but a failure before that point is not.
	 */
	private DataCollectionAudit audit;
	/**
	 * Upper bound in bytes on the Content-Length header (5242880 = 5 × 1024 × 1024); larger
	 * responses are not read and skip the content checks.
	 */
	private static final long MAX_URL_CONTENTLENGTH = 5242880L;
	
	/**
	 * Exception messages compared as whole strings, ignoring case, in the catch blocks of
	 * checkUrlData to choose a failureReason key; a message that differs in any character gets
	 * only the general error text for its exception type.
	 */
	public static final String URL_SSL_EXCEPTION_1        = "Remote host closed connection during handshake";
	public static final String URL_SSL_EXCEPTION_2        = "Received fatal alert: handshake_failure";
	public static final String URL_SSL_EXCEPTION_3        = "java.security.cert.CertificateException: Certificates does not conform to algorithm constraints";
	public static final String URL_SSL_EXCEPTION_4        = "sun.security.validator.ValidatorException: PKIX path building failed: sun.security.provider.certpath.SunCertPathBuilderException: unable to find valid certification path to requested target";
	public static final String URL_SSL_EXCEPTION_5        = "handshake alert:  unrecognized_name";
	public static final String URL_SSL_EXCEPTION_6        = "Received fatal alert: protocol_version";
	public static final String URL_PROTOCOL_EXCEPTION_1   = "Missing WWW-Authenticate header";
	public static final String URL_PROTOCOL_EXCEPTION_2   = "Bug in authorization handling: server refused the given info 10 times";
	public static final String URL_CONNECT_EXCEPTION      = "Connection timed out: connect";
	public static final String URL_SOCKET_EXCEPTION_1     = "Connection reset";
	public static final String URL_SOCKET_EXCEPTION_2     = "Software caused connection abort: recv failed"; 
	
	public enum COOKIE {
		REJECT,
		ACCEPT,
	}

	Map auditOperations = OpManagerServerUtil.auditOperations;
	/**
	 * Looked up in the constructor, which does not finish until NmsUtil returns a non-null
	 * TopoAPI.
	 */
	private TopoAPI tApi;

	private UrlDataHandler()
	{
		FileInputStream fis = null;
		try {
			// Status code texts come from HTTPResponseCode.props in the configuration directory; a
			// missing or unreadable file is only printed, leaving resCodeProps empty.
			fis = new FileInputStream(new File(FileConstants.CONF_DIR + "HTTPResponseCode.props"));
			resCodeProps.load(fis);
		}
		catch (Exception exp) {
			exp.printStackTrace();
		}
		finally{
			// Closed in finally so the stream is released even when load fails; errors from close
			// are ignored.
			if( fis != null ){ 
                	            try { fis.close(); } 
                        	    catch (Exception ignore ) { }
                        	}
		}

		// Retries every 100 ms until TopoAPI is registered, with no time limit, so construction
		// waits for as long as the API stays unavailable.
		while (tApi == null) 
		{
			tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
			try
			{
				Thread.sleep(100);
			}
			catch (Exception e) {}
		}

		// Walks the severity order: the highest entry gives critical, the clear entry gives clear,
		// and the entry one step before clear gives warning. moveToClear is called again before
		// getPrevious so that the step is taken from the clear position.
		SeverityIterator iter = SeverityInfo.getInstance().getIterator();
		iter.moveToHighest();

		criticalSeverity = iter.getCurrent();
		iter.moveToClear();
		clearSeverity = iter.getCurrent();
		iter.moveToClear();
		warningSeverity = iter.getPrevious(1);
		
            audit = DataCollectionAudit.getInstance();
	}
	/**
	 * Builds the instance on the first call and returns the same object until releaseResources
	 * clears the reference.
	 */
	public static UrlDataHandler getInstance()
	{
		if (urlDataHandler == null)
		{
			urlDataHandler = new UrlDataHandler();
		}

		return urlDataHandler;
	}

	
    public Properties getUrlData (UrlObject urlObj) throws Exception
    {
    	// Reads the monitor settings from the UrlObject and runs one poll through checkUrlData.
    	return checkUrlData(urlObj.getProperties());
    }
    
	private String getURI(String url)
	{
		StringTokenizer tokens = new StringTokenizer(url, "/");
		StringBuffer uri = new StringBuffer();

		int i = 0;
		while (tokens.hasMoreTokens())
		{
			if (i < 2)
				
				tokens.nextToken();

			else
			{
				uri.append("/");
				uri.append(tokens.nextToken());
			}
			
			i++;
		}
		if(i!=0 && url.endsWith("/"))
				uri.append("/");
		if(i==0)uri = new StringBuffer("/");
		
		return uri.toString();
	}
	/**
    *<p> This method is to get proxy details
    */
	public Properties getProxyProps()
    {
    	// Delegates to the shared ProxyUtil settings; the no-argument getProxyDetails returns the
    	// same thing.
    	return ProxyUtil.getInstance().getProxyProps();
    }
	
	/**
	*<p> This method is to get the proxy details
	*/
	
	public Properties getProxyDetails(String host, int port) {
		// Returns an empty Properties when no ProxyServerConfig row matches both host and port or
		// when the query fails; only the first matching row is read.
		Properties props = new Properties(); 
		try {
			SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("ProxyServerConfig"));
			selectQuery.addSelectColumn(new Column("ProxyServerConfig","*"));
			Criteria crit1 = new Criteria(new Column("ProxyServerConfig","PROXYHOST"),host,QueryConstants.EQUAL);
			Criteria crit2 = new Criteria(new Column("ProxyServerConfig","PROXYPORT"),port,QueryConstants.EQUAL);
			selectQuery.setCriteria(crit1.and(crit2));
			DataObject dataObj = DataAccess.get(selectQuery);
			Iterator itr = dataObj.getRows("ProxyServerConfig");
			if(itr.hasNext()){
				Row row = (Row)itr.next(); 
				String username = (String) row.get("PROXYUSERNAME");
				String password = (String) row.get("PROXYPASSWORD");
				// Properties rejects null values, so a row with a null user name or password
				// throws here; the catch prints it and the result keeps whatever was set before.
				props.setProperty("username",username);
				props.setProperty("password",password);			
			}
		} catch(Exception e) {
			e.printStackTrace();
		} 	
		return props;
	}
	
	 public Properties getProxyDetails()
	    {
		// Same ProxyUtil settings as getProxyProps; unlike the two-argument overload it does not
		// query ProxyServerConfig.
		return ProxyUtil.getInstance().getProxyProps();
	    }
	
	public Properties getAuthenticationDetails (String url) 
    {
    	// Takes the first UrlObject row whose url starts with the given text (LIKE with a trailing
    	// %) and has a user name; a "%" or "_" inside the given url also acts as a LIKE wildcard.
    	String query = "select USERNAME,PASSWORD from UrlObject where url like ? and USERNAME is not NULL";
    	ResultSet rs = null;
    	PreparedStatement stmt = null;
    	// Stays null when no row matches or the query fails, so callers get null rather than an
    	// empty Properties.
    	Properties props = null;
    	try {

    		stmt = ConnectionPool.getInstance().getConnection().prepareStatement(query);
    		stmt.setString(1, url + "%");
    		rs = stmt.executeQuery();

    		if(rs.next())
    		{
    			props = new Properties();
    			props.setProperty("username", rs.getString("USERNAME"));
    			String password = rs.getString("PASSWORD");
    			// Stored passwords are encrypted with the URL_OBJECT_KEY module key; a null or
    			// empty password leaves the password property unset.
    			if(password!=null && !"".equals(password)){
    				String encryptionKey = ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("URL_OBJECT_KEY"); 
    				props.setProperty("password", ITOMSecurityUtil.getInstance().decryptWithKey(encryptionKey,rs.getString("PASSWORD")));
    			}
    		}
    	}
    	catch (Exception exp) {
    		exp.printStackTrace();
    	}
    	finally
    	{
    		// Closes the result set and then the statement whether or not the query succeeded.
    		if (rs != null)
    		{
    			try
    			{
    				rs.close();
    			}
    			catch (Exception exp) {
    				exp.printStackTrace();
    			}
    		}

    		if (stmt != null)
    		{
    			try
    			{
    				stmt.close();
    			}
    			catch (Exception exp) {}
    		}
    	}

    	return props;
    }
	
	/**
	 *  This method is for availability check. Pass on the following parameters.
	 * @param responsestring Response from the URL
	 * @param availabilitycontent The string which should exist in the response or non exists ie., the one which is configured in the
	 *                            monitor.
	 * @param equalitycheck boolean whether the check is the falw of availabilitycontent string should exist in responsestring.
	 *        example: abc is to be matched in the response string then, responsestring="abc xyz",
	 *                 availabilitycontent="abc", equalitycheck=true.
	 * @return true if the availabilitycontent string exists in the responsestring when equalitycheck is true; if euqalitycheck is false,
	 *         returns if the availabilitycontent doesn't exist in the responsestring
	 */
	private boolean doAvailabilityCheck(String responsestring, String availabilitycontent, boolean equalitycheck)
	{
		// With equalitycheck true every listed string must appear, with false none may appear. For
		// content abc "x y" against "abc xyz" with true, abc is found but x y is not, so the
		// result is false. An empty list returns true.
		ArrayList matchstrings = getStrings(availabilitycontent);

		for (int i=0; i < matchstrings.size(); i++)
		{
			String temp = (String)matchstrings.get(i);

			if (responsestring.indexOf(temp) == -1)   // if the string doesn't exist
			{
				if (equalitycheck)
					return false;
			}
			else
			{
				if (!equalitycheck)
				{
					return false;
				}
			}
		}

		return true;
	}
	/**
	 * This routine reads the content entered in the Match or Fail Content Check box and creates list of strings to be checked in the
	 * response token.
	 *
	 * @param availbilitycontent the content to be checked.
	 * @return Arraylist of strings to be checked
	 */
	private ArrayList getStrings(String availbilitycontent)
	{
		// Splits on unquoted spaces; double quotes group words that contain spaces, and a
		// backslash before a quote makes that quote literal. Tracing foo "bar baz" qux\"x gives
		// foo, bar baz and qux"x.
		char[] ar = availbilitycontent.toCharArray();
		ArrayList<String> list = new ArrayList<String>();
		int n = ar.length;

		String temp = "";
		boolean quotesOpened = false;
		for (int i=0; i < n; i++)
		{
			// A backslash not followed by a quote is kept as an ordinary character.
			if (ar[i] == '\\')    // escape character
			{
				if (i+1 < n && ar[i+1] == '"')    // ar[i+1] is a quote. escape it
				{
					temp += ar[i+1];
					i++;    // escaped quote consumed. no need to check
				}
				else
					temp += ar[i];
			}
			else if (ar[i] == '"')    // quote is encountered
			{
				// A closing quote does not end the token by itself; the token is flushed at the
				// next unquoted space, the next opening quote or the end, so "a b"c yields the
				// single string a bc.
				quotesOpened = !quotesOpened;  // indicates whether quotes are opened or not

				if (quotesOpened) // quotes has started
				{
					// An opening quote flushes any unquoted text before it, so x"y z" yields x and
					// y z.
					if (!"".equals(temp.trim()))
					{
						list.add(temp.trim());
						temp = "";
					}
				}
			}
			else if (ar[i] == ' ' && quotesOpened)
				temp += ar[i];

			else if (ar[i] == ' ' && !quotesOpened && !"".equals(temp.trim()))
			{
				list.add(temp.trim());
				temp = "";
			}
			else
				temp += ar[i];
		}

		if (!"".equals(temp.trim()))
		{
			list.add(temp.trim());
			temp = "";
		}

		return list;
	}
	
	
	/**
	 * Polls the configured URL and returns the result (response, response code, severity and error details).
	 */
	public Properties checkUrlData(Properties urlProp) throws Exception
	{
		Properties resProp = new Properties();

		String url 					= urlProp.getProperty("url");
		String matchcontent 		= urlProp.getProperty("matchContent");
		String userAgent 			= urlProp.getProperty("userAgent");
		
		String errorcontent 		= urlProp.getProperty("errorContent");
		String method 				= urlProp.getProperty("method");
		String queryString 			= urlProp.getProperty("queryString");
		String time					= urlProp.getProperty("timeout");
		Long pollID                 = null;
		// Decrypts the password in place in urlProp, so the caller and anything reading get() on
		// this thread see the decrypted value.
		String password = urlProp.getProperty("password");
		if(!"".equals(password) && password != null){
			String encryptionKey = ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("URL_OBJECT_KEY");
			urlProp.setProperty("password", ITOMSecurityUtil.getInstance().decryptWithKey(encryptionKey,password));
		}
		// Makes urlProp available through get() on this thread until the next poll on the same
		// thread replaces it.
		threadLocalVar.set(urlProp);

		long starttime = 0, endtime = 0, restime = 0;

		int severity 				= -1;

		String reason;

		resProp.setProperty("url", url);

		// URI parsing and the timeout parsing below sit outside the try, so a malformed URL or a
		// non-numeric timeout propagates to the caller instead of producing a warning result.
		URI uri = new URI(url);
		HTTPConnection con = new HTTPConnection(uri);
		if(time!=null && !time.trim().equals("")){
			// The configured timeout is in seconds and is multiplied into milliseconds, so "30"
			// becomes 30000.
			int timeout = Integer.parseInt(time)*1000;
			con.setTimeout(timeout);			
		}
		
		HTTPResponse rsp = null;
		reason = null;
		
		starttime = System.currentTimeMillis();
		long reqToDev = 0;
		long respFromDev = 0;

		try
		{
			// Each poll installs a socket factory from a new SSL context initialised with the
			// default key and trust managers.
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, null, new SecureRandom());
			con.setSSLSocketFactory(sc.getSocketFactory());  
			// Method "P" posts the query string as form fields; any other value sends a GET.
			if (method.equals("P"))       // if method is post
			{
				// Pairs are split on "&" and then "=", with empty pieces skipped, so "a=1&b" gives
				// (a,1) and (b,""), and in "a=1=2" the last piece wins, giving (a,2).
				StringTokenizer tokens  = new StringTokenizer(queryString, "&");
				NVPair[] formelements   = null;

				ArrayList list = new ArrayList();
				
				while(tokens.hasMoreTokens())
                {
					String keyvalue = tokens.nextToken();
					StringTokenizer keyvaluetokens = new StringTokenizer(keyvalue,"=");
                    
					int i=0;
					String paramname = "";
					String paramvalue = "";

					while (keyvaluetokens.hasMoreTokens()) {
						if (i==0)
							paramname = keyvaluetokens.nextToken();
						else
							paramvalue = keyvaluetokens.nextToken();
						i++;
                    }
					NVPair nvpair = new NVPair(paramname, paramvalue);
					list.add(nvpair);
                }
				
				formelements = new NVPair[list.size()];
				
				for(int i=0; i<list.size(); i++){
					formelements[i] = (NVPair)list.get(i);
				}
				
				// The same three headers are sent for POST and GET, with User-Agent added only
				// when one is configured.
				NVPair nvpair = new NVPair("Pragma", "no-cache");
				NVPair nvpair1 = new NVPair("Accept-Language", "en-us,en;q=0.5");
				NVPair nvpair2 = new NVPair("Accept-Encoding", "gzip,deflate");
				NVPair[] headers;
				if(userAgent != null && !userAgent.isEmpty()) {
					NVPair nvpair3 = new NVPair("User-Agent", userAgent);
					headers = new NVPair[]{nvpair, nvpair1, nvpair2, nvpair3};
				}
				else {
					headers = new NVPair[]{nvpair, nvpair1, nvpair2};
				}
				// reqToDev and respFromDev bracket only the network call, so the reported response
				// time excludes request setup.
				reqToDev = System.currentTimeMillis();
                audit.incrementUrlPollCount();
				rsp = con.Post(getURI(url), formelements, headers);
				respFromDev = System.currentTimeMillis();
			}
			else    // if method is get
			{
				String tempuri = getURI(url);
				// appending to the URL if the query string is not null...
				if(queryString!=null && queryString.trim().length()>0)
				{
				   // Merges any query already in the path with the configured one and splits again
				   // at the first "?": path "/p?x=1" with "y=2" sends path "/p" and query
				   // "x=1&y=2". With no configured query, a query in the URL stays in the path as
				   // is.
				   if (tempuri.indexOf('?')==-1)	
					   tempuri += "?"+queryString;
				   else	
					   tempuri +="&"+queryString;
				   
				   int questIndex = tempuri.indexOf("?");
				   queryString =tempuri.substring(questIndex+1);
				   tempuri =tempuri.substring(0,questIndex);
				}
				NVPair nvpair = new NVPair("Pragma", "no-cache");
				NVPair nvpair1 = new NVPair("Accept-Language", "en-us,en;q=0.5");
				NVPair nvpair2 = new NVPair("Accept-Encoding", "gzip,deflate");
                NVPair[] headers;
                if(userAgent != null && !userAgent.isEmpty()) {
                    NVPair nvpair3 = new NVPair("User-Agent", userAgent);
                    headers = new NVPair[]{nvpair, nvpair1, nvpair2, nvpair3};
                }
                else {
                    headers = new NVPair[]{nvpair, nvpair1, nvpair2};
                }
				reqToDev = System.currentTimeMillis();
                audit.incrementUrlPollCount();
				rsp = con.Get(tempuri, queryString, headers);
				respFromDev = System.currentTimeMillis();
			}

			String response = null;

            byte[] wbresponse = null;

			// -1 marks a missing Content-Length header, which still passes the size check, so
			// bodies without the header are read in full.
			long contentLengthLong = -1;

			if(rsp != null)
			{
				String contentLength = rsp.getHeader("content-length");
				if(contentLength != null)
					contentLengthLong = Long.parseLong(contentLength);
				if(contentLengthLong <= MAX_URL_CONTENTLENGTH)
				{
                    wbresponse = rsp.getData();
				}
				else
				{
                              // An oversized body is not read; the localized notice becomes the
                              // response text instead.
                              response = NmsUtil.GetString("webclient.url.contentlength.hugesize.message");
					OpManagerLogger.printLog(4,"URL Response is huge size to process the contentLength "+contentLength);
				}						       
			}    

            String tempResponse = null;
            if(wbresponse != null) {
               tempResponse = new String(rsp.getData());
                // The body is first decoded with the platform default charset only to look for a
                // Shift_JIS declaration in three spellings; it is then decoded as Shift_JIS if one
                // is found, otherwise as UTF-8.
                if(tempResponse.indexOf("charset=Shift_JIS") == -1 && tempResponse.indexOf("charset=shift_jis") == -1 && tempResponse.indexOf("charset=SHIFT_JIS") == -1){
                    response = new String(rsp.getData(), "UTF-8");
                }
                else {
                    response = new String(rsp.getData(),"Shift_JIS");
                }
            }
            else if (response == null) {
                // Falls back to the response's own string form when no body bytes were obtained
                // and no notice was set.
                response = rsp.toString();
            }

			endtime = System.currentTimeMillis();
		    int responsecode    = rsp.getStatusCode();

			resProp.setProperty("response", response);
		    resProp.setProperty("responsecode", responsecode+"");
		    // If a timestamp was never recorded, the poll start or end time stands in for it.
		    if(reqToDev == 0){
		        reqToDev = starttime;
		    }
		    if(respFromDev == 0){
		        respFromDev = endtime;
		    }
		    resProp.setProperty("reqToDev", String.valueOf(reqToDev));
		    resProp.setProperty("respFromDev", String.valueOf(respFromDev));

			// For reqToDev 1000 and respFromDev 1250 the response time is 250 ms; it is reported
			// only when the poll ends clear.
			restime = respFromDev - reqToDev;

			OpManagerLogger.printLog(4,"Response code for  url "+url+" is "+responsecode);
			// If response code is less than 400 and the matchcontent, errorcontent is not empty
			if(contentLengthLong <= MAX_URL_CONTENTLENGTH){
				if ( matchcontent != null && matchcontent.length() > 0 &&
						responsecode < 400)
				{
					if(!doAvailabilityCheck(response, matchcontent, true))    // pass on true as we need to check whether the availablilitycontent string exists in responsestring
					{
						severity = warningSeverity;
						resProp.setProperty("severity", String.valueOf(severity));

						Object[] obj = {matchcontent, url};
						reason 	= MessageFormat.format(NmsUtil.GetString("webclient.adminn.urlmonitor.nomatch"), obj);

						resProp.setProperty("errormsg", reason);
					}
					else
					{
						// we have to show the matched content which can be present in the match check or fail check
						// matched content can exists in the the response even if the fail check is set
						// so when we show the matched content in the UI, if any status is there,  we show matched content

						Object[] msgArgs 	= {matchcontent, url};
						String msg 		= MessageFormat.format(NmsUtil.GetString("webclient.admin.urlmonitor.matchcontent"), msgArgs);
						resProp.setProperty("msg", msg);

					}
				}

				if (errorcontent !=null && errorcontent.length() > 0 && responsecode < 400)
				{
					if (!doAvailabilityCheck(response, errorcontent, false)) // pass on false as the value of string should not exist in response
					{
						severity = warningSeverity;
						resProp.setProperty("severity", String.valueOf(severity));

						Object[] obj = {matchcontent, url};
						reason = MessageFormat.format(NmsUtil.GetString("webclient.admin.urlmonitor.matchcontent"), obj);
						resProp.setProperty("errormsg", reason);
					}
				}
			}

			// Any code above 200, including 201 to 399, overrides the content results: severity
			// becomes warning and errormsg becomes code, its text from resCodeProps and the URL,
			// e.g. "404: text : url"; a code missing from that file shows null as its text.
			if(responsecode > 200)
			{
				severity = warningSeverity;
				resProp.setProperty("severity", String.valueOf(severity));
				resProp.setProperty("errormsg", responsecode+": " + resCodeProps.getProperty(responsecode+"")+" : "+url);
				// When the watchdog is enabled and the caller supplied a pollID, the failure is
				// recorded in the FailedPDUtil cache with the current time and reason; without a
				// pollID nothing is recorded.
				if(FailedPDUtil.isWatchDogEnabled() && (pollID = (Long)urlProp.get("pollID")) != null) {
					FailedPDUtil.getInstance().addOrUpdateFailedPDCache(pollID, FailedPDConstants.defaultMonitorTypeID, System.currentTimeMillis(), "Response code "+responsecode+" received - " + resCodeProps.getProperty(String.valueOf(responsecode)));
				}
				// Only these codes get a dedicated failure reason, looked up as
				// webclient.url.failure.reason plus the code, e.g.
				// webclient.url.failure.reason404.
				if(responsecode == 301 || responsecode == 302 || responsecode == 400 || responsecode == 403 || responsecode == 404 ||
						responsecode == 500 || responsecode == 503)
				{
					resProp.setProperty("failureReason1", NmsUtil.GetString("webclient.url.failure.reason"+String.valueOf(responsecode)+""));
				}
			}
			else
			{
				// Clear is set only when neither content check raised a warning, and responseTime
				// is reported only in this case.
				if (severity == -1)
				{
					// if severiy is not modified
					severity = clearSeverity;
					resProp.setProperty("severity", String.valueOf(severity));
					resProp.setProperty("responseTime", restime+"");
				}
			}
		}
		catch (InterruptedIOException ie)
		{
			// Timeouts arrive here, since SocketTimeoutException is an InterruptedIOException and
			// this catch precedes the broader IO ones.
			OpManagerLogger.printLog(1,url+" throws Exception: "+ie);

			
			severity         = warningSeverity;

			resProp.setProperty("severity", String.valueOf(severity));

			resProp.setProperty("errormsg", MessageFormat.format(NmsUtil.GetString("webclient.admin.url.io.errormsg"), url));
			resProp.setProperty("failureReason1",NmsUtil.GetString("webclient.url.failure.reason1"));
			if(FailedPDUtil.isWatchDogEnabled() && (pollID = (Long)urlProp.get("pollID")) != null) {
				FailedPDUtil.getInstance().addOrUpdateFailedPDCache(pollID, FailedPDConstants.defaultMonitorTypeID, System.currentTimeMillis(), "Connection timed out");
			}
		}
		catch (UnknownHostException ee)
		{
			OpManagerLogger.printLog(1,url+" throws Exception: "+ee);
			severity = warningSeverity;

			resProp.setProperty("severity", String.valueOf(severity));
			resProp.setProperty("errormsg",  MessageFormat.format(NmsUtil.GetString("webclient.admin.url.errormsg"), url));
			if(FailedPDUtil.isWatchDogEnabled() && (pollID = (Long)urlProp.get("pollID")) != null) {
				FailedPDUtil.getInstance().addOrUpdateFailedPDCache(pollID, FailedPDConstants.defaultMonitorTypeID, System.currentTimeMillis(), "Host is Unknown");
			}
		}
		catch(SSLHandshakeException ee)
        {
            // SSLHandshakeException and SSLProtocolException are caught before their parent
            // SSLException, and ConnectException before its parent SocketException; Java rejects a
            // subclass catch placed after its parent, and the specific error texts depend on this
            // order.
            OpManagerLogger.printLog(1,url+" throws Exception: "+ee);		

            severity = warningSeverity;

            resProp.setProperty("severity", String.valueOf(severity));
            resProp.setProperty("errormsg",MessageFormat.format(NmsUtil.GetString("webclient.admin.url.sslhandshake.errormsg"), url));
            
            // URL_SSL_EXCEPTION_1 and URL_SSL_EXCEPTION_2 share the reason11 text, which the
            // protocol message URL_SSL_EXCEPTION_5 and the socket message URL_SOCKET_EXCEPTION_2
            // also use.
            if((URL_SSL_EXCEPTION_1.equalsIgnoreCase(ee.getMessage())) || (URL_SSL_EXCEPTION_2.equalsIgnoreCase(ee.getMessage())))
            {
            	resProp.setProperty("failureReason1",NmsUtil.GetString("webclient.url.failure.reason11"));
            }
            if(URL_SSL_EXCEPTION_3.equalsIgnoreCase(ee.getMessage()))
            {
            	resProp.setProperty("failureReason1",NmsUtil.GetString("webclient.url.failure.reason2"));
            }
            if(URL_SSL_EXCEPTION_4.equalsIgnoreCase(ee.getMessage()))
            {
            	resProp.setProperty("failureReason1",NmsUtil.GetString("webclient.url.failure.reason3"));
            }
		}
        catch(SSLProtocolException ee)
		{
            OpManagerLogger.printLog(1,url+" throws Exception: "+ee);		

            severity = warningSeverity;

            resProp.setProperty("severity", String.valueOf(severity));
            resProp.setProperty("errormsg",MessageFormat.format(NmsUtil.GetString("webclient.admin.url.sslprotocol.errormsg"), url));
            
            if(URL_SSL_EXCEPTION_5.equalsIgnoreCase(ee.getMessage()))
            {
            	resProp.setProperty("failureReason1",NmsUtil.GetString("webclient.url.failure.reason11"));
            }
		}
        catch(SSLException ee)
		{
            OpManagerLogger.printLog(1,url+" throws Exception: "+ee);		

            severity = warningSeverity;

            resProp.setProperty("severity", String.valueOf(severity));
            resProp.setProperty("errormsg",MessageFormat.format(NmsUtil.GetString("webclient.admin.url.ssl.errormsg"), url));
            
            if(URL_SSL_EXCEPTION_6.equalsIgnoreCase(ee.getMessage()))
            {
            	resProp.setProperty("failureReason1",NmsUtil.GetString("webclient.url.failure.reason4"));
            }
		}
        catch(ProtocolException ee)
        {
            OpManagerLogger.printLog(1,url+" throws Exception: "+ee);		

            severity = warningSeverity;

            resProp.setProperty("severity", String.valueOf(severity));
            resProp.setProperty("errormsg",MessageFormat.format(NmsUtil.GetString("webclient.admin.url.protocol.errormsg"), url));
            
            if(URL_PROTOCOL_EXCEPTION_1.equalsIgnoreCase(ee.getMessage()))
            {
            	resProp.setProperty("failureReason1",NmsUtil.GetString("webclient.url.failure.reason5"));
            }
            if(URL_PROTOCOL_EXCEPTION_2.equalsIgnoreCase(ee.getMessage()))
            {
            	// This message gets three failure reasons, unlike every other case, which sets at
            	// most failureReason1.
            	resProp.setProperty("failureReason1",NmsUtil.GetString("webclient.url.failure.reason6"));
            	resProp.setProperty("failureReason2",NmsUtil.GetString("webclient.url.failure.reason7"));
            	resProp.setProperty("failureReason3",NmsUtil.GetString("webclient.url.failure.reason8"));
            }
		}
        catch(ConnectException ee)
        {
            OpManagerLogger.printLog(1,url+" throws Exception: "+ee);		

            severity = warningSeverity;

            resProp.setProperty("severity", String.valueOf(severity));
            resProp.setProperty("errormsg",MessageFormat.format(NmsUtil.GetString("webclient.admin.url.connect.errormsg"), url));
            
            if(URL_CONNECT_EXCEPTION.equalsIgnoreCase(ee.getMessage()))
            {
            	resProp.setProperty("failureReason1",NmsUtil.GetString("webclient.url.failure.reason9"));
            }
		}
        catch(SocketException ee)
        {
            OpManagerLogger.printLog(1,url+" throws Exception: "+ee);		

            severity = warningSeverity;

            resProp.setProperty("severity", String.valueOf(severity));
            resProp.setProperty("errormsg",MessageFormat.format(NmsUtil.GetString("webclient.admin.url.socket.errormsg"), url));
            
            if(URL_SOCKET_EXCEPTION_1.equalsIgnoreCase(ee.getMessage()))
            {
            	resProp.setProperty("failureReason1",NmsUtil.GetString("webclient.url.failure.reason10"));
            }
            if(URL_SOCKET_EXCEPTION_2.equalsIgnoreCase(ee.getMessage()))
            {
            	resProp.setProperty("failureReason1",NmsUtil.GetString("webclient.url.failure.reason11"));
            }
		}
		catch (Exception e)
		{
			// Anything not matched above, including a bad Content-Length value or a null method,
			// gives the common error text.
			OpManagerLogger.printLog(1,url+" throws Exception: "+e);		

			severity = warningSeverity;

			resProp.setProperty("severity", String.valueOf(severity));
			resProp.setProperty("errormsg", MessageFormat.format(NmsUtil.GetString("webclient.admin.url.common.errormsg"), url));
			// The watchdog records failures from timeouts, unknown hosts, this general catch and
			// status codes above 200; the SSL, protocol, connect and socket catches record none.
			if(FailedPDUtil.isWatchDogEnabled() && (pollID = (Long)urlProp.get("pollID")) != null) {
				FailedPDUtil.getInstance().addOrUpdateFailedPDCache(pollID, FailedPDConstants.defaultMonitorTypeID, System.currentTimeMillis(), "Host is Unavailable");
			}
		}
		// Every path that enters the try returns with url and severity set; error details vary by
		// path.
		return resProp;

	}

	public void releaseResources()
	{
		// Drops the TopoAPI reference and the shared instance; the next getInstance constructs a
		// new handler, reloading status texts and waiting for TopoAPI again, while callers holding
		// the old instance keep using it.
		if (tApi != null)
			tApi = null;

		urlDataHandler = null;
	}
	/**
	 * One slot per thread holding the last urlProp passed to checkUrlData on that thread; get
	 * returns null on a thread that has never polled.
	 */
	private static ThreadLocal threadLocalVar = new ThreadLocal();
	public Properties get(){
		return (Properties)threadLocalVar.get();
	}
}
