package com.adventnet.me.opmanager.service.tpiservice.model.msteams;

public class MSTeamsTeam {
}
