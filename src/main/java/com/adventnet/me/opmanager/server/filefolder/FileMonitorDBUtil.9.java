package com.adventnet.me.opmanager.server.filefolder;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads and shapes file and folder monitor data (rearm values, templates, device associations) for
 * the edit pages and for association from monitor profiles.
 */
public class FileMonitorDBUtil {

    /**
     * This method is called to fetch DataObject of threshold for edit option and store them to generate the html page in edit option.
     * @return HashMap
     */
    public  Map getFileMonitorRearm(DataObject editDO)throws Exception {
		Map toReturn = new HashMap();
		String RearmValueFS = null;
		String RearmMTypeFS = null;
		String RearmValueFA = null;
		String RearmMTypeFA = null;

		Iterator itrCommonRearm = editDO.getRows("COMMONREARMVALUES");
		while (itrCommonRearm.hasNext()) {
			Row commonRearmRow = (Row) itrCommonRearm.next();
			int choice = 0;
			long commonRearmID = Long.parseLong(commonRearmRow.get("COMMONREARMID").toString());
			// The threshold instance name decides which map keys this row fills; any row whose
			// instance is neither FileSize nor FileAge keeps choice 0 and is skipped.
			String strInstance = FileMonitorDBUtil.getInstance().getCommonThresholdInstance(commonRearmID);
			if (strInstance.equals("FileSize")) {
				choice = 2;
			}
			if (strInstance.equals("FileAge")) {
				choice = 3;
			}
			switch (choice) {
			case 2:
				// Rows with the "!=" rearm condition are left out, so no rearm keys are put for
				// them and the edit page gets no value for that measure.
				if (!((String) commonRearmRow.get("REARMCONDITION")).equals("!=")) {
					RearmMTypeFS = (String) commonRearmRow.get("REARMUNITS");
					toReturn.put("filesizeRearmMeasureType", RearmMTypeFS);
					// The stored rearm value is passed back through restoreConversionData with its
					// own units, so the page shows it in the units the user chose and not in the
					// stored form.
					RearmValueFS =FileMonitorUtil.restoreConversionData((Double) commonRearmRow.get("REARMVALUES"), "FileSize", (String) commonRearmRow.get("REARMUNITS")).toString();
					toReturn.put("fileSizeRearmVal", RearmValueFS);
				}
				break;
			case 3:
				// If several FileAge rows pass this check, the last one read wins, because each
				// put replaces the same keys.
				if (!((String) commonRearmRow.get("REARMCONDITION")).equals("!=")) {
					RearmMTypeFA = (String) commonRearmRow.get("REARMUNITS");
					toReturn.put("fileageRearmMeasureType", RearmMTypeFA);
					RearmValueFA = FileMonitorUtil.restoreConversionData((Double) commonRearmRow.get("REARMVALUES"), "FileAge", (String) commonRearmRow.get("REARMUNITS")).toString();
					toReturn.put("fileAgeRearmVal", RearmValueFA);
				}
			}
		}
		return toReturn;
	}
    /*This method is called to fetch DataObject of threshold for edit option and store them to generate the html page in edit option.
	 * The values of the threshold fetched from this method is used to rearm measure. */
    public Map getFolderMonitorRearm(DataObject editDO) throws Exception {
	Map toReturn = new HashMap();
	String RearmValueFS = null;
	String RearmMTypeFS = null;
	String RearmValueFC = null;
	String RearmTypeFC = null;
	String RearmValueFAt = null;
	String RearmMTypeFAt = null;
	String RearmValueFSt = null;
	String RearmMTypeFSt = null;

		Iterator itrCommonRearm = editDO.getRows("COMMONREARMVALUES");
		while(itrCommonRearm.hasNext()) {
			Row commonRearmRow = (Row)itrCommonRearm.next();
			int choice = 0;
			long commonRearmID = Long.parseLong(commonRearmRow.get("COMMONREARMID").toString());
			// The instance name picks the case: FolderSize is 2, FileCount is 3, FileSize is 5 and
			// FileAge is 6. FileSize and FileAge here fill the "filter" keys, kept apart from the
			// folder-level size keys.
			String strInstance = FileMonitorDBUtil.getInstance().getCommonThresholdInstance(commonRearmID);
			if(strInstance.equals("FolderSize"))
			{
				choice = 2;
			}
			if(strInstance.equals("FileCount"))
			{
				choice = 3;
			}
			if(strInstance.equals("FileSize"))
			{
				choice = 5;
			}
			if(strInstance.equals("FileAge"))
			{
				choice = 6;
			}
			switch(choice) {
			case 2:
				if(!((String)commonRearmRow.get("REARMCONDITION")).equals("!=")) {
					RearmMTypeFS = (String)commonRearmRow.get("REARMUNITS");
					toReturn.put("folderSizeRearmMeasureType", RearmMTypeFS);
					RearmValueFS = FileMonitorUtil.restoreConversionData((Double)commonRearmRow.get("REARMVALUES"), "FolderSize", (String)commonRearmRow.get("REARMUNITS")).toString();
					toReturn.put("folderSizeRearmVal", RearmValueFS);
				}
			break;

			case 3:
				if(!((String)commonRearmRow.get("REARMCONDITION")).equals("!="))
				{
					// For file count, the rearm condition itself is put in the map as the type,
					// because a count has no units to convert.
					RearmTypeFC = (String)commonRearmRow.get("REARMCONDITION");
					toReturn.put("fileCountRearmType", RearmTypeFC);
					// Going through Double.toString before BigDecimal keeps the decimal form shown
					// by the double and not its exact binary value. The rounding mode 1 in
					// setScale(0, 1) is ROUND_DOWN, so 12.9 gives "12".
					BigDecimal value = new BigDecimal(Double.toString(((Double)commonRearmRow.get("REARMVALUES")).doubleValue()));
					RearmValueFC = value.setScale(0, 1).toString();
					toReturn.put("fileCountRearmVal", RearmValueFC);
				}
				break;

			case 5:
				if(!((String)commonRearmRow.get("REARMCONDITION")).equals("!="))
				{
					RearmMTypeFSt = (String)commonRearmRow.get("REARMUNITS");
					toReturn.put("filterFileSizeRearmMeasureType", RearmMTypeFSt);
					RearmValueFSt = FileMonitorUtil.restoreConversionData((Double)commonRearmRow.get("REARMVALUES"), "FileSize", (String)commonRearmRow.get("REARMUNITS")).toString();
					toReturn.put("filterFileSizeRearmVal", RearmValueFSt);
				}
				break;

			case 6:
				if(!((String)commonRearmRow.get("REARMCONDITION")).equals("!="))
				{
					RearmMTypeFAt = (String)commonRearmRow.get("REARMUNITS");
					toReturn.put("filterFileageRearmMeasureType", RearmMTypeFAt);
					RearmValueFAt = FileMonitorUtil.restoreConversionData((Double)commonRearmRow.get("REARMVALUES"), "FileAge", (String)commonRearmRow.get("REARMUNITS")).toString();
					toReturn.put("filterFileAgeRearmVal", RearmValueFAt);
				}
				break;

			default:
				break;
			}
		}

		return toReturn;
	}
    /**
	 * This method is called to fetch DataObject of template-details under filemonitor-folder edit option 
	 * and store them to display the all the templates in edit option in map-settings-device->filemonitor.folder.
	 * @return HashMap
	 */

