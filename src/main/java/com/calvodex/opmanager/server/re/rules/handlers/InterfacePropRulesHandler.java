/*
 * Answers interface-property rules for one SNMP interface. init copies interface fields, plus a
 * type and parent node looked up by interface name, into a Properties map keyed by
 * InterfacePropsRuleKey constants. evaluate compares the string form of the matching entry through
 * RuleUtil's default evaluation. If init has not run, or the target has no interface, the map is
 * empty and every rule returns false.
 */
package com.calvodex.opmanager.server.re.rules.handlers;

import com.adventnet.me.opmanager.server.util.InterfaceHandlingDBUtil;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.nms.topodb.SnmpInterface;
import com.calvodex.opmanager.server.re.LogBuffer;
import com.calvodex.opmanager.server.re.rules.RuleEvaluationTarget;
import com.calvodex.opmanager.server.re.rules.RuleKey;
import com.calvodex.opmanager.server.re.rules.RuleKeyType;
import com.calvodex.opmanager.server.re.rules.RuleObject;
import com.calvodex.opmanager.server.re.rules.RuleUtil;

import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

public class InterfacePropRulesHandler implements RuleHandler{

	private Properties interfaceProps = new Properties();

	public enum InterfacePropsRuleKey implements RuleKey{
		NAME(501, RuleKeyType.STRING),
		IFDESCR(502, RuleKeyType.STRING),
		TYPE(503, RuleKeyType.STRING),
		ADMINSTATUS(504, RuleKeyType.STRING),
		OPERSTATUS(505, RuleKeyType.STRING),
		IFSPEED(506, RuleKeyType.STRING),
		PARENTNODE(507, RuleKeyType.STRING),
		IFALIAS(510, RuleKeyType.STRING);

		private Integer keyId;
		private RuleKeyType keyType;
		/**
		 * Id-to-constant index built when the enum loads. Ids 508 and 509 are not assigned, so
		 * they and any other unknown id resolve to null.
		 */
		private static Map<Integer, RuleKey> keyVsObj;

		static{
			keyVsObj = new Hashtable<>();
			for(InterfacePropsRuleKey key:InterfacePropsRuleKey.values()){
				keyVsObj.put(key.getKeyId(), key);
			}
		}

		private InterfacePropsRuleKey(Integer keyId, RuleKeyType keyType){
			this.keyId = keyId;
			this.keyType = keyType;
		}

		public Integer getKeyId() {
			return keyId;
		}

		public RuleKeyType getKeyType() {
			return keyType;
		}
	}

	@Override
	public RuleKey getKeyAsEnum(Integer keyInteger) {
		return InterfacePropsRuleKey.keyVsObj.get(keyInteger);
	}

	@Override
	public boolean evaluate(RuleObject rule, LogBuffer logBuffer,Object dTId) {
		boolean result = false;
		// The rule key must be the same enum constant used in init, as returned by getKeyAsEnum; a
		// missing entry leaves the result false.
		Object key = interfaceProps.get(rule.getRuleKey());
		if(key!=null){
			result = RuleUtil.getInstance().defaultEvaluation(rule, key.toString());
		}
		return result;
	}

	@Override
	public void init(RuleEvaluationTarget target) {
		SnmpInterface snmpInterface = target.getSnmpInterface();
		if(snmpInterface!=null){
    		// Type and parent node come from a separate lookup keyed by interface name and are
    		// read from its TYPE and PARENTNODE entries.
    		Properties intfPropMap = LogicalGroupUtil.getInstance().getParentNodeAndTypeForIntfDisc(snmpInterface.getName());
    		// The NAME key holds a display name chosen from description, alias and ifName, not the
    		// raw interface name.
    		String displayname = InterfaceHandlingDBUtil.getInstance().getIntfDisplayName(snmpInterface.getIfDescr(), snmpInterface.getIfAlias(),
    				snmpInterface.getIfName());
			interfaceProps.put(InterfacePropsRuleKey.NAME, displayname);
			interfaceProps.put(InterfacePropsRuleKey.IFDESCR, snmpInterface.getIfDescr());
			interfaceProps.put(InterfacePropsRuleKey.TYPE, intfPropMap.getProperty("TYPE"));
			// Status and speed values are stored as returned and compared through toString.
			interfaceProps.put(InterfacePropsRuleKey.ADMINSTATUS, snmpInterface.getIfAdminStatus());
			interfaceProps.put(InterfacePropsRuleKey.OPERSTATUS, snmpInterface.getIfOperStatus());
			interfaceProps.put(InterfacePropsRuleKey.IFSPEED, snmpInterface.getIfSpeed());
			interfaceProps.put(InterfacePropsRuleKey.PARENTNODE, intfPropMap.getProperty("PARENTNODE"));
			interfaceProps.put(InterfacePropsRuleKey.IFALIAS, snmpInterface.getIfAlias());
		}
	}
}
