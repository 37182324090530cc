/*
 * Stand-in for the host framework's server. startServer runs, in order: the startup hooks' and the
 * module processors' pre-start steps (classes named in the settings server.startup.hooks and
 * module.processors), the services added to ServiceStarter, the post-start steps, and then
 * publishes the startup notification. A service that fails to start is handed, as error 10002, to
 * the failure handler named by server.failure.handler, or thrown when none is set. shutDown
 * publishes the shutdown notification, runs the module processors' stop step and destroys the
 * services.
 */
package com.zoho.mickey.startup;

import com.adventnet.mfw.FrameworkSettings;
import com.adventnet.mfw.ServerFailureException;
import com.adventnet.mfw.ServerFailureHandler;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.mfw.modulestartup.ModuleStartStopProcessor;
import com.adventnet.mfw.service.ServiceStarter;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MEServer {

    private static final Logger LOGGER = Logger.getLogger(MEServer.class.getName());

    public static final String STARTUP_TOPIC = "startupNotification";
    public static final String SHUTDOWN_TOPIC = "SERVER_SHUTDOWN_NOTIFICATION";

    private final List<ModuleStartStopProcessor> processors = new ArrayList<>();

    public void startServer(Properties startupNotifyProps) throws Throwable {
        List<ServerStartupHooks> hooks = new ArrayList<>();
        for (String cls : FrameworkSettings.getList("server.startup.hooks")) {
            hooks.add((ServerStartupHooks) Class.forName(cls).getDeclaredConstructor().newInstance());
        }
        for (String cls : FrameworkSettings.getList("module.processors")) {
            processors.add((ModuleStartStopProcessor) Class.forName(cls).getDeclaredConstructor().newInstance());
        }
        for (ServerStartupHooks hook : hooks) {
            hook.preStartServer();
        }
        for (ModuleStartStopProcessor processor : processors) {
            processor.initialize();
            processor.preStartProcess();
        }
        try {
            ServiceStarter.startServices();
        } catch (Exception e) {
            ServerFailureException sfe = new ServerFailureException(10002, "Service start failed: " + e.getMessage(), e);
            String handler = FrameworkSettings.get("server.failure.handler", null);
            if (handler == null) {
                throw sfe;
            }
            ((ServerFailureHandler) Class.forName(handler).getDeclaredConstructor().newInstance()).handle(sfe);
            return;
        }
        for (ModuleStartStopProcessor processor : processors) {
            processor.postStartProcess();
        }
        for (ServerStartupHooks hook : hooks) {
            hook.postStartServer();
        }
        Properties notification = new Properties();
        if (startupNotifyProps != null) {
            notification.putAll(startupNotifyProps);
        }
        notification.setProperty("TopicName", STARTUP_TOPIC);
        Messenger.publish(STARTUP_TOPIC, notification);
    }

    public void shutDown(boolean normal) {
        Properties notification = new Properties();
        notification.setProperty("TopicName", SHUTDOWN_TOPIC);
        notification.setProperty("normal", String.valueOf(normal));
        Messenger.publish(SHUTDOWN_TOPIC, notification);
        for (ModuleStartStopProcessor processor : processors) {
            try {
                processor.stopProcess();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Stop step of " + processor.getClass().getName() + " failed", e);
            }
        }
        try {
            ServiceStarter.destroyServices();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Destroying the services failed", e);
        }
    }
}
