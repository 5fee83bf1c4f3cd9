/*
 * Prices options and warrants with static, stateless methods: a Black-Scholes closed form, a
 * binomial tree with early exercise, implied-volatility searches over either one, and simple
 * measures such as moneyness and conversion cost. Dates are day counts, so time to maturity is
 * always (maturity - valueDate) / 365 years. Discrete dividends enter by taking their discounted
 * amounts off the spot before pricing. The implied-volatility searches call the pricers repeatedly
 * and rely on price rising with volatility. Failures are reported as ERR_RETURN or its negative
 * rather than by exceptions of their own, so callers must test results against these values.
 */
package com.valletro.calculator.warrant;

import data.Dividend;
import data.DividendSchedule;

/**
 * Calculator for option/warrant pricing
 */
public class WarrantModel {

    /**
     * Types are matched with equalsIgnoreCase, so "call" or "PUT" also work; any other string
     * sends each method to its fallback branch, and a null type throws NullPointerException when
     * compared.
     */
    static final String TYPE_CALL = "Call";
    static final String TYPE_PUT = "Put";

    /**
     * Output codes, also matched ignoring case: EuropeanOption reads "P" and "I", AmericanOption
     * reads "P" and "I", and Binomial reads "P", "D", "G" and "T". FUNC_PRICE holds the same
     * letter as FUNC_P, so either name selects price.
     */
    static final String FUNC_P = "P";
    static final String FUNC_PRICE = "P";
    static final String FUNC_IMP_VOL = "I";
    static final String FUNC_T = "T";
    static final String FUNC_D = "D";
    static final String FUNC_G = "G";

    /**
     * Value returned when a calculation cannot be done
     */
    static final double ERR_RETURN = 999999.0;
    /**
     * 1/sqrt(2*pi), about 0.398942, computed once for the normal density.
     */
    private static final double g_SN_denominator_reciprocal = 1 / Math.sqrt(2.0 * Math.PI);
    /**
     * Number of days in every year
     */
    static final double DAYS_PER_YEAR = 365.0;

    /**
     * Calculate out/in the money percentage of an option given its strike and
     * underlying price
     *
     * @param strike        strike price
     * @param underlying    underlying price
     * @param warrantTyp    TYPE_CALL or TYPE_PUT
     * @return money percentage relative to the underlying price
     */
    public static double calMoneynessPct(double strike, double underlying, String warrantTyp) {
        double moneyness;
        // Call moneyness is underlying minus strike and put moneyness is strike minus underlying,
        // both as a percentage of the underlying; e.g. a call with strike 90 and underlying 100
        // gives (100 - 90) / 100 * 100 = 10, and a put with the same figures gives -10.
        if (warrantTyp.equalsIgnoreCase(TYPE_CALL)) {
            moneyness = underlying - strike;
        } else if (warrantTyp.equalsIgnoreCase(TYPE_PUT)) {
            moneyness = strike - underlying;
        } else {
            // An unknown type returns -ERR_RETURN before any division.
            return -ERR_RETURN;
        }
        // An underlying of 0 makes this a floating-point division by zero, giving infinity or NaN
        // rather than an exception.
        moneyness /= underlying;
        return moneyness * 100.0; //pct
    }

    /**
     * Conversion cost: strike plus (call) or minus (put) the warrant price
     * scaled by the conversion ratio
     */
    public static double calConversionCost(double NominalStrike, double WarrantPrice, double ConversionRatio, String warrantTyp) {
        double result = 0.00;
        // Example with strike 50, warrant price 0.5 and ratio 10: a call gives 50 + 5 = 55, a put
        // gives 50 - 5 = 45.
        if (warrantTyp.equalsIgnoreCase(TYPE_CALL)) {
            result = NominalStrike + WarrantPrice * ConversionRatio;
        } else if (warrantTyp.equalsIgnoreCase(TYPE_PUT)) {
            result = NominalStrike - WarrantPrice * ConversionRatio;
        } else {
            return -ERR_RETURN;
        }
        return result;
    }

