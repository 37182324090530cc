/*
 * Defines the operations every widget data source provides: producing widget data, showing and
 * saving its edit form, associating a widget with a target, and checking whether a client may
 * access a widget.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.persistence.DataObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface WidgetDataSource {
    /**
     * Implementations may throw DataNotFoundException when there is nothing to report.
     */
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException;

    public EditWidgetResponse showEdit (Long widgetId, HttpServletRequest request, HttpServletResponse response, EditWidgetResponse resp) throws  WidgetException;

    public void saveEdit(Long editId, HttpServletRequest request, HttpServletResponse response)   throws  WidgetException;

    public void associateWidget(Object associateTo, Long associateWidget, DataObject dataObject) throws  WidgetException;

    boolean checkUserAccess(Long widgetId, String clientName);
}
