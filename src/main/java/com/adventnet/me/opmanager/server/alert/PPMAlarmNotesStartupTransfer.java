/*
 * Sends alarm notes from this server to the central server on a background thread, but only when
 * the last successful patch build is below migrationBuildNumberForNotes and the server role is 2
 * or this is a collector. syncNotes starts the thread, and syncNotesWithCentral chooses the path.
 * One path pages through AlertNotes joined to their alerts and to RecentAlertNotes, sending each
 * page. In the MSP edition it instead deletes the matching AlertNotes rows from the database and
 * sends the ANNOTATION rows in one batch. All three queries skip the same alert categories and
 * notes written by System, so a change to that filter belongs in each of them.
 */
package com.adventnet.me.opmanager.server.alert;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nfaee.util.CriticalDataSender;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;

import java.util.Iterator;
import java.util.Properties;

public class PPMAlarmNotesStartupTransfer {

    /**
     * Set by the first syncNotes call. While it is non-null, later calls on the same instance
     * start nothing, so an instance runs the transfer at most once.
     */
    private Thread dumpNotesThread = null;
    /**
     * buildCheckForMigration compares the last successful patch build against this value, and the
     * transfer runs only when that build is lower.
     */
    private static int migrationBuildNumberForNotes = 126115;

    public PPMAlarmNotesStartupTransfer() {
    }

    public void syncNotes() {
        if (dumpNotesThread == null) {
            Runnable runnableObj = ( ) -> syncNotesWithCentral();
            dumpNotesThread = new Thread(runnableObj);
            dumpNotesThread.start();
        }
    }

    private void syncNotesWithCentral() {
        try{
            if(!buildCheckForMigration()){
                return;
            }
            // Continues only when the server role is 2 or this is a collector. The same role test
            // later sends through AlarmNotesHandler for role 2 and through CriticalDataSender for
            // the collector.
            if(NmsUtil.getServerRole()!=2 && !(NFAEEUtil.getInstance().isCollectorServer())) {
                return;
            }
            OpManagerLogger.DISTOUT.log("PPMAlarmNotesStartupTransfer Started ",1);
            if(!NmsUtil.isMSPEdition){
                int notesTableSize = getAlertNotesTableSize();
                // Pages hold up to 1000 rows. Example: a count of 2500 runs three passes starting
                // at 1, 1001 and 2001, as the count drops to 1500, 500 and then -500.
                int offsetLimit = 1000;
                int startIndex = 1;
                while(notesTableSize > 0) {
                    SelectQuery notesQuery = new SelectQueryImpl(new Table("Alert"));
                    notesQuery.addSelectColumn(new Column("Alert", "*"));
                    notesQuery.addSelectColumn(new Column("AlertNotes","NOTEID","ANOTEID"));
                    notesQuery.addSelectColumn(new Column("AlertNotes","ENTITY","AENTITY"));
                    notesQuery.addSelectColumn(new Column("AlertNotes","WHO","AWHO"));
                    notesQuery.addSelectColumn(new Column("AlertNotes","NOTES","ANOTES"));
                    notesQuery.addSelectColumn(new Column("AlertNotes","CREATETIME","ACREATETIME"));
                    notesQuery.addSelectColumn(new Column("AlertNotes","MODTIME","AMODTIME"));
                    notesQuery.addSelectColumn(new Column("RecentAlertNotes","ENTITY","RECENTALERTNOTEENTITY"));
                    notesQuery.addSelectColumn(new Column("RecentAlertNotes","NOTEID","RECEENTNOTEID"));
                    notesQuery.addJoin(new Join("Alert", "AlertNotes", new String[]{"ENTITY"}, new String[]{"ENTITY"}, Join.INNER_JOIN));
                    notesQuery.addJoin(new Join("AlertNotes","RecentAlertNotes",new String[]{"NOTEID"},new String[]{"NOTEID"},Join.INNER_JOIN));
                    Criteria crit = new Criteria(new Column("Alert", "CATEGORY"), new String[]{"SelfMonitoring", "OpManager", "LogicalGroup", "Probe","Security settings"}, QueryConstants.NOT_IN);
                    crit = crit.and(new Criteria(new Column("AlertNotes", "WHO"), "System", QueryConstants.NOT_EQUAL));
                    notesQuery.setCriteria(crit);
                    notesQuery.addSortColumn(new SortColumn("AlertNotes", "MODTIME", false));
                    notesQuery.setRange(new Range(startIndex, offsetLimit));

                    DataObject dObj = DataAccess.get(notesQuery);

                    // The Alert rows only served the category filter, so they are removed from the
                    // fetched DataObject before it is sent. Nothing here writes that DataObject
                    // back to the database.
                    dObj.deleteRowsIgnoreFK("Alert",(Criteria) null);

                    if(NmsUtil.getServerRole() == 2) {
                        AlarmNotesHandler.getInstance().sendData(dObj,0);
                    }else {
                        CriticalDataSender.getInstance().informServer(dObj, "alertNotesPPM", false);
                    }

                    // Counts down by a full page even when the last page is short, and the loop
                    // ends once the count reaches zero or below.
                    notesTableSize = notesTableSize - offsetLimit;
                    startIndex = startIndex + offsetLimit;
                }
            }else if(NmsUtil.isMSPEdition){
                // Deletes the matching AlertNotes rows from the database before the ANNOTATION
                // rows are sent.
                deleteExistingNotes();
                processMSPNotesMigration();
            }
            OpManagerLogger.DISTOUT.log("PPMAlarmNotesStartupTransfer completed ",1);
        }catch (Exception ex){
            ex.printStackTrace();
            OpManagerLogger.DISTOUT.log("Exception occured in PPMAlarmNotesStartupTransfer", 1);
        }
    }

