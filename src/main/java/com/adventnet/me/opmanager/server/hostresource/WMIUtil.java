/*
 * A single shared instance that prevents overlapping polls and raises alerts for a faulty native
 * WMI data library. updatePDList records the id of each PolledData before a poll and drops any
 * whose id is still recorded from an earlier poll. The removePD methods clear those ids when a
 * poll ends, so the two sides have to be called in pairs. The class also keeps a loaded flag and
 * expected SHA-256 checksums for the 32- and 64-bit library files. It can raise a critical event,
 * banner and mail for a corrupt library, and a clear event once collection resumes.
 */
package com.adventnet.me.opmanager.server.hostresource;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.eventdb.SendEmail;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.info.OpManagerInfoFetcher;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONObject;

public class WMIUtil {
  private static final String WMIDATA32BIT_DLL_SHA256SUM = "761445c79ec06d4d9f7d7d435b29b49c2b6b96204e6ee9a51dfe1a59f813f8fc"; //No I18N
  private static final String WMIDATA64BIT_DLL_SHA256SUM = "36542c2e371d30e9dee30f444d2e0db379b503e8be22d231f8053b76f6121aa7"; //No I18N
  /**
   * Ids, as Long, of PolledData whose collection is still in progress. The field is static, so
   * every caller shares it.
   */
  private static Vector idsVec = new Vector();
  private static WMIUtil wmiUtil = null;
  private DataCollectionAudit audit = null;
  /**
   * Starts true and is changed only through setWMIDatadllLoaded.
   */
  private boolean isWMIDatadllLoaded=true; 

  private WMIUtil() {
    audit = DataCollectionAudit.getInstance();
  }
  /**
   * Synchronized so that concurrent first calls create only one instance.
   */
  public static synchronized WMIUtil getInstance() {
    if(wmiUtil == null ) {
      wmiUtil = new WMIUtil();
    }
    return wmiUtil;
  }

  /**
   * Removes from the given vector, in place, each PolledData whose id is already pending, and
   * audits it as a failure. Returns the ids newly recorded. A second entry with the same id in one
   * vector is dropped, because the first was just added.
   */
  public ArrayList updatePDList(Vector polledList) {
    ArrayList toReturn = new ArrayList();
    Iterator itr = polledList.iterator();
    while (itr.hasNext()) {
      PolledData pd = (PolledData) itr.next();
      Long id = new Long(pd.getId());
      if (idsVec.contains(id)) {
        audit.logFailure(pd, "Data Collection is still pending.");
        itr.remove();
      } else {
        idsVec.add(id);
        toReturn.add(id);
      }
    }
    return toReturn;
  }

   /**
    * Removes the ids of all given PolledData in one pass. An entry that throws, for example one
    * that is not a PolledData, is printed and skipped.
    */
   public void removePDList(Vector<PolledData> polledList) {
    if (polledList == null || polledList.isEmpty()) {
      return;
    }

    ArrayList<Long> toRemovePDs = new ArrayList<>();
    Iterator itr = polledList.iterator();
    while (itr.hasNext()) {
      try {
        PolledData pd = (PolledData) itr.next();
        Long id = new Long(pd.getId());
        toRemovePDs.add(id);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    idsVec.removeAll(toRemovePDs);
    OpManagerLogger.printLog(4, "Cleared outstanding Polleddata entries of these PD's : "+  toRemovePDs);
  }

  /**
   * Takes an id list such as the one updatePDList returns.
   */
  public void removePDList(ArrayList idList) {
     idsVec.removeAll(idList);
  }

  /**
   * Removes a single entry. idsVec holds Long ids, so only a matching Long removes anything.
   */
  public void removePD(Object pd) {
    idsVec.remove(pd);
  }
  
  public boolean isWMIDatadllLoaded() {
	  return isWMIDatadllLoaded;
  }


  public void setWMIDatadllLoaded(boolean isLoaded) {
	  isWMIDatadllLoaded = isLoaded;
  }
 
  public String getWMIData64BitDllCheckSum() {
	  return WMIDATA64BIT_DLL_SHA256SUM;
  }

  public String getWMIData32BitDllCheckSum() {
	  return WMIDATA32BIT_DLL_SHA256SUM;
  }
  /**
   * Runs only in the two product modes checked through NmsUtil. The thread waits 480,000 ms (8
   * minutes) before alerting, or alerts at once if interrupted. It then shows a banner, raises a
   * critical event and sends a mail. A mail failure is only logged and does not undo the event.
   */
  public void startDllCorrputionAlertThread() {
		if (NmsUtil.isOPM || NmsUtil.isOPMPLUS) {
			Thread th = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(480000);
					} catch (InterruptedException e) {
					}

					initiateBannerMessage();

					String message = NmsUtil.GetString("email.message.wmidatadll.corrputed");
					OpManagerServerUtil.generateEvent("OpManager", NmsWrapperUtil.getSeverityInfo().getValue("Critical"), "OpManagerWMIDatadllCorrupt", "OpManager", message, "OpManager_WMIDatadll_Corrupt", "", "OpManager dll corrupted", System.currentTimeMillis());
					String subject = NmsUtil.GetString("email.subject.wmidatadll.corrputed");

					try {
						SendEmail se = new SendEmail();
						se.sendMail(message, null, null, null, subject, null, null, null);

						OpManagerLogger.WMI_JNI.log("WMIData.dll corrputed mail sent successfully", 1);
					} catch (Exception ex) {
						OpManagerLogger.WMI_JNI.log("Error while sending WMIData.dll corrpution mail", 1);
						OpManagerLogger.WMI_JNI.logException(ex, 1);
					}

				}
			});
			th.start();

