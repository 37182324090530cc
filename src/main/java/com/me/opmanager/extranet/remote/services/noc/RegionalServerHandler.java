package com.me.opmanager.extranet.remote.services.noc;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

/** The central's details of its probes: their web addresses and the proxies they reach the central through. */
public class RegionalServerHandler {

	private static RegionalServerHandler instance = null;

	private RegionalServerHandler() {
	}

	public static synchronized RegionalServerHandler getInstance() {
		if (instance == null) {
			instance = new RegionalServerHandler();
		}
		return instance;
	}

	/**
	 * The web address (protocol://host:port) of the probe's primary server, from FailOverDetails;
	 * null when the probe is not known.
	 */
	public String getProbeURL(long probeID) {
		// Rows other than STANDBY sort first, so the primary's address wins. A probe with only a
		// standby row gets the standby's address.
		String sql = "SELECT PROTOCOL, HOSTNAME, PORTNUMBER FROM FailOverDetails WHERE ID=? ORDER BY CASE WHEN SERVERMODE='STANDBY' THEN 1 ELSE 0 END";
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setLong(1, probeID);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					String protocol = rs.getString(1);
					return (protocol == null || protocol.trim().isEmpty() ? "http" : protocol.trim()) + "://" + rs.getString(2) + ":" + rs.getString(3);
				}
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "RegionalServerHandler : unable to read the address of the probe " + probeID, e);
		}
		// Reached both for an unknown probe and after a read error.
		return null;
	}

	/**
	 * The proxy settings (host, port, username, password, noproxyhostlist) the probe uses to reach
	 * the central, from MSPProbeProxyServerDetails; empty when it uses none.
	 */
	public Properties getProxyDetails(String probeName) {
		Properties props = new Properties();
		String sql = "SELECT PROP_NAME, PROP_VALUE FROM MSPProbeProxyServerDetails WHERE PROBE_NAME=?";
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setString(1, probeName);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					// Rows with a null name or value are skipped; when a name repeats, the last
					// row read wins.
					if (rs.getString(1) != null && rs.getString(2) != null) {
						props.setProperty(rs.getString(1), rs.getString(2));
					}
				}
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "RegionalServerHandler : unable to read the proxy details of the probe " + probeName, e);
		}
		return props;
	}
}
