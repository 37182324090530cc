/* Stand-in for the host framework's PollObserver: receives the data of the polls it watches. */
package com.adventnet.nms.poll;

import java.rmi.RemoteException;

public interface PollObserver
{
    void dataUpdate(CollectedInfo info) throws RemoteException;

    void dataUpdate(String pollKey, long time, long value) throws RemoteException;

    void dataUpdate(String pollKey, long time, double value) throws RemoteException;

    void dataUpdate(String pollKey, long time, String value) throws RemoteException;
}
