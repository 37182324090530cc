/*
 * Keeps an in-memory copy of logical groups in one cache region, and builds a reverse index from
 * member MO names to the groups that contain them. Two kinds of entries share the region: Long
 * group IDs map to group Properties (type, member ID list, member name list, selected members,
 * child-group lists, status, state), and String MO names map to Properties holding a "groupsList"
 * and a "statusList" of group IDs. Startup loads groups first and then builds the name entries
 * from them. The add, update and delete methods keep both kinds of entries in step by reading an
 * entry, changing its lists and putting it back.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

/**
 * Lazily created singleton; every operation reads and writes the same "logicalgroups" cache region
 * through cacheUtil.
 */
public class OpmanagerLogicalGroupCache {

    private ITOMCacheUtil cacheUtil;
    private static OpmanagerLogicalGroupCache instance = null;
	/**
	 * Set only when the cache region already exists at construction. Add methods return early
	 * while it is false, and getObject returns null, so every other method finds nothing and does
	 * nothing.
	 */
	private boolean isCacheInitialized = false;
    private static final String LOGICALGROUPS_CACHE = "logicalgroups";

    private OpmanagerLogicalGroupCache() {
    	try {
        	cacheUtil = ITOMCacheUtil.getInstance();
        	if (cacheUtil.containsCache(LOGICALGROUPS_CACHE)){
        		// The flag is raised before loading because loading calls getObject, which returns
        		// null while the flag is false.
        		isCacheInitialized = true;
            	loadGroupPropsFromTable();
        	}
    	} catch (Exception exc){
    		// A failure here leaves the singleton in place, possibly uninitialized, so later calls
    		// find nothing.
    		exc.printStackTrace();
    	}
    }

    public static OpmanagerLogicalGroupCache getInstance() {
    	if (instance == null) {
			synchronized (OpmanagerLogicalGroupCache.class) {
				// The second null check inside the lock stops two threads that both saw null from
				// each building an instance.
				instance = instance == null ? new OpmanagerLogicalGroupCache()  : instance;
			}
		}
		return instance;
    }

    public Object getObject(Long logicalGroupId) {
    	if (isCacheInitialized) {
			// Looks up a group entry. A Long key and a String key of the same text are different
			// entries, so group IDs and MO names never collide.
			Object obj = cacheUtil.get(LOGICALGROUPS_CACHE, logicalGroupId);
			if (obj != null) {
				return obj;
			}else{
				// A miss returns null just as the uninitialized case does, so callers cannot tell
				// the two apart; only the miss is logged, at level 4.
				OpManagerLogger.printLog(4 ,"[OpmanagerLogicalGroupCache] : No LogicalGroup Present in  the cache for id ==>"+logicalGroupId);
				return null;
			}
    	} else {
			return null;
		}
    }
 
    public Object getObject(String moName) {
    	if (isCacheInitialized) {
			// Looks up the reverse-index entry of an MO name, which holds the "groupsList" and
			// "statusList" of group IDs.
			Object obj = cacheUtil.get(LOGICALGROUPS_CACHE, moName);
			if (obj != null) {
				return obj;
			}else{
				OpManagerLogger.printLog(4 ,"[OpmanagerLogicalGroupCache] : No LogicalGroup Present in  the cache for id ==>"+moName);
				return null;
			}
    	} else {
			return null;
		}
    }

    public void addMoToGroupPropsCache(long moid, String moName, long groupId){
    	if(!isCacheInitialized)
    		return;
		// Adds the MO to the group entry only. The MO's own name entry is updated separately
		// through addMOvsGroupIDCache.
		Properties groupProp = (Properties)getObject(groupId);
		if(groupProp!=null){
			try{
				String groupType = (String)groupProp.get("groupType");
				// The member ID list is stored under a key equal to the group's type value, e.g.
				// type "device" keeps IDs under "device" and names under "device_Names".
				ArrayList groupMemberMOList =(ArrayList)groupProp.get(groupType);
				ArrayList selectedMembers =(ArrayList)groupProp.get("selectedMembers");
				groupMemberMOList.add(moid);
				if(selectedMembers==null){
					selectedMembers = new ArrayList();
				}
				// The name is added with no duplicate check, so repeated calls list it more than
				// once in "selectedMembers" and "_Names".
				selectedMembers.add(moName);

				ArrayList groupMemberMONameList = (ArrayList)groupProp.get(groupType+"_Names"); 
				// This list is changed in place and is never put back on its own. It is saved
				// because it lives inside groupProp, which is written back below.
				groupMemberMONameList.add(moName);
	
				groupProp.put(groupType,groupMemberMOList);
				groupProp.put("selectedMembers",selectedMembers);
		
				cacheUtil.put(LOGICALGROUPS_CACHE, groupId, groupProp);
			}catch(Exception exception){
				exception.printStackTrace();
			}
		}
	}

