/*
 * Runs a WMI query by starting an external script and turns the script's tab-separated text output
 * into a Swing DefaultTableModel. The property-based entry point builds a SELECT statement and
 * passes it to the argument-based one. That method starts the script, hands over the encoded
 * password through the child environment, reads all output with readInputStream and parses it with
 * getTableModelFromScriptOutput. Parsing skips a banner line containing "Microsoft Corporation",
 * takes the first tabbed line as column names and later lines as rows, and turns output with no
 * tabbed data into a WMIDataException.
 */
package com.adventnet.me.opmanager.wmi;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.hostresource.WMIProvider;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.table.DefaultTableModel;

public class WMIDataFetcherFS implements WMIDataFetcherInterface {

	/**
	 * Command that starts the script, split on single spaces into the leading process arguments.
	 * Only the two-argument constructor sets it, and while it or the script path is null every
	 * query is skipped.
	 */
	private String wmiScriptExecuter;
	private String wmiDataFetcherScript;

	public WMIDataFetcherFS() {
	}

	public WMIDataFetcherFS(String wmiDataFetcherScript) {
	}

	public WMIDataFetcherFS(String wmiDataFetcherScript, String wmiScriptExecuter) {
		this.wmiScriptExecuter = wmiScriptExecuter;
		this.wmiDataFetcherScript = wmiDataFetcherScript;
		System.out.println("Using cscript to fetch WMI data.");
	}

	/**
	 * Defaults are "localhost", empty credentials, namespace ROOT\CIMV2 and no criteria, and a
	 * missing TABLE_NAME returns null. Example: COLUMNS [A, B], TABLE_NAME T and CRITERIA "X=1"
	 * give "SELECT A,B FROM T WHERE X=1".
	 */
	public DefaultTableModel getWMIDataAsTableModel(Properties dataFetchProps) throws WMIDataException {

		String mcName = dataFetchProps.getProperty("REMOTE_MACHINE_NAME", "localhost");
		String userName = dataFetchProps.getProperty("USER_NAME", "");
		String password = dataFetchProps.getProperty("PASSWORD", "");
		ArrayList selColList = (ArrayList) dataFetchProps.get("COLUMNS");
		String nameSpace = dataFetchProps.getProperty("NAME_SPACE", "ROOT\\CIMV2");
		String tableName = dataFetchProps.getProperty("TABLE_NAME");
		String criteria = dataFetchProps.getProperty("CRITERIA", "");
		dataFetchProps.getProperty("AUTH_LEVEL", "");

		if (tableName == null) {
			return null;
		}
		if (!criteria.trim().equals("")) {
			criteria = ("WHERE " + criteria);
		}

		String query = "SELECT " + getColumnsAsCommaSeparated(selColList) + " FROM " + tableName + " " + criteria;

		return getWMIDataAsTableModel(mcName, userName, password, nameSpace, query);
	}

