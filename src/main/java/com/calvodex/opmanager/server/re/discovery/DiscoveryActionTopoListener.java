/*
 * Listens for topology notifications and, for a newly added OpManagerObject with relevant changed
 * properties, schedules an immediate evaluation of the discovery rule sets with a
 * DiscoveryActionsObserver attached. The single instance registers itself with the topology API
 * when it is constructed. reRunRuleEngine schedules the same evaluation for a supplied device
 * list. resultSetObject is a shared buffer: appendResultSetObject adds to it, getResultSetObject
 * hands back its text and starts a fresh one, and reRunRuleEngine resets it.
 */
package com.calvodex.opmanager.server.re.discovery;

import com.adventnet.me.opmanager.server.discovery.Discovery;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoActionListener;
import com.adventnet.nms.topodb.TopoNotificationEvent;
import com.adventnet.nms.util.NmsLogMgr;
import com.calvodex.opmanager.server.re.rules.RuleAPI;
import com.calvodex.opmanager.server.re.rules.RuleEvaluationTarget;
import com.calvodex.opmanager.server.re.rules.RuleScheduler;
import com.calvodex.opmanager.server.re.rules.RuleSet;
import com.calvodex.opmanager.server.re.rules.RuleSetEvaluator;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * This class is used to receive topology changes and process the discovery rules accordingly.
 * When an object is added, it schedules the rule evaluation for that object.
 *
 */
public class DiscoveryActionTopoListener implements TopoActionListener
{
    private StringBuffer resultSetObject = new StringBuffer();

	/**
	 * The instance is created eagerly, so registration with TopoAPI happens when this class is
	 * initialized.
	 */
	private static final DiscoveryActionTopoListener INSTANCE = new DiscoveryActionTopoListener();

	
	/**
	 * Only changes to these property keys count as changes that warrant evaluation.
	 */
	private static final ArrayList EXPECTEDUPDATEPROPERTIES = new ArrayList(
        Arrays.asList(
            new String[] {"category","type","ipAddress","displayName","parentNet","sysOID", "sysName", "sysDescr", "vendorID", "dnsName" }));

	public static DiscoveryActionTopoListener getInstance()
	{
		return INSTANCE;
	}

    public String getResultSetObject()
    {
        // The current buffer is swapped for an empty one, so each call returns only the text
        // appended since the previous call or reset.
        StringBuffer temp = this.resultSetObject;
        this.resultSetObject = new StringBuffer();
        return temp.toString();
    }

    public void appendResultSetObject(StringBuffer rsObject)
    {
        this.resultSetObject.append(rsObject);
    }

	private DiscoveryActionTopoListener()
	{
		try
		{
			((TopoAPI) NmsWrapperUtil.getAPI("TopoAPI")).register(this);
		}
		catch (Exception e)
		{
			// If registration fails, the instance still exists but is not registered with TopoAPI.
			e.printStackTrace();
		}
	}

	@Override
	public void update(TopoNotificationEvent tne)
	{
		String type = tne.getUpdateType();
		// Only update types starting with "Added" go on to the checks below.
		if (!type.startsWith("Added"))
		{
			return;
		}
		ManagedObject opmObj = tne.getNewManagedObject();
		List<RuleSet> ruleSets = null;

        if(!doEvaluateRuleEngine(tne)){
            NmsLogMgr.DISCOVERYUSER.log("RE:: "+opmObj+" - update type is: "+tne.getUpdateType()+". Is instanceof OpManagerObject? "+(opmObj instanceof OpManagerObject)+" Updated Properties:"+tne.getModifiedPropertyKeys(),4);
	    return;
	}
	try
	{
	    // If loading the rule sets fails, the exception is logged and scheduling goes ahead with
	    // ruleSets left null.
	    ruleSets = RuleAPI.getDiscoveryRuleSetsList();
	}
	catch (Exception e)
	{
			NmsLogMgr.DISCOVERYUSER.logException(e, 1);
	}
	// The cast holds because doEvaluateRuleEngine already confirmed the object is an
	// OpManagerObject.
	scheduleRuleEvaluation((OpManagerObject)opmObj,ruleSets);
	}

	private void scheduleRuleEvaluation(OpManagerObject opmObj,List<RuleSet> ruleSets){
		RuleEvaluationTarget target = new RuleEvaluationTarget();
		try
		{
			target.setOpManagerObject(opmObj);
			target.setRuleSets(ruleSets);
            // The credential lookup reads the object back from the target, so setOpManagerObject
            // must run first.
            target.setCredentialObject(OpManagerDBUtil.getInstance().getCredentialObject(target.getOpManagerObject()));
			RuleSetEvaluator evaluator = new RuleSetEvaluator(target);
			// The observer is attached before scheduling, so it is in place when the evaluator
			// produces results.
			evaluator.addObserver(new DiscoveryActionsObserver());
			RuleScheduler.getInstance().scheduleNow(evaluator);
		}catch( Exception e){
			NmsLogMgr.DISCOVERYUSER.log("RE:: Exception occured for " + opmObj, 1);
			NmsLogMgr.DISCOVERYUSER.logException(e, 1);
			e.printStackTrace();
		}
	}

    public void reRunRuleEngine(List<OpManagerObject> deviceList, List<RuleSet> ruleSets){
       // The buffer is reset before a re-run, so results from earlier runs are dropped.
       this.resultSetObject = new StringBuffer();
         // With an empty device list or null rule sets, nothing is scheduled.
         if(!deviceList.isEmpty() && ruleSets != null){
            for(OpManagerObject opmObj:deviceList){
                scheduleRuleEvaluation(opmObj,ruleSets);
            }
         }
    }

    private boolean doEvaluateRuleEngine(TopoNotificationEvent tne)
    {
        Vector modifiedProperties = tne.getModifiedPropertyKeys();
        // retainAll keeps only the expected keys in the vector the event returned. Example:
        // modified keys {sysName, status} reduce to {sysName}, size 1.
        modifiedProperties.retainAll(EXPECTEDUPDATEPROPERTIES);
        if ((tne.getNewManagedObject() instanceof OpManagerObject) 
		&& (tne.getUpdateType().equals("Added") || tne.getUpdateType().equals("Property Update")) 
		&& modifiedProperties.size() > 0)
        {
            // When parentNet is the only relevant change and an old object exists, evaluation runs
            // only if the parent network computed from IP address and netmask differs between the
            // old and new object. Any other non-empty set of changes returns true.
            if(tne.getOldManagedObject() != null && modifiedProperties.size() == 1 && modifiedProperties.iterator().next().toString().equals("parentNet")){
                OpManagerObject oldOpManagerObject = (OpManagerObject) tne.getOldManagedObject();
                OpManagerObject newOpManagerObject = (OpManagerObject) tne.getNewManagedObject();
                return (!(Discovery.getParentNetwork(oldOpManagerObject.getIpAddress(),oldOpManagerObject.getNetmask()).equals(Discovery.getParentNetwork(newOpManagerObject.getIpAddress(),newOpManagerObject.getNetmask()))));
            }
                                return true;
                    }
        return false;
            }
}
