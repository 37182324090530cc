package com.adventnet.me.opmanager.server.hostresource;

import com.adventnet.cli.CLIMessage;
import com.adventnet.cli.CLISession;
import com.adventnet.cli.transport.CLIProtocolOptions;
import com.adventnet.cli.transport.TelnetProtocolOptionsImpl;
import com.adventnet.cli.transport.ssh.SshProtocolOptionsImpl;
import com.adventnet.me.opmanager.server.MonitoringLogger;
import com.adventnet.nms.poll.PollingInfo;
import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Telnet and SSH sessions to hosts, from their CLI details (agentName, userName, passWord,
 * protocol, port, prompt, loginPrompt, passWordPrompt, sshKeyFile, cliTimeout), and the commands
 * run on them. Polling reuses one session per host, user and port; dedicated sessions are the
 * caller's to close.
 */
public class CLITelnetHandler
{
	private static CLITelnetHandler handler = null;

	/** Whether the sessions and commands are logged. */
	public boolean isDebug = false;

	private final Map<String, CLISession> sessions = new ConcurrentHashMap<String, CLISession>();

	private CLITelnetHandler()
	{
	}

	public static synchronized CLITelnetHandler getInstance()
	{
		if(handler == null) {
			handler = new CLITelnetHandler();
		}
		return handler;
	}

	public void setCLIDebug(boolean debug)
	{
		isDebug = debug;
		CLISession.setDebug(debug);
	}

	private static String getKey(Properties hostProps)
	{
		return hostProps.getProperty("agentName") + "-" + hostProps.getProperty("userName") + "-" + hostProps.getProperty("port", "23");
	}

	/**
	 * A new session to the host, opened and logged in. Throws when the host cannot be reached or
	 * refuses the login.
	 */
	public CLISession getSession(Properties hostProps) throws Exception
	{
		String host = hostProps.getProperty("dnsName");
		if(host == null || host.equals("")) {
			host = hostProps.getProperty("agentName");
		}
		String protocol = hostProps.getProperty("protocol", "Telnet");
		CLIProtocolOptions options;
		if(protocol.equalsIgnoreCase("SSH")) {
			SshProtocolOptionsImpl ssh = new SshProtocolOptionsImpl();
			String keyFile = hostProps.getProperty("sshKeyFile");
			if(keyFile != null && !keyFile.trim().equals("")) {
				ssh.setPrivateKeyFile(new File(keyFile));
			}
			ssh.setOPMSession(true);
			options = ssh;
		} else {
			TelnetProtocolOptionsImpl telnet = new TelnetProtocolOptionsImpl();
			telnet.setLoginPrompt(hostProps.getProperty("loginPrompt", ":"));
			telnet.setPasswdPrompt(hostProps.getProperty("passWordPrompt", hostProps.getProperty("passwordPrompt", ":")));
			options = telnet;
		}
		options.setRemoteHost(host);
		options.setRemotePort(Integer.parseInt(hostProps.getProperty("port", protocol.equalsIgnoreCase("SSH") ? "22" : "23")));
		options.setLoginName(hostProps.getProperty("userName"));
		options.setPassword(hostProps.getProperty("passWord", hostProps.getProperty("password")));
		options.setPrompt(hostProps.getProperty("prompt", "$"));
		options.setLoginTimeout(Integer.parseInt(hostProps.getProperty("cliTimeout", "10")) * 1000);
		CLISession session = new CLISession(options);
		session.setOPMSession(true);
		session.setIgnoreSpecialCharacters(true);
		session.setCommandLineRemovalForOutputData(true);
		session.open();
		String initialCommand = hostProps.getProperty("initialCommand");
		if(initialCommand != null && !initialCommand.equals("")) {
			executeCommand(session, initialCommand, false, false, null, options.getLoginTimeout());
		}
		if(isDebug) {
			MonitoringLogger.printLog(4, "CLITelnetHandler : session opened to " + host + " over " + protocol);
		}
		return session;
	}

	/** The polling session of the host, opened on first use and kept for the next polls. */
	public CLISession getCLISession(Properties hostProps) throws Exception
	{
		String key = getKey(hostProps);
		CLISession session = sessions.get(key);
		if(session == null) {
			synchronized(this) {
				session = sessions.get(key);
				if(session == null) {
					session = getSession(hostProps);
					sessions.put(key, session);
				}
			}
		}
		return session;
	}

	/** A session of the caller's own, not shared with polling. */
	public CLISession getDedicatedSession(Properties hostProps) throws Exception
	{
		return getSession(hostProps);
	}

