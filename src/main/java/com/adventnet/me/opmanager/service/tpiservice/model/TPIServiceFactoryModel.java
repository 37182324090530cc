/*
 * Gathers, through plain setters, what a service of one integration is built from: the product
 * identifier and integrated product names, a service class name, the integration's TPISettings,
 * two loggers, a ProxyProps and three collaborators (a conf handler, a DAO and a relationship data
 * store). Nothing is checked or defaulted, so each field stays null until its setter is called,
 * and each getter hands back the same reference it was given. The setters may be called in any
 * order.
 */
package com.adventnet.me.opmanager.service.tpiservice.model;

import com.adventnet.me.opmanager.service.tpiservice.conf.TPIConfHandler;
import com.adventnet.me.opmanager.service.tpiservice.dao.TPIDaoInterface;
import com.adventnet.me.opmanager.service.tpiservice.relationship.RelationshipDataStore;

import java.util.logging.Logger;

/**
 * Everything a service of one integration is built from: which class, for which product, its
 * settings, loggers, proxy and the product's collaborators.
 */
public class TPIServiceFactoryModel {

    /**
     * Kept apart from the productIdentifier held inside tpiSettings; nothing here copies one to
     * the other, so a caller that reads both must set both.
     */
    private String productIdentifier;
    /**
     * A class name held as plain text; nothing here loads it or checks that it exists.
     */
    private String serviceClass;
    private String integratedProduct;
    private TPISettings tpiSettings;
    /**
     * Each logger is stored on its own; an unset one is null, and neither falls back to the other.
     */
    private Logger tpilogout;
    private Logger tpilogerr;
    /**
     * Null when not set; the no-proxy host matching is done by ProxyProps itself.
     */
    private ProxyProps proxyProps;
    private TPIConfHandler confHandler;
    private TPIDaoInterface dbHandler;
    private RelationshipDataStore relationshipDataStore;

    public String getProductIdentifier() {
        return productIdentifier;
    }

    public void setProductIdentifier(String productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    public String getServiceClass() {
        return serviceClass;
    }

    public void setServiceClass(String serviceClass) {
        this.serviceClass = serviceClass;
    }

    public String getIntegratedProduct() {
        return integratedProduct;
    }

    public void setIntegratedProduct(String integratedProduct) {
        this.integratedProduct = integratedProduct;
    }

    public TPISettings getTpiSettings() {
        return tpiSettings;
    }

    public void setTpiSettings(TPISettings tpiSettings) {
        this.tpiSettings = tpiSettings;
    }

    public Logger getTpilogout() {
        return tpilogout;
    }

    public void setTpilogout(Logger tpilogout) {
        this.tpilogout = tpilogout;
    }

    public Logger getTpilogerr() {
        return tpilogerr;
    }

    public void setTpilogerr(Logger tpilogerr) {
        this.tpilogerr = tpilogerr;
    }

    public ProxyProps getProxyProps() {
        return proxyProps;
    }

    public void setProxyProps(ProxyProps proxyProps) {
        this.proxyProps = proxyProps;
    }

    public TPIConfHandler getConfHandler() {
        return confHandler;
    }

    public void setConfHandler(TPIConfHandler confHandler) {
        this.confHandler = confHandler;
    }

    public TPIDaoInterface getDbHandler() {
        return dbHandler;
    }

    public void setDbHandler(TPIDaoInterface dbHandler) {
        this.dbHandler = dbHandler;
    }

    public RelationshipDataStore getRelationshipDataStore() {
        return relationshipDataStore;
    }

    public void setRelationshipDataStore(RelationshipDataStore relationshipDataStore) {
        this.relationshipDataStore = relationshipDataStore;
    }
}
