/*
 * Titled list of stock symbols and names. Both lists stay null until they are assigned.
 */
package app.quote;

import java.util.ArrayList;

public class StockList {

    public String title;
    public ArrayList<String> symbols;
    public ArrayList<String> names;

}
