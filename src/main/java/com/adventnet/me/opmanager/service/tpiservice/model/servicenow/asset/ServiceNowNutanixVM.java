package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

public class ServiceNowNutanixVM {
}