    public Map showFolderMonitorsTempDetails(HttpServletRequest request) throws Exception {
	Map responseMap;
	List dispFolderTemp;
	Map temMap;
	String forwardpage;
		responseMap = new HashMap();
		dispFolderTemp = new ArrayList();
		temMap = new HashMap();
		temMap.put("monitorType", "FOLDER");
		forwardpage = null;
		try {
			// Only templates of monitor type FOLDER are asked for; the FILE page builds the same
			// kind of list with the key "FILE".
			DataObject foldertemplatesDO = FileMonitorDBUtil.getInstance().getTemplateDetails(temMap);
			if(!foldertemplatesDO.isEmpty()){
			Iterator itr = foldertemplatesDO.getRows("filemonitortemplates");
			while(itr.hasNext()){
			Row templateRow = (Row)itr.next();
			Properties prop = new Properties();
			prop.setProperty("templateId", ((Long)templateRow.get("filefoldermonitorid")).toString());
			prop.setProperty("templateName", (String)templateRow.get("templatename"));
			prop.setProperty("description", (String)templateRow.get("description"));
				// An empty description is swapped for the localised "No Description" text. A null
				// description would throw here, and the catch below would then return the map with
				// none of its keys set.
				if(((String)templateRow.get("description")).length() 
				== 0) {
					prop.setProperty("description", NmsUtil.GetString("No Description"));
				} else {
					prop.setProperty("description", (String)templateRow.get("description"));
				}

					Iterator protocolItr = null;
					// Only the first foldermonitors row whose id matches the template is used for
					// the path and protocol. Protocol id 3 is shown as WMI and 2 as CLI; for any
					// other id, no protocol property is set.
					if((protocolItr = foldertemplatesDO.getRows("foldermonitors", new Criteria(new Column("foldermonitors", "foldermonitorid"), templateRow.get("filefoldermonitorid").toString(), 0))).hasNext()){

					Row proRow = (Row)protocolItr.next(); 
					long protocolId = ((Long)proRow.get("protocolid")).longValue();
					prop.setProperty("folderPath", (String)proRow.get("folderpath"));
					if(protocolId == 3L){
						prop.setProperty("protocol", "WMI");
					}else if(protocolId == 2L){
						prop.setProperty("protocol", "CLI");
						}
				}

					String deviceCnt = FileMonitorDBUtil.getInstance().deviceCountForTemplate((Long)templateRow.get("filefoldermonitorid")); 
					// A null count is shown as "-" so the page always gets a value for devicesCnt.
					if( deviceCnt != null){
						prop.setProperty("devicesCnt", deviceCnt);
					}else{
						prop.setProperty("devicesCnt", "-");
					}
					// Only the device snapshot page asks whether each template is already tied to
					// the device named by the "devicename" parameter.
					if(request.getParameter("mainpage") != null && request.getParameter("mainpage").equalsIgnoreCase("snapshot")){
					Long alreadyAssocId = getDeviceBasedMonitors( 
						Long.parseLong(templateRow.get("filefoldermonitorid").toString()),
						MODBUtil.getInstance().getMoID(request.getParameter("devicename")));
					if(alreadyAssocId != null)
						prop.setProperty("alreadyAssociated", "true");
					else
						prop.setProperty("alreadyAssociated", "false");
				}

				dispFolderTemp.add(prop);
			}
		}
		// The keys dtlsFolderTemp, monitorType and tempHeading are put only when no exception
		// happens; on any failure the method still returns, with a map that may be empty.
		responseMap.put("dtlsFolderTemp", dispFolderTemp);
		responseMap.put("monitorType", "FOLDER");
		responseMap.put("tempHeading",NmsUtil.GetString("webclient.map.foldermonitor.templates.heading"));
		if(request.getParameter("mainpage") != null && request.getParameter("mainpage").equalsIgnoreCase("snapshot")){
		responseMap.put("deviceName", request.getParameter("devicename"));
	}

		} catch(Exception e) {
			e.printStackTrace();
		}
		return responseMap;
	}

