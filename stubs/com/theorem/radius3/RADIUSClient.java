/* Stand-in for the RADIUS client library's client: PAP and CHAP requests hand on to TinyRadius; the answer's packet code is returned (2 accept, 3 reject, 11 challenge, 0 bad packet). MS-CHAP is not offered by TinyRadius's client, so it is refused. */
package com.theorem.radius3;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.AccessRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusClient;
import org.tinyradius.util.RadiusException;

import com.theorem.radius3.dictionary.DefaultDictionary;

public class RADIUSClient {
    private static final Logger LOGGER = Logger.getLogger(RADIUSClient.class.getName());

    private static final int USER_NAME = 1;

    private final String server;
    private final RadiusClient client;
    private boolean debug;
    private RadiusPacket response;
    private String errorString = "";

    public RADIUSClient(String server, int port, String secret) throws SocketException {
        this.server = server;
        this.client = new RadiusClient(server, secret);
        this.client.setAuthPort(port);
    }

    /** TinyRadius reads the standard attributes from its own dictionary. */
    public void addDictionary(DefaultDictionary dictionary) {
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /** PAP. */
    public int authenticate(String userName, String password, AttributeList attributes) throws ClientSendException, ClientReceiveException {
        AccessRequest request = new AccessRequest(userName, password);
        request.setAuthProtocol(AccessRequest.AUTH_PAP);
        return send(request, attributes);
    }

    /** CHAP; the user name is the list's User-Name attribute. */
    public int authenticate(byte[] password, AttributeList attributes) throws ClientSendException, ClientReceiveException {
        AttributeList.Attribute user = attributes.getAttribute(USER_NAME);
        AccessRequest request = new AccessRequest(user == null ? null : new String(user.value, StandardCharsets.UTF_8), new String(password, StandardCharsets.UTF_8));
        request.setAuthProtocol(AccessRequest.AUTH_CHAP);
        return send(request, attributes);
    }

    /** For credentials prepared by createMSCHAP or createMSCHAP2, which are not offered: nothing to send. */
    public int authenticate(AttributeList attributes) throws ClientSendException, ClientReceiveException {
        // This stub always throws here, while the library's client sends the request built from
        // the prepared credentials; since both create methods below throw, no credentials can be
        // prepared in the first place.
        throw new ClientSendException("No credentials are prepared for the request to " + server, null);
    }

    /**
     * This stub always throws, while the library's client adds the MS-CHAP credentials to the list
     * at this point.
     */
    public void createMSCHAP(byte[] password, AttributeList attributes) throws RADIUSException {
        throw new RADIUSException("MS-CHAP is not offered by the RADIUS client");
    }

    /**
     * This stub always throws for MS-CHAPv2 in the same way, adding nothing to the list.
     */
    public void createMSCHAP2(byte[] userName, byte[] password, AttributeList attributes) throws RADIUSException {
        throw new RADIUSException("MS-CHAPv2 is not offered by the RADIUS client");
    }

    public boolean cmpMSCHAP2(byte[] userName, byte[] password, AttributeList attributes) throws RADIUSException {
        throw new RADIUSException("MS-CHAPv2 is not offered by the RADIUS client");
    }

    /** The attributes of the last answer. */
    public AttributeList getAttributes() {
        AttributeList list = new AttributeList();
        if (response != null) {
            for (Object o : response.getAttributes()) {
                RadiusAttribute attribute = (RadiusAttribute) o;
                list.addAttribute(attribute.getAttributeType(), attribute.getAttributeData());
            }
        }
        return list;
    }

    public String getErrorString() {
        return errorString;
    }

    private int send(AccessRequest request, AttributeList attributes) throws ClientSendException, ClientReceiveException {
        for (AttributeList.Attribute attribute : attributes.getAttributes()) {
            if (attribute.type != USER_NAME) {
                request.addAttribute(new RadiusAttribute(attribute.type, attribute.value));
            }
        }
        response = null;
        errorString = "";
        try {
            if (debug) {
                LOGGER.info("RADIUS request to " + server + ": " + request);
            }
            response = client.authenticate(request);
            if (debug) {
                LOGGER.info("RADIUS answer from " + server + ": " + response);
            }
            return response.getPacketType();
        } catch (SocketTimeoutException e) {
            errorString = e.getMessage();
            throw new ClientReceiveException("No answer from the RADIUS server " + server, e);
        } catch (IOException e) {
            errorString = e.getMessage();
            throw new ClientSendException("The request could not be sent to the RADIUS server " + server, e);
        } catch (RadiusException e) {
            errorString = e.getMessage();
            return 0;
        } finally {
            client.close();
        }
    }
}
