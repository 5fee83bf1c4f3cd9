/*
 * Reads an XML document into a flat map from keys to text. Only elements two or more levels below
 * the root are stored: a leaf there is keyed by its tag name, and a leaf inside a nested group by
 * its tag plus its parent's tag. When a key is taken, a number is appended. A parse failure is
 * printed and leaves the map empty.
 */
package app.config;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlValueMap {

    public XmlValueMap(String xml) {
        try{
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            disableExternalEntities(factory);
            DocumentBuilder b = factory.newDocumentBuilder();
            Document doc = b.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
            readDocument(doc);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    // Turns off loading of external entities where the parser supports these features.
    private static void disableExternalEntities(DocumentBuilderFactory factory) {
        try {
            // Each feature is set on its own, so a parser that rejects one still gets the others.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (Exception ignored) {
        }
        try {
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ignored) {
        }
        try {
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (Exception ignored) {
        }
    }

    // Returns the numeric suffix that makes the key unique in the map, or "" if the key is still free.
    private String uniqueKey(String key, int count) {
        // Example: with a and a1 taken, uniqueKey(a, 0) moves to count 1, finds a1, moves to 2 and
        // returns "2", giving a2; with a free it returns no suffix.
        if(count==0 && values.containsKey(key))
            return uniqueKey(key,count+1);
        if(values.containsKey(key + count))
            return uniqueKey(key,count+1);
        return count!=0? (count +"") : "";
    }

    /**
     * Filled once by the constructor; get returns null for keys that are absent.
     */
    private HashMap<String, String> values = new HashMap<>();

    private void readDocument(Document doc) {
        NodeList subdocuments = doc.getDocumentElement().getChildNodes();
        for(int i=0; i< subdocuments.getLength(); i++) {
            if (!(subdocuments.item(i) instanceof Element))
                continue;
            NodeList children = ((Element) subdocuments.item(i)).getChildNodes();
            for(int c=0; c<children.getLength(); c++){
                if (!(children.item(c) instanceof Element))
                    continue;
                Element e = (Element)children.item(c);
                // An element that has child elements of its own is treated as a group and
                // flattened. Otherwise its text is stored under its tag name.
                if(hasChildElement(e))
                    readElement(e);
                else {
                    // Example: two <port> leaves under the same first-level element become port
                    // and port1.
                    String key = e.getTagName() + uniqueKey(e.getTagName(), 0);
                    values.put(key, e.getTextContent());
                }
            }
        }
    }

    private void readElement(Element root) {
        String rootKey = root.getTagName();
        NodeList children = root.getChildNodes();
        for (int c = 0; c < children.getLength(); c++) {
            if (!(children.item(c) instanceof Element))
                continue;
            Element e = (Element) children.item(c);
            // A child element means a nested element; otherwise the element is read as text.
            if (hasChildElement(e))
                readElement(e);
            else {
                // Example: a <price> leaf inside <item> gets the key priceitem, and a second one
                // gets priceitem1.
                String key = e.getTagName() + rootKey;
                key += uniqueKey(key, 0);
                values.put(key, e.getTextContent());
            }
        }
    }

    /**
     * Only a direct child that is an element counts; text and comment nodes do not.
     */
    private static boolean hasChildElement(Element e) {
        NodeList children = e.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
            if (children.item(i) instanceof Element)
                return true;
        return false;
    }

    public String get(String key){
        return values.get(key);
    }

    public String getOrDefault(String key, String def){
        // Returns def only when the key is absent from the map.
        return values.get(key) != null ? values.get(key) : def;
    }

}
