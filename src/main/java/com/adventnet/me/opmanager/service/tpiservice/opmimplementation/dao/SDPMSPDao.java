/*
 * Stores and reads the links between local customers and probes and remote MSP accounts and sites,
 * using the persistence layer's DataAccess queries plus two raw SQL joins. It keeps two mapping
 * tables: one row per customer-to-account link in OPMSDPMSPCustomerAccountMapping, and one row per
 * probe-to-site link in OPMSDPMSPProbeSiteMapping, keyed by customer id. The read methods join
 * these tables back into customer and mapping objects. Two other tables hold the ticket settings
 * for each profile (OPMSDPMSPLogTicket) and request ids by entity, time and profile
 * (NewProcessTicket). Apart from the single shared instance, the class keeps no state, so every
 * call works straight against the database.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelList;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPMSPAccount;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPMSPSite;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.model.opmmsp.OPMMSPCustomer;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.model.opmmsp.OPMMSPProbe;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.model.opmmsp.OPMMSPSDPMSPMapping;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.itomee.OpmeeHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * DAO class for data base operations related to SDP MSP
 *
 *
 */
public class SDPMSPDao {

	/**
	 * Lazily created shared instance; the class has no other fields.
	 */
	private static SDPMSPDao dao = null;

	/**
	 * Singleton Implementation
	 * @return
	 */
	public static SDPMSPDao getInstance() {
		// Hands back the cached instance once it exists; the first caller creates it while holding
		// the class lock.
		if (dao == null) {
			synchronized (SDPMSPDao.class) {
				dao = new SDPMSPDao();
			}
		}
		return dao;
	}

	/**
	 * Deletes every customer-account row, because the delete query has no criteria; probe-site
	 * rows are left alone. Any failure is printed and rethrown as a TPIException with code 7020.
	 */
	public void removeCustomerAccountMapping() throws TPIException {
		try {
			DeleteQuery deleteQuery = new DeleteQueryImpl("OPMSDPMSPCustomerAccountMapping");
			DataAccess.delete(deleteQuery);
		} catch (Exception e) {
			e.printStackTrace();
			throw new TPIException((String) TPIConstants.SDP_MSP_ERROR_CODES
					.get("mapping_removal_failure"), 7020);
		}
	}

	/**
	 * Method to update mappings in data base
	 * @param mappingList
	 * @throws TPIException
	 */
	public void updateMappingsInDB(List<OPMMSPSDPMSPMapping> mappingList)
			throws TPIException {
		try {
			// All rows from every mapping go into this one DataObject and are written by the
			// single add below, so a failure anywhere ends in one TPIException.
			DataObject dataObject = DataAccess.constructDataObject();
			for (OPMMSPSDPMSPMapping mapping : mappingList) {

				// Null entries in the list are skipped, and they write no rows.
				if (mapping != null) {
					// One customer-account row is written per mapping.
					Row customerAccountRow = new Row("OPMSDPMSPCustomerAccountMapping");
					customerAccountRow.set("CUSTOMERID", mapping.getCustomer().getCustomerId());
					customerAccountRow.set("SDPACCOUNTID", mapping.getAccount()
							.getAccountId());
					customerAccountRow.set("SDPACCOUNTNAME", mapping
							.getAccount().getAccountName());
					dataObject.addRow(customerAccountRow);

					// Each probe-to-site entry adds one more row under the same customer id. For
					// example, a mapping with three probes writes 1 + 3 = 4 rows.
					Map<OPMMSPProbe, SDPMSPSite> mappedItems = mapping
							.getProbeSiteMap();

					Iterator<Map.Entry<OPMMSPProbe, SDPMSPSite>> i = mappedItems
							.entrySet().iterator();

					while (i.hasNext()) {
						Map.Entry<OPMMSPProbe, SDPMSPSite> pairs = i.next();

						Row probeSiteRow = new Row("OPMSDPMSPProbeSiteMapping");
						probeSiteRow.set("CUSTOMERID", mapping.getCustomer()
								.getCustomerId());
						// PROBEID is taken from the probe's getSiteId value.
						probeSiteRow.set("PROBEID", pairs.getKey().getSiteId());
						probeSiteRow.set("SDPSITEID", pairs.getValue()
								.getSiteId());
						probeSiteRow.set("SDPSITENAME", pairs.getValue()
								.getSiteName());
						dataObject.addRow(probeSiteRow);
					}
				}
			}

			// Rows are only added here; no existing rows are replaced or deleted.
			DataAccess.add(dataObject);
		} catch (Exception e) {
			e.printStackTrace();
			// The message is the mapping_update_failure text, then " . ", then the cause's
			// message.
			throw new TPIException(TPIConstants.SDP_MSP_ERROR_CODES
					.get("mapping_update_failure")
					+ " . " + e.getMessage(), 7020);
		}
	}

