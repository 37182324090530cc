package com.calvodex.opmanager.server.re.rules;

import java.util.Hashtable;
import java.util.Map;

/**
 * How the results of the rules of a rule set combine, by its RULESETREPRESENTATION value: every
 * rule must pass (AND) or one is enough (OR).
 */
public enum RuleLogic
{
    AND(1), OR(2);

    /**
     * Filled once by the static block below, so every constant can be found by its stored value.
     */
    private static final Map<Integer, RuleLogic> idVsObjMap = new Hashtable<Integer, RuleLogic>();

    static {
        for (RuleLogic logic : values()) {
            idVsObjMap.put(logic.getValue(), logic);
        }
    }

    private final int representation;

    RuleLogic(int representation) {
        this.representation = representation;
    }

    public int getValue() {
        return representation;
    }

    /**
     * Returns null when no logic has this value.
     */
    public static RuleLogic valueOf(int representation) {
        // Overloads the enum's valueOf(String): it takes the stored value (1 or 2), not the name.
        return idVsObjMap.get(representation);
    }
}
