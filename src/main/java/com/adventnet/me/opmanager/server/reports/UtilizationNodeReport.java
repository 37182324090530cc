/*
 * Utilization variant of the monitors node report. It sets the page, the widget target and
 * percentage headers, and supplies the extra condition that chooses which graphs' data are
 * reported.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.widgets.WidgetUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

public class UtilizationNodeReport extends MonitorsNodeReport {
    public UtilizationNodeReport() {
        pageDef = "cpuMem";
        widgetForward = "TopNMMAUtil";
        // Four headers: device name, min, max, and the average marked as a percentage.
        localisedColumnNames = new String[] {
        	NmsUtil.GetString("opmanager.reports.column.header.utilization.devicename"),
        	NmsUtil.GetString("opmanager.reports.column.header.utilization.minvalue"),
        	NmsUtil.GetString("opmanager.reports.column.header.utilization.maxvalue"),
        	NmsUtil.GetString("opmanager.reports.column.header.utilization.averagevalue") + " %"
        };
    }

    protected StringBuffer getGraphNameBlock(ReportParams params, ReportResponse resp) throws DataNotFoundException{
        StringBuffer sb=new StringBuffer();
        sb.append(" AND ");
    	// A graphNameBlock passed in the parameters takes precedence and is returned at once,
    	// skipping the stored criteria and the coloring values.
    	String graphNameBlock= (String)params.parameterMap.get("graphNameBlock");
        if(graphNameBlock!=null) {
        	sb.append(graphNameBlock);
        	return sb;
        }
        try{
            // Otherwise the stored CRITERIABLOCK for this report id is appended after " AND ", and
            // a data-access failure is reported as missing data.
            sb.append(DataAccess.get("ReportAdditionalCriteria", new Criteria(new Column("ReportAdditionalCriteria", "REPORTID"), params.reportID, QueryConstants.EQUAL)).getRow("ReportAdditionalCriteria").get("CRITERIABLOCK"));
        } catch (DataAccessException dae) {
            throw new DataNotFoundException(dae);
        }
        // Coloring values are set only on this stored-criteria path.
        WidgetUtil.setColoringValuesInMap(params, resp);
        return sb;
    }

       public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) {
        return true;
    }
}
