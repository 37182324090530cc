/*
 * Describes one report component and turns the user's selected columns and filters into a
 * parenthesised, aliased SQL subquery stored in finalQuery. fillFinalQuery first takes this
 * component's entries from the filters JSON. For each entry it records the filter query and the
 * bound value and type in the shared filtersMap, and it pushes a placeholder clause whose values
 * go onto the builder's statement lists in the same order. It then puts the column list in place
 * of the "(?)" marker in query, adds the OR-joined filter clause, and for module "5" splices in a
 * time condition. The component's filters are removed from the JSON so they are used once.
 */
package com.calvodex.opmanager.server.advancedreports;

import com.adventnet.me.opmanager.server.report.ReportUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Component {

    /**
     * The default -1 marks an unset id. Its string form is the key looked up in the filters JSON.
     */
    public Integer id = -1;

    /**
     * Template holding the "(?)" marker. When it is null, fillFinalQuery reduces the component to
     * sourceTable.
     */
    public String query = null;

    public StringBuffer finalQuery;

    /**
     * Used as the alias after the built subquery, or alone when nothing is selected.
     */
    public String sourceTable;

    public String join;

    public String referredName = "";

    /**
     * Keyed by column name. Each filter's columnName and each selected column are looked up here.
     */
    public Map<String, InventoryProperties> inventoryData = new HashMap<String, InventoryProperties>();

    public String componentTypeTranslationKey;

    public String referenceName = "";

    public String condition;
    public String componentType;
    public String parentComponentName;
    public String parentComponentKey;
    /**
     * When true, filters are added after the query with a leading OR instead of a new WHERE.
     */
    public boolean internalFunction;
    public boolean onlyCentral = false;
    public boolean isCustomPatch = false;
    /**
     * Set when none of the selected columns belongs to this component. finalQuery is then left
     * unchanged.
     */
    public boolean emptyColData = false;
    public boolean internalQuery = false;

    /**
     * Mutates its arguments: selectedColumns gains the filter columns, filtersMap gains entries,
     * filters loses this component's key, and builder.stmtValues and stmtTypes grow.
     */
    protected void fillFinalQuery(Set selectedColumns, JSONObject filters, Map filtersMap, AdvancedReportBuilder builder) throws Exception {
        StringBuffer columns = new StringBuffer(" ");
        StringBuffer filterData = new StringBuffer("");
        if ( (selectedColumns != null && !selectedColumns.isEmpty())&&query!=null) {
            String id = this.id.toString();
            if (filters != null && filters.has(id)) {
                JSONArray filterArray = (JSONArray) filters.get(id);
                int size = filterArray.length();
                AdvancedReportsUtil advancedReportsUtil = new AdvancedReportsUtil();
                for (int j = 0; j < size; j++) {
                    JSONObject obj = (JSONObject) filterArray.get(j);
                    String filterId = obj.get("filterId").toString();
                    filtersMap.put(filterId, advancedReportsUtil.getFilterQuery(this, obj).toString());
                    InventoryProperties inventoryProperties;
                    String columnName = obj.get("columnName").toString();
                    // A columnName missing from inventoryData leaves this null, and the next line
                    // then throws NullPointerException.
                    inventoryProperties = inventoryData.get(columnName);
                    String value = obj.get("value").toString();
                    if(inventoryProperties.isCustomFunction) {
                        value = advancedReportsUtil.convertToColumnValueFromCusFn(inventoryProperties.functionName, value);
                    }
                    // This matches both "contains" and "notcontains", so both get their value
                    // rewritten for LIKE.
                    if(obj.get("operator").toString().contains("contains")) {
                        value=advancedReportsUtil.addModifiedColumnNameIntoFiltersForLike(value);
                    }
                    // The "values" and "types" submaps are created by the first filter and shared
                    // by every later one, keyed by filterId.
                    if (filtersMap.containsKey("values")) {
                        ((Map) filtersMap.get("values")).put(filterId, value);
                        ((Map) filtersMap.get("types")).put(filterId, inventoryProperties.columnType);
                    } else {
                        Map values = new HashMap();
                        values.put(filterId, value);
                        filtersMap.put("values", values);
                        Map types = new HashMap();
                        types.put(filterId, inventoryProperties.columnType);
                        filtersMap.put("types", types);
                    }
                    // Adds the filtered column to the select list, so the column exists in the
                    // subquery's output.
                    selectedColumns.add(columnName);
                    // Function columns are recorded in filtersMap but get no WHERE clause and no
                    // bound value here.
                    if(inventoryProperties.isFunction) continue;

                    filterData.append(columnName);
                    String operator = obj.get("operator").toString().toLowerCase();
                    // The operator is lowercased, so "Contains" and "CONTAINS" both become LIKE.
                    if (operator.equals("contains")) {
                        filterData.append(" LIKE ? ");
                    } else if (operator.equals("notcontains")) {
                        filterData.append(" NOT LIKE ? ");
                    } else {
                        // Only operators on the fixed list reach the SQL text. Anything else
                        // aborts the whole build.
                        if (!isComparisonOperator(operator)) {
                            throw new IllegalArgumentException("Unsupported filter operator: " + operator);
                        }
                        filterData.append(operator);
                        filterData.append(" ? ");
                    }
                    // Values and types are pushed in placeholder order, so the builder lists stay
                    // aligned with the "?" marks across all components.
                    builder.stmtValues.add(value);
                    builder.stmtTypes.add(inventoryProperties.columnType);
                    // Filters are joined with OR, not AND. The trailing " OR " is trimmed when the
                    // clause is attached.
                    filterData.append(" OR ");
                }
                filters.remove(id);
            }

            // This also walks the filter columns added above. Columns that belong to other
            // components are skipped.
            for (Object column : selectedColumns) {
                if (inventoryData.containsKey(column)) {
                    InventoryProperties inventoryprops = inventoryData.get(column.toString());
                    if (inventoryprops.isFunction) {
                        // For example, function COUNT, table T, column C and display name Total
                        // produce COUNT ( T.C ) as  "Total".
                        columns.append(inventoryprops.functionName);
                        columns.append(" ( ");
                        columns.append(inventoryprops.tableName);
                        columns.append(".");
                        columns.append(column);
                        columns.append(" ) ");
                        columns.append("as ");
                        columns.append(" \"");
                        columns.append(inventoryprops.displayName);
                        columns.append("\"");
                    } else {
                        columns.append(column);
                    }
                    columns.append(", ");
                }
            }

            // Still only the initial space means no column matched this component.
            if(columns.toString().equals(" ")){
                emptyColData=true;
                return ;
            }

            // drop the trailing ", " and put the column list in place of the "(?)" marker
            int length = columns.length();
            columns.replace(length - 2, length, "");
            // For example, " A, B, " becomes " A, B", and "SELECT (?) FROM X" becomes "SELECT  A,
            // B FROM X".
            finalQuery = new StringBuffer(query.replace("(?)", columns.toString()));
            if (!filterData.toString().equals("")) {
                // Replacing the last three characters removes the dangling "OR ". A contains
                // filter on A and an = filter on B give " WHERE ( A LIKE ?  OR B= ?   ) ".
                if(internalFunction){
                    finalQuery.append(" OR " + filterData.replace(filterData.length() - 3, filterData.length(), " "));
                }else{
                    finalQuery.append(" WHERE ( " + filterData.replace(filterData.length() - 3, filterData.length(), " ) "));
                }
            }
            // This opening parenthesis is closed later, giving "( ... ) as  sourceTable".
            finalQuery.insert(0, " ( ");
            // Only module "5" gets a time range, and only for component ids 1001 and 1009 (on
            // STARTTIME) and 1004 (on ALERT.MODTIME). Every other id leaves timeColumn empty and
            // skips this step.
            if (builder.moduleId.equals("5")) {
                String timeColumn = "";
                switch (this.id) {
                    case 1001:
                    case 1009:
                        timeColumn = "STARTTIME";
                        break;
                    case 1004:
                        timeColumn = "ALERT.MODTIME";
                        break;
                }
                if (!timeColumn.isEmpty()) {
                    String timeBlock = ReportUtil.getTimeBlock(builder.params, timeColumn);
                    StringBuffer toAppend = new StringBuffer("");
                    // The time condition goes before GROUP BY when that clause is present, and
                    // otherwise at the end. It is joined with AND if " WHERE" appears anywhere in
                    // the text so far.
                    int i = finalQuery.indexOf(" GROUP BY");
                    if (finalQuery.toString().contains(" WHERE")) {
                        toAppend.append(" AND ");
                    } else {
                        toAppend.append(" WHERE ");
                    }
                    toAppend.append(timeBlock);
                    if (i != -1) {
                        finalQuery.insert(i, toAppend);
                    } else {
                        finalQuery.append(toAppend);
                    }
                }
            }
            finalQuery.append(" ) as  ");
            finalQuery.append(sourceTable);
        } else {
            // When no columns are selected or there is no template, the component contributes only
            // its table name.
            finalQuery = new StringBuffer(sourceTable);
        }
    }

    /**
     * Checks the trimmed operator, but the caller appends the untrimmed one. "like" and "not like"
     * pass because callers lowercase first.
     */
    private static boolean isComparisonOperator(String operator) {
        switch (operator.trim()) {
            case "=":
            case "!=":
            case "<>":
            case "<":
            case ">":
            case "<=":
            case ">=":
            case "like":
            case "not like":
                return true;
            default:
                return false;
        }
    }

}
