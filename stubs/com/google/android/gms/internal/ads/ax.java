// Stand-in for an internal class of the Google Mobile Ads SDK, which has no public name: the provider of the ads configuration.
package com.google.android.gms.internal.ads;

public final class ax implements vm2<up> {
    private final up config;

    public ax(up config) {
        this.config = config;
    }

    public up b() {
        return config;
    }

    @Override
    public up a() {
        return b();
    }
}
