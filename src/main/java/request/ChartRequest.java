package request;

import com.valletro.util.ParseUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A stock request that holds the data of a stock chart.
 */
public class ChartRequest extends StockRequest {

    /** mode value used when ascending is enabled */
    public static byte MODE_ON = 2;

    /** mode value used when ascending is disabled */
    public static byte MODE_OFF = 4;

    /** default rounding mode */
    public static byte ROUND_MODE_DEFAULT = 1;

    /** indicate the period weren't modified */
    public static int PERIOD_UNSET = -1;

    /** Base date: the first day of the current month in the year 2000 */
    public static Date BASE_DATE;

    static {
        final Calendar instance = Calendar.getInstance();
        instance.set(Calendar.YEAR, 2000);
        instance.set(Calendar.DAY_OF_MONTH, 4);
        // The later DAY_OF_MONTH set wins, so the day is 1. The month and the time of day come
        // from the clock at class load.
        instance.set(Calendar.DAY_OF_MONTH, 1);
        BASE_DATE = new Date(instance.getTimeInMillis());
    }
    /** The chart period, or PERIOD_UNSET */
    public int period = PERIOD_UNSET;
    /** The rounding mode of the stocks */
    public byte roundMode = ROUND_MODE_DEFAULT;
    /**
     * Historical items of the stock.
     */
    private List<Object> items;

    /**
     * The sort mode, either MODE_ON or MODE_OFF.
     */
    private byte mode = MODE_OFF;
    private boolean loaded = false;
    /**
     * The indicator type of this request.
     */
    private int indicatorType = 0x6C;
    /**
     * Transient, so it is not serialized and reads back as null.
     */
    private transient Object attachment;
    private Object value;
    private Date date;
    private boolean bidAsk = false;


    {
        // Every chart request starts with a one-slot code array that holds a null code.
        setCode(null);
    }

    /**
     * Sets the indicator type of this request.
     *
     * @param indicatorType using what set of indicators
     */
    public void setIndicatorType(final int indicatorType) {
        this.indicatorType = indicatorType;
    }

    /**
     * A non-null value wins over date, and date wins over items. The index is used only for items.
     */
    @Override
    public Object getValueAt(final CharSequence namespace, final int index) {
        if (value != null) {
            return value;
        }
        if (date != null) {
            return date;
        }
        if (items != null) {
            return items.get(index);
        }
        return null;
    }

    @Override
    protected String describe() {
        return "Period: " + period + " DM: " + mode + " RM: " + roundMode + " IndType: " + getAttributeAt
                (getCodeValue(), 0, "req.indicator");
    }

    public byte getMode() {
        return mode;
    }

    public int getPeriod() {
        return period;
    }

    /** Whether the request's items are loaded already. */
    public boolean isDone() {
        return loaded;
    }

    @Override
    public void setAscending(final boolean ascending) {
        mode = ascending ? MODE_ON : MODE_OFF;
    }

    /**
     * True exactly when the last setAscending call passed true.
     */
    @Override
    public boolean isAscending() {
        return mode == MODE_ON;
    }

    public void setItems(final List<Object> items) {
        this.items = items;
    }

    public Date getDate() {
        return date;
    }

    public Object getAttachment() {
        return attachment;
    }

    public void setValue(final Object value) {
        this.value = value;
    }

    public Object getValue2() {
        return value;
    }

    public int getIndicatorType() {
        return indicatorType;
    }

    /**
     * Only req.chart.bidAsk is recognised. Any other name, or a null or empty one, gives false.
     */
    public boolean isFlagSet(final String name) {
        if (!ParseUtils.isEmptyString(name)) {
            if (name.equals("req.chart.bidAsk")) return bidAsk;
        }
        return false;
    }

    /**
     * Negative periods are ignored, which leaves both the field and the req.chart.period attribute
     * unchanged. Zero is accepted.
     */
    public void setPeriod(final int period) {
        if (period >= 0) {
            this.period = period;
            this.putAttribute("req.chart.period", period);
        }
    }

    public void setAttachment(final Object attachment) {
        this.attachment = attachment;
    }
}
