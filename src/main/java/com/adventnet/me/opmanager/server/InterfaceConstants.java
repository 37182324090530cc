package com.adventnet.me.opmanager.server;

/**
 * Constants shared by the classes that discover and rediscover interfaces: the prefixes of the
 * alarm codes of an interface that comes up or goes down (the interface's type follows them).
 */
public interface InterfaceConstants {

    String UP_AC = "IF-UP_";

    /**
     * Pairs with UP_AC: both prefixes end in an underscore, before the interface type.
     */
    String DOWN_AC = "IF-DOWN_";
}