    public void addGroupPropsCache(Long groupId, Properties groupProp){
    	if(!isCacheInitialized)
    		return;
		// Inserts only when the ID is absent, so an existing entry is never replaced by this
		// method.
		if(getObject(groupId)==null){
		  	try{
				cacheUtil.put(LOGICALGROUPS_CACHE, groupId, groupProp);
			}catch(Exception exception){
				exception.printStackTrace();
			}
		}
    }
	
    public void addMOvsGroupIDCache(String moName, long groupId) {
    	if(!isCacheInitialized)
    		return;
		// A new MO entry starts with the group in both lists. For an existing entry, the group is
		// appended to each list only if it is not already there. Example: groupsList [10] plus 20
		// gives [10, 20]; adding 20 again leaves it unchanged.
		List groupIDList = new ArrayList();
		List statusList = new ArrayList();
		if(getObject(moName)==null){
			groupIDList.add(groupId);
			statusList.add(groupId);
			Properties prop = new Properties();
			prop.put("groupsList",groupIDList);
			prop.put("statusList",statusList);
			cacheUtil.put(LOGICALGROUPS_CACHE, moName, prop);
		}else{
			Properties prop = (Properties)getObject(moName);
			if(prop != null){
				groupIDList =(ArrayList)prop.get("groupsList");
				statusList =(ArrayList)prop.get("statusList");
				if(groupIDList!=null){
					if(!groupIDList.contains(groupId)){
						groupIDList.add(groupId);
					}
				}else{
					// An entry that lacks a list gets a new one holding just this group, so both
					// keys are always present after the put.
					groupIDList= new ArrayList();
					groupIDList.add(groupId);
				}
				if(statusList!=null){
					if(!statusList.contains(groupId)){
						statusList.add(groupId);
					}
				}else{
					statusList= new ArrayList();
					statusList.add(groupId);
				}
				prop.put("groupsList",groupIDList);
				prop.put("statusList",statusList);
				cacheUtil.put(LOGICALGROUPS_CACHE, moName, prop);
			}
		}					
	}
	
	public void addStatusNotificationMOvsGroupIDCache(String moName, long groupId) {							
		if(!isCacheInitialized)
			return;
		// Unlike addMOvsGroupIDCache, this touches only "statusList", and only for MOs that
		// already have an entry; unknown names are ignored.
		if(getObject(moName)!=null){
			Properties prop = (Properties)getObject(moName);
			ArrayList statusNotificationGroupsList =(ArrayList)prop.get("statusList");
			if(statusNotificationGroupsList!=null){
				if(!statusNotificationGroupsList.contains(groupId)){
					statusNotificationGroupsList.add(groupId);
				}
			}else{
				statusNotificationGroupsList = new ArrayList();
				statusNotificationGroupsList.add(groupId);
			}
			prop.put("statusList",statusNotificationGroupsList);
			cacheUtil.put(LOGICALGROUPS_CACHE, moName, prop);
		}
	}

