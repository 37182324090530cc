/*
 * Holds two estimate strings and writes each one into the time-tracking JSON only when it has
 * text.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.jira;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * The original and remaining estimates of an issue, in Jira duration notation (e.g. "3w 4d 12h").
 */
public class JiraIssueTimeTracking implements TPIModelInterface {

    /**
     * Both are null until set. The setters keep the text exactly as given and do not check its
     * notation.
     */
    private String originalEstimate;
    private String remainingEstimate;

    public JiraIssueTimeTracking() {
    }

    public String getOriginalEstimate() {
        return originalEstimate;
    }

    public String getRemainingEstimate() {
        return remainingEstimate;
    }

    public void setOriginalEstimate(String originalEstimate) {
        this.originalEstimate = originalEstimate;
    }

    public void setRemainingEstimate(String remainingEstimate) {
        this.remainingEstimate = remainingEstimate;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        // Null and "" are both skipped, so with neither estimate set the result is {}. For
        // example, original "2d" and remaining "" give {"originalEstimate":"2d"}.
        if (originalEstimate != null && !originalEstimate.isEmpty()) {
            object.put("originalEstimate", originalEstimate);
        }
        if (remainingEstimate != null && !remainingEstimate.isEmpty()) {
            object.put("remainingEstimate", remainingEstimate);
        }
        return object;
    }
}
