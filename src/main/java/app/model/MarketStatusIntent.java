package app.model;

import android.content.Intent;

import app.config.DateFormats;

import java.text.DateFormat;

/**
 * Market status basic Intent implementation, provide accessing market status related information.
 */
public class MarketStatusIntent extends Intent {

    /**
     * Whether VCM is eligible and there is at least one VCM entry.
     */
    public boolean isVcmEligible() {
        // Calling equalsIgnoreCase on the literal makes a missing extra yield false. A missing
        // vcm_total reads as 0, which also fails.
        return "Y".equalsIgnoreCase(getStringExtra("is_vcm_eligible"))
                && getIntExtra("vcm_total", 0) > 0;
    }

    /**
     * Whether CAS is eligible and the market status is CAS.
     */
    public boolean isCasEligible() {
        // Both extras must match, ignoring case; a missing one yields false.
        return "Y".equalsIgnoreCase(getStringExtra("is_cas_eligible"))
                && "CAS".equalsIgnoreCase(getStringExtra("market_status"));
    }

    /**
     * Whether POS is eligible and the market status is POS.
     */
    public boolean isPosEligible() {
        // Both extras must match, ignoring case; a missing one yields false.
        return "Y".equalsIgnoreCase(getStringExtra("is_pos_eligible"))
                && "POS".equalsIgnoreCase(getStringExtra("market_status"));
    }

    /**
     * Check if the given time is within VCM cooling off period.
     *
     * @param time the time to check
     *
     * @return {@code true} if the time is within VCM cooling off period, {@code false} if not
     */
    public boolean isInVcmCoolingOff(long time) {
        // Statuses that are not eligible return before any date parsing.
        if (!isVcmEligible()) {
            return false;
        }

        long start;
        long end;
        boolean result;
        try {
            DateFormat dateFormat = DateFormats.DATE_TIME;

            // Only the first entry of each array is used. A missing array, a null entry or
            // unparsable text lands in the catch block.
            start = dateFormat.parse(getStringArrayExtra("vcmCoolingOffStartTime")[0]).getTime();
            end = dateFormat.parse(getStringArrayExtra("vcmCoolingOffEndTime")[0]).getTime();
            // allow one minute on either side of the period
            result = (start - 60000L <= time)
                    && (time <= end + 60000L);
        } catch (Exception e) {
            // A parse failure counts as outside the period. A period from 10:00 to 10:05 accepts
            // times from 09:59 to 10:06 inclusive.
            result = false;
        }

        return result;
    }

    /**
     * convenience method for getting stock code is belonging to current market info
     *
     * @return true if find stock code based on the current market info
     */
    public boolean hasStockCode() {
        // Only type 1 counts; a missing extra reads as 0 and returns false.
        if (getIntExtra("stock_code_type", 0) != 1) {
            return false;
        }

        try {
            return getStringExtra("code") != null;
        } catch (Exception e) {
            return false;
        }
    }
}
