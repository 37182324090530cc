/*
 * Supports sending archived request files from a probe to the central server: it looks up a file's
 * cached request details, turns them into transfer properties, and afterwards removes those
 * details from the database and the cache. A zip file's name is cut to the part before its first
 * dot to form the cache key. deleteFileDetails removes the cache entry that
 * getFilePropertiesToBeSentToCentral reads, so the properties must be built before the details are
 * deleted.
 */
package com.calvodex.opmanager.server.advancedreports.ondemandreports;

import com.adventnet.me.opmanager.server.report.ReportsLogger;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.itomee.ProbeRequestFile;
import com.me.opmanager.itomee.ProbeRequestFilesCache;

import java.util.Properties;

public class ProbeRequestFilesUtil {
    
    private static ProbeRequestFilesUtil util = null;
    private ProbeRequestFilesUtil()
    {
    }
    private ReportsLogger logger = new ReportsLogger(ProbeRequestFilesUtil.class.getName());
    
    /**
     * Creates the single instance lazily on the first call and returns that same one afterwards.
     */
    public static ProbeRequestFilesUtil getInstance()
    {
        if(ProbeRequestFilesUtil.util == null)
        {
            ProbeRequestFilesUtil.util = new ProbeRequestFilesUtil();
        }
        return ProbeRequestFilesUtil.util;
    }
    /**
    *  Deletes the files of the given handler on startup
    **/
    public void deleteProbeRequestFilesInStartup(FileHandler archivedFileHandler)
    {
        // Failures are logged and swallowed, so startup carries on even if the delete throws.
        try
        {            
            archivedFileHandler.delete();
        }
        catch(Exception e)
        {
            logger.warning("Exception while deleteProbeRequestFilesInStartup, Message : "+e.getMessage());
            logger.throwing(e);
        }
        return;
    }

    /**
    * Gets properties of the file to be sent to central
    **/
    public Properties getFilePropertiesToBeSentToCentral(String zipFile)
    {
        Properties propertiesToSend = null;
        try
        {  
        
            ProbeRequestFilesCache cache = ProbeRequestFilesCache.getInstance();
			// Only the text before the first dot is kept, so "report.zip" gives "report" and
			// "a.b.zip" gives "a".
			String originalFileName = zipFile.split("\\.")[0];
			ProbeRequestFile cacheData = cache.getCacheData(originalFileName);
            if(cacheData!=null)
            {
                propertiesToSend = new Properties();
                propertiesToSend.setProperty("PROBEREQUESTID",cacheData.getProbeRequestId().toString());
                // Subtraction runs before string concatenation, so a total of 5 is sent as "4".
                propertiesToSend.setProperty("REMAININGFILES",cacheData.getTotalNumberOfFiles()-1+"");
                propertiesToSend.setProperty("FILETYPE",cacheData.getFileType(originalFileName));
                propertiesToSend.setProperty("REQUESTID",cacheData.getRequestId().toString());
                propertiesToSend.setProperty("PROBENAME", NOCServerCommAPI.getInstance().getRegionDisplayName());
                propertiesToSend.setProperty("TOTALFILES",cacheData.getTotalFilesToSendInRequest()+"");
            }
        }
        catch(Exception e)
        {    
            // An exception thrown after the Properties object is created returns it partly filled;
            // one thrown earlier returns null, the same as when no cache entry exists.
            logger.warning("Exception while sendProbeRequestFilesToCentral, Message : "+e.getMessage());
            logger.throwing(e);
        }
        return propertiesToSend;
    }
    /**
    *  Deletes the details of archive file from DB and cache
    **/
    public void deleteFileDetails(String zipFile)
    {
		ProbeRequestFilesCache instance = ProbeRequestFilesCache.getInstance();
		String originalFileName = zipFile.split("\\.")[0];
		// The entry is read before removeFromCache so deleteFromDB still receives it; exceptions
		// are not caught here and reach the caller.
		ProbeRequestFile cacheData = instance.getCacheData(originalFileName);
		instance.deleteFromDB(originalFileName,cacheData);
		instance.removeFromCache(originalFileName);        
        return;
    }
}
