package app.collections;

/**
 * Visitor over the int/Object entries of a map.
 */
public interface IntObjectVisitor {

    /**
     * Return false to abort the visiting process.
     */
    boolean visitObject(int key, Object value);
}
