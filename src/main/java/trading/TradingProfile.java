/*
 * Models a market's trading day as a time zone, an ordered list of sessions given as Range objects
 * of HHMM integers, and per-year sets of holiday day-of-year numbers. The predefined profiles get
 * their sessions and cutoffs in the static block, and two static maps let callers register
 * profiles by name and map numeric codes to those names. Instance methods derive session lengths
 * and elapsed trading time from the session list, caching the total until addSession changes it,
 * and walk or count days while skipping weekends and holidays.
 */
package trading;

import com.valletro.struc.Market;
import com.valletro.struc.Range;
import com.valletro.util.ExceptionThrower;
import com.valletro.util.ParseUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Trading profile represents the characteristic of a market:
 * <ul>
 * <li>Trading Hours</li>
 * <li>Holidays</li>
 * </ul>
 */
public class TradingProfile implements Cloneable {

    public static final TimeZone HONG_KONG = TimeZone.getTimeZone("Asia/Hong_Kong");
    public static final TimeZone TAIWAN_ZONE = TimeZone.getTimeZone("Asia/Taipei");
    public static final TimeZone SINGAPORE_ZONE = TimeZone.getTimeZone("Asia/Singapore");
    public static final TimeZone NEW_YORK = TimeZone.getTimeZone("America/New_York");
    public static final TimeZone SHANGHAI_ZONE = TimeZone.getTimeZone("Asia/Shanghai");
    public static final TimeZone TOKYO = TimeZone.getTimeZone("Asia/Tokyo");
    public static final TimeZone LONDON = TimeZone.getTimeZone("Europe/London");

    /**
     * The first string is the display name; the final int only sizes the session list, so a
     * profile may hold more sessions than it states.
     */
    public static final TradingProfile HK = new TradingProfile("HK", "HK", HONG_KONG, 2);
    public static final TradingProfile HK_2011 = new TradingProfile("HK 2011/03/07", "HK", HONG_KONG, 2);
    public static final TradingProfile HK_2012 = new TradingProfile("HK 2012/03/05", "HK", HONG_KONG, 2);
    public static final TradingProfile HK_ALL = new TradingProfile("HK ALL", "HK", HONG_KONG, 2);
    public static final TradingProfile HK_FUTURE = new TradingProfile("HK Future", "HK", HONG_KONG, 2, true);
    public static final TradingProfile HK_FUTURE_2011 = new TradingProfile("HK Future 2011/03/07", "HK", HONG_KONG, 2,
                                                                           true);
    public static final TradingProfile HK_FUTURE_2012 = new TradingProfile("HK Future 2012/03/05", "HK", HONG_KONG, 2,
                                                                           true);
    public static final TradingProfile HK_AHFT_FUTURE = new TradingProfile("HK AHFT Future 2012/03/05", "HK",
                                                                           HONG_KONG, 3,
                                                                           true);

    public static final TradingProfile SHANGHAI = new TradingProfile("Shanghai", "SH", SHANGHAI_ZONE, 2);
    public static final TradingProfile HKSHSZ = new TradingProfile("HKSHSZ", "HKSHSZ", HONG_KONG, 2);
    public static final TradingProfile HKSHSZ_ALT = new TradingProfile("HKSHSZ", "HKSHSZ", HONG_KONG, 2);
    public static final TradingProfile HKFUSHSZ = new TradingProfile("HKFUSHSZ", "HKSHSZ", HONG_KONG, 2);

    public static final TradingProfile TAIWAN = new TradingProfile("Taiwan", "TW", TAIWAN_ZONE, 1);
    public static final TradingProfile SINGAPORE = new TradingProfile("Singapore", "SG", SINGAPORE_ZONE, 2);
    public static final TradingProfile JAPAN = new TradingProfile("Japan", "", TOKYO, 2);
    public static final TradingProfile US = new TradingProfile("United State", "US", NEW_YORK, 1);
    public static final TradingProfile UK = new TradingProfile("Unitied Kingdom", "UK", LONDON, 1);
    /**
     * The one-argument constructor gives these profiles the Hong Kong zone and an empty market, so
     * their day stepping runs in Hong Kong time.
     */
    public static final TradingProfile AUSTRALIA = new TradingProfile("Australia");
    public static final TradingProfile CANADA = new TradingProfile("Canada");
    public static final TradingProfile FOREIGN_EXCHANGE = new TradingProfile("Foreign exchange");
    /**
     * Both registries are created at the end of the static block and filled only through
     * putProfile and putProfileCode.
     */
    private static HashMap<String, TradingProfile> profilesByName;
    private static HashMap<Integer, String> namesByCode;

