package com.adventnet.me.opmanager.networkpath.poll;

import java.util.List;

/**
 * TraceTCPDestDetails - class
 * 
 * Represents the destination hop details
 * 
 *
 */

public class TraceTCPDestDetails extends TraceTCPHopDetails{

	/**
	 * TraceTCPDestDetails constructor which represents the details destination hop details
	 * 
	 * Calls it super class maintains all information, such as hopId, IPAddress etc. Using it getter
	 * and setter method can get and set data.
	 * 
	 * @param destIP
	 */
	
	public TraceTCPDestDetails(String destIP) {
		super(destIP); 
		// by default sets 1 for totalPacketCount, packetLossCount
		super.totalPacketCount = 1.0;		
		packetLossCount = 1.0;
	}
	
	/**
	 * Returns destination hop IPAddress
	 * 
	 * @return String hop ipAddress
	 */
	
	public String getDestinationIP(){
		return super.getIPAddress();
	}
	
	/**
	 * Returns destination hop DNSName
	 * 
	 * @return String hop DNSName
	 */
	
	public String getDestinationDNSName(){
		return super.getDNSName();
	}
	
	public void setDestinationReachedTime(String destReachedTime){
		// Any reply sets loss to zero; the RTT string must parse as an int or
		// NumberFormatException is thrown.
		this.packetLossCount = 0.0;
		super.rttValues.add(Integer.parseInt(destReachedTime));
	}
	
	@Override
	@Deprecated
	public void setRTTValue(String rttValue){
		// RTTs for the destination only come through setDestinationReachedTime, which also clears
		// the loss count.
		throw new RuntimeException("Not appilcable for TraceTCPDestDetails");
	}
	
	@Override
	@Deprecated
	public void addRTTValues(List<Integer> rttValues){
		throw new RuntimeException("Not appilcable for TraceTCPDestDetails");
	}
	
	@Override
	public boolean isTimeOutHOP(){
		return false;
	}
	
	public boolean isDestinationReached(){
		if(this.rttValues.isEmpty()){
			return false;
		}else{
			return true;
		}
	}
}
