/* Stand-in for the configuration-manager add-on's user import helper: the remote host is the request's remote address. */
package com.adventnet.ncm.importusers;

public class ImportUsersUtil {
    public static String getRemoteHost(String remoteAddr) {
        return remoteAddr;
    }
}
