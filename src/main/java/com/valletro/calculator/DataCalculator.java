package com.valletro.calculator;

public class DataCalculator {

    /**
     * Calculates the premium of A share price against H share price.
     *
     * @param aPrice  The price of A share.
     * @param hPrice  The price of H share.
     * @param tickPos The conversion factor applied to the H share price.
     * @return Calculated premium of A share price against H share price.
     */
    public static float calculateAHPremiumPct(float aPrice, float hPrice,
            float tickPos) {

        if (hPrice == 0) {
            return 0;
        }

        // Example: A 12, H 10, factor 1.1 gives (12 − 11) / 11 × 100 ≈ 9.09.
        return (aPrice - (hPrice * tickPos)) / (hPrice * tickPos) * 100;
    }

    /**
     * Calculates the price ratio of H share to A share.
     *
     * @param aPrice  The price of A share.
     * @param hPrice  The price of H share.
     * @param tickPos The conversion factor applied to the A share price.
     * @return Calculated price ratio of H share to A share.
     */
    public static float calculateAHPriceRatioPct(float aPrice, float hPrice,
            float tickPos) {

        if (aPrice == 0) {
            return 0;
        }

        return hPrice / (aPrice * tickPos) * 100;
    }

    /**
     * Calculates the amplitude percentage.
     *
     * @param dHigh      Today high price.
     * @param dLow       Today low price.
     * @param fYesterday Yesterday close price.
     * @return Amplitude.
     */
    public static float calculateAmplitudePct(float dHigh, float dLow,
            float fYesterday) {

        if (fYesterday == 0) {
            return 0;
        }

        // Example: high 11, low 9, previous close 10 gives 20.
        return (dHigh - dLow) * 100 / fYesterday;
    }

    /**
     * Calculates the percentage change of the last price against a reference value.
     *
     * @param dbVariation reference value
     * @param fLastPrice last price
     * @return the change percentage, or 0 if the reference value is zero
     */
    public static float calculateFastChangePct(float dbVariation,
            float fLastPrice) {

        if (dbVariation == 0) {
            return 0;
        }

        return (fLastPrice - dbVariation) * 100 / dbVariation;
    }

    /**
     * high - low
     * @param high high
     * @param low low
     * @return float
     */
    public static float calculateFuturesHiLoLevel(float high,
            float low) {
        // A zero on either side is treated as missing data and yields 0 rather than the full high
        // or low.
        if (high == 0 || low == 0) {
            return 0;
        }
        return (high - low);
    }

    /**
     * Calculate the hand change percentage.
     * <p>
     * If the previous hand number is zero, then return 0.
     * </p>
     *
     * @param hand      The hand number
     * @param prevhand  The previous hand number
     *
     * @return double The change percentage.
     */
    public static double calculateHandChangePct(long hand, long prevhand) {
        if (prevhand == 0) {
            return 0;
        }

        // Returns the ratio as a percentage, e.g. 150 over 100 gives 150.
        return hand / (double) prevhand * 100;
    }

    /**
     * 
     * @param nShares nShares
     * @param dbPrice dbPrice
     * @return long
     */
    public static long calculateMarketCap(long nShares,
            float dbPrice) {
        // The product is computed in float and truncated toward zero by the cast; it saturates at
        // Long.MAX_VALUE.
        return (long) (nShares * dbPrice);
    }

    /**
     * Calculate PrinceToBook.
     *
     * @param fAskPrice    Ask price
     * @param fEquityValue Equity Value
     */
    public static float calculatePB(float fAskPrice, float fEquityValue) {
        // A zero denominator yields 0 instead of the Infinity or NaN that float division would
        // give.
        if (fEquityValue == 0) {
            return 0;
        }

        return fAskPrice / fEquityValue;
    }

    /**
     * Calculate PrinceToEarning.
     *
     * @param fAskPrice The ask price
     * @param fSubEPS   The EPS
     */
    public static float calculatePE(float fAskPrice, float fSubEPS) {
        if (fSubEPS == 0) {
            return 0;
        }

        return fAskPrice / fSubEPS;
    }

    /**
     * Calculate Rate Ask Turnover.
     *
     * @param fPrice  Short term interest rates price.
     * @param lVolume Short term interest rates volume.
     */
    public static long calculateRateAskTurnover(float[] fPrice, long[] lVolume) {
        long lSum = 0;
        for (int i = 0; i < fPrice.length && i < lVolume.length; i++) {
            // Compound assignment converts the float product back to long on every step, dropping
            // fractions per level, e.g. 1.5 × 3 adds 4. Iteration stops at the shorter array.
            lSum += (fPrice[i] * lVolume[i]);
        }

        return lSum;
    }

