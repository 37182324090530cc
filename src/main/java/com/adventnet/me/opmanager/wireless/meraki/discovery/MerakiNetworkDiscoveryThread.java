package com.adventnet.me.opmanager.wireless.meraki.discovery;

import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.discovery.WLCExecutorService;
import com.adventnet.me.opmanager.wireless.meraki.jsonbeans.MerakiNetwork;
import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPIExecutor;
import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPINames;
import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPIObject;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NetWatchUtil;
import com.adventnet.nms.util.NmsUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Meraki Network discovery thread class
 * 
 * This class has a thread to discover the networks for the given controller
 * Base class: MerakiDiscoveryThread has the underlying thread implementation
 * Based on the provided Controller MO Name, discover and collect the Network
 * details
 * 
 */
public class MerakiNetworkDiscoveryThread extends MerakiDiscoveryThread {
	/**
	 * A single instance of this class is used to initiate the discovery
	 * (MerakiNetworkDiscovery) of all the networks. Using the same instance
	 * keeps a controller that is already queued or in progress from being
	 * added again.
	 */
	private static MerakiNetworkDiscoveryThread networkDiscThread = null;

	private MerakiNetworkDiscoveryThread() {
	}

	/**
	 * Method which checks if the discovery thread instance is already
	 * instantiated. If an instance is available , adds the device to be
	 * discovered in the map for processing and submits the thread for
	 * execution.
	 * 
	 * @param controllerMOName
	 *            - Controller MO name
	 * @return false if the controller is already queued or in progress, or on
	 *         error
	 */
	public static synchronized boolean initDiscovery(String controllerMOName) {
		try {
			// Lazily creates the single shared instance; the synchronized method keeps it single.
			if (networkDiscThread == null) {
				networkDiscThread = new MerakiNetworkDiscoveryThread();
			}
			// A duplicate controller is not resubmitted; the running pass or the queued entry will
			// cover it.
			if (networkDiscThread.addDeviceToDiscover(controllerMOName)) {
				// The same instance may be submitted more than once; each run drains whatever is
				// queued, and a later run finding the queue empty returns at once.
				WLCExecutorService.getExecutorService(
						"MerakiNetworkDiscovery").submit(
						networkDiscThread);
			} else {
				return false;
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Thread implementation to collect the Network details.
	 * 
	 */
	@Override
	public void run() {
		executeAPIAndStoreData();
	}

	/**
	 * Recursive function. Collects the controller names to be processed. If not
	 * names are available, returns. Else collect the controllerAPIKey and frame
	 * the API object to fetch the Networks data. Using the API call the
	 * networks data is fetched. Iterate through each network and discover the
	 * details.
	 */
	private void executeAPIAndStoreData() {
		// Ends the recursion when a pass finds nothing newly queued.
		List<String> controllerMONames = getAllDevicesToDiscover();
		if (controllerMONames.isEmpty()) {
			return;
		}
		try {
			for (String controllerMOName : controllerMONames) {
				try {

				TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
				OpManagerObject merakiContollerObj = null;

				// Controllers no longer in the topology are skipped.
				merakiContollerObj = (OpManagerObject) topoAPI
						.getByName(controllerMOName);
				if (merakiContollerObj == null) {
					continue;
				}

				String controllerAPIKey = MerakiDiscoveryDBUtil.getInstance()
						.getControllerAPIKey(controllerMOName);
				Properties props = merakiContollerObj.getProperties();
				Map<String, String> urlBlockParams = new HashMap<String, String>();
				urlBlockParams.put("orgId",
						props.getProperty("controllerOrgID"));
				MerakiAPIObject networkDiscAPIObject = new MerakiAPIObject(
						MerakiAPINames.FETCH_ORG_NETWORK, controllerAPIKey,
						urlBlockParams);

				Map<String, Object> response = MerakiAPIExecutor
						.executeAPI(networkDiscAPIObject);
				List<MerakiNetwork> networkList = MerakiNetwork
						.parseResonse(response);

				for (MerakiNetwork networkObject : networkList) {
					String networkMOName = getNetworkMOName(networkObject
							.getNetworkID());
					// The network MO name is normalised the same way each time so the existence
					// check matches previously saved names.
					String domainName = NetWatchUtil.getDomainName("");
					networkMOName = NetWatchUtil.getRealName(networkMOName,
							domainName);
					// Example: network ID "ABC" becomes "meraki-network-id-abc" before the domain
					// is applied, then the full name is lowercased.
					networkMOName = networkMOName.toLowerCase();

					if (!MerakiDiscoveryDBUtil.getInstance().isNetworkMOExist(
							networkMOName)) {
						// A failed save only skips this network; the rest continue and the
						// follow-on discoveries still start.
						if (!createAndSaveNetworkMO(merakiContollerObj,
								networkMOName, networkObject)) {
							continue;
						}
					}
				}

				// Initiate the Rogue SSID fetch
				// initiate the Device Details discovery
				MerakiRogueSSIDDiscoveryThread.initDiscovery(controllerMOName);
				MerakiDeviceDiscovery.initDiscovery(controllerMOName);
				} catch (Exception e) {
					// A failure for one controller does not stop the rest of the batch.
					e.printStackTrace();
				}
			}
			// Picks up controllers queued while this pass ran; each pass adds a stack frame.
			executeAPIAndStoreData();
		} catch (Exception e) {
			// An exception outside a single controller's processing ends this pass.
			e.printStackTrace();
		} finally {
			// Runs when each recursion level unwinds, so the executor is shut down after every
			// run, including nested passes.
			WLCExecutorService
					.shutDownExecutorService("MerakiNetworkDiscovery");
		}
	}

	/**
	 * Creates a MO for Network with details available in the Meraki Network
	 * object. Using the given MO name a MO object is created with the Class
	 * name MerakiCtrlrNetworkDetails.
	 * 
	 * After creating the MO , Add the MO to the TopoDB using the TopoAPI.
	 * Subsequently saving into the TopoDB, the network details are also saved
	 * to the DB
	 * 
	 * @return true if the MO was added
	 */
	private boolean createAndSaveNetworkMO(OpManagerObject merakiContollerObj,
			String networkMOName, MerakiNetwork networkObject) {
		ManagedObject networkMO = new ManagedObject();
		networkMO.setName(networkMOName);
		networkMO.setDisplayName(networkObject.getNetworkName());
		networkMO.setClassname("MerakiCtrlrNetworkDetails");
		Properties moProps = new Properties();
		moProps.setProperty("tester", "usertest");
		moProps.setProperty("uClass",
				"com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller");
		moProps.setProperty("type", "MerakiNetwork");
		networkMO.setProperties(moProps);
		try {
			// The MOID must be generated before the object is added to the topology.
			Long moid = MODBUtil.getInstance().addMODetails(networkMO);
			if (moid == null) {
				OpManagerLogger.WIRELESS_OUT
						.log("MerakiNetworkDiscoveryThread.createAndSaveNetworkMO :: Not able to generate MOID for : "
								+ networkMO.getName()
								+ ", for Meraki Controller "
								+ merakiContollerObj.getName(), 1);
				return false;
			}
			networkMO.setMoID(moid);
			TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
			// Network details are written to the DB only after the topology add succeeds.
			if (topoAPI.addObject(networkMO)) {
				MerakiDiscoveryDBUtil.getInstance()
						.addOrUpdateNetworkDetails(merakiContollerObj,
								networkMO, networkObject);
			} else {
				OpManagerLogger.WIRELESS_OUT
						.log("MerakiNetworkDiscoveryThread.createAndSaveNetworkMO :: Meraki Network MO not saved : "
								+ networkMO.getName()
								+ ", for Meraki Controller "
								+ merakiContollerObj.getName(), 1);
				return false;
			}
			return true;
		} catch (Exception e) {
			OpManagerLogger.WIRELESS_ERR
					.fail("MerakiNetworkDiscoveryThread.createAndSaveNetworkMO :: Exception while saving wireless managedobject for  "
							+ merakiContollerObj.getName()
							+ ". wireless managed object :" + networkObject, e);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Framing the networkMO Name using the networkID.
	 */
	private String getNetworkMOName(String networkID) {
		return "meraki-network-id-" + networkID.toLowerCase();
	}

}