    /**
     * Loads every AlertNotes row without the category and author filters and returns the count.
     * This sets how many pages the loop asks for, so some pages may hold fewer rows or none.
     */
    private int getAlertNotesTableSize() throws Exception {
        SelectQuery notesQuery = new SelectQueryImpl(new Table("AlertNotes"));
        notesQuery.addSelectColumn(new Column("AlertNotes", "*"));
        DataObject dObj = DataAccess.get(notesQuery);
        return dObj.size("AlertNotes");
    }
    /**
     * Reads the first InstalledPatchDetails row of the SUCCESS patch details and returns true only
     * when its BUILD_NUMBER is below the threshold. With no details it returns false, and a
     * non-numeric build number throws, which the caller logs.
     */
    private boolean buildCheckForMigration()throws Exception{
        DataObject doForBuildNumber = APIDBUtil.getInstance().getInstalledPatchDetailsDO("SUCCESS");
        if (doForBuildNumber != null) {
            Row installedPatchDetails = doForBuildNumber.getFirstRow("InstalledPatchDetails");
            int previousBuildNumber = Integer.parseInt(installedPatchDetails.get("BUILD_NUMBER").toString());
            if (previousBuildNumber < migrationBuildNumberForNotes) {
                return true;
            }
        }
        return false;
    }
    /**
     * Finds AlertNotes rows joined to alerts outside the excluded categories and not written by
     * System, then deletes each one from the database with its own call.
     */
    private void deleteExistingNotes() throws Exception{

        SelectQuery migQuery = new SelectQueryImpl(new Table("Alert"));
        migQuery.addSelectColumn(new Column("Alert", "*"));
        migQuery.addSelectColumn(new Column("AlertNotes","*"));
        migQuery.addJoin(new Join("Alert", "AlertNotes", new String[]{"ENTITY"}, new String[]{"ENTITY"}, Join.INNER_JOIN));
        Criteria migCrit = new Criteria(new Column("Alert", "CATEGORY"), new String[]{"SelfMonitoring", "OpManager", "LogicalGroup", "Probe","Security settings"}, QueryConstants.NOT_IN);
        migCrit = migCrit.and(new Criteria(new Column("AlertNotes", "WHO"), "System", QueryConstants.NOT_EQUAL));
        migQuery.setCriteria(migCrit);
        DataObject migObj = DataAccess.get(migQuery);
        Iterator itr = migObj.getRows("AlertNotes");
        while(itr.hasNext()) {
            Row r = (Row) itr.next();
            DataAccess.delete(r);
        }
    }
    /**
     * Sends the filtered ANNOTATION rows, with the Alert rows removed, to AlarmNotesHandler in one
     * call. They are wrapped in Properties with an MSP-migration flag and this probe's region ID
     * as probeName, and the second argument is -1, where the role-2 path passes 0.
     */
    private void processMSPNotesMigration() throws Exception{
        SelectQuery migQuery = new SelectQueryImpl(new Table("Alert"));
        migQuery.addSelectColumn(new Column("Alert", "*"));
        migQuery.addSelectColumn(new Column("ANNOTATION","*"));
        migQuery.addJoin(new Join("Alert", "ANNOTATION", new String[]{"ENTITY"}, new String[]{"ENTITY"}, Join.INNER_JOIN));
        Criteria migCrit = new Criteria(new Column("Alert", "CATEGORY"), new String[]{"SelfMonitoring", "OpManager", "LogicalGroup", "Probe","Security settings"}, QueryConstants.NOT_IN);
        migCrit = migCrit.and(new Criteria(new Column("ANNOTATION", "WHO"), "System", QueryConstants.NOT_EQUAL));
        migQuery.setCriteria(migCrit);
        DataObject migObj = DataAccess.get(migQuery);

        migObj.deleteRowsIgnoreFK("Alert",(Criteria) null);

        Properties props = new Properties();
        props.put("isMSPMigration","true");
        props.put("probeName", NOCServerCommAPI.getInstance().getRegionID());
        props.put("probeNotesDO",migObj);
        AlarmNotesHandler.getInstance().sendData(props,-1);
    }
}
