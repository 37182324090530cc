package com.adventnet.me.opmanager.service.tpiservice.service;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIServiceFactoryModel;

import java.beans.PropertyChangeEvent;

public class ServiceNowService extends TPIService {

    public ServiceNowService() {
    }

    public ServiceNowService(TPIServiceFactoryModel model) {
        super(model);
    }

    @Override
    protected void construct() {
    }

    @Override
    protected void destroy() {
    }

    @Override
    protected void propertyChangeConstruct(PropertyChangeEvent evt) {
    }
}
