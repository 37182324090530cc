/*
 * Turns the text of one tracetcp request into hop and destination records on a TraceTCPCMDOutput.
 * Each line is trimmed and banner lines are skipped. Numbered lines are hop lines; any other line
 * is ignored unless it reads like an error, which raises TraceTCPError. A hop line either reports
 * the destination, which ends parsing, or lists probe results followed by an address.
 */
package com.adventnet.me.opmanager.networkpath.poll;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TraceTCPParser
 *
 * Reads the output of one tracetcp request, e.g.
 * <pre>
 * Tracing route to 10.0.0.5 on port 80
 * Over a maximum of 30 hops.
 * 1	1 ms	1 ms	&lt;1 ms	192.168.1.1
 * 2	*	*	*	Request timed out.
 * 3	Destination Reached in 2 ms. Connection established to 10.0.0.5
 * Trace Complete.
 * </pre>
 * and adds its hops, and then its destination, to the TraceTCPCMDOutput. A request that never
 * reached the destination adds a destination without round trip time (all probes lost).
 */

public class TraceTCPParser {

	private static final Pattern HOP_LINE = Pattern.compile("^(\\d+)\\s+(.*)$");
	/**
	 * Group 1 is the time without its optional '<', and group 2 is the address after 'Connection
	 * established to' when present; find lets the phrase appear anywhere in the line.
	 */
	private static final Pattern DEST_REACHED = Pattern.compile("Destination Reached in\\s+<?(\\d+)\\s*ms\\.?(?:\\s*Connection established to\\s+(\\S+))?", Pattern.CASE_INSENSITIVE);
	private static final Pattern PROBE = Pattern.compile("^(\\*|<?\\d+\\s*ms)\\s*");
	private static final Pattern NAME_AND_ADDRESS = Pattern.compile("^(\\S+)(?:\\s+\\[([^\\]]+)\\])?");
	private static final Pattern IP_ADDRESS = Pattern.compile("^[0-9a-fA-F:.]+$");

	private TraceTCPParser() {
	}

	public static void parseOutput(int requestID, String output, TraceTCPCMDOutput cmdOutput) throws TraceTCPError, TraceTCPParserException {
		if (output == null || output.trim().length() == 0) {
			throw new TraceTCPParserException("Empty output from tracetcp");
		}
		boolean hopFound = false;
		boolean destinationReached = false;
		int lastHop = 0;
		for (String rawLine : output.split("\\r?\\n")) {
			String line = rawLine.trim();
			if (line.length() == 0 || line.startsWith("Tracing route to") || line.startsWith("Over a maximum")
					|| line.startsWith("Trace Complete")) {
				continue;
			}
			Matcher hopMatcher = HOP_LINE.matcher(line);
			if (!hopMatcher.matches()) {
				String lower = line.toLowerCase();
				// A non-numbered line naming an error, a failure or a usage message aborts the
				// request; any other such line is ignored.
				if (lower.contains("error") || lower.contains("unable") || lower.contains("failed") || lower.contains("usage")) {
					throw new TraceTCPError(line);
				}
				continue;
			}
			int hopNumber = Integer.parseInt(hopMatcher.group(1));
			String rest = hopMatcher.group(2).trim();
			lastHop = hopNumber;
			hopFound = true;

			Matcher dest = DEST_REACHED.matcher(rest);
			if (dest.find()) {
				String destIP = dest.group(2) != null ? dest.group(2) : cmdOutput.getDestHostName();
				TraceTCPDestDetails destDetails = new TraceTCPDestDetails(destIP);
				destDetails.setRequestID(requestID);
				destDetails.setHopNumber(hopNumber);
				destDetails.setDestinationReachedTime(dest.group(1));
				cmdOutput.addDestinationDetails(destDetails);
				destinationReached = true;
				// Lines after the destination line are not read.
				break;
			}

			java.util.List<String> probes = new java.util.ArrayList<String>();
			Matcher probe = PROBE.matcher(rest);
			while (probe.find()) {
				String value = probe.group(1).replace("ms", "").trim();
				probes.add(value);
				rest = rest.substring(probe.end());
				probe = PROBE.matcher(rest);
			}
			if (probes.isEmpty()) {
				throw new TraceTCPParserException("Unexpected hop line in tracetcp output: " + line);
			}
			String ipAddress = null;
			String dnsName = null;
			if (rest.length() > 0 && !rest.toLowerCase().startsWith("request timed out")) {
				Matcher name = NAME_AND_ADDRESS.matcher(rest);
				if (name.find()) {
					String first = name.group(1);
					String second = name.group(2);
					if (second != null && IP_ADDRESS.matcher(second).matches() && !IP_ADDRESS.matcher(first).matches()) {
						ipAddress = second;
						dnsName = first;
					} else {
						ipAddress = first;
						dnsName = second;
					}
				}
			}
			TraceTCPHopDetails hop = new TraceTCPHopDetails(ipAddress);
			hop.setRequestID(requestID);
			hop.setHopNumber(hopNumber);
			hop.setDNSName(dnsName);
			for (String value : probes) {
				try {
					hop.setRTTValue(value);
				} catch (NumberFormatException e) {
					throw new TraceTCPParserException("Invalid round trip time '" + value + "' in line: " + line);
				}
			}
			cmdOutput.addHopDetails(hop);
		}
		if (!hopFound) {
			throw new TraceTCPParserException("No hop found in tracetcp output");
		}
		// The request never reported the destination, so one is added at the hop after the last
		// numbered line, with no time set.
		if (!destinationReached) {
			TraceTCPDestDetails destDetails = new TraceTCPDestDetails(cmdOutput.getDestHostName());
			destDetails.setRequestID(requestID);
			destDetails.setHopNumber(lastHop + 1);
			cmdOutput.addDestinationDetails(destDetails);
		}
	}
}
