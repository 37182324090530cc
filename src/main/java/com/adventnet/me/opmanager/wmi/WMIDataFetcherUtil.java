/*
 * Builds the property sets a WMIDataFetcherInterface reads, maps WMI error codes to localized
 * messages, splits account names into domain and user, and holds the shared fetcher instance. The
 * instance is chosen once, when the class loads. It is an RMI stub when a remote server parameter
 * is set, and otherwise a configured class or the default WMIDataFetcher. If that setup fails, it
 * stays null.
 */
package com.adventnet.me.opmanager.wmi;

import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.util.NmsUtil;

import java.rmi.Naming;
import java.util.ArrayList;
import java.util.Properties;

public class WMIDataFetcherUtil {
	public static final int NO_ERROR = 0;
	public static final int WMI_DATA_FETCHER_NOT_FOUND = 1;
	public static final int AUTHENTICATION_FAILURE = 2;
	public static final int WMI_CLASS_NOT_FOUND = 3;
	public static final int OTHER_FAILURE = 50;

	/**
	 * Shared fetcher, set only by the static initializer. It may be null when lookup or
	 * instantiation failed.
	 */
	private static WMIDataFetcherInterface df = null;

	static {
		initWMIDataFetcherInterface();
	}

	public static WMIDataFetcherInterface getWMIDataFetcherInterface() {
		return df;
	}

	/**
	 * Credentials are copied only from a non-empty props, which must then hold both userName and
	 * password, since Properties rejects null values. Machine name, class name and columns must be
	 * non-null for the same reason. No NAME_SPACE or CRITERIA is set, so the fetcher's defaults
	 * apply.
	 */
	public static Properties getDataFetcherProps(String collectMachineName, Properties props, String className, ArrayList variableColumns) {
		Properties dataFetchProps = new Properties();
		String username = null;
		String password = null;
		if (props != null) {
			if (!props.isEmpty()) {
				username = props.getProperty("userName");
				password = props.getProperty("password");
				dataFetchProps.setProperty("USER_NAME", username);
				dataFetchProps.setProperty("PASSWORD", password);
			}
		}
		dataFetchProps.setProperty("REMOTE_MACHINE_NAME", collectMachineName);
		dataFetchProps.setProperty("TABLE_NAME", className);
		dataFetchProps.put("COLUMNS", variableColumns);
		username = null;
		password = null;
		props = null;
		return dataFetchProps;
	}

	/**
	 * Same as the previous form plus namespace and optional criteria. nameSpace must be non-null,
	 * since it is stored unconditionally.
	 */
	public static Properties getDataFetcherProps(String collectMachineName, Properties props, String nameSpace, String className, ArrayList variableColumns, String criteria) {
		Properties dataFetchProps = new Properties();
		String username = null;
		String password = null;
		if (props != null) {
			if (!props.isEmpty()) {
				username = props.getProperty("userName");
				password = props.getProperty("password");
				dataFetchProps.setProperty("USER_NAME", username);
				dataFetchProps.setProperty("PASSWORD", password);
			}
		}
		dataFetchProps.setProperty("REMOTE_MACHINE_NAME", collectMachineName);
		dataFetchProps.setProperty("NAME_SPACE", nameSpace);
		dataFetchProps.setProperty("TABLE_NAME", className);
		if (criteria != null) {
			dataFetchProps.setProperty("CRITERIA", criteria);
		}
		dataFetchProps.put("COLUMNS", variableColumns);
		username = null;
		password = null;
		props = null;
		return dataFetchProps;
	}

	/**
	 * Delegates with datacollection false, so the machine name is replaced by the getDNSName
	 * result.
	 */
	public static Properties getDataFetcherProps(String collectMachineName, HRDetails hrd, String nameSpace, String className, ArrayList variableColumns, String criteria) {
		Properties props = getDataFetcherProps(collectMachineName, hrd, nameSpace, className, variableColumns, criteria, false);
		hrd = null;
		return props;
	}

