/*
 * Adds nothing to ExtendedMarketIntent, so it keeps MarketStatusIntent's market status checks.
 */
package app.model;

public class DefaultMarketIntent extends ExtendedMarketIntent {
}
