package com.valletro.calculator.cbbc;

/**
 * A CBBC's technical figures, filled by CBBCCal/CBBCModel: days to maturity, moneyness, conversion cost, premium, gearing, theta.
 */
public class CBBCTechData {

    private int daysToMaturity;
    private double moneyness;
    private double conversionCost;
    private double premium;
    private double gearing;
    private double theta;

    /** Every figure back to 0. */
    public void clear() {
        daysToMaturity = 0;
        moneyness = 0;
        conversionCost = 0;
        premium = 0;
        gearing = 0;
        theta = 0;
    }

    public void setDaysToMaturity(int daysToMaturity) {
        this.daysToMaturity = daysToMaturity;
    }

    public void setMoneyness(double moneyness) {
        this.moneyness = moneyness;
    }

    public void setConversionCost(double conversionCost) {
        this.conversionCost = conversionCost;
    }

    public void setPremium(double premium) {
        this.premium = premium;
    }

    public void setGearing(double gearing) {
        this.gearing = gearing;
    }

    public void setTheta(double theta) {
        this.theta = theta;
    }
}
