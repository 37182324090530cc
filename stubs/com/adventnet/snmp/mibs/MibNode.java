/* Stand-in for the SNMP library's MibNode: one node of the OID tree of the loaded MIBs (an OBJECT-TYPE,
 * table, row, notification or plain OBJECT IDENTIFIER), read from jsmiparser's tree. */
package com.adventnet.snmp.mibs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import org.jsmiparser.smi.AccessAll;
import org.jsmiparser.smi.SmiIndex;
import org.jsmiparser.smi.SmiModule;
import org.jsmiparser.smi.SmiNotificationType;
import org.jsmiparser.smi.SmiObjectType;
import org.jsmiparser.smi.SmiOidMacro;
import org.jsmiparser.smi.SmiOidNode;
import org.jsmiparser.smi.SmiOidValue;
import org.jsmiparser.smi.SmiRow;
import org.jsmiparser.smi.SmiTable;
import org.jsmiparser.smi.SmiVariable;

public class MibNode {

    private final SmiOidNode node;
    private final SmiOidValue value;
    /** The module in whose tree the node was reached, or null. */
    private final SmiModule module;

    MibNode(SmiOidNode node) {
        this(node, null);
    }

    /** The node as the module defines it when it does (RFC1213-MIB and IF-MIB define the same
     *  OIDs), else as the first loaded module that defines it. */
    MibNode(SmiOidNode node, SmiModule module) {
        this.node = node;
        this.module = module;
        List<SmiOidValue> values = node.getValues();
        SmiOidValue own = module == null ? null : node.getSingleValue(SmiOidValue.class, module);
        this.value = own != null ? own : values == null || values.isEmpty() ? null : values.get(0);
    }

    SmiOidNode smiNode() {
        return node;
    }

    SmiOidValue smiValue() {
        return value;
    }

    int[] oid() {
        return node.getOid();
    }

    public String getLabel() {
        return value != null ? value.getId() : String.valueOf(node.getValue());
    }

    public String getModuleName() {
        return value == null ? null : value.getModule().getId();
    }

    public String getDescription() {
        if (value instanceof SmiObjectType) {
            return ((SmiObjectType) value).getDescription();
        }
        if (value instanceof SmiNotificationType) {
            return ((SmiNotificationType) value).getDescription();
        }
        return null;
    }

    public String getStatus() {
        if (value instanceof SmiOidMacro && ((SmiOidMacro) value).getStatus() != null) {
            return ((SmiOidMacro) value).getStatus().toString().toLowerCase();
        }
        return null;
    }

    /** The SYNTAX of a scalar or column; null for other nodes. */
    public LeafSyntax getSyntax() {
        if (isLeaf()) {
            SmiVariable v = (SmiVariable) value;
            return LeafSyntax.of(v.getType(), v.getTextualConvention() == null ? null : v.getTextualConvention().getId());
        }
        return null;
    }

    /** The OID in numbers, e.g. ".1.3.6.1.2.1.1.1". */
    public String getNumberedOIDString() {
        StringBuilder sb = new StringBuilder();
        for (int i : node.getOid()) {
            sb.append('.').append(i & 0xFFFFFFFFL);
        }
        return sb.toString();
    }

    /** The OID in names from the root, e.g. ".iso.org.dod.internet.mgmt.mib-2.system.sysDescr". */
    public String getOIDString() {
        List<String> parts = new ArrayList<>();
        for (SmiOidNode n = node; n != null && n.getParent() != null; n = n.getParent()) {
            parts.add(0, new MibNode(n).getLabel());
        }
        return "." + String.join(".", parts);
    }

    public MibNode getParent() {
        SmiOidNode p = node.getParent();
        return p == null || p.getParent() == null ? null : new MibNode(p, module);
    }

    /** The child nodes in OID order; empty for a leaf. */
    public Vector getChildList() {
        Vector<MibNode> res = new Vector<>();
        List<SmiOidNode> children = new ArrayList<>(node.getChildren());
        children.sort(Comparator.comparingLong(c -> c.getValue() & 0xFFFFFFFFL));
        for (SmiOidNode c : children) {
            res.add(new MibNode(c, module));
        }
        return res;
    }

    /** The column names of a table or row; null for other nodes. The columns are those the node's own
     *  module defines, as another loaded module may define the same OIDs (RFC1158-MIB and RFC1213-MIB). */
    public Vector getTableItems() {
        SmiOidNode row = value instanceof SmiTable ? node.getChildren().iterator().next() : isTableEntry() ? node : null;
        if (row == null) {
            return null;
        }
        Vector<String> res = new Vector<>();
        for (SmiOidNode c : row.getChildren()) {
            SmiVariable column = c.getSingleValue(SmiVariable.class, value.getModule());
            if (column != null) {
                res.add(column.getId());
            }
        }
        return res;
    }

    /** The INDEX column names of a row, for a row defined with AUGMENTS those of the row it augments
     *  (RFC 2578, 7.8); null for other nodes. */
    public Vector getIndexNames() {
        if (!(value instanceof SmiRow)) {
            return null;
        }
        SmiRow row = ((SmiRow) value).getAugments() != null ? ((SmiRow) value).getAugments() : (SmiRow) value;
        Vector<String> res = new Vector<>();
        for (SmiIndex i : row.getIndexes()) {
            if (i.getColumn() != null) {
                res.add(i.getColumn().getId());
            }
        }
        return res;
    }

    /** True when this node is defined in another module than its parent node. */
    public boolean isImportedNode() {
        MibNode p = getParent();
        return p != null && p.getModuleName() != null && getModuleName() != null && !p.getModuleName().equals(getModuleName());
    }

    public boolean isLeaf() {
        return value instanceof SmiVariable && !isTableEntry();
    }

    public boolean isScalar() {
        return isLeaf() && ((SmiVariable) value).isScalar();
    }

    public boolean isTable() {
        return value instanceof SmiTable;
    }

    /** A row, or an object whose SYNTAX is a SEQUENCE: a row of a MIB in RFC 1155's form, without
     *  INDEX (RFC1158-MIB). */
    public boolean isTableEntry() {
        return value instanceof SmiRow || value instanceof SmiVariable && ((SmiVariable) value).getType() != null
                && ((SmiVariable) value).getType().getFields() != null;
    }

    private AccessAll access() {
        return value instanceof SmiObjectType ? ((SmiObjectType) value).getAccessAll() : null;
    }

    public boolean isReadable() {
        AccessAll a = access();
        return a != null && a.isReadable();
    }

    public boolean isWriteable() {
        AccessAll a = access();
        return a != null && (a.isWritable() || a.isCreateWritable());
    }

    public boolean equals(Object o) {
        return o instanceof MibNode && ((MibNode) o).node == node;
    }

    public int hashCode() {
        return node.hashCode();
    }

    public String toString() {
        return getLabel();
    }
}
