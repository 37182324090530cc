/*
 * Passes user-configuration changes on to the authentication store. update dispatches on opType: 1
 * creates an account from a built DataObject, 2 updates group membership and/or the password, 3
 * deletes by userName, and 4 adds domain details. Failures are printed and swallowed, so the
 * caller never sees them.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.authentication.PasswordException;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.nms.authentication.UserConfigAPI;
import com.adventnet.nms.authentication.UserConfigListener;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;

import java.util.Properties;

public class OPMUserConfigListener implements UserConfigListener
{
	private UserConfigAPI userConfigAPI=null;
	public OPMUserConfigListener()
	{
		userConfigAPI=(UserConfigAPI)NmsUtil.getAPI("UserConfigAPI");		
	}
	public void update(Properties userProperties,int opType)
	{
		try
		{
			if(opType==1)
			{
				DataObject dObj=MickeyLiteUtil.constructAddUserDO(userProperties);
				// No account is created when no DataObject could be built from the properties.
				if(dObj!=null)
				{
					AuthUtil.createUserAccount(dObj);
				}
			}
			if(opType==2)
			{
				if(userProperties.containsKey("group"))
				{
					MickeyLiteUtil.assignUserToGroups(userProperties);
				}
				if(userProperties.containsKey("newPassword"))
				{
					MickeyLiteUtil.updateUserDetails(userProperties);
				}
			}
			if(opType==3)
			{
				// userName must be present: a missing key throws a NullPointerException, which the
				// generic catch prints.
				MickeyLiteUtil.deleteUserDetails(userProperties.get("userName").toString());
			}
			if(opType==4)
			{
				MickeyLiteUtil.addDomainDetails(userProperties);
			}
		}
		catch(PasswordException pe)
		{
			pe.printStackTrace();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
	}

}
