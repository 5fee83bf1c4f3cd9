package sync;

/**
 * Owns resources that must be released when its user is cleared, e.g. a DataSet synchronizer.
 */
public interface ResourceOwner {

	void clearResource();
}
