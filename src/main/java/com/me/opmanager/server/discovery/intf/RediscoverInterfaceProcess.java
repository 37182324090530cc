package com.me.opmanager.server.discovery.intf;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The interface rediscovery: its settings (InterfaceSettings, PROPNAME to PROPVAL), such as which
 * interface properties a rediscovery may update, read when the class is loaded.
 */
public class RediscoverInterfaceProcess {

	/**
	 * This is loaded once, when the class is first used, so later changes to InterfaceSettings are
	 * not seen. If the read fails, the map is empty, not null.
	 */
	public static final Map<String, String> interfacesettings = loadSettings();

	private static Map<String, String> loadSettings() {
		Map<String, String> settings = new ConcurrentHashMap<String, String>();
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT PROPNAME, PROPVAL FROM InterfaceSettings");
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				// Rows with a null name or a null value are skipped, since ConcurrentHashMap
				// accepts no nulls.
				if (rs.getString(1) != null && rs.getString(2) != null) {
					settings.put(rs.getString(1), rs.getString(2));
				}
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "RediscoverInterfaceProcess : unable to read the interface settings", e);
		}
		return settings;
	}
}