    static {
        // Session bounds are HHMM integers; underscores in literals such as 9_30 only group
        // digits, so 9_30 equals 930. Cutoff values are stored as given and only returned by
        // getCutoff.
        HK.addSession(1000, 1230);
        HK.addSession(1430, 1600);
        HK.setCutoff(3_10_40);

        HK_2011.addSession(9_30, 12_00);
        HK_2011.addSession(13_30, 16_00);
        HK_2011.setCutoff(3_10_40);

        HK_2012.addSession(930, 1200);
        HK_2012.addSession(1300, 1600);
        HK_2012.setCutoff(3_10_40);

        HK_ALL.addSession(9_30, 12_30);
        HK_ALL.addSession(13_00, 16_30);
        HK_ALL.setCutoff(3_10_40);

        HK_FUTURE.addSession(945, 1230);
        HK_FUTURE.addSession(1430, 1615);
        // Runs while HK has no holidays, so the futures profiles start with none and do not pick
        // up holidays later added to HK.
        HK_FUTURE.copyHolidays(HK);
        HK_FUTURE.setCutoff(3_10_40);

        HK_FUTURE_2011.addSession(915, 1200);
        HK_FUTURE_2011.addSession(1330, 1615);
        HK_FUTURE_2011.copyHolidays(HK);
        HK_FUTURE_2011.setCutoff(3_10_40);

        HK_FUTURE_2012.addSession(915, 1200);
        HK_FUTURE_2012.addSession(1300, 1615);
        HK_FUTURE_2012.copyHolidays(HK);
        HK_FUTURE_2012.setCutoff(3_10_40);

        // The evening session is added first, so getFirstSessionStart and getSessionStart(0)
        // return 1700 here, not 915.
        HK_AHFT_FUTURE.addSession(1700, 2300);
        HK_AHFT_FUTURE.addSession(915, 1200);
        HK_AHFT_FUTURE.addSession(1300, 1615);
        HK_AHFT_FUTURE.copyHolidays(HK);
        HK_AHFT_FUTURE.setCutoff(16_45_00);

        SHANGHAI.addSession(930, 1130);
        SHANGHAI.addSession(1300, 1500);
        SHANGHAI.setCutoff(3_10_40);

        HKSHSZ.addSession(9_30, 12_30);
        HKSHSZ.addSession(13_00, 16_00);
        HKSHSZ.setCutoff(3_10_40);

        HKSHSZ_ALT.addSession(9_30, 12_00);
        HKSHSZ_ALT.addSession(13_00, 16_00);
        HKSHSZ_ALT.setCutoff(3_10_40);

        HKFUSHSZ.addSession(930, 1230);
        HKFUSHSZ.addSession(1300, 1615);
        HKFUSHSZ.setCutoff(3_10_40);

        TAIWAN.addSession(900, 1330);
        TAIWAN.setCutoff(80000);

        SINGAPORE.addSession(900, 1700);
        SINGAPORE.setCutoff(80000);

        US.addSession(930, 1600);
        US.setCutoff(830_00);

        UK.addSession(800, 1630);

        JAPAN.addSession(900, 1100);
        JAPAN.addSession(1230, 1500);

        AUSTRALIA.addSession(800, 1400);

        // The overnight span is split into two ranges, giving getTotalMinutes 149 + 240 = 389.
        CANADA.addSession(2130, 2359);
        CANADA.addSession(0, 400);

        FOREIGN_EXCHANGE.addSession(0, 2359);

        profilesByName = new HashMap<String, TradingProfile>();
        namesByCode = new HashMap<Integer, String>();
    }

    private final Map<TimeZone, TradingProfile> zoneProfiles = new HashMap<TimeZone, TradingProfile>();
    /**
     * Maps a year to the Calendar.DAY_OF_YEAR numbers that are holidays in it.
     */
    private Map<Integer, Set<Integer>> holidays = new HashMap<Integer, Set<Integer>>();
    private String name;
    private String market;
    private TimeZone zone;
    private List<Range<Integer>> sessions;
    /**
     * -1 marks the total session length as not yet computed.
     */
    private long cachedDuration = -1;
    private boolean futures;
    private int cutoff = 0;

