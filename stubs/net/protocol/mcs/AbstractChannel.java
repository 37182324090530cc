package net.protocol.mcs;

public abstract class AbstractChannel {
}
