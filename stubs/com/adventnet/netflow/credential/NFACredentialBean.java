/* Stand-in for the flow-analyser add-on's user scope: the groups a user is given, none by default. */
package com.adventnet.netflow.credential;

public class NFACredentialBean {
    private Long[] associatedDeviceGrpIds;
    private Long[] associatedIpGrpIds;
    private Long[] associatedIntfGrpIds;
    private Long[] associatedApGrpIds;
    private Long[] associatedSSIDGrpIds;

    public Long[] getAssociatedDeviceGrpIds() {
        return associatedDeviceGrpIds;
    }

    public Long[] getAssociatedIpGrpIds() {
        return associatedIpGrpIds;
    }

    public Long[] getAssociatedIntfGrpIds() {
        return associatedIntfGrpIds;
    }

    public Long[] getAssociatedApGrpIds() {
        return associatedApGrpIds;
    }

    public Long[] getAssociatedSSIDGrpIds() {
        return associatedSSIDGrpIds;
    }
}
