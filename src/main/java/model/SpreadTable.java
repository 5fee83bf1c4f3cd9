package model;

import java.util.List;
import java.util.Map;

/**
 * The spread table SpreadManager reads as JSON: per market, the spread group of each stock code
 * (a code not listed is in group "01"); Hong Kong groups hold price levels, Shanghai and Shenzhen
 * groups one spread each.
 */
public class SpreadTable {
    public Map<String, String> hkSpreadGroups;
    public Map<String, List<SpreadLevel>> hkSpreadLevels;
    public Map<String, String> shSpreadGroups;
    public Map<String, Double> shSpreads;
    public Map<String, String> szSpreadGroups;
    public Map<String, Double> szSpreads;
}
