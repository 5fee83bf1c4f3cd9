package app.model2;

/**
 * Extra data a product may carry beside its quote.
 */
public interface ExtraData {
}