    public TradingProfile(final String name) {
        this(name, "", HONG_KONG, 2);
    }

    TradingProfile(final String name, final String market, final TimeZone zone, final int numOfTradingSession) {
        this(name, market, zone, numOfTradingSession, false);
    }

    /**
     * numOfTradingSession must be at least 1 but only sets the list's initial capacity. A null
     * name falls back to the zone's display name; a null zone throws before any field is set.
     */
    TradingProfile(final String name, final String market, final TimeZone zone, final int numOfTradingSession,
                   final boolean futures) {
        if (numOfTradingSession < 1) {
            throw new IllegalArgumentException("'iNumTradingSession' must greater than zero");
        }
        if (zone == null) {
            throw new NullPointerException("Missing relative 'timezone' in the arguments");
        }
        this.name = (name == null) ? zone.getDisplayName() : name;
        this.market = market;
        this.zone = zone;
        this.sessions = new ArrayList<Range<Integer>>(numOfTradingSession);
        this.futures = futures;
    }

    /**
     * A second put under the same name replaces the earlier profile.
     */
    public static void putProfile(final String name, final TradingProfile profile) {
        profilesByName.put(name, profile);
    }

    public static void putProfileCode(final int code, final String profileName) {
        namesByCode.put(code, profileName);
    }

    /**
     * 930 gives 9 × 3,600,000 + 30 × 60,000 = 34,200,000 ms after midnight; int arithmetic holds
     * up to 2359.
     */
    private long toMillisOfDay(final int hhmm) {
        final int[] hoursMinutes = this.toHoursMinutes(hhmm);
        return hoursMinutes[0] * 3600000 + hoursMinutes[1] * 60000;
    }

    /**
     * Only names are cleared; code entries remain, and getProfileByCode returns null for them
     * until their names are registered again.
     */
    public static void clearProfiles() {
        profilesByName.clear();
    }

    public static TradingProfile getProfile(final String code) {
        return profilesByName.get(code);
    }

    /**
     * Non-empty text is upper-cased and passed to the enum's valueOf, which throws
     * IllegalArgumentException for a name with no constant.
     */
    public static TradingProfile parseMarket(final CharSequence market) {
        if (ParseUtils.isEmpty(market)) {
            ExceptionThrower.throwNullPointer("Missing 'csMarket' in the arguments");
        }
        return profileOf(Market.valueOf(market.toString().toUpperCase()));
    }

    public static TradingProfile profileOf(final Market market) {
        // CN, SH and SZ share the Shanghai profile, UNDEFINED yields null, and any unlisted
        // constant falls to HK_2011; a null market throws NullPointerException from the switch.
        switch (market) {
            case US:
                return US;
            case SG:
                return SINGAPORE;
            case CN:
            case SH:
            case SZ:
                return SHANGHAI;
            case TW:
                return TAIWAN;
            case UNDEFINED:
                return null;
            case FX:
                return FOREIGN_EXCHANGE;
            default:
                return HK_2011;
        }
    }

    /**
     * Resolves code to name, then name to profile, so both registries must hold an entry; a
     * missing step gives null.
     */
    public static TradingProfile getProfileByCode(final int code) {
        final String name = namesByCode.get(code);
        if (name != null) {
            return profilesByName.get(name);
        }
        return null;
    }


    /**
     * Indexes follow insertion order; an index at or past the count throws
     * IllegalArgumentException, a negative one throws from the list.
     */
    public int getSessionStart(final int index) {
        if (index >= getSessionCount()) {
            throw new IllegalArgumentException("It does not contains " + index + " trading session");
        }
        return sessions.get(index).getLower();
    }

    public int[] getSessionStartHM(final int index) {
        return toHoursMinutes(getSessionStart(index));
    }

    public TimeZone getZone() {
        return zone;
    }

    /**
     * Sums each session's end minus start in milliseconds. Example: HK_2012's 930-1200 and
     * 1300-1600 give 9,000,000 + 10,800,000 = 19,800,000 ms, which getTotalMinutes turns into 330.
     */
    public long getTotalDuration() {
        if (cachedDuration == -1) {
            long dRet = 0;
            int iStart, iEnd;
            for (final Range<Integer> session : sessions) {
                iStart = session.getLower();
                iStart = (int) toMillisOfDay(iStart);
                iEnd = session.getUpper();
                iEnd = (int) toMillisOfDay(iEnd);
                dRet += iEnd - iStart;
            }
            this.cachedDuration = dRet;
        }
        return cachedDuration;
    }

