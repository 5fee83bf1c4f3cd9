package com.valletro.calculator.warrant;

/**
 * A warrant's technical figures, filled by WarrantCal/WarrantModel: implied volatility, delta, premium, price per share (P), effective gearing, days to maturity, moneyness, conversion cost, gearing, theta, vega.
 */
public class WarrantTechData {

    private double impVol;
    private double delta;
    private double premium;
    private double p;
    private double effectiveGearing;
    private int daysToMaturity;
    private double moneyness;
    private double conversionCost;
    private double gearing;
    private double theta;
    private double vega;

    /** Every figure back to 0. */
    public void clear() {
        impVol = 0;
        delta = 0;
        premium = 0;
        p = 0;
        effectiveGearing = 0;
        daysToMaturity = 0;
        moneyness = 0;
        conversionCost = 0;
        gearing = 0;
        theta = 0;
        vega = 0;
    }

    public void setImpVol(double impVol) {
        this.impVol = impVol;
    }

    public void setDelta(double delta) {
        this.delta = delta;
    }

    public void setPremium(double premium) {
        this.premium = premium;
    }

    public void setP(double p) {
        this.p = p;
    }

    public void setEffectiveGearing(double effectiveGearing) {
        this.effectiveGearing = effectiveGearing;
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

    public void setGearing(double gearing) {
        this.gearing = gearing;
    }

    public void setTheta(double theta) {
        this.theta = theta;
    }

    public void setVega(double vega) {
        this.vega = vega;
    }
}
