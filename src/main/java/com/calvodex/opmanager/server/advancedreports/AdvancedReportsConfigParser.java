/*
 * Reads the advanced reports XML configuration into Module, Component and InventoryProperties
 * objects and registers each module in AdvancedReportsDataStore. The first getInstance call
 * creates the shared AdvancedReportsUtil and then the parser, whose constructor does all parsing,
 * so later calls reuse the loaded data. Before parsing, parseData may run a one-time
 * availability-monitor migration when a patch crossed a given build range. Each module, component
 * and property element carries an optional five-character CONTEXT flag, and isParsingNeeded uses
 * it to skip entries not meant for the current deployment type. Components and their properties
 * are parsed first, then the parent component sequence, and only then is the module stored.
 */
package com.calvodex.opmanager.server.advancedreports;

import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is used for parsing the AdvancedReportsConfiguration.xml to fetch the data
 * related to Inventory and populate them into the data store.
 *
 */
public class AdvancedReportsConfigParser {
    /**
     * Configuration file location under the product's conf directory.
     */
    private final String filePath = PureUtils.confDir + File.separator + "AdvancedReportsConfiguration.xml";
    private static AdvancedReportsConfigParser parser = null;
    private static AdvancedReportsUtil util = null;

    private AdvancedReportsConfigParser() throws Exception {
        parseData();
    }

    /**
     * If the constructor throws, parser stays null and the next call creates a new util and parses
     * again.
     */
    public static AdvancedReportsConfigParser getInstance() throws Exception {
        if (parser == null) {
            util = new AdvancedReportsUtil();
            parser = new AdvancedReportsConfigParser();
        }
        return parser;
    }

    /**
     * Returns an empty Properties object when the file is missing or loading fails. The stream is
     * closed in finally whether or not loading succeeds.
     */
    protected Properties loadProperties(final String fileName) {
        final File propsFile = new File(fileName);
        Properties props = new Properties();
        if (propsFile.exists()) {
            FileInputStream fs = null;
            try {
                fs = new FileInputStream(propsFile);
                props.load(fs);
            } catch (Exception e) {
                OpManagerLogger.printErr(1, "AdvancedReportsConfigParser.loadProperties() :: Error occured.", e);
            } finally {
                try {
                    if (fs != null) {
                        fs.close();
                    }
                } catch (Exception e) {
                    OpManagerLogger.printErr(1, "AdvancedReportsConfigParser.Stream close Error occured.", e);
                }
            }
        }
        return props;
    }