			OpManagerLogger.WMI_JNI.log("Started WMIData.dll corruption alert and mail thread", 1);
		}
	}
  
  /**
   * The banner is shown to admins only, and notifyInterval 3600 is passed to the notifier. Any
   * failure is logged and not rethrown.
   */
  private void initiateBannerMessage() {
		try {
			Properties dataProps = new Properties();
			dataProps.put("showInstantNotification", NmsUtil.GetString("email.message.wmidatadll.corrputed")); //No I18N
			JSONObject jsonObj = APIUtil.getInstance().propertiesToJSONObject(dataProps);

			Map notifProps = new Properties();
			notifProps.put("data", jsonObj.toString()); //No I18N
			notifProps.put("showAdminOnly", Boolean.TRUE); //No I18N
			notifProps.put("notifyInterval", 3600); //No I18N

			OpManagerInfoFetcher.getInstance().addInstantAlert("OpManagerWMIDatadllCorrupt", notifProps);

			OpManagerLogger.WMI_JNI.log("Initiated banner message for WMIData.dll corruption", 1);
		} catch (Exception ex) {
			OpManagerLogger.WMI_JNI.log("Exception while initiating banner message for WMIData.dll corruption", 1);
			OpManagerLogger.WMI_JNI.logException(ex, 1);
		}
	}

	/**
	 * Clears the corruption alert for the entity only when one exists and is not already clear.
	 * The alert is checked out and then unlocked before its severity is read. A failed lookup is
	 * treated as no alert.
	 */
	public void checkAndGenerateClearEvent(String entity) {
		if (NmsUtil.isOPM || NmsUtil.isOPMPLUS) {
			AlertAPI api = null;
			try {
				api = (AlertAPI) NmsUtil.getAPI("AlertAPI");
			} catch (Exception ex) {
				OpManagerLogger.printErr(1, "Exception occured while getting AlertAPI ref in OpManagerUtil.checkAndClearAlert ::: " + entity, ex);
				return;
			}

			Alert alert = null;
			try {
				alert = api.checkOutIfAvailable(entity);
			} catch (Exception ex) {
				OpManagerLogger.printErr(1, "Exception occured while getting the Alert for entity in OpManagerUtil.checkAndClearAlert ::: " + entity, ex);
			}

			if (alert == null) {
				return;
			}

			try {
				api.unlock(alert);
			} catch (Exception ex) {
				OpManagerLogger.printErr(1, "Exception occured while unlocking the alert for entity in OpManagerUtil.checkAndClearAlert ::: " + entity, ex);
			}

			if (alert.getSeverity() == NmsWrapperUtil.getSeverityInfo().getClear()) {
				return;
			}

			try {
				String message = NmsUtil.GetString("wmi.datacollection.resumed");
				// Uses the same source and category values as the event raised by the alert
				// thread, so this clear event pairs with it.
				OpManagerServerUtil.generateEvent("OpManager", NmsWrapperUtil.getSeverityInfo().getClear(), "OpManagerWMIDatadllCorrupt", "OpManager", message, "OpManager_WMIDatadll_Corrupt", "", "OpManager dll corrupted", System.currentTimeMillis());
			} catch (Exception ex) {
				OpManagerLogger.printErr(1, "Exception occured while clearing the alert for entity in OpManagerUtil.checkAndClearAlert ::: " + entity, ex);
			}
		}
	}
}
