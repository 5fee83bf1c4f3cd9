package app.extra;

/**
 * Extra settings a product may carry beside its quote.
 */
public interface ExtraSettings {
}
