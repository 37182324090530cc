package com.adventnet.me.opmanager.service.tpiservice.model.servicenow;

public class ServiceNowCategory {
}
