/*
 * Connects this application's handshake, session, server and channel hooks to a remote-access
 * gateway through its ManagerInterface. Each connection first passes the handshake check. For
 * ordinary terminals it confirms that the requested server is a managed device. For
 * network-configuration terminals it finds the host and stored credentials from the caller's
 * login. It then rewrites the parameter map into the user, domain, pwd and server keys. When a
 * session ends, its recording is either queued against an audit entry or deleted, but only if the
 * file lies under the server home directory. setSessionManager stores a static session writer that
 * RemoteAppPlugin and getAllSessions read, so it has to be called before either of them is used.
 */
package com.adventnet.me.opmanager.server.remotespark;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.SparkGateway.NCMSparkGatewayListener;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.deviceconfig.util.MessageBoard;
import com.adventnet.ncm.devicemgmt.audit.NCMAudit;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.nms.util.NmsUtil;
import com.google.gson.Gson;
import com.toremote.gateway.Config;
import com.toremote.gateway.SessionConfig;
import com.toremote.gateway.client.ClientException;
import com.toremote.gateway.client.InputInterface;
import com.toremote.gateway.client.SessionInformation;
import com.toremote.gateway.client.SessionListener;
import com.toremote.gateway.client.SessionListenerExt;
import com.toremote.gateway.client.SessionReaderInterface;
import com.toremote.gateway.client.SessionWriterInterface;
import com.toremote.gateway.connection.AbstractServerList;
import com.toremote.gateway.connection.AbstractSymLinkList;
import com.toremote.gateway.connection.AbstractUserList;
import com.toremote.gateway.connection.Connection;
import com.toremote.gateway.connection.ServerListInterface;
import com.toremote.gateway.connection.SymLink;
import com.toremote.gateway.connection.User;
import com.toremote.gateway.connection.UserDataManager;
import com.toremote.gateway.connection.UserListInterface;
import com.toremote.gateway.plugin.HandshakeInterface;
import com.toremote.gateway.plugin.ManagerInterface;
import com.toremote.gateway.plugin.PlayerInterface;
import com.toremote.gateway.plugin.RemoteAppInterface;
import com.toremote.gateway.plugin.SessionInterface;
import com.toremote.gateway.plugin.ShadowingInterface;
import com.toremote.websocket.handler.HandlerManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.protocol.mcs.AbstractChannel;
import net.protocol.rdp.interfaces.RdpConfig;
import net.protocol.rdp.interfaces.SessionInfo;
import net.protocol.secure.crypto.CryptoException;
import net.protocol.utils.DataView;

public class SimpleManager implements ManagerInterface {

	private static final Charset ASCII = Charset.forName("US-ASCII");
	/**
	 * Created on first request and then shared by every SimpleManager instance, because the field
	 * is static.
	 */
	private static SimpleHandshakePlugin handshake = null;
	private static SessionPlugin session = null;

	public HandshakeInterface getHandshakePlugin() {
		OpManagerLogger.printLog(4, "getHandshakePlugin().start");
		if (handshake == null)
			handshake = new SimpleHandshakePlugin();
		return handshake;
	}

