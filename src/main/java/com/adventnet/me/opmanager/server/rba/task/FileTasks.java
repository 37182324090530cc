/*
 * Runs file and folder operations for a runbook on a remote Windows device through the
 * FileTest.vbs script, and turns the script's text output into task log entries. executeTask reads
 * the TASK_TYPE property, wraps the task in a FileTask and hands it to the handler registered
 * under that number in dataSrcMap. Each handler's executeT builds the script arguments with
 * updateArgs, runs the script with the device's DNS name and credentials, and passes the output
 * lines to processOutput. processOutput parses those lines with the outer helpers checkFile,
 * getFileSize and formatSize, or with isFolderExists. Handlers are created once per FileTasks
 * instance and keep the file or folder name from the last call in fields, so updateArgs must run
 * before processOutput.
 */
package com.adventnet.me.opmanager.server.rba.task;

import com.adventnet.me.opmanager.server.NoDataFoundException;
import com.adventnet.me.opmanager.server.hostresource.ProcessOutput;
import com.adventnet.me.opmanager.server.rba.RBExecutionResult;
import com.adventnet.me.opmanager.server.rba.RunBookConstants;
import com.adventnet.me.opmanager.server.rba.RunBookTask;
import com.adventnet.me.opmanager.server.rba.TaskInput;
import com.adventnet.me.opmanager.server.rba.TaskLog;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.extranet.utils.server.WindowsScriptExecuter;
import com.adventnet.nms.util.NmsUtil;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dispatcher whose handlers are inner classes, so they share scriptExec, num_format and the outer
 * parsing helpers of this instance.
 */
public class FileTasks extends AbstractExecution {

    /**
     * Task type numbers read from the TASK_TYPE property; each registered handler also sends its
     * number to the script as the operation argument.
     */
    public static final int CHECK_FILE = 1;
    public static final int COPY_FILE = 3;
    public static final int MOVE_FILE = 4;
    public static final int DELETE_FILE = 5;
    public static final int COMPRESS_FILE = 6;
    public static final int UNCOMPRESS_FILE = 7;
    public static final int GET_FILE_SIZE = 2;
    public static final int RENAME_FILE = 9;
    public static final int LIST_FILES = 10;
    public static final int COMPRESS_OLD_FILES = 12;
    public static final int DELETE_OLD_FILES = 13;
    public static final int MOVE_OLD_FILES = 14;
    /**
     * Name of the script, and also the key under which the command list is passed and its
     * ProcessOutput is returned.
     */
    static final String COMMAND = "FileTest.vbs";
    WindowsScriptExecuter scriptExec = new WindowsScriptExecuter();
    /**
     * Used by formatSize; the constructor caps it at two fraction digits, and the US locale gives
     * a dot decimal separator and comma grouping, e.g. 1,000 bytes.
     */
    NumberFormat num_format = NumberFormat.getInstance(Locale.US);

    /**
     * Maps a task type number to its handler; filled once in the constructor. Several types share
     * one handler class, configured with a different operation number and success text.
     */
    Map<Integer, DefaultExecFileTask> dataSrcMap = null;

