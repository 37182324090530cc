/*
 * Builds a map named "Maps.netmap" that shows IP networks and routers, with a link from each
 * router to the parent network of each of its interfaces. The map framework passes each managed
 * object to filterMapSymbols, which ignores everything except networks and router nodes. On the
 * first object it does handle, init fetches TopoAPI and creates the map if it does not exist yet.
 * Each such object then becomes a symbol through createMapObj, is added to the map, and triggers a
 * new grid layout; routers also get their links. The constructor may start a background relayout
 * on restart when a marker file in the conf directory is present.
 */
package com.adventnet.me.opmanager.server.map;

import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.utils.GridLayout;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.mapdb.MapFilter;
import com.adventnet.nms.mapdb.MapSymbol;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.topodb.IpAddress;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.Network;
import com.adventnet.nms.topodb.Node;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

public class IpnetMapFilter implements MapFilter {

	/**
	 * Filled by init through getTopoAPI; addLinksIfRouter uses it to resolve interface keys, which
	 * only works because init always runs before that call.
	 */
	TopoAPI topoapi = null;
	/**
	 * Set only at the end of init, so init runs once; if init rethrows a storage or transaction
	 * exception, this stays false and the next object retries it.
	 */
	boolean isInitialized = false;
	String mapname = "Maps.netmap";

	public IpnetMapFilter() {
		// Runs only on a restart; once the background relayout thread has started, the marker is
		// deleted without waiting for it, so the next restart does not repeat the relayout.
		if(!NmsUtil.isFreshStart()) {
			String fileName = FileConstants.CONF_DIR+"MapCheck.txt";
			File f = new File(fileName);
			if(f.exists()) {
	 			new ReorderSymbols();
				f.delete();
			}
		}
	}

	/**
	 * Returns mapSymbs unchanged: symbols and links go straight into the map through api instead
	 * of into the vector.
	 */
	public Vector filterMapSymbols(Vector mapSymbs, ManagedObject obj, MapAPI api) throws NmsStorageException, UserTransactionException {
		boolean toBeProcessed = false;
		if(obj instanceof Network) {
			toBeProcessed = true;
		}
		else if(obj instanceof Node) {
			if(((Node)obj).getIsRouter()) {
				toBeProcessed = true;
			}
		}
		if(toBeProcessed) {//Process only networks and routers
			if(!isInitialized) {
				init(api);
			}
			MapSymbol newsymb = createMapObj(obj);
			newsymb.setMapName(mapname);
			// If adding the symbol or laying out fails, the error is logged and ignored, and the
			// router's links are still attempted.
			try {
				api.addSymbol(newsymb.getMapName(), newsymb.getProperties());
				GridLayout layout = GridLayout.getInstance();
				layout.layoutIpNetMap();
			}
			catch (Exception e) {
							OpManagerLogger.printLog(4, "Exception while adding mapSymbol" );
				e.printStackTrace();
			}
			addLinksIfRouter(mapSymbs, obj, api);
		}
		return mapSymbs;
	}

	private void init(MapAPI mapapi) throws NmsStorageException, UserTransactionException {
		getTopoAPI();
		try {
			// The map is created only when it is missing, so an existing map keeps its stored
			// properties.
			if(!mapapi.doesTheMapExist(mapname)) {
				Properties p = new Properties();
				p.put("name", mapname);
				p.put("label", "Networks View");
				p.put("autoPlacement",(String.valueOf(true)));
				p.put("imageName", "null");
				p.put("treeIconFileName","images/tree_networks_view.png");
				p.put("topology","$grid(width=48;height=48;gapX=100;gapY=100;scroll=vertical;isPercentage=false)");
				p.put("currentTopology", "grid");
				p.put("helpDoc","default_impl/map_filters/README.html");
				p.put("mapSymbolRenderer","com.adventnet.me.opmanager.client.util.ImageSymbolRendererImpl");
				p.put("mapLinkRenderer","com.adventnet.nms.mapui.MapLinkRendererImpl");
				p.put("backgroundColor","255,255,255");
				p.put("parentNode","Maps");
				p.put("ACTION-ON-NO-PRIVILEGE","Disable");
				p.put("Client", "HTML");
				p.put("URL", "/map/MapView.do");
				p.put("menuName","mapmenu");
				// A false result is only logged, and initialization still counts as done.
				if (mapapi.addMap(mapname, p))
						NmsLogMgr.MAPUSER.log("In IpnetMapFilter ."+mapname+" created successfully ",1);
				else
					NmsLogMgr.MAPERR.fail("In IpnetMapFilter ."+mapname+" could not be created ",null);
			}
		}
		catch(NmsStorageException nmse) {
			// Storage and transaction errors reach the caller with isInitialized still false; any
			// other error is logged and initialization is treated as complete.
			throw nmse;
		}
		catch(UserTransactionException ute) {
			throw ute;
		}
		catch(Exception someexc) {
			NmsLogMgr.MAPERR.fail("In IpnetMapFilter ."+mapname+" could not be created or already exists "+someexc,someexc);
		}
		isInitialized = true;
	}