    /**
     * Black-Scholes theta per day, scaled by the given factors
     */
    public static double calTheta(double S_MinusDiv, double X, double r, double sigma, double T, double d1Value, double d2Value, double callput, double inyearfactor) {
        // Both terms are per year; dividing by 365 makes the result per day, dividing by callput
        // (WarrantCal passes the conversion ratio here) gives a per-warrant figure, and the factor
        // 100 scales the result. Only the call-signed term with N(d2) is used, and no
        // dividend-yield term appears.
        return (S_MinusDiv * sigma * sndf(d1Value) * -1.0 / (Math.sqrt(T) * 2.0) - r * X * Math.exp(-r * T) * cndf(d2Value)) / callput / DAYS_PER_YEAR
                / inyearfactor * 100.0;
    }

    /**
     * Black-Scholes vega, scaled by the given factors
     */
    public static double calVega(double S_MinusDiv, double X, double r, double sigma, double T, double d1Value, double d2Value, double callput, double inyearfactor) {
        // Vega per 1.0 of volatility; e.g. T = 1, spot 100 and d1 = 0 give 1 * 100 * 0.398942 =
        // 39.89, which a callput of 10 and an inyearfactor of 1 reduce to 3.99.
        return Math.sqrt(T) * S_MinusDiv * sndf(d1Value) / callput / inyearfactor;
    }

    /**
     * Cumulative normal distribution (polynomial approximation)
     */
    private static double cndf(double x) {
        double K, w;
        double a1 = 0.31938153, a2 = -0.356563782, a3 = 1.781477937, a4 = -1.821255978, a5 = 1.330274429;
        // With K = 1 / (1 + 0.2316419 |x|), w approximates N(|x|), and for x <= 0 the symmetry
        // N(x) = 1 - N(-x) gives the result. At x = 0, K = 1 and the coefficients sum to about
        // 1.2533, so w = 1 - 0.398942 * 1.2533 = 0.5, and 1 - w = 0.5.
        K = 1.0 / (Math.abs(x) * 0.2316419 + 1.0);
        w = 1.0 - sndf(x) * (a1 * K + Math.pow(K, 2.0) * a2 + Math.pow(K, 3.0) * a3 + Math.pow(K, 4.0) * a4 + Math.pow(K, 5.0) * a5);
        if (x <= 0) {
            w = 1.0 - w;
        }
        return w;
    }


    /**
     * Standard normal density
     *
     * @param x
     * @return
     */
    private static double sndf(double x) {
        return Math.exp(-x * x * 0.5) * g_SN_denominator_reciprocal;
    }

    /**
     * American option implied volatility using the binomial tree
     */
    public static double AmericanOption(long valueDate, long maturity, double spot, double strike, double r, DividendSchedule dividends, double div, double vol, String warrantTyp, double ltp, boolean bAdjustDiv, String output, int divide) {
        // Only the implied-volatility code "I" reaches the tree; every other output, "P" included,
        // returns ERR_RETURN, as does a zero date, spot or strike, or a negative rate.
        if (valueDate != 0 && maturity != 0 && spot != 0 && strike != 0 && !(r < 0)) {
            if (output.equalsIgnoreCase(FUNC_P)) {
                return ERR_RETURN;
            }
            if (output.equalsIgnoreCase(FUNC_IMP_VOL)) {
                return impVolBinomial(valueDate, maturity, ltp, spot, strike, r, dividends, div, warrantTyp, bAdjustDiv, output, divide);
            }
        }
        return ERR_RETURN;
    }