	/**
	 * Checks a connection request and rewrites its parameters. Any failure reaches the gateway as
	 * a ClientException.
	 */
	class SimpleHandshakePlugin implements HandshakeInterface {
		@Override
		public Map<String, String> onHandshake(Map<String, String> parameters)
				throws ClientException {
			try {
				String password = null;
				String loginUser = null;
				boolean isValidServer = false;
				boolean isNCMTerminal = false;
				boolean isNFATerminal = false;
				// The starting host from the request. For network-configuration terminals it is
				// replaced by a host looked up from the resource ID.
				String server = parameters.get("server");

				if(parameters.get("isNCMTerminal") != null){
					// Boolean.valueOf gives true only for "true", in any letter case. Any other
					// text leaves the flag false.
					isNCMTerminal = Boolean.valueOf(parameters.get("isNCMTerminal")).booleanValue();
				}
				if(parameters.get("isNFATerminal") != null){
					isNFATerminal = Boolean.valueOf(parameters.get("isNFATerminal")).booleanValue();
				}
				if(!isNCMTerminal){
					if (server != null) {
						// The name is resolved to an IP address, and a managed object ID must
						// exist for that IP. If resolution fails, the stack trace is printed and
						// isValidServer stays false, so the request is rejected below.
						if(isNFATerminal){
							try{
								InetAddress address = InetAddress.getByName(server);
								String ipAddress = address.getHostAddress();
								isValidServer = OpManagerDBUtil.getInstance().getMOIDForIP(ipAddress) != null;
							}catch(UnknownHostException uHE){
								uHE.printStackTrace();
							}
						} else {
							// For all other terminals, the server name must already be a known DNS
							// name.
							OpManagerUtil opmu = OpManagerUtil.getInstance();
							isValidServer = opmu.isDNSNameExists(server);
						}
					}
					// A missing server parameter also reaches this point with isValidServer false,
					// so it is audited as a failed connection and rejected.
					if(!isValidServer){
						AuditUtil.getInstance().doAudit((Long) OpManagerServerUtil.auditOperations.get("webclient.audit.rdpConnectionFail"), NmsUtil.GetString("webclient.audit.rdpConnFail"), 3, null);
						OpManagerLogger.printLog(4, "Error in RDP/SSH/TELNET Connection Handshake due to invalid Server Name");
						throw new ClientException("Failed to establish RDP/SSH/TELNET Connection due to invalid Server Name");
					}
				}
				// Reads the same flag again, so this branch runs exactly when the earlier server
				// check was skipped.
				if(parameters.get("isNCMTerminal") != null && Boolean.valueOf(parameters.get("isNCMTerminal")).booleanValue()){
					boolean isValidConnection = false;
					String httpHeaders = parameters.get("__httpHeader");
					if(httpHeaders != null){
						// Gets the login ID from the SSO details in the forwarded HTTP headers. If
						// there is no login ID, no host is looked up and the request is rejected.
						Long loginID = RESTApiQueryUtil.getInstance().getLoginIDUsingSSOID(httpHeaders);
						// A missing or non-numeric resourceID makes Long.valueOf throw
						// NumberFormatException. The outer catch turns it into a ClientException.
						Long resourceID = Long.valueOf(parameters.get("resourceID"));
						String deviceType = parameters.get("deviceType");
						String protocol = parameters.get("protocol");
						if(loginID != null) {
							boolean devMgmtWritePermission = ITOMAAAUtil.checkUserPermission(loginID,"ncmDevMgmtWrite");
							boolean ncmRestrictedPermission = ITOMAAAUtil.checkUserPermission(loginID,"ncmRestricted");
							// Either of the two permissions is enough to open the terminal.
							if(devMgmtWritePermission || ncmRestrictedPermission){
								String userName = NCMUserMgmtUtil.getInstance().getLoginName(loginID);
								if(resourceID != null) {
									// Devices of type "Custom" get their host from the
									// custom-terminal lookup. All other devices use the IP address
									// recorded for the resource.
									if(deviceType != null && deviceType.equals("Custom")){
										server = RESTApiQueryUtil.getInstance().getCustomTerminalHost(loginID,String.valueOf(resourceID),userName);
									}else{
										server = MessageBoard.getInstance().getIpAddress(resourceID);
									}
								}
								// The connection counts as valid only if a host was found. The
								// credential lookup below runs either way.
								if(server != null){
									// Valid Server found with the given Resource ID,RC ID
									isValidConnection = true;
								}
								HashMap credMap = RESTApiQueryUtil.getInstance().getSGCredentialDetailsForResource(userName, resourceID, protocol, deviceType);
								// If credMap has no "isSuccess" entry, unboxing it throws. The
								// outer catch turns that into a ClientException.
								if(credMap != null && ((Boolean)credMap.get("isSuccess")).booleanValue()){
									loginUser = (String)credMap.get("loginUser");
									// When the stored login is this placeholder name, both
									// loginUser and password stay null. The username and password
									// from the request are then used instead.
									if(loginUser != null && loginUser.equals("FWAStaticLoginname")) {
										loginUser = null;
									}else {
										password = (String) credMap.get("loginPass");
									}
								}
							}
						}
					}
					if(!isValidConnection){
						AuditUtil.getInstance().doAudit((Long) OpManagerServerUtil.auditOperations.get("webclient.audit.rdpConnectionFail"), NmsUtil.GetString("webclient.audit.rdpConnFail"), 3, null);
						OpManagerLogger.printLog(4, "Error in SSH/TELNET Connection Handshake due to invalid Server Name");
						throw new ClientException("SSH/TELNET Connection failed due to invalid Server Name");						
					}
				}
				// Stored credentials take priority over the request fields. For example, a stored
				// loginUser "admin" replaces the request's "username".
				loginUser = loginUser != null ? loginUser : parameters.get("username");
				parameters.put("user", loginUser);
				parameters.put("domain", parameters.get("domainname"));
				String domainname = parameters.get("domainname");
				password = password != null ? password : parameters
						.get("password");
				parameters.put("pwd", password);
				parameters.put("gateway",
						parameters.get("gateway"));
				String gateway = parameters.get("gateway");
				// For network-configuration terminals, this writes the host found by the lookup,
				// not the one in the request.
				parameters.put("server", server);
				OpManagerLogger.printLog(4, "RDP Parameters :: ");
				// credentials and http headers are kept out of the log
				Map<String, String> loggedParameters = new HashMap<String, String>(parameters);
				loggedParameters.remove("pwd");
				loggedParameters.remove("password");
				loggedParameters.remove("__httpHeader");
				OpManagerLogger.printLog(4, loggedParameters);
				OpManagerLogger.printLog(4, "gateway:: "+gateway);
				OpManagerLogger.printLog(4, "server:: "+server);
				OpManagerLogger.printLog(4, parameters.get("_PARAM_NUMERIC_ID"));
				
				// Returns the same map it received, now changed in place.
				return parameters;
			} catch (Exception e) {
				OpManagerLogger.printLog(4, "Error in RDP Connection Handshake");
				throw new ClientException(e);
			}
		}
	}

