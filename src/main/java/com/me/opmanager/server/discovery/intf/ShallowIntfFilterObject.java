/*
 * Decides whether a discovered SNMP interface passes a set of discovery filter rules. Each
 * constructor turns a list of Properties entries (with "key", "value" and "operator") into
 * FilterProperty rules. doFilter checks every rule against the interface through matchProps, which
 * reads the named interface attribute, and matchPropsWithOper, which compares that attribute with
 * the rule's comma-separated values. The rule results are combined with AND or OR according to
 * intfLogicForm, which is fixed at construction and defaults to "or". An interface that fails is
 * logged before false is returned.
 */
package com.me.opmanager.server.discovery.intf;

import com.adventnet.me.opmanager.server.discovery.InterfaceDiscoveryUtil;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.topodb.SnmpInterface;
import com.calvodex.opmanager.server.re.rules.Operator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ShallowIntfFilterObject extends IntfFilterObject
{
    /**
     * Rules in the order of the property list given to the constructor; doFilter evaluates them in
     * that order.
     */
    List<FilterProperty> filterProps = new ArrayList();
    /**
     * Compared case-insensitively with "and" and "or"; any other value leaves doFilter's result at
     * its starting false, so every interface fails.
     */
    String intfLogicForm = "or";

    public ShallowIntfFilterObject(final List propertyList)
    {
        this.setParams(propertyList);
    }

    public ShallowIntfFilterObject(final List propertyList, final String intfLogicForm)
    {
        this.intfLogicForm = intfLogicForm;
        this.setParams(propertyList);
    }

    /**
     * Null or empty entries are skipped; each other entry must hold a String under "key", which is
     * uppercased so it matches the case labels in matchProps (for example "ifDescr" becomes
     * "IFDESCR").
     */
    private void setParams(final List propertyList)
    {
        Iterator itr;
        String key;
        String value;
        Operator operator;
        Properties prop;
        for (itr = propertyList.iterator(); itr.hasNext();) {
            prop = (Properties) itr.next();
            if (prop != null && !prop.isEmpty()) {
                if (this.filterProps == null) {
                    this.filterProps = new ArrayList();
                }
                key = ((String) prop.get("key")).toUpperCase();
                value = (String) prop.get("value");
                operator = (Operator) prop.get("operator");
                this.filterProps.add(new FilterProperty(key, value, operator));
            }
        }
    }

    @Override boolean doFilter(final SnmpInterface intf)
    {
        if (this.filterProps.size() < 0) {
            return false;
        }

        boolean finalBoolVal;
        boolean isANDLogic;
        boolean match;
        // The seed sets the identity for each mode: AND starts true so one failed rule makes it
        // false, and OR starts false so one matching rule makes it true. For example, OR with
        // matches false then true gives false, then true. With no rules, AND returns true and OR
        // returns false.
        finalBoolVal = isANDLogic = this.intfLogicForm.equalsIgnoreCase("and");
        for (FilterProperty filterPrp : this.filterProps) {
            // A rule whose value was null or "$SelectAll$" matches without reading the interface.
            match = filterPrp.selectAll ? true : this.matchProps(intf, filterPrp);
            if (isANDLogic) {
                finalBoolVal = (finalBoolVal && match);
            }

            else if (this.intfLogicForm.equalsIgnoreCase("or")) {
                finalBoolVal = (finalBoolVal || match);
            }
        }

        if (!finalBoolVal) {
            DiscoveryAPI.println("Intf DiscoveryFilter failed - Intf DISPLAYNAME :: " + intf.getDisplayName() + " TYPE :: " + intf.getPhysMedia() + "NAME:: " + intf.getIfName());
        }
        return finalBoolVal;
    }

    /**
     * Returns true, meaning no restriction, when the interface is null or the rule has no values,
     * operator map or operator; a select-all rule therefore never reaches the switch.
     */
    boolean matchProps(final SnmpInterface intf, final FilterProperty filterPrp)
    {
        boolean toRet = true;
        if (intf == null || filterPrp.valuesList == null || filterPrp.valuesList.isEmpty() || filterPrp.operatorList == null || filterPrp.operatorList.isEmpty() || filterPrp.op == null) {
            return true;
        }

            long index;
            String value;
            // propName is already uppercased; a name with no case falls to default and leaves the
            // result true.
            switch (filterPrp.propName) {

            case "OPERSTATUS":
                // The value list is looked up under the rule's own operator, which is the only key
                // setOperatorValues stores.
                toRet = this.matchPropsWithOper(String.valueOf(intf.getIfOperStatus()), (List<String>) filterPrp.operatorList.get(filterPrp.op), filterPrp.op);
                break;
            case "ADMINSTATUS":
                toRet = this.matchPropsWithOper(String.valueOf(intf.getIfAdminStatus()), (List<String>) filterPrp.operatorList.get(filterPrp.op), filterPrp.op);
                break;
            case "IPADDRESS":
                toRet = this.matchPropsWithOper(String.valueOf(intf.getIpAddress()), (List<String>) filterPrp.operatorList.get(filterPrp.op), filterPrp.op);
                break;
            case "IFINDEX":
                toRet = this.matchPropsWithOper(String.valueOf(intf.getIfIndex()), (List<String>) filterPrp.operatorList.get(filterPrp.op), filterPrp.op);
                break;
            case "IFSPEED":
                toRet = this.matchPropsWithOper(String.valueOf(intf.getIfSpeed()), (List<String>) filterPrp.operatorList.get(filterPrp.op), filterPrp.op);
                break;
            case "IFDESCR":
                toRet = this.matchPropsWithOper(intf.getIfDescr(), (List<String>) filterPrp.operatorList.get(filterPrp.op), filterPrp.op);
                break;
            case "NAME":
                toRet = this.matchPropsWithOper(intf.getIfName(), (List<String>) filterPrp.operatorList.get(filterPrp.op), filterPrp.op);
                break;
            case "TYPE":
                // The numeric media code is turned into a long and mapped through
                // InterfaceDiscoveryUtil.intfTypeMap, so TYPE rules compare against the mapped
                // type string and not the number; a code with no entry gives null.
                index = Long.parseLong(String.valueOf(intf.getPhysMedia()));
                value = (String) InterfaceDiscoveryUtil.intfTypeMap.get(index);
                toRet = this.matchPropsWithOper(value, (List<String>) filterPrp.operatorList.get(filterPrp.op), filterPrp.op);
                break;
            case "IFALIAS":
                toRet = this.matchPropsWithOper(String.valueOf(intf.getIfAlias()), (List<String>) filterPrp.operatorList.get(filterPrp.op), filterPrp.op);
                break;

            default:
                break;
        
        }

        return toRet;
    }

    /**
     * String operators lowercase both sides, so they ignore case, and each loop stops at the first
     * listed value that passes. The negated forms therefore succeed as soon as one listed value
     * fails the plain test: "eth0" NOTEQUALS ["eth0", "eth1"] is true because of "eth1".
     */
    public boolean matchPropsWithOper(final String value, final List valuesList, final Operator op)
    {
        boolean toRet = false;
        Iterator<String> itr;
        switch (op) {
            case EQUALS:
                for (itr = valuesList.iterator(); itr.hasNext();) {
                    if (value.toLowerCase().equals((itr.next()).toLowerCase())) {
                        toRet = true;
                        break;
                    }
                }
                break;
            case NOTEQUALS:
                for (itr = valuesList.iterator(); itr.hasNext();) {
                    if (!value.toLowerCase().equals((itr.next()).toLowerCase())) {
                        toRet = true;
                        break;
                    }
                }
                break;
            case CONTAINS:
                for (itr = valuesList.iterator(); itr.hasNext();) {
                    if (value.toLowerCase().contains((itr.next()).toLowerCase())) {
                        toRet = true;
                        break;
                    }
                }
                break;
            case NOTCONTAINS:
                for (itr = valuesList.iterator(); itr.hasNext();) {
                    if (!value.toLowerCase().contains((itr.next()).toLowerCase())) {
                        toRet = true;
                        break;
                    }
                }
                break;
            case PREFIX:
                for (itr = valuesList.iterator(); itr.hasNext();) {
                    if (value.toLowerCase().startsWith((itr.next()).toLowerCase())) {
                        toRet = true;
                        break;
                    }
                }
                break;
            case SUFFIX:
                for (itr = valuesList.iterator(); itr.hasNext();) {
                    if (value.toLowerCase().endsWith((itr.next()).toLowerCase())) {
                        toRet = true;
                        break;
                    }
                }
                break;


            // The numeric operators parse both sides as long, so a non-numeric value throws
            // NumberFormatException; for example IFSPEED "100000000" GT ["10000000"] is true.
            case GT:
                for (itr = valuesList.iterator(); itr.hasNext();) {
                    if (Long.parseLong(String.valueOf(value)) > Long.parseLong(String.valueOf(itr.next()))) {
                        toRet = true;
                        break;
                    }
                }
                break;
            case LT:
                for (itr = valuesList.iterator(); itr.hasNext();) {
                    if (Long.parseLong(String.valueOf(value)) < Long.parseLong(String.valueOf(itr.next()))) {
                        toRet = true;
                        break;
                    }
                }
                break;
            case GE:
                for (itr = valuesList.iterator(); itr.hasNext();) {
                    if (Long.parseLong(String.valueOf(value)) >= Long.parseLong(String.valueOf(itr.next()))) {
                        toRet = true;
                        break;
                    }
                }
                break;
            case LE:
                for (itr = valuesList.iterator(); itr.hasNext();) {
                    if (Long.parseLong(String.valueOf(value)) <= Long.parseLong(String.valueOf(itr.next()))) {
                        toRet = true;
                        break;
                    }
                }
                break;
            // EQ and NEQ use List.contains, an exact case-sensitive match, unlike EQUALS; an
            // operator with no case here leaves the result false.
            case EQ:
                toRet = valuesList.contains(String.valueOf(value));
                break;
            case NEQ:
                toRet = !valuesList.contains(String.valueOf(value));
        }

        return toRet;
    }

    enum IntfFilterNames
    {
        NAME, TYPE, ADMINSTATUS, OPERSTATUS, IFDESCR, IFSPEED, IFINDEX, IPADDRESS
    }

    /**
     * One parsed rule: the uppercased attribute name, its operator, and the trimmed values, which
     * are stored both as a list and in a map keyed by the operator.
     */
    class FilterProperty
    {
        final String propName;
        final boolean selectAll;
        /**
         * matchProps checks only that this list is non-empty; the comparison itself uses the copy
         * held in operatorList.
         */
        List valuesList;
        Map operatorList;
        final Operator op;

        FilterProperty(final String propName, final String propVal, final Operator op)
        {
            this.propName = propName;
            this.op = op;
            // A null value or the "$SelectAll$" marker makes the rule match everything, and
            // neither value collection is built.
            this.selectAll = (propVal == null || propVal.equals("$SelectAll$"));
            if (!this.selectAll) {
                this.setVaules(propVal);
                this.setOperatorValues(propVal, op);
            }
        }

        /**
         * Splits on commas and trims each part, so " Gi0/1, Gi0/2" becomes ["Gi0/1", "Gi0/2"]; an
         * empty string leaves valuesList null.
         */
        private void setVaules(String propVal)
        {
            if (propVal == null || propVal.isEmpty()) {
                return;
            }

            String[] values;
            Exception x;
            values = propVal.split(",");
            valuesList = new ArrayList(values.length);
            for (String val : values) {
                try {
                    valuesList.add(String.valueOf(val.trim()));
                }
                catch (Exception ex) {
                    x = ex;
                    x.printStackTrace();
                }
            }
        }

        /**
         * Builds the same trimmed values as setVaules; an empty string leaves operatorList null,
         * which matchProps treats as a match.
         */
        private void setOperatorValues(String propVal, Operator op)
        {
            if (propVal == null || propVal.isEmpty()) {
                return;
            }

            String[] values;
            Exception x;
            values = propVal.split(",");
            // Every value is collected into one list stored under the operator key.
            operatorList = new HashMap();
            List tempList = new ArrayList();
            for (String val : values) {
                try {
                    tempList.add(val.trim());
                    operatorList.put(op, tempList);
                }
                catch (Exception ex) {
                    x = ex;
                    x.printStackTrace();
                }
            }
        }
    }
}
