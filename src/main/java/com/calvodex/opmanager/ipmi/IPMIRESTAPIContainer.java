/*
 * Maps an IPMI vendor to the Redfish endpoints used for hardware details and for the
 * managed-server list. Six RESTAPIObject fields each pair a detail key, a URL path and the GET
 * method. init copies the two objects for the builder's vendor into apiContainerMap under keys
 * equal to their detail names.
 */
package com.calvodex.opmanager.ipmi;

import com.calvodex.opmanager.server.restapi.RESTAPIContainer;
import com.calvodex.opmanager.server.restapi.RESTAPIInstanceBuilder;
import com.calvodex.opmanager.server.restapi.RESTAPIObject;

public class IPMIRESTAPIContainer extends RESTAPIContainer {

    private final String dell_ipmihw_details = "HardwareInformation";
    /**
     * Dell's hardware details come from the single embedded system resource, while its
     * managed-server entry reads the whole Systems collection.
     */
    private final String dell_ipmihw_URL = "/redfish/v1/Systems/System.Embedded.1";
    private final String dell_ipmihw_METHOD = "GET";
    private RESTAPIObject dell_ipmihwAPIObj = new RESTAPIObject(dell_ipmihw_details, dell_ipmihw_URL, dell_ipmihw_METHOD);

    private final String dell_ipmims_details = "ManagedServer";
    private final String dell_ipmims_URL = "/redfish/v1/Systems";
    private final String dell_ipmims_METHOD = "GET";
    private RESTAPIObject dell_ipmimsAPIObj = new RESTAPIObject(dell_ipmims_details, dell_ipmims_URL, dell_ipmims_METHOD);

    private final String hp_ipmihw_details = "HardwareInformation";
    /**
     * HP paths keep a trailing slash, unlike the Supermicro ones, which otherwise use the same
     * member and collection paths.
     */
    private final String hp_ipmihw_URL = "/redfish/v1/Systems/1/";
    private final String hp_ipmihw_METHOD = "GET";
    private RESTAPIObject hp_ipmihwAPIObj = new RESTAPIObject(hp_ipmihw_details, hp_ipmihw_URL, hp_ipmihw_METHOD);

    private final String hp_ipmims_details = "ManagedServer";
    private final String hp_ipmims_URL = "/redfish/v1/Systems/";
    private final String hp_ipmims_METHOD = "GET";
    private RESTAPIObject hp_ipmimsAPIObj = new RESTAPIObject(hp_ipmims_details, hp_ipmims_URL, hp_ipmims_METHOD);

    private final String sm_ipmihw_details = "HardwareInformation";
    private final String sm_ipmihw_URL = "/redfish/v1/Systems/1";
    private final String sm_ipmihw_METHOD = "GET";
    private RESTAPIObject sm_ipmihwAPIObj = new RESTAPIObject(sm_ipmihw_details, sm_ipmihw_URL, sm_ipmihw_METHOD);

    private final String sm_ipmims_details = "ManagedServer";
    private final String sm_ipmims_URL = "/redfish/v1/Systems";
    private final String sm_ipmims_METHOD = "GET";
    private RESTAPIObject sm_ipmimsAPIObj = new RESTAPIObject(sm_ipmims_details, sm_ipmims_URL, sm_ipmims_METHOD);

    public IPMIRESTAPIContainer(RESTAPIInstanceBuilder builder) {
        super(builder);
    }

    @Override
    public void init() {
        // Switching on a null String throws NullPointerException, so builder.ipmiVendor must be
        // set before init runs; matching is exact and case-sensitive.
        String ipmiVendor = builder.ipmiVendor;
        switch (ipmiVendor) {
            case "Dell":
                this.apiContainerMap.put("HardwareInformation", dell_ipmihwAPIObj);
                this.apiContainerMap.put("ManagedServer", dell_ipmimsAPIObj);
                break;
            case "HP":
                this.apiContainerMap.put("HardwareInformation", hp_ipmihwAPIObj);
                this.apiContainerMap.put("ManagedServer", hp_ipmimsAPIObj);
                break;
            case "Supermicro":
                this.apiContainerMap.put("HardwareInformation", sm_ipmihwAPIObj);
                this.apiContainerMap.put("ManagedServer", sm_ipmimsAPIObj);
                break;
            // Any other vendor leaves apiContainerMap without HardwareInformation and
            // ManagedServer entries.
            default:
                break;
        }
    }
}