	/**
	 * The only callback that does anything is the one for a client disconnect. All the others are
	 * empty.
	 */
	private SessionListener listener = new SessionListenerExt() {
		@Override
		public void onCreate(SessionInformation si) {
		}

		@Override
		public void onLoggedin(SessionInformation si) {
		}

		@Override
		public void onClientDisconnected(SessionInformation si) {
			// press and release the Ctrl key so it is not left held down
			InputInterface in = si.getInput();
			in.sendScancode(0, 29);
			in.sendScancode(49152, 29);

		}

		@Override
		public void onClose(SessionInformation si) {
		}

		@Override
		public void onRequestControl(SessionInformation from,
				SessionInformation to) {
		}

		@Override
		public void onGiveControl(SessionInformation to) {
		}

		@Override
		public void onRefuseControl(SessionInformation from) {
		}

		@Override
		public void onRequestJoin(SessionInformation from, SessionInformation to) {
		}

			@Override
		public void onTakeBackControl(SessionInformation from) {
		}

		@Override
		public void onSessionPaused(SessionInformation si) {
		}

		@Override
		public void onJoinModeChange(int flag) {
		}

		@Override
		public void onJoinCloseModeChange(int flag) {
		}
	};

	/**
	 * Logs session events and, when a session ends, handles its recording file.
	 */
	class SessionPlugin implements SessionInterface {

		@Override
		public void onSessionCreated(String sessionId, SessionInformation si,
				SessionReaderInterface reader) {
			OpManagerLogger.printLog(1,"Session Plugin OnSessionCreated "+sessionId+" SessionReaderInterface "+reader);
			OpManagerLogger.printLog(1,"Session Information si.getConfig()");
			OpManagerLogger.printLog(1,si.getConfig());
		}

