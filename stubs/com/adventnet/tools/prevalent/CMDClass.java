/* Stand-in for the licence library's CMDClass: the users a licence file is issued to. No licence file can be read here, so there are none. */
package com.adventnet.tools.prevalent;

import java.util.Vector;

public class CMDClass {

    public Vector getUserList(String licenseFile) {
        return new Vector();
    }
}
