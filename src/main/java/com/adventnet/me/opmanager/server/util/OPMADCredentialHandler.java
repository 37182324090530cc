/*
 * Keeps, for each Active Directory domain and filter, a list of business view ids, stored through
 * ADCredentialHandler with category 1 and the OPM code. Writes start from a parameter map whose
 * "OPMADResources" entry carries "BvIds", "operation" and "privilege". updateOPMADDomainProps
 * flattens it, and doWithOPMADResources either adds a config or deletes and re-adds it. Reads
 * deserialize the stored values as Long arrays, merge them, and mark matching rows from a business
 * view query as checked. The static isSelectedGroups flag is shared state that each read resets.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.ADCredentialHandler;
import com.calvodex.opmanager.server.ADScopeHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class OPMADCredentialHandler implements ADScopeHandler{
	
	public static final int OPM = 6;
	/**
	 * Public and static, so every caller and thread shares this flag; it is set to false at the
	 * start of each read and set to true when a stored entry has a stream.
	 */
	public static boolean isSelectedGroups = false;
	private static OPMADCredentialHandler opmAdCredentialHandler = null;
	
	/**
	 * Lazy singleton; synchronized so concurrent first calls still create one instance.
	 */
	public static synchronized OPMADCredentialHandler getInstance(){
		
		if (opmAdCredentialHandler == null) {
			opmAdCredentialHandler = new OPMADCredentialHandler();
	    }
	    return opmAdCredentialHandler;
	}

	@Override
	public void addADAuthConfig(Map paramsMap, long domainId, List filterIds) throws Exception {
		
		if (filterIds != null) {
			Iterator groups = filterIds.iterator();
			while (groups.hasNext()) {
				long filterId = ((Long) groups.next()).longValue();
				updateOPMADDomainProps((HashMap)paramsMap.get("OPMADResources"), domainId, filterId);
			}
		} else if (((Integer)paramsMap.get("loginType")).intValue() == 1) {
			updateOPMADDomainProps((HashMap)paramsMap.get("OPMADResources"), domainId, -1L);
		}
	}

	@Override
	public void updateADAuthConfig(Map paramsMap, long domainId, long filterID) throws Exception {

		HashMap<String,Object>devMap = (HashMap)paramsMap.get("OPMADResources");		
		updateOPMADDomainProps((HashMap)devMap, domainId, filterID);
	}
	
	/**
	 * When nothing is stored the id array is null, so every business view is returned with none
	 * checked.
	 */
	public List getDomainGroup(Long domainID,long filterID) throws Exception {
		Long[] devIDs=getOPMADAuthConfig(domainID.longValue(),filterID);
		List<Properties> bvList=getAllDomainSpecBusinessView(devIDs);
		return bvList;
		
	}

	public void updateOPMADGroups(Map paramsMap,long domainId,long filterID) throws Exception{
		HashMap<String,Object>devMap = (HashMap)paramsMap.get("OPMADResources");		
		updateOPMADDomainProps((HashMap)devMap, domainId, filterID);
	}
	
	/**
	 * The domain and filter ids are boxed to Long here, which is what the Long casts in
	 * doWithOPMADResources rely on.
	 */
	public void updateOPMADDomainProps(Map props, long domainId, long filterID) throws Exception {
		LinkedHashMap map = new LinkedHashMap();
		map.put("BvIds", props.get("BvIds"));

		String operation = (String)props.get("operation");

		map.put("filterID", filterID);
		map.put("privilege", props.get("privilege"));
		map.put("AD_ID", domainId);

		// operation must be non-null. Any value other than modify or add sets neither flag, so
		// doWithOPMADResources then does nothing.
		if (operation.equalsIgnoreCase("modify"))
		{
			map.put("editField", "true");
		}
		else if (operation.equalsIgnoreCase("add"))
		{
			map.put("addField", "true");
		}

		doWithOPMADResources(map);
	}
	
	public void doWithOPMADResources(HashMap devMap) throws  Exception
	{
		Long[] bvIds = (Long[])devMap.get("BvIds");
		
		// getIdArray turns an empty array into null. With {} and "modify", the old config is
		// deleted and nothing is added, which leaves the filter with no views.
		if ("true".equalsIgnoreCase((String)devMap.get("addField")) ){
			
			OPMADCredentialHandler.getInstance().addOPMADAuthConfig((Long)devMap.get("AD_ID"), (Long)devMap.get("filterID"), getIdArray(bvIds));
		}
		else if ("true".equalsIgnoreCase((String)devMap.get("editField")))
		{
			OPMADCredentialHandler.getInstance().updateOPMADAuthconfig((Long)devMap.get("AD_ID"), (Long)devMap.get("filterID"), getIdArray(bvIds));
		}

	}
	
	public void addOPMADAuthConfig(long domainID, long filterID, Long[] bvIds) throws Exception
	{
		
		if (bvIds != null)
		{
			ADCredentialHandler.getInstance().addADAuthConfig(domainID, filterID, 1, OPM, bvIds);
		}
	}
	
	/**
	 * Merges every stored array in HashMap iteration order; for example, entries holding [1,2] and
	 * [3] give [1,2,3]. Returns null when no details are stored.
	 */
	public Long[] getOPMADAuthConfig(long domainID, long filterID) throws Exception {
		Long[] bvIds = null;
		HashMap BvGroups = getOPMADAuthConfig(ADCredentialHandler.getInstance().getADAuthConfig(domainID, filterID, 1));
		ArrayList<Long> bvList=null;
		if(BvGroups != null) {
			bvList = new ArrayList<Long>();
			Iterator it = BvGroups.entrySet().iterator();			
			while (it.hasNext()) { 
				Map.Entry pair = (Map.Entry)it.next();				
				Long[] bvOneArr = (Long[]) pair.getValue();				
				bvList.addAll(Arrays.asList(bvOneArr));
			}
			
		}
		return  (bvList != null) ? bvList.toArray(new Long[0]):null;
	}
	
	/**
	 * Returns the same array, not a copy, or null when it is null or empty.
	 */
	private Long[] getIdArray(Long[] devIdArr){
	
		if ((devIdArr != null) && (devIdArr.length >= 1))
		{
			return devIdArr;
		}
		return null;

	}
		
	public void updateOPMADAuthconfig(long domainID, long filterID, Long[] bvIds) throws Exception {
		// The delete comes first, so the add replaces the whole config rather than merging with
		// it.
		ADCredentialHandler.getInstance().deleteADAuthConfig(domainID, filterID);
		addOPMADAuthConfig(domainID, filterID, bvIds);
	}
	
	/**
	 * Each value in adDetails must be an ITOMObjectInputStream holding a Long array. The result
	 * maps the same keys to the decoded arrays, or is null when adDetails is empty.
	 */
	private HashMap getOPMADAuthConfig(HashMap adDetails)
    throws Exception
  {
    OPMADCredentialHandler.isSelectedGroups = false;
    HashMap BvGroups = null;
    if (!adDetails.isEmpty()) {
      BvGroups = new HashMap();
      ITOMObjectInputStream obIn = null;
      Iterator it = adDetails.entrySet().iterator();
      while (it.hasNext()) {
        try
        {
          Map.Entry pair = (Map.Entry)it.next();
          obIn = (ITOMObjectInputStream)pair.getValue();
          String[] classNameArr = { Long.class.getName(), Number.class.getName() };
          obIn.setClassName(classNameArr);
          BvGroups.put(pair.getKey(), obIn != null ? (Long[])obIn.readObject() : null);
          if (obIn != null) {
            OPMADCredentialHandler.isSelectedGroups = true;
          }
        }
        finally
        {
          if (obIn != null) {
            // Closing in finally on each pass releases every stream even when readObject throws.
            obIn.close();
          }
        }
      }
      if (adDetails.size() <= 0) {
        OPMADCredentialHandler.isSelectedGroups = false;
      }
    }
    return BvGroups;
  }

	/**
	 * Joins every business view with MapDB on NAME. Each row becomes Properties holding name and
	 * displayName, plus checked=true when its ID is in bvIds. Errors are printed, and whatever
	 * rows were collected so far are returned.
	 */
	public List getAllDomainSpecBusinessView(Long[] bvIds){
		List bvList = new ArrayList();
		ResultSet rs = null;
		Statement stmt = null;
		Connection conn = null;
		try{
		List bvs;
		if(bvIds != null){
			bvs = Arrays.asList(bvIds);
		}else
		{
			bvs = new ArrayList();
		}
	
		  
		String query = "SELECT BusinessViewDetails.ID,BusinessViewDetails.GROUPNAME as BVNAME,MapDB.LABEL FROM BusinessViewDetails inner join MapDB on MapDB.NAME=BusinessViewDetails.NAME";
			Properties prop;
			conn = RelationalAPI.getInstance().getConnection();
	        stmt=conn.createStatement();
			rs = stmt.executeQuery(query);
			while (rs.next()) {								
				prop = new Properties();
				prop.put("name",rs.getString("BVNAME"));
				prop.put("displayName", rs.getString("LABEL"));
				
				long id = rs.getLong("ID");
				// Works because bvIds holds Long values, and Long equality compares values.
				if(bvs.contains(new Long(id))){
					prop.put("checked", true);
				}
				bvList.add(prop);
				
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		finally{
			try{
				 if (rs != null) {
			          rs.close();
			        }
			        if (stmt != null) {
			          stmt.close();
			        }
			        if (conn != null) {
			          conn.close();
			        }
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		return bvList;
	}
	
	/**
	 * bvIds must be non-null. One mapping row per id is built, and all of them go to persistence
	 * in a single add call.
	 */
	public void associateBV(java.lang.Long userId ,boolean isAdmin,Long[] bvIds) throws Exception{
		

			DataObject obj = DataAccess.constructDataObject();
			int len = bvIds.length;
			for(int i=0;i<len;i++)
			{
				Row r = new Row("USERTOBUSINESSVIEWMAPPINGS");
				r.set("LOGIN_ID",userId);
				r.set("BV_ID",bvIds[i]);
				obj.addRow(r);
			}
			MickeyLiteUtil.getPersistence().add(obj);
		
	}
	
	public void removeDeletedBV(long bvId) throws Exception{
        ITOMObjectInputStream obIn = null;
        try{
        // Each list element maps an AD id to its detail map. That map holds a "groupIds" stream,
        // an Integer "category" and an optional Long "filterID".
        ArrayList<HashMap<Long,HashMap>> allBVs = ADCredentialHandler.getInstance().getADAuthConfig(1);
           
        for (HashMap<Long,HashMap> entry : allBVs) {
        entry.entrySet().iterator();
    	for (Map.Entry<Long,HashMap> pair : entry.entrySet()) {
        long ad_id = pair.getKey().longValue();
        HashMap details = pair.getValue();

        obIn = (ITOMObjectInputStream)details.get("groupIds");
        String[] classNameArr = { Long.class.getName(), Number.class.getName() };
        obIn.setClassName(classNameArr);
        Long[] bvIds = obIn != null ? (Long[])obIn.readObject() : null;
        Integer category = (Integer)details.get("category");
        Long filterId = (Long)details.get("filterID");
        if(bvIds != null){
            List<Long> bvIDlist = new ArrayList<Long>(Arrays.asList(bvIds));
            // The long argument is boxed to Long because remove(int) would need a narrowing
            // conversion. So this removes the first matching value, not an index.
            bvIDlist.remove(bvId);
            bvIds = bvIDlist.toArray(new Long[0]);
            if (filterId == null) {
              // A missing filter is written back as -1, the same value addADAuthConfig uses when
              // no filters are given.
              filterId = Long.valueOf(-1L);
            }
            ADCredentialHandler.getInstance().updateADAuthConfig(ad_id, filterId.longValue(), 1, category.intValue(), bvIds);
                
        }
       }

        }
        }
        finally{
        if (obIn != null) {
            obIn.close();
          }
        }
	}

}
