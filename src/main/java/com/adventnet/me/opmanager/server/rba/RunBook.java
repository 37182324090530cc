/*
 * Builds the runnable form of one workflow from its stored rows, for a given TaskInput.
 * constructRunBook reads the RunBook row for the name and makes one RunBookTask for each
 * association row. It then fills each task's settings from the attribute rows, and only after that
 * links each task to the tasks that follow on success, abort and failure. setDevice picks the
 * device each task acts on, falling back to the input's device. getDefinition gives each task its
 * kind, with a data source made once per task ID and kept in a static map shared by every workflow
 * built in this JVM.
 */
package com.adventnet.me.opmanager.server.rba;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.NoDataFoundException;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.rba.task.RBTaskDataSource;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A workflow as it is run: its name and its chain of tasks from the main task, built from
 * RunBook, RunBookTaskAssociation (each task with the tasks that follow it), its settings in
 * RunBookTaskAttributes and the kinds of task in RunBookTaskDefinition.
 */
public class RunBook {

    public Long rbID;
    public String rbName;
    public RunBookTask mainTask;

    /**
     * Holds one instance per task ID, made on first use by getDefinition and then handed to every
     * task of that kind in every run, so any state the instance keeps is shared between them; only
     * getDefinition touches the map, under its class lock.
     */
    private static final Map<Long, RBTaskDataSource> dataSources = new HashMap<Long, RBTaskDataSource>();

    public String getRBName() {
        return rbName;
    }

    /**
     * Throws NoDataFoundException when the workflow row is missing, and also when any task names a
     * missing definition; a workflow with no task rows comes back with its name and a null
     * mainTask.
     */
    public static RunBook constructRunBook(TaskInput taskInput) throws Exception {
        RunBook rb = new RunBook();
        rb.rbID = taskInput.rbID;
        DataObject rbDO = DataAccess.get("RunBook", new Criteria(new Column("RunBook", "RBID"), taskInput.rbID, QueryConstants.EQUAL));
        if (rbDO.isEmpty()) {
            throw new NoDataFoundException("No workflow with the ID " + taskInput.rbID);
        }
        rb.rbName = (String) rbDO.getFirstRow("RunBook").get("NAME");

        DataObject assocDO = DataAccess.get("RunBookTaskAssociation", new Criteria(new Column("RunBookTaskAssociation", "RBID"), taskInput.rbID, QueryConstants.EQUAL));
        if (assocDO.isEmpty()) {
            return rb;
        }
        // Both maps are keyed by ASSOCID, so the second pass can find each task's row and the
        // tasks its links name.
        Map<Object, RunBookTask> tasks = new HashMap<Object, RunBookTask>();
        Map<Object, Row> rows = new HashMap<Object, Row>();
        for (Iterator it = assocDO.getRows("RunBookTaskAssociation"); it.hasNext();) {
            Row row = (Row) it.next();
            RunBookTask task = new RunBookTask();
            task.associationID = (Long) row.get("ASSOCID");
            task.name = (String) row.get("TASKNAME");
            task.definition = getDefinition((Long) row.get("TASKID"));
            setDevice(task, row.get("MOID"), taskInput);
            tasks.put(task.associationID, task);
            rows.put(task.associationID, row);
            // If several rows are marked as the main task, the one read last is kept.
            if (Boolean.TRUE.equals(row.get("ISMAINTASK"))) {
                rb.mainTask = task;
            }
        }
        // One IN query over all collected ASSOCIDs fetches the settings of every task at once;
        // ISDYNAMIC sends a setting to dynVariableProp instead of additionalProp.
        DataObject attrDO = DataAccess.get("RunBookTaskAttributes", new Criteria(new Column("RunBookTaskAttributes", "ASSOCID"), tasks.keySet().toArray(), QueryConstants.IN));
        for (Iterator it = attrDO.getRows("RunBookTaskAttributes"); it.hasNext();) {
            Row row = (Row) it.next();
            RunBookTask task = tasks.get(row.get("ASSOCID"));
            // A null value is stored as an empty string, because Properties cannot hold null.
            String value = row.get("ATTRVALUE") == null ? "" : row.get("ATTRVALUE").toString();
            if (Boolean.TRUE.equals(row.get("ISDYNAMIC"))) {
                task.dynVariableProp.setProperty((String) row.get("ATTRNAME"), value);
            } else {
                task.additionalProp.setProperty((String) row.get("ATTRNAME"), value);
            }
        }
        // Links are set only after every task exists, because a link may name a task whose row was
        // read later; a null or unknown link ID gets null from the map, which ends that branch of
        // the chain.
        for (Map.Entry<Object, RunBookTask> e : tasks.entrySet()) {
            Row row = rows.get(e.getKey());
            RunBookTask task = e.getValue();
            task.nextTask = tasks.get(row.get("NEXTASSOCID"));
            task.abortTask = tasks.get(row.get("ABORTASSOCID"));
            task.failTask = tasks.get(row.get("FAILASSOCID"));
        }
        return rb;
    }

    /**
     * Example: with the input's moID 101, a task row with MOID null or 101 uses the input's device
     * and host details; MOID 205 is looked up by name in the topology and, if that gives no
     * OpManagerObject, is logged and also falls back to the input's device.
     */
    private static void setDevice(RunBookTask task, Object moID, TaskInput taskInput) throws Exception {
        if (moID == null || ((Number) moID).longValue() == taskInput.moID.longValue()) {
            task.devObj = taskInput.devObj;
            task.hrDet = taskInput.hrDet;
            return;
        }
        String name = MODBUtil.getInstance().getMONameForId(Long.valueOf(((Number) moID).longValue()));
        Object mo = name == null ? null : NmsWrapperUtil.getTopoAPI().getByName(name);
        if (!(mo instanceof OpManagerObject)) {
            OpManagerLogger.RBA_OUT.log("The device " + moID + " of the task " + task.name + " is not found, the task runs on " + taskInput.devObj.getName(), 4);
            task.devObj = taskInput.devObj;
            task.hrDet = taskInput.hrDet;
            return;
        }
        task.devObj = (OpManagerObject) mo;
        task.hrDet = HostResourceAPI.getInstance().getObject(task.devObj.getName(), task.devObj.getType());
    }

    /**
     * A new Definition is built on every call, but its data source is reused from the map; a class
     * that cannot be loaded or made with its no-argument constructor throws and ends the build.
     */
    private static synchronized RunBookTask.Definition getDefinition(Long taskID) throws Exception {
        DataObject defDO = DataAccess.get("RunBookTaskDefinition", new Criteria(new Column("RunBookTaskDefinition", "TASKID"), taskID, QueryConstants.EQUAL));
        if (defDO.isEmpty()) {
            throw new NoDataFoundException("No task definition with the ID " + taskID);
        }
        Row row = defDO.getFirstRow("RunBookTaskDefinition");
        RunBookTask.Definition def = new RunBookTask.Definition();
        def.taskID = taskID;
        def.name = (String) row.get("NAME");
        if (row.get("TASKTYPE") != null) {
            def.additionalProp.setProperty("TASK_TYPE", row.get("TASKTYPE").toString());
        }
        RBTaskDataSource ds = dataSources.get(taskID);
        if (ds == null) {
            ds = (RBTaskDataSource) Class.forName((String) row.get("CLASSNAME")).getDeclaredConstructor().newInstance();
            dataSources.put(taskID, ds);
        }
        def.dataSource = ds;
        return def;
    }
}
