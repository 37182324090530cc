/* Stand-in for the device-configuration library's IP SLA jitter operation (operation type 9, jitter): codec and advantage factor as set. */
package com.adventnet.wifi.mediation.beans;

public class IpslaVOIPJitterBean extends IpslaUDPEchoBean {
    private int voipCodec;
    private int icpifAdvantageFactor;

    @Override
    public int getIpslaOperationType() {
        return 9;
    }

    public int getVOIPCodec() {
        return voipCodec;
    }

    public void setVOIPCodecType(int voipCodec) {
        this.voipCodec = voipCodec;
    }

    public int getICPIFAdvantageFactor() {
        return icpifAdvantageFactor;
    }

    public void setICPIFAdvantageFactor(int icpifAdvantageFactor) {
        this.icpifAdvantageFactor = icpifAdvantageFactor;
    }
}
