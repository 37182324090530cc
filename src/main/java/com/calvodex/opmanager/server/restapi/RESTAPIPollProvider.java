/*
 * Collects REST API data for a batch of polled-data entries. Each entry is timestamped first.
 * Entries in the "IPMI" group are polled one at a time as they are met; all others are gathered by
 * id. The gathered ids then go to one batched lookup that returns, for each polled-data id, a map
 * of API objects. Each pair is passed to poll, which runs a group-specific poller.
 */
package com.calvodex.opmanager.server.restapi;

import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.ProtocolProvider;
import com.calvodex.opmanager.ipmi.IPMIPoll;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class RESTAPIPollProvider implements ProtocolProvider {

    @Override
    public void collectData(Vector pdatas) {
        // Keyed by polled-data id so that the batched lookup results can be matched back to their
        // PolledData; entries keep the order of the input vector.
        Map<Long, PolledData> pollMap = new LinkedHashMap<>();
        List<Long> pollIdList = new ArrayList<>();
        try {
            Enumeration pdEnu = pdatas.elements();
            while (pdEnu.hasMoreElements()) {
                PolledData pd = (PolledData) pdEnu.nextElement();
                pd.setScheduleTime(System.currentTimeMillis());
                long pollid = pd.getId();
                if ("IPMI".equals(pd.getGroupName())) {
                    // Connector setup runs again before every IPMI entry, not once per batch.
                    RESTAPIConstants.initializeConnectors();
                    new IPMIPoll().collectIPMISensorDataUsingRESTAPI(pd);
                } else {
                    pollMap.put(pollid, pd);
                    pollIdList.add(pollid);
                }
            }
            // If every entry was IPMI, or the vector was empty, no batched lookup is made.
            if (pollIdList.isEmpty()) {
                return;
            }
            Long pollIds[] = pollIdList.toArray(new Long[0]);
            Map<Long,Map<Long,RESTAPIObject>> apiPollMap = RESTAPIUtil.getInstance().getRESTAPIPollData(pollIds);
            
            Iterator<Map.Entry<Long, Map<Long, RESTAPIObject>>> itr = apiPollMap.entrySet().iterator();
            while(itr.hasNext()){
                Map.Entry<Long,Map<Long,RESTAPIObject>> entry = itr.next();
                Map<Long,RESTAPIObject> apiMap = entry.getValue();
                Long pDataId = entry.getKey();
                PolledData pd = pollMap.get(pDataId);
                poll(pd, apiMap);
            }
            
        } catch (Exception ex) {
            // An exception here ends the rest of the batch; poll catches its own errors, so one
            // failing poller does not stop the others.
            RESTAPILogger.error("Exception occurred in api poll provider", ex);
        }
    }
    
    /**
     * Creates the poller class named for the entry's group through its PolledData constructor,
     * made accessible so that it need not be public. It then calls init, setInstanceBuilder and
     * login. processRequest and saveData run only when login returns "success", ignoring case. Any
     * exception is logged and affects only this entry.
     */
    private void poll(PolledData pd, Map<Long, RESTAPIObject> apiMap) {
        try {
            String groupName = pd.getGroupName();
            String className = RESTAPIConstants.getPoller(groupName);
            Class cons = Class.forName(className);
            Constructor<RESTAPIPoll> declaredConstructor = cons.getDeclaredConstructor(PolledData.class);
            declaredConstructor.setAccessible(true);
            RESTAPIPoll poller = declaredConstructor.newInstance(pd);
            poller.init(apiMap);
            poller.setInstanceBuilder();
            
            
            String loginMessage = poller.login();
            RESTAPILogger.debug("RESTAPIPollProvider loginMessage "+loginMessage+"["+pd.getName()+"] ");
            if(loginMessage != null && loginMessage.equalsIgnoreCase("success")){
                poller.processRequest();
                poller.saveData();
            }
            RESTAPILogger.debug("RESTAPIPollProvider poll completed ["+pd.getName()+"]");
        }
        catch(Exception ex){
            RESTAPILogger.error("RESTAPIPollProvider poll error", ex);
        }
        
    }
}
