/* Stand-in for the security filter's ParameterRule: what a request parameter must look like. */
package com.adventnet.iam.security;

public class ParameterRule {

    private final String paramName;
    private String allowedValueRegex;
    private String dataType;
    private int minOccurrences;
    private int maxOccurrences;
    private int minLength;
    private int maxLength;
    private String arraySize;

    public ParameterRule(String paramName, String dataType, String allowedValueRegex) {
        this.paramName = paramName;
        this.dataType = dataType;
        this.allowedValueRegex = allowedValueRegex;
    }

    public String getParamName() {
        return paramName;
    }

    public String getAllowedValueRegex() {
        return allowedValueRegex;
    }

    public String getDataType() {
        return dataType;
    }

    public int getMinOccurrences() {
        return minOccurrences;
    }

    public int getMaxOccurrences() {
        return maxOccurrences;
    }

    public void setOccurrences(int min, int max) {
        this.minOccurrences = min;
        this.maxOccurrences = max;
    }

    public int getMinLength() {
        return minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setLength(int min, int max) {
        this.minLength = min;
        this.maxLength = max;
    }

    public String getArraySize() {
        return arraySize;
    }

    public void setArraySize(String arraySize) {
        this.arraySize = arraySize;
    }
}
