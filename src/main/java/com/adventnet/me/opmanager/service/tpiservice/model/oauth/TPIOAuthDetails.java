package com.adventnet.me.opmanager.service.tpiservice.model.oauth;

public class TPIOAuthDetails {
}
