/*
 * Holds the shared codes, option values, localized labels and alarm message templates for file and
 * folder monitors. The plain string and number constants are compile-time values. The labels and
 * messages are looked up through NmsUtil.GetString when the interface is initialized, and the
 * messages are then run through MessageFormat with the placeholder tokens in param. Some label
 * arrays pair index by index with an option-value array.
 */
package com.adventnet.me.opmanager.server.filefolder;

import com.adventnet.nms.util.NmsUtil;

import java.text.MessageFormat;

public interface FileMonitorConstants 
{


    /**
     * Both check codes share the value 1, so the code alone does not tell a file check from a
     * folder check.
     */
    public static final int CHECKFOLDEREXISTS_OR_NOT=1;
    public static final int CHECKFILEEXISTS_OR_NOT=1;
    public static final int SHOW_ALL_ATTRIBUTES=2;
    /**
     * Default intervals are kept as strings: 15 for files and 60 for folders.
     */
    public static final String FILE_MONITOR_INTERVAL="15";
    public static final String FOLDER_MONITOR_INTERVAL="60";
    public static final String MONITOR_TYPE_FILE="FILE";
    public static final String MONITOR_TYPE_FOLDER="FOLDER";
    public static final String VBSCRIPT_FILE="File.vbs";
    public static final String VBSCRIPT_FOLDER="Folder.vbs";

//Drop down options for MonitorBy - File Attributes

    public static final String FILE_EXIST="FileExist";
    public static final String FILE_SIZE="FileSize";
    public static final String FILE_AGE="FileAge";
    public static final String FILE_MODIFIED="FileModified";
    public static final String FOLDER_EXIST="FolderExist";
    public static final String FOLDER_SIZE="FolderSize";
    public static final String FILE_COUNT="FileCount";
    public static final String FILE_CONTAINS="FileContains";
    /**
     * These filter names reuse the same strings as FILE_SIZE and FILE_AGE, so a stored value of
     * FileSize or FileAge matches both.
     */
    public static final String FILTER_FILE_SIZE="FileSize";
    public static final String FILTER_FILE_AGE="FileAge";
    public static final String FOLDER_MODIFIED="FolderModified";
    /**
     * The choice numbers form separate sets that overlap. 4 is both CHOICE_FILE_CONTAINS and
     * CHOICE_FILE_MODIFIED, and 5 is both CHOICE_FILTER_FILE_SIZE and CHOICE_NOT_MONITOR. A choice
     * code therefore only has meaning together with the monitor it belongs to.
     */
    public static final int CHOICE_FILE_CONTAINS=4;
    public static final int CHOICE_FILTER_FILE_SIZE=5;
    public static final int CHOICE_FILTER_FILE_AGE=6;
    public static final int CHOICE_FOLDER_MODIFIED=7;
    public static final String FILE_PATH="FilePath";
    public static final String FOLDER_PATH="FolderPath";
    public static final String LAST_MODIFIED_DATE="LastModifiedDate";
    public static final int CHOICE_FILE_EXIST=1;
    public static final int CHOICE_FILE_SIZE=2;
    public static final int CHOICE_FILE_AGE=3;
    public static final int CHOICE_FILE_MODIFIED=4;
    public static final int CHOICE_NOT_MONITOR=5;

    /**
     * Folder choices restart at 1, so they share the numbers 1 to 3 with the file choices.
     */
    public static final int CHOICE_FOLDER_EXIST=1;
    public static final int CHOICE_FOLDER_SIZE=2;
    public static final int CHOICE_FILE_COUNT=3;
    /**
     * Option values are strings. File existence uses 1 and 2, folder existence uses 3 and 4, and 0
     * means do not monitor. The filter and alert-basis options reuse 1 and 2 in their own sets.
     */
    public static final String SELECT_FILE_EXIST_OPT="1";
    public static final String SELECT_FILE_DOES_NOT_EXIST_OPT="2";
    public static final String SELECT_FOLDER_EXIST_OPT="3";
    public static final String SELECT_FOLDER_DOES_NOT_EXIST_OPT="4";
    public static final String SELECT_DO_NOT_MONITOR_OPT="0";
    public static final String SELECT_FILTER_FILE_CONTAINS_OPT="1";
    public static final String SELECT_FILTER_FILE_NOT_CONTAINS_OPT="2";
    public static final String SELECT_ANYTIME_OPT="1";
    public static final String SELECT_LAST_DATE_MODIFIED_OPT="2";
    /**
     * Unlike the string options above, these integers are 1 for exists or contains and 2 for the
     * opposite, the same for files and folders.
     */
    public static final int FILE_EXIST_VALUE=1;
    public static final int FILE_DOES_NOT_EXIST_VALUE=2;
    public static final int FOLDER_EXIST_VALUE=1;
    public static final int FOLDER_DOES_NOT_EXIST_VALUE=2;
    public static final int FILTER_FILE_CONTAINS_VALUES=1;
    public static final int FILTER_FILE_NOT_CONTAINS_VALUE=2;

