package com.calvodex.opmanager.server.re.actions.handlers;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.calvodex.opmanager.server.re.LogBuffer;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Performs the actions of one action type on a device that passed a rule set, and describes the
 * type's actions for the rule engine pages.
 */
public interface ActionHandler
{
    /**
     * Results go into logBuffer under the template id dTId, next to that template's rule results.
     */
    void doAction(OpManagerObject opmObject, List properties, LogBuffer logBuffer, Object dTId);

    JSONArray getDispArray4Property() throws Exception;

    void removeInvalidnDuplicateTemplates(OpManagerObject opmObject, List templates, Object dTId, LogBuffer logBuffer);

    List removeandReturnUnavailableTemplates(List templates, Object dTId);

    void getActionsMap(Map actionsMap, Iterator actionIte, Object dTId) throws Exception;
}
