/*
 * Stand-in for the CLI library's CLISession: a login session on a device's command line, over
 * telnet (commons-net) or SSH (JSch, when the options are SSH options or the SSH transport is
 * named). open connects and logs in, waiting for the options' prompt; syncSend sends a command and
 * reads its output up to the prompt. SSH host keys are kept in conf/ssh/known_hosts under the
 * server home: a host's key is taken on first use and must match afterwards.
 */
package com.adventnet.cli;

import com.adventnet.cli.transport.CLIProtocolOptions;
import com.adventnet.cli.transport.ConnectException;
import com.adventnet.cli.transport.LoginException;
import com.adventnet.cli.transport.TelnetProtocolOptionsImpl;
import com.adventnet.cli.transport.ssh.SshProtocolOptionsImpl;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import org.apache.commons.net.telnet.TelnetClient;

public class CLISession {

    private static final Logger LOGGER = Logger.getLogger(CLISession.class.getName());
    private static volatile boolean debug = false;

    private final CLIProtocolOptions options;
    private String transportProviderClassName;
    private boolean ignoreSpecialCharacters = false;
    private boolean commandLineRemoval = false;
    private boolean opmSession = false;
    private String cliPrompt;
    private Transport transport;

    /** One connection to a device: raw reads with a short wait, writes, close. */
    private interface Transport {
        void open(CLIProtocolOptions options) throws ConnectException, LoginException;

        /** Bytes read into buf; 0 when none came within a short wait; -1 at the end. */
        int read(byte[] buf) throws IOException;

        void write(String text) throws IOException;

        String newline();

        void close();
    }

    public CLISession(CLIProtocolOptions options) {
        this.options = options;
        this.cliPrompt = options.getPrompt();
    }

    public static void setDebug(boolean value) {
        debug = value;
    }

    public CLIProtocolOptions getCLIProtocolOptions() {
        return options;
    }

    public void setTransportProviderClassName(String className) {
        this.transportProviderClassName = className;
    }

    /** Whether control characters and terminal escape sequences are dropped from the output. */
    public void setIgnoreSpecialCharacters(boolean ignore) {
        this.ignoreSpecialCharacters = ignore;
    }

    /** Whether the echoed command line is always dropped from the output. */
    public void setCommandLineRemovalForOutputData(boolean remove) {
        this.commandLineRemoval = remove;
    }

    public void setOPMSession(boolean opmSession) {
        this.opmSession = opmSession;
    }

    /** The prompt that ends a command's output from now on. */
    public void setCLIPrompt(String prompt) {
        this.cliPrompt = prompt;
    }

    public String getCLIPrompt() {
        return cliPrompt;
    }

    private boolean isSsh() {
        if (transportProviderClassName != null) {
            return transportProviderClassName.toLowerCase().contains("ssh");
        }
        return options instanceof SshProtocolOptionsImpl;
    }

    /** Connects and logs in; a ConnectException when the device cannot be reached, a LoginException when it refuses the login. */
    public void open() throws ConnectException, LoginException {
        transport = isSsh() ? new SshTransport() : new TelnetTransport();
        transport.open(options);
        if (transport instanceof TelnetTransport) {
            TelnetProtocolOptionsImpl telnet = options instanceof TelnetProtocolOptionsImpl ? (TelnetProtocolOptionsImpl) options : null;
            try {
                if (options.getLoginName() != null) {
                    expectOrFail(telnet == null ? ": " : telnet.getLoginPrompt(), "login prompt");
                    transport.write(options.getLoginName() + transport.newline());
                    expectOrFail(telnet == null ? ": " : telnet.getPasswdPrompt(), "password prompt");
                    transport.write((options.getPassword() == null ? "" : options.getPassword()) + transport.newline());
                }
            } catch (IOException e) {
                close();
                throw new ConnectException("Connection to " + options.getRemoteHost() + " lost during login", e);
            }
        }
        if (cliPrompt != null && !cliPrompt.isEmpty()) {
            try {
                expectOrFail(cliPrompt, "prompt after login");
            } catch (IOException e) {
                close();
                throw new ConnectException("Connection to " + options.getRemoteHost() + " lost during login", e);
            }
        }
        if (debug) {
            LOGGER.info("CLI session opened to " + options.getRemoteHost() + ":" + options.getRemotePort());
        }
    }

    private void expectOrFail(String prompt, String what) throws IOException, LoginException {
        if (!readUntil(prompt, options.getLoginTimeout()).found) {
            close();
            throw new LoginException("Login to " + options.getRemoteHost() + " failed: no " + what + " \"" + prompt + "\"", null);
        }
    }

