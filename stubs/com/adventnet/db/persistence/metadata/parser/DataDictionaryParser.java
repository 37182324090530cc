/* Stand-in for the persistence framework's DataDictionaryParser: reads table definitions from a data
 * dictionary XML document: each "table" element (attribute "name") with its "column" elements
 * (attribute "name"; type and length from the "data-type" and "max-size" attributes or child
 * elements), and "primary-key" column names from "pk-column" elements. */
package com.adventnet.db.persistence.metadata.parser;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DataDictionaryParser
{
    private final Document document;
    private final String url;
    private DataDictionary dataDictionary;

    public DataDictionaryParser(Document document, String url)
    {
        this.document = document;
        this.url = url;
    }

    public void parseDocument()
    {
        Element root = document.getDocumentElement();
        DataDictionary dd = new DataDictionary(root.hasAttribute("name") ? root.getAttribute("name") : url);
        NodeList tables = document.getElementsByTagName("table");
        for (int i = 0; i < tables.getLength(); i++) {
            Element t = (Element) tables.item(i);
            TableDefinition td = new TableDefinition(t.getAttribute("name"));
            NodeList cols = t.getElementsByTagName("column");
            for (int c = 0; c < cols.getLength(); c++) {
                Element col = (Element) cols.item(c);
                ColumnDefinition cd = new ColumnDefinition();
                cd.setTableName(td.getTableName());
                cd.setColumnName(col.getAttribute("name"));
                cd.setDataType(value(col, "data-type"));
                String size = value(col, "max-size");
                if (size != null && size.matches("\\d+")) {
                    cd.setMaxLength(Integer.parseInt(size));
                }
                cd.setDescription(value(col, "description"));
                td.addColumnDefinition(cd);
            }
            NodeList pks = t.getElementsByTagName("pk-column");
            for (int p = 0; p < pks.getLength(); p++) {
                td.getPrimaryKeyColumns().add(pks.item(p).getTextContent().trim());
            }
            dd.addTableDefinition(td);
        }
        dataDictionary = dd;
    }

    private static String value(Element e, String name)
    {
        if (e.hasAttribute(name)) {
            return e.getAttribute(name);
        }
        NodeList l = e.getElementsByTagName(name);
        return l.getLength() > 0 ? l.item(0).getTextContent().trim() : null;
    }

    public DataDictionary getDataDictionary()
    {
        return dataDictionary;
    }
}