    /**
     * European option price or implied volatility using Black-Scholes
     */
    public static double EuropeanOption(long valueDate, long maturity, double spot, double strike, double r, DividendSchedule dividends, double div, double vol, String warrantTyp, double ltp, boolean bAdjustDiv, String output) {
        // ERR_RETURN remains the result when the inputs fail the guard or when output matches
        // neither "P" nor "I"; div is passed on as the continuous dividend yield.
        double option = ERR_RETURN;
        if (valueDate != 0 && maturity != 0 && spot != 0 && strike != 0 && !(r < 0)) {
            if (output.equalsIgnoreCase(FUNC_P)) {
                option = BlackScholes(valueDate, maturity, spot, strike, r, dividends, div, vol, warrantTyp, bAdjustDiv);
            }
            if (output.equalsIgnoreCase(FUNC_IMP_VOL)) {
                option = impVolBlackScholes(valueDate, maturity, ltp, spot, strike, r, dividends, div, warrantTyp, bAdjustDiv);
            }
        }
        return option;
    }

    /**
     * Fills the warrant indicators (implied vol, delta, premium, price,
     * gearing, moneyness, conversion cost) using Black-Scholes.
     * Returns null if the dates are not set or the inputs are invalid.
     */
    public static WarrantTechData EuropeanOption(WarrantTechData data, long valueDate, long maturity, double spot, double strike, double r, DividendSchedule dividends, double q, double vol, String warrantTyp, double warrantPrice, boolean bAdjustDiv, double conversionRatio, boolean bUseGivenVol, double sigma) {
        // Null is returned for a zero date, spot or strike, or a negative rate; WarrantCal then
        // falls back to empty figures.
        if (valueDate != 0 && maturity != 0) {
            double noGearing = 0.0;
            if (spot != 0 && strike != 0 && !(r < 0)) {
                double S_MinusDiv = BlackScholes_SpotMinusDividendValue(valueDate, maturity, spot, r, dividends, bAdjustDiv);
                // Unless bUseGivenVol is set, sigma is implied from the warrant price times the
                // conversion ratio, the price per unit of underlying; e.g. a warrant at 0.5 with
                // ratio 10 targets an option price of 5.0.
                if (!bUseGivenVol) {
                    sigma = impVolBlackScholes_S_Minus_Div(valueDate, maturity, warrantPrice * conversionRatio, S_MinusDiv, strike, r, dividends, q, warrantTyp, bAdjustDiv);
                }
                // days is narrowed to int only for DaysToMaturity; T keeps the long difference,
                // converted to years.
                long days = maturity - valueDate;
                int iDays = (int) days;
                double T = days / DAYS_PER_YEAR;
                double sigmaSquare = sigma * sigma;
                double rootT = Math.sqrt(T);
                // d1 and d2 are finite only for positive sigma and T, because sigmaRootT is the
                // divisor.
                double d1Numerator = Math.log(S_MinusDiv / strike) + (r - q + sigmaSquare * 0.5) * T;
                double sigmaRootT = rootT * sigma;
                double d1Value = d1Numerator / sigmaRootT;
                double d2Value = d1Value - sigmaRootT;
                double delta;
                double price;
                double moneyness;
                double conversionCost;
                double premium;
                if (warrantTyp.equalsIgnoreCase(TYPE_CALL)) {
                    delta = cndf(d1Value);
                    // Delta and price use the dividend-adjusted spot, while moneyness, conversion
                    // cost and premium use the raw spot. Example call: spot 100, strike 90,
                    // warrant 0.5 and ratio 10 give moneyness 10, conversion cost 95 and premium
                    // (95 - 100) / 100 * 100 = -5.
                    price = S_MinusDiv * delta * Math.exp(-q * T) - Math.exp(-r * T) * strike * cndf(d2Value);
                    moneyness = (spot - strike) / spot * 100.0;
                    conversionCost = strike + warrantPrice * conversionRatio;
                    premium = (conversionCost - spot) / spot * 100.0;
                } else if (warrantTyp.equalsIgnoreCase(TYPE_PUT)) {
                    // Put delta is N(d1) - 1, so it lies between -1 and 0.
                    delta = cndf(d1Value) - 1.0;
                    price = -S_MinusDiv * cndf(-d1Value) * Math.exp(-q * T) + Math.exp(-r * T) * strike * cndf(-d2Value);
                    moneyness = (strike - spot) / spot * 100.0;
                    conversionCost = strike - warrantPrice * conversionRatio;
                    premium = (spot - conversionCost) / spot * 100.0;
                } else {
                    // An unknown type still returns a filled object, with -ERR_RETURN as moneyness
                    // and premium and zero delta, price and conversion cost, so effective gearing
                    // comes out as 0.
                    moneyness = -ERR_RETURN;
                    premium = -ERR_RETURN;
                    conversionCost = 0.0;
                    delta = 0.0;
                    price = 0.0;
                }
                // Gearing is spot over the cost of one unit of underlying through warrants, e.g.
                // 100 / (0.5 * 10) = 20; effective gearing multiplies this by delta, so a delta of
                // 0.6 gives 12. A zero warrant price yields 0 instead of dividing by zero.
                double gearing = warrantPrice != 0 ? spot / (warrantPrice * conversionRatio) : noGearing;
                double effectiveGearing = gearing * delta;
                data.clear();
                // Implied volatility is stored in percent, so 0.25 becomes 25; an ERR_RETURN from
                // the search is stored as 99999900, which WarrantCal rejects after dividing by
                // 100. Price is divided by the ratio to give a per-warrant value, and theta and
                // vega are not set here.
                data.setImpVol(sigma * 100.0);
                data.setDelta(delta);
                data.setPremium(premium);
                data.setP(price / conversionRatio);
                data.setEffectiveGearing(effectiveGearing);
                data.setDaysToMaturity(iDays);
                data.setMoneyness(moneyness);
                data.setConversionCost(conversionCost);
                data.setGearing(gearing);
                return data;
            }
        }
        return null;
    }