    public int getTotalMinutes() {
        return (int) (getTotalDuration() / 60000);
    }

    /**
     * The sign of preDay picks the direction and its magnitude the number of trading days.
     */
    public Calendar addTradingDays(final Calendar date, final int preDay) {
        return stepTradingDays(date, Math.abs(preDay), preDay < 0 ? -1 : 1);
    }

    /**
     * Works on a clone of base, or on the current time in this profile's zone when base is null,
     * so the caller's Calendar is not changed; the result is midnight of the day reached.
     */
    Calendar stepTradingDays(final Calendar base, int amount, final int step) {

        final Calendar calendar;
        if (base == null) {
            calendar = Calendar.getInstance(this.zone);
        }
        else {
            calendar = (Calendar) base.clone();
        }

        // The count starts at -1 when the base day itself is not a trading day
        boolean isNonTrading;
        int iYear = calendar.get(Calendar.YEAR);
        int iDay = calendar.get(Calendar.DAY_OF_WEEK);
        int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        // Starting at -1 on a non-trading base makes the first trading day reached count as zero.
        // With step 1: from a trading Friday, amount 1 skips the weekend and stops on Monday; from
        // a Saturday, amount 1 stops on Tuesday and amount 0 on Monday.
        int i = (isNonTrading = (iDay == Calendar.SUNDAY || iDay == Calendar.SATURDAY || isHoliday(iYear,
                                                                                                   dayOfYear))) ? -1
                                                                                                                : 0;
        boolean done = false;
        // Only a trading base with amount 0 ends here, returning the base day itself.
        if (i - amount == 0) {
            done = true;
        }
        while (!done) {
            calendar.add(Calendar.DAY_OF_YEAR, step);
            iYear = calendar.get(Calendar.YEAR);
            iDay = calendar.get(Calendar.DAY_OF_WEEK);
            dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
            isNonTrading = iDay == Calendar.SUNDAY || iDay == Calendar.SATURDAY || isHoliday(iYear, dayOfYear);
            if (!isNonTrading) {
                ++i;
            }
            // Non-trading days are passed without counting, so the loop ends on the trading day
            // where the count reaches amount.
            if (i < amount) {
                continue;
            }
            break;
        }
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);