    /**
     * Calculate Rate Ask Volume.
     *
     * @param lVolume Short term interest rates volume.
     */
    public static long calculateRateAskVolume(long[] lVolume) {
        long lSum = 0;
        for (int i = 0; i < lVolume.length; i++) {
            lSum += lVolume[i];
        }

        return lSum;
    }

    /**
     * Calculate Rate Bid Turnover.
     *
     * @param fPrice  Short term interest rates price.
     * @param lVolume Short term interest rates volume.
     */
    public static long calculateRateBidTurnover(float[] fPrice, long[] lVolume) {
        long lSum = 0;
        for (int i = 0; i < fPrice.length && i < lVolume.length; i++) {
            // Same per-step narrowing as the ask turnover: each level's fractional part is dropped
            // before summing.
            lSum += (fPrice[i] * lVolume[i]);
        }

        return lSum;
    }

    /**
     * Calculate Rate Bid Volume.
     *
     * @param lVolume Short term interest rates volume.
     */
    public static long calculateRateBidVolume(long[] lVolume) {
        long lSum = 0;
        for (int i = 0; i < lVolume.length; i++) {
            lSum += lVolume[i];
        }

        return lSum;
    }

    /**
     * Calculate Rate Ratio.
     *
     * @param ask ask
     * @param bid bid
     */
    public static double calculateRateRatio(long[] ask, long[] bid) {
        final int RATE_DEPTH_COUNT = 5;

        // Exactly five depth levels are required on each side; any other length yields 0.
        if (ask.length != RATE_DEPTH_COUNT || bid.length != RATE_DEPTH_COUNT) {
            return 0;
        }
        long askSum = 0;
        long bidSum = 0;
        long vol_diff;
        for (int i = 0; i < RATE_DEPTH_COUNT; i++) {
            askSum += ask[i];
            bidSum += bid[i];
        }
        long vol_total = askSum + bidSum;
        vol_diff = askSum - bidSum;
        // Empty books on both sides give 0 instead of a division by zero.
        if (vol_total == 0) {
            return 0;
        }
        double ratio = vol_diff * 100.0 / vol_total;
        // Rounds to two decimals, e.g. ask 2 and bid 1 give 100/3 = 33.333… which becomes 33.33.
        ratio = (Math.round(ratio * 100) / 100.0);
        return ratio;

    }

    /**
     * Calculate Rate Volume Diff.
     *
     * @param ask ask
     * @param bid bid
     */
    public static long calculateRateVolumeDiff(long[] ask, long[] bid) {
        long vol_diff = 0;
        // Mismatched depths give 0; empty arrays also give 0.
        if (ask.length != bid.length) {
            return 0;
        }
        for (int i = 0; i < ask.length; i++) {
            vol_diff += ask[i] - bid[i];
        }
        return vol_diff;
    }

    /**
     * This calculation returns the change price among deputy and index.
     *
     * @param fDifference   Change price of deputy
     * @param fNamedDiffInd Change price of Named Index
     */
    public static float calculateRelativeStrength(float fDifference, float fNamedDiffInd) {
        return fDifference - fNamedDiffInd;
    }

    /**
     *
     * @param fLastPrice fLastPrice
     * @param fPrevClose fPrevClose
     */
    public static float calculateStaticialChange(float fLastPrice,
            float fPrevClose) {
        // A zero last price counts as no trade, so the change is 0 rather than −100.
        if (fPrevClose == 0 || fLastPrice == 0) {
            return 0;
        }
        return (fLastPrice - fPrevClose) * 100 / fPrevClose;
    }

    /**
     * 
     * @param nShares nShares
     * @param dbPrice dbPrice
     * @return long
     */
    public static long calculateTotalCap(long nShares,
            float dbPrice) {
        // Same float product and truncation as calculateMarketCap.
        return (long) (nShares * dbPrice);
    }

    /**
     * Calculate the vol ratio
     *
     * @param symbol       Symbol id
     * @param dCurrentVol  Current volume
     * @param iPrevCloseHand Previous close hand
     * @param dbResolution The resolution
     */
    public static double calculateVolRatio(String symbol, long dCurrentVol,
            long iPrevCloseHand, double dbResolution) {
        long tradedHand = dCurrentVol;
        long iPrevHand = iPrevCloseHand;
        double resolution = dbResolution;

        if (resolution != 0) {
            // A non-positive previous hand or resolution yields 0.
            if (iPrevHand > 0 && resolution > 0) {
                return (tradedHand / (double) iPrevHand) / resolution;
            } else {
                return 0;
            }
        }
        return 0;
    }
}
