/*
 * Polls the Windows service states of one monitored device over WMI and raises events when a
 * service moves between running and stopped. test loads the device's Services rows with their
 * ServicesDefinition rows, builds a WMI filter on Win32_BaseService that names every stored
 * service, and passes the returned NAME/STATE table and each service's stored status to
 * checkStatusAndAddEvent. That method sorts every service into stayed-up, went-down, came-up or
 * stayed-down lists and raises events through the event API. It then writes changed STATUS values
 * back and sends a copy of the updated data object through MonitorNotifier. Stored statuses are
 * the two severity levels picked in the static block.
 */
package com.adventnet.me.opmanager.exchange;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.util.StatusMessages;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherInterface;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.severity.SeverityIterator;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * This class is used for polling Exchange server services on Windows platform
 */

public class ExchangeServicesPoller{

    private static final String SERVICES_CLASS_NAME = "Win32_BaseService";
    private static final String STATE_PROPERTY_NAME = "STATE";
    private static final String NAME = "NAME";
    private static final String RUNNING_STATE = "Running";
    private static final String STOPPED_STATE = "Stopped";
    private static final String EXCHANGE_SERVICE_DOWN = "EXCHANGE_SERVICE_DOWN";
    private static final String EXCHANGE_SERVICE_UP = "EXCHANGE_SERVICE_UP";
    /**
     * Both severities stay -1 until the static block below sets them; every status comparison in
     * this class uses them.
     */
    private static int clearSeverity = -1;
    private static int serviceDownSeverity = -1;
    /**
     * Shared event API used by generateEvent; filled by the constructor and cleared by
     * releaseResources.
     */
    private static com.adventnet.nms.eventdb.EventAPI eApi = null;
    private static ExchangeServicesPoller exchangeServicesPoller = null;
    static {
        // Running maps to the clear severity, and down maps to the level one step before clear in
        // the severity order.
        SeverityIterator iter = SeverityInfo.getInstance().getIterator();
        iter.moveToClear();
        clearSeverity =iter.getCurrent();
        serviceDownSeverity = iter.getPrevious(1);
    }

    /**
     * Blocks until NmsUtil returns the EventAPI, retrying every 100 ms, so the instance never
     * exists with a null event API.
     */
    private ExchangeServicesPoller() {
        while(eApi == null){
            eApi =(EventAPI)NmsUtil.getAPI("EventAPI");
            try{Thread.sleep(100);}catch(Exception e){}
        } 
    }
    
    /**
     * Builds the instance on the first call, and again after releaseResources has cleared it.
     */
    public static ExchangeServicesPoller getInstance(){
        if(exchangeServicesPoller == null){
            exchangeServicesPoller = new ExchangeServicesPoller();
        }
        return exchangeServicesPoller;
    }
    
    /**
     *This methos will do the polling and generate the events if required
     */
    
