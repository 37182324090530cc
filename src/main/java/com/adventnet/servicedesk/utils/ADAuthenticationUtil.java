/*
 * Checks a user's password against a RADIUS server whose settings come from the
 * FARadiusServerSettings table, and exposes a native Windows check against a domain.
 * checkRadiusAuthentication first calls getRadiusServerDetails, builds a RADIUSClient from the
 * five values it returns, and then sends up to AUTH_RETRIES requests in the configured scheme
 * (PAP, CHAP, MSCHAP or MSCHAP2). It stops on the first accept or reject. The native library is
 * loaded once per class load, and nativeLog is the callback the native side uses for messages.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.theorem.radius3.AttributeList;
import com.theorem.radius3.ClientReceiveException;
import com.theorem.radius3.ClientSendException;
import com.theorem.radius3.RADIUSClient;
import com.theorem.radius3.RADIUSException;
import com.theorem.radius3.dictionary.DefaultDictionary;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADAuthenticationUtil {

  private static final Logger LOGGER = Logger.getLogger(ADAuthenticationUtil.class.getName());

  static {
    String osname = System.getProperty("os.name", "Windows");
    if (osname.startsWith("Win")) {
      System.loadLibrary("ADAuth");
    }
  }
  public native boolean authenticateUser(String userName, String Password, String domainName, String hostName, boolean isMember);

  // Function used to get messages from C++ Layer
  public void nativeLog(String message) {
    // The message fills the {0} placeholder and is logged at INFO.
    LOGGER.log(Level.INFO,"Authentication Log Message : {0}",message);
  }
  // Function use to check the radius server authentication...
  public boolean checkRadiusAuthentication(String userName, String passWord) {
          // These defaults are replaced whenever configuration exists. Without configuration the
          // method returns false at the end without using them.
          boolean flg = false;
		  RADIUSClient r = null;
		  InetAddress ourIP = null;
          InetAddress clientAddress = null;
		  String radiusServer = "radius-server.example";
		  String radiusSecret = "";
		  String clientId = "";
		  int auport = 1812;
          int authLoops = 1;
		  String authType = "PAP";
		  boolean isMSCHAPV2 = false;
          // Positional contract with getRadiusServerDetails: 0 host, 1 port (Long), 2 auth type, 3
          // secret, 4 retry count (Long).
          List radDetails = getRadiusServerDetails();
          if(radDetails != null && radDetails.size()!= 0){
        	  radiusServer = (String)radDetails.get(0);
       		  auport = ((Long)radDetails.get(1)).intValue();
        	  authType = (String)radDetails.get(2);
        	  radiusSecret = (String)radDetails.get(3);
        	  authLoops= ((Long)radDetails.get(4)).intValue();
        	  
              try {
                    // A failure here ends the check and the method returns false.
                    clientAddress =  InetAddress.getLocalHost();
                    r  = new RADIUSClient(radiusServer, auport, radiusSecret);
                    r.addDictionary(new DefaultDictionary());
                    // The local host's canonical name is resolved back to an address, which is
                    // sent as the NAS-IP-Address below.
                    ourIP =  InetAddress.getByName(clientAddress.getCanonicalHostName());
               } catch (SocketException se) {
                    System.out.println("Radius failed....1: " + se);
                    return false;
               } catch ( UnknownHostException uhe ) {
                    System.out.println("Radius failed....2: " + uhe);
                    return false;
              }
               r.setDebug(true);
              // One request per configured retry. With AUTH_RETRIES of 0 no request is sent and
              // false is returned.
              for (int l = 0; l < authLoops; l++) {
    					System.out.println("\n---------------------------- Authentication ("+ authType+ ")----------------------------");
    					System.out.println("Radius Authenticating: " + userName);
                    int result = 0;
                    try {
                         AttributeList aList = new AttributeList();
                         if(clientAddress != null)
                              aList.addAttribute(4,  ourIP); // NAS-IP-Address
                         if(clientId != null)
                              aList.addAttribute(32,  clientId); // NAS-Identifier
                         aList.addAttribute(5, 1);
                         // PAP hands the user name and plain password to the client. The other
                         // schemes put the user name into the attribute list themselves.
                         if ( authType.equals("PAP") ) {
                                   System.out.println("User name is="+userName+" alist is="+aList);
                              result = r.authenticate(userName, passWord, aList);
                              AttributeList responseList = r.getAttributes();
                                   System.out.println("User name is="+responseList);                               
                         }else if ( authType.equals("CHAP") ) {
                              aList.addAttribute(1, userName); // User-Name
                              result = r.authenticate(passWord.getBytes(), aList);
                              
                         } else if ( authType.equals("MSCHAP") ) {
                              try {
                                   // If the MSCHAP material cannot be built, the error is only
                                   // logged and the request is still sent.
                                   r.createMSCHAP(passWord.getBytes(), aList);
                              } catch (RADIUSException re) {
                                   System.out.println("Can't access the DES encoding algorithm -:" + re.getMessage());
                              }
                              aList.addAttribute(1, userName); // User-Name
                              result = r.authenticate(aList);

                         } else if ( authType.equals("MSCHAP2") ) {
                              try {
                                   r.createMSCHAP2(userName.getBytes(), passWord.getBytes(), aList);
                                   // Set only when the MSCHAP2 material was built, so only then is
                                   // the server's reply verified after an accept.
                                   isMSCHAPV2 = true;
                              } catch (RADIUSException re) {
                                   System.out.println("Can't access the DES encoding algorithm -:" + re.getMessage());
                              }
                              aList.addAttribute(1, userName); // User-Name
                              result = r.authenticate(aList);

                         } else {
                              System.out.println("Unknown authentication type: " + authType);
                         }
                         // For an unknown auth type result stays 0, so the attempt is reported as
                         // a bad packet and the next loop iteration runs.
                         switch (result) {
                              case 0 :
                                   System.out.println("Received bad packet: " + r.getErrorString());
                                   break;
                              case 2 : //Access Accept
                                   System.out.println("Authenticated");
                                   flg = true;
                                   if ( isMSCHAPV2 ) {
                                        aList = r.getAttributes();
                                        try {
                                             // On an MSCHAP2 accept the server's response
                                             // attributes must also match what the client expects;
                                             // otherwise the accept is treated as a failure.
                                             if ( !r.cmpMSCHAP2(userName.getBytes(), passWord.getBytes(), aList ) ) {
                                                  System.out.println("Failed to authenticate: MSCHAP2's response attribute comparison failed.");
                                                  flg = false;
                                                  break;
                                             }
                                        } catch(RADIUSException re) {
                                             System.out.println("Can't access the DES encoding algorithm -:" + re.getMessage());
                                             flg = false;
                                             break;
                                        }
                                        System.out.println("Attributes returned from server:\n" + aList);
                                        // This break leaves only the switch, so the loop goes on
                                        // to any remaining attempts.
                                        break;
                                   }
                                   // For PAP, CHAP and MSCHAP an accept ends the method at once
                                   // with true.
                                   return flg;
                              case 3 : //Access Reject
                                   // A reject ends the loop immediately without further retries.
                                   return flg;
                              case 11 : //Access Challenge
                                   System.out.println("Access was challenged. Can't handle this yet.");
                                   break;
                              default:
                                   System.out.println("Unexpected packet type returned: " + result);
                         }
                    } catch (ClientReceiveException cre) {
                         System.out.println("Radius authentication failed....1: " + cre);
                    } catch (ClientSendException cse) {
                         System.out.println("Radius authentication failed....2: " + cse);
                    }
              }
              return flg;
 		}
		return false;
	}
  /**
   * Reads the single settings row and returns host, port, auth type, secret and retries in that
   * order. Every value is read before any is added, so the list holds either all five or, after
   * any exception such as no configured row, none.
   */
  public List getRadiusServerDetails(){
	  List radiusDetails = new ArrayList();
  	try {
		SelectQuery query = new SelectQueryImpl(new Table("FARadiusServerSettings"));
		query.addSelectColumn(new Column("FARadiusServerSettings","*"));
		DataObject doo = DataAccess.get(query);
		Row rRow = doo.getRow("FARadiusServerSettings");
		String radiusIP = (String)rRow.get("RADIUS_IP");
		Long radiusPort = (Long)rRow.get("RADIUS_AUTH_PORT");
		String authType = (String)rRow.get("AUTH_TYPE");
		String radiusSecret = (String)rRow.get("RADIUS_SECRET");
		Long authRetry = (Long)rRow.get("AUTH_RETRIES");
		radiusDetails.add(radiusIP);
		radiusDetails.add(radiusPort);
		radiusDetails.add(authType);
		radiusDetails.add(radiusSecret);
		radiusDetails.add(authRetry);
	} catch (Exception ee) {
		System.out.println("Radius Server is not configured");
	}
	return radiusDetails;
  }
}
