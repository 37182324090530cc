/*
 * Builds a lookup table of REST API operations from database configuration rows and decides which
 * operations the running product may serve. The constructor walks each config row to its module
 * mappings and then to their operation rows. It copies each operation's properties, context flags,
 * permissions and scope parameters into an ApiOperation and keys it by version, module path and
 * name. The static context checks read the product fields the constructor sets, so their answers
 * depend on an instance having been built. POST operations marked demo-enabled or without audit
 * logging, unless exempt, raise a server failure once the whole table is loaded.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.handler.APIHandler;
import com.adventnet.me.opmanager.server.datasource.DataSourceHandler;
import com.adventnet.me.opmanager.server.mfw.ServerFailureHandlerImpl;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.mfw.ServerFailureException;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.datatype.DatatypeConfigurationException;

public class APIContainer{

    /**
     * Created lazily by getInstance and replaced as a whole by reloadApiContainer.
     */
    private static APIContainer apiContainer = null;

    /**
     * The constructor switches this to the demo message key when online demo mode is on.
     */
    public static String noAuthMsg = "webclient.api.upgrade.opmanager";
    /**
     * Operations that fail the context check at load time are left out, except on a central
     * (isOPMCentral), where every operation is kept.
     */
    private Map<String,ApiOperation> operMap = new HashMap<String,ApiOperation>();
    /**
     * These are the column names read from each RestApiProductContext row, and they become the
     * keys of every operation's context map.
     */
    String productContexts[] = {"OPM","FWA","NCM","NFA","OPUTILS"};
    static int productId;
    /**
     * Index into a context string, used by isAPIAllowedInContext; it is forced to 6 on an RMM
     * probe.
     */
    static int productContext;
    /**
     * Key used to pick this product's flag string out of an operation's context map.
     */
    static String productName;

    private APIContainer() {
	   List<String> misConfiguredAPIs = new ArrayList<String>();

	   productId  = com.adventnet.me.itom.framework.FrameworkUtil.getProductId();
	   productName = com.adventnet.me.itom.framework.FrameworkUtil.getProductName(productId);

	   // Product 6 reads the same context key as product 1.
	   if(productId == 6 || productId == 1){
	    productName = (productId == 6) ? com.adventnet.me.itom.framework.FrameworkUtil.getProductName(1): productName;
	}
	productContext = com.adventnet.me.itom.framework.FrameworkUtil.getProductContext();

	// RMM editions always read the product 1 context key, whatever the product id.
	if(NmsUtil.isRMMEdition){
	    productName = com.adventnet.me.itom.framework.FrameworkUtil.getProductName(1);
	    if(NmsUtil.isRMMProbe){
		productContext = 6;
	    }
	}
	try {

	    ApiOperation operation = null;
	    APIHandler handler = null;
	    String modulePath = null;

	    DataObject dataObj = new APIDBUtil().getAllOperationsDO();
	    boolean isDemo = false;
	    // These POST operations are exempt from the demo/audit-log consistency check after the
	    // loop.
	    String[] skipPostCheck = new String[]{"updateLanguageSettings","getHistoricFiles","getHistoricFilesForPeriod","changeWidgetView","addCsvAudit"};
	    List<String> skipPostCheckList = Arrays.asList(skipPostCheck);

	    // On product 2, an operation whose module list shares nothing with these is reassigned to
	    // module NFA.
	    List<String> defaultNFAModules = Arrays.asList(new String[]{"NFA","NCM","IPAM","DPI"});
	    if (OnLineDemoXMLParser.getInstance().isOnLineDemo()) {
            isDemo = true;
            noAuthMsg = "webclient.api.demoopmanager.notauthmsg";
        }
        DataSourceHandler dsh = DataSourceHandler.getInstance();
        Set<Integer> productIds = getProductIDToLoad(); // Product IDs whose permissions are loaded
        // Three-level walk: each config row gives the module path, each of its module mappings
        // gives the version and handler, and each mapped operation row becomes one ApiOperation.
        Iterator config = dataObj.getRows("RestApiConfig");
        while (config.hasNext()) {
            Row configRow = (Row) config.next();
            modulePath = configRow.get("MODULEPATH").toString();
            Iterator moduleMap = dataObj.getRows("RestApiModuleMapping", configRow);
            while (moduleMap.hasNext()) {
                Row moduleRow = (Row) moduleMap.next();
                String version = (String)moduleRow.get("VERSION");
                handler = (APIHandler) dsh.getRestAPIDataSource(moduleRow.get("HANDLERID"));
                Iterator apiOp = dataObj.getRows("RestApiOperation", moduleRow);
                while (apiOp.hasNext()) {
                    Row operRow = (Row) apiOp.next();
                    operation = new ApiOperation();
                    operation.setModulePath(modulePath);
                    operation.setName(operRow.get("NAME").toString());
                    operation.setMethod(operRow.get("METHOD").toString());
                    operation.setVersion(version);
                    operation.setMSPRequestFlow(operRow.get("MSP_REQ_FLOW").toString());
                    operation.setMSPRequestPriority((boolean) operRow.get("MSP_REQ_PRIORITY"));
                    Iterator<Row> apiProperties = dataObj.getRows("RestApiProperty", operRow);
                    Map<String,String> apiPropertiesMap = new HashMap<>();
                    while (apiProperties.hasNext()) {
                        Row apiPropertyRow = apiProperties.next();
                        apiPropertiesMap.put((String) apiPropertyRow.get("PROP_NAME"), (String) apiPropertyRow.get("PROP_VALUE"));
                    }
                    // Wrapped read-only; the RMM_CONTEXT lookup below and getBooleanProp read from
                    // this map.
                    operation.setApiProperties(Collections.unmodifiableMap(apiPropertiesMap));
                    // Recorded before the context check, so a misconfigured POST fails the load
                    // even if this product never serves it.
                    if (operation.getMethod().equalsIgnoreCase("post") && ((boolean) operRow.get("DEMO") || !((boolean) operRow.get("AUDITLOG")))) {
                        misConfiguredAPIs.add(operation.getName());
                    }
                    Map<String, String> context = new HashMap<>();
                    Row moduleProductRow = dataObj.getRow("RestApiProductContext", operRow);
                    Row productRow = dataObj.getRow("ApiModuleToProduct", moduleProductRow);
                    String allowedModulesForAPI = productRow.get("MODULE").toString();
                    operation.setModule(allowedModulesForAPI);
                    // A null column in the context row throws here, and the outer catch then ends
                    // loading with whatever is already in operMap.
                    context = getContextFromRow(moduleProductRow);
                    // In RMM editions, an RMM_CONTEXT property adds a context entry under the
                    // product 7 name, and isAPIAllowedInContext checks that entry first.
                    if (NmsUtil.isRMMEdition && operation.getApiProperties().containsKey("RMM_CONTEXT")) {
                        context.put(com.adventnet.me.itom.framework.FrameworkUtil.getProductName(7), operation.getApiProperties().get("RMM_CONTEXT"));
                    }
                    operation.setContext(context);
                    // This check runs before the product 2 module rewrite below, so it sees the
                    // module exactly as stored.
                    if (!isAPIAllowedInContext(operation) && !NmsUtil.isOPMCentral) {
                        continue;
                    }
                    // Example on product 2: module "A,NFA" keeps its value because it contains
                    // NFA, while "A" becomes "NFA"; "GENERAL" is never rewritten.
                    if (com.adventnet.me.itom.framework.FrameworkUtil.getProductId() == 2) {
                        List<String> modulesList = Arrays.asList(allowedModulesForAPI.split(","));
                        if (!allowedModulesForAPI.equals("GENERAL") && Collections.disjoint(modulesList, defaultNFAModules))
                            operation.setModule("NFA");
                    }
                    // Outside demo mode, isSupported keeps its default of true.
                    if (isDemo) {
                        operation.setSupported((boolean) operRow.get("DEMO"));
                    }
                    operation.setHandler(handler);
                    // EXPOSED_API false gives the string "true", and EXPOSED_API true gives
                    // "false".
                    String isInternal = Boolean.toString(!((Boolean) operRow.get("EXPOSED_API")));
                    operation.setInternalAPI(isInternal);
                    Iterator<Row> permissions = dataObj.getRows("RestApiPermission", operRow);
                    Map<Integer,Set<String>> permissionsSet = new HashMap<>();
                    Map<Integer,Set<String>> accessRestrictPermissions = new HashMap<>();
		    while(permissions.hasNext()){
		        Row permissionRow = permissions.next();
		        int permissionProductId = (int) permissionRow.get("PRODUCT_ID");
		        // Permissions for products outside getProductIDToLoad are dropped; each kept
		        // PERMISSION_ID is resolved to an AaaRole NAME and grouped by product id.
		        if(!(productIds.contains(permissionProductId))) continue;
		        String permissionName = (String) AuthDBUtil.getObject("AaaRole", "NAME", "ROLE_ID", permissionRow.get("PERMISSION_ID"));
		        boolean isRestrictPermission = (Boolean) permissionRow.get("RESTRICT_ACCESS");
		        // RESTRICT_ACCESS rows are collected in a separate map from ordinary permissions.
		        if(isRestrictPermission){
		    		if(!accessRestrictPermissions.containsKey(permissionProductId))accessRestrictPermissions.put(permissionProductId,new HashSet<>());
			    	accessRestrictPermissions.get(permissionProductId).add(permissionName);
		        }else{
		    		if(!permissionsSet.containsKey(permissionProductId))permissionsSet.put(permissionProductId , new HashSet<>());
			        permissionsSet.get(permissionProductId).add(permissionName);
		        }
		    }
                    // Each map is set only when it has entries, so getPermissions and
                    // getAccessRestrictPermissions return null rather than an empty map.
                    if (!permissionsSet.isEmpty()) {
                        operation.setPermissions(Collections.unmodifiableMap(permissionsSet));
                    }
		    if(!accessRestrictPermissions.isEmpty()){
		    	operation.setAccessRestrictPermissions(Collections.unmodifiableMap(accessRestrictPermissions));
		    }
                    Iterator<Row> scopeParamsItr = dataObj.getRows("ParamScopeInfo",operRow);
                    Map<String,String> scopeParams = new HashMap<>();
                    while(scopeParamsItr.hasNext()){
                        Row scopeParamRow = scopeParamsItr.next();
                        String paramName = (String) scopeParamRow.get("PARAM_NAME");
                        String scopeMethod = (String) scopeParamRow.get("SCOPE_METHOD");
                        scopeParams.put(paramName, scopeMethod);
                    }
                    // As with permissions, getScopeParams stays null when there are no rows; a
                    // repeated PARAM_NAME keeps its last SCOPE_METHOD.
                    if(!scopeParams.isEmpty()){
                        operation.setScopeParams(scopeParams);
                    }
                    String key = operation.getVersion() + operation.getModulePath() + "/" + operation.getName();
		    // On a duplicate key, the first operation loaded wins.
		    if (!operMap.containsKey(key)){
			    operMap.put(key, operation);
		    }
            }
        }
    }
         // removeAll drops every occurrence of an exempt name.
         misConfiguredAPIs.removeAll(skipPostCheckList);
         if(!misConfiguredAPIs.isEmpty()){
             // This is thrown only after every row is loaded, so operMap is complete when the
             // failure is handled.
             throw new DatatypeConfigurationException("For the post API - Demo should be false and Auditlog should be true");
         }
      OpManagerLogger.printLog(4,"APIContainer:: API container data loaded successfully");
    } catch(DatatypeConfigurationException dex){
        OpManagerLogger.printErr(1, "DatatypeConfigurationException ::: Demo should be false and Auditlog should be true for these post API's" + String.join("\n", misConfiguredAPIs),dex);
	    // Setting the system property skip.apiConfig to "true" logs the mismatch without raising a
	    // server failure.
	    if(!"true".equals(System.getProperty("skip.apiConfig")))
            new ServerFailureHandlerImpl().handle(new ServerFailureException(5050, "RestAPI configuration mismatch" ,dex));
    } catch (Exception ex) {
    	// Any other error is only logged, leaving operMap with the operations loaded so far.
    	OpManagerLogger.printErr(1,"OpManager API:: Exception Occured : ",ex);
    }
}
/**
 * The set always includes 0 and the current product id. For example, product 2 gives {0, 2, 4, 5},
 * and product 1 or 6 gives {0, 1, 2, 3, 4, 5} plus 6 if that is the id.
 */