	/**
	 * Returns null when className or collectMachineName is null. Otherwise each optional value is
	 * stored only when present, so absent keys fall back to the fetcher defaults. Credentials come
	 * from hrd and are added only with a non-blank user name, and a password is never added
	 * without one. Unless datacollection is true, the machine name is first passed through
	 * getDNSName.
	 */
	public static Properties getDataFetcherProps(String collectMachineName, HRDetails hrd, String nameSpace, String className, ArrayList variableColumns, String criteria, boolean datacollection) {

		if (className == null || collectMachineName == null) {
			return null;
		}
		if (!datacollection) {
			collectMachineName = OpManagerDBUtil.getInstance().getDNSName(collectMachineName);
		}
		String userName = null;
		String password = null;
		if (hrd != null) {
			userName = hrd.getUserName();
			password = hrd.getPassWord();
		}
		Properties dataFetchProps = new Properties();

		dataFetchProps.setProperty("REMOTE_MACHINE_NAME", collectMachineName);
		if (userName != null && !userName.trim().equals("")) {
			dataFetchProps.setProperty("USER_NAME", userName);
			if (password != null) {
				dataFetchProps.setProperty("PASSWORD", password);
			}
		}
		if (nameSpace != null) {
			dataFetchProps.setProperty("NAME_SPACE", nameSpace);
		}
		dataFetchProps.setProperty("TABLE_NAME", className);
		if (criteria != null) {
			dataFetchProps.setProperty("CRITERIA", criteria);
		}
		if (variableColumns != null) {
			dataFetchProps.put("COLUMNS", variableColumns);
		}
		userName = null;
		password = null;
		hrd = null;
		return dataFetchProps;
	}

	/**
	 * Case-insensitive lookup of a fixed set of hexadecimal codes to messages fetched through
	 * NmsUtil.GetString. It returns null for any other code, and the fetcher then keeps the
	 * script's own message. errCode must be non-null.
	 */
	public static String getErrorMsgForErrorCode(String errCode) {
		String errMsg = null;
		if (errCode.equalsIgnoreCase("80070005")) {
			errMsg = NmsUtil.GetString("opmanager.wmierror.AccessDenied");
		} else if (errCode.equalsIgnoreCase("800706ba")) {
			errMsg = NmsUtil.GetString("opmanager.wmierror.RPCServerUnavailable");
		} else if (errCode.equalsIgnoreCase("8004100E")) {
			errMsg = NmsUtil.GetString("opmanager.wmierror.InvalidNamespace");
		} else if (errCode.equalsIgnoreCase("80041064")) {
			errMsg = NmsUtil.GetString("opmanager.wmierror.UsernameForLocalSystem");
		} else if (errCode.equalsIgnoreCase("80041010")) {
			errMsg = NmsUtil.GetString("opmanager.wmierror.SpecifiedClassInvalid");
		} else if (errCode.equalsIgnoreCase("8004106C")) {
			errMsg = NmsUtil.GetString("opmanager.wmierror.WMITakingMoreMemory");
		} else if (errCode.equalsIgnoreCase("80041017")) {
			errMsg = NmsUtil.GetString("opmanager.wmierror.QueryNotSyntacticallyValid");
		} else if (errCode.equalsIgnoreCase("80041045")) {
			errMsg = NmsUtil.GetString("opmanager.wmierror.servertoobusy");
		}
		return errMsg;
	}

