/*
 * Creates and updates workflow schedules by letting ScheduleHandler build the base schedule and
 * then storing the workflow link and per-device rows against that schedule's generated ID. Both
 * entry points follow the same order: build the base schedule, write the extra rows, call
 * scheduleTask, then refresh the description. updateScheduleDescription turns the schedule's
 * status and timing into a readable text and writes it to the RunBook row's TRIGGERDESCRIPTION.
 * parseDate turns dash-separated date parts plus hour and minute strings into a Timestamp.
 */
package com.adventnet.me.opmanager.server.rba;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.NoDataFoundException;
import com.adventnet.me.opmanager.server.ng.schedule.Schedule;
import com.adventnet.me.opmanager.server.ng.schedule.ScheduleHandler;
import com.adventnet.me.opmanager.server.ng.schedule.ScheduleTaskInput;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.StringTokenizer;

public class WorkflowScheduleHandler {

    /**
     * wfSchedMap must hold "rbID" as a numeric string and "selectedDevicesStr" as either one
     * String or a String[]. addSchedule must run first, because every row written here takes the
     * ID generated on its NGBaseSchedule row.
     */
    public ScheduleTaskInput addWfSchedule(final Map wfSchedMap) throws DataAccessException, NoDataFoundException {
        final WritableDataObject metaData = new WritableDataObject();
        final ScheduleTaskInput taskInput = ScheduleHandler.getInstance().addSchedule(wfSchedMap);
        final Row baseRow = taskInput.metaData.getRow("NGBaseSchedule");
        final Row rbTSRow = new Row("RBTaskSchedule");
        rbTSRow.set("SCHED_TASK_ID", baseRow.get("ID"));
        // A missing or non-numeric rbID throws NumberFormatException here, after ScheduleHandler
        // has already added the base schedule.
        rbTSRow.set("RBID", Long.parseLong((String)wfSchedMap.get("rbID")));
        metaData.addRow(rbTSRow);
        final Object obj = wfSchedMap.get("selectedDevicesStr");
        String[] selectedDevices;
        // A single device ID arrives as a plain String and is wrapped, so both shapes share the
        // loop; "12" becomes {"12"}, while {"12","15"} yields two element rows.
        if (obj instanceof String) {
            selectedDevices = new String[] { (String) obj};
        }
        else {
            selectedDevices = (String[])obj;
        }
        Row tempRow = null;
        for (final String devID : selectedDevices) {
            tempRow = new Row("RBTaskScheduleVsElement");
            tempRow.set("SCHED_TASK_ID", baseRow.get("ID"));
            tempRow.set("MOID", Long.parseLong(devID));
            metaData.addRow(tempRow);
        }
        // One add call writes the RBTaskSchedule link and every device row together, and the task
        // is only scheduled once they are stored.
        DataAccess.add(metaData);
        taskInput.getSchedule().scheduleTask(taskInput);
        // The description comes last because it reads the status and the next run from the
        // schedule that was just set up.
        updateScheduleDescription(taskInput, Long.valueOf((String)wfSchedMap.get("rbID")));
        return taskInput;
    }

    /**
     * The device set is replaced outright: all existing element rows for the schedule ID are
     * deleted, then the current selection is inserted, so deselected devices drop out. The
     * RBTaskSchedule link row is not rewritten here.
     */
    public ScheduleTaskInput updateWfSchedule(final Map wfSchedMap) throws DataAccessException, NoDataFoundException {
        final ScheduleTaskInput taskInput = ScheduleHandler.getInstance().updateSchedule(wfSchedMap);
        final Long schedID = (Long) taskInput.metaData.getRow("NGBaseSchedule").get("ID");
        DataAccess.delete("RBTaskScheduleVsElement", new Criteria(new Column("RBTaskScheduleVsElement", "SCHED_TASK_ID"), schedID, QueryConstants.EQUAL));
        final WritableDataObject dataObj = new WritableDataObject();
        final Object obj = wfSchedMap.get("selectedDevicesStr");
        String[] selectedDevices;
        if (obj instanceof String) {
            selectedDevices = new String[] { (String)obj };
        }
        else {
            selectedDevices = (String[])obj;
        }
        Row tempRow = null;
        for (final String moID : selectedDevices) {
            tempRow = new Row("RBTaskScheduleVsElement");
            tempRow.set("SCHED_TASK_ID", schedID);
            tempRow.set("MOID", Long.parseLong(moID));
            dataObj.addRow(tempRow);
        }
        DataAccess.add(dataObj);
        taskInput.getSchedule().scheduleTask(taskInput);
        updateScheduleDescription(taskInput, Long.valueOf((String)wfSchedMap.get("rbID")));
        return taskInput;
    }

