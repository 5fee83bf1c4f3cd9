package resource;

/**
 * Something that holds resources (views, buffers, observers) and can release them.
 */
public interface Revalidatable {

	void clearResource();
}
