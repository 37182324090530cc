/*
 * Runs an ordered list of ScriptObjects over a TCP connection: Send steps write the script bytes,
 * and Expect steps read one buffer and compare it with the script under the step's condition.
 * setParams must come first. It stores the port, the protocol and the timeout in milliseconds, and
 * turns literal \t and \n sequences in each script into real tab and newline characters. test
 * returns the elapsed milliseconds or -1, and when given a PollingInfo it records request timing
 * and error state there.
 */
package com.adventnet.me.opmanager.server.services;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollingInfo;

import java.util.Enumeration;
import java.util.Vector;

/**
* <p> This  class is used by the ExpectScriptTest class for doing the ExpectScript specific stuffs like connecting
* to a server, sending the script strings and checking the expected responses.
*@see ExpectScriptTest
*/

public class ExpectScriptTester {

	/**
	 * Each pair holds a two-character escape as typed in a script and the character it becomes;
	 * replace depends on every find string being exactly two characters long.
	 */
	private static final String [][] REPLACE_STRINGS = {{"\\t", "\t"}, {"\\n", "\n"}};
	
	int portToSend = 79;
	String protocol = "tcp";

	String stringToSend = "guest";	
	String stringToExpect = "";
	String condition = "contains";

	Vector scripts = new Vector();
	int timeout;

    
    /**
     * Arguments are the host, port, protocol, timeout in seconds and service name, in that order.
     */
    public static void main( String args[]) {
	
	// The tool's results are logged at level 4, which the server's logging settings leave out;
	// this tool's own JVM shows them.
	OpManagerLogger.OpManagerOutLogger.setLevel(4);
	ExpectScriptTester fi = new ExpectScriptTester();
	int port = Integer.parseInt(args[1]);
	int timeout = Integer.parseInt(args[3]);

	Vector scripts = ExpectScriptInfoParser.getInstance().getExpectScriptForService(args[4]);
	fi.setParams(port,args[2],timeout,scripts);
	OpManagerLogger.printLog(4,"fi.test result "+fi.test(args[0]));
    }

	/**
	 * The ScriptObjects are rewritten in place, so the caller's Vector holds the converted scripts
	 * afterwards. A null protocol keeps "tcp", and null scripts keep the earlier list.
	 */
	void setParams(int port, String protocol, int timeout, Vector scripts) {
		portToSend = port;
		if ( protocol != null) {
			this.protocol = protocol;
		}
		if ( scripts != null) {
			this.scripts = scripts;

				Enumeration enu = scripts.elements();
				
				while (enu.hasMoreElements() ) {
						ScriptObject so = (ScriptObject)enu.nextElement();
						String script = so.getScript();
						script = replaceCorrectChars ( script );
						so.setScript(script);

				}

		}
		this.timeout = timeout * 1000;
	}


	/**
	 * Each hit removes exactly two characters, and the scan restarts from the start of the buffer.
	 * For example, a, backslash, n, b becomes a, newline, b. The loop ends because the replacement
	 * never contains the find string.
	 */
	String replace(String originalString,String findString,String replaceString){

		StringBuffer origiBuff=new StringBuffer(originalString);
		int si=0;
		while((si=origiBuff.indexOf(findString))!=-1) {
			origiBuff.replace(si, si+2, replaceString);
		}
		return origiBuff.toString();
	}

	

	private String replaceCorrectChars ( String orgStr ) {
		for (int i = 0; i < REPLACE_STRINGS.length; i++) {
			String findString = REPLACE_STRINGS[i][0];
			String replaceString = REPLACE_STRINGS[i][1];
			orgStr = replace ( orgStr, findString, replaceString );
		}
		return orgStr;
	}


    public int test( String hostname ) {
		return test(hostname,null);
	}