	/**
	 * Closes and forgets the polling sessions of the key: "host-user-port", or "host-user" for
	 * that user's sessions on every port.
	 */
	public void removeCLISession(String key)
	{
		for(Iterator<String> it = sessions.keySet().iterator(); it.hasNext();) {
			String k = it.next();
			if(k.equals(key) || k.startsWith(key + "-")) {
				CLISession session = sessions.remove(k);
				if(session != null) {
					try {
						session.close();
					} catch(Exception e) {
						MonitoringLogger.printLog(4, "CLITelnetHandler : closing the session " + k + " : " + e);
					}
				}
			}
		}
	}

	/**
	 * Sends the command and waits for the prompt (the given one, else the session's) for at most
	 * the given milliseconds; the reply tells whether it came back partly.
	 */
	public CLIMessage executeCmd(CLISession session, String command, boolean isPromptEcho, boolean isCommandEcho, String prompt, int timeout) throws Exception
	{
		CLIMessage message = new CLIMessage(command);
		message.setPromptEcho(isPromptEcho);
		message.setCommandEcho(isCommandEcho);
		if(prompt != null) {
			message.setCLIPrompt(prompt);
		}
		message.setRequestTimeout(timeout);
		if(isDebug) {
			MonitoringLogger.printLog(4, "CLITelnetHandler : sending " + command);
		}
		return session.syncSend(message);
	}

	/** The output of the command, trimmed. */
	public String executeCommand(CLISession session, String command, boolean isPromptEcho, boolean isCommandEcho, String prompt, int timeout) throws Exception
	{
		CLIMessage reply = executeCmd(session, command, isPromptEcho, isCommandEcho, prompt, timeout);
		return reply.getData() == null ? "" : reply.getData().trim();
	}

	/** Sends the command without waiting for its output (for commands that keep running). */
	public void asyncSend(CLISession session, String command, boolean isPromptEcho, boolean isCommandEcho, String prompt, int timeout) throws Exception
	{
		executeCmd(session, command, isPromptEcho, isCommandEcho, prompt == null ? "\u0000" : prompt, 0);
	}

	public Hashtable getCommandOutput(CLISession session, Hashtable cmdList)
	{
		return getCommandOutput(session, cmdList, 10000);
	}

	public Hashtable getCommandOutput(CLISession session, Hashtable cmdList, int timeout)
	{
		return getCommandOutput(session, cmdList, timeout, false, false);
	}

	/**
	 * Runs each command of the list and answers command to ProcessOutput (its lines, or why it
	 * failed). A command that did not finish in time fails with its partial output lost. With
	 * isCollStats the time of each command goes, as a PollingInfo, under POLLING_INFO.
	 */
	public Hashtable getCommandOutput(CLISession session, Hashtable cmdList, int timeout, boolean isCollStats, boolean isSimulated)
	{
		Hashtable outputs = new Hashtable();
		Hashtable pollingInfo = new Hashtable();
		String host = session.getCLIProtocolOptions().getRemoteHost();
		for(Enumeration en = cmdList.keys(); en.hasMoreElements();) {
			String command = (String)en.nextElement();
			long start = System.currentTimeMillis();
			try {
				CLIMessage reply;
				synchronized(session) {
					reply = executeCmd(session, command, false, false, null, timeout);
				}
				if(reply.getPartialResponse()) {
					outputs.put(command, new ProcessOutput(NmsUtil.GetString("Request timed out")));
				} else {
					Vector lines = new Vector();
					StringTokenizer st = new StringTokenizer(reply.getData() == null ? "" : reply.getData(), "\r\n");
					while(st.hasMoreTokens()) {
						lines.addElement(st.nextToken());
					}
					outputs.put(command, new ProcessOutput(lines));
				}
			} catch(Exception e) {
				String message = e.getMessage() != null ? e.getMessage() : NmsUtil.GetString("Host cannot reach at this moment.");
				outputs.put(command, new ProcessOutput(message));
				if(isDebug) {
					MonitoringLogger.printErr(1, "CLITelnetHandler : " + command + " on " + host + (isSimulated ? " (simulated)" : ""), e);
				}
			}
			if(isCollStats) {
				long end = System.currentTimeMillis();
				PollingInfo pinfo = new PollingInfo(start, "CLI", host, command, 0);
				pinfo.setReqProcessOffset(start, end);
				pinfo.setRespFromDevTime(end);
				pollingInfo.put(command, pinfo);
			}
		}
		if(isCollStats) {
			outputs.put("POLLING_INFO", pollingInfo);
		}
		return outputs;
	}
}
