/* Stand-in for the persistence framework's Xml2DoConverter: the rows of a data XML file as a
 * DataObject to add. Each element under the root is a row: its name is the table, its attributes (or
 * child elements with text) are the column values. */
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Xml2DoConverter
{
    public static DataObject transform(String fileName) throws DataAccessException
    {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = f.newDocumentBuilder().parse(new File(fileName)).getDocumentElement();
            DataObject dobj = new WritableDataObject();
            NodeList rows = root.getChildNodes();
            for (int i = 0; i < rows.getLength(); i++) {
                if (rows.item(i).getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element e = (Element) rows.item(i);
                Row row = new Row(e.getTagName());
                NamedNodeMap attrs = e.getAttributes();
                for (int a = 0; a < attrs.getLength(); a++) {
                    row.set(attrs.item(a).getNodeName(), attrs.item(a).getNodeValue());
                }
                NodeList cols = e.getChildNodes();
                for (int c = 0; c < cols.getLength(); c++) {
                    if (cols.item(c).getNodeType() == Node.ELEMENT_NODE) {
                        row.set(((Element) cols.item(c)).getTagName(), cols.item(c).getTextContent());
                    }
                }
                dobj.addRow(row);
            }
            return dobj;
        }
        catch (DataAccessException e) {
            throw e;
        }
        catch (Exception e) {
            throw new DataAccessException("Cannot read " + fileName + ": " + e.getMessage(), e);
        }
    }
}
