/* Stand-in for the host framework's PortObject: a port of a switch, a managed object whose parent
   key is the switch (PortObject table where the schema has it). */
package test;

import com.adventnet.nms.topodb.ManagedObject;

import java.util.Properties;

public class PortObject extends ManagedObject
{
    private static final long serialVersionUID = 1L;

    private long portIfIndex;
    private int portIfAdminStatus;
    private int portIfOperStatus;
    private String portState;

    public long getPortIfIndex() { return portIfIndex; }
    public void setPortIfIndex(long portIfIndex) { this.portIfIndex = portIfIndex; }
    public int getPortIfAdminStatus() { return portIfAdminStatus; }
    public void setPortIfAdminStatus(int status) { this.portIfAdminStatus = status; }
    public int getPortIfOperStatus() { return portIfOperStatus; }
    public void setPortIfOperStatus(int status) { this.portIfOperStatus = status; }
    public String getPortState() { return portState; }
    public void setPortState(String portState) { this.portState = portState; }

    public Properties getProperties()
    {
        Properties p = super.getProperties();
        p.setProperty("portIfIndex", String.valueOf(portIfIndex));
        p.setProperty("portIfAdminStatus", String.valueOf(portIfAdminStatus));
        p.setProperty("portIfOperStatus", String.valueOf(portIfOperStatus));
        if (portState != null) {
            p.setProperty("portState", portState);
        }
        return p;
    }

    /** Takes its own keys out of p before handing the rest to the parent. */
    public void setProperties(Properties p)
    {
        String v;
        if ((v = (String) p.remove("portIfIndex")) != null) {
            portIfIndex = (long) Double.parseDouble(v);
        }
        if ((v = (String) p.remove("portIfAdminStatus")) != null) {
            portIfAdminStatus = (int) Double.parseDouble(v);
        }
        if ((v = (String) p.remove("portIfOperStatus")) != null) {
            portIfOperStatus = (int) Double.parseDouble(v);
        }
        if ((v = (String) p.remove("portState")) != null) {
            portState = v;
        }
        super.setProperties(p);
    }
}
