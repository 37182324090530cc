package com.calvodex.opmanager.server.re.rules;

/**
 * The kind of value a rule key holds, which decides the operators that apply to it.
 */
public enum RuleKeyType
{
    /**
     * A key is of exactly one of these two kinds.
     */
    STRING, NUMERIC
}
