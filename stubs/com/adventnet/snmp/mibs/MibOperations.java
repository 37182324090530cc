/* Stand-in for the SNMP library's MibOperations: a store of MIB modules loaded from MIB source files
 * and parsed by jsmiparser, with name and OID look-ups and MIB-aware formatting of values. Loading a
 * file also loads, from the same folder, the files of the modules its IMPORTS name (a file is found
 * under the module name, bare or with .txt, .mib, .my or .mi2); a module with no such file fails with
 * "IMPORTS failed: Could not find the file ...", a file jsmiparser rejects with "Could not parse the
 * file ...". There are no compiled MIB files here: sources are always parsed. */
package com.adventnet.snmp.mibs;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsmiparser.parser.SmiDefaultParser;
import org.jsmiparser.smi.SmiMib;
import org.jsmiparser.smi.SmiModule;
import org.jsmiparser.smi.SmiNotificationType;
import org.jsmiparser.smi.SmiOidNode;
import org.jsmiparser.smi.SmiOidValue;
import org.jsmiparser.smi.SmiTrapType;
import org.jsmiparser.util.problem.ProblemEvent;
import org.jsmiparser.util.problem.ProblemEventHandler;
import org.jsmiparser.util.problem.annotations.ProblemSeverity;

import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpString;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;

public class MibOperations {

    private static final Logger LOG = Logger.getLogger("com.adventnet.snmp");
    private static final String[] EXTENSIONS = {"", ".txt", ".mib", ".my", ".mi2", ".MIB", ".TXT"};
    private static final Pattern DEFINITIONS = Pattern.compile("([A-Za-z][\\w-]*)\\s+DEFINITIONS\\s*(?:[A-Z ]*)::=\\s*BEGIN");
    private static final Pattern IMPORTS = Pattern.compile("\\bIMPORTS\\b(.*?);", Pattern.DOTALL);
    private static final Pattern FROM = Pattern.compile("\\bFROM\\s+([A-Za-z][\\w-]*)");
    private static final int[] SNMP_GROUP = {1, 3, 6, 1, 2, 1, 11};

    /** Files parsed together, in load order, with the module names each defines. */
    private final Map<File, List<String>> files = new LinkedHashMap<>();
    /** Modules unloaded by the caller: left out of the view though their file may stay as an import. */
    private final Set<String> hidden = new LinkedHashSet<>();
    private final Set<String> loadedByCaller = new LinkedHashSet<>();
    private volatile SmiMib mib;
    private boolean dirty;
    private boolean loadFromCompiledMibs;
    private boolean overwriteCMI;

    // ------------------------------------------------------------------ loading

    /** Loads the MIB file (and the files of its imports) and returns the module it defines. */
    public synchronized MibModule loadMibModule(String fileName) throws MibException {
        File f = locate(fileName);
        Map<File, List<String>> before = new LinkedHashMap<>(files);
        List<String> names = addWithImports(f);
        try {
            parse();
        } catch (MibException e) {
            files.clear();
            files.putAll(before);
            dirty = true;
            throw e;
        }
        for (String n : names) {
            hidden.remove(n);
            loadedByCaller.add(n);
        }
        return getMibModule(names.isEmpty() ? null : names.get(0));
    }

    /** Loads several MIB files, named one after another separated by spaces (quoted when a name has
     *  spaces). They are parsed on the first look-up. */
    public synchronized void loadMibModules(String fileNames) throws MibException {
        for (String name : splitNames(fileNames)) {
            for (String n : addWithImports(locate(name))) {
                hidden.remove(n);
                loadedByCaller.add(n);
            }
        }
        dirty = true;
    }

    /** The names of the modules the file defines, read from its DEFINITIONS lines. */
    public String[] getModuleNameDefinitions(String fileName) throws MibException {
        return definitions(read(locate(fileName))).toArray(new String[0]);
    }

    /**
     * This only hides the module: getMibModule, getMibModules and getMibTrap skip it, but its file
     * stays parsed, so getMibNode and getSnmpOID still resolve its names. The library instead
     * removes the module from the loaded set.
     */
    public synchronized void unloadMibModule(MibModule module) {
        if (module != null) {
            hidden.add(module.getName());
            loadedByCaller.remove(module.getName());
        }
    }

