package app.collections;

/**
 * Visitor over the int/int entries of a map.
 */
public interface IntIntVisitor {

    /**
     * Return false to abort the visiting process.
     */
    boolean visitInt(int key, int value);
}
