package com.adventnet.me.opmanager.networkpath.poll;

import java.util.ArrayList;
import java.util.List;

/**
 * TraceTCPCMDOutput
 * 
 * This contains the related information about the collected data. Containing the following informations,
 * 1) Destination Hostname/IP Address and port
 * 2) HopDetails - details of every hop and destination for all requests
 * 3) Packet Loss for the destination
 * 4) Latency values for the destination
 *
 */

public class TraceTCPCMDOutput {
	
	/**
	 * 1. destHostName - destination hostname/IpAddress
	 * 2. destPort - destination port number
	 * 3. tmpRequestPacketCount - total packet count for request collected by hops
	 * 4. tmpRequestPacketLoss - total pcaket loss count for request collected by hops
	 * 5. overAllLatency - destination latency values of all requests
	 * 6. overAllPacketLoss - destination packet loss percentage of every request
	 * 7. hopDetailsLst - details of all hops and destinations
	 */
	
	private String destHostName;
	private int destPort;
	/**
	 * Running totals for the hops of the current request; addDestinationDetails adds them to the
	 * destination and then resets them.
	 */
	private double tmpRequestPacketCount = 0;
	private double tmpRequestPacketLoss = 0;
	private List<Integer> overAllLatency;
	private List<Double> overAllPacketLoss;
	
	private List<TraceTCPHopDetails> hopDetailsLst;
	
	/**
	 * TraceTCPCMDOutput Constructor
	 * 
	 * This initialize all the above attributes
	 * 
	 * @param destHostName
	 * @param destPort
	 */
	
	public TraceTCPCMDOutput(String destHostName, int destPort){ 
		this.overAllLatency = new ArrayList<Integer>();
		this.overAllPacketLoss = new ArrayList<Double>();
		this.hopDetailsLst = new ArrayList<TraceTCPHopDetails>();
		this.destHostName = destHostName;
		this.destPort = destPort;
	}
	
	/**
	 *  Returns destination hostname/ip address
	 *  
	 * @return String destination hostname/ip address
	 */
	
	public String getDestHostName(){
		return this.destHostName;
	}
	
	/**
	 * Returns destination port
	 * 
	 * @return int destination port
	 */
	
	public int getDestPort(){
		return this.destPort;
	}
	
	/**
	 * To add the TraceTCPDestDetails for the specific request generated
	 * during data collection
	 * 
	 * @param destDetails specific request details 
	 */
	
	public void addDestinationDetails(TraceTCPDestDetails destDetails){
		
		// Must come after all addHopDetails calls of one request, since it consumes and then
		// zeroes their totals.
		destDetails.addTotalPacketCount(this.tmpRequestPacketCount);
		destDetails.addPacketLossCount(this.tmpRequestPacketLoss);
		this.hopDetailsLst.add(destDetails);
		
		/**
		 * using the destination details only this information is added to the list
		 */
		this.overAllPacketLoss.add(destDetails.getPacketLossPercentage());
		// RTTs are flattened across requests: 3 requests with RTTs [10], [], [20] give latency
		// list [10, 20].
		this.overAllLatency.addAll(destDetails.getRTTValues());
		this.tmpRequestPacketCount = 0;
		this.tmpRequestPacketLoss = 0;
	}
	
	/**
	 * To add the TraceTCPHopDetails for the specific request generated
	 * during data collection
	 * 
	 * @param hopDetails specific request details 
	 */
	
	public void addHopDetails(TraceTCPHopDetails hopDetails){
		
		// Hops are expected in order, with the destination added last to close the request.
		tmpRequestPacketCount += hopDetails.getTotalPacketCount();
		tmpRequestPacketLoss += hopDetails.getPacketLossCount();
		
		this.hopDetailsLst.add(hopDetails);
	}
	
	/**
	 * Returns List of TraceTCPHopDetails
	 * 
	 * @return List<TraceTCPHopDetails>
	 */
	
	public List<TraceTCPHopDetails> getAllHopDetailsList(){
		return this.hopDetailsLst;
	}
	
	/**
	 * Returns whether destination is reachable or not
	 * 
	 * @return boolean true - if it is reachable
	 * @return boolean false - if it is not reachable
	 */
	
	public boolean isDestinationReachable(){
		
		// Reachable once any request reached the destination, since only the destination adds RTTs
		// to this list.
		if(this.overAllLatency.isEmpty()){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Gets the average Latency for all the requests which contains
	 * valid latency value 
	 * 
	 * @return Double average latency
	 */
	
	public Double getOverAllAvgLatency(){

		if(this.overAllLatency.isEmpty()){
			return null;				
		}
		// Example: latencies 10, 20, 30 give (10+20+30)/3 = 20.0; an empty list gives null, not
		// zero.
		double currSumValue = overAllLatency.get(0);
		double currAvgValue = 0.0;
		
		for(int i=1;i<overAllLatency.size();i++){
			long rawVal = overAllLatency.get(i);
			currSumValue = currSumValue + (double) rawVal;
		}
		currAvgValue = currSumValue / overAllLatency.size();

		return currAvgValue;
	}
	
	/**
	 * Gets the average packet loss percentage for all the requests
	 * 
	 * @return Double average packet loss
	 */
	
	public Double getOverlAllPacketLossPercent(){

		if(this.overAllPacketLoss.isEmpty()){
			return null;				
		}
		
		// Averages one value per request: losses 0.0 and 100.0 give 50.0.
		double currSumValue = overAllPacketLoss.get(0);
		double currAvgValue = 0.0;

		for(int i=1;i<overAllPacketLoss.size();i++){
			double rawVal = overAllPacketLoss.get(i);
			currSumValue = currSumValue + rawVal;
		}
		currAvgValue = currSumValue / overAllPacketLoss.size();

		return currAvgValue;
	}

}
