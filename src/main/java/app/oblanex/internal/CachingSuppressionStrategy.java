/*
 * Records suppressed exceptions in a separate cache keyed by the throwable, rather than on the
 * throwable itself.
 */
package app.oblanex.internal;

import java.util.Objects;

final class CachingSuppressionStrategy extends SuppressionStrategy {
    private final SuppressedExceptionsCache cache = new SuppressedExceptionsCache();

    CachingSuppressionStrategy() {
    }

    @Override
    public final void addSuppressed(Throwable throwable, Throwable suppressed) {
        // The identity check runs before the null check, so passing the same throwable twice, even
        // null, throws IllegalArgumentException rather than NullPointerException.
        if (suppressed != throwable) {
            Objects.requireNonNull(suppressed, "The suppressed exception cannot be null.");
            this.cache.getSuppressed(throwable).add(suppressed);
            return;
        }
        throw new IllegalArgumentException("Self suppression is not allowed.", suppressed);
    }
}
