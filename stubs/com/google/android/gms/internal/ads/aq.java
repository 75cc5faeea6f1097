// Stand-in for an internal class of the Google Mobile Ads SDK, which has no public name: holds the shared clock.
package com.google.android.gms.internal.ads;

public final class aq {
    public static final d32 a = new d32();

    private aq() {
    }
}
