package com.calvodex.opmanager.server.re.actions;

import com.calvodex.opmanager.server.re.rules.RuleEvaluationTarget;

/**
 * The result of one rule set on a target, given to the observers that run its actions.
 */
public class ActionObject
{
    private final RuleEvaluationTarget target;
    private final Object dTId;
    private final boolean rsEvalResult;

    /**
     * All fields are final, so no observer can change them for another. The target itself stays
     * mutable.
     */
    public ActionObject(RuleEvaluationTarget target, Object dTId, boolean rsEvalResult) {
        this.target = target;
        this.dTId = dTId;
        this.rsEvalResult = rsEvalResult;
    }

    public RuleEvaluationTarget getTarget() {
        return target;
    }

    public Object getDTId() {
        return dTId;
    }

    public boolean getRSEvalResult() {
        return rsEvalResult;
    }
}
