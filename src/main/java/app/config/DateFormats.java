/*
 * Holds shared constants that other code reads directly: the language code table, service host
 * names, and many SimpleDateFormat fields under different names built from five patterns. Each
 * format is one shared SimpleDateFormat object, and that class is not synchronized. Callers on
 * different threads must therefore not use the same format at the same time.
 */
package app.config;

import java.text.SimpleDateFormat;

/**
 * The language codes the servers take, the snapshot hosts, and the date formats the data
 * servers send and the screens show. Dates come as yyyy/MM/dd, times as yyyy/MM/dd HH:mm (the
 * ISO formats as yyyy-MM-dd and yyyy-MM-dd HH:mm); a date format reads the date of a time too.
 */
public class DateFormats {

    /** Indexed by the "language" extra: 0 English, 1 simplified, 2 traditional Chinese. */
    public static final String[] languageCodes = { "en", "sc", "tc" };
    /**
     * These aliases refer to the same array object as languageCodes, so writing an element through
     * any one name changes it for all of them.
     */
    public static final String[] LANGUAGE_CODES = languageCodes;
    public static final String[] languages = languageCodes;
    public static final String[] languageNames = languageCodes;
    public static final String[] dateLanguageCodes = languageCodes;

    /** The snapshot services (watchlists, price alerts, accounts), test and production. */
    public static final String uatHost = "uat.quotes.example";
    public static final String proHost = "www.quotes.example";
    /** Device id service backup and version check mirror. */
    public static final String backupHost = "backup.quotes.example";
    public static final String altVersionHost = "version.quotes.example";

    /**
     * These two patterns back almost every format below: a date, and a date with hours and minutes
     * on the 24-hour clock.
     */
    private static final String DATE = "yyyy/MM/dd";
    private static final String TIME = "yyyy/MM/dd HH:mm";

    /**
     * Each field is a separate instance even where the patterns match, so changing the time zone
     * or leniency of one leaves the others as they are. All of them take the default locale and
     * time zone in effect when the class loads.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE);
    public static final SimpleDateFormat displayFormat = new SimpleDateFormat(DATE);
    public static final SimpleDateFormat dayFormat = new SimpleDateFormat(DATE);
    public static final SimpleDateFormat fullDateFormat = new SimpleDateFormat(DATE);
    public static final SimpleDateFormat headerDateFormat = new SimpleDateFormat(DATE);
    public static final SimpleDateFormat quoteDateFormat = new SimpleDateFormat(DATE);
    public static final SimpleDateFormat listedDateFormat = new SimpleDateFormat(DATE);
    public static final SimpleDateFormat listingDateFormat = new SimpleDateFormat(DATE);
    public static final SimpleDateFormat eventDateFormat = new SimpleDateFormat(DATE);
    public static final SimpleDateFormat EVENT_DATE_FORMAT = new SimpleDateFormat(DATE);
    public static final SimpleDateFormat dividendDateFormat = new SimpleDateFormat(DATE);
    public static final SimpleDateFormat shortSellDateFormat = new SimpleDateFormat(DATE);
    public static final SimpleDateFormat forexDateFormat = new SimpleDateFormat(DATE);
    public static final SimpleDateFormat liveDateFormat = new SimpleDateFormat(DATE);
    public static final SimpleDateFormat navDateFormat = new SimpleDateFormat(DATE);
    public static final SimpleDateFormat SECTION_HEADER_FORMAT = new SimpleDateFormat(DATE);

    /**
     * With the TIME pattern, parsing needs both the date and the hour and minute. A bare date
     * string fails to parse with these formats.
     */
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(TIME);
    public static final SimpleDateFormat dateTime = new SimpleDateFormat(TIME);
    public static final SimpleDateFormat DATE_TIME = new SimpleDateFormat(TIME);
    public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat(TIME);
    public static final SimpleDateFormat lastUpdate = new SimpleDateFormat(TIME);
    public static final SimpleDateFormat lastUpdateFormat = new SimpleDateFormat(TIME);
    public static final SimpleDateFormat LAST_UPDATE_FORMAT = new SimpleDateFormat(TIME);
    public static final SimpleDateFormat timestampFormat = new SimpleDateFormat(TIME);
    public static final SimpleDateFormat parseFormat = new SimpleDateFormat(TIME);
    public static final SimpleDateFormat updateTimeFormat = new SimpleDateFormat(TIME);
    public static final SimpleDateFormat UPDATE_TIME = new SimpleDateFormat(TIME);
    public static final SimpleDateFormat US_QUOTE_TIME = new SimpleDateFormat(TIME);
    public static final SimpleDateFormat QUOTE_TIME_FORMAT = new SimpleDateFormat(TIME);
    public static final SimpleDateFormat quoteHeaderDateFormat = new SimpleDateFormat(TIME);
    public static final SimpleDateFormat quoteUpdateFormat = new SimpleDateFormat(TIME);
    public static final SimpleDateFormat newsTimestampFormat = new SimpleDateFormat(TIME);
    public static final SimpleDateFormat navUpdateFormat = new SimpleDateFormat(TIME);
    public static final SimpleDateFormat calendarUpdateFormat = new SimpleDateFormat(TIME);
    public static final SimpleDateFormat shortSellFormat = new SimpleDateFormat(TIME);

    /**
     * Time of day only; text parsed with it yields that time on the epoch day.
     */
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    /**
     * This ISO-style pair uses dashes, so strings in the slash formats above do not parse with
     * them, and the reverse holds as well.
     */
    public static final SimpleDateFormat sdfDateIso = new SimpleDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat sdfLastTradeDateIso = new SimpleDateFormat("yyyy-MM-dd HH:mm");
}
