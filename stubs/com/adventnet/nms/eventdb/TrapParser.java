/* Stand-in for the host framework's TrapParser: how a kind of trap (v1: enterprise, generic and
   specific type; v2: trap OID) is turned into an event (its severity, message and description). A
   row of the TrapParsers table, with its trap in SnmpV1Traps or SnmpV2Traps. */
package com.adventnet.nms.eventdb;

import java.io.Serializable;

public class TrapParser implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String name;
    private int type;
    private String enterprise;
    private int gt;
    private int st;
    private String trapOID;
    private String description;
    private String message;
    private int severity;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    /** 0 for a v1 trap, otherwise a v2 notification. */
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getEnterprise() { return enterprise; }
    public void setEnterprise(String enterprise) { this.enterprise = enterprise; }
    public int getGT() { return gt; }
    public void setGT(int gt) { this.gt = gt; }
    public int getST() { return st; }
    public void setST(int st) { this.st = st; }
    public String getTrapOID() { return trapOID; }
    public void setTrapOID(String trapOID) { this.trapOID = trapOID; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public int getSeverity() { return severity; }
    public void setSeverity(int severity) { this.severity = severity; }
}