    /**
     * Success texts are looked up from resource keys once here, so they stay fixed for the life of
     * this instance.
     */
    public FileTasks() {
        this.dataSrcMap = new HashMap<Integer, DefaultExecFileTask>();
        this.dataSrcMap.put(CHECK_FILE, new CheckFile());
        this.dataSrcMap.put(COPY_FILE, new CopyFile());
        this.dataSrcMap.put(MOVE_FILE, new CopyFile(MOVE_FILE, NmsUtil.GetString("webclient.file.movesuccess")));
        this.dataSrcMap.put(DELETE_FILE, new FileWrite(DELETE_FILE, NmsUtil.GetString("webclient.file.deletesuccess")));
        this.dataSrcMap.put(COMPRESS_FILE, new FileWrite(COMPRESS_FILE, NmsUtil.GetString("webclient.file.compresssuccess")));
        this.dataSrcMap.put(UNCOMPRESS_FILE, new FileWrite(UNCOMPRESS_FILE, NmsUtil.GetString("webclient.file.uncompresssuccess")));
        this.dataSrcMap.put(GET_FILE_SIZE, new GetFileSize());
        this.dataSrcMap.put(RENAME_FILE, new RenameFile());
        this.dataSrcMap.put(LIST_FILES, new ListFiles());
        this.dataSrcMap.put(COMPRESS_OLD_FILES, new FileOperation(COMPRESS_OLD_FILES, NmsUtil.GetString("webclient.file.compressoldfilessuccess")));
        this.dataSrcMap.put(DELETE_OLD_FILES, new FileOperation(DELETE_OLD_FILES, NmsUtil.GetString("webclient.file.deleteoldfilessuccess")));
        this.dataSrcMap.put(MOVE_OLD_FILES, new FileOperation(MOVE_OLD_FILES, NmsUtil.GetString("webclient.file.moveoldfilessuccess")));
        num_format.setMaximumFractionDigits(2);
    }

    @Override
    public int executeTask(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) {
        OpManagerLogger.RBA_OUT.log(MessageFormat.format("FileTasks called for the task {0}, task input is {1}", rbTask, taskInput), 4);
        FileTask fTask = constructFileTask(rbTask);
        // The input and the result collector are attached to the FileTask so that handlers reach
        // everything through a single argument.
        fTask.taskInput = taskInput;
        fTask.result = result;
        // The handler's return value is passed straight back as this task's result.
        return dataSrcMap.get(fTask.taskType).executeT(fTask);
    }

    private FileTask constructFileTask(RunBookTask rbTask) {
        FileTask toRet = new FileTask(rbTask);
        // TASK_TYPE comes from the task definition's properties, while operation parameters such
        // as fileName are read later from rbTask.additionalProp.
        toRet.taskType = Integer.parseInt(rbTask.definition.additionalProp.getProperty("TASK_TYPE"));
        return toRet;
    }

    /**
     * Per-call bundle passed through executeT, updateArgs and processOutput; unlike the handlers,
     * a new one is built for every executeTask call.
     */
    class FileTask {

        RunBookTask rbTask;
        int taskType;
        TaskInput taskInput;
        RBExecutionResult result;

        FileTask(RunBookTask rbTask) {
            this.rbTask = rbTask;
        }

    }

    /**
     * Base handler that runs the script and routes its output; subclasses change the operation
     * number, the arguments sent and the way the output is read.
     */
    class DefaultExecFileTask {

        /**
         * Operation number sent to the script; CheckFile keeps this CHECK_FILE default, and every
         * other subclass constructor overwrites it.
         */
        protected int script_task = CHECK_FILE;
        /**
         * Set by updateArgs on each call and kept on the handler between calls.
         */
        String fileName;
        /**
         * True for CheckFile and GetFileSize, which then pass 2 instead of 1 as the last addLog
         * argument when the script reports an error or its output cannot be parsed.
         */
        boolean isEvaluatorTask = false;

