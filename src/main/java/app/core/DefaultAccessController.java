/*
 * Implements AccessController2 without adding any members of its own.
 */
package app.core;

public class DefaultAccessController implements AccessController2 {

}
