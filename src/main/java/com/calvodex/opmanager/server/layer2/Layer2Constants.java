/*
 * Shared constant values for the layer-2 mapping code: device kinds, SNMP settings, discovery
 * source codes, status codes, database table and key names, SNMP OID lists, and tree-layout names
 * and distances. Layer2Mapping takes LAYER2MAPPING from here as the table for every row it builds.
 * Only the SnmpOID fields are objects, and they are built once when the class loads.
 */
package com.calvodex.opmanager.server.layer2;

import com.adventnet.snmp.snmp2.SnmpOID;

public class Layer2Constants {
	
	/**
	 * Device kind codes. They are distinct values from 17 to 19 but are not in name order, since
	 * SWITCH is 18, between ROUTER and HOST.
	 */
	public static final int ROUTER = 17;
	public static final int HOST = 19;
	public static final int SWITCH = 18;
	
	/**
	 * SNMPFAILED holds -1, the same value as FAILURE and MAP_NOTEXISTS below, so a caller
	 * comparing raw ints cannot tell these results apart.
	 */
	public static final int SNMPTIMEOUT = 1;
	public static final int SNMPRETRIES = 0;
	public static final String SYSOBJECTID = ".1.3.6.1.2.1.1.2.0";
	public static final int SNMPFAILED = -1;
	
	public static final int POLLERPERDEVICE = 6;
	
	/**
	 * Discovery source codes 1 to 6, one for each protocol or table. The rows built in
	 * Layer2Mapping record their source as text in DISCOVERTYPE ("IPROUTE", "CDP", "LLDP", "FDB",
	 * "ARP"), not as these numbers.
	 */
	public static final int CDP = 1;
	public static final int LLDP = 2;
	public static final int IPROUTE = 3;
	public static final int ARP = 4;
	public static final int FDB = 5;
	public static final int LLDP_IP = 6;
	
	/**
	 * These are protected, so only this package and subclasses can see them. FAILURE and
	 * MAP_NOTEXISTS share -1, whereas TPI_MAP_NOTEXISTS below is 3, so the two not-exists codes
	 * are not interchangeable.
	 */
	protected static final int SUCCESS = 1;
	protected static final int FAILURE = -1;
	protected static final int MAP_NOTEXISTS = -1;
	protected static final int IFNAME_LENGTH = 50;
	protected static final int ENDNODEADDRESS_LENGTH = 50;
	protected static final int ENDNODETYPE_LENGTH = 50;
	
	
	/**
	 * Sync result codes 1 to 3 form their own range, separate from SUCCESS and FAILURE.
	 * TPI_SYNCMAPS_COUNT is a count of 5, not a status.
	 */
	public static final int TPI_SYNCMAPS_COUNT = 5;
	public static final int TPI_SYNCMAPS_SUCCESS = 1;
	public static final int TPI_NOMAPS_TOSYNC = 2;
	public static final int TPI_MAP_NOTEXISTS = 3;
	
	
	//Layer2 DataBase Tables
	public static final String LAYER2CONFIGURATION = "LAYER2CONFIGURATION";
	public static final String LAYER2VISUALPROPS = "LAYER2VISUALPROPS";
	public static final String LAYER2SUBNETCONFIGURATION = "LAYER2SUBNETCONFIGURATION";
	public static final String LAYER2CREDENTIALMAP = "LAYER2CREDENTIALMAP";
	public static final String LAYER2ROUTINGTABLE = "LAYER2ROUTINGTABLE";
	public static final String ROUTERINTERFACETABLE = "ROUTERINTERFACETABLE";
	public static final String DTPFDBTABLE = "DTPFDBTABLE";
	public static final String SWITCHARPCACHE = "SWITCHARPCACHE";
	public static final String ROUTERARPCACHE = "ROUTERARPCACHE";
	public static final String CDPCACHE = "CDPCACHE";
	public static final String LLDPCACHE = "LLDPCACHE";
	public static final String LAYER2DEVICEPROPS = "LAYER2DEVICEPROPS";
	public static final String LAYER2MAPPING = "LAYER2MAPPING";
	public static final String LAYER2DIFFMAPPING = "LAYER2DIFFMAPPING";
	public static final String LAYER2PROTOCOLMAPPING = "LAYER2PROTOCOLMAPPING";
	public static final String LAYER2RADIALTREEMAPPING = "LAYER2RADIALTREEMAPPING";
	public static final String LAYER2BALLOONTREEMAPPING = "LAYER2BALLOONTREEMAPPING";
	public static final String LAYER2NODELINKMAPPING = "LAYER2NODELINKMAPPING";
	public static final String LLDPDEVICECACHE = "LLDPDEVICECACHE";
	public static final String UNIFIEDLAYER2MAPPING = "UNIFIEDLAYER2MAPPING";
	public static final String UNIFIEDMAPPROPERTIES = "UNIFIEDMAPPROPERTIES";
	