	/**
	 * WMI_RMI_REMOTE_SERVER takes precedence: with it set, the fetcher is looked up in the RMI
	 * registry as //host/WMIDataFetcherInterface. Otherwise WMI_DATA_FETCHER_CLASS names a class
	 * created through its no-argument constructor, and without that parameter a WMIDataFetcher is
	 * used. Exceptions are printed and leave df null.
	 */
	private static void initWMIDataFetcherInterface() {
		String remoteHostName = NmsUtil.getParameter("WMI_RMI_REMOTE_SERVER");
		if (remoteHostName == null) {
			String wmiDataFetchClassName = NmsUtil.getParameter("WMI_DATA_FETCHER_CLASS");
			if (wmiDataFetchClassName == null) {
				df = new WMIDataFetcher();
			} else {
				try {
					df = (WMIDataFetcherInterface) Class.forName(wmiDataFetchClassName).newInstance();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			String name = "//" + remoteHostName + "/WMIDataFetcherInterface";
			try {
				df = (WMIDataFetcherInterface) Naming.lookup(name);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Returns {domain, user, password}, checking for a backslash before an at sign. "DOM\bob"
	 * gives {DOM, bob, pwd}, "bob@dom" gives {dom, bob, pwd} and "bob" gives {null, bob, pwd}. A
	 * blank name clears user and password, and a null name gives three nulls.
	 */
	public static String[] getDomainUsernPwd(String userName, String pwd) {
		if (userName == null) {
			return new String[] { null, null, null };
		}
		int index = userName.indexOf("\\");
		String domain = null;
		String uName = null;
		String password = pwd;
		if (index != -1) {
			uName = userName.substring(index + 1);
			domain = userName.substring(0, index);
		} else {
			int atIndex = userName.indexOf("@");
			if (atIndex != -1) {
				uName = userName.substring(0, atIndex);
				domain = userName.substring(atIndex + 1);
			} else { //Local account
				if (userName.trim().equals("")) {
					uName = null;
					password = null;
				} else {
					uName = userName;
				}
			}
		}
		String responseStrArr[] = { domain, uName, password };
		uName = null;
		password = null;
		domain = null;
		return responseStrArr;
	}

	/**
	 * Like the HRDetails form above but without getDNSName. It adds TEST_COL with pdPolicyName
	 * only when columns are given, and pdPolicyName must then be non-null, since Properties
	 * rejects null values.
	 */
	public static Properties getDataFetcherPropsCust(String collectMachineName, HRDetails hrd, String nameSpace, String className,
			ArrayList variableColumns, String criteria, String pdPolicyName) {
		if (className == null || collectMachineName == null) {
			return null;
		}
		String userName = null;
		String password = null;
		if (hrd != null) {
			userName = hrd.getUserName();
			password = hrd.getPassWord();
		}
		Properties dataFetchProps = new Properties();

		dataFetchProps.setProperty("REMOTE_MACHINE_NAME", collectMachineName);
		if (userName != null && !userName.trim().equals("")) {
			dataFetchProps.setProperty("USER_NAME", userName);
			if (password != null) {
				dataFetchProps.setProperty("PASSWORD", password);
			}
		}
		if (nameSpace != null) {
			dataFetchProps.setProperty("NAME_SPACE", nameSpace);
		}
		dataFetchProps.setProperty("TABLE_NAME", className);
		if (criteria != null) {
			dataFetchProps.setProperty("CRITERIA", criteria);
		}
		if (variableColumns != null) {
			dataFetchProps.put("COLUMNS", variableColumns);
			dataFetchProps.put("TEST_COL", pdPolicyName);
		}
		userName = null;
		password = null;
		hrd = null;
		return dataFetchProps;
	}

	/**
	 * Properties-based variant that always stores TEST_COL, using an empty string for a null
	 * policyName. The non-null rules of the other props-based forms apply here to credentials,
	 * machine, namespace, class and columns.
	 */
	public static Properties getDataFetcherPropsCust(String collectMachineName, Properties props, String nameSpace, String className, ArrayList variableColumns, String criteria, String policyName) {
		Properties dataFetchProps = new Properties();
		String username = null;
		String password = null;
		if (props != null) {
			if (!props.isEmpty()) {
				username = props.getProperty("userName");
				password = props.getProperty("password");
				dataFetchProps.setProperty("USER_NAME", username);
				dataFetchProps.setProperty("PASSWORD", password);
			}
		}
		dataFetchProps.setProperty("REMOTE_MACHINE_NAME", collectMachineName);
		dataFetchProps.setProperty("NAME_SPACE", nameSpace);
		dataFetchProps.setProperty("TABLE_NAME", className);
		if (criteria != null) {
			dataFetchProps.setProperty("CRITERIA", criteria);
		}
		dataFetchProps.put("COLUMNS", variableColumns);
		if (policyName == null) {
			policyName = "";
		}
		dataFetchProps.put("TEST_COL", policyName);
		username = null;
		password = null;
		return dataFetchProps;
	}
}
