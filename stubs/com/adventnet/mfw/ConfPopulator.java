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
 * the same primary key (with the same given values, when the row leaves its generated key out), so
 * loading the files again changes nothing. A missing list or data file is reported as an exception.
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
            int rows = 0;
            for (Node n = root(file).getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    rows++;
                    if (load((Element) n, present, references)) {
                        added++;
                    }
                }
            }
            LOGGER.info("Configuration file " + file.getPath() + " of module " + moduleName + ": " + added + " of " + rows + " rows added");
        }
    }

    private static Element root(File file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
    }

    /** Adds the row of the element unless its table holds it already; true when it was added. */
    private static boolean load(Element e, Map<String, List<Row>> present, Map<String, Object> references) throws Exception {
        String table = e.getTagName();
        TableDefinition td = MetaDataUtil.findTableDefinition(table);
        if (td == null) {
            throw new IllegalArgumentException("No table " + table + " in the database");
        }
        Row row = new Row(table);
        Map<String, String> values = new HashMap<String, String>();
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            String column = attrs.item(i).getNodeName().toUpperCase();
            String value = attrs.item(i).getNodeValue();
            Matcher m = REFERENCE.matcher(value);
            if (m.matches()) {
                if (!references.containsKey(value)) {
                    references.put(value, keyOf(m.group(1), m.group(2), m.group(3)));
                }
                value = String.valueOf(references.get(value));
            }
            values.put(column, value);
            row.set(column, value);
        }
        List<String> identity = new ArrayList<String>(values.keySet());
        if (!td.getPrimaryKeyColumns().isEmpty() && values.keySet().containsAll(td.getPrimaryKeyColumns())) {
            identity = td.getPrimaryKeyColumns();
        }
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
                return false;
            }
        }
        DataObject dobj = DataAccess.constructDataObject();
        dobj.addRow(row);
        DataAccess.add(dobj);
        rows.add(row);
        return true;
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