    public boolean test(OpManagerObject opmObj, Vector evtVect) {
        // True means no polled service is down, so the caller may clear; it stays true when the
        // device has no services or when an exception is caught.
        boolean needClear = true;
        try{
            DataObject exchangeServicesDO = getExchangeServicesForDevice(opmObj.getName());
            // A device with no Services rows has nothing to poll.
            if(!exchangeServicesDO.containsTable("Services")){
                return needClear;
            }
            HRDetails hrd = HostResourceAPI.getInstance().getHRDetails(opmObj.getName());
            String hostIP = APIUtil.getInstance().getPollUsing(opmObj.getName(), true);
            // The order matters, because checkStatusAndAddEvent reads column 0 as the service name
            // and column 1 as its state.
            ArrayList variableColumns = new ArrayList();
            variableColumns.add(NAME);
            variableColumns.add(STATE_PROPERTY_NAME);
            String criteria = "";
            HashMap serviceStatusMap = new HashMap(); 
            String condition = "";
            Iterator esdIte = exchangeServicesDO.getRows("Services");
            while(esdIte.hasNext()){
                Row esdRow = (Row)esdIte.next();
                // The definition row joined to this Services row supplies the service name used as
                // both the map key and the WMI filter value.
                Row snRow = exchangeServicesDO.getFirstRow("ServicesDefinition", esdRow);
                String serviceName = (String)snRow.get("SERVICENAME");
                Integer serviceStatus = (Integer)esdRow.get("STATUS");
                serviceStatusMap.put(serviceName, serviceStatus);
                // For services A and B the filter becomes NAME='A' OR NAME='B'.
                criteria = criteria + condition + NAME + "='" + serviceName + "'" ;
                condition = " OR ";
            }
            // An empty filter means no rows were read, so no WMI query is made.
            if(criteria.trim().length() == 0){
                return needClear;
            }
            Properties dataFetchProps = WMIDataFetcherUtil.getDataFetcherProps(hostIP, hrd,null,SERVICES_CLASS_NAME, variableColumns, criteria);
            WMIDataFetcherInterface wmiDFInterface = WMIDataFetcherUtil.getWMIDataFetcherInterface();
            DefaultTableModel wmiOpTableModel = wmiDFInterface.getWMIDataAsTableModel(dataFetchProps);
            dataFetchProps = null;
            hrd =null;
            needClear = checkStatusAndAddEvent(opmObj, evtVect, wmiOpTableModel, serviceStatusMap, exchangeServicesDO);
        }catch(Exception e){e.printStackTrace();}
        
        return needClear;
    }
    
    /**
     *This methos will check the exchangeServices and generate an event if required. It needs the opmObj, DataObject representing the Services, 
     *TableModel representing the service details polled using WMI and the previous status of each service.
     */