	/**
	 * Returns null when the fetcher lacks its executor or script, or when starting or reading the
	 * process throws IOException. The process arguments are the executor words, the script, the
	 * machine, the quoted encoded user name, a masked password placeholder, the namespace and the
	 * query.
	 */
	public DefaultTableModel getWMIDataAsTableModel(String mcName, String userName, String password, String nameSpace, String query) throws WMIDataException {
		Map<String, String> env = null;
		if (wmiScriptExecuter == null || wmiDataFetcherScript == null) {
			if (WMIProvider.isWMIDebug()) {
				OpManagerLogger.WMI_JNI.log("Query  :: Hostname__Query =" + mcName + "__" + query + " has been skipped in old way of WMI data collection", 3);
			}
			return null;
		}
		try {
			// Masked display form of the command, used only in the header-mismatch log message.
			String command = wmiScriptExecuter + " \"" + wmiDataFetcherScript + "\"" + " " + mcName + " \"" +
					APIUtil.getInstance().getEncodedString(userName) + "\"" + " \"" + "*****" +
					"\"" + " " + nameSpace + " \"" + query + "\"";

			List<String> scriptExecute = new ArrayList<String>(Arrays.asList(wmiScriptExecuter.split(" ")));
			scriptExecute.add(wmiDataFetcherScript);
			scriptExecute.add(mcName);
			scriptExecute.add("\"" + APIUtil.getInstance().getEncodedString(userName) + "\"");
			scriptExecute.add("\"*****\"");
			scriptExecute.add(nameSpace);
			scriptExecute.add(query);
			ProcessBuilder pb = new ProcessBuilder(scriptExecute);
			// The encoded password is handed to the script through the environment, keyed by the machine name
			env = pb.environment();
			password = APIUtil.getInstance().getEncodedString(password);
			env.put(mcName, password);
			Process process = pb.start();

			return getTableModelFromScriptOutput(readInputStream(process), command);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (WMIDataException wde) {
			// Swaps in the localized text when getErrorMsgForErrorCode knows the code, then logs
			// and rethrows the same exception.
			String errCode = wde.getErrorCode();
			String errMsg = wde.getMessage();
			if (errCode != null) {
				errMsg = WMIDataFetcherUtil.getErrorMsgForErrorCode(errCode);
				if (errMsg != null) {
					wde.setMessage(errMsg);
				}
			}
			System.err.println(errCode + " - " + wde.getMessage() + ": While getting WMI data from " + mcName);
			throw wde;
		} finally {
			// Drops the password entry from the builder's environment on every exit path, once the
			// map was obtained.
			if (env != null) {
				env.remove(mcName);
			}
		}
		return null;
	}

	/**
	 * A null or empty list yields "*" so every column is selected. Otherwise names are joined with
	 * commas and no spaces, so [Name, Size] gives "Name,Size".
	 */
	public String getColumnsAsCommaSeparated(ArrayList selColList) {
		String selColStr = "";
		if (selColList == null || selColList.size() == 0) {
			selColStr = "*";
		} else {
			String sep = "";
			Iterator ite = selColList.iterator();
			while (ite.hasNext()) {
				selColStr = selColStr + sep + ite.next();
				sep = ",";
			}
		}
		return selColStr;
	}

	/**
	 * After each blocking single-byte read it appends that byte plus whatever is already buffered,
	 * decoded with the platform default charset. It stops early once nothing is buffered and the
	 * process has exited, then waits for the process to end.
	 */
	private String readInputStream(Process proc) {
		String wmiOutput = "";
		BufferedInputStream inBufRead = new BufferedInputStream(proc.getInputStream());
		try {
			int size, exitStatus;
			byte b[];
			byte readChar = (byte) inBufRead.read();
			while (readChar != -1) {
				size = inBufRead.available();
				// exitValue throws IllegalThreadStateException while the process still runs. That
				// exception is ignored, so a running process only adds the single byte already
				// read.
				if (size <= 0) {
					try {
						exitStatus = proc.exitValue();
						break;
					} catch (IllegalThreadStateException ignoreThis) {
					}
				}
				b = new byte[size + 1];
				inBufRead.read(b, 1, size);
				b[0] = readChar;
				wmiOutput = wmiOutput + new String(b);
				readChar = (byte) inBufRead.read();
			}

			exitStatus = 0;

			// An interrupt is printed and the wait retried, so this returns only after the process
			// has ended.
			while (true) {
				try {
					proc.waitFor();
					exitStatus = proc.exitValue();
					break;
				} catch (InterruptedException iex) {
					iex.printStackTrace();
				} catch (IllegalThreadStateException ignoreThis) {
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (inBufRead != null) {
				try {
					inBufRead.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		return wmiOutput;
	}

	/**
	 * Returns an empty model, after logging, when the banner or any CR-terminated line is missing.
	 * Otherwise the first matched line gives the column names and each later line one row.
	 */
	private DefaultTableModel getTableModelFromScriptOutput(String wmiScriptOutput, String command) throws WMIDataException {
		DefaultTableModel wmiOpTableModel = new DefaultTableModel();

		Pattern headerPat = Pattern.compile("Microsoft Corporation[^\r\n]*[\r\n]+[^\r\n]{1}");
		Matcher headerMatch = headerPat.matcher(wmiScriptOutput);
		if (headerMatch.find()) {
			// Starts at the first character after the banner line and leaves out the output's last
			// character.
			String neededOutput = wmiScriptOutput.substring(headerMatch.end() - 1, wmiScriptOutput.length() - 1);
			// The nested class merges into one set. Each match is therefore a run of characters
			// other than CR and LF, ending in a carriage return and any line feeds after it.
			Pattern eachLinePat = Pattern.compile("[[^\t\r\n]*\t+]+\r\n*");
			Matcher eachLineMatcher = eachLinePat.matcher(neededOutput);
			String eachLineStr = null;
			if (eachLineMatcher.find()) {
				eachLineStr = eachLineMatcher.group();
				Vector colNames = getTabbedValueAsVector(eachLineStr);
				Vector rows = new Vector();
				while (eachLineMatcher.find()) {
					eachLineStr = eachLineMatcher.group();
					rows.addElement(getTabbedValueAsVector(eachLineStr));
				}
				// No tab-ended field means the only line is a message. "1A - Some text" gives an
				// exception with code "1A" and message "Some text", and any other text gives code
				// "0".
				if (colNames.size() == 0 && rows.size() == 0) {
					Pattern errorCodeMsgPat = Pattern.compile("[\\p{XDigit}]* - [^\r\n]+");
					Matcher errorCodeMatcher = errorCodeMsgPat.matcher(eachLineStr);
					if (errorCodeMatcher.find()) {
						String errCodeMsg = errorCodeMatcher.group();
						String errCode = errCodeMsg.substring(0, errCodeMsg.indexOf("-") - 1);
						String errMsg = errCodeMsg.substring(errCodeMsg.indexOf("-") + 2);
						WMIDataException wmiExc = new WMIDataException(errMsg);
						wmiExc.setErrorCode(errCode);
						throw wmiExc;
					} else {
						WMIDataException wmiExc = new WMIDataException("Not able to get WMI values.");
						wmiExc.setErrorCode("0");
						throw wmiExc;
					}
				}
				wmiOpTableModel.setDataVector(rows, colNames);
			} else {
				OpManagerLogger.printLog(4, "Each line does not match.");
			}
		} else {
			OpManagerLogger.printLog(4, "Header does not match. Executed command " + command);
		}
		return wmiOpTableModel;
	}

	static final Pattern TAB_PATTERN = Pattern.compile("[^\t]*\t");

	/**
	 * Text after the last tab is dropped: "Name\tSize\t\r\n" gives [Name, Size], while "A\tB\r\n"
	 * gives [A].
	 */
	private Vector getTabbedValueAsVector(String tabbedValue) {
		Vector tabbedValueAsVector = new Vector();
		Matcher tabMatcher = TAB_PATTERN.matcher(tabbedValue);
		while (tabMatcher.find()) {
			tabbedValueAsVector.addElement(tabMatcher.group().trim());
		}
		return tabbedValueAsVector;
	}

	/**
	 * Expects seven arguments: machine, user, password, namespace, class, criteria and one column.
	 * It uses the no-argument constructor, which leaves the script unset, so each run takes the
	 * skipped path.
	 */
	public static void main(String s[]) {
		try {
			// The tool shows the WMI log, which tells when a query is skipped.
			WMIProvider.setWMIDebug(true);
			WMIDataFetcherFS df = new WMIDataFetcherFS();
			Properties dataFetchProps = new Properties();
			dataFetchProps.setProperty("REMOTE_MACHINE_NAME", s[0]);
			dataFetchProps.setProperty("USER_NAME", s[1]);
			dataFetchProps.setProperty("PASSWORD", s[2]);
			dataFetchProps.setProperty("NAME_SPACE", s[3]);
			dataFetchProps.setProperty("TABLE_NAME", s[4]);
			dataFetchProps.setProperty("CRITERIA", s[5]);
			ArrayList al = new ArrayList();
			al.add(s[6]);
			dataFetchProps.put("COLUMNS", al);
			DefaultTableModel wmiOpTableModel = df.getWMIDataAsTableModel(dataFetchProps);
			// null when the query was skipped
			if (wmiOpTableModel == null) {
				return;
			}
			int colCnt = wmiOpTableModel.getColumnCount();
			for (int i = 0; i < colCnt; i++) {
				System.out.print(wmiOpTableModel.getColumnName(i) + "\t");
			}
			System.out.println("\nwmiOpTableModel " + wmiOpTableModel.getDataVector());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
