package model;

/** One price level of a Hong Kong spread group: the spread that applies up to upperBound. */
public class SpreadLevel {
    public double upperBound;
    public double spread;
}