    private boolean checkStatusAndAddEvent(OpManagerObject opmObj, Vector evtVect, DefaultTableModel wmiOpTableModel, HashMap serviceStatusMap, DataObject exchangeServicesDO) {
        // Each service's display name goes into one of four lists, each entry ending in ", ". Its
        // alarm code, such as EXCHANGE_SERVICE_DOWN_ followed by the definition id, goes into the
        // matching code list with a trailing comma.
        boolean needClear = true;
        try{
            StringBuffer servicesStayedDown = new StringBuffer();
            StringBuffer servicesStayedUp = new StringBuffer();
            StringBuffer servicesWentDown = new StringBuffer();
            StringBuffer servicesCameUp = new StringBuffer();
                
            StringBuffer servicesStayedDownAC = new StringBuffer();
            StringBuffer servicesStayedUpAC = new StringBuffer();
            StringBuffer servicesWentDownAC = new StringBuffer();
            StringBuffer servicesCameUpAC = new StringBuffer();
            
            Vector exchangeServiceData = wmiOpTableModel.getDataVector();
            Enumeration esEnu;
            boolean updateDO = false;
            for(esEnu = exchangeServiceData.elements();esEnu.hasMoreElements();){
                Vector serviceStat = (Vector)esEnu.nextElement();
                String serviceName = serviceStat.elementAt(0)+"";
                String currStatusStr = serviceStat.elementAt(1)+"";
                // Any state other than Running, Stopped included, counts as down.
                int currStatus = currStatusStr.trim().equalsIgnoreCase(RUNNING_STATE)? clearSeverity : serviceDownSeverity;
                // The previous status comes from the map that test built from the stored STATUS
                // column, looked up by the name that WMI returned.
                int prevStatus = ((Integer)serviceStatusMap.get(serviceName)).intValue();
                Integer serviceDefinitionID = (Integer)getDataForServiceName(exchangeServicesDO, serviceName, "SERVICEDEFINITIONID");
                // A service is treated as previously up when its stored status is clear or when
                // the whole device currently has clear status.
                if(prevStatus == clearSeverity || opmObj.getStatus() == clearSeverity){
                    if(currStatus == clearSeverity){
                        servicesStayedUp.append(getDataForServiceName(exchangeServicesDO, serviceName, "DISPLAYNAME")+", ");
                        servicesStayedUpAC.append(EXCHANGE_SERVICE_UP+"_"+serviceDefinitionID+",");
                    }else {
                        servicesWentDown.append(getDataForServiceName(exchangeServicesDO, serviceName, "DISPLAYNAME")+", ");
                        servicesWentDownAC.append(EXCHANGE_SERVICE_DOWN+"_"+serviceDefinitionID+",");                       
                        // Only transitions change the stored STATUS, and updateDO marks that the
                        // database must be written.
                        updateServiceStatus(exchangeServicesDO, serviceDefinitionID, serviceDownSeverity);
                        updateDO = true;
                    }
                }else { // After service went down during first poll.
                    if(currStatus == clearSeverity){
                        servicesCameUp.append(getDataForServiceName(exchangeServicesDO, serviceName, "DISPLAYNAME")+", ");
                        servicesCameUpAC.append(EXCHANGE_SERVICE_UP+"_"+serviceDefinitionID+",");                       
                        updateServiceStatus(exchangeServicesDO, serviceDefinitionID, clearSeverity);
                        updateDO = true;
                    }else {
                        servicesStayedDown.append(getDataForServiceName(exchangeServicesDO, serviceName, "DISPLAYNAME")+", ");
                        servicesStayedDownAC.append(EXCHANGE_SERVICE_DOWN+"_"+serviceDefinitionID+",");                       
                    }
                }
            }
            // Services that stayed down are reported here only when some other service came up;
            // otherwise their names travel with the went-down message, or no event is raised for
            // them.
            if(servicesCameUp.length() > 0){
                try{
                    // Trimming drops the final space, and the length still counts it. For "A, B, "
                    // (length 6), trim gives "A, B," and substring(0, 4) gives "A, B".
                    String services = servicesCameUp.toString().trim().substring(0, servicesCameUp.length() - 2);
                    String message = services +" "+StatusMessages.SERVICECAMEUPPLURALMSG;
                    // With no comma left, only one service is named, so the singular message is
                    // used.
                    if(services.indexOf(",") == -1){
                        message = services +" "+StatusMessages.SERVICECAMEUPMSG;
                    }
                    generateEvent(opmObj.getName(), opmObj.getCategory(), clearSeverity, message, servicesCameUpAC.toString(), opmObj.getDisplayName());
                }catch(Exception e){OpManagerLogger.printLog(4, "Exception while handling service came up in service poller");e.printStackTrace();}
                if(servicesStayedDown.length() > 0){
                    try{
                        String services = servicesStayedDown.toString().trim().substring(0, servicesStayedDown.length() - 2);
                        String message = services +" "+StatusMessages.SERVICEWENTDOWNPLURALMSG;
                        if(services.indexOf(",") == -1){
                            message = services +" "+StatusMessages.SERVICEWENTDOWNMSG;
                        }
                        generateEvent(opmObj.getName(), opmObj.getCategory(), serviceDownSeverity, message, servicesStayedDownAC.toString(), opmObj.getDisplayName());
                    }catch(Exception e){OpManagerLogger.printLog(4, "Exception while handling services statyed down in service poller");e.printStackTrace();}
                }
            }
            if(servicesWentDown.length() > 0){
                try{
                    // The went-down text also names the stayed-down services, while its alarm code
                    // lists only the went-down ids.
                    servicesWentDown.append(servicesStayedDown.toString());
                    String services = servicesWentDown.toString().trim().substring(0, servicesWentDown.length() - 2);
                    String message = services +" "+StatusMessages.SERVICEWENTDOWNPLURALMSG;
                    if(services.indexOf(",") == -1){
                        message = services +" "+StatusMessages.SERVICEWENTDOWNMSG;
                    }
                    generateEvent(opmObj.getName(), opmObj.getCategory(), serviceDownSeverity, message, servicesWentDownAC.toString(), opmObj.getDisplayName());
                }catch(Exception e){OpManagerLogger.printLog(4, "Exception while service went down in service poller");e.printStackTrace();}
            }
            // Any service that is down after this poll blocks the clear.
            if(servicesStayedDown.length() > 0 || servicesWentDown.length() > 0){
                needClear = false;
            }
            if(updateDO){
                 // A copy taken before DataAccess.update is what gets passed to sendUpdateDO.
                 DataObject cloneDo = (DataObject)exchangeServicesDO.clone();
                 DataAccess.update(exchangeServicesDO);
                 sendUpdateDO(cloneDo);
            }
        }catch(Exception e){e.printStackTrace();}
        return needClear;
    }

