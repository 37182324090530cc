/*
 * Turns a list of report rows into the attribute map a tabular report page uses. Callers set the
 * public column arrays (keys, names, units, status keys) in parallel, index by index, and then
 * call getAttributes. That method builds parent headers, per-row status arrays, monitor ids and
 * the cell dataset from the same data list, together with a fixed colour palette.
 */
package com.adventnet.me.opmanager.ipsla.reports;

import com.adventnet.me.opmanager.ipsla.IPSLADBUtil;
import com.adventnet.me.opmanager.ipsla.IPSLAUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class IpslaReportTableObject {
	public String title="";
	public String subTitle="";
	public String dataIntervalTitle="";
	public String[] columnNames = null;
	public int[] columnWidths = null;
	public List data = new ArrayList(2);
	public String[] parentColHeaders = null;
	public String[] parentColWidth=null;
	public String[] columnUnits = null;
	public String[] columnKeys = null;
	public String[] colStatusKeys = null;

	public String reportId = null;
	public List hexaColorList = null;

	public IpslaReportTableObject(List dataSet, String id) {
		reportId = id;
		setData(dataSet);
		init();
	}

	public IpslaReportTableObject() {
		init();
	}

	public void init() {
	}

	public void setData(List list) {
		data = list;
	}	

	/**
	 * Produces one list per row holding the values for columnKeys in order. Each row must be a
	 * Properties object, and columnKeys must be set. setMonitorSourceName is applied to the row
	 * before its cells are read, so anything it puts on the row is picked up.
	 */
	public List getRepData(List tableData) {
		List reportData = new ArrayList();
		int noOfCols = columnKeys.length;
		
		Map<String, String> deviceMap = IPSLADBUtil.getInstance().getMoNameVsDisplayName();
		for(int i=0;i<tableData.size();i++) {
			List dataList = new ArrayList();
			Properties prop = (Properties)tableData.get(i);
			IPSLAUtil.getInstance().setMonitorSourceName(prop,deviceMap);
			for(int j=0;j<noOfCols;j++) {
				dataList.add(prop.get(columnKeys[j]+""));
			}
			reportData.add(dataList);
		}		
		return reportData;
	}

	/**
	 * Takes PROBE_ID from each row in order. If any row lacks it, the whole result is null, and
	 * getAttributes then leaves out monitorIdArr.
	 */
	public String[] getMonitorIdArray() {
		int size = data.size();
		String[] monitorIdArr = new String[size];
		for(int i=0;i<size;i++) {
			Map prop = (Map)data.get(i);
			Object id = prop.get("PROBE_ID");
			if(id == null) {
				return null;
			}
			monitorIdArr[i] = id+"";
		}
		return monitorIdArr;
	}

	/**
	 * Returns one String array per row, aligned with columnKeys, holding the value found under the
	 * matching colStatusKeys entry.
	 */
	public Object[] getColumnStatus() {
		List rows = new ArrayList(2); 
		int size = data.size();
		// If either key array is missing or their lengths differ, no statuses are produced at all;
		// an empty array is returned rather than null.
		if(columnKeys == null || colStatusKeys == null) {
			return rows.toArray();
		}
		int noOfCols = columnKeys.length;
		int colStatusKeySize = colStatusKeys.length;
		if(noOfCols != colStatusKeySize) {
			return rows.toArray();
		}
		for(int i=0;i<size;i++) {
			Map prop = (Map)data.get(i);
			Map table_attributes = new HashMap();
			String[] statusArr = new String[noOfCols]; 
			for(int j=0;j<noOfCols;j++) {
				String key = colStatusKeys[j];
				Object status = prop.get(colStatusKeys[j]);
				// A missing status, including one for an empty status key, becomes "" so each cell
				// has a string.
				if(status == null) {
					status = "";
				}
				statusArr[j] = status+"";
			}
			rows.add(statusArr);
		}
		return rows.toArray();
	}

	/**
	 * The palette is rebuilt on every call. If reportId is null, the entry is left out rather than
	 * stored as null.
	 */
	public Map getAttributes() {
		setColorMap();
		Map table_attributes = new HashMap();
		table_attributes.put("title",title);
		if(reportId != null) {
			table_attributes.put("reportId",reportId);
		}
		table_attributes.put("subTitle",subTitle);
		table_attributes.put("dataIntervalTitle",dataIntervalTitle);
		table_attributes.put("parentColHeaders", getParentColumnHeaders());
		table_attributes.put("columnNames",columnNames);
		table_attributes.put("columnUnits",columnUnits);
		table_attributes.put("columnStatus",getColumnStatus());
		table_attributes.put("columnWidths",columnWidths);
		table_attributes.put("hexaColorList",hexaColorList);
		String[] monitorIdArr = getMonitorIdArray();
		if(monitorIdArr != null) {
			table_attributes.put("monitorIdArr",monitorIdArr);
		}
		table_attributes.put("dataset",getRepData(data));
		return table_attributes;
	}

	public void setColumnTitles(String[] columnTitles) {
		columnNames = columnTitles;
	}

	public void setColumnUnits(String[] dataTypes) {
		columnUnits = dataTypes;
	}

	/**
	 * parentColWidth must have at least as many entries as parentColHeaders, since both are read
	 * at the same index. With no parent headers the list is empty.
	 */
	public List getParentColumnHeaders() {
		List parentHeaders = new ArrayList();
		if(parentColHeaders != null) {
			int parentColSize = parentColHeaders.length;
			for(int k=0;k<parentColSize;k++) {
				Map headerProp = new HashMap();		
				headerProp.put("col_title", parentColHeaders[k]);
				headerProp.put("col_width", parentColWidth[k]);				
				parentHeaders.add(headerProp);
			}
		}
		return parentHeaders;

	}
	public String[] getColumnTitles() {
		return columnNames;
	}	

	/**
	 * Same ten colours as the chart palette, written as hex strings for the page.
	 */
	private void setColorMap() {
		hexaColorList = new ArrayList();
		hexaColorList.add("#7CAB52");
		hexaColorList.add("#555C74");
		hexaColorList.add("#C5555D");
		hexaColorList.add("#D5964A");
		hexaColorList.add("#727B7F");
		hexaColorList.add("#EFCF5A");
		hexaColorList.add("#B0B1B2");
		hexaColorList.add("#8663A6");
		hexaColorList.add("#2D2417");
		hexaColorList.add("#A09C92");
	}
}