        public int executeT(FileTask fTask) {
            Hashtable commandHash = new Hashtable();
            // The script gets an empty command vector; all parameters travel in args.
            commandHash.put(COMMAND, new Vector());
            Hashtable args = new Hashtable();
            // pass the operation number to the script
            args.put("operation", String.valueOf(script_task));
            updateArgs(fTask, args);
            OpManagerLogger.RBA_OUT.log("commandHash : " + commandHash, 4);
            OpManagerLogger.RBA_OUT.log("args : " + args, 4);
            Hashtable outputHash = null;
            //execute the script
            if (fTask.rbTask.hrDet == null) {
                outputHash = scriptExec.executeCommands("/deviceName:" + fTask.rbTask.devObj.getDnsName(), "/userName:no_login", "/password:no_login", commandHash, args);
            } else {
                String password = fTask.rbTask.hrDet.getPassWord();
                outputHash = scriptExec.executeCommands("/deviceName:" + fTask.rbTask.devObj.getDnsName(), "/userName:" + fTask.rbTask.hrDet.getUserName(), "/password:" + password, commandHash, args);
            }
            OpManagerLogger.RBA_OUT.log("Script Output : " + outputHash, 4);
            // The ProcessOutput is looked up under the same COMMAND key that was used in
            // commandHash.
            ProcessOutput outputObj = (ProcessOutput) outputHash.get(COMMAND);
            String errMsg = outputObj.getErrorMessage();
            // A script error is logged as ERROR_STATUS and processOutput is skipped.
            if (errMsg != null) {//Something went wrong!
                return fTask.result.addLog(fTask.rbTask, new TaskLog(RunBookConstants.ERROR_STATUS, errMsg), isEvaluatorTask ? 2 : 1);
            }
            Vector outputVec = outputObj.getOutputData();
            try {
                return processOutput(fTask, outputVec);
            } catch (NoDataFoundException nde) {
                // When the parser threw without a message, the log gets the generic failure text
                // followed by the raw output lines, so the unexpected output stays visible.
                return fTask.result.addLog(fTask.rbTask, new TaskLog(RunBookConstants.ERROR_STATUS, nde.getMessage() != null ? nde.getMessage() : NmsUtil.GetString("webclient.workflow.tasks.taskfailed") + "\n" + OpmCommonUtil.getInstance().getListAsString(outputVec)), isEvaluatorTask ? 2 : 1);
            }
        }

        //Default implementation
        protected void updateArgs(FileTask fTask, Map args) {
            // Used by CheckFile, GetFileSize and FileWrite, which send only the file name.
            args.put("fileName", fileName = fTask.rbTask.additionalProp.getProperty("fileName"));
        }

        /**
         * Every handler registered in dataSrcMap overrides this with its own parser.
         */
        protected int processOutput(FileTask fTask, List<String> outputVec) throws NoDataFoundException {
            return 0;
        }

        /**
         * Folder tasks expect Folder_Count:N on the first output line; e.g. Folder_Count:1 gives
         * true and Folder_Count:0 gives false. Empty output or any other first line throws
         * NoDataFoundException, which executeT logs as a failure.
         */
        boolean isFolderExists(List<String> outputVec) throws NoDataFoundException {
            String containsStr = null;
            if (outputVec.size() > 0 &&
                    (containsStr = outputVec.get(0)).startsWith("Folder_Count:")) {
                return Integer.parseInt(containsStr.substring("Folder_Count:".length())) > 0;
            } else {
                throw new NoDataFoundException();
            }
        }
    }

    /**
     * Evaluator task that only tests whether the file exists, using the default fileName argument
     * and operation CHECK_FILE.
     */
    class CheckFile extends DefaultExecFileTask {

        CheckFile() {
            isEvaluatorTask = true;
        }

