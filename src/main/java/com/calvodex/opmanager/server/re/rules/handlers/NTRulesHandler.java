/*
 * Answers Windows-service rules for a device: init fetches its running services once, and evaluate
 * matches rule values against one column of that table. The query selects the WMI attributes named
 * by NTRuleKey from Win32_Service where State is Running. It runs through the monitoring agent
 * when the agent type is MON-AGENT, and otherwise over WMI with the target's host-resource
 * credentials. Both paths store the rows in a DefaultTableModel field, which evaluate scans for
 * the column named by the rule key's WMI attribute. If the fetch fails or is skipped, the model
 * stays null and every rule evaluates to false.
 */
package com.calvodex.opmanager.server.re.rules.handlers;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.hostresource.CLIDetails;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.service.NTServicesUtil;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;
import com.adventnet.nms.util.NmsLogMgr;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.opmanager.server.re.LogBuffer;
import com.calvodex.opmanager.server.re.rules.RuleEvaluationTarget;
import com.calvodex.opmanager.server.re.rules.RuleKey;
import com.calvodex.opmanager.server.re.rules.RuleKeyType;
import com.calvodex.opmanager.server.re.rules.RuleObject;
import com.calvodex.opmanager.server.re.rules.RuleUtil;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.table.DefaultTableModel;

public class NTRulesHandler implements RuleHandler{

    private static final String NT_WIN32CLASS = "Win32_Service";
    private static final String NAMESPACE = "ROOT\\CIMV2";
    private static final String CONDITION = " where State='Running'";
    /**
     * Built when the class loads, after NTRuleKey has filled KEYS. The selected columns are
     * therefore the sorted attribute names Description, DisplayName and Name, joined by
     * getSetAsCSV.
     */
    private static final String QUERY = "select " + NTRuleKey.getKeysAsString() + " from " + NT_WIN32CLASS + CONDITION;

    /**
     * Null until init fetches data; evaluate treats null as having no services.
     */
    private DefaultTableModel defaultTableModel;

	public enum NTRuleKey implements RuleKey{
		NAME(201, RuleKeyType.STRING, "Name"),
		DESCRIPTION(202, RuleKeyType.STRING, "Description"),
		DISPLAYNAME(203, RuleKeyType.STRING, "DisplayName")
		;

		private final Integer keyId;
		private final RuleKeyType keyType;
		private static Map<Integer, RuleKey> keyVsObj;
		/**
		 * Sorted set of WMI attribute names, used both for the query text and as the column set
		 * when agent data is turned into a table.
		 */
		private static final TreeSet<String> TREESET;
		private static final String KEYS;
		private final String wmiAttribute;

		static{
			keyVsObj = new Hashtable<>();
			TREESET = new TreeSet<>();
			for(NTRuleKey ntkey:NTRuleKey.values()){
				keyVsObj.put(ntkey.getKeyId(), ntkey);
				TREESET.add(ntkey.getWMIAttribute());
			}
			KEYS = RuleUtil.getInstance().getSetAsCSV(TREESET);
		}

		private NTRuleKey(Integer keyId, RuleKeyType keyType, String wmiAttribute){
			this.keyId = keyId;
			this.keyType = keyType;
			this.wmiAttribute = wmiAttribute;
		}

		public Integer getKeyId() {
			return keyId;
		}

		public RuleKeyType getKeyType() {
			return keyType;
		}

		public String getWMIAttribute(){
			return wmiAttribute;
		}

        public static String getKeysAsString(){
            return KEYS;
        }

        public static TreeSet getKeysAsTreeSet(){
            return TREESET;
        }
	}

	@Override
	public RuleKey getKeyAsEnum(Integer keyInteger) {
		return NTRuleKey.keyVsObj.get(keyInteger);
	}

	@Override
    public void init(RuleEvaluationTarget target) {
        HRDetails hrDetails = target.getCredentialObject().getHRDetails();
        String collectMachineName = APIUtil.getInstance().getPollUsing(target.getOpManagerObject().getName(), true);
        String agentType = target.getOpManagerObject().getAgentType();

        // Proceeds when host-resource details exist or, without them, only for agent-monitored
        // devices.
        if (hrDetails != null || (agentType != null && agentType.equalsIgnoreCase("MON-AGENT"))) {
            // CLI details skip both the agent path and the WMI path, since this check encloses
            // both.
            if (!(hrDetails instanceof CLIDetails)) //for windows
            {
                try {
                	//Checking for agent devices
                	if (agentType != null && agentType.equalsIgnoreCase("MON-AGENT")) {
                		TreeMap servicesMap = new TreeMap();
						String result = NTServicesUtil.getInstance().discoverServicesFromAgent(target.getOpManagerObject().getName(), servicesMap, QUERY, NAMESPACE, "ListWindowsService_Rule");
                		// A null result from the agent call signals success; the rows are then
                		// read from the map under the same tag that was passed in.
                		if (result == null) {
                			List resList = (List) servicesMap.get("ListWindowsService_Rule");
                			if (resList != null) {
                				defaultTableModel = AgentUtil.getAgentDataAsTableModel(resList, NTRuleKey.getKeysAsTreeSet());
                			}
                		}
                	}else {
	                    // Queries the machine the device is polled through, which is not
	                    // necessarily the device itself.
	                    defaultTableModel = WMIDataFetcherUtil.getWMIDataFetcherInterface().getWMIDataAsTableModel(collectMachineName, hrDetails.getUserName(), hrDetails.getPassWord(), NAMESPACE, QUERY);
                		}
                } catch (Exception e) {
                    e.printStackTrace();
                }finally {
                    // Clears only the local reference; the credential object held by the target is
                    // untouched.
                    hrDetails = null;
                }
            }
        }
        if(defaultTableModel!=null){
        	// Logs every cell on its own line, with a blank-line gap between services.
        	StringBuilder servicesLogBuilder = new StringBuilder();
        	for(int i=0;i<defaultTableModel.getRowCount();i++)
        	{
        		for(int j=0;j<defaultTableModel.getColumnCount();j++)
        		{
        			servicesLogBuilder.append(defaultTableModel.getValueAt(i, j));
        			servicesLogBuilder.append("\n");
        		}
        		servicesLogBuilder.append("\n\n");
        	}
        	NmsLogMgr.DISCOVERYUSER.log("NTSERVICES RUNNING in "+target.getOpManagerObject()+" ::\n"+servicesLogBuilder.toString(),1);
        }
    }

    @Override
    public boolean evaluate(RuleObject rule, LogBuffer logBuffer, Object dTId) {
        boolean result = false;
        if (defaultTableModel != null) {
        	int columnCount = defaultTableModel.getColumnCount();
        	int matchingColumn = -1;
        	for (int i = 0; i < columnCount; i++) {
        		// Column names are matched case-insensitively. The cast requires the rule key to
        		// be an NTRuleKey.
        		if (((NTRuleKey) rule.getRuleKey()).getWMIAttribute().equalsIgnoreCase(defaultTableModel.getColumnName(i))) {
        			matchingColumn = i;
        			break;
        		}
        	}
        	if (matchingColumn == -1) {
        		result = false;
        	}
          // The column index, which is -1 when no column matched, is passed with the whole table
          // to the WMI-specific evaluation.
          result = RuleUtil.getInstance().splWMIEvaluation(matchingColumn, rule, defaultTableModel);
        }
        // Logged without an observed value; the result is false whenever no table was fetched.
        logBuffer.add2RuleBuffer(rule, result, dTId);
        return result;
    }

}
