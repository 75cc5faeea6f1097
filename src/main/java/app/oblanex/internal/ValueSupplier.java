/*
 * Generic supplier interface whose get returns a value of type T.
 */
package app.oblanex.internal;

public interface ValueSupplier<T> {
    T get();
}
