package com.adventnet.me.opmanager.networkpath.poll;

import java.util.ArrayList;
import java.util.List;

/**
 * TraceTCPLinkDetails - class
 *
 * A link of the path: two hops that answered one after the other in a request, with the hops that
 * timed out between them. Holds how many requests took the link and the round trip times and
 * packet loss seen at its far end.
 */

public class TraceTCPLinkDetails {

	private String sourceIP;
	private String destinationIP;
	private long likelyPathCount = 0;
	private long timeOutHopCount = 0;
	private List<Integer> rttValues = new ArrayList<Integer>();
	private double totalPacketCount = 0.0;
	private double packetLossCount = 0.0;

	public TraceTCPLinkDetails(String sourceIP, String destinationIP) {
		this.sourceIP = sourceIP;
		this.destinationIP = destinationIP;
	}

	/** Counts one more request taking the link, with the far end hop it reached. */
	void addRequest(TraceTCPHopDetails farEnd, long timeOutHops) {
		// One for each request that takes the link, so a link seen in 3 of 5 requests counts 3.
		likelyPathCount++;
		// Keeps the largest gap over all requests, not the sum: gaps of 1 and 2 give 2.
		timeOutHopCount = Math.max(timeOutHopCount, timeOutHops);
		// The times and counts of all requests are merged, so the min, max, average and loss cover
		// them all.
		rttValues.addAll(farEnd.getRTTValues());
		totalPacketCount += farEnd.getTotalPacketCount();
		packetLossCount += farEnd.getPacketLossCount();
	}

	public String getSourceIP() {
		return sourceIP;
	}

	public String getDestinationIP() {
		return destinationIP;
	}

	public long getLikelyPathCount() {
		return likelyPathCount;
	}

	public long getTimeOutHopCount() {
		return timeOutHopCount;
	}

	public Integer getMinRTTValue() {
		Integer min = null;
		for (Integer value : rttValues) {
			min = (min == null || value < min) ? value : min;
		}
		return min;
	}

	public Integer getMaxRTTValue() {
		Integer max = null;
		for (Integer value : rttValues) {
			max = (max == null || value > max) ? value : max;
		}
		return max;
	}

	public Double getAvgRTTValue() {
		if (rttValues.isEmpty()) {
			return null;
		}
		double sum = 0;
		for (Integer value : rttValues) {
			sum += value;
		}
		return sum / rttValues.size();
	}

	public double getPacketLossPercentage() {
		if (totalPacketCount <= 0) {
			return 100.0;
		}
		// 100 when no probe was counted; otherwise, for example, 2 lost of 6 gives 33.33.
		return (packetLossCount * 100.0) / totalPacketCount;
	}
}
