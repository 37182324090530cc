/* Stand-in for the device-configuration library's result: the overall status (0 success, 1 a command failed, 3 the configuration could not be executed) and the command results. */
package com.adventnet.wifi.mediation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ConfigResult {
    public static final int SUCCESS = 0;
    public static final int COMMAND_FAILED = 1;
    public static final int EXECUTION_FAILED = 3;

    private final int status;
    private final List<CmdResult> resultList;
    private final LinkedHashMap<String, Object> attributeResult;

    public ConfigResult(int status, List<CmdResult> resultList, LinkedHashMap<String, Object> attributeResult) {
        this.status = status;
        this.resultList = resultList;
        this.attributeResult = attributeResult;
    }

    public int getStatus() {
        return status;
    }

    public List<CmdResult> getResultList() {
        return resultList;
    }

    public LinkedHashMap<String, Object> getAttributeResult() {
        return attributeResult;
    }
}