	private void addLinksIfRouter(Vector mapSymbs, ManagedObject obj, MapAPI api) throws NmsStorageException, UserTransactionException {
		if(!(obj instanceof Node)) {
			return;
		}
		Node node = (Node)obj;
		if(!node.getIsRouter()) {
			return;
		}
		String objname = obj.getKey();
		// One Properties object is reused for every link: source, map, status and menu stay fixed,
		// while objName, dest and name are overwritten for each interface.
		Properties p = new Properties();
		p.put("source", objname);
		p.put("mapName", mapname);
		p.put("status",(String.valueOf(obj.getStatus())));
		p.put("menuName","suppressdblclick");
		Vector ipaddrs = node.getIpaddrs();
		for(int i=0;i<ipaddrs.size();i++) {
			try {
				IpAddress ipaddr = topoapi.getInterface((String)ipaddrs.elementAt(i));
				// Interfaces that the topology cannot resolve are skipped, so the router gets no
				// link for them.
				if(ipaddr == null)
					continue;
				p.put("objName",ipaddr.getName());
				p.put("dest",ipaddr.getParentNet());
				p.put("name", ipaddr.getIpAddress() + "---" + ipaddr.getParentNet()); 
				OpManagerLogger.printLog(4, "Poperties object&&&&&&&&& " +p);
				api.addLink(mapname,p);
			}
			catch(NmsStorageException nmse) {
				throw nmse;
			}
			catch(UserTransactionException ute) {
				throw ute;
			}
			catch(Exception exep){
								// Any other error affects only the current interface, and the loop
								// moves on to the next one.
								NmsLogMgr.MAPERR.fail("IpnetMapFilter addLinkForRouter exception "+exep,exep);
			}
		}
	}

	/**
	 * Polls the API registry every 200 ms and blocks the calling thread until TopoAPI becomes
	 * available; an interruption ends the wait and may leave topoapi null.
	 */
	private void getTopoAPI() {
		try {
			topoapi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
			while(topoapi == null) {
				Thread.sleep(200);
				topoapi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The object key serves as name, object name and label; an unmanaged object gets the unknown
	 * severity as its status, whatever status it has stored.
	 */
	private MapSymbol createMapObj(ManagedObject obj) {
		MapSymbol mobj = new MapSymbol();
		String objname = obj.getKey();
		mobj.setName(objname);
		mobj.setObjName(objname);
		mobj.setLabel(objname);
		if(obj.getManaged()) {
			mobj.setParameter("status",(String.valueOf(obj.getStatus())));
			mobj.setParameter("managed","true");
		}
		else
		{
			int unknown = SeverityInfo.getInstance().getUnknown();
			mobj.setParameter("status",(String.valueOf(unknown)));
			mobj.setParameter("managed","false");
		}
		// Networks get type 2 and a network icon, nodes type 1 and a router icon; any other object
		// would keep type 1 and no icon.
		int objtype=1;
		String iconName = "";
		if(obj instanceof Network) {
			mobj.setMenuName("networkmenu");
			if(((Network)obj).getDiscover()) {
				mobj.setParameter("discover","true");
			}
			else {
				mobj.setParameter("discover","false");
			}
			objtype = 2;
			iconName = "ip_network"+NmsUtil.getImageType();
		}
		else if(obj instanceof Node) {
			objtype = 1;
			iconName = "router"+NmsUtil.getImageType();
			mobj.setMenuName("null");
		}
		mobj.setObjType(objtype);
		if(!iconName.equals("")){
			mobj.setIconName(iconName);
		}
		return mobj;
	}

	/**
	 * Starts itself from its constructor, so creating an instance is enough to run the relayout.
	 */
	class ReorderSymbols extends Thread {
		public ReorderSymbols() {
			start();
		}
		public void run()
		{   	
			OpManagerServerUtil.getAPI("MapAPI");
			GridLayout layout = GridLayout.getInstance();
			layout.layoutIpNetMap();
		}
	}//End of inner class
}
