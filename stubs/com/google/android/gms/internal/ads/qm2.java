// Stand-in for an internal class of the Google Mobile Ads SDK, which has no public name: the null check made on every provided object.
package com.google.android.gms.internal.ads;

import java.util.Objects;

public final class qm2 {
    private qm2() {
    }

    public static void b(Object provided) {
        Objects.requireNonNull(provided, "Cannot return null from a provider");
    }
}
