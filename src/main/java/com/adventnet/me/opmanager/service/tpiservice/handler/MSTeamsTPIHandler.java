/*
 * Connects the monitoring product to Microsoft Teams through a single handler that every caller
 * reaches via getInstance, with all work delegated to a statically held MSTeamsService. setService
 * must run first: almost every other method dereferences that service without checking it. The
 * integration counts as enabled only while the service holds settings whose product name is
 * "MSTeams". updateSettings creates that state and resetMSTeamsSettings clears it. In between,
 * callers store team and channel selections, read them back with selected and used flags, and send
 * alarm notifications whose properties are filled in here. Failures are audited or logged and
 * rethrown as TPIException with a message from MS_TEAMS_CODES.
 */
package com.adventnet.me.opmanager.service.tpiservice.handler;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.opmanager.rebrand.RebrandingUtil;
import com.adventnet.me.opmanager.service.tpiservice.constants.Integration;
import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.dao.TPIDao;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.logging.TPIAuditUtil;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelList;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.model.msteams.MSTeamsChannel;
import com.adventnet.me.opmanager.service.tpiservice.model.msteams.MSTeamsTeam;
import com.adventnet.me.opmanager.service.tpiservice.model.oauth.TPIOAuthDetails;
import com.adventnet.me.opmanager.service.tpiservice.queue.TPIQueueHandler;
import com.adventnet.me.opmanager.service.tpiservice.service.MSTeamsService;
import com.adventnet.me.opmanager.service.tpiservice.service.TPIService;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.start.StartupUtil;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSTeamsTPIHandler implements TPIHandlerInterface {

	/**
	 * Static, so every reference to the handler shares one service. Only setService assigns it.
	 */
	private static MSTeamsService service;
	private static MSTeamsTPIHandler instance = null;
	

	/**
	 * The outer check skips locking once the instance exists. The inner check, made under the
	 * class lock, means two threads racing on first use still get the same object.
	 */
	public static MSTeamsTPIHandler getInstance() {

		if (instance == null) {
			synchronized (MSTeamsTPIHandler.class) {
				instance = instance == null ? new MSTeamsTPIHandler() : instance;
			}
		}

		return instance;
	}

	/**
	 * Loggers passed in are ignored. Logging goes through the loggers named by TPIConstants'
	 * common configuration handler, plus notificationLogs.
	 */
	@Override
	public void setLogger(Logger tpiLogOut, Logger tpiLogErr) {
	}
	
	/**
	 * Written only by sendMessage, one line per entity for each successful or failed send, always
	 * at level 3.
	 */
	LogUser notificationLogs = LogMgr.getLogUser("NOTIFLOGS");

	/**
	 * Stores the service before starting the startup task, so that task and later calls see it.
	 * The task runs on its own thread, so this method returns without waiting for startup to
	 * finish.
	 */
	@Override
	public void setService(TPIService service) {
		MSTeamsTPIHandler.service = (MSTeamsService) service;
		TPIStartupHandler startTask = new TPIStartupHandler("MSTeams");
		Thread thread = new Thread(startTask);
		thread.start();
	}

	/**
	 * Each link in the chain is null-checked before the product name is compared. Any exception is
	 * printed and treated as disabled rather than propagated.
	 */
	public boolean isIntegrationEnabled() {
		boolean isIntegrationEnabled = false;
		try {
			isIntegrationEnabled = service != null && service.getTpiSettings() != null
					&& service.getTpiSettings().getProductName() != null
					&& service.getTpiSettings().getProductName().equals("MSTeams");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isIntegrationEnabled;
	}

	public MSTeamsService getService() {
		return service;
	}

	/**
	 * Only an enabled integration gets a queue. Failures are logged and swallowed, so callers
	 * cannot tell whether the queue exists.
	 */
	public void initializeQueue() {
		try {
			if (isIntegrationEnabled()) {
				TPIQueueHandler.getInstance().initializeQueue(Integration.MSTeams);
			}
		} catch (Exception e) {
			Logger.getLogger(TPIConstants.getCommonConfHandler().getErrorLogger())
					.info("Error while initializing service - Slack " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * A stored mapping of 0 is treated as no mapping. So with mapping 12, asking about 12 gives
	 * true, and asking about 0 gives false even when the stored value is also 0.
	 */
	public boolean isOAuthMapped(long oAuthID) {
		boolean isMapped=false;
		if(isIntegrationEnabled()) {
			long mappedOAuthID = TPIDao.getInstance().getOAuthIDForTPI(service.getTpiSettings().getId());
			if(mappedOAuthID != 0 && mappedOAuthID == oAuthID) {
				isMapped = true;
			}
		}
		
		return isMapped;
	}
	
	/**
	 * Does nothing, with no audit, unless the product name is "MSTeams". When the service already
	 * holds settings, the passed settings are not stored and only the OAuth mapping changes. The
	 * order matters: the settings row must exist for its ID to be mapped, and the OAuth client
	 * must be built before the queue starts using it. Any failure is audited and surfaces as
	 * authentication_failure with code 7080.
	 */
	public void updateSettings(TPISettings settings, long oAuthID) throws TPIException {
		Logger.getLogger(TPIConstants.getCommonConfHandler().getInfoLogger())
				.info("Authentication Initiated for MSTeams");
		try {
			if (settings != null
					&& settings.getProductName() != null
					&& settings.getProductName().equals("MSTeams")) 
			{
				if(service.getTpiSettings() == null) {
					service.setTpiSettings(TPIDao.getInstance().addTPIService(settings));
				}
				TPIDao.getInstance().updateOAuthMapping(service.getTpiSettings().getId(), oAuthID);
				TPIOAuthDetails tpioAuthDetails = TPIDao.getInstance().getOAuthCredentials(oAuthID);
				service.initializeOAuthClient(tpioAuthDetails);
				TPIQueueHandler.getInstance().initializeQueue(Integration.MSTeams);
				TPIAuditUtil.getInstance().audit(Integration.MSTeams, "webclient.audit.teams.success",NmsUtil.GetString("webclient.tpi.teams.configsuccess"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			TPIAuditUtil.getInstance().audit(Integration.MSTeams, "webclient.audit.teams.failure", NmsUtil.GetString("webclient.tpi.teams.configurationfailure"));
			throw new TPIException((String) TPIConstants.MS_TEAMS_CODES.get("authentication_failure"), 7080);
		}
	}
	
	/**
	 * Rebuilds the OAuth client from the stored credentials for the given profile. Errors are
	 * logged only, so a failed reload leaves whatever client the service held before.
	 */
	public void updateOAuthClient(long oAuthID) {
		try {
			TPIOAuthDetails tpioAuthDetails = TPIDao.getInstance().getOAuthCredentials(oAuthID);
			service.initializeOAuthClient(tpioAuthDetails);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.getLogger(TPIConstants.getCommonConfHandler().getErrorLogger())
			.severe("Error while reinitializing MSTeams settings - Update OAuth provider flow : " + e.getMessage());
		}
	}

	/**
	 * Always returns isIntegrationEnabled. OAUTH_ID and PROFILE_NAME are added only when enabled,
	 * read from the profile currently mapped to the stored settings ID.
	 */
	public JSONObject getMSTeamsSettings() throws TPIException {
		JSONObject object = new JSONObject();
		try {
			boolean isIntegrationEnabled = service != null && service.getTpiSettings() != null && service.getTpiSettings().getProductName().equals("MSTeams");

			object.put("isIntegrationEnabled", isIntegrationEnabled);
			if(isIntegrationEnabled) {
				TPIOAuthDetails tpioAuthDetails = TPIDao.getInstance().getOAuthCredentials(TPIDao.getInstance().getOAuthIDForTPI(service.getTpiSettings().getId()));
				
				object.put("OAUTH_ID", tpioAuthDetails.getOAuthID());
				object.put("PROFILE_NAME", tpioAuthDetails.getProfileName());
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new TPIException((String) TPIConstants.MS_TEAMS_CODES.get("configuration_fetch_failure"), 7080);
		}
		return object;
	}

	/**
	 * First the stored service row is removed. Then the in-memory settings are cleared, which
	 * turns isIntegrationEnabled false. Then selected channels are dropped and queued messages
	 * flushed, so nothing pending is sent after the reset.
	 */
	public void resetMSTeamsSettings() throws TPIException {
		try {
			TPIDao.getInstance().removeTPIService("MSTeams");
			service.setTpiSettings(null);
			service.removeAllSelectedChannels();
			TPIQueueHandler.getInstance().flushQueue(Integration.MSTeams);
			TPIAuditUtil.getInstance().audit(Integration.MSTeams, "webclient.audit.teams.reset", NmsUtil.GetString("webclient.tpi.teams.resetsuccess"));
			Logger.getLogger(TPIConstants.getCommonConfHandler().getInfoLogger())
			.info("MSTeams Integration reset successfully");
		} catch (Exception e) {
			e.printStackTrace();
			TPIAuditUtil.getInstance().audit(Integration.MSTeams, "webclient.audit.teams.resetfailure", NmsUtil.GetString("webclient.tpi.teams.resetfailed"));
			Logger.getLogger(TPIConstants.getCommonConfHandler().getErrorLogger())
					.severe("Error while reset MSTeams settings " + e.getMessage());
			throw new TPIException((String) TPIConstants.MS_TEAMS_CODES.get("reset_failed"), 7080);
		}
	}

	/**
	 * Expects a JSON array of teams. Each team needs teamID and teamName and may carry a channels
	 * array whose entries need channelID, channelName and isPrivate. For example,
	 * [{"teamID":"a","teamName":"A"}] yields one team with no channel list set.
	 */
	public void updateTeamAndChannels(String data) throws TPIException {
		TPIModelList<MSTeamsTeam> teamsList = new TPIModelList<MSTeamsTeam>();
		try {
			// For null or empty input, no selections are written, yet the success line below is
			// still logged.
			if(data != null && !data.isEmpty()) {
				JSONArray teamArray = new JSONArray(data);
				for(int i=0; i< teamArray.length(); i++) {
					JSONObject object = teamArray.getJSONObject(i);
					// Teams missing an ID or a name are skipped silently. A channel missing any
					// key throws instead, and the whole update fails as channels_update_failure.
					if(object.has("teamID") && object.has("teamName")) {
						MSTeamsTeam team = new MSTeamsTeam(object.getString("teamID"), object.getString("teamName"));
						
						if(object.has("channels")) {
							TPIModelList<MSTeamsChannel> channelsList = new TPIModelList<MSTeamsChannel>();
							JSONArray array = object.getJSONArray("channels");
							if(array != null && !array.isEmpty()) {
								for(int j=0; j< array.length(); j++) {
									JSONObject channelObject = array.getJSONObject(j);
									MSTeamsChannel channel = new MSTeamsChannel(channelObject.getString("channelID"), channelObject.getString("channelName"), channelObject.getBoolean("isPrivate"));
									channelsList.add(channel);
								}
							}
							team.setChannelsList(channelsList);
						}
						
						teamsList.add(team);
					}				
				}
				// The complete list is handed over in one call, after every entry has been parsed.
				service.updateSelectedChannels(teamsList);
			}
			Logger.getLogger(TPIConstants.getCommonConfHandler().getInfoLogger())
					.info("MSTeams Integration - Selected teams and channels updated successfully");
		} catch (Exception e) {
			e.printStackTrace();
			Logger.getLogger(TPIConstants.getCommonConfHandler().getErrorLogger())
					.info("MSTeams Integration - Selected teams and channels update failed " + e.getMessage());
			throw new TPIException((String) TPIConstants.MS_TEAMS_CODES.get("channels_update_failure"), 7080);
		}
		
	}
	
	/**
	 * Returns a JSON string carrying isTeamsEnabled. The Teams web address is added only when the
	 * integration is enabled.
	 */
	public String checkForAddon() throws TPIException{
		JSONObject object = new JSONObject();
		try {
			boolean isEnabled = isIntegrationEnabled();
			object.put("isTeamsEnabled", isEnabled);
			if(isEnabled) {
				object.put("serverUrl", "https://teams.microsoft.com/");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new TPIException((String) TPIConstants.MS_TEAMS_CODES.get("config_status_failed"), 7080);
		}
		return object.toString();
	}
	
	/**
	 * A TPIException from the service is rethrown with its own code. Any other error becomes
	 * teams_fetch_failure with code 5000.
	 */
	public TPIModelList<MSTeamsTeam> getAllTeams() throws TPIException {
		try {
			TPIModelList<MSTeamsTeam> teamsList = service.getAllTeams();
			return teamsList;
		} catch (Exception e) {
			e.printStackTrace();
			if(e instanceof TPIException) {
				throw e;
			} else {
				Logger.getLogger(TPIConstants.getCommonConfHandler().getErrorLogger())
				.info("MSTeams Integration - Selected teams and channels update failed " + e.getMessage());
				throw new TPIException((String) TPIConstants.MS_TEAMS_CODES.get("teams_fetch_failure"), 5000);
			}
		}
	}

	/**
	 * Decorates the team's channels as fetched from the service with stored state. A channel is
	 * marked selected when its ID is among the stored selected IDs. It is marked used only if it
	 * is also selected, so a used but unselected channel gets neither flag. An empty list is
	 * returned unchanged.
	 */
	public TPIModelList<MSTeamsChannel> getAllChannelsForTeam(String teamId) throws TPIException{
		try {
			TPIModelList<MSTeamsChannel> channelsList = service.getAllChannelsForTeam(teamId);
			if(!channelsList.isEmpty()) {
				List<String> channels = service.getAllSelectedChannels();
				List<String> usedChannels = service.getAllUsedChannelsIDs();
				for(Iterator iterator = channelsList.iterator(); iterator.hasNext();) {
					TPIModelInterface channel = (TPIModelInterface) iterator.next();
					MSTeamsChannel channelObject = (MSTeamsChannel) channel;
					if(channels != null && !channels.isEmpty() && channels.contains(channelObject.getId())) {
						channelObject.setSelected(true);
						if(usedChannels != null && !usedChannels.isEmpty() && usedChannels.contains(channelObject.getId())) {
							channelObject.setUsed(true);
						}
					}
				}
			}
			return channelsList;
		} catch (Exception e) {
			e.printStackTrace();
			if(e instanceof TPIException) {
				throw e;
			} else {
				Logger.getLogger(TPIConstants.getCommonConfHandler().getErrorLogger())
				.info("MSTeams Integration - fetching channels for a team failed " + e.getMessage());
				throw new TPIException((String) TPIConstants.MS_TEAMS_CODES.get("channels_fetch_failure"), 5000);
			}
		}
	}

	/**
	 * Applies the same selected-then-used marking as getAllChannelsForTeam, but across every
	 * channel of every stored team. Teams with no channel list are left as they are.
	 */
	public TPIModelList<MSTeamsTeam> getSelectedTeamsAndChannels() throws TPIException {
		try {
			TPIModelList<MSTeamsTeam> teamsList = service.getAllSelectedTeamsAndChannels();
			if(teamsList != null && !teamsList.isEmpty()) {
				List<String> channels = service.getAllSelectedChannels();
				List<String> usedChannels = service.getAllUsedChannelsIDs();
				for(Iterator iterator = teamsList.iterator(); iterator.hasNext();) {
					TPIModelInterface object = (TPIModelInterface) iterator.next();
					MSTeamsTeam team = (MSTeamsTeam) object;
					
					TPIModelList<MSTeamsChannel> channelsList = team.getChannelsList();
					if(channelsList != null && !channelsList.isEmpty()) {
						for(Iterator iterator1 = channelsList.iterator(); iterator1.hasNext();) {
							TPIModelInterface channel = (TPIModelInterface) iterator1.next();
							MSTeamsChannel channelObject = (MSTeamsChannel) channel;
							
							if(channelObject != null && channels != null && !channels.isEmpty() && channels.contains(channelObject.getId())) {
								channelObject.setSelected(true);
								if(usedChannels != null && !usedChannels.isEmpty() && usedChannels.contains(channelObject.getId())) {
									channelObject.setUsed(true);
								}
							}
						}
					}
				}
			}
			return teamsList;
		} catch (Exception e) {
			e.printStackTrace();
			if(e instanceof TPIException) {
				throw e;
			} else {
				throw new TPIException((String) TPIConstants.MS_TEAMS_CODES.get("channels_fetch_failure"), 5000);
			}
		}
	}

	/**
	 * Resolves the local host name again and prefers its canonical name, falling back to the raw
	 * address. Any failure yields null, which makes sendMessage omit the redirect link.
	 */
	private String getHostNameOrIP() {
		InetAddress address = null;
		try {
			address = InetAddress.getByName(InetAddress.getLocalHost().getHostName());
			String hostnameCanonical = address.getCanonicalHostName();

			if (hostnameCanonical != null) {
				return hostnameCanonical;
			}

			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Null or empty properties return null without contacting the service. Otherwise the caller's
	 * Properties object is changed in place: a product name (the rebranded name when set, else
	 * "OpManager"), a logo and possibly a redirect link are added before sending.
	 */
	public String sendMessage(Properties props) throws TPIException{
		String messageID = null;
		try {
			if(props != null && !props.isEmpty()) {
				String productName = "OpManager";
				Properties rebrandProps = RebrandingUtil.getInstance().getRebrandProps();
				if (rebrandProps != null && !rebrandProps.isEmpty() && rebrandProps.getProperty("productName") != null && !rebrandProps.getProperty("productName").isEmpty()) 
				{
					productName = rebrandProps.getProperty("productName");
				}
				
				props.put("productLogoUrl", "https://gdm-catalog-fmapi-prod.imgix.net/ProductLogo/3ede3a4e-3944-4616-81eb-0c82530b1587.png?ixlib=rb-1.0.0&ch=Width%2CDPR&auto=format");
				props.put("productName", productName);
				
				// Without a resolvable host, no redirectUrl or redirectCaption is added and the
				// message is sent anyway.
				String domainNameOrIP = getHostNameOrIP();
				if (domainNameOrIP != null) 
				{
					String port = StartupUtil.getServerPort(PureUtils.rootDir);
					String protocol = NmsUtil.getProtocolName();
					String baseLink = "";
					// Link straight to the alarm details page when an alarm ID is present
					if (props.getProperty("alarmID") != null && !props.getProperty("alarmID").isEmpty()) {
						baseLink = protocol + "://" + domainNameOrIP + ":" + port + "/apiclient/ember/index.jsp#" + "/Alarms/Alarm/Details/" + props.getProperty("alarmID");
					} else {
						baseLink = protocol + "://" + domainNameOrIP + ":" + port;
					}
					
					props.put("redirectUrl", baseLink);
					props.put("redirectCaption", "View Alarm in "+productName);
			    }
				
				messageID = service.sendMessage(props);
				// Success is logged only for a non-empty message ID. A null or empty ID is
				// returned to the caller without any log entry.
				if(messageID != null && !messageID.isEmpty()) {
					Logger.getLogger(TPIConstants.getCommonConfHandler().getInfoLogger())
					.info("Message successfully sent to MS Teams : Time " + props.getProperty("createdTime") + " Entity " + props.getProperty("entity") + " ID : " + messageID);				
					notificationLogs.log("Notification has been successfully sent for the entity - " + props.getProperty("entity"), 3);
				}
			}
			return messageID;
		} catch (Exception e) {
			e.printStackTrace();
			// The failure is recorded in the notification log against the entity before being
			// rethrown as send_message_failure with code 7080.
			notificationLogs.log("Error while executing MSTeams notification for the entity - " + props.getProperty("entity") + " \nError : " + e.getMessage(), 3);
			Logger.getLogger(TPIConstants.getCommonConfHandler().getErrorLogger())
			.severe("Error while sending message to MSTeams " + e.getMessage());
			throw new TPIException((String) TPIConstants.MS_TEAMS_CODES.get("send_message_failure"), 7080);
		}
	}
}