		@Override
		public void onSessionTerminated(String sessionId,
				SessionReaderInterface reader) {
			OpManagerLogger.printLog(1, "SessionPlugin.onSessionTerminated() sessionId:"
							+ sessionId);
			// Reads the recording path of the session that is ending.
			String recordingFile = reader.getSessionInfo(sessionId)
					.getRecordingFile();
					
			try{				
					// Paths containing ".." are skipped, so those recordings are left untouched.
					if((recordingFile !=null) && (!(recordingFile.contains("..")))){
						// Both paths are made canonical before comparison. This way, relative
						// parts and links cannot move a file outside the server home and still
						// pass the prefix test.
						String parentPath = new File(recordingFile).getParentFile().getCanonicalPath();				
						// If server.home is not set, the parent of the working directory is used
						// as the base.
						String serverHome = System.getProperty("server.home", "..");
						String serverLocation = new File(serverHome).getCanonicalPath();
						if(parentPath.startsWith(serverLocation)){
							// A session that has the isNCMTerminal property set to "true" has its
							// recording queued under its auditID. If the property is present but
							// false, the file is neither queued nor deleted.
							if(reader != null && reader.getSessionInfo(sessionId).getProperties().get("isNCMTerminal") != null){
								boolean isNCMTerminal = Boolean.valueOf((String)reader.getSessionInfo(sessionId).getProperties().get("isNCMTerminal"));
								if(isNCMTerminal) {
									// A missing or non-numeric auditID throws here. The exception
									// is logged by the catch below, and the recording is not
									// queued.
									Long auditID = Long.valueOf((String)reader.getSessionInfo(sessionId).getProperties().get("auditID"));
									if(auditID != null && recordingFile != null) {
										NCMSparkGatewayListener.getInstance().addRecordedFileToQueue(auditID, recordingFile);
									}
								}
							} else if(recordingFile!=null) {				
								// Recordings of sessions without the isNCMTerminal property are
								// deleted from their parent directory.
								NCMAudit.getInstance().deleteFile(parentPath,new File(recordingFile));
							}
						}
					}
			}catch(Exception e){
				// The exception is logged and not rethrown, so session termination goes on either
				// way.
				OpManagerLogger.printLog(4, "Exception while terminating session");
			}
		}

		@Override
		public void onSessionLogin(String sessionId, SessionInformation si) {
			SessionConfig cfg = si.getConfig();
			// Only RDP sessions are logged. Sessions with any other config type pass through
			// silently.
			if(cfg instanceof RdpConfig){
				RdpConfig rdp = (RdpConfig) si.getConfig();
				SessionInfo info = rdp.session;
				OpManagerLogger.printLog(1, "Session info, domain: "+info.domain+" user:"+info.userName+" id:"+info.logId);
			}
		}
	}
	@Override
	public SessionInterface getSessionPlugin() {
		OpManagerLogger.printLog(4, "getSessionPlugin().start");
		if (session == null)
			session = new SessionPlugin();
		return session;
	}

	@Override
	public PlayerInterface getPlayerPlugin() {
		OpManagerLogger.printLog(4, "getPlayerPlugin().start");
		return null;
	}

	/**
	 * One User object, shared by every UserList lookup. Each getUserByName call overwrites its
	 * name, and the two-argument form also overwrites its password.
	 */
	private static User fakeUser = null;
	private static UserList ul = null;

	class UserList implements UserListInterface {

		/**
		 * Builds the shared user the first time it is needed and gives it a single server ID.
		 */
		private void initUser() {
			if (fakeUser == null) {
				fakeUser = new User();
				String[] servers = { "mycfg1" };
				fakeUser.servers = servers;
			}
		}

		@Override
		public User getUserByName(String name, String password) {
			OpManagerLogger.printLog(4, "UsersPlugin.getUserByName() name:"
							+ name);
			initUser();
			fakeUser.name = name;
			fakeUser.password = password;
			return fakeUser;
		}

		@Override
		public boolean hasUsers() {
			OpManagerLogger.printLog(4, "UsersPlugin.hasUsers()");
			// Always reports that there are no stored users.
			return false;
		}

		@Override
		public void update(UserListInterface list) {
			OpManagerLogger.printLog(4, "UsersPlugin.update()");
		}

		@Override
		public void onLogin(User user) {
			OpManagerLogger.printLog(4, 
					"UsersPlugin.onLogin(), user: " + user + ", user.session: "
						+ user.session);
		}

		@Override
		public User getUserByName(String name) {
			OpManagerLogger.printLog(4, "UsersPlugin.getUserByName() name:"+ name);
			initUser();
			fakeUser.name = name;
			return fakeUser;
		}
	}

