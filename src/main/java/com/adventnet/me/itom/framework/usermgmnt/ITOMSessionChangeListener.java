/*
 * Turns changes to session rows into login and logout audit entries. onMessage checks the
 * operation code together with the row's close time and status, and looks up the login name for
 * the session's account through the cached persistence layer. It then writes an audit record
 * attributed to "System", carrying the session's client host and either its open or its close
 * time.
 */
package com.adventnet.me.itom.framework.usermgmnt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.OperationInfo;
import com.adventnet.persistence.Row;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Properties;

public class ITOMSessionChangeListener implements MessageListener {

	public void onMessage(Object message) {
		OperationInfo opInfo = (OperationInfo) message;
		try {
			// Only this one session row is read from the change; the checks below decide whether
			// it counts as a login, a logout or neither.
			Row row = opInfo.getDataObject().getRow("AaaAccSession");
			// operation 1: session row added (login)
			if (opInfo.getOperation() == 1 && row.get("CLOSETIME").equals(0l) && row.get("STATUS").equals("ACTIVE")) {
				// A login must also have close time 0 and status ACTIVE; the audit time is the
				// session's OPENTIME.
				addAuditEntry(MessageFormat.format(NmsUtil.GetString("webclient.usermgmt.audit.login"), getUserName((Long) row.get("ACCOUNT_ID"))), (String) row.get("USER_HOST"), 3, "webclient.audit.userlogin", (Long) row.get("OPENTIME"));
			}
			// operation 2: session row updated (logout)
			if (opInfo.getOperation() == 2 && !row.get("CLOSETIME").equals(0l) && row.get("STATUS").equals("CLOSED")) {
				// A logout needs a non-zero close time and status CLOSED, and is stamped with that
				// CLOSETIME rather than the time of processing.
				addAuditEntry(MessageFormat.format(NmsUtil.GetString("webclient.usermgmt.audit.logout"), getUserName((Long) row.get("ACCOUNT_ID"))), (String) row.get("USER_HOST"), 3, "webclient.audit.userlogout", (Long) row.get("CLOSETIME"));
			}
		} catch (DataAccessException e) {
			OpManagerLogger.printLog(3,"ITOMSessionChangeListener :: Failed to add Login/Logout audit for : " + message + "\nError: " + e.getMessage());
		}
	}

	private String getUserName(Long accountId) {
		try {
			// Reads AaaLogin with AaaAccount for the account ID and takes the NAME of the AaaLogin
			// row; on a lookup failure null is returned, and MessageFormat then shows the text
			// "null" in the audit message.
			DataObject dataObject = MickeyLiteUtil.getCachedPersistence().get(Arrays.asList(new String[] { "AaaLogin", "AaaAccount" }), new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
			Row loginRow = dataObject.getRow("AaaLogin");
			return String.valueOf(loginRow.get("NAME"));
		} catch (DataAccessException e) {
			OpManagerLogger.printLog(3,"ITOMSessionChangeListener :: Failed to get username for account ID: " + accountId + "\nError: " + e.getMessage());
		}
		return null;
	}

	private void addAuditEntry(String message, String clientAddress, int auditLevel, String operation, Long timestamp) {
		Properties auditProps = new Properties();
		// The operation key is mapped to its ID; concatenating with "" turns a missing key into
		// the text "null" instead of throwing.
		auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get(operation) + "");
		auditProps.put("DESCRIPTION", message);
		auditProps.put("LEVEL", auditLevel);
		// The timestamp comes from the session row and must be non-null, because toString is
		// called on it directly.
		auditProps.put("TIME", timestamp.toString());
		auditProps.put("MOID", -1);
		auditProps.put("USERNAME", "System");
		auditProps.put("CLIENTADDRESS", clientAddress);
		AuditUtil.getInstance().auditEntry(auditProps);
	}

}
