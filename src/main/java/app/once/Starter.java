package app.once;

/**
 * Something that is started.
 */
public interface Starter {
    void start();
}
