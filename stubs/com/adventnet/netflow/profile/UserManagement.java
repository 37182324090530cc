/* Stand-in for the flow-analyser add-on's user profiles: the add-on is not installed, so no user resources are kept in it. */
package com.adventnet.netflow.profile;

import com.adventnet.persistence.DataObject;

import java.util.Map;

public class UserManagement {
    public void doWithNFAResources(Map userProps, DataObject userDO) {
    }
}
