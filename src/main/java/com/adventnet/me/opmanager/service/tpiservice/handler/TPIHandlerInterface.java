/*
 * Contract each integration handler follows so it can receive its service and loggers.
 */
package com.adventnet.me.opmanager.service.tpiservice.handler;

import com.adventnet.me.opmanager.service.tpiservice.service.TPIService;

import java.util.logging.Logger;

public interface TPIHandlerInterface {

   void setService(TPIService service);
   
   void setLogger(Logger tpilogout, Logger tpilogerr);
   
}