    /**
     * Black-Scholes price
     */
    public static double BlackScholes(long valueDate, long maturity, double spot, double strike, double r, DividendSchedule dividends, double q, double sigma, String warrantTyp, boolean bAdjustDiv) {
        // Subtracts the discounted dividends first, then prices with the closed form; q is still
        // applied on top as a continuous yield.
        double S_MinusDiv = BlackScholes_SpotMinusDividendValue(valueDate, maturity, spot, r, dividends, bAdjustDiv);
        return BlackScholes_S_MinusDiv(valueDate, maturity, S_MinusDiv, strike, r, q, sigma, warrantTyp);
    }

    /**
     * S_MinusDiv -> spot-dividend
     */
    public static double BlackScholes_SpotMinusDividendValue(long valueDate, long maturity, double spot, double r, DividendSchedule dividends, boolean bAdjustDiv) {
        // Starts from the spot and, only when bAdjustDiv is set, subtracts amount * exp(-r * days
        // / 365) for each dividend with a nonzero ex-date after valueDate and on or before
        // maturity. Example: a dividend of 2 paid 73 days out at r = 0.05 removes 2 * exp(-0.01) =
        // 1.98, so a spot of 100 becomes 98.02. A null or empty schedule leaves the spot
        // unchanged.
        double S_MinusDiv = spot;
        if (bAdjustDiv) {
            if (dividends != null && dividends.getDividends().size() > 0) {
                int len = dividends.getDividends().size();
                for (int i = 0; i < len; i++) {
                    if (dividends.getDividends().elementAt(i).exDate != 0 && dividends.getDividends().elementAt(i).exDate > valueDate && dividends.getDividends().elementAt(i).exDate <= maturity) { //there is div between
                        S_MinusDiv -= dividends.getDividends().elementAt(i).amount * Math.exp(-r * ((double) (dividends.getDividends().elementAt(i).exDate - valueDate)) / DAYS_PER_YEAR);
                    }
                }
            }
        }

        return S_MinusDiv;
    }

