/*
 * Two public mutable string fields, both null until a caller assigns them.
 */
package app.model4;

public class StringPair {
    public String first;
    public String second;
}
