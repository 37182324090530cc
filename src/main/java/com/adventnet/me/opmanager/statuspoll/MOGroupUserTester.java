/*
 * Computes a group object's status from its members and writes it to the topology store when it
 * changes. Members ending in _bv are treated as shortcuts whose combined status comes from
 * BusinessViewUtil. The other members are looked up in the ManagedObject table for their minimum
 * status, and the lower of the two results is applied if SeverityInfo knows it. A group with no
 * members, or with no usable status, is set to clear. Every path returns -1, including non-group
 * objects and failures, which are logged.
 */
package com.adventnet.me.opmanager.statuspoll;

import com.adventnet.me.opmanager.server.util.BusinessViewUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.netwatch.UserTester;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.store.relational.RelationalUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class MOGroupUserTester implements UserTester
{
    public int test(ManagedObject mo, TopoAPI topoAPI)
    {
        String objName = mo.getName();
        if(!mo.getIsGroup()) { return -1; }
        
        try
        {
            SeverityInfo sevInfo = SeverityInfo.getInstance();
            String []membersList = mo.getGroupMembers();
            if(membersList!=null && membersList.length>0)
            {
            	boolean isShortcutExist  = false;
            	List elementList = new ArrayList();
            	// A single _bv member is enough to fetch the shortcut status for the whole group,
            	// by the group's own name.
            	for(String member : membersList){
            		if(member.endsWith("_bv")){
            			isShortcutExist = true;
            		}
            		else{
            			elementList.add(member);
            		}
            	}
            	String statusString = null;
            	String shortcutStatus = null;
            	if(isShortcutExist){
            		shortcutStatus = BusinessViewUtil.getInstance().getShortcutsStatus( objName );
            		statusString = shortcutStatus;
            	}
            	if(elementList.size()>0){
            		// Adds one placeholder per member, e.g. three members give in ( ?, ?, ? ), and
            		// the names are bound in the same order.
            		String sqlQuery = "select min(status) from ManagedObject where  "+RelationalUtil.getAlias("name")+" in ( ";
                	int gLen = elementList.size();
                	for(int i=0;i<gLen;i++)
                	{
                		if(i == (gLen-1)){
                			sqlQuery += "? )";
                		}else{
                			sqlQuery += "?, ";
                		}
                	}
                	
                	PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(sqlQuery);
                	for(int i=0;i<gLen;i++)
                	{
                		ps.setString(i+1, (String)elementList.get(i));
                	}
                	ResultSet rs = NmsUtil.relapi.executeQuery(ps);
                	if(rs.next())
                	{
                		String minStatus = rs.getString(1);
                		// A null column or the literal text null means no member status, so
                		// statusString keeps the shortcut value if there is one.
                		if(minStatus!=null && !minStatus.toLowerCase().equals("null"))
                		{
                			statusString = minStatus;
                		}
                	}
            	}
            	if(statusString!=null && !statusString.toLowerCase().equals("null"))
            	{
            		// A non-numeric string throws here and goes to the outer catch, which leaves
            		// the group status untouched.
            		int status = Integer.parseInt(statusString);
            		// Example: element minimum 5 and shortcut 3 give 3; when only shortcuts exist,
            		// the status is compared with itself.
            		if(shortcutStatus!=null && !shortcutStatus.toLowerCase().equals("null")){
            			int shortCut = Integer.parseInt(shortcutStatus);
            			if(shortCut < status){
            				status = shortCut;
            			}
            		}
            		System.err.println("MAX STATUS for Grooup : "+objName+" IS "+status);
                	// Values unknown to SeverityInfo are dropped, and an unchanged status is not
                	// rewritten.
                	if(sevInfo.contains(status))
                	{
                		if (mo.getStatus() != status){
                			topoAPI.updateStatus(objName, status);
                		}
                	}
            	}
            	else{
                	setClear(mo, topoAPI,sevInfo);
                }
            }
            else
            {
            	setClear(mo, topoAPI,sevInfo);
            }
            return -1;
        }
        catch(Exception xx)
        {
            xx.printStackTrace();
            OpManagerLogger.printErr(2, "Exception occured while getting max status of group ... ", xx);
            return -1;
        }
    }
    
    /**
     * Writes clear only when the object is not already clear; failures are printed and swallowed.
     */
    private void setClear(ManagedObject mo,TopoAPI topoAPI,SeverityInfo sevInfo)
    {
    	try
        {
        	if(mo.getStatus() != sevInfo.getClear())
        		topoAPI.updateStatus(mo.getName(), sevInfo.getClear());
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
    }
}
