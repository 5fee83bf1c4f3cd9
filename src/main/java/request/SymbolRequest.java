/*
 * Adds a kind byte and a label string to a stock request.
 */
package request;

public class SymbolRequest extends StockRequest {

    public byte kind = '1';
    public String label = "AA";

}
