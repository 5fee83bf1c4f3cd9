package xmljson;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * An XML answer read as JSON: each element becomes a key of its parent's object, holding its
 * text when it has no child elements or attributes and an object of its attributes and children
 * otherwise; a name that repeats holds an array. The document element is the one key of the top
 * object.
 */
public class XmlJson {

    private final Element root;

    private XmlJson(Element root) {
        this.root = root;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject top = new JSONObject();
        top.put(root.getTagName(), valueOf(root));
        return top;
    }

    private static Object valueOf(Element element) throws JSONException {
        NamedNodeMap attributes = element.getAttributes();
        NodeList children = element.getChildNodes();
        JSONObject object = new JSONObject();
        for (int i = 0; i < attributes.getLength(); i++) {
            object.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        boolean hasElements = false;
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            hasElements = true;
            String name = child.getNodeName();
            Object value = valueOf((Element) child);
            Object old = object.opt(name);
            if (old == null) {
                object.put(name, value);
            } else if (old instanceof JSONArray) {
                ((JSONArray) old).put(value);
            } else {
                object.put(name, new JSONArray().put(old).put(value));
            }
        }
        if (!hasElements && attributes.getLength() == 0) {
            return element.getTextContent();
        }
        return object;
    }

    public static class ResponseParser {
        private final String xml;

        public ResponseParser(String xml) {
            this.xml = xml;
        }

        public XmlJson parse() throws Exception {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            // an external entity or DTD reads as empty: nothing outside the answer is loaded
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Element root = builder
                    .parse(new InputSource(new StringReader(xml)))
                    .getDocumentElement();
            return new XmlJson(root);
        }
    }
}
