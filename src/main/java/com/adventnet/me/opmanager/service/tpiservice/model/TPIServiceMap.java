/*
 * Holds, for one product name, the names of its service and handler classes as plain text; the
 * three values are set only by the constructor and there are no setters, so an instance does not
 * change.
 */
package com.adventnet.me.opmanager.service.tpiservice.model;

/**
 * Which service and handler classes serve an integration (a row of TPIServiceMap).
 */
public class TPIServiceMap {

    private String productName;
    private String serviceClass;
    private String handlerClass;

    public TPIServiceMap(String productName, String serviceClass, String handlerClass) {
        this.productName = productName;
        this.serviceClass = serviceClass;
        this.handlerClass = handlerClass;
    }

    public String getProductName() {
        return productName;
    }

    public String getServiceClass() {
        return serviceClass;
    }

    public String getHandlerClass() {
        return handlerClass;
    }
}
