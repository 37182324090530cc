/*
 * Edit form for an interface availability widget that reuses the element-availability page setup
 * but preselects the stored MOIDs for a customer user only when an interface-level access check
 * passes.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class InterfaceElementAvailabilityWidgets extends ElementAvailabilityWidgets {
    
    
    public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException {
        try {
            this.setAllElements(request, widgetResponse);
            String userName = WidgetUtil.getUserNameIfCustomer(request);
            // A null userName means the user is not a customer, so the stored MOIDs are always
            // loaded; a customer gets them only when checkUserAccess passes.
            if (userName == null || checkUserAccess(widgetAssocID, userName)) {
                WidgetUtil.setMOIDsInRequest(widgetAssocID, widgetResponse);
            }
            // The time range is loaded whether or not the MOIDs were; a DataAccessException here
            // or above is rethrown as WidgetException.
            WidgetUtil.setTimeRangeInRequest( DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID)), widgetResponse);
            widgetResponse.setPage("editIfElementAvail");
            return widgetResponse;
        } catch(DataAccessException dae){
            throw new WidgetException(dae);
        }
    }
    
    public boolean checkUserAccess(Long widgetAssocID,String userName) {
        // Delegates to the interface-specific check on the widget's stored MOIDs.
        return WidgetUtil.isIntfMOIDAccessible(widgetAssocID, userName);
    }
    
}
