package app.collections;

import java.io.Serializable;

/**
 * Hash function for int keys.
 */
public interface IntHasher extends Serializable {

    int hash(int key);
    
}