    /** Sends the command and returns its output up to the prompt; a partial reply when the prompt did not come in time. */
    public CLIMessage syncSend(CLIMessage message) throws IOException {
        if (transport == null) {
            throw new IOException("The session is not open");
        }
        String command = message.getData() == null ? "" : message.getData();
        String prompt = message.getCLIPrompt() != null ? message.getCLIPrompt() : cliPrompt;
        int timeout = message.getRequestTimeout() >= 0 ? message.getRequestTimeout() : options.getLoginTimeout();
        transport.write(command + transport.newline());
        Result result = readUntil(prompt, timeout);
        String out = result.text;
        if (ignoreSpecialCharacters) {
            out = clean(out);
        }
        if (result.found && !message.isPromptEcho() && prompt != null) {
            int at = out.lastIndexOf(prompt.trim().isEmpty() ? prompt : prompt.trim());
            if (at >= 0) {
                int lineStart = out.lastIndexOf('\n', at);
                out = out.substring(0, lineStart < 0 ? 0 : lineStart + 1);
            }
        }
        if ((commandLineRemoval || !message.isCommandEcho()) && !command.isEmpty()) {
            int nl = out.indexOf('\n');
            String first = nl < 0 ? out : out.substring(0, nl);
            if (commandLineRemoval || first.contains(command.trim())) {
                out = nl < 0 ? "" : out.substring(nl + 1);
            }
        }
        CLIMessage reply = new CLIMessage(out);
        reply.setPartialResponse(!result.found);
        return reply;
    }

    public void close() {
        if (transport != null) {
            transport.close();
            transport = null;
        }
    }

    private static final class Result {
        final String text;
        final boolean found;

        Result(String text, boolean found) {
            this.text = text;
            this.found = found;
        }
    }

    private Result readUntil(String prompt, int timeoutMillis) throws IOException {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        long deadline = System.currentTimeMillis() + Math.max(timeoutMillis, 0);
        while (true) {
            String text = new String(got.toByteArray(), StandardCharsets.UTF_8);
            if (matches(text, prompt)) {
                return new Result(text, true);
            }
            if (System.currentTimeMillis() >= deadline) {
                return new Result(text, false);
            }
            int n = transport.read(buf);
            if (n < 0) {
                return new Result(text, false);
            }
            got.write(buf, 0, n);
        }
    }

    private boolean matches(String text, String prompt) {
        if (prompt == null || prompt.isEmpty()) {
            return false;
        }
        String candidate = ignoreSpecialCharacters ? clean(text) : text;
        if (candidate.endsWith(prompt)) {
            return true;
        }
        String trimmed = prompt.trim();
        return !trimmed.isEmpty() && rtrim(candidate).endsWith(trimmed);
    }

    private static String rtrim(String s) {
        int end = s.length();
        while (end > 0 && Character.isWhitespace(s.charAt(end - 1))) {
            end--;
        }
        return s.substring(0, end);
    }

