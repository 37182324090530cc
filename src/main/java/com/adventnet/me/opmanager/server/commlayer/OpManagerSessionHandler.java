package com.adventnet.me.opmanager.server.commlayer;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.mfw.message.Messenger;

import java.util.Properties;

/**
 * Pushes messages that no client asked for (a deleted router, for one) to the connected clients,
 * over the client topic of the message bus.
 */
public class OpManagerSessionHandler implements OpManagerRequestIDs
{
	/**
	 * Publishes the message on the OPMANAGER_ID topic; every client listening there receives it.
	 */
	public static void autoResponseToClient(Properties messageProps)
	{
		try {
			Messenger.publish(OPMANAGER_ID, messageProps);
		}
		catch(Exception e) {
			// A failed publish is only logged; the caller is not told and the message is not sent
			// again.
			OpManagerLogger.printErr(2, "OpManagerSessionHandler : cannot send " + messageProps + " to the clients", e);
		}
	}
}
