/*
 * Describes a video IP SLA operation as a UDP echo bean whose echo table row also carries a video
 * profile string. Numeric codec codes are turned into that profile by setVIDEOCodecType and read
 * back by getVIDEOCodec. getIpslavideoBBean assembles a sample operation with ports, a scheduler
 * and two reaction triggers. main sends that bean to a device through
 * MediationAPI.configureAccessPoint and logs each error code when the inputs are rejected.
 */
package com.adventnet.me.opmanager.ipsla;

import com.adventnet.wifi.mediation.Device;
import com.adventnet.wifi.mediation.MediationAPI;
import com.adventnet.wifi.mediation.SNMPCredentials;
import com.adventnet.wifi.mediation.beans.AbstractBean;
import com.adventnet.wifi.mediation.beans.IpslaMonitorScheduler;
import com.adventnet.wifi.mediation.beans.IpslaReactionConfigBean;
import com.adventnet.wifi.mediation.beans.IpslaUDPEchoBean;
import com.adventnet.wifi.mediation.exception.InvalidInputsException;

import java.util.ArrayList;
import java.util.logging.Logger;

public class VideoBean extends IpslaUDPEchoBean
{

    public static final int VIDEO_PROTOCOL = 37;

    public static final int VIDEO_TYPE = 22;

    public static final String IPTV_PROFILE = "IPTV";

    public static final String TELEPRESENCE_PROFILE = "TELEPRESENCE";

    public static final String IPVSC_PROFILE = "IPVSC";

    private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");

    public void setVideoProtocolType() throws Exception
    {
        // The factory below does not call this, so the "echoProtocol" column holds the video
        // protocol only after a caller invokes it.
        this.ipslaMonEchoTable.set("echoProtocol", VIDEO_PROTOCOL);
    }

    public void setVIDEOCodecType(int codecType)
    {
        // IPTV is written first as the default, so any code other than 5 or 6 (for example 4 or 0)
        // leaves IPTV; 5 overwrites it with TELEPRESENCE and 6 with IPVSC.
        this.ipslaMonEchoTable.set("videoprofile", IPTV_PROFILE);
        if (codecType == 5)
        {
            this.ipslaMonEchoTable.set("videoprofile",
                    TELEPRESENCE_PROFILE);
        }
        else if (codecType == 6)
        {
            this.ipslaMonEchoTable.set("videoprofile", IPVSC_PROFILE);
        }
    }

    public int getVIDEOCodec()
    {
        // Inverse of setVIDEOCodecType: the result starts at 4 and changes only on a
        // case-insensitive match, so "telepresence" gives 5 and an unknown profile gives 4. The
        // profile must already be set, because the stored string is dereferenced.
        int codecInt = 4;
        String profileType = this.ipslaMonEchoTable.getString("videoprofile");
        if (profileType.equalsIgnoreCase(TELEPRESENCE_PROFILE))
        {
            codecInt = 5;
        }
        else if (profileType.equalsIgnoreCase(IPVSC_PROFILE))
        {
            codecInt = 6;
        }

        return codecInt;
    }

    public String getVIDEOCodecStr()
    {
        // Returns the stored profile string as is, with no mapping to a codec number.
        return this.ipslaMonEchoTable.getString("videoprofile");
    }

    @Override
    public int getIpslaOperationType()
    {
        // Replaces the operation type inherited from the UDP echo bean, so this bean reports the
        // video type.
        return VIDEO_TYPE;
    }

    @Override
    public String toString()
    {
        // The table contents reach only the FINER log, and the returned string is empty, so
        // concatenating this bean adds nothing.
        nfLogger.finer(" IpslavideoBean : " + this.ipslaMonEchoTable);
        return "";
    }

    public static AbstractBean getIpslavideoBBean()
    {
        VideoBean videoB = new VideoBean();
        videoB.setOperationId(234);
        videoB.setSourceHost("");
        videoB.setSourcePort(64026);
        videoB.setTargetHost("");
        videoB.setTargetPort(64024);

        IpslaMonitorScheduler ipslaScheduler = new IpslaMonitorScheduler();
        long startTimeCenti = System.currentTimeMillis() + 6000;

        // The start time is a fixed value and the lifetime is the largest int value.
        ipslaScheduler.setStartTime(189705000L);
        ipslaScheduler.setLifeTime(2147483647L); // Integer.MAX_VALUE

        ipslaScheduler.setAgeout(6);

        // This trigger gets thresholds of 200 falling and 359 rising; the second trigger is added
        // to the list with no thresholds of its own.
        IpslaReactionConfigBean ipslaReactionBean = new IpslaReactionConfigBean(
                6);
        ipslaReactionBean.setFallingThreshold(200);
        ipslaReactionBean.setRisingThreshold(359);
        ipslaReactionBean.setThresholdType(2, null);

        IpslaReactionConfigBean triggerTimeout = new IpslaReactionConfigBean(7);
        ipslaReactionBean.setThresholdType(2, null);

        // List order puts the threshold trigger first and the bean built with 7 second.
        ArrayList ipslaReactionBeanList = new ArrayList();
        ipslaReactionBeanList.add(ipslaReactionBean);
        ipslaReactionBeanList.add(triggerTimeout);

        videoB.setOwner("NETFLOW");
        videoB.setReactionTriggers(ipslaReactionBeanList);
        videoB.setOperationScheduler(ipslaScheduler);

        return videoB;
    }

    public static void main(String[] args) throws Exception
    {
        Device device = new Device("", 1, 104);

        // Port 161 with a timeout value of 30000 is attached to the device before configuration.
        SNMPCredentials sc = new SNMPCredentials(161, "private", "private");
        sc.setTimeout(30000);
        device.setSNMPCredentials(sc);

        AbstractBean bean = getIpslavideoBBean();
        try
        {
            MediationAPI.configureAccessPoint(device, bean);

        }
        catch (InvalidInputsException ex)
        {
            // The exception carries integer error codes; each is logged at FINER with its index
            // before the stack trace is printed. Other exceptions propagate out of main.
            int[] err = ex.getErrors();
            for (int i = 0; i < err.length; i++)
            {
                nfLogger.finer("err" + i + ":" + err[i]);

            }
            ex.printStackTrace();

        }

    }

}
