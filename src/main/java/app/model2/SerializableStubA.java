/*
 * Empty serializable class with no fields or methods.
 */
package app.model2;

import java.io.Serializable;

public class SerializableStubA implements Serializable { }
