package com.adventnet.me.opmanager.server.util;

public abstract class AbstractAdminModuleListener {
}
