/* Stand-in for the host framework's TopoAPI: the topology database's interface (managed objects
   added, updated, deleted, looked up and locked; listeners told of changes). TopoDB implements
   it over the program's tables. Its methods may fail as the remote interface's do. */
package com.adventnet.nms.topodb;

import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.util.AccessDeniedException;
import com.adventnet.nms.util.CommonModuleAPI;
import com.adventnet.nms.util.TimeoutException;

import java.rmi.RemoteException;

import java.util.Properties;
import java.util.Vector;

public interface TopoAPI extends CommonModuleAPI
{
    boolean addObject(ManagedObject obj) throws RemoteException, NmsStorageException, UserTransactionException;

    boolean addObject(ManagedObject obj, boolean notify) throws RemoteException, NmsStorageException, UserTransactionException;

    /** Adds the object and answers how it went: "<name> Successfully Added to Database" or "<name> Already Exists in the database". */
    String addObject(ManagedObject obj, boolean notify, boolean lock) throws RemoteException, NmsStorageException, UserTransactionException;

    boolean updateObject(ManagedObject obj) throws RemoteException, NmsStorageException, UserTransactionException;

    boolean updateObject(ManagedObject obj, boolean notify, boolean unlock) throws RemoteException, NmsStorageException, UserTransactionException;

    boolean deleteObject(ManagedObject obj) throws RemoteException, NmsStorageException, UserTransactionException;

    boolean deleteObject(ManagedObject obj, boolean notify, boolean deleteChildren) throws RemoteException, NmsStorageException, UserTransactionException;

    boolean deleteObjectAndSubElements(String name) throws RemoteException, NmsStorageException, UserTransactionException;

    boolean deleteObjects(String classname, Properties criteria) throws RemoteException, NmsStorageException, UserTransactionException;

    ManagedObject getByName(String name) throws RemoteException, NmsStorageException, UserTransactionException;

    ManagedObject checkOut(String name) throws RemoteException, NmsStorageException, UserTransactionException;

    ManagedObject checkOut(String name, int timeoutSeconds) throws RemoteException, NmsStorageException, UserTransactionException, AccessDeniedException, TimeoutException;

    ManagedObject checkOutIfAvailable(String name) throws RemoteException, NmsStorageException, UserTransactionException;

    void unlock(ManagedObject obj) throws RemoteException, NmsStorageException, UserTransactionException;

    Vector getObjectNamesWithProps(Properties criteria) throws RemoteException, NmsStorageException, UserTransactionException;

    Vector getObjects(String classname, Properties criteria) throws RemoteException, NmsStorageException, UserTransactionException;

    Properties getPropertiesOfObject(String name) throws RemoteException, NmsStorageException, UserTransactionException;

    boolean isManagedObjectPresent(String name) throws RemoteException, NmsStorageException, UserTransactionException;

    Vector getNodes() throws RemoteException, NmsStorageException, UserTransactionException;

    Vector getInterfacesOfNode(String node) throws RemoteException, NmsStorageException, UserTransactionException;

    Vector getNodesOfNetwork(String network) throws RemoteException, NmsStorageException, UserTransactionException;

    boolean refreshObject(ManagedObject obj) throws RemoteException, NmsStorageException, UserTransactionException;

    ManagedObject getNode(String name) throws RemoteException, NmsStorageException, UserTransactionException;

    IpAddress getInterface(String ipAddress) throws RemoteException, NmsStorageException, UserTransactionException;

    Network getNet(String name) throws RemoteException, NmsStorageException, UserTransactionException;

    String getNodeNameByIP(String ipAddress) throws RemoteException, NmsStorageException, UserTransactionException;

    Vector getGroupNames() throws RemoteException, NmsStorageException, UserTransactionException;

    boolean setManaged(String name, boolean managed) throws RemoteException, NmsStorageException, UserTransactionException;

    boolean updateStatus(String name, int status) throws RemoteException, NmsStorageException, UserTransactionException;

    Properties getDiscoveryParameters() throws RemoteException, NmsStorageException, UserTransactionException;

    boolean setDiscoveryParameters(Properties props) throws RemoteException, NmsStorageException, UserTransactionException;

    void setAddressRangeToDiscover(String startIp, String endIp, String network, String netmask) throws RemoteException, NmsStorageException, UserTransactionException;

    void removeAddressRangeToDiscover(String startIp, String endIp, String network, String netmask) throws RemoteException, NmsStorageException, UserTransactionException;

    void register(TopoActionListener listener) throws RemoteException, NmsStorageException, UserTransactionException;

    void register(TopoObserver observer) throws RemoteException, NmsStorageException, UserTransactionException;

    void addTopoListener(TopoListener listener) throws RemoteException, NmsStorageException, UserTransactionException;
}
