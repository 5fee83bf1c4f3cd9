package model;

import app.extra.ExtraSettings;

/**
 * The terms of a callable bull/bear contract: its underlying, bull ("Call") or bear ("Put"),
 * strike, call level, conversion ratio (contracts per share) and maturity (days since
 * 1970-01-01).
 */
public class CBBCStaticData implements ExtraSettings {
    private final String code;
    private final String underlying;
    private final String type;
    private final double strike;
    private final double callLevel;
    private final double conversionRatio;
    private final long maturity;

    public CBBCStaticData(String code, String underlying, String type, double strike, double callLevel,
            double conversionRatio, long maturity) {
        this.code = code;
        this.underlying = underlying;
        this.type = type;
        this.strike = strike;
        this.callLevel = callLevel;
        this.conversionRatio = conversionRatio;
        this.maturity = maturity;
    }

    public String getCode() {
        return code;
    }

    public String getUnderlying() {
        return underlying;
    }

    /** "Call" for a bull contract, "Put" for a bear one. */
    public String getType() {
        return type;
    }

    public double getStrike() {
        return strike;
    }

    public double getCallLevel() {
        return callLevel;
    }

    public double getConversionRatio() {
        return conversionRatio;
    }

    public long getMaturity() {
        return maturity;
    }
}
