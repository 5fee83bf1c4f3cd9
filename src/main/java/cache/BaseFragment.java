package cache;

/**
 * Marker for the parts an App holds by type id or by name and market (getLegacyDataMaster,
 * getDataMaster): caches, listeners and providers.
 */
public interface BaseFragment {
}
