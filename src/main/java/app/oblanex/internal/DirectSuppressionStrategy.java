/*
 * Attaches the suppressed exception straight to the throwable through Throwable.addSuppressed,
 * under that method's own checks.
 */
package app.oblanex.internal;

final class DirectSuppressionStrategy extends SuppressionStrategy {
    DirectSuppressionStrategy() {
    }

    @Override
    public final void addSuppressed(Throwable throwable, Throwable suppressed) {
        throwable.addSuppressed(suppressed);
    }
}
