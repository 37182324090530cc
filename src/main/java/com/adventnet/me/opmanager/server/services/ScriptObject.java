package com.adventnet.me.opmanager.server.services;

/**
 * One step of an expect script: Send the script text, or Expect a reply that meets the condition
 * with the script text.
 */
public class ScriptObject {

    private String operation;
    private String script;
    private String condition;

    /**
     * operation and condition are fixed at construction; the condition only has a use for an
     * Expect step.
     */
    public ScriptObject(String operation, String script, String condition) {
        this.operation = operation;
        this.script = script;
        this.condition = condition;
    }

    public String getOperation() {
        return operation;
    }

    public String getScript() {
        return script;
    }

    /**
     * The script is the only field that can be changed, so a step's text can be replaced while its
     * operation and condition stay.
     */
    public void setScript(String script) {
        this.script = script;
    }

    public String getCondition() {
        return condition;
    }
}
