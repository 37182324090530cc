/*
 * Runs one watchdog action on suspended or failed poll records (PDs) as a Runnable, chosen by a
 * scope level and an action code fixed when the object is built. Each constructor fills in the
 * target (a name or a managed-object id), the scope, and the action; when no action is passed, it
 * is read from a FailedPDUtil or FailedCredentialUtil preference. run() names the thread, resolves
 * the name from the id if needed, and dispatches on actionLevel to one trigger method. That method
 * fetches poll ids from FailedPDDBUtil or FailedPDCacheHandler and hands them to FailedPDUtil bulk
 * suspend, disable, test or resume calls, or to FailedCredentialUtil credential tests. Every
 * trigger except the credential one catches and logs its own exceptions.
 */
package com.adventnet.me.opmanager.watchdog.dc;

import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.vmware.poll.VMwareSessionHandler;

import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class FailedPDBackgroundActions implements Runnable
{
    /**
     * Target name: a device, report server, interface or URL depending on actionLevel; when left
     * null, run() fills it from devMoID before dispatching.
     */
    String moName = null;
    /**
     * -1 means no id was given; run() gives up only when this is -1 and moName is also null.
     */
    Long devMoID = -1L;
    /**
     * Besides feeding message and property builders, the interface and URL triggers compare it
     * with DEVICE_MANAGED/DEVICE_UNMANAGED, and the monitor, interface and URL resume paths use it
     * as a MessageFormat pattern.
     */
    String reason  = null;

    /**
     * Stays null unless a protocol constructor is used; the device-protocol trigger switches on
     * it, so that level needs a protocol.
     */
    Protocols protocol = null;
    /**
     * Defaults to true; the report-server trigger uses it only in its log lines.
     */
    boolean onlyReportedMonitors = true;
    /**
     * Selects the trigger in run(); a value matching none of the cases makes run() log and return
     * without acting.
     */
    int actionLevel = -1;
    /**
     * Action code; -1, left by the credential constructor, matches none of the action cases.
     */
    int actionToDo = -1;

    /**
     * Set only by the two monitor-level constructors, together with policyName, to pick the
     * grouped PDs.
     */
    String monitorName = null;
    String policyName = null;
    /**
     * Input for the credential-level trigger only, which ignores a null or empty map.
     */
    Map actionProps = null;
    /**
     * -1 unless the seven-argument constructor is used; the report-server trigger checks it
     * against PARENT_UNMANAGED to choose the disable and enable paths.
     */
    int status = -1;
    /**
     * Audit properties passed through only on the PARENT_UNMANAGED branches of the report-server
     * trigger.
     */
    Properties auditProps = null;

    /**
     * Device-level job by name; the action comes from the resume-poll preference at construction
     * time, not when run.
     */
    public FailedPDBackgroundActions(String deviceName, String reason)
    {
        this.moName = deviceName;
        this.reason = reason;
        this.actionLevel = FailedPDConstants.DEVICE_LEVEL;
        this.actionToDo =    FailedPDUtil.getResumePollPreference();
        Thread.dumpStack();

    }
    /**
     * Same as the name-based device constructor, but the name is looked up from the id in run().
     */
    public FailedPDBackgroundActions(Long devMoID, String reason)
    {
        this.devMoID = devMoID;
        this.reason = reason;
        this.actionLevel = FailedPDConstants.DEVICE_LEVEL;
        this.actionToDo =   FailedPDUtil.getResumePollPreference();

    }


    /**
     * Takes any level with an explicit action, so with the credential constructor it is one of the
     * only two ways to reach the interface and URL levels, where deviceName carries the interface
     * or URL name.
     */
    public FailedPDBackgroundActions(String deviceName, int actionLevel,  int actionToDo, String reason)
    {
        this.moName = deviceName;
        this.reason = reason;
        this.actionLevel = actionLevel;
        this.actionToDo = actionToDo;
    }


    //Test Credential and Resume the suspended PDs of particular  device and protocol
    public FailedPDBackgroundActions(String deviceName, Protocols protocol, String reason)
    {
        this.moName = deviceName;
        this.reason = reason;
        this.protocol = protocol;
        this.actionLevel = FailedPDConstants.DEVICE_PROTOCOL_LEVEL;
        this.actionToDo =   FailedCredentialUtil.getCredBasedResumePreference();

    }

    //Test Credential and Resume the suspended PDs of particular  device and protocol
    public FailedPDBackgroundActions(String deviceName, Protocols protocol, int actionToDo, String reason)
    {
        this.moName = deviceName;
        this.reason = reason;
        this.protocol = protocol;
        this.actionLevel = FailedPDConstants.DEVICE_PROTOCOL_LEVEL;
        this.actionToDo = actionToDo;
    }

    //Test Credential and Resume the suspended PDs of particular  device and protocol
    public FailedPDBackgroundActions(Long devMoID, Protocols protocol, String reason)
    {
        this.devMoID = devMoID;
        this.reason = reason;
        this.protocol = protocol;
        this.actionLevel = FailedPDConstants.DEVICE_PROTOCOL_LEVEL;
        this.actionToDo =   FailedCredentialUtil.getCredBasedResumePreference();

    }

    //Test Credential and Resume the suspended PDs of particular  device and protocol
    public FailedPDBackgroundActions(Long devMoID, Protocols protocol, int actionToDo, String reason)
    {
        this.devMoID = devMoID;
        this.reason = reason;
        this.protocol = protocol;
        this.actionLevel = FailedPDConstants.DEVICE_PROTOCOL_LEVEL;
        this.actionToDo = actionToDo;
    }


    //Test Credential and Resume the suspended PDs of particular RS and protocol
    public FailedPDBackgroundActions(String reportServer, Protocols protocol, boolean onlyReportedMonitors, String reason)
    {
        this.moName = reportServer;
        this.reason = reason;
        this.protocol = protocol;
        this.onlyReportedMonitors = onlyReportedMonitors;
        this.actionLevel = FailedPDConstants.REPORT_SERVER_LEVEL;
        this.actionToDo =   FailedCredentialUtil.getCredBasedResumePreference();

    }

    //for credentials case
    public FailedPDBackgroundActions(String deviceName, Map actionProps, int actionLevel)
    {
        this.moName = deviceName;
        this.actionProps = actionProps;
        this.actionLevel = actionLevel;
    }

   //Test Credential and Resume the suspended PDs of particular RS and protocol
    public FailedPDBackgroundActions(Long reportServerMoid, Protocols protocol, boolean onlyReportedMonitors, String reason)
    {
        this.devMoID = reportServerMoid;
        this.reason = reason;
        this.protocol = protocol;
        this.onlyReportedMonitors = onlyReportedMonitors;
        this.actionLevel = FailedPDConstants.REPORT_SERVER_LEVEL;
        this.actionToDo =   FailedCredentialUtil.getCredBasedResumePreference();

    }


     //Test Credential and Resume the suspended PDs of particular RS and protocol
    public FailedPDBackgroundActions(Long reportServerMoid, Protocols protocol,boolean onlyReportedMonitors, int actionToDo, String reason)
    {
        this.devMoID = reportServerMoid;
        this.reason = reason;
        this.protocol = protocol;
        this.onlyReportedMonitors = onlyReportedMonitors;
        this.actionLevel = FailedPDConstants.REPORT_SERVER_LEVEL;
        this.actionToDo = actionToDo;
    }

    //Act on the suspended PDs of a particular policy and monitor of a device
    public FailedPDBackgroundActions(String deviceName, String policyName, String monitorName, int actionToDo, String reason)
    {
        this.moName = deviceName;
        this.reason = reason;
        this.policyName = policyName;
        this.monitorName = monitorName;
        this.actionLevel = FailedPDConstants.MONITOR_LEVEL;
        this.actionToDo = actionToDo;
    }

    //Act on the suspended PDs of a particular policy and monitor of a device
    public FailedPDBackgroundActions(String deviceName, String policyName, String monitorName, Protocols protocol, String reason)
    {
        this.moName = deviceName;
        this.reason = reason;
        this.policyName = policyName;
        this.monitorName = monitorName;
        this.protocol = protocol;
        this.actionLevel = FailedPDConstants.MONITOR_LEVEL;
        this.actionToDo =   FailedPDUtil.getResumePollPreference();

    }


    //Test Credential and Resume the suspended PDs of particular RS and protocol
    public FailedPDBackgroundActions(String reportServer, Protocols protocol, boolean onlyReportedMonitors,int actionToDo, String reason)
    {
        this.moName = reportServer;
        this.reason = reason;
        this.protocol = protocol;
        this.onlyReportedMonitors = onlyReportedMonitors;
        this.actionLevel = FailedPDConstants.REPORT_SERVER_LEVEL;
        this.actionToDo = actionToDo;

    }
    //Test Credential and Resume the suspended PDs of particular RS and protocol based on the status
   public FailedPDBackgroundActions(String reportServer, Protocols protocol, boolean onlyReportedMonitors,int actionToDo, String reason,int status,Properties auditProps)
    {
        this.moName = reportServer;
        this.reason = reason;
        this.protocol = protocol;
        this.onlyReportedMonitors = onlyReportedMonitors;
        this.actionLevel = FailedPDConstants.REPORT_SERVER_LEVEL;
        this.actionToDo = actionToDo;
        this.status=status;
        this.auditProps=auditProps;

    }

     @Override
    public void run()
     {
         // Timestamp, target, level and action in the thread name let a thread dump identify the
         // job; for id-based jobs moName is still null here because the lookup comes next.
         Thread.currentThread().setName("DC_WatchDog_Actions :: "+ FailedPDUtil.uiDateFrmt.format(new Date())+ " :: "+moName+"::"+actionLevel+"::"+actionToDo);
         // The Long id is unboxed for the comparison with -1; the resolved name then replaces the
         // null moName for every trigger below.
         if(moName  == null && devMoID != -1) { moName = MODBUtil.getInstance().getMONameForId(devMoID); }
         else if (moName  == null && devMoID == -1) {
          FailedPDLogger.printLog(1, "BackgroundAction :: moName and moid is not set, hence returning");
             return;
         }   //NO I18N

         FailedPDLogger.printLog(4, "BackgroundAction :: moName:"+moName+",actionLevel:"+actionLevel+",actionToDo:"+actionToDo);   //NO I18N
         // Each level maps to one trigger; unknown levels fall out of the switch with nothing
         // done.
         switch (actionLevel) {
             case FailedPDConstants.DEVICE_LEVEL: triggerDeviceLevelAction(moName); break;
             case FailedPDConstants.DEVICE_PROTOCOL_LEVEL: triggerDeviceVsProtocolLevelAction(moName, protocol); break;
             case FailedPDConstants.MONITOR_LEVEL: triggerIndividualPDLevelAction(moName, policyName, monitorName); break;
             case FailedPDConstants.REPORT_SERVER_LEVEL: triggerReportServerVsProtocolLevelAction(moName, protocol, onlyReportedMonitors); break;
             case FailedPDConstants.INTERFACE_LEVEL: triggerInterfaceLevelAction(moName); break;
             case FailedPDConstants.URL_LEVEL: triggerURLLevelAction(moName); break;
             case FailedPDConstants.CREDENTIAL_LEVEL: triggerCrecentialLevelAction(moName, actionProps); break;
         }
     }

    public void triggerDeviceLevelAction(String deviceName)
    {
        try {
             Vector<Long> failedPDs = null;
             if(FailedPDConstants.isAdditionalLog) { FailedPDLogger.printAdditionalLog(1, "BackgroundAction :: DeviceLevel :: "+deviceName+",actionToDo::"+actionToDo+", DeviceLevalFailure::"+ FailedPDCacheHandler.isFailedMOsCacheContains(deviceName)); }   //NO I18N

            // The test and enable actions act only when the device is in the failed-MO cache;
            // suspend acts regardless.
            switch (actionToDo){
                case FailedPDConstants.TEST_THEN_ENABLE:
                    if (FailedPDCacheHandler.isFailedMOsCacheContains(deviceName)){
                        // Only the device's failed PDs are fetched here, then tested and updated
                        // in bulk.
                        failedPDs = FailedPDDBUtil.getInstance().getFailedPDsOfaDevice(deviceName);
                        FailedPDUtil.getInstance().processBulkOperations(failedPDs, FailedPDConstants.TEST_AND_UPDATE_OPERATION);}
                    break;
               case FailedPDConstants.ENABLE_IMMEDIATELY:
                  if (FailedPDCacheHandler.isFailedMOsCacheContains(deviceName)){
                        failedPDs = FailedPDDBUtil.getInstance().getFailedPDsOfaDevice(deviceName);
                            // Resumes at low priority with message strings built from the action,
                            // protocol and reason.
                            FailedPDUtil.getInstance().resumePDsInBulk(failedPDs, FailedPDConstants.LOW_PRIORITY, FailedPDUtil.getInstance().getMessageStrings(actionToDo, protocol, reason, true));
                 }
                 break;
                case FailedPDConstants.SUSPEND_IMMEDIATELY:
                    // Suspend targets every PD of the device, not just failed ones, using the
                    // default suspend properties for this action.
                    failedPDs = FailedPDDBUtil.getInstance().getPDsOfaDevice(deviceName);
                    FailedPDUtil.getInstance().processBulkOperations(failedPDs, FailedPDConstants.SUSPEND_OPERATION, FailedPDUtil.getInstance().getDefaultSuspendProperties(actionToDo, protocol, reason));
                    break;
            }
        }
        catch(Exception ex) { FailedPDLogger.printErr(1, "BackgroundAction :: Exception :: DeviceLevel :: "+deviceName+"::"+actionToDo+", Error::"+ex.getMessage(), ex); }    //NO I18N
    }

    public void triggerDeviceVsProtocolLevelAction(String deviceName, Protocols protocol)
    {
        try {
            // The VMware, Xen and Prism-style API protocols are treated as report-server scope
            // with the device name as the report server, and they return before the credential
            // follow-up below.
            switch(protocol) {
                case PRISMAPI :
                case VIWEBSERVICE :
                case VIWMI :
                case XENSERVICE :
                    triggerReportServerVsProtocolLevelAction(deviceName, protocol, onlyReportedMonitors);
                    return;
                default:
                    Vector<Long> failedPDs = null;
                    boolean isCredentialActionsTaken = false;
                    switch (actionToDo) {
                        // Suspend and disable both fetch all PDs of the device for this protocol
                        // and share the default suspend properties; only the bulk operation code
                        // differs.
                        case FailedPDConstants.SUSPEND_IMMEDIATELY:    //Disable ALL the PDs of a particular device of certain protocol
                            failedPDs = FailedPDDBUtil.getInstance().getPDsOfaDeviceAndProtocol(deviceName, protocol);
                            FailedPDUtil.getInstance().processBulkOperations(failedPDs, FailedPDConstants.SUSPEND_OPERATION, FailedPDUtil.getInstance().getDefaultSuspendProperties(actionToDo, protocol, reason));
                            break;
                        case FailedPDConstants.DISABLE_IMMEDIATELY:
                            failedPDs = FailedPDDBUtil.getInstance().getPDsOfaDeviceAndProtocol(deviceName, protocol);
                            FailedPDUtil.getInstance().processBulkOperations(failedPDs, FailedPDConstants.DISABLE_OPERATION, FailedPDUtil.getInstance().getDefaultSuspendProperties(actionToDo, protocol, reason));
                            break;
                        case FailedPDConstants.TEST_THEN_ENABLE:
                            // The test and enable actions fetch only the failed PDs for the device
                            // and protocol; the extra log records the count, or "null" when
                            // nothing came back.
                            failedPDs = FailedPDDBUtil.getInstance().getFailedPDsOfaDeviceAndProtocol(deviceName, protocol);
                            if(FailedPDConstants.isAdditionalLog) { FailedPDLogger.printAdditionalLog(1, "BackgroundAction :: DevProtocolLevel :: "+deviceName+"::"+protocol.getValue()+"::"+actionToDo+"-Test_Enable, FPDs count::"+(failedPDs == null ? "null" : failedPDs.size())); }   //NO I18N
                            FailedPDUtil.getInstance().processBulkOperations(failedPDs, FailedPDConstants.TEST_AND_UPDATE_OPERATION);
                            break;
                        case FailedPDConstants.ENABLE_IMMEDIATELY:
                            failedPDs = FailedPDDBUtil.getInstance().getFailedPDsOfaDeviceAndProtocol(deviceName, protocol);
                            if(FailedPDConstants.isAdditionalLog) { FailedPDLogger.printAdditionalLog(1, "BackgroundAction :: DevProtocolLevel :: "+deviceName+"::"+protocol.getValue()+"::"+actionToDo+"-Enable_Immdiate, FPDs count::"+(failedPDs == null ? "null" : failedPDs.size())); }   //NO I18N
                            FailedPDUtil.getInstance().resumePDsInBulk(failedPDs, FailedPDConstants.LOW_PRIORITY, FailedPDUtil.getInstance().getMessageStrings(actionToDo, protocol, reason, true));
                            break;
                        case FailedPDConstants.TEST_CRED_AND_NOTIFY:
                        // The five credential actions hand the whole decision to testCredential
                        // and set the flag so the follow-up check below is skipped.
                        case FailedPDConstants.TEST_CRED_AND_ENABLE:
                        case FailedPDConstants.TEST_CRED_THEN_TEST_AND_ENABLE:
                        case FailedPDConstants.TEST_CRED_AND_SUSPEND:
                        case FailedPDConstants.TEST_CRED_AND_DISABLE:
                            if(FailedPDConstants.isAdditionalLog) { FailedPDLogger.printAdditionalLog(1, "BackgroundAction :: DevProtocolLevel :: "+deviceName+"::"+protocol.getValue()+"::"+actionToDo+"-Credential_Test"); }   //NO I18N
                            FailedCredentialUtil.getInstance().testCredential(deviceName, protocol, actionToDo, reason);
                            isCredentialActionsTaken = true;
                            break;
                    }
                    // Runs after every non-credential action, including action codes that match no
                    // case, so credential-test follow-ups still happen for this device and
                    // protocol.
                    if(!isCredentialActionsTaken) FailedCredentialUtil.getInstance().checkAndDoCredentialTestActions(deviceName, protocol, actionToDo, reason);
            }
        }
        catch(Exception ex) { FailedPDLogger.printErr(1, "BackgroundAction :: Exception :: DevProtocolLevel :: "+deviceName+"::"+protocol.getValue()+"::"+actionToDo+", Error::"+ex.getMessage(), ex); }    //NO I18N
    }

    public void triggerReportServerVsProtocolLevelAction(String reportServer, Protocols protocol, boolean onlyReportedMonitors)
    {
        try {
            Vector<Long> failedPDs = null;
            boolean isCredentialActionsTaken = false;
            switch (actionToDo){
                case FailedPDConstants.SUSPEND_IMMEDIATELY:    //Disable ALL the PDs of a particular report server of certain protocol
                    // Suspend uses the lookup without status, while disable and enable-immediately
                    // pass status; test-then-enable does not.
                    failedPDs = FailedPDDBUtil.getInstance().getPDsOfaReportServer(reportServer, protocol);
                    FailedPDUtil.getInstance().processBulkOperations(failedPDs, FailedPDConstants.SUSPEND_OPERATION, FailedPDUtil.getInstance().getDefaultSuspendProperties(actionToDo, protocol, reason));
                    break;
               case FailedPDConstants.DISABLE_IMMEDIATELY:
                    failedPDs = FailedPDDBUtil.getInstance().getPDsOfaReportServer(reportServer, protocol,status);
                    // For a PARENT_UNMANAGED parent, the caller's auditProps and the status go to
                    // the bulk disable instead of the default suspend properties.
                    if(status == FailedPDConstants.PARENT_UNMANAGED){
                        FailedPDUtil.getInstance().processBulkOperations(failedPDs, FailedPDConstants.DISABLE_OPERATION,auditProps,status);
                        if(protocol== Protocols.VIWEBSERVICE){
                            // Disabling a VMware web-service report server's PDs also drops its
                            // cached VMware sessions via VMwareSessionHandler.
                            VMwareSessionHandler.getInstance().clearServerSessions(reportServer);
                        }
                    } else {
                        FailedPDUtil.getInstance().processBulkOperations(failedPDs, FailedPDConstants.DISABLE_OPERATION, FailedPDUtil.getInstance().getDefaultSuspendProperties(actionToDo, protocol, reason));
                    }
                    break;
                case FailedPDConstants.TEST_THEN_ENABLE:
                    failedPDs = FailedPDDBUtil.getInstance().getFailedPDsOfaReportServer(reportServer, protocol);
                    if(FailedPDConstants.isAdditionalLog) { FailedPDLogger.printAdditionalLog(1, "BackgroundAction :: ReportServVsProLevel :: "+reportServer+"::"+protocol.getValue()+"::"+onlyReportedMonitors+"::"+actionToDo+"-Test_Enable, FPDs count::"+(failedPDs == null ? "null" : failedPDs.size())); }   //NO I18N
                    FailedPDUtil.getInstance().processBulkOperations(failedPDs, FailedPDConstants.TEST_AND_UPDATE_OPERATION);
                    break;
                case FailedPDConstants.ENABLE_IMMEDIATELY:
                    failedPDs = FailedPDDBUtil.getInstance().getFailedPDsOfaReportServer(reportServer, protocol,status);
                    if(FailedPDConstants.isAdditionalLog) { FailedPDLogger.printAdditionalLog(1, "BackgroundAction :: ReportServVsProLevel :: "+reportServer+"::"+protocol.getValue()+"::"+onlyReportedMonitors+"::"+actionToDo+"-Enable_Immidiate, FPDs count::"+(failedPDs == null ? "null" : failedPDs.size())); }   //NO I18N
                    // With PARENT_UNMANAGED the PDs are enabled as a bulk operation with
                    // auditProps; otherwise they are resumed at low priority with built message
                    // strings.
                    if( status ==  FailedPDConstants.PARENT_UNMANAGED){
                        FailedPDUtil.getInstance().processBulkOperations(failedPDs,FailedPDConstants.ENABLE_OPERATION,auditProps);
                    } else{
                        FailedPDUtil.getInstance().resumePDsInBulk(failedPDs, FailedPDConstants.LOW_PRIORITY, FailedPDUtil.getInstance().getMessageStrings(actionToDo, protocol, reason, true));
                    }
                    break;
                case FailedPDConstants.TEST_CRED_AND_NOTIFY:
                case FailedPDConstants.TEST_CRED_AND_ENABLE:
                case FailedPDConstants.TEST_CRED_THEN_TEST_AND_ENABLE:
                case FailedPDConstants.TEST_CRED_AND_SUSPEND:
                case FailedPDConstants.TEST_CRED_AND_DISABLE:
                    if(FailedPDConstants.isAdditionalLog) { FailedPDLogger.printAdditionalLog(1, "BackgroundAction :: ReportServVsProLevel :: "+reportServer+"::"+protocol.getValue()+"::"+onlyReportedMonitors+"::"+actionToDo+"-Credential_Test"); }   //NO I18N
                    // The credential actions test the report server's credential for this protocol
                    // and set the flag so the follow-up check is skipped.
                    FailedCredentialUtil.getInstance().testCredential(reportServer, protocol, actionToDo, reason);
                    isCredentialActionsTaken = true;
                    break;
            }
            // As at device-protocol level, every other action code, including unmatched ones, is
            // followed by the credential-test check.
            if(!isCredentialActionsTaken) FailedCredentialUtil.getInstance().checkAndDoCredentialTestActions(reportServer, protocol, actionToDo, reason);
        }
        catch(Exception ex) { FailedPDLogger.printErr(1, "BackgroundAction :: Exception :: ReportServVsProLevel :: "+reportServer+"::"+protocol.getValue()+"::"+actionToDo+", Error::"+ex.getMessage(), ex); }    //NO I18N
    }

    public void triggerIndividualPDLevelAction(String deviceName, String policyName, String monitorName)
    {
        try {
            // The PDs grouped under this device, policy and monitor; a null result leaves pollIDs
            // null, and the method returns below.
            Vector<PolledData> groupedPDs = FailedPDUtil.getInstance().getPolleddataProps(deviceName, policyName, monitorName);
            List<Long> pollIDs = null;
            Long pollId = null;
            if(groupedPDs != null) {
                pollIDs = new Vector<>();
                for(PolledData eachPD : groupedPDs) {
                    pollId = eachPD.getId();
                    // Keeps only PDs that are currently suspended and not in the skip cache; for
                    // PDs 11, 12 and 13, with 12 in the skip cache and 13 not suspended, pollIDs
                    // becomes [11].
                    if(!FailedPDCacheHandler.isPDstoSkipContains(pollId) && FailedPDCacheHandler.getSuspendedPds().containsKey(pollId)) {
                        pollIDs.add(pollId);
                    }
                }
            }
            if(FailedPDConstants.isAdditionalLog) { FailedPDLogger.printAdditionalLog(1, "BackgroundAction :: PDLevel :: "+deviceName+"::"+policyName+"::"+monitorName+"::"+actionToDo+", pollIDs ::"+pollIDs); }   //NO I18N
            // Nothing to act on when no matching suspended PD remains, so neither action runs.
            if(pollIDs == null || pollIDs.isEmpty()) {
                if(FailedPDConstants.isAdditionalLog) { FailedPDLogger.printAdditionalLog(1, "BackgroundAction :: PDLevel :: Process Skipped due to empty or null of  "+pollIDs); }   //NO I18N
                return;
            }
            switch (actionToDo){
                case FailedPDConstants.TEST_THEN_ENABLE:
                    // Test-then-enable updates the PDs' times in the suspended cache for a
                    // test-and-update pass instead of resuming them at once.
                    FailedPDUtil.getInstance().updateTimeInSuspendedCacheInBulk(pollIDs, FailedPDConstants.TEST_AND_UPDATE_OPERATION);
                    break;
                case FailedPDConstants.ENABLE_IMMEDIATELY:
                    // reason is the MessageFormat pattern: a {0} in it receives the localized
                    // "poll resumed" text, and MessageFormat quoting rules apply to any
                    // apostrophes in it.
                    FailedPDUtil.getInstance().resumePDsInBulk(pollIDs, FailedPDConstants.LOW_PRIORITY, MessageFormat.format(reason, NmsUtil.GetString("opm.perf.watchdog.poll.resumed")));
                    break;
            }
        }
        catch(Exception ex) { FailedPDLogger.printErr(1, "BackgroundAction :: Exception :: ReportServVsProLevel :: "+deviceName+"::"+(protocol == null ? null : protocol.getValue())+"::"+policyName+"::"+monitorName+", Error::"+ex.getMessage(), ex); }    //NO I18N
    }

    public void triggerInterfaceLevelAction(String interfaceName)
    {
        try {
            // Interface handling is switched off by this flag, in which case no lookup or action
            // happens.
            if(!FailedPDConstants.handleInterfaceFailures) {
                if(FailedPDConstants.isAdditionalLog) { FailedPDLogger.printAdditionalLog(1, "BackgroundAction :: InterfaceLevel :: Process Skipped as handleInterfaceFailures is set to false"); }   //NO I18N
                return;
            }
            // One poll id for the interface; null or -1 means there is no failed PD to act on.
            Long failedIntfPD = FailedPDDBUtil.getInstance().getFailedPDsOfanInterface(interfaceName);
            if(FailedPDConstants.isAdditionalLog) { FailedPDLogger.printAdditionalLog(1, "BackgroundAction :: InterfaceLevel :: "+interfaceName+"::"+actionToDo+", failedIntfPD::"+failedIntfPD); }   //NO I18N
            if(failedIntfPD == null || failedIntfPD == -1 || FailedPDCacheHandler.isPDstoSkipContains(failedIntfPD)) {
                if(FailedPDConstants.isAdditionalLog) { FailedPDLogger.printAdditionalLog(1, "BackgroundAction :: InterfaceLevel :: Process Skipped due to "+failedIntfPD+" not exist / exist in skip cache"); }   //NO I18N
                return;
            }
            // Manage and unmanage reasons bypass actionToDo: the PD's properties are updated with
            // true for managed and false for unmanaged, and the method returns.
            if(FailedPDConstants.DEVICE_MANAGED.equals(reason)  || FailedPDConstants.DEVICE_UNMANAGED.equals(reason))
            {
                FailedPDUtil.getInstance().updateFailedInterfaceManageUnManageProps(failedIntfPD, FailedPDConstants.DEVICE_MANAGED.equals(reason), null);
                return;
            }
            switch (actionToDo){
                case FailedPDConstants.TEST_THEN_ENABLE:
                    // Test-then-enable only reschedules the PD, pushing its suspended time by
                    // allowNextPollAfterInMS, and only if it is still in the suspended cache.
                    if(FailedPDCacheHandler.suspendedPDs.containsKey(failedIntfPD)) {
                        FailedPDUtil.getInstance().updateSuspendedTime(failedIntfPD, FailedPDConstants.allowNextPollAfterInMS);
                    }
                    break;
                case FailedPDConstants.ENABLE_IMMEDIATELY:
                    // Resumes this one PD at low priority, with reason formatted as at monitor
                    // level.
                    FailedPDUtil.getInstance().resumeFailedPD(failedIntfPD, FailedPDConstants.LOW_PRIORITY, MessageFormat.format(reason, NmsUtil.GetString("opm.perf.watchdog.poll.resumed")));
                    break;
            }
        }
        catch(Exception ex) { FailedPDLogger.printErr(1, "BackgroundAction :: Exception :: InterfaceLevel :: "+interfaceName+"::"+actionToDo+", Error::"+ex.getMessage(), ex); }    //NO I18N
    }


     public void triggerURLLevelAction(String urlName)
    {
        try {
            // Unlike the interface trigger, no handleInterfaceFailures check gates URL handling;
            // null or -1 from the lookup means no failed URL PD.
            Long failedURL = FailedPDDBUtil.getInstance().getFailedPDsOfanURL(urlName);
            if(FailedPDConstants.isAdditionalLog) { FailedPDLogger.printAdditionalLog(1, "BackgroundAction :: URLLevel :: "+urlName+"::"+actionToDo+", failedURLPD::"+failedURL); }   //NO I18N
            if(failedURL == null || failedURL == -1 || FailedPDCacheHandler.isPDstoSkipContains(failedURL)) {
                if(FailedPDConstants.isAdditionalLog) { FailedPDLogger.printAdditionalLog(1, "BackgroundAction :: URLLevel :: Process Skipped due to "+failedURL+" not exist or exist in skip cache"); }   //NO I18N
                return;
            }
            if(FailedPDConstants.DEVICE_MANAGED.equals(reason)  || FailedPDConstants.DEVICE_UNMANAGED.equals(reason))
            {
                // Manage and unmanage reasons reuse the interface property update for the URL's PD
                // and skip actionToDo.
                FailedPDUtil.getInstance().updateFailedInterfaceManageUnManageProps(failedURL, FailedPDConstants.DEVICE_MANAGED.equals(reason), null);
                return;
            }
            switch (actionToDo){
                case FailedPDConstants.TEST_THEN_ENABLE:
                    // Reschedules the URL PD by allowNextPollAfterInMS only while it is in the
                    // suspended cache.
                    if(FailedPDCacheHandler.suspendedPDs.containsKey(failedURL)) {
                        FailedPDUtil.getInstance().updateSuspendedTime(failedURL, FailedPDConstants.allowNextPollAfterInMS);

                    }
                    break;
                case FailedPDConstants.ENABLE_IMMEDIATELY:
                    // Resumes the single URL PD at low priority, with reason used as the
                    // MessageFormat pattern.
                    FailedPDUtil.getInstance().resumeFailedPD(failedURL, FailedPDConstants.LOW_PRIORITY, MessageFormat.format(reason, NmsUtil.GetString("opm.perf.watchdog.poll.resumed")));
                    break;

            }
        }
        catch(Exception ex) { FailedPDLogger.printErr(1, "BackgroundAction :: Exception :: URLLevel :: "+urlName+"::"+actionToDo+", Error::"+ex.getMessage(), ex); }    //NO I18N
    }


  private void triggerCrecentialLevelAction(String deviceName, Map actionProps)
    {
        // An absent or empty property map means there is nothing to act on; this trigger has no
        // try block, so an exception from the credential call leaves run() uncaught.
        if(actionProps == null || actionProps.isEmpty()) return;
        FailedCredentialUtil.getInstance().testCredentialResultBasedAction(deviceName, actionProps);

      }
}
