/*
 * Command-line check that reports FOS peer health only through its exit code. It exits 1 if
 * Starter.checkShutdownListenerPort fails, and 2 if FOS is disabled or its state can't be read. It
 * exits 4 if persistence initialization throws, 3 if standAloneMasterHealthCheck returns true, and
 * 0 otherwise. The properties in conf/system_properties.conf are copied into the system properties
 * first, so every later step sees them.
 */
package com.adventnet.me.itom.framework.fos;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.Starter;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.fos.FOS;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.Set;

public class FosServerStatusCheck
{

    public static void main(String[] args)
    {
		if(!Starter.checkShutdownListenerPort()) {
			System.exit(1);
		}	    
        Boolean isFosEnabled = false;
        setSystemProps();
        
        try
        {
            System.setProperty("server.home", PureUtils.rootDir);
            isFosEnabled = FOS.isEnabled();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(2);
        }
        
        if( !isFosEnabled )
        {
            System.exit(2);
        }

        String confPath = (PureUtils.rootDir + File.separator + "conf");

        try
        {
            // The skip flag is set only for the duration of initialization and is cleared in
            // finally, so it is gone before the health check runs.
            System.setProperty("skipOpmPreProcessor", "true");
            PersistenceInitializer.initialize(confPath);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(4);
        }
        finally
        {
            System.clearProperty("skipOpmPreProcessor");
        }
        ConsoleOut.println("Going to check FOS peer status.. Please wait..");
        
        if (( FOS.standAloneMasterHealthCheck() ))
        {
            System.exit(3);
        }

        System.exit(0);
    }
    private static void setSystemProps()
    {
        Properties systemProps = loadProperties(PureUtils.rootDir + File.separator +"conf"+File.separator+"system_properties.conf");
        Set<Object> keySet = systemProps.keySet();
        for(Object keyStr:keySet)
        {
            String key = String.valueOf(keyStr);
            System.setProperty(key, systemProps.getProperty(key));
        }
    }
    
    /**
     * A missing file gives empty Properties, and a read error gives whatever loaded before the
     * failure. In either case setSystemProps sets only those keys.
     */
    private static Properties loadProperties(String fileName)
    {
        Properties props = new Properties();
        File propsFile = new File(fileName);
        if (propsFile.exists())
        {
            try
            {
                try(FileInputStream fs = new FileInputStream(propsFile)) {
                    props.load(fs);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return props;
    }
}
