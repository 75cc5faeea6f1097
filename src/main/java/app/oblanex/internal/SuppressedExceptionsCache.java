/*
 * Maps each throwable, compared by identity, to a Vector of its suppressed exceptions, holding the
 * key only weakly. Every lookup first removes keys that the reference queue reports as cleared. It
 * then returns the existing list, or installs a new one through putIfAbsent, so callers racing on
 * the same throwable end up with one shared list.
 */
package app.oblanex.internal;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

final class SuppressedExceptionsCache {
    private final ConcurrentHashMap<ThrowableReference, List<Throwable>> cache = new ConcurrentHashMap<>(16, 0.75f, 10);
    private final ReferenceQueue<Throwable> referenceQueue = new ReferenceQueue<>();

    public final List<Throwable> getSuppressed(Throwable throwable) {
        // Drop entries whose throwables have been garbage collected
        while (true) {
            Reference<? extends Throwable> reference = this.referenceQueue.poll();
            if (reference == null) {
                break;
            }
            // Removal still works after collection, because a queued reference equals itself
            // through the this == obj check and keeps its stored hash.
            this.cache.remove(reference);
        }
        List<Throwable> list = this.cache.get(new ThrowableReference(throwable, null));
        if (list != null) {
            return list;
        }
        Vector<Throwable> vector = new Vector<>(2);
        List<Throwable> existing = this.cache.putIfAbsent(new ThrowableReference(throwable, this.referenceQueue), vector);
        if (existing == null) {
            return vector;
        }
        return existing;
    }
}
