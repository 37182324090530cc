/*
 * Adds the evaluated device or interface to a logical group when its rule set evaluates true; the
 * group ID arrives as the action object's DTId. It stops for groups with CF rules, groups missing
 * from the cache or disabled, elements already in the group, and groups at their element limit. An
 * added element is written to the map and alert tables and both caches, and the group's status and
 * state are updated. Devices are also associated with the group's maintenance elements.
 */
package com.calvodex.opmanager.server.re.discovery;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.OpmanagerLogicalGroupCache;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.topodb.SnmpInterface;
import com.calvodex.opmanager.server.re.actions.ActionObject;
import com.calvodex.opmanager.server.re.rules.RuleSetResultObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Properties;

public class LogicalGroupDiscoveryActionObsever implements RuleSetResultObserver
{

	public HashMap interfaceList;
	public HashMap deviceList;
	@Override
	public void update(Observable obs, Object obj)
	{
		ActionObject actionObject = (ActionObject) obj;
		// DTId is cast to Long here, so this observer relies on the ID being a Long.
		long groupID = (Long)actionObject.getDTId();
		try
		{
			if(!actionObject.getRSEvalResult())
			{
				return ;
			}
			
			//skip groups that have CF rules
			boolean isCFExist = LogicalGroupUtil.getInstance().validateCFRule(groupID);
			if(isCFExist) {
				return;
			}	
			Properties groupProps = (Properties)OpmanagerLogicalGroupCache.getInstance().getObject(groupID);
			
			if(groupProps == null || groupProps.isEmpty()) {
				return;
			}		
			boolean isEnabled = (Boolean)groupProps.get("isEnabled");
			if(!isEnabled) {
				return;
			}
			String groupType = (String)groupProps.get("groupType");
			long moid = 0;
			String moName = "";
			String groupName = (String)groupProps.get("groupName");
			// The member ID list is stored in the group properties under the group type itself,
			// for example "device".
			ArrayList groupMemberMoIDList = (ArrayList)groupProps.get(groupType);
			long groupElementCount = LogicalGroupUtil.getInstance().getMaxGroupElementCount();
			//add only while the group is below its element limit (-1 means no limit)
			if(groupElementCount == -1 || (groupMemberMoIDList.size() < groupElementCount))
			{
				if(groupType.equals("device"))
				{
					OpManagerObject opmObject = actionObject.getTarget().getOpManagerObject();
					moid = opmObject.getMoID();
					moName = opmObject.getName();
					// moid is autoboxed to a Long for contains, so it matches only if the list
					// holds Long IDs.
					if(groupMemberMoIDList.contains(moid) && !groupMemberMoIDList.isEmpty() ){
						return;
					}
					// The database tables are written first, then the caches, then status and
					// state are recalculated by moName.
					LogicalGroupUtil.getInstance().adddeviceToMapTable(moid,groupID);
					LogicalGroupUtil.getInstance().addToAlertTable(groupID, moid);
					OpmanagerLogicalGroupCache.getInstance().addMOvsGroupIDCache(moName,groupID);
					OpmanagerLogicalGroupCache.getInstance().addMoToGroupPropsCache(moid, moName , groupID);
					LogicalGroupUtil.getInstance().updateStatusOfAGroup(moName, opmObject.getCategory());
					LogicalGroupUtil.getInstance().updateGroupState(moName, opmObject.getCategory());
					
					// These properties tell associateMaintenanceElements that this is a group
					// update from the discovery observer, with no removed elements.
					Properties dtgrpProps = new Properties();
					dtgrpProps.setProperty("filterType", "GROUP");					
					dtgrpProps.setProperty("isGroupUpdate", "true");
					dtgrpProps.setProperty("selectedLogicalGroups", groupName);
					dtgrpProps.setProperty("logicalGroupID", String.valueOf(groupID));
					dtgrpProps.setProperty("groupType", groupType);
					dtgrpProps.put("removedElements",new ArrayList<String>());
					dtgrpProps.setProperty("isDiscGroupObserver", "true");
					APIUtil.getInstance().associateMaintenanceElements(dtgrpProps);

				}
				else
				{
					// Any group type other than "device" is treated as an interface group, and the
					// target's SnmpInterface is used.
					SnmpInterface si = actionObject.getTarget().getSnmpInterface();
					moid = si.getMoID();
					moName = si.getName();
					if(groupMemberMoIDList.contains(moid) && !groupMemberMoIDList.isEmpty() ){
						return;
					}
					LogicalGroupUtil.getInstance().addInterfaceToMapTable(moid,groupID);
					LogicalGroupUtil.getInstance().addToAlertTable(groupID, moid);
					OpmanagerLogicalGroupCache.getInstance().addMOvsGroupIDCache(moName,groupID);
					OpmanagerLogicalGroupCache.getInstance().addMoToGroupPropsCache(moid, moName , groupID);
					// Interfaces use the one-argument overloads, while devices also pass their
					// category.
					LogicalGroupUtil.getInstance().updateStatusOfAGroup(moName);
					LogicalGroupUtil.getInstance().updateGroupState(moName);
				}
			}
			else
			{
				// The element name is looked up only for the skip message below.
				String elementMoName = null;
				if (groupType.equals("device")) {
					OpManagerObject opmObject = actionObject.getTarget().getOpManagerObject();
					elementMoName = opmObject.getName();
				}
				else {
					SnmpInterface si = actionObject.getTarget().getSnmpInterface();
					elementMoName = si.getName();
				}
				DiscoveryAPI.println(4, "Element count exceeded, so device skipped from adding to the group GroupName " + groupName + "Element name " + elementMoName);
				return;
			}
		}
		catch (Exception e)
		{
			// An exception is printed, and the element may be left partly added.
			e.printStackTrace();
		}
		return ;
	}

}
