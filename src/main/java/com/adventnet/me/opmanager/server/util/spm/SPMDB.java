/*
 * Reads switch and port data for the switch-port view from the network-management database through
 * pooled prepared statements and the persistence API. One lazily created instance registers every
 * SQL text once, in initialize, and keeps the returned statement IDs in static fields. Each query
 * method then follows the same cycle: fetch the pooled statement by ID, bind parameters, execute,
 * read or copy the rows, and hand the statement back. Most lookups take a device name or address
 * that is bound to a PARENTNODE LIKE parameter. The per-port vectors are instance state shared by
 * getSwitchData and processResult.
 */
package com.adventnet.me.opmanager.server.util.spm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;



public class SPMDB {

	/**
	 * The statement IDs are static but are assigned by the constructor, so they hold 0 until
	 * getInstance has run once.
	 */
	private static int prepareStmtForifindex = 0;

	private static int prepareStmtForSPMID = 0;

	private static int prepareStmtForSPMSwitchID = 0;

	private static int prepareStmtForSwitchDetails = 0;

	private static int prepareStmtForindexvlan= 0;

	private static int prepareStmtForSwitchPortMOID = 0;

	private static int prepareStmtTofindIfindex = 0;
        
    private static int prepareStmtswitchList = 0;
    
    private static int prepareStmtForMACVector = 0;
    
    private static int prepareStmtForSPMqueryID = 0;
    
    private static int prepareStmtForSPMallDevicequeryID = 0;
    
    private static int prepareStmtForSPMDNSQuery = 0;
    
    private static int prepareStmtuserbasedswitchList = 0;
    
    private static int prepareStmtuserbaseddeviceList = 0;
    
    private static String tableName = "ManagedObject";
    
    private static String tableNameidv = "MANAGEDOBJECTTOVENDOR";
    
    private static String tableNamev = "VENDORDETAILS";

	private static SPMDB spmdb = null;

	/**
	 * These six vectors collect one column each for getSwitchData; processResult appends to them
	 * and finally bundles them into all.
	 */
	Vector index = new Vector();

	Vector desr = new Vector();

	Vector speed = new Vector();

	Vector state = new Vector();

	Vector type = new Vector();

	Vector all = new Vector();

	/**
	 * The constructor is private, so getInstance is the only way in, and the statements are
	 * registered exactly once.
	 */
	private SPMDB() {
		initialize();
	}