	/**
	 * Reconciles the reverse index after a group is edited, with the new member names and new
	 * selected names as input. It runs only when the cached old group exists and is not equal to
	 * groupObject. It does not write the group entry itself, so the cached group still holds the
	 * old lists while it runs.
	 */
	public void updateGroupInMOvsGroupIDCache(ArrayList groupMembersMONames,ArrayList statusNotificationMOListForCache, Properties groupProp, Object groupObject){
		// "groupID" must hold a Long here, and a missing key throws on unboxing.
		long groupID = (Long)groupProp.get("groupID");
		Properties groupOldProps = (Properties)getObject(groupID);
		if(groupOldProps!=null && !groupOldProps.equals(groupObject)){
			//For Removing the old group details for each each MO Name present only in old properties.
			ArrayList oldMembersMONamesList = (ArrayList)groupOldProps.get(groupOldProps.get("groupType")+"_Names");
			if(oldMembersMONamesList!=null){
				for(int i=0;i<oldMembersMONamesList.size();i++){
					// Only names dropped from the member list are handled. Their MO entry loses
					// this group from both "groupsList" and "statusList".
					if (!groupMembersMONames.contains(oldMembersMONamesList.get(i))) {
						Properties groupmemberMOProp = (Properties)getObject((String)oldMembersMONamesList.get(i));
						if(groupmemberMOProp!=null && !groupmemberMOProp.equals(groupObject)){
							ArrayList groupsInMOMemberList = (ArrayList)groupmemberMOProp.get("groupsList");
							ArrayList groupsInstatusNotificationList = (ArrayList)groupmemberMOProp.get("statusList");
							if(groupsInstatusNotificationList!=null && groupsInstatusNotificationList.contains(groupID)){
								groupsInstatusNotificationList.remove((Long)groupID);
							} 
							if(groupsInMOMemberList!=null && groupsInMOMemberList.contains(groupID)){
								groupsInMOMemberList.remove((Long)groupID);
							} 
							if(groupsInMOMemberList==null){
								groupsInMOMemberList= new ArrayList();
							}	
							groupmemberMOProp.put("groupsList",groupsInMOMemberList);
							if(groupsInstatusNotificationList==null){
								groupsInstatusNotificationList = new ArrayList();
							}
							groupmemberMOProp.put("statusList",groupsInstatusNotificationList);
							cacheUtil.put(LOGICALGROUPS_CACHE, (String)oldMembersMONamesList.get(i), groupmemberMOProp);
						}
					}
				}
			}
			//For Removing the old group details for each each status notification MO Name present only in old properties.
			ArrayList oldStatusNotificationMOList = (ArrayList)groupOldProps.get("selectedMembers");
			if(oldStatusNotificationMOList!=null){
				for(int i=0;i<oldStatusNotificationMOList.size();i++){
					// Names dropped only from the selected members lose the group from
					// "statusList" alone and stay in "groupsList".
					if (!statusNotificationMOListForCache.contains(oldStatusNotificationMOList.get(i))) {
						Properties groupmemberMOProp = (Properties)getObject((String)oldStatusNotificationMOList.get(i));
						if(groupmemberMOProp!=null){
							ArrayList groupsInstatusNotificationList = (ArrayList)groupmemberMOProp.get("statusList");
							if(groupsInstatusNotificationList!=null && groupsInstatusNotificationList.contains(groupID)){
								groupsInstatusNotificationList.remove((Long)groupID);
							} 
							if(groupsInstatusNotificationList==null){
								groupsInstatusNotificationList = new ArrayList();
							}
							groupmemberMOProp.put("statusList",groupsInstatusNotificationList);
							cacheUtil.put(LOGICALGROUPS_CACHE, (String)oldStatusNotificationMOList.get(i), groupmemberMOProp);
						}
					}
				}
			}
			//For Adding the details for each each MO and status notification MOs.
			addMONamesvsGroupIDCache(groupMembersMONames,statusNotificationMOListForCache,groupProp,groupObject);		
		}
	}					

	/**
	 * The first loop gives each member the group in both lists. The second adds it to "statusList"
	 * only, and only for status names that already have an MO entry.
	 */
	public void addMONamesvsGroupIDCache(ArrayList moList,ArrayList statusList, Properties groupProp, Object groupObject){
		for(int i=0;i<moList.size();i++){
			String name = (String)moList.get(i);
			long groupId = (Long)groupProp.get("groupID");
			addMOvsGroupIDCache(name,groupId);
		}									
		for(int i=0;i<statusList.size();i++){
			String name = (String)statusList.get(i);
			long groupId = (Long)groupProp.get("groupID");
			addStatusNotificationMOvsGroupIDCache(name,groupId);
		}									
	}
	
