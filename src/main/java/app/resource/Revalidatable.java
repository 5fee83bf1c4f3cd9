package app.resource;

/**
 * Something holding resources that it lets go of when cleared.
 */
public interface Revalidatable {

    void clearResource();
}