        return calendar;
    }

    /**
     * Same stepping as addTradingDays, returned as the Date of that midnight.
     */
    public Date addTradingDaysAsDate(final Calendar date, final int preDay) {
        return stepTradingDaysAsDate(date, Math.abs(preDay), preDay < 0 ? -1 : 1);
    }

    Date stepTradingDaysAsDate(final Calendar base, int amount, final int step) {
        return this.stepTradingDays(base, amount, step).getTime();
    }

    public int getCutoff() {
        return this.cutoff;
    }

    /**
     * Reads hour and minute from the calendar in its own zone, ignoring seconds, then adds for
     * each session nothing up to and at its start, the time since start inside it, and its full
     * length at or after its end. Example for HK_2012 at 10:15: 1015 falls inside 930-1200 for
     * 2,700,000 ms and before 1300, which adds nothing.
     */
    public long getElapsedMillis(final Calendar calendar) {
        int iStart;
        int iEnd;
        final int iCurrent = calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE);
        Long nRet = 0L;
        for (final Range<Integer> session : sessions) {
            iStart = session.getLower();
            iStart = (int) toMillisOfDay(iStart);
            iEnd = session.getUpper();
            iEnd = (int) toMillisOfDay(iEnd);

            if (iCurrent > session.getLower()) {
                if (iCurrent < session.getUpper()) {
                    nRet += toMillisOfDay(iCurrent) - iStart;
                }
                else {
                    nRet += iEnd - iStart;
                }
            }
        }
        return nRet;
    }

    /**
     * Adds one to the whole elapsed minutes, so 10:15 in HK_2012 gives 46 and any time up to the
     * first session start gives 1.
     */
    public int getElapsedMinutes(final Calendar calendar) {
        return (int) getElapsedMillis(calendar) / (60 * 1000) + 1;
    }

    public boolean isFutures() {
        return futures;
    }

    /**
     * A year with no holiday set counts as having no holidays.
     */
    public boolean isHoliday(final int iYear, final int iDayOfYear) {

        final Set<Integer> holidays = this.holidays.get(iYear);
        if (holidays == null) {
            return false;
        }
        return holidays.contains(iDayOfYear);
    }

    public boolean isNonTrading(final Calendar calendar) {
        return !isTradingDay(calendar);
    }

    public boolean isInSession(final int iHHMM) {
        for (final Range<Integer> session : sessions) {
            if (session.contains(iHHMM)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Weekday and day-of-year are read in the calendar's own zone, not this profile's.
     */
    public boolean isTradingDay(final Calendar calendar) {
        final int iYear = calendar.get(Calendar.YEAR);
        final int iDay = calendar.get(Calendar.DAY_OF_WEEK);
        final int iDate = calendar.get(Calendar.DAY_OF_YEAR);
        return (iDay != Calendar.SUNDAY && iDay != Calendar.SATURDAY && !isHoliday(iYear, iDate));
    }

    public synchronized void clearHolidays() {
        holidays.clear();
    }

    public void setFutures(final boolean futures) {
        this.futures = futures;
    }

    /**
     * Replaces this profile's year map with the other's entries; the per-year sets are shared, so
     * a day later added to a year held by both shows in both.
     */
    public synchronized void copyHolidays(final TradingProfile profile) {
        holidays.clear();
        holidays.putAll(profile.holidays);
    }

    public void setCutoff(final int cutoff) {
        this.cutoff = cutoff;
    }

    /**
     * Splits by division: 1615 gives [16, 15] and 930 gives [9, 30].
     */
    public int[] toHoursMinutes(final int hhmm) {
        try {
            return new int[]{hhmm / 100, hhmm % 100};
        } catch (final NumberFormatException e) {
            throw new NumberFormatException("Expected format: 'HHMM'" + e.getMessage());
        }
    }

    /**
     * Creates the year's set on first use; a repeated day is stored once.
     */
    public synchronized void addHoliday(final int year, final int dayOfYear) {
        final Set<Integer> holidays = this.holidays.get(year);
        if (holidays == null) {
            final Set<Integer> set = new HashSet<Integer>();
            set.add(dayOfYear);
            this.holidays.put(year, set);
        }
        else {
            holidays.add(dayOfYear);
        }
    }


    /**
     * month is 1-based and turned into Calendar's 0-based month, and the day-of-year is computed
     * in this profile's zone; only negative month or date values are rejected.
     */
    public synchronized void addHolidayDate(final int year, final int month, final int date) {
        if (month < 0) {
            throw new IllegalArgumentException("Invalid 'month' in the arguments");
        }
        if (date < 0) {
            throw new IllegalArgumentException("Invalid 'date' in the arguments");
        }
        final Calendar calendar = Calendar.getInstance(this.zone);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, date);
        final int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        this.addHoliday(year, dayOfYear);
    }

    /**
     * Month 3 of year Y gives Y × 100 + 3.
     */
    public int toDateKey(final int year, final int month) {
        return year * 100 + month;
    }

    /**
     * Copies the zone, the session list and each year's holiday set so edits to the clone stay
     * apart; the Range objects and zoneProfiles map remain shared.
     */
    @Override
    public Object clone() {
        TradingProfile profile;
        try {
            profile = (TradingProfile) super.clone();
        } catch (final CloneNotSupportedException e) {
            profile = new TradingProfile(this.name);
        }
        profile.name = this.name;
        profile.zone = (TimeZone) this.zone.clone();
        profile.sessions = new ArrayList<Range<Integer>>(this.sessions);
        profile.cachedDuration = this.cachedDuration;
        profile.holidays = new HashMap<Integer, Set<Integer>>();
        for (final Map.Entry<Integer, Set<Integer>> entry : this.holidays.entrySet()) {
            profile.holidays.put(entry.getKey(), new HashSet<Integer>(entry.getValue()));
        }
        return profile;
    }

    /**
     * Negative bounds throw NullPointerException, and start is not checked against end. Sessions
     * keep insertion order and the cached duration is reset so it is recomputed.
     */
    public synchronized Range<Integer> addSession(final int stateTime, final int endTime) {

        if (stateTime < 0) {
            throw new NullPointerException("Invalid 'stateTime' in the arguments");
        }
        if (endTime < 0) {
            throw new NullPointerException("Invalid 'endTime' in the arguments");
        }
        final Range<Integer> ret = new Range<Integer>(stateTime, endTime);
        sessions.add(ret);
        cachedDuration = -1;
        return ret;
    }

    @Override
    public boolean equals(final Object obj) {
        // Equality rests only on the session lists matching in order by Range.equals; name, zone,
        // holidays, cutoff and futures flag are ignored.
        if (!(obj instanceof TradingProfile)) {
            return false;
        }
        final TradingProfile target = (TradingProfile) obj;
        final int nSession = this.getSessionCount();
        if (target.getSessionCount() != nSession) {
            return false;
        }
        for (int i = 0, n = target.sessions.size(); i < n; ++i) {
            if (!this.sessions.get(i).equals(target.sessions.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int[] getSessionEndHM(final int index) {
        return toHoursMinutes(getSessionEnd(index));
    }

    /**
     * Steps forward iPreDay trading days by the rules of stepTradingDays.
     */
    public Calendar nextTradingDays(final Calendar date, final int iPreDay) {
        return stepTradingDays(date, iPreDay, 1);
    }

    public int getSessionCount() {
        return sessions.size();
    }

    /**
     * Counts trading days strictly between the dates, plus each trading endpoint when exclusive is
     * true. Example: Monday to Friday at midnight in this zone, without holidays, gives Tuesday to
     * Thursday, 3, or 5 with exclusive.
     */
    public int countTradingDays(final Calendar fromDate, final Calendar toDate, final boolean exclusive) {
        int fromCount = 0;
        int toCount = 0;
        int iRet;

        if (fromDate.compareTo(toDate) > 0) {
            return 0;
        }
        else {
            if (exclusive) {
                if (isTradingDay(fromDate)) {
                    fromCount = 1;
                }

                if (isTradingDay(toDate)) {
                    toCount = 1;
                }

            }
        }
        iRet = fromCount + toCount;
        final Calendar cal = Calendar.getInstance(this.zone);

        long dNext = fromDate.getTimeInMillis();
        long dLimit = toDate.getTimeInMillis();

        // Dates less than a full day apart return 0 here, before the endpoint counts are added.
        if (dNext > dLimit - 86400000L) {
            return 0;
        }

        // Days advance in fixed 86,400,000 ms steps and are judged in this profile's zone; the
        // walk stops once the next day is within a day of toDate, so toDate is never counted by
        // the loop.
        do {
            dNext += 86400000L;
            cal.setTimeInMillis(dNext);
            if (dNext > dLimit - 86400000L) {
                break;
            }
            if (isTradingDay(cal)) {
                iRet++;
            }
        } while (dNext < dLimit - 86400000L);


        return iRet;
    }

    /**
     * Steps backward preDay trading days by the rules of stepTradingDays.
     */
    public Calendar previousTradingDays(final Calendar date, final int preDay) {
        return stepTradingDays(date, preDay, -1);
    }

    @Deprecated
    public Date previousTradingDaysAsDate(final Calendar date, final int preDay) {
        return stepTradingDaysAsDate(date, preDay, -1);
    }

    @Override
    public String toString() {
        // Gives text like "Trading Profile - Shanghai [930,1130] [1300,1500] relative to " plus
        // the zone's display name.
        final StringBuilder sRet = new StringBuilder("Trading Profile - ");
        sRet.append(name);
        sRet.append(' ');
        for (final Range<Integer> session : sessions) {
            sRet.append("[");
            sRet.append(session.getLower());
            sRet.append(",");
            sRet.append(session.getUpper());
            sRet.append("] ");
        }
        sRet.append("relative to ");
        sRet.append(zone.getDisplayName());
        return sRet.toString();
    }

    public int getSessionEnd(final int index) {
        if (index >= getSessionCount()) {
            throw new IllegalArgumentException("It does not contains " + index + " trading session");
        }
        return sessions.get(index).getUpper();
    }

    /**
     * Reads the first session added, not the earliest time, and throws IndexOutOfBoundsException
     * when there are no sessions.
     */
    public final int getFirstSessionStart() {
        return sessions.get(0).getLower();
    }
}
