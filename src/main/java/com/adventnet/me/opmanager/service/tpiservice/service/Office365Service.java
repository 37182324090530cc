package com.adventnet.me.opmanager.service.tpiservice.service;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIServiceFactoryModel;

import java.beans.PropertyChangeEvent;

public class Office365Service extends TPIService {

    public Office365Service() {
    }

    public Office365Service(TPIServiceFactoryModel model) {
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
