/*
 * Timer task holding a firewall feed handler and the shared firewall RSS connector, both set on
 * construction; getInstance returns the static field when it is set and otherwise a newly built
 * task.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.me.opmanager.server.rss.firewall.FirewallRetreiveFeedHandler;
import com.adventnet.me.opmanager.server.rss.firewall.FirewallRssConnector;

import java.util.TimerTask;

class FirewallPollTask extends TimerTask {

	FirewallRetreiveFeedHandler RFH = new FirewallRetreiveFeedHandler();
	FirewallRssConnector rssConnector = FirewallRssConnector.getInstance();
	static FirewallPollTask firewallPollTask = null;

	public static FirewallPollTask getInstance() {
		if (firewallPollTask == null) {
			return new FirewallPollTask();
		}
		return firewallPollTask;
	}

	public void run() {
	}
}
