/*
 * Converts nested Map and List structures into a DOM tree of Properties, Property, List and Value
 * elements, and converts such XML back. Writing goes from convertToXMLDocument into
 * convertMapToXML, which recurses with convertListToXML; convertToXMLString then serializes that
 * document through a temporary file and reads it back as ISO-8859-1 text. Reading enters through
 * convertToMap(String) via a temporary file, convertStringToMap from bytes in memory, or
 * convertStringToDoc, and convertToMap(Element) and convertToList recurse to rebuild Properties
 * and Vector objects. Leaf values become strings in both directions, so other value types come
 * back as their toString() text. Many converters print the stack trace and return null on failure
 * instead of throwing.
 */
package com.adventnet.me.opmanager.util;

import com.adventnet.me.opmanager.chart.OpManagerServletUtilities;
import com.adventnet.me.opmanager.server.util.GenerateTempFileName;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringBufferInputStream;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Utility API to convert Map data values to XML format & vice-versa.<br/>
 * Restrictions imposed on Map data:<br>
 * <ol><li>Key  &nbsp;&nbsp;of mapObject should be typeof <b>String</b> or <b>Long</b>
 * <li>Value of mapObject should be typeof <b>Map</b>, <b>List</b> or any object written through its toString().
 * </ol>
 */
public class ConvertToAndFromXML {

    /**
     * Lazily created shared instance; getInstance is synchronized so concurrent first calls
     * receive the same object. The class keeps no instance state, so a separately constructed
     * instance, as main uses, behaves the same.
     */
    private static ConvertToAndFromXML ctx = null;
    public static synchronized ConvertToAndFromXML getInstance()
    {
        if (ctx == null) {
                    ctx = new ConvertToAndFromXML();
        }
        return ctx;
    }
	/**
	 * Converts given mapObject  
	 * @param props
	 * @return xmlObject, or null on failure
	 */
	public Document convertToXMLDocument (Map props ) {
            // The Properties element built from the map becomes the document root. A null builder
            // from XmlUtil or any exception during conversion yields null.
            try
            {
                    DocumentBuilder builder = XmlUtil.getSafeDocumentBuilder();
                    if(builder == null){
                        return null;
                    }
                    Document xmlDoc = builder.newDocument();
                    Element xmlDocEle = convertMapToXML(props, xmlDoc);
                    xmlDoc.appendChild(xmlDocEle);
                    return xmlDoc;
            }
            catch(Exception e)
            {
                    e.printStackTrace();
                    return null;
            }  
	}	
	
