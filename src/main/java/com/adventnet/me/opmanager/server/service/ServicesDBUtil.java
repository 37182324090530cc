/*
 * Keeps the TCPServicesDefinition table in step with the service monitor definitions, with each
 * method running one read or write through DataAccess. getServices loads every row into
 * ServiceObjects. updateToDB, addToDB and remove change single rows keyed by SERVICENAME and then
 * write an audit entry. updateAutoDiscovery and resetAutoDiscovery flip the AUTODISCOVERY flag in
 * bulk. Data access failures are printed and turned into a false return rather than thrown.
 */
package com.adventnet.me.opmanager.server.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class ServicesDBUtil {
	
	/**
	 * Taken from OpManagerServerUtil when the instance is built; values are cast to Long audit
	 * operation ids, looked up by audit message key.
	 */
	private Map auditOperations=OpManagerServerUtil.auditOperations;
	
	/**
	 * Returns a two-element list: index 0 is a TreeMap of every service keyed by name, so in
	 * String order, and index 1 is a Vector of those with AUTODISCOVERY set. On
	 * DataAccessException the list comes back empty.
	 */
	protected List getServices() {
		List list=new ArrayList(2);
		try {
			Map<String,ServiceObject> services=new TreeMap<String,ServiceObject>();
			Vector<ServiceObject> discServices=new Vector<ServiceObject>();
			// A null criteria reads every row of the table.
			DataObject dobj=DataAccess.get("TCPServicesDefinition",(Criteria)null);
			final Iterator<Row> itr=dobj.getRows("TCPServicesDefinition");
			while(itr.hasNext()) {
				ServiceObject so=new ServiceObject();
				final Row tcpRow=itr.next();
				String serviceName=(String)tcpRow.get("SERVICENAME");
				so.setName(serviceName);
				so.setPortNo((Integer)tcpRow.get("PORTNUMBER"));
				so.setTimout((Integer)tcpRow.get("TIMEOUT"));
				so.setFailureThreshold((Integer)tcpRow.get("FAILURETHRESHOLD"));
				so.setAutoDiscovery((Boolean)tcpRow.get("AUTODISCOVERY"));
				so.setClassName((String)tcpRow.get("CLASSNAME"));
				so.setDiscClassName((String)tcpRow.get("DISCOVERYCLASSNAME"));
				services.put(serviceName, so);
				// The same object goes into both collections, so a change made through one is seen
				// through the other.
				if (so.getAutoDiscovery()) {
					discServices.add(so);
				}
			}	
			list.add(services);
			list.add(discServices);
		}
		catch(DataAccessException ex) {
			ex.printStackTrace();
		}
		return list;
	}
	
	
	/**
	 * Writes only TIMEOUT, FAILURETHRESHOLD and AUTODISCOVERY; port and class names in the row
	 * stay as they were. The audit entry is written only after the update returns without
	 * exception.
	 */
	protected boolean updateToDB(ServiceObject so) {
		try {
			UpdateQueryImpl uqi=new UpdateQueryImpl("TCPServicesDefinition");
			uqi.setUpdateColumn("TIMEOUT", so.getTimeout());
			uqi.setUpdateColumn("FAILURETHRESHOLD", so.getFailureThreshold());
			uqi.setUpdateColumn("AUTODISCOVERY", so.getAutoDiscovery());
			uqi.setCriteria(new Criteria(new Column("TCPServicesDefinition", "SERVICENAME"), so.getName(),QueryConstants.EQUAL));
			DataAccess.update(uqi);
			
			String desc = so.getName()+" - "+NmsUtil.GetString("webclient.api.servicemonitor.update.success");
			AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.editservice"),desc,3, "-1");
			
			return true;
		}
		catch(DataAccessException dae) {
			dae.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Inserts one full row built from the object, including class names, then audits the addition
	 * with the name formatted into the localized message.
	 */
	protected boolean addToDB(ServiceObject so) {
		try {
			
			
			DataObject dobj=DataAccess.constructDataObject();
			  Row row=new Row("TCPServicesDefinition");
			  row.set("SERVICENAME", so.getName());
			  row.set("PORTNUMBER",Integer.valueOf(so.getPortNo()));
			  row.set("TIMEOUT",Integer.valueOf(so.getTimeout()));
			  row.set("FAILURETHRESHOLD",Integer.valueOf(so.getFailureThreshold()));
			  row.set("AUTODISCOVERY",Boolean.valueOf(so.getAutoDiscovery()));
			  row.set("CLASSNAME",so.getClassName());
			  row.set("DISCOVERYCLASSNAME",so.getDiscClassName());
			  dobj.addRow(row);
			  DataAccess.add(dobj);
			
			  Map auditOperations=OpManagerServerUtil.auditOperations;
			  String desc=MessageFormat.format(NmsUtil.GetString("webclient.audit.services.addsuccess"), so.getName());
			  AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.addservice"), desc, 3,null);
			  
			return true;
		}
		catch(DataAccessException dae) {
			dae.printStackTrace();
			return false;
		}
	}

	/**
	 * A null array clears the flag on every row. Otherwise all flags are cleared first and only
	 * the named services are set, so any name left out ends up false. Example: names {"a","b"}
	 * leaves exactly a and b flagged, given those rows exist.
	 */
	protected boolean updateAutoDiscovery(String[] names) {
		if(names==null){
			return resetAutoDiscovery();
		}
		else {
			try {
				resetAutoDiscovery();
				UpdateQueryImpl uqi=new UpdateQueryImpl("TCPServicesDefinition");
				uqi.setUpdateColumn("AUTODISCOVERY", true);
				Criteria criteria=new Criteria(new Column("TCPServicesDefinition", "SERVICENAME"), names, QueryConstants.IN);
				uqi.setCriteria(criteria);
				DataAccess.update(uqi);
				return true;
			}
			catch(DataAccessException ex) {
				ex.printStackTrace();
				return false;
			}
		}
	}
	
	/**
	 * Deletes the definition first; if that throws, the CriteriaOptions rows are left and no audit
	 * is written.
	 */
	protected boolean remove(String name) {
		try {
			DataAccess.delete("TCPServicesDefinition", new Criteria(new Column("TCPServicesDefinition","SERVICENAME"), name,QueryConstants.EQUAL));
			
			// Also drops CriteriaOptions rows whose TASK is SERVICES and whose ALARMCODE equals
			// the service name.
			DataAccess.delete("CriteriaOptions", new Criteria(new Column("CriteriaOptions","TASK"), "SERVICES",QueryConstants.EQUAL).and(new Criteria(new Column("CriteriaOptions","ALARMCODE"), name,QueryConstants.EQUAL)));
			
			Map auditOperations=OpManagerServerUtil.auditOperations;
			String desc=MessageFormat.format(NmsUtil.GetString("webclient.audit.services.delsuccess"), name);
			AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.deleteservice"), desc,3, null);
			return true;
		}
		catch(DataAccessException dae) {
			dae.printStackTrace();
			return false;
		}
	}
	/**
	 * Update with no criteria, so every row's flag becomes false. Returns true even when the
	 * update fails, because the exception is swallowed.
	 */
	protected boolean resetAutoDiscovery() {
		try {
			
			UpdateQueryImpl uqi=new UpdateQueryImpl("TCPServicesDefinition");
			uqi.setUpdateColumn("AUTODISCOVERY", false);
			DataAccess.update(uqi);
		}
		catch(DataAccessException e) {
			//ignored
		}
		return true;
	}
	/**
	 * True only when at least one row matches the name; a read failure is reported as false.
	 */
	protected boolean isExist(String serviceName){
		try{
			DataObject dObj=DataAccess.get("TCPServicesDefinition", new Criteria(new Column("TCPServicesDefinition","SERVICENAME"), serviceName,QueryConstants.EQUAL,false));
			return !dObj.isEmpty();
		}catch(DataAccessException dae){
			dae.printStackTrace();
		}
		return false;
	}
}
