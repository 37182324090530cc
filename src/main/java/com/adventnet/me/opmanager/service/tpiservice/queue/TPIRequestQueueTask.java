/*
 * Carries one outbound integration request as an integration tag plus a map of named arguments. It
 * runs by calling the matching integration handler with values taken from that map. It is
 * Serializable so that TPIQueueHandler can write whole queues of tasks to the database and restore
 * them, which means the map's values must be serializable too. run catches and logs any exception,
 * so a failed request never reaches the thread that runs it.
 */
package com.adventnet.me.opmanager.service.tpiservice.queue;

import com.adventnet.me.opmanager.service.tpiservice.constants.Integration;
import com.adventnet.me.opmanager.service.tpiservice.handler.JiraTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.handler.MSTeamsTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.handler.SDPODTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.handler.SDPTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.handler.ServiceNowTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.handler.SlackTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.handler.WebhookTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.webhook.Webhook;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public class TPIRequestQueueTask implements Runnable, Serializable {
	
	/**
	 * Set explicitly so that tasks serialized into the database stay readable while the class
	 * stays compatible.
	 */
	private static final long serialVersionUID = 5065993368419765639L;

	private Integration integration;

	/**
	 * Set to 1 by the constructor and changed only through setTaskSourceId. run does not read it.
	 */
	private int taskSourceId;

	/**
	 * The argument map that run reads. Its keys depend on the integration; for example, Slack
	 * reads subject, message, entity, channel, color and receiverType.
	 */
	private Map<String, Object> details;
	
	public TPIRequestQueueTask(Map<String, Object> detailsMap, Integration integration) {
		this.integration = integration;
		// The map is kept by reference, so changes the caller makes before the task runs are seen
		// by run.
		this.details = detailsMap;
		this.taskSourceId = 1;
	}
	
	public Integration getIntegration() {
		return integration;
	}

	public void setIntegration(Integration integration) {
		this.integration = integration;
	}

	public void setDetails(Map<String, Object> details) {
		this.details = details;
	}
	
	public void setTaskSourceId(int taskSourceId) {
		this.taskSourceId = taskSourceId;
	}
	
	public int getTaskSourceId() {
		return taskSourceId;
	}
	
	public Map<String, Object> getDetails() {
		return details;
	}
	
	@Override
	public void run() {
		try {
			// A null or empty map makes the task do nothing, as does an integration with no branch
			// below.
			if(details != null && !details.isEmpty()) {
				if (integration == Integration.Slack) {
					SlackTPIHandler.getInstance().sendSlackMessage((String)details.get("subject"), (String)details.get("message"), (String)details.get("entity"), (String)details.get("channel"), (String)details.get("color"), (String)details.get("receiverType"));
				} else if (integration == Integration.SDPCloud) {
					// Each value is cast to the type its handler takes. A value of the wrong type
					// throws ClassCastException, which is caught and logged below, and a missing
					// key is passed as null.
					SDPODTPIHandler.getInstance().sendRequest((String)details.get("severity"), (Properties)details.get("properties"), (String)details.get("woId"), (Boolean)details.get("isTest"));
				} else if (integration == Integration.ServiceNowEvent) {
					ServiceNowTPIHandler.getInstance().sendServiceNowEvent((Properties)details.get("props"));
				} else if (integration == Integration.ServiceNow) {
					ServiceNowTPIHandler.getInstance().sendServiceNowRequest((String)details.get("severity"), (Properties)details.get("props"), (String)details.get("sysId"));
				} else if (integration == Integration.Jira) {
					// Jira is handled through a static method, while the other branches call a
					// handler instance from getInstance.
					JiraTPIHandler.processIssue((String)details.get("profileId"), (HashMap)details.get("dynamicFields"), (HashMap)details.get("props"), (String)details.get("subject"), (String)details.get("message"), (Properties)details.get("alertProps"));
				} else if (integration == Integration.SDP_MSP) {
					SDPTPIHandler.getInstance().sendMSPRequest((String)details.get("severity"), (Properties)details.get("properties"), (String)details.get("entity"), (String) details.get("time"), (String)details.get("profileId"), (Boolean)details.get("refreshNames"));
				} else if (integration == Integration.SDP) {
					// Here woId is read as a Long, while the SDPCloud branch reads it as a String,
					// so the same key needs a different type for each integration.
					SDPTPIHandler.getInstance().sendRequest((String)details.get("severity"), (Properties)details.get("properties"), (Long)details.get("woId"), (String)details.get("bvName"));
				} else if (integration == Integration.Webhook) {
					WebhookTPIHandler.getInstance().invokeWebhook((Webhook)details.get("webhook"));
				} else if (integration == Integration.MSTeams) {
					MSTeamsTPIHandler.getInstance().sendMessage((Properties)details.get("properties"));
				}
			}
		} catch (Exception e) {
			// The error is logged at INFO level and not rethrown, so whoever calls run sees no
			// exception.
			TPIQueueHandler.getInstance().getErrorLogger().log(Level.INFO, "Error while executing task for integration "+this.integration+" Error message : "+e.getMessage());
			e.printStackTrace();
		}
	}
	
}
