/* Stand-in for the SNMP library's MibModule: one loaded MIB module, read from jsmiparser: its nodes,
 * textual conventions and traps. Lookups by name or OID only find what this module defines. */
package com.adventnet.snmp.mibs;

import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.jsmiparser.smi.SmiModule;
import org.jsmiparser.smi.SmiOidNode;
import org.jsmiparser.smi.SmiOidValue;
import org.jsmiparser.smi.SmiTextualConvention;
import org.jsmiparser.smi.SmiTrapType;

import com.adventnet.snmp.snmp2.SnmpOID;

public class MibModule {

    private final SmiModule module;
    private final MibOperations ops;

    MibModule(SmiModule module, MibOperations ops) {
        this.module = module;
        this.ops = ops;
    }

    SmiModule smiModule() {
        return module;
    }

    public String getName() {
        return module.getId();
    }

    private boolean defines(MibNode n) {
        if (n == null) {
            return false;
        }
        for (SmiOidValue v : n.smiNode().getValues()) {
            if (v.getModule() == module) {
                return true;
            }
        }
        return false;
    }

    /** The node this module defines at the OID or name given, or null. */
    public MibNode getMibNode(String oidOrName) {
        MibNode n = getMibNodeByName(oidOrName);
        return n != null ? n : getMibNode(ops.getSnmpOID(oidOrName));
    }

    public MibNode getMibNode(SnmpOID oid) {
        MibNode n = ops.getMibNode(oid);
        return defines(n) ? new MibNode(n.smiNode(), module) : null;
    }

    /** The node of this name in the module's tree: one the module defines, else one on the path down
     *  to those it defines (mgmt and mib-2 above IF-MIB's ifMIB). */
    public MibNode getMibNodeByName(String name) {
        if (name == null) {
            return null;
        }
        SmiOidValue v = module.findOidValue(name);
        if (v != null && v.getNode() != null) {
            return new MibNode(v.getNode(), module);
        }
        for (SmiOidValue d : module.getOidValues()) {
            for (SmiOidNode n = d.getNode() == null ? null : d.getNode().getParent(); n != null && n.getParent() != null; n = n.getParent()) {
                if (name.equals(new MibNode(n).getLabel())) {
                    return new MibNode(n, module);
                }
            }
        }
        return null;
    }

    /** The root nodes of this module's tree, in OID order: under each top arc (ccitt, iso,
     *  joint-iso-ccitt) the deepest node that holds every node the module defines there, so that one
     *  tree shows them all (IF-MIB's ifMIB, interfaces and linkUp under internet). */
    public Vector getRootNodes() {
        Map<Integer, SmiOidNode> tops = new TreeMap<>();
        for (SmiOidValue v : module.getOidValues()) {
            if (v.getNode() != null) {
                tops.merge(v.getNode().getOid()[0], v.getNode(), MibModule::common);
            }
        }
        Vector<MibNode> res = new Vector<>();
        for (SmiOidNode n : tops.values()) {
            res.add(new MibNode(n, module));
        }
        return res;
    }

    /** The deepest node above or at both. */
    private static SmiOidNode common(SmiOidNode a, SmiOidNode b) {
        for (SmiOidNode p = b; p != null; p = p.getParent()) {
            if (p == a) {
                return a;
            }
        }
        return common(a.getParent(), b);
    }

    public MibNode getRootNode() {
        Vector roots = getRootNodes();
        return roots.isEmpty() ? null : (MibNode) roots.get(0);
    }

    public Enumeration getDefinedTCs() {
        Vector<MibTC> res = new Vector<>();
        for (SmiTextualConvention tc : module.getTextualConventions()) {
            res.add(new MibTC(tc));
        }
        return res.elements();
    }

    public MibTC getMibTC(String name) {
        SmiTextualConvention tc = module.findTextualConvention(name);
        return tc == null ? null : new MibTC(tc);
    }

    public Enumeration getDefinedTraps() {
        Vector<MibTrap> res = new Vector<>();
        for (SmiTrapType t : module.getTrapTypes()) {
            res.add(new MibTrap(t));
        }
        return res.elements();
    }

    public MibTrap getMibTrap(String name) {
        SmiTrapType t = module.findTrapType(name);
        return t == null ? null : new MibTrap(t);
    }

    public String toString() {
        return getName();
    }
}
