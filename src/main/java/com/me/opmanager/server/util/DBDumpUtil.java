package com.me.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.opm.util.DBParamsParser;
import com.adventnet.start.opm.StartupHandlerUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

/**
 * Loads bulk data files into database tables: one row per line (ROW_SEPERATOR), the values in the
 * table's column order separated by COLUMN_SEPERATOR, NULL for a missing value. On PostgreSQL the
 * file is copied in over the connection; on MSSQL with the bcp tool.
 */
public class DBDumpUtil {

	public static final String COLUMN_SEPERATOR = "\u0001";
	public static final String ROW_SEPERATOR = "\n";
	private static final String NULL = "NULL";

	private static DBDumpUtil instance = null;

	private DBDumpUtil() {
	}

	public static synchronized DBDumpUtil getInstance() {
		if (instance == null) {
			instance = new DBDumpUtil();
		}
		return instance;
	}

	private static void checkIdentifier(String name) {
		if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
			throw new IllegalArgumentException("Invalid table name " + name);
		}
	}

	private static String copyLiteral(String value) {
		StringBuilder sb = new StringBuilder("E'");
		for (char c : value.toCharArray()) {
			if (c == '\'' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\x%02x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('\'').toString();
	}

	/**
	 * Loads the file into the table (columns given as "(A,B,...)", or all in table order when
	 * null); false when it fails, the error then being written to the error file in the logs
	 * folder. rowSeparator and deleteFile are as the file is: lines, and it is kept unless
	 * deleteFile is set.
	 */
	public boolean loadDataFromFile(String fileName, String tableName, String columnSeparator, String columnList, String rowSeparator, String errorFile, boolean deleteFile) {
		try {
			checkIdentifier(tableName);
			if (columnList != null && !columnList.matches("\\(\\s*[A-Za-z0-9_]+(\\s*,\\s*[A-Za-z0-9_]+)*\\s*\\)")) {
				throw new IllegalArgumentException("Invalid column list " + columnList);
			}
			String separator = columnSeparator == null ? COLUMN_SEPERATOR : columnSeparator;
			String sql = "COPY " + tableName + (columnList == null ? "" : " " + columnList) + " FROM STDIN WITH (FORMAT csv, DELIMITER "
					+ copyLiteral(separator) + ", QUOTE E'\\x02', NULL '" + NULL + "')";
			long rows;
			try (Connection con = RelationalAPI.getInstance().getConnection(); Reader in = new FileReader(fileName)) {
				rows = new CopyManager(con.unwrap(BaseConnection.class)).copyIn(sql, in);
			}
			OpManagerLogger.printLog(4, "DBDumpUtil : " + rows + " rows of " + fileName + " loaded into " + tableName);
			if (deleteFile) {
				deleteFile(fileName);
			}
			return true;
		} catch (Exception e) {
			writeError(errorFile, "Unable to load " + fileName + " into " + tableName + " : " + e.getMessage());
			OpManagerLogger.printErr(1, "DBDumpUtil : unable to load " + fileName + " into " + tableName, e);
			return false;
		}
	}

	private static void writeError(String errorFile, String message) {
		if (errorFile == null) {
			return;
		}
		File file = new File(errorFile).isAbsolute() ? new File(errorFile) : new File(com.adventnet.nms.util.FileConstants.LOGS_DIR, errorFile);
		try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
			out.println(new java.util.Date() + " " + message);
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "DBDumpUtil : unable to write " + file, e);
		}
	}

	/** Deletes the data file; false when it could not be deleted. */
	public boolean deleteFile(String fileName) {
		File file = new File(fileName);
		return !file.exists() || file.delete();
	}

	private static DBParamsParser dbParams() throws Exception {
		return StartupHandlerUtil.getInstance().getDbParamsParser();
	}

	/** The bcp command that loads the data file into the MSSQL table, tab separated. */
	public List<String> getBCPCommand(String dataFileName, String tableName) throws Exception {
		checkIdentifier(tableName);
		DBParamsParser params = dbParams();
		List<String> cmd = new ArrayList<String>();
		cmd.add("bcp");
		cmd.add(params.getDBName() + ".dbo." + tableName);
		cmd.add("in");
		cmd.add(dataFileName);
		cmd.add("-c");
		cmd.add("-t");
		cmd.add("\\t");
		cmd.add("-S");
		cmd.add(params.getDbHost() + (params.getPort() > 0 ? "," + params.getPort() : ""));
		cmd.add("-U");
		cmd.add(params.getUserName());
		cmd.add("-P");
		cmd.add(params.getPassword());
		return cmd;
	}

	/**
	 * Loads the file into the MSSQL table with bcp, errors going to the error file. columnList is
	 * not supported by bcp and must be null.
	 */
	public boolean loadMSSqlTableFromFile(String filePath, String tableName, String fieldTerminator, String lineTerminator, String columnList, String errorFile) {
		try {
			List<String> cmd = getBCPCommand(filePath, tableName);
			int t = cmd.indexOf("-t");
			cmd.set(t + 1, fieldTerminator);
			cmd.add("-r");
			cmd.add(lineTerminator);
			cmd.add("-e");
			cmd.add(new File(com.adventnet.nms.util.FileConstants.LOGS_DIR, errorFile).getPath());
			return runCommand(cmd).get("ExitCode").equals("0");
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "DBDumpUtil : unable to load " + filePath + " into " + tableName, e);
			return false;
		}
	}

	/**
	 * Runs bcp against the database with a query that reads nothing, to see whether bcp can sign in:
	 * the command's output (CmdOutput) and exit code (ExitCode).
	 */
	public Map<String, String> executeTestBCPCmd() {
		try {
			DBParamsParser params = dbParams();
			List<String> cmd = new ArrayList<String>();
			cmd.add("bcp");
			cmd.add("SELECT 1 WHERE 1=0");
			cmd.add("queryout");
			cmd.add(new File(com.adventnet.nms.util.FileConstants.LOGS_DIR, "bcptest.txt").getPath());
			cmd.add("-c");
			cmd.add("-d");
			cmd.add(params.getDBName());
			cmd.add("-S");
			cmd.add(params.getDbHost() + (params.getPort() > 0 ? "," + params.getPort() : ""));
			cmd.add("-U");
			cmd.add(params.getUserName());
			cmd.add("-P");
			cmd.add(params.getPassword());
			return runCommand(cmd);
		} catch (Exception e) {
			Map<String, String> result = new HashMap<String, String>();
			result.put("CmdOutput", String.valueOf(e.getMessage()));
			result.put("ExitCode", "-1");
			return result;
		}
	}

	private static Map<String, String> runCommand(List<String> cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		StringBuilder output = new StringBuilder();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			String line;
			while ((line = in.readLine()) != null) {
				output.append(line).append('\n');
			}
		}
		Map<String, String> result = new HashMap<String, String>();
		result.put("CmdOutput", output.toString());
		result.put("ExitCode", String.valueOf(p.waitFor()));
		return result;
	}
}