	/**
	 * Fetches the mapped probes for the customer
	 * @param customerId
	 * @return
	 * @throws Exception
	 */
	public List<OPMMSPProbe> getProbesMappedForCustomer(long customerId)
			throws Exception {
		// Stays empty when the customer has no mapped probes.
		List<OPMMSPProbe> probeList = new ArrayList<OPMMSPProbe>();
		try {
			// The inner join drops any mapped probe that has no RegionalServerInfo row with a
			// matching STARTID. The probe name comes from that row's NAME.
			String sql = "select map.PROBEID, ri.STARTID, ri.NAME "
					+ "FROM OPMSDPMSPProbeSiteMapping map "
					+ "JOIN RegionalServerInfo ri ON map.PROBEID=ri.STARTID where map.CUSTOMERID=?";

			ResultSet siteResultSet = null;
			try {
				PreparedStatement sourceStatement = ConnectionPool
						.getInstance().getPreparedStatement(sql);
				sourceStatement.setLong(1, customerId);
				siteResultSet = sourceStatement.executeQuery();
				while (siteResultSet.next()) {
					OPMMSPProbe probeObj = new OPMMSPProbe(siteResultSet.getLong("PROBEID"), siteResultSet.getString("NAME"));
					
					// Only in MSP central mode is a display name looked up, by probe name, through
					// OpmeeHandler.
					if (NmsUtil.isMSPCentral){
						String display_name = OpmeeHandler.getInstance().getProbeDisplayName(probeObj.getSiteName());
						probeObj.setDisplayName(display_name);
					}
					probeList.add(probeObj);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Rethrown so the outer catch can turn it into a TPIException. The finally block
				// still closes the result set, and errors while closing are only printed.
				throw e;
			} finally {
				if (siteResultSet != null) {
					try {
						siteResultSet.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Every failure, including those rethrown from the inner block, becomes code 7020 with
			// the cutomermap_fetch_failed text; the cause's message is not added.
			throw new TPIException((String) TPIConstants.SDP_MSP_ERROR_CODES
					.get("cutomermap_fetch_failed"), 7020);
		}

		return probeList;
	}

	/**
	 * Fetches the customer info and its probes from the db for displaying to
	 * the user
	 * @return
	 * @throws Exception
	 */
	public List<OPMMSPCustomer> getMappedCustomerAndProbe() throws Exception {

		// Holds one customer per customer-account row that has a matching CustomerInfo row.
		// Customers without a CustomerInfo row are left out by the join.
		List<OPMMSPCustomer> customerList = new ArrayList<OPMMSPCustomer>();
		OPMMSPCustomer customer = null;

		try {
			String sql = "select map.CUSTOMERID, ci.CUSTOMERID, ci.CUSTOMERNAME "
					+ "FROM OPMSDPMSPCustomerAccountMapping map "
					+ "JOIN CustomerInfo ci ON map.CUSTOMERID=ci.CUSTOMERID";

			ResultSet resultSet = null;
			try {
				PreparedStatement sourceStatement = ConnectionPool
						.getInstance().prepareStatement(sql);
				resultSet = sourceStatement.executeQuery();
				while (resultSet.next()) {
					long customerId = resultSet.getLong("CUSTOMERID");
					customer = new OPMMSPCustomer(customerId, resultSet
							.getString("CUSTOMERNAME"));
					// Runs one more query per customer. If it fails, its TPIException passes
					// through both catch blocks here and is wrapped again with the same text.
					List<OPMMSPProbe> probeList = getProbesMappedForCustomer(customerId);
					customer.setSites(probeList);
					customerList.add(customer);
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				if (resultSet != null) {
					try {
						resultSet.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new TPIException((String) TPIConstants.SDP_MSP_ERROR_CODES
					.get("cutomermap_fetch_failed"), 7020);
		}

		return customerList;
	}

	/**
	 * This method retrieves the mappings from the database
	 * @return
	 * @throws TPIException
	 */
	public List<OPMMSPSDPMSPMapping> getCustomerMappingsFromDB()
			throws TPIException {
		// Rebuilds the same structure that updateMappingsInDB writes: one mapping per
		// customer-account row, each with its own probe-site map.
		List<OPMMSPSDPMSPMapping> mappingList = new ArrayList<OPMMSPSDPMSPMapping>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(new Table(
					"OPMSDPMSPCustomerAccountMapping"));
			selectQuery.addSelectColumn(new Column(
					"OPMSDPMSPCustomerAccountMapping", "*"));

			DataObject dataObject = DataAccess.get(selectQuery);
			Iterator iterator = dataObject
					.getRows("OPMSDPMSPCustomerAccountMapping");
			while (iterator.hasNext()) {
				Row customerAccountRow = (Row) iterator.next();
				OPMMSPSDPMSPMapping mapping = new OPMMSPSDPMSPMapping();
				// The casts expect SDPACCOUNTID to be a Long and SDPACCOUNTNAME to be a String. A
				// value of another type ends in the TPIException below.
				SDPMSPAccount account = new SDPMSPAccount((Long) customerAccountRow
						.get("SDPACCOUNTID"), (String) customerAccountRow
						.get("SDPACCOUNTNAME"));
				// The customer is built from its id only, so the mapping carries no customer name.
				OPMMSPCustomer customer = new OPMMSPCustomer((Long) customerAccountRow
						.get("CUSTOMERID"));
				mapping.setAccount(account);
				mapping.setCustomer(customer);

				// Fetch the probe site mapping for this customer from the db
				SelectQuery query = new SelectQueryImpl(new Table(
						"OPMSDPMSPProbeSiteMapping"));
				query.addSelectColumn(new Column(
						"OPMSDPMSPProbeSiteMapping", "*"));
				// Selects only the probe-site rows that share this mapping's customer id.
				query.setCriteria(new Criteria(new Column(
						"OPMSDPMSPProbeSiteMapping", "CUSTOMERID"), customer
						.getCustomerId(), QueryConstants.EQUAL));

				DataObject mappedItemObject = DataAccess.get(query);
				Iterator itr = mappedItemObject
						.getRows("OPMSDPMSPProbeSiteMapping");
				Map<OPMMSPProbe, SDPMSPSite> probeSiteMap = new HashMap<OPMMSPProbe, SDPMSPSite>();

				while (itr.hasNext()) {
					Row mappedItemRow = (Row) itr.next();
					// The probe object holds only PROBEID. The site gets both its id and its name.
					OPMMSPProbe probe = new OPMMSPProbe((Long) mappedItemRow
							.get("PROBEID"));
					SDPMSPSite site = new SDPMSPSite((Long) mappedItemRow.get("SDPSITEID"),(String) mappedItemRow.get("SDPSITENAME"));
					probeSiteMap.put(probe, site);
				}

				mapping.setProbeSiteMap(probeSiteMap);
				mappingList.add(mapping);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The message is the mapping_fetch_failure text, then " .", then the cause's message.
			throw new TPIException(TPIConstants.SDP_MSP_ERROR_CODES
					.get("mapping_fetch_failure") + " ." + e.getMessage(),
					7020);
		}
		return mappingList;
	}

	/**
	 * Returns the properties at the time of logging ticket to identify the customer
	 * and probe
	 * @param profileId
	 * @return
	 * @throws TPIException
	 */
	public Properties getMappedCustomerForProfile(long profileId)
			throws TPIException {
		// An empty Properties object is returned when the profile has no row.
		Properties prop = new Properties();
		try {
			SelectQuery query = new SelectQueryImpl(new Table(
					"OPMSDPMSPLogTicket"));
			query.addSelectColumn(new Column("OPMSDPMSPLogTicket", "*"));
			query.setCriteria(new Criteria(new Column("OPMSDPMSPLogTicket",
					"PROFILEID"), profileId, QueryConstants.EQUAL));

			DataObject dataObject = DataAccess.get(query);
			Iterator iterator = dataObject.getRows("OPMSDPMSPLogTicket");
			// If several rows match, each one overwrites the same keys, so the last row wins. A
			// null customer or probe id becomes the text "null". A null status value makes
			// setProperty throw, which ends in the TPIException below.
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				if (row != null) {
					prop.setProperty("customerId",
							String.valueOf(row.get("CUSTOMERID")));
					prop.setProperty("probeId", String.valueOf(row
							.get("PROBEID")));
					prop.setProperty("openStatusName", (String) row.get("OPENSTATUS"));
					prop.setProperty("closeStatusName", (String) row.get("CLOSESTATUS"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new TPIException(
					"Exception while fetching the associated customer and probe for the profile "
							+ profileId, 7020);
		}
		return prop;
	}

	/**
	 * Returns the account that is mapped to the customer
	 * @param customerId
	 * @return
	 * @throws TPIException
	 */
	public Properties getMappedAccountForCustomer(long customerId)
			throws TPIException {
		// Holds accountId and accountName, or nothing when the customer has no mapping.
		Properties prop = new Properties();
		try {
			SelectQuery query = new SelectQueryImpl(new Table(
					"OPMSDPMSPCustomerAccountMapping"));
			query.addSelectColumn(new Column(
					"OPMSDPMSPCustomerAccountMapping", "*"));
			query.setCriteria(new Criteria(new Column(
					"OPMSDPMSPCustomerAccountMapping", "CUSTOMERID"),
					customerId, QueryConstants.EQUAL));

			DataObject dataObject = DataAccess.get(query);
			Iterator iterator = dataObject
					.getRows("OPMSDPMSPCustomerAccountMapping");
			// With several matching rows the last one wins. String.valueOf turns a null name into
			// "null".
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				if (row != null) {
					prop.setProperty("accountId", String.valueOf(row
							.get("SDPACCOUNTID")));
					prop.setProperty("accountName", String.valueOf(row
							.get("SDPACCOUNTNAME")));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new TPIException(
					"Exception while fetching the mapped account for the customer "
							+ customerId, 7020);
		}
		return prop;
	}

	/**
	 * Returns the site mapped for the given probe
	 * @param customerId
	 * @param probeId
	 * @return
	 * @throws TPIException
	 */
	public Properties getMappedSiteForProbe(long customerId, long probeId)
			throws TPIException {
		Properties prop = new Properties();
		try {

			SelectQuery query = new SelectQueryImpl(new Table(
					"OPMSDPMSPProbeSiteMapping"));
			query.addSelectColumn(new Column(
					"OPMSDPMSPProbeSiteMapping", "*"));
			// Filters by customer only; the probe is matched in the loop below.
			query.setCriteria(new Criteria(new Column(
					"OPMSDPMSPProbeSiteMapping", "CUSTOMERID"), customerId,
					QueryConstants.EQUAL));
			DataObject dataObject = DataAccess.get(query);

			Iterator iterator = dataObject.getRows("OPMSDPMSPProbeSiteMapping");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				if (row != null) {
					// The Long is unboxed before the compare, so a null PROBEID throws and ends in
					// the TPIException. The first matching row wins because of the break. For
					// example, with probes 10 and 11 under customer 5, asking for probe 11 returns
					// the second row's site.
					if ((Long) row.get("PROBEID") == probeId) {
						prop.setProperty("siteName", String.valueOf(row
								.get("SDPSITENAME")));
						prop.setProperty("siteId", String.valueOf(row
								.get("SDPSITEID")));
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new TPIException(
					"Exception while fetching the mapped site for the probe "
							+ probeId, 7020);
		}
		return prop;
	}

	/**
	 * Updates the mapped customer and probe site for the profile
	 * @param map
	 * @param profileIdRow
	 */
	public void updateSDPMSPNPMapping(Map<String, String> map, Row profileIdRow) {

		// Works as an upsert keyed by the PROFILEID taken from profileIdRow: if a ticket row
		// exists it is updated, otherwise a new row is inserted.
		try {
			SelectQuery query = new SelectQueryImpl(new Table(
					"OPMSDPMSPLogTicket"));
			query.addSelectColumn(new Column("OPMSDPMSPLogTicket",
					"*"));
			query.setCriteria(new Criteria(new Column("OPMSDPMSPLogTicket",
					"PROFILEID"), profileIdRow.get("PROFILEID"), QueryConstants.EQUAL));

			DataObject dataObject = DataAccess.get(query);
			// Only the first row for the profile is read and updated.
			Row row = dataObject.getRow("OPMSDPMSPLogTicket");

			if (row != null) {
				// Long.parseLong throws on a missing or non-numeric customerId or probeId. That
				// exception is caught below, and nothing is written.
				row.set("CUSTOMERID", Long.parseLong(map.get("customerId")));
				row.set("PROBEID", Long.parseLong(map.get("probeId")));
				row.set("OPENSTATUS", map.get("openStatusName"));
				row.set("CLOSESTATUS", map.get("closeStatusName"));
				dataObject.updateRow(row);
				DataAccess.update(dataObject);
			} else { // New Entries
				DataObject dataObject1 = DataAccess.constructDataObject();

				Row r = new Row("OPMSDPMSPLogTicket");
				r.set("PROFILEID", profileIdRow.get("PROFILEID"));
				r.set("CUSTOMERID", Long.parseLong(map.get("customerId")));
				r.set("PROBEID", Long.parseLong(map.get("probeId")));
				r.set("OPENSTATUS", map.get("openStatusName"));
				r.set("CLOSESTATUS", map.get("closeStatusName"));
				dataObject1.addRow(r);
				DataAccess.add(dataObject1);
			}
		} catch (Exception e) {
			// Errors are only printed; the caller gets no sign that the write failed.
			e.printStackTrace();
		}
	}

	/**
	 * Re-updates the site names in DB
	 * @param siteList
	 * @throws TPIException
	 */
	public void reUpdateSiteNames(TPIModelList<SDPMSPSite> siteList) throws TPIException{
		try{
			// Loads every probe-site row once, renames the rows in memory, and writes them all
			// back with one update at the end.
			DataObject dataObject = DataAccess.get(
					"OPMSDPMSPProbeSiteMapping", (Criteria) null);
			
			for (TPIModelInterface siteObj : siteList ) {
				SDPMSPSite site = (SDPMSPSite) siteObj;
				// Only the row that getRow returns for this site id is renamed. Sites in the list
				// that have no row are skipped.
				Row row = dataObject.getRow(
						"OPMSDPMSPProbeSiteMapping",
						new Criteria(new Column(
								"OPMSDPMSPProbeSiteMapping", "SDPSITEID"),
								site.getSiteId(),
								QueryConstants.EQUAL));
				if (row != null){
					row.set("SDPSITENAME",
							site.getSiteName());
					dataObject.updateRow(row);
				}
			}
			DataAccess.update(dataObject);
		} catch(Exception e){
			e.printStackTrace();
			throw new TPIException("Exception while refreshing the site names in data base",7020);
		}
	}
	
	/**
	 * Re-updates the account and site names in DB
	 * @param accountList
	 * @throws TPIException
	 */
	public void reUpdateAccountNames(TPIModelList<SDPMSPAccount> accountList) throws TPIException{
		try{
			// Loads every customer-account row, renames matches in memory, and writes them back
			// with one update at the end.
			DataObject dataObject = DataAccess.get(
					"OPMSDPMSPCustomerAccountMapping", (Criteria) null);
			
			for (TPIModelInterface accountObj: accountList){
				SDPMSPAccount account = (SDPMSPAccount) accountObj;
				Row row = dataObject.getRow(
						"OPMSDPMSPCustomerAccountMapping",
						new Criteria(
								new Column(
										"OPMSDPMSPCustomerAccountMapping", "SDPACCOUNTID"),
								account.getAccountId(),
								QueryConstants.EQUAL));
				if (row != null){
					row.set("SDPACCOUNTNAME", account.getAccountName());
					dataObject.updateRow(row);
					
					if(account.getSiteList() != null && !account.getSiteList().isEmpty()){
						// The nested call loads and writes the probe-site table through its own
						// DataObject. Site names are therefore saved before the account names
						// below, and they stay saved even if the account update later fails.
						reUpdateSiteNames(account.getSiteList());
					}
				}
			}
			// A failure here, or a TPIException from the nested site update, is rethrown with this
			// method's own message.
			DataAccess.update(dataObject);
		} catch(Exception e){
			e.printStackTrace();
			throw new TPIException("Error while refreshing the account and site names in database",7020);
		}
	}

	/**
	 * Returns the requestID mapped to the given entity, time and profile ID
	 * @param entity
	 * @param time
	 * @param profileId
	 * @return
	 */
	public long getRequestId(String entity, long time, long profileId) {
		// Returns 0 when no row matches or when the query fails. When several rows match, the last
		// row's ID is returned.
		long requestId = 0;
		try {
			SelectQuery query = new SelectQueryImpl(
					new Table("NewProcessTicket"));
			query.addSelectColumn(new Column(
					"NewProcessTicket", "*"));
			// All three conditions must hold: same entity, same time and same profile.
			query.setCriteria(new Criteria(new Column("NewProcessTicket",
					"ENTITY"), entity, QueryConstants.EQUAL).and(new Criteria(
					new Column("NewProcessTicket", "TIME"), time,
					QueryConstants.EQUAL))
					.and(new Criteria(new Column("NewProcessTicket",
							"PROFILEID"), profileId, QueryConstants.EQUAL)));

			DataObject dataObject = DataAccess.get(query);
			Iterator iterator = dataObject.getRows("NewProcessTicket");
			while (iterator.hasNext()) {
				Row requestIDRow = (Row) iterator.next();
				if (requestIDRow != null) {
					requestId = (Long) requestIDRow.get("ID");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return requestId;
	}

	/**
	 * Maps the requestID to the entity, time and profile ID
	 * @param requestID
	 * @param probeName
	 * @param time
	 * @param profileId
	 */
	public void addRequestDetailsTODB(long requestID, String probeName,
			long time, long profileId) {
		try {
			DataObject dataObject = DataAccess.constructDataObject();
			// Writes exactly one row. Any error, such as a rejected duplicate, is only printed.
			Row requestIDRow = new Row("NewProcessTicket");

			requestIDRow.set("ENTITY", probeName);
			requestIDRow.set("TIME", time);
			requestIDRow.set("ID", requestID);
			requestIDRow.set("PROFILEID", profileId);
			dataObject.addRow(requestIDRow);
			DataAccess.add(dataObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the request ID entry from DB
	 * @param requestID
	 */
	public void removeExistingRequestIDMapping(long requestID) {
		try {
			// Removes every row carrying this request id, whatever its entity, time or profile.
			DeleteQuery query = new DeleteQueryImpl("NewProcessTicket");
			query.setCriteria(new Criteria(
					new Column("NewProcessTicket", "ID"), requestID,QueryConstants.EQUAL));
			DataAccess.delete(query);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the stored name of the first customer-account row with this account id. Returns ""
	 * when no row matches or when the lookup fails.
	 */
	public String getAccountNameFromId(long accountId){
		String accountName = "";
		try{
			SelectQuery query = new SelectQueryImpl(new Table("OPMSDPMSPCustomerAccountMapping")); 
			query.addSelectColumn(new Column("OPMSDPMSPCustomerAccountMapping", "*"));
			query.setCriteria(new Criteria(new Column("OPMSDPMSPCustomerAccountMapping","SDPACCOUNTID"), accountId, QueryConstants.EQUAL));
			
			DataObject dataObject = DataAccess.get(query);
			Row acctRow = dataObject.getRow("OPMSDPMSPCustomerAccountMapping");
			if(acctRow != null){
				accountName = (String) acctRow.get("SDPACCOUNTNAME");
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		return accountName;
	}
	
	/**
	 * Returns the stored name of the first probe-site row with this site id. Returns "" when no
	 * row matches or when the lookup fails.
	 */
	public String getSiteNameFromId(long siteId){
		String siteName = "";
		try{
			SelectQuery query = new SelectQueryImpl(new Table("OPMSDPMSPProbeSiteMapping")); 
			query.addSelectColumn(new Column("OPMSDPMSPProbeSiteMapping", "*"));
			query.setCriteria(new Criteria(new Column("OPMSDPMSPProbeSiteMapping","SDPSITEID"), siteId, QueryConstants.EQUAL));
			
			DataObject dataObject = DataAccess.get(query);
			Row siteRow = dataObject.getRow("OPMSDPMSPProbeSiteMapping");
			if(siteRow != null){
				siteName = (String) siteRow.get("SDPSITENAME");
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		return siteName;
	}

}
