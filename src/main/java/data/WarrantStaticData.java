package data;

import app.model2.ExtraData;

/**
 * The terms of a warrant: its underlying, call or put, strike, conversion ratio (warrants per
 * share), maturity (days since 1970-01-01) and the currency (FX code) of its underlying.
 */
public class WarrantStaticData implements ExtraData {
    private final String code;
    private final String underlying;
    private final String type;
    private final double strike;
    private final double conversionRatio;
    private final long maturity;
    private final String fxCode;

    public WarrantStaticData(String code, String underlying, String type, double strike, double conversionRatio,
            long maturity, String fxCode) {
        this.code = code;
        this.underlying = underlying;
        this.type = type;
        this.strike = strike;
        this.conversionRatio = conversionRatio;
        this.maturity = maturity;
        this.fxCode = fxCode;
    }

    public String getCode() {
        return code;
    }

    public String getUnderlying() {
        return underlying;
    }

    /** "Call" or "Put". */
    public String getType() {
        return type;
    }

    public double getStrike() {
        return strike;
    }

    public double getConversionRatio() {
        return conversionRatio;
    }

    public long getMaturity() {
        return maturity;
    }

    public String getFxCode() {
        return fxCode;
    }
}
