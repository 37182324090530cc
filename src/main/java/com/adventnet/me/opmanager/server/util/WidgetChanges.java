/*
 * Migration step that rewrites the extra report parameters of widgets fed by the "RackFloorView"
 * or "Bgp widget Source" data sources. It loads each widget association together with its
 * parameter, widget and data source rows into one DataObject. Matching parameter rows are edited
 * or deleted in memory, and everything is written back with a single DataAccess.update. Reverting
 * does nothing.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.tools.confchanges.DBMigrationIfc;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Hashtable;
import java.util.Iterator;

public class WidgetChanges implements DBMigrationIfc{

	public void executeUpdate(Hashtable args) {
		String[] widgetDataSourceName = {"RackFloorView", "Bgp widget Source"};
		OpManagerLogger.printLog(1, "WidgetChanges started... ");
		DataObject obj = null;
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("WidgetAssociation"));
			sq.addSelectColumn(new Column("WidgetAssociation", "*"));
			sq.addSelectColumn(new Column("AddnlReportParams", "*"));
			sq.addSelectColumn(new Column("Widget", "*"));
			sq.addSelectColumn(new Column("WidgetDataSource", "*"));
			// The inner join loads only associations that have at least one parameter row. The IN
			// criterion on the data source name then drops left-joined rows that have no matching
			// data source.
			sq.addJoin(new Join("WidgetAssociation", "AddnlReportParams", new String[]{"ASSOCIATIONID"}, new String[] {"ID"}, Join.INNER_JOIN));
			sq.addJoin(new Join("WidgetAssociation", "Widget", new String[]{"WIDGETID"}, new String[] {"WIDGETID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("Widget", "WidgetDataSource", new String[]{"DATASOURCEID"}, new String[] {"DATASOURCEID"}, Join.LEFT_JOIN));
			sq.setCriteria(new Criteria(new Column("WidgetDataSource", "DATASOURCENAME"),widgetDataSourceName , QueryConstants.IN));
			obj = DataAccess.get(sq);
			Iterator it = obj.getRows("WidgetAssociation");
			while(it.hasNext()){
				Row row = (Row) it.next();
				String widgetName = row.get("NAME").toString();
				Row widgetRow = obj.getRow("Widget",row);
				if(widgetName != null && widgetRow != null){
					Row dataSourceRow = obj.getRow("WidgetDataSource", widgetRow);
					String datSourceName = dataSourceRow != null ? dataSourceRow.get("DATASOURCENAME").toString() : null;
					Iterator itr =obj.getRows("AddnlReportParams",row);
					while(itr.hasNext()){
						Row addnlParamsRow = (Row) itr.next();
						String value = addnlParamsRow != null ? addnlParamsRow.get("KEYCOLUMN").toString() : null;
						if(datSourceName != null && value != null){
							// For "RackFloorView", "viewName" parameters are deleted for the rack
							// and floor view widgets. For any other widget their key column is
							// replaced by the widget's LOADTYPE. For "Bgp widget Source", "Type"
							// parameters are deleted. All other keys are left untouched.
							switch(datSourceName) {
								case "RackFloorView":
									if("viewName".equals(value)) {
										if("widget.name.viewRack".equals(widgetName) || "widget.name.viewFloor".equals(widgetName)) {
											obj.deleteRow(addnlParamsRow);
											OpManagerLogger.printLog(1, "WidgetChanges: Delete row in addnlreportparams table, WidgetAsociationID: "+row.get("ASSOCIATIONID").toString());
										}
										else {
											String loadType = widgetRow.get("LOADTYPE").toString();
											addnlParamsRow.set("KEYCOLUMN", loadType);
											obj.updateRow(addnlParamsRow);
											OpManagerLogger.printLog(1, "WidgetChanges: Update row in addnlreportparams table, WidgetAsociationID: "+row.get("ASSOCIATIONID").toString()+", Value "+loadType);
										}
									}
									break;
								case "Bgp widget Source":
									if("Type".equals(value)) {
										obj.deleteRow(addnlParamsRow);
										OpManagerLogger.printLog(1, "WidgetChanges: Delete row in addnlreportparams table, WidgetAsociationID: "+row.get("ASSOCIATIONID").toString());
									}
									break;
							}
						}
							
					}
				}
			}
			// Deletes and updates exist only in the DataObject until this call, so a
			// DataAccessException thrown earlier writes nothing. The exception is logged and not
			// rethrown.
			DataAccess.update(obj);
		} catch (DataAccessException e) {
			OpManagerLogger.printErr(1, "WidgetChanges: Exception occured while updating table changes", e);
		}
	}

	/**
	 * Left empty, so running the revert leaves the migrated parameter rows as they are.
	 */
	public void executeRevert(Hashtable args) {
	
	}

}
