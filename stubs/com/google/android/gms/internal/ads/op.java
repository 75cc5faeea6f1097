// Stand-in for an internal class of the Google Mobile Ads SDK, which has no public name: the SDK logger.
package com.google.android.gms.internal.ads;

import android.util.Log;

public final class op {
    private op() {
    }

    public static void d(String message, Throwable throwable) {
        Log.e("Ads", message, throwable);
    }
}
