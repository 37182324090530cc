package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao;

public class ServiceNowDao {
}
