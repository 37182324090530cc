package com.me.opmanager.extranet.remote.communication.fw;

/** A module that receives the messages sent to it by the other server of a distributed setup. */
public interface ModuleListener {

	/** Takes one message received for this module. */
	void setRequest(DataObject dataObject);

	/** The module id this listener was registered under. */
	int getModuleID();

	/** Called when the listener is removed or the communication stops. */
	void shutDown();
}
