/*
 * Stores and reads AD authorization settings in the AD_Authorization table through DataAccess, one
 * row per AD id, filter, module and category. Group ids are Java-serialized into GROUP_ID on
 * write, and on read they come back as ITOMObjectInputStream wrappers that the caller reads the
 * object from. Across the methods, -1 means "any" for filter, module or category, but on insert a
 * -1 filter is stored as a null FILTERID. An update is a delete followed by an insert.
 */
package com.calvodex.opmanager.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ADCredentialHandler
{
    /**
     * Eagerly created shared instance; the private constructor keeps callers on getInstance.
     */
    private static ADCredentialHandler adCredentialHandler = new ADCredentialHandler();
    public static final String AD_AUTH_CONFIG_TABNAME = "AD_Authorization";

    
    private ADCredentialHandler() {
    }
    
    public static ADCredentialHandler getInstance()
    {
        return adCredentialHandler;
    }
    
    /**
     * Builds one row and persists it with DataAccess.add. A null groupIDs leaves GROUP_ID null;
     * otherwise toByteArray serializes the object and the bytes are stored as a stream.
     */
    public void addADAuthConfig(Long ad_ID, long filterID, int moduleID, int groupCategory, Object groupIDs) throws Exception
    {
        DataObject db = DataAccess.constructDataObject();
        Row devGrpRow = new Row(AD_AUTH_CONFIG_TABNAME);
        devGrpRow.set("AD_ID", ad_ID);
        devGrpRow.set("FILTERID", (filterID == -1) ? null : filterID);
        devGrpRow.set("MODULE_ID", moduleID);
        devGrpRow.set("CATEGORY", groupCategory);
        devGrpRow.set("GROUP_ID", (groupIDs == null) ? null : new ByteArrayInputStream(toByteArray(groupIDs)));
        db.addRow(devGrpRow);
        DataAccess.add(db);
        OpManagerLogger.printLog(3," Auth DObject is" + db);
    }

    /**
     * Uses standard Java serialization, so obj and everything it references must be Serializable.
     * On any failure it prints the trace and returns null instead of throwing. The return value is
     * evaluated before the finally block closes the streams.
     */
    private byte[] toByteArray(Object obj)
    {
        ByteArrayOutputStream bStream = null;
        ObjectOutputStream oStream = null;
        try
        {
            bStream = new ByteArrayOutputStream();
            oStream = new ObjectOutputStream(bStream);
            oStream.writeObject(obj);
            return bStream.toByteArray();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                if(oStream != null)
				{
					oStream.close();
				}
				if(bStream != null)
				{
					bStream.close();
				}
            }
            catch(Exception exe)
            {
                exe.printStackTrace();
            }
        }
        return null;
    }
    
    public void deleteADAuthConfig(long ad_ID, long filterId) throws Exception
    {
        deleteADAuthConfig(ad_ID,filterId,-1);
    }
    
    /**
     * AD_ID always matches, and a filterId or moduleID of -1 drops that condition. So
     * deleteADAuthConfig(7, -1, 2) removes every module-2 row of AD 7 whatever its FILTERID,
     * including rows stored with a null FILTERID.
     */
    public void deleteADAuthConfig(long ad_ID, long filterId, int moduleID) throws Exception   
    {
        Criteria adCrit = new Criteria(new Column(AD_AUTH_CONFIG_TABNAME,"AD_ID"),ad_ID,QueryConstants.EQUAL);
        if(filterId != -1) 
        {
            adCrit = adCrit.and(new Criteria(new Column(AD_AUTH_CONFIG_TABNAME,"FILTERID"),filterId,QueryConstants.EQUAL));
        }
        if(moduleID != -1) 
        {
            adCrit = adCrit.and(new Criteria(new Column(AD_AUTH_CONFIG_TABNAME,"MODULE_ID"),moduleID,QueryConstants.EQUAL));
        }
        DataAccess.delete(adCrit);
    }

    /**
     * With filterID -1 the delete clears all of the AD's rows for that module, and the insert then
     * writes one row with a null FILTERID. If the add throws, the rows already deleted are not
     * restored.
     */
    public void updateADAuthConfig(long ad_ID, long filterID, int moduleID, int groupCategory, Object groupIDs) throws Exception
    {
        deleteADAuthConfig(ad_ID, filterID, moduleID);
        addADAuthConfig(ad_ID, filterID, moduleID, groupCategory, groupIDs);
    }
    
    public HashMap getADAuthConfig(long ad_ID, long filterID, int moduleID) throws Exception
    {
        return getADAuthConfig(ad_ID,filterID,moduleID,-1);
    }
    
    /**
     * AD_ID and MODULE_ID are always matched, while FILTERID and CATEGORY are matched only when
     * not -1. Each row's CATEGORY maps to a stream over its stored group ids, or to null when none
     * were stored.
     */
    public HashMap getADAuthConfig(long ad_ID, long filterID, int moduleID, int group_category) throws Exception
    {
        HashMap result = new HashMap();
        Criteria fCrit = null;
        Criteria grCat = null;
        SelectQuery selectQry = new SelectQueryImpl(new Table(AD_AUTH_CONFIG_TABNAME));
        selectQry.addSelectColumn(new Column(AD_AUTH_CONFIG_TABNAME, "*"));
        Criteria adCrit = new Criteria(new Column(AD_AUTH_CONFIG_TABNAME, "AD_ID"), ad_ID, QueryConstants.EQUAL);
        adCrit = adCrit.and(new Criteria(new Column(AD_AUTH_CONFIG_TABNAME, "MODULE_ID"), moduleID, QueryConstants.EQUAL));
        if(filterID != -1)
        {
            fCrit = new Criteria(new Column(AD_AUTH_CONFIG_TABNAME, "FILTERID"), filterID, QueryConstants.EQUAL);
        }
        if(group_category != -1)
        {
            grCat = new Criteria(new Column(AD_AUTH_CONFIG_TABNAME, "CATEGORY"), group_category,QueryConstants.EQUAL);
        }
        // With both optional criteria the filter is ad AND (filter AND category). With only one,
        // it is appended to the AD and module criteria. With neither, those two criteria are used
        // alone.
        selectQry.setCriteria((fCrit != null) ? (grCat != null) ? adCrit.and(fCrit.and(grCat)): adCrit.and(fCrit) : (grCat != null) ? adCrit.and(grCat) : adCrit);
        DataObject dataObject = DataAccess.get(selectQry);
        Iterator iterator = dataObject.getRows(AD_AUTH_CONFIG_TABNAME);
        Row critRow = null;
        Integer category = null;
        InputStream is = null;
        while(iterator.hasNext())
        {
            critRow  = (Row) iterator.next();
            category = (Integer) critRow.get("CATEGORY");
            is = (InputStream) critRow.get("GROUP_ID");
			// Rows sharing a category overwrite each other, so only the last row read per category
			// remains.
			result.put(category, (is != null) ?  new ITOMObjectInputStream(is) : null);
        }
        return result;
    }

    public ArrayList<HashMap<Long,HashMap>> getADAuthConfig(int moduleID) throws Exception
    {
        return getADAuthConfig(moduleID,-1);
    }
    
    
    /**
     * Each row becomes its own single-entry map from AD_ID to its category, filterID and groupIds.
     * So an AD with three matching rows appears three times in the list, and a category of -1
     * matches every category.
     */
    public ArrayList<HashMap<Long,HashMap>> getADAuthConfig(int moduleID, int category) throws Exception
    {
        ArrayList<HashMap<Long,HashMap>> result = new ArrayList<>();
        SelectQuery selectQry = new SelectQueryImpl(new Table(AD_AUTH_CONFIG_TABNAME));
        selectQry.addSelectColumn(new Column(AD_AUTH_CONFIG_TABNAME, "*"));
        Criteria adCrit = new Criteria(new Column(AD_AUTH_CONFIG_TABNAME, "MODULE_ID"), moduleID, QueryConstants.EQUAL);
        if(category != -1)
        {
            adCrit = adCrit.and(new Column(AD_AUTH_CONFIG_TABNAME, "CATEGORY"), category,QueryConstants.EQUAL);
        }
        selectQry.setCriteria(adCrit);
        DataObject dataObject = DataAccess.get(selectQry);
        Iterator iterator = dataObject.getRows(AD_AUTH_CONFIG_TABNAME);
        Row critRow = null;
        InputStream is = null;
        while(iterator.hasNext())
        {
            HashMap<Long,HashMap> allADDetails = new HashMap<>();
            HashMap adDetails = new HashMap();
            critRow  = (Row) iterator.next();
            adDetails.put("category",(Integer) critRow.get("CATEGORY"));
            // Null for rows inserted with filterID -1.
            adDetails.put("filterID",(Long) critRow.get("FILTERID"));
            is = (InputStream) critRow.get("GROUP_ID");
            adDetails.put("groupIds",(is != null) ? new ITOMObjectInputStream(is) : null);
            allADDetails.put((Long)critRow.get("AD_ID"),adDetails);
            result.add(allADDetails);
        }
        return result;
    }
}
