package resource;

/**
 * Something that holds resources (views, buffers, observers) and can release them. The type
 * parameter names the implementing type; most users take it raw.
 */
public interface Revalidatable<T> {

	void clearResource();
}
