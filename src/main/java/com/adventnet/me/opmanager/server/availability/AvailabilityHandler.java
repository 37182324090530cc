package com.adventnet.me.opmanager.server.availability;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.BadInitializeException;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.util.TimeoutException;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

/**
 *
 * This class is responsible for updating the start, not monitored
 * and end down times for the different elements( Devices, Links and other Elements).
 * Use this store these values in the Start & Hourly Temp down tables
 * This class also handles the start and end of element states.
 * Note: Use endState methods to store proper end times and to stop a state(onhold, maintenance, down)  
 */
public class AvailabilityHandler {

    private static AvailabilityHandler handle = null;
    AvailabilityScheduler availSchd = null;
    LockHandler locker = null;
    AvailabilityDataTableHandler availTableHandler = null;

    private AvailabilityHandler() {
      initialize();
    }
   
    /* The Singleton method to create the class variable.
     */
    public static synchronized AvailabilityHandler getInstance() {
        if (handle == null) {
            handle = new AvailabilityHandler();
        }
        return handle;
    }

    /*
     * The privately used initializer method
     */
    private void initialize() {
        locker = LockHandler.getInstance();
        try {
            availSchd = AvailabilityScheduler.getInstance();
            availTableHandler = AvailabilityDataTableHandler.getInstance();
        } catch (BadInitializeException bie) {
            // On failure the scheduler or table handler stays null and later calls will fail when
            // they use them.
            bie.printStackTrace();
        }
    }

