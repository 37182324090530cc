/* Stand-in for the remote-desktop gateway's websocket handler: receives text and binary messages and answers through its output. */
package com.toremote.websocket.handler;

import java.io.IOException;
import java.util.Map;

public abstract class AbstractHandler {
    /** Where the handler's answers go. */
    public interface Output {
        void send(String text) throws IOException;
    }

    /** The text form of a command number: two hex digits. */
    public static class Command {
        public static String stringCommand(int cmd) {
            return String.format("%02x", cmd);
        }
    }

    protected Output out;

    public void setOutput(Output out) {
        this.out = out;
    }

    public abstract void onText(String text) throws Exception;

    public abstract void onBinaryReceived(byte[] binary) throws Exception;

    public abstract void processHandShake(String action, Map<String, String> properties) throws Exception;
}
