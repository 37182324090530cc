/*
 * Stores, reloads and runs the script step of a run book. associateTask adds a ScriptDetails row,
 * and a RunBookScriptMap row linking it to the association ID, to the caller's DataObject.
 * updateTask edits that joined row in place. loadTask copies the stored fields back into the
 * attribute map as strings, under the same keys the other two consume. executeTask reads the rows
 * through getScriptDetailsDO, substitutes alarm values into the command line and body, runs the
 * script and turns the outcome into task log entries.
 */
package com.adventnet.me.opmanager.server.rba.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.rba.RBExecutionResult;
import com.adventnet.me.opmanager.server.rba.RunBookTask;
import com.adventnet.me.opmanager.server.rba.TaskInput;
import com.adventnet.me.opmanager.server.rba.TaskLog;
import com.adventnet.me.opmanager.server.script.ExecuteScriptHandler;
import com.adventnet.me.opmanager.server.script.ScriptObject;
import com.adventnet.me.opmanager.server.script.ScriptResult;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.server.util.OpmVariables;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;

public class ExecuteScriptTask extends AbstractExecution
{
    @Override
    public void loadTask(DataObject rbDO, Map assocAttr) throws Exception
    {
        // Rows are found by joining on SCRIPTID and matching RunBookScriptMap.ASSOCID; when no
        // script is mapped, assocAttr is left untouched.
        DataObject dataObj = this.getScriptDetailsDO(assocAttr.get("associationID"));
        if(!dataObj.isEmpty()) {
            Row sdRow = dataObj.getRow("ScriptDetails");
            assocAttr.put("scriptBody", sdRow.get("SCRIPTBODY"));
            assocAttr.put("cmdLine", sdRow.get("COMMANDLINE"));
            // The timeout goes back as a string because associateTask and updateTask cast it to
            // String before Integer.valueOf.
            assocAttr.put("timeout", sdRow.get("TIMEOUT").toString());
            // EXECUTEFROM is stored as 0 or 1; "1" becomes "true" and anything else becomes
            // "false", the form the write methods read back.
            assocAttr.put("executeFrom", sdRow.get("EXECUTEFROM").toString().equals("1") ? "true": "false");
            assocAttr.put("workingDir", sdRow.get("WORKINGDIRECTORY"));
        }
    }
    
    @Override
    public void associateTask(DataObject rbDO, Object assocID, Map assocAttr) throws Exception
    {
        Row sdRow = new Row("ScriptDetails");
        // Each key is removed from assocAttr as it is read, so these attributes do not remain in
        // the map after this call.
        sdRow.set("COMMANDLINE", assocAttr.remove("cmdLine"));
        // scriptBody must be present as a String. Each carriage return becomes a newline, so
        // "a\r\nb" turns into "a\n\nb".
        sdRow.set("SCRIPTBODY", ((String)assocAttr.remove("scriptBody")).replaceAll("\r", "\n"));
        Object executeFrom = assocAttr.remove("executeFrom");
        // Only a missing value or the exact string "false" gives 0; any other value, such as
        // "true" or "yes", gives 1.
        sdRow.set("EXECUTEFROM", (((executeFrom == null) || executeFrom.toString().equals("false")) ? 0: 1) );
        // timeout must be a String holding a decimal integer, or the cast or Integer.valueOf
        // throws.
        sdRow.set("TIMEOUT", Integer.valueOf((String)assocAttr.remove("timeout")));
        sdRow.set("WORKINGDIRECTORY", assocAttr.remove("workingDir"));
        rbDO.addRow(sdRow);

        // The map row ties the new script to the association ID, which is how getScriptDetailsDO
        // and updateTask find it later.
        Row rbMapRow = new Row("RunBookScriptMap");
        rbMapRow.set("ASSOCID", assocID);
        rbMapRow.set("SCRIPTID", sdRow.get("SCRIPTID"));
        rbDO.addRow(rbMapRow);
    }

