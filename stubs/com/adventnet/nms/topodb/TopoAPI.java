/* Stand-in for the host framework's TopoAPI: the topology database's interface (managed objects
   added, updated, deleted, looked up and locked; listeners told of changes). TopoDB implements
   it over the program's tables. */
package com.adventnet.nms.topodb;

import com.adventnet.nms.util.CommonModuleAPI;

import java.util.Properties;
import java.util.Vector;

public interface TopoAPI extends CommonModuleAPI
{
    boolean addObject(ManagedObject obj);

    boolean addObject(ManagedObject obj, boolean notify);

    boolean addObject(ManagedObject obj, boolean notify, boolean lock);

    boolean updateObject(ManagedObject obj);

    boolean updateObject(ManagedObject obj, boolean notify, boolean unlock);

    boolean deleteObject(ManagedObject obj);

    boolean deleteObject(ManagedObject obj, boolean notify, boolean deleteChildren);

    boolean deleteObjectAndSubElements(String name);

    boolean deleteObjects(String classname, Properties criteria);

    ManagedObject getByName(String name);

    ManagedObject checkOut(String name);

    ManagedObject checkOut(String name, int timeoutSeconds);

    ManagedObject checkOutIfAvailable(String name);

    void unlock(ManagedObject obj);

    Vector getObjectNamesWithProps(Properties criteria);

    Vector getObjects(String classname, Properties criteria);

    Properties getPropertiesOfObject(String name);

    boolean isManagedObjectPresent(String name);

    Vector getNodes();

    Vector getInterfacesOfNode(String node);

    boolean refreshObject(ManagedObject obj);

    ManagedObject getNode(String name);

    IpAddress getInterface(String ipAddress);

    Network getNet(String name);

    String getNodeNameByIP(String ipAddress);

    Vector getGroupNames();

    boolean setManaged(String name, boolean managed);

    boolean updateStatus(String name, int status);

    Properties getDiscoveryParameters();

    boolean setDiscoveryParameters(Properties props);

    void setAddressRangeToDiscover(String startIp, String endIp, String network, String netmask);

    void removeAddressRangeToDiscover(String startIp, String endIp, String network, String netmask);

    void register(TopoActionListener listener);

    void register(TopoObserver observer);

    void addTopoListener(TopoListener listener);
}
