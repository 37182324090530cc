/*
 * Handles the moment a standby node takes over. It prepares the standby for shutdown, records that
 * a takeover is under way and then restarts the service. Any failure is logged and rethrown as a
 * FOSException that carries the original exception as its cause.
 */
package com.adventnet.me.itom.framework.fos;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.nms.admin.ShutDownServer;
import com.adventnet.persistence.fos.FOSException;
import com.adventnet.persistence.fos.TakeOverHandler;

public class ITOMFosTakeOverHandler implements TakeOverHandler {

    private static LogUser fosLogger = LogMgr.getLogUser("FOSLOGS");
    private ITOMFosUtil itomFosUtil;

    @Override
    public void onTakeover() throws FOSException {

        try {
            fosLogger.log("Entering ITOMFosTakeOverHandler.", 3);
            itomFosUtil = ITOMFosUtil.getInstance();
            itomFosUtil.fosStandbyPreShutdown();
            itomFosUtil.updateTakeOver(true);
            ConsoleOut.println("Going restart service to do take over action..");
            ShutDownServer.restartService();
        } catch(Exception e) {
            fosLogger.logException(e, 3);
            FOSException fosException = new FOSException("Takeover action failed: " + e.getMessage());
            fosException.initCause(e);
            throw fosException;
        }
    }
}
