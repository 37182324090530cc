/*
 * Serves text commands from a websocket client that list or end remote gateway sessions, and sends
 * each answer back through the handler's output. Each message is split into a two-hex-digit
 * command, a callback id ending at the first tab, and a value. Replies repeat the command and
 * callback id so the client can match them. The session manager is one static value shared by
 * every handler, and until setManager is called every message is dropped.
 */
package com.adventnet.me.opmanager.server.remotespark;

import com.toremote.gateway.client.SessionInformation;
import com.toremote.gateway.client.SessionWriterInterface;
import com.toremote.gateway.connection.User;
import com.toremote.tools.JSON;
import com.toremote.websocket.handler.AbstractHandler;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class SessionHandler extends AbstractHandler {

  private static SessionWriterInterface manager = null;
	
  public static void setManager(SessionWriterInterface man) {
    manager = man;
  }

  public void onBinaryReceived(byte[] binary) throws Exception {
    //NOT USED
  }

  public void onText(String txt) throws Exception {
    if(manager==null)
      return;
    // For "01abc\tS1" this gives cmd 1, callbackId "abc" and value "S1"; with no tab after the
    // first two characters, indexOf gives -1 and the callbackId substring throws.
    int cmd = Integer.parseInt(txt.substring(0, 2), 16); //Command
    int index = txt.indexOf('\t', 2);
    String callbackId = txt.substring(2, index);
    String value = txt.substring(index + 1);
    // Any command other than 0 or 1 gets no reply.
    switch (cmd) {
        case 0: { // list all sessions
            sendResult(cmd, callbackId, getAllSessions());
            break;
        }
        case 1: { // terminate the session given in value
            boolean terminated = manager.terminateSession(value);
            // The id is escaped so a session id holding quotes still yields valid JSON.
            sendResult(cmd, callbackId, "{\"result\":" + (terminated ? 1 : 0)
                    + ",\"id\":\"" + JSON.escape(value) + "\"}");
            break;
        }
    }
  }

  private void sendResult(int cmd, String callbackId, String value) throws IOException {
    // The reply uses the same layout as a request: command, callback id, a tab, then the JSON
    // payload.
    out.send(Command.stringCommand(cmd) + callbackId + '\t' + value);
  }

  @Override
  public void processHandShake(String action,Map<String, String> properties) throws Exception {
  }

  private String getAllSessions() {
    Iterator<String> ids = manager.getSessionIds().iterator();
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    // The flag puts a comma before every entry except the first, so an empty session set yields
    // "[]".
    boolean notFirst = false;
    SessionInformation si;

    while (ids.hasNext()) {
      if (notFirst) {
        sb.append(",");
      } else {
        notFirst = true;
      }
      String sid = ids.next();
      si = manager.getSessionInfo(sid);
      
      sessionInfoToJson(si, sb);
    }
    sb.append("]");
    return sb.toString();
  }
  
  private final void sessionInfoToJson(SessionInformation si, StringBuilder sb) {
    String s = si.toJson();
    // The closing brace is cut off so extra fields can be added inside the same object, and the
    // last append closes it again.
    int index = s.lastIndexOf('}');
    sb.append(s.substring(0,index));
    sb.append(",\"session\":\"");
    sb.append(si.getSessionId());
    sb.append("\",\"numericId\":");
    sb.append(si.getNumericId());
    sb.append(",\"joinMode\":");
    sb.append(si.getJoinMode()); 
    sb.append(",\"hasControl\":");
    sb.append(si.hasControl());
    
    User u = si.getUser();
    // The _user field is left out when the session has no user or the user has no name.
    if (u != null && u.name != null) {
      sb.append(",\"_user\":\"");
      sb.append(JSON.escape(u.name));
      sb.append("\"");
    }
    sb.append("}");
  }
}
