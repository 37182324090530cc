package com.adventnet.me.opmanager.networkpath.poll;

import com.adventnet.me.opmanager.networkpath.server.NetworkPathDetails;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * TraceTCPComputation
 *
 * Works out the links of the path from the hops of all requests: in each request the source of
 * the path links to the first hop that answered, and each hop that answered to the next one that
 * answered, the time out hops between them counted on the link.
 */

public class TraceTCPComputation {

	private TraceTCPComputation() {
	}

	/**
	 * Returns the links keyed "sourceIP-destinationIP", in the order they were first seen.
	 */
	public static Map<String, TraceTCPLinkDetails> computePathDetails(NetworkPathDetails pathDetails, TraceTCPCMDOutput cmdOutput) {
		Map<String, TraceTCPLinkDetails> links = new LinkedHashMap<String, TraceTCPLinkDetails>();
		List<TraceTCPHopDetails> hops = cmdOutput.getAllHopDetailsList();
		String source = pathDetails.getSource();
		String previous = source;
		// -1 before the first hop, so the first hop always starts a request. The hops of one
		// request must be consecutive and in hop order.
		int request = -1;
		long timeOutHops = 0;
		for (TraceTCPHopDetails hop : hops) {
			if (hop.getRequestID() != request) {
				request = hop.getRequestID();
				previous = source;
				timeOutHops = 0;
			}
			// A hop without an address also counts as timed out. Time out hops after the last
			// answering hop fall on no link.
			if (hop.isTimeOutHOP() || hop.getIPAddress() == null) {
				timeOutHops++;
				continue;
			}
			// For example, source S with hops A, *, B gives S-A with 0 time out hops and A-B with
			// 1.
			String linkID = previous + "-" + hop.getIPAddress();
			TraceTCPLinkDetails link = links.get(linkID);
			if (link == null) {
				link = new TraceTCPLinkDetails(previous, hop.getIPAddress());
				links.put(linkID, link);
			}
			link.addRequest(hop, timeOutHops);
			previous = hop.getIPAddress();
			timeOutHops = 0;
		}
		return links;
	}
}