	/**
	 * Key names, stored as their own upper-case text in the same way as the table names above.
	 */
	public static final String LASTUPDATEDMAPID = "LASTUPDATEDMAPID";
	public static final String LASTUPDATEDTIME = "LASTUPDATEDTIME";
	public static final String LASTDELETEDMAPID = "LASTDELETEDMAPID";
	public static final String SYNCMAPSCOUNT = "SYNCMAPSCOUNT";
	
	
	//SNMP OID LIST 
	public static final SnmpOID IPFORWARDING = new SnmpOID(".1.3.6.1.2.1.4.1.0");
	public static final SnmpOID IPADENTADDRESS = new SnmpOID(".1.3.6.1.2.1.4.20.1.1");
	/**
	 * Three FDB column OIDs. Any code that reads results by position depends on this array order,
	 * so reordering the entries would shift those positions.
	 */
	public static final SnmpOID[] FDBOIDLIST = { new SnmpOID(".1.3.6.1.2.1.17.4.3.1.1"),
			new SnmpOID(".1.3.6.1.2.1.17.4.3.1.2"), new SnmpOID(".1.3.6.1.2.1.17.4.3.1.3") };
	//if_index,phy address, net address, net type 
	public static final SnmpOID[] IPNETOIDLIST = { new SnmpOID(".1.3.6.1.2.1.4.22.1.1"),new SnmpOID(".1.3.6.1.2.1.4.22.1.2"),
			new SnmpOID(".1.3.6.1.2.1.4.22.1.3"),new SnmpOID(".1.3.6.1.2.1.4.22.1.4") };
	/**
	 * The CDP list holds three column OIDs and the LLDP list five. The LLDP lists sit under the
	 * .1.0.8802 tree rather than under .1.3.6.1.
	 */
	public static final SnmpOID[] CDPOIDLIST = { new SnmpOID(".1.3.6.1.4.1.9.9.23.1.2.1.1.4"), new SnmpOID(".1.3.6.1.4.1.9.9.23.1.2.1.1.7"),
			new SnmpOID(".1.3.6.1.4.1.9.9.23.1.2.1.1.9") }; 
	public static final SnmpOID[] LLDPOIDLIST = { new SnmpOID(".1.0.8802.1.1.2.1.4.1.1.4"), new SnmpOID(".1.0.8802.1.1.2.1.4.1.1.5"),
			new SnmpOID(".1.0.8802.1.1.2.1.4.1.1.8"), new SnmpOID(".1.0.8802.1.1.2.1.4.1.1.9"),new SnmpOID(".1.0.8802.1.1.2.1.4.1.1.12")}; 
	public static final SnmpOID[] LLDPIPOIDLIST = { new SnmpOID(".1.0.8802.1.1.2.1.4.2.1.3"), new SnmpOID(".1.0.8802.1.1.2.1.4.2.1.2") }; 
	/**
	 * Five routing-table columns, listed in ascending column order.
	 */
	public static final SnmpOID[] IPROUTEOIDLIST = { new SnmpOID(".1.3.6.1.2.1.4.21.1.1"),new SnmpOID(".1.3.6.1.2.1.4.21.1.2"),
			new SnmpOID(".1.3.6.1.2.1.4.21.1.7"),new SnmpOID(".1.3.6.1.2.1.4.21.1.8"),new SnmpOID(".1.3.6.1.2.1.4.21.1.11")};
	
	/**
	 * Unlike the lists above, this array and the next one hold plain strings, so callers get OID
	 * text rather than SnmpOID objects.
	 */
	public static final String[] IFMAPOIDLIST = { ".1.3.6.1.2.1.2.2.1.1",".1.3.6.1.2.1.31.1.1.1.1"};
	
	public static final String[] PORTVSIFINDEXOIDLIST = { ".1.3.6.1.2.1.17.1.4.1.1",".1.3.6.1.2.1.17.1.4.1.2"};
	
	/**
	 * Layout names. The first three share their names with the RADIALTREE, BALLOONTREE and
	 * NODELINK mapping tables above; the last two are directions.
	 */
	public static final String RADIALTREE = "RadialTree";
	public static final String BALLOONTREE = "BalloonTree";
	public static final String NODELINK = "NodeLink";
	public static final String LEFTTORIGHT = "LeftToRight";
	public static final String TOPTOBOTTOM = "TopToBottom";
	/**
	 * Layout distances stored as bare ints. Their unit is left to the layout code.
	 */
	public static final int RADIALRADIUS = 200;
	public static final int BALLOONRADIUS = 80;
	public static final int DEPTHSPACE = 70;
	public static final int SIBLINGSPACE = 80;
	public static final int SUBTREESPACE = 60;
	
	public static final String RRUTTYPE = "MIMOMAX-RRU-T";
	public static final String BRUPTYPE = "MIMOMAX-BRU-P";
	public static final String RRUPTYPE = "MIMOMAX-RRU-P";
	
}