	public int test (String hostname, PollingInfo pInfo) {

		String returnString  = "";
		int responseTime = -1;

		long initTime=0;
		long endTime=0;

		byte[] tmpBuff = new byte[1024];
		
		Connection conn = null;
		
		// Only "tcp", in any letter case, gets a connection; any other protocol fails at once.
		if ( protocol.equalsIgnoreCase ( "tcp" ) ) {
			conn = new TCPConnection ();
		}
		
		if (conn == null) {
			if(pInfo != null){
				pInfo.setScheduleTime(-1);
			}
			return -1;
		}

		try {
			initTime=System.currentTimeMillis();

			conn.openConnection ( hostname, portToSend, timeout );

			Enumeration enu = scripts.elements();
			

			while (enu.hasMoreElements() ) {
				
				ScriptObject so = (ScriptObject)enu.nextElement();
				String oper = so.getOperation();
				String script = so.getScript();
				String condition = so.getCondition();
				OpManagerLogger.printLog(4,"oper "+ oper + " script "+script +" condition "+condition);

				// Operation names are case-sensitive, so any other operation is skipped.
				if (oper.equals("Send") ) {
					conn.writeBytes( script.getBytes() );
				}else if (oper.equals("Expect") ) {
					// Each Expect step compares one read buffer, decoded with the platform
					// charset, against the script.
					byte buff[]=conn.readBytes();
					returnString = new String(buff);

					boolean isSucc = testExpectScript ( returnString,script,condition);
					if ( !isSucc) {
						OpManagerLogger.printLog(4,"### Return string("+returnString+") not "+condition+" with Expect string("+script+") ###");
						if(pInfo != null){
								if(pInfo.getReqToDevTime() == 0){
										pInfo.setReqToDevTime(initTime);
								}
								// A mismatch marks the poll as an error but leaves the schedule
								// time alone, unlike the exception path below.
								pInfo.setReqProcessOffset(initTime, System.currentTimeMillis(),Boolean.TRUE.booleanValue());
								pInfo.setIsError(Boolean.TRUE);
						}
						// The connection is closed before this return.
						closeQuietly(conn);
						return -1;
					}
				}
				
			}


			// The end time is taken before closing, so the close is not counted in the response
			// time.
			endTime=System.currentTimeMillis();
			conn.closeConnection();
			
		}catch (Exception e) {

			// Any failure closes the connection, marks the schedule time -1 and returns -1; this
			// includes a failed connect or a null operation.
			closeQuietly(conn);
			if ( pInfo != null ) {
				pInfo.setScheduleTime( -1 );
			}
			return -1;

		}

		if(pInfo != null){
			pInfo.setReqProcessOffset(initTime, endTime,Boolean.TRUE.booleanValue());
			if(pInfo.getReqToDevTime() == 0){
				pInfo.setReqToDevTime(initTime);
			}
		}
		
		// For example, 1200 ms gives 1200. A value of 0 is possible and still counts as success,
		// since callers test for a result of 0 or more.
		return (int)(endTime - initTime);
    }

	private void closeQuietly(Connection c) {
		try {
			c.closeConnection();
		} catch (Exception ignored) {
		}
	}

	/**
	 * %ANYTHING% passes for any non-null response, and %NOTHING% always passes, whatever the
	 * condition. Otherwise an unknown condition name fails, and a null condition throws.
	 */
	boolean testExpectScript( String returnString, String stringToExpect, String condition) {
		boolean isSuccess = false;
		OpManagerLogger.printLog(4, "Return String " + returnString +" stringToExpect "+ stringToExpect);
		
		if ( stringToExpect.equals("%ANYTHING%") ) {
			if ( returnString == null ) {
				isSuccess = false;
			}else {
				isSuccess = true;
			}
		}
		else if ( stringToExpect.equals("%NOTHING%") ) {
			isSuccess = true;
		}
		else if ( condition.equals("equals") ) {
			if ( returnString.equals( stringToExpect ) ) {
				isSuccess = true;
			}else {
				isSuccess = false;
			}
		}else if ( condition.equals("contains") ) {

			if ( returnString.indexOf( stringToExpect ) != -1) {
				isSuccess = true;
			}else {
				isSuccess = false;
			}
		}else if ( condition.equals("startswith") ) {
			if ( returnString.startsWith( stringToExpect ) ) {
				isSuccess = true;
			}else {
				isSuccess = false;
			}
		}else if ( condition.equals("endswith") ) {
			if ( returnString.endsWith( stringToExpect ) ) {
				isSuccess = true;
			}else {
				isSuccess = false;
			}
		}
		return isSuccess;
	}

}
