package com.adventnet.me.opmanager.service.tpiservice.model.customfields;

public class TPIRequestCustomFields {
}