	@Override
	public UserListInterface getUsersPlugin() {
		OpManagerLogger.printLog(4, "getUsersPlugin().start");
		return null;
	}

	class ServerList implements ServerListInterface {
		/**
		 * Returns a new, empty Connection each time. The id is ignored.
		 */
		private Connection fakeConnection(String id) {
			Connection conn =  new Connection();
			return conn;
		}

		@Override
		public Connection getConnectionById(String id) {
			OpManagerLogger.printLog(4, "ServersPlugin.getConnectionById(id: "
							+ id + ")");
			return fakeConnection(id);
		}

		@Override
		public Connection getConnectionByIdOrServer(String idOrServer) {
			OpManagerLogger.printLog(4, "ServersPlugin.getConnectionByIdOrServer(idOrServer: "
							+ idOrServer + ")");
			return fakeConnection(idOrServer);
		}

		@Override
		public String getListType() {
			return "NORMALLIST";
		}

		@Override
		public boolean isAllowed(String server) {
			// Every server name is allowed.
			return true;
		}

		@Override
		public boolean modifiedSince(long t) {
			// Reports a change only for timestamps of zero or less. For example, t = 0 gives true
			// and t = 1000 gives false.
			return (t <= 0);
		}

		@Override
		public boolean isDisplay() {
			return true;
		}

		@Override
		public String toJson() {
			Gson g = new Gson();
			return g.toJson(this, UserList.class);
		}

		@Override
		public String toJsonNotConnected() {
			return null;
		}

		@Override
		public void updateServerUsageInfo(String serverName,
				String connectionID, long id, boolean flag) {
			
		}

		@Override
		public void createUsageUpdateTask() {
			
		}

		@Override
		public List<Connection> getConnectionsByIds(List<String> ids) {
			// Always returns an empty list, whatever IDs are passed in.
			return new ArrayList<Connection>();
		}
	}

	/**
	 * Created on first request by getServersPlugin and shared by all instances.
	 */
	private static ServerList sl = null;

	@Override
	public ServerListInterface getServersPlugin() {
		OpManagerLogger.printLog(4, "getServersPlugin().start");
		if (sl == null)
			sl = new ServerList();
		return sl;
	}

	@Override
	public void initialize(Config cfg) {
		// The recording directory is only logged here.
		String recordingDir = cfg.getRecDir();
		OpManagerLogger.printLog(4, "The parent directory for session recording:"
				+ recordingDir);
		// Registers SessionHandler under the "session" key in the websocket handler registry.
		HandlerManager.register("session", SessionHandler.class);
	}

	@Override
	public AbstractChannel[] getChannels(String sessionId) {
		// Each call creates one new channel for the session.
		AbstractChannel[] myChannels = new AbstractChannel[1];
		myChannels[0] = new MyChannel();
		return myChannels;
	}

	/** A simple MCS channel */
	class MyChannel extends AbstractChannel {

		@Override
		public void open() {
		}

		@Override
		public String getName() {
			return "cname";
		}

		@Override
		public void close() {
		}

		@Override
		public int getFlags() {
			return 0xC0000000;
		}

		@Override
		public void process(DataView data) throws IOException,
				InterruptedException, CryptoException {
			// echo the received data back, followed by "-RDP\0"
			int len = data.getEnd() - data.getPosition();
			// len is the number of unread bytes between the view's position and its end. They are
			// decoded and re-encoded with the platform default charset.
			String cmd = new String(data.getBytes(len));
			byte[] received = cmd.getBytes();
			// The buffer gets five extra bytes to hold the fixed suffix after the echoed data.
			DataView resp = new DataView(received.length + 5);
			resp.setBytes(received);
			byte[] response = { 0x2d, 0x52, 0x44, 0x50, 0 };
			resp.setBytes(response);
			// Marks the end of the written data before the buffer is sent.
			resp.markEnd();
			sendData(resp);
		}
	}

	class RemoteAppPlugin implements RemoteAppInterface {
		@Override
		public void beforeExecute(String[] arguments, String sessionId) {
			// The arguments array must have at least two elements, or indexing throws.
			OpManagerLogger.printLog(4, "---- exe RemtoeApp, exe:" + arguments[0] + " args:"
							+ arguments[1] + " session:" + sessionId);
			// Reads the static manager, so setSessionManager must have run first.
			OpManagerLogger.printLog(4, "---- server:"
							+ manager.getSessionInfo(sessionId).getConfig().server);
		}

