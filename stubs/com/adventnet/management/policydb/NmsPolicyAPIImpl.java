/*
 * Stand-in for the host framework's policy engine: keeps the policies added to it, in memory, and
 * runs each periodic policy every period seconds on a scheduled executor (java.util.concurrent).
 */
package com.adventnet.management.policydb;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps policies in a map by name and, for each periodic policy with a positive period, a
 * scheduled run in a second map. Add, update and delete are synchronized so both maps change
 * together. Every action runs on a pool of two daemon threads, and its failures are logged, not
 * thrown.
 */
public class NmsPolicyAPIImpl implements NmsPolicyAPI {

    private static final Logger LOGGER = Logger.getLogger(NmsPolicyAPIImpl.class.getName());

    private final Map<String, PolicyObject> policies = new ConcurrentHashMap<>();
    private final Map<String, ScheduledFuture<?>> runs = new ConcurrentHashMap<>();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "PolicyEngine");
        t.setDaemon(true);
        return t;
    });

    @Override
    public PolicyObject getPolicy(String name) {
        return name == null ? null : policies.get(name);
    }

    @Override
    public synchronized boolean addPolicy(PolicyObject policy) {
        if (policy == null || policy.getName() == null || policies.containsKey(policy.getName())) {
            return false;
        }
        policies.put(policy.getName(), policy);
        schedule(policy);
        return true;
    }

    @Override
    public synchronized boolean updatePolicy(String name, Properties props) {
        PolicyObject policy = getPolicy(name);
        if (policy == null) {
            return false;
        }
        policy.setProperties(props);
        cancel(name);
        schedule(policy);
        return true;
    }

    @Override
    public synchronized boolean deletePolicy(String name) {
        if (name == null || policies.remove(name) == null) {
            return false;
        }
        cancel(name);
        return true;
    }

    @Override
    public void executePolicy(PolicyEvent event) {
        List<PolicyObject> all = new ArrayList<>(policies.values());
        for (PolicyObject policy : all) {
            executor.execute(() -> run(policy, event));
        }
    }

    private void schedule(PolicyObject policy) {
        if (policy instanceof PeriodicPolicyObject && ((PeriodicPolicyObject) policy).getPeriod() > 0) {
            long period = ((PeriodicPolicyObject) policy).getPeriod();
            runs.put(policy.getName(), executor.scheduleAtFixedRate(() -> run(policy, new PolicyEvent(this)), period, period, TimeUnit.SECONDS));
        }
    }

    private void cancel(String name) {
        ScheduledFuture<?> run = runs.remove(name);
        if (run != null) {
            run.cancel(false);
        }
    }

    private static void run(PolicyObject policy, PolicyEvent event) {
        try {
            policy.executeAction(event);
        } catch (Throwable t) {
            LOGGER.log(Level.WARNING, "Policy " + policy.getName() + " failed", t);
        }
    }
}