    /**
	 * This method is called to fetch DataObject of template-details under filemonitor-file edit option 
	 * and store them to display the all the templates in edit option in map-settings-device->filemonitor.file
	 * @return HashMap
	 */

    public  Map showFileMonitorsTempDetails(HttpServletRequest request)throws Exception {
		List dispFileTemp = new ArrayList();
		Map responseMap = new HashMap();
		Map temMap = new HashMap();
		temMap.put("monitorType", "FILE");
		String forwardpage = null;
		try {
			// This does the same as showFolderMonitorsTempDetails, but for FILE templates, the
			// filemonitors table and the filePath property.
			DataObject filetemplatesDO = FileMonitorDBUtil.getInstance().getTemplateDetails(temMap);
			if(!filetemplatesDO.isEmpty()){
			Iterator itr = filetemplatesDO.getRows("filemonitortemplates");
			while(itr.hasNext()) {
			Row templateRow = (Row)itr.next();
			Properties prop = new Properties();
			prop.setProperty("templateId", ((Long)templateRow.get("filefoldermonitorid")).toString());
			prop.setProperty("templateName", (String)templateRow.get("templatename"));
				if(((String)templateRow.get("description")).length() 
					 == 0) {
				prop.setProperty("description", NmsUtil.GetString("No Description"));
				} else {
				prop.setProperty("description", (String)templateRow.get("description"));
				}
				Iterator protocolItr = null;
				if((protocolItr = filetemplatesDO.getRows("filemonitors", new Criteria(new Column("filemonitors", "filemonitorid"), templateRow.get("filefoldermonitorid").toString(), 0))).hasNext()){
				Row proRow = (Row)protocolItr.next();
				long protocolId = ((Long)proRow.get("protocolid")).longValue();
				prop.setProperty("filePath", (String)proRow.get("filepath"));
				if(protocolId == 3L){
					prop.setProperty("protocol", "WMI");
				}else if(protocolId == 2L){
					prop.setProperty("protocol", "CLI");
				}
			}

				String deviceCnt = FileMonitorDBUtil.getInstance().deviceCountForTemplate((Long)templateRow.get("filefoldermonitorid"));
				if(deviceCnt != null) 
				prop.setProperty("devicesCnt", deviceCnt);
				else
				prop.setProperty("devicesCnt", "-");
				if(request.getParameter("mainpage") != null && request.getParameter("mainpage").equalsIgnoreCase("snapshot"))
				{
					Long alreadyAssocId = getDeviceBasedMonitors(Long.parseLong(templateRow.get("filefoldermonitorid").toString()), MODBUtil.getInstance().getMoID(request.getParameter("devicename")));
					if(alreadyAssocId != null)
					prop.setProperty("alreadyAssociated", "true");
					else
					prop.setProperty("alreadyAssociated", "false");
				}

				dispFileTemp.add(prop);
			}
		}
		responseMap.put("dtlsFileTemp", dispFileTemp);
		responseMap.put("monitorType", "FILE");
		responseMap.put("tempHeading",NmsUtil.GetString("webclient.map.filemonitor.templates.heading"));
		if(request.getParameter("mainpage") != null && request.getParameter("mainpage").equalsIgnoreCase("snapshot"))
		{
                // Here, unlike the folder method, the device name goes on the request as an
                // attribute and not into the returned map.
                request.setAttribute("deviceName", request.getParameter("devicename"));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return responseMap;
	}
     
    /**
	 * This method is called to get the list of MOIDs where there are minimum
	 * one filemonitor associated
	 * @return List
	 */

    public List getMoidListOfDevicesWithFileMonitors() {
	List toReturn;
	toReturn = new ArrayList();
		try{
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("filemonitorsvsmoid"));
			sqi.addSelectColumn(new Column("filemonitorsvsmoid", "*"));
			// The join with type 2 keeps only mapping rows that have a matching filemonitors row,
			// so device ids tied only to folder monitors are left out.
			sqi.addJoin(new Join("filemonitorsvsmoid", "filemonitors", new String[] {"filefoldermonitorid"}, new String[] {"filemonitorid"}, 2));
			DataObject fmDO = DataAccess.get(sqi);
			Iterator it = fmDO.getRows("filemonitorsvsmoid");
			while(it.hasNext()){
				Row row = (Row)it.next();
				Long deviceId = (Long)row.get("deviceid");
				// A device with several file monitors shows up once; the list keeps the order of
				// first sight. The contains check is linear, so the whole loop is quadratic in row
				// count.
				if(!toReturn.contains(deviceId))
					toReturn.add(deviceId);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return toReturn;
	}


    /**
	 * This method is called to get the list of MOIDs where there are minimum
	 * one foldermonitor associated
	 * @return List
	 */

    public List getMoidListOfDevicesWithFolderMonitors() {
	List toReturn;
		toReturn = new ArrayList();
		try {
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("filemonitorsvsmoid"));
			sqi.addSelectColumn(new Column("filemonitorsvsmoid", "*"));
			// This joins on foldermonitors in place of filemonitors; otherwise it matches the file
			// version, duplicate removal included.
			sqi.addJoin(new Join("filemonitorsvsmoid", "foldermonitors", new String[] {
				"filefoldermonitorid"
			}, new String[] {
				"foldermonitorid"
			}, 2));
			DataObject fmDO = DataAccess.get(sqi);
			Iterator it = fmDO.getRows("filemonitorsvsmoid");
			while(it.hasNext()){
				Row row = (Row)it.next();
				Long deviceId = (Long)row.get("deviceid");
				if(!toReturn.contains(deviceId))
					toReturn.add(deviceId);
			}
		}
			 catch(Exception e) {
			e.printStackTrace();
		}
		return toReturn;
	}

    public String getDeviceMOIDFromFileFolderMonitorId(Long monitorId)	{
	String moid;
	SelectQuery sq;
	Criteria cri;
	DataObject dobj;
	// The method returns "" when the monitor has no mapping row or when the query fails. If more
	// than one device maps to the monitor, getRow returns just one of them.
	moid = "";
		try	{
			sq = (SelectQuery)new SelectQueryImpl(new Table("filemonitorsvsmoid"));
			sq.addSelectColumn(new Column("filemonitorsvsmoid", "*"));
			cri = new Criteria(new Column("filemonitorsvsmoid", "filefoldermonitorid"), (Object)monitorId, 0);
			sq.setCriteria(cri);
			dobj = DataAccess.get(sq);
			if(!dobj.isEmpty()){
				Row row = dobj.getRow("filemonitorsvsmoid");
				// Concatenating with "" turns a null deviceid into the text "null" and not into an
				// exception.
				moid = row.get("deviceid") + "";
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return moid;
	}

    public Properties getMonitorNameAndMonitorType(Long monitorId){
	Properties toRet ;
	SelectQuery sq;
	Criteria cri;
	String monName;
	DataObject dobj;
	toRet = new Properties();
		
		try{
			monName = "";
			sq = new SelectQueryImpl(new Table("filemonitors"));
			sq.addSelectColumn(new Column("filemonitors", "*"));
			cri = new Criteria(new Column("filemonitors", "filemonitorid"), monitorId, 0);
			sq.setCriteria(cri);
			dobj = DataAccess.get(sq);
			// The filemonitors table is checked first and foldermonitors only when nothing is
			// found there. If neither table has the id, NAME is "" and TYPE is left unset.
			if(!dobj.isEmpty()){
				Row row = dobj.getRow("filemonitors");
				monName = row.get("monitorname").toString();
				toRet.setProperty("TYPE", "FILE");
			}else{
				sq = new SelectQueryImpl(new Table("foldermonitors"));
				sq.addSelectColumn(new Column("foldermonitors", "*"));
				cri = new Criteria(new Column("foldermonitors", "foldermonitorid"), monitorId, 0);
				sq.setCriteria(cri);
				dobj = DataAccess.get(sq);
				if(!dobj.isEmpty()){
					Row row = dobj.getRow("foldermonitors");
					monName = row.get("monitorname").toString();
					toRet.setProperty("TYPE", "FOLDER");
				}
			}
			toRet.setProperty("NAME", monName);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return toRet;
	
	}
    public long getFileMonitorInterval( long monitorID )
    {
        Iterator fmRows ;

        SelectQueryImpl sqi ;
        DataObject fmDO ;
        Criteria selCrit ;
        Row fmRow ;
        // -1 is returned when the monitor has no device mapping (the join only keeps matched rows)
        // or when the query fails.
        Long pollInt = -1l;

        try
        {
            sqi = new SelectQueryImpl( new Table( "filemonitorsvsmoid" ) );
            sqi.addSelectColumn( new Column( "filemonitorsvsmoid", "*" ) );
            sqi.addSelectColumn( new Column( "filemonitors", "*" ) );
            sqi.addJoin( new Join( "filemonitorsvsmoid", "filemonitors",
                                   new String[]{ "filefoldermonitorid" },
                                   new String[]{ "filemonitorid" },
                                   2 ) );

            selCrit = new Criteria( new Column( "filemonitors", "filemonitorid" ), Long.valueOf( monitorID ), 0 );

            // selCrit was just built, so this check always passes.
            if( selCrit != null )
            {
                sqi.setCriteria( selCrit );
                fmDO = DataAccess.get( sqi );

                fmRows = fmDO.getRows( "filemonitors" );

                if( fmRows.hasNext() )
                {
                    fmRow  = ( Row )fmRows.next();
                    // The int column is widened to long here; the value -1 is kept only when no
                    // row is found.
                    pollInt = ( long )( ( Integer ) fmRow.get( "pollinterval" ) ).intValue() ;
                }
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

        return pollInt;
    }
    
    public static Map getAllFileMonitorsForDevice( long deviceMoid )
    {
        FileMonitorObject fmObject ;
        SelectQuery sqi ;
        Map toRet ;
        Row itrRow ;
        Row moRow ;
        Iterator fileMonRows ;
        OpManagerObject opmObj ;
        DataObject monitorDO ;

        Criteria keyCrit ;
        long fileMonId;
        toRet = new HashMap();

        try
        {
            sqi = new SelectQueryImpl( new Table( "filemonitors" ) );
            sqi.addSelectColumn( new Column( "filemonitors", "*" ) );
            sqi.addSelectColumn( new Column( "filemonitorsvsmoid", "*" ) );

            sqi.addJoin( new Join( "filemonitors", "filemonitorsvsmoid",
                                   new String[]{ "filemonitorid" },
                                   new String[]{ "filefoldermonitorid" },
                                   2 ) );

            // The criteria filters on the mapping table's device id, so only monitors tied to this
            // device are read.
            keyCrit = new Criteria( new Column( "filemonitorsvsmoid", "deviceid" ), Long.valueOf( deviceMoid ), 0 );
            sqi.setCriteria( keyCrit );
            monitorDO = DataAccess.get( sqi );

            fmObject = null;
            opmObj = null;

            fileMonRows = monitorDO.getRows( "filemonitors" );

            while( fileMonRows.hasNext() )
            {
                itrRow = ( Row ) fileMonRows.next();
                fmObject = new FileMonitorObject();
                fileMonId = ( ( Long ) itrRow.get( "filemonitorid" ) ).longValue();
                fmObject.setFileMonitorID(fileMonId );
                fmObject.setMonitorName( ( String )itrRow.get( "monitorname" ) );
                fmObject.setFilePath( ( String )itrRow.get( "filepath" ) );
                fmObject.setPollInterval( ( ( Integer ) itrRow.get( "pollinterval" ) ).intValue());
                fmObject.setProtocolId( ( ( Long ) itrRow.get( "protocolid" ) ).longValue());
                // getRow with the monitor row as its argument fetches the joined mapping row, and
                // from it the device id and the device object are taken.
                moRow = monitorDO.getRow( "filemonitorsvsmoid", itrRow );
                fmObject.setMOID( ( ( Long ) moRow.get( "deviceid" ) ).longValue() );
                opmObj = OpManagerDBUtil.getInstance().getOpmObj( ( ( Long ) moRow.get( "deviceid" ) ).longValue() );
                fmObject.setOpmanagerObject( opmObj );

                // The map is keyed by the autoboxed Long monitor id; a failed query returns
                // whatever entries were put before the failure.
                toRet.put( fileMonId, fmObject );
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

        return toRet ;
    }
    public void removeMonitors(long moID)
	{
		try
		{
			SelectQueryImpl selectQueryImpl = new SelectQueryImpl(new Table("filemonitorsvsmoid"));
			selectQueryImpl.addSelectColumn(new Column("filemonitorsvsmoid", "*"));
			Criteria criteria = new Criteria(new Column("filemonitorsvsmoid", "deviceid"), Long.valueOf(moID), 0);
			selectQueryImpl.setCriteria(criteria);
			DataObject dataObject = DataAccess.get(selectQueryImpl);
			List monitorIdsToDelete = new ArrayList();
			if(!dataObject.isEmpty())
			{
				for(Iterator iterator = dataObject.getRows("filemonitorsvsmoid"); iterator.hasNext();) {
					Row row = (Row)iterator.next();
					long monitorId = Long.valueOf(row.get("filefoldermonitorid").toString()).longValue();
					monitorIdsToDelete.add(Long.valueOf(monitorId));
				}

                                // Monitors and their alarms for this device are deleted first, and
                                // only then their thresholds, both for all the monitor ids mapped
                                // to the device.
                                bulkDeleteMonitorsAndAlarms(monitorIdsToDelete.toArray(), moID);
                                bulkDeleteThreshold(monitorIdsToDelete.toArray());
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
  
    /**
     * For each template in the map, the listed devices are split into new ones and already
     * associated ones. Existing ones are updated only when overwriteExisting is set.
     */
    public void associateToDevicesFromMonitorProfile(Map<String, Properties> fileFolderTemplateMap, List<String> devicesList, String monitorType, boolean overwriteExisting) {
		DataObject dobj = new WritableDataObject();
		try{
			for (Iterator tempItr = fileFolderTemplateMap.keySet().iterator(); tempItr.hasNext();) {
				String [] deviceStrArray = new String[devicesList.size()];
				long templateID = Long.parseLong(tempItr.next().toString());
				// The template's Properties object is changed in place, so the caller's map also
				// ends up holding monitorType and templateId.
				Properties templateProps = fileFolderTemplateMap.get(String.valueOf(templateID));
				templateProps.setProperty("monitorType", monitorType);
				templateProps.setProperty("templateId", String.valueOf(templateID));
				// Every template must carry a monitorGroupID; if it is missing or not a number,
				// parsing throws and the rest of the templates are skipped.
				long monitorGroupID = Long.valueOf(fileFolderTemplateMap.get(String.valueOf(templateID)).getProperty("monitorGroupID"));
				Map oldDevices = getAssociatedDevices(templateID);
				List updateDevList = new ArrayList();
				List newDevList = new ArrayList();
				int i=0;
				for(String device: devicesList){
					String deviceId = String.valueOf(MODBUtil.getInstance().getMoID(device));
					// The array holds every listed device id, whether new or existing, and is what
					// setDeviceInfo gets. Ids are compared as strings against the keys of
					// getAssociatedDevices.
					deviceStrArray[i++] = deviceId;
					if(oldDevices.containsKey(deviceId)){
						if(overwriteExisting) 
							updateDevList.add(deviceId);
					}
					else
						newDevList.add(deviceId);
				}
				if(newDevList.size()!=0)assoToAddNewDevices(Long.valueOf(templateID), newDevList, monitorType, true, monitorGroupID);
				if(updateDevList.size()!=0)assoToUpdateExistingDevices(Long.valueOf(templateID), updateDevList, monitorType, true, monitorGroupID);
				setDeviceInfo(deviceStrArray,updateDevList, null, templateProps);
			}
		}
		catch(Exception e)
		{
			// A single shared try means an error on one template stops all the templates after it;
			// the error is only logged.
			OpManagerLogger.printErr(1,"MonitorProfile:: Error occured while associating File/Folder monitors ", e);
		}

	}
}