    private void parseData() throws Exception {
        // The ppm-applied marker file means a patch was applied. The migration runs only when the
        // earlier build is at most 125343 but not 125229, and the new build is at least 125343.
        // For example, 125300 to 125400 migrates, while 125229 to 125400 and 125350 to 125400 do
        // not.
        File ppmApplied = new File(PureUtils.rootDir+"ppm-applied.txt");
        if (ppmApplied.exists()) {
            DataObject doForBuildNumber = APIDBUtil.getInstance().getInstalledPatchDetailsDO("SUCCESS");
            if (doForBuildNumber != null) {
                Row installedPatchDetails = doForBuildNumber.getFirstRow("InstalledPatchDetails");
                int previousBuildNumber = Integer.parseInt(installedPatchDetails.get("BUILD_NUMBER").toString());
                int currentBuildNumber = Integer.parseInt(installedPatchDetails.get("PPM_BUILD_NUMBER").toString());
                if (previousBuildNumber != 125229 && previousBuildNumber <= 125343 && currentBuildNumber >= 125343) {
                    new AdvReportsAvailMonitorsMigration().doMigrate();
                }
            }
        }
        AdvancedReportsDataStore dataStore = AdvancedReportsDataStore.getInstance();
        OpManagerLogger.printLog(4, "NEW Parsing of ReportBuilderConfiguration.xml is started");
        DocumentBuilder safeDocumentBuilder = XmlUtil.getSafeDocumentBuilder();
        Document document = safeDocumentBuilder.parse(filePath);
        // Only the first InventoryData element is read, and a missing one makes invenData null.
        // Node type 1 is ELEMENT_NODE, so whitespace and comment nodes between modules are
        // skipped.
        Element invenData = (Element) document.getElementsByTagName("InventoryData").item(0);
        NodeList childNodes = invenData.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node nodetag = childNodes.item(i);
            if (nodetag.getNodeType() == 1) {
                Element moduleData = (Element) nodetag;
                String context = moduleData.getAttribute("CONTEXT");
                boolean parsingNeeded = isParsingNeeded(context);
                if (parsingNeeded) {
                    Module moduleObject = util.getNewModuleObject();
                    // A missing or non-numeric ID throws NumberFormatException, which stops the
                    // whole parse and leaves later modules unloaded.
                    moduleObject.id = Integer.parseInt(moduleData.getAttribute("ID"));
                    moduleObject.displayName = (moduleData.getAttribute("DISPLAYNAME"));
                    // Each module needs a BaseQuery child element; without one this line fails on
                    // a null element.
                    moduleObject.baseQuery = ((Element) moduleData.getElementsByTagName("BaseQuery").item(0)).getAttribute("query");
                    moduleObject.basetable = (moduleData.getAttribute("BASETABLE"));
                    moduleObject.defaultConditionColumn = (moduleData.getAttribute("defaultConditionColumn"));
                    moduleObject.defaultConditionValue = (moduleData.getAttribute("defaultConditionValue"));
                    moduleObject.defaultConditionSQL = (moduleData.getAttribute("defaultConditionSQL"));
                    moduleObject.moNameColumn = (moduleData.getAttribute("MONAMECOl"));
                    // The list is split on commas without trimming, so " a" keeps its space. An
                    // absent attribute returns "" in DOM and gives one empty column name.
                    String[] basecolumns = (moduleData.getAttribute("BASECOLUMNS").split(","));
                    moduleObject.baseColumns.addAll(Arrays.asList(basecolumns));
                    setComponentsData(moduleData.getElementsByTagName("Component"), moduleObject);
                    setParentComponentSequence(moduleObject, moduleData);
                    dataStore.setModulesData(moduleObject.id, moduleObject);
                    // Only modules with ID 1 or 2 also get custom-field data, after the module is
                    // already in the data store.
                    if (moduleObject.id == 1 || moduleObject.id == 2) {
                        util.populateCustomFieldsData(moduleObject.id, moduleObject);
                    }
                }
            }
        }
    }

    /**
     * Each CONTEXT character enables one deployment type: index 0 is standalone, 1 OPM central, 2
     * OPM probe, 3 MSP central and 4 MSP probe. Only the character '0' disables, and the first
     * matching deployment flag decides. For example, "11011" on an OPM probe is skipped. A null,
     * empty or non-five-character context is always parsed.
     */
    private boolean isParsingNeeded(final String context) {
        boolean isParsingNeeded = true;
        if ((context != null) && !context.isEmpty() && (context.length() == 5)) {
            char[] contextDetails = context.toCharArray();
            if (NmsUtil.isOPMCentral) {
                if (contextDetails[1] == '0') {
                    isParsingNeeded = false;
                }
            } else if (NmsUtil.isOPMProbe) {
                if (contextDetails[2] == '0') {
                    isParsingNeeded = false;
                }
            } else if (NmsUtil.isMSPCentral) {
                if (contextDetails[3] == '0') {
                    isParsingNeeded = false;
                }
            } else if (NmsUtil.isMSPProbe) {
                if (contextDetails[4] == '0') {
                    isParsingNeeded = false;
                }
            } else if (contextDetails[0] == '0') {
                isParsingNeeded = false;
            }
        }
        return isParsingNeeded;
    }

    /**
     * Every module must contain a ParentComponentSequence element. Each ParentComponent's NAME is
     * recorded against both its INDEX and its TRANSLATIONKEY, kept as strings.
     */
    private void setParentComponentSequence(final Module module, final Element moduleElement) {
        NodeList parentComponentSequence = ((Element) moduleElement.getElementsByTagName("ParentComponentSequence").item(0)).getElementsByTagName("ParentComponent");
        int length = parentComponentSequence.getLength();
        for (int i = 0; i < length; i++) {
            Element parentSequence = (Element) parentComponentSequence.item(i);
            module.parentComponentSequence.put(parentSequence.getAttribute("NAME"), parentSequence.getAttribute("INDEX"));
            module.parentComponentSequenceKey.put(parentSequence.getAttribute("NAME"), parentSequence.getAttribute("TRANSLATIONKEY"));
        }
    }

    /**
     * getElementsByTagName finds Component elements at any depth under the module. A component
     * object is created on every iteration, but a skipped one is never stored.
     */
    private void setComponentsData(final NodeList components, final Module moduleObject) {
        if (components != null) {
            String isCentral = "";
            for (int i = 0; i < components.getLength(); i++) {
                Component componentObject = util.getNewComponentObject();
                Element componentData = (Element) components.item(i);
                String context = componentData.getAttribute("CONTEXT");
                boolean parsingNeeded = isParsingNeeded(context);
                if (parsingNeeded) {
                    // ORDERTOPROCESS must be an integer; it becomes the component id and its key
                    // in the module's componentData.
                    componentObject.id = Integer.parseInt(componentData.getAttribute("ORDERTOPROCESS"));
                    componentObject.componentType = (componentData.getAttribute("COMPONENTTYPE"));
                    componentObject.componentTypeTranslationKey = (componentData.getAttribute("COMPONENTTYPETRANSLATIONKEY"));
                    String condition = componentData.getAttribute("CONDITION");
                    // CONDITION and PARENTCOMPONENTNAME are assigned only when non-blank, so
                    // absent attributes leave the object's defaults rather than empty strings.
                    if ((condition != null) && !condition.isEmpty()) {
                        componentObject.condition = (condition);
                    }
                    String parentComponentName = componentData.getAttribute("PARENTCOMPONENTNAME");
                    if ((parentComponentName != null) && !parentComponentName.trim().equals("")) {
                        componentObject.parentComponentName = parentComponentName;
                    }
                    componentObject.sourceTable = componentData.getAttribute("SOURCETABLE");
                    componentObject.join = componentData.getAttribute("JOIN");
                    componentObject.referredName = componentData.getAttribute("REFERREDNAME");
                    componentObject.referenceName = componentData.getAttribute("REFERENCENAME");
                    componentObject.internalFunction = Boolean.parseBoolean(componentData.getAttribute("INTERNALFUNCTION"));
                    componentObject.isCustomPatch = Boolean.parseBoolean(componentData.getAttribute("ISCUSTOMPATCH"));
                    String internalQuery = componentData.getAttribute("INTERNALQUERY");
                    // Only the exact text "true" turns on the internal query, and a query child
                    // element with a data attribute must then exist.
                    if ((internalQuery != null) && !internalQuery.isEmpty() && internalQuery.equals("true")) {
                        Element query = (Element) componentData.getElementsByTagName("query").item(0);
                        componentObject.query = query.getAttribute("data");
                        componentObject.internalQuery = true;
                    }
                    // A blank ISCENTRAL leaves onlyCentral at its default. Otherwise
                    // Boolean.parseBoolean ignores case, so "TRUE" counts as true and any other
                    // text as false.
                    isCentral = componentData.getAttribute("ISCENTRAL");
                    if ((isCentral != null) && !isCentral.trim().equals("")) {
                        componentObject.onlyCentral = Boolean.parseBoolean(isCentral);
                    }
                    // Each properties element is filtered by its own CONTEXT, so a component can
                    // be loaded while some of its columns are skipped.
                    NodeList properties = componentData.getElementsByTagName("properties");
                    int propertiesLength = properties.getLength();
                    for (int j = 0; j < propertiesLength; j++) {
                        Element inventoryProperties = (Element) properties.item(j);
                        String contextForInvenProps = inventoryProperties.getAttribute("CONTEXT");
                        boolean parsingNeededForInvenProps = isParsingNeeded(contextForInvenProps);
                        if (parsingNeededForInvenProps) {
                            InventoryProperties inventoryPropertiesObject = util.getNewInventoryPropertiesObject();
                            inventoryPropertiesObject.displayName = (inventoryProperties.getAttribute("DISPLAYNAME"));
                            inventoryPropertiesObject.columnID = (inventoryProperties.getAttribute("COLUMNID"));
                            inventoryPropertiesObject.columnName = (inventoryProperties.getAttribute("COLUMNNAME"));
                            inventoryPropertiesObject.columnType = (inventoryProperties.getAttribute("columnType"));
                            inventoryPropertiesObject.isFunction = Boolean.parseBoolean(inventoryProperties.getAttribute("isFunction"));
                            inventoryPropertiesObject.ignoreFilter = Boolean.parseBoolean(inventoryProperties.getAttribute("ignoreFilter"));
                            inventoryPropertiesObject.isCustomFunction = Boolean.parseBoolean(inventoryProperties.getAttribute("isCustomFunction"));
                            // functionName is read only for built-in or custom functions and stays
                            // at its default for plain columns.
                            if (inventoryPropertiesObject.isFunction || inventoryPropertiesObject.isCustomFunction) {
                                inventoryPropertiesObject.functionName = (inventoryProperties.getAttribute("functionName"));
                            }
                            inventoryPropertiesObject.tableName = (inventoryProperties.getAttribute("TABLENAME"));
                            String predefinedFilterValues1 = inventoryProperties.getAttribute("predefinedFilterValues");
                            // Unlike the boolean flags, this check is case-sensitive and needs
                            // exactly "true". Each filterproperties child adds a COLUMNVALUE to
                            // DISPLAYNAME entry for the filter choices.
                            if ((predefinedFilterValues1 != null) && predefinedFilterValues1.equals("true")) {
                                NodeList filterproperties = inventoryProperties.getElementsByTagName("filterproperties");
                                for (int k = 0; k < filterproperties.getLength(); k++) {
                                    Element predefinedFilterValues = (Element) filterproperties.item(k);
                                    inventoryPropertiesObject.filterValues.put(predefinedFilterValues.getAttribute("COLUMNVALUE"), predefinedFilterValues.getAttribute("DISPLAYNAME"));
                                }
                            }
                            String dynamicFilterProperties = inventoryProperties.getAttribute("dynamicFilterProperties");
                            // Dynamic filters store only a populator name here, again only for the
                            // exact text "true".
                            if ((dynamicFilterProperties != null) && dynamicFilterProperties.equals("true")) {
                                inventoryPropertiesObject.filterPropertiesPopulator = inventoryProperties.getAttribute("filterPropertiesPopulator");
                            }
                            boolean defaultFilter = Boolean.parseBoolean(inventoryProperties.getAttribute("defaultFilter"));
                            if (defaultFilter) {
                                inventoryPropertiesObject.isDefaultFilter = true;
                                // A default-filter column is recorded on the module only when its
                                // component reads a table other than the base table. Its component
                                // id is added once, as a string.
                                if (!moduleObject.basetable.equals(componentObject.sourceTable)) {
                                    if (!moduleObject.defaultFilterComponents.contains(componentObject.id.toString())) {
                                        moduleObject.defaultFilterComponents.add(componentObject.id.toString());
                                    }
                                }
                            }
                            // Properties are keyed by column name within their component.
                            componentObject.inventoryData.put(inventoryPropertiesObject.columnName, inventoryPropertiesObject);
                        }
                    }
                    moduleObject.componentData.put(componentObject.id, componentObject);
                }
            }
        }
    }
}
