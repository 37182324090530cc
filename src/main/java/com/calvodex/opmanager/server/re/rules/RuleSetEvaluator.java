package com.calvodex.opmanager.server.re.rules;

import com.adventnet.nms.util.NmsLogMgr;
import com.calvodex.opmanager.server.re.LogBuffer;
import com.calvodex.opmanager.server.re.actions.ActionObject;
import com.calvodex.opmanager.server.re.rules.handlers.RuleHandler;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

/**
 * Evaluates the rule sets of a target. Each rule type's handler is initialised with the target
 * once, then tests the rules of its type; the results combine by the rule set's logical form.
 * Every observer is told of every rule set's result, with an ActionObject.
 */
public class RuleSetEvaluator extends Observable implements Runnable
{
    private final RuleEvaluationTarget target;
    /**
     * Shared by every rule set this evaluator handles, so each handler's init runs at most once
     * per evaluator and never runs for a type that is not reached.
     */
    private final Set<RuleTypes> initialised = new HashSet<RuleTypes>();

    public RuleSetEvaluator(RuleEvaluationTarget target) {
        this.target = target;
    }

    public void addObserver(RuleSetResultObserver observer) {
        super.addObserver(observer);
    }

    @Override
    public void run() {
        List<RuleSet> ruleSets = target.getRuleSets();
        if (ruleSets == null) {
            return;
        }
        for (RuleSet ruleSet : ruleSets) {
            try {
                boolean result = evaluate(ruleSet);
                // Observable clears the changed flag after each notify, so it must be set again
                // for every rule set, or observers hear nothing.
                setChanged();
                notifyObservers(new ActionObject(target, ruleSet.getDTId(), result));
            } catch (Exception e) {
                // A failing rule set is logged and skipped without notifying observers; later rule
                // sets are still evaluated.
                NmsLogMgr.DISCOVERYUSER.log("RE:: Exception while evaluating the rule set " + ruleSet.getRuleSetName(), 1);
                NmsLogMgr.DISCOVERYUSER.logException(e, 1);
            }
        }
    }

    /**
     * Evaluates only the rule set with this id; false when the target has no such rule set.
     */
    public boolean validateRule(long ruleSetId) {
        List<RuleSet> ruleSets = target.getRuleSets();
        if (ruleSets == null) {
            return false;
        }
        for (RuleSet ruleSet : ruleSets) {
            // Compares the unboxed id; a rule set without an id never matches.
            if (ruleSet.getRuleSetId() != null && ruleSet.getRuleSetId() == ruleSetId) {
                return evaluate(ruleSet);
            }
        }
        return false;
    }

    private boolean evaluate(RuleSet ruleSet) {
        // Any form other than OR, including null, is evaluated as AND.
        boolean isOr = ruleSet.getLogicalForm() == RuleLogic.OR;
        LogBuffer logBuffer = target.getLogBuffer();
        boolean anyRule = false;
        for (Map.Entry<RuleTypes, LinkedList<RuleObject>> entry : ruleSet.getRulesMap().entrySet()) {
            RuleTypes ruleType = entry.getKey();
            // Rule types without a handler are skipped, so their rules neither pass nor fail the
            // set.
            RuleHandler handler = ruleType != null ? ruleType.getHandler() : null;
            if (handler == null) {
                continue;
            }
            // add returns true only the first time a type is seen, so init comes before that
            // handler's first evaluate.
            if (initialised.add(ruleType)) {
                handler.init(target);
            }
            for (RuleObject rule : entry.getValue()) {
                anyRule = true;
                boolean passed = handler.evaluate(rule, logBuffer, ruleSet.getDTId());
                // OR returns on the first passing rule and AND on the first failing one; rule
                // types after that point are never initialised or evaluated.
                if (isOr && passed) {
                    return true;
                }
                if (!isOr && !passed) {
                    return false;
                }
            }
        }
        // Reached only when no rule decided the result: under AND every rule passed, under OR none
        // did. A set with no evaluable rule is false under either logic.
        return anyRule && !isOr;
    }
}
