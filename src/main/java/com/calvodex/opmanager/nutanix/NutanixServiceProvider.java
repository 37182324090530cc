package com.calvodex.opmanager.nutanix;

import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.ProtocolProvider;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The poll provider of the Prism API polls (protocol PrismAPI): the polled data of one Nutanix
 * entity (cluster, host or VM, found by the uuid kept for its device) are collected together by a
 * NutanixStatsCollector, one Prism request for the entity.
 */
public class NutanixServiceProvider implements ProtocolProvider {

    /**
     * Polled data are grouped by the uuid of their entity so that each entity gets one collector
     * and one Prism request. The LinkedHashMap keeps the entities in the order their first polled
     * data arrived.
     */
    @Override
    public void collectData(Vector pdVec) {
        Map<String, NutanixPollEntity> entities = new LinkedHashMap<String, NutanixPollEntity>();
        Enumeration en = pdVec.elements();
        while (en.hasMoreElements()) {
            PolledData pd = (PolledData) en.nextElement();
            String uuid = NutanixConstants.moNameVsUuid.get(pd.getAgent());
            // A device with no known uuid is logged as a collection failure and its polled data
            // are skipped; the rest of the batch is still collected.
            if (uuid == null) {
                DataCollectionAudit.getInstance().logFailure(pd, "UUID is empty", true);
                NutanixLogger.printLog(4, "No uuid known for the entity of pd:" + pd.getKey());
                continue;
            }
            NutanixPollEntity entity = entities.get(uuid);
            if (entity == null) {
                entity = new NutanixPollEntity(uuid);
                entities.put(uuid, entity);
            }
            entity.addPolldata(pd);
        }
        // The collectors run one after another on the calling thread.
        for (NutanixPollEntity entity : entities.values()) {
            new NutanixStatsCollector(entity).run();
        }
    }
}
