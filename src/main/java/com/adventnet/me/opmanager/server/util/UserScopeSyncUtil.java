package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the business views that scope the users of the central server in step on its probes.
 * The central server sends each change (module 27) as a map: "type" BusinessView, "action" ADD,
 * UPDATE or DELETE, and for additions and updates "businessViews", a list with the ID, NAME,
 * GROUPNAME and MEMBERS (device names) of each view. A probe adds the views as views from the
 * central server and remembers which of its views stands for which central view.
 */
public class UserScopeSyncUtil {

    private static UserScopeSyncUtil instance = null;

    private static final int USER_ENTITY_MODULE = 27;

    public static synchronized UserScopeSyncUtil getInstance() {
        if (instance == null) {
            instance = new UserScopeSyncUtil();
        }
        return instance;
    }

    // ---------------------------------------------------------------- central server

    /** The views named in "associcatedBVNames" (comma separated), with their members. */
    private List<Map<String, Object>> businessViews(String names) {
        List<Map<String, Object>> views = new ArrayList<Map<String, Object>>();
        // When names is null every view is listed. Otherwise each trimmed name, as in "A, B",
        // matches a view by NAME or GROUPNAME, so a view matched by two names is listed twice.
        List<Object[]> rows = names == null
                ? OpManagerDBUtil.selectRows("select ID, NAME, GROUPNAME from BusinessViewDetails")
                : new ArrayList<Object[]>();
        if (names != null) {
            for (String name : names.split(",")) {
                rows.addAll(OpManagerDBUtil.selectRows("select ID, NAME, GROUPNAME from BusinessViewDetails where NAME=? or GROUPNAME=?", name.trim(), name.trim()));
            }
        }
        for (Object[] row : rows) {
            Map<String, Object> view = new HashMap<String, Object>();
            view.put("ID", row[0]);
            view.put("NAME", row[1]);
            view.put("GROUPNAME", row[2]);
            List<String> members = new ArrayList<String>();
            // Members are looked up by the view's GROUPNAME and sent as strings, so a null member
            // name goes out as "null".
            for (Object[] m : OpManagerDBUtil.selectRows("select MEMBERNAME from GroupTable where NAME=?", row[2])) {
                members.add(String.valueOf(m[0]));
            }
            view.put("MEMBERS", members);
            views.add(view);
        }
        return views;
    }

    /** Sends a change of the scoping entities to every probe. */
    public void sendDataToProbes(Map scopeInfo) {
        // A copy, so that adding "businessViews" leaves the caller's map as it was.
        Map data = new HashMap(scopeInfo);
        // A DELETE carries no views; the probe reads the names in "bvsToDelete" instead.
        if ("BusinessView".equals(data.get("type")) && !"DELETE".equals(data.get("action"))) {
            data.put("businessViews", businessViews((String) data.get("associcatedBVNames")));
        }
        GetModuleListener.getInstance().sendData(String.valueOf(data.get("action")), data, USER_ENTITY_MODULE, null);
        OpManagerLogger.printLog(4, "UserScopeSyncUtil :: " + data.get("type") + " " + data.get("action") + " sent to the probes");
    }

    /** Sends every business view to the probes again. */
    public void reSyncDataToProbes() {
        // With no "associcatedBVNames" every view of the central server is sent.
        Map scopeInfo = new HashMap();
        scopeInfo.put("type", "BusinessView");
        scopeInfo.put("action", "UPDATE");
        sendDataToProbes(scopeInfo);
    }

    // ---------------------------------------------------------------- probe

    /** Applies a change of the scoping entities sent by the central server. */
    public void addOrUpdateUserEntity(String operation, DataObject dataObject) {
        Object data = dataObject.getObjectData();
        if (!(data instanceof Map)) {
            OpManagerLogger.printLog(2, "UserScopeSyncUtil :: No user entities in the data of " + operation);
            return;
        }
        Map scopeInfo = (Map) data;
        if (!"BusinessView".equals(scopeInfo.get("type"))) {
            return;
        }
        if ("DELETE".equals(scopeInfo.get("action"))) {
            Object toDelete = scopeInfo.get("bvsToDelete");
            if (toDelete instanceof Iterable) {
                for (Object name : (Iterable) toDelete) {
                    // Only views that came from the central server are found here, by name or
                    // group name, so a probe's own view of the same name is kept. Only one match
                    // is taken per name.
                    Object id = OpManagerDBUtil.selectValue("select ID from BusinessViewDetails where (NAME=? or GROUPNAME=?) and FROMCENTRAL=true", String.valueOf(name), String.valueOf(name));
                    if (id != null) {
                        BusinessViewUtil.getInstance().deleteBusinessView(((Number) id).longValue());
                        // The mapping goes with the view, so getCentralBVsInProbe no longer
                        // reports it.
                        OpManagerDBUtil.updateRows("delete from CentralBVMapping where PROBEBVID=?", ((Number) id).longValue());
                    }
                }
            }
            return;
        }
        List views = (List) scopeInfo.get("businessViews");
        if (views == null) {
            return;
        }
        for (Object o : views) {
            Map view = (Map) o;
            String name = String.valueOf(view.get("NAME"));
            String groupName = String.valueOf(view.get("GROUPNAME"));
            // Each view is applied on its own, so a bad entry, such as a missing or non-numeric
            // ID, is logged and the rest still go through.
            try {
                long centralID = ((Number) view.get("ID")).longValue();
                // The central ID is the key, so a view renamed on the central server is updated
                // here rather than added again. A mapping whose probe view no longer exists finds
                // nothing, and the view is added anew.
                Object id = OpManagerDBUtil.selectValue("select b.ID from CentralBVMapping m, BusinessViewDetails b where m.PROBEBVID=b.ID and m.CENTRALBVID=?", centralID);
                long probeID = id != null ? ((Number) id).longValue() : BusinessViewUtil.getInstance().addBusinessView(name, groupName, false, true);
                if (id != null) {
                    OpManagerDBUtil.updateRows("update BusinessViewDetails set NAME=?, GROUPNAME=? where ID=?", name, groupName, probeID);
                }
                // The members are replaced as a whole, so an empty MEMBERS list leaves the group
                // empty.
                OpManagerDBUtil.updateRows("delete from GroupTable where NAME=?", groupName);
                for (Object member : (List) view.get("MEMBERS")) {
                    OpManagerDBUtil.updateRows("insert into GroupTable (NAME, MEMBERNAME) values (?,?)", groupName, String.valueOf(member));
                }
                // Clearing first keeps a single mapping for each central ID.
                OpManagerDBUtil.updateRows("delete from CentralBVMapping where CENTRALBVID=?", centralID);
                OpManagerDBUtil.updateRows("insert into CentralBVMapping (CENTRALBVID, PROBEBVID) values (?,?)", centralID, probeID);
            } catch (Exception e) {
                OpManagerLogger.printErr(1, "UserScopeSyncUtil :: Unable to add the central business view " + name, e);
            }
        }
    }

    /** The ids of this probe's views that stand for the given central views (those it has). */
    public List<Long> getCentralBVsInProbe(List<Long> centralBVIDs) {
        List<Long> ids = new ArrayList<Long>();
        // A null list gives an empty list. Central IDs without a view on this probe are skipped,
        // so the result can be shorter than the input and does not line up with it by index.
        if (centralBVIDs == null) {
            return ids;
        }
        for (Long centralID : centralBVIDs) {
            Object id = OpManagerDBUtil.selectValue("select PROBEBVID from CentralBVMapping where CENTRALBVID=?", centralID);
            if (id != null) {
                ids.add(((Number) id).longValue());
            }
        }
        return ids;
    }
}