    /**
     * The flag is stored but never read, so MIB sources are always parsed. The library, when this
     * is set, loads compiled MIB files instead.
     */
    public void setLoadFromCompiledMibs(boolean load) {
        this.loadFromCompiledMibs = load;
    }

    /**
     * Stored but never read: no compiled MIB files are written or replaced here, unlike the
     * library.
     */
    public void setOverwriteCMI(boolean overwrite) {
        this.overwriteCMI = overwrite;
    }

    private static List<String> splitNames(String s) {
        List<String> res = new ArrayList<>();
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(s == null ? "" : s);
        while (m.find()) {
            res.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        return res;
    }

    private static File locate(String fileName) throws MibException {
        String name = fileName == null ? "" : fileName.trim();
        if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
            name = name.substring(1, name.length() - 1);
        }
        File f = new File(name);
        if (f.isFile()) {
            return f;
        }
        File dir = f.getParentFile();
        File found = find(dir == null ? new File(".") : dir, f.getName());
        if (found == null) {
            throw new MibException("Could not find the file " + name);
        }
        return found;
    }

    private static File find(File dir, String module) {
        for (String ext : EXTENSIONS) {
            File c = new File(dir, module + ext);
            if (c.isFile()) {
                return c;
            }
        }
        return null;
    }

    private static String read(File f) throws MibException {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            throw new MibException("Could not read the file " + f + ": " + e.getMessage());
        }
    }

    /** The text without ASN.1 comments ("--" to the next "--" or the end of the line). */
    private static String stripComments(String text) {
        return text.replaceAll("--[^\\n]*?(--|(?=\\n)|$)", " ");
    }

    private static List<String> definitions(String text) {
        List<String> res = new ArrayList<>();
        Matcher m = DEFINITIONS.matcher(stripComments(text));
        while (m.find()) {
            res.add(m.group(1));
        }
        return res;
    }

    /** Adds the file and, recursively, the files of the modules it imports; returns the names of the
     *  modules the file itself defines. */
    private List<String> addWithImports(File f) throws MibException {
        String text = read(f);
        List<String> defined = definitions(text);
        if (defined.isEmpty()) {
            throw new MibException("Could not parse the file " + f.getName() + ": no DEFINITIONS ::= BEGIN");
        }
        Map<File, List<String>> added = new LinkedHashMap<>();
        collect(f, text, defined, added);
        for (Map.Entry<File, List<String>> e : added.entrySet()) {
            files.put(e.getKey(), e.getValue());
        }
        if (!added.isEmpty()) {
            dirty = true;
        }
        return defined;
    }

    private void collect(File f, String text, List<String> defined, Map<File, List<String>> added) throws MibException {
        File canonical = canonical(f);
        if (files.containsKey(canonical) || added.containsKey(canonical)) {
            return;
        }
        added.put(canonical, defined);
        Matcher im = IMPORTS.matcher(stripComments(text));
        while (im.find()) {
            Matcher from = FROM.matcher(im.group(1));
            while (from.find()) {
                String module = from.group(1);
                if (known(module, added)) {
                    continue;
                }
                File dep = find(f.getAbsoluteFile().getParentFile(), module);
                if (dep == null) {
                    throw new MibException("IMPORTS failed: Could not find the file " + module);
                }
                String depText = read(dep);
                collect(dep, depText, definitions(depText), added);
            }
        }
    }

    private boolean known(String module, Map<File, List<String>> added) {
        for (List<String> l : files.values()) {
            if (l.contains(module)) {
                return true;
            }
        }
        for (List<String> l : added.values()) {
            if (l.contains(module)) {
                return true;
            }
        }
        return false;
    }

    private static File canonical(File f) {
        try {
            return f.getCanonicalFile();
        } catch (IOException e) {
            return f.getAbsoluteFile();
        }
    }

    /** Parses all files together with jsmiparser. */
    private void parse() throws MibException {
        List<URL> urls = new ArrayList<>();
        try {
            for (File f : files.keySet()) {
                urls.add(f.toURI().toURL());
            }
        } catch (IOException e) {
            throw new MibException("Could not parse the file: " + e.getMessage());
        }
        final List<String> errors = new ArrayList<>();
        ProblemEventHandler handler = new ProblemEventHandler() {
            private int count;

            public void handle(ProblemEvent event) {
                count++;
                if (event.getSeverity() == ProblemSeverity.ERROR || event.getSeverity() == ProblemSeverity.FATAL) {
                    errors.add(event.getLocation() + ": " + event.getLocalizedMessage());
                }
            }

            public boolean isOk() {
                return errors.isEmpty();
            }

            public boolean isNotOk() {
                return !errors.isEmpty();
            }

            public int getSeverityCount(ProblemSeverity severity) {
                return severity == ProblemSeverity.ERROR ? errors.size() : 0;
            }

            public int getTotalCount() {
                return count;
            }
        };
        SmiDefaultParser parser = new SmiDefaultParser(handler);
        parser.getFileParserPhase().setInputUrls(urls);
        parser.setFailOnError(false);
        SmiMib parsed;
        try {
            parsed = parser.parse();
        } catch (RuntimeException e) {
            throw new MibException("Could not parse the file: " + e.getMessage());
        }
        if (parsed == null) {
            throw new MibException("Could not parse the file: " + (errors.isEmpty() ? "" : errors.get(0)));
        }
        if (!errors.isEmpty()) {
            LOG.log(Level.FINE, "MibOperations: " + errors.size() + " problems in the MIB files, first: " + errors.get(0));
        }
        mib = parsed;
        dirty = false;
    }

    /** The parsed MIB, parsing files added since the last look-up; null when none is loaded. */
    private SmiMib mib() {
        synchronized (this) {
            if (dirty && !files.isEmpty()) {
                try {
                    parse();
                } catch (MibException e) {
                    // A failed deferred parse, such as one after loadMibModules, is only logged,
                    // and look-ups keep the last MIB that parsed. The library reports such errors
                    // from the load call as a MibException.
                    LOG.log(Level.WARNING, "MibOperations: " + e.getMessage());
                    dirty = false;
                }
            }
        }
        return mib;
    }

    // ------------------------------------------------------------------ modules

    public Enumeration getMibModules() {
        Vector<MibModule> res = new Vector<>();
        SmiMib m = mib();
        if (m != null) {
            for (SmiModule mod : m.getModules()) {
                if (visible(mod)) {
                    res.add(new MibModule(mod, this));
                }
            }
        }
        return res.elements();
    }

    public MibModule getMibModule(String name) {
        SmiMib m = mib();
        if (m == null || name == null) {
            return null;
        }
        for (SmiModule mod : m.getModules()) {
            if (visible(mod) && mod.getId().equalsIgnoreCase(name)) {
                return new MibModule(mod, this);
            }
        }
        return null;
    }

    private synchronized boolean visible(SmiModule mod) {
        return mod.getId() != null && !hidden.contains(mod.getId()) && files.values().stream().anyMatch(l -> l.contains(mod.getId()));
    }

    // ------------------------------------------------------------------ look-ups

    /** The OID of a numeric OID string (absolute with a leading dot, else below mib-2) or of a name
     *  path such as "sysDescr.0", "system.sysDescr", "RFC1213-MIB::sysDescr" or ".iso.org.dod";
     *  null when it cannot be resolved. */
    public SnmpOID getSnmpOID(String oid) {
        if (oid == null || oid.trim().isEmpty()) {
            return null;
        }
        String s = oid.trim();
        SnmpOID numeric = new SnmpOID(s);
        if (numeric.toValue() != null) {
            return numeric;
        }
        SmiMib m = mib();
        if (m == null) {
            return null;
        }
        String module = null;
        int sep = s.indexOf("::");
        if (sep > 0) {
            module = s.substring(0, sep);
            s = s.substring(sep + 2);
        }
        boolean fromRoot = s.startsWith(".");
        if (fromRoot) {
            s = s.substring(1);
        }
        String[] parts = s.split("\\.");
        List<Integer> res = new ArrayList<>();
        SmiOidNode node = m.getRootNode();
        int i = 0;
        if (!parts[0].matches("\\d+")) {
            SmiOidNode start = fromRoot ? child(m.getRootNode(), parts[0]) : null;
            if (start == null) {
                SmiOidValue v = findValue(m, module, parts[0]);
                start = v == null ? null : v.getNode();
            }
            if (start == null) {
                return null;
            }
            node = start;
            for (int x : start.getOid()) {
                res.add(x);
            }
            i = 1;
        } else if (!fromRoot) {
            // numbers without a leading dot count from mib-2, as in SnmpOID
            for (int x : new int[] {1, 3, 6, 1, 2, 1}) {
                res.add(x);
                node = node == null ? null : node.findChild(x);
            }
        }
        for (; i < parts.length; i++) {
            String p = parts[i];
            if (p.matches("\\d+")) {
                long l = Long.parseLong(p);
                res.add((int) l);
                node = node == null ? null : node.findChild((int) l);
            } else {
                SmiOidNode c = node == null ? null : child(node, p);
                if (c == null) {
                    return null;
                }
                node = c;
                res.add(c.getValue());
            }
        }
        int[] a = new int[res.size()];
        for (int k = 0; k < a.length; k++) {
            a[k] = res.get(k);
        }
        return new SnmpOID(a);
    }

    private static SmiOidNode child(SmiOidNode parent, String label) {
        if (parent == null) {
            return null;
        }
        for (SmiOidNode c : parent.getChildren()) {
            for (SmiOidValue v : c.getValues()) {
                if (label.equals(v.getId())) {
                    return c;
                }
            }
        }
        return null;
    }

    private SmiOidValue findValue(SmiMib m, String module, String name) {
        try {
            if (module != null) {
                return m.getOidValues().find(module, name);
            }
            List<SmiOidValue> all = m.getOidValues().findAll(name);
            for (SmiOidValue v : all) {
                if (visible(v.getModule()) && v.getNode() != null) {
                    return v;
                }
            }
            return all.isEmpty() ? null : all.get(0);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The deepest loaded node on the OID's path (the OID itself or an instance below it), or null. */
    public MibNode getMibNode(SnmpOID oid) {
        SmiMib m = mib();
        int[] a = oid == null ? null : oid.toIntArray();
        if (m == null || a == null) {
            return null;
        }
        SmiOidNode node = m.getRootNode(), best = null;
        for (int x : a) {
            node = node.findChild(x);
            if (node == null) {
                break;
            }
            if (node.getValues() != null && !node.getValues().isEmpty()) {
                best = node;
            }
        }
        return best == null ? null : new MibNode(best);
    }

    public MibNode getMibNode(String oid) {
        return getMibNode(getSnmpOID(oid));
    }

    /** The instance part of the OID below its MIB node, e.g. ".0"; "" when the OID is the node
     *  itself, null when no node is loaded for it. */
    public String getInstanceString(SnmpOID oid) {
        return getInstanceString(oid, getMibNode(oid));
    }

    public String getInstanceString(SnmpOID oid, MibNode node) {
        int[] a = oid == null ? null : oid.toIntArray();
        if (node == null || a == null) {
            return null;
        }
        int[] n = node.oid();
        if (a.length < n.length) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length; i++) {
            if (i < n.length) {
                if (a[i] != n[i]) {
                    return null;
                }
            } else {
                sb.append('.').append(a[i] & 0xFFFFFFFFL);
            }
        }
        return sb.toString();
    }

    /** The TRAP-TYPE for an SNMPv1 trap: for generic type 6 the one under the enterprise with the
     *  specific number, for generic types 0 to 5 the standard one with that number. */
    public MibTrap getMibTrap(SnmpOID enterprise, int genericType, int specificType) {
        SmiMib m = mib();
        if (m == null) {
            return null;
        }
        int[] ent = genericType == 6 ? (enterprise == null ? null : enterprise.toIntArray()) : SNMP_GROUP;
        int number = genericType == 6 ? specificType : genericType;
        if (ent == null) {
            return null;
        }
        for (SmiTrapType t : m.getTrapTypes()) {
            try {
                if (t.getSpecificType() == number && t.getEnterpriseOid() != null
                        && java.util.Arrays.equals(t.getEnterpriseOid().getOid(), ent) && visible(t.getModule())) {
                    return new MibTrap(t);
                }
            } catch (RuntimeException e) {
                // a trap whose enterprise did not resolve
            }
        }
        return null;
    }

    /** The NOTIFICATION-TYPE defined at the OID, or null. */
    public NotificationType getNotificationType(SnmpOID oid) {
        MibNode n = getMibNode(oid);
        if (n == null || !"".equals(getInstanceString(oid, n))) {
            return null;
        }
        for (SmiOidValue v : n.smiNode().getValues()) {
            if (v instanceof SmiNotificationType) {
                return new NotificationType((SmiNotificationType) v);
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ formatting

    /** "name.instance: value", the name from the MIB when its node is loaded. */
    public String toString(SnmpVarBind vb) {
        if (vb == null) {
            return null;
        }
        SnmpOID oid = vb.getObjectID();
        MibNode n = getMibNode(oid);
        String name = n == null ? String.valueOf(oid) : n.getLabel() + getInstanceString(oid, n);
        return name + ": " + toString(vb.getVariable(), oid);
    }

    /**
     * The value as its MIB object shows it: "label(n)" for an enumerated INTEGER, an octet string by
     * its textual convention's DISPLAY-HINT (a date and time as "2026-12-13,21:18:59.0,+0:0"; text
     * hints keep the plain text), a type identification (AutonomousType, as hrStorageType) as the
     * loaded node it names ("hrStorageTypes.4"), else plain.
     */
    public String toString(SnmpVar var, SnmpOID oid) {
        if (var == null) {
            return null;
        }
        MibNode n = getMibNode(oid);
        LeafSyntax syntax = n == null ? null : n.getSyntax();
        MibNode named = syntax != null && "AutonomousType".equals(syntax.getDescription()) && var instanceof SnmpOID ? getMibNode((SnmpOID) var) : null;
        if (named != null) {
            return named.getLabel() + getInstanceString((SnmpOID) var, named);
        }
        if (syntax != null && syntax.isEnumerated() && var.getType() == 2) {
            Object v = var.toValue();
            String label = v instanceof Integer ? syntax.getLabel((Integer) v) : null;
            if (label != null) {
                return label + "(" + v + ")";
            }
        }
        if (syntax != null && syntax.displayHint != null && var instanceof SnmpString && !syntax.displayHint.matches("\\d*[at]")) {
            return displayHint(syntax.displayHint, var.toBytes());
        }
        return var.toString();
    }

    /**
     * The octets as an OCTET STRING DISPLAY-HINT of RFC 2579 shows them: each specification ('*' for
     * a repeat count taken from the data, a length, the format d, x, o, a or t, a separator and,
     * after a repeat count, a terminator) takes its octets in turn, the last one until the data ends.
     */
    static String displayHint(String hint, byte[] data) {
        StringBuilder out = new StringBuilder();
        int h = 0;
        int last = 0;
        int i = 0;
        while (i < data.length) {
            if (h >= hint.length()) {
                h = last;
            }
            last = h;
            boolean star = hint.charAt(h) == '*';
            if (star) {
                h++;
            }
            int len = 0;
            while (h < hint.length() && Character.isDigit(hint.charAt(h))) {
                len = len * 10 + hint.charAt(h++) - '0';
            }
            char format = h < hint.length() ? hint.charAt(h++) : 'x';
            char separator = h < hint.length() && isHintChar(hint.charAt(h)) ? hint.charAt(h++) : 0;
            char terminator = star && h < hint.length() && isHintChar(hint.charAt(h)) ? hint.charAt(h++) : 0;
            int repeat = star ? data[i++] & 0xff : 1;
            for (int r = 0; r < repeat && i < data.length; r++) {
                int count = Math.min(Math.max(len, 1), data.length - i);
                if (format == 'a' || format == 't') {
                    out.append(new String(data, i, count, format == 't' ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1));
                } else {
                    long v = 0;
                    for (int k = 0; k < count; k++) {
                        v = (v << 8) | (data[i + k] & 0xff);
                    }
                    out.append(format == 'x' ? String.format("%0" + (2 * count) + "x", v) : format == 'o' ? Long.toOctalString(v) : Long.toString(v));
                }
                i += count;
                if (separator != 0 && i < data.length && !(terminator != 0 && r == repeat - 1)) {
                    out.append(separator);
                }
            }
            if (terminator != 0 && i < data.length) {
                out.append(terminator);
            }
        }
        return out.toString();
    }

    private static boolean isHintChar(char c) {
        return !Character.isDigit(c) && c != '*';
    }

    /** The value with octet strings given octet by octet. */
    public String toByteString(SnmpVar var, SnmpOID oid) {
        if (var instanceof SnmpString) {
            return ((SnmpString) var).toByteString();
        }
        return toString(var, oid);
    }
}