	/**
	 * Removes the group ID from the reverse entry of each of its member names, but leaves the
	 * group entry in place. It must run before deletegroupIDFromCache, because it finds the
	 * members through that entry.
	 */
	public void deleteGroupFromMONamesvsGroupIDCache(long groupId){
		Properties groupProp = (Properties)getObject(groupId);																
		if(groupProp!=null){
			try{
				String groupType = (String)groupProp.get("groupType");
				String deviceName="";
				ArrayList groupMamberMoNameList =(ArrayList)groupProp.get(groupType+"_Names");
				for(int i=0;i<groupMamberMoNameList.size();i++){
					deviceName = (String)groupMamberMoNameList.get(i);
					Properties groupMemberProp = (Properties)getObject(deviceName);
					ArrayList groupIDList = (ArrayList)groupMemberProp.get("groupsList");
					ArrayList statusNotificationList = (ArrayList)groupMemberProp.get("statusList");
					if(statusNotificationList!=null && statusNotificationList.contains(groupId)){
						// The boxed long matches the Object overload of remove, so the group ID
						// value is removed rather than an element at an index.
						statusNotificationList.remove(groupId);
					}
					if(groupIDList!=null && groupIDList.contains(groupId)){
						groupIDList.remove(groupId);
					}
					if(statusNotificationList==null){
						statusNotificationList =new ArrayList();
					}
					if(groupIDList ==null){
						groupIDList = new ArrayList();
					}
					groupMemberProp.put("groupsList",groupIDList);
					groupMemberProp.put("statusList",statusNotificationList);
					cacheUtil.put(LOGICALGROUPS_CACHE, deviceName, groupMemberProp);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
																			
	/**
	 * Uses the MO's "groupsList" to find each group containing it, and removes the MO's ID and
	 * name from that group's member, name and selected lists. The MO's own entry stays, so call
	 * this before deleteMoNameFromCache.
	 */
	public void deleteMOFromGroupPropsCache(String moName, Long moid){
		Properties groupMemberMOProp = (Properties)getObject(moName);
		if(groupMemberMOProp!=null){
			try{
				ArrayList groupsIDList =(ArrayList)groupMemberMOProp.get("groupsList");
				for(int i=0;i<groupsIDList.size();i++){
					long groupID = (Long)groupsIDList.get(i);
					Properties groupProp = (Properties)getObject(groupID);
					// Each listed group must have an entry. A missing one throws, and the catch
					// ends the loop for the remaining groups.
					String groupType =(String)groupProp.get("groupType"); 
					ArrayList memberMOIDList =  (ArrayList)groupProp.get(groupType);
					if(memberMOIDList!=null && memberMOIDList.contains(moid)){
						memberMOIDList.remove(moid);
					}
					ArrayList memberMONameList = (ArrayList)groupProp.get(groupType+"_Names"); 
					if(memberMONameList!=null && memberMONameList.contains(moName)){
						memberMONameList.remove(moName);
					}
					ArrayList statusNotificationMOList =  (ArrayList)groupProp.get("selectedMembers");
					if(statusNotificationMOList!=null && statusNotificationMOList.contains(moName)){
						statusNotificationMOList.remove(moName);
					}
					groupProp.put(groupType, memberMOIDList);
					groupProp.put("selectedMembers",statusNotificationMOList);
					groupProp.put(groupType+"_Names", memberMONameList);		
					cacheUtil.put(LOGICALGROUPS_CACHE, groupID, groupProp);
				}
			}catch(Exception e){
				e.printStackTrace();
			}		
		}
	}					

	/**
	 * Only the group entry is removed. Member MO entries keep this ID unless
	 * deleteGroupFromMONamesvsGroupIDCache ran first. The result is logged at level 1 either way.
	 */
	public void deletegroupIDFromCache(Long groupID) throws Exception{
		boolean result = cacheUtil.remove(LOGICALGROUPS_CACHE, groupID);		
		if(result){
			OpManagerLogger.OpManagerOutLogger.log("[OpmanagerLogicalGroupCache] : Successfully deleted GroupData from the cache for id ==>"+groupID, 1);
		}else{
			OpManagerLogger.OpManagerOutLogger.log("[OpmanagerLogicalGroupCache] : Cannot Delete GROUP", 1);
		}
	}						

	public void deleteMoNameFromCache(String name) throws Exception{
		// Removes an MO name entry only. Groups still listing the name are not changed.
		boolean result = cacheUtil.remove(LOGICALGROUPS_CACHE, name);		
		if(result){
			OpManagerLogger.OpManagerOutLogger.log("[OpmanagerLogicalGroupCache] : Successfully deleted GroupData from the cache for id ==>"+name, 1);
		}else{
			OpManagerLogger.OpManagerOutLogger.log("[OpmanagerLogicalGroupCache] : Cannot Delete MO", 1);
		}
	}						

	/**
	 * Each row supplies "groupID" as a String, which is parsed into the Long cache key. A row that
	 * fails to parse is printed and skipped, and the rest still load.
	 */
	private void loadGroupPropsFromTable(){
	    ArrayList allGroupList =LogicalGroupUtil.getInstance().getAllLogicalGroupsForCache();
		for (int i=0;i<allGroupList.size();i++){
			Properties groupProp = new Properties();
			groupProp=(Properties)allGroupList.get(i);
			try{
				long groupId =Long.parseLong((String)groupProp.get("groupID"));
		    	cacheUtil.put(LOGICALGROUPS_CACHE, groupId, groupProp);
				OpManagerLogger.printLog(4 ,"Group Properties while loading from startup----> " + groupId +" values ::: "+groupProp);
   			}catch(Exception exception){
				exception.printStackTrace();
			}
		}
		// Runs after all groups are in the cache, because the reverse index is built from those
		// entries.
		loadMoNamesVsGroupIdsFromTable();
	}	

	/**
	 * Copies every entry of the region, both group and MO name entries, into a new Properties.
	 * Every value must be a Properties, or the cast throws.
	 */
	public Properties getAll(){
		Properties prop = new Properties();
		Map<Object, Object> data = cacheUtil.getAll(LOGICALGROUPS_CACHE);
		Iterator<Entry<Object,Object>> groupentry = data.entrySet().iterator();
		while (groupentry.hasNext()) {
			Entry<Object,Object> entry = groupentry.next();
			Properties groupprop = (Properties)entry.getValue();
			prop.put(entry.getKey(),groupprop);
		}	
		return prop;	
	}
																			
	/**
	 * Walks every cached entry as a group, and for each name in its "_Names" list adds the group
	 * key to that MO's "groupsList". When the name is also in "selectedMembers", it adds the group
	 * key to "statusList" too.
	 */
	public void loadMoNamesVsGroupIdsFromTable(){
		
        try {
        	Map<Object, Object> data = cacheUtil.getAll(LOGICALGROUPS_CACHE);
        	Iterator<Entry<Object,Object>> groupentry = data.entrySet().iterator();
			while (groupentry.hasNext()) {
        		Entry<Object,Object> entry = groupentry.next();
			if(entry.getKey()!=null){
				Properties groupprop = (Properties)entry.getValue();
				// A null name list throws at size() below, and the single outer catch then stops
				// the whole walk.
				ArrayList groupMemberMoNameList =(ArrayList)groupprop.get(groupprop.get("groupType")+"_Names");
				ArrayList statusNotificationMOList =(ArrayList)groupprop.get("selectedMembers");
				if(statusNotificationMOList==null){
					statusNotificationMOList = new ArrayList();
				}
				for(int i=0;i<groupMemberMoNameList.size();i++){
					String moName = (String)groupMemberMoNameList.get(i);
					if(getObject(moName)==null){
						Properties groupmemberMOProp = new Properties();
						ArrayList groupIDList = new ArrayList();
						groupIDList.add(entry.getKey());		
						groupmemberMOProp.put("groupsList",groupIDList);
						// A first-seen MO gets "statusList" only when it is a selected member, so
						// some MO entries are created without that key.
						if(statusNotificationMOList.contains(moName)){
							ArrayList statusNotificationGroupList = new ArrayList();
							statusNotificationGroupList.add(entry.getKey());
							groupmemberMOProp.put("statusList",statusNotificationGroupList);
						}
						cacheUtil.put(LOGICALGROUPS_CACHE, moName, groupmemberMOProp);
						OpManagerLogger.printLog(4 ,"Group MO Properties while loading from startup----> " + moName +" values ::: "+groupmemberMOProp);
					}else{
						Properties groupmemberMOProp = (Properties)getObject(moName);
						ArrayList groupIDList =(ArrayList)groupmemberMOProp.get("groupsList");
						// Appends without checking for duplicates; a group listing the same name
						// twice adds its key twice.
						groupIDList.add(entry.getKey());					    	
						groupmemberMOProp.put("groupsList",groupIDList);					    	
						if(statusNotificationMOList.contains(moName)){
							ArrayList statusNotificationGroupList = (ArrayList)groupmemberMOProp.get("statusList");
							if(statusNotificationGroupList!=null){
								statusNotificationGroupList.add(entry.getKey());
							}else{
								statusNotificationGroupList = new ArrayList();
								statusNotificationGroupList.add(entry.getKey());
							}	
							groupmemberMOProp.put("statusList",statusNotificationGroupList);			
						}
						cacheUtil.put(LOGICALGROUPS_CACHE, moName, groupmemberMOProp);
						OpManagerLogger.printLog(4 ,"Group MO Properties while loading from startup----> " + moName +" values ::: "+groupmemberMOProp);
					}
				}
				}													
			}
		}catch(Exception e){
            e.printStackTrace();
        }											
	}
	
	/**
	 * Writes back only when the value changed. "status" must already hold an Integer, and a
	 * missing key throws on unboxing.
	 */
	public void updateStatusInCache(long groupID, int groupStatus){
		Properties groupProps = (Properties)getObject(groupID);
		if(groupProps!=null){
			int groupOldStatus = (Integer)groupProps.get("status");
			if(groupStatus!= groupOldStatus){
				groupProps.put("status",groupStatus);
		    	cacheUtil.put(LOGICALGROUPS_CACHE, groupID, groupProps);
			}
		}
	}								

	/**
	 * Same rule for "state": no write when the value is unchanged, and the old value must be an
	 * Integer.
	 */
	public void updateStateInCache(long groupID, int groupState){
		Properties groupProps = (Properties)getObject(groupID);
		if(groupProps!=null){
			int groupOldState = (Integer)groupProps.get("state");
			if(groupState!= groupOldState){
				groupProps.put("state",groupState);
		    	cacheUtil.put(LOGICALGROUPS_CACHE, groupID, groupProps);
			}
		}
	}
	
	/**
	 * Merges this group's device and interface child-group lists into every parent group listed
	 * under groupName's MO entry. It then prunes the parents with removeList and recurses upward
	 * with the parent's "groupName". count is raised by one for each recursive call, and the
	 * recursion runs only while count <= 5.
	 */
	public void updateChildGroupsInParentGroup(List groupMemberMOIDList, List removeList, long groupID, String groupName, int count){
		// The parents are found through the MO name entry keyed by this group's name, so a group
		// nested in another also appears in the reverse index under its name.
		Properties moProps = (Properties)getObject(groupName);
		Properties groups = (Properties)getObject(groupID);
		// If the group has no entry, both lists stay empty and parents only get pruned by
		// removeList. If the entry lacks a key, the list becomes null and that merge is skipped.
		List deviceChildGroupList_new = new ArrayList();
		List interfaceChildGroupList_new = new ArrayList();
		if(groups!=null && !groups.isEmpty()){
			deviceChildGroupList_new = (List)groups.get("deviceChildGroupList");
			interfaceChildGroupList_new = (List)groups.get("interfaceChildGroupList");
		}
		if(moProps!=null && !moProps.isEmpty()){
			List groupsList = (List)moProps.get("groupsList");
			// A parent without an entry throws at the next line. The parent IDs must be Longs.
			for(int i=0;i<groupsList.size();i++){
				long parentGroupId = (Long)groupsList.get(i);
				Properties groupProps = (Properties)getObject(parentGroupId);
				List deviceChildGroupList = (List)groupProps.get("deviceChildGroupList");
				deviceChildGroupList = (deviceChildGroupList!=null)?deviceChildGroupList:new ArrayList();
				if(deviceChildGroupList_new!=null && !deviceChildGroupList_new.isEmpty()){
					for(int j=0;j<deviceChildGroupList_new.size();j++){
						long groupid = (Long)deviceChildGroupList_new.get(j);
						// The merge is a union. Example: parent device list [5] with new [5, 7]
						// becomes [5, 7].
						if(!deviceChildGroupList.contains(groupid)){
							deviceChildGroupList.add(groupid);
						}
					}
				}
				List interfaceChildGroupList = (List)groupProps.get("interfaceChildGroupList");
				interfaceChildGroupList = (interfaceChildGroupList!=null)?interfaceChildGroupList:new ArrayList();
				if(interfaceChildGroupList_new!=null && !interfaceChildGroupList_new.isEmpty()){
					for(int j=0;j<interfaceChildGroupList_new.size();j++){
						long groupid = (Long)interfaceChildGroupList_new.get(j);
						if(!interfaceChildGroupList.contains(groupid)){
							interfaceChildGroupList.add(groupid);
						}
					}
				}
				groupProps.put("deviceChildGroupList",deviceChildGroupList);
				groupProps.put("interfaceChildGroupList",interfaceChildGroupList);
		    	cacheUtil.put(LOGICALGROUPS_CACHE, parentGroupId, groupProps);
		    	// Pruning runs after the merged lists are saved, because removeList reads the
		    	// parent back from the cache.
		    	removeList(parentGroupId,removeList);
		    	// Example: a first call with count 0 recurses with counts 1 through 6. The level
		    	// at count 6 still merges into its parents but calls no further, so at most seven
		    	// levels are processed.
		    	if(count <= 5){
					updateChildGroupsInParentGroup(groupMemberMOIDList, removeList, parentGroupId, groupProps.getProperty("groupName"), count + 1);
		    	}
			}
			count++;
		}
	}
		
	/**
	 * For each ID in removeGroupList, it checks whether any direct member of the parent still
	 * accounts for it. If none does, the ID is dropped from the parent's device and interface
	 * child lists.
	 */
	public void removeList(long parentGroupId, List removeGroupList) {
		Properties parentgroupsProps = (Properties)getObject(parentGroupId);
		if(parentgroupsProps!=null && !parentgroupsProps.isEmpty()){
			String groupType = parentgroupsProps.getProperty("groupType");
			// The direct members of the parent are the Long IDs stored under the key equal to the
			// parent's type, and a null list throws below.
			List childGroupsList = (List)parentgroupsProps.get(groupType);
			List parentdeviceChildGroupList = (List)parentgroupsProps.get("deviceChildGroupList");
			List parentinterfaceChildGroupList = (List)parentgroupsProps.get("interfaceChildGroupList");
			for(int i=0; i<removeGroupList.size(); i++){
				long removeGroupID = (Long)removeGroupList.get(i);
				boolean remove = true;
				for(int j=0; j<childGroupsList.size(); j++){
					long subGroupId = (Long)childGroupsList.get(j);
					Properties subGroupProps = (Properties)getObject(subGroupId);
					if(subGroupProps!=null && !subGroupProps.isEmpty()){
						String subgroupType = subGroupProps.getProperty("groupType");
						// A member of type "group" keeps the ID only when both of its child lists
						// contain it. A member of any other type keeps it only when its own ID
						// equals it. Example: removing 7 while member group 3 has device [7] and
						// interface [] drops 7 from the parent.
						if(subgroupType.equals("group")){
							List deviceChildGroupList = (List)subGroupProps.get("deviceChildGroupList");
							List interfaceChildGroupList = (List)subGroupProps.get("interfaceChildGroupList");
							if(deviceChildGroupList.contains(removeGroupID) && interfaceChildGroupList.contains(removeGroupID)){
								remove = false;
								break;
							}
						}else{
							if(subGroupId == removeGroupID){
								remove = false;
								break;
							}
						}
					}
				}
				if(remove){
					if(parentdeviceChildGroupList!=null && !parentdeviceChildGroupList.isEmpty() && parentdeviceChildGroupList.contains(removeGroupID)){
						parentdeviceChildGroupList.remove(removeGroupID);
					}
					if(parentinterfaceChildGroupList!=null && !parentinterfaceChildGroupList.isEmpty() && parentinterfaceChildGroupList.contains(removeGroupID)){
						parentinterfaceChildGroupList.remove(removeGroupID);
					}
				}
			}
			// The parent is written back even when nothing was removed.
			parentgroupsProps.put("deviceChildGroupList",parentdeviceChildGroupList);
			parentgroupsProps.put("interfaceChildGroupList",parentinterfaceChildGroupList);
	    	cacheUtil.put(LOGICALGROUPS_CACHE, parentGroupId, parentgroupsProps);
		}
	}
}
