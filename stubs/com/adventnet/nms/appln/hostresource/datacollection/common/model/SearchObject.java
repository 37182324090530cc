/* Stand-in for the host framework's SearchObject: how the output of a host-resource command is
   searched for a process (the command, the token to look at, how to match it and against what). */
package com.adventnet.nms.appln.hostresource.datacollection.common.model;

public class SearchObject
{
    private final String searchId;
    private final String command;
    private final int token;
    private final int matchCriteria;
    private final String matchValue;

    public SearchObject(String searchId, String command, int token, int matchCriteria, String matchValue)
    {
        this.searchId = searchId;
        this.command = command;
        this.token = token;
        this.matchCriteria = matchCriteria;
        this.matchValue = matchValue;
    }

    public String getSearchId() { return searchId; }
    public String getCommand() { return command; }
    public int getToken() { return token; }
    public int getMatchCriteria() { return matchCriteria; }
    public String getMatchValue() { return matchValue; }
}
