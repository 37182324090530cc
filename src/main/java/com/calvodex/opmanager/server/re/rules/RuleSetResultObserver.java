package com.calvodex.opmanager.server.re.rules;

import java.util.Observer;

/**
 * Told by a RuleSetEvaluator, with an ActionObject, of the result of each rule set it evaluated.
 */
public interface RuleSetResultObserver extends Observer
{
}
