/*
 * Flattens an XML string into maps from tag name to text, and finds attribute values. The two
 * parse methods walk pull-parser events in the same way: a start tag stores its name in the static
 * currentName, and each text event stores its text under that name. When that name is already a
 * key, the key gets a running count appended. currentName is shared by every parse call.
 */
package app.config;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlConfigReader {

    public static Hashtable<String, String> parseToTable(String xml) {
        ByteArrayInputStream input = new ByteArrayInputStream(xml.getBytes());
        try {
            Reader reader = new InputStreamReader(input);
            XmlPullReader parser = new XmlPullReader();
            Hashtable<String, String> table = new Hashtable<String, String>();
            // Holds the repeat count for each tag name as a decimal string.
            Hashtable<String, String> tagCountTable = new Hashtable<String, String>();
            parser.setInput(reader);
            boolean parsing = true;

            while (parsing) {
                int state = parser.next();
                switch (state) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        setCurrentName(parser);
                        break;
                    case XmlPullParser.END_TAG:
                        consumeName(parser);
                        break;
                    case XmlPullParser.TEXT:

                        // Repeated names get numbered keys. Example: the texts of
                        // <a>x</a><a>y</a><a>z</a> are stored as a, a1 and a2. End tags do not
                        // reset currentName, so text after an end tag is also stored under the
                        // last start tag's name.
                        if (table.containsKey(currentName)) {
                            String countstr = tagCountTable.get(currentName);
                            if (countstr == null) {
                                tagCountTable.put(currentName, "1");
                            } else {
                                int count = Integer.parseInt(countstr) + 1;
                                tagCountTable.put(currentName, "" + count);
                            }

                            table.put(currentName + tagCountTable.get(currentName), parser.getText());
                        } else
                            table.put(currentName, parser.getText());

                        break;
                    case XmlPullParser.END_DOCUMENT:
                        parsing = false;
                        break;
                }
            }
            return table;
        } catch (Exception e) {
            e.printStackTrace();
            // Any parse error is printed and null is returned, so callers never get a partial
            // table.
            return null;
        }
    }

    /**
     * Does the same walk as parseToTable but keeps keys in first-insertion order.
     */
    public static LinkedHashMap<String, String> parseToOrderedMap(String xml) {
        ByteArrayInputStream input = new ByteArrayInputStream(xml.getBytes());
        try {
            Reader reader = new InputStreamReader(input);
            XmlPullReader parser = new XmlPullReader();
            LinkedHashMap<String, String> table = new LinkedHashMap<String, String>();
            LinkedHashMap<String, String> tagCountTable = new LinkedHashMap<String, String>();

            parser.setInput(reader);
            boolean parsing = true;

            while (parsing) {
                int state = parser.next();

                switch (state) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        setCurrentName(parser);
                        break;
                    case XmlPullParser.END_TAG:
                        consumeName(parser);
                        break;
                    case XmlPullParser.TEXT:

                        if (table.containsKey(currentName)) {
                            String countstr = tagCountTable.get(currentName);
                            if (countstr == null) {
                                tagCountTable.put(currentName, "1");
                            } else {
                                int count = Integer.parseInt(countstr) + 1;
                                tagCountTable.put(currentName, "" + count);
                            }

                            table.put(currentName + tagCountTable.get(currentName), parser.getText());
                        } else
                            table.put(currentName, parser.getText());

                        break;
                    case XmlPullParser.END_DOCUMENT:
                        parsing = false;
                        break;
                }
            }
            return table;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Returns the named attribute's value from the first start tag, in document order, that
     * carries it; any exception or a missing attribute gives null. Uses a factory-made pull parser
     * rather than XmlPullReader.
     */
    public static String findAttribute(String xml, String attribute) {
        Reader reader;
        try {
            reader = new StringReader(xml);
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(reader);
            // The parser starts at START_DOCUMENT, so the loop begins before the first tag.
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String value = parser.getAttributeValue(null, attribute);
                    if(value != null) {
                        return value;
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Reads the end tag's name and discards it, leaving currentName unchanged.
     */
    private static void consumeName(XmlPullReader parser) {
        parser.getName();
    }

    private static String currentName;

    private static void setCurrentName(XmlPullReader parser) {
        currentName = parser.getName();
    }
}
