package i18n;

import java.util.Locale;

/**
 * The app's three languages as shared Locale instances, compared by identity. The app's language
 * setting 1 is FIRST (simplified Chinese), 2 is SECOND (traditional Chinese) and 0 is THIRD
 * (English). The other names stand for the same three instances.
 */
public final class Locales {

    public static final Locale ENGLISH = Locale.ENGLISH;
    public static final Locale SIMPLIFIED_CHINESE = Locale.SIMPLIFIED_CHINESE;
    public static final Locale TRADITIONAL_CHINESE = Locale.TRADITIONAL_CHINESE;
    public static final Locale JAPANESE = Locale.JAPANESE;

    public static final Locale FIRST = SIMPLIFIED_CHINESE;
    public static final Locale SECOND = TRADITIONAL_CHINESE;
    public static final Locale THIRD = ENGLISH;
    public static final Locale DEFAULT = ENGLISH;

    public static final Locale SIMPLIFIED = SIMPLIFIED_CHINESE;
    public static final Locale CHINESE = TRADITIONAL_CHINESE;
    public static final Locale CHINESE_SIMPLIFIED = SIMPLIFIED_CHINESE;
    public static final Locale CHINESE_TRADITIONAL = TRADITIONAL_CHINESE;

    private Locales() {
    }
}
