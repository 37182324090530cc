package com.adventnet.me.opmanager.service.tpiservice.constants;

public class JiraConstants {
}
