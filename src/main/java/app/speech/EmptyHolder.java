/*
 * Declares a final class with no declared fields or methods.
 */
package app.speech;

public final class EmptyHolder {
}
