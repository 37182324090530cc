package com.adventnet.me.opmanager.service.tpiservice.model.jira;

public class JiraIssueParent {
}
