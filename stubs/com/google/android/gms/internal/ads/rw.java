// Stand-in for an internal class of the Google Mobile Ads SDK, which has no public name: the provider of the application context.
package com.google.android.gms.internal.ads;

import android.content.Context;

public final class rw implements vm2<Context> {
    private final Context context;

    public rw(Context context) {
        this.context = context;
    }

    public Context b() {
        return context;
    }

    @Override
    public Context a() {
        return b();
    }
}
