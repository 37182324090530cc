/*
 * Holds nine text readings of a UPS device (model, link status, battery status and health, runtime
 * remaining, last self-test result and date, output volts and current) on top of the parent
 * object, and moves them to and from a Properties bag. getProperties starts from the parent's
 * Properties and adds one entry per reading under the field's name. setProperties takes those same
 * keys out of the given Properties before handing the remainder to the parent. Each field starts
 * as "NA" and only non-null values replace it, so the getters never return null.
 */
package com.adventnet.me.opmanager.topodb;

import java.rmi.RemoteException;
import java.util.Properties;

public class UPSObject extends OpManagerObject { 
    /**
     * The "NA" default marks a reading that has not been reported yet; because every assignment in
     * this class checks for null first, each field keeps a non-null value for the life of the
     * object.
     */
    private String model = "NA";
    private String linkStatus = "NA";
    private String batteryStatus = "NA";
    private String batteryHealth = "NA";
    private String runtimeRemaining = "NA";
    private String lastSelfTestResult = "NA";
    private String outputVolts = "NA";
    private String outputCurrent = "NA";
    private String lastSelfTestDate = "NA";
    
    /**
     * A null argument is ignored and the current value, initially "NA", stays; every setter in
     * this class follows the same rule, so no setter can clear a field.
     */
    public void setModel(String modelArg) {
        if (modelArg != null) {
            model = modelArg;
        }
    }
    
    public String getModel() {
        return model;
    }
    
    public void setLinkStatus(String linkStatusArg) {
        if (linkStatusArg != null) {
            linkStatus = linkStatusArg;
        }
    }
    
    public String getLinkStatus() {
        return linkStatus;
    }
    
    public void setBatteryStatus(String batteryStatusArg) {
        if (batteryStatusArg != null) {
            batteryStatus = batteryStatusArg;
        }
    }
    
    public String getBatteryStatus() {
        return batteryStatus;
    }
    
    public void setBatteryHealth(String batteryHealthArg) {
        if (batteryHealthArg != null) {
            batteryHealth = batteryHealthArg;
        }
    }
    
    public String getBatteryHealth() {
        return batteryHealth;
    }
    
    public void setRuntimeRemaining(String runtimeRemainingArg) {
        if (runtimeRemainingArg != null) {
            runtimeRemaining = runtimeRemainingArg;
        }
    }
    
    public String getRuntimeRemaining() {
        return runtimeRemaining;
    }
    
    public void setLastSelfTestResult(String lastSelfTestResultArg) {
        if (lastSelfTestResultArg != null) {
            lastSelfTestResult = lastSelfTestResultArg;
        }
    }
    
    public String getLastSelfTestResult() {
        return lastSelfTestResult;
    }
    
    public void setOutputVolts(String outputVoltsArg) {
        if (outputVoltsArg != null) {
            outputVolts = outputVoltsArg;
        }
    }
    
    public String getOutputVolts() {
        return outputVolts;
    }
    
    public void setOutputCurrent(String outputCurrentArg) {
        if (outputCurrentArg != null) {
            outputCurrent = outputCurrentArg;
        }
    }
    
    public String getOutputCurrent() {
        return outputCurrent;
    }
    
    public void setLastSelfTestDate(String lastSelfTestDateArg) {
        if (lastSelfTestDateArg != null) {
            lastSelfTestDate = lastSelfTestDateArg;
        }
    }
    
    public String getLastSelfTestDate() {
        return lastSelfTestDate;
    }
    
    /**
     * Adds to the object returned by the parent rather than to a fresh one, so the result carries
     * the parent's keys plus these readings, and put replaces any parent entry that shares one of
     * these key names. Since no field can be null, each reading ends up in the result: a new
     * object on which only setModel("X") was called yields model=X and "NA" for the other eight
     * keys.
     */
    public Properties getProperties() {
        final Properties mosource_prop = super.getProperties();
        if (getModel() != null) {
            mosource_prop.put("model", getModel());
        }
        if (getLinkStatus() != null) {
            mosource_prop.put("linkStatus", getLinkStatus());
        }
        if (getBatteryStatus() != null) {
            mosource_prop.put("batteryStatus", getBatteryStatus());
        }
        if (getBatteryHealth() != null) {
            mosource_prop.put("batteryHealth", getBatteryHealth());
        }
        if (getRuntimeRemaining() != null) {
            mosource_prop.put("runtimeRemaining", getRuntimeRemaining());
        }
        if (getLastSelfTestResult() != null) {
            mosource_prop.put("lastSelfTestResult", getLastSelfTestResult());
        }
        if (getOutputVolts() != null) {
            mosource_prop.put("outputVolts", getOutputVolts());
        }
        if (getOutputCurrent() != null) {
            mosource_prop.put("outputCurrent", getOutputCurrent());
        }
        if (getOutputCurrent() != null) {
            mosource_prop.put("lastSelfTestDate", getLastSelfTestDate());
        }
        return mosource_prop;
    }
    
    /**
     * Each recognised key that is present is copied into its field and then removed from p, so the
     * caller's Properties object is modified and the parent only sees keys this class did not
     * consume. Absent keys leave their fields unchanged. Example: p = {model=X, name=Y} sets model
     * to "X", leaves p as {name=Y}, and passes that to the parent.
     */
    public void setProperties(final Properties p) {
        final String modelvalue = p.getProperty("model");
        if (modelvalue != null) {
            model = modelvalue;
            p.remove("model");
        }
        final String linkStatusvalue = p.getProperty("linkStatus");
        if (linkStatusvalue != null) {
            linkStatus = linkStatusvalue;
            p.remove("linkStatus");
        }
        final String batteryStatusvalue = p.getProperty("batteryStatus");
        if (batteryStatusvalue != null) {
            batteryStatus = batteryStatusvalue;
            p.remove("batteryStatus");
        }
        final String batteryHealthvalue = p.getProperty("batteryHealth");
        if (batteryHealthvalue != null) {
            batteryHealth = batteryHealthvalue;
            p.remove("batteryHealth");
        }
        final String runtimeRemainingvalue = p.getProperty("runtimeRemaining");
        if (runtimeRemainingvalue != null) {
            runtimeRemaining = runtimeRemainingvalue;
            p.remove("runtimeRemaining");
        }
        final String lastSelfTestResultvalue = p.getProperty("lastSelfTestResult");
        if (lastSelfTestResultvalue != null) {
            lastSelfTestResult = lastSelfTestResultvalue;
            p.remove("lastSelfTestResult");
        }
        final String outputVoltsvalue = p.getProperty("outputVolts");
        if (outputVoltsvalue != null) {
            outputVolts = outputVoltsvalue;
            p.remove("outputVolts");
        }
        final String outputCurrentvalue = p.getProperty("outputCurrent");
        if (outputCurrentvalue != null) {
            outputCurrent = outputCurrentvalue;
            p.remove("outputCurrent");
        }
        final String lastSelfTestDatevalue = p.getProperty("lastSelfTestDate");
        if (lastSelfTestDatevalue != null) {
            lastSelfTestDate = lastSelfTestDatevalue;
            p.remove("lastSelfTestDate");
        }
        // Must stay after the removals above; calling it first would hand the UPS keys to the
        // parent as well.
        super.setProperties(p);
    }
    
    public Object clone() {
        return super.clone();
    }
    
    public int checkStatus() throws RemoteException {
        return super.checkStatus();
    }
}
