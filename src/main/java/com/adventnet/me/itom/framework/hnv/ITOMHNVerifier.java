/*
 * Decides whether a TLS connection may proceed by comparing the requested host name with the allow
 * list of host addresses that HNVDBUtil returns for the module name and target identifiers given
 * at construction. The SSL session is never consulted. If no set is returned, the connection is
 * rejected.
 */
package com.adventnet.me.itom.framework.hnv;

import java.util.Arrays;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class ITOMHNVerifier implements HostnameVerifier {


    private String moduleName = null;
    private String[] targetIdentifiers = null;

    private HNVDBUtil hnvDbUtil = null;

    private static final Logger LOGGER = Logger.getLogger(ITOMHNVerifier.class.getName());

    /**
     * Stores the module name and identifiers as given, null included, and binds to the shared
     * HNVDBUtil instance. The array is kept by reference, so later changes by the caller show up
     * in lookups.
     */
    public ITOMHNVerifier(final String moduleName, final String[] targetIdentifiers) {

        this.moduleName = moduleName;
        this.targetIdentifiers = targetIdentifiers;
        this.hnvDbUtil = HNVDBUtil.getInstance();

        LOGGER.log(Level.INFO,new StringBuilder().append("ITOMHNVerifier() :: moduleName : [").append(moduleName).append("], ").append("targetIdentifiers : ").append(targetIdentifiers != null ? Arrays.asList(targetIdentifiers) : "").toString());

    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        LOGGER.log(Level.INFO,"=========================== ITOMHNVerifier.verify()  :: START ::===================" +
                "==================");
        LOGGER.log(Level.INFO,new StringBuilder().append("ITOMHNVerifier.verify() :: moduleName : [").append(moduleName).append("], ").append("targetIdentifiers : ").append(targetIdentifiers != null ? Arrays.asList(targetIdentifiers) : "").append(", hostname : [").append(hostname).append("]").toString());
        // The allow list is requested again on every verify call rather than held here, so each
        // handshake uses whatever HNVDBUtil returns at that moment.
        HashSet<String> hostAddresses = hnvDbUtil.getWLHostAddress(moduleName, targetIdentifiers);
        LOGGER.log(Level.INFO,new StringBuilder().append("ITOMHNVerifier.verify() :: hostAddresses : ").append(hostAddresses).toString());
        if(hostAddresses != null) {
            // Matching ignores case, so "Host.Local" passes against an entry "host.local", and an
            // empty set gives false. The method reference evaluates hostname at this point, so a
            // null hostname throws NullPointerException instead of returning false.
            boolean allowConnection = hostAddresses.stream().anyMatch(hostname::equalsIgnoreCase);
            LOGGER.log(Level.INFO,new StringBuilder().append("ITOMHNVerifier.verify() :: hostAddresses : [").append(hostAddresses).append("], hostname : [").append(hostname).append("], allowConnection :: ").append(allowConnection).toString());
            LOGGER.log(Level.INFO,"=========================== ITOMHNVerifier.verify()  :: END 1 ::===================" +
                    "==================");
            return allowConnection;
        }
        LOGGER.log(Level.INFO,new StringBuilder().append("ITOMHNVerifier.verify() :: returning false since hostAddress is null for moduleName : [").append(moduleName).append("], ").append("targetIdentifiers : ").append(targetIdentifiers != null ? Arrays.asList(targetIdentifiers) : "").toString());
        LOGGER.log(Level.INFO,"=========================== ITOMHNVerifier.verify()  :: END 2 ::===================" +
                "==================");
        return false;
    }
}
