package client;

/**
 * A client whose data types are also served as files: getFileName gives the archive name (without
 * ".zip") that holds the named data type.
 */
public interface ServiceClient {

	CharSequence getFileName(CharSequence codeName);
}