    /**
     * Finds the NGBaseSchedule row matching taskInput.sched_id, picks a text by its SCHED_STATUS,
     * and writes it to TRIGGERDESCRIPTION of the RunBook with RBID equal to wfID. The "not
     * available" text stays in place when the next-run lookup throws NoDataFoundException.
     */
    public void updateScheduleDescription(final ScheduleTaskInput taskInput, final Long wfID) throws DataAccessException, NoDataFoundException {
        final Schedule schedule = taskInput.getSchedule();
        String triggerDesc = NmsUtil.GetString("webclient.general.notavailable");
        final Row ngBaseRow = (Row)taskInput.metaData.getRows("NGBaseSchedule", new Criteria(new Column("NGBaseSchedule", "ID"), taskInput.sched_id, QueryConstants.EQUAL)).next();
        final Integer schedStatus = (Integer) ngBaseRow.get("SCHED_STATUS");
        // The switch unboxes the Integer, so a null SCHED_STATUS throws NullPointerException.
        switch (schedStatus) {
            case 2: {
                // The schedule's toString value picks the wording: "Once" gets the one-shot texts.
                // Any other value X is looked up as the resource key "webclient.general.X".
                if (schedule.toString().equals("Once")) {
                    triggerDesc = NmsUtil.GetString("webclient.general.schedoncepaused");
                    break;
                }
                triggerDesc = MessageFormat.format(NmsUtil.GetString("webclient.general.schedulepaused"), schedule);
                break;
            }
            case 3: {
                if (schedule.toString().equals("Once")) {
                    // A completed one-shot schedule shows its last execution time when one is
                    // recorded, and the plain completed text otherwise.
                    final Date lastExecTime = (Date)ngBaseRow.get("LASTEXECUTIONTIME");
                    if (lastExecTime != null) {
                        final String time = ReportUtil.getInstance().formatDefaultTime(lastExecTime);
                        triggerDesc = MessageFormat.format(NmsUtil.GetString("webclient.general.schedoncecompletedat"), time);
                        break;
                    }
                    triggerDesc = NmsUtil.GetString("webclient.general.schedoncecompleted");
                    break;
                }
                else {
                    triggerDesc = MessageFormat.format(NmsUtil.GetString("webclient.general.schedulecompleted"), NmsUtil.GetString("webclient.general." + schedule));
                    break;
                }
            }
            default: {
                try {
                    final Date nextRunDate = schedule.getNextSchedule(taskInput);
                    final String nextRun = ReportUtil.getInstance().formatDefaultTime(nextRunDate);
                    if (schedule.toString().equals("Once")) {
                        // The comparison is strict, so a next run equal to or earlier than now
                        // gets the "missed" text, and only a future time gets "scheduled at".
                        if (nextRunDate.compareTo(new Date()) > 0) {
                            triggerDesc = MessageFormat.format(NmsUtil.GetString("webclient.general.scheduledonceat"), nextRun);
                            break;
                        }
                        triggerDesc = MessageFormat.format(NmsUtil.GetString("webclient.general.schedoncemissedat"), nextRun);
                        break;
                    }
                    else {
                        triggerDesc = MessageFormat.format(NmsUtil.GetString("webclient.general.schednextruntat"), NmsUtil.GetString("webclient.general." + schedule), nextRun);
                        break;
                    }
                }
                catch (final NoDataFoundException nde) {
                    nde.printStackTrace();
                    break;
                }
            }
        }
        final UpdateQuery updateQuery = new UpdateQueryImpl("RunBook");
        updateQuery.setCriteria(new Criteria(new Column("RunBook", "RBID"), wfID, QueryConstants.EQUAL, true));
        updateQuery.setUpdateColumn("TRIGGERDESCRIPTION", triggerDesc);
        DataAccess.update(updateQuery);
    }

    /**
     * dateStr must hold at least three dash-separated integers in year, month, day order. The
     * month is reduced by one because Calendar months count from zero, so month token 3 becomes
     * Calendar month 2, which is March.
     */
    private Timestamp parseDate(final String dateStr, final String hrVal, final String minVal) {
        final StringTokenizer tk = new StringTokenizer(dateStr, "-");
        final Calendar cal = Calendar.getInstance();
        cal.set(Integer.parseInt(tk.nextToken()), Integer.parseInt(tk.nextToken()) - 1, Integer.parseInt(tk.nextToken()), Integer.parseInt(hrVal), Integer.parseInt(minVal), 0);
        // Field 14 is Calendar.MILLISECOND. Zeroing it, along with the seconds set above, places
        // the Timestamp exactly on the minute.
        cal.set(14, 0);
        return new Timestamp(cal.getTimeInMillis());
    }

}
