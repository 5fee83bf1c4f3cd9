package model;

/** One level of a Hong Kong spread group: the step for prices up to upperBound. */
public class SpreadLevel {
    public double upperBound;
    public double spread;
}