    @Override
    public void updateTask(DataObject rbDO, Object assocID, Map assocAttr) throws Exception
    {
        SelectQuery sq = new SelectQueryImpl(new Table("ScriptDetails"));
        sq.addSelectColumn(new Column("ScriptDetails", "*"));
        sq.addSelectColumn(new Column("RunBookScriptMap", "*"));
        sq.addJoin(new Join("ScriptDetails", "RunBookScriptMap", new String[]{"SCRIPTID"}, new String[]{"SCRIPTID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("RunBookScriptMap", "ASSOCID"), assocID, QueryConstants.EQUAL));
        
        // The ScriptDetails row returned by getRow is edited, so the association is expected to
        // have a mapped script.
        DataObject dataObj = DataAccess.get(sq);
        Row sdRow = dataObj.getRow("ScriptDetails");
        Object executeFrom = assocAttr.remove("executeFrom");
        if(executeFrom == null) { sdRow.set("EXECUTEFROM", 0); }
        else { sdRow.set("EXECUTEFROM", executeFrom.toString().equals("true")? 1 : 0); }
        sdRow.set("SCRIPTBODY", ((String)assocAttr.remove("scriptBody")).replaceAll("\r", "\n"));
        sdRow.set("COMMANDLINE", assocAttr.remove("cmdLine"));
        sdRow.set("TIMEOUT", Integer.valueOf((String) assocAttr.remove("timeout")));
        sdRow.set("WORKINGDIRECTORY", assocAttr.remove("workingDir"));
        dataObj.updateRow(sdRow);

        // Merging carries the updated row into the caller's rbDO, so the change is saved with it;
        // nothing is written here.
        rbDO.merge(dataObj);
    }

    @Override
    public int executeTask(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result)
    {
        try{
            DataObject dataObj = this.getScriptDetailsDO(rbTask.associationID);
            Row sdRow = dataObj.getRow("ScriptDetails");
            ScriptObject scriptObject = new ScriptObject(sdRow, rbTask.devObj, rbTask.hrDet);
            String cmd = scriptObject.getCmdLine();
            String textScript = scriptObject.getScriptBody();
            // For alarm triggers, the alert's message property is single-quoted before the body is
            // substituted, so the message enters the body as one shell word. The command line is
            // substituted through the trigger's own OpmVariables instead.
            if(taskInput.trigger.type == TaskInput.ALARM_TRIGGER){
                Properties alertProps = taskInput.trigger.alert.getProperties();
                if(alertProps.getProperty("message") != null) {
                    alertProps.setProperty("message", quote(alertProps.getProperty("message")));
                }
                textScript = new OpmVariables(alertProps).replaceOpmVariables(textScript);
                cmd = taskInput.trigger.opmVar.replaceOpmVariables(cmd);
            }
            // These handle ${message} still present after the step above, including non-alarm
            // triggers that carry an alert. The command line gets the raw message and the body
            // gets the quoted one.
            if(cmd.contains("${message}") && taskInput.trigger.alert != null) {
                cmd = cmd.replace("${message}", taskInput.trigger.alert.getMessage());
            }
            if(textScript.contains("${message}") && taskInput.trigger.alert != null) {
                textScript = textScript.replace("${message}", quote(taskInput.trigger.alert.getMessage()));
            }
            scriptObject.setCmdLine(cmd);
            scriptObject.setScriptBody(textScript);
            ExecuteScriptHandler executeScriptHandler = new ExecuteScriptHandler();
            ScriptResult scriptResult = executeScriptHandler.executeScript(scriptObject);
            scriptObject = null;
            String temp = null;
            // An error message from the handler takes precedence over the exit code; an empty
            // string counts as no error.
            if((temp = scriptResult.getErrMessage())!=null && !temp.equals("")){
                return result.addLog(rbTask, new TaskLog(ERROR_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.workflow.script.execfailed"), new Object[]{temp})), 1);

            }else if(scriptResult.getExitCode()!=0){
                // A non-zero exit code is logged as an error, with the script's message when it
                // has one. Any output is then added as a separate clear entry, and the method
                // returns what the error log call returned.
                String message = ((temp = scriptResult.getMessage())!=null && !temp.equals("")) ?
                    MessageFormat.format(NmsUtil.GetString("webclient.workflow.script.failedmsg"), new Object[]{scriptResult.getExitCode(), temp})
                    :
                    MessageFormat.format(NmsUtil.GetString("webclient.workflow.script.failederrmsg"), new Object[]{scriptResult.getExitCode()});
                int retVal =  result.addLog(rbTask, new TaskLog(ERROR_STATUS, message), 1);
                if((temp = scriptResult.getOutput())!=null && !temp.equals("")){
                    result.addLog(rbTask, new TaskLog(CLEAR_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.workflow.script.output"), new Object[]{temp})) );
                }
                return retVal;
            }else{
                // On exit code 0, the success entry includes the script's message if non-empty,
                // and the return value again comes from this first log call, not the output entry.
                String message = ((temp = scriptResult.getMessage())!=null && !temp.equals("")) ?
                                MessageFormat.format(NmsUtil.GetString("webclient.workflow.script.successmessage"), new Object[]{temp})
                                :
                                NmsUtil.GetString("webclient.workflow.script.success")
                                ;
                int retVal = result.addLog(rbTask, new TaskLog(CLEAR_STATUS, message));
                if((temp = scriptResult.getOutput())!=null && !temp.equals("")){
                    result.addLog(rbTask, new TaskLog(CLEAR_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.workflow.script.output"), new Object[]{temp})));
                }
                return retVal;
            }
        }catch(Exception ex){
            // Any exception, such as a failed query or a missing row, is logged and reported as an
            // unknown-error task log.
            OpManagerLogger.RBA_ERR.logException(ex, 1);
            return result.addLog(rbTask, new TaskLog(ERROR_STATUS,NmsUtil.GetString("webclient.workflow.script.unknownerror")), 1);
        }
    }

    /** The alarm's text as one single-quoted shell word, so that the shell reads it as text only. */
    private static String quote(String text)
    {
        // Each embedded quote closes the quoted span, adds an escaped quote and reopens the span,
        // so it's becomes 'it'\''s'.
        return "'" + text.replace("'", "'\\''") + "'";
    }

    /**
     * Runs the same join as updateTask: ScriptDetails rows whose SCRIPTID appears in a
     * RunBookScriptMap row for the given association ID, with the columns of both tables.
     */
    DataObject getScriptDetailsDO(Object associationID) throws DataAccessException
    {
        SelectQuery sq = new SelectQueryImpl(new Table("ScriptDetails"));
        sq.addSelectColumn(new Column("ScriptDetails", "*"));
        sq.addSelectColumn(new Column("RunBookScriptMap", "*"));
        sq.addJoin(new Join("ScriptDetails", "RunBookScriptMap", new String[]{"SCRIPTID"}, new String[]{"SCRIPTID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("RunBookScriptMap", "ASSOCID"), associationID, QueryConstants.EQUAL));
        
        return DataAccess.get(sq);
    }
}
