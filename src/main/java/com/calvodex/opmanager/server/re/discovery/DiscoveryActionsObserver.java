/*
 * Runs a discovery template's actions on a device once its rule set has evaluated true. For each
 * ActionTypes value, it collects the PROPERTIES of matching ACTIONDEFINITION rows, lets a new
 * handler prune them, and calls doAction with what remains. If the device's agent type is
 * MON-AGENT and one of the listed handlers acted, one agent request is sent at the end. The time
 * spent is recorded in the log buffer in the finally block.
 */
package com.calvodex.opmanager.server.re.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.opmanager.ipmi.IPMIUtil;
import com.calvodex.opmanager.server.re.LogBuffer;
import com.calvodex.opmanager.server.re.actions.ActionObject;
import com.calvodex.opmanager.server.re.actions.ActionTypes;
import com.calvodex.opmanager.server.re.actions.handlers.ActionHandler;
import com.calvodex.opmanager.server.re.rules.RuleAPI;
import com.calvodex.opmanager.server.re.rules.RuleSetResultObserver;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

public class DiscoveryActionsObserver implements RuleSetResultObserver
{
	/**
	 * These fully qualified class names are compared with ActionTypes.getHandlerName() to decide
	 * whether the agent must be updated.
	 */
	private List<String> updateAgentForActions = Arrays.asList("com.calvodex.opmanager.server.re.actions.handlers.ProcessActionHandler", 
			"com.calvodex.opmanager.server.re.actions.handlers.NTActionHandler", 
			"com.calvodex.opmanager.server.re.actions.handlers.FileActionHandler",
			"com.calvodex.opmanager.server.re.actions.handlers.MSSQLActionHandler");
	
	 
    /**
     * This method will perform actions
     */
	@Override
	public void update(Observable obs, Object obj)
	{
		long startTime = System.currentTimeMillis();
		ActionObject actionObject = (ActionObject) obj;
		Object dTId = actionObject.getDTId();

		LogBuffer logBuffer = actionObject.getTarget().getLogBuffer();

		try
		{
			OpManagerObject opmObject = actionObject.getTarget().getOpManagerObject();
			String agentType=opmObject.getAgentType();
			// The flag can be set by any of the actions, but the agent request is sent only once,
			// after the loop.
			boolean updateAgent=Boolean.FALSE;
			// A false result returns at once, and the finally block still records the elapsed
			// time.
			if(!actionObject.getRSEvalResult())
			{
				return ;
			}
			ManagedObject moObj = opmObject;
			if(moObj != null){
				String addDeviceType = (String) moObj.getUserProperty("addDeviceType");
				// Devices whose addDeviceType user property is one of IPMIUtil.ipmiVirtualTypes
				// get no actions.
				if(addDeviceType != null && IPMIUtil.ipmiVirtualTypes.contains(addDeviceType)){
					return;
				}
			}
			// All actions for the template are loaded once and then filtered in memory by action
			// type.
			DataObject actionsListDO = RuleAPI.getActionsAssociatedWithDiscTemplate(dTId);

			for (ActionTypes at : ActionTypes.values())
			{
				// In the lite edition, only the action types with values 7 and 11 are processed.
				if(NmsUtil.isOPMLiteEdition && ! (at.getValue() == 7 || at.getValue() == 11)){
					continue;
				}
				Criteria criteria = new Criteria(new Column("ACTIONDEFINITION", "ACTIONTYPEID"), at.getValue(), QueryConstants.EQUAL);
				List properties = new LinkedList();
				for (Iterator actionIte = actionsListDO.getRows("ACTIONDEFINITION", criteria); actionIte
						.hasNext();)
				{
					properties.add(((Row) actionIte.next()).get("PROPERTIES"));
				}

				if (!properties.isEmpty())
				{
					// A new handler is created for each type. Its pruning can empty the list,
					// which is why the list is checked again before doAction.
					ActionHandler handler = ActionTypes.getNewActionHandler(at.getValue());
					handler.removeInvalidnDuplicateTemplates(opmObject, properties, dTId, logBuffer);
					
					if (!properties.isEmpty())
					{
						handler.doAction(opmObject, properties, logBuffer, dTId);
						if(agentType!=null && agentType.equalsIgnoreCase("MON-AGENT") && updateAgentForActions.contains(at.getHandlerName()))
						{
							updateAgent=Boolean.TRUE;
						}
					 }
				}
			}
			
			if(updateAgent){
			    AgentUtil.sendRequestbyMoName(opmObject.getName());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// On an exception, everything logged for this evaluation so far is written to the
			// discovery log.
			NmsLogMgr.DISCOVERYUSER.log("RE:: " + logBuffer.toString(), 1);
		}
		finally
		{
			logBuffer.addActionsExecuteTime(dTId, System.currentTimeMillis()
					- startTime);
		}
		// Early returns skip this line; it runs after normal completion or a caught exception.
		NmsLogMgr.DISCOVERYUSER.log("RE:: Over SUMMARY", 1);
		return;
	}

}
