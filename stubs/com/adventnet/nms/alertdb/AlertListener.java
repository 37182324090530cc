/* Stand-in for the host framework's AlertListener: told of each change of the alarms. */
package com.adventnet.nms.alertdb;

import com.adventnet.nms.util.XMLNode;

import java.rmi.RemoteException;

public interface AlertListener
{
    void update(XMLNode node) throws RemoteException;

    void listenAlert(AlertActionInformer actionInformer) throws RemoteException;
}
