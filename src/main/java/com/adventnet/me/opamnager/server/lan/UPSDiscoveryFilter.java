/*
 * For each OpManagerObject found during discovery, builds an SNMP target from the node's DNS name,
 * port, community and version settings. It then makes a UPSObject carrying the node's name and
 * adjusted properties, and has UPSUtil fill it from the UPS MIB. Rediscovery, speedy discovery and
 * wizard runs get the UPS object back directly. Otherwise it is added to or updated in the
 * topology store and the filter returns null. A null input gives null, and any other object type
 * passes through unchanged.
 */
package com.adventnet.me.opamnager.server.lan;

import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.me.opmanager.server.lan.ups.UPSUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.topodb.UPSObject;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.topodb.FoundFilter;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.Node;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.snmp.beans.SnmpTarget;

import java.text.MessageFormat;
import java.util.Properties;

public class UPSDiscoveryFilter implements FoundFilter {

	  @Override
	  public ManagedObject filterObject(ManagedObject obj, TopoAPI api) throws NmsStorageException, UserTransactionException {
	    if (obj == null) {
	      return null;
	    }

	    // The casts to Node and TopoObject below rely on an OpManagerObject also being of those
	    // types.
	    if (!(obj instanceof OpManagerObject)) {
	      return obj;
	    }

	    String objName = obj.getName();

	    //  Querying UPS MIB and creating UPSObject
	    SnmpTarget target = new SnmpTarget();

	    try {
	      target.setTargetHost(((Node) obj).getDnsName());

	      try {
	    	// A missing or non-numeric SNMP_TIMEOUT or SNMP_RETRIES is only printed, leaving the
	    	// target's defaults in place. Both settings share one try, so a bad timeout also skips
	    	// setting the retries.
	    	target.setTimeout(Integer.parseInt(api.getDiscoveryParameters().getProperty("SNMP_TIMEOUT")));
	        target.setRetries(Integer.parseInt(api.getDiscoveryParameters().getProperty("SNMP_RETRIES")));
	      } catch (Exception e) {
	        e.printStackTrace();
	      }

	      target.setTargetPort(((TopoObject) obj).getSnmpport());

	      target.setCommunity(((TopoObject) obj).getCommunity());
	      target.setAttemptPartial(true);
	      String snmpVersion = ((TopoObject) obj).getVersion();

	      //  SNMP version codes: 3 = v3, 1 = v2c, 0 = v1
	      if (snmpVersion != null) {
	        if (snmpVersion.equals("v3")) {
	          target.setSnmpVersion(3);
	          target.setPrincipal(((TopoObject) obj).getUserName());
	          target.setContextName(((TopoObject) obj).getContextName());
	        } else if (snmpVersion.equals("v2")) {
	          target.setSnmpVersion(1);
	        } else {
	          target.setSnmpVersion(0);
	        }
	      }

	      UPSObject upsObj = new UPSObject();
	      upsObj.setName(objName);

	      // The node's own properties are reused after name and classname are dropped, with status
	      // polling turned off and the OpManager status poller class set.
	      Properties objProp = obj.getProperties();
	      objProp.remove("name");
	      objProp.remove("classname");
	      objProp.put("statusPollEnabled", "false");
	      objProp.put("tester", "usertest");
	      objProp.setProperty("uClass", "com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller");
	      
	      upsObj.setProperties(objProp);
	      upsObj.setUserName(((TopoObject) obj).getUserName());
	      upsObj.setContextName(((TopoObject) obj).getContextName());
	      upsObj.setVersion(((TopoObject) obj).getVersion());
	      
	      
	      //  Query UPS MIB and set the properties to UPSObject.
	      UPSUtil upsUtil = new UPSUtil();
	      upsUtil.queryAndSetPropertiesForUPS(upsObj, target);

	      try {
	        //  To avoid adding already rediscovered UPS device.
	        if(obj.getUserProperty("fromRediscovery") !=null)
	        {
	    	  obj.removeUserProperty("fromRediscovery");
	    	  return upsObj;
	        }
	        if("true".equals(obj.getUserProperty("speedyDiscovery")) || "true".equals(obj.getUserProperty("fromDiscoveryWizard"))){
	    	  return upsObj;
	        }
	        // An existing key means update, otherwise add. Either way control falls through to the
	        // final return null.
	        if (api.isManagedObjectPresent(upsObj.getKey())) {
	          api.updateObject(upsObj);
	        } else {
	          api.addObject(upsObj);
	        }
	      } catch (NmsStorageException nmse) {
	        throw nmse;
	      } catch (UserTransactionException ute) {
	        throw ute;
	      } catch (Exception ex) {
	        // Failures other than storage or transaction errors are logged with the node name, and
	        // the original node is returned in place of the UPS object.
	        Object[] args = {objName};
	        NmsLogMgr.TOPOERR.fail(MessageFormat.format(NmsUtil.GetString("Exception while trying to add UPS object for {0} UPSDiscoveryFilter "), args), ex);
	        return obj;
	      }
	    }
	    finally
	    {
	      // Runs on every exit, including the early returns and rethrown exceptions.
	      target.releaseResources();
	    }

	    // Reached only after a successful add or update.
	    return null;
	  }
	}