    public static double BlackScholes_S_MinusDiv(long valueDate, long maturity, double S_MinusDiv, double strike, double r, double q, double sigma, String warrantTyp) {
        // The cast to double keeps fractions of a year when the day difference is divided.
        double T = (double) (maturity - valueDate) / DAYS_PER_YEAR;
        return BlackScholes_S_MinusDiv(T, S_MinusDiv, strike, r, q, sigma, warrantTyp);
    }

    /**
     * Black-Scholes price
     *
     * @param T          time to maturity in years
     * @param S_MinusDiv dividend-adjusted underlying price
     * @param X          strike
     * @param r          annual risk-free interest rate, e.g. 1% as 0.01
     * @param q          annual dividend yield
     * @param sigma      annual volatility
     * @param warrantTyp warrant type
     * @return
     */
    public static double BlackScholes_S_MinusDiv(double T, double S_MinusDiv, double X, double r, double q, double sigma, String warrantTyp) {
        // d1 and d2 are finite only when T and sigma are both positive, since sigmaRootT is the
        // divisor.
        double sigmaRootT = Math.sqrt(T) * sigma;
        double d1Value = (Math.log(S_MinusDiv / X) + (r - q + sigma * sigma * 0.5) * T) / sigmaRootT;
        double d2Value = d1Value - (sigmaRootT);
        double ret = 0;
        if (warrantTyp.equalsIgnoreCase(TYPE_CALL)) {
            ret = (S_MinusDiv * cndf((d1Value)) * Math.exp(-q * T) - Math.exp(-r * T) * X * cndf((d2Value)));
        } else if (warrantTyp.equalsIgnoreCase(TYPE_PUT)) {
            ret = (-S_MinusDiv * cndf((-d1Value)) * Math.exp(-q * T) + Math.exp(-r * T) * X * cndf((-d2Value)));
        } else {
            // A search on an unknown type sees this large negative price below any target, so it
            // keeps doubling the upper bound and ends with ERR_RETURN.
            return -ERR_RETURN;
        }
        return ret;
    }

    /**
     * Implied volatility using Black-Scholes model
     */
    public static double impVolBlackScholes(long valueDate, long maturity, double ltp, double spot, double strike, double r, DividendSchedule dividends, double q, String warrantTyp, boolean bAdjustDiv) {
        // The spot is adjusted once, so the search prices against the same dividend-adjusted value
        // at every trial volatility.
        double S_MinusDiv = BlackScholes_SpotMinusDividendValue(valueDate, maturity, spot, r, dividends, bAdjustDiv);
        return impVolBlackScholes_S_Minus_Div(valueDate, maturity, ltp, S_MinusDiv, strike, r, dividends, q, warrantTyp, bAdjustDiv);
    }

