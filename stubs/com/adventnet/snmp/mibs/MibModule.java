/* Stand-in for the SNMP library's MibModule: one loaded MIB module, read from jsmiparser: its nodes,
 * textual conventions and traps. Lookups by name or OID only find what this module defines. */
package com.adventnet.snmp.mibs;

import java.util.Enumeration;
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
        return defines(n) ? n : null;
    }

    public MibNode getMibNodeByName(String name) {
        if (name == null) {
            return null;
        }
        SmiOidValue v = module.findOidValue(name);
        if (v == null || v.getNode() == null) {
            return null;
        }
        return new MibNode(v.getNode());
    }

    /** The top nodes of this module: those it defines whose parent it does not define. */
    public Vector getRootNodes() {
        Vector<MibNode> res = new Vector<>();
        for (SmiOidValue v : module.getOidValues()) {
            SmiOidNode n = v.getNode();
            if (n == null) {
                continue;
            }
            MibNode node = new MibNode(n);
            MibNode parent = node.getParent();
            if ((parent == null || !defines(parent)) && !res.contains(node)) {
                res.add(node);
            }
        }
        return res;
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
