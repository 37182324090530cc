/*
 * Stand-in for the tools' ProxyProperties: the proxy the update tools go through, kept in
 * conf/um_proxy.conf under the server home (the password encrypted with CryptoUtil).
 */
package com.zoho.tools.util;

import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class ProxyProperties {

    private String proxyAddress;
    private String proxyPort;
    private String proxyUserName;
    private String proxyPass;

    static File file() {
        return new File(System.getProperty("server.home", System.getProperty("user.dir")), "conf" + File.separator + "um_proxy.conf");
    }

    public String getProxyAddress() {
        return proxyAddress;
    }

    public void setProxyAddress(String proxyAddress) {
        this.proxyAddress = proxyAddress;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUserName() {
        return proxyUserName;
    }

    public void setProxyUserName(String proxyUserName) {
        this.proxyUserName = proxyUserName;
    }

    public String getProxyPass() {
        return proxyPass;
    }

    public void setProxyPass(String proxyPass) {
        this.proxyPass = proxyPass;
    }

    public static void write(ProxyProperties props) throws Exception {
        Properties p = new Properties();
        put(p, "proxyAddress", props.proxyAddress);
        put(p, "proxyPort", props.proxyPort);
        put(p, "proxyUserName", props.proxyUserName);
        if (props.proxyPass != null) {
            p.setProperty("proxyPass", CryptoUtil.encrypt(props.proxyPass, 2));
        }
        File file = file();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            p.store(out, null);
        }
    }

    /** The proxy kept in the file; null when there is no file or it names no proxy. */
    public static ProxyProperties read() throws Exception {
        File file = file();
        if (!file.isFile()) {
            return null;
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        }
        if (p.getProperty("proxyAddress") == null) {
            return null;
        }
        ProxyProperties props = new ProxyProperties();
        props.proxyAddress = p.getProperty("proxyAddress");
        props.proxyPort = p.getProperty("proxyPort");
        props.proxyUserName = p.getProperty("proxyUserName");
        String pass = p.getProperty("proxyPass");
        props.proxyPass = pass == null ? null : CryptoUtil.decrypt(pass, 2);
        return props;
    }

    private static void put(Properties p, String key, String value) {
        if (value != null) {
            p.setProperty(key, value);
        }
    }
}