    /* This method adds the AvailabilityElementID entry in the AvailabilityElementID table 
    * for each ManagedObject object(MO) in the given list.
    * Also updates the OnHoldStart start entry if the MO is in Not managed(NM) state.
    * Note : This should be called if only the MO state is not REACHABLE(UP) or UNREACHABLE(DOWN)
    * that is Not_Monitored or Not contactible.
    */
   public void addAvailabilityElement(List moList){
       Iterator it = moList.iterator();
       while(it.hasNext()){
           addAvailabilityElement((ManagedObject)it.next());
       }
   }
   /**
    * This is used to addAvailability element in Batch 
    * by reducing the number of DB calls 
    * to improve performance
    * @param moList
    */
   public void addAvailabilityElementInBatch(Vector moList){
       DataObject availDO = new WritableDataObject();
       Vector failedList = new Vector();
       
       for(int i=0;i<moList.size();i++){
           ManagedObject mObj = (ManagedObject)moList.elementAt(i);
           Long elementID = new Long(mObj.getMoID());          
           try {
               Row elmRow = new Row("AvailabilityElementID");
               elmRow.set("ELEMENTID", elementID);
               availDO.addRow(elmRow);               
               DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"Adding AvailabilityElementID in batch for the device -> "+mObj.getName());
           } catch (DataAccessException dae) {
               dae.printStackTrace();
               DefaultLogger.AVAIL_DEBUG.printErr(Level.FINE,"The given elementID is already present in AvailabilityElementID table -> " + elementID,dae);
           }
       }
       try {           
           // One database call for every element row; if it fails, the rows are added one at a time
           // and elements whose row cannot be added get no state rows, as in the single add.
           DataAccess.add(availDO);           
       } catch (DataAccessException dae) {
           dae.printStackTrace();
           DefaultLogger.AVAIL_DEBUG.printErr(Level.FINE,"Error in adding Availability ElementIDs in batch!!!!!!!!!!!!!!!!!!!!!!",dae);
           for(int k=0;k<moList.size();k++){
               ManagedObject mObjk = (ManagedObject)moList.elementAt(k);
               DataObject elmDO = new WritableDataObject();
               try {
                   Row elmRow = new Row("AvailabilityElementID");
                   elmRow.set("ELEMENTID", new Long(mObjk.getMoID()));
                   elmDO.addRow(elmRow);
                   DataAccess.add(elmDO);
               } catch (DataAccessException ex) {
                   failedList.add(mObjk);
                   DefaultLogger.AVAIL_DEBUG.printErr(Level.FINE,"The given elementID is already present in AvailabilityElementID table for the device -> "+mObjk.getName(),ex);
               }
           }
       }
       for(int j=0;j<moList.size();j++){
           ManagedObject mObj1 = (ManagedObject)moList.elementAt(j);
           if (failedList.contains(mObj1)) {
               continue;
           }
           Long elementID1 = new Long(mObj1.getMoID());
           // If the element is not managed then add an on hold start entry
           try {
               if (!mObj1.getManaged()) {
                   // Goes through the scheduler, like the not-monitored row below.
                   getInstance().startOnHold(elementID1, System.currentTimeMillis());
                   DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"Adding OnHoldStart entry in batch for the device -> "+mObj1.getName());
               }
           } catch (Exception ex) {
               DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"Error in adding the MOID: " + elementID1 + " in OnHoldStart in batch for the device -> "+mObj1.getName());
           }
           storeNotMonitoredState(elementID1, new Timestamp(System.currentTimeMillis()));
       }
   }

    /* This method adds the AvailabilityElementID entry in the AvailabilityElementID table 
     * using the given ManagedObject object(MO).
     * Also updates the OnHoldStart start entry if the MO is in Not managed(NM) state.
     * Note : This should be called if only the MO state is not REACHABLE(UP) or UNREACHABLE(DOWN)
     * that is Not_Monitored or Not contactible.
     */
    public void addAvailabilityElement(ManagedObject mo) {

        Long elementID = new Long(mo.getMoID());
        DataObject availDO = new WritableDataObject();
        try {
            Row elmRow = new Row("AvailabilityElementID");
            elmRow.set("ELEMENTID", elementID);
            availDO.addRow(elmRow);
            DataAccess.add(availDO);
            DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"Adding AvailabilityElementID for the device -> "+mo.getName());
        } catch (DataAccessException dae) {
            System.err.println(" The given elementID " + elementID + " is already present in AvailabilityElementID table");
            DefaultLogger.AVAIL_DEBUG.printErr(Level.FINE,"The given elementID is already present in AvailabilityElementID table for the device -> "+mo.getName(),dae);
            // An element already in the table is not given any state rows again.
            return;
        }
        long currTime;
        // currTime is kept so the not-monitored row and the started state use the same instant.
        storeNotMonitoredState(elementID, new Timestamp(currTime = System.currentTimeMillis()));

        // If not monitored state then add an onhold state
        if (!mo.getManaged()) {
            startOnHold(mo.getMoID(), currTime);
         // if down state (unreachable) add device down entry
        } else if (mo.getState() == 2) {
            startDownState(mo.getMoID(), currTime);
        }
    }

    /**
     * 
     * Adds a start entry to the Down availability table, with the given start
     * date and elementID
     *  
     */
    public void startDownState(long id, long startTime) {
        lockAndStoreStartTime("DownTimeStart", id, startTime);
    }

    public void startDependentUnavailable(long id, long startTime) {
        lockAndStoreStartTime("DependentUnavailableStart", id, startTime);
    }

    public void startOnHold(long id, long startTime) {
        lockAndStoreStartTime("OnHoldStart", id, startTime);
    }

    public void startMaintenance(long id, long startTime) {
        lockAndStoreStartTime("MaintenanceStart", id, startTime);
    }

    public void startParentDown(long id, long startTime) {
        lockAndStoreStartTime("ParentDownStart", id, startTime);
    }

    /**
     * This method ends the Down state and stores the time in the
     * TempDownTimeHourly Table
     */
    public void endDownState(long id, long time) {
        lockAndStoreStateTransition(id, time, "DownTimeStart", "TempDownTimeHourly", "DownTime");
    }

    public void endDependentUnavailable(long id, long time) {
        lockAndStoreStateTransition(id, time, "DependentUnavailableStart", "TempDependentUnavailableHourly", "DependentUnavailable");
    }

    public void endOnHold(long id, long time) {
        lockAndStoreStateTransition(id, time, "OnHoldStart", "TempOnHoldHourly", "OnHold");
    }

    public void endMaintenance(long id, long time) {
        lockAndStoreStateTransition(id, time, "MaintenanceStart", "TempOnMaintenanceHourly", "OnMaintenance");
    }

    public void endParentDown(long id, long time) {
        lockAndStoreStateTransition(id, time, "ParentDownStart", "TempParentDownHourly", "ParentDown");
    }

    /**
     * In this function a new entry is added to the given start table. Passes the
     * data and this locks the element and executes the storeStartTime method
     */
    private void lockAndStoreStartTime(String startTable, final long id, final long startTime) {
        // DO this using the global schedular Thread
        availSchd.scheduleNow(new Runnable() {
            public void run() {
                Long elementID = new Long(id);
                Lock lock = null;
                try {
                    // Waits up to 5 for the per-element lock; on timeout the start row is dropped
                    // and not retried.
                    lock = locker.lock(elementID, 5);
                } catch (TimeoutException te) {
                    System.err.println("Timeout occured while trying to lock "
                            + elementID);
                    DefaultLogger.AVAIL_DEBUG.printErr(Level.FINE,"Timeout occured in lockAndStoreStartTime while trying to lock the elementid -> "+ elementID,te);
                    return;
                }

                storeStartTime(startTable, elementID, startTime);

                // Unlock the resource
                lock.unlock();
            }
        });
    }

    /**
     * This is the function which adds a entry to the start table w.r.to the
     * elmentID & starttime
     */
    private void storeStartTime(String tableName, Long elementID, long startTime) {
        // Discard the milliseconds
        startTime = (startTime / 1000) * 1000;
        DataObject startDO = new WritableDataObject();
        Row startRow = new Row(tableName);
        startRow.set("ELEMENTID", elementID);
        startRow.set("STARTTIME", new Long(startTime));
        try {
            startDO.addRow(startRow);
            DataAccess.add(startDO);
        } catch (DataAccessException dae) {
            DefaultLogger.AVAIL_DEBUG.printErr(Level.FINE,"Exception ocuured while adding a new row in "+tableName+" with elementID -> "+elementID,dae);
            dae.printStackTrace();
        }
    }

    /**
     * In this function the start entry is removed from the given start table. 
     * Passes the data and this locks the element and executes the storeStateTransition method.
     */
    private void lockAndStoreStateTransition(long id, long time, String startTable, String tempTable, String stateTable) {

        final long endTime = time;
        final String sTable = startTable;
        final String tTable = tempTable;
        final String stTable = stateTable;
        final long eID = id;

        // Do this using the global schedular Thread
        availSchd.scheduleNow(new Runnable() {
            public void run() {
                Long elementID = new Long(eID);
                Lock lock = null;
                try {
                    lock = locker.lock(elementID, 5);
                } catch (TimeoutException te) {
                    System.err.println("Timeout occured while trying to lock "
                            + elementID);
                    DefaultLogger.AVAIL_DEBUG.printErr(Level.FINE,"Timeout occured in lockAndStoreStateTransition while trying to lock the elementid -> "+ elementID,te);
                    return;
                }

                storeStateTransition(elementID, endTime, sTable, tTable, stTable);
                // Unlock the resource
                lock.unlock();
            }
        });
    }

    /**
     * Store the end time of any availability history state like Down, On Hold,
     * On Maintenance etc..
     * 
     * @param elementID
     *            ID of the element whose state time history is to be stored
     * @param time
     *            Time when the state was changed, in Milliseconds since
     *            01-01-1970
     * @param startTable
     *            Availability start table corresponding to the state which is
     *            stored
     * @param tempTable
     *            Availability Temporary table for storing down time for those
     *            hours
     * @param stateTable
     *            History table corresponding to the down state which is stored
     */
    private void storeStateTransition(Long elementID, long time, 
            String startTable, String tempTable, String stateTable) {

        Timestamp endTime = new Timestamp(time);
        // nextHour is the top of the hour following the end time, e.g. an end at 10:35:12 gives
        // 11:00:00 and prevHour 10:00:00.
        Timestamp nextHour = getHourTime(endTime);
        Timestamp prevHour = getPreviousHour(nextHour);

        // Initialize the table names
        tempTable = availTableHandler.getTableName(tempTable);
        // Logical names are mapped to physical table names; the start table is used as given.
        stateTable = availTableHandler.getTableName(stateTable);

        // first see if the DownStart time is present in the DownTimeStart and
        // remove it from there..
        // create a query to fetch the start time using the element id from the
        // table
        SelectQuery sqi = new SelectQueryImpl(new Table(startTable));
        sqi.addSelectColumn(new Column(startTable, "*"));
        sqi.addSelectColumn(new Column(tempTable, "*"));
        // Left join on the element plus the two hour stamps, so existing temp rows for the current
        // and previous hour are loaded into the same object and can be added to instead of
        // duplicated.
        sqi.addJoin(new Join(startTable, tempTable, new Criteria(new Column(
                startTable, "ELEMENTID"), new Column(tempTable, "ELEMENTID"),
                QueryConstants.EQUAL).and(new Criteria(new Column(tempTable,
                "HOURTIME"), nextHour, QueryConstants.EQUAL).or(new Criteria(
                        new Column(tempTable, "HOURTIME"), prevHour,
                        QueryConstants.EQUAL))), Join.LEFT_JOIN));
        sqi.setCriteria(new Criteria(new Column(startTable, "ELEMENTID"), elementID,
                QueryConstants.EQUAL));

        try {
            // Get all the details of the given elementID

            DataObject startDO = DataAccess.get(sqi);
            // Get the entry from the table for the given elentID

            Row startRow;
            // With no start row there is nothing to close; no history or temp row is written.
            if ((startRow = startDO.getRow(startTable)) == null) {
                DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"Improper up state update, start time not found for the elementID -> "+elementID);
                System.out.println(" Improper up state update, start time not found.. " + elementID);
                return;
            }

            // Get the starttime from the given startRow
            long startTime = ((Long) startRow.get("STARTTIME")).longValue();

            // Add new row to the down time history table and initialize with
            // elementID, startTime and endTime.
            Row stateRow = new Row(stateTable);
            stateRow.set("ELEMENTID", elementID);
            stateRow.set("STARTTIME", new Timestamp(startTime));
            stateRow.set("ENDTIME", endTime);
            stateRow.set("REASON", "");

            // Add the state row to the history table
            startDO.addRow(stateRow);
            // Now add an entry in the TempDown table about the details and the
            // current time.

            updateTempTable(elementID, startDO, startTime, endTime, nextHour,tempTable);

            // If the state started before the previous hour, also update the
            // entry for the previous hour.
            if (prevHour.getTime() > startTime) {
                // Only the previous hour's share is added here, with prevHour as the end, so a
                // state that spans the hour boundary is split between two hourly rows. Hours
                // earlier than prevHour are not written by this method.
                updateTempTable(elementID, startDO, startTime, prevHour, prevHour,tempTable);
            }

            // Delete the row from the start table
            startDO.deleteRow(startRow);

            // Clone the DO before the update
            DataObject clonedObj = (DataObject) startDO.clone();

            // Perform an atomic update to persistence
            DataAccess.update(startDO);

        } catch (DataAccessException dae) {
            dae.printStackTrace();
            DefaultLogger.AVAIL_DEBUG.printErr(Level.FINE,"Exception occured in statestoretransition function ",dae);
        }
    }

    /**
     * Updates the temporary table with the duration of states for the given hour.
     * This method updates the duration of the given state in the respective temporary stats table, using the start time, end time and hour.
     * If an entry for the hour already exists, the duration is added to it.
     * 
     * @param elementID The ElementID of the given duration
     * @param startDO The data object that holds the start entry for the given element id. 
     * @param startTime Start time of the state.
     * @param endTime End time of the state.
     * @param nextHour End of the hour for which the duration is stored.
     * @param tempTable The temporary table to be updated.
     */
    private void updateTempTable(Long elementID, DataObject startDO, long startTime, Timestamp endTime, Timestamp nextHour,String tempTable) throws DataAccessException {

        // Seconds of the state inside the hour ending at nextHour, counted from the later of the
        // hour start and the state start. Example: start 10:20:00, end 10:50:00, nextHour 11:00
        // gives 50 - 20 = 30 minutes, so 1800.
        int durationForThisHour = (int) (endTime.getTime() - Math.max(nextHour.getTime() - 3600 * 1000l, startTime)) / 1000;
        // Zero or negative durations add no row, e.g. when the state began after the end passed
        // in.
        if (durationForThisHour > 0) {

            // Create a critRow which can be used to fetch the corresponding row
            Row critRow = new Row(tempTable);
            critRow.set("ELEMENTID", elementID);
            critRow.set("HOURTIME", nextHour);
            Row tempRow = startDO.getRow(tempTable, critRow);
            // If tempRow is null which means a new entry needs to be added
            if (tempRow == null) {
                tempRow = new Row(tempTable);
                tempRow.set("ELEMENTID", elementID);
                tempRow.set("HOURTIME", nextHour);
                tempRow.set("DURATION", new Integer(durationForThisHour));
                startDO.addRow(tempRow);
            } else { // this means a row already exists
                tempRow.set("DURATION", new Integer(((Integer) tempRow.get("DURATION")).intValue() + durationForThisHour));
                startDO.updateRow(tempRow);
            }

        }
    }

    /**
     * Store the not monitored state for the elementID to TempNotMonitoredHourly table.
     * Nothing is stored if the given timestamp is exactly at the start of an hour.
     * @param timeVal Timestamp, which is used to retrieve hour time and minutes that are taken to store the result.
     * @param elementID ElementID of the row that is to be stored in temporary table. 
     */
    public void storeNotMonitoredState(final Object elementID, final Timestamp timeVal){
        // A time exactly on the hour has zero not-monitored seconds in its hour, so nothing is
        // scheduled.
        if(timeVal.getMinutes()>0 || timeVal.getSeconds()>0){
        availSchd.scheduleNow(new Runnable() {
            public void run() {
                Lock lock = null;
                
                try {
                    lock = locker.lock(elementID,5);
                } catch (TimeoutException te) {
                    DefaultLogger.AVAIL_DEBUG.printErr(Level.FINE,"Timeout occured in storeNotMoniteredState while trying to lock the elementid -> "+ elementID,te);
                    System.err.println("Timeout occured while trying to lock " + elementID);
                    return;
                }

                long endTime = timeVal.getTime();
                              //Truncates the min and seconds component and set the hour to next hour
                timeVal.setHours(timeVal.getHours()+1);
                timeVal.setMinutes(0);
                timeVal.setSeconds(0);
                timeVal.setNanos(0);
                
                //Store the difference to the TempNotMonitoredHourly table duration (currenthour-starttime) 
                Integer timeNotMonitored = new Integer((int)((endTime-(timeVal.getTime()-3600*1000l))/1000));
                DataObject notMonDO = new WritableDataObject();
                Row notMonRow = new Row(availTableHandler.getTableName("TempNotMonitoredHourly"));
                notMonRow.set("ELEMENTID", elementID);
                notMonRow.set("HOURTIME", timeVal);
                notMonRow.set("DURATION", timeNotMonitored);
                try {                    
                    notMonDO.addRow(notMonRow);
                    DataAccess.add(notMonDO);
                } catch (DataAccessException dae) {
                    DefaultLogger.AVAIL_DEBUG.printErr(Level.FINE,"Exception occured while adding a new row in TempNotMonitoredHourly for the elementid -> "+ elementID,dae);
                    dae.printStackTrace();
                } finally {
                    // Runs on both success and failure of the add; lock is set here because the
                    // timeout path returned earlier.
                    lock.unlock();
                }
                
            }
        });
    }
    }
 
    /**
     * Truncate the given time, upto the '00 minutes 00 seconds', and moves it to the next hour.
     * And returns the resultant time(Next hour).
     * @param timeVal the timestamp
     * @return next Hour as a timestamp
     */
    private Timestamp getHourTime(Timestamp timeVal) {
        Calendar cal = Calendar.getInstance();        
        cal.setTime(timeVal);
        // Goto the next hour, since we need to add records to the next hour table
        cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY) + 1);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return new Timestamp(cal.getTimeInMillis());
    }
    
    private Timestamp getPreviousHour(Timestamp nextHour){
    Timestamp prevHour = (Timestamp)nextHour.clone();
    // Timestamp rolls hour -1 back to 23:00 of the day before.
    prevHour.setHours(prevHour.getHours()-1);
    return prevHour;
    }

    
    public void releaseResources() {
        System.out.println("Release AvaiHandlerr");
        try {
            if (availSchd != null) {
                availSchd.releaseResources();
            }

            if (availTableHandler != null) {
                availTableHandler.releaseResources();
            }

            // Clearing the handle makes the next getInstance build and initialize a fresh
            // instance.
            handle = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }  
    
    public void endPreviousAvailState(int prevState, long elementId, long currTime) {
            
            // State codes 4 and 7 both close the on-hold record; other codes, including up, do
            // nothing.
            switch (prevState) {
                case 2:
                    // The element was previously down, that state is closed and stored to the DB
                    endDownState(elementId, currTime);
                    break;
                case 3:
                    // The element was previously depent unavailable, that state is closed and stored to the DB
                    endDependentUnavailable(elementId, currTime);
                    break;
                case 4:
                    // The element is on hold, that state is closed and stored to the DB
                    endOnHold(elementId, currTime);
                    break;
                case 5:
                    // The element is on mainatnance, that state is closed and stored to the DB
                    endMaintenance(elementId, currTime);
                    break;
                case 6:
                    // The element's parent device is down, that state is closed and stored to the DB
                    endParentDown(elementId, currTime);
                    break;
                case 7:
                    // Not monitored is stored as on hold
                    endOnHold(elementId, currTime);
                    break;
            }
        
    }

    public void startCurrentAvailState(int currState, long elementId, long currTime) {
        
        // Must use the same codes as endPreviousAvailState so every started state can later be
        // closed.
        switch (currState) {
            case 2:
                // The device is down, assign the down state to the new start table
                startDownState(elementId, currTime);
                break;
            case 3:
                // The element is dependent unavailable
                startDependentUnavailable(elementId, currTime);
                break;
            case 4:
                // The element is on hold
                startOnHold(elementId, currTime);
                break;
            case 5:
                // The element is on maintenance
                startMaintenance(elementId, currTime);
                break;
            case 6:
                // The element's parent device is down
                startParentDown(elementId, currTime);
                break;
            case 7:
                // On hold
                startOnHold(elementId, currTime);
                break;
        }
        
    }


}