    public static final String CONSECUTIVE_TIMES="1";

    /**
     * Reading one of these computed fields initializes the interface and runs every GetString
     * lookup and MessageFormat call in it at once. Reading a compile-time constant such as
     * FILE_SIZE does not. The unit labels run from bytes to gigabytes in that order.
     */
    public static final String[] FILE_SIZE_THRM_MEASURE={NmsUtil.GetString("webclient.map.filefoldermonitor.units.bytes"),
                                                         NmsUtil.GetString("webclient.map.filefoldermonitor.units.kilobyte"),
                                                         NmsUtil.GetString("webclient.map.filefoldermonitor.units.megabyte"),
                                                         NmsUtil.GetString("webclient.map.filefoldermonitor.units.gigabyte")};
    public static final String[] FILE_AGE_THRM_MEASURE={NmsUtil.GetString("webclient.map.filemonitor.fileage.mins"),
                                                        NmsUtil.GetString("webclient.map.filemonitor.fileage.hours"),
                                                        NmsUtil.GetString("webclient.map.filemonitor.fileage.days")};

    public static final String SEVERITY_CRITICAL=NmsUtil.GetString("webclient.map.view.critical");
    public static final String SEVERITY_TROUBLE=NmsUtil.GetString("webclient.map.view.trouble");
    public static final String SEVERITY_ATTENTION=NmsUtil.GetString("webclient.map.view.attention");

    /**
     * Unlocalized severity names, unlike the SEVERITY_ labels above, which come from GetString.
     */
    public static final String[] FILE_ALARM_SEVERITY={"Attention","Trouble","Critical"};

    public static final String SELECT_FILE_EXITS=NmsUtil.GetString("webclient.map.filemonitor.select.fileexists");
    public static final String SELECT_FILE_DOES_NOT_EXIST=NmsUtil.GetString("webclient.map.filemonitor.select.filedoesnotexist");
    public static final String SELECT_FOLDER_EXITS=NmsUtil.GetString("webclient.map.filemonitor.select.folderexists");
    public static final String SELECT_FOLDER_DOES_NOT_EXITS=NmsUtil.GetString("webclient.map.filemonitor.select.folderdoesnotexist");
    public static final String SELECT_DO_NOT_MONITOR=NmsUtil.GetString("webclient.map.filemonitor.select.donotmonitor");
    public static final String SELECT_CONTAINS=NmsUtil.GetString("webclient.map.foldermonitor.select.filterfilecontains");
    public static final String SELECT_NOT_CONTAINS=NmsUtil.GetString("webclient.map.foldermonitor.select.filterfilenotcontains");
    public static final String SELECT_ANYFILE=NmsUtil.GetString("webclient.map.foldermonitor.select.alertbasedon.allfiles");
    public static final String SELECT_LAST_MODIFIED_FILE=NmsUtil.GetString("webclient.map.foldermonitor.select.alertbasedon.lastmodifiedfile");