	/**
	 * Each query is registered once with the relational API, and the ID it returns is the only
	 * handle the other methods use to borrow a pooled statement. The host value is bound to a LIKE
	 * parameter, so a value with no wildcard characters matches only the exact PARENTNODE.
	 */
	private void initialize() {
		
		String  queryifindex = new String("select si.IFINDEX from SnmpInterface si, IpAddress ipa,ManagedObject mo,PHYSICALPORTS pp where si.NAME=ipa.Name and ipa.PARENTNODE like ? and si.NAME=mo.NAME and pp.PORTMOID=mo.MOID " + " order by IFINDEX asc");
        prepareStmtForifindex = NmsUtil.relapi.getPreparedStatementID(queryifindex);

		String QuerySPM = new String("select NAME,MOID,DISPLAYNAME from ManagedObject where NAME=? or DISPLAYNAME=?");
		prepareStmtForSPMID = NmsUtil.relapi.getPreparedStatementID(QuerySPM);

		String switchdetailsquery = new String("Select IFINDEX,IFDESCR,IFADMINSTATUS,IFSPEED,PHYSMEDIA from SnmpInterface si ,IpAddress ipa  where si.NAME =ipa.NAME and PARENTNODE like ?");
		prepareStmtForSPMSwitchID = NmsUtil.relapi.getPreparedStatementID(switchdetailsquery);

        String queryswitch = new String("select si.IFINDEX,si.IFDESCR,si.IFADMINSTATUS,si.IFSPEED  from SnmpInterface si,IpAddress ipa, "
                                                  + "ManagedObject mo,PHYSICALPORTS pp where si.NAME=ipa.NAME and ipa.PARENTNODE like ? and si.NAME=mo.NAME and "
                                                  + "pp.PORTMOID=mo.MOID " + " order by IFINDEX asc");
        prepareStmtForSwitchDetails = NmsUtil.relapi.getPreparedStatementID(queryswitch);
            
        String indexvlanquery = new String("select distinct si.IFINDEX,spv.VLAN from SnmpInterface si,IpAddress ipa,OPMSPMVlan spv,ManagedObject mo where si.NAME=ipa.NAME and "
                                    + "ipa.PARENTNODE like ? and spv.PORTMOID=mo.MOID and si.NAME=mo.NAME");
        prepareStmtForindexvlan = NmsUtil.relapi.getPreparedStatementID(indexvlanquery);

		String queryPORTMOID = new String("select MOID from SnmpInterface si,IpAddress ipa,ManagedObject mo where si.IFINDEX=? and si.NAME=ipa.NAME and ipa.PARENTNODE  like ?  and si.NAME=mo.NAME");
		prepareStmtForSwitchPortMOID = NmsUtil.relapi.getPreparedStatementID(queryPORTMOID);

		String sqlStringTofindIfindex = new String("select si.IFINDEX from SnmpInterface si,ManagedObject mo where mo.MOID=? and si.NAME=mo.NAME");
		prepareStmtTofindIfindex = NmsUtil.relapi.getPreparedStatementID(sqlStringTofindIfindex);
        
        String queryswitchlist = new String("select OpManagerObject.NAME,DISPLAYNAME from OpManagerObject,ManagedObject,SwitchObject where SwitchObject.NAME=ManagedObject.NAME and"
                                + " ManagedObject.NAME=OpManagerObject.NAME order by DISPLAYNAME");
        prepareStmtswitchList = NmsUtil.relapi.getPreparedStatementID(queryswitchlist);
        
        String queryifmac = new String("select IFINDEX,macaddress from ManagedObject,OPMFDBTable,OPMSPMVlan,SnmpInterface,IpAddress where ManagedObject.MOID=OPMSPMVlan.PORTMOID"
                                    +" and OPMSPMVlan.id=OPMFDBTable.VLAN_ID and ManagedObject.NAME=IpAddress.NAME and IpAddress.PARENTNODE like ? and ManagedObject.NAME=SnmpInterface.NAME");
        prepareStmtForMACVector = NmsUtil.relapi.getPreparedStatementID(queryifmac);

        String query = null;

        // The MAC-to-node query depends on the server role read here, once, at construction time.
        // Role 0 returns PARENTNODE directly, while other roles join Node and alias DNSNAME as
        // PARENTNODE, so getMACIP callers read one column name either way.
        if (NmsUtil.getServerRole() == 0) {
        query = new String("select distinct i.PARENTNODE,s.PHYSADDR from IpAddress i, SnmpInterface s where i.NAME=s.NAME and s.PHYSADDR is NOT NULL and s.PHYSADDR!=''");
        } else {
        query = new String("select distinct n.DNSNAME as PARENTNODE,s.PHYSADDR from IpAddress i, SnmpInterface s,Node n where i.NAME=s.NAME and i.PARENTNODE=n.NAME and s.PHYSADDR is NOT NULL and s.PHYSADDR!=''");
        }
        prepareStmtForSPMqueryID = NmsUtil.relapi.getPreparedStatementID(query);
        
        String alldevicesquery = new String("select OpManagerObject.NAME,DISPLAYNAME from OpManagerObject,ManagedObject,TopoObject where OpManagerObject.NAME=ManagedObject.NAME and"
                                + " ManagedObject.NAME=TopoObject.NAME and ISSNMP='true' order by DISPLAYNAME");
		prepareStmtForSPMallDevicequeryID = NmsUtil.relapi.getPreparedStatementID(alldevicesquery);
        
        String dnsquery = new String("select ManagedObject.DISPLAYNAME,TopoObject.IPADDRESS from TopoObject,ManagedObject,OpManagerObject where TopoObject.NAME=ManagedObject.NAME"
                                    +" and OpManagerObject.NAME=ManagedObject.NAME");
        prepareStmtForSPMDNSQuery = NmsUtil.relapi.getPreparedStatementID(dnsquery);
        
        String userbasedsquery = new String("select distinct(GroupTable.MEMBERNAME),ManagedObject.DISPLAYNAME from GroupTable,UserGroupTable,OpManagerObject,ManagedObject,SwitchObject where GroupTable.NAME=UserGroupTable.GROUPNAME AND UserGroupTable.USERNAME=? and SwitchObject.NAME=ManagedObject.NAME  and OpManagerObject.NAME=GroupTable.MEMBERNAME and OpManagerObject.NAME=ManagedObject.NAME order by ManagedObject.DISPLAYNAME");
        prepareStmtuserbasedswitchList = NmsUtil.relapi.getPreparedStatementID(userbasedsquery);
        
        String userbaseddquery = new String("select distinct(GroupTable.MEMBERNAME),ManagedObject.DISPLAYNAME from GroupTable,UserGroupTable,OpManagerObject,ManagedObject,TopoObject where GroupTable.NAME=UserGroupTable.GROUPNAME AND UserGroupTable.USERNAME=? and OpManagerObject.NAME=GroupTable.MEMBERNAME and OpManagerObject.NAME=ManagedObject.NAME and OpManagerObject.NAME=TopoObject.Name and TopoObject.ISSNMP='true' order by DISPLAYNAME");
        prepareStmtuserbaseddeviceList = NmsUtil.relapi.getPreparedStatementID(userbaseddquery);
	
    
    }


