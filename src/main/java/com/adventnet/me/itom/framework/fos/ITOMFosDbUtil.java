/*
 * Static wrapper over the persistence layer's DBUtil failover helpers for reading and updating the
 * FOSNodeDetails node table. Most methods delegate directly. getServingNodeIP,
 * isCurrentNodeServing and isCurrentNodeInStandbyMode instead log failures to the FOSLOGS logger
 * and return null or false. The current node is identified by the ipaddr property read from the
 * shared ITOMFosUtil instance.
 */
package com.adventnet.me.itom.framework.fos;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.fos.DBUtil;
import com.adventnet.persistence.fos.FOSException;

import java.util.List;

public class ITOMFosDbUtil extends DBUtil {

	private static LogUser fosLogger = LogMgr.getLogUser("FOSLOGS");

	private static ITOMFosUtil itomFosUtil = ITOMFosUtil.getInstance();

	/**
	 * Returns null when DBUtil fails, so callers must handle a missing serving node.
	 */
	public static String getServingNodeIP() {
		try {
			return DBUtil.getServingNodeIP();
		} catch (Exception e) {
			fosLogger.logException(e, 3);
			return null;
		}
	}

	public static void updateStatus(String ipaddr, String status) throws DataAccessException {
		DBUtil.updateStatus(ipaddr, status);
	}

	/**
	 * True only when a row matches both this node's ipaddr and STATUS serving; an interrupted
	 * query is logged and reported as false.
	 */
	public static boolean isCurrentNodeServing() {
		Criteria c1 = new Criteria(new Column("FOSNodeDetails", "IP"), itomFosUtil.getFosConfProps().getProperty("ipaddr"), QueryConstants.EQUAL);
		Criteria c2 = new Criteria(new Column("FOSNodeDetails", "STATUS"), "serving", QueryConstants.EQUAL);
		Criteria criteria = c1.and(c2);

		try {
			DataObject fosDO = getFOSDO(criteria);
			fosLogger.log("ITOMFOSDbUtil.isCurrentNodeServing() :: fosDO :: " + fosDO, 3);
			if (fosDO.isEmpty()) {
				return false;
			} else {
				return true;
			}
		} catch (InterruptedException e) {
			fosLogger.logException(e, 3);
			return false;
		}
	}

	/**
	 * Reads the first entry of this node's health status and returns true only when it is alive; a
	 * null entry or FOSException gives false.
	 */
	public static boolean isCurrentNodeInStandbyMode() {
		try {
			Object currentNodeStatus = getHealthStatus(itomFosUtil.getFosConfProps().getProperty("ipaddr")).get(0);
			fosLogger.log("ITOMFOSDbUtil.isCurrentNodeInStandbyMode() :: currentNodeStatus :: " + currentNodeStatus, 3);
			if (currentNodeStatus == null) {
				return false;
			} else {
				return "alive".equals(String.valueOf(currentNodeStatus));
			}
		} catch (FOSException e) {
			fosLogger.logException(e, 3);
			return false;
		}
	}

	public static String getOtherNodeIP(boolean aliveNodesOnly) throws InterruptedException, DataAccessException, FOSException {
		return DBUtil.getOtherNodeIP(aliveNodesOnly);
	}

	public static DataObject getFOSDO(Criteria c) throws InterruptedException {
		return DBUtil.getFOSDO(c);
	}

	public static List getHealthStatus(String ipaddr) throws FOSException {
		return DBUtil.getHealthStatus(ipaddr);
	}

}
