package app.core;

/**
 * The App's data access controller, set by the container (setDataSink) and read back with
 * getAccessController.
 */
public interface AccessController2 {
}
