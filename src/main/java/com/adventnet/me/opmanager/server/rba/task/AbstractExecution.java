/*
 * Base for workflow task executors whose processInput rewrites each of a task's additional
 * properties in place before the task runs. It substitutes values produced by earlier tasks,
 * device custom fields, the triggering alert's message, and fixed device, workflow and date
 * placeholders. The association, update and load hooks do nothing and are left for subclasses to
 * override.
 */
package com.adventnet.me.opmanager.server.rba.task;

import com.adventnet.me.opmanager.server.rba.RBExecutionResult;
import com.adventnet.me.opmanager.server.rba.RunBookTask;
import com.adventnet.me.opmanager.server.rba.TaskInput;
import com.adventnet.me.opmanager.server.util.CustomFieldsDBUtil;
import com.adventnet.persistence.DataObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

public abstract class AbstractExecution implements RBTaskDataSource
{
    @Override
    public void processInput(final RunBookTask rbTask, final TaskInput taskInput, final RBExecutionResult result) throws Exception {
        Map finalMap = null;
        // Each property is rewritten on its own, and the result is stored back under the same name
        // at the end of the loop body.
        final Enumeration propNames = rbTask.additionalProp.propertyNames();
        while (propNames.hasMoreElements()) {
            final String propName = (String) propNames.nextElement();
            String propVal = rbTask.additionalProp.getProperty(propName);
            final Enumeration varNames = rbTask.dynVariableProp.propertyNames();
            while (varNames.hasMoreElements()) {
                final String varName = (String) varNames.nextElement();
                final String varValue = rbTask.dynVariableProp.getProperty(varName);
                // A dynamic variable value has the form "taskId.key": arr[0] picks an earlier
                // task's output map in result.resultMap, and arr[1] is both the token searched for
                // and the map key. With "42.status", every "status" in the property becomes
                // resultMap.get(42L).get("status").
                if (varValue.indexOf(".") != -1) {
                    final String[] arr = varValue.split("\\.");
                    if (propVal.contains(arr[1]) && (finalMap = (Map)result.resultMap.get(Long.valueOf(arr[0]))) != null) {
                        final String val = (String) finalMap.get(arr[1]);
                        // When the earlier task produced no such key, the token stays as written
                        // and the next variable is tried.
                        if (val == null) {
                            continue;
                        }
                        propVal = propVal.replace(arr[1], val);
                    }
                }
            }
            // Custom fields are loaded by device name only when a custom-field or ${message} token
            // is present.
            if (propVal.indexOf("$CustomField(") != -1 || propVal.contains("${message}")) {
                final Properties custFields = CustomFieldsDBUtil.getInstance().customFieldReplacement(rbTask.devObj.getName(), new Integer(1), "CustomFieldsForDevices");
                custFields.getProperty("ALIASNAME");
                if (propVal.indexOf("$CustomField(") != -1 && custFields != null) {
                    propVal = CustomFieldsDBUtil.getInstance().replaceCustomFieldTokens(propVal, custFields, "CustomField");
                }
                // ${message} is replaced only when the trigger carries an alert, and is otherwise
                // left as literal text.
                if (propVal.contains("${message}") && taskInput.trigger.alert != null) {
                    propVal = propVal.replace("${message}", taskInput.trigger.alert.getMessage());
                }
            }
            // These placeholders are replaced in every property. ${Date} uses the pattern
            // yyyy-MM-dd hh-mm-ss, where hh is the 12-hour clock.
            propVal = propVal.replace("${DeviceName}", rbTask.devObj.getDnsName()).replace("${WorkflowName}", taskInput.getRunBook().getRBName()).replace("${Device.DisplayName}", rbTask.devObj.getDisplayName()).replace("${IPAddress}", rbTask.devObj.getIpAddress()).replace("${Date}", new SimpleDateFormat("yyyy-MM-dd hh-mm-ss").format(new Date()));
            rbTask.additionalProp.setProperty(propName, propVal);
        }
    }

    @Override
    public void associateTask(final DataObject rbDO, final Object assocID, final Map assocAttr) throws Exception {
    }

    @Override
    public void updateTask(final DataObject rbDO, final Object assocID, final Map assocAttr) throws Exception {
    }

    @Override
    public void loadTask(final DataObject rbDO, final Map assocAttr) throws Exception {
    }
}
