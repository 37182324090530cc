/* Stand-in for the device-configuration library's IP SLA echo operation (operation type 1, echo): its settings as set; the echo admin row keeps the per-row columns. */
package com.adventnet.wifi.mediation.beans;

import com.adventnet.wifi.mediation.relational.DataObject;
import com.adventnet.wifi.mediation.relational.Row;

import java.util.ArrayList;

public class IpslaUDPEchoBean extends AbstractBean {
    protected Row ipslaMonEchoTable = new Row("IpslaMonitorEchoAdminTable");

    private String name;
    private String description;
    private String owner;
    private int operationId;
    private String sourceHost;
    private Integer sourcePort;
    private String targetHost;
    private String targetHostDPNAME;
    private int targetPort;
    private Integer timeout;
    private Integer tos;
    private Integer pollingPeriod;
    private Integer requestDataSize;
    private int risingThreshold;
    private String vrfName;
    private ArrayList reactionTriggers = new ArrayList();
    private IpslaMonitorScheduler operationScheduler;

    /** The echo admin row in a row set. */
    public Object getData() {
        DataObject data = new DataObject();
        data.addRow(ipslaMonEchoTable);
        return data;
    }

    public int getIpslaOperationType() {
        return 1;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public int getOperationId() {
        return operationId;
    }

    public void setOperationId(int operationId) {
        this.operationId = operationId;
    }

    public String getSourceHost() {
        return sourceHost;
    }

    public void setSourceHost(String sourceHost) {
        this.sourceHost = sourceHost;
    }

    public Integer getSourcePort() {
        return sourcePort;
    }

    public void setSourcePort(Integer sourcePort) {
        this.sourcePort = sourcePort;
    }

    public String getTargetHost() {
        return targetHost;
    }

    public void setTargetHost(String targetHost) {
        this.targetHost = targetHost;
    }

    public String getTargetHostDPNAME() {
        return targetHostDPNAME;
    }

    public void setTargetHostDPNAME(String targetHostDPNAME) {
        this.targetHostDPNAME = targetHostDPNAME;
    }

    public int getTargetPort() {
        return targetPort;
    }

    public void setTargetPort(int targetPort) {
        this.targetPort = targetPort;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public Integer getTOS() {
        return tos;
    }

    public void setTOS(Integer tos) {
        this.tos = tos;
    }

    public Integer getPollingPeriod() {
        return pollingPeriod;
    }

    public void setPollingPeriod(Integer pollingPeriod) {
        this.pollingPeriod = pollingPeriod;
    }

    public Integer getRequestDataSize() {
        return requestDataSize;
    }

    public void setRequestDataSize(Integer requestDataSize) {
        this.requestDataSize = requestDataSize;
    }

    public int getRisingThreshold() {
        return risingThreshold;
    }

    public void setRisingThreshold(int risingThreshold) {
        this.risingThreshold = risingThreshold;
    }

    public String getVrfName() {
        return vrfName;
    }

    public void setVrfName(String vrfName) {
        this.vrfName = vrfName;
    }

    public ArrayList getReactionTriggers() {
        return reactionTriggers;
    }

    public void setReactionTriggers(ArrayList reactionTriggers) {
        this.reactionTriggers = reactionTriggers;
    }

    public IpslaMonitorScheduler getOperationScheduler() {
        return operationScheduler;
    }

    public void setOperationScheduler(IpslaMonitorScheduler operationScheduler) {
        this.operationScheduler = operationScheduler;
    }
}
