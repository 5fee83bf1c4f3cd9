/*
 * Empty serializable class with no fields or methods.
 */
package app.model2;

import java.io.Serializable;

public class SerializableStubB implements Serializable { }