    /**
     * Implied Volatility Algorithm
     * Secant Method + Bisection Method
     */
    public static double impVolBlackScholes_S_Minus_Div(long valueDate, long maturity, double ltp, double S_MinusDiv, double strike, double r, DividendSchedule dividends, double q, String warrantTyp, boolean bAdjustDiv) {
        // Volatilities are decimal fractions, 0.25 meaning 25%, and ltp is the target option price
        // in the same units as the adjusted spot.
        double vol = 0.0001;
        double volUpperBound = 0.3;
        double volLowerBound = 0.0001;
        double value = 0;
        double d1 = 0;
        double d2 = 0;
        double diff = 0;

        double T = (double) (maturity - valueDate) / DAYS_PER_YEAR;

        //price at the lowest volatility is already above the market price
        double valueulimit = BlackScholes_S_MinusDiv(T, S_MinusDiv, strike, r, q, volLowerBound, warrantTyp);
        if (valueulimit > ltp) {
            return 0.00;
        }

        //raise the upper bound until it brackets the market price
        value = BlackScholes_S_MinusDiv(T, S_MinusDiv, strike, r, q, volUpperBound, warrantTyp);

        // The upper bound runs 0.3, 0.6, 1.2, 2.4 and so on; if the price is still below ltp once
        // the bound passes 1e10, ERR_RETURN is returned, as happens when ltp exceeds what any
        // volatility can reach.
        while (value < ltp) {
            volUpperBound *= 2;
            value = BlackScholes_S_MinusDiv(T, S_MinusDiv, strike, r, q, volUpperBound, warrantTyp);

            if (volUpperBound > 10000000000.0) {
                return ERR_RETURN;
            }
        }

        // secant iterations; the bisection bounds below are kept unchanged
        int iCount = 0;
        double volPrev = volLowerBound;
        double volCurr = volUpperBound;
        d1 = BlackScholes_S_MinusDiv(T, S_MinusDiv, strike, r, q, volLowerBound, warrantTyp) - ltp;
        d2 = BlackScholes_S_MinusDiv(T, S_MinusDiv, strike, r, q, volUpperBound, warrantTyp) - ltp;

        // Each secant step draws a line through the last two (volatility, error) points and takes
        // its zero, and a price within 0.00001 of ltp returns at once. The points are not held
        // inside the bracket, so after 10 steps or a flat slope the search falls back to
        // bisection.
        while (iCount < 10) {
            double slope = (d2 - d1) / (volCurr - volPrev);
            if (slope == 0) {
                break;
            }

            vol = volCurr - (d2 / slope);
            diff = BlackScholes_S_MinusDiv(T, S_MinusDiv, strike, r, q, vol, warrantTyp);
            diff -= ltp;


            if (Math.abs(diff) < 0.00001) {
                return vol;
            }
            iCount++;
            d1 = d2;
            d2 = diff;

            volPrev = volCurr;
            volCurr = vol;
        }
        // Bisection halves the bracket from the doubling stage up to 1000 times, raising the lower
        // bound when the price is too low; without convergence ERR_RETURN is returned.
        int iloop = 0;

        while (iloop < 1000) {
            vol = (volLowerBound + volUpperBound) * 0.5;
            diff = BlackScholes_S_MinusDiv(T, S_MinusDiv, strike, r, q, vol, warrantTyp) - ltp;
            if (Math.abs(diff) < 0.00001) {
                return vol;
            }
            if (diff < 0) {
                volLowerBound = vol;
            } else {
                volUpperBound = vol;
            }
            iloop++;
        }
        return ERR_RETURN;
    }

