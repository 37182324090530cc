/* Stand-in for the host framework's Printer: a device of the printer kind with the printer MIB's
   states (in the OPMPrinter table). */
package test;

import com.adventnet.me.opmanager.topodb.OpManagerObject;

import java.util.Properties;

public class Printer extends OpManagerObject
{
    private static final long serialVersionUID = 1L;

    private int deviceStatus;
    private int printerStatus;
    private int printerDetectedErrStatus;
    private String consoleDispBufferText;

    public int getDeviceStatus() { return deviceStatus; }
    public void setDeviceStatus(int s) { deviceStatus = s; }
    public int getPrinterStatus() { return printerStatus; }
    public void setPrinterStatus(int s) { printerStatus = s; }
    public int getPrinterDetectedErrStatus() { return printerDetectedErrStatus; }
    public void setPrinterDetectedErrStatus(int s) { printerDetectedErrStatus = s; }
    public String getConsoleDispBufferText() { return consoleDispBufferText; }
    public void setConsoleDispBufferText(String t) { consoleDispBufferText = t; }

    /** The printer's status as a number, for the map. */
    public int getStatusInt()
    {
        return getStatus();
    }

    public Properties getProperties()
    {
        Properties p = super.getProperties();
        p.setProperty("deviceStatus", String.valueOf(deviceStatus));
        p.setProperty("printerStatus", String.valueOf(printerStatus));
        p.setProperty("printerDetectedErrStatus", String.valueOf(printerDetectedErrStatus));
        if (consoleDispBufferText != null) {
            p.setProperty("consoleDispBufferText", consoleDispBufferText);
        }
        return p;
    }

    /** Takes its own keys out of p before handing the rest to the parent. */
    public void setProperties(Properties p)
    {
        String v;
        if ((v = (String) p.remove("deviceStatus")) != null) {
            deviceStatus = (int) Double.parseDouble(v);
        }
        if ((v = (String) p.remove("printerStatus")) != null) {
            printerStatus = (int) Double.parseDouble(v);
        }
        if ((v = (String) p.remove("printerDetectedErrStatus")) != null) {
            printerDetectedErrStatus = (int) Double.parseDouble(v);
        }
        if ((v = (String) p.remove("consoleDispBufferText")) != null) {
            consoleDispBufferText = v;
        }
        super.setProperties(p);
    }
}
