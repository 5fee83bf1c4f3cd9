/*
 * Holds configuration parsed from an XML string as an unordered table and an ordered map, and
 * reads attribute values by rescanning the source text.
 */
package app.config;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConfigStore {

    /**
     * If parsing fails, the parser returns null, so table or orderedTable is null.
     */
    public ConfigStore(String s)
    {
        source = s;
        table = XmlConfigReader.parseToTable(s);
        orderedTable = XmlConfigReader.parseToOrderedMap(s);
    }

    /**
     * Fills only table; source stays null and orderedTable empty, so getAttribute returns null.
     */
    public ConfigStore(Map<String, String> table)
    {
        this.table.putAll(table);
    }

    String source;
    public Hashtable<String, String> table = new Hashtable<String,String>();
    public LinkedHashMap<String, String> orderedTable = new LinkedHashMap<String, String>();

    public String get(String key)
    {
        return table.get(key);
    }
    public String getOrDefault(String key, String def)
    {
        return table.get(key) != null ? table.get(key) : def;
    }

    public String getAttribute(String key)
    {
        return XmlConfigReader.findAttribute(source, key);
    }
}
