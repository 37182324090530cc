/* Stand-in for the host framework's PeriodicPolicyObject: a policy the policy engine runs every period seconds. The base properties add "period". */
package com.adventnet.management.policydb;

import java.util.Properties;

public abstract class PeriodicPolicyObject extends PolicyObject {

    /** Seconds between runs. */
    protected int period;

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    @Override
    public Properties getBaseProperties() {
        Properties p = super.getBaseProperties();
        p.setProperty("period", String.valueOf(period));
        return p;
    }

    @Override
    public void setBaseProperties(Properties p) {
        super.setBaseProperties(p);
        String value = p.getProperty("period");
        if (value != null) {
            period = Integer.parseInt(value.trim());
        }
    }
}
