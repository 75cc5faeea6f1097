/*
 * Common contract for the ways one exception is recorded as suppressed by another.
 */
package app.oblanex.internal;

abstract class SuppressionStrategy {
    public abstract void addSuppressed(Throwable throwable, Throwable suppressed);
}
