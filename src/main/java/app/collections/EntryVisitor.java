package app.collections;

/**
 * Visitor over the int/byte entries of a map.
 */
public interface EntryVisitor {

    /**
     * Return false to abort the visiting process.
     */
    boolean visit(final int key, final byte value);
    
}
