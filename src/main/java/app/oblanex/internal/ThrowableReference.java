/*
 * Weak reference that works as a hash key compared by identity. Its hash is the identity hash
 * taken at construction, so it stays fixed after the referent is collected. Two references are
 * equal when they are the same object, or when their hashes match and get() returns the same value
 * for both.
 */
package app.oblanex.internal;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

final class ThrowableReference extends WeakReference<Throwable> {
    private final int identityHash;

    public ThrowableReference(Throwable throwable, ReferenceQueue<Throwable> referenceQueue) {
        super(throwable, referenceQueue);
        this.identityHash = System.identityHashCode(throwable);
    }

    @Override
    public final boolean equals(Object obj) {
        // An exact class match rather than instanceof, so instances of any other class never
        // compare equal.
        if (obj != null && obj.getClass() == ThrowableReference.class) {
            if (this == obj) {
                return true;
            }
            ThrowableReference throwableReference = (ThrowableReference) obj;
            if (this.identityHash == throwableReference.identityHash && get() == throwableReference.get()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.identityHash;
    }
}
