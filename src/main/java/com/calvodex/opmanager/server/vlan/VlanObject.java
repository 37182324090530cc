/*
 * Holds one VLAN's attributes as a ManagedObject and converts them to and from a flat string
 * Properties map, which the topology store reads and writes. getProperties layers the VLAN keys
 * over the parent's map, and setProperties parses them back before handing the whole map to the
 * parent. The port and ifIndex sets live only in memory, because neither map carries them.
 */
package com.calvodex.opmanager.server.vlan;

import com.adventnet.nms.topodb.ManagedObject;
import com.calvodex.opmanager.server.vlan.util.VlanConstants;

import java.util.Properties;
import java.util.Set;

public class VlanObject extends ManagedObject 
{
	private String name;
	private String vlanName;
	private Integer vlanIndex;
	private String switchName;
	/**
	 * These defaults mean getProperties emits vlanStatus and parentMoId even when they were never
	 * set, and the insert and update statements parse both keys.
	 */
	private Integer vlanStatus=VlanConstants.UNKNOWN_VLANSTATUS;
	/**
	 * Stays null until set, so the isMultiVlan key is left out of getProperties, and isMultiVlan()
	 * reads null as false.
	 */
	private Boolean isMultiVlan;
	private Long parentMoId = VlanConstants.UNKNOWN_PARENTMO;
	private Set<Integer> ports;
	private Set<Integer> ifIndexes;
	
	public void setVlanName(String vlanName){
		this.vlanName = vlanName;
	}
	
	public String getVlanName(){
		return this.vlanName;
	}
	
	public void setSwitchName(String switchName){
		this.switchName = switchName;
	}
	
	public String getSwitchName(){
		return this.switchName;
	}
	
	public void setVlanIndex(Integer vlanIndex){
		this.vlanIndex = vlanIndex;
	}
	
	public Integer getVlanIndex(){
		return this.vlanIndex;
	}
	
	public void setVlanStatus(Integer vlanStatus){
		this.vlanStatus = vlanStatus;
	}
	
	public Integer getVlanStatus(){
		return this.vlanStatus;
	}
	
	public void setParentMoId(Long parentMoId){
		this.parentMoId = parentMoId;
	}
	
	public Long getParentMoId(){
		return this.parentMoId;
	}
	
	public void setMultiVlan(boolean isMultiVlan){
		this.isMultiVlan= isMultiVlan;
	}
	
	public boolean isMultiVlan(){
		return Boolean.TRUE.equals(this.isMultiVlan);
	}
	
	public void setVlanPorts(Set<Integer> ports){
		this.ports= ports;
	}
	
	public Set<Integer> getPorts(){
		
		return this.ports;
	}
	
	public void setIfIndexes(Set<Integer> ifIndexes){
		this.ifIndexes = ifIndexes;
	}
	
	public Set<Integer> getIfIndexes(){
		return this.ifIndexes;
	}
	
	@Override
	public Properties getProperties() 
	{
		// Keys added below overwrite any parent key of the same name, such as name. Numbers become
		// decimal strings, so a vlanIndex of 12 is stored as "12".
		Properties props = super.getProperties();
		
		if(name != null)
		{
			props.put("name", name);
		}
		
		if(vlanName != null)
		{
			props.put("vlanName", vlanName);
		}
		if(vlanIndex != null)
		{
			props.put("vlanIndex", (vlanIndex+""));
		}
		if(switchName != null)
		{
			props.put("switchName", switchName);
		}
		if(vlanStatus != null)
		{
			props.put("vlanStatus", (vlanStatus+""));
		}
		if(isMultiVlan != null)
		{
			props.put("isMultiVlan", (isMultiVlan +""));
		}
		if(parentMoId != null)
		{
			props.put("parentMoId", (parentMoId +""));
		}

		return props;
	}

	@Override
	public void setProperties(Properties props) 
	{
		// Only keys present in props overwrite fields, and absent ones keep their current values.
		// A non-numeric vlanIndex, vlanStatus or parentMoId throws NumberFormatException before
		// super.setProperties runs.
		String propName = null;
			
		if((propName = props.getProperty("name")) != null){
			name = propName;
		}
		
		if((propName = props.getProperty("switchName")) != null){
			switchName = propName;
		}
		
		if((propName = props.getProperty("vlanName")) != null){
			vlanName = propName;
		}
		
		if((propName = props.getProperty("vlanIndex")) != null){
			vlanIndex = Integer.parseInt(propName);
		}
		
		if((propName = props.getProperty("vlanStatus")) != null){
			vlanStatus = Integer.parseInt(propName);
		}
		
		if((propName = props.getProperty("isMultiVlan")) != null){
			isMultiVlan = Boolean.valueOf(propName);
		}
		if((propName = props.getProperty("parentMoId")) != null){
			parentMoId = Long.parseLong(propName);
		}
		super.setProperties(props);
	}
	
	
}
