/*
 * Holds the results of one warrant calculation as mutable fields with getters and setters. clear()
 * zeroes every field, so a reused instance keeps no figure from an earlier calculation.
 */
package com.valletro.calculator.warrant;

/**
 * The figures a warrant calculator gives: implied volatility (percent), delta, theoretical price
 * per warrant, gearing and effective gearing, premium and moneyness (percent), conversion cost,
 * days to maturity, theta and vega.
 */
public class WarrantTechData {
    private double impVol;
    private double delta;
    /**
     * Theoretical price, read and written only through getP and setP.
     */
    private double p;
    private double gearing;
    private double effectiveGearing;
    private double premium;
    private double moneyness;
    private double conversionCost;
    /**
     * Whole days: the only int field, and the only figure that is not fractional.
     */
    private int daysToMaturity;
    private double theta;
    private double vega;

    public void clear() {
        // One chained assignment zeroes all ten double fields.
        impVol = delta = p = gearing = effectiveGearing = premium = moneyness = conversionCost = theta = vega = 0;
        // daysToMaturity is an int, so it is cleared outside the chain of doubles.
        daysToMaturity = 0;
    }

    public double getImpVol() {
        return impVol;
    }

    /**
     * Setters store the value as given, with no range check, so negative or NaN figures pass
     * straight through to the getters.
     */
    public void setImpVol(double v) {
        impVol = v;
    }

    public double getDelta() {
        return delta;
    }

    public void setDelta(double v) {
        delta = v;
    }

    public double getP() {
        return p;
    }

    public void setP(double v) {
        p = v;
    }

    public double getGearing() {
        return gearing;
    }

    public void setGearing(double v) {
        gearing = v;
    }

    public double getEffectiveGearing() {
        return effectiveGearing;
    }

    public void setEffectiveGearing(double v) {
        effectiveGearing = v;
    }

    public double getPremium() {
        return premium;
    }

    public void setPremium(double v) {
        premium = v;
    }

    public double getMoneyness() {
        return moneyness;
    }

    public void setMoneyness(double v) {
        moneyness = v;
    }

    public double getConversionCost() {
        return conversionCost;
    }

    public void setConversionCost(double v) {
        conversionCost = v;
    }

    public int getDaysToMaturity() {
        return daysToMaturity;
    }

    public void setDaysToMaturity(int v) {
        daysToMaturity = v;
    }

    public double getTheta() {
        return theta;
    }

    public void setTheta(double v) {
        theta = v;
    }

    public double getVega() {
        return vega;
    }

    public void setVega(double v) {
        vega = v;
    }
}
