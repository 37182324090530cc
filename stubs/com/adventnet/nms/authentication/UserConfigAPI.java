/* Stand-in for the host framework's UserConfigAPI: the user accounts of the server, the module API
 * registered under "UserConfigAPI". */
package com.adventnet.nms.authentication;

import com.adventnet.nms.util.CommonModuleAPI;

import java.util.Properties;
import java.util.Vector;

public interface UserConfigAPI extends CommonModuleAPI
{
    boolean createNewAccount(String userName, String domainName, String password, String privilege, int passwordAge,
            int accountAge) throws Exception;

    boolean assignUserToGroup(String userName, String domainName, Vector groups) throws Exception;

    Vector getAllGroups() throws Exception;

    Vector getUsers(String groupName) throws Exception;

    long getUserIdForUserName(String userName, String domainName) throws Exception;

    Properties getUserDetailsForUserId(String userId) throws Exception;
}
