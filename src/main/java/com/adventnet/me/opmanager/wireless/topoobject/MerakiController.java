/*
 * Topology object that adds an organisation ID and a dashboard URL to the base OpManagerObject
 * fields and carries both through the Properties round trip.
 */
package com.adventnet.me.opmanager.wireless.topoobject;

import com.adventnet.me.opmanager.topodb.OpManagerObject;

import java.util.Properties;

public class MerakiController extends OpManagerObject {

    private static final long serialVersionUID = 1409933041545766262L;
    private String controllerOrgID;
    private String dashboardUrl;

    public String getControllerOrgID() {
        return controllerOrgID;
    }

    public void setControllerOrgID(String controllerOrgID) {
        this.controllerOrgID = controllerOrgID;
    }

    public String getDashboardUrl() {
        return dashboardUrl;
    }

    public void setDashboardUrl(String dashboardUrl) {
        this.dashboardUrl = dashboardUrl;
    }

    public Properties getMerakiControllerProperties() {
        Properties prop = new Properties();
        if (controllerOrgID != null) {
            prop.put("controllerOrgID", controllerOrgID);
        }
        if (dashboardUrl != null) {
            prop.put("dashboardUrl", dashboardUrl);
        }
        return prop;
    }

    @Override
    public Properties getProperties() {
        Properties prop = super.getProperties();
        // These entries are merged last, so they replace any same-named keys from the base class.
        // A null field is simply absent from the result.
        prop.putAll(getMerakiControllerProperties());
        return prop;
    }

    @Override
    public void setProperties(Properties props) {
        String propVal = null;
        if ((propVal = props.getProperty("controllerOrgID")) != null) {
            controllerOrgID = propVal;
            // Recognised keys are removed from the caller's Properties before it goes to the base
            // class, so the object passed in is changed and the base setter never sees these two
            // keys. An absent key leaves the current field value untouched.
            props.remove("controllerOrgID");
        }
        if ((propVal = props.getProperty("dashboardUrl")) != null) {
            dashboardUrl = propVal;
            props.remove("dashboardUrl");
        }

        super.setProperties(props);
    }
}
