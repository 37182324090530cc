/*
 * Serves a dashboard widget that shows stored HTML text and lets users edit it. Both the display
 * and edit screens read the text through getHtmlText, which looks up the CustomHtmlText row whose
 * ID equals the widget association ID. saveEdit writes that same row and creates it when it is
 * absent. The display path passes the text through NmsUtil.GetString and hands it to the
 * "CustomHtml" view.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CustomHtml extends DefaultWidgetDataSource {
	@Override
	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
		WidgetResponse response = new WidgetResponse();
		String htmlText = null;
		try {
			// The assignment inside the test keeps the fetched text. getHtmlText returns "" when
			// no row exists for the ID, so a widget with no saved text reports no data instead of
			// rendering blank.
			if ("".equals(htmlText = getHtmlText(params.reportID))) {
				throw new DataNotFoundException("Empty string.");
			}
			htmlText = NmsUtil.GetString(htmlText);
			params.request.setAttribute("htmltext", htmlText);
			response.reportData = htmlText;
		} catch (SQLException se) {
			throw new DataNotFoundException(se);
		}
		response.forward = "CustomHtml";
		return response;
	}

	@Override
	public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException
	{
		try {
			// Unlike generateWidget, this does not reject an empty result, so the edit page opens
			// with empty text for a widget that has never been saved.
			widgetResponse.setResponse("htmlText", NmsUtil.GetString(getHtmlText(widgetAssocID)));
			widgetResponse.setPage("editCustomHtml");
			return widgetResponse;
		} catch (SQLException se) {
			throw new WidgetException(se);
		}
	}

	@Override
	public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException
	{
		try {
			SelectQuery sqi = new SelectQueryImpl(new Table("WidgetAssociation"));
			sqi.addSelectColumn(new Column("WidgetAssociation", "*"));
			sqi.addSelectColumn(new Column("CustomHtmlText", "*"));
			// A left join fetches the WidgetAssociation row even when no CustomHtmlText row exists
			// yet; the else branch below creates that missing row.
			sqi.addJoin(new Join("WidgetAssociation", "CustomHtmlText", new String[] { "ASSOCIATIONID" }, new String[] { "ID" }, Join.LEFT_JOIN));
			sqi.setCriteria(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), widgetAssocID, QueryConstants.EQUAL));

			DataObject widgetAssocDO = DataAccess.get(sqi);
			Row widgetAssocRow = widgetAssocDO.getRow("WidgetAssociation");
			widgetAssocDO.updateRow(widgetAssocRow);
			Row customHtmlTextRow = widgetAssocDO.getRow("CustomHtmlText");
			// Existing text is overwritten in place; otherwise a new row keyed by the association
			// ID is added to the same data object.
			if (customHtmlTextRow != null) {
				customHtmlTextRow.set("HTMLTEXT", request.getParameter("htmlText"));
				widgetAssocDO.updateRow(customHtmlTextRow);
			} else {
				customHtmlTextRow = new Row("CustomHtmlText");
				customHtmlTextRow.set("ID", widgetAssocID);
				customHtmlTextRow.set("HTMLTEXT", request.getParameter("htmlText"));
				widgetAssocDO.addRow(customHtmlTextRow);
			}
			// One call persists whichever change was made, update or insert.
			DataAccess.update(widgetAssocDO);
		} catch (DataAccessException dae) {
			throw new WidgetException(dae);
		}
	}

	/**
	 * Returns "" when the query finds no row; if several rows match, the loop leaves the last
	 * row's value.
	 */
	private String getHtmlText(Long widgetAssocID) throws SQLException {
		String htmlText = "";
		Connection con = ConnectionPool.getInstance().getConnection();
		String query = "select HTMLTEXT from CustomHtmlText where ID=" + widgetAssocID + ";";
		try (Statement stmt = con.createStatement();
				ResultSet rs = stmt.executeQuery(query)) {
			OpManagerLogger.printLog(4, "CustomHTML Widget Query : " + query);
			while (rs.next()) {
				htmlText = rs.getString(1);
			}
		}
		return htmlText;
	}
}