    /**
     * Binomial tree with early exercise; returns delta, gamma or theta
     * depending on output
     */
    public static double Binomial(long valueDate, long maturity, double spot, double strike, double r, DividendSchedule dividends, double q, double sigma, String warrantTyp, boolean bAdjustDiv, String output, int divide) {
        double sign;
        if (warrantTyp.equalsIgnoreCase(TYPE_CALL)) {
            sign = 1.0;
        } else if (warrantTyp.equalsIgnoreCase(TYPE_PUT)) {
            sign = -1.0;
        } else {
            return -ERR_RETURN;
        }
        // dt is one tree step in years, e.g. 73 days in 100 steps gives dt = 0.002. divide must be
        // at least 2, because the final steps read F[2].
        double dt = (maturity - valueDate) / (divide * DAYS_PER_YEAR);
        boolean bHasDiv = bAdjustDiv && dividends != null && dividends.getDividends().size() > 0;

        // spot less present value of dividends up to maturity; nDivEnd is
        // one past the last dividend falling in that period
        double S_MinusDiv;
        int nDivEnd;
        // With discrete dividends the tree grows only the spot less their present value and adds
        // the dividends back at each node, so the continuous yield q is set to 0 to keep them from
        // being counted twice.
        if (bHasDiv) {
            int len = dividends.getDividends().size();
            S_MinusDiv = spot;
            nDivEnd = 0;
            for (int i = 0; i < len; i++) {
                Dividend currentDividend = dividends.getDividends().elementAt(i);
                if (currentDividend.exDate != 0 && currentDividend.exDate > valueDate && currentDividend.exDate <= maturity) { //there is div between
                    S_MinusDiv -= currentDividend.amount * Math.exp(-r * ((double) (currentDividend.exDate - valueDate)) / DAYS_PER_YEAR);
                    nDivEnd = i + 1;
                }
            }
            q = 0.0;
        } else {
            S_MinusDiv = spot;
            nDivEnd = 0;
        }

        // present value at each time step of the dividends still to be paid
        int nSteps = divide + 1;
        double[] divPV = new double[nSteps];
        for (int step = 0; step < nSteps; step++) {
            divPV[step] = 0.0;
            // Each step adds back the present value, at that step's time, of the dividends whose
            // ex-date is not yet past; the 1.37e-07-year tolerance lets a dividend falling exactly
            // on a step time still count. Only entries before nDivEnd are scanned, and the date
            // window is checked again for each.
            if (nDivEnd > 0) {
                double sum = 0.0;
                for (int j = 0; j < nDivEnd; j++) {
                    Dividend currentDividend = dividends.getDividends().elementAt(j);
                    if (currentDividend.exDate > valueDate && currentDividend.exDate <= maturity) {
                        double tDiv = (currentDividend.exDate - valueDate) / DAYS_PER_YEAR;
                        double tStep = step * dt;
                        double pv;
                        if (tDiv + 1.37e-07 >= tStep) {
                            double amount = currentDividend.amount;
                            pv = Math.exp(-r * (tDiv - tStep)) * amount;
                        } else {
                            pv = 0.0;
                        }
                        sum += pv;
                    }
                }
                divPV[step] += sum;
            }
        }

        // Cox-Ross-Rubinstein factors: e.g. sigma 0.3 and dt 0.01 give u = exp(0.03) = 1.03045 and
        // d = 0.97045; with r = 0.05 and q = 0, growth is 1.0005 and p = (1.0005 - 0.97045) /
        // 0.06001 ≈ 0.5008. p lies in (0, 1) only when growth falls between d and u.
        double growth = Math.exp((r - q) * dt);
        double u = Math.exp(Math.sqrt(dt) * sigma);
        double d = 1.0 / u;
        double uMinusD = u - d;
        double p = (growth - d) / uMinusD;
        double pDown = 1.0 - p;
        double expRDt = Math.exp(-r * dt);

        // payoff at maturity
        double[] F = new double[divide + 1];
        // Node j at step n sits at S_MinusDiv * d^(n - 2j), so j = 0 is the lowest price and j = n
        // the highest; the payoff is sign * (node price - strike), floored at 0, with the
        // remaining dividend value added back first.
        for (int j = 0; j <= divide; j++) {
            F[j] = 0.0;
            if (bHasDiv) {
                F[j] = Math.max((Math.pow(d, divide - j * 2) * S_MinusDiv + divPV[divide]) * sign - sign * strike, 0.0);
            } else {
                F[j] = Math.max(sign * S_MinusDiv * Math.pow(d, divide - j * 2) - sign * strike, 0.0);
            }
        }
        // backward induction with early exercise down to step 2
        for (int step = divide - 1; step >= 2; step--) {
            // F is reused in place: j rises, so F[j] and F[j + 1] still hold the later step when
            // F[j] is overwritten. Each node keeps the larger of immediate exercise and discounted
            // continuation, which gives the early exercise.
            for (int j = 0; j <= step; j++) {
                if (bHasDiv) {
                    F[j] = Math.max((Math.pow(d, step - j * 2) * S_MinusDiv + divPV[step]) * sign - sign * strike,
                            expRDt * (F[j + 1] * p + F[j] * pDown));
                } else {
                    F[j] = Math.max(sign * S_MinusDiv * Math.pow(d, step - j * 2) - sign * strike,
                            (F[j + 1] * p + F[j] * pDown) * expRDt);
                }
            }
        }
        // Steps 1 and 0 are worked out by hand so that fUp, fDown and the step-2 values F[0], F[1]
        // and F[2] stay available for the Greeks; S_MinusDiv / d is the up node.
        double fDown = Math.max(((bHasDiv ? S_MinusDiv * d + divPV[1] : S_MinusDiv * d) - strike) * sign,
                expRDt * (F[1] * p + F[0] * pDown));
        double exerciseUp = ((bHasDiv ? S_MinusDiv / d + divPV[1] : S_MinusDiv / d) - strike) * sign;
        double fUp = Math.max(exerciseUp, expRDt * (F[2] * p + F[1] * pDown));
        double f0 = Math.max(bHasDiv ? sign * (S_MinusDiv + divPV[0] - strike) : (S_MinusDiv - strike) * sign,
                expRDt * (fUp * p + pDown * fDown));

        double result;
        // "P" gives the price; "D", "G" and "T" pick delta, gamma or theta from the tree. Every
        // other code gives 0.0.
        if (output.equalsIgnoreCase(FUNC_P)) {
            result = f0;
        } else if (output.equalsIgnoreCase(FUNC_D)) {
            // Delta is the change in value between the two step-1 nodes divided by their spot gap,
            // S_MinusDiv * (u - d).
            result = (fUp - fDown) / (S_MinusDiv * uMinusD);
        } else if (output.equalsIgnoreCase(FUNC_G)) {
            // Gamma compares the two slopes between the step-2 nodes and divides by half their
            // spot spread; the 0.01 * spot factor scales it to a 1% move in the spot.
            result = 0.01 * spot * ((F[2] - F[1]) / ((Math.pow(u, 2.0) - 1.0) * S_MinusDiv)
                    - (F[1] - F[0]) / ((1.0 - Math.pow(d, 2.0)) * S_MinusDiv))
                    / (S_MinusDiv * 0.5 * (Math.pow(u, 2.0) - Math.pow(d, 2.0)));
        } else if (output.equalsIgnoreCase(FUNC_T)) {
            // F[1] at step 2 sits at the starting spot, since u * d = 1, so its change against f0
            // over 2 dt, counted in days, gives theta per day.
            result = (F[1] - f0) / (dt * 2.0 * DAYS_PER_YEAR);
        } else {
            // other output codes are not produced by the tree
            result = 0.0;
        }
        return result;
    }

