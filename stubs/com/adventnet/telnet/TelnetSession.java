/* Stand-in for the telnet library's TelnetSession: a telnet connection (commons-net) that can wait for a text from the peer. */
package com.adventnet.telnet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.net.telnet.TelnetClient;

public class TelnetSession {

    private final TelnetClient client = new TelnetClient();

    public void connect(String host, int port) throws IOException {
        client.setReaderThread(false);
        client.connect(host, port);
    }

    /** Milliseconds a read waits before it fails. */
    public void setSocketTimeout(int millis) throws IOException {
        client.setSoTimeout(millis);
    }

    /** Reads until the text has come and returns what was read; an IOException at the end of the stream or when a read times out. */
    public String waitfor(String text) throws IOException {
        InputStream in = client.getInputStream();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            got.write(b);
            String s = new String(got.toByteArray(), StandardCharsets.UTF_8);
            if (s.contains(text)) {
                return s;
            }
        }
        throw new IOException("Connection closed before \"" + text + "\" came");
    }

    public void disconnect() throws IOException {
        if (client.isConnected()) {
            client.disconnect();
        }
    }
}
