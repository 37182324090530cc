/*
 * Routes status polling of one object to the protocol provider configured for its polled data. The
 * constructor waits for PollAPI and then builds the provider table from the polling configuration
 * file, keyed by protocol name. test looks up the object's polled data by key, wraps it in a
 * Vector and hands it to the matching provider's collectData. InetService objects, failed lookups
 * and missing data are skipped, and test returns -1 on every path.
 */
package com.adventnet.me.opmanager.statuspoll;

import com.adventnet.nms.applnfw.discovery.server.model.InetService;
import com.adventnet.nms.netwatch.UserTester;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.ProtocolProvider;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.XMLDataReader;
import com.adventnet.nms.util.XMLNode;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class OpManagerStatusPoller implements UserTester
{
    Hashtable providers;
    PollAPI papi = null;
    private static final  String POLLING_CONF_FILE = FileConstants.POLLING_CONF;
    String pollName  = "stat";
    
    public OpManagerStatusPoller()
    {
        // Blocks, retrying every 50 ms, until PollAPI is registered; getProviders runs only after
        // that.
        while(papi == null)
        {
            papi = (PollAPI) NmsUtil.getAPI("PollAPI");
            try { Thread.sleep(50); } catch(Exception e) {}
        }
        providers = getProviders();    	    	
    }

    public int test(ManagedObject managedObject, TopoAPI topoApi)
    {
        String objName = managedObject.getName();
                    
// The key joins the poll name, the trimmed object name and a fixed suffix with tabs.
String key = this.pollName+"\t"+objName.trim()+"\t2.2.1.16";
PolledData data = null;

if(managedObject instanceof InetService)
    return -1;

        try
        {
                    data = papi.getPolledData(key);
        }
        catch(Exception e)
        {
e.printStackTrace();
            return -1;
        }
        
        if(data!=null)
{
Vector v = new Vector();
            v.addElement(data);            

ProtocolProvider coll =  (ProtocolProvider)providers.get(data.getProtocol());
// A protocol with no configured provider gives null here, and is skipped.
if(coll != null)
coll.collectData(v);
}
        return -1;
    }
    
	public Hashtable getProviders()
	{
		Hashtable providerHash = new Hashtable();
		
		XMLDataReader xmlReader = new XMLDataReader( POLLING_CONF_FILE, false);
		Vector allEntries = xmlReader.getRootChildNodes();
		Enumeration en = allEntries.elements();
		while(en.hasMoreElements())
		{
			XMLNode node = (XMLNode) en.nextElement();
			
			// Only nodes of type 1 named PROVIDER are read, and only their type-1 children supply
			// attributes.
			if ((node.getNodeType() != 1) || (!node.getNodeName().equals("PROVIDER")))
                continue; 
            
			Vector children = node.getChildNodes();
			Enumeration grpEn = children.elements();
			while(grpEn.hasMoreElements())
			{
				XMLNode xNode = (XMLNode) grpEn.nextElement();
				if(xNode.getNodeType() != 1)
					continue;
					
				Hashtable indhash = xNode.getAttributeList();
				Enumeration em = indhash.keys();
				while(em.hasMoreElements())
				{
					//Provider class configured for each protocol is loaded and instantiated
					String key = (String) em.nextElement();
					String className = (String) indhash.get(key);
					ProtocolProvider protocolProv = null;
					try{
						// A class that fails to load, instantiate or cast is logged and skipped
						// without stopping the rest; a protocol named again later replaces the
						// earlier provider.
						protocolProv = (ProtocolProvider) Class.forName(className).newInstance();
						providerHash.put(key,protocolProv);
					}
					catch(Exception e){
						NmsLogMgr.POLLERR.fail(NmsUtil.GetString("Invalid class given for the protocol ")+key,e);	
					}
				}	
			}
		}
		return providerHash;
	}
}
