/*
 * Poll provider that checks two failover conditions: whether the shared folder can be written, and
 * whether the peer node reports itself healthy. collectData sends each PolledData to one of two
 * checks by its name, and both write their numeric results into a single shared CollectedInfo.
 * Severity values are cached once in the constructor and used to grade repeated shared-folder
 * failures. Errors are logged to the FOSLOGS logger rather than thrown.
 */
package com.adventnet.me.itom.framework.fos;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.ProtocolProvider;
import com.adventnet.nms.poll.StoreData;
import com.adventnet.nms.severity.SeverityInfo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class FOSSMProvider implements ProtocolProvider {

	private static LogUser fosLogger = LogMgr.getLogUser("FOSLOGS");
	
	private ITOMFosUtil fosUtil = ITOMFosUtil.getInstance();
	private int clear, attention, trouble, critical;

	public FOSSMProvider() {
		// Values are looked up once at construction, so getCollectedValue compares against fixed
		// numbers on every poll.
		SeverityInfo severityInfo = SeverityInfo.getInstance();
		this.attention = severityInfo.getValue("Attention");
		this.trouble = severityInfo.getValue("Trouble");
		this.critical = severityInfo.getValue("Critical");
		this.clear = severityInfo.getClear();
	}

	@Override
	public void collectData(Vector pdatas) {
		try{
			CollectedInfo colInfo = new CollectedInfo();
			PolledData pd;
			List<Object> queryAttrs = new ArrayList<>();

			Enumeration<PolledData> enu = pdatas.elements();
			while(enu.hasMoreElements()){
				pd = enu.nextElement();
				// Agent and time are set on the shared CollectedInfo on each pass, so after the
				// loop they hold the values from the last PolledData.
				colInfo.setAgent(pd.getAgent());
				colInfo.setTime(System.currentTimeMillis());

				String name = pd.getName();

				// PolledData with any other name are skipped and add no value.
				if ("SharedFolderAccess".equals(name)) {
					pollIsSharedFolderAccess( pd, colInfo);
				} else if ("PeerStatus".equals(name)) {
					isPeerAlive( pd, colInfo);
				}
			}
			StoreData sd = new StoreData(colInfo);
		}catch(Exception ex){
			fosLogger.logException(ex,3);
		}
	}

   	private void isPeerAlive(PolledData  pd, CollectedInfo colInfo) {
		if(fosUtil.getPeerIP() == null){
			fosLogger.log("FOSSMProvider.isPeerAlive() :: PeerIP is null. Skipping this monitoring.", 3);
		 return;
		}
		// Reports 0 when the peer is alive and 1 otherwise.
		long val = isPeerAlive() ? 0 : 1;
		fosLogger.log("FOSSMProvider.isPeerAlive() :: getFailureCount() :: "+pd.getFailureCount()+" :: getFailureThreshold() :: "+pd.getFailureThreshold()+" ::  val :: "+val, 3);
		colInfo.setValue(pd, val, "PeerStatus");
	}

	private boolean isPeerAlive() {
		try {
			List<String> healthStatus = ITOMFosDbUtil.getHealthStatus(fosUtil.getPeerIP());
			fosLogger.log("FOSSMProvider.isPeerAlive() : healthStatus :  "+healthStatus, 3); 
			// Only the first status is checked; an empty list throws here and is caught below,
			// counting as not alive.
			String currentStatus = healthStatus.get(0);
			if((currentStatus != null) && !currentStatus.equals("down")){
				return true;
			}else{
				return false;
			}
		}catch(Exception e){
			fosLogger.logException(e, 3); 
			return false;
		}
	}


	private void pollIsSharedFolderAccess(PolledData pd, CollectedInfo colInfo){
		String sharedFolder = fosUtil.getSharedFolder();
		if(sharedFolder == null){
			fosLogger.log("FOSSMProvider.pollIsSharedFolderAccess() :: SharedFolder is null. Skipping this monitoring.", 3);
		 return;
		}
		try {
			// A writable folder reports 0; otherwise the value depends on the previous severity,
			// for example 2 when it was Attention.
			long val = fosUtil.checkFolderWriteAccess(sharedFolder) ? 0 : getCollectedValue(pd);
			fosLogger.log("FOSSMProvider.pollIsSharedFolderAccess() :: getPreviousSeverity :: "+pd.getPreviousSeverity()+" ::  val :: "+val, 3);
			colInfo.setValue(pd, val, "SharedFolderAccess");
    	}catch(Exception ex){
			fosLogger.logException(ex, 3);
    	}
    }

	// Maps the previous severity to the value reported when the folder is not writable
	private long getCollectedValue(PolledData pd) {
		// Any previous severity other than clear, Attention, Trouble or Critical leaves 0, the
		// same value a writable folder reports.
		long val = 0;
		if(pd.getPreviousSeverity() == clear){
			val = 1;
		}else if(pd.getPreviousSeverity() == attention){
			val = 2;
		}else if((pd.getPreviousSeverity() == trouble) || (pd.getPreviousSeverity() == critical)){
			val = 3;
		}
		return val;
	}
    
}
