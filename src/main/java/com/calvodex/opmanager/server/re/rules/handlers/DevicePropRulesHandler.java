/*
 * Answers device-property rules for one discovered device. init reads the target's OpManagerObject
 * once into a Properties map keyed by DevicePropRuleKey constants. evaluate looks up each rule's
 * key in that map and passes the string form to RuleUtil's default comparison. If init has not
 * run, or the target has no object, every lookup is null and every rule fails.
 */
package com.calvodex.opmanager.server.re.rules.handlers;

import com.adventnet.me.opmanager.server.discovery.Discovery;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.discovery.Ipv6Util;
import com.calvodex.opmanager.server.re.LogBuffer;
import com.calvodex.opmanager.server.re.rules.RuleEvaluationTarget;
import com.calvodex.opmanager.server.re.rules.RuleKey;
import com.calvodex.opmanager.server.re.rules.RuleKeyType;
import com.calvodex.opmanager.server.re.rules.RuleObject;
import com.calvodex.opmanager.server.re.rules.RuleUtil;

import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

public class DevicePropRulesHandler implements RuleHandler{

	/**
	 * Filled by init and read by evaluate. The keys are the enum constants themselves, not
	 * strings, so a lookup only hits when the rule carries the same constant.
	 */
	private Properties deviceProps = new Properties();

	public enum DevicePropRuleKey implements RuleKey{
		NAME(101, RuleKeyType.STRING),
		CATEGORY(102, RuleKeyType.STRING),
		TYPE(103, RuleKeyType.STRING),
		VENDOR(104, RuleKeyType.STRING),
		IPADDRESS(105, RuleKeyType.STRING),
		DISPLAYNAME(106, RuleKeyType.STRING),
		PARENTNET(107, RuleKeyType.STRING),
		SYSOID(108, RuleKeyType.STRING),
		SYSNAME(109, RuleKeyType.STRING),
		SYSDESCR(110, RuleKeyType.STRING);

		private Integer keyId;
		private RuleKeyType keyType;
		/**
		 * Reverse index from numeric id (101 to 110) to constant, built once when the enum loads;
		 * any other id maps to null.
		 */
		private static Map<Integer, RuleKey> keyVsObj;

		static{
			keyVsObj = new Hashtable<>();
			for(DevicePropRuleKey key:DevicePropRuleKey.values()){
				keyVsObj.put(key.getKeyId(), key);
			}
		}

		private DevicePropRuleKey(Integer keyId, RuleKeyType keyType){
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
		return DevicePropRuleKey.keyVsObj.get(keyInteger);
	}

	@Override
	public void init(RuleEvaluationTarget target) {
		OpManagerObject opmObject = target.getOpManagerObject();
		if(opmObject==null){
			return;
		}
		deviceProps.put(DevicePropRuleKey.NAME, OpManagerDBUtil.getInstance().getDNSName(opmObject.getName()));
		deviceProps.put(DevicePropRuleKey.CATEGORY, NmsUtil.GetString(opmObject.getCategory()));
		deviceProps.put(DevicePropRuleKey.TYPE, opmObject.getType());
		long vendorID = opmObject.getVendorID();
		// A vendor id of -1 skips the name lookup, so VENDOR stays absent and vendor rules
		// evaluate to false.
		if(vendorID!=-1)
		{
			deviceProps.put(DevicePropRuleKey.VENDOR,  OIDDataUtil.getInstance().getVendorName(vendorID));
		}
		deviceProps.put(DevicePropRuleKey.IPADDRESS, opmObject.getIpAddress());
		deviceProps.put(DevicePropRuleKey.DISPLAYNAME, opmObject.getDisplayName());
		// For IPv6 the netmask field is stored as it is; for IPv4 the parent network is derived
		// from the address and the mask.
		deviceProps.put(DevicePropRuleKey.PARENTNET, opmObject.getIsIpv6() ?
				opmObject.getNetmask() : Discovery.getParentNetwork(opmObject.getIpAddress(), opmObject.getNetmask()));
		// System OID, name and description are recorded only when an SNMP credential is present;
		// without one, these three keys stay absent.
		if(target.getCredentialObject().getSNMPCredential()!=null)
		{
			deviceProps.put(DevicePropRuleKey.SYSOID, opmObject.getSysOID());
			deviceProps.put(DevicePropRuleKey.SYSNAME, opmObject.getSysName());
			deviceProps.put(DevicePropRuleKey.SYSDESCR, opmObject.getSysDescr());
		}
	}

	@Override
	public boolean evaluate(RuleObject rule, LogBuffer logBuffer, Object dTId) {
		boolean result = false;
		Object key = deviceProps.get(rule.getRuleKey());
		// IP-address rules have their configured value normalized first, so an IPv6 literal
		// written in another form can still match the stored address.
		if(rule.getRuleKey().getKeyId()==DevicePropRuleKey.IPADDRESS.getKeyId()){
			checkIpv6Address(rule);
		}
		if(key!=null){
			result = RuleUtil.getInstance().defaultEvaluation(rule, key.toString());
		}
		// A missing property is logged with an empty string as the observed value.
		logBuffer.add2RuleBuffer(rule, result, key!=null?key.toString():"", dTId);
		return result;
	}

    /**
     * Rewrites the rule's own value in place when it parses as IPv6, so the change stays on the
     * RuleObject for later evaluations. Any exception is logged and the value is left unchanged.
     */
    private void checkIpv6Address(RuleObject rule)
    {
        String ipAddress = rule.getValue();
        try
        {
            Ipv6Util ipv6Util = new Ipv6Util();
            if(ipv6Util.isIpv6Address(ipAddress))
                rule.setValue(ipv6Util.getIpv6Address(ipAddress));
        }
        catch(Exception x)
        {
            NmsLogMgr.DISCOVERYUSER.log(("Exception when get the InetAddress Object for the ipAddress "+ipAddress+" in RE:DevicePropRulesHandler"),1);
        }
    }
}