    /**
     * Comparison operators offered as choices, in the order >=, =, <=.
     */
    public static final String[] FILE_THRM_CONDS={">=","=","<="};
    /**
     * Pairs with FILEEXIST_OPTION by index: does-not-exist goes with 2, exists with 1 and
     * do-not-monitor with 0. FOLDER_EXIST_THRM_CONDS and FOLDEREXIST_OPTION pair the same way with
     * 4, 3 and 0.
     */
    public static final String[] FILE_EXIST_THRM_CONDS={FileMonitorConstants.SELECT_FILE_DOES_NOT_EXIST,FileMonitorConstants.SELECT_FILE_EXITS,FileMonitorConstants.SELECT_DO_NOT_MONITOR};
    public static final String[] FILTER_FILE_EXIST_THRM_CONDS={FileMonitorConstants.SELECT_NOT_CONTAINS,FileMonitorConstants.SELECT_CONTAINS,FileMonitorConstants.SELECT_DO_NOT_MONITOR};
    public static final String[] FOLDER_EXIST_THRM_CONDS={FileMonitorConstants.SELECT_FOLDER_DOES_NOT_EXITS,FileMonitorConstants.SELECT_FOLDER_EXITS,FileMonitorConstants.SELECT_DO_NOT_MONITOR};
    public static final String[] FILEEXIST_OPTION={FileMonitorConstants.SELECT_FILE_DOES_NOT_EXIST_OPT,FileMonitorConstants.SELECT_FILE_EXIST_OPT,FileMonitorConstants.SELECT_DO_NOT_MONITOR_OPT};
    public static final String[] FOLDEREXIST_OPTION={FileMonitorConstants.SELECT_FOLDER_DOES_NOT_EXIST_OPT,FileMonitorConstants.SELECT_FOLDER_EXIST_OPT,FileMonitorConstants.SELECT_DO_NOT_MONITOR_OPT};
    public static final String[] FILTER_FILE_EXIST_OPTION={FileMonitorConstants.SELECT_FILTER_FILE_CONTAINS_OPT,FileMonitorConstants.SELECT_FILTER_FILE_NOT_CONTAINS_OPT,FileMonitorConstants.SELECT_DO_NOT_MONITOR_OPT};
    /**
     * Pairs with ALERT_BASED_OPTIONS by index: the last-modified file goes with 2 and any file
     * with 1.
     */
    public static final String[] ALERT_BASED_CONDS={FileMonitorConstants.SELECT_LAST_MODIFIED_FILE,FileMonitorConstants.SELECT_ANYFILE};
    public static final String[] ALERT_BASED_OPTIONS={FileMonitorConstants.SELECT_LAST_DATE_MODIFIED_OPT,FileMonitorConstants.SELECT_ANYTIME_OPT};
    /**
     * MessageFormat puts these literal tokens in place of {0} to {4} in each localized pattern,
     * leaving them for later substitution. For example, a pattern like {0} is {1} becomes $MONITOR
     * is $CURRENTVALUE. MessageFormat reads an apostrophe in a pattern as quoting, so it must be
     * doubled to appear in the text.
     */
    public static final Object[] param={"$MONITOR","$CURRENTVALUE","$THRESHOLDVALUE","$MODIFIEDTIME","$UNITS"};
    /**
     * Each message is formatted once, when the interface is initialized, and keeps the language
     * resolved at that moment.
     */
    public static final String FILE_SIZE_ALARM_MSG=MessageFormat.format(NmsUtil.GetString("webclient.map.alarmmessage.filesize"),FileMonitorConstants.param);
    public static final String FILE_AGE_ALARM_MSG=MessageFormat.format(NmsUtil.GetString("webclient.map.alarmmessage.fileage"),FileMonitorConstants.param);
    public static final String FILE_MODIFIED_ALARM_MSG=MessageFormat.format(NmsUtil.GetString("webclient.map.alarmmessage.filemodified"),FileMonitorConstants.param);
    public static final String FILE_DOES_NOT_EXIST_ALARM_MSG=MessageFormat.format(NmsUtil.GetString("webclient.map.alarmmessage.file.doesnotexist"),FileMonitorConstants.param);
    public static final String FOLDER_DOES_NOT_EXIST_ALARM_MSG=MessageFormat.format(NmsUtil.GetString("webclient.map.alarmmessage.folder.doesnotexist"),FileMonitorConstants.param);
    public static final String FILE_EXIST_ALARM_MSG=MessageFormat.format(NmsUtil.GetString("webclient.map.alarmmessage.file.exist"),FileMonitorConstants.param);
    public static final String FOLDER_EXIST_ALARM_MSG=MessageFormat.format(NmsUtil.GetString("webclient.map.alarmmessage.folder.exist"),FileMonitorConstants.param);
    public static final String FOLDER_SIZE_ALARM_MSG=MessageFormat.format(NmsUtil.GetString("webclient.map.alarmmessage.foldersize"),FileMonitorConstants.param);
    public static final String FILE_COUNT_ALARM_MSG=MessageFormat.format(NmsUtil.GetString("webclient.map.alarmmessage.filecount"),FileMonitorConstants.param);
    public static final String FOLDER_MODIFIED_ALARM_MSG=MessageFormat.format(NmsUtil.GetString("webclient.map.alarmmessage.foldermodified"),FileMonitorConstants.param);
    public static final String FILTER_FILE_NOT_EXIST_ALARM_MSG=MessageFormat.format(NmsUtil.GetString("webclient.map.alarmmessage.filterfile.doesnotexist"),FileMonitorConstants.param);
    public static final String FILE_SEARCH_ALARM_MSG=MessageFormat.format(NmsUtil.GetString("webclient.map.alarmmessage.file.contains"),FileMonitorConstants.param);
}
