package model;

import java.util.HashMap;
import java.util.Map;

import com.valletro.util.DerivativeUtilities;

import data.DividendSchedule;

/**
 * The market inputs of derivative pricing: the value date (days since 1970-01-01), the risk-free
 * rate and dividend yield (fractions a year), the underlying's dividends and the FX rates that
 * turn an underlying's currency into the derivative's.
 */
public class MarketData implements DerivativeUtilities {
    private final long valueDate;
    private final double interestRate;
    private final double dividendYield;
    private final DividendSchedule dividends;
    private final Map<String, Double> fxRates = new HashMap<>();

    public MarketData(long valueDate, double interestRate, double dividendYield, DividendSchedule dividends) {
        this.valueDate = valueDate;
        this.interestRate = interestRate;
        this.dividendYield = dividendYield;
        this.dividends = dividends;
    }

    public long getValueDate() {
        return valueDate;
    }

    public double getInterestRate() {
        return interestRate;
    }

    public double getDividendYield() {
        return dividendYield;
    }

    public DividendSchedule getDividends() {
        return dividends;
    }

    public void setFxRate(String fxCode, double rate) {
        fxRates.put(fxCode, rate);
    }

    /** The rate of an FX code; no code, or an unknown one, is 1. */
    public double getFxRate(String fxCode) {
        Double rate = fxCode == null ? null : fxRates.get(fxCode);
        return rate == null ? 1 : rate;
    }
}
