/*
 * Maps each numeric rule type id to a rule handler class and creates one handler per constant by
 * reflection when the enum initializes. The static block fills idVsObjMap from values(), and both
 * valueOf(int) and the static getHandler read that map. A constant whose handler class cannot be
 * loaded or instantiated keeps a null handler.
 */
package com.calvodex.opmanager.server.re.rules;

import com.calvodex.opmanager.server.re.rules.handlers.RuleHandler;

import java.util.Hashtable;
import java.util.Map;

public enum RuleTypes
{
    DEVICEPROPS(1,"com.calvodex.opmanager.server.re.rules.handlers.DevicePropRulesHandler"),
    NTSERVICECHECK(2,"com.calvodex.opmanager.server.re.rules.handlers.NTRulesHandler"),
    PROCESSCHECK(3,"com.calvodex.opmanager.server.re.rules.handlers.ProcessRulesHandler"),
	INTERFACEPROPS(5,"com.calvodex.opmanager.server.re.rules.handlers.InterfacePropRulesHandler");

    private final int ruleTypeId;

    private final RuleHandler handler;
    
    private final String handlerName;

    private static Map<Integer, RuleTypes> idVsObjMap = new Hashtable<Integer, RuleTypes>();

    /*
     * Maps each rule type id to its constant
     */
    static{
        for(RuleTypes rt:values()){
            idVsObjMap.put(rt.getValue(), rt);
        }
    }

    /**
     * Each constant's shared handler is built here, during enum initialization.
     */
    RuleTypes( int ruleTypeId, String handlerName ) {
        this.ruleTypeId = ruleTypeId;
        this.handlerName = handlerName;
        this.handler = getNewRuleHandler();
    } // End of Constructor()

    /**
     * Creates a new handler instance on every call, unlike getHandler, which returns the one made
     * at construction; on failure it prints the trace and returns null.
     */
    public RuleHandler getNewRuleHandler(){
        try{
            return (RuleHandler)Class.forName(handlerName).newInstance();
        }
        catch( Exception e ){
            e.printStackTrace();
        }
        return null;
    } // End of getNewRuleHandler()


    /**
     * Returns null for an id with no constant, such as 4.
     */
    public static RuleTypes valueOf( int ruleTypeId ){
        return idVsObjMap.get(ruleTypeId);
    }//End valueOf()


    public int getValue(){
        return ruleTypeId;
    }

    public RuleHandler getHandler(){
        return this.handler;
    }

    /**
     * Throws NullPointerException for an id with no constant, such as 4.
     */
    public static RuleHandler getHandler( Integer type ){
        return idVsObjMap.get(type).getHandler();
    } // End of getHandler()

    /**
     * Returns the lookup map itself rather than a copy, so changes made through it affect
     * valueOf(int).
     */
    public static Map getRuleTypeHandlerMap(){
        return idVsObjMap;
    } // End of getRuleTypeHandlerMap()
}
