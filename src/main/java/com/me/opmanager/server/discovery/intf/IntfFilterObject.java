/*
 * Decides whether a discovered interface passes a filter on interface type, admin status and oper
 * status. The constructor turns each of the three strings into a FilterProperty. Both doFilter
 * overloads walk those properties in that fixed order and fail on the first property whose value
 * is not listed. One overload reads an SnmpInterface and the other a map of string values.
 */
package com.me.opmanager.server.discovery.intf;

import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.topodb.SnmpInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IntfFilterObject {

	/**
	 * These constants must spell exactly the propName strings used in setParams, because
	 * matchProps looks them up with valueOf.
	 */
	static enum IntfFilterNames{INTFTYPES,ADMINSTATES,OPERSTATES};
	
	class FilterProperty {
		
		final String propName;
		final boolean selectAll;
		List<Integer> valuesList;

		/**
		 * A null value or the marker "$SelectAll$" makes the property match everything, and
		 * valuesList then stays null; it is only read when selectAll is false.
		 */
		FilterProperty(String propName,String propVal) {
			this.propName = propName;
			selectAll = (propVal == null || propVal.equals("$SelectAll$"));
			if(!selectAll) {
				setVaules(propVal);
			}
		}
		
		/**
		 * Blank input gives an empty list; otherwise each trimmed token is parsed and non-integer
		 * tokens are skipped after printing the stack trace, so "6, 24,x" yields [6, 24].
		 */
		void setVaules(String propVal){
			if(propVal == null || propVal.trim().isEmpty()) {
				valuesList = new ArrayList<Integer>();
				return;
			}
			
			String[] values = propVal.split(",");
			valuesList = new ArrayList<Integer>(values.length);
			for (String val : values) {
				try {
					valuesList.add(Integer.parseInt(val.trim())); 
				}
				catch(NumberFormatException x) {
					x.printStackTrace();
				}
			}
		}
	}

	public List<FilterProperty> filterProps;
	
	public IntfFilterObject(String intfTypes,String adminStates,String operStates) {
		filterProps = new ArrayList<FilterProperty>(3);
		setParams(intfTypes,adminStates,operStates);
	}

	public IntfFilterObject() {
		
	}
	
	private void setParams(String intfTypes,String adminStates,String operStates) {
		filterProps.add(new FilterProperty("INTFTYPES",intfTypes));	
		filterProps.add(new FilterProperty("ADMINSTATES",adminStates));
		filterProps.add(new FilterProperty("OPERSTATES",operStates));
	}
	
	boolean doFilter(SnmpInterface intf) {
		
		if(filterProps.size() > 0){
			for(FilterProperty filterPrp :filterProps){
				boolean match = false;
				// A select-all property passes without calling matchProps; the first failing
				// property is logged with the interface's type and statuses, and that ends the
				// check.
				match = !filterPrp.selectAll? matchProps(intf,filterPrp):true;
				if(!match){
					DiscoveryAPI.println("Intf DiscoveryFilter failed - Intf DISPLAYNAME :: "+intf.getDisplayName()+" TYPE :: "+intf.getPhysMedia()+"  AdminStatus :: "+intf.getIfAdminStatus()+"  OperStatus :: "+intf.getIfOperStatus()+" PROPERTY :: "+filterPrp.propName);
					return match;
				}
			}
		}
		return true;
	}
	
	boolean matchProps(SnmpInterface intf,FilterProperty filterPrp) {
		boolean toRet = true;
		// An empty type list matches no interface, while an empty admin or oper list matches every
		// interface; getPhysMedia must parse as an integer.
		switch (IntfFilterNames.valueOf(filterPrp.propName)) {
			case INTFTYPES:
				toRet = filterPrp.valuesList.contains(Integer.parseInt(intf.getPhysMedia()));
				break;
			case ADMINSTATES:
				if (filterPrp.valuesList.isEmpty()) {
					return true;			
				}
				toRet = filterPrp.valuesList.contains(intf.getIfAdminStatus());
				break;
			case OPERSTATES:
				if (filterPrp.valuesList.isEmpty()) {
					return true;		
				}
				toRet = filterPrp.valuesList.contains(intf.getIfOperStatus());
				break;
			default: break;
		}
		return toRet;
	}
		
	/**
	 * Same checks as the SnmpInterface overload but without logging, reading values under the keys
	 * Type, AdminStatus and OperStatus.
	 */
	public boolean doFilter( Map<String, String> intfProps) {
		if(filterProps.size() > 0){
			for(FilterProperty filterPrp : filterProps){
				boolean match = false;
				match = !filterPrp.selectAll? matchProps(intfProps,filterPrp):true;
				if(!match){
					return match;
				}
			}
		}
		return true;
	}
	
	private boolean matchProps(Map<String, String> intfProps, FilterProperty filterPrp) {
		boolean toRet = true;
		switch (IntfFilterNames.valueOf(filterPrp.propName)) {
			case INTFTYPES:
				// A missing key hands null to Integer.parseInt, which throws NumberFormatException
				// out to the caller.
				toRet = filterPrp.valuesList.contains(Integer.parseInt(intfProps.get("Type")));
				break;
			case ADMINSTATES:
				if (filterPrp.valuesList.isEmpty()) {
					return true;			
				}
				toRet = filterPrp.valuesList.contains(Integer.parseInt(intfProps.get("AdminStatus")));
				break;
			case OPERSTATES:
				if (filterPrp.valuesList.isEmpty()) {
					return true;		
				}
				toRet = filterPrp.valuesList.contains(Integer.parseInt(intfProps.get("OperStatus")));
					break;
			default: break;
		}
		return toRet;
	}
 
}
