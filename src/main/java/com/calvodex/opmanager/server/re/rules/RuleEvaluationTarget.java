/*
 * Carries what a RuleSetEvaluator needs for one run: the device or interface under test, its
 * credentials, the rule sets to evaluate and the log buffer that rule results go to. Every field
 * except the buffer starts null and is filled through the setters before the evaluator runs; the
 * evaluator reads the rule sets and hands this whole target to each rule handler's init.
 */
package com.calvodex.opmanager.server.re.rules;

import com.adventnet.me.opmanager.server.util.CredentialObject;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.calvodex.opmanager.server.re.LogBuffer;

import java.util.List;

/**
 * What rule sets are evaluated on: a device (with its credentials) or an interface, the rule sets
 * themselves, and the buffer that records the results.
 */
public class RuleEvaluationTarget
{
    private OpManagerObject opManagerObject;
    private SnmpInterface snmpInterface;
    private CredentialObject credentialObject;
    private List<RuleSet> ruleSets;
    /**
     * Made once with the target and never replaced, so every rule set evaluated on this target
     * appends to the same buffer until addActionsExecuteTime hands it on and empties it.
     */
    private final LogBuffer logBuffer = new LogBuffer();

    public OpManagerObject getOpManagerObject() {
        return opManagerObject;
    }

    public void setOpManagerObject(OpManagerObject opManagerObject) {
        this.opManagerObject = opManagerObject;
    }

    public SnmpInterface getSnmpInterface() {
        return snmpInterface;
    }

    public void setSnmpInterface(SnmpInterface snmpInterface) {
        this.snmpInterface = snmpInterface;
    }

    public CredentialObject getCredentialObject() {
        return credentialObject;
    }

    public void setCredentialObject(CredentialObject credentialObject) {
        this.credentialObject = credentialObject;
    }

    /**
     * Null until setRuleSets is called; RuleSetEvaluator.run then evaluates nothing and
     * validateRule returns false.
     */
    public List<RuleSet> getRuleSets() {
        return ruleSets;
    }

    public void setRuleSets(List ruleSets) {
        this.ruleSets = ruleSets;
    }

    public LogBuffer getLogBuffer() {
        return logBuffer;
    }
}