private Set<Integer> getProductIDToLoad(){
    Set<Integer> productIds = new HashSet<>();
    productIds.add(0);
    productIds.add(com.adventnet.me.itom.framework.FrameworkUtil.getProductId());
    if(com.adventnet.me.itom.framework.FrameworkUtil.getProductId() == 1 || com.adventnet.me.itom.framework.FrameworkUtil.getProductId() == 6){
        productIds.add(1);
        productIds.add(3);
        productIds.add(4);
        productIds.add(2);
        productIds.add(5);
    }else if(com.adventnet.me.itom.framework.FrameworkUtil.getProductId() == 2){
        productIds.add(4);
        productIds.add(5);
    }
    return productIds;
}
	/**
	 * The first call builds the container, and the constructor does all the database loading.
	 */
	public static APIContainer getInstance()
	{

		if (apiContainer == null)
		{
				OpManagerLogger.printLog(4,"APIContainer:: Initializing API container data");
				apiContainer = new APIContainer();

		}

		return (apiContainer);



	}
    /**
     * Builds a new container and swaps it in; callers still holding the old instance keep seeing
     * its operMap.
     */
    public static void reloadApiContainer()
    {
        apiContainer = null;
        OpManagerLogger.printLog(4,"APIContainer:: Reloading API container data");
        apiContainer = new APIContainer();
    }

	public ApiOperation getOperation(String urlPath,String oper,String version)
	{
		ApiOperation apiOperation = null;
		// "/v1" and null map to "v1", while anything else, including "v1" without the slash, maps
		// to "v2"; so only entries stored with VERSION "v1" or "v2" can be found.
		if(!"/v1".equals(version)&&version!=null){
		    version = "v2";
		}
		else{
			version = "v1";
		}
		// Example: urlPath "/api/json/device", oper "list" and version "/v1" give the key
		// "v1/api/json/device/list"; a null result means no such operation was loaded.
		String     key       = version+urlPath + "/" + oper;
		apiOperation = operMap.get(key);
		return (apiOperation);
	}

	/**
	 * Each value is the raw flag string from that product's column, for example "10110".
	 */
	private Map<String,String> getContextFromRow(Row contextRow)
	{
		Map<String,String> context = new HashMap<String,String>();
		for (String product:productContexts) {
				context.put(product,contextRow.get(product).toString());
		}
	       	return context;
  }

	/**
	 * Tests flag index 2 of this product's context string; for example, "10110" gives true.
	 */
	public static boolean isProbeContextAllowed(ApiOperation operation) {
		Map<String,String> context = operation.getContext();
		
		if(isContextEnabled(context.get(productName), 2)) {
			return true;
		}
		return false;
	}

  public static boolean isAPIAllowedInContext(ApiOperation operation) {
          return isAPIAllowedInContext(operation, false);
  }

  /**
   * Passing skipDCMode as true skips the central probe-context shortcut, so the result rests on
   * the product's own context.
   */
  public static boolean isAPIAllowedInContext(ApiOperation operation, boolean skipDCMode) {
       Map<String,String> context = operation.getContext();
       String mspReqFlow = operation.getMSPRequestFlow();
       String curModule = operation.getModule();

       // This runs only when the operation has a product 7 context entry, which the constructor
       // adds from RMM_CONTEXT.
       if(NmsUtil.isRMMEdition && context.containsKey(com.adventnet.me.itom.framework.FrameworkUtil.getProductName(7)) && NmsUtil.isRMMEdition){
            boolean isEnabled = isContextEnabled(context.get(com.adventnet.me.itom.framework.FrameworkUtil.getProductName(7)),com.adventnet.me.itom.framework.FrameworkUtil.getProductContext());
            // On an RMM probe the RMM context decides; elsewhere only a disabled RMM context decides
            if(NmsUtil.isRMMProbe || !isEnabled){
                return isEnabled;
            }
       }

       // On the MSP central, every API except those with request flow "00" is allowed
       if(NmsUtil.isMSPEdition && NmsUtil.isMSPCentral){
          return !mspReqFlow.equals("00");
       }

       // On the central, APIs with the probe context enabled are allowed
       if (!skipDCMode && NmsUtil.isOPMCentral && isContextEnabled(context.get(productName), 2)) {
               return true;
       }

        // Example: context "10110" with productContext 2 is enabled, but with productContext 6 the
        // index is out of range and the result is false.
        boolean isEnabled = isContextEnabled(context.get(productName),productContext);

        /*
         *  With the FWA add-on in OPM, fall back to the FWA context when
         *  OPM is standard edition, the API is not enabled and FWA is not standard edition,
         *  or when the API belongs to FWA and FWA is standard edition.
         */
         if (NmsUtil.isOPM && NmsUtil.isFWAAddonEnabled &&
         		(NmsUtil.isOPMStandardEdition && !isEnabled && !NmsUtil.isFWAStdEdition ||
         		curModule.contains(com.adventnet.me.itom.framework.FrameworkUtil.getProductName(3)) && NmsUtil.isFWAStdEdition)) {
                 isEnabled = checkFWAContextForOPM(context);
        }

       return isEnabled;

    }

    /**
     * The local productName and productContext shadow the static fields, so the FWA entry is
     * tested whatever product is running.
     */
    public static boolean checkFWAContextForOPM(Map<String, String> context){
           String productName = com.adventnet.me.itom.framework.FrameworkUtil.getProductName(3);
            int productContext = NmsUtil.isFWAStdEdition ? 3 : 0; //FWA FREE 0 FWA STD :3
            return isContextEnabled(context.get(productName),productContext);
   }

	/**
	 * Returns false for "0", for a null context, and for an index past the end of the string,
	 * because the last two throw and are caught.
	 */
	private static boolean isContextEnabled(String context,int productContext)
	{
       try {
          if(context.equals("0")) return false;
          return context.charAt(productContext)=='1';
       }
       catch(Exception e) {
       	return false;
       }
	}

}
