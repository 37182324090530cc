package com.calvodex.opmanager.nutanix;

import com.adventnet.nms.poll.PolledData;

import java.util.ArrayList;

/**
 * The poll data of one Nutanix entity (cluster, host or virtual machine) collected together in one
 * request, with the entity's uuid.
 */
public class NutanixPollEntity {

    private final String uuid;
    /**
     * Kept in the order of addPolldata. getPolldata hands out this same list, so changes made by
     * callers change the entity.
     */
    private final ArrayList<PolledData> polldata = new ArrayList<PolledData>();

    public NutanixPollEntity(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    public ArrayList<PolledData> getPolldata() {
        return polldata;
    }

    public void addPolldata(PolledData pd) {
        polldata.add(pd);
    }
}
