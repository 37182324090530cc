package com.adventnet.me.opmanager.service.tpiservice.service;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIServiceFactoryModel;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds the service of an integration from its factory model and keeps it under its product
 * identifier, so that handlers and stores can find the live service.
 */
public class TPIServiceFactory {

    /**
     * At most one service per product identifier.
     */
    private static final Map<String, TPIService> SERVICES = new ConcurrentHashMap<String, TPIService>();

    /**
     * The service class named in the model must have a public constructor taking the model. A
     * later build for the same product replaces the earlier service.
     */
    public static TPIService buildService(TPIServiceFactoryModel model) throws Exception {
        // A missing class or constructor throws to the caller. An exception inside the constructor
        // arrives wrapped in an InvocationTargetException.
        Class<?> serviceClass = Class.forName(model.getServiceClass());
        Constructor<?> constructor = serviceClass.getConstructor(TPIServiceFactoryModel.class);
        TPIService service = (TPIService) constructor.newInstance(model);
        // ConcurrentHashMap rejects null keys. A service without an identifier is still built and
        // returned but not registered.
        if (model.getProductIdentifier() != null) {
            // A service replaced here is not destroyed or closed by this method.
            SERVICES.put(model.getProductIdentifier(), service);
        }
        return service;
    }

    /**
     * The live service of the product, or null when none was built for it.
     */
    public static TPIService getService(String productIdentifier) {
        // ConcurrentHashMap.get(null) throws, hence the check.
        return productIdentifier != null ? SERVICES.get(productIdentifier) : null;
    }
}
