/*
 * Discards suppressed exceptions: addSuppressed has an empty body and records nothing.
 */
package app.oblanex.internal;

final class NoOpSuppressionStrategy extends SuppressionStrategy {
    NoOpSuppressionStrategy() {
    }

    @Override
    public final void addSuppressed(Throwable throwable, Throwable suppressed) {
    }
}
