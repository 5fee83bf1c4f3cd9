/*
 * Plain holder of a market's id, symbol and description, with a Region enumeration of HK, CN, US
 * and OTHER.
 */
package app.quote;

public class MarketInfo {
    public enum Region { HK, CN, US, OTHER }
    public String id;
    public String symbol;
    public String description;
}