    /** The text without terminal escape sequences and control characters other than tab and line ends. */
    private static String clean(String s) {
        String noEscapes = s.replaceAll("\u001B\\[[0-9;?]*[ -/]*[@-~]", "").replaceAll("\u001B[@-_]", "");
        StringBuilder sb = new StringBuilder(noEscapes.length());
        for (char c : noEscapes.toCharArray()) {
            if (c >= 0x20 && c != 0x7f || c == '\n' || c == '\r' || c == '\t') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static final class TelnetTransport implements Transport {
        private final TelnetClient client = new TelnetClient();
        private InputStream in;
        private OutputStream out;

        @Override
        public void open(CLIProtocolOptions options) throws ConnectException {
            try {
                client.setReaderThread(false);
                client.setConnectTimeout(options.getLoginTimeout());
                client.connect(options.getRemoteHost(), options.getRemotePort());
                client.setSoTimeout(100);
                in = client.getInputStream();
                out = client.getOutputStream();
            } catch (Exception e) {
                throw new ConnectException("Cannot connect to " + options.getRemoteHost() + ":" + options.getRemotePort(), e);
            }
        }

        @Override
        public int read(byte[] buf) throws IOException {
            try {
                return in.read(buf);
            } catch (SocketTimeoutException e) {
                return 0;
            }
        }

        @Override
        public void write(String text) throws IOException {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        @Override
        public String newline() {
            return "\r\n";
        }

        @Override
        public void close() {
            try {
                client.disconnect();
            } catch (Exception e) {
                // already closed
            }
        }
    }

    private static final class SshTransport implements Transport {
        private Session session;
        private ChannelShell channel;
        private InputStream in;
        private OutputStream out;

        @Override
        public void open(CLIProtocolOptions options) throws ConnectException, LoginException {
            JSch jsch = new JSch();
            try {
                File knownHosts = new File(System.getProperty("server.home", System.getProperty("user.dir")),
                        "conf" + File.separator + "ssh" + File.separator + "known_hosts");
                knownHosts.getParentFile().mkdirs();
                if (!knownHosts.exists()) {
                    knownHosts.createNewFile();
                }
                jsch.setKnownHosts(knownHosts.getPath());
                jsch.setHostKeyRepository(new FirstUseRepository(jsch.getHostKeyRepository()));
                if (options instanceof SshProtocolOptionsImpl && ((SshProtocolOptionsImpl) options).getPrivateKeyFile() != null) {
                    jsch.addIdentity(((SshProtocolOptionsImpl) options).getPrivateKeyFile().getPath());
                }
                session = jsch.getSession(options.getLoginName(), options.getRemoteHost(), options.getRemotePort());
                if (options.getPassword() != null) {
                    session.setPassword(options.getPassword());
                }
                session.setConfig("StrictHostKeyChecking", "yes");
                session.setUserInfo(new NoPrompts());
            } catch (Exception e) {
                throw new ConnectException("Cannot set up the SSH session to " + options.getRemoteHost(), e);
            }
            try {
                session.connect(options.getLoginTimeout());
            } catch (JSchException e) {
                String msg = String.valueOf(e.getMessage());
                if (msg.startsWith("Auth fail") || msg.startsWith("Auth cancel") || msg.contains("USERAUTH fail")) {
                    throw new LoginException("Login to " + options.getRemoteHost() + " refused", e);
                }
                throw new ConnectException("Cannot connect to " + options.getRemoteHost() + ":" + options.getRemotePort(), e);
            }
            try {
                channel = (ChannelShell) session.openChannel("shell");
                channel.setPty(true);
                in = channel.getInputStream();
                out = channel.getOutputStream();
                channel.connect(options.getLoginTimeout());
            } catch (Exception e) {
                close();
                throw new ConnectException("Cannot open a shell on " + options.getRemoteHost(), e);
            }
        }

        @Override
        public int read(byte[] buf) throws IOException {
            if (in.available() > 0) {
                return in.read(buf, 0, Math.min(buf.length, in.available()));
            }
            if (channel.isClosed()) {
                return -1;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted");
            }
            return 0;
        }

        @Override
        public void write(String text) throws IOException {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        @Override
        public String newline() {
            return "\n";
        }

        @Override
        public void close() {
            if (channel != null) {
                channel.disconnect();
            }
            if (session != null) {
                session.disconnect();
            }
        }
    }

    /** Host keys: one not seen before is kept; a changed one is refused. */
    private static final class FirstUseRepository implements HostKeyRepository {
        private final HostKeyRepository known;

        FirstUseRepository(HostKeyRepository known) {
            this.known = known;
        }

        @Override
        public int check(String host, byte[] key) {
            int result = known.check(host, key);
            if (result == NOT_INCLUDED) {
                try {
                    known.add(new HostKey(host, key), null);
                    return OK;
                } catch (JSchException e) {
                    return NOT_INCLUDED;
                }
            }
            return result;
        }

        @Override
        public void add(HostKey hostkey, UserInfo ui) {
            known.add(hostkey, ui);
        }

        @Override
        public void remove(String host, String type) {
            known.remove(host, type);
        }

        @Override
        public void remove(String host, String type, byte[] key) {
            known.remove(host, type, key);
        }

        @Override
        public String getKnownHostsRepositoryID() {
            return known.getKnownHostsRepositoryID();
        }

        @Override
        public HostKey[] getHostKey() {
            return known.getHostKey();
        }

        @Override
        public HostKey[] getHostKey(String host, String type) {
            return known.getHostKey(host, type);
        }
    }

    /** Answers no question: no password prompt beyond the given password, no host key prompt. */
    private static final class NoPrompts implements UserInfo {
        @Override
        public String getPassphrase() {
            return null;
        }

        @Override
        public String getPassword() {
            return null;
        }

        @Override
        public boolean promptPassword(String message) {
            return false;
        }

        @Override
        public boolean promptPassphrase(String message) {
            return false;
        }

        @Override
        public boolean promptYesNo(String message) {
            return false;
        }

        @Override
        public void showMessage(String message) {
        }
    }
}