    /**
     * Implied volatility by bisection on the binomial tree
     */
    public static double impVolBinomial(long valueDate, long maturity, double ltp, double spot, double strike, double r, DividendSchedule dividends, double q, String warrantTyp, boolean bAdjustDiv, String output, int divide) {
        // Unlike the Black-Scholes search, the lower bound here is 0.1, there is no secant stage,
        // and at most 100 bisection steps run; every trial prices through the tree with "P". A
        // price already above ltp at vol 0.1 returns 0.
        double volLowerBound = 0.1;
        double volUpperBound = 0.3;
        if (Binomial(valueDate, maturity, spot, strike, r, dividends, q, 0.1, warrantTyp, bAdjustDiv, FUNC_P, divide) > ltp) {
            return 0.0;
        }
        double value = Binomial(valueDate, maturity, spot, strike, r, dividends, q, 0.3, warrantTyp, bAdjustDiv, FUNC_P, divide);
        while (value < ltp) {
            volUpperBound *= 2;
            value = Binomial(valueDate, maturity, spot, strike, r, dividends, q, volUpperBound, warrantTyp, bAdjustDiv, FUNC_P, divide);
            if (volUpperBound > 10000000000.0) {
                return ERR_RETURN;
            }
        }
        for (int iloop = 0; iloop < 100; iloop++) {
            double vol = (volLowerBound + volUpperBound) * 0.5;
            double diff = Binomial(valueDate, maturity, spot, strike, r, dividends, q, vol, warrantTyp, bAdjustDiv, FUNC_P, divide) - ltp;
            if (Math.abs(diff) < 0.00001) {
                return vol;
            }
            if (diff < 0) {
                volLowerBound = vol;
            } else {
                volUpperBound = vol;
            }
        }
        return ERR_RETURN;
    }


}
