package com.calvodex.opmanager.server.re.actions;

import com.calvodex.opmanager.server.re.actions.handlers.ActionHandler;

import java.util.Hashtable;
import java.util.Map;

/**
 * Maps the ACTIONTYPES ids of the rule engine actions to their handler classes.
 */
public enum ActionTypes
{
    /**
     * Ids must be unique: a repeated id would let the later constant replace the earlier in the
     * map. Handler classes are found by name, so renaming one means changing its string.
     */
    ADDSERVICE(4, "com.calvodex.opmanager.server.re.actions.handlers.ServiceActionHandler"),
    ADDEVENTLOG(8, "com.calvodex.opmanager.server.re.actions.handlers.EventLogActionHandler"),
    ADDFILE(10, "com.calvodex.opmanager.server.re.actions.handlers.FileActionHandler");

    /**
     * It is filled in the static block because enum constructors run before static fields are set
     * and cannot register themselves.
     */
    private static final Map<Integer, ActionTypes> idVsObjMap = new Hashtable<Integer, ActionTypes>();

    static {
        for (ActionTypes at : values()) {
            idVsObjMap.put(at.getValue(), at);
        }
    }

    private final int actionTypeId;
    private final String handlerName;

    ActionTypes(int actionTypeId, String handlerName) {
        this.actionTypeId = actionTypeId;
        this.handlerName = handlerName;
    }

    public int getValue() {
        return actionTypeId;
    }

    public String getHandlerName() {
        return handlerName;
    }

    /**
     * A new handler of the action type with this id; null when no type has the id or its handler
     * cannot be made.
     */
    public static ActionHandler getNewActionHandler(Integer actionTypeId) {
        ActionTypes at = idVsObjMap.get(actionTypeId);
        if (at == null) {
            return null;
        }
        try {
            // A new instance is made on every call. The class needs a public no-argument
            // constructor and must implement ActionHandler; otherwise null is returned.
            return (ActionHandler) Class.forName(at.handlerName).newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