    private Object getDataForServiceName(DataObject exchangeServicesDO, String serviceName, String dataColumn) throws Exception{
        // Finds the ServicesDefinition row whose SERVICENAME matches and returns the requested
        // column's value as loaded, not any pending change. It returns null when no row matches.
        Iterator dataRows = exchangeServicesDO.getRows("ServicesDefinition",new Criteria(new Column("ServicesDefinition","SERVICENAME"), serviceName, QueryConstants.EQUAL));
        if(dataRows.hasNext()){
            Row dataRow = (Row)dataRows.next();
            return dataRow.getOriginalValue(dataColumn);
        }
        return null;
    }

    private void updateServiceStatus(DataObject exchangeServicesDO, Integer serviceDefinitionID, int status) throws Exception{
        // Changes STATUS only in the in-memory data object, on the first Services row with this
        // definition id; checkStatusAndAddEvent persists it afterwards.
        Iterator esRows = exchangeServicesDO.getRows("Services",new Criteria(new Column("Services","SERVICEDEFINITIONID"), serviceDefinitionID, QueryConstants.EQUAL));
        if(esRows.hasNext()){
            Row esRow = (Row)esRows.next();
            esRow.set("STATUS", new Integer(status));
            exchangeServicesDO.updateRow(esRow);
        }
    }

    /**
     * Loads the XCHGSERVICES, Services and ServicesDefinition rows for the device name. On failure
     * it returns null, and test's containsTable call then throws inside its try, so test returns
     * true.
     */
    private DataObject getExchangeServicesForDevice(String deviceName) {
        try{
            ArrayList tables = new ArrayList();
            tables.add("XCHGSERVICES");
            tables.add("Services");
            tables.add("ServicesDefinition");
            DataObject exchangeServicesDO =  DataAccess.get(tables,new Criteria(new Column("Services","PARENTDEVICENAME"), deviceName, QueryConstants.EQUAL));
            return exchangeServicesDO;
        }catch(Exception e){e.printStackTrace();}
        return null;
    }
    
    /**
     * Every event from this poller for a device gets the same entity, its source name plus
     * "_ExchangeService_Poll". The alarm code list and display name go in as properties, and the
     * method returns the event, or null if adding it fails.
     */
    private Event generateEvent(String source, String category, int severity, String message, String alarmCode, String dispName) {
        Properties ac = new Properties();
        ac.put("ALARMCODE",alarmCode);
        ac.put("displayName", dispName);
        Event evt = new Event();
        evt.setSource(source);
        evt.setCategory(category);
        evt.setSeverity(severity);
        evt.setEntity(source+"_ExchangeService_Poll");
        evt.setProperties(ac);
        evt.setText(message);
        evt.setTime(System.currentTimeMillis());
        try {
            eApi.addEvent(evt);
            return evt;
        } catch(Exception e) {
            OpManagerLogger.printLog(4, "Exception while adding event object");
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * After this, the next getInstance call builds a fresh instance and waits again for the event
     * API.
     */
    public void releaseResources(){
        eApi = null;
        exchangeServicesPoller = null;
    }

    private void sendUpdateDO(DataObject updateDO) {
        try{
            MonitorNotifier.sendData(updateDO, 336, 1);
        }catch(Exception exc){
            exc.printStackTrace();
        }
	}
    
}