	/**
	 * It is synchronized so that two first callers cannot each build an instance and register the
	 * statements twice.
	 */
	public static synchronized SPMDB getInstance() {
		if (spmdb == null) {
			spmdb = new SPMDB();
		}
		return spmdb;
	}

    /**
     * Stores the trimmed, non-null IFINDEX values of the device's physical ports in the context,
     * in ascending order, under SPMConstant.IFINDEX_LIST. If any step throws, nothing is stored.
     */
    public void setIndexList(DataCollectionContext dcContext) {
        
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForifindex);
        
        PreparedStatement preparedStmt = ps.getPreparedStatement();
                
        ResultSet rs = null;
        
        try {
            String  deviceName = (String) dcContext.getIpOrHost();
            preparedStmt.setString(1, deviceName);
            
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            
            List indexList = new ArrayList();
            
            while(rs.next()) {
                String index = rs.getString("IFINDEX");
                
                if(index != null) {
                    indexList.add(index.trim());
                }
            }
             
            dcContext.addKeyValue(SPMConstant.IFINDEX_LIST, indexList);
            
        } catch(Exception ee) {
			ee.printStackTrace();
		} finally {                  
            if(rs != null) {
                 try {
                    rs.close();
                 } catch(Exception e) {

                 }
            }
            // The statement goes back to the pool in finally, so a failed query does not leak it.
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        
        
    }
    
	/**
	 * Binds the same value to NAME and DISPLAYNAME, so either form of the host finds the object.
	 * When several rows match, the loop keeps the MOID of the last one, and null means no match or
	 * an error.
	 */
	public String getMOID(String hostInAction) {

		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForSPMID);

		PreparedStatement preparedStmt = ps.getPreparedStatement();
		
		ResultSet rs = null;

		String MOID = null;