	/** 
	 * Constructs a String which contains properties XML document as a String
     * Belows is sample properties format (properties.xml)
     * <Properties>
             <Property key="t" value="h"/>
             <Property key="t1">
                <Properties>
                    <Property key="1" value="hh"/>
                </Properties>
             </Property>
             <Property key="t2">
                <Properties>
                    <Property key="1" value="hh"/>
                </Properties>
             </Property>
             <Property key="follower">
                <Properties>
                    <Property key="1">
                        <Properties>
                            <Property key="t" value="h"/>
                        </Properties>
                    </Property>
                </Properties>
             </Property>
     * </Properties>

	 * @return XML String for the given map, or null if any exception occurred
	 */
	public String convertToXMLString(Map props){
	    // Example: {t=h} becomes a document whose root Properties holds one Property with key="t"
	    // and value="h". That document is written indented in ISO-8859-1 to a fresh temporary
	    // file, read back line by line with "\n" after each line, and the file is deleted before
	    // the text is returned.
	    try
            {
                Document xmlDoc = convertToXMLDocument(props);
                String tempFileName = GenerateTempFileName.getNextTempFileNameAbsPath(".xml");
                saveDocument(xmlDoc, tempFileName);
                // Reading with the same ISO-8859-1 encoding that saveDocument(Document, String)
                // writes keeps characters in that range unchanged in the returned text.
                String xmlContent = readFileContent(tempFileName, "ISO-8859-1"); 
                new File(tempFileName).delete();
            	return xmlContent;
            } 
	    catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
	}
	/**
	 * Converts given Map Object to XML Document 
	 * @param props Properties object
	 * @param xmlDoc Document object
	 * @return rootElement which is a Element Object format. it can't be null
	 */
        public Element convertMapToXML(Map props,Document xmlDoc)
        {
                // Elements follow the map's iteration order, which for a Properties or HashMap is
                // not the insertion order. A key that is neither Long nor String fails the cast
                // with ClassCastException, and a null value fails at toString() with
                // NullPointerException; both propagate to the caller.
                Element mapElement = xmlDoc.createElement("Properties");
                Iterator keyIte = props.keySet().iterator();
                while (keyIte.hasNext())
                {
                	Object obj = keyIte.next();
                	String key = null;
                	Object value = null;
                	if(obj instanceof Long)
                	{
                		value = props.get((Long)obj);
                		// A Long key is written as its decimal text, so 5L becomes key="5" and is
                		// read back as the String "5", not a Long.
                		key = obj +"";
                	}
                	else
                	{
                		key = (String)obj;
                		value = props.get(key);
                	}
                    Element propertyElement = xmlDoc.createElement("Property");
                    propertyElement.setAttribute("key",key);
                    // Example: value [a, b] under key "x" gives a Property with key="x" holding a
                    // List element with two Value children whose value attributes are "a" and "b";
                    // a nested Map would instead give a nested Properties element.
                    if(value instanceof List)
                    {
                        Element listEle = convertListToXML((List)value,xmlDoc);
                        propertyElement.appendChild(listEle);
                    }
                    else if(value instanceof Map)
                    {
                        Element mapEle = convertMapToXML((Map)value,xmlDoc);
                        propertyElement.appendChild(mapEle);
                    }
                    else
                    {

                        propertyElement.setAttribute("value",value.toString());
                    }
                    mapElement.appendChild(propertyElement);

                }
                return mapElement;
        }
        /**
         * Converts given list object to xml format
         * @param listValues List object
         * @param xmlDoc Document object
         * @return element it returns a XML format of given java list object
         */
        public Element convertListToXML(List listValues,Document xmlDoc)
        {
            // Lists, maps and plain values may be mixed and nested to any depth. Any exception,
            // such as a null element reaching toString(), makes this method print the trace and
            // return null instead of a partial element.
            try
            {
                Element listElement = xmlDoc.createElement("List");
                Iterator listIte = listValues.iterator();
                while(listIte.hasNext())
                {
                    Object value = listIte.next();
                    if(value instanceof List)
                    {
                        Element listEle = convertListToXML((List)value,xmlDoc);
                        listElement.appendChild(listEle);
                    }
                    else if(value instanceof Map)
                    {
                        Element mapEle = convertMapToXML((Map)value,xmlDoc);
                        listElement.appendChild(mapEle);
                    }
                    else
                    {
                        Element valueElement = xmlDoc.createElement("Value");
                        valueElement.setAttribute("value",value.toString());
                        listElement.appendChild(valueElement);
                    }
                }
                return listElement;
            }
            catch(Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }
	/**
	 * Constructs a Map object for the given properties XML document file
     * Belows is sample properties format (properties.xml)
     * <Properties>
             <Property key="t" value="h"/>
             <Property key="t1">
                <Properties>
                    <Property key="1" value="hh"/>
                </Properties>
             </Property>
             <Property key="t2">
                <Properties>
                    <Property key="1" value="hh"/>
                </Properties>
             </Property>
             <Property key="follower">
                <Properties>
                    <Property key="1">
                        <Properties>
                            <Property key="t" value="h"/>
                        </Properties>
                    </Property>
                </Properties>
             </Property>
     * </Properties>
	 * @return Properties Object built from the given XML content, 
	 * or null if any exception occurred
	 */
        public Map convertToMap(String xmlContent){
        	// The XML text is written to a temporary file and parsed from that file, which is
        	// deleted only after a successful parse. A null builder or any exception yields null.
        	try{
                    String tempFileName = GenerateTempFileName.getNextTempFileNameAbsPath(".xml");
                    ConvertToAndFromXML.writeFileContent(tempFileName, xmlContent);
                    DocumentBuilder dbuilder = XmlUtil.getSafeDocumentBuilder();
                    if(dbuilder == null){
                        return null;
                    }
                    // Creates the "temp" directory under the working directory through
                    // OpManagerServletUtilities when it is missing.
                    if (!new File("." + File.separator + "temp").exists()) {
                        OpManagerServletUtilities.createTempDir();
                    }
                    File tempFile = new File(tempFileName);
                    // createNewFile returns false and changes nothing when the file already
                    // exists, so the content written above is kept.
                    tempFile.createNewFile();
                    Document xmlDoc = dbuilder.parse(tempFile);
                    Element rootEle = xmlDoc.getDocumentElement();
                    Map resultMap =convertToMap(rootEle);
                    new File(tempFileName).delete();
                    return resultMap;
        	}
        	catch(Exception e){
                    e.printStackTrace();
        		return null;
        	}
        }
        public Map convertStringToMap(String xmlContent){
            return convertStringToMap(xmlContent, null);
        }
        /**
         * Encodes the text with charSet, or with the platform default when charSet is null, and
         * parses those bytes in memory without a temporary file. Any failure, including an
         * unsupported charset name, prints the trace and returns null.
         */
        public Map convertStringToMap(String xmlContent, String charSet){
            ByteArrayInputStream bais = null;
        	try{
                    bais = new ByteArrayInputStream(charSet != null ? xmlContent.getBytes(charSet) : xmlContent.getBytes());
                    Document xmlDoc = XmlUtil.getSafeDocumentBuilder().parse(bais);
                    return convertToMap(xmlDoc.getDocumentElement());
                }catch(Exception e){
                    e.printStackTrace();
                }finally{
                    try{
                        if(bais != null)
                            bais.close();
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
                return null;
            
        }
        /**
         * rootEle is a Element object of properties.xml 
         * @param rootEle
         * @return map object converted from XML format
         */
        public Map convertToMap(Element rootEle)
        {
        	// Only direct child elements named Property are read; text nodes and other element
        	// names are skipped. The result is a Properties object whose values may be Maps or
        	// Lists, so callers must read nested entries with get(), since getProperty returns
        	// null for values that are not Strings.
        	NodeList allNodesList = rootEle.getChildNodes();
        	Map map = new Properties(); 
            for(int j=0; j<allNodesList.getLength();j++)
              {
            	Node node = allNodesList.item(j);
                  if(node.getNodeType()!=Node.ELEMENT_NODE)
                  {
                      continue;
                  }
                  Element ele = (Element)node;
                  String nodeName = ele.getNodeName();
                  if(nodeName.equals("Property"))
                  {
                  String key = ele.getAttribute("key");
                  // getAttributeNode tells an absent value attribute apart from an empty one:
                  // value="" is stored as an empty string, while a missing attribute makes the
                  // code look for nested Properties or List children.
                  Attr valueAttr = ele.getAttributeNode("value");
                  if(valueAttr == null){
                      // Each Properties or List child is stored under the same key, so when a
                      // Property holds several of them the last one wins. Example: a Property with
                      // key="t1" holding a Properties child that contains key="1" value="hh" gives
                      // {t1={1=hh}}.
                      NodeList childNodeList = ele.getChildNodes();
                      for(int k=0;k<childNodeList.getLength();k++)
                      {
                          Node childNode = childNodeList.item(k);
                          String childNodeName = childNode.getNodeName();
                          if(childNode.getNodeType()!=Node.ELEMENT_NODE)
                          {
                              continue;
                          }
                          Element childEle = (Element)childNode;
                          if(childNodeName.equals("Properties"))
                          {
                              Map resultMap = convertToMap(childEle);
                              if(resultMap != null)
                              	map.put(key, resultMap);
                          }
                          else if(childNodeName.equals("List"))
                          {
                              List list = convertToList(childEle);
                              if(list !=null)
                              	map.put(key, list);
                          }
                      }
                  }
                  else{
                    map.put(key, valueAttr.getValue());
                  }
                 }
              }
            return map;
        }
        /**
         * converts List tag to java list object
         * @param element
         * @return list object converted from XML format of list
         */
        public List convertToList(Element element){
            // Children are handled in document order: Properties becomes a map, List becomes a
            // nested list, and Value becomes its value attribute as a String. Other element names
            // are skipped, so list positions count only recognised elements. The result is a
            // Vector.
            NodeList allNodesList = element.getChildNodes();
            List list = new Vector();
            for(int j = 0;j<allNodesList.getLength();j++)
            {
                Node childNode = allNodesList.item(j);
                String childNodeName = childNode.getNodeName();
                if(childNode.getNodeType()!=Node.ELEMENT_NODE)
                {
                  continue;
                }
                Element childEle = (Element)childNode;
                if(childNodeName.equals("Properties"))
                {
                    list.add(convertToMap(childEle));
                }
                else if(childNodeName.equals("List"))
                {
                      list.add(convertToList(childEle));
                }
                else if(childNodeName.equals("Value"))
                {
                    String value = childEle.getAttribute("value");
                    list.add(value);
                }


            }

            return list;
        }
        public Document convertStringToDoc(String xmlString){
            // The string is parsed through a character reader. Returns null on a parse failure.
            InputSource sbin = new InputSource(new StringReader(xmlString));
            Document doc = null;
            DocumentBuilder  db = null;
            try {
                // If the builder is null, the call to parse throws, and the catch below turns that
                // into the same null result as a parse error.
                db = XmlUtil.getSafeDocumentBuilder();
                doc = db.parse(sbin);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return doc;
        }
        /**
	 * Reads given fileName Data
	 * @param fileName
	 * @return String the file contant
	 */
        public static String readFileContent(String fileName){
              // Returns "" when the file does not exist. Text is read with FileReader, that is, in
              // the platform default encoding. Every line, including the last, ends in "\n", so
              // "\r\n" line ends become "\n". Read errors are swallowed, and whatever was read
              // before the error is returned.
              BufferedReader targetFileReader = null;
              StringBuilder content = new StringBuilder();
              try
              {
                 File targetFile = new File(fileName);
                 if(!targetFile.exists())
                 {
                     return "";
                 }

                 targetFileReader = new BufferedReader(new FileReader(targetFile));
                 String line = "";
                 while((line=targetFileReader.readLine())!=null)
                 {
                     content.append(line).append("\n");
                 }
                 // Nulling the reader after closing it keeps the finally block from closing it a
                 // second time.
                 targetFileReader.close();
                 targetFileReader=null;
              }
              catch (Exception e)
              {
              }
              finally{
                  try{
                      if(targetFileReader != null){
                          targetFileReader.close();
                          targetFileReader = null;
                      }
                  }catch(Exception ex){}
              }
              return content.toString();
        }
        /**
	 * Writes the file content in the given fileName
	 * @param fileName
	 * @param content text to write into the file
	 */
        public static void writeFileContent(String fileName,String content){
              // FileWriter replaces any existing content and writes in the platform default
              // encoding. A null content throws inside the try, so the error is only printed.
              FileWriter targetFileWriter = null;
              try
              {
                 File targetFile = new File(fileName);
                 if(!targetFile.exists())
                 {
                    targetFile.createNewFile();
                 }
                 targetFileWriter = new FileWriter(targetFile);
                 targetFileWriter.write(content, 0, content.length());
                 targetFileWriter.close();
                 targetFileWriter = null;
              }
              catch (Exception e)
              {
                  e.printStackTrace();
              }
              finally{
                  try{
                      if(targetFileWriter != null){
                          targetFileWriter.close();
                          targetFileWriter = null;
                      }
                  }catch(Exception ex){}
              }
        }
        /**
         * Serializes the root element with indentation, in charSet or in ISO-8859-1 when charSet
         * is null. Errors are printed, not thrown, so the caller cannot tell whether os received
         * output; the method does not close os.
         */
        public void saveDocument(Document doc, OutputStream os, String charSet) {
            try{
                  Transformer trans = TransformerFactory.newInstance().newTransformer();
                  trans.setOutputProperty(OutputKeys.INDENT, "yes");
                  trans.setOutputProperty(OutputKeys.ENCODING, charSet != null ? charSet : "ISO-8859-1");
                  DOMSource domSource = new DOMSource(doc.getDocumentElement());
                  trans.transform(domSource, new StreamResult(os));
                }catch(Exception e){
                    e.printStackTrace();
                }
        }
        public void saveDocument(Document doc, OutputStream os) {
            saveDocument(doc, os, null);
        }
        /**
         * Writes the root element to the file, always in ISO-8859-1 and indented. The target is
         * given as the path of the file's URI. As in the stream version, errors are only printed.
         */
        public static void saveDocument(Document doc, String fileName){
                try{
                  String dtdName = null;
                  doc.getDoctype();
                  File f = new File(fileName);
                  TransformerFactory fac = TransformerFactory.newInstance();
                  Transformer trans = fac.newTransformer();
                  trans.setOutputProperty(OutputKeys.INDENT, "yes");
                  trans.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
                  DOMSource domSource = new DOMSource(doc.getDocumentElement());
                  StreamResult result = new StreamResult(f.toURI().getPath());
                  trans.transform(domSource, result);
                }catch(Exception e){
                    e.printStackTrace();
                }
        }
    /**
     * With "ConvertToXML" as the first argument, each later argument is split at its first '='
     * into a Properties entry, so the arguments a=1 and b=x=y give {a=1, b=x=y}, which is printed
     * with its XML. Any other first argument makes the second argument a file path whose XML is
     * parsed into a map and converted back to XML for printing. An argument without '=' makes
     * substring throw StringIndexOutOfBoundsException.
     */
    public static void main(String ars[])
    {
    	ConvertToAndFromXML cpx = new ConvertToAndFromXML();
    	if(ars[0].equalsIgnoreCase("ConvertToXML"))
    	{
    		Map props = new Properties();
    		for(int i = 1;i<ars.length;i++)
    		{
    			String key = ars[i].substring(0,ars[i].indexOf("="));
    			String value = ars[i].substring(ars[i].indexOf("=")+1,ars[i].length());
    			props.put(key, value);
    		}
    		System.out.println("Map object "+props+" Converted XML Object "+cpx.convertToXMLString(props));
    	}
    	else
    	{
            String xmlContent = readFileContent(ars[1]);
    		System.out.println("Converted Map object "+cpx.convertToXMLString(cpx.convertToMap(xmlContent)));
    	}
    }
    
    /**
     * Unlike the public readFileContent, this reads in the given charset and lets IOExceptions
     * propagate to the caller. A missing file still returns "", and the reader is closed in the
     * finally block on every path after it is opened.
     */
    private static String readFileContent(String fileName, String charSet) throws IOException {
        if (!new File(fileName).exists()) {
            return "";
        }
        StringBuilder content = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), charSet));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
        } finally {
            reader.close();
        }
        return content.toString();
    }

    private static void printLogMessage(int level, Object message, Throwable exp) {
        OpManagerLogger.printErr(level, message, exp);
    }

}
