/* Stand-in for the host framework's UserConfigListener: told of a change to a user account
 * (operation 1 add, 2 modify, 3 delete, 4 domain details). */
package com.adventnet.nms.authentication;

import java.util.Properties;

public interface UserConfigListener
{
    void update(Properties userProperties, int operationType);
}
