/*
 * Stand-in for the host framework's ConfPopulator, which loads a module's configuration files
 * into the database through the persistence stand-in.
 *
 * The list file (e.g. conf-files.xml) in the module's configuration folder names the data files,
 * relative to that folder, in the order they are loaded:
 *     <conf-files>
 *       <conf-file name="restapi-conf.xml"/>
 *     </conf-files>
 * A data file holds rows under its root element, one element per row, named after the row's
 * table, with the column values as attributes (numbers in decimal, booleans as true/false);
 * a column left out gets its default:
 *     <rows>
 *       <RestApiConfig PATHID="1" MODULEPATH="/device"/>
 *     </rows>
 * A value written {Table:COLUMN=value} stands for the primary key of the row of Table whose COLUMN
 * holds value (a row loaded before it, or already in the database): it names a row whose key the
 * database generates. The value may itself be such a reference:
 * {AaaAccount:LOGIN_ID={AaaLogin:NAME=admin}}. A row is added only when its table has no row with
 * the same primary key (with the same given values, when the row leaves its generated key out), nor,
 * for a row that leaves its generated key out, when a later row of the file that names it as its
 * parent by such a reference is there by its own primary key (the parent is then the row that the
 * child's column points to, whatever its values have become: the super admin's password row after
 * the password was changed). So loading the files again changes nothing. A missing list or data
 * file is reported as an exception.
 */
