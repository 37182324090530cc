/*
 * Standalone entry point that loads persistence configuration and, only when failover is enabled,
 * initializes FOS and starts the bundled ipdel.exe with the configured public IP when that IP is
 * not blank.
 */
package com.adventnet.me.itom.framework.fos;

import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.fos.FOS;

public class FOSCrashHandler {
	public static void main(String[] args)
	{
		try {
                        PersistenceInitializer.loadPersistenceConfigurations();
			FOS fos = null;
			if (FOS.isEnabled()) {
				fos = new FOS();
				fos.initialize();
                String publicIP = fos.getFOSConfig().publicIP();
                if(!"".equals(publicIP.trim()))
                {
                    new ProcessBuilder(PureUtils.rootDir+"/tools/fos/bin/ipdel.exe",publicIP).start();
                }
			}

		} catch (Exception e) {
		
		}
	}
}
