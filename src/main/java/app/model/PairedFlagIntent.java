package app.model;

import android.content.Intent;
import android.text.TextUtils;

/**
 * Intent whose flags hold two decimal parts: the high part (tens) and the
 * low part (units).
 */
public class PairedFlagIntent extends Intent {

    /**
     * The parts are decimal digits, not bits: flags hold high * 10 + low, e.g. high 5 and low 2
     * give 52. They stay separable only while low is 0 to 9.
     */
    private static final int HIGH_PART_FACTOR = 10;

    /**
     * Get the value of the high part of the flags.
     * Return 0 if the high part is not set.
     */
    public final int getHighPart() {
        // Integer division drops the units digit: flags 53 give 5.
        return getFlags() / HIGH_PART_FACTOR;
    }

    /**
     * Get the value of the low part of the flags.
     */
    public final int getLowPart() {
        // For non-negative flags this is always 0 to 9: flags 53 give 3.
        return getFlags() % HIGH_PART_FACTOR;
    }

    /**
     * Set the value for the high part of the flags.
     * <h3>Operation on the high part is according to certain sequence</h3>
     * <b>Condition 1</b>.<br/>
     * Initial value, high part = 0, low part = 3<br/>
     * Add high part <code>setHighPart(1)</code><br/>
     * Result = 13<br/>
     *
     * <b>Condition 2</b></br>
     * Initial value, high part = 1, low part = 3</br>
     * Add high part <code>setHighPart(5)</code></br>
     * Result = 53
     */
    public final void setHighPart(int value) {
        // keep the low part, replace the high part (unit is 10)
        setFlags(getLowPart() + value * HIGH_PART_FACTOR);
    }

    /**
     * Set the value for the low part of the flags.
     * <h3>Operation on the low part is according to certain sequence</h3><pre>
     * <b>Condition 1</b>.
     *      Initial value, high part = 0, low part = 1
     *      Add low part <code>setLowPart(3)</code>
     *      Result = 3
     *
     * <b>Condition 2</b>.
     *      Initial value, high part = 1, low part = 3
     *      Add low part <code>setLowPart(5)</code>
     *      Result = 15
     * </pre>
     */
    public final void setLowPart(int value) {
        // keep the high part, replace the low part
        setFlags(getHighPart() * HIGH_PART_FACTOR + value);
    }

    /**
     * Set the value of the high part and low part at one time.
     * <h3>Operation on the high part is according to certain sequence</h3>
     * <b>Condition 1</b>.<br/>
     * Initial value, high part = 0, low part = 3<br/>
     * Add high part <code>setParts(1, 5)</code><br/>
     * Result = 15<br/>
     *
     * <b>Condition 2</b></br>
     * Initial value, high part = 1, low part = 3</br>
     * Add high part <code>setParts(5, 2)</code></br>
     * Result = 52
     */

    public final void setParts(int high, int low) {
        // setLowPart re-reads the high part just written. From flags 13, setParts(5, 2) gives 53
        // and then 52.
        setHighPart(high);
        setLowPart(low);
    }

    @Override
    public boolean equals(Object other) {
        // instanceof is false for null, so null returns false without touching the action.
        boolean equivalent = (other instanceof PairedFlagIntent);
        if (equivalent) {
            PairedFlagIntent that = (PairedFlagIntent) other;
            // Matches on action and the combined flags only; extras are not compared. Two null
            // actions match; a null action never matches a non-null one.
            equivalent = TextUtils.equals(that.getAction(), getAction())
                    && that.getFlags() == this.getFlags();
        }
        return equivalent;
    }
}