		try {

			preparedStmt.setString(1, hostInAction);
			preparedStmt.setString(2, hostInAction);
			
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			while (rs.next()) {
				MOID = rs.getString("MOID");
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		} finally {
			if(rs != null) {
				 try {
					rs.close();
				 } catch(Exception e) {
                   
				 }
			}
		
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
		return MOID;
	}

	/**
	 * Returns a vector of five vectors in the order index, description, state, speed and physical
	 * media. It returns an empty vector when the device has no rows, and null when the query
	 * fails.
	 */
	public synchronized Vector getSwitchData(SNMPDCContextOPM dcContext) {

		// The vectors are instance fields of the singleton and are reset on each call; the method
		// is synchronized so that concurrent calls do not mix their rows together.
		index = new Vector();

		desr = new Vector();

		speed = new Vector();

		state = new Vector();

		type = new Vector();

		all = new Vector();
		dcContext.getIpOrHost();

		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForSPMSwitchID);

		PreparedStatement preparedStmt = ps.getPreparedStatement();
		
		int i = 0;

		Vector v = new Vector();

		ResultSet rs = null;

		try {

			String deviceName  = (String)dcContext.getIpOrHost();
			preparedStmt.setString(1, deviceName);
			rs = NmsUtil.relapi.executeQuery(preparedStmt);

			// Each call to processResult returns null until the last row, so v ends up as all. For
			// example, with three rows v goes null, null, then all.
			while (rs.next()) {
				v = processResult(rs);
			}
		} catch (Exception ee) {
			ee.printStackTrace();
			return null;
		} finally {
			if(rs != null) {
				 try {
					rs.close();
				 } catch(Exception e) {
				       
				 }
			}
		
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
		return v;
	}

	// Collects the current row; returns the combined vectors only once the last row is reached
	Vector processResult(ResultSet rs) {
		try {
			String ifindex = rs.getString("IFINDEX");
			index.add(ifindex);
			String ifdesr = rs.getString("IFDESCR");
			desr.add(ifdesr);
			int status = rs.getInt("IFADMINSTATUS");
			String ifstate = "";
			if ((status == 1)) {
				ifstate = "up";
			} else if (status == 2) {
				ifstate = "down";
			} else {
				ifstate = "testing";
			}
			state.add(ifstate);
			String ifspeed = rs.getString("IFSPEED");
			speed.add(ifspeed);
			String iftype = rs.getString("PHYSMEDIA");
			type.add(iftype);
			// Until the cursor is on the final row, null tells the caller that the bundle is not
			// ready yet.
			if (!rs.isLast()) {
				return null;
			}
			all.add(index);
			all.add(desr);
			all.add(state);
			all.add(speed);
			all.add(type);
			return all;
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return null;
	}

	/**
	 * The row is built on every call but written only when flag is false. If getMOID returns null,
	 * new Long throws, the exception is caught, and nothing is written.
	 */
	public void UpdateSwitchPort(String host, boolean flag) {
		try {
			DataObject data = new WritableDataObject();
			Row row = new Row("SwitchPortTable");
			row.set("Host", host);
			row.set("MOID", new Long(getMOID(host)));
			row.set("Added", new Boolean(true));
			if (!flag) {
				data.addRow(row);
				DataAccess.update(data);
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	/**
	 * Returns the Added flag of the first matching SwitchPortTable row. It returns false when
	 * there is no row or when the lookup throws.
	 */
	public boolean IsAlreadyAdded(String MOID) {
		try {
			DataObject addedDO = DataAccess.get("SwitchPortTable",
					new Criteria(new Column("SwitchPortTable", "MOID"), MOID, QueryConstants.EQUAL));
			OpManagerLogger.printLog(4, "Switch added Data Object" + addedDO);
			if (addedDO.isEmpty()) {
				return false;
			}
			Row addedRow = addedDO.getRow("SwitchPortTable");
			return (Boolean) addedRow.get("Added");
		} catch (Exception ee) {
			ee.printStackTrace();
			return false;
		}
	}

	// The returned ResultSet holds a copy of the rows, read before the pooled statement is handed
	// back; the caller closes it
	public ResultSet SPMVector(SNMPDCContextOPM dc) {

		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForSwitchDetails);

		PreparedStatement preparedStmt = ps.getPreparedStatement();

		ResultSet rs = null;

		try {
			String deviceName = dc.getIpOrHost();
			preparedStmt.setString(1, deviceName);
			// The rows are copied into a CachedRowSet, so they stay readable after the live result
			// set is closed and the statement returns to the pool in finally.
			CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			rows.populate(rs);
			rs.close();
			return rows;
		} catch (Exception ee) {
			System.err.println("Error in retrieving Switch Details from portobject");
			ee.printStackTrace();
			return null;
		} finally {
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
	}

	/**
	 * Builds a map from the Integer IFINDEX to a vector of VLAN strings, so a port with VLANs 10
	 * and 20 maps to [10, 20]. Rows whose VLAN is null are skipped. A non-numeric IFINDEX or VLAN
	 * throws, and the method then returns null rather than a partial map.
	 */
	public Hashtable getindexvsvlan(String host) {
		ResultSet rs = null;
		PreparedStatementWrapper ps = null;
        Hashtable hash = new Hashtable();
		Integer vlan = null;
		try {			
			ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForindexvlan);
            
			PreparedStatement preparedStmt = ps.getPreparedStatement();
            
            preparedStmt.setString(1, host);
            
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			while (rs.next()) {
				Vector vec = new Vector();
				Integer ifindex = new Integer(rs.getString(1));
                String ifIndex = ifindex.toString();
				if(rs.getString(2)!=null){
					vlan = new Integer(rs.getString(2));
				}
				else{
					vlan=null;
				}
				if(vlan==null){
					continue;
				}
				String Vlan= vlan.toString();
				// The first VLAN seen for a port creates its vector, and later rows append to the
				// vector already stored under that Integer key.
				if (hash != null
						&& hash.containsKey(ifindex)) {
					vec = (Vector) hash.get(ifindex);
					vec.add(Vlan);
					hash.remove(ifIndex);
					hash.put(ifindex, vec);
				} else {
					vec.add(Vlan);
					hash.put(ifindex, vec);
				}
			}
            
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if(rs != null) {
				 try {
					rs.close();
				 } catch(Exception e) {
				       
				 }
			}
		
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
		return hash;
	}
    
	/**
	 * Unboxes ifIndexInt when binding, so a null index throws inside the try and the method
	 * returns null. When several rows match, the MOID of the last one is returned, parsed as a
	 * Long.
	 */
	public Long getPortMOID(Integer ifIndexInt, SNMPDCContextOPM dc) {

		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForSwitchPortMOID);

		PreparedStatement preparedStmt = ps.getPreparedStatement();
		
		ResultSet rs = null;

		Long PORTMOID = null;

		try {

            preparedStmt.setInt(1, ifIndexInt);

			String deviceName  = (String)dc.getIpOrHost();
			preparedStmt.setString(2, deviceName);
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			while (rs.next()) {
				PORTMOID = new Long(rs.getString("MOID"));
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		} finally {
			if(rs != null) {
				 try {
					rs.close();
				 } catch(Exception e) {
				       
				 }
			}
		
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
		return PORTMOID;
	}

    /**
     * The port MOID is bound with setObject, so the caller's type decides the SQL type sent. The
     * result is the IFINDEX string of the last matching row, or null.
     */
    public Object getIfIndex(Object PORTMOID) {

		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtTofindIfindex);

		PreparedStatement preparedStmt = ps.getPreparedStatement();
		
		ResultSet rs = null;

		Object ifindex = null;

		try {

            preparedStmt.setObject(1, PORTMOID);
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			while (rs.next()) {
				ifindex = rs.getString("IFINDEX");
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		} finally {
			if(rs != null) {
			 try {
				rs.close();
			 } catch(Exception e) {
			       
			 }
			}
	
		NmsUtil.relapi.returnPreparedStatement(ps);
		}
		return ifindex;
	}
    
    /**
     * The pooled statement is handed back before the caller reads rs, so rs holds a copy of the
     * rows; the caller must close it. It is null if execution failed.
     */
    public ResultSet getIfMac(String hostInAction) {

		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForMACVector);

		PreparedStatement preparedStmt = ps.getPreparedStatement();
		
		ResultSet rs = null;
        try {
            preparedStmt.setString(1, hostInAction);
            CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
            ResultSet result = NmsUtil.relapi.executeQuery(preparedStmt);
            rows.populate(result);
            result.close();
            rs = rows;
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        
        
        // Any exception is caught above, so control still reaches this line and the statement is
        // returned either way.
        NmsUtil.relapi.returnPreparedStatement(ps);
        
        return rs;
            
    }
        
        /**
         * Uses the same registered statement as getIfMac but groups the rows in memory. Each
         * Integer IFINDEX maps to a vector of MAC addresses in row order, so two rows for index 5
         * give 5 mapped to [macA, macB]. On an error the method returns whatever was grouped
         * before the failure.
         */
        public synchronized Hashtable getIfIndexVsMac(String hostInAction) {

		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForMACVector);

		PreparedStatement preparedStmt = ps.getPreparedStatement();
		
		ResultSet rs = null;

                List ifIndexList = new ArrayList();
                
                Hashtable ifIndexVsMac = new Hashtable();
                
                Vector mac = new Vector();
		try {
                    preparedStmt.setString(1, hostInAction);
                    rs = NmsUtil.relapi.executeQuery(preparedStmt);

                    while(rs.next()) {
                    
                        Integer ifindex = new Integer(rs.getString("IFINDEX"));
                        String macadd = rs.getString("MACADDRESS");
                        
                        // ifIndexList records which indexes already have a vector. The first
                        // sighting creates a new vector, and later sightings append to the stored
                        // one.
                        if(ifIndexList != null && (!(ifIndexList.contains(ifindex)))) {
                            
                            if(!(ifIndexList.contains(ifindex))) {
                            
                                mac = new Vector();

                                mac.add(macadd);

                                ifIndexVsMac.put(ifindex,mac);

                                ifIndexList.add(ifindex);
                            }
                        }
                        else {
                            mac = (Vector) ifIndexVsMac.get(ifindex);
                            if(ifIndexVsMac != null) {
                                ifIndexVsMac.remove(ifindex);
                            }
                            mac.add(macadd);
                            
                            ifIndexVsMac.put(ifindex,mac);
                            
                            ifIndexList.add(ifindex);
                        }
                    }
		} catch (Exception ee) {
			ee.printStackTrace();
		} finally {
			NmsUtil.relapi.returnPreparedStatement(ps);
			try {
				if(rs != null) {
					rs.close();
				}
			} catch(Exception e) {

			}
		}
                return ifIndexVsMac;
	}
        
        /**
         * Returns a ResultSet holding a copy of the rows, or null on failure; the statement is
         * already back in the pool. Server role 0 reports the raw PARENTNODE, while other roles
         * report the Node DNSNAME under the alias PARENTNODE, so callers read the same column name
         * either way.
         */
        public ResultSet getMACIP() {
            
            // This statement has no parameters, and it returns every distinct node and
            // physical-address pair that has a non-empty address.
            PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForSPMqueryID);
            
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            
            ResultSet rs = null;
            try {
                CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
                ResultSet result = NmsUtil.relapi.executeQuery(preparedStmt);
                rows.populate(result);
                result.close();
                rs = rows;
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            
            NmsUtil.relapi.returnPreparedStatement(ps);
            
            return rs;
        }
        
        /**
         * Deletes the PHYSICALPORTS rows whose MOID column equals the given value, and logs any
         * failure instead of throwing it.
         */
        public void dropTables(String MOID) {
            try {
                Criteria crit = new Criteria(new Column("PHYSICALPORTS", "MOID"), MOID, QueryConstants.EQUAL);
                DataAccess.delete(crit);
            } catch(Exception ee) {
                ee.printStackTrace();
            }
        }
        
        /**
         * Maps each IP address to its display name, so when one address appears twice, the later
         * row overwrites the earlier one. Hashtable rejects null keys and values, so a row with a
         * null column throws, and the map collected up to that row is returned.
         */
        public Hashtable getDNSName() {
                
            PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForSPMDNSQuery);
            
            PreparedStatement preparedStmt = ps.getPreparedStatement();

            ResultSet rs = null;
            
            Hashtable DnsIpMap = new Hashtable();

            try {
                rs = NmsUtil.relapi.executeQuery(preparedStmt);
                while(rs.next()) {
                    DnsIpMap.put(rs.getString("IPADDRESS"),rs.getString("DISPLAYNAME"));
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            } finally {                  
                if(rs != null) {
                      try {
                              rs.close();
                      } catch(Exception e) {

                      }
                }

                NmsUtil.relapi.returnPreparedStatement(ps);
            }

            return DnsIpMap;
        }
}