        @Override
        protected int processOutput(FileTask fTask, List outputVec) throws NoDataFoundException {
            // An existing file is logged as CLEAR; a missing one is logged as ERROR with 2 as the
            // last argument, the same value used for evaluator errors.
            if (checkFile(outputVec)) {
                return fTask.result.addLog(fTask.rbTask, new TaskLog(RunBookConstants.CLEAR_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.file.exists"), fTask.rbTask.additionalProp.getProperty("fileName"))));
            } else {
                return fTask.result.addLog(fTask.rbTask, new TaskLog(RunBookConstants.ERROR_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.file.notexists"), fTask.rbTask.additionalProp.getProperty("fileName"))), 2);
            }
        }
    }

    /**
     * Reads the file's size and, when a threshold is configured, compares it against the condition
     * chosen for the task.
     */
    class GetFileSize extends DefaultExecFileTask {

        /**
         * Both the result of eval and the numeric condition property use these values, so the
         * condition property must hold 1, 2 or 3 for any branch to clear.
         */
        private final int GREATER = 1;
        private final int LESSER = 2;
        private final int EQUALS = 3;

        GetFileSize() {
            script_task = GET_FILE_SIZE;
            isEvaluatorTask = true;
        }

        @Override
        protected int processOutput(FileTask fTask, List outputVec) throws NoDataFoundException {
            if (checkFile(outputVec)) {
                // The size is on the second output line, after File_Count.
                long fileSize = getFileSize(outputVec);//Actual size of the file

                String fSize = fTask.rbTask.additionalProp.getProperty("fileSize");
                // An empty fileSize property means the size is only reported, logged as CLEAR with
                // no comparison.
                if (fSize.equals("")) {//No threshold value configured
                    return fTask.result.addLog(fTask.rbTask, new TaskLog(RunBookConstants.CLEAR_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.file.sizeof"), fTask.rbTask.additionalProp.getProperty("fileName"), formatSize(fileSize))));
                } // else
                long thresholdValue = Long.parseLong(fSize);//Threshold size of the file
                int condition = Integer.parseInt(fTask.rbTask.additionalProp.getProperty("condition"));
                // Starts as a violation; only a matching branch turns it into CLEAR with 0 as the
                // last argument, so any condition outside 1 to 3 reports violated.
                int status = RunBookConstants.ERROR_STATUS;//By default violation
                int result = 2;
                String message = null;
                // E.g. size 5000 and threshold 4096: eval gives GREATER, condition 1 clears, and
                // condition 2 or 3 leaves a violation with the greater-than message.
                switch (eval(fileSize, thresholdValue)) {
                    case GREATER:
                        message = "webclient.file.size.greaterthanthreshold";
                        if (condition == GREATER) {
                            status = RunBookConstants.CLEAR_STATUS;
                            result = 0;
                        }
                        break;
                    case LESSER:
                        message = "webclient.file.size.lessthanthreshold";
                        if (condition == LESSER) {
                            status = RunBookConstants.CLEAR_STATUS;
                            result = 0;
                        }
                        break;
                    case EQUALS:
                        message = "webclient.file.size.equaltothreshold";
                        if (condition == EQUALS) {
                            status = RunBookConstants.CLEAR_STATUS;
                            result = 0;
                        }
                        break;
                }
                String val1 = formatSize(fileSize);
                String val2 = formatSize(thresholdValue);
                // When both sizes round to the same text, the raw byte counts are appended so the
                // difference still shows; e.g. 2048 and 2049 both format as 2 KB and become 2 KB
                // (2048 bytes) and 2 KB (2049 bytes).
                if (val1.equals(val2)) {
                    val1 = val1 + " (" + fileSize + " bytes)";
                    val2 = val2 + " (" + thresholdValue + " bytes)";
                }
                // The message arguments are the outcome word, the file name, the actual size and
                // the threshold, in that order.
                return fTask.result.addLog(fTask.rbTask, new TaskLog(status, MessageFormat.format(NmsUtil.GetString(message), status == RunBookConstants.CLEAR_STATUS ? "Clear" : "Violated", fTask.rbTask.additionalProp.getProperty("fileName"), val1, val2)), result);
            } else { // file not exists
                // A missing file is a WARNING here, while CheckFile logs it as ERROR.
                return fTask.result.addLog(fTask.rbTask, new TaskLog(RunBookConstants.WARNING_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.file.notexists"), fTask.rbTask.additionalProp.getProperty("fileName"))));
            }
        }

        /**
         * Three-way comparison of the actual size against the threshold.
         */
        int eval(long fileSize, long thresholdValue) {
            return fileSize > thresholdValue
                    ? GREATER
                    : fileSize < thresholdValue
                    ? LESSER
                    : EQUALS;
        }
    }

    /**
     * Handles both COPY_FILE and MOVE_FILE; the operation number and success text given to the
     * constructor decide which.
     */
    class CopyFile extends DefaultExecFileTask {

        String success_message;
        String destinationFolder;

        CopyFile() {
            this(COPY_FILE, NmsUtil.GetString("webclient.file.copiedsuccess"));
        }

        CopyFile(int script_task, String success_message) {
            this.script_task = script_task;
            this.success_message = success_message;
        }

        @Override
        protected void updateArgs(FileTask fTask, Map args) {
            args.put("fileName", fileName = fTask.rbTask.additionalProp.getProperty("fileName"));
            // destFolder is sent in addition to the file name, and destinationFolder keeps it on
            // the handler.
            args.put("destFolder", destinationFolder = fTask.rbTask.additionalProp.getProperty("destFolder"));
        }

        @Override
        protected int processOutput(FileTask fTask, List<String> outputVec) throws NoDataFoundException {
            // The first line confirms that the file exists and the second must carry the script's
            // return code. E.g. ': Ret Code:0 - OK' logs the success text, while ': Ret Code:5 -
            // Access denied' logs a failure with 'Access denied' as the reason.
            if (checkFile(outputVec)) {
                if (outputVec.size() > 1) {
                    Matcher m = Pattern.compile(": Ret Code:([\\d]+) - (.*)").matcher(outputVec.get(1));
                    if (m.find()) {
                        if (Integer.parseInt(m.group(1)) == 0) {
                            return fTask.result.addLog(fTask.rbTask, new TaskLog(RunBookConstants.CLEAR_STATUS, success_message), 0);
                        } else {
                            return fTask.result.addLog(fTask.rbTask, new TaskLog(RunBookConstants.ERROR_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.workflow.tasks.taskfailreason"), m.group(2))), 1);
                        }
                    }
                }
                // Reached when the second line is missing or has no return code; executeT turns
                // this into an ERROR log that includes the raw output.
                throw new NoDataFoundException();
            } else {
                // A missing source file is a WARNING, not a failure.
                return fTask.result.addLog(fTask.rbTask, new TaskLog(RunBookConstants.WARNING_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.file.notexists"), fTask.rbTask.additionalProp.getProperty("fileName"))));
            }
        }
    }

    /**
     * Handles DELETE_FILE, COMPRESS_FILE and UNCOMPRESS_FILE; it sends only the file name and
     * reads the result line the same way CopyFile does.
     */
    class FileWrite extends DefaultExecFileTask {

        String success_message;

        FileWrite(int script_task, String success_message) {
            this.script_task = script_task;
            this.success_message = success_message;
        }

        @Override
        protected int processOutput(FileTask fTask, List<String> outputVec) throws NoDataFoundException {
            if (checkFile(outputVec)) {
                if (outputVec.size() > 1) {
                    Matcher m = Pattern.compile(": Ret Code:([\\d]+) - (.*)").matcher(outputVec.get(1));
                    if (m.find()) {
                        if (Integer.parseInt(m.group(1)) == 0) {
                            return fTask.result.addLog(fTask.rbTask, new TaskLog(RunBookConstants.CLEAR_STATUS, success_message), 0);
                        } else {
                            return fTask.result.addLog(fTask.rbTask, new TaskLog(RunBookConstants.ERROR_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.workflow.tasks.taskfailreason"), m.group(2))), 1);
                        }
                    }
                }
                throw new NoDataFoundException();
            } else {
                return fTask.result.addLog(fTask.rbTask, new TaskLog(RunBookConstants.WARNING_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.file.notexists"), fTask.rbTask.additionalProp.getProperty("fileName"))));
            }
        }
    }

    /**
     * Applies an operation to the old files of a folder: compress, delete, or move to destFolder,
     * depending on script_task.
     */
    class FileOperation extends DefaultExecFileTask {

        String success_message;
        /**
         * Set by updateArgs and used for the folder-not-found message.
         */
        String folderName;

        FileOperation(int script_task, String success_message) {
            this.script_task = script_task;
            this.success_message = success_message;
        }

        @Override
        protected int processOutput(FileTask fTask, List<String> outputVec) throws NoDataFoundException {
            if (isFolderExists(outputVec)) {
                // Verb placed in the failure header; any operation other than compress or delete
                // is reported as move.
                String oper = script_task == COMPRESS_OLD_FILES ? "compress" : (script_task == DELETE_OLD_FILES ? "delete" : "move");
                Pattern p = Pattern.compile(": Ret Code:([\\d]+) - (.*)");
                StringBuffer strBuf = new StringBuffer("\n");
                strBuf.append(MessageFormat.format(NmsUtil.GetString("Unable to {0} the following file(s) in ''{1}'' folder"), oper, fTask.rbTask.additionalProp.getProperty("folderName"))).append(" :\n");
                boolean isFailed = false;
                // Every line after the folder count must be a return code line; a single line
                // without one aborts the whole parse. E.g. codes 0 and 32 on lines two and three
                // add only the text after code 32 to the failure list.
                for (int i = 1; i < outputVec.size(); i++) {
                    Matcher m = p.matcher(outputVec.get(i));
                    if (m.find()) {
                        if (Integer.parseInt(m.group(1)) != 0) {
                            isFailed = true;
                            strBuf.append(m.group(2)).append("\n");
                        }
                    } else {
                        throw new NoDataFoundException();
                    }
                }
                // One non-zero code makes the whole task an ERROR; with no lines after the folder
                // count, nothing fails and the success text is logged.
                if (isFailed) {
                    return fTask.result.addLog(fTask.rbTask, new TaskLog(RunBookConstants.ERROR_STATUS, strBuf.toString()), 1);
                } else {
                    return fTask.result.addLog(fTask.rbTask, new TaskLog(RunBookConstants.CLEAR_STATUS, success_message));
                }
            }//else
            // Reached when Folder_Count is 0.
            return fTask.result.addLog(fTask.rbTask, new TaskLog(RunBookConstants.WARNING_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.folder.notexists"), folderName)));
        }

        @Override
        protected void updateArgs(FileTask fTask, Map args) {
            args.put("folderName", folderName = fTask.rbTask.additionalProp.getProperty("folderName"));
            // The age limit is read from filesOlderThan but sent as maxAge; destFolder is sent
            // only for MOVE_OLD_FILES.
            args.put("maxAge", fTask.rbTask.additionalProp.getProperty("filesOlderThan"));
            if (script_task == MOVE_OLD_FILES) {
                args.put("destFolder", fTask.rbTask.additionalProp.getProperty("destFolder"));
            }
        }


    }

    /**
     * Lists a folder's files from output laid out as Folder_Count, then File_Count, then one line
     * per file.
     */
    class ListFiles extends DefaultExecFileTask {

        String folderName;

        ListFiles() {
            script_task = LIST_FILES;
        }

        @Override
        protected int processOutput(FileTask fTask, List<String> outputVec) throws NoDataFoundException {
            if (isFolderExists(outputVec)) {
                String tempStr = null;
                // The file count must be on the second line; the listing lines after it are copied
                // unchanged.
                if (outputVec.size() >= 2 &&
                        (tempStr = outputVec.get(1)).startsWith("File_Count:")) {

                    int fCount = Integer.parseInt(tempStr.substring("File_Count:".length()));
                    String message = null;
                    // E.g. File_Count:3 followed by three lines gives the total-files header and
                    // then those three lines.
                    if (fCount == 0) {
                        message = MessageFormat.format(NmsUtil.GetString("webclient.folder.nofiles"), folderName);
                    } else {
                        StringBuffer strBuf = new StringBuffer(MessageFormat.format(NmsUtil.GetString("webclient.folder.totalfiles"), folderName, fCount)).append("\n");
                        for (int i = 2; i < outputVec.size(); i++) {
                            strBuf.append(outputVec.get(i)).append("\n");
                        }
                        message = strBuf.toString();
                    }
                    // Inside this branch the listing is logged as CLEAR, even for an empty folder.
                    return fTask.result.addLog(fTask.rbTask, new TaskLog(RunBookConstants.CLEAR_STATUS, message));
                } else {
                    throw new NoDataFoundException();
                }
            } else { // directory not exists
                return fTask.result.addLog(fTask.rbTask, new TaskLog(RunBookConstants.WARNING_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.folder.notexists"), folderName)));
            }
        }

        @Override
        protected void updateArgs(FileTask fTask, Map args) {
            args.put("folderName", folderName = fTask.rbTask.additionalProp.getProperty("folderName"));
        }
    }

    /**
     * Renames a file to newFileName; on success the message names both the old and the new name,
     * taken from the task properties.
     */
    class RenameFile extends DefaultExecFileTask {

        RenameFile() {
            script_task = RENAME_FILE;
        }

        @Override
        protected void updateArgs(FileTask fTask, Map args) {
            args.put("fileName", fileName = fTask.rbTask.additionalProp.getProperty("fileName"));
            // newFileName is only sent to the script and is not kept on the handler.
            args.put("newFileName", fTask.rbTask.additionalProp.getProperty("newFileName"));
        }

        @Override
        protected int processOutput(FileTask fTask, List<String> outputVec) throws NoDataFoundException {
            if (checkFile(outputVec)) {
                if (outputVec.size() > 1) {
                    Matcher m = Pattern.compile(": Ret Code:([\\d]+) - (.*)").matcher(outputVec.get(1));
                    if (m.find()) {
                        if (Integer.parseInt(m.group(1)) == 0) {
                            return fTask.result.addLog(fTask.rbTask, new TaskLog(RunBookConstants.CLEAR_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.file.renamedas"), fTask.rbTask.additionalProp.getProperty("fileName"), fTask.rbTask.additionalProp.getProperty("newFileName"))), 0);
                        } else {
                            return fTask.result.addLog(fTask.rbTask, new TaskLog(RunBookConstants.ERROR_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.workflow.tasks.taskfailreason"), m.group(2))), 1);
                        }
                    }
                }
                throw new NoDataFoundException();
            } else {
                return fTask.result.addLog(fTask.rbTask, new TaskLog(RunBookConstants.WARNING_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.file.notexists"), fTask.rbTask.additionalProp.getProperty("fileName"))));
            }
        }
    }

    /**
     * Shared by the file handlers: the first output line must be File_Count:N, and N above 0 means
     * the file exists. E.g. File_Count:0 gives false, while empty output or any other first line
     * throws NoDataFoundException.
     */
    boolean checkFile(List<String> outputVec) throws NoDataFoundException {
        String containsStr = null;
        if (outputVec.size() > 0 &&
                (containsStr = outputVec.get(0)).startsWith("File_Count:")) {
            return Integer.parseInt(containsStr.substring("File_Count:".length())) > 0;
        } else {
            throw new NoDataFoundException();
        }
    }

    /**
     * Reads File_Size:N from the second line as a byte count; a missing or different second line
     * throws NoDataFoundException.
     */
    long getFileSize(List<String> outputVec) throws NoDataFoundException {
        String containsStr = null;
        if (outputVec.size() > 1 &&
                (containsStr = outputVec.get(1)).startsWith("File_Size:")) {
            return Long.parseLong(containsStr.substring("File_Size:".length()));
        } else {
            throw new NoDataFoundException();
        }
    }

    /**
     * Returns true only when the second line carries return code 0; every other case throws
     * NoDataFoundException instead of returning false.
     */
    boolean validateOutput(List<String> outputVec) throws NoDataFoundException {
        if (outputVec.size() > 1) {
            Matcher m = Pattern.compile(": Ret Code:([\\d]+) -").matcher(outputVec.get(1));
            if (m.find() && Integer.parseInt(m.group(1)) == 0) {
                return true;
            }
        }
        throw new NoDataFoundException();
    }

    /**
     * Divides by 1024 until the value drops below 1, then prints the value from before that
     * division with the matching unit; e.g. 1234567 gives 1.18 MB.
     */
    String formatSize(long fileSize) {
        String[] units = new String[]{" bytes", " KB", " MB", " GB"};
        float toWork = 0;
        float formatSize = new Long(fileSize).floatValue();
        for (int i = 0; i < units.length; i++) {
            toWork = formatSize;
            // For 1536: 1536/1024 = 1.5 is not below 1, so the loop moves on to KB with toWork at
            // 1.5; 1.5/1024 is below 1, so 1.5 KB is returned.
            if ((formatSize /= 1024) < 1) {
                return num_format.format(toWork) + units[i];
            }
        }
        // Reached only from 1024 GB upward; the GB value is then appended by plain float-to-string
        // conversion instead of through num_format.
        return toWork + units[units.length - 1];
    }
}
