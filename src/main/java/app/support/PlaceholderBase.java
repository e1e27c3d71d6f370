/*
 * Declares an empty abstract class that holds no state and defines no behavior.
 */
package app.support;

@SuppressWarnings("WeakerAccess")
public abstract class PlaceholderBase {
}
