/* Stand-in for the device-configuration library's reaction set: the reactions of one IP SLA operation. */
package com.adventnet.wifi.mediation.beans;

import java.util.ArrayList;

public class IpslaReactionBeanHolder extends AbstractBean {
    private int operationId;
    private ArrayList reactionTriggers = new ArrayList();

    public int getOperationId() {
        return operationId;
    }

    public void setOperationId(int operationId) {
        this.operationId = operationId;
    }

    public ArrayList getReactionTriggers() {
        return reactionTriggers;
    }

    public void setReactionTriggers(ArrayList reactionTriggers) {
        this.reactionTriggers = reactionTriggers;
    }
}
