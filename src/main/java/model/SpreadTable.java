package model;

import java.util.List;
import java.util.Map;

/**
 * The price steps of the markets, as the spread service sends them (JSON, read with Gson): Hong
 * Kong stocks by spread group, each group's levels; Shanghai and Shenzhen one step per group.
 * The groups of stocks not listed are "01".
 */
public class SpreadTable {
    /** Hong Kong code without leading zeros to its spread group. */
    public Map<String, String> hkSpreadGroups;
    /** Hong Kong spread group to its levels. */
    public Map<String, List<SpreadLevel>> hkSpreadLevels;
    public Map<String, String> shSpreadGroups;
    /** Shanghai spread group to its step. */
    public Map<String, Double> shSpreads;
    public Map<String, String> szSpreadGroups;
    /** Shenzhen spread group to its step. */
    public Map<String, Double> szSpreads;
}