		@Override
		public void onClose(String exe, String args, String sessionId) {
			OpManagerLogger.printLog(4, "---- close RemtoeApp, exe:" + exe + " args:"
							+ args + " session:" + sessionId);
		}
	}

	private RemoteAppPlugin appPlugin = new RemoteAppPlugin();

	public RemoteAppInterface getRemoteAppPlugin() {
		return appPlugin;
	}

	private static SessionWriterInterface manager;

	public void setSessionManager(SessionWriterInterface sessionMan) {
		// SessionHandler gets the same writer, so both see the same sessions.
		manager = sessionMan;
		SessionHandler.setManager(manager);
	}

	class ShadowingPlugin implements ShadowingInterface {
		@Override
		public void onHandshake(Map<String, String> properties) {
			// A missing or non-numeric _PARAM_NUMERIC_ID makes parseInt throw.
			int numericId = Integer.parseInt(properties
					.get("_PARAM_NUMERIC_ID"));
			String sessionId = properties.get("_PARAM_SESSION_ID");
			OpManagerLogger.printLog(4, "Handshake:" + numericId);
		}

		@Override
		public void onJoin(SessionInformation si) {
			int numericId = si.getNumericId();
			OpManagerLogger.printLog(4, "Joined:" + numericId);
		}

		@Override
		public void onExit(SessionInformation si) {
		}
	}

	public ShadowingInterface getShadowingPlugin() {
		return null;
	}

	public List<SessionInformation> getAllSessions() {
		// Makes a list of session info, one entry per ID, in the order that the manager's ID
		// collection returns them.
		Iterator<String> ids = manager.getSessionIds().iterator();
		List<SessionInformation> sessions = new ArrayList<SessionInformation>();

		while (ids.hasNext()) {
			String sid = ids.next();
			sessions.add(manager.getSessionInfo(sid));
		}

		return sessions;
	}

	/**
	 * Add or modify a server.
	 * 
	 * @param connection
	 *            the server to update or add
	 * @param isNew
	 *            if true, add connection to server list, otherwise update it.
	 * @return true if no error occurred
	 */
	public boolean updateServer(Connection connection, boolean isNew) {
		// If the gateway's server list is not an AbstractServerList, the method returns false and
		// changes nothing.
		ServerListInterface sli = UserDataManager.getServerList();
		boolean succeed = false;

		if (sli instanceof AbstractServerList) {
			try {
				succeed = isNew ? ((AbstractServerList) sli).add(connection)
						: ((AbstractServerList) sli).update(connection);
			} catch (IOException e) {
				succeed = false;
			}
		}
		return succeed;
	}

	/**
	 * Add or modify a symlink.
	 * 
	 * @param symLink
	 *            the symlink to update or add
	 * @param isNew
	 *            if true, add symlink to symlink list, otherwise update it.
	 * @return true if no error occurred
	 */
	public boolean updateSymlink(SymLink symLink, boolean isNew) {
		AbstractSymLinkList sll = UserDataManager.getSymLinkList();
		boolean succeed = false;

		try {
			// The symlink list is used without a type check, unlike the server and user lists.
			succeed = isNew ? sll.add(symLink) : sll.update(symLink);
		} catch (IOException e) {
			succeed = false;
		}
		return succeed;
	}

	/**
	 * Add or modify a user.
	 * 
	 * @param u
	 *            the user to update or add
	 * @param isNew
	 *            if true, add user to user list, otherwise update it.
	 * @return true if no error occurred
	 */
	public boolean updateUser(User u, boolean isNew) {
		// If the user list is not an AbstractUserList, the method returns false and changes
		// nothing. An IOException also gives false.
		UserListInterface uli = UserDataManager.getUserList();
		boolean succeed = false;

		if (uli instanceof AbstractUserList) {
			try {
				succeed = isNew ? ((AbstractUserList) uli).add(u)
						: ((AbstractUserList) uli).update(u);
			} catch (IOException e) {
				succeed = false;
			}
		}
		return succeed;
	}

}
