package com.adventnet.me.opmanager.wireless.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The properties polled for one kind of wireless object (controller, access point, client, rogue
 * AP, SSID or status), in template order.
 */
public class WLCPropertyPollOIDs {

    /**
     * getOidProps returns this list itself, which every user of the cached object shares.
     */
    private final List<WLCOIDProps> oidProps = new ArrayList<WLCOIDProps>();

    public void addOidProps(WLCOIDProps props) {
        if (props != null) {
            oidProps.add(props);
        }
    }

    public List<WLCOIDProps> getOidProps() {
        return oidProps;
    }

    /** The properties read with GET on the OID and instance. */
    public List<WLCOIDProps> getSingleOidProps() {
        List<WLCOIDProps> single = new ArrayList<WLCOIDProps>();
        for (WLCOIDProps props : oidProps) {
            // Any type but "multiple" (in any case), empty included, is read with GET, so the two
            // lists split oidProps between them in template order.
            if (!"multiple".equalsIgnoreCase(props.getOidType())) {
                single.add(props);
            }
        }
        return single;
    }

    /** The properties read with GETNEXT after the OID and instance. */
    public List<WLCOIDProps> getMultipleOidProps() {
        List<WLCOIDProps> multiple = new ArrayList<WLCOIDProps>();
        for (WLCOIDProps props : oidProps) {
            if ("multiple".equalsIgnoreCase(props.getOidType())) {
                multiple.add(props);
            }
        }
        return multiple;
    }

    @Override
    public String toString() {
        return oidProps.toString();
    }
}
