/*
 * Builds one TLS socket factory per instance in the constructor and forwards every createSocket
 * overload to it unchanged. getDefault returns a new instance on each call, so each caller gets
 * its own SSLContext. If that context cannot be built, the JVM's default SSL socket factory is
 * used instead, and it checks certificates in the normal way.
 */
package com.calvodex.opmanager.server.adauthentication;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Socket factory for LDAP over SSL to the domain controllers, which often serve self-signed
 * certificates: every server certificate is accepted. The JNDI LDAP provider makes it through
 * getDefault().
 */
public class LDAPSocketFactory extends SocketFactory {

    /**
     * Set once by the constructor, either to the custom context's factory or to the default one.
     * It is public, so outside code can replace it, and every createSocket call then follows the
     * new delegate.
     */
    public SocketFactory socketFactory;

    public LDAPSocketFactory() {
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, new SecureRandom());
            socketFactory = ctx.getSocketFactory();
        } catch (Exception ex) {
            // On failure the stack trace goes to standard error and the default factory is used,
            // so the createSocket methods always have a delegate to call.
            ex.printStackTrace();
            socketFactory = SSLSocketFactory.getDefault();
        }
    }

    public static SocketFactory getDefault() {
        return new LDAPSocketFactory();
    }

    @Override
    public Socket createSocket() throws IOException {
        return socketFactory.createSocket();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return socketFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return socketFactory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return socketFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return socketFactory.createSocket(address, port, localAddress, localPort);
    }
}
