package com.adventnet.me.opmanager.networkpath.poll;

import java.util.ArrayList;
import java.util.List;

/**
 * TraceTCPHopDetails - class
 *
 * Represents one hop of one tracetcp request: its hop number, IP address (and DNS name when
 * reverse lookup is on), the round trip times of the probes that got an answer and the count of
 * probes sent and lost. A hop where no probe got an answer is a time out hop.
 */

public class TraceTCPHopDetails {

	protected int requestID;
	protected int hopNumber;
	protected String ipAddress;
	protected String dnsName;
	protected List<Integer> rttValues = new ArrayList<Integer>();
	protected double totalPacketCount = 0.0;
	protected double packetLossCount = 0.0;

	public TraceTCPHopDetails(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getRequestID() {
		return requestID;
	}

	public void setRequestID(int requestID) {
		this.requestID = requestID;
	}

	public int getHopNumber() {
		return hopNumber;
	}

	public void setHopNumber(int hopNumber) {
		this.hopNumber = hopNumber;
	}

	public String getIPAddress() {
		return ipAddress;
	}

	public String getDNSName() {
		return dnsName;
	}

	public void setDNSName(String dnsName) {
		this.dnsName = dnsName;
	}

	/**
	 * One probe of the hop: "*" is a lost probe, else its round trip time in ms ("&lt;1" counts as
	 * 0).
	 */
	public void setRTTValue(String rttValue) {
		// Counted as sent before parsing, so a value that fails to parse is still counted but adds
		// no time.
		totalPacketCount++;
		String value = rttValue == null ? "*" : rttValue.trim();
		if (value.equals("*")) {
			packetLossCount++;
			return;
		}
		// Any value starting with "<" counts as 0, not only "<1".
		if (value.startsWith("<")) {
			value = "0";
		}
		// Any other non-numeric text throws NumberFormatException.
		rttValues.add(Integer.parseInt(value));
	}

	public void addRTTValues(List<Integer> values) {
		for (Integer value : values) {
			// A null time is recorded as a lost probe.
			setRTTValue(value == null ? "*" : String.valueOf(value));
		}
	}

	public List<Integer> getRTTValues() {
		// Returns the live list, not a copy; links add its values to their own.
		return rttValues;
	}

	/** The round trip times, comma separated; null when no probe got an answer. */
	public String getRawRTTValues() {
		if (rttValues.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Integer value : rttValues) {
			// For example, 1, 1 and 0 give "1,1,0".
			sb.append(sb.length() > 0 ? "," : "").append(value);
		}
		return sb.toString();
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

	public double getTotalPacketCount() {
		return totalPacketCount;
	}

	/**
	 * This and addPacketLossCount change the counts without touching the times.
	 */
	public void addTotalPacketCount(double count) {
		totalPacketCount += count;
	}

	public double getPacketLossCount() {
		return packetLossCount;
	}

	public void addPacketLossCount(double count) {
		packetLossCount += count;
	}

	/** Lost probes in percent of the probes sent; 100 when none was sent. */
	public double getPacketLossPercentage() {
		if (totalPacketCount <= 0) {
			return 100.0;
		}
		// For example, 1 lost of 3 sent gives 33.33.
		return (packetLossCount * 100.0) / totalPacketCount;
	}

	public boolean isTimeOutHOP() {
		// Depends only on the times: a hop where no probe answered times out, whatever its counts.
		return rttValues.isEmpty();
	}
}