package com.adventnet.mfw;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfPopulator {

    private static final Logger LOGGER = Logger.getLogger(ConfPopulator.class.getName());
    private static final Pattern REFERENCE = Pattern.compile("\\{(\\w+):(\\w+)=(.*)\\}");

    public static void populate(String confDir, String confFileList, String moduleName) throws Exception {
        File list = new File(confDir, confFileList);
        if (!list.isFile()) {
            throw new FileNotFoundException("Configuration list " + list.getPath() + " of module " + moduleName + " not found");
        }
        Map<String, List<Row>> present = new HashMap<String, List<Row>>();
        Map<String, Object> references = new HashMap<String, Object>();
        NodeList files = root(list).getElementsByTagName("conf-file");
        for (int i = 0; i < files.getLength(); i++) {
            File file = new File(confDir, ((Element) files.item(i)).getAttribute("name"));
            if (!file.isFile()) {
                throw new FileNotFoundException("Configuration file " + file.getPath() + " of module " + moduleName + " not found");
            }
            int added = 0;
            List<Element> rows = new ArrayList<Element>();
            for (Node n = root(file).getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    rows.add((Element) n);
                }
            }
            for (int j = 0; j < rows.size(); j++) {
                if (load(rows.get(j), rows.subList(j + 1, rows.size()), present, references)) {
                    added++;
                }
            }
            LOGGER.info("Configuration file " + file.getPath() + " of module " + moduleName + ": " + added + " of " + rows.size() + " rows added");
        }
    }

    private static Element root(File file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
    }

    /**
     * Adds the row of the element unless its table holds it already, or, when it leaves its
     * generated key out, a later row naming it as its parent is there; true when it was added.
     */
    private static boolean load(Element e, List<Element> later, Map<String, List<Row>> present, Map<String, Object> references) throws Exception {
        String table = e.getTagName();
        TableDefinition td = tableOf(table);
        Map<String, String> values = values(e, null, references);
        List<String> identity = new ArrayList<String>(values.keySet());
        boolean byKey = !td.getPrimaryKeyColumns().isEmpty() && values.keySet().containsAll(td.getPrimaryKeyColumns());
        if (byKey) {
            identity = td.getPrimaryKeyColumns();
        }
        if (find(table, values, identity, present) != null) {
            return false;
        }
        if (!byKey && heldByChild(e, later, present, references)) {
            return false;
        }
        Row row = new Row(table);
        for (Map.Entry<String, String> v : values.entrySet()) {
            row.set(v.getKey(), v.getValue());
        }
        DataObject dobj = DataAccess.constructDataObject();
        dobj.addRow(row);
        DataAccess.add(dobj);
        present.get(table.toUpperCase()).add(row);
        return true;
    }

    /**
     * Whether a later row naming the element's row as its parent ({Table:COLUMN=value} of the
     * element's values) is there by its primary key; the parent is then the row its column points
     * to, kept as the reference's key.
     */
    private static boolean heldByChild(Element e, List<Element> later, Map<String, List<Row>> present, Map<String, Object> references) throws Exception {
        for (Element child : later) {
            NamedNodeMap attrs = child.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                String column = attrs.item(i).getNodeName().toUpperCase();
                String reference = attrs.item(i).getNodeValue();
                Matcher m = REFERENCE.matcher(reference);
                if (!m.matches() || !m.group(1).equalsIgnoreCase(e.getTagName()) || !m.group(3).equals(e.getAttribute(m.group(2)))) {
                    continue;
                }
                List<String> childKey = tableOf(child.getTagName()).getPrimaryKeyColumns();
                Map<String, String> childValues;
                try {
                    childValues = values(child, column, references);
                } catch (IllegalArgumentException notYet) {
                    // a row that the child names is not there yet, so neither is the child
                    continue;
                }
                Row there = !childKey.isEmpty() && childValues.keySet().containsAll(childKey) ? find(child.getTagName(), childValues, childKey, present) : null;
                if (there != null) {
                    references.put(reference, there.get(column));
                    return true;
                }
            }
        }
        return false;
    }

    private static TableDefinition tableOf(String table) throws Exception {
        TableDefinition td = MetaDataUtil.findTableDefinition(table);
        if (td == null) {
            throw new IllegalArgumentException("No table " + table + " in the database");
        }
        return td;
    }

    /** The column values of the element, its references resolved; the skipped column left out. */
    private static Map<String, String> values(Element e, String skipped, Map<String, Object> references) throws Exception {
        Map<String, String> values = new HashMap<String, String>();
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            String column = attrs.item(i).getNodeName().toUpperCase();
            String value = attrs.item(i).getNodeValue();
            if (column.equals(skipped)) {
                continue;
            }
            Matcher m = REFERENCE.matcher(value);
            if (m.matches()) {
                if (!references.containsKey(value)) {
                    references.put(value, keyOf(m.group(1), m.group(2), m.group(3)));
                }
                value = String.valueOf(references.get(value));
            }
            values.put(column, value);
        }
        return values;
    }

    /** The row of the table that holds the values of the identity columns, or null. */
    private static Row find(String table, Map<String, String> values, List<String> identity, Map<String, List<Row>> present) throws Exception {
        List<Row> rows = present.get(table.toUpperCase());
        if (rows == null) {
            rows = new ArrayList<Row>();
            Iterator<Row> it = DataAccess.get(table, (Criteria) null).getRows(table);
            while (it.hasNext()) {
                rows.add(it.next());
            }
            present.put(table.toUpperCase(), rows);
        }
        for (Row r : rows) {
            boolean same = true;
            for (String column : identity) {
                if (!values.get(column.toUpperCase()).equals(String.valueOf(r.get(column)))) {
                    same = false;
                    break;
                }
            }
            if (same) {
                return r;
            }
        }
        return null;
    }

    /** The primary key of the row of the table whose column holds the value. */
    private static Object keyOf(String table, String column, String value) throws Exception {
        Matcher m = REFERENCE.matcher(value);
        Object v = m.matches() ? keyOf(m.group(1), m.group(2), m.group(3)) : value;
        DataObject dobj = DataAccess.get(table, new Criteria(new Column(table, column), v, 0));
        if (dobj.isEmpty()) {
            throw new IllegalArgumentException("No row of " + table + " with " + column + " " + value);
        }
        Row r = dobj.getFirstRow(table);
        return r.get(r.getPKColumns().get(0));
    }
}
