package com.valletro.calculator.cbbc;

/**
 * The figures a CBBC calculator gives: moneyness and premium (percent), conversion cost (the
 * underlying level the contract's price stands for), gearing, days to maturity and theta.
 */
public class CBBCTechData {
    private double moneyness;
    private double premium;
    private double conversionCost;
    private double gearing;
    private int daysToMaturity;
    private double theta;

    public void clear() {
        moneyness = premium = conversionCost = gearing = theta = 0;
        daysToMaturity = 0;
    }

    public double getMoneyness() {
        return moneyness;
    }

    public void setMoneyness(double v) {
        moneyness = v;
    }

    public double getPremium() {
        return premium;
    }

    public void setPremium(double v) {
        premium = v;
    }

    public double getConversionCost() {
        return conversionCost;
    }

    public void setConversionCost(double v) {
        conversionCost = v;
    }

    public double getGearing() {
        return gearing;
    }

    public void setGearing(double v) {
        gearing = v;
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
}
