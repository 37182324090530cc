/*
 * On a fresh start with a COUNTRY parameter other than US, it reads LocaleDBChanges.xml and runs
 * the queries listed for that country and the current database type. callMain loads the file,
 * getQueries picks the matching queries in file order, and a single Statement executes them. No
 * timer or background work is involved, and shutDown does nothing.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.RunProcessInterface;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>This class adds locale specific scripts in the database while starting opmanager
 */
public class LocaleDBModification implements RunProcessInterface
{

    /**
     * Set at the start of callMain, whether or not any query runs.
     */
    private boolean initialized = false;
        

    public void callMain(String[] args ) 
    {	
    	Statement stmt = null;
        initialized = true;
    	// Any other start leaves the database untouched.
    	if(NmsUtil.isFreshStart() && (!NmsUtil.getParameter( "COUNTRY").equals("US")))
    	{
    		try
    		{
    		      
    		       Connection con = ConnectionPool.getInstance().getConnection();
    		       String databaseName = PureServerUtils.getDatabaseName();
    		       Element elem = XmlUtil.getElement(FileConstants.CONF_DO_DIR+"LocaleDBChanges.xml",false);
    		       Vector queries=getQueries(elem,databaseName);
    		       stmt = con.createStatement();
    		       Enumeration enum1 = queries.elements();
    		       // Queries run in file order on one statement. If one throws, the rest are
    		       // skipped, while the queries before it have already executed.
    		       while(enum1.hasMoreElements())
    		    	   stmt.execute((String)enum1.nextElement());
    		}
    		catch(Exception ex)
    		{
    			ex.printStackTrace();
    		}
    		finally
    		{
    			try
    			{
    				if(stmt != null)
    					stmt.close();
    			}
    			catch(Exception excep)
    			{
    				excep.printStackTrace();
    			}
    		}
    	}
    }
    
    /**
     * Uses only the first LOCALE whose country attribute matches exactly, and within it the first
     * DBNAME whose databasename matches case-insensitively. It collects every PROPERTY query
     * attribute under that DBNAME and returns an empty vector if nothing matches.
     */
    private Vector getQueries(Element root,String dbName)
    {
    	NodeList nList = root.getElementsByTagName("LOCALE");
    	Vector v = new Vector();
    	String country = NmsUtil.getParameter("COUNTRY");
    	for(int i=0;i<nList.getLength();i++)
    	{
    		Node n = nList.item(i);
    		Element child = (Element)n;
    		if(country.equals(child.getAttribute("country")))
    		{
    			NodeList nList1 = child.getElementsByTagName("DBNAME");
    			for(int j = 0; j<nList1.getLength();j++)
    			{
    				Node n1 = nList1.item(j);
    				Element child1 = (Element)n1;
    				if(dbName.equalsIgnoreCase(child1.getAttribute("databasename")))
    				{
    					NodeList nList2 = child1.getElementsByTagName("PROPERTY");
    					for(int k=0;k<nList2.getLength();k++)
    					{
    						Node n2 = nList2.item(k);
    						Element child2 = (Element)n2;
    						v.add(child2.getAttribute("query"));
    					}
    					break;
    				}
    			}
    			break;
    		}
    	}
    	return v;
    }

    public void shutDown() 
	{
	}

   
    public boolean isInitialized() 
    {
        return initialized;
    }
	
}
