/*
 * Stand-in for part of the host framework's web layer: adds the web application's websocket endpoints (the
 * @ServerEndpoint classes named, separated by commas or white space, in the context parameter
 * websocket.endpoints of web.xml) to the container's websocket server. A class that cannot be
 * loaded or added is logged and left out.
 */
package com.adventnet.mfw;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.websocket.server.ServerContainer;

public class WebSocketEndpoints implements ServletContextListener {

    private static final Logger LOGGER = Logger.getLogger(WebSocketEndpoints.class.getName());

    @Override
    public void contextInitialized(ServletContextEvent event) {
        ServletContext context = event.getServletContext();
        ServerContainer container = (ServerContainer) context.getAttribute(ServerContainer.class.getName());
        String endpoints = context.getInitParameter("websocket.endpoints");
        if (container == null || endpoints == null) {
            return;
        }
        for (String name : endpoints.trim().split("[,\\s]+")) {
            try {
                container.addEndpoint(Class.forName(name, true, context.getClassLoader()));
                LOGGER.info("Websocket endpoint " + name + " added");
            } catch (Exception | LinkageError e) {
                LOGGER.log(Level.WARNING, "Websocket endpoint " + name + " left out: " + e);
            }
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
    }
}
